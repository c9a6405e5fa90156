/*
 * Shows a user's downloaded guides as a paged list and opens a guide's detail screen when one is
 * tapped. onCreate reads the user id and list type from the launching Intent, builds the toolbar,
 * list and loading/retry views, then fetches batch 0 through getDownloadList; later batches are
 * requested from the adapter's batch callback. Both paths go through getDownload, which builds
 * query parameters from the user object and stored settings, and getGuideList, which sends a GET
 * request and turns the JSON reply into ArGame items. Each reply or request error reaches the
 * caller through GuideListListener.onDownloaded, where null means failure and an empty list means
 * nothing (more) to show.
 */
package com.lorrelin.v2.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.v2.guide.GuideInfoActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserGuideHistoryActivity extends ImmersiveActivity {

    /**
     * Values for the "type" Intent extra; onCreate only loads data for LIST_TYPE_DOWNLOAD and
     * closes the screen for any other value, including LIST_TYPE_VIEW.
     */
    final static public int LIST_TYPE_DOWNLOAD = 0,
        LIST_TYPE_VIEW = 1;

    Toolbar mToolbar;
    TextView toolbarTitle;

    /**
     * Both stay -1 unless the launching Intent supplies a non-negative value; -1 for userId makes
     * onCreate show the network message instead of loading.
     */
    long userId = -1;
    int listType = -1;

    RecyclerView recyclerView;
    GuideHistoryAdapter mAdapter;

    TextView noDataMsg;

    View dataLoading,
            dataWarning,
            dataProgress,
            dataRetry;

    /**
     * Holds the most recently started worker thread; each call to getGuideList replaces it with a
     * new one.
     */
    Thread getGuideList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide_history);

        loadUserData();
        initialViews();

        // Extras must be read before the views are used, since the branch below depends on userId
        // and listType and touches views set up by initialViews.
        if(userId != -1) {
            if(listType == LIST_TYPE_DOWNLOAD) {
                getDownloadList();
                toolbarTitle.setText("下載紀錄");
            } else {
                // Any list type other than download, including -1 when the extra is absent, closes
                // the screen right away.
                finishActivity();
            }
        } else {
            // Without a usable user id the list is hidden and the network message is shown in its
            // place; no request is made.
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
        // Does not call super, so back always finishes through finishActivity with the transition
        // animation turned off.
        finishActivity();
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Negative or missing extras are ignored, so the fields keep their -1 defaults; for example,
     * an "id" extra of -5 leaves userId at -1.
     */
    private void loadUserData() {
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("id")) {
                long id = intent.getLongExtra("id",-1);
                if(id > -1) {
                    userId = id;
                }
            }
            if(intent.hasExtra("type")) {
                int id = intent.getIntExtra("type",-1);
                if(id > -1) {
                    listType = id;
                }
            }
        }
    }

    private void initialViews() {

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        // Applies the toolbar theme to the toolbar's context before it becomes the support action
        // bar, whose home-as-up arrow then routes to onSupportNavigateUp.
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = findViewById(R.id.toolbar_title);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts empty and is filled by getDownloadList; taps on a non-null item open
        // its detail screen.
        mAdapter = new GuideHistoryAdapter(new ArrayList<ArGame>(), this, new GuideHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArGame item) {
                if(item != null) {
                    getGameInfoViews(item);
                }
            }
        }, new GuideHistoryAdapter.OnItemBatchListener() {
            // The batch index is the number of items already loaded divided by 12; with 24 items
            // loaded it is 2, so the server is asked for the third batch.
            @Override
            public void onItemBatch(final GuideHistoryAdapter recyclerAdapter) {
                // the server pages results in batches of 12
                final int batch = recyclerAdapter.getItemCount() / 12;
                if(listType == LIST_TYPE_DOWNLOAD) {
                    getDownload(UserGuideHistoryActivity.this, batch, new GuideListListener() {
                        @Override
                        public void onDownloaded(final ArrayList<ArGame> list) {
                            if(recyclerView != null) {
                                // The list update is posted to the RecyclerView's message queue so
                                // the adapter is changed on the UI thread, not inside the response
                                // callback.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(recyclerAdapter != null) {
                                            // A non-empty batch is appended and re-enables
                                            // batching; null (failure) or an empty batch turns
                                            // batching off, so no further batches are requested.
                                            if(list != null && list.size() > 0) {
                                                recyclerAdapter.updateData(list);
                                            } else {
                                                recyclerAdapter.setBatchAvailable(false);
                                            }
                                        }
                                    }
                                });
                            }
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
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listType == LIST_TYPE_DOWNLOAD) {
                    getDownloadList();
                }
            }
        });

    }

    /**
     * Passes only the guide id to GuideInfoActivity, which is started with no transition
     * animation.
     */
    public void getGameInfoViews(ArGame game) {
        Intent intent = new Intent(this, GuideInfoActivity.class);
        intent.putExtra("id", game.id);
        startActivity(intent);

        overridePendingTransition(0,0);
    }

    /**
     * Loads batch 0 and drives the overlay states: progress while waiting, the warning (with retry
     * button) on failure, and either the list or the empty message on success. The retry button
     * calls this again, which shows the progress view and hides the warning again.
     */
    private void getDownloadList() {

        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        getDownload(UserGuideHistoryActivity.this, 0, new GuideListListener() {
            @Override
            public void onDownloaded(final ArrayList<ArGame> list) {
                // Skips all view updates once the activity is finishing, because the reply can
                // arrive after the user has left.
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure only the progress spinner is swapped for the warning;
                            // dataLoading stays visible so the retry button remains reachable.
                            if(list == null) { //network error
                                dataProgress.setVisibility(View.GONE);
                                dataWarning.setVisibility(View.VISIBLE);

                            } else {

                                dataLoading.setVisibility(View.GONE);
                                // setData replaces any items already shown, so a retry or reload
                                // starts the list over from batch 0.
                                mAdapter.setData(list);

                                // An empty first batch, which is also what an unrecognised RtnCode
                                // produces, shows the no-data message and hides the list.
                                if (list.size() == 0) {
                                    noDataMsg.setText(R.string.no_following_list);
                                    noDataMsg.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                } else {
                                    noDataMsg.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the query from the user object returned by getUserObject, not from the userId read
     * from the Intent; if getUserObject returns null nothing is sent and the listener is never
     * called, so the loading view stays as it is.
     */
    private void getDownload(final Context context, final int batch, final GuideListListener listListener) {
        UserObject userObject = getUserObject();
        if(userObject != null) {
            final long userId = userObject.getUserId();
            ArrayList<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
            params.add(new BasicNameValuePair("batch", Integer.toString(batch)));
            params.add(new BasicNameValuePair("list_type", "download"));
            // The same id is sent as both user_id and own_user_id.
            params.add(new BasicNameValuePair("own_user_id", Long.toString(userId)));

            // Both the language and the order filter come from the "setting" preferences, so
            // changes made elsewhere in the app affect the next request.
            SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            int language = prefs.getInt("language",-1);

            // no language stored yet: derive it from the locale
            if(language == -1){
                // When no language is stored, setLanguageFilter is called with the current locale
                // setting and the value is read back, so the request carries whatever that call
                // stored, or -1 if it stored nothing.
                LocationUtils.setLanguageFilter(context,LocationUtils.getLocaleSetting());
                language = prefs.getInt("language",-1);

            }
            params.add(new BasicNameValuePair("language", Integer.toString(language)));

            int order_filter = getListFilter(context);
            params.add(new BasicNameValuePair("order_filter", Integer.toString(order_filter)));

            getGuideList(this, params, listListener);
        }
    }

    /**
     * Returns the stored order filter, defaulting to 2 when none has been saved.
     */
    public int getListFilter(Context con){
        SharedPreferences prefs = con.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return prefs.getInt("order_filter", 2);
    }

    private void getGuideList(final Context context, final ArrayList<NameValuePair> params, final GuideListListener guideListListener) {
        // The worker thread only builds the URL and request and hands it to the shared request
        // queue; the reply is handled by the Volley callbacks below, not on this thread.
        getGuideList = new Thread(new Runnable() {
            @Override
            public void run() {
                // The parameters are appended to the URL as query data, since the request is a GET
                // with no body.
                String url = ApiConnection.addGetDataToUrl("https://api.guideapp.example/api/user/guide/list", params);
                final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                        url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The list is created before the code is checked so that an "S" reply with
                        // an empty RtnData array, or an unknown code, yields an empty list rather
                        // than null.
                        ArrayList<ArGame> list = new ArrayList<>();
                        try {
                            String rtnCode = response.getString("RtnCode");
                            // "E" and "F1" are both reported as failure (null), the same as a
                            // network error.
                            if ("E".equals(rtnCode)) {

                                guideListListener.onDownloaded(null);

                            }
                            else if("F1".equals(rtnCode)) {

                                guideListListener.onDownloaded(null);

                            }
                            else if ("S".equals(rtnCode)) {

                                // Every listed key must be present with the right type; one
                                // missing or mistyped field throws, and the catch below discards
                                // the whole batch by reporting null.
                                JSONArray jsonArray = response.getJSONArray("RtnData");
                                for(int i=0 ;i < jsonArray.length(); i++){
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String guideImageUrl = obj.getString("guide_image");
                                    int guide_id = obj.getInt("guide_id");
                                    String guideName = obj.getString("guide_name");
                                    // Each item starts with the loading icon bitmap as its image,
                                    // and the listed image URLs are kept with it.
                                    Bitmap bm_game = GetRecyclableBitmap.img_catch(context,R.drawable.loading_icon);

                                    int guideType=obj.getInt("guide_type");
                                    int guideRankCount=obj.getInt("guide_rank_count");
                                    double avg_rank=obj.getDouble("guide_rank");
                                    String updateTime = obj.getString("guide_update_time");
                                    String cityName = obj.getString("city_name");
                                    String cityName_eng = obj.getString("city_name_eng");
                                    String cityName_jp = obj.getString("city_name_jp");
                                    String gameSmallImageUrl = obj.getString("guide_small_image");
                                    String gameMediumImageUrl = obj.getString("guide_medium_image");
                                    long user_id = obj.getLong("user_id");
                                    long guide_price = obj.getLong("guide_price");
                                    int guideInOrOut = obj.getInt("guide_indoor_or_outdoor");

                                    String guide_mode = obj.getString("guide_mode");
                                    double guide_index_gps_lat = obj.getDouble("guide_index_gps_lat");
                                    double guide_index_gps_long = obj.getDouble("guide_index_gps_long");
                                    String guide_price_text = obj.getString("guide_price_text");

                                    // Fields this list does not receive are passed as null, -1 or
                                    // false, and the guide's author is represented by a UserObject
                                    // holding only the user id.
                                    ArGame data = new ArGame(guide_id, bm_game, guideName, null, guideImageUrl,
                                            avg_rank, guideType, guideRankCount, null, null, updateTime, cityName, cityName_eng, cityName_jp, -1, -1, -1, -1,
                                            gameSmallImageUrl, gameMediumImageUrl, -1, guide_price, false, new UserObject(user_id, null, null, -1, -1, -1), null, guideInOrOut, null, null, null, null, guide_mode
                                            , guide_index_gps_lat, guide_index_gps_long, null, null, null, 0);

                                    // The server's price text is stored for display alongside the
                                    // numeric guide_price.
                                    data.setPriceDisplay(guide_price_text);
                                    list.add(data);
                                }

                                guideListListener.onDownloaded(list);

                            } else {
                                //any other code: empty list
                                guideListListener.onDownloaded(list);
                            }
                        }
                        catch (Exception e) {
                            // Parse errors are logged and reported as failure so the caller can
                            // show its warning or stop batching.
                            e.printStackTrace();
                            guideListListener.onDownloaded(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        guideListListener.onDownloaded(null);
                    }
                });

                // Uses the activity itself as the context for the shared request queue.
                MySingleton.getInstance(UserGuideHistoryActivity.this).addToRequestQueue(jsonObjReq);
            }
        });
        getGuideList.start();
    }

    /**
     * Single callback for both the first load and later batches: null means failure, an empty list
     * means no data, otherwise the parsed items in server order.
     */
    public interface GuideListListener {
        void onDownloaded(ArrayList<ArGame> list);
    }
}
