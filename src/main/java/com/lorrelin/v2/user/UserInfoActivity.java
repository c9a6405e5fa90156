/*
 * Shows one user's profile and lets the viewer act on it. onCreate checks the id, binds the views
 * and starts the first fetch. A successful fetch builds userInfo and showUserInfo fills the views
 * from it. userInfo stays null until that first success, so the chat and follow buttons do nothing
 * before then. A follow change does not redraw the screen itself: it broadcasts
 * "update_user_info", updateReceiver hears it and calls loadUserInfo again.
 */
package com.lorrelin.v2.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.social.ChatActivity;
import com.lorrelin.utility.Constant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A user's profile (extra "id", long): name, identity, intro and counts from
 * user/{id}/information, with follow/unfollow, chat, the following and followed lists and, on
 * one's own profile, one's guides. It reloads on "update_user_info".
 */
public class UserInfoActivity extends ImmersiveActivity {
    final String TAG = "UserInfoActivity";
    /**
     * Stays -1 when the extra is absent; any value up to zero closes the screen in onCreate.
     */
    long userId = -1;
    /**
     * Null until a fetch parses; each later successful fetch replaces it.
     */
    UserObject userInfo;
    ImageView userImage;
    TextView userName, userIdentity, userIntro, followerCount, followingCount, guideCount, recommendCount;
    Button followBtn, chatBtn;
    /**
     * dataProgress shows while a fetch runs, dataWarning with its retry button after a failure,
     * and infoFrame once data is shown.
     */
    View dataProgress, dataWarning, infoFrame;

    /**
     * Every "update_user_info" broadcast, including the one this screen sends after a follow
     * change, triggers a full refetch.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUserInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        if (getIntent() != null)
            userId = getIntent().getLongExtra("id", -1);
        // Returning here skips binding the views and registering the receiver, so nothing below
        // runs for a bad id.
        if (userId <= 0) {
            finishActivity();
            return;
        }
        // Must come before loadUserInfo, which touches dataProgress and dataWarning at once.
        initialViews();
        loadUserInfo();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("update_user_info"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is already finishing when super runs, so the up press only closes this
        // screen without animation.
        finishActivity();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always goes through finishActivity and its suppressed
        // transition.
        finishActivity();
    }

    private void finishActivity() {
        finish();
        // Zero for both animations turns off the close transition.
        overridePendingTransition(0, 0);
    }

    private void initialViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Left empty because showUserInfo writes the name into the separate toolbar_title view.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userImage = findViewById(R.id.userInfoImage);
        userName = findViewById(R.id.userInfoName);
        userIdentity = findViewById(R.id.userInfoIdentity);
        userIntro = findViewById(R.id.userInfoIntro);
        followerCount = findViewById(R.id.userInfoFollower);
        followingCount = findViewById(R.id.userInfoFollowing);
        guideCount = findViewById(R.id.userInfoGuides);
        recommendCount = findViewById(R.id.userInfoRecommend);
        followBtn = findViewById(R.id.userInfoFollowBtn);
        chatBtn = findViewById(R.id.userInfoChatBtn);
        dataProgress = findViewById(R.id.dataProgress);
        dataWarning = findViewById(R.id.dataWarning);
        infoFrame = findViewById(R.id.userInfoFrame);
        findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserInfo();
            }
        });
        // Followers are list type 1 and followed users type 0 in FollowUserActivity.
        followerCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(FollowUserActivity.class, 1);
            }
        });
        followingCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(FollowUserActivity.class, 0);
            }
        });
        guideCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UserGuideHistoryActivity is the signed-in user's own download record.
                if (userId == getOwnUserId())
                    openList(UserGuideHistoryActivity.class, 0);
            }
        });
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens before a profile has loaded or when checkUserValidWithHint
                // returns false.
                if (userInfo == null || !checkUserValidWithHint())
                    return;
                Intent intent = new Intent(UserInfoActivity.this, ChatActivity.class);
                intent.putExtra("user_id", userId);
                intent.putExtra("user_name", userInfo.getUserName());
                intent.putExtra("user_image", userInfo.getUserImage());
                startActivity(intent);
            }
        });
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored status: a viewer whose status is FOLLOW_STATUS_FOLLOW sends
                // FOLLOW_STATUS_CANCEL; any other status sends FOLLOW_STATUS_FOLLOW.
                if (userInfo != null && checkUserValidWithHint())
                    updateFollow(userInfo.getFollowStatus() == Constant.FOLLOW_STATUS_FOLLOW ? Constant.FOLLOW_STATUS_CANCEL : Constant.FOLLOW_STATUS_FOLLOW);
            }
        });
    }

    /**
     * The list screen gets this profile's id as "id" plus the list type, and opens without
     * animation.
     */
    private void openList(Class<?> screen, int type) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("id", userId);
        intent.putExtra("type", type);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private long getOwnUserId() {
        UserObject user = getUserObject();
        // Gives -1 when getUserObject returns null, so own_user_id and user_id are sent as -1
        // then.
        return user != null ? user.getUserId() : -1L;
    }

