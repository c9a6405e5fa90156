package com.lorrelin.map;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.google.ar.core.ArCoreApk;
import com.lorrelin.R;
import com.lorrelin.arcore.augmentedimage.augmentedimage.SceneArActivity;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.TutorialImageView;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.ARActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.BackpackDialogFragment;
import com.lorrelin.v2.guide.ReportActivity;
import com.lorrelin.web.GameWebActivity;
import com.qozix.tileview.TileView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FreePuzzleMap extends BeaconActivity implements SensorEventListener{

    int detectStage;

    ExhibitorsView mExhibitorsView;
    PuzzleSearchView mSearchView;
    EventView eventView;

    View storyBoard;
    /**
     * Notified when back hides the story board.
     */
    private interface StoryBoardListener {
        void onShow();
        void onHide();
    }
    StoryBoardListener storyBoardListener;

    GameSpotDialog gameSpotDialog;
    boolean notice;

    FrameLayout basedFrame;
    RelativeLayout popFrame;
    Toolbar mToolbar;
    View menu;
    View puzzleResultView;
    Dialog registerDialog;
    TileView tileView;
    int mapIndex;
    int currentMapIndex;
    boolean mapSwitchStart;
    boolean mapSwitch;
    boolean otherActivity;
    boolean adViewOn;
    boolean onDestroy;


    private void setMenuItemClick(final View menuItem){
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMenuPopupWindow is dismissed after every branch, including a tap on an id not
                // listed here.
                switch (menuItem.getId()){
                    case R.id.menu_team:
                        // 團隊排名
                        Intent gameWebPageO = new Intent(FreePuzzleMap.this,GameWebActivity.class);
                        gameWebPageO.putExtra("guide_id",StaticVarRestore.gamePlayO.getGameId());

                        // If no user is in memory, this tries loading the token from the database.
                        // It passes a null token only if that also fails.
                        if(StaticVarRestore.userO != null){
                            gameWebPageO.putExtra("user_token",StaticVarRestore.userO.getUserToken());
                        }else{
                            CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                            if(StaticVarRestore.userO != null){
                                gameWebPageO.putExtra("user_token",StaticVarRestore.userO.getUserToken());
                            }else{
                                gameWebPageO.putExtra("user_token",(String) null);
                            }
                        }
                        gameWebPageO.putExtra("title",getString(R.string.menu_map_team));
                        gameWebPageO.putExtra("url","https://maker.example/puzzle/team/score/view");
                        startActivity(gameWebPageO);
                        break;
                    case R.id.menu_report:
                        getGamePlayObject(new ImmersiveActivity.GamePlayObjectListener() {
                            @Override
                            public void onGameLoaded(GamePlayObject gamePlayO) {
                                if(gamePlayO == null){
                                    return;
                                }

                                Intent reportIntent = new Intent(FreePuzzleMap.this, ReportActivity.class);
                                reportIntent.putExtra("guide_id",gamePlayO.getGameId());
                                startActivity(reportIntent);
                            }
                        });
                        break;
                    case R.id.menu_rank:
                        try{
                            // Here a missing user gives an empty token, and a missing game gives
                            // id -1.
                            String userToken = StaticVarRestore.userO != null ? StaticVarRestore.userO.getUserToken() : "";
                            int gameID = StaticVarRestore.gamePlayO != null ? StaticVarRestore.gamePlayO.getGameId() : -1;

                            // 解謎王排名
                            Intent gameWebPageO_rank = new Intent(FreePuzzleMap.this,GameWebActivity.class);
                            gameWebPageO_rank.putExtra("guide_id",gameID);
                            gameWebPageO_rank.putExtra("user_token",userToken);
                            gameWebPageO_rank.putExtra("title",getString(R.string.rank_tag));
                            gameWebPageO_rank.putExtra("url","https://maker.example/puzzle/team/leaderboard");
                            startActivity(gameWebPageO_rank);


                        }catch (Exception e){
                            Toast.makeText(FreePuzzleMap.this, R.string.error_msg, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.menu_rate:
                        if(checkUserValid()){
                            openRatingBoard();
                        }else{
                            // An open register dialog is cancelled first, so only one is on
                            // screen. Both of its buttons just cancel it.
                            if(registerDialog != null && registerDialog.isShowing()){
                                registerDialog.cancel();
                            }
                            registerDialog = SystemDialog.registerCheckDialog(FreePuzzleMap.this, null, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if(registerDialog != null){
                                        registerDialog.cancel();
                                    }
                                }
                            }, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if(registerDialog != null){
                                        registerDialog.cancel();
                                    }
                                }
                            });
                            if(registerDialog != null){
                                registerDialog.show();
                            }
                        }
                        break;
                    case R.id.menu_signal:
                        // 訊號強度
                        initialSignalDialog();
                        break;
                    case R.id.menu_bg_location:
                        // 請求定位權限，取得後再檢查背景定位權限
                        PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                checkBackgroundLocationPermission();
                            }
                        };

                        // The map is created on first use and kept, so listeners stored by earlier
                        // requests stay available to onRequestPermissionsResult.
                        if(permissionListenerHashMap == null){
                            permissionListenerHashMap = new HashMap<>();
                        }
                        permissionListenerHashMap.put(4,listener);
                        PermissionUtils.requestPermission(FreePuzzleMap.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, getString(R.string.permission_request_guide), 4, listener);

                        break;
                    case R.id.menu_tutorial:
                        initialTutorialView(true, null);
                        break;
                    case R.id.menu_leave:
                        leaveMap();
                        break;
                }
                mMenuPopupWindow.dismiss();
            }
        });
    }

    /*建立選單PopupWindow*/
    View mMapPopupLayout;
    PopupWindow mMapPopupWindow;
    PopupWindow mMenuPopupWindow;
    /**
     * Builds the map list popup once and reuses it later. A null map array returns before the
     * background is dimmed.
     */
    private void showMapPopup(final Context mContext, Point point) {
        // The popup is placed 5dp left of and 44dp below the point. At a density of 3 that is
        // -15px and +132px.
        int offsetX = (int)BitmapUtils.convertDpToPixel(mContext, 5)*-1;
        int offsetY = (int)BitmapUtils.convertDpToPixel(mContext, 44);

        if(mMapPopupWindow == null || mMapPopupLayout == null){
            final ArrayList<MapObject> mapArray = StaticVarRestore.gamePlayO.getMapArray();
            if(mapArray == null){
                return;
            }

            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMapPopupLayout = mLayoutInflater.inflate(R.layout.view_map_popup,null);
            ListView listView = (ListView) mMapPopupLayout.findViewById(R.id.listView);
            listView.setAdapter(new MapListAdapter(mContext,mapArray));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // currentMapIndex moves to the tapped row even when its MapObject is null, so
                    // tapping the same row again does nothing.
                    if(currentMapIndex != position){
                        MapObject map = mapArray.get(position);
                        if(map != null){
                            updateMap(position);
                        }
                        currentMapIndex = position;
                    }
                    mMapPopupWindow.dismiss();
                }
            });

            // The popup is 20dp narrower than the screen. On a 1080px screen at density 3 that
            // gives 1020px.
            int windowWidth = StaticVarRestore.screenWidth - (int)BitmapUtils.convertDpToPixel(mContext, 20);

            mMapPopupWindow = new PopupWindow(mContext);
            mMapPopupWindow.setContentView(mMapPopupLayout);
            mMapPopupWindow.setWidth(windowWidth);
            mMapPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMapPopupWindow.setFocusable(true);
            mMapPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clears the dim set when the popup opened, so every way of dismissing the
                    // popup restores the map.
                    basedFrame.getForeground().setAlpha(0);
                }
            });
            // A background drawable lets a touch outside the focusable popup close it.
            mMapPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY,point.x+offsetX, point.y+offsetY);
        }else{
            mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY,point.x+offsetX, point.y+offsetY);
        }
        // Half alpha (128 of 255) on the foreground dims the map behind the popup.
        basedFrame.getForeground().setAlpha(128);
    }

    //顯示地圖選單
    private void initialMapFilter() {
        // Anchors the popup to the menu view's on-screen position.
        int[] locations = new int[2];
        menu.getLocationOnScreen(locations);

        Point point = new Point();
        point.x = locations[0];
        point.y = locations[1];

        showMapPopup(FreePuzzleMap.this, point);
    }

    private void updateMap(int newMap){
        // Nothing happens when the target is already the current map, or while mapSwitch or
        // mapSwitchStart is set. That keeps repeated taps from starting a second switch.
        if(StaticVarRestore.gamePlayO.getCurrentMapIndex() != newMap){
            if(!mapSwitch){
                mapSwitch = true;
                if(!mapSwitchStart){
                    mapSwitchStart = true;
                    // The new index is stored on the shared game object before executeMapSwitch
                    // runs.
                    StaticVarRestore.gamePlayO.setCurrentMapIndex(newMap);
                    executeMapSwitch();
                }
            }
        }
    }

    public interface DialogFinishMethod{
        public void afterDialogFinish();
    }
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    Dialog permissionDialog;
    // 權限被拒時引導到設定頁，全部允許時交給對應的 listener
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final String fRefuseMsg;

        switch (requestCode) {
            case 0:
                fRefuseMsg = getString(R.string.permission_request_camera_qr);
                break;
            case 1:
                fRefuseMsg = getString(R.string.permission_request_camera_ar);
                break;
            case 3:
                return;
            case 4:
                fRefuseMsg = getString(R.string.location_status_permission);
                break;
            default:
                fRefuseMsg = null;
                break;
        }

        // Despite its name, this listener does not handle a grant. It shows the dialog that sends
        // the user to the app's system settings page, and it runs only on refusal.
        PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if(permissionDialog != null){
                    permissionDialog.dismiss();
                }

                permissionDialog = SystemDialog.getDefaultDialogForm1(FreePuzzleMap.this, getString(R.string.helpful_tips), fRefuseMsg, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        Intent myIntent = new Intent();
                        myIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myIntent.setData(Uri.fromParts("package",getPackageName(),null));
                        startActivity(myIntent);
                    }
                },getString(R.string.cancel), null);

                if(permissionDialog != null){
                    permissionDialog.show();
                }
            }
        };

        // An empty result array, as when the request is interrupted, is treated the same as a
        // refusal.
        if(grantResults.length > 0){
            boolean denied = false;
            // A single denied permission is enough to count the whole request as refused.
            for(int result: grantResults){
                if(result == PackageManager.PERMISSION_DENIED){
                    denied = true;
                    break;
                }
            }
            if(denied){
                listener.onPermissionGranted();
            }else{
                if(permissionListenerHashMap == null){
                    return;
                }
                // When everything is granted, the listener stored under the same request code
                // runs. The location menu item stores its listener under 4, the same code it
                // passes to requestPermission.
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            }
        }else{
            listener.onPermissionGranted();
        }
    }

    BackpackDialogFragment backpackDialogFragment;
    /**
     * A new backpack fragment is built on each call, carrying the current count of new solutions.
     */
    private void showBackpack(){
        backpackDialogFragment = BackpackDialogFragment.newInstance(solutionNewCount, 0);
        if(backpackDialogFragment != null){
            backpackDialogFragment.show(getSupportFragmentManager(), "backpack_dialog_fragment");
        }
    }
    private void hideBackpack(boolean needAnim){
        if(backpackDialogFragment != null){
            backpackDialogFragment.dismiss();
        }
    }
    int solutionNewCount;

    TutorialImageView tutorialView;
    public void initialTutorialView(boolean isOnClick, final DialogFinishMethod dialogFinishMethod){

        int screen = getResources().getConfiguration().orientation;
        if(tutorialView == null){

            // The tutorial view is created and attached once. The close tap clears alertOn and
            // then runs the caller's callback.
            tutorialView = new TutorialImageView(FreePuzzleMap.this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertOn = false;
                    tutorialView.hideTutorialView();

                    if(dialogFinishMethod != null){
                        dialogFinishMethod.afterDialogFinish();
                    }
                }
            }, screen, isOnClick, "puzzle".equals(StaticVarRestore.gamePlayO.getMode()));

            if(tutorialView != null && tutorialView.getParent() == null){
                basedFrame.addView(tutorialView);
            }
        }else{
            // Once the tutorial exists, it is shown again only for an explicit tap. Other calls
            // leave it as it is.
            if(isOnClick){
                tutorialView.showTutorialView();
            }
        }
    }

    Dialog arNoticeDialog;
    private void openARCamera(final StagePlayObject mStage){
        //開啟AR鏡頭
        if(arNoticeDialog != null){
            arNoticeDialog.cancel();
        }
        arNoticeDialog = SystemDialog.getDefaultDialogForm1(this, getString(R.string.helpful_tips), getString(R.string.ar_use_notice), getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
            @Override
            public void systemDialogOnClick() {

                // The behaviour record is written off the UI thread so the database insert does
                // not delay opening the camera.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues cv = new ContentValues();
                        cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                        cv.put("spot_key_id", mStage.getSpotKeyId());
                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String date = sdFormat.format(new Date());
                        cv.put("time", date);
                        cv.put("type", "ar_click");
                        CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "user_behavior_record_data", cv);
                    }
                }).start();

                boolean isAdvanceAR = false;
                // Advanced AR needs device ARCore support and both stage flags equal to 1.
                // Otherwise the plain AR screen opens.
                if(arcoreSupport && mStage != null && mStage.getARCoreAugmentedCheck() == 1 && mStage.getSpotARAdvancedSwitch() == 1){
                    isAdvanceAR = true;
                }

                // These flags are set before the AR screen starts.
                notice = false;
                onDestroy = true;
                otherActivity =true;

                Intent arIntent;
                if(isAdvanceAR){
                    arIntent = new Intent(FreePuzzleMap.this, SceneArActivity.class);

                    // check is available google ar service
                    ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(FreePuzzleMap.this);
                    // A missing or outdated ARCore install only shows a hint. The advanced AR
                    // screen is still launched.
                    if (availability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED || availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {
                        Toast.makeText(getApplicationContext(), R.string.arcore_install_hint, Toast.LENGTH_LONG).show();
                    }

                }else{
                    arIntent = new Intent(FreePuzzleMap.this, ARActivity.class);
                }

                // Sends an orientation reset flag when starting from portrait.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    arIntent.putExtra("orientation_reset",true);
                }
                arIntent.putExtra("spot_key_id",detectStage);
                // Request code 1 identifies the AR result when it comes back.
                startActivityForResult(arIntent, 1);
            }
        }, null, null);

        if(arNoticeDialog != null){
            arNoticeDialog.show();
        }
    }

    boolean centerClick;
    /**
     * A marker id of -1 means there is no user marker. Centering happens only when the shown map
     * is the current map and no switch is in progress. Otherwise centerClick stays true.
     */
    private void centerToUserLocation(){
        centerClick = true;
        doManualMapSwitchByMarker(StaticVarRestore.gamePlayO.getCurrentUserMarkerId());
        if(mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart){
            if(tileView != null){
                if(StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1){
                    // 將地圖置中
                    double newLeft = -1, newTop = -1;
                    ArrayList<MapMarkerObject> mapMarkerArray =  StaticVarRestore.gamePlayO.getMap().getMapMarkerList();
                    for(MapMarkerObject newMarkerO : mapMarkerArray){
                        if(StaticVarRestore.gamePlayO.getCurrentUserMarkerId() == newMarkerO.getMarkerId()){
                            newLeft = newMarkerO.getMarkerLeft();
                            newTop = newMarkerO.getMarkerTop();
                            break;
                        }
                    }

                    // -1 here means no marker on this map matched the user's marker id.
                    if(newLeft != -1 && newTop != -1){
                        frameTo(newLeft,newTop);
                        centerClick = false;
                    }
                }
            }
            centerClick = false;
        }
    }

    /**
     * Same rules as centerToUserLocation, but uses the user's map position: index 0 is left and
     * index 1 is top. -1 in either skips centering.
     */
    private void centerToUserLocationByPosition(){
        centerClick = true;
        doManualMapSwitchByLocation();
        if(mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart){
            if(tileView != null){
                // 將地圖置中
                double[] newLatLngArray = StaticVarRestore.gamePlayO.getCurrentUserMapPosition();
                if(newLatLngArray != null){
                    double newLeft = newLatLngArray[0];
                    double newTop = newLatLngArray[1];

                    if(newLeft != -1 && newTop != -1){
                        frameTo(newLeft,newTop);
                    }
                }
            }
            centerClick = false;
        }
    }

    private void initialPopViews() {
        gameSpotDialog = new GameSpotDialog(FreePuzzleMap.this, false);
        popFrame.addView(gameSpotDialog);
    }

    /**
     * Returns false before the spot dialog has been created.
     */
    private boolean checkTalkDialogVisibility() {
        if(gameSpotDialog != null){
            return gameSpotDialog.isShowing();
        }else{
            return false;
        }
    }

    /**
     * Back closes the topmost open layer first, in this order, and offers to leave the map only
     * when nothing is open.
     */
    private void backAction(){
        boolean isSearchViewShowing = mSearchView != null && mSearchView.isSearchViewShowing();
        boolean isExhibitorsViewShowing = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();

        if(puzzleResultView != null && puzzleResultView.getVisibility() == View.VISIBLE){
            puzzleResultView.setVisibility(View.GONE);
        }else if(isSearchViewShowing){
            hideSearchView();
        }else if(isExhibitorsViewShowing){
            hideExhibitorsView();
        }else if(adViewOn){
            hideAdView();
        }else if(eventView != null && eventView.isEventViewShowing()){
            hideEventView();
        }else if(tutorialView != null && tutorialView.isTutorialViewShowing()){
            tutorialView.closeTutorial();
        }else if(checkTalkDialogVisibility()){
            // The toolbar is hidden along with the spot dialog.
            gameSpotDialog.hide();
            mToolbar.setVisibility(View.GONE);
        }else if(checkStoryBoardVisibility()){
            storyBoard.setVisibility(View.GONE);
            if(storyBoardListener != null){
                storyBoardListener.onHide();
            }
        }else{
            leaveMap();
        }
    }


    /**
     * Timestamps use the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone.
     */
    private void recordLeave(){
        ContentValues cv = new ContentValues();
        cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdFormat.format(new Date());
        cv.put("time", date);
        cv.put("type", "leave_map");
        CallDBSQLMethod.InsertDataBaseData(this, "user_behavior_record_data", cv);
    }

    Dialog backDialog;
    private void leaveMap() {

        // A leave dialog that is already showing is dismissed before a new one is built.
        if(backDialog != null && backDialog.isShowing()){
            backDialog.dismiss();
        }

        backDialog = SystemDialog.getDefaultDialogForm1(this, getString(R.string.helpful_tips), getString(R.string.leave_game_warning), getString(R.string.leave), R.color.blue, new SystemDialog.SystemDialogMethod() {
            @Override
            public void systemDialogOnClick() {
                // The rating step comes first only if the puzzle is finished (flag 1), no guide
                // comment exists yet, and the user is valid. Otherwise the activity finishes.
                boolean solvedPuzzle = CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId()).getPuzzleFinish() == 1;
                if(solvedPuzzle && !StaticVarRestore.hasGuideComment && checkUserValid()){
                    leaveMapWithRating();
                }else{
                    finishActivity();
                }
            }
        }, getString(R.string.cancel), null);

        if(!backDialog.isShowing()){
            backDialog.show();
        }
    }
}
