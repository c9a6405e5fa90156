/*
 * Shows the users that a given user follows, or the users that follow them, lets the viewer page
 * through the list and opens a tapped user's profile. onCreate reads the user id and list type
 * from the Intent, builds the views, then loads the first page through getFollowList or
 * getFollowerList. Each load calls getFollowing or getFollower, which build a GET URL on a new
 * thread, queue a Volley request and parse the reply on another thread before calling a
 * FollowListener. The shared counter id tags every request so first-page handlers apply only the
 * newest result; later pages come from the adapter's batch callback and are appended.
 */
package com.lorrelin.v2.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowUserActivity
        extends ImmersiveActivity {

    Toolbar mToolbar;
    TextView toolbarTitle;
    RecyclerView recyclerView;
    UserRecyclerAdapter mAdapter;
    View dataLoading;
    View dataProgress;
    View dataWarning;
    TextView noDataMsg;
    View dataRetry;
    /**
     * Stays -1 unless the Intent carries a non-negative "id"; while it is -1, onCreate shows the
     * network message instead of loading anything.
     */
    long userId = -1;
    /**
     * 0 selects the following list and 1 the follower list; onCreate closes the screen for any
     * other value, and the retry button does nothing for it.
     */
    int followType = 0;
    /**
     * Each getFollowing or getFollower call increments this on the calling thread, and a
     * first-page result is applied only while its captured number still equals it. For example, if
     * reply 1 arrives after a retry has started request 2, reply 1 is dropped.
     */
    int id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_user);
        // loadUserData must run first because the branch below reads userId and followType, and
        // initialViews must run before getFollowList or getFollowerList because their handlers
        // touch the views.
        loadUserData();
        initialViews();
        if (userId != -1) {
            if (followType == 0) {
                getFollowList();
                toolbarTitle.setText(R.string.following);
            }
            else if (followType == 1) {
                getFollowerList();
                toolbarTitle.setText(R.string.follower);
            }
            else finishActivity();
        }
        else {
            // With no valid user id, no request is made; the list is hidden and the message takes
            // its place.
            recyclerView.setVisibility(View.GONE);
            noDataMsg.setText(R.string.network_message);
            noDataMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        finishActivity();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {

        // super is not called here; finishActivity closes the screen itself so that the exit has
        // no transition animation.
        finishActivity();
    }

    private void finishActivity() {

        finish();
        // Passing 0 for both animations turns off the exit transition, and the call has to come
        // right after finish to take effect.
        overridePendingTransition(0, 0);
    }

    private void loadUserData() {

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("id")) {
                long id = intent.getLongExtra("id", -1);
                // getLongExtra returns the -1 default when the extra is not a long, so this test
                // rejects that case as well as negative ids, and userId stays -1.
                if (id > -1) userId = id;
            }
            if (intent.hasExtra("type")) {
                int type = intent.getIntExtra("type", -1);
                // A missing, negative or non-int "type" leaves followType at 0, so the following
                // list is shown.
                if (type > -1) followType = type;
            }
        }

    }

    private void initialViews() {

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        // The built-in title is cleared because the toolbarTitle TextView carries the title text,
        // which onCreate sets once it knows the list type.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // setSupportActionBar has just been called, so the action bar exists here; the up arrow
        // leads to onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarTitle = findViewById(R.id.toolbar_title);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty, and the first page reaches it through setData in getFollowList
        // or getFollowerList.
        mAdapter = new UserRecyclerAdapter(new ArrayList<>(), this, new UserRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(UserObject item) {
                        // The tapped user's id is passed as "id" to UserInfoActivity, and the
                        // screen opens without a transition.
                        if (item != null) {
                            Intent intent = new Intent(FollowUserActivity.this, UserInfoActivity.class);
                            intent.putExtra("id", item.getUserId());
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    }
                },
                new UserRecyclerAdapter.OnItemBatchListener() {
                    @Override
                    public void onItemBatch(final UserRecyclerAdapter recyclerAdapter) {
                        // the server pages the list in batches of 12
                        int batch = recyclerAdapter.getItemCount() / 12;
                        // For example, with 24 rows loaded, 24 / 12 gives batch 2, which is the
                        // third page, since the first page is batch 0.
                        if (followType == 0) {
                            getFollowing(batch, new FollowListener() {
                                @Override
                                public void onFollowResult(int reqId, final ArrayList<UserObject> list) {
                                    // Results arrive on a background thread, so the adapter is
                                    // touched only inside recyclerView.post. A non-empty page is
                                    // appended; an empty page or a failure (null) turns batching
                                    // off, so no further page is requested. Unlike the first-page
                                    // handler, this one does not compare reqId.
                                    if (recyclerView != null) recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (recyclerAdapter != null) {
                                                if (list != null && list.size() > 0) recyclerAdapter.updateData(list);
                                                else recyclerAdapter.setBatchAvailable(false);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else if (followType == 1) {
                            // Same handling as the following branch, but for the follower list.
                            getFollower(batch, new FollowListener() {
                                @Override
                                public void onFollowResult(int reqId, final ArrayList<UserObject> list) {
                                    if (recyclerView != null) recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (recyclerAdapter != null) {
                                                if (list != null && list.size() > 0) recyclerAdapter.updateData(list);
                                                else recyclerAdapter.setBatchAvailable(false);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
        recyclerView.setAdapter(mAdapter);

        noDataMsg = findViewById(R.id.recyclerNoDataMsg);

        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
        // Retry starts the first-page load again for the current list type, which brings back the
        // spinner and hides the warning.
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (followType == 0) getFollowList();
                else if (followType == 1) getFollowerList();
            }
        });

    }

    private void getFollowList() {

        // These three views are reset on every attempt, so a retry after a failure shows progress
        // again instead of the old warning.
        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        // Batch 0 requests the first page.
        getFollowing(0, new FollowListener() {
            @Override
            public void onFollowResult(final int reqId, final ArrayList<UserObject> list) {

                // The callback runs off the UI thread. The result is ignored once the screen is
                // finishing or a newer request has taken the id counter; otherwise the views are
                // updated on the UI thread.
                if (!isFinishing() && reqId == id) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null list means the request or its parsing failed; dataLoading stays
                        // visible, now showing the warning instead of the progress indicator.
                        if (list == null) {
                            dataProgress.setVisibility(View.GONE);
                            dataWarning.setVisibility(View.VISIBLE);
                        }
                        else {
                            dataLoading.setVisibility(View.GONE);
                            // setData replaces whatever rows were shown before.
                            mAdapter.setData(list);

                            // An empty but valid reply shows the no-entries message in place of
                            // the list.
                            if (list.size() == 0) {
                                noDataMsg.setText(R.string.no_following_list);
                                noDataMsg.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            else {
                                noDataMsg.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes a new request number from id, then builds the URL and queues a Volley GET on a worker
     * thread. The listener later receives that number with a list of users, an empty list when the
     * reply has no entries, or null on any failure.
     */
    private void getFollowing(final int batch, final FollowListener followListener) {

        // The increment runs on the calling thread before the worker starts, so the number is
        // fixed when the call is made.
        final int index = ++id;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = "https://api.example/api/user/follow/list";
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                // Both lists use the same endpoint: list_type selects the list and batch is the
                // 0-based page number; ApiConnection.addGetDataToUrl's result becomes the request
                // URL.
                params.add(new BasicNameValuePair("batch", Integer.toString(batch)));
                params.add(new BasicNameValuePair("list_type", "following"));
                url = ApiConnection.addGetDataToUrl(url, params);

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                // Parsing runs on a fresh thread, so the success path always calls
                                // the listener off the UI thread; callers switch threads
                                // themselves before touching views.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ArrayList<UserObject> list = new ArrayList<>();
                                        try {
                                            String status = response.getString("RtnCode");
                                            // Only an RtnCode equal to "S" passes this test; any
                                            // other code, including "E" and "F1", yields null.
                                            if (!"E".equals(status) &&
                                                    !"F1".equals(status) &&
                                                    "S".equals(status)) {
                                                JSONArray jsonArray = response.getJSONArray("RtnData");
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject jsonData = jsonArray.getJSONObject(i);
                                                    String userNickname = jsonData.getString("user_nickname");
                                                    // This local userId shadows the field inside the
                                                    // loop, so each UserObject gets the entry's own id.
                                                    int userId = jsonData.getInt("user_id");
                                                    String userImage = jsonData.getString("user_image");
                                                    // The reply gives only id, nickname and image, so
                                                    // the other UserObject arguments are filled with -1.
                                                    list.add(new UserObject(userId, -1, userNickname, userImage, -1, -1, -1, -1));
                                                }
                                            }
                                            else {
                                                list = null;
                                            }
                                        } catch (Exception e) {
                                            // A missing key or wrong type in any entry throws
                                            // here, and the whole page is discarded as null rather
                                            // than returning the rows parsed so far.
                                            Log.d("Following", e.toString());
                                            list = null;
                                        }

                                        if (followListener != null) followListener.onFollowResult(index, list);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or HTTP error is reported as null with the same
                                // request number, so handlers treat it like a bad reply.
                                if (followListener != null) followListener.onFollowResult(index, null);
                            }
                        });
                // The request goes onto the queue held by MySingleton, and Volley performs it
                // asynchronously, so this worker thread ends at once.
                MySingleton.getInstance(FollowUserActivity.this).addToRequestQueue(request);
            }
        }).start();
    }

    /**
     * Does the same as getFollowList but for followers, fetched through getFollower; an empty
     * result reuses the no_following_list message.
     */
    private void getFollowerList() {

        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        getFollower(0, new FollowListener() {
            @Override
            public void onFollowResult(final int reqId, final ArrayList<UserObject> list) {

                if (!isFinishing() && reqId == id) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (list == null) {
                            dataProgress.setVisibility(View.GONE);
                            dataWarning.setVisibility(View.VISIBLE);
                        }
                        else {
                            dataLoading.setVisibility(View.GONE);
                            mAdapter.setData(list);

                            if (list.size() == 0) {
                                noDataMsg.setText(R.string.no_following_list);
                                noDataMsg.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            else {
                                noDataMsg.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Mirrors getFollowing but sends list_type "followed" and logs under its own tag. It uses the
     * same id counter, so following and follower requests are numbered from one sequence.
     */
    private void getFollower(final int batch, final FollowListener followListener) {

        final int index = ++id;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = "https://api.example/api/user/follow/list";
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                params.add(new BasicNameValuePair("batch", Integer.toString(batch)));
                params.add(new BasicNameValuePair("list_type", "followed"));
                url = ApiConnection.addGetDataToUrl(url, params);

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ArrayList<UserObject> list = new ArrayList<>();
                                        try {
                                            String status = response.getString("RtnCode");
                                            if (!"E".equals(status) &&
                                                    !"F1".equals(status) &&
                                                    "S".equals(status)) {
                                                JSONArray jsonArray = response.getJSONArray("RtnData");
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject jsonData = jsonArray.getJSONObject(i);
                                                    String userNickname = jsonData.getString("user_nickname");
                                                    int userId = jsonData.getInt("user_id");
                                                    String userImage = jsonData.getString("user_image");
                                                    list.add(new UserObject(userId, -1, userNickname, userImage, -1, -1, -1, -1));
                                                }
                                            }
                                            else {
                                                list = null;
                                            }
                                        } catch (Exception e) {
                                            Log.d("Followed", e.toString());
                                            list = null;
                                        }

                                        if (followListener != null) followListener.onFollowResult(index, list);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (followListener != null) followListener.onFollowResult(index, null);
                            }
                        });
                MySingleton.getInstance(FollowUserActivity.this).addToRequestQueue(request);
            }
        }).start();
    }

    /**
     * reqId is the number captured when the request started. list is null on failure and may be
     * empty on success, and the success path calls this from a background thread.
     */
    public interface FollowListener {
        void onFollowResult(int reqId, ArrayList<UserObject> list);
    }
}
