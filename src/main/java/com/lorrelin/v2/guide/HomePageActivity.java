/*
 * Drives the home screen. onCreate builds the views, registers homeReceiver for seven local
 * broadcast actions and starts the feed, downloads, badge, chat and news loads; after that, the
 * receiver refreshes just the part a broadcast names. showPage shows the three body pages one at a
 * time, keeping currentPage, page visibility and tab colours in step, and the tabs, the back key
 * and notification handling all use it. Most guide taps go through openGuide and notification taps
 * through openClickType. Server data comes through the shared Volley queue and local downloads
 * through the database, and the results of settings, profile and QR scanning return in
 * onActivityResult.
 */
package com.lorrelin.v2.guide;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetMyDownloadList;
import com.lorrelin.creategame.CreateFrame;
import com.lorrelin.dialog.AboutDialog;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.entrance.LoginActivity;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.payment.TicketGroupListActivity;
import com.lorrelin.settings.AccountInformationActivity;
import com.lorrelin.settings.PersonalInformationActivity;
import com.lorrelin.settings.SettingsActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.social.ChatListActivity;
import com.lorrelin.test.fragment.FragmentActivity;
import com.lorrelin.thread.CommunityDownloadThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.ar.ARLoader;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.v2.social.Notification;
import com.lorrelin.v2.social.NotificationRecyclerAdapter;
import com.lorrelin.v2.user.FollowUserActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.web.WebGuideActivity;
import com.lorrelin.web.WebViewActivity;
import com.lorrelin.zxing.CaptureActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen opened after sign-in. Its drawer leads to the other screens, and its body has
 * three pages: the home feed of guide groups, my downloads and the notifications list. Taps on
 * download and push notifications arrive in onCreate, or in onNewIntent when the screen is
 * already on top (singleTop).
 */
public class HomePageActivity extends ImmersiveActivity {
    final String TAG = "HomePageActivity";
    /**
     * Request codes told apart in onActivityResult; REQUEST_QR_PERMISSION is used only in the
     * camera permission request and its callback.
     */
    final int REQUEST_PROFILE = 1;
    final int REQUEST_SETTINGS = 2;
    final int REQUEST_QR_PERMISSION = 0;
    /**
     * Page numbers double as indices into tabs and pages, so their order must match the arrays
     * filled in initialViews.
     */
    static final int PAGE_FEED = 0;
    static final int PAGE_DOWNLOAD = 1;
    static final int PAGE_NOTIFICATION = 2;
    /**
     * Drawer entries, in the order shown. onDrawerItem switches on the string id.
     */
    final int[] drawerEntries = {R.string.personal_information, R.string.account_setting, R.string.screen_all_guides,
            R.string.screen_filter_guides, R.string.search, R.string.qr_scanner, R.string.purchase_management,
            R.string.chat_message, R.string.start_create, R.string.screen_create_on_web, R.string.screen_fast_ar,
            R.string.settings_app, R.string.screen_news, R.string.screen_about};
    //VIEWS
    DrawerLayout drawerLayout;
    ImageView drawerAvatar;
    TextView drawerName;
    /**
     * Parallel arrays: tabs[i] switches to pages[i].
     */
    TextView[] tabs;
    View[] pages;
    LinearLayout feedContainer;
    View dataProgress;
    View dataWarning;
    TextView downloadStatus;
    TextView downloadEmpty;
    TextView notificationEmpty;
    TextView notificationBadge;
    View chatBadge;
    RecyclerGuideListAdapter downloadAdapter;
    NotificationRecyclerAdapter notificationAdapter;
    /**
     * Kept so a newer news dialog replaces the one still showing, and so onDestroy can dismiss it.
     */
    Dialog newsDialog;
    /**
     * onBackPressed reads this to step back to the feed. The notification badge reads it too and
     * stays hidden while this is PAGE_NOTIFICATION.
     */
    int currentPage = PAGE_FEED;

