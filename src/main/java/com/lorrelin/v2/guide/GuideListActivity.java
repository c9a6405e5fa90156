/*
 * Shows a two-column grid of guides from a list API, narrowed by four filters: type, region, order
 * and language. onCreate builds the views, then initialFilterData downloads the filter options on
 * a worker thread and turns each group into a list with every parent followed by its children.
 * Back on the UI thread it wires the filter buttons, applies any filters passed in the Intent
 * (loadPassingFilter) and runs the first search (doFilterSearch). The filter board edits working
 * copies (currentSelected*), and Apply copies them into the applied lists (selected*) before
 * searching again. Filter searches and page loads both go through submitSearch, which tags each
 * request with an id so that stale results can be dropped.
 */
package com.lorrelin.v2.guide;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.category.FilterRecyclerAdapter;
import com.lorrelin.v2.guide.category.GuideType;
import com.lorrelin.v2.guide.category.LanguageType;
import com.lorrelin.v2.guide.category.OrderType;
import com.lorrelin.v2.guide.category.RegionType;
import com.lorrelin.v2.guide.category.Type;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GuideListActivity extends ImmersiveActivity
{
    final String TAG = "GuideListActivity";

    /**
     * The settings-prompt dialog currently shown, if any. It is kept so that the next permission
     * result can dismiss it before building a new one.
     */
    Dialog permissionDialog;
    /**
     * Maps a permission request code to the action to run once the permission is granted. The QR
     * button stores its scan action under code 0, and onRequestPermissionsResult looks it up by
     * that code.
     */
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    Toolbar mToolbar;
    Toolbar filterToolbar;
    TextView toolbarTitle, filterToolbarTitle, filterToolbarClear;
    Button filterApply;
    /**
     * filterBoard is assigned only in initialFilterToolbar, so it stays null until the filter
     * board is opened for the first time. onBackPressed checks for null because of this.
     */
    View filterBoard, filterOption1, filterOption2, filterOption3, titleSearch, titleSearchClick;
    TextView filterOption1Text, filterOption2Text, filterOption3Text;
    EditText searchEdit;
    ImageView titleQRScanner;
    ScrollView filterScroll;
    View dataWarning, dataProgress;
    View dataRetry;

    /**
     * recyclerView holds the guide grid. filterRecycler1 to 4 hold the type, region, order and
     * language filter lists, in that order, each paired with the adapter of the same number.
     */
    RecyclerView recyclerView, filterRecycler1, filterRecycler2, filterRecycler3, filterRecycler4;
    RecyclerGuideAdapter mAdapter;
    FilterRecyclerAdapter filterRecyclerAdapter1, filterRecyclerAdapter2, filterRecyclerAdapter3, filterRecyclerAdapter4;

    /**
     * -1 (or null for loadRegion) means the value was not passed in the launching Intent.
     * loadSubType has no Intent key in loadPassingFilter, so it keeps -1 unless something else
     * sets it.
     */
    int loadType = -1;
    int loadOrder = -1;
    int loadLanguage = -1;
    int loadSubType = -1;
    String loadRegion = null;

    /**
     * Full option lists from the filter download, each laid out as a parent followed by its
     * children. They stay null until the download parses, and isFilterDataLoaded checks all four.
     */
    ArrayList<Type> typeList, regionList, orderList, languageList;
    /**
     * Applied filters: what doFilterSearch turns into query parameters. They change only on Apply,
     * from Intent extras in loadPassingFilter, or from the defaults set when the board first
     * opens.
     */
    ArrayList<Type> selectedTypeList, selectedRegionList, selectedOrderList, selectedLanguageList;
    /**
     * Working copies that the filter board edits. They are copied from the applied lists every
     * time the board opens, so closing it with the X or Back throws away any unapplied taps.
     */
    ArrayList<Type> currentSelectedType, currentSelectedRegion, currentSelectedOrder, currentSelectedLanguage;

    Thread getFilterData;
    /**
     * Query built by the latest doFilterSearch. Batch loads reuse it so that later pages come from
     * the same filter.
     */
    ArrayList<NameValuePair> currentQuery;
    /**
     * Receives the raw response body of the filter download, or null when the request failed.
     */
    interface FilterDataListener
    {
        void onFilterDownload(String response);
    }

    /**
     * The order matters: initialFilterData shows dataProgress and dataWarning and later wires
     * views, so those views must already be looked up by initialViews.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_list);

        initialViews();
        initialFilterData();
    }

    /**
     * Finishes without an animation, then lets the superclass handle the Up navigation as usual.
     */
    public boolean onSupportNavigateUp()
    {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed()
    {
        // When the filter board is open, Back only hides it, which discards working selections
        // that were not applied. Otherwise the activity closes.
        if(filterBoard != null && filterBoard.getVisibility() == View.VISIBLE)
            filterBoard.setVisibility(View.GONE);
        else
            finishActivity();
    }

    /**
     * overridePendingTransition(0, 0) right after finish() turns off the exit animation, to match
     * the zero transitions used when opening the search and detail screens.
     */
    private void finishActivity()
    {
        finish();
        overridePendingTransition(0, 0);
    }

    /*
     * permission request callback
     * proceed permission callback methods
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 0, the camera request for QR scanning, has a refusal message. For any
        // other code the dialog is built with a null message.
        String fRefuseMsg = null;
        switch (requestCode)
        {
            case 0:
            {
                fRefuseMsg = getString(R.string.permission_request_camera_qr);
            }
        }

        final String finalFRefuseMsg = fRefuseMsg;
        // This listener does not run a granted action. It shows a dialog that explains the refusal
        // and offers to open the app's system settings page.
        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener()
        {
            @Override
            public void onPermissionGranted()
            {
                if(permissionDialog != null)
                    permissionDialog.dismiss();

                // Dismissing any earlier dialog first means repeated refusals do not stack
                // dialogs. The Cancel button gets no action.
                permissionDialog = SystemDialog.getDefaultDialogForm1(GuideListActivity.this, getString(R.string.helpful_tips), finalFRefuseMsg, getString(R.string.permission_setting),
                        R.color.blue, new SystemDialog.SystemDialogMethod()
                        {
                            @Override
                            public void systemDialogOnClick()
                            {
                                // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI for this
                                // app opens its system info page, where the user can grant the
                                // permission by hand.
                                Intent intent = new Intent();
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

        // Android delivers an empty grantResults array when the permission request is interrupted.
        // That case takes the else branch and shows the settings dialog too.
        if(grantResults.length > 0)
        {
            boolean allow = true;
            // A single denied entry is enough to treat the whole request as refused. For example,
            // results of granted then denied give allow = false.
            for(int result : grantResults)
            {
                if(result == PackageManager.PERMISSION_DENIED)
                {
                    allow = false;
                    break;
                }
            }

            /*   denied: show the settings dialog, granted: run the stored callback   */
            if(!allow)
                permissionListener.onPermissionGranted();
            else
            {
                if(permissionListenerHashMap == null)
                    return;

                // Runs the action stored under this request code. For code 0 that is the QR
                // scanner launch set up in initialViews.
                PermissionUtils.PermissionListener permissionListener1 = permissionListenerHashMap.get(requestCode);
                permissionListener1.onPermissionGranted();
            }
        }
        else
        {
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Turns Intent extras into applied filter selections. It needs the option lists already built,
     * so initialFilterData calls it only after parsing and just before the first doFilterSearch.
     * Each block checks that its list is not null, because a failed download leaves the lists
     * null.
     */
    private void loadPassingFilter() {
        if(getIntent() != null)
        {
            Intent data = getIntent();

            if(data.hasExtra("type"))
                loadType = data.getIntExtra("type", -1);

            if(data.hasExtra("order_filter"))
                loadOrder = data.getIntExtra("order_filter", -1);

            if(data.hasExtra("language"))
                loadLanguage = data.getIntExtra("language", -1);

            if(data.hasExtra("region"))
                loadRegion = data.getStringExtra("region");

            /*   initial filter   */
            if(loadType != -1 && typeList != null)
            {
                // Selects every type whose parent id equals the passed "type" extra. This replaces
                // any earlier type selection.
                selectedTypeList = new ArrayList<>();
                for(Type type : typeList)
                {
                    if(type.getParentId() == loadType)
                        selectedTypeList.add(type);
                }

                selectedTypeList.size();
            }

            if(loadOrder != -1 && orderList != null)
            {
                // The order and language extras are matched by id against the list, and every
                // entry with that id is selected.
                selectedOrderList = new ArrayList<>();
                for(Type type : orderList)
                {
                    if(type.getId() == loadOrder)
                    {
                        selectedOrderList.add(type);
                        type.getName();
                    }
                }
            }

            if(loadLanguage != -1 && languageList != null)
            {
                selectedLanguageList = new ArrayList<>();
                for(Type type : languageList)
                {
                    if(type.getId() == loadLanguage)
                    {
                        selectedLanguageList.add(type);
                        type.getName();
                    }
                }
            }

            // Selects one child type by id, and also the parent when that child completes the set
            // of its siblings. The result matches what tapping the child in doChooseType would
            // produce.
            if(loadSubType != -1 && typeList != null)
            {
                selectedTypeList = new ArrayList<>();
                Type loadTypeObj = null;
                Type loadParentTypeObj = null;

                /*    get load sub-type object from type list    */
                for(Type obj : typeList)
                {
                    // Only children are matched, and the first match wins. If no child has this
                    // id, the selection stays empty and the parent check below is skipped.
                    if(!obj.isParent() && obj.getId() == loadSubType)
                    {
                        selectedTypeList.add(obj);
                        loadTypeObj = obj;
                        break;
                    }
                }

                if(loadTypeObj != null)
                {
                    /*   Whether all sub-type is in selected type list and get parent type  */
                    boolean isAllSub = true;
                    // Scans every child that shares the loaded child's parent. It stops as soon as
                    // one sibling is missing from the selection, and along the way it picks up the
                    // parent entry itself.
                    for (Type obj : typeList)
                    {
                        if (!obj.isParent())
                        {
                            if (obj.getParentId() == loadTypeObj.getParentId())
                            {
                                boolean isAlreadySelect = false;
                                for (Type selectObj : selectedTypeList)
                                {
                                    if (selectObj.getId() == obj.getId())
                                    {
                                        isAlreadySelect = true;
                                        break;
                                    }
                                }

                                if (!isAlreadySelect)
                                {
                                    isAllSub = false;
                                    break;
                                }
                            }
                        } else
                        {
                            if (obj.getId() == loadTypeObj.getParentId())
                                loadParentTypeObj = obj;
                        }
                    }

                    // Because only one child was added, the parent is added only when that child
                    // is its sole child. For example, a parent with two children stays unselected.
                    if (isAllSub)
                    {
                        if (loadParentTypeObj != null)
                            selectedTypeList.add(loadParentTypeObj);
                    }
                }

                selectedTypeList.size();
            }

            // Same steps as the subtype block, except the region extra is matched against a
            // child's name, not its id. It uses String.equals, so the case and exact spelling must
            // match.
            if(loadRegion != null && regionList != null)
            {
                selectedRegionList = new ArrayList<>();
                Type loadRegionObj = null;
                Type loadParentRegionObj = null;

                /*    get load sub-region object from region list    */
                for(Type obj : regionList)
                {
                    if(!obj.isParent() && obj.getName().equals(loadRegion))
                    {
                        selectedRegionList.add(obj);
                        loadRegionObj = obj;
                        break;
                    }
                }

                if(loadRegionObj != null)
                {
                    /*   Whether all sub-region is in selected region list and get parent region  */
                    boolean isAllSub = true;
                    for (Type obj : regionList)
                    {
                        if (!obj.isParent())
                        {
                            if (obj.getParentId() == loadRegionObj.getParentId())
                            {
                                boolean isAlreadySelect = false;
                                for (Type selectObj : selectedRegionList)
                                {
                                    if (selectObj.getId() == obj.getId())
                                    {
                                        isAlreadySelect = true;
                                        break;
                                    }
                                }

                                if (!isAlreadySelect)
                                {
                                    isAllSub = false;
                                    break;
                                }
                            }
                        } else
                        {
                            if (obj.getId() == loadRegionObj.getParentId())
                                loadParentRegionObj = obj;
                        }
                    }

                    if (isAllSub)
                    {
                        if (loadParentRegionObj != null)
                            selectedRegionList.add(loadParentRegionObj);
                    }
                }

                selectedRegionList.size();
            }
            /*   initial filter end   */
        }
    }

    /**
     * Looks up and wires the toolbar, the search entry, the QR button and the guide grid. The grid
     * starts with an empty adapter, and doFilterSearch fills it later.
     */
    private void initialViews() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = findViewById(R.id.toolbar_title);

        titleSearch = findViewById(R.id.titleSearch);
        titleSearch.setVisibility(View.VISIBLE);
        searchEdit = findViewById(R.id.searchEdit);
        searchEdit.setHint(R.string.search);
        titleSearchClick = findViewById(R.id.titleSearchClick);
        // The search field in the title bar only opens SearchActivity. Typing happens on that
        // screen, not here.
        titleSearchClick.setOnClickListener
        (new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent it = new Intent(GuideListActivity.this, SearchActivity.class);
                startActivity(it);
                overridePendingTransition(0, 0);
            }
        });
        // Dims the search bar while it is pressed and restores it on release or cancel. Returning
        // false leaves the event unconsumed, so the click listener above still fires.
        titleSearchClick.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        titleSearch.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        titleSearch.setAlpha(1.0f);
                        break;
                    }
                    default:
                    {
                        titleSearch.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
        });

        // The QR button asks for the camera permission before it scans. The scan action is stored
        // under request code 0 so that onRequestPermissionsResult can run it after the user grants
        // access.
        titleQRScanner = findViewById(R.id.rtBtn);
        titleQRScanner.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_qrscanner_black));
        titleQRScanner.setOnClickListener
        (new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Starts the zxing scanner with this app's CaptureActivity, for QR codes only,
                // with orientation locked and no beep. The extra "type" = "guide" is passed
                // through to the capture screen.
                PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted()
                    {
                        IntentIntegrator integrator = new IntentIntegrator(GuideListActivity.this);
                        integrator.setCaptureActivity(CaptureActivity.class);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                        integrator.setOrientationLocked(true);
                        integrator.setBeepEnabled(false);
                        integrator.addExtra("type", "guide");
                        integrator.initiateScan();
                    }
                };

                // The map is created on first use, and code 0 is overwritten on every tap, so only
                // the latest scan action is kept.
                if(permissionListenerHashMap == null)
                    permissionListenerHashMap = new HashMap<>();
                permissionListenerHashMap.put(0, permissionListener);

                PermissionUtils.requestPermission(GuideListActivity.this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_qr), 0, permissionListener);
            }
        });
        titleQRScanner.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // Two-column grid. The item decoration below adds 12dp converted to pixels between cells
        // horizontally and vertically, and with includeEdge false no spacing is added at the outer
        // edges.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        int spanCount = 2;
        int spacing = (int)BitmapUtils.convertDpToPixel(this, 12);
        boolean includeEdge = false;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, spacing, includeEdge));

        // The adapter starts empty. Its first listener opens GuideInfoActivity with the guide id,
        // and its second is called when the adapter wants another page.
        mAdapter = new RecyclerGuideAdapter(new ArrayList<ArGame>(), GuideListActivity.this,
        new RecyclerGuideAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(ArGame value)
            {
                if(value != null)
                {
                    Intent it = new Intent(GuideListActivity.this, GuideInfoActivity.class);
                    it.putExtra("id", value.id);
                    startActivity(it);
                    overridePendingTransition(0, 0);
                }
            }
        },
        new RecyclerGuideAdapter.OnItemBatchListener()
        {
            @Override
            public void onItemBatch(final RecyclerGuideAdapter recyclerAdapter)
            {
                // The next page number comes from the item count divided by 12. For example, 24
                // loaded items give batch 2, and 30 items also give 2 because of integer division.
                int getBatch = recyclerAdapter.getItemCount() / 12;
                submitSearch(currentQuery, getBatch, new SearchListener()
                {
                    @Override
                    public void onSearchResult(int id, final ArrayList<ArGame> result)
                    {
                        // Stale batch results are dropped. A batch is kept only when it is the newest
                        // request and was made after the newest filter result replaced the list, so
                        // pages of different result sets never mix.
                        if (!isFinishing() && id == searchId && id > filterAppliedAt && filterAppliedAt >= filterSearchId)
                        {
                            // Only non-empty results reach the adapter. An empty or failed page
                            // leaves the grid as it is. The update is posted to recyclerView so
                            // that it runs on the UI thread.
                            if (result != null && result.size() > 0 && recyclerView != null)
                            {
                                recyclerView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (recyclerAdapter != null)
                                        {
                                            if (result == null || result.size() == 0)
                                            {
                                                recyclerAdapter.setBatchAvailable(false);
                                            } else
                                            {
                                                recyclerAdapter.updateData(result);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }, 0);
        recyclerView.setAdapter(mAdapter);

        // dataProgress shows while the filter options download. dataWarning and its retry button
        // show when parsing them fails.
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
    }

    /**
     * Downloads the filter options, parses four groups (type, region, order, language), and then
     * finishes the screen setup on the UI thread. Retry calls this method again.
     */
    private void initialFilterData() {
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        getFilterData(new FilterDataListener()
        {
            @Override
            public void onFilterDownload(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);

                    // Lists are built only when RtnCode is "S". Any other code leaves them as they
                    // were (null on first load) and shows no warning, but the UI setup below still
                    // runs.
                    String RtnCode = jsonObject.getString("RtnCode");
                    if(RtnCode.equals("S"))
                    {
                        JSONObject jsonData = jsonObject.getJSONObject("RtnData");

                        /*   get type data   */
                        ArrayList<GuideType> guideTypes = new ArrayList<>();

                        // Each type is built with its own id, value and name repeated in the three
                        // following arguments, and with true as the last flag. The option "value"
                        // is the string later sent in the query.
                        JSONArray jsonArrayTypeData = jsonData.getJSONArray("type");
                        for(int i = 0; i < jsonArrayTypeData.length(); i ++)
                        {
                            JSONObject jsonTypeObject = jsonArrayTypeData.getJSONObject(i);

                            int id = jsonTypeObject.getInt("id");
                            String value = jsonTypeObject.getString("value");
                            String name = jsonTypeObject.getString("name");

                            guideTypes.add(new GuideType(id, value, name, id, value, name, false, true));
                        }

                        // Regroups the parsed types so that each parent is followed by its
                        // children. An entry that is neither a parent nor a child of a listed
                        // parent is left out.
                        typeList = new ArrayList<>();
                        for(Type typeData : guideTypes)
                        {
                            if(typeData.isParent())
                            {
                                typeList.add(typeData);

                                for(Type typeSubData : guideTypes)
                                {
                                    if(typeSubData.getParentId() == typeData.getId() && !typeSubData.isParent())
                                    {
                                        typeList.add(typeSubData);
                                    }
                                }
                            }
                        }

                        /*   get region data   */
                        ArrayList<RegionType> regionTypes = new ArrayList<>();

                        // Regions arrive nested: each country carries a "cities" array. Every
                        // country is added first, followed by its cities, and each city carries
                        // the country's id, value and name.
                        JSONArray jsonArrayCountryData = jsonData.getJSONArray("region");
                        for(int i = 0; i < jsonArrayCountryData.length(); i ++)
                        {
                            JSONObject country = jsonArrayCountryData.getJSONObject(i);

                            int countryId = country.getInt("id");
                            String countryValue = country.getString("value");
                            String countryName = country.getString("name");

                            // A country is built with its name in the second slot, where cities
                            // put their value. The last flag is true for countries and false for
                            // cities.
                            RegionType region = new com.lorrelin.v2.guide.category.RegionType(countryId, countryName, countryName, countryId, countryValue, countryName, false, true);
                            regionTypes.add(region);

                            JSONArray cities = country.getJSONArray("cities");
                            for(int j = 0; j < cities.length(); j ++)
                            {
                                JSONObject city = cities.getJSONObject(j);

                                int cityId = city.getInt("id");
                                String cityValue = city.getString("value");
                                String cityName = city.getString("name");

                                region = new com.lorrelin.v2.guide.category.RegionType(cityId, cityValue, cityName, countryId, countryValue, countryName, false, false);
                                regionTypes.add(region);
                            }
                        }

                        // Same parent-then-children regrouping as for types. A city whose country
                        // id matches no country entry is dropped from regionList.
                        regionList = new ArrayList<>();
                        for(Type regionData : regionTypes)
                        {
                            if(regionData.isParent())
                            {
                                regionList.add(regionData);

                                for(Type regionSubData : regionTypes)
                                {
                                    if(regionSubData.getParentId() == regionData.getId() && !regionSubData.isParent())
                                    {
                                        regionList.add(regionSubData);
                                    }
                                }
                            }
                        }

                        /*   get order data   */
                        ArrayList<OrderType> orderTypes = new ArrayList<>();

                        // Orders and languages are parsed like types, each entry repeating its own
                        // id, value and name and passing true as the last flag.
                        JSONArray jsonArrayOrderData = jsonData.getJSONArray("order");
                        for(int i = 0; i < jsonArrayOrderData.length(); i ++)
                        {
                            JSONObject jsonOrderObject = jsonArrayOrderData.getJSONObject(i);

                            int id = jsonOrderObject.getInt("id");
                            String value = jsonOrderObject.getString("value");
                            String name = jsonOrderObject.getString("name");

                            orderTypes.add(new OrderType(id, value, name, id, value, name, false, true));
                        }

                        orderList = new ArrayList<>();
                        for(Type typeData : orderTypes)
                        {
                            if(typeData.isParent())
                            {
                                orderList.add(typeData);

                                for(Type typeSubData : orderTypes)
                                {
                                    if(typeSubData.getParentId() == typeData.getId() && !typeSubData.isParent())
                                    {
                                        orderList.add(typeSubData);
                                    }
                                }
                            }
                        }

                        /*   get language data   */
                        ArrayList<LanguageType> languageTypes = new ArrayList<>();

                        JSONArray jsonArrayLanguageData = jsonData.getJSONArray("language");
                        for(int i = 0; i < jsonArrayLanguageData.length(); i ++)
                        {
                            JSONObject jsonLanguageObject = jsonArrayLanguageData.getJSONObject(i);

                            int id = jsonLanguageObject.getInt("id");
                            String value = jsonLanguageObject.getString("value");
                            String name = jsonLanguageObject.getString("name");

                            languageTypes.add(new LanguageType(id, value, name, id, value, name, false, true));
                        }

                        languageList = new ArrayList<>();
                        for(Type typeData : languageTypes)
                        {
                            if(typeData.isParent())
                            {
                                languageList.add(typeData);

                                for(Type typeSubData : languageTypes)
                                {
                                    if(typeSubData.getParentId() == typeData.getId() && !typeSubData.isParent())
                                    {
                                        languageList.add(typeSubData);
                                    }
                                }
                            }
                        }

                    }
                }
                catch (Exception ex)
                {
                    // Any parse failure lands here, and so does the null body the error listener
                    // passes, since it cannot be parsed. Lists that were assigned before the
                    // failure keep their values.
                    Log.e("Filter data", ex.toString());

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dataWarning.setVisibility(View.VISIBLE);
                            // The retry button reruns the whole download and parse. The listener
                            // is attached only once a failure has happened.
                            dataRetry.setOnClickListener
                            (new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    initialFilterData();
                                }
                            });
                        }
                    });
                }

                // Runs on success and on failure alike. On failure the option buttons still get
                // wired, but isFilterDataLoaded blocks them until the lists exist.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dataProgress.setVisibility(View.GONE);

                        filterScroll = findViewById(R.id.filterScroll);
                        filterOption1 = findViewById(R.id.filterOption1);
                        filterOption1Text = findViewById(R.id.filterOption1Text);
                        filterOption2 = findViewById(R.id.filterOption2);
                        filterOption2Text = findViewById(R.id.filterOption2Text);
                        filterOption3 = findViewById(R.id.filterOption3);
                        filterOption3Text = findViewById(R.id.filterOption3Text);

                        filterOption1.setOnClickListener
                        (new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Each option button rebuilds the whole board with initialFilter
                                // and opens it, then scrolls to the section that matches the
                                // button: 1 for type, 2 for region, 3 for order.
                                if(!isFilterDataLoaded())
                                    return;
                                initialFilter();

                                // The scroll is posted so that it runs after the new adapters have
                                // been laid out. Before layout, getTop could still return a stale
                                // value.
                                filterScroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        filterScroll.scrollTo(0, filterRecycler1.getTop());
                                    }
                                });
                            }
                        });

                        filterOption2.setOnClickListener
                        (new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(!isFilterDataLoaded())
                                    return;
                                initialFilter();

                                filterScroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        filterScroll.scrollTo(0, filterRecycler2.getTop());
                                    }
                                });
                            }
                        });

                        filterOption3.setOnClickListener
                        (new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(!isFilterDataLoaded())
                                    return;
                                initialFilter();

                                filterScroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        filterScroll.scrollTo(0, filterRecycler3.getTop());
                                    }
                                });
                            }
                        });

                        // The order matters: Apply must be wired before the board can be used, and
                        // loadPassingFilter must set the applied lists before doFilterSearch reads
                        // them.
                        initialFilterApply();
                        loadPassingFilter();
                        doFilterSearch();
                    }
                });
            }
        });
    }

    /**
     * The toolbar comes first because it assigns filterBoard, which is made visible at the end.
     * Each section init copies the applied selection into its working copy.
     */
    private void initialFilter() {
        initialFilterToolbar();
        initialTypeFilter();
        initialRegionFilter();
        initialOrderFilter();
        initialLanguageFilter();

        filterBoard.setVisibility(View.VISIBLE);
    }

    /**
     * True only when all four option lists exist, which means the filter download parsed at least
     * once.
     */
    private boolean isFilterDataLoaded() {
        return typeList != null && regionList != null && orderList != null && languageList != null;
    }

    /**
     * The worker thread only builds the URL and enqueues a Volley request, which runs on its own.
     * The listener gets the body on success and null on any Volley error.
     */
    private void getFilterData(final FilterDataListener filterDataListener)
    {
        getFilterData = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<NameValuePair> query = new ArrayList<>();
                // The filter endpoint takes no parameters, so addGetDataToUrl is given an empty
                // list.
                String url = "https://guidehub.example/api/guide/search/filter";
                url = ApiConnection.addGetDataToUrl(url, query);
                StringRequest myReq = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        filterDataListener.onFilterDownload(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        filterDataListener.onFilterDownload(null);
                    }
                });
                MySingleton.getInstance(GuideListActivity.this).addToRequestQueue(myReq);
            }
        });
        getFilterData.start();
    }

    private void initialFilterApply() {
        filterApply = findViewById(R.id.filterApply);
        filterApply.setOnClickListener
        (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Apply copies the working selections into new lists, so later taps on the board
                // do not change the applied filter until Apply is pressed again.
                selectedTypeList = new ArrayList<>(currentSelectedType);
                selectedRegionList = new ArrayList<>(currentSelectedRegion);
                selectedOrderList = new ArrayList<>(currentSelectedOrder);
                selectedLanguageList = new ArrayList<>(currentSelectedLanguage);

                filterBoard.setVisibility(View.GONE);

                doFilterSearch();
            }
        });
    }

    /**
     * Builds the board's toolbar. The X hides the board without applying anything, and Clear
     * resets only the working selections.
     */
    private void initialFilterToolbar() {
        filterBoard = findViewById(R.id.filterBoard);

        filterToolbar = (Toolbar) findViewById(R.id.toolbarFilter);
        filterToolbar.setNavigationIcon(R.drawable.image_cancel);
        filterToolbar.setNavigationOnClickListener
        (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                filterBoard.setVisibility(View.GONE);
            }
        });

        filterToolbarTitle = filterToolbar.findViewById(R.id.toolbar_title);
        filterToolbarTitle.setText(R.string.guide_list_filter);

        filterToolbarClear = filterToolbar.findViewById(R.id.textBtn);
        filterToolbarClear.setText(R.string.clear);
        filterToolbarClear.setOnClickListener
        (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clear empties type and region, but resets order and language to their first
                // entries instead of emptying them, so a search always carries one order and one
                // language. It needs orderList and languageList to be non-empty.
                currentSelectedType = new ArrayList<>();
                if(filterRecyclerAdapter1 != null)
                    filterRecyclerAdapter1.setData(refreshTypeFilter(filterRecyclerAdapter1.getmItemList()));

                currentSelectedRegion = new ArrayList<>();
                if(filterRecyclerAdapter2 != null)
                    filterRecyclerAdapter2.setData(refreshRegionFilter(filterRecyclerAdapter2.getmItemList()));

                currentSelectedOrder = new ArrayList<>();
                currentSelectedOrder.add(orderList.get(0));
                if(filterRecyclerAdapter3 != null)
                    filterRecyclerAdapter3.setData(refreshOrderFilter(filterRecyclerAdapter3.getmItemList()));

                currentSelectedLanguage = new ArrayList<>();
                currentSelectedLanguage.add(languageList.get(0));
                if(filterRecyclerAdapter4 != null)
                    filterRecyclerAdapter4.setData(refreshLanguageFilter(filterRecyclerAdapter4.getmItemList()));
            }
        });
        filterToolbarClear.setVisibility(View.VISIBLE);
    }

    /**
     * The first time the board opens, the applied type list is null and becomes empty, meaning no
     * type filter. The working copy is a separate list, so edits do not touch the applied one.
     */
    private void initialTypeFilter() {
        if(selectedTypeList == null)
            selectedTypeList = new ArrayList<>();

        currentSelectedType = new ArrayList<>(selectedTypeList);

        filterRecycler1 = (RecyclerView)findViewById(R.id.recyclerFilter1);
        // Vertical scrolling is turned off because the list sits inside filterScroll, which
        // scrolls the whole board. Option buttons scroll it to each list's getTop.
        filterRecycler1.setLayoutManager(new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // Marks the checked state on the shared typeList entries in place. The adapter therefore
        // shows the same objects that loadPassingFilter and Clear work with.
        ArrayList<Type> typeTempList = refreshTypeFilter(typeList);
        // The first listener toggles a selection. The second fires on a parent's expand control
        // and flips that parent's expanded flag, then resets the data so the adapter redraws its
        // children.
        filterRecyclerAdapter1 = new FilterRecyclerAdapter(typeTempList, GuideListActivity.this, new FilterRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Type value)
            {
                if(value != null)
                    doChooseType(value);
            }
        },
        new FilterRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Type value)
            {
                if(value != null && value.isParent())
                {
                    ArrayList<Type> currentData = filterRecyclerAdapter1.getmItemList();
                    for(Type type : currentData)
                    {
                        if(type.isParent())
                        {
                            if(type.getId() == value.getId())
                            {
                                type.setExpand(!type.isExpand());
                                break;
                            }
                        }
                    }

                    filterRecyclerAdapter1.setData(currentData);
                }
            }
        });
        filterRecycler1.setAdapter(filterRecyclerAdapter1);
    }

    /**
     * Same setup as the type filter, with the region lists and adapter 2, including the parent
     * expand toggle.
     */
    private void initialRegionFilter() {
        if(selectedRegionList == null)
            selectedRegionList = new ArrayList<>();

        currentSelectedRegion = new ArrayList<>(selectedRegionList);

        filterRecycler2 = (RecyclerView)findViewById(R.id.recyclerFilter2);
        filterRecycler2.setLayoutManager(new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        ArrayList<Type> regionTempList = refreshRegionFilter(regionList);
        filterRecyclerAdapter2 = new FilterRecyclerAdapter(regionTempList, GuideListActivity.this, new FilterRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Type value)
            {
                if(value != null)
                    doChooseRegion(value);
            }
        },
        new FilterRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Type value)
            {
                if(value != null && value.isParent())
                {
                    ArrayList<Type> currentData = filterRecyclerAdapter2.getmItemList();
                    for(Type type : currentData)
                    {
                        if(type.isParent())
                        {
                            if(type.getId() == value.getId())
                            {
                                type.setExpand(!type.isExpand());
                                break;
                            }
                        }
                    }

                    filterRecyclerAdapter2.setData(currentData);
                }
            }
        });
        filterRecycler2.setAdapter(filterRecyclerAdapter2);
    }

    /**
     * The first time the board opens, the first order is selected by default, so the list needs at
     * least one entry. A selection that already exists, for example from the Intent, is kept.
     */
    private void initialOrderFilter() {
        if(selectedOrderList == null)
        {
            selectedOrderList = new ArrayList<>();

            /*   default select first order   */
            selectedOrderList.add(orderList.get(0));
        }

        currentSelectedOrder = new ArrayList<>(selectedOrderList);

        filterRecycler3 = (RecyclerView)findViewById(R.id.recyclerFilter3);
        filterRecycler3.setLayoutManager(new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        ArrayList<Type> orderTempList = refreshOrderFilter(orderList);
        // A null second listener gives the order list no expand action, because it has no children
        // after the regrouping.
        filterRecyclerAdapter3 = new FilterRecyclerAdapter(orderTempList, GuideListActivity.this, new FilterRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Type value)
            {
                if(value != null)
                    doChooseOrder(value);
            }
        },
        null);
        filterRecycler3.setAdapter(filterRecyclerAdapter3);
    }

    /**
     * Same as the order filter, with the first language selected by default and no expand action.
     */
    private void initialLanguageFilter() {
        if(selectedLanguageList == null)
        {
            selectedLanguageList = new ArrayList<>();

            /*   default select first language   */
            selectedLanguageList.add(languageList.get(0));
        }

        currentSelectedLanguage = new ArrayList<>(selectedLanguageList);

        filterRecycler4 = (RecyclerView)findViewById(R.id.recyclerFilter4);
        filterRecycler4.setLayoutManager(new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        ArrayList<Type> languageTempList = refreshLanguageFilter(languageList);
        filterRecyclerAdapter4 = new FilterRecyclerAdapter(languageTempList, GuideListActivity.this, new FilterRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Type value)
            {
                if(value != null)
                    doChooseLanguage(value);
            }
        },
        null);
        filterRecycler4.setAdapter(filterRecyclerAdapter4);
    }

    /**
     * Updates the working type selection for one tap while keeping parents and children
     * consistent. A parent counts as selected only when all its children are. Selecting a parent
     * also selects all its children, and deselecting either side removes the other.
     */
    private void doChooseType(Type type) {
        if(currentSelectedType == null)
            currentSelectedType = new ArrayList<>();

        boolean isParent = type.isParent();
        boolean isChoose = false;
        int chooseIndex = -1;
        // A match needs both the same id and the same parent flag, so a parent and a child that
        // share an id are treated as different entries.
        for(Type type1 : currentSelectedType)
        {
            if(type1.isParent() == isParent && type1.getId() == type.getId())
            {
                isChoose = true;
                chooseIndex = currentSelectedType.indexOf(type1);
                break;
            }
        }

        if(!isParent)
        {
            if(!isChoose)
            {
                currentSelectedType.add(type);

                /*  check whether all sub-type is choose and choose parent type */
                boolean isChooseAll = true;
                Type parentType = null;
                // After the child is added, the parent is added too if every sibling is now
                // selected. For example, with children A and B where A is already selected,
                // tapping B adds B and then the parent.
                for(Type allType : filterRecyclerAdapter1.getmItemList())
                {
                    if(!allType.isParent())
                    {
                        if(allType.getParentId() == type.getParentId())
                        {
                            boolean isAllChoose = false;
                            // This membership test compares ids only and ignores the parent flag,
                            // unlike the lookup at the top of the method.
                            for(Type checkedType : currentSelectedType)
                            {
                                if(checkedType.getId() == allType.getId())
                                {
                                    isAllChoose = true;
                                    break;
                                }
                            }

                            if(!isAllChoose) {
                                isChooseAll = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        if(allType.getId() == type.getParentId())
                            parentType = allType;
                    }
                }

                if(isChooseAll && parentType != null)
                    currentSelectedType.add(parentType);
                /*  end check whether all sub-type  */
            }
            else
            {
                // Deselecting a child also drops its parent, since not all children are selected
                // any more. At most one parent entry is removed.
                currentSelectedType.remove(chooseIndex);

                /*   remove choose parent   */
                ArrayList<Type> temp = new ArrayList<>();
                for(Type checkedType : currentSelectedType) {
                    if (checkedType.isParent() && checkedType.getId() == type.getParentId()) {
                        temp.add(checkedType);
                        break;
                    }
                }

                for(Type checkedType : temp) {
                    currentSelectedType.remove(checkedType);
                }
                /*   remove choose parent end   */
            }
        }
        else
        {
            // Selecting a parent walks the adapter's list in order: the parent entry is added,
            // then each of its children that is not already selected. With children A and B where
            // A was selected, the result is A, the parent, then B.
            if(!isChoose)
            {
                /*   select parent and all sub-type   */
                for(Type subType : filterRecyclerAdapter1.getmItemList())
                {
                    if(subType.isParent())
                    {
                        if(subType.getId() == type.getId())
                            currentSelectedType.add(subType);
                    }
                    else if(subType.getParentId() == type.getId())
                    {
                        boolean isSelected = false;
                        for(Type checkedType : currentSelectedType)
                        {
                            if(!checkedType.isParent() && checkedType.getId() == subType.getId())
                            {
                                isSelected = true;
                                break;
                            }
                        }

                        if(!isSelected)
                            currentSelectedType.add(subType);
                    }
                }
                /*   end select all sub-type   */
            }
            else
            {
                // Deselecting a parent removes it and every child of it. The removals are
                // collected first, because removing inside the for-each loop would throw
                // ConcurrentModificationException.
                currentSelectedType.remove(chooseIndex);

                /*   remove choose all sub-type   */
                ArrayList<Type> temp = new ArrayList<>();
                for(Type checkedType : currentSelectedType)
                {
                    if(!checkedType.isParent() && checkedType.getParentId() == type.getId())
                        temp.add(checkedType);
                }

                for(Type checkedType : temp)
                {
                    currentSelectedType.remove(checkedType);
                }
                /*   remove choose all sub-type end   */
            }
        }

        // The adapter gets back its own list with the checked flags recomputed from
        // currentSelectedType.
        filterRecyclerAdapter1.setData(refreshTypeFilter(filterRecyclerAdapter1.getmItemList()));
    }

    /**
     * Sets each entry's checked flag to whether the working selection holds an entry with the same
     * parent flag and id. It returns the same list, changed in place. When the working selection
     * is null, the flags are left as they were.
     */
    private ArrayList<Type> refreshTypeFilter(ArrayList<Type> list) {
        if(currentSelectedType != null)
        {
            for(Type type : list)
            {
                if(type == null)
                    continue;

                boolean isCheck = false;
                for(Type currentTypeObj : currentSelectedType)
                {
                    if(currentTypeObj == null)
                        continue;

                    if(type.isParent() == currentTypeObj.isParent() && type.getId() == currentTypeObj.getId())
                    {
                        isCheck = true;
                        break;
                    }
                }

                type.setChecked(isCheck);
            }
        }

        return list;
    }

    /**
     * Region counterpart of doChooseType, with the same parent and child rules, applied to
     * currentSelectedRegion and adapter 2.
     */
    private void doChooseRegion(Type type) {
        if(currentSelectedRegion == null)
            currentSelectedRegion = new ArrayList<>();

        boolean isParent = type.isParent();
        boolean isChoose = false;
        int chooseIndex = -1;
        for(Type type1 : currentSelectedRegion)
        {
            if(type1.isParent() == isParent && type1.getId() == type.getId())
            {
                isChoose = true;
                chooseIndex = currentSelectedRegion.indexOf(type1);
                break;
            }
        }

        if(!isParent)
        {
            if(!isChoose)
            {
                currentSelectedRegion.add(type);

                /*   set all select parent   */
                boolean isChooseAll = true;
                Type parentType = null;
                for(Type allType : filterRecyclerAdapter2.getmItemList())
                {
                    if(!allType.isParent())
                    {
                        if(allType.getParentId() == type.getParentId())
                        {
                            boolean isAllChoose = false;
                            for(Type checkedType : currentSelectedRegion)
                            {
                                if(checkedType.getId() == allType.getId())
                                {
                                    isAllChoose = true;
                                    break;
                                }
                            }

                            if(!isAllChoose) {
                                isChooseAll = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        if(allType.getId() == type.getParentId())
                            parentType = allType;
                    }
                }

                if(isChooseAll && parentType != null)
                    currentSelectedRegion.add(parentType);
                /*  end set all select parent   */
            }
            else
            {
                currentSelectedRegion.remove(chooseIndex);

                /*   remove choose parent   */
                ArrayList<Type> temp = new ArrayList<>();
                for(Type checkedType : currentSelectedRegion) {
                    if (checkedType.isParent() && checkedType.getId() == type.getParentId()) {
                        temp.add(checkedType);
                        break;
                    }
                }

                for(Type checkedType : temp) {
                    currentSelectedRegion.remove(checkedType);
                }
                /*   remove choose parent end   */
            }
        }
        else
        {
            if(!isChoose)
            {
                /*   select parent and all sub-region   */
                for(Type subType : filterRecyclerAdapter2.getmItemList())
                {
                    if(subType.isParent())
                    {
                        if(subType.getId() == type.getId())
                            currentSelectedRegion.add(subType);
                    }
                    else if(subType.getParentId() == type.getId())
                    {
                        boolean isSelected = false;
                        for(Type checkedType : currentSelectedRegion)
                        {
                            if(!checkedType.isParent() && checkedType.getId() == subType.getId())
                            {
                                isSelected = true;
                                break;
                            }
                        }

                        if(!isSelected)
                            currentSelectedRegion.add(subType);
                    }
                }
                /*   end select all sub-region   */
            }
            else
            {
                currentSelectedRegion.remove(chooseIndex);

                /*   remove choose all sub-region   */
                ArrayList<Type> temp = new ArrayList<>();
                for(Type checkedType : currentSelectedRegion)
                {
                    if(!checkedType.isParent() && checkedType.getParentId() == type.getId())
                        temp.add(checkedType);
                }

                for(Type checkedType : temp)
                {
                    currentSelectedRegion.remove(checkedType);
                }
                /*   remove choose all sub-region end   */
            }
        }

        filterRecyclerAdapter2.setData(refreshRegionFilter(filterRecyclerAdapter2.getmItemList()));
    }

    private ArrayList<Type> refreshRegionFilter(ArrayList<Type> list) {
        if(currentSelectedRegion != null)
        {
            for(Type type : list)
            {
                if(type == null)
                    continue;

                boolean isCheck = false;
                for(Type regionObj : currentSelectedRegion)
                {
                    if(regionObj == null)
                        continue;

                    if(type.isParent() == regionObj.isParent() && type.getId() == regionObj.getId())
                    {
                        isCheck = true;
                        break;
                    }
                }

                type.setChecked(isCheck);
            }
        }

        return list;
    }

    /**
     * Single choice: tapping a different order replaces the selection, and tapping the one already
     * selected changes nothing, so an order cannot be deselected here.
     */
    private void doChooseOrder(Type type) {
        if(currentSelectedOrder == null)
            currentSelectedOrder = new ArrayList<>();

        boolean isChoose = false;
        for(Type type1 : currentSelectedOrder)
        {
            if(type1.getId() == type.getId())
            {
                isChoose = true;
                break;
            }
        }

        if(!isChoose)
        {
            currentSelectedOrder = new ArrayList<>();
            currentSelectedOrder.add(type);
        }

        filterRecyclerAdapter3.setData(refreshOrderFilter(filterRecyclerAdapter3.getmItemList()));
    }

    private ArrayList<Type> refreshOrderFilter(ArrayList<Type> list) {
        if(currentSelectedOrder != null)
        {
            for(Type type : list)
            {
                if(type == null)
                    continue;

                boolean isCheck = false;
                for(Type orderObj : currentSelectedOrder)
                {
                    if(orderObj == null)
                        continue;

                    if(type.isParent() == orderObj.isParent() && type.getId() == orderObj.getId())
                    {
                        isCheck = true;
                        break;
                    }
                }

                type.setChecked(isCheck);
            }
        }

        return list;
    }

    /**
     * Language works like order: one choice, replaced by tapping another, and never emptied by a
     * tap.
     */
    private void doChooseLanguage(Type type) {
        if(currentSelectedLanguage == null)
            currentSelectedLanguage = new ArrayList<>();

        boolean isChoose = false;
        for(Type type1 : currentSelectedLanguage)
        {
            if(type1.getId() == type.getId())
            {
                isChoose = true;
                break;
            }
        }

        if(!isChoose)
        {
            currentSelectedLanguage = new ArrayList<>();
            currentSelectedLanguage.add(type);
        }

        filterRecyclerAdapter4.setData(refreshLanguageFilter(filterRecyclerAdapter4.getmItemList()));
    }

    private ArrayList<Type> refreshLanguageFilter(ArrayList<Type> list) {
        if(currentSelectedLanguage != null)
        {
            for(Type type : list)
            {
                if(type == null)
                    continue;

                boolean isCheck = false;
                for(Type languageObj : currentSelectedLanguage)
                {
                    if(languageObj == null)
                        continue;

                    if(type.isParent() == languageObj.isParent() && type.getId() == languageObj.getId())
                    {
                        isCheck = true;
                        break;
                    }
                }

                type.setChecked(isCheck);
            }
        }

        return list;
    }

    /**
     * Turns the applied selections into query parameters, with each group's values joined by
     * commas, and starts a search for page 0. When the result comes back, the grid is replaced and
     * the first option's label is set from the chosen type and city names.
     */
    private void doFilterSearch()
    {
        currentQuery = new ArrayList<>();

        ArrayList<String> filterTextName = new ArrayList<>();
        if(selectedTypeList != null && selectedTypeList.size() > 0)
        {
            String typeValue = "";
            for(int i = 0; i < selectedTypeList.size(); i ++)
            {
                Type type = selectedTypeList.get(i);
                if(type != null)
                {
                    // Both parent and child type values are sent, so a fully selected parent adds
                    // its own value next to its children's.
                    typeValue += type.getValue();

                    filterTextName.add(type.getName());

                    if(i + 1 < selectedTypeList.size())
                        typeValue += ",";
                }
            }

            // Removes one trailing comma, which appears when the last entry added no value. It is
            // only removed if a comma sits past index 0, so a lone "," would be kept.
            int chooseIndex = typeValue.lastIndexOf(",");
            int contentLength = typeValue.length();
            if(chooseIndex > 0 && contentLength > 0 && chooseIndex == typeValue.length() - 1)
                typeValue = typeValue.substring(0, typeValue.length() - 1);

            currentQuery.add(new BasicNameValuePair("list_type", typeValue));
        }

        if(selectedRegionList != null && selectedRegionList.size() > 0)
        {
            String regionValue = "";
            for(int i = 0; i < selectedRegionList.size(); i ++)
            {
                Type type = selectedRegionList.get(i);
                // Countries are skipped, and only city values go into "city". For example, a
                // selection [A, B, country] gives "A," then "A,B,", and since the country adds
                // nothing the trailing comma is trimmed to "A,B".
                if(type != null && !type.isParent())
                {
                    regionValue += type.getValue();

                    filterTextName.add(type.getName());

                    if(i + 1 < selectedRegionList.size())
                        regionValue += ",";
                }
            }

            int chooseIndex = regionValue.lastIndexOf(",");
            int contentLength = regionValue.length();
            if(chooseIndex > 0 && contentLength > 0 && chooseIndex == regionValue.length() - 1)
                regionValue = regionValue.substring(0, regionValue.length() - 1);

            currentQuery.add(new BasicNameValuePair("city", regionValue));
        }

        if(selectedOrderList != null && selectedOrderList.size() > 0)
        {
            String orderValue = "";
            for(int i = 0; i < selectedOrderList.size(); i ++)
            {
                Type type = selectedOrderList.get(i);
                if(type != null)
                {
                    orderValue += type.getValue();

                    if(i + 1 < selectedOrderList.size())
                        orderValue += ",";
                }
            }

            int chooseIndex = orderValue.lastIndexOf(",");
            int contentLength = orderValue.length();
            if(chooseIndex > 0 && contentLength > 0 && chooseIndex == orderValue.length() - 1)
                orderValue = orderValue.substring(0, orderValue.length() - 1);

            currentQuery.add(new BasicNameValuePair("order_filter", orderValue));
        }

        if(selectedLanguageList != null && selectedLanguageList.size() > 0)
        {
            String languageValue = "";
            for(int i = 0; i < selectedLanguageList.size(); i ++)
            {
                Type type = selectedLanguageList.get(i);
                if(type != null)
                {
                    languageValue += type.getValue();

                    if(i + 1 < selectedLanguageList.size())
                        languageValue += ",";
                }
            }

            int chooseIndex = languageValue.lastIndexOf(",");
            int contentLength = languageValue.length();
            if(chooseIndex > 0 && contentLength > 0 && chooseIndex == languageValue.length() - 1)
                languageValue = languageValue.substring(0, languageValue.length() - 1);

            currentQuery.add(new BasicNameValuePair("language", languageValue));
        }

        // A copy is captured for the callback, because the callback reads it later on the UI
        // thread.
        final ArrayList<String> tempFilterTextName = new ArrayList<>(filterTextName);
        submitSearch(currentQuery, 0, new SearchListener()
        {
            @Override
            public void onSearchResult(int id, final ArrayList<ArGame> arGames)
            {
                // Only the result of the latest filter search is kept. An older filter search that
                // returns late, or a search finishing after the activity is closing, is ignored.
                if(!isFinishing() && id == filterSearchId)
                {
                    // Records the current searchId. Only batch requests made after this point can
                    // pass the check in the batch listener, which stops a page of the old list
                    // being appended to the new one.
                    filterAppliedAt = searchId;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The labels are reset every time. The second and third options always
                            // show their default text, and only the first option's label shows the
                            // chosen type and city names, joined by ", ".
                            filterOption1Text.setText(R.string.guide_list_category);
                            filterOption2Text.setText(R.string.guide_list_region);
                            filterOption3Text.setText(R.string.guide_list_filter);

                            String optionText = "";
                            for(String name : tempFilterTextName)
                            {
                                optionText += name;

                                if(tempFilterTextName.indexOf(name) < tempFilterTextName.size() - 1)
                                    optionText += ", ";
                            }

                            if(optionText != null && optionText.length() > 0)
                                filterOption1Text.setText(optionText);

                            // A null result, meaning a network or parse failure, hides the grid
                            // and keeps its old data. An empty result replaces the data and hides
                            // the grid as well.
                            if(arGames == null)
                                recyclerView.setVisibility(View.GONE);
                            else
                            {
                                mAdapter.setData(arGames);

                                if(arGames.size() == 0)
                                    recyclerView.setVisibility(View.GONE);
                                else
                                    recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
        // Assigned after submitSearch has raised searchId, so it holds this request's id. The
        // result comes through a worker thread and a queued request, so it arrives after this
        // line. For example, if searchId was 4, this search gets id 5 and filterSearchId becomes
        // 5.
        filterSearchId = searchId;
    }

    /**
     * Each call to submitSearch bumps this counter, and callbacks compare their captured id with
     * it. Filter searches and batch loads share the counter. A filter result is checked against
     * filterSearchId, and a batch result is kept only when it was requested after the newest
     * filter result was applied, which filterAppliedAt records.
     */
    private int searchId = 0;
    /**
     * Id of the latest filter search. While filterAppliedAt is below it, a new filter result is
     * still pending and all batch results are dropped.
     */
    private int filterSearchId = 0;
    /**
     * Value of searchId when the latest filter result was applied. For example, a filter search
     * with id 5 applied at searchId 5, then a batch with id 6: 6 > 5 and 5 >= 5, so the batch is
     * kept.
     */
    private int filterAppliedAt = 0;
    public interface SearchListener
    {
        void onSearchResult(int id, ArrayList<ArGame> arGames);
    }
    /**
     * Raises the shared request counter, then fetches one page of guides on a worker thread. The
     * listener receives this request's id with a parsed list, or with null on a network or parse
     * error, so the caller can compare the id against the counters.
     */
    private void submitSearch(final ArrayList<NameValuePair> query, final int batch, final SearchListener searchListener)
    {
        // The id is taken on the calling thread before the worker starts, so the caller can read
        // searchId right after this method returns and get this request's id.
        searchId += 1;
        final int thisId = searchId;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Loads the stored user data when no user id is cached yet. This runs on the
                // worker thread because it reads the local database.
                if(StaticVarRestore.tempUserId == -1)
                    CallDBSQLMethod.getUserTokenData(GuideListActivity.this);

                ArrayList<NameValuePair> parameter = new ArrayList<>();

                // -1 is sent as user_id when no user object is available.
                long userId = -1;
                if(StaticVarRestore.userO != null)
                    userId = StaticVarRestore.userO.getUserId();
                // The URL rides in slot 0 of the parameter list and is taken out before the
                // request is built, so only user_id, batch, the filter query and the language
                // remain as GET parameters.
                parameter.add(new BasicNameValuePair("url", "https://guidehub.example/api/guide/list"));
                parameter.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                parameter.add(new BasicNameValuePair("batch", Integer.toString(batch)));

                parameter.addAll(query);

                String url = parameter.get(0).getValue();
                parameter.remove(0);

                // Reads the app language from the "setting" preferences. When it is unset (-1), it
                // is first initialised from the device locale and then read again.
                SharedPreferences getSetting = getSharedPreferences("setting", 0);
                int getLanguage = getSetting.getInt("language", -1);
                if(getLanguage == -1) {
                    LocationUtils.setLanguageFilter(GuideListActivity.this,
                            LocationUtils.getLocaleSetting());
                    getLanguage = getSetting.getInt("language", -1);
                }

                // This language is added after the filter query, so a request whose filter also
                // has a language selection carries two "language" parameters.
                parameter.add(new BasicNameValuePair("language", Integer.toString(getLanguage)));

                String requestUrl = ApiConnection.addGetDataToUrl(url, parameter);

                JsonObjectRequest guideRequest = new JsonObjectRequest
                        (
                                Request.Method.GET,
                                requestUrl,
                                null,
                                new com.android.volley.Response.Listener<JSONObject>()
                                {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Each guide in RtnData becomes an ArGame. Fields this
                                        // screen does not receive are passed as null or -1.
                                        ArrayList<ArGame> resultData = new ArrayList<>();

                                        try
                                        {
                                            JSONArray jsonArray = response.getJSONArray("RtnData");

                                            for(int i = 0; i < jsonArray.length(); i ++)
                                            {
                                                JSONObject guide = jsonArray.getJSONObject(i);

                                                String guideImage = guide.getString("guide_image");
                                                int guideId = guide.getInt("guide_id");
                                                String guideName = guide.getString("guide_name");
                                                // Each item starts with a local loading placeholder
                                                // bitmap. The image URLs are kept on the object for
                                                // loading later.
                                                Bitmap guideBitmap = GetRecyclableBitmap.img_catch(GuideListActivity.this, R.drawable.guidance_loading_icon_with_bg);
                                                int guideType = guide.getInt("guide_type");
                                                int guideRankCount = guide.getInt("guide_rank_count");
                                                double guideRank = guide.getDouble("guide_rank");
                                                String guideUpdateTime = guide.getString("guide_update_time");
                                                String cityName = guide.getString("city_name");
                                                String cityNameEng = guide.getString("city_name_eng");
                                                String cityNameJp = guide.getString("city_name_jp");
                                                String guideSmallImage = guide.getString("guide_small_image");
                                                String guideMediumImage = guide.getString("guide_medium_image");
                                                long userId = guide.getLong("user_id");
                                                long guidePrice = guide.getLong("guide_price");
                                                int guideIndoorOrOutdoor = guide.getInt("guide_indoor_or_outdoor");

                                                String guideMode = guide.getString("guide_mode");
                                                double guideGpsLat = guide.getDouble("guide_index_gps_lat");
                                                double guideGpsLong = guide.getDouble("guide_index_gps_long");

                                                String guidePriceText = guide.getString("guide_price_text");

                                                // The guide owner is wrapped in a UserObject that
                                                // holds only its id, and the server's price text is
                                                // stored separately for display.
                                                ArGame arGame =
                                                        new ArGame(guideId, guideBitmap, guideName, null, guideImage, guideRank, guideType, guideRankCount, null, null,
                                                                guideUpdateTime, cityName, cityNameEng, cityNameJp, -1, -1, -1, -1,
                                                                guideSmallImage, guideMediumImage, -1, guidePrice, false, new UserObject(userId, null, null, -1, -1, -1), null, guideIndoorOrOutdoor, null,
                                                                null, null, null, guideMode, guideGpsLat, guideGpsLong, null, null, null, 0);

                                                arGame.setPriceDisplay(guidePriceText);

                                                resultData.add(arGame);
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            // A missing or mistyped field in any guide throws and
                                            // discards the whole page, so the listener gets null,
                                            // exactly as on a network error.
                                            Log.e("GUIDE_LIST", ex.toString());
                                            resultData =  null;
                                        }

                                        if(searchListener != null)
                                            searchListener.onSearchResult(thisId, resultData);
                                    }
                                },
                                new com.android.volley.Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        // Network and HTTP errors give null with this request's
                                        // id, so each caller handles them the same way as a parse
                                        // failure.
                                        if(searchListener != null)
                                            searchListener.onSearchResult(thisId, null);
                                    }
                                }
                        );

                // Volley runs the request on its own queue. This worker thread only builds the
                // request and ends once it is queued.
                MySingleton.getInstance(GuideListActivity.this).addToRequestQueue(guideRequest);
            }
        });
        thread.start();
    }
}
