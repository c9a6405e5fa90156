/*
 * Drives a three-tab search screen (guides, games, users) built on a view pager, plus a QR scan
 * entry point in the toolbar. On start it fetches hot keywords for each tab on a background
 * thread, then creates the pager adapter. Until a query is committed, each page shows keyword
 * buttons and the locally saved search history; after that it shows a paged result list that
 * submitSearch fills. The activity fields query, currentQuery, source and searchId are shared by
 * every page: the text watcher and the editor, keyword and history callbacks write them,
 * refreshPage compares them per tab, and each response is matched to its request id. A scanned
 * code opens a guide, a user profile or the AR loader, depending on which key the result bundle
 * holds.
 */
package com.lorrelin.v2.search;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetMyDownloadList;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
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
import com.lorrelin.v2.guide.GuideInfoActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.view.DeactivatableViewPager;
import com.lorrelin.view.ObservableScrollView;
import com.lorrelin.zxing.CaptureActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ImmersiveActivity {

    final String TAG = "SearchActivity";

    /**
     * Maps a permission request code to the action to run once that request is granted.
     * onRequestPermissionsResult looks the code up here, so the entry must be stored before the
     * request is made. The map is created on first use, and this class only ever stores code 0,
     * the camera request for QR scanning; a later tap replaces that entry.
     */
    HashMap<Integer,PermissionUtils.PermissionListener> permissionListenerHashMap;
    /**
     * Settings prompt shown after a permission refusal. Any previous prompt is dismissed before a
     * new one is built, so only one is on screen at a time.
     */
    Dialog permissionDialog;

    EditText searchEdit;
    /**
     * Worker threads that start the guide-info and hot-keyword requests; each field holds the
     * thread most recently started for that job.
     */
    Thread getGuideInfo, getKeywordList;
    Toolbar mToolbar;
    ImageView titleQRScanner;
    View titleSearchClick, titleSearch;

    /**
     * Spot key taken from a scanned QR result, or -1 when there is none. The next getGameInfoViews
     * call forwards it to the guide info screen and resets it to -1, so it applies to exactly one
     * navigation.
     */
    int directSpotKeyId =-1;

    /**
     * Result codes passed to GuideInfoListener.onDownloaded. getGuideInfo maps the server RtnCode
     * E and unknown codes to connect error, F1 to data error, F2 to private and S to success.
     * getGameInfoViewsById turns each failure into its own toast text.
     */
    final int RTN_CONNECT_ERROR = 0;
    final int RTN_DATA_ERROR = 1;
    final int RTN_SUCCESS = 2;
    final int RTN_DATA_PRIVATE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Views are bound before the tabs are built, because initTabsAndPager uses tabs, pager and
        // progress right away and starts the keyword fetch that creates the pager adapter.
        initialViews();
        initTabsAndPager();
    }

    /**
     * The toolbar's up arrow behaves like the back key: it leaves the result list when one is
     * showing and otherwise closes the screen.
     */
    @Override
    public boolean onSupportNavigateUp(){
        backAction();
        return super.onSupportNavigateUp();
    }

    /**
     * super.onBackPressed is not called, so backAction alone decides between leaving the results
     * layer and finishing.
     */
    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Layer 1 means a result list is visible. In that case the field text and both query strings
     * are cleared, and refreshPage with search false hides the list, forgets that tab's last query
     * and reloads history, so the keyword board shows again. Clearing the text also fires the text
     * watcher, which resets source to direct. From layer 0 the activity finishes.
     */
    private void backAction(){
        if(searchPagerAdapter!=null && searchPagerAdapter.getLayer() == 1){
            searchEdit.setText("");
            query = "";
            currentQuery = "";
            if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabs.getSelectedTabPosition(), false);
        }else{
            finishActivity();
        }
    }

    /**
     * Passing 0 for both animation resources closes the screen with no transition, the same way
     * this screen opens the user and guide screens.
     */
    private void finishActivity(){
        finish();
        overridePendingTransition(0,0);
    }

    private void initialViews(){

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // Shows the up arrow; pressing it reaches onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleQRScanner = findViewById(R.id.rtBtn);
        titleQRScanner.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_qrscanner_black));
        // Scanning needs the camera, so the scan starts from a listener that runs only after the
        // camera permission is granted under request code 0.
        titleQRScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Configures the ZXing integrator to open the app's own CaptureActivity,
                        // accept only QR codes, keep orientation locked and not beep. The scan
                        // result comes back through onActivityResult.
                        IntentIntegrator integrator = new IntentIntegrator(SearchActivity.this);
                        integrator.setCaptureActivity(CaptureActivity.class);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                        integrator.setOrientationLocked(true);
                        integrator.setBeepEnabled(false);
                        integrator.initiateScan();
                    }
                };

                // The listener is stored under request code 0 before the request, so
                // onRequestPermissionsResult can find it by that code when the system answers.
                if(permissionListenerHashMap == null){
                    permissionListenerHashMap = new HashMap<Integer, PermissionUtils.PermissionListener>();
                }
                permissionListenerHashMap.put(0, permissionListener);

                String[] newRequest = new String[1];
                newRequest[0] = Manifest.permission.CAMERA;
                // The same rationale string is the refusal text that onRequestPermissionsResult
                // shows for request code 0.
                PermissionUtils.requestPermission(SearchActivity.this, newRequest, getString(R.string.permission_request_camera_qr), 0, permissionListener);
            }
        });

        titleQRScanner.setVisibility(View.VISIBLE);

        titleSearch = findViewById(R.id.titleSearch);
        titleSearch.setVisibility(View.VISIBLE);

        titleSearchClick = findViewById(R.id.titleSearchClick);
        titleSearchClick.setVisibility(View.GONE);

        searchEdit = findViewById(R.id.searchEdit);
        searchEdit.setHint(R.string.search);
        searchEdit.setEnabled(true);
        // Keeps query in step with the field and records how the text got there. A setText that
        // should keep its source sets sourceShield first; this watcher consumes the flag once and
        // leaves source unchanged. Any other change, such as typing, sets source to direct.
        // Example: tapping a hot keyword sets source to hotword and raises the shield, its setText
        // fires this watcher, which clears the shield, and the next keystroke switches source to
        // direct.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(sourceShield){
                    sourceShield = false;
                }else{
                    source = "direct";
                }

                boolean queryCheck = false;
                if(s != null && s.length() > 0){
                    queryCheck = true;
                    query = s.toString();
                }

                // Null or empty text maps query to the empty string, not to null.
                if(!queryCheck){
                    query = "";
                }
            }
        });

        // Only the keyboard's search action commits a query: query is copied into currentQuery,
        // which refreshPage and submitSearch actually use, so typing alone never starts a search.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean returnP = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    currentQuery = query;

                    int tabIndex = tabs.getSelectedTabPosition();

                    // A non-empty query is saved to history and searched on the selected tab; an
                    // empty one sends that tab back to the keyword board.
                    if(currentQuery != null && currentQuery.length() > 0){
                        addSearchHistoryList(currentQuery);
                        if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                    }else{
                        if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, false);
                    }
                }
                // returnP stays false, so the event is not reported as consumed and the editor's
                // default handling still runs after this code.
                return returnP;
            }
        });

        noDataMsg = findViewById(R.id.recyclerNoDataMsg);
        searchEdit.requestFocus();

        // tabs, pager and progress are looked up here because initTabsAndPager, called next from
        // onCreate, needs them at once.
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        progress = findViewById(R.id.progress);

    }

    /**
     * Runs the stored grant action when every requested permission was granted. When any was
     * denied, or the result array is empty, it shows a dialog with the refusal text and a button
     * that opens this app's system settings page instead. The refusal text is known only for
     * request code 0; any other code gets a null message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        String fRefuseMsg = (requestCode == 0) ? getString(R.string.permission_request_camera_qr) : null;
        // Despite its method name, this local listener is the refusal path: it replaces any open
        // permission dialog with one whose positive button opens the application details settings
        // for this package, and a cancel button with no action.
        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if(permissionDialog!=null)permissionDialog.dismiss();

                permissionDialog = SystemDialog.getDefaultDialogForm1(SearchActivity.this, getString(R.string.helpful_tips), fRefuseMsg, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }, getString(R.string.cancel), null);

                if(permissionDialog!=null)permissionDialog.show();
            }
        };
        // grant starts true and turns false at the first PERMISSION_DENIED, so a single denial
        // among several permissions counts as a refusal.
        if (grantResults.length > 0) {
            boolean grant = true;
            for(int result : grantResults){
                if(result == PackageManager.PERMISSION_DENIED){
                    grant = false;
                    break;
                }
            }
            if (grant) {
                // Without a registered map there is no action to run, so a granted result is
                // dropped.
                if(permissionListenerHashMap == null){
                    return;
                }
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else {
                permissionListener.onPermissionGranted();
            }
        } else {
            permissionListener.onPermissionGranted();
        }
    }

    // Get the results:
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the one the integrator
        // uses, so other activity results skip the scan handling and only reach super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Only the result code Constant.GENERAL_SCAN_RESULT is handled; the scan screen puts
            // its fields in a bundle under data. The bundle is tried in a fixed order: a positive
            // guide_id opens the guide, otherwise a positive user_id opens that profile, otherwise
            // a non-empty code string goes to the AR loader. If none applies, one no-result toast
            // is shown.
            if(resultCode == Constant.GENERAL_SCAN_RESULT) {
                boolean error = true;

                if (intent != null) {
                    Bundle data = intent.getBundleExtra("data");
                    if (data != null) {
                        // Bundle.getInt yields 0 for a missing key, so the positive check rejects
                        // both an absent and a non-positive id.
                        int gameId = data.getInt("guide_id");
                        if (gameId > 0) {
                            error = false;
                            // spot_key_id is read only when present, so a bundle without it leaves
                            // directSpotKeyId as it was; the next getGameInfoViews call consumes
                            // it.
                            if(data.containsKey("spot_key_id"))directSpotKeyId = data.getInt("spot_key_id", -1);
                            // Checks the local download list first, then the download service's
                            // queue. If the guide is in either, goToInfo becomes false and
                            // getGameInfoViewsById opens the plain info screen; otherwise it opens
                            // the screen with the actions extra after checking the database once
                            // more. Example: guide 42 queued but not finished gives useDownloader
                            // true, so the call is getGameInfoViewsById(42, false, true).
                            initialDownloadList(new DownloadListListener() {
                                @Override
                                public void onListObtain(ArrayList<ArGame> games) {
                                    boolean useDownloader = false;
                                    if (games != null) {
                                        for (ArGame game : games) {
                                            if (game.id == gameId) {
                                                useDownloader = true;
                                                break;
                                            }
                                        }
                                    }

                                    // The download service and its queue may not exist yet, hence
                                    // both null checks before iterating.
                                    if (!useDownloader && StaticVarRestore.downloadService != null) {
                                        if (StaticVarRestore.downloadService.gameDownloadQueue != null) {
                                            for (GameDownloadObject download : StaticVarRestore.downloadService.gameDownloadQueue) {
                                                if (download.getGameId() == gameId) {
                                                    useDownloader = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    getGameInfoViewsById(gameId, !useDownloader, true);
                                }
                            });
                        }
                        if (error) {
                            // Reached only when no usable guide id was found; as with guide_id, a
                            // missing user_id reads as 0 and fails the check.
                            int userId = data.getInt("user_id");
                            if (userId > 0) {
                                error = false;
                                // The profile is fetched before navigating, so an unknown user
                                // gives a toast instead of an empty profile screen. The result is
                                // posted to the UI thread before the activity or toast is started.
                                CommunityDownloadThread.getUserInfoThread(this, userId, new CommunityDownloadThread.userInfoDownloadMethod() {
                                    @Override
                                    public void afterDownload(UserObject user) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(user!=null) {
                                                    Intent intent = new Intent(SearchActivity.this, UserInfoActivity.class);
                                                    // The id is cast to long so the extra is stored as a
                                                    // long, the type UserInfoActivity receives here.
                                                    intent.putExtra("id", (long)userId);
                                                    startActivity(intent);
                                                    overridePendingTransition(0, 0);
                                                }else{
                                                    Toast.makeText(getApplicationContext(),R.string.no_search_result, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                error = true;
                            }
                        }

                        if (error) {
                            // The code string is passed unchanged to ARLoader under the same key.
                            String code = data.getString("code");
                            if (code != null && code.length() > 0) {
                                error = false;
                                Intent arLoader = new Intent(this, ARLoader.class);
                                arLoader.putExtra("code", code);
                                startActivity(arLoader);
                            } else {
                                error = true;
                            }
                        }
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }

                if(error) {
                    Toast.makeText(getApplicationContext(),R.string.no_search_result, Toast.LENGTH_LONG).show();
                }
            }
        }
        // super runs for every result, including scans handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Fetches one guide by id and then navigates. The request carries the guide id and the
     * logged-in user's id, or -1 when nobody is logged in. With goToInfo false the info screen
     * opens directly; with goToInfo true it opens with the actions extra, but only when the guide
     * is absent from the local download database. On failure, errorMessage decides whether a toast
     * naming the cause is shown.
     */
    public void getGameInfoViewsById(int guideId, boolean goToInfo, boolean errorMessage){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        UserObject logInUser = getUserObject();
        long userId = -1;
        if(logInUser!=null){
            userId = logInUser.getUserId();
        }
        params.add(new BasicNameValuePair("guide_id",Integer.toString(guideId)));
        params.add(new BasicNameValuePair("user_id", Long.toString(userId)));

        getGuideInfo(this, params, new GuideInfoListener() {
            @Override
            public void onDownloaded(int rtnCode, ArGame game) {
                // onDownloaded may be called from a background thread for some codes, so all
                // handling is posted to the UI thread here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String eMsg = null;
                        if(game != null){
                            if(goToInfo){

                                boolean load = false;
                                ArrayList<ArGame> downloadedList = CallDBSQLMethod.getMyDownloadGameList(SearchActivity.this, -1);
                                if(downloadedList!=null){
                                    for(ArGame dGame: downloadedList){
                                        if(dGame.id == game.id){
                                            load=true;
                                            break;
                                        }
                                    }
                                }

                                // load true means the guide is already downloaded: no screen opens
                                // and eMsg stays null, so no toast is shown either.
                                if(!load) {
                                    getGameInfoViews(game, true);
                                }
                            }else {
                                getGameInfoViews(game);
                            }
                        }else{
                            // Each failure code maps to its own message; RTN_SUCCESS with a null
                            // game, or any unexpected code, falls to the generic no-result text.
                            switch(rtnCode){
                                case RTN_CONNECT_ERROR:
                                    eMsg = getString(R.string.network_message);
                                    break;
                                case RTN_DATA_ERROR:
                                    eMsg = getString(R.string.guide_not_exist);
                                    break;
                                case RTN_DATA_PRIVATE:
                                    eMsg = getString(R.string.guide_not_public);
                                    break;
                                default :
                                    eMsg = getString(R.string.no_search_result);
                            }
                        }

                        if(errorMessage && eMsg != null){
                            Toast.makeText(getApplicationContext(),eMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the guide info screen for the given guide. A pending directSpotKeyId is attached and
     * then reset to -1, so it belongs to this one navigation only.
     */
    public void getGameInfoViews(ArGame holder) {
        Intent intent = new Intent(SearchActivity.this, GuideInfoActivity.class);
        intent.putExtra("id",holder.id);
        if(directSpotKeyId != -1){
            intent.putExtra("spot_key_id", directSpotKeyId);
            directSpotKeyId = -1;
        }
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    /**
     * Same navigation as the public overload, plus the boolean extra actions set to true; it also
     * consumes any pending spot key.
     */
    private void getGameInfoViews(ArGame holder, boolean directPlay) {
        Intent intent = new Intent(SearchActivity.this, GuideInfoActivity.class);
        intent.putExtra("id",holder.id);
        if(directSpotKeyId != -1){
            intent.putExtra("spot_key_id", directSpotKeyId);
            directSpotKeyId = -1;
        }
        intent.putExtra("actions", true);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    /**
     * Requests guide details on a new thread and reports through guideInfoListener with one of the
     * RTN codes. The client OS is appended to the caller's params list, which is then encoded into
     * the query string. The JSON response is parsed on a further new thread, not on the thread
     * that delivered it.
     */
    public void getGuideInfo(Context context, final ArrayList<NameValuePair> params, final GuideInfoListener guideInfoListener) {
        final Context fContext = context;
        getGuideInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                String requestURL = "https://app-host.example/api/guide/info";
                requestURL = ApiConnection.addGetDataToUrl(requestURL, params);
                JsonObjectRequest request = new JsonObjectRequest(
                        requestURL, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String rtnCode;

                                        try {
                                            // RtnCode S means success. E, F1 and F2 are reported
                                            // straight from this worker thread, while any other
                                            // code is posted to the UI thread.
                                            // getGameInfoViewsById posts to the UI thread itself,
                                            // so both routes end up on the main thread.
                                            rtnCode = response.getString("RtnCode");

                                            if("E".equals(rtnCode)){
                                                guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                return;
                                            }else if("F1".equals(rtnCode)){
                                                guideInfoListener.onDownloaded(RTN_DATA_ERROR, null);
                                                return;
                                            }else if("F2".equals(rtnCode)){
                                                guideInfoListener.onDownloaded(RTN_DATA_PRIVATE, null);
                                                return;
                                            }else if(!"S".equals(rtnCode)){
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                    }
                                                });
                                                return;
                                            }

                                            // From here on, each getX call throws if its key is
                                            // missing or has the wrong type, and the catch below
                                            // reports that as RTN_CONNECT_ERROR. Only the
                                            // advertisement, merchandise and ticket fields are
                                            // optional.
                                            JSONObject info = response.getJSONObject("RtnData");

                                            String url = info.getString("guide_image");
                                            int id = info.getInt("guide_id");
                                            String name = info.getString("guide_name");
                                            String des = info.getString("guide_intro");
                                            // Every guide starts with the bundled loading icon as
                                            // its bitmap; the list rows load urlMedium with
                                            // Picasso instead.
                                            Bitmap image = GetRecyclableBitmap.img_catch(fContext, R.drawable.loading_icon);
                                            int gradeTimes = info.getInt("guide_type");
                                            int gradePeople =  info.getInt("guide_rank_count");
                                            String village = info.getString("guide_spot_image_list");
                                            String user = info.getString("user_nickname");
                                            double grade = info.getDouble("guide_rank");
                                            String time = info.getString("guide_update_time");
                                            String city = info.getString("city_name");
                                            String cityEng = info.getString("city_name_eng");
                                            String cityJp = info.getString("city_name_jp");
                                            int versionCode = info.getInt("guide_version");
                                            int zipCode = info.getInt("guide_zip_version");
                                            int popVersion = info.getInt("guide_pop_version");
                                            int download = info.getInt("guide_download_count");
                                            String urlSmall = info.getString("guide_small_image");
                                            String urlMedium = info.getString("guide_medium_image");
                                            long userId = info.getLong("user_id");
                                            String userImage = info.getString("user_image");
                                            int publicity = info.getInt("guide_publicity");
                                            long price = info.getLong("guide_price");
                                            // is_purchased is read only for priced guides, so free
                                            // ones keep hasPurchased at 0. A value of 1 also
                                            // records the guide as owned on the logged-in user
                                            // object, when there is one.
                                            int hasPurchased = 0;
                                            if(price > 0){
                                                hasPurchased = info.getInt("is_purchased");
                                                if (hasPurchased == 1) {
                                                    UserObject userO = getUserObject();
                                                    if (userO != null) {
                                                        userO.addOwnedGuide(id, fContext);
                                                    }
                                                }
                                            }
                                            // Only guide_spot_voice_check equal to 1 counts as
                                            // having sound; any other number gives false.
                                            boolean hasSound = true;
                                            int soundCheck = info.getInt("guide_spot_voice_check");
                                            if (soundCheck != 1) {
                                                hasSound = false;
                                            }

                                            int isIndoor = info.getInt("guide_indoor_or_outdoor");
                                            // A missing or malformed advertisement object leaves
                                            // both ad fields null and is only logged, so the guide
                                            // still loads.
                                            String adPreview = null;
                                            String adCover = null;
                                            try{
                                                JSONObject ad = info.getJSONObject("advertisement");
                                                adPreview = ad.getString("preview");
                                                adCover = ad.getString("cover");
                                            }catch(Exception e){
                                                Log.d(TAG, "No Ad");
                                            }

                                            // has_merchandise and has_ticket default to 0 when
                                            // absent; their exceptions are swallowed.
                                            int hasMerch = 0;
                                            try{
                                                hasMerch = info.getInt("has_merchandise");
                                            }catch(Exception e){}
                                            int hasTicket = 0;
                                            try{
                                                hasTicket = info.getInt("has_ticket");
                                            }catch(Exception e){}

                                            String zipFileName = info.getString("guide_zip");
                                            String popName = info.getString("guide_pop_url");
                                            String qrCode = info.getString("guide_qrcode");
                                            String mode = info.getString("guide_mode");
                                            double gpsLat = info.getDouble("guide_index_gps_lat");
                                            double gpsLong = info.getDouble("guide_index_gps_long");
                                            String zipSize = info.getString("guide_zip_size");
                                            int favorite = info.getInt("is_favorite");
                                            int favoriteCount = info.getInt("guide_favorite_count");
                                            String priceDisplay = info.getString("guide_price_text");

                                            // The constructor takes values in a fixed positional
                                            // order; nulls and the trailing 0 fill slots this
                                            // response does not supply.
                                            ArGame game = new ArGame(id, image, name, des, url, grade, gradeTimes, gradePeople, village, user, time, city, cityEng, cityJp, versionCode, zipCode, popVersion, download, urlSmall, urlMedium, publicity, price, hasSound, new UserObject(userId, userImage, user, -1,-1,-1), null, isIndoor, adPreview, adCover, zipFileName, popName, mode, gpsLat, gpsLong, zipSize, null, null, 0);

                                            // Fields the constructor does not take are set
                                            // afterwards through setters, before the guide is
                                            // handed over.
                                            game.setHasPurchased(hasPurchased);
                                            game.setHasMerch(hasMerch);
                                            game.setQRCode(qrCode);
                                            game.setHasTicket(hasTicket);
                                            game.setFavorite(favorite);
                                            game.setFavoriteCount(favoriteCount);
                                            game.setPriceDisplay(priceDisplay);

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // invalidateOptionsMenu asks the activity to rebuild
                                                    // its options menu before the listener runs.
                                                    invalidateOptionsMenu();
                                                    guideInfoListener.onDownloaded(RTN_SUCCESS, game);
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Any parse failure is logged and reported as a
                                            // connection error with no guide, on the UI thread.
                                            Log.d(TAG,e.toString());
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any Volley failure, such as no connection or an HTTP error
                                // status, is reported as a connection error with no guide.
                                guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                            }
                        }
                );

                // The request is queued on the shared MySingleton queue; this thread only builds
                // and enqueues it.
                MySingleton.getInstance(SearchActivity.this).addToRequestQueue(request);
            }
        });
        getGuideInfo.start();
    }

    /**
     * Receives a guide lookup result. game is non-null only with RTN_SUCCESS; the failure codes
     * arrive with null.
     */
    public interface GuideInfoListener {
        void onDownloaded(int rtnCode, ArGame game);
    }

    /**
     * Receives the list of locally downloaded guides, which may be null.
     */
    public interface DownloadListListener{
        void onListObtain(ArrayList<ArGame> games);
    }

    /**
     * Reads the downloaded-guide list through DBGetMyDownloadList and passes it to the listener;
     * with a null listener the result is dropped.
     */
    public void initialDownloadList(DownloadListListener downloadListListener) {
        new DBGetMyDownloadList(this, new DBGetMyDownloadList.GetMyDownloadListMethod() {
            @Override
            public void afterGetMyDownloadList(ArrayList<ArGame> myArGames) {
                if(downloadListListener!=null)downloadListListener.onListObtain(myArGames);
            }
        }, -1);
    }

    /**
     * Builds and owns the three search pages: index 0 searches guides, 1 games and 2 users,
     * matching getTabIndexType. Each page has a keyword board (hot keywords and recent searches)
     * and a swipe-refresh result list; refreshPage switches between them and decides whether to
     * refetch. Per-tab state sits in parallel arrays of length 3: the refresh action, the history
     * redraw action, the swipe layout, the last searched text and the latest fresh request id.
     */
    class SearchPagerAdapter extends PagerAdapter {

        Context context;
        /**
         * size is the page count passed in by the activity; layer is 1 while a result list is
         * visible and 0 on the keyword board, and backAction reads it.
         */
        int size, layer;

        RecyclerView recyclerGuide, recyclerGame, recyclerUser;

        ArrayList<ArGame> guideList, gameList;
        ArrayList<UserObject> userList;
        RecyclerGuideAdapter adapterGuide, adapterGame;
        RecyclerUserAdapter adapterUser;
        /**
         * keywordQuery holds, per tab, the text of the last search run there, or null; refreshPage
         * compares it with currentQuery to avoid refetching the same query.
         */
        String[] keywordList1, keywordList2, keywordList3, keywordQuery;
        ArrayList<String> searchHistoryList;
        SwipeRefreshLayout.OnRefreshListener[] refreshListeners, refreshSearchHistoryListeners;
        SwipeRefreshLayout[] swipeRefreshLayouts;
        /**
         * Request id of the latest fresh (batch 0) search per tab. A fresh response whose id
         * differs is dropped, so a slow earlier search cannot overwrite newer results.
         */
        int[] latestRequestIds = new int[3];

        /**
         * Keyword arrays may be null when the keyword fetch failed; the pages then hide their
         * keyword section. The history list is the newest-first list from getSearchHistoryList, or
         * null when there is none.
         */
        public SearchPagerAdapter(Context context, int pageSize, String[] keywordList1, String[] keywordList2, String[] keywordList3, ArrayList<String> searchHistoryList) {
            this.context = context;
            this.size = pageSize;
            keywordQuery = new String[]{null, null, null};
            layer = 0;

            refreshListeners = new SwipeRefreshLayout.OnRefreshListener[3];
            swipeRefreshLayouts = new SwipeRefreshLayout[3];
            refreshSearchHistoryListeners = new SwipeRefreshLayout.OnRefreshListener[3];

            this.keywordList1 = keywordList1;
            this.keywordList2 = keywordList2;
            this.keywordList3 = keywordList3;

            this.searchHistoryList = searchHistoryList;
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (object == view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Item " + (position + 1);
        }

        /**
         * Builds a page the first time its tab is needed. A null result list field (guideList,
         * gameList or userList) marks a page still to build; it stays null until that tab's first
         * non-empty result. Because the activity sets the offscreen limit to the tab count, the
         * pager keeps all three pages alive, so each is built once. When nothing is built, the
         * container itself is returned.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View v = null;

            if (position == 0) {
                if (guideList == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.layout_search_pager, null);
                    container.addView(v);

                    View searchBoard = v.findViewById(R.id.searchBoard);

                    LinearLayout keywordRow1 = searchBoard.findViewById(R.id.keywordRow1);

                    LinearLayout keywordRow2 = searchBoard.findViewById(R.id.keywordRow2);

                    // 5 dp converted to pixels, used as the gap to the right of each keyword
                    // button.
                    int margin = (int) BitmapUtils.convertDpToPixel(SearchActivity.this, 5);

                    // The first row takes up to the first five keywords. Example: 7 keywords give
                    // indexes 0 to 4 here and 5 to 6 in the second row; 12 keywords give 0 to 4
                    // and 5 to 9, and the last two are not shown.
                    if (keywordList1 != null && keywordList1.length > 0) {
                        final String[] tabKeywordList1 = Arrays.copyOfRange(keywordList1, 0, (keywordList1.length < 5) ? keywordList1.length : 5);
                        for (final String row : tabKeywordList1) {
                            Button keywordButton = (Button) inflater.inflate(R.layout.view_keyword_button, null);
                            keywordButton.setText(row);
                            keywordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A hot keyword commits itself as the query at once: source
                                    // becomes hotword, the shield keeps the text watcher from
                                    // overwriting it during setText, and the keyword is saved to
                                    // history and searched on the selected tab.
                                    source = "hotword";
                                    sourceShield = true;
                                    int tabIndex = tabs.getSelectedTabPosition();
                                    searchEdit.setText(row);
                                    query = row;
                                    currentQuery = row;
                                    addSearchHistoryList(currentQuery);
                                    if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                                }
                            });
                            keywordRow1.addView(keywordButton);
                            // The button is inflated without a parent, so it has no layout params
                            // until addView gives it LinearLayout params; that is why the margin
                            // is set after adding it.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keywordButton.getLayoutParams();
                            params.rightMargin = margin;
                        }
                    } else {
                        // With no keywords at all, the whole keyword title and scroll area is
                        // hidden.
                        TextView keywordTitle = searchBoard.findViewById(R.id.keywordTitle);
                        HorizontalScrollView keywordScroll = searchBoard.findViewById(R.id.keywordScroll);
                        keywordTitle.setVisibility(View.GONE);
                        keywordScroll.setVisibility(View.GONE);
                    }

                    // The second row exists only past five keywords and holds indexes 5 to 9.
                    if (keywordList1 != null && keywordList1.length > 5) {
                        final String[] tabKeywordList1 = Arrays.copyOfRange(keywordList1, 5, (keywordList1.length < 10) ? keywordList1.length : 10);
                        for (final String row : tabKeywordList1) {
                            Button keywordButton = (Button) inflater.inflate(R.layout.view_keyword_button, null);
                            keywordButton.setText(row);
                            keywordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    source = "hotword";
                                    sourceShield = true;
                                    int tabIndex = tabs.getSelectedTabPosition();
                                    searchEdit.setText(row);
                                    query = row;
                                    currentQuery = row;
                                    addSearchHistoryList(currentQuery);
                                    if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                                }
                            });
                            keywordRow2.addView(keywordButton);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keywordButton.getLayoutParams();
                            params.rightMargin = margin;
                        }
                    } else {
                        keywordRow2.setVisibility(View.GONE);
                    }

                    // Scrolling the keyword board hides the soft keyboard.
                    ObservableScrollView observableScrollView = searchBoard.findViewById(R.id.searchScroll);
                    observableScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
                        @Override
                        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                            hideSoftKeyboard();
                        }
                    });

                    final ListView recentList = searchBoard.findViewById(R.id.recentList);
                    final View recentTitle = searchBoard.findViewById(R.id.recentTitle);
                    final View recentClear = searchBoard.findViewById(R.id.recentClear);
                    // Clear writes an empty list through updateSearchHistoryList, which reads back
                    // null, then redraws the history on every page so all three tabs agree.
                    recentClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchHistoryList = new ArrayList<String>();
                            searchHistoryList = updateSearchHistoryList(searchHistoryList);
                            for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                                listener.onRefresh();
                            }
                        }
                    });

                    // Redraws this page's recent-search list from the adapter's searchHistoryList.
                    // A new RecentListAdapter is built on each call, so the rows reflect the
                    // current list; with null or empty history the list, title and clear button
                    // are hidden.
                    SwipeRefreshLayout.OnRefreshListener showSearchHistory = new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (searchHistoryList != null && searchHistoryList.size() > 0) {
                                RecentListAdapter recentAdapter = new RecentListAdapter(SearchActivity.this, searchHistoryList, new SearchHistoryDeleteListener() {
                                    @Override
                                    public void onDelete(int index) {
                                        // index is a row position in the shown list, which holds
                                        // the first ten entries of searchHistoryList in the same
                                        // order, so it addresses the same entry here. The
                                        // shortened list is saved and read back before every page
                                        // redraws.
                                        searchHistoryList.remove(index);
                                        searchHistoryList = updateSearchHistoryList(searchHistoryList);
                                        for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                                            listener.onRefresh();
                                        }
                                    }
                                });
                                recentList.setAdapter(recentAdapter);
                                recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                                        // Picking a history entry commits it like a search: it is
                                        // saved again, which moves it to the newest spot, and the
                                        // selected tab is refreshed. sourceShield is not set, so
                                        // the text watcher resets source to direct.
                                        String historyQuery = searchHistoryList.get(position);
                                        searchEdit.setText(historyQuery);
                                        query = historyQuery;
                                        currentQuery = historyQuery;
                                        addSearchHistoryList(currentQuery);
                                        if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabs.getSelectedTabPosition(), true);
                                    }
                                });
                                // Each row counts as 40 dp; the list height is that times the
                                // number of visible rows, capped at 10. Example: 3 entries give
                                // three row heights, 15 entries give ten.
                                final int rowH = (int) BitmapUtils.convertDpToPixel(context, 40);
                                int listHeight = rowH * ((searchHistoryList.size() > 10) ? 10 : searchHistoryList.size());
                                ((RelativeLayout.LayoutParams) recentList.getLayoutParams()).height = listHeight;
                                recentList.setVisibility(View.VISIBLE);
                                recentTitle.setVisibility(View.VISIBLE);
                                recentClear.setVisibility(View.VISIBLE);
                            } else {
                                recentList.setVisibility(View.GONE);
                                recentTitle.setVisibility(View.GONE);
                                recentClear.setVisibility(View.GONE);
                            }
                        }
                    };
                    // Registered so refreshSearchHistory and the clear and delete actions can
                    // redraw this page, and run once now to draw the starting state.
                    refreshSearchHistoryListeners[0] = showSearchHistory;
                    showSearchHistory.onRefresh();

                    final View progress = searchBoard.findViewById(R.id.progress);
                    final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) searchBoard.findViewById(R.id.swipeRefreshLayout);
                    // Registered so showList can show or hide this page's result area over the
                    // keyword board.
                    swipeRefreshLayouts[0] = swipeRefreshLayout;

                    final TextView recyclerNoDataMsg = (TextView) searchBoard.findViewById(R.id.recyclerNoDataMsg);
                    recyclerNoDataMsg.setVisibility(View.GONE);
                    recyclerGuide = (RecyclerView) searchBoard.findViewById(R.id.recyclerView);
                    recyclerGuide.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                        }
                    });
                    ((SimpleItemAnimator) recyclerGuide.getItemAnimator()).setSupportsChangeAnimations(false);

                    recyclerGuide.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                    // Loads the next page of guide results when the adapter reaches the end of a
                    // full batch. The swipe layout's refreshing state doubles as a lock: while it
                    // spins, further batch calls are ignored. batch is the row count divided by
                    // 12. Example: 24 rows request batch 2.
                    OnItemBatchListener onItemBatchListener = new OnItemBatchListener() {
                        @Override
                        public void onItemBatch(final RecyclerGuideAdapter recyclerGuideAdapter) {
                            if (!swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(true);
                                int batch = recyclerGuideAdapter.getItemCount() / 12;
                                int tabIndex = 0;
                                // Records the query this tab has run, so refreshPage sees no
                                // change and does not refetch.
                                keywordQuery[tabIndex] = currentQuery;
                                submitSearch(currentQuery, getTabIndexType(tabIndex), batch, new SearchListener() {
                                    @Override
                                    public void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (recyclerGuide != null) {
                                                    recyclerGuide.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (recyclerGuideAdapter != null) {
                                                                // A non-empty page is appended, which reopens
                                                                // batching through updateData; an empty or failed
                                                                // page leaves batching closed, so paging stops for
                                                                // this result set.
                                                                if (games != null && games.size() > 0) {
                                                                    recyclerGuideAdapter.updateData(games);
                                                                } else {
                                                                    recyclerGuideAdapter.setBatchAvailable(false);
                                                                }
                                                            }
                                                            swipeRefreshLayout.setRefreshing(false);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    };

                    // Starts with an empty list, since guideList is null here; a tap opens the
                    // guide info screen for the tapped guide's id.
                    adapterGuide = new RecyclerGuideAdapter(guideList, new OnItemClickListener() {
                        @Override
                        public void onItemClick(ArGame holder) {
                            if (holder != null) {
                                Intent intent = new Intent(context, GuideInfoActivity.class);
                                intent.putExtra("id", holder.id);
                                startActivity(intent);
                            }
                        }
                    }, onItemBatchListener);
                    recyclerGuide.setAdapter(adapterGuide);

                    // Handles fresh results for this tab. Responses with a stale id are dropped
                    // first. A non-empty list replaces the adapter's rows and scrolls to the top;
                    // an empty list shows the no-result text; null, which submitSearch sends on
                    // any failure, shows the network message.
                    final SearchListener searchListener = new SearchListener() {
                        @Override
                        public void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (requestId != latestRequestIds[0]) return;
                                    swipeRefreshLayout.setRefreshing(false);
                                    progress.setVisibility(View.GONE);
                                    if (games != null) {
                                        if (games.size() > 0) {
                                            // guideList becomes non-null here, which also marks
                                            // the page as built for instantiateItem. setData
                                            // copies it, so later batches are appended to the
                                            // adapter's own list, not to guideList.
                                            guideList = games;
                                            adapterGuide.setData(guideList);
                                            adapterGuide.notifyDataSetChanged();
                                            recyclerNoDataMsg.setVisibility(View.GONE);
                                            if (adapterGuide.getItemCount() > 0) {
                                                recyclerGuide.smoothScrollToPosition(0);
                                            }
                                        } else {
                                            recyclerNoDataMsg.setText(R.string.no_search_result);
                                            recyclerNoDataMsg.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        recyclerNoDataMsg.setText(R.string.network_message);
                                        recyclerNoDataMsg.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    };

                    // Starts a fresh search for the current query: the rows are emptied, the
                    // spinner shown and batch 0 requested. Reading searchId right after
                    // submitSearch yields this request's id, because submitSearch increments it
                    // before starting its thread; searchListener checks that id.
                    SwipeRefreshLayout.OnRefreshListener onRefreshListenerGuide = new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            guideList = null;
                            adapterGuide.setData(new ArrayList<ArGame>());
                            adapterGuide.notifyDataSetChanged();
                            progress.setVisibility(View.VISIBLE);
                            int tabIndex = 0;
                            submitSearch(currentQuery, getTabIndexType(tabIndex), 0, searchListener);
                            latestRequestIds[tabIndex] = searchId;
                            keywordQuery[tabIndex] = currentQuery;
                        }
                    };
                    // Registered so refreshPage can run it when the query changes; the swipe
                    // layout also runs it on a pull-to-refresh gesture.
                    refreshListeners[0] = onRefreshListenerGuide;

                    swipeRefreshLayout.setOnRefreshListener(onRefreshListenerGuide);
                }
            } else if (position == 1) {
                // Builds the game page the same way as the guide page, from the second keyword
                // list and with tab index 1.
                if (gameList == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.layout_search_pager, null);
                    container.addView(v);

                    View searchBoard = v.findViewById(R.id.searchBoard);

                    LinearLayout keywordRow1 = searchBoard.findViewById(R.id.keywordRow1);

                    LinearLayout keywordRow2 = searchBoard.findViewById(R.id.keywordRow2);

                    int margin = (int) BitmapUtils.convertDpToPixel(SearchActivity.this, 5);

                    // Up to five game keywords go in the first row, as on the guide page.
                    if (keywordList2 != null && keywordList2.length > 0) {
                        final String[] tabKeywordList2 = Arrays.copyOfRange(keywordList2, 0, (keywordList2.length < 5) ? keywordList2.length : 5);
                        for (final String row : tabKeywordList2) {
                            Button keywordButton = (Button) inflater.inflate(R.layout.view_keyword_button, null);
                            keywordButton.setText(row);
                            keywordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    source = "hotword";
                                    sourceShield = true;
                                    int tabIndex = tabs.getSelectedTabPosition();
                                    searchEdit.setText(row);
                                    query = row;
                                    currentQuery = row;
                                    addSearchHistoryList(currentQuery);
                                    if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                                }
                            });
                            keywordRow1.addView(keywordButton);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keywordButton.getLayoutParams();
                            params.rightMargin = margin;
                        }
                    } else {
                        TextView keywordTitle = searchBoard.findViewById(R.id.keywordTitle);
                        HorizontalScrollView keywordScroll = searchBoard.findViewById(R.id.keywordScroll);
                        keywordTitle.setVisibility(View.GONE);
                        keywordScroll.setVisibility(View.GONE);
                    }

                    // Game keywords 5 to 9 fill the second row; with five or fewer it is hidden.
                    if (keywordList2 != null && keywordList2.length > 5) {
                        final String[] tabKeywordList2 = Arrays.copyOfRange(keywordList2, 5, (keywordList2.length < 10) ? keywordList2.length : 10);
                        for (final String row : tabKeywordList2) {
                            Button keywordButton = (Button) inflater.inflate(R.layout.view_keyword_button, null);
                            keywordButton.setText(row);
                            keywordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    source = "hotword";
                                    sourceShield = true;
                                    int tabIndex = tabs.getSelectedTabPosition();
                                    searchEdit.setText(row);
                                    query = row;
                                    currentQuery = row;
                                    addSearchHistoryList(currentQuery);
                                    if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                                }
                            });
                            keywordRow2.addView(keywordButton);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keywordButton.getLayoutParams();
                            params.rightMargin = margin;
                        }
                    } else {
                        keywordRow2.setVisibility(View.GONE);
                    }

                    ObservableScrollView observableScrollView = searchBoard.findViewById(R.id.searchScroll);
                    observableScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
                        @Override
                        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                            hideSoftKeyboard();
                        }
                    });

                    final ListView recentList = searchBoard.findViewById(R.id.recentList);
                    final View recentTitle = searchBoard.findViewById(R.id.recentTitle);
                    final View recentClear = searchBoard.findViewById(R.id.recentClear);
                    recentClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchHistoryList = new ArrayList<String>();
                            searchHistoryList = updateSearchHistoryList(searchHistoryList);
                            for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                                listener.onRefresh();
                            }
                        }
                    });

                    SwipeRefreshLayout.OnRefreshListener showSearchHistory = new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (searchHistoryList != null && searchHistoryList.size() > 0) {
                                RecentListAdapter recentAdapter = new RecentListAdapter(SearchActivity.this, searchHistoryList, new SearchHistoryDeleteListener() {
                                    @Override
                                    public void onDelete(int index) {
                                        searchHistoryList.remove(index);
                                        searchHistoryList = updateSearchHistoryList(searchHistoryList);
                                        for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                                            listener.onRefresh();
                                        }
                                    }
                                });
                                recentList.setAdapter(recentAdapter);
                                recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                                        String historyQuery = searchHistoryList.get(position);
                                        searchEdit.setText(historyQuery);
                                        query = historyQuery;
                                        currentQuery = historyQuery;
                                        addSearchHistoryList(currentQuery);
                                        if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabs.getSelectedTabPosition(), true);
                                    }
                                });
                                final int rowH = (int) BitmapUtils.convertDpToPixel(context, 40);
                                int listHeight = rowH * ((searchHistoryList.size() > 10) ? 10 : searchHistoryList.size());
                                ((RelativeLayout.LayoutParams) recentList.getLayoutParams()).height = listHeight;
                                recentList.setVisibility(View.VISIBLE);
                                recentTitle.setVisibility(View.VISIBLE);
                                recentClear.setVisibility(View.VISIBLE);
                            } else {
                                recentList.setVisibility(View.GONE);
                                recentTitle.setVisibility(View.GONE);
                                recentClear.setVisibility(View.GONE);
                            }
                        }
                    };
                    // Slot 1 of the shared array, so redraw loops cover this page too.
                    refreshSearchHistoryListeners[1] = showSearchHistory;
                    showSearchHistory.onRefresh();

                    final View progress = searchBoard.findViewById(R.id.progress);
                    final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) searchBoard.findViewById(R.id.swipeRefreshLayout);
                    // Registered for showList on tab 1.
                    swipeRefreshLayouts[1] = swipeRefreshLayout;

                    final TextView recyclerNoDataMsg = (TextView) searchBoard.findViewById(R.id.recyclerNoDataMsg);
                    recyclerNoDataMsg.setVisibility(View.GONE);
                    recyclerGame = (RecyclerView) searchBoard.findViewById(R.id.recyclerView);
                    // Unlike the guide list, scrolling the game list also hides the soft keyboard.
                    recyclerGame.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            hideSoftKeyboard();
                            super.onScrolled(recyclerView, dx, dy);
                        }
                    });
                    ((SimpleItemAnimator) recyclerGame.getItemAnimator()).setSupportsChangeAnimations(false);

                    recyclerGame.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                    // Game paging uses the same 12-row batch rule and the same spinner lock,
                    // requesting list type game.
                    OnItemBatchListener onItemBatchListener = new OnItemBatchListener() {
                        @Override
                        public void onItemBatch(final RecyclerGuideAdapter recyclerGameAdapter) {
                            if (!swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(true);
                                int batch = recyclerGameAdapter.getItemCount() / 12;
                                int tabIndex = 1;
                                // Records the query tab 1 has run, for refreshPage's comparison.
                                keywordQuery[tabIndex] = currentQuery;
                                submitSearch(currentQuery, getTabIndexType(tabIndex), batch, new SearchListener() {
                                    @Override
                                    public void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (recyclerGame != null) {
                                                    recyclerGame.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (recyclerGameAdapter != null) {
                                                                if (games != null && games.size() > 0) {
                                                                    recyclerGameAdapter.updateData(games);
                                                                } else {
                                                                    recyclerGameAdapter.setBatchAvailable(false);
                                                                }
                                                            }
                                                            swipeRefreshLayout.setRefreshing(false);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    };

                    adapterGame = new RecyclerGuideAdapter(gameList, new OnItemClickListener() {
                        @Override
                        public void onItemClick(ArGame holder) {
                            if (holder != null) {
                                Intent intent = new Intent(context, GuideInfoActivity.class);
                                intent.putExtra("id", holder.id);
                                startActivity(intent);
                            }
                        }
                    }, onItemBatchListener);
                    recyclerGame.setAdapter(adapterGame);

                    final SearchListener searchListener = new SearchListener() {
                        @Override
                        public void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only results of the latest fresh game search are applied;
                                    // older ones are dropped.
                                    if (requestId != latestRequestIds[1]) return;
                                    swipeRefreshLayout.setRefreshing(false);
                                    progress.setVisibility(View.GONE);
                                    if (games != null) {
                                        if (games.size() > 0) {
                                            // gameList becomes non-null, which marks the game page
                                            // as built.
                                            gameList = games;
                                            adapterGame.setData(gameList);
                                            adapterGame.notifyDataSetChanged();
                                            recyclerNoDataMsg.setVisibility(View.GONE);
                                            if (adapterGame.getItemCount() > 0) {
                                                recyclerGame.smoothScrollToPosition(0);
                                            }
                                        } else {
                                            recyclerNoDataMsg.setText(R.string.no_search_result);
                                            recyclerNoDataMsg.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        recyclerNoDataMsg.setText(R.string.network_message);
                                        recyclerNoDataMsg.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    };

                    // Fresh game search: clears the rows, shows the spinner, requests batch 0 and
                    // stores the new request id and query for tab 1.
                    SwipeRefreshLayout.OnRefreshListener onRefreshListenerGame = new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            gameList = null;
                            adapterGame.setData(new ArrayList<ArGame>());
                            adapterGame.notifyDataSetChanged();
                            progress.setVisibility(View.VISIBLE);
                            int tabIndex = 1;
                            submitSearch(currentQuery, getTabIndexType(tabIndex), 0, searchListener);
                            latestRequestIds[tabIndex] = searchId;
                            keywordQuery[tabIndex] = currentQuery;
                        }
                    };
                    refreshListeners[1] = onRefreshListenerGame;

                    swipeRefreshLayout.setOnRefreshListener(onRefreshListenerGame);
                }
            } else if (position == 2) {
                // Builds the user page: keywords come from the third list and results are users,
                // shown through RecyclerUserAdapter instead of the guide adapter.
                if (userList == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.layout_search_pager, null);
                    container.addView(v);

                    View searchBoard = v.findViewById(R.id.searchBoard);

                    LinearLayout keywordRow1 = searchBoard.findViewById(R.id.keywordRow1);

                    LinearLayout keywordRow2 = searchBoard.findViewById(R.id.keywordRow2);

                    int margin = (int) BitmapUtils.convertDpToPixel(SearchActivity.this, 5);

                    // Up to five user keywords go in the first row.
                    if (keywordList3 != null && keywordList3.length > 0) {
                        final String[] tabKeywordList3 = Arrays.copyOfRange(keywordList3, 0, (keywordList3.length < 5) ? keywordList3.length : 5);
                        for (final String row : tabKeywordList3) {
                            Chip keywordButton = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
                            keywordButton.setText(row);
                            keywordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    source = "hotword";
                                    sourceShield = true;
                                    int tabIndex = tabs.getSelectedTabPosition();
                                    searchEdit.setText(row);
                                    query = row;
                                    currentQuery = row;
                                    addSearchHistoryList(currentQuery);
                                    if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                                }
                            });
                            keywordRow1.addView(keywordButton);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keywordButton.getLayoutParams();
                            params.rightMargin = margin;
                        }
                    } else {
                        TextView keywordTitle = searchBoard.findViewById(R.id.keywordTitle);
                        HorizontalScrollView keywordScroll = searchBoard.findViewById(R.id.keywordScroll);
                        keywordTitle.setVisibility(View.GONE);
                        keywordScroll.setVisibility(View.GONE);
                    }

                    // User keywords 5 to 9 fill the second row.
                    if (keywordList3 != null && keywordList3.length > 5) {
                        final String[] tabKeywordList3 = Arrays.copyOfRange(keywordList3, 5, (keywordList3.length < 10) ? keywordList3.length : 10);
                        for (final String row : tabKeywordList3) {
                            Chip keywordButton = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
                            keywordButton.setText(row);
                            keywordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    source = "hotword";
                                    sourceShield = true;
                                    int tabIndex = tabs.getSelectedTabPosition();
                                    searchEdit.setText(row);
                                    query = row;
                                    currentQuery = row;
                                    addSearchHistoryList(currentQuery);
                                    if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabIndex, true);
                                }
                            });
                            keywordRow2.addView(keywordButton);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keywordButton.getLayoutParams();
                            params.rightMargin = margin;
                        }
                    } else {
                        keywordRow2.setVisibility(View.GONE);
                    }

                    ObservableScrollView observableScrollView = searchBoard.findViewById(R.id.searchScroll);
                    observableScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
                        @Override
                        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                            hideSoftKeyboard();
                        }
                    });

                    final ListView recentList = searchBoard.findViewById(R.id.recentList);
                    final View recentTitle = searchBoard.findViewById(R.id.recentTitle);
                    final View recentClear = searchBoard.findViewById(R.id.recentClear);
                    recentClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchHistoryList = new ArrayList<String>();
                            searchHistoryList = updateSearchHistoryList(searchHistoryList);
                            for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                                listener.onRefresh();
                            }
                        }
                    });

                    SwipeRefreshLayout.OnRefreshListener showSearchHistory = new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (searchHistoryList != null && searchHistoryList.size() > 0) {
                                RecentListAdapter recentAdapter = new RecentListAdapter(SearchActivity.this, searchHistoryList, new SearchHistoryDeleteListener() {
                                    @Override
                                    public void onDelete(int index) {
                                        searchHistoryList.remove(index);
                                        searchHistoryList = updateSearchHistoryList(searchHistoryList);
                                        for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                                            listener.onRefresh();
                                        }
                                    }
                                });
                                recentList.setAdapter(recentAdapter);
                                recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                                        String historyQuery = searchHistoryList.get(position);
                                        searchEdit.setText(historyQuery);
                                        query = historyQuery;
                                        currentQuery = historyQuery;
                                        addSearchHistoryList(currentQuery);
                                        if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabs.getSelectedTabPosition(), true);
                                    }
                                });
                                final int rowH = (int) BitmapUtils.convertDpToPixel(context, 40);
                                int listHeight = rowH * ((searchHistoryList.size() > 10) ? 10 : searchHistoryList.size());
                                ((RelativeLayout.LayoutParams) recentList.getLayoutParams()).height = listHeight;
                                recentList.setVisibility(View.VISIBLE);
                                recentTitle.setVisibility(View.VISIBLE);
                                recentClear.setVisibility(View.VISIBLE);
                            } else {
                                recentList.setVisibility(View.GONE);
                                recentTitle.setVisibility(View.GONE);
                                recentClear.setVisibility(View.GONE);
                            }
                        }
                    };
                    // Slot 2 of the shared array, so redraw loops cover the user page.
                    refreshSearchHistoryListeners[2] = showSearchHistory;
                    showSearchHistory.onRefresh();

                    final View progress = searchBoard.findViewById(R.id.progress);
                    final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) searchBoard.findViewById(R.id.swipeRefreshLayout);
                    // Registered for showList on tab 2.
                    swipeRefreshLayouts[2] = swipeRefreshLayout;

                    final TextView recyclerNoDataMsg = (TextView) searchBoard.findViewById(R.id.recyclerNoDataMsg);
                    recyclerNoDataMsg.setVisibility(View.GONE);
                    recyclerUser = (RecyclerView) searchBoard.findViewById(R.id.recyclerView);
                    recyclerUser.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            hideSoftKeyboard();
                            super.onScrolled(recyclerView, dx, dy);
                        }
                    });
                    ((SimpleItemAnimator) recyclerUser.getItemAnimator()).setSupportsChangeAnimations(false);

                    recyclerUser.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                    // User paging mirrors the guide page but reads the users list of each
                    // response; for user searches the games list is empty.
                    OnUserBatchListener onItemBatchListener = new OnUserBatchListener() {
                        @Override
                        public void onItemBatch(final RecyclerUserAdapter recyclerUserAdapter) {
                            if (!swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(true);
                                int batch = recyclerUserAdapter.getItemCount() / 12;
                                int tabIndex = 2;
                                keywordQuery[tabIndex] = currentQuery;
                                submitSearch(currentQuery, getTabIndexType(tabIndex), batch, new SearchListener() {
                                    @Override
                                    public void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (recyclerUser != null) {
                                                    recyclerUser.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (recyclerUserAdapter != null) {
                                                                if (users != null && users.size() > 0) {
                                                                    recyclerUserAdapter.updateData(users);
                                                                } else {
                                                                    recyclerUserAdapter.setBatchAvailable(false);
                                                                }
                                                            }
                                                            swipeRefreshLayout.setRefreshing(false);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    };

                    // A tap opens the user's profile with no transition animation.
                    adapterUser = new RecyclerUserAdapter(userList, new OnUserClickListener() {
                        @Override
                        public void onItemClick(UserObject holder) {
                            if (holder != null) {
                                Intent intent = new Intent(context, UserInfoActivity.class);
                                intent.putExtra("id", holder.getUserId());
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        }
                    }, onItemBatchListener);
                    recyclerUser.setAdapter(adapterUser);

                    final SearchListener searchListener = new SearchListener() {
                        @Override
                        public void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only results of the latest fresh user search are applied.
                                    if (requestId != latestRequestIds[2]) return;
                                    swipeRefreshLayout.setRefreshing(false);
                                    progress.setVisibility(View.GONE);
                                    // For user searches submitSearch fills users and leaves games
                                    // empty, so only users is checked here.
                                    if (users != null) {
                                        if (users.size() > 0) {
                                            userList = users;
                                            adapterUser.setData(userList);
                                            adapterUser.notifyDataSetChanged();
                                            recyclerNoDataMsg.setVisibility(View.GONE);
                                            if (adapterUser.getItemCount() > 0) {
                                                recyclerUser.smoothScrollToPosition(0);
                                            }
                                        } else {
                                            recyclerNoDataMsg.setText(R.string.no_search_result);
                                            recyclerNoDataMsg.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        recyclerNoDataMsg.setText(R.string.network_message);
                                        recyclerNoDataMsg.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    };

                    // Fresh user search: clears the rows, shows the spinner, requests batch 0 and
                    // stores the new request id and query for tab 2.
                    SwipeRefreshLayout.OnRefreshListener onRefreshListenerUser = new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            userList = null;
                            adapterUser.setData(new ArrayList<UserObject>());
                            adapterUser.notifyDataSetChanged();
                            progress.setVisibility(View.VISIBLE);
                            int tabIndex = 2;
                            submitSearch(currentQuery, getTabIndexType(tabIndex), 0, searchListener);
                            latestRequestIds[tabIndex] = searchId;
                            keywordQuery[tabIndex] = currentQuery;
                        }
                    };
                    refreshListeners[2] = onRefreshListenerUser;

                    swipeRefreshLayout.setOnRefreshListener(onRefreshListenerUser);
                }
            }

            if (v == null) {
                v = container;
            }

            return v;
        }

        /**
         * Removes the view that instantiateItem returned for this position from the pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Does nothing until the tab's page is built, because its refresh action is registered
         * then. With search true, the query is fetched only if it differs from the last one run on
         * that tab, then the result list is shown. Example: search cat on tab 0, switch to tab 1
         * and it fetches because keywordQuery[1] is null; switching back to tab 0 shows the kept
         * results without a new request. With search false, the tab's last query is forgotten,
         * history reloaded and the board shown.
         */
        public void refreshPage(int tabPosition, boolean search) {
            if(refreshListeners[tabPosition] != null) {
                if (search) {
                    boolean diff = (currentQuery == null || keywordQuery[tabPosition] == null || !currentQuery.equals(keywordQuery[tabPosition]));
                    if (diff) {
                        refreshListeners[tabPosition].onRefresh();
                    }
                    showList(tabPosition, search);
                } else {
                    keywordQuery[tabPosition] = null;
                    refreshSearchHistory();
                    showList(tabPosition, search);
                }
            }
        }

        /**
         * Reloads history from preferences, since addSearchHistoryList writes preferences without
         * updating this field, then redraws every page's history list.
         */
        public void refreshSearchHistory(){
            searchHistoryList = getSearchHistoryList();
            for (SwipeRefreshLayout.OnRefreshListener listener : refreshSearchHistoryListeners){
                listener.onRefresh();
            }
        }

        /**
         * Shows or hides the result area over the keyword board and sets layer to match; layer is
         * shared by all tabs and reflects the tab shown last.
         */
        public void showList(int tabPosition, boolean search) {
            if(swipeRefreshLayouts[tabPosition] != null) {
                swipeRefreshLayouts[tabPosition].setVisibility(search ? View.VISIBLE : View.GONE);
                layer = (search) ? 1 : 0;
            }
        }

        public int getLayer(){
            return layer;
        }
    }

    DeactivatableViewPager pager;
    TabLayout tabs;
    SearchPagerAdapter searchPagerAdapter;
    /**
     * Activity-level spinner shown while the hot keywords load.
     */
    View progress;
    TextView noDataMsg;
    /**
     * query follows the text field as it changes; currentQuery is the committed query that
     * searches use, set only by the search action, a keyword or history pick, an incoming
     * search_query extra, or cleared by backAction.
     */
    String query, currentQuery;
    /**
     * Counter incremented by submitSearch for every request, fresh or batch; its value identifies
     * which request a response belongs to.
     */
    int searchId = 0;
    /**
     * Sent with each search as the source parameter: direct, hotword or hashtag.
     */
    String source = "direct";
    /**
     * One-shot flag telling the text watcher to keep source through the next text change.
     */
    boolean sourceShield = false;

    /**
     * Reads the history from the default shared preferences key search_query, a JSON array of
     * objects with search_text stored oldest first, and returns it newest first. Returns null when
     * nothing is stored or the array is empty; parse errors are printed.
     */
    private ArrayList<String> getSearchHistoryList(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ArrayList<String> output = null;
        String object_STRING = preferences.getString("search_query", null);
        if(object_STRING!=null){
            try {
                JSONArray jsonArray = new JSONArray(object_STRING);
                for(int i=0; i<jsonArray.length(); i++){
                    String query = jsonArray.getJSONObject(i).getString("search_text");
                    if(output == null){
                        output = new ArrayList<String>();
                    }
                    output.add(query);
                }
                if(output !=null)Collections.reverse(output);
            } catch (JSONException e) {e.printStackTrace();}
        }
        return output;
    }

    /**
     * Overwrites the stored history with the given newest-first list and returns a fresh read. The
     * list is reversed in place to oldest-first order before writing, so every caller here
     * replaces its reference with the returned list. An empty list stores an empty array and reads
     * back as null.
     */
    private ArrayList<String> updateSearchHistoryList(ArrayList<String> queries){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        try{
            Collections.reverse(queries);
            JSONArray jsonArray = new JSONArray();
            for(String query : queries){
                JSONObject item = new JSONObject();
                item.put("search_text", query);
                jsonArray.put(item);
            }
            editor.putString("search_query", jsonArray.toString());
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // read that follows already sees the new value.
            editor.apply();
        } catch (JSONException e) {e.printStackTrace();}

        return getSearchHistoryList();
    }

    /**
     * Moves addQuery to the newest position. The newest-first list is turned back to oldest-first,
     * any entry equal to addQuery is skipped, and addQuery is appended last. Example: stored a, b,
     * c with c newest; adding b writes a, c, b, which reads back as b, c, a. Nothing is trimmed
     * here; the recent list shows only the first ten.
     */
    private void addSearchHistoryList(String addQuery){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        ArrayList<String> queries = getSearchHistoryList();
        try{
            JSONArray jsonArray = new JSONArray();
            if(queries != null) {
                Collections.reverse(queries);
                for (String query : queries) {
                    if(addQuery.equals(query)){continue;}
                    JSONObject item = new JSONObject();
                    item.put("search_text", query);
                    jsonArray.put(item);
                }
            }
            JSONObject item = new JSONObject();
            item.put("search_text", addQuery);
            jsonArray.put(item);

            editor.putString("search_query", jsonArray.toString());
            editor.apply();
        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Adds the three tabs in the order that matches page indexes 0 to 2 and links tabs and pager
     * in both directions. The pager gets its adapter only later, when getSearchListKeywords
     * receives keywords, and the spinner covers that wait. The offscreen limit equal to the tab
     * count keeps every page built.
     */
    private void initTabsAndPager(){
        tabs.addTab(tabs.newTab().setText(R.string.guide));
        tabs.addTab(tabs.newTab().setText(R.string.game));
        tabs.addTab(tabs.newTab().setText(R.string.user));
        tabs.setTabMode(TabLayout.MODE_FIXED);

        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // A null or empty currentQuery selects board mode; otherwise refreshPage shows
                // results and fetches only if this tab has not run that query yet.
                if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tab.getPosition(), !(currentQuery == null || currentQuery.length() < 1));
            }
        });
        pager.setOffscreenPageLimit(tabs.getTabCount());

        progress.setVisibility(View.VISIBLE);

        getSearchListKeywords();
    }

    /**
     * Receives the hot keyword arrays for the guide, game and user tabs; all three are null when
     * the fetch or the parse fails.
     */
    interface KeywordListener{
        void onKeywordObtained(String[] keywordList1, String[] keywordList2, String[] keywordList3);
    }

    /**
     * Once keywords arrive, on success or failure, builds the pager adapter with them and the
     * saved history, then applies any search passed in the launching intent. An intent with
     * search_query or search_type marks the source as hashtag; search_query is committed and
     * searched on the selected tab, and search_type puzzle moves to tab 1. Without either extra
     * the screen stays on the keyword board.
     */
    private void getSearchListKeywords(){
        getKeywordList(new KeywordListener() {
            @Override
            public void onKeywordObtained(final String[] keywordList1, final String[] keywordList2, final String[] keywordList3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> searchHistoryList = getSearchHistoryList();
                        searchPagerAdapter = new SearchPagerAdapter(SearchActivity.this, tabs.getTabCount(), keywordList1, keywordList2, keywordList3, searchHistoryList);
                        pager.setAdapter(searchPagerAdapter);
                        progress.setVisibility(View.GONE);

                        Intent intent = getIntent();
                        if(intent!=null){
                            if(intent.hasExtra("search_query") || intent.hasExtra("search_type")){
                                source = "hashtag";
                                // The shield keeps source at hashtag through the setText below.
                                sourceShield = true;
                            }else{
                                return;
                            }

                            if (intent.hasExtra("search_query")) {
                                String intentQuery = intent.getStringExtra("search_query");
                                searchEdit.setText(intentQuery);
                                query = intentQuery;
                                currentQuery = intentQuery;
                                addSearchHistoryList(currentQuery);
                                if(searchPagerAdapter!=null)searchPagerAdapter.refreshPage(tabs.getSelectedTabPosition(), true);
                            }
                            if (intent.hasExtra("search_type")) {
                                String typeTag = intent.getStringExtra("search_type");
                                if(typeTag!=null) {
                                    switch (typeTag) {
                                        case "puzzle":
                                            // Selecting tab 1 and setting the pager item both move
                                            // to the game page; onTabSelected then runs
                                            // refreshPage for it.
                                            tabs.getTabAt(1).select();
                                            pager.setCurrentItem(1);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches hot keywords on a new thread. The language filter comes from the setting
     * preferences; when unset (-1), LocationUtils.setLanguageFilter stores one from the locale
     * setting and it is read again. The JSON is parsed on another thread into three string arrays
     * from the guide, game and user arrays of RtnData, taking each entry's content. A non-S code
     * leaves all three null, and any exception nulls all three, so a partial parse is not passed
     * on.
     */
    private void getKeywordList(final KeywordListener keywordListener){
        getKeywordList = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<NameValuePair> params = new ArrayList<>();
                SharedPreferences setting = getSharedPreferences("setting", 0);
                int languageFilter = setting.getInt("language", -1);
                if(languageFilter == -1){
                    LocationUtils.setLanguageFilter(SearchActivity.this, LocationUtils.getLocaleSetting());
                    languageFilter = setting.getInt("language", -1);
                }
                params.add(new BasicNameValuePair("language", Integer.toString(languageFilter)));

                String requestURL = "https://app-host.example/api/hot/search/word/list";
                requestURL = ApiConnection.addGetDataToUrl(requestURL, params);
                JsonObjectRequest request = new JsonObjectRequest(
                        requestURL,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String[] keywordList1 = null;
                                        String[] keywordList2 = null;
                                        String[] keywordList3 = null;
                                        try {
                                            String rtnCode = response.getString("RtnCode");
                                            if("S".equals(rtnCode)){
                                                JSONObject info = response.getJSONObject("RtnData");

                                                JSONArray guideKeyword = info.getJSONArray("guide");
                                                keywordList1 = new String[guideKeyword.length()];
                                                for (int i=0; i<guideKeyword.length(); i++){
                                                    keywordList1[i] = guideKeyword.getJSONObject(i).getString("content");
                                                }

                                                JSONArray gameKeyword = info.getJSONArray("game");
                                                keywordList2 = new String[gameKeyword.length()];
                                                for (int i=0; i<gameKeyword.length(); i++){
                                                    keywordList2[i] = gameKeyword.getJSONObject(i).getString("content");
                                                }

                                                JSONArray userKeyword = info.getJSONArray("user");
                                                keywordList3 = new String[userKeyword.length()];
                                                for (int i=0; i<userKeyword.length(); i++){
                                                    keywordList3[i] = userKeyword.getJSONObject(i).getString("content");
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e("CommunityList: INFO",e.toString());
                                            keywordList1 = null;
                                            keywordList2 = null;
                                            keywordList3 = null;
                                        }
                                        keywordListener.onKeywordObtained(keywordList1, keywordList2, keywordList3);
                                    }
                                }).start();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network failure reports three nulls, which makes every page
                                // hide its keyword section.
                                keywordListener.onKeywordObtained(null, null, null);
                            }
                        }
                );
                MySingleton.getInstance(SearchActivity.this).addToRequestQueue(request);
            }
        });
        getKeywordList.start();
    }

    /**
     * Receives the position of the history row whose delete control was tapped.
     */
    interface SearchHistoryDeleteListener{
        void onDelete(int index);
    }

    /**
     * List adapter for recent-search rows, capped at the first 10 entries, which are the 10
     * newest. A longer list is copied into a new list of 10; a shorter one is used as given, so it
     * is the caller's own list.
     */
    public class RecentListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflator;
        final ArrayList<String> items;
        SearchHistoryDeleteListener onDeleteClick;

        public RecentListAdapter(Context context, ArrayList<String> filterItems, SearchHistoryDeleteListener onDeleteClick) {
            this.mContext = context;
            this.inflator =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(filterItems != null && filterItems.size() > 10) {
                this.items = new ArrayList<String>(filterItems.subList(0, 10));
            }else{
                this.items = filterItems;
            }
            this.onDeleteClick = onDeleteClick;
        }

        @Override
        public int getCount() {
            // Callers build this adapter only with a non-empty list, so items is not null here.
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Standard holder reuse: a new row is inflated and tagged with its holder, a recycled row
         * reuses its tag. The delete listener is set on every call so it reports the row's current
         * position, not the one it was first built for.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            MainListHolder holder;
            final View infV;

            if(convertView == null){
                infV =  inflator.inflate(R.layout.view_keyword_history, null);
                holder = new MainListHolder();
                holder.name = (TextView) infV.findViewById(R.id.name);
                holder.delete = infV.findViewById(R.id.delete);

                infV.setTag(holder);
            }else {
                holder = (MainListHolder) convertView.getTag();
                infV = convertView;
            }

            if(holder.name != null){
                holder.name.setText(items.get(position));
            }

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onDeleteClick != null)onDeleteClick.onDelete(position);
                }
            });

            return  infV;
        }

        class MainListHolder {
            private TextView name;
            private View delete;
        }
    }

    /**
     * Receives the guide whose row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(ArGame holder);
    }

    /**
     * Asks for the next batch of results to be loaded into the given adapter.
     */
    public interface OnItemBatchListener{
        void onItemBatch(RecyclerGuideAdapter adapter);
    }

    /**
     * Shows guide rows and drives endless paging. Item ids come from the guide id, with stable ids
     * enabled. batchAvailable is a gate: it closes when a batch request starts and reopens only
     * when rows are set or appended.
     */
    class RecyclerGuideAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final String TAG = "RecyclerGuideAdapter";
        private ArrayList<ArGame> mItemList;
        private final OnItemClickListener clickListener;
        private final OnItemBatchListener batchListener;
        boolean batchAvailable;

        public RecyclerGuideAdapter(ArrayList<ArGame> itemList, OnItemClickListener clickListener, OnItemBatchListener batchListener) {
            if(itemList==null) {
                mItemList = new ArrayList<ArGame>();
            }else {
                mItemList = itemList;
            }
            this.clickListener = clickListener;
            this.batchListener = batchListener;
            batchAvailable = true;
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_search_guide_item, parent, false);
            return new RecyclerGuideViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                     int position) {
            RecyclerGuideViewHolder mHolder = (RecyclerGuideViewHolder) holder;
            // Paging fires when the last row binds and the row count is a positive multiple of 12,
            // meaning the last page came back full. Example: 12 rows bound at position 11 request
            // batch 1; 30 rows never request, since 30 is not a multiple of 12. The gate closes
            // before the call, so re-binding the same row does not request twice.
            ArGame item = mItemList.get(position);
            mHolder.updateViews(item);
            mHolder.bind(item, clickListener);

            if(batchAvailable && batchListener != null){
                if(position == mItemList.size()-1) {
                    if(mItemList.size() > 0 && mItemList.size() % 12 == 0) {
                        setBatchAvailable(false);
                        batchListener.onItemBatch(this);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return (mItemList==null)?0:mItemList.size();
        }

        @Override
        public long getItemId(int position) {
            // The guide id doubles as the stable item id.
            return (mItemList==null)?-1L:mItemList.get(position).id;
        }

        public void batchUpdate(){
            if(batchListener != null){
                batchListener.onItemBatch(this);
            }
        }

        /**
         * Replaces the rows with a copy of the given list and reopens batching; used for a fresh
         * result list and for an empty list on refresh.
         */
        public void setData(List<ArGame> list) {
            if(mItemList!=null) {
                mItemList = new ArrayList<>(list);
            }else{
                mItemList = new ArrayList<>();
            }
            notifyDataSetChanged();
            setBatchAvailable(true);
        }

        /**
         * Appends a batch to the existing rows in place and reopens batching; whether paging
         * continues then depends on the new count being a multiple of 12.
         */
        public void updateData(List<ArGame> list) {
            if(mItemList!=null){
                mItemList.addAll(list);
            }else{
                mItemList = new ArrayList<>();
            }
            notifyDataSetChanged();
            setBatchAvailable(true);
        }

        public void setBatchAvailable(boolean batchAvailable) {
            this.batchAvailable = batchAvailable;
        }
    }

    /**
     * Row view for one guide: image, name, region, rating count, five stars, price, recommend
     * badge and, for puzzle guides, five difficulty icons. updateViews resets the difficulty
     * icons, stars, price and badge on each bind, so recycled rows start from a known state for
     * those elements.
     */
    class RecyclerGuideViewHolder extends RecyclerView.ViewHolder {

        final String TAG = "RecyclerGuideViewHolder";
        View view;
        ImageView imageView, star1, star2, star3, star4, star5, difficultyIcon1, difficultyIcon2, difficultyIcon3, difficultyIcon4, difficultyIcon5, regionIcon, recommendIcon;
        LinearLayout gridImageLinear;
        TextView nameTextView, regionText, rateTimeText, priceText;
        View starLinear;
        RelativeLayout itemFrame, difficultyFrame;

        int id;
        Bitmap image;
        String description, name, city, url, author, mode;
        boolean hasSound;
        int gradeTime, isIndoor, difficulty, recommend;
        long price;
        String priceDisplay;
        double stars;

        public RecyclerGuideViewHolder(View v) {
            super(v);
            view = v;
            imageView = (ImageView) v.findViewById(R.id.grid_image);
            nameTextView = (TextView) v.findViewById(R.id.grid_name);
            regionIcon = v.findViewById(R.id.grid_region_icon);
            regionText = (TextView) v.findViewById(R.id.grid_region);
            rateTimeText = (TextView) v.findViewById(R.id.grid_rate_time);
            priceText = (TextView) v.findViewById(R.id.grid_price);
            recommendIcon = v.findViewById(R.id.recommendIcon);
            starLinear = v.findViewById(R.id.starLinear);
            star1 = v.findViewById(R.id.star1);
            // Stars start as full blue stars; updateViews then sets each one from the rating.
            star1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
            star1.setAlpha(1f);
            star2 = v.findViewById(R.id.star2);
            star2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
            star2.setAlpha(1f);
            star3 = v.findViewById(R.id.star3);
            star3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
            star3.setAlpha(1f);
            star4 = v.findViewById(R.id.star4);
            star4.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
            star4.setAlpha(1f);
            star5 = v.findViewById(R.id.star5);
            star5.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
            star5.setAlpha(1f);

            difficultyFrame = v.findViewById(R.id.difficultyFrame);
            difficultyIcon1 = v.findViewById(R.id.diff1);
            difficultyIcon2 = v.findViewById(R.id.diff2);
            difficultyIcon3 = v.findViewById(R.id.diff3);
            difficultyIcon4 = v.findViewById(R.id.diff4);
            difficultyIcon5 = v.findViewById(R.id.diff5);

            itemFrame = v.findViewById(R.id.gridBase);
            gridImageLinear = v.findViewById(R.id.gridImageLinear);
        }

        /**
         * Copies the guide's fields into the holder, then draws the row from them.
         */
        public void updateViews(ArGame holder) {
            id = holder.id;
            image = holder.image;
            description = holder.description;
            name = holder.name;
            hasSound = holder.hasSound;
            url = holder.urlMedium;
            author = holder.author;
            gradeTime = holder.gradeTimes;
            price = holder.price;
            priceDisplay = holder.priceDisplay;

            isIndoor = holder.isIndoor;

            mode = holder.mode;
            difficulty = holder.puzzleDifficulty;
            recommend = holder.recommendLabel;

            // Difficulty shows only for puzzle guides with a positive value. All five icons are
            // first set gray, then the first N turn red, N being the difficulty capped at 5.
            // Example: difficulty 3 gives icons 1 to 3 red and 4 to 5 gray.
            if("puzzle".equals(mode)){
                if(holder.puzzleDifficulty > 0){

                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_gray));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_gray));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_gray));
                    difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_gray));
                    difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_gray));
                    if(holder.puzzleDifficulty >= 5){
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                    }else if(holder.puzzleDifficulty >= 4){
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                    }else if(holder.puzzleDifficulty >= 3){
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                    }else if(holder.puzzleDifficulty >= 2){
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                    }else if(holder.puzzleDifficulty >= 1){
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_difficulty_red));
                    }

                    difficultyFrame.setVisibility(View.VISIBLE);
                }else{
                    difficultyFrame.setVisibility(View.GONE);
                }
            }else{
                difficultyFrame.setVisibility(View.GONE);
            }

            // A puzzle guide with isIndoor 4 shows the anywhere icon and text. Every other guide
            // shows the location icon with the city name for the current locale: locale 0 uses
            // city, 3 uses cityJp, any other uses cityEng.
            if("puzzle".equals(mode) && isIndoor == 4){
                regionIcon.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_spot_anywhere));
                regionText.setText(R.string.anywhere_playing);
            }else{
                regionIcon.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_spot_location));
                int langSet = LocationUtils.getCurrentLocale();
                if(langSet == 0){
                    city = holder.city;
                }else if(langSet == 3){
                    city = holder.cityJp;
                }else{
                    city = holder.cityEng;
                }
                regionText.setText(city);
            }

            // A count that is not positive is shown as 0.
            if(gradeTime>0) {
                rateTimeText.setText(Integer.toString(gradeTime));
            }else{
                rateTimeText.setText("0");
            }

            // Picasso scales the medium image to 400 px wide, height 0 keeping the aspect ratio,
            // with a placeholder while loading and no fade; a null URL skips loading.
            if (url != null) {
                try {
                    Picasso.with(SearchActivity.this).load(url).resize(400, 0).placeholder(R.drawable.guidance_loading_icon_with_bg).noFade().into(imageView);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            nameTextView.setText(name);

            // The rating is counted in half stars, truncated, and each star spends two: two or
            // more left draws a full blue star, one a half-transparent blue star, none or fewer a
            // gray star. Example: 3.7 gives 7 halves, so stars 1 to 3 are full (7, 5, 3 left),
            // star 4 is half (1 left) and star 5 is gray.
            int halfStars = (int) (holder.stars/0.5);
            for(int i=0; i<5; i++){
                float palpha;
                if (halfStars >= 2)
                {
                    palpha = 1;
                }
                else if (halfStars > 0)
                {
                    palpha = 0.5f;
                }else{
                    palpha = 0.1f;
                }

                switch(i){
                    case 0:
                        // Alpha below 0.3 occurs only in the 0.1 case, which swaps to the gray
                        // icon at full opacity instead of a faint blue one.
                        if(palpha<0.3){
                            star1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_gray));
                            star1.setAlpha(1f);
                        }else{
                            star1.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
                            star1.setAlpha(palpha);
                        }
                        break;
                    case 1:
                        if(palpha<0.3){
                            star2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_gray));
                            star2.setAlpha(1f);
                        }else{
                            star2.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
                            star2.setAlpha(palpha);
                        }
                        break;
                    case 2:
                        if(palpha<0.3){
                            star3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_gray));
                            star3.setAlpha(1f);
                        }else{
                            star3.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
                            star3.setAlpha(palpha);
                        }
                        break;
                    case 3:
                        if(palpha<0.3){
                            star4.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_gray));
                            star4.setAlpha(1f);
                        }else{
                            star4.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
                            star4.setAlpha(palpha);
                        }
                        break;
                    case 4:
                        if(palpha<0.3){
                            star5.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_gray));
                            star5.setAlpha(1f);
                        }else{
                            star5.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_smallstar_blue));
                            star5.setAlpha(palpha);
                        }
                        break;
                }
                halfStars = halfStars - 2;
            }
            starLinear.setVisibility(View.VISIBLE);

            // Priced guides show the server's display text; free ones show no price.
            if(price>0) {
                priceText.setText(priceDisplay);
            }else{
                priceText.setText(null);
            }

            // A positive recommend label shows the badge; otherwise its bitmap is cleared and it
            // is hidden.
            if(recommend >0){
                recommendIcon.setImageBitmap(GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.icon_recommend_forphoto));
                recommendIcon.setVisibility(View.VISIBLE);
            }else{
                recommendIcon.setImageBitmap(null);
                recommendIcon.setVisibility(View.GONE);
            }
        }

        private void setItemLayout() {
            if(StaticVarRestore.gridItemImgWidth == -1){
                BitmapUtils.getGridItemSize(SearchActivity.this);
            }

            itemFrame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * The click listener is replaced on each bind so it carries the guide now shown in this
         * row.
         */
        public void bind(final ArGame holder, final OnItemClickListener listener) {
            itemFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(holder);
                }
            });
        }
    }

    /**
     * Receives the user whose row was tapped.
     */
    public interface OnUserClickListener {
        void onItemClick(UserObject holder);
    }

    /**
     * Asks for the next batch of user results to be loaded into the given adapter.
     */
    public interface OnUserBatchListener{
        void onItemBatch(RecyclerUserAdapter adapter);
    }

    /**
     * Same paging design as RecyclerGuideAdapter, but for users; stable item ids come from the
     * user id.
     */
    class RecyclerUserAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final String TAG = "RecyclerUserAdapter";
        private ArrayList<UserObject> mItemList;
        private final OnUserClickListener clickListener;
        private final OnUserBatchListener batchListener;
        boolean batchAvailable;

        public RecyclerUserAdapter(ArrayList<UserObject> itemList, OnUserClickListener clickListener, OnUserBatchListener batchListener) {
            if(itemList==null) {
                mItemList = new ArrayList<UserObject>();
            }else {
                mItemList = itemList;
            }
            this.clickListener = clickListener;
            this.batchListener = batchListener;
            batchAvailable = true;
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_search_user_item, parent, false);
            return new RecyclerUserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                     int position) {
            RecyclerUserViewHolder mHolder = (RecyclerUserViewHolder) holder;
            UserObject item = mItemList.get(position);
            mHolder.updateViews(item);
            mHolder.bind(item, clickListener);

            // The 12-row batch rule applies here too. Example: 24 users bound at position 23
            // request batch 2.
            if(batchAvailable && batchListener != null){
                if(position == mItemList.size()-1) {
                    if(mItemList.size() > 0 && mItemList.size() % 12 == 0) {
                        setBatchAvailable(false);
                        batchListener.onItemBatch(this);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return (mItemList==null)?0:mItemList.size();
        }

        @Override
        public long getItemId(int position) {
            return (mItemList==null)?-1L:mItemList.get(position).getUserId();
        }

        public void batchUpdate(){
            if(batchListener != null){
                batchListener.onItemBatch(this);
            }
        }

        /**
         * Replaces the rows with a copy of the list and reopens batching.
         */
        public void setData(List<UserObject> list) {
            if(mItemList!=null) {
                mItemList = new ArrayList<>(list);
            }else{
                mItemList = new ArrayList<>();
            }
            notifyDataSetChanged();
            setBatchAvailable(true);
        }

        /**
         * Appends a batch in place and reopens batching.
         */
        public void updateData(List<UserObject> list) {
            if(mItemList!=null){
                mItemList.addAll(list);
            }else{
                mItemList = new ArrayList<>();
            }
            notifyDataSetChanged();
            setBatchAvailable(true);
        }

        public void setBatchAvailable(boolean batchAvailable) {
            this.batchAvailable = batchAvailable;
        }
    }

    /**
     * Row view for one user: avatar loaded with Picasso, nickname and intro text.
     */
    class RecyclerUserViewHolder extends RecyclerView.ViewHolder {

        UserObject mUser;
        final String TAG = "RecyclerUserViewHolder";
        CircleImageView userImageView;
        TextView nameTextView, infoTextView;
        RelativeLayout itemFrame;

        public RecyclerUserViewHolder(View v) {
            super(v);
            itemFrame = (RelativeLayout) v.findViewById(R.id.gridBase);
            userImageView = v.findViewById(R.id.grid_image);
            nameTextView = v.findViewById(R.id.grid_name);
            infoTextView = v.findViewById(R.id.grid_info);
        }

        public void updateViews(UserObject holder) {
            mUser = holder;

            Picasso.with(SearchActivity.this).load(mUser.getUserImage()).into(userImageView);
            nameTextView.setText(mUser.getUserName());
            infoTextView.setText(mUser.getUserIntro());
        }

        private void setItemLayout() {
            if(StaticVarRestore.gridItemImgWidth == -1){
                BitmapUtils.getGridItemSize(SearchActivity.this);
            }

            itemFrame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        /**
         * Replaces the click listener on each bind so it carries the user now shown.
         */
        public void bind(final UserObject holder, final OnUserClickListener listener) {
            itemFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(holder);
                }
            });
        }
    }

    /**
     * Search result callback. requestId names the request; games holds guide or game rows and
     * users holds user rows. Both are null on any failure; on success the list that does not match
     * the list type is empty.
     */
    public interface SearchListener{
        void onSearchResult(int requestId, ArrayList<ArGame> games, ArrayList<UserObject> users);
    }

    /**
     * Runs one search request. It hides the keyboard, clears focus and takes a new request id on
     * the calling thread, so a caller can read searchId right afterwards to learn that id. The
     * request is built on a new thread and the JSON is parsed on another; results reach
     * searchListener from that parse thread and failures from the Volley error callback, so the
     * listeners post to the UI thread themselves.
     */
    private void submitSearch(final String searchText, final String listType, final int batch, final SearchListener searchListener){

        hideSoftKeyboard();
        searchEdit.clearFocus();

        searchId++;
        final int requestId = searchId;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long tempUserId = StaticVarRestore.tempUserId;
                if(tempUserId==-1){
                    CallDBSQLMethod.getUserTokenData(SearchActivity.this);
                }

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                long userId = -1L;
                if(StaticVarRestore.userO!=null){userId = StaticVarRestore.userO.getUserId();}
                // The endpoint is carried as the first pair and taken out again before encoding,
                // so it is not among the encoded parameters.
                params.add(new BasicNameValuePair("url", "https://app-host.example/api/list/search"));
                params.add(new BasicNameValuePair("search_text", searchText));
                params.add(new BasicNameValuePair("list_type", listType));
                // user_id is -1 when nobody is logged in.
                params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                params.add(new BasicNameValuePair("batch", String.valueOf(batch)));
                // source records how the query was entered: direct, hotword or hashtag.
                params.add(new BasicNameValuePair("source", source));
                params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));

                final String url = params.get(0).getValue();
                params.remove(0);

                // Same language fallback as getKeywordList: an unset -1 is replaced by a value
                // derived from the locale setting and read again.
                SharedPreferences setting = getSharedPreferences("setting", 0);
                int languageFilter = setting.getInt("language", -1);
                if(languageFilter == -1){
                    LocationUtils.setLanguageFilter(SearchActivity.this, LocationUtils.getLocaleSetting());
                    languageFilter = setting.getInt("language", -1);
                }

                params.add(new BasicNameValuePair("language", Integer.toString(languageFilter)));
                // order_filter comes from getListFilter, which defaults to 2.
                int listFilter = getListFilter(SearchActivity.this);
                params.add(new BasicNameValuePair("order_filter", Integer.toString(listFilter)));
                params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));

                String requestURL = ApiConnection.addGetDataToUrl(url, params);
                JsonObjectRequest request = new JsonObjectRequest(
                        requestURL,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // List type user turns each row into a user; any other
                                        // type, guide or game, turns it into a guide row.
                                        boolean isUser = "user".equals(listType);
                                        ArrayList<ArGame> games = new ArrayList<ArGame>();
                                        ArrayList<UserObject> users = new ArrayList<UserObject>();

                                        try {
                                            if(response.getString("RtnCode").equals("S")) {
                                                JSONArray jsonArray = response.getJSONArray("RtnData");

                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject data = jsonArray.getJSONObject(i);
                                                    if (!isUser) {
                                                        String url = data.getString("guide_image");
                                                        int gameId = data.getInt("guide_id");
                                                        String gameName = data.getString("guide_name");
                                                        Bitmap image = GetRecyclableBitmap.img_catch(SearchActivity.this, R.drawable.loading_icon);
                                                        int gradeTimes = data.getInt("guide_type");
                                                        int gradePeople = data.getInt("guide_rank_count");
                                                        double grade = data.getDouble("guide_rank");
                                                        String time = data.getString("guide_update_time");
                                                        String city = data.getString("city_name");
                                                        String cityEng = data.getString("city_name_eng");
                                                        String cityJp = data.getString("city_name_jp");
                                                        String urlSmall = data.getString("guide_small_image");
                                                        String urlMedium = data.getString("guide_medium_image");
                                                        long userId = data.getLong("user_id");
                                                        long price = data.getLong("guide_price");
                                                        int isIndoor = data.getInt("guide_indoor_or_outdoor");
                                                        String mode = data.getString("guide_mode");
                                                        double gpsLat = data.getDouble("guide_index_gps_lat");
                                                        double gpsLong = data.getDouble("guide_index_gps_long");
                                                        // Search rows carry fewer fields than the guide info
                                                        // response; the constructor gets -1, null or false
                                                        // for the rest, while puzzle difficulty, recommend
                                                        // label and price text, which the rows display, are
                                                        // read here.
                                                        int puzzleDifficulty = data.getInt("guide_puzzle_difficulty");
                                                        int recommendLabel = data.getInt("guide_recommend_label");
                                                        String priceDisplay = data.getString("guide_price_text");

                                                        ArGame game = new ArGame(
                                                                gameId,
                                                                image,
                                                                gameName,
                                                                null,
                                                                url,
                                                                grade,
                                                                gradeTimes,
                                                                gradePeople,
                                                                null,
                                                                null,
                                                                time,
                                                                city,
                                                                cityEng,
                                                                cityJp,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                urlSmall,
                                                                urlMedium,
                                                                -1,
                                                                price,
                                                                false,
                                                                new UserObject(userId, null, null, -1,-1,-1),
                                                                null,
                                                                isIndoor,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                mode,
                                                                gpsLat,
                                                                gpsLong,
                                                                null,
                                                                null,
                                                                null,
                                                                puzzleDifficulty);

                                                        game.setRecommendLabel(recommendLabel);
                                                        game.setPriceDisplay(priceDisplay);

                                                        games.add(game);
                                                    }else {
                                                        String userName = data.getString("user_nickname");
                                                        int userId = data.getInt("user_id");
                                                        String userImg = data.getString("user_image");
                                                        String userIntro = data.getString("user_intro");

                                                        // Builds a user from nickname, id and image, with -1
                                                        // for the fields this response lacks; the intro is
                                                        // set separately.
                                                        UserObject user = new UserObject(userId, -1, userName, userImg , -1,-1,-1,-1);
                                                        user.setUserIntro(userIntro);

                                                        users.add(user);
                                                    }
                                                }
                                            }else {
                                                // A non-S code sets both lists to null, which the
                                                // page listeners show as the network message, unlike
                                                // an empty success list, which shows the no-result
                                                // text.
                                                games = null;
                                                users = null;
                                            }
                                        } catch (Exception e) {
                                            Log.e("SEARCH",e.toString());
                                            games = null;
                                            users = null;
                                        }
                                        // The listener gets the id captured before the thread
                                        // started, not the current searchId.
                                        if (searchListener != null) {
                                            searchListener.onSearchResult(requestId, games, users);
                                        }
                                    }
                                }).start();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (searchListener != null) {
                                    // Volley failures report null lists with the same request id.
                                    searchListener.onSearchResult(requestId, null, null);
                                }
                            }
                        }
                )
                        ;

                MySingleton.getInstance(SearchActivity.this).addToRequestQueue(request);
            }
        });
        thread.start();
    }

    /**
     * Reads the result order setting from the setting preferences; returns 2 when it was never
     * set.
     */
    public int getListFilter(Context con) {
        return con.getSharedPreferences("setting", 0).getInt("order_filter", 2);
    }

    /**
     * Maps a tab index to the list_type sent to the server; indexes outside 0 to 2 give an empty
     * string.
     */
    private String getTabIndexType(int tabIndex){
        switch (tabIndex){
            case 0:
                return "guide";
            case 1:
                return "game";
            case 2:
                return "user";
        }
        return "";
    }

}