    /**
     * The answer carries its keys at the top level, as CommunityDownloadThread reads them.
     * follow_type (FOLLOW_STATUS) tells whether the viewer follows this user.
     */
    private void loadUserInfo() {
        // Each call resets to the loading state; infoFrame keeps whatever it showed before.
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("own_user_id", Long.toString(getOwnUserId())));
        // For userId 42 the path is URL_USER followed by "42/information", with own_user_id added
        // as a query parameter.
        String url = ApiConnection.addGetDataToUrl(Constant.URL_API_DOMAIN + Constant.URL_USER + userId + "/information", params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject info) {
                // A reply arriving after the screen began closing is dropped, so no view is
                // updated.
                if (isFinishing())
                    return;
                dataProgress.setVisibility(View.GONE);
                try {
                    // getString and getInt throw when a key is missing, sending the catch below to
                    // the warning. The opt calls fall back instead: an empty intro, a following
                    // count of 0, and FOLLOW_STATUS_CANCEL, so the button reads "follow".
                    userInfo = new UserObject(userId, info.getString("user_image"), info.getString("user_nickname"),
                            info.optString("user_intro", ""), info.getInt("follow_num"), info.optInt(Constant.FOLLOWING_NUM, 0),
                            info.optInt(Constant.FOLLOW_STATUS, Constant.FOLLOW_STATUS_CANCEL), info.getInt("guide_create_num"),
                            info.getInt("guide_recommend_num"), 0, info.getInt("user_auth"), 1);
                    showUserInfo();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // The warning shows, but the frame from an earlier load stays visible.
                    dataWarning.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors end like a parse failure: spinner hidden, retry warning
                // shown.
                dataProgress.setVisibility(View.GONE);
                dataWarning.setVisibility(View.VISIBLE);
            }
        });
        // Volley delivers both listeners on the main thread, which makes the view updates in them
        // valid.
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void showUserInfo() {
        infoFrame.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.toolbar_title)).setText(userInfo.getUserName());
        userName.setText(userInfo.getUserName());
        // Codes other than 1, 2 and 4 show the guest label, as on the profile screen.
        int identity = userInfo.getUserIdentity();
        userIdentity.setText(identity == 1 ? R.string.identity_official : identity == 2 ? R.string.identity_traveler
                : identity == 4 ? R.string.identity_admin : R.string.identity_guest);
        userIntro.setText(userInfo.getUserIntro());
        // Each count reads as its label, a space, then the number, for example the follower label
        // followed by " 12".
        followerCount.setText(getString(R.string.follower) + " " + userInfo.getFollowCount());
        followingCount.setText(getString(R.string.following) + " " + userInfo.getFollowingCount());
        guideCount.setText(getString(R.string.guide) + " " + userInfo.getGuideNum());
        recommendCount.setText(getString(R.string.screen_recommended) + " " + userInfo.getFavoriteNum());
        String image = userInfo.getUserImage();
        // With a null or empty image URL the view keeps its current image.
        if (image != null && image.length() > 0)
            Picasso.with(this).load(image).resize(200, 0).placeholder(R.drawable.loading_icon).noFade().into(userImage);
        // No following or chatting with oneself.
        int others = userId == getOwnUserId() ? View.GONE : View.VISIBLE;
        followBtn.setVisibility(others);
        chatBtn.setVisibility(others);
        // The label offers the opposite action: "unfollow" while following, "follow" otherwise.
        followBtn.setText(userInfo.getFollowStatus() == Constant.FOLLOW_STATUS_FOLLOW ? R.string.screen_unfollow : R.string.screen_follow);
    }

    /**
     * Posts follow/update with the wanted follow_type; on success the profile is loaded again
     * through the "update_user_info" broadcast, which other screens also listen to.
     */
    private void updateFollow(final int followType) {
        // Disabled until the reply or error comes back, so repeated taps cannot queue several
        // posts.
        followBtn.setEnabled(false);
        ArrayList<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair("user_id", Long.toString(getOwnUserId())));
        postData.add(new BasicNameValuePair("target_user_id", Long.toString(userId)));
        postData.add(new BasicNameValuePair(Constant.FOLLOW_STATUS, Integer.toString(followType)));
        // Encoded once here and made final so getBody below can send the same string.
        final String data = ApiConnection.convertPostData(postData);
        StringRequest request = new StringRequest(Request.Method.POST, Constant.URL_API_DOMAIN + Constant.URL_USER + Constant.URL_FOLLOW_UPDATE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        followBtn.setEnabled(true);
                        try {
                            // Only an RtnCode of "S" counts as success. Any other code, or a reply
                            // that is not JSON, falls through to the toast.
                            if ("S".equals(new JSONObject(response).getString("RtnCode"))) {
                                // The button label is not changed here; it updates when the
                                // refetch this broadcast starts finishes.
                                LocalBroadcastManager.getInstance(UserInfoActivity.this).sendBroadcast(new Intent("update_user_info"));
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                followBtn.setEnabled(true);
                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // String.getBytes without an argument encodes with the platform default charset.
                return data.getBytes();
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(request);
    }
}
