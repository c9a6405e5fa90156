/*
 * Shows one guide group: it reads an int "id" extra, fetches the group's name, description and
 * items from a web API, and fills a two-column grid, asking for further pages in blocks of 12 when
 * the adapter requests another batch. Each request is built on a short worker thread and queued
 * through the shared Volley queue from MySingleton. The JSON is parsed on a fresh thread, and
 * results come back to the main thread through listener interfaces. Swipe-to-refresh and the retry
 * button rerun the same load. A toolbar QR scanner asks for camera permission, scans, and routes
 * the result to a guide detail page, a user page or the AR loader.
 */
package com.lorrelin.v2.guide;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetMyDownloadList;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.CommunityDownloadThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.ar.ARLoader;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideGroupActivity extends ImmersiveActivity {
    final String TAG = "GuideGroupActivity";
    /**
     * Status codes passed to GuideInfoListener.onDownloaded: getGuideInfo maps server RtnCode "E",
     * any unknown code and any parse failure to RTN_CONNECT_ERROR, "F1" to RTN_DATA_ERROR, "F2" to
     * RTN_DATA_PRIVATE, and a fully parsed guide to RTN_SUCCESS.
     */
    final int RTN_CONNECT_ERROR = 0;
    final int RTN_DATA_ERROR = 1;
    final int RTN_SUCCESS = 2;
    final int  RTN_DATA_PRIVATE = 3;

    //Data
    Thread getGuideGroup;
    /**
     * Along with getGuideGroup above, holds the most recently started worker of each kind; every
     * call replaces the reference. The worker only builds a URL and queues a Volley request, so it
     * ends almost at once.
     */
    Thread getGuideInfo;

    /**
     * Loaded group, null until the first successful fetch; it is assigned only in
     * getGuideGroup(int, DataListener) on the main thread. Batch fetches do not replace it, so
     * guideGroup.id keeps the id from the first load.
     */
    GuideGroup guideGroup;
    /**
     * Grid adapter, created empty in initialViews; loadData gives it the first page and the batch
     * listener passes it later pages.
     */
    RecyclerGuideAdapter mAdapter;
    /**
     * Refusal dialog currently on screen; a previous one is dismissed before a new one is built,
     * so only one shows at a time.
     */
    Dialog permissionDialog;
    /**
     * Maps a permission request code to the action to run once it is granted; created lazily by
     * the QR button, which stores its scan launcher under code 0, and read back in
     * onRequestPermissionsResult.
     */
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    //View Mode
    Toolbar mToolbar;
    CollapsingToolbarLayout toolbarCollapse;
    TextView toolbarTitle;
    View titleSearch;
    View titleSearchClick;
    ImageView titleQRScanner;

    /**
     * Full-screen overlay during loading; dataProgress is its spinner, while dataWarning and the
     * retry button replace the spinner after a failure.
     */
    View dataLoading;
    View dataWarning;
    View dataRetry;
    View dataProgress;

    TextView groupName;
    TextView groupIntro;

    RecyclerView recyclerView;
    TextView recyclerNoData;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Create Activity
        super.onCreate(savedInstanceState);
        // The layout must be set before initialViews looks views up, and initialViews must finish
        // before loadGroupInfo, which reads dataLoading, dataProgress and toolbarCollapse.
        setContentView(R.layout.activity_guide_group);
        //Set Views
        initialViews();
        //Load Group Info
        loadGroupInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
    * ----------------Activity Framework----------------
    * */
    @Override
    public void onBackPressed() {
        // Closes through finishActivity instead of super so the exit has no transition animation.
        finishActivity();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishActivity();
        // finishActivity runs first so leaving through the up arrow also has no animation; the
        // super result is still returned.
        return super.onSupportNavigateUp();
    }

    private void finishActivity(){
        finish();
        // Passing 0 for both animations after finish removes the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 (camera for QR scanning) has a refusal message; any other code
        // leaves it null and the dialog shows no body text.
        String refuseMessage = null;
        switch (requestCode) {
            case 0:
                refuseMessage = getString(R.string.permission_request_camera_qr);
                break;
        }

        final String refuseMsg = refuseMessage;
        // Reuses the listener type for the refusal case: its callback shows a tips dialog whose
        // main button opens this app's page in system settings, so the user can grant the
        // permission by hand; the cancel button has no action.
        PermissionUtils.PermissionListener defListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Dismisses any earlier refusal dialog so repeated refusals do not stack dialogs.
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
                permissionDialog = SystemDialog.getDefaultDialogForm1(GuideGroupActivity.this, getString(R.string.helpful_tips), refuseMsg, getString(R.string.permission_setting),
                        R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" scheme URI with this app's package name makes the
                                // settings screen open on this app's details.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }, getString(R.string.cancel), null);
                // The helper's return value is checked here, so the dialog is shown only when one
                // was built.
                if (permissionDialog != null) {
                    permissionDialog.show();
                }
            }
        };

        //Judge Permission
        boolean success = true;
        // Android delivers empty result arrays when the request is interrupted, so that case is
        // treated like a refusal below.
        if (grantResults.length > 0) {
            int permissionCount = grantResults.length;
            // One denied entry is enough to fail the whole request; for the single CAMERA request,
            // a denied result shows the dialog and a granted one runs the stored action.
            for (int p = 0; p < permissionCount; p++) {
                if (grantResults[p] == PackageManager.PERMISSION_DENIED) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                //Show Message
                defListener.onPermissionGranted();
            } else {
                // No listener was ever registered in this instance, so there is nothing to run for
                // a granted request.
                if (permissionListenerHashMap == null) {
                    return;
                }
                // Looks up the action stored under the same request code; for code 0 this is the
                // QR scan launcher set by the toolbar button.
                PermissionUtils.PermissionListener listener = permissionListenerHashMap.get(requestCode);
                listener.onPermissionGranted();
            }
        } else {
            defListener.onPermissionGranted();
        }
    }

    /*
    * ----------------Set Views----------------
    */
    private void initialViews(){
        //Set Toolbar
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(GuideGroupActivity.this, R.color.white));
        Context context = mToolbar.getContext();
        // The theme is applied to the toolbar's own context before it becomes the action bar.
        context.setTheme(R.style.ToolbarTheme);
        // An empty title keeps the default action bar title from showing over the custom title
        // view.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; pressing it goes through onSupportNavigateUp.
        actionBar.setDisplayHomeAsUpEnabled(true);
        //Title
        toolbarTitle = findViewById(R.id.toolbar_title);

        //Search
        titleSearch = findViewById(R.id.titleSearch);
        // Makes the toolbar search box visible; taps land on titleSearchClick, which opens
        // SearchActivity.
        titleSearch.setVisibility(View.VISIBLE);

        titleSearchClick = findViewById(R.id.titleSearchClick);
        titleSearchClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideGroupActivity.this, SearchActivity.class));
                overridePendingTransition(0, 0);
            }
        });
        // Dims the search box to half opacity while pressed and restores it on release, cancel or
        // any other action except MOVE, which keeps the current state during a drag. Returning
        // false lets the click listener still receive the tap.
        titleSearchClick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        titleSearch.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        titleSearch.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        titleSearch.setAlpha(1.0f);
                }
                return false;
            }
        });

        //QRScanner
        titleQRScanner = findViewById(R.id.rtBtn);
        // The scanner icon bitmap is loaded through GetRecyclableBitmap.
        titleQRScanner.setImageBitmap(GetRecyclableBitmap.img_catch(GuideGroupActivity.this, R.drawable.icon_qrscanner_black));
        titleQRScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check Permission
                PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        IntentIntegrator integrator = new IntentIntegrator(GuideGroupActivity.this);
                        // Uses the app's own CaptureActivity, accepts only QR codes, keeps
                        // orientation fixed and turns off the beep; the result comes back in
                        // onActivityResult.
                        integrator.setCaptureActivity(CaptureActivity.class);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                        integrator.setOrientationLocked(true);
                        integrator.setBeepEnabled(false);
                        integrator.initiateScan();
                    }
                };
                if (permissionListenerHashMap == null) {
                    permissionListenerHashMap = new HashMap<>();
                }
                // Registered under code 0 before asking, because onRequestPermissionsResult looks
                // the action up by that same code; a later tap replaces it.
                permissionListenerHashMap.put(0, listener);
                // Requests CAMERA with request code 0, passing the QR explanation text and the
                // same listener.
                PermissionUtils.requestPermission(GuideGroupActivity.this,
                        new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_qr), 0, listener);
            }
        });
        titleQRScanner.setVisibility(View.VISIBLE);

        //Data
        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
        // Retry reruns the full load, which resets the overlay to the spinner and hides the
        // warning.
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadGroupInfo();
            }
        });

        //Collapsing Toolbar
        toolbarCollapse = findViewById(R.id.toolbarCollapse);

        //Group Info
        groupName = findViewById(R.id.groupName);
        groupIntro = findViewById(R.id.groupIntro);

        //Recycler
        recyclerView = findViewById(R.id.recyclerView);
        // Two columns; the span count of 2 given to the spacing decoration below must match this.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        int spacingInDp = 12;
        // 12 dp is converted to pixels through BitmapUtils and used for both the horizontal and
        // vertical gaps.
        int spacingInPixels = (int) BitmapUtils.convertDpToPixel(this, spacingInDp);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingInPixels, spacingInPixels, false));

        // Starts with an empty list; loadData supplies the first page. A tapped item opens
        // GuideInfoActivity with the guide's id.
        mAdapter = new RecyclerGuideAdapter(new ArrayList<ArGame>(), GuideGroupActivity.this,
                new RecyclerGuideAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(ArGame item) {
                        if (item != null) {
                            Intent intent = new Intent(GuideGroupActivity.this, GuideInfoActivity.class);
                            intent.putExtra("id", item.id);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    }
                }, new RecyclerGuideAdapter.OnItemBatchListener() {
            @Override
            public void onItemBatch(final RecyclerGuideAdapter recyclerAdapter) {
                swipeRefreshLayout.setRefreshing(true);
                // Page number is the current item count divided by 12 with integer division: 24
                // items give batch 2, and 30 items also give batch 2.
                int batch = recyclerAdapter.getItemCount() / 12;
                getGuideGroup(guideGroup.id, batch, new GroupInfoListener() {
                    @Override
                    public void onDownloaded(final String rtnStatus, final GuideGroup guideGroup) {
                        // The callback arrives on the parse thread or Volley's delivery thread, so
                        // UI work is moved to the main thread, and skipped entirely once the
                        // activity is finishing.
                        if (!GuideGroupActivity.this.isFinishing()){
                            GuideGroupActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (guideGroup != null) {
                                        final ArrayList<ArGame> list = guideGroup.itemList;
                                        if(recyclerView != null){
                                            // Posting to the RecyclerView's queue runs the adapter
                                            // change after the current UI work instead of during
                                            // it.
                                            recyclerView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    swipeRefreshLayout.setRefreshing(false);
                                                    if (recyclerAdapter != null) {
                                                        // A non-empty page is passed to updateData; an empty
                                                        // page means no more items, so batch loading is
                                                        // turned off and the adapter stops asking.
                                                        if (list != null && list.size()>0) {
                                                            recyclerAdapter.updateData(list);
                                                        } else{
                                                            recyclerAdapter.setBatchAvailable(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // A null group means the request or parsing failed; the
                                        // spinner stops, a network toast shows, and batch loading
                                        // stays on for the next attempt.
                                        swipeRefreshLayout.setRefreshing(false);
                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, 0);
        recyclerView.setAdapter(mAdapter);

        //Recycler No Data
        recyclerNoData = findViewById(R.id.recyclerNoDataMsg);

        //Set Swipe Layout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Hides the grid while reloading; loadData shows it again once a non-empty list arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
                loadGroupInfo();
            }
        });
    }

    /*
    * ----------------Set Data----------------
    */
    private void loadGroupInfo(){
        loadGroupFromIntent(new DataListener() {
            @Override
            public void onLoaded(String rtnStatus) {
                // Checks guideGroup rather than rtnStatus: when a refresh runs offline,
                // onLoaded(null) arrives while the group from an earlier load is still kept, so
                // that older data is shown again.
                if (guideGroup != null) {
                    loadData(rtnStatus);
                    // On success the overlay is hidden and the header collapses while scrolling up
                    // and exits only until collapsed.
                    dataLoading.setVisibility(View.GONE);
                    ((AppBarLayout.LayoutParams) toolbarCollapse.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
                } else {
                    // With no group, the spinner gives way to the warning and retry button, and
                    // scroll flags 0 pin the header so the warning cannot scroll away.
                    dataProgress.setVisibility(View.GONE);
                    dataWarning.setVisibility(View.VISIBLE);
                    ((AppBarLayout.LayoutParams) toolbarCollapse.getLayoutParams()).setScrollFlags(0);
                }
            }
        });
    }

    /**
     * Resets the overlay to loading, then fetches the group named by the "id" extra. With no
     * intent, no extra or a negative id, no listener is called and the spinner stays on screen.
     * When offline, the listener gets a null status and a network toast shows.
     */
    private void loadGroupFromIntent(final DataListener dataListener){
        //Initial
        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);
        //Load Group by Intent
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("id")){
                // getIntExtra returns the -1 default when the extra is absent or of another type,
                // and the check below rejects that.
                int groupId = intent.getIntExtra("id", -1);
                if(groupId > -1){
                    if (NetworkUtils.checkConnectivityStatus(GuideGroupActivity.this)) {
                        getGuideGroup(groupId, dataListener);
                    } else{
                        dataListener.onLoaded(null);
                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Fetches the first page (batch 0) of a group. On success it stores the group on the main
     * thread and then calls dataListener; on failure it shows the warning itself and does not call
     * the listener.
     */
    public void getGuideGroup(final int id, final DataListener dataListener) {
        getGuideGroup(id, 0, new GroupInfoListener() {
            @Override
            public void onDownloaded(final String rtnStatus, final GuideGroup guideGroup) {
                if (!GuideGroupActivity.this.isFinishing()){
                    GuideGroupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (guideGroup != null) {
                                // Only the first-page load stores the group; the batch loads in
                                // the adapter listener never replace it.
                                GuideGroupActivity.this.guideGroup = guideGroup;
                                dataListener.onLoaded(rtnStatus);
                            } else {
                                dataProgress.setVisibility(View.GONE);
                                dataWarning.setVisibility(View.VISIBLE);
                                ((AppBarLayout.LayoutParams) toolbarCollapse.getLayoutParams()).setScrollFlags(0);
                            }
                        }
                    });
                }
            }
        });
    }

    private void getGuideGroup(final int id, final int batch, final GroupInfoListener groupInfoListener){
        // The worker adds "id" and "batch" as GET query parameters, for example id=5 and batch=2
        // for the third page of group 5, then queues the request. Volley delivers the response on
        // the main thread, so the JSON parsing is moved to a fresh thread.
        getGuideGroup = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("id", Integer.toString(id)));
                params.add(new BasicNameValuePair("batch", Integer.toString(batch)));
                String url = ApiConnection.addGetDataToUrl("https://api.app.example/api/home/guide_group/info", params);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The group stays null unless parsing succeeds, so every
                                        // failure reaches the listener as a null group.
                                        GuideGroup guideGroup = null;
                                        String rtnStatus;
                                        try {
                                            // RtnCode "S" gives "success" with a parsed group; any
                                            // other code gives "fail"; any missing key or JSON
                                            // error gives "error". The listener is called exactly
                                            // once per response, on this parse thread.
                                            if ("S".equals(response.getString("RtnCode"))) {
                                                rtnStatus = "success";
                                                JSONObject data = response.getJSONObject("RtnData");
                                                int id = data.getInt("id");
                                                String name = data.getString("name");
                                                String intro = data.getString("description");
                                                JSONArray items = data.getJSONArray("item");

                                                // One bad item throws out of addListItems and turns
                                                // the whole page into an "error" result.
                                                ArrayList<ArGame> itemList = addListItems(items);
                                                guideGroup = new GuideGroup(id, name, intro, itemList);
                                            } else {
                                                rtnStatus = "fail";
                                            }
                                        } catch (Exception e) {
                                            Log.e("GUIDE_GROUP", e.toString());
                                            rtnStatus = "error";
                                        }
                                        if (groupInfoListener != null) {
                                            groupInfoListener.onDownloaded(rtnStatus, guideGroup);
                                        }
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures report "error" with no group, on Volley's
                        // delivery thread.
                        if (groupInfoListener != null) {
                            groupInfoListener.onDownloaded("error", null);
                        }
                    }
                });
                MySingleton.getInstance(GuideGroupActivity.this).addToRequestQueue(request);
            }
        });
        getGuideGroup.start();
    }

    /**
     * Builds one ArGame per JSON element, in order. Every key read with get* is required, so one
     * missing key throws JSONException and fails the whole list. Each item starts with the loading
     * icon as its bitmap, and detail-only fields absent from the list response are passed as null
     * or -1.
     */
    private ArrayList<ArGame> addListItems(JSONArray items) throws JSONException {
        ArrayList<ArGame> itemList = new ArrayList<>();
        for(int it = 0;it<items.length();it++){
            JSONObject item = items.getJSONObject(it);
            String guide_image = item.getString("guide_image");
            int guide_id = item.getInt("guide_id");
            String guide_name = item.getString("guide_name");
            // Every item gets its own placeholder bitmap from GetRecyclableBitmap.
            Bitmap image = GetRecyclableBitmap.img_catch(GuideGroupActivity.this, R.drawable.loading_icon);
            int guide_type = item.getInt("guide_type");
            int guide_rank_count = item.getInt("guide_rank_count");
            double guide_rank = item.getDouble("guide_rank");
            String guide_update_time = item.getString("guide_update_time");
            String guide_city = item.getString("city_name");
            String guide_city_eng = item.getString("city_name_eng");
            String guide_city_jp = item.getString("city_name_jp");
            String guide_small_image_url = item.getString("guide_small_image");
            String guide_medium_image_url = item.getString("guide_medium_image");
            long user_id = item.getLong("user_id");
            long guide_price = item.getLong("guide_price");
            int guide_indoor_or_outdoor = item.getInt("guide_indoor_or_outdoor");
            String guide_mode = item.getString("guide_mode");
            double guide_index_gps_lat = item.getDouble("guide_index_gps_lat");
            double guide_index_gps_long = item.getDouble("guide_index_gps_long");
            int guide_puzzle_difficulty = item.getInt("guide_puzzle_difficulty");

            //Append Other Info
            int distance = 0;
            // "distance" is the only optional key here; items without it keep 0.
            if(item.has("distance")){
                distance = item.getInt("distance");
            }
            int recommendLabel = item.getInt("guide_recommend_label");
            String priceDisplay = item.getString("guide_price_text");

            // Uploader is built from user_id alone, and the puzzle difficulty is the last
            // constructor argument.
            ArGame arGame = new ArGame(guide_id, image, guide_name, null, guide_image,
                    guide_rank, guide_type, guide_rank_count, null, null,
                    guide_update_time, guide_city, guide_city_eng, guide_city_jp, -1, -1,
                    -1, -1, guide_small_image_url, guide_medium_image_url, -1, guide_price,
                    false, new UserObject(user_id, null, null, -1, -1, -1), null, guide_indoor_or_outdoor, null, null,
                    null, null, guide_mode, guide_index_gps_lat, guide_index_gps_long,
                    null, null, null, guide_puzzle_difficulty);
            // Distance, recommend label and price text are set after construction.
            arGame.setDistance(distance);
            arGame.setRecommendLabel(recommendLabel);
            arGame.setPriceDisplay(priceDisplay);
            itemList.add(arGame);
        }
        return itemList;
    }

    /**
     * A null group closes the activity. Otherwise it shows the name and description, fills the
     * adapter and picks the empty-state text. When called from loadGroupInfo it is already on the
     * main thread, so runOnUiThread runs the block at once.
     */
    private void loadData(final String rtnStatus){
        if(guideGroup == null){
            finishActivity();
        } else if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Set Title
                    groupName.setText(guideGroup.name);
                    groupIntro.setText(guideGroup.intro);
                    //Set List
                    boolean showNoData = false;
                    // Stops the swipe spinner started by a pull-to-refresh.
                    swipeRefreshLayout.setRefreshing(false);
                    ArrayList<ArGame> dataList = guideGroup.itemList;
                    // A null list skips the adapter and shows the empty message. An empty list is
                    // still passed to setData, which replaces the previous items, before the grid
                    // is hidden.
                    if (dataList == null) {
                        recyclerView.setVisibility(View.GONE);
                        showNoData = true;
                    } else {
                        mAdapter.setData(dataList);
                        if (dataList.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            showNoData = true;
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                    //No Data
                    if (showNoData) {
                        // "success" and "fail" show the no-match text, while "error" and any other
                        // status, including the null sent when offline, show the network message.
                        if ("success".equals(rtnStatus)) {
                            recyclerNoData.setText(R.string.no_item_match);
                        } else if ("fail".equals(rtnStatus)) {
                            recyclerNoData.setText(R.string.no_item_match);
                        } else if ("error".equals(rtnStatus)) {
                            recyclerNoData.setText(R.string.network_message);
                        } else {
                            recyclerNoData.setText(R.string.network_message);
                        }
                        recyclerNoData.setVisibility(View.VISIBLE);
                    } else {
                        // With data present, the empty-state text is hidden after 300 ms; the null
                        // check guards the delayed run.
                        recyclerNoData.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recyclerNoData != null) {
                                    recyclerNoData.setVisibility(View.GONE);
                                }
                            }
                        }, 300);
                    }
                }
            });
        }
    }

    /*
    * ----------------Active Result----------------
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //Retrieve QRCode
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (resultCode == Constant.GENERAL_SCAN_RESULT) {
                boolean pickFailed = true;
                if (intent != null) {
                    Bundle bundle = intent.getBundleExtra("data");
                    if (bundle != null) {
                        // Bundle.getInt returns 0 for a missing key, so an absent guide id fails
                        // the positive check and falls through to the user check.
                        final int guide_id = bundle.getInt("guide_id");
                        if (guide_id > 0) {
                            //Initial Download List
                            initialDownloadList(new DownloadListListener() {
                                @Override
                                public void onListObtain(ArrayList<ArGame> arGamesList) {
                                    //Check if already in the list.
                                    boolean inList = false;
                                    if (arGamesList != null) {
                                        for (ArGame arGame : arGamesList) {
                                            if (arGame.id == guide_id) {
                                                inList = true;
                                                break;
                                            }
                                        }
                                    }
                                    // When the guide is not in the saved list, the active download
                                    // queue is also searched. Both branches make the same call,
                                    // with download true only when the guide is in neither place.
                                    if (!inList) {
                                        if (StaticVarRestore.downloadService != null && StaticVarRestore.downloadService.gameDownloadQueue != null) {
                                            for (GameDownloadObject async : StaticVarRestore.downloadService.gameDownloadQueue) {
                                                if (async.getGameId() == guide_id) {
                                                    inList = true;
                                                    break;
                                                }
                                            }
                                        }
                                        getGameInfoViewsById(guide_id, !inList, true);
                                    } else {
                                        getGameInfoViewsById(guide_id, !inList, true);
                                    }
                                }
                            });
                            // Marked as handled right away, before the asynchronous list lookup
                            // finishes.
                            pickFailed = false;
                        }
                        //Jump to User Page
                        if (pickFailed) {
                            final int user_id = bundle.getInt("user_id");
                            if(user_id > 0) {
                                pickFailed = false;
                                // Looks up the user first and opens the profile only when the
                                // lookup returns a user; otherwise it shows the no-result toast.
                                CommunityDownloadThread.getUserInfoThread(GuideGroupActivity.this, user_id, new CommunityDownloadThread.userInfoDownloadMethod() {
                                    @Override
                                    public void afterDownload(final UserObject userObject) {
                                        GuideGroupActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (userObject != null) {
                                                    Intent intent = new Intent(GuideGroupActivity.this, UserInfoActivity.class);
                                                    // The user id goes into the extra as a long.
                                                    intent.putExtra("id", (long) user_id);
                                                    startActivity(intent);
                                                    overridePendingTransition(0, 0);
                                                } else{
                                                    Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        //Jump to AR
                        if (pickFailed) {
                            String code = bundle.getString("code");
                            // A non-null, non-empty code string is handed to ARLoader unchanged.
                            if (code != null && code.length() > 0) {
                                pickFailed = false;
                                Intent arIntent = new Intent(GuideGroupActivity.this, ARLoader.class);
                                arIntent.putExtra("code", code);
                                startActivity(arIntent);
                            }
                        }
                    }
                }
                //Show Failed Message
                if (pickFailed) {
                    // Shown when the result had no intent, no data bundle, or none of the three
                    // recognised values.
                    Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
    * ----------------Set Listener Interface----------------
    */
    public interface DownloadListListener {
        /**
         * Receives the downloaded-guide list as loaded from the local database; it may be null.
         */
        void onListObtain(ArrayList<ArGame> arGamesList);
    }

    public void initialDownloadList(final DownloadListListener downloadListListener){
        // Starts the DBGetMyDownloadList task with -1 as its last argument and forwards its list
        // to the listener, if one was given.
        new DBGetMyDownloadList(GuideGroupActivity.this, new DBGetMyDownloadList.GetMyDownloadListMethod() {
            @Override
            public void afterGetMyDownloadList(ArrayList<ArGame> async) {
                if (downloadListListener != null) {
                    downloadListListener.onListObtain(async);
                }
            }
        }, -1);
    }

    /**
     * Fetches one guide's full details. It appends client_os to the caller's own params list,
     * queues a GET, and parses the response on a fresh thread into an ArGame. Results go to
     * guideInfoListener: for "E", "F1" and "F2" it is called directly on the parse thread, for the
     * other outcomes through runOnUiThread, and for network errors on Volley's delivery thread.
     */
    public void getGuideInfo(final Context context, final ArrayList<NameValuePair> params, final GuideInfoListener guideInfoListener) {
        getGuideInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // Adds to the list the caller passed in, so the same list gains one more client_os
                // entry on each call.
                params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                String url = ApiConnection.addGetDataToUrl("https://api.app.example/api/guide/info", params);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject data;
                                        try {
                                            String RtnCode = response.getString("RtnCode");
                                            if ("E".equals(RtnCode)) {
                                                guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                return;
                                            } else if ("F1".equals(RtnCode)) {
                                                guideInfoListener.onDownloaded(RTN_DATA_ERROR, null);
                                                return;
                                            } else if ("F2".equals(RtnCode)) {
                                                guideInfoListener.onDownloaded(RTN_DATA_PRIVATE, null);
                                                return;
                                            } else if (!"S".equals(RtnCode)) {
                                                GuideGroupActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                    }
                                                });
                                                return;
                                            }
                                            // A missing RtnData object is caught below and
                                            // reported as a connection error.
                                            data = response.getJSONObject("RtnData");
                                        } catch (Exception e) {
                                            Log.d("GuideGroupActivity", e.toString());
                                            GuideGroupActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                }
                                            });
                                            return;
                                        }

                                        try {
                                            String guide_url = data.getString("guide_image");
                                            final int guide_id = data.getInt("guide_id");
                                            String guide_name = data.getString("guide_name");
                                            String guide_intro = data.getString("guide_intro");
                                            Bitmap image = GetRecyclableBitmap.img_catch(context, R.drawable.loading_icon);
                                            int guide_type = data.getInt("guide_type");
                                            int guide_rank_count = data.getInt("guide_rank_count");
                                            String guide_spot_image_list = data.getString("guide_spot_image_list");
                                            String guide_upload_user_name = data.getString("user_nickname");
                                            double guide_rank = data.getDouble("guide_rank");
                                            String guide_update_time = data.getString("guide_update_time");
                                            String guide_city = data.getString("city_name");
                                            String guide_city_eng = data.getString("city_name_eng");
                                            String guide_city_jp = data.getString("city_name_jp");
                                            int guide_version = data.getInt("guide_version");
                                            int guide_zip_version = data.getInt("guide_zip_version");
                                            int guide_pop_version = data.getInt("guide_pop_version");
                                            int guide_download_count = data.getInt("guide_download_count");
                                            String guide_small_image_url = data.getString("guide_small_image");
                                            String guide_medium_image_url = data.getString("guide_medium_image");
                                            long guide_uploader_id = data.getLong("user_id");
                                            String user_image_url = data.getString("user_image");
                                            int guide_publicity = data.getInt("guide_publicity");
                                            long guide_price = data.getLong("guide_price");
                                            int guide_purchase_confirmed = 0;
                                            // is_purchased is read only for priced guides and
                                            // stays 0 for free ones. A confirmed purchase is also
                                            // recorded as an owned guide on the current user
                                            // object, if there is one.
                                            if (guide_price > 0) {
                                                guide_purchase_confirmed = data.getInt("is_purchased");
                                                if (guide_purchase_confirmed == 1) {
                                                    UserObject userObject = getUserObject();
                                                    if (userObject != null) {
                                                        userObject.addOwnedGuide(guide_id, context);
                                                    }
                                                }
                                            }
                                            // Voice support is true only when the flag equals
                                            // exactly 1.
                                            boolean guide_sound = (data.getInt("guide_spot_voice_check") == 1);
                                            int guide_indoor_or_outdoor = data.getInt("guide_indoor_or_outdoor");
                                            String ad_preview_image = null;
                                            String ad_cover_image = null;
                                            // The advertisement block is optional; if it or either
                                            // image key is missing, that ad value stays null and
                                            // parsing goes on.
                                            try {
                                                JSONObject ad = data.getJSONObject("advertisement");
                                                ad_preview_image = ad.getString("preview");
                                                ad_cover_image = ad.getString("cover");
                                            } catch (Exception e) {
                                                Log.d("GuideGroupActivity", "No Ad");
                                            }
                                            int guide_has_merch = 0;
                                            // has_merchandise and has_ticket are optional and fall
                                            // back to 0 when absent.
                                            try {
                                                guide_has_merch = data.getInt("has_merchandise");
                                            } catch (Exception e) {
                                            }
                                            int guide_has_ticket = 0;
                                            try {
                                                guide_has_ticket = data.getInt("has_ticket");
                                            } catch (Exception e) {
                                            }
                                            String guide_zip_url = data.getString("guide_zip");
                                            String guide_pop_url = data.getString("guide_pop_url");
                                            String guide_qr_code = data.getString("guide_qrcode");

                                            String mode = data.getString("guide_mode");
                                            double gps_lat = data.getDouble("guide_index_gps_lat");
                                            double gps_long = data.getDouble("guide_index_gps_long");
                                            String guide_zip_size = data.getString("guide_zip_size");

                                            int is_favorite = data.getInt("is_favorite");
                                            int favorite_count = data.getInt("guide_favorite_count");

                                            String priceDisplay = data.getString("guide_price_text");

                                            // Uploader carries id, image URL and nickname; the zip
                                            // size is passed in, and the final difficulty argument
                                            // is 0.
                                            final ArGame arGame = new ArGame(guide_id, image, guide_name, guide_intro, guide_url,
                                                    guide_rank, guide_type, guide_rank_count, guide_spot_image_list, guide_upload_user_name,
                                                    guide_update_time, guide_city, guide_city_eng, guide_city_jp, guide_version, guide_zip_version,
                                                    guide_pop_version, guide_download_count, guide_small_image_url, guide_medium_image_url, guide_publicity, guide_price , guide_sound,
                                                    new UserObject(guide_uploader_id, user_image_url, guide_upload_user_name, -1, -1, -1), null, guide_indoor_or_outdoor, ad_preview_image,
                                                    ad_cover_image, guide_zip_url, guide_pop_url, mode, gps_lat, gps_long,
                                                    guide_zip_size, null, null, 0);

                                            arGame.setHasMerch(guide_has_merch);
                                            arGame.setQRCode(guide_qr_code);
                                            arGame.setHasTicket(guide_has_ticket);
                                            arGame.setFavorite(is_favorite);
                                            arGame.setFavoriteCount(favorite_count);
                                            arGame.setHasPurchased(guide_purchase_confirmed);
                                            arGame.setPriceDisplay(priceDisplay);

                                            GuideGroupActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refreshes the options menu before the guide is
                                                    // handed to the listener on the main thread.
                                                    invalidateOptionsMenu();
                                                    guideInfoListener.onDownloaded(RTN_SUCCESS, arGame);
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Any required key missing from RtnData lands here and
                                            // is reported as a connection error.
                                            Log.d("GuideGroupActivity", e.toString());
                                            GuideGroupActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley failures report a connection error with no guide.
                        guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                    }
                });
                MySingleton.getInstance(GuideGroupActivity.this).addToRequestQueue(request);
            }
        });
        getGuideInfo.start();
    }

    public interface GuideInfoListener {
        /**
         * RtnCode is one of the RTN_* constants; arGame is non-null only with RTN_SUCCESS.
         */
        void onDownloaded(int RtnCode, ArGame arGame);
    }

    /**
     * Requests guide details with guide_id and user_id, sending -1 when no user object is
     * available. With download true, it reads the downloaded list from the database on the main
     * thread and opens the detail page with actions only if the guide is not already downloaded,
     * otherwise it opens nothing. With download false, it opens the plain detail page. Failures
     * map to toast messages, shown only when showFail is true.
     */
    public void getGameInfoViewsById(final int game_id, final boolean download, final boolean showFail) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        UserObject userObject = getUserObject();
        long userId = -1;
        if (userObject != null) {
            userId = userObject.getUserId();
        }
        params.add(new BasicNameValuePair("guide_id", Integer.toString(game_id)));
        params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        getGuideInfo(GuideGroupActivity.this, params, new GuideInfoListener() {
            @Override
            public void onDownloaded(int rtnCode, final ArGame arGame) {
                // The listener can be called on several threads, so all handling is moved to the
                // main thread.
                GuideGroupActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String failMsg = null;
                        if (arGame != null) {
                            if (download) {
                                boolean isMyGame = false;
                                ArrayList<ArGame> arGamesList = CallDBSQLMethod.getMyDownloadGameList(GuideGroupActivity.this, -1);
                                if (arGamesList != null) {
                                    for (ArGame tmpArGame : arGamesList) {
                                        if (tmpArGame.id == arGame.id) {
                                            isMyGame = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isMyGame) {
                                    getGameInfoViews(arGame, true);
                                }
                            } else {
                                getGameInfoViews(arGame);
                            }
                        } else if (rtnCode == RTN_CONNECT_ERROR) {
                            failMsg = getString(R.string.network_message);
                        } else if (rtnCode == RTN_DATA_ERROR) {
                            failMsg = getString(R.string.guide_not_exist);
                        } else if (rtnCode == RTN_DATA_PRIVATE) {
                            failMsg = getString(R.string.guide_not_public);
                        } else{
                            failMsg = getString(R.string.no_search_result);
                        }
                        if (showFail && failMsg != null) {
                            Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the detail page for the given guide id with no transition animation.
     */
    public void getGameInfoViews(ArGame game) {
        Intent intent = new Intent(GuideGroupActivity.this, GuideInfoActivity.class);
        intent.putExtra("id", game.id);
        GuideGroupActivity.this.startActivity(intent);
        GuideGroupActivity.this.overridePendingTransition(0, 0);
    }

    /**
     * Same as the method above, but also sets the "actions" extra to true.
     */
    private void getGameInfoViews(ArGame game, boolean action) {
        Intent intent = new Intent(GuideGroupActivity.this, GuideInfoActivity.class);
        intent.putExtra("id", game.id);
        intent.putExtra("actions", true);
        GuideGroupActivity.this.startActivity(intent);
        GuideGroupActivity.this.overridePendingTransition(0, 0);
    }

    public interface GroupInfoListener {
        /**
         * rtnStatus is "success", "fail" or "error"; guideGroup is non-null only for "success".
         * Called off the main thread.
         */
        void onDownloaded(String rtnStatus, GuideGroup guideGroup);
    }

    public interface DataListener {
        /**
         * Called on the main thread with the fetch status, or with null when the device was
         * offline.
         */
        void onLoaded(String rtnStatus);
    }
}