    /**
     * One receiver serves every action registered in onCreate, and each branch refreshes only the
     * part of the screen that action concerns. It is registered through LocalBroadcastManager, so
     * it hears only broadcasts sent inside this app.
     */
    BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("update_drawer".equals(action) || "update_user_info".equals(action))
                updateDrawer();
            else if ("update_guide_list".equals(action))
                loadDownloads();
            else if ("download_progress_update".equals(action))
                updateDownloadStatus();
            else if ("update_social_status".equals(action) || "download_update_count".equals(action)) {
                // A changed count asks CommunityDownloadThread for the notification count again
                // and rereads the stored chat unread count.
                updateNotificationBadge();
                updateChatBadge();
            } else if ("update_chat_icon".equals(action)) {
                updateChatBadge();
                // A new chat message also reloads the chat_list table from the server, which then
                // tells an open chat list to refresh.
                loadLatestMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        // Views are looked up first because the receiver and the loads below write into them from
        // their callbacks.
        initialViews();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The same receiver is registered once per action, each with its own filter; onDestroy
        // unregisters it for all of them in one call.
        for (String action : new String[]{"update_drawer", "update_user_info", "update_guide_list", "download_progress_update",
                "update_social_status", "download_update_count", "update_chat_icon"})
            manager.registerReceiver(homeReceiver, new IntentFilter(action));
        // First fill of every part of the screen; the same methods run again when a broadcast, a
        // retry or a tab asks for fresh data.
        updateDrawer();
        loadFeed();
        loadDownloads();
        updateNotificationBadge();
        updateChatBadge();
        loadLatestMessages();
        // The news dialog is shown once per start, not again after a rotation.
        if (savedInstanceState == null)
            loadNews(false);
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so later reads do not see the launch
        // intent.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GuideCheckActivity leaves the guide of a ticket here. The ticket screens close
        // themselves, and this screen opens that guide once.
        if (StaticVarRestore.guideDirectId > 0) {
            // guideDirectId is a long, while openGuide takes an int guide id.
            int guideId = (int) StaticVarRestore.guideDirectId;
            // Reset before opening, so coming back here from the guide screen does not open the
            // guide a second time.
            StaticVarRestore.guideDirectId = -1;
            openGuide(guideId);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registrations in onCreate; without it the receiver would keep this destroyed
        // activity alive and touch its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReceiver);
        // A dialog still attached when the activity goes away would leak its window.
        if (newsDialog != null)
            newsDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then returns from another page to the feed, and only on
        // the feed leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (currentPage != PAGE_FEED)
            showPage(PAGE_FEED);
        else
            super.onBackPressed();
    }

    private void initialViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so only toolbar_title shows the app name.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.app_name);
        drawerLayout = findViewById(R.id.homeDrawer);
        findViewById(R.id.homeMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        findViewById(R.id.homeSearchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomePageActivity.this, SearchActivity.class));
                // Screens opened from here start with no transition animation.
                overridePendingTransition(0, 0);
            }
        });
        findViewById(R.id.rtBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQRScanner();
            }
        });
        findViewById(R.id.homeChatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onDrawerItem so the chat button gets the same sign-in check and
                // unread reset as the drawer entry.
                onDrawerItem(R.string.chat_message);
            }
        });
        chatBadge = findViewById(R.id.homeChatBadge);

        //Drawer
        drawerAvatar = findViewById(R.id.drawerAvatar);
        drawerName = findViewById(R.id.drawerName);
        findViewById(R.id.drawerHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header acts like the personal information entry, including its
                // sign-in check.
                onDrawerItem(R.string.personal_information);
            }
        });
        // Labels are built in drawerEntries order, so a list position is also an index into
        // drawerEntries when an item is clicked.
        String[] entryNames = new String[drawerEntries.length];
        for (int i = 0; i < drawerEntries.length; i++)
            entryNames[i] = getString(drawerEntries[i]);
        ListView drawerList = findViewById(R.id.drawerList);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entryNames));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed first so it is not left open behind the screen that the
                // entry starts.
                drawerLayout.closeDrawer(GravityCompat.START);
                onDrawerItem(drawerEntries[position]);
            }
        });

        //Pages
        tabs = new TextView[]{findViewById(R.id.homeTabFeed), findViewById(R.id.homeTabDownload), findViewById(R.id.homeTabNotification)};
        pages = new View[]{findViewById(R.id.homeFeedPage), findViewById(R.id.homeDownloadPage), findViewById(R.id.homeNotificationPage)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the index for the listener to capture, since i itself changes as the
            // loop runs.
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        notificationBadge = findViewById(R.id.homeNotificationBadge);

        feedContainer = findViewById(R.id.homeFeedContainer);
        dataProgress = findViewById(R.id.dataProgress);
        dataWarning = findViewById(R.id.dataWarning);
        findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFeed();
            }
        });

        downloadStatus = findViewById(R.id.homeDownloadStatus);
        downloadEmpty = findViewById(R.id.homeDownloadEmpty);
        RecyclerView downloadList = findViewById(R.id.homeDownloadList);
        downloadList.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no data; loadDownloads fills it, and its rows open the guide info screen
        // just like feed rows.
        downloadAdapter = new RecyclerGuideListAdapter(null, this, new RecyclerGuideListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArGame gameObj) {
                openGuide(gameObj.id);
            }
        }, null);
        downloadList.setAdapter(downloadAdapter);

        notificationEmpty = findViewById(R.id.homeNotificationEmpty);
        RecyclerView notificationList = findViewById(R.id.homeNotificationList);
        notificationList.setLayoutManager(new LinearLayoutManager(this));
        // The batch listener is how the list asks for its next page; showNotifications switches it
        // off once a page comes back short or fails.
        notificationAdapter = new NotificationRecyclerAdapter(null, this, new NotificationRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Notification currentItem) {
                openNotification(currentItem);
            }
        }, new NotificationRecyclerAdapter.OnItemBatchListener() {
            @Override
            public void onItemBatch(NotificationRecyclerAdapter adapter) {
                // Pages of 12, so the batch index is the number of full pages already shown.
                loadNotifications(adapter.getItemCount() / 12);
            }
        });
        notificationList.setAdapter(notificationAdapter);
        // Sets the starting visibility and tab colours; currentPage already holds PAGE_FEED.
        showPage(PAGE_FEED);
    }

    private void showPage(int page) {
        // page must be one of the PAGE_ constants, since it is compared against the indices of
        // pages and tabs.
        currentPage = page;
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(getResources().getColor(i == page ? R.color.blue : R.color.gray));
        }
        // Showing notifications always reloads from batch 0 and clears the badge both locally and
        // on the server. The download page only refreshes its progress line, because
        // update_guide_list keeps its list current.
        if (page == PAGE_NOTIFICATION) {
            loadNotifications(0);
            clearNotificationBadge();
        } else if (page == PAGE_DOWNLOAD)
            updateDownloadStatus();
    }

    //DRAWER
    private void updateDrawer() {
        UserObject user = getUserObject();
        // When getUserObject gives null, the drawer keeps whatever it showed before.
        if (user == null)
            return;
        drawerName.setText(user.getUserName());
        // The local copy of the avatar is tried first, without the memory cache because an edited
        // avatar keeps its address; the server copy is the fallback.
        final String remote = user.getUserImage();
        // With no stored local uri, the server address is tried first, and the fallback in onError
        // then loads that same address again.
        String local = user.getUserImageUri() != null && user.getUserImageUri().length() > 0 ? user.getUserImageUri() : remote;
        if (local == null || local.length() == 0)
            return;
        // resize(200, 0) scales to 200 pixels wide and keeps the aspect ratio; noFade swaps the
        // image in without the fade.
        Picasso.with(this).load(local).memoryPolicy(MemoryPolicy.NO_CACHE)
                .resize(200, 0).placeholder(R.drawable.loading_icon).noFade().into(drawerAvatar, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                // Only a non-empty server address is retried.
                if (remote != null && remote.length() > 0)
                    Picasso.with(HomePageActivity.this).load(remote).resize(200, 0).noFade().into(drawerAvatar);
            }
        });
    }

    private void onDrawerItem(int entry) {
        // Entries that need a signed-in user return when checkUserValidWithHint is false. Entries
        // that start a screen for a result, run the scanner or show a dialog return straight from
        // the switch; the rest set intent and break to the shared start below.
        Intent intent = null;
        switch (entry) {
            case R.string.personal_information:
                if (checkUserValidWithHint())
                    startActivityForResult(new Intent(this, PersonalInformationActivity.class), REQUEST_PROFILE);
                return;
            case R.string.account_setting:
                intent = new Intent(this, AccountInformationActivity.class);
                break;
            case R.string.screen_all_guides:
                intent = new Intent(this, HomeListActivity.class);
                break;
            case R.string.screen_filter_guides:
                intent = new Intent(this, GuideListActivity.class);
                break;
            case R.string.search:
                intent = new Intent(this, SearchActivity.class);
                break;
            case R.string.qr_scanner:
                startQRScanner();
                return;
            case R.string.purchase_management:
                intent = new Intent(this, TicketGroupListActivity.class);
                break;
            case R.string.chat_message:
                if (!checkUserValidWithHint())
                    return;
                // Opening the chat list counts as reading: the stored unread count is zeroed and
                // the badge updated before the screen starts.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("message_unread_count", 0).apply();
                updateChatBadge();
                intent = new Intent(this, ChatListActivity.class);
                break;
            case R.string.start_create:
                if (!checkUserValidWithHint())
                    return;
                // Start type 1: the user picks a new guide or the saved draft.
                CreateFrame.startType = 1;
                intent = new Intent(this, CreateFrame.class);
                break;
            case R.string.screen_create_on_web:
                if (!checkUserValidWithHint())
                    return;
                intent = new Intent(this, WebGuideActivity.class);
                intent.putExtra("type", "create");
                intent.putExtra("guide_id", 0L);
                break;
            case R.string.screen_fast_ar:
                intent = new Intent(this, FragmentActivity.class);
                break;
            case R.string.settings_app:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
                return;
            case R.string.screen_news:
                loadNews(true);
                return;
            case R.string.screen_about:
                showAbout();
                return;
        }
        // intent stays null only for an entry the switch does not list, and then nothing happens.
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    //HOME FEED
    private String getLanguage() {
        SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
        // -1 marks that no language has been stored yet in the setting preferences.
        int language = pref.getInt("language", -1);
        // The same default as the guide lists: the device locale, stored once.
        if (language == -1) {
            LocationUtils.setLanguageFilter(this, Integer.parseInt(LocationUtils.getLocaleSetting()));
            // Read back after setLanguageFilter, so the request carries exactly what was stored;
            // for example, a stored 2 is returned as "2".
            language = pref.getInt("language", -1);
        }
        return Integer.toString(language);
    }

    private long getOwnUserId() {
        // -1 stands for no signed-in user. loadFeed and the notification calls still send it as
        // user_id, while loadLatestMessages skips its request for any id at or below 0.
        UserObject user = getUserObject();
        return user != null ? user.getUserId() : -1L;
    }

    /**
     * Loads home/main/data. RtnData.guide_group holds the groups, each with id, name,
     * description, its guides under item and, optionally, under more the list filters
     * (type, order_filter, language, region) its "more" button opens HomeListActivity with.
     */
    private void loadFeed() {
        // Each attempt, including one from the retry button, shows the spinner and hides the
        // warning until the reply decides.
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Long.toString(getOwnUserId())));
        params.add(new BasicNameValuePair("language", getLanguage()));
        params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
        String url = ApiConnection.addGetDataToUrl(Constant.URL_API_DOMAIN + Constant.URL_HOME_MAIN_DATA, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply can arrive after the screen was closed; its views are then left
                        // alone.
                        if (isFinishing())
                            return;
                        dataProgress.setVisibility(View.GONE);
                        try {
                            // A RtnCode other than "S" is thrown so that it lands in the same
                            // catch as a parse failure and shows the warning.
                            if (!"S".equals(response.getString("RtnCode")))
                                throw new Exception(response.getString("RtnCode"));
                            JSONArray groupArr = response.getJSONObject("RtnData").getJSONArray("guide_group");
                            // Old groups are removed only once RtnCode and guide_group have been
                            // read, so on those failures the previous feed stays under the
                            // warning.
                            feedContainer.removeAllViews();
                            for (int i = 0; i < groupArr.length(); i++) {
                                JSONObject groupObj = groupArr.getJSONObject(i);
                                JSONArray items = groupObj.getJSONArray("item");
                                ArrayList<ArGame> itemList = new ArrayList<>();
                                // Each group is added as soon as it parses. A group or item
                                // missing a required key throws, which ends the loop with the
                                // earlier groups shown and the warning visible.
                                for (int j = 0; j < items.length(); j++)
                                    itemList.add(parseGuide(items.getJSONObject(j)));
                                // id, name and description are required; more is optional and null
                                // when absent, which addGroupView treats as no filters.
                                addGroupView(new GuideGroup(groupObj.getInt("id"), groupObj.getString("name"),
                                        groupObj.getString("description"), itemList), groupObj.optJSONObject("more"));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            dataWarning.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error, the warning with its retry button replaces the spinner, and
                // the feed from before stays.
                dataProgress.setVisibility(View.GONE);
                dataWarning.setVisibility(View.VISIBLE);
            }
        });
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Only what a guide row shows and opens with; the info screen loads the rest.
     */
    private ArGame parseGuide(JSONObject item) throws Exception {
        // guide_id, guide_name, guide_image, guide_small_image and guide_medium_image must be
        // present or the item throws. The other keys fall back to defaults such as rank 0, type -1
        // and price 0, and the owner carries only its user id.
        return new ArGame(item.getInt("guide_id"), null, item.getString("guide_name"), null, item.getString("guide_image"),
                item.optDouble("guide_rank", 0), item.optInt("guide_type", -1), item.optInt("guide_rank_count", 0), null, null, null,
                item.optString("city_name"), item.optString("city_name_eng"), item.optString("city_name_jp"), -1, -1, -1, -1,
                item.getString("guide_small_image"), item.getString("guide_medium_image"), -1, item.optLong("guide_price", 0), false,
                new UserObject(item.optLong("user_id", -1)), null, item.optInt("guide_indoor_or_outdoor", 0), null, null, null, null,
                item.optString("guide_mode"), 0, 0, null, null, null, item.optInt("guide_puzzle_difficulty", 0));
    }

    private void addGroupView(final GuideGroup group, final JSONObject more) {
        // Inflated without attaching, so it takes feedContainer's layout params and joins the
        // container only at the end, once fully set up.
        View groupView = LayoutInflater.from(this).inflate(R.layout.view_home_group, feedContainer, false);
        TextView name = groupView.findViewById(R.id.groupName);
        name.setText(group.name);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroup(group.id);
            }
        });
        ((TextView) groupView.findViewById(R.id.groupIntro)).setText(group.intro);
        groupView.findViewById(R.id.groupMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without filters, the more button does the same as tapping the group name.
                if (more == null) {
                    openGroup(group.id);
                    return;
                }
                Intent intent = new Intent(HomePageActivity.this, HomeListActivity.class);
                // Only keys the server sent are copied, always as strings: a numeric type 3
                // arrives in HomeListActivity as the extra "3".
                for (String key : new String[]{"type", "order_filter", "language", "region"}) {
                    if (more.has(key))
                        intent.putExtra(key, more.optString(key));
                }
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        RecyclerView list = groupView.findViewById(R.id.groupList);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The inner list takes no part in nested scrolling, so scrolling is left to the page
        // around it.
        list.setNestedScrollingEnabled(false);
        list.setAdapter(new RecyclerGuideListAdapter(group.itemList, this, new RecyclerGuideListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArGame gameObj) {
                openGuide(gameObj.id);
            }
        }, null));
        feedContainer.addView(groupView);
    }

    private void openGroup(int groupId) {
        Intent intent = new Intent(this, GuideGroupActivity.class);
        intent.putExtra("id", groupId);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openGuide(int guideId) {
        // Shared by feed rows, download rows and the ticket hand-over in onResume.
        Intent intent = new Intent(this, GuideInfoActivity.class);
        intent.putExtra("id", guideId);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    //MY DOWNLOADS
    private void loadDownloads() {
        // Reads the downloaded guides from the local database and replaces the whole list with
        // them.
        new DBGetMyDownloadList(this, new DBGetMyDownloadList.GetMyDownloadListMethod() {
            @Override
            public void afterGetMyDownloadList(ArrayList<ArGame> result) {
                if (isFinishing())
                    return;
                // null is shown as an empty list so the empty text appears.
                downloadAdapter.setData(result != null ? result : new ArrayList<ArGame>());
                downloadEmpty.setVisibility(downloadAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                // The progress line is refreshed together with the list.
                updateDownloadStatus();
            }
        }, -1);
    }

    /**
     * Shows the progress of the running download while the download queue holds one.
     */
    private void updateDownloadStatus() {
        boolean running = false;
        if (StaticVarRestore.downloadService != null && StaticVarRestore.downloadService.gameDownloadQueue != null) {
            // Loops over a copy, so the download service changing its queue during the loop cannot
            // break the iteration.
            for (GameDownloadObject obj : new ArrayList<>(StaticVarRestore.downloadService.gameDownloadQueue)) {
                if (obj.getDownloadStatus() == GameDownloadObject.DOWNLOAD_STATUS_WAITING
                        || obj.getDownloadStatus() == GameDownloadObject.DOWNLOAD_STATUS_DOWNLOAD_IN_PROGRESS)
                    running = true;
            }
        }
        // The text is always set but shown only while an entry waits or downloads; for example,
        // downloadProgress 45 gives the download_status label followed by "45%".
        downloadStatus.setText(getString(R.string.download_status) + " " + StaticVarRestore.downloadProgress + "%");
        downloadStatus.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    //NOTIFICATIONS
    /**
     * Loads one page of 12 from notifications/list. Each entry carries the keys of the push
     * message's new_content: id, user_id, type, content, left_image, right_image, click_type,
     * target_guide_id, target_user_id, time and read_status.
     */
    private void loadNotifications(final int batch) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Long.toString(getOwnUserId())));
        // batch is the page number, 0 for the first page of 12.
        params.add(new BasicNameValuePair("batch", Integer.toString(batch)));
        params.add(new BasicNameValuePair("lang", LocationUtils.getSystemLocale()));
        String url = ApiConnection.addGetDataToUrl(Constant.URL_MOBILE_API_DOMAIN + Constant.URL_USER + Constant.URL_NOTIFICATION_LIST, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Starts empty, so a RtnCode other than "S" yields an empty page, which
                        // ends paging; a parse error keeps the entries read before it.
                        ArrayList<Notification> list = new ArrayList<>();
                        try {
                            if ("S".equals(response.getString("RtnCode"))) {
                                JSONArray data = response.getJSONArray("RtnData");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject o = data.getJSONObject(i);
                                    // Every key is required; one missing key ends the loop at that
                                    // entry.
                                    list.add(new Notification(o.getInt("id"), o.getLong("user_id"), o.getString("type"),
                                            o.getString("content"), o.getString("left_image"), o.getString("right_image"),
                                            o.getString("click_type"), o.getString("time"), o.getInt("target_guide_id"),
                                            o.getLong("target_user_id"), o.getInt("read_status")));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        // Called for any reply, so the adapter and the empty text are always
                        // brought up to date.
                        showNotifications(batch, list);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // null, unlike an empty list, marks a network failure for the empty text.
                showNotifications(batch, null);
            }
        });
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void showNotifications(int batch, ArrayList<Notification> list) {
        // The reply may arrive after the screen was closed; nothing is updated then.
        if (isFinishing())
            return;
        // Batch 0 replaces the list, and a later batch is appended only when it brought entries.
        // Example: 12 entries on batch 0 keep paging on, the next request carries batch 12 / 12 =
        // 1, and 5 entries there are appended and end paging.
        if (batch == 0)
            notificationAdapter.setData(list != null ? list : new ArrayList<Notification>());
        else if (list != null && list.size() > 0)
            notificationAdapter.updateData(list);
        // An empty or failed page stops further paging.
        if (list == null || list.size() < 12)
            notificationAdapter.setBatchAvailable(false);
        // A failure shows network_message and an empty reply shows screen_no_notification; the
        // text itself appears only while the list is empty.
        notificationEmpty.setText(list == null ? R.string.network_message : R.string.screen_no_notification);
        notificationEmpty.setVisibility(notificationAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void updateNotificationBadge() {
        CommunityDownloadThread.updateCountDownloadThread(this, new CommunityDownloadThread.updateCountDownloadMethod() {
            @Override
            public void afterDownload(final int count) {
                // The count arrives through a callback, and views may only be changed on the main
                // thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notificationBadge.setText(Integer.toString(count));
                        // The badge stays hidden while the notification page is open, whatever the
                        // count.
                        notificationBadge.setVisibility(count > 0 && currentPage != PAGE_NOTIFICATION ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void clearNotificationBadge() {
        // Cleared in three places: the badge, the stored notification_unread_count and, through
        // the request below, the server.
        notificationBadge.setVisibility(View.GONE);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("notification_unread_count", 0).apply();
        try {
            JSONObject postData = new JSONObject();
            postData.put("user_id", getOwnUserId());
            // Only user_id is posted, unlike openNotification, which sends single ids.
            CommunityDownloadThread.uploadNotificationStatusThread(this,
                    Constant.URL_MOBILE_API_DOMAIN + Constant.URL_USER + Constant.URL_NOTIFICATION_READ_STATUS_CLEAR, postData);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Loads latest_message (each conversation's last message) into the chat_list table that
     * ChatListActivity shows, and tells an open chat list to refresh.
     */
    private void loadLatestMessages() {
        // With no signed-in user there is nothing to fetch.
        if (getOwnUserId() <= 0)
            return;
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Long.toString(getOwnUserId())));
        String url = ApiConnection.addGetDataToUrl(Constant.URL_API_DOMAIN + Constant.URL_USER + Constant.URL_LATEST_MESSAGE, params);
        MySingleton.getInstance(this).addToRequestQueue(new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The table is emptied and refilled, so it mirrors the latest reply; with
                        // no error listener, a failed request leaves the table as it was.
                        CallDBSQLMethod.clearTableData(HomePageActivity.this, "chat_list");
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject chat = response.optJSONObject(i);
                            ContentValues values = new ContentValues();
                            // Every field is stored as text; optString gives "" for a missing key.
                            for (String key : new String[]{"user_id", "user_name", "chat_text", "update_status", "chat_time"})
                                values.put(key, chat.optString(key));
                            CallDBSQLMethod.InsertDataBaseData(HomePageActivity.this, "chat_list", values);
                        }
                        // The broadcast goes out after the table is complete, so a chat list that
                        // reloads on it reads all rows.
                        LocalBroadcastManager.getInstance(HomePageActivity.this).sendBroadcast(new Intent("update_chat_list"));
                    }
                }, null));
    }

    private void updateChatBadge() {
        // The count is zeroed in onDrawerItem when the chat list opens; any positive value shows
        // the badge.
        int unread = PreferenceManager.getDefaultSharedPreferences(this).getInt("message_unread_count", 0);
        chatBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the notification read and opens what its click type points at.
     */
    private void openNotification(Notification notification) {
        // Only an unread notification is marked: the local flag is set and the list redrawn at
        // once, then the server gets an array holding just this id.
        if (notification.getReadStatus() == 0) {
            notification.setReadStatus(1);
            notificationAdapter.notifyDataSetChanged();
            try {
                JSONObject postData = new JSONObject();
                postData.put("user_id", getOwnUserId());
                postData.put(Constant.NOTIFICATION_ID_ARRAY, new JSONArray().put(notification.getId()));
                CommunityDownloadThread.uploadNotificationStatusThread(this,
                        Constant.URL_MOBILE_API_DOMAIN + Constant.URL_USER + Constant.URL_NOTIFICATION_UPLOAD_READ_STATUS, postData);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        // The target opens whether or not the notification was already read.
        openClickType(notification.getClickType(), notification);
    }

    private void openClickType(String clickType, Notification notification) {
        Intent intent = null;
        // Guide and user targets need the Notification for their ids. Without one, as for a push
        // with several messages, only the followed-user type still opens a screen, and any other
        // type shows the notification page.
        if (notification != null && (Constant.NOTIFICATION_TO_GUIDE_INFO.equals(clickType)
                || Constant.NOTIFICATION_TO_GUIDE_COMMENT.equals(clickType) || Constant.NOTIFICATION_TO_GUIDE_SELF_COMMENT.equals(clickType))) {
            // The guide screen jumps to the comments on a flag named like the click type.
            intent = new Intent(this, GuideInfoActivity.class);
            intent.putExtra("id", notification.getTargetGuideId());
            if (!Constant.NOTIFICATION_TO_GUIDE_INFO.equals(clickType))
                intent.putExtra(clickType, true);
        } else if (notification != null && Constant.NOTIFICATION_TO_USER_INFO.equals(clickType)) {
            intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra("id", notification.getTargetUserId());
        } else if (Constant.NOTIFICATION_TO_USER_FOLLOWED.equals(clickType)) {
            // Needs no Notification, as it passes the signed-in user's own id.
            intent = new Intent(this, FollowUserActivity.class);
            intent.putExtra("id", getOwnUserId());
            intent.putExtra("type", 1);
        } else
            showPage(PAGE_NOTIFICATION);
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * notification_pending_id is the int 0 from a download notification (my downloads) or the
     * click type String from a push notification, with the Notification under
     * notification_data when there is a single one.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("notification_pending_id"))
            return;
        // Read untyped, since its type decides the branch below.
        Object pending = intent.getExtras().get("notification_pending_id");
        // Removed so that a second pass over the same Intent object finds nothing to handle.
        intent.removeExtra("notification_pending_id");
        // Any Integer opens my downloads, whatever its value.
        if (pending instanceof Integer)
            showPage(PAGE_DOWNLOAD);
        else if (pending instanceof String) {
            // With a Notification, it is marked read and opened; without one, only the click type
            // is known.
            Notification notification = (Notification) intent.getSerializableExtra("notification_data");
            if (notification != null)
                openNotification(notification);
            else
                openClickType((String) pending, null);
        }
    }

    //QR
    private void startQRScanner() {
        PermissionUtils.requestPermission(this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_qr),
                REQUEST_QR_PERMISSION, new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The scanner is limited to QR codes, with orientation locked and no beep;
                        // type guide is passed along as an extra to CaptureActivity.
                        IntentIntegrator integrator = new IntentIntegrator(HomePageActivity.this);
                        integrator.setCaptureActivity(CaptureActivity.class);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                        integrator.setOrientationLocked(true);
                        integrator.setBeepEnabled(false);
                        integrator.addExtra("type", "guide");
                        integrator.initiateScan();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the camera permission is granted, startQRScanner runs again to open the scanner.
        if (requestCode == REQUEST_QR_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startQRScanner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_SETTINGS) {
            if (resultCode == RESULT_OK) {
                // SettingsActivity.logout tells a sign-out apart from other changes that return
                // RESULT_OK.
                if (SettingsActivity.logout) {
                    // The user data is gone: start over from the launcher, which signs in again.
                    StaticVarRestore.userO = null;
                    Intent login = new Intent(this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the task first, so back from the login
                    // screen cannot return to this one.
                    login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(login);
                    finish();
                } else
                    recreate(); // language changed
            }
            return;
        }
        if (requestCode == REQUEST_PROFILE) {
            // The drawer is refreshed whatever the result, since the profile may have changed name
            // or avatar.
            updateDrawer();
            return;
        }
        // parseActivityResult gives null for request codes that are not the scanner's.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // As in HomeListActivity: the capture screen answers 101 with a Bundle under "data" holding
        // a guide id, else a user id, else an AR code.
        if (result != null && resultCode == Constant.GENERAL_SCAN_RESULT) {
            Bundle bundle = intent != null ? intent.getBundleExtra("data") : null;
            // Bundle.getInt gives 0 for a missing key, so each check above 0 both tests presence
            // and picks the first kind present: guide before user before AR code.
            if (bundle != null && bundle.getInt("guide_id") > 0) {
                int guideId = bundle.getInt("guide_id");
                Intent guide = new Intent(this, GuideInfoActivity.class);
                guide.putExtra("id", guideId);
                // spot_key_id is passed only when present; getInt with -1 gives -1 if the value is
                // not an int.
                if (bundle.containsKey("spot_key_id"))
                    guide.putExtra("spot_key_id", bundle.getInt("spot_key_id", -1));
                // A guide neither downloaded nor queued opens with its download started.
                guide.putExtra("actions", !isDownloadedOrQueued(guideId));
                startActivity(guide);
            } else if (bundle != null && bundle.getInt("user_id") > 0) {
                Intent user = new Intent(this, UserInfoActivity.class);
                // Passed as a long, matching the long target user id that openClickType sends.
                user.putExtra("id", (long) bundle.getInt("user_id"));
                startActivity(user);
            } else if (bundle != null && bundle.getString("code") != null && bundle.getString("code").length() > 0) {
                Intent ar = new Intent(this, ARLoader.class);
                ar.putExtra("code", bundle.getString("code"));
                startActivity(ar);
            } else
                Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isDownloadedOrQueued(int guideId) {
        // The -1 matches the argument loadDownloads passes for the same list.
        ArrayList<ArGame> downloaded = CallDBSQLMethod.getMyDownloadGameList(this, -1);
        if (downloaded != null) {
            for (ArGame game : downloaded) {
                if (game.id == guideId)
                    return true;
            }
        }
        if (StaticVarRestore.downloadService != null && StaticVarRestore.downloadService.gameDownloadQueue != null) {
            // Any queue entry counts, whatever its status; a copy is looped over for the same
            // reason as in updateDownloadStatus.
            for (GameDownloadObject obj : new ArrayList<>(StaticVarRestore.downloadService.gameDownloadQueue)) {
                if (obj.getGameId() == guideId)
                    return true;
            }
        }
        return false;
    }

    //ABOUT AND NEWS
    /**
     * The about text comes from app/information (about_content, or about_content_eng outside
     * Chinese) once, then from StaticVarRestore.aboutContent. Without it the dialog shows the
     * built-in about text.
     */
    private void showAbout() {
        // Cached after the first successful load; a failed load leaves it null, so the next tap
        // asks the server again.
        if (StaticVarRestore.aboutContent != null) {
            showAboutDialog();
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("language", getLanguage()));
        String url = ApiConnection.addGetDataToUrl(Constant.URL_API_DOMAIN + Constant.URL_DOWNLOAD_ABOUT_CONTENT, params);
        MySingleton.getInstance(this).addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("RtnData");
                            // When the chosen key is missing, optString with a null default gives
                            // null and about_content is used; if that is missing too, getString
                            // throws and nothing is cached.
                            String content = data.optString(LocationUtils.getCurrentLocale() == 0 ? Constant.ABOUT_CONTENT : Constant.ABOUT_CONTENT_ENG, null);
                            StaticVarRestore.aboutContent = content != null ? content : data.getString(Constant.ABOUT_CONTENT);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        // Shown whatever the outcome; with nothing cached, the dialog gets null
                        // content.
                        showAboutDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAboutDialog();
            }
        }));
    }

    private void showAboutDialog() {
        // Both load paths end here, and the reply may come after the screen closed.
        if (!isFinishing())
            AboutDialog.dialogBuilder(this, new AboutDialog.AboutDialogOnCLick() {
                @Override
                public void aboutDialogConfirmOnClick() {
                }
            }, StaticVarRestore.aboutContent).show();
    }

    /**
     * Loads the latest news (news_name, news_description, news_image, news_target) and shows it,
     * unless "don't show today" was ticked today (the news shown on its own at start; opened from the
     * drawer it shows). The forward button opens news_target.
     */
    private void loadNews(boolean fromDrawer) {
        SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0 and DATE is the day of the month, so the stored pair must
        // be written on the same scales to match. Only the automatic showing is held back;
        // newsDialogDebug and drawer requests always load.
        if (!fromDrawer && !Constant.newsDialogDebug && settings.getInt(Constant.NEWS_DISPLAY_MONTH, -1) == calendar.get(Calendar.MONTH)
                && settings.getInt(Constant.NEWS_DISPLAY_DATE, -1) == calendar.get(Calendar.DATE))
            return;
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("language", getLanguage()));
        String url = ApiConnection.addGetDataToUrl(Constant.URL_API_DOMAIN + Constant.URL_NEWS, params);
        MySingleton.getInstance(this).addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A closed screen or a RtnCode other than "S" shows nothing.
                            if (isFinishing() || !"S".equals(response.getString("RtnCode")))
                                return;
                            JSONObject data = response.getJSONObject("RtnData");
                            final String title = data.getString(Constant.NEWS_NAME);
                            // optString with a null default leaves target null when news_target is
                            // missing, and the forward button then does nothing.
                            final String target = data.optString(Constant.NEWS_TARGET, null);
                            // Only one news dialog shows at a time: a still open one is dismissed
                            // before the new one is built.
                            if (newsDialog != null)
                                newsDialog.dismiss();
                            newsDialog = SystemDialog.systemNewsDialog(HomePageActivity.this, title, data.getString(Constant.NEWS_DESCRIPTION),
                                    data.optString(Constant.NEWS_IMAGE, null), new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            if (target == null || target.length() == 0)
                                                return;
                                            Intent intent = new Intent(HomePageActivity.this, WebViewActivity.class);
                                            // The target address travels under spot_video_id, with
                                            // the news name under title.
                                            intent.putExtra("spot_video_id", target);
                                            intent.putExtra("title", title);
                                            intent.putExtra("back_handle", false);
                                            startActivity(intent);
                                        }
                                    });
                            // Shown only when systemNewsDialog returned a dialog.
                            if (newsDialog != null)
                                newsDialog.show();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are dropped silently, with no dialog and no message.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }));
    }
}
