/*
 * Shows a two-column grid of guides loaded from a server and filtered by four choices: type,
 * region or city, language and sort order. On create it builds the views, then downloads the
 * filter options on a background thread. Once they are parsed, each filter is set to its first
 * entry, any filters passed in the launching intent are applied, and the first search runs. Every
 * search increments the shared searchId, so only the newest response updates the grid; paging
 * reuses the saved currentQuery. A region whose value contains "near" needs location permission
 * and a GPS fix before it can search. The toolbar QR scanner can open a guide, a user profile or
 * an AR view, depending on the scanned data.
 */
package com.lorrelin.v2.guide;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetMyDownloadList;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.gps.MyLocation;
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
import com.lorrelin.v2.guide.category.GuideType;
import com.lorrelin.v2.guide.category.LanguageType;
import com.lorrelin.v2.guide.category.OrderType;
import com.lorrelin.v2.guide.category.RegionType;
import com.lorrelin.v2.guide.category.Type;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeListActivity extends ImmersiveActivity {
    final String TAG = "HomeListActivity";
    //PERMISSION LISTENER
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    //VIEWS
    Dialog permissionDialog;
    Toolbar mToolbar;
    TextView toolbarTitle;
    ScrollView filterScroll;
    View filterOption1;
    TextView filterOption1Text;
    View filterOption2;
    TextView filterOption2Text;
    View filterOption3;
    TextView filterOption3Text;
    View filterOption4;
    TextView filterOption4Text;
    View dataWarning;
    View dataProgress;
    View dataRetry;
    EditText searchEdit;
    View titleSearch;
    View titleSearchClick;
    ImageView titleQRScanner;
    RecyclerView recyclerView;
    RecyclerGuideAdapter mAdapter;
    TextView recyclerNoData;
    SwipeRefreshLayout swipeRefreshLayout;
    //THREAD
    Thread getGuideInfo;
    Thread getFilterData;
    //FILTER
    int selectedListType = -1;
    ArrayList<Type> currentSelectedType;
    /**
     * Value sent as the list_type query parameter. It is written only by updateTypeFilter, so it
     * stays null until filter data has loaded.
     */
    String typeValue = null;
    ArrayList<Type> typeList;
    ArrayList<Type> selectedTypeList;
    AlertDialog typeDialog;
    /**
     * Index into regionList of the chosen region. selectedCity is an index into that region's own
     * cities, counted in cityList order, and -1 means the whole region is chosen rather than one
     * city.
     */
    int selectedRegion = -1;
    int selectedCity = -1;
    ArrayList<Type> currentSelectedRegion;
    /**
     * Value sent as the region parameter. It holds either the region's value or, when a city is
     * chosen, the city's value. doFilterSearch checks it for "near" to decide whether a GPS fix is
     * needed first.
     */
    String regionValue = null;
    /**
     * regionList holds top-level regions and cityList holds every city of every region in one flat
     * list. A city's parent value links it back to its region, and the per-region city index is
     * rebuilt from this list each time it is needed.
     */
    ArrayList<Type> regionList;
    ArrayList<Type> cityList;
    ArrayList<Type> selectedRegionList;
    AlertDialog regionDialog;
    int selectedLanguage = -1;
    ArrayList<Type> currentSelectedLanguage;
    String languageValue = null;
    ArrayList<Type> languageList;
    ArrayList<Type> selectedLanguageList;
    AlertDialog languageDialog;
    int selectedOrderFilter = -1;
    ArrayList<Type> currentSelectedOrder;
    String orderFilterValue = null;
    ArrayList<Type> orderList;
    ArrayList<Type> selectedOrderList;
    AlertDialog orderFilterDialog;
    /**
     * Incremented by each submitSearch call, whether it is a filter search or a paging request.
     * Responses carry the id they were started with and are dropped unless it still equals this
     * field, so only the most recent request updates the grid.
     */
    int searchId = 0;
    /**
     * Filter parameters of the last doFilterSearch, without gps or batch information beyond what
     * was added there. Paging requests reuse it so later batches match the filters shown on
     * screen.
     */
    ArrayList<NameValuePair> currentQuery;
    //LOAD PASS VAR
    String loadType;
    String loadOrder;
    String loadLanguage;
    String loadRegion;
    /**
     * Latitude and longitude of the last fix as strings; null means no fix. Both are cleared when
     * a non-"near" region or city is chosen and on swipe refresh, so a "near" search then asks for
     * a fresh location.
     */
    String loadGpsLat;
    String loadGpsLong;
    /**
     * Spot key taken from a scanned QR bundle. The next getGameInfoViews call forwards it to the
     * guide screen once and then resets it to -1.
     */
    int directSpotKeyId = -1;
    //RESULT CODE
    final int RTN_CONNECT_ERROR = 0;
    final int RTN_DATA_ERROR = 1;
    final int RTN_SUCCESS = 2;
    final int RTN_DATA_PRIVATE = 3; //非公開導覽

    /**
     * initialViews must run before initialFilterData, because the filter download immediately
     * toggles dataProgress and dataWarning, which are looked up in initialViews.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_list);
        initialViews();
        initialFilterData();
    }

    /**
     * Finishes with no exit animation before the default up handling runs.
     */
    public boolean onSupportNavigateUp() {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    /**
     * The default back handling is not called; the activity is finished directly so that the
     * zero-duration transition is applied.
     */
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Request code 0 is the camera request from the QR button and 2 is the location request from
     * the "near" region option. Each caller stores its listener in permissionListenerHashMap under
     * the same code, so a full grant runs that listener. Any other code leaves refuseMessage null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String refuseMessage;
        switch (requestCode) {
            case 0:
                //QR Scanner - 相機
                refuseMessage = getString(R.string.permission_request_camera_qr);
                break;
            case 2:
                //位置資訊
                refuseMessage = getString(R.string.permission_request_location);
                break;
            default:
                refuseMessage = null;
                break;
        }

        // Although its method is named onPermissionGranted, this listener handles refusal. It
        // shows a dialog with the code-specific message and a button that opens this app's system
        // settings page so the user can grant the permission there.
        PermissionUtils.PermissionListener defaultPermissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {

                // Dismissing the previous dialog first keeps repeated refusals from stacking
                // several dialogs.
                if(permissionDialog != null)
                    permissionDialog.dismiss();

                permissionDialog = SystemDialog.getDefaultDialogForm1(HomeListActivity.this, getString(R.string.helpful_tips), refuseMessage,
                        getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent intent = new Intent();
                                // The settings screen is addressed by a "package:" URI built from
                                // this app's package name.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }, getString(R.string.cancel), null);

                if(permissionDialog != null)
                    permissionDialog.show();
            }
        };

        // An empty result array is treated the same as a denial and shows the settings dialog.
        if(grantResults.length > 0)
        {
            //確認是否所有權限都取得
            boolean granted = true;
            for (int grantResult : grantResults) {
                //如果有任何權限沒允許，視為沒通過
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }

            // The request passes only if no entry was denied. For example, results {GRANTED,
            // DENIED} take the refusal path.
            if(granted)
            {
                if(permissionListenerHashMap == null)
                    return;
                // Runs the listener saved before the request: for code 0 it starts the QR scan,
                // and for code 2 it sets the "near" region and fetches the location.
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            }
            else
                defaultPermissionListener.onPermissionGranted();
        }
        else
            defaultPermissionListener.onPermissionGranted();
    }

    /**
     * Applies optional "type", "order_filter", "language" and "region" intent extras by matching
     * them against the downloaded option values. It is called after every filter has been set to
     * index 0, so a matched extra overrides that default and an unmatched one leaves the first
     * entry selected.
     */
    private void loadPassingFilter()
    {
        if(getIntent() != null)
        {
            if(getIntent().hasExtra("type"))
                loadType = getIntent().getStringExtra("type");
            if(getIntent().hasExtra("order_filter"))
                loadOrder = getIntent().getStringExtra("order_filter");
            if(getIntent().hasExtra("language"))
                loadLanguage = getIntent().getStringExtra("language");
            if(getIntent().hasExtra("region"))
                loadRegion = getIntent().getStringExtra("region");
            //Type filter
            if(loadType != null && typeList != null) {
                // Extras are matched by exact value; the first equal entry wins and the loop
                // stops.
                for(Type loopType : typeList)
                {
                    if(loopType.getValue().equals(loadType))
                    {
                        updateTypeFilter(typeList.indexOf(loopType));
                        break;
                    }
                }
            }
            //Order filter
            if(loadOrder != null && orderList != null) {
                for(Type loopOrder : orderList)
                {
                    if(loopOrder.getValue().equals(loadOrder))
                    {
                        updateOrderFilter(orderList.indexOf(loopOrder));
                        break;
                    }
                }
            }
            //Language filter
            if(loadLanguage != null && languageList != null) {
                for(Type loopLanguage : languageList)
                {
                    if(loopLanguage.getValue().equals(loadLanguage))
                    {
                        updateLanguageFilter(languageList.indexOf(loopLanguage));
                        break;
                    }
                }
            }
            //Region filter
            if(loadRegion != null && regionList != null) {
                // The region extra may name either a top-level region or a city, so regions are
                // checked first and the city list is searched only if no region matched.
                boolean handled = false;
                for(Type loopRegion : regionList)
                {
                    if(loopRegion.getValue().equals(loadRegion))
                    {
                        handled = true;
                        updateRegionFilter(regionList.indexOf(loopRegion), -1);
                        break;
                    }
                }
                if(!handled)
                {
                    // For a city match, both the parent region's index and the city's position
                    // among that region's cities are needed, because updateRegionFilter takes the
                    // pair rather than the city value.
                    for(Type loopRegion : cityList)
                    {
                        if(loopRegion.getValue().equals(loadRegion))
                        {
                            int regionIndex = -1;
                            // The parent region is found by comparing each region's value with the
                            // city's parent value.
                            for(Type innerLoopRegion : regionList)
                            {
                                if(innerLoopRegion.getValue().equals(loopRegion.getParentValue()))
                                {
                                    regionIndex = regionList.indexOf(innerLoopRegion);
                                    break;
                                }
                            }
                            //城市在所屬地區內的索引
                            int cityIndex = 0;
                            for(Type innerLoopCity : cityList)
                            {
                                // The match is found by object identity, so the count stops
                                // exactly at the matched city.
                                if(innerLoopCity == loopRegion)
                                    break;
                                if(innerLoopCity.getParentValue().equals(loopRegion.getParentValue()))
                                    cityIndex++;
                            }
                            updateRegionFilter(regionIndex, cityIndex);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the toolbar search entry and QR button, the two-column guide grid with its paging
     * callback, and the swipe refresh. The filter views are looked up later, only after filter
     * data has loaded.
     */
    private void initialViews()
    {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // Applies the toolbar theme to the toolbar's own context, and the built-in title is
        // cleared so only toolbarTitle shows text.
        mToolbar.getContext().setTheme(com.lorrelin.R.style.ToolbarTheme);
        mToolbar.setTitle(""); // 取消內建Title
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarTitle = findViewById(R.id.toolbar_title);

        titleSearch = findViewById(R.id.titleSearch);
        titleSearch.setVisibility(View.VISIBLE);
        searchEdit = findViewById(R.id.searchEdit);
        searchEdit.setHint(R.string.search);
        titleSearchClick = findViewById(R.id.titleSearchClick);
        // The search box here is not typed into; tapping it opens SearchActivity with no
        // transition animation.
        titleSearchClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeListActivity.this, SearchActivity.class));
                overridePendingTransition(0, 0);
            }
        });
        // Dims the search bar to half opacity while it is pressed and restores it on release or on
        // any other action except move. Returning false lets the click listener still receive the
        // tap.
        titleSearchClick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        titleSearch.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        titleSearch.setAlpha(1.0f);
                        break;
                    default:
                        titleSearch.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        titleQRScanner = findViewById(R.id.rtBtn);
        titleQRScanner.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_qrscanner_black));
        titleQRScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //須權限同意
                PermissionUtils.PermissionListener qrListener = new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        IntentIntegrator integrator = new IntentIntegrator(HomeListActivity.this);
                        integrator.setCaptureActivity(CaptureActivity.class);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                        integrator.setOrientationLocked(true);
                        integrator.setBeepEnabled(false); // 取消聲音
                        // The "type" extra of "guide" goes to CaptureActivity. The scan result
                        // comes back through onActivityResult.
                        integrator.addExtra("type", "guide");
                        integrator.initiateScan();
                    }
                };

                if(permissionListenerHashMap == null)
                    permissionListenerHashMap = new HashMap<>();
                permissionListenerHashMap.put(0, qrListener);
                PermissionUtils.requestPermission(HomeListActivity.this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_qr), 0, qrListener);
            }
        });
        titleQRScanner.setVisibility(View.VISIBLE);

        //Recycler view
        recyclerView = findViewById(R.id.recyclerView);
        // The grid has two columns. The 12 dp spacing is converted to pixels and used for both
        // spacing arguments of the item decoration.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        final int spacingInPixels = (int) BitmapUtils.convertDpToPixel(this, 12);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingInPixels, spacingInPixels, false));
        // The adapter starts empty and is filled by doFilterSearch. Tapping an item opens
        // GuideInfoActivity with that guide's id; null items are ignored.
        mAdapter = new RecyclerGuideAdapter(new ArrayList<>(), HomeListActivity.this, new RecyclerGuideAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArGame gameObject) {
                if(gameObject != null)
                {
                    Intent intent = new Intent(HomeListActivity.this, GuideInfoActivity.class);
                    intent.putExtra("id", gameObject.id);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        }, new RecyclerGuideAdapter.OnItemBatchListener() {
            // Called by the adapter when it wants more items. The batch index is the current item
            // count divided by 12, so 24 items request batch 2 and 30 items also request batch 2.
            // Because submitSearch increments searchId, this request also makes any outstanding
            // filter search stale.
            @Override
            public void onItemBatch(final RecyclerGuideAdapter recyclerAdapter) {
                swipeRefreshLayout.setRefreshing(true);
                int loadBatch = (recyclerAdapter.getItemCount() / 12);
                submitSearch(currentQuery, loadBatch, new SearchListener() {
                    @Override
                    public void onSearchResult(int currentSearchId, String searchResult, final ArrayList<ArGame> gameObjects) {
                        if (!isFinishing()) {
                            // Ignores a page whose id is no longer the latest, for example when a
                            // new filter search started meanwhile.
                            boolean needHandle = currentSearchId == searchId;
                            if (needHandle) {
                                if (recyclerView != null) {
                                    // The search callback arrives on a worker thread, so the
                                    // adapter update is posted to the view's main thread.
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                            if(recyclerAdapter != null) {
                                                // A null or empty page turns off further batch
                                                // requests; otherwise the new items are handed to
                                                // updateData.
                                                if(gameObjects != null && gameObjects.size() > 0)
                                                    recyclerAdapter.updateData(gameObjects);
                                                else
                                                    recyclerAdapter.setBatchAvailable(false);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }, 0);
        recyclerView.setAdapter(mAdapter);
        recyclerNoData = findViewById(R.id.recyclerNoDataMsg);
        //SwipeRefresh
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Hides the grid, drops any stored GPS fix and searches again, so a "near" region asks for
        // a fresh location on every refresh.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(recyclerView != null)
                    recyclerView.setVisibility(View.GONE);
                loadGpsLat = null;
                loadGpsLong = null;
                doFilterSearch();
            }
        });

        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
    }

    //FILTER PART
    private void initialFilterData()
    {
        // Shows the spinner and downloads the filter options. The listener runs on a worker
        // thread, so parsing happens there and all view changes go through runOnUiThread. On
        // success the filter rows get their click handlers, defaults, intent extras and the first
        // search; on failure a retry button restarts this method.
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);
        getFilterData(new FilterDataListener() {
            @Override
            public void onFilterDownload(String connectResult) {
                try {
                    // The error listener passes null, and parsing that throws. The catch then
                    // shows the retry button. A non-S code also throws and shows the retry button.
                    JSONObject jsonObject = new JSONObject(connectResult);
                    if (jsonObject.getString("RtnCode").equals("S")) {
                        JSONObject jsonDatas = jsonObject.getJSONObject("RtnData");

                        // Each option object must have "value" and "name"; a missing key throws
                        // and leads to the retry screen.
                        ArrayList<Type> typeArray = new ArrayList<>();
                        JSONArray typeArr = jsonDatas.getJSONArray("list_type");
                        for(int i = 0; i < typeArr.length(); i++)
                        {
                            JSONObject obj = typeArr.getJSONObject(i);
                            String value = obj.getString("value");
                            String name = obj.getString("name");
                            typeArray.add(new GuideType(-1, value, name, -1, value, name, false, false));
                        }
                        // Each list is replaced with a new one on every successful download, so a
                        // retry never mixes old and new options.
                        typeList = new ArrayList<>();
                        for (Type loopObj : typeArray) {
                            typeList.add(loopObj);
                        }

                        ArrayList<Type> regionArray = new ArrayList<>();
                        JSONArray regionArr = jsonDatas.getJSONArray("region");
                        for(int i = 0; i < regionArr.length(); i++)
                        {
                            JSONObject obj = regionArr.getJSONObject(i);
                            String value = obj.getString("value");
                            String name = obj.getString("name");
                            // Regions and cities are collected in one flat list, each region
                            // followed by its cities. A region passes its own value and name in
                            // the same constructor positions where a city passes its region's
                            // value and name. That is how cities are later tied to their region by
                            // parent value.
                            regionArray.add(new RegionType(-1, value, name, -1, value, name, false, true));
                            JSONArray cityArr = obj.getJSONArray("cities");
                            for(int j = 0; j < cityArr.length(); j++)
                            {
                                JSONObject cityObj = cityArr.getJSONObject(j);
                                String cityValue = cityObj.getString("value");
                                String cityName = cityObj.getString("name");
                                regionArray.add(new RegionType(-1, cityValue, cityName, -1, value, name, false, false));
                            }
                        }
                        // The flat list is split with isParent(): regions go into regionList and
                        // cities into cityList. Both keep response order, which the city index
                        // counting relies on.
                        regionList = new ArrayList<>();
                        cityList = new ArrayList<>();
                        for (Type loopObj : regionArray) {
                            if(loopObj.isParent())
                                regionList.add(loopObj);
                            else
                                cityList.add(loopObj);
                        }

                        ArrayList<Type> orderArray = new ArrayList<>();
                        JSONArray orderArr = jsonDatas.getJSONArray("order_filter");
                        for(int i = 0; i < orderArr.length(); i++)
                        {
                            JSONObject obj = orderArr.getJSONObject(i);
                            String value = obj.getString("value");
                            String name = obj.getString("name");
                            orderArray.add(new OrderType(-1, value, name, -1, value, name, false, false));
                        }
                        orderList = new ArrayList<>();
                        for (Type loopObj : orderArray) {
                            orderList.add(loopObj);
                        }

                        ArrayList<Type> languageArray = new ArrayList<>();
                        JSONArray languageArr = jsonDatas.getJSONArray("language");
                        for(int i = 0; i < languageArr.length(); i++)
                        {
                            JSONObject obj = languageArr.getJSONObject(i);
                            String value = obj.getString("value");
                            String name = obj.getString("name");
                            languageArray.add(new LanguageType(-1, value, name, -1, value, name, false, false));
                        }
                        languageList = new ArrayList<>();
                        for (Type loopObj : languageArray) {
                            languageList.add(loopObj);
                        }
                    }
                    else
                        throw new Exception("RtnCode");

                    // Views may only be touched on the main thread, and the parse above runs on a
                    // worker thread started from the network listener.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataProgress.setVisibility(View.GONE);
                            // The filter rows are looked up only here. update*Filter methods write
                            // to these text views, so they must not run before this point.
                            filterScroll = findViewById(R.id.filterScroll);
                            filterOption1 = findViewById(R.id.filterOption1);
                            filterOption1Text = findViewById(R.id.filterOption1Text);
                            filterOption2 = findViewById(R.id.filterOption2);
                            filterOption2Text = findViewById(R.id.filterOption2Text);
                            filterOption3 = findViewById(R.id.filterOption3);
                            filterOption3Text = findViewById(R.id.filterOption3Text);
                            filterOption4 = findViewById(R.id.filterOption4);
                            filterOption4Text = findViewById(R.id.filterOption4Text);

                            filterOption1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initialTypeFilter();
                                }
                            });

                            filterOption2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initialRegionFilter();
                                }
                            });

                            filterOption3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initialLanguageFilter();
                                }
                            });

                            filterOption4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initialOrderFilter();
                                }
                            });

                            //更新type value及text
                            updateTypeFilter(0);
                            //更新Region value及text
                            updateRegionFilter(0, -1);
                            //更新Language value及text
                            updateLanguageFilter(0);
                            //更新Order value及text
                            updateOrderFilter(0);
                            //載入Http Pass param
                            loadPassingFilter();
                            //搜尋結果顯示
                            doFilterSearch();
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any failure, including a null response from a network error or a missing
                    // JSON key, ends here and shows the warning with a retry button.
                    Log.e("Filter data", e.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataProgress.setVisibility(View.GONE);
                            dataWarning.setVisibility(View.VISIBLE);
                            dataRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initialFilterData();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void getFilterData(final FilterDataListener filterDataListener)
    {
        // The language setting is read from the "setting" preferences. When it is unset (-1),
        // LocationUtils stores one derived from the device locale and it is read again, so the
        // request normally carries that stored value.
        getFilterData = new Thread(new Runnable() {
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<>();
                SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
                int language = pref.getInt("language", -1);
                if(language == -1) {
                    LocationUtils.setLanguageFilter(HomeListActivity.this, LocationUtils.getLocaleSetting());
                    language = pref.getInt("language", -1);
                }
                params.add(new BasicNameValuePair("language", Integer.toString(language)));

                String url = "https://app-host.example/api/guide/list/filter";
                // The language number is appended as a GET parameter to the filter endpoint.
                url = ApiConnection.addGetDataToUrl(url, params);

                StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(final String response)
                            {
                                // The success callback is handed to a new thread so that JSON
                                // parsing in initialFilterData runs off the main thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        filterDataListener.onFilterDownload(response);
                                    }
                                }).start();
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // A network error passes null. initialFilterData treats that as a
                                // failure and shows the retry button.
                                filterDataListener.onFilterDownload(null);
                            }
                        }
                );
                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(HomeListActivity.this).addToRequestQueue(postRequest);
            }
        });
        getFilterData.start();
    }

    //TYPE
    private void initialTypeFilter()
    {
        // Opens a single-choice dialog of type names with the current choice checked. Picking an
        // entry updates the filter, searches again and closes the dialog. The positive button only
        // closes it.
        if(typeList == null)
            return;
        String[] optionArr = new String[typeList.size()];
        for(int i = 0; i < typeList.size(); i++)
            optionArr[i] =  typeList.get(i).getName();

        // The dialog is built with a Holo light, no-action-bar theme wrapper.
        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        builder.setTitle(R.string.guide_list_category)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setSingleChoiceItems(optionArr, selectedListType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateTypeFilter(id);
                        doFilterSearch();
                        dialog.cancel();
                    }
                });
        // 建立Alert Dialog
        typeDialog = builder.create();
        // 顯示Alert Dialog
        typeDialog.show();
    }

    /**
     * Stores the index for the dialog's checked item and the value for the query, and shows the
     * name on the first filter row. The id must be a valid index into typeList.
     */
    private void updateTypeFilter(int id)
    {
        Type updateObj = typeList.get(id);
        selectedListType = id;
        typeValue = updateObj.getValue();
        filterOption1Text.setText(updateObj.getName());
    }

    //REGION
    private void initialRegionFilter()
    {
        // Region choice takes up to two steps. Picking a region with cities opens a second dialog
        // of those cities. Picking one without cities either starts the location flow, when its
        // value contains "near", or applies the region and searches.
        if(regionList == null && cityList != null)
            return;
        String[] optionArr = new String[regionList.size()];
        for(int i = 0; i < regionList.size(); i++)
            optionArr[i] =  regionList.get(i).getName();

        final AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        builder.setTitle(R.string.guide_list_region)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setSingleChoiceItems(optionArr, selectedRegion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int rId) {
                        dialog.cancel();

                        // Cities are collected by comparing their parent value with the picked
                        // region's parent value, keeping cityList order.
                        String rValue = regionList.get(rId).getParentValue();
                        ArrayList<Type> cityArray = new ArrayList<>();
                        for(Type loopType : cityList)
                        {
                            if(loopType.getParentValue().equals(rValue))
                                cityArray.add(loopType);
                        }
                        if(cityArray.size() == 0)
                        {
                            // A value containing "near" marks the nearby option, which needs a GPS
                            // fix before the search can run.
                            if(rValue.contains("near")) //定位資訊
                            {
                                PermissionUtils.PermissionListener gpsListener = new PermissionUtils.PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // The region is set before the location is fetched.
                                        // getLocationData then calls doFilterSearch once a fix
                                        // arrives.
                                        updateRegionFilter(rId, -1);

                                        getLocationData();
                                    }
                                };

                                // If fine location is already granted, the listener runs at once
                                // without a permission request.
                                if(PermissionUtils.isPermissionGranted(HomeListActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}))
                                    gpsListener.onPermissionGranted();
                                else
                                {
                                    if(permissionListenerHashMap == null)
                                        permissionListenerHashMap = new HashMap<>();
                                    // Key 2 matches the location case in
                                    // onRequestPermissionsResult, which runs this listener after a
                                    // grant.
                                    permissionListenerHashMap.put(2, gpsListener);
                                    PermissionUtils.requestPermission(HomeListActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, getString(R.string.permission_request_location), 2, gpsListener);
                                }
                            }
                            else
                            {
                                updateRegionFilter(rId, -1);
                                // A plain region must not carry coordinates from an earlier "near"
                                // search, so both are cleared before searching.
                                loadGpsLat = null;
                                loadGpsLong = null;

                                doFilterSearch();
                            }
                        }
                        else
                        {
                            String[] cityArr = new String[cityArray.size()];
                            for(int i = 0; i < cityArray.size(); i++)
                                cityArr[i] = cityArray.get(i).getName();
                            int updateCity;
                            // The previous city is pre-checked only when the same region is picked
                            // again; otherwise the city dialog opens with nothing checked.
                            if(rId == selectedRegion)
                                updateCity = selectedCity;
                            else
                                updateCity = -1;
                            AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(HomeListActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
                            builder.setTitle(R.string.guide_list_region)
                                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setSingleChoiceItems(cityArr, updateCity, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int cId) {
                                            // cId is a position in this region's city list, in the
                                            // same order that updateRegionFilter rebuilds, so the
                                            // pair (rId, cId) selects the same city.
                                            updateRegionFilter(rId, cId);
                                            loadGpsLat = null;
                                            loadGpsLong = null;
                                            doFilterSearch();
                                            dialog.cancel();
                                        }
                                    });
                            // 建立Alert Dialog
                            regionDialog = builder.create();
                            // 顯示Alert Dialog
                            regionDialog.show();
                        }
                    }
                });
        // 建立Alert Dialog
        regionDialog = builder.create();
        // 顯示Alert Dialog
        regionDialog.show();
    }

    /**
     * With cityId -1 the region itself is the filter. Otherwise the region's cities are collected
     * again from cityList by matching parent value with the region's value, and the city at cityId
     * supplies the value and label. For example, region A with cities [A1, A2] and cityId 1 sends
     * A2's value and shows A2's name.
     */
    private void updateRegionFilter(int id, int cityId)
    {
        Type updateObj = regionList.get(id);
        selectedRegion = id;
        selectedCity = cityId;
        if(cityId > -1)
        {
            ArrayList<Type> cityArray = new ArrayList<>();
            for(Type loopType : cityList)
            {
                if(loopType.getParentValue().equals(updateObj.getValue()))
                    cityArray.add(loopType);
            }
            Type updateCityObj = cityArray.get(cityId);
            regionValue = updateCityObj.getValue();
            filterOption2Text.setText(updateCityObj.getName());
        }
        else
        {
            regionValue = updateObj.getValue();
            filterOption2Text.setText(updateObj.getName());
        }
    }

    //LANGUAGE
    private void initialLanguageFilter()
    {
        // Same single-choice pattern as the type dialog, over languageList. Picking an entry
        // immediately searches again.
        if(languageList == null)
            return;
        String[] optionArr = new String[languageList.size()];
        for(int i = 0; i < languageList.size(); i++)
            optionArr[i] =  languageList.get(i).getName();

        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        builder.setTitle(R.string.guide_list_language)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setSingleChoiceItems(optionArr, selectedLanguage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateLanguageFilter(id);
                        doFilterSearch();
                        dialog.cancel();
                    }
                });
        // 建立Alert Dialog
        languageDialog = builder.create();
        // 顯示Alert Dialog
        languageDialog.show();
    }

    /**
     * Stores the index, the value sent as "language" and the label on the third filter row.
     */
    private void updateLanguageFilter(int id)
    {
        Type updateObj = languageList.get(id);
        selectedLanguage = id;
        languageValue = updateObj.getValue();
        filterOption3Text.setText(updateObj.getName());
    }

    //ORDER FILTER
    private void initialOrderFilter()
    {
        // Same single-choice pattern, over orderList. Picking an entry immediately searches again.
        if(orderList == null)
            return;
        String[] optionArr = new String[orderList.size()];
        for(int i = 0; i < orderList.size(); i++)
            optionArr[i] =  orderList.get(i).getName();

        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        builder.setTitle(R.string.guide_list_order)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setSingleChoiceItems(optionArr, selectedOrderFilter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateOrderFilter(id);
                        doFilterSearch();
                        dialog.cancel();
                    }
                });
        // 建立Alert Dialog
        orderFilterDialog = builder.create();
        // 顯示Alert Dialog
        orderFilterDialog.show();
    }

    /**
     * Stores the index, the value sent as "order_filter" and the label on the fourth filter row.
     */
    private void updateOrderFilter(int id)
    {
        Type updateObj = orderList.get(id);
        selectedOrderFilter = id;
        orderFilterValue = updateObj.getValue();
        filterOption4Text.setText(updateObj.getName());
    }

    /**
     * When the region is a "near" option and either coordinate is missing, it first fetches a
     * location; getLocationData calls back here after a fix, and the second call then searches.
     * Otherwise it builds the query from the four filter values, plus coordinates when both are
     * set, and requests batch 0.
     */
    private void doFilterSearch()
    {
        if(regionValue != null && regionValue.contains("near") && (loadGpsLong == null || loadGpsLat == null))
        {
            getLocationData();
        }
        else
        {
            swipeRefreshLayout.setRefreshing(true);
            //整理參數
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("list_type", typeValue));
            params.add(new BasicNameValuePair("region", regionValue));
            params.add(new BasicNameValuePair("language", languageValue));
            params.add(new BasicNameValuePair("order_filter", orderFilterValue));
            // Coordinates are sent only as a pair. After a "near" search the fix stays stored
            // until a plain region or a refresh clears it.
            if (loadGpsLat != null && loadGpsLong != null) {
                params.add(new BasicNameValuePair("gps_lat", loadGpsLat));
                params.add(new BasicNameValuePair("gps_long", loadGpsLong));
            }
            // Saved for the adapter's paging callback, so later batches use the same filters and
            // coordinates.
            currentQuery = params;
            //搜尋
            submitSearch(currentQuery, 0, new SearchListener() {
                @Override
                public void onSearchResult(final int currentSearchId, final String searchResult, final ArrayList<ArGame> gameObjects) {
                    if (!isFinishing()) {
                        // Results from an older search id are ignored. For example, if the user
                        // changes two filters quickly, only the second response fills the grid.
                        boolean needHandle = currentSearchId == searchId;
                        if (needHandle) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    boolean handleNoDataMsg = true;
                                    // A null list means the server code was not "S" or the request
                                    // or parse failed. An empty list means the search succeeded
                                    // with no matches. Both hide the grid and show the message
                                    // below.
                                    if (gameObjects == null) {
                                        handleNoDataMsg = true;
                                        recyclerView.setVisibility(View.GONE);
                                    } else {
                                        // setData replaces the adapter contents for a new search,
                                        // unlike updateData, which the paging callback uses to add
                                        // a page.
                                        mAdapter.setData(gameObjects);
                                        if (gameObjects.size() == 0) {
                                            handleNoDataMsg = true;
                                            recyclerView.setVisibility(View.GONE);
                                        } else {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            handleNoDataMsg = false;
                                        }
                                    }
                                    if (handleNoDataMsg) {
                                        // "success" with no items and "fail" both show the
                                        // no-match text. "error" and any other value show the
                                        // network message.
                                        if ("success".equals(searchResult)) {
                                            recyclerNoData.setText(getString(R.string.no_item_match));
                                        } else if ("fail".equals(searchResult)) {
                                            recyclerNoData.setText(getString(R.string.no_item_match));
                                        } else if ("error".equals(searchResult)) {
                                            recyclerNoData.setText(getString(R.string.network_message));
                                        } else {
                                            recyclerNoData.setText(getString(R.string.network_message));
                                        }
                                        recyclerNoData.setVisibility(View.VISIBLE);
                                    } else {
                                        // When items are shown, the no-data message is hidden
                                        // after a 300 ms delay instead of at once.
                                        recyclerNoData.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (recyclerNoData != null)
                                                    recyclerNoData.setVisibility(View.GONE);
                                            }
                                        }, 300);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The id is taken on the calling thread before the worker starts and travels with the result,
     * so callers can tell whether a newer search has started since. The worker loads the user
     * token from the database when no user id is cached. It then sends user_id (-1 without a
     * user), batch, the filter parameters and client_os as a GET request.
     */
    private void submitSearch(final ArrayList<NameValuePair> query, final int batch, final SearchListener searchListener)
    {
        final int currentSearchId = ++searchId;
        new Thread(new Runnable() {
            public void run() {
                if(StaticVarRestore.tempUserId == -1L)
                {
                    //取得User Info後判斷登入狀態
                    CallDBSQLMethod.getUserTokenData(HomeListActivity.this);
                }

                ArrayList<NameValuePair> params = new ArrayList<>();
                // Without a loaded user object, -1 is sent as user_id.
                long userId = StaticVarRestore.userO != null ? StaticVarRestore.userO.getUserId() : -1L;
                params.add(new BasicNameValuePair("url", "https://app-host.example/api/guide/list"));
                params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                params.add(new BasicNameValuePair("batch", Integer.toString(batch)));
                params.addAll(query);
                params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));

                // The endpoint travels as the first list entry only to be taken out here. Removing
                // it keeps it out of the query string built from the remaining entries.
                String url = params.get(0).getValue();
                params.remove(0);
                url = ApiConnection.addGetDataToUrl(url, params);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // The response is parsed on a new thread, so the listener is
                                // called from a worker thread and callers must switch to the main
                                // thread before touching views.
                                new Thread(new Runnable() {
                                    public void run() {
                                        String searchResult;
                                        ArrayList<ArGame> searchArr = new ArrayList<>();
                                        try {
                                            // RtnCode "S" yields "success" with one ArGame per
                                            // RtnData entry. Any other code yields "fail" with a
                                            // null list. Any exception, for example one entry
                                            // missing a required key, yields "error" with a null
                                            // list and discards the whole batch.
                                            if (response.getString("RtnCode").equals("S")) {
                                                searchResult = "success";
                                                JSONArray searchData = response.getJSONArray("RtnData");
                                                for (int searchIndex = 0; searchIndex < searchData.length(); searchIndex++) {
                                                    JSONObject curObj = searchData.getJSONObject(searchIndex);
                                                    String guide_image = curObj.getString("guide_image");
                                                    int guide_id = curObj.getInt("guide_id");
                                                    String guide_name = curObj.getString("guide_name");
                                                    // Every entry starts with the loading drawable as
                                                    // its bitmap.
                                                    Bitmap bitmap = GetRecyclableBitmap.img_catch(HomeListActivity.this, R.drawable.loading_icon);
                                                    int guide_type = curObj.getInt("guide_type");
                                                    int guide_rank_count = curObj.getInt("guide_rank_count");
                                                    double guide_rank = curObj.getDouble("guide_rank");
                                                    String guide_update_time = curObj.getString("guide_update_time");
                                                    String city_name = curObj.getString("city_name");
                                                    String city_name_eng = curObj.getString("city_name_eng");
                                                    String city_name_jp = curObj.getString("city_name_jp");
                                                    String guide_small_image = curObj.getString("guide_small_image");
                                                    String guide_medium_image = curObj.getString("guide_medium_image");
                                                    long user_id = curObj.getLong("user_id");
                                                    long guide_price = curObj.getLong("guide_price");
                                                    int guide_indoor_or_outdoor = curObj.getInt("guide_indoor_or_outdoor");
                                                    String guide_mode = curObj.getString("guide_mode");
                                                    double guide_index_gps_lat = curObj.getDouble("guide_index_gps_lat");
                                                    double guide_index_gps_long = curObj.getDouble("guide_index_gps_long");
                                                    int guide_puzzle_difficulty = curObj.getInt("guide_puzzle_difficulty");
                                                    // "distance" is the only optional field read here
                                                    // and defaults to 0; every other key is required.
                                                    int distance = curObj.has("distance") ? curObj.getInt("distance") : 0;
                                                    int recommendFilter = curObj.getInt("guide_recommend_label");
                                                    String priceDisplay = curObj.getString("guide_price_text");
                                                    ArGame dataObj = new ArGame(guide_id, bitmap, guide_name, null, guide_image, guide_rank, guide_type, guide_rank_count, null,
                                                            null, guide_update_time, city_name, city_name_eng, city_name_jp, -1, -1, -1, -1, guide_small_image, guide_medium_image,
                                                            -1, guide_price, false, new UserObject(user_id, null, null, -1, -1, -1), null, guide_indoor_or_outdoor,
                                                            null, null, null, null, guide_mode, guide_index_gps_lat, guide_index_gps_long, null, null, null, guide_puzzle_difficulty);
                                                    dataObj.setDistance(distance);
                                                    dataObj.setRecommendLabel(recommendFilter);
                                                    dataObj.setPriceDisplay(priceDisplay);
                                                    searchArr.add(dataObj);
                                                }
                                            } else {
                                                searchResult = "fail";
                                                searchArr = null;
                                            }
                                        } catch (Exception e) {
                                            Log.e("GUIDE_LIST", e.toString());
                                            searchResult = "error";
                                            searchArr = null;
                                        }
                                        if (searchListener != null)
                                            searchListener.onSearchResult(currentSearchId, searchResult, searchArr);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure reports "error" with a null list under the same search
                        // id.
                        if (searchListener != null)
                            searchListener.onSearchResult(currentSearchId, "error", null);
                    }
                });
                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(HomeListActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        }).start();
    }

    public interface SearchListener
    {
        void onSearchResult(int searchId, String searchResult, ArrayList<ArGame> gameObjs);
    }

    interface FilterDataListener
    {
        void onFilterDownload(String connectResult);
    }

    /**
     * parseActivityResult returns null for results that are not from the scanner, and those go
     * straight to the superclass. For scans, only the GENERAL_SCAN_RESULT code is handled. The
     * bundle is checked in a fixed order: guide_id above 0 opens a guide, otherwise user_id above
     * 0 opens a profile, otherwise a non-empty code opens ARLoader. If none applies, a no-result
     * toast is shown.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (resultCode == Constant.GENERAL_SCAN_RESULT) // QR Code
            {
                boolean handle = true;
                if (intent != null) {
                    Bundle bundle = intent.getBundleExtra("data");
                    if (bundle != null) {
                        if (bundle.getInt("guide_id") > 0) {
                            //導覽
                            if (bundle.containsKey("spot_key_id")) {
                                // Stored for getGameInfoViews, which forwards it once to the guide
                                // screen.
                                directSpotKeyId = bundle.getInt("spot_key_id", -1);
                            }

                            // Checks whether the guide is already downloaded or waiting in the
                            // download service queue before fetching its info.
                            final int guideId = bundle.getInt("guide_id");

                            //查詢是否已下載，或者有下載的工作列表
                            initialDownloadList(new DownloadListListener() {
                                @Override
                                public void onListObtain(ArrayList<ArGame> downloadedList) {
                                    // old becomes true when the guide is downloaded or queued.
                                    // finish becomes true only when it is downloaded, which skips
                                    // the queue scan.
                                    boolean old = false;
                                    boolean finish = false;
                                    //檢查是否已下載
                                    if (downloadedList != null) {
                                        for (ArGame loopGame : downloadedList) {
                                            if (loopGame.id == guideId) {
                                                old = true;
                                                finish = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Both branches make the same call. viewDownload is true only
                                    // when the guide is neither downloaded nor queued, and errors
                                    // are always shown as toasts.
                                    if (!finish) {
                                        //檢查是否有工作列表
                                        if (StaticVarRestore.downloadService != null && StaticVarRestore.downloadService.gameDownloadQueue != null) {
                                            for (GameDownloadObject loopObj : StaticVarRestore.downloadService.gameDownloadQueue) {
                                                if (loopObj.getGameId() == guideId) {
                                                    old = true;
                                                    break;
                                                }
                                            }
                                        }
                                        getGameInfoViewsById(guideId, !old, true);
                                    } else
                                        getGameInfoViewsById(guideId, !old, true);
                                }
                            });
                            // Cleared right away even though the guide lookup finishes later, so
                            // neither the user branch nor the no-result toast runs for a guide
                            // code.
                            handle = false;
                        }
                        if (handle) {
                            final int userId = bundle.getInt("user_id");
                            // The user info download runs with its callback switched to the main
                            // thread. A null user shows the no-result toast instead of opening the
                            // profile.
                            if (userId > 0) {
                                //使用者
                                CommunityDownloadThread.getUserInfoThread(this, userId, new CommunityDownloadThread.userInfoDownloadMethod() {
                                    @Override
                                    public void afterDownload(final UserObject userObj) {
                                        HomeListActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (userObj != null) {
                                                    Intent intent = new Intent(HomeListActivity.this, UserInfoActivity.class);
                                                    // The int id from the bundle is sent as a long
                                                    // extra.
                                                    intent.putExtra("id", (long) userId);
                                                    startActivity(intent);
                                                    overridePendingTransition(0, 0);
                                                } else { //查詢不成功
                                                    Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });

                                handle = false;
                            }
                        }
                        if (handle) {
                            //AR
                            String code = bundle.getString("code");
                            // A null or empty AR code falls through to the no-result toast.
                            if(code != null && code.length() > 0) {
                                Intent arIntent = new Intent(HomeListActivity.this, ARLoader.class);
                                arIntent.putExtra("code", code);
                                startActivity(arIntent);
                                handle = false;
                            }
                        }
                    }
                }
                if (handle) //找不到任何結果
                    Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();

            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //DOWNLOAD LIST
    public interface DownloadListListener
    {
        void onListObtain(ArrayList<ArGame> downloadList);
    }

    /**
     * Loads the downloaded guides with argument -1 and passes the list, possibly null, straight to
     * the listener.
     */
    public void initialDownloadList(final DownloadListListener downloadListListener)
    {
        new DBGetMyDownloadList(this, new DBGetMyDownloadList.GetMyDownloadListMethod() {
            @Override
            public void afterGetMyDownloadList(ArrayList<ArGame> list) {
                if(downloadListListener != null)
                    downloadListListener.onListObtain(list);
            }
        }, -1);
    }

    //INFO
    public interface GuideInfoListener
    {
        void onDownloaded(int resultCode, ArGame gameObj);
    }

    /**
     * Fetches one guide's info with the current user's id, or -1 without a user, and reacts on the
     * main thread. With viewDownload it reads the downloaded list again and opens the guide screen
     * with actions only if the guide is still not downloaded; otherwise nothing opens. Without
     * viewDownload it opens the guide screen directly. On failure the result code picks the toast
     * text, shown only when errorPrompt is true.
     */
    public void getGameInfoViewsById(final int guideId, final boolean viewDownload, final boolean errorPrompt)
    {
        final ArrayList<NameValuePair> params = new ArrayList<>();
        UserObject user = getUserObject();
        long userId = (user != null) ? user.getUserId() : -1L;
        params.add(new BasicNameValuePair("guide_id", Integer.toString(guideId)));
        params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        this.getGuideInfo(this, params, new GuideInfoListener() {
            @Override
            public void onDownloaded(int resultCode, final ArGame gameObj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage;
                        if(gameObj != null)
                        {
                            if(viewDownload)
                            {
                                //尚未下載才開啟導覽資訊
                                boolean old = false;
                                // The downloaded list is read again here because the download may
                                // have finished while the info request was running.
                                ArrayList<ArGame> downloadedList = CallDBSQLMethod.getMyDownloadGameList(HomeListActivity.this, -1);
                                if(downloadedList != null)
                                {
                                    for(ArGame loopGame : downloadedList)
                                    {
                                        if(loopGame.id == gameObj.id)
                                        {
                                            old = true;
                                            break;
                                        }
                                    }
                                }
                                if(!old)
                                    getGameInfoViews(gameObj, true);
                            }
                            else
                                getGameInfoViews(gameObj);

                            errorMessage = null;
                        }
                        else
                        {
                            // Connect error shows the network message, data error the not-exist
                            // text and private the not-public text. Any other code falls back to
                            // the no-result text.
                            if(resultCode == RTN_CONNECT_ERROR)
                                errorMessage = getString(R.string.network_message);
                            else if(resultCode == RTN_DATA_ERROR)
                                errorMessage = getString(R.string.guide_not_exist);
                            else if(resultCode == RTN_DATA_PRIVATE)
                                errorMessage = getString(R.string.guide_not_public);
                            else
                                errorMessage = getString(R.string.no_search_result);
                        }
                        if(errorPrompt && errorMessage != null)
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

    }

    /**
     * Appends client_os to the caller's list and sends a GET request for one guide. Every path of
     * the response and error handlers calls the listener exactly once, with either a built ArGame
     * and RTN_SUCCESS or null and an error code.
     */
    public void getGuideInfo(final Context context, final ArrayList<NameValuePair> params, final GuideInfoListener guideInfoListener) {
        getGuideInfo = new Thread(new Runnable() {
            public void run()
            {
                params.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));

                String url = "https://app-host.example/api/guide/info";
                url = ApiConnection.addGetDataToUrl(url, params);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                ArGame gameObject = null;
                                try {
                                    String RtnCode = response.getString("RtnCode");
                                    // "E" and any unrecognised code are both reported as connect
                                    // errors. "F1" and "F2" get their own codes.
                                    if("E".equals(RtnCode))
                                        guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                    else if("F1".equals(RtnCode))
                                        guideInfoListener.onDownloaded(RTN_DATA_ERROR, null);
                                    else if("F2".equals(RtnCode))
                                        guideInfoListener.onDownloaded(RTN_DATA_PRIVATE, null);
                                    else if("S".equals(RtnCode))
                                    {
                                        // Required keys throw, and any throw inside this block is
                                        // reported as a connect error rather than a data error.
                                        try {
                                            JSONObject curObj = response.getJSONObject("RtnData");
                                            String guide_image = curObj.getString("guide_image");
                                            int guide_id = curObj.getInt("guide_id");
                                            String guide_name = curObj.getString("guide_name");
                                            String guide_intro = curObj.getString("guide_intro");
                                            Bitmap bitmap = GetRecyclableBitmap.img_catch(context, R.drawable.loading_icon);
                                            int guide_type = curObj.getInt("guide_type");
                                            int guide_rank_count = curObj.getInt("guide_rank_count");
                                            String guide_spot_image_list = curObj.getString("guide_spot_image_list");
                                            String user_nickname = curObj.getString("user_nickname");
                                            double guide_rank = curObj.getDouble("guide_rank");
                                            String guide_update_time = curObj.getString("guide_update_time");
                                            String city_name = curObj.getString("city_name");
                                            String city_name_eng = curObj.getString("city_name_eng");
                                            String city_name_jp = curObj.getString("city_name_jp");
                                            int guide_version = curObj.getInt("guide_version");
                                            int guide_zip_version = curObj.getInt("guide_zip_version");
                                            int guide_pop_version = curObj.getInt("guide_pop_version");
                                            int guide_download_count = curObj.getInt("guide_download_count");
                                            String guide_small_image = curObj.getString("guide_small_image");
                                            String guide_medium_image = curObj.getString("guide_medium_image");
                                            long user_id = curObj.getLong("user_id");
                                            String user_image = curObj.getString("user_image");
                                            int guide_publicity = curObj.getInt("guide_publicity");
                                            long guide_price = curObj.getLong("guide_price");
                                            int is_purchased = 0;
                                            // is_purchased is read only for paid guides, so free
                                            // guides keep 0. When a paid guide is marked 1 and a
                                            // user is loaded, the guide is recorded as owned on
                                            // that user object.
                                            if (guide_price > 0L) //收費路線
                                            {
                                                is_purchased = curObj.getInt("is_purchased"); // 是否已購買此導覽路線 => 0:未購買, 1:購買
                                                if (is_purchased == 1) {
                                                    UserObject user = getUserObject();
                                                    if (user != null)
                                                        user.addOwnedGuide(guide_id, context);
                                                }
                                            }
                                            // The voice flag is true only when the field equals 1.
                                            boolean guide_spot_voice_check = (curObj.getInt("guide_spot_voice_check") == 1);
                                            int guide_indoor_or_outdoor = curObj.getInt("guide_indoor_or_outdoor");
                                            String preview = null;
                                            String cover = null;
                                            // A missing or malformed advertisement object leaves
                                            // preview and cover null and only logs a debug line.
                                            try {
                                                JSONObject adObj = curObj.getJSONObject("advertisement");
                                                preview = adObj.getString("preview");
                                                cover = adObj.getString("cover");
                                            } catch (Exception e) {
                                                Log.d(TAG, "No Ad");
                                            }
                                            // Merchandise and ticket flags are optional and
                                            // default to 0 when absent.
                                            int has_merchandise = 0;
                                            try {
                                                has_merchandise = curObj.getInt("has_merchandise");
                                            } catch (Exception e) {
                                                // 欄位可能不存在
                                            }
                                            int has_ticket = 0;
                                            try {
                                                has_ticket = curObj.getInt("has_ticket");
                                            } catch (Exception e) {
                                                // 欄位可能不存在
                                            }
                                            String guide_zip = curObj.getString("guide_zip");
                                            String guide_pop_url = curObj.getString("guide_pop_url");
                                            String guide_qrcode = curObj.getString("guide_qrcode");
                                            String guide_mode = curObj.getString("guide_mode");
                                            double guide_index_gps_lat = curObj.getDouble("guide_index_gps_lat");
                                            double guide_index_gps_long = curObj.getDouble("guide_index_gps_long");
                                            String guide_zip_size = curObj.getString("guide_zip_size");
                                            int isFavorite = curObj.getInt("is_favorite");
                                            int favoriteCount = curObj.getInt("guide_favorite_count");
                                            String priceDisplay = curObj.getString("guide_price_text");
                                            gameObject = new ArGame(guide_id, bitmap, guide_name, guide_intro, guide_image, guide_rank, guide_type, guide_rank_count,
                                                    guide_spot_image_list, user_nickname, guide_update_time, city_name, city_name_eng, city_name_jp, guide_version,
                                                    guide_zip_version, guide_pop_version, guide_download_count, guide_small_image, guide_medium_image, guide_publicity,
                                                    guide_price, guide_spot_voice_check, new UserObject(user_id, user_image, user_nickname, -1, -1, -1), null, guide_indoor_or_outdoor,
                                                    preview, cover, guide_zip, guide_pop_url, guide_mode, guide_index_gps_lat, guide_index_gps_long, guide_zip_size, null, null, 0);
                                            gameObject.setHasPurchased(is_purchased);
                                            gameObject.setHasMerch(has_merchandise);
                                            gameObject.setQRCode(guide_qrcode);
                                            gameObject.setHasTicket(has_ticket);
                                            gameObject.setFavorite(isFavorite); //是否已收藏
                                            gameObject.setFavoriteCount(favoriteCount); //收藏數量
                                            gameObject.setPriceDisplay(priceDisplay);
                                            // The options menu is invalidated before the listener
                                            // is called with the new guide.
                                            invalidateOptionsMenu();
                                            guideInfoListener.onDownloaded(RTN_SUCCESS, gameObject);
                                        } catch (Exception e) {
                                            Log.d(TAG, e.toString());
                                            guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                        }
                                    }
                                    else
                                        guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                } catch (Exception e) {
                                    Log.d(TAG, e.toString());
                                    guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        guideInfoListener.onDownloaded(RTN_CONNECT_ERROR, null);
                    }
                });
                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(HomeListActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        });
        getGuideInfo.start();
    }

    /**
     * Opens the guide screen for one guide. A pending spot key from a QR scan is forwarded and
     * then reset to -1, so later openings do not reuse it.
     */
    public void getGameInfoViews(ArGame gameObject)
    {
        Intent intent = new Intent(this, GuideInfoActivity.class);
        intent.putExtra("id", gameObject.id);
        if(directSpotKeyId != -1)
        {
            intent.putExtra("spot_key_id", directSpotKeyId);
            directSpotKeyId = -1;
        }
        startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Same as the single-argument version, but it also sets the "actions" extra to true.
     */
    private void getGameInfoViews(ArGame gameObject, boolean showDownloadBtn)
    {
        Intent intent = new Intent(this, GuideInfoActivity.class);
        intent.putExtra("id", gameObject.id);
        if(directSpotKeyId != -1)
        {
            intent.putExtra("spot_key_id", directSpotKeyId);
            directSpotKeyId = -1;
        }
        intent.putExtra("actions", true);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Runs on the main thread because it is called from dialog callbacks, permission results and
     * doFilterSearch. It shows the spinner and asks MyLocation for a fix.
     */
    private void getLocationData()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);

                MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        // The location callback is switched to the main thread before views are
                        // touched. A fix is stored as decimal strings and doFilterSearch runs
                        // again; with both coordinates set, it now searches instead of asking for
                        // a location again.
                        HomeListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                                //確認位置資訊
                                if (location != null) {
                                    loadGpsLat = Double.toString(location.getLatitude());
                                    loadGpsLong = Double.toString(location.getLongitude());
                                    doFilterSearch();
                                } else {
                                    // A null location hides the grid and shows the
                                    // location-unavailable message without searching.
                                    recyclerView.setVisibility(View.GONE);
                                    recyclerNoData.setText(R.string.location_not_available);
                                    recyclerNoData.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                };
                MyLocation myLocation = new MyLocation();
                // A false return means no location could be requested at all. The spinner stops
                // and the no-location message is shown instead of waiting for a callback.
                if (!myLocation.getLocation(HomeListActivity.this, locationResult)) {
                    //ERROR - System prevent this function to get location
                    swipeRefreshLayout.setRefreshing(false);

                    recyclerView.setVisibility(View.GONE);
                    recyclerNoData.setText(R.string.noLocationInformation);
                    recyclerNoData.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
