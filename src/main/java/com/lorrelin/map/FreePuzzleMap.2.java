package com.lorrelin.map;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.GPSService;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.playgame.PuzzleARActivity;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.view.EnableViewPager;
import com.lorrelin.web.GameWebActivity;
import com.qozix.tileview.TileView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;

public class FreePuzzleMap extends BeaconActivity implements SensorEventListener{

    boolean gps,puzzle, puzzleTutorial;
    Dialog puzzleStartDialog, arNoticeDialog;

    /**
     * Static, so the value is shared by every instance. initialActivity resets it to -1.
     */
    static int lastStage=-1;
    public static boolean isStageFinish;

    ArrayList<StagePlayObject> mapSpotList;

    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    PreviewPagerAdapter previewPagerAdapter;
    EnableViewPager previewPager;
    Handler handler;

    View functionPanel, puzzleResultView;
    TileView tileView;

    FrameLayout basedFrame;

    float timeCounter;

    boolean repeatDetectFinishedSpot;
    boolean directTrigger;
    int mapIndex;
    boolean mapSwitchStart;
    boolean onSearch;

    GPSResultReceiver gpsResultReceiver;
    BroadcastReceiver scheduleAlarmReceiver;
    BroadcastReceiver advertisementAlarmReceiver;

    public interface DialogFinishMethod {
        void afterDialogFinish();
    }

    interface AfterRecordUpload {
        void onUpload(boolean upload);
    }

    /**
     * The entry record is written on its own thread, so it may land after the rest of setup has
     * run.
     */
    private void createActivity(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                // A new SimpleDateFormat is built here because the class is not thread-safe. It
                // uses the device's default time zone.
                cv.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                        format(new Date()));
                cv.put("type", "enter_map");
                CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "user_behavior_record_data", cv);
            }
        }).start();

        checkPuzzleNew();
        checkPuzzleFinish();
        initialActivity();

        if(gps) {
            // This is set before the service starts, so the service sees it when it begins.
            GPSService.service_type = 4;

            Intent intent = new Intent(FreePuzzleMap.this,GPSService.class);
            intent.putExtra("service_source",3);
            // From Android O a background start must use startForegroundService. The service then
            // has to call startForeground within a few seconds.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else{
                startService(intent);
            }

            // The GPS receiver exists only in gps mode. The two alarm receivers are registered in
            // every mode.
            gpsResultReceiver = new GPSResultReceiver();
            IntentFilter gpsResultFilter = new IntentFilter("stageFilter");
            LocalBroadcastManager.getInstance(FreePuzzleMap.this)
                    .registerReceiver(gpsResultReceiver, gpsResultFilter);
        }

        LocalBroadcastManager.getInstance(FreePuzzleMap.this)
                .registerReceiver(scheduleAlarmReceiver, new IntentFilter("ScheduleEvent"));
        LocalBroadcastManager.getInstance(FreePuzzleMap.this)
                .registerReceiver(advertisementAlarmReceiver, new IntentFilter("TimerAdvertisement"));
    }

    /**
     * With readTutorial false, the tutorial runs only when a start dialog is waiting, and that
     * dialog is shown once the tutorial closes. With true, the tutorial is forced and nothing
     * follows it.
     */
    private void checkPuzzleTutorial(boolean readTutorial){
        if(!readTutorial) {
            // the tutorial only runs when a start dialog is waiting to be shown after it
            puzzleTutorial = puzzleStartDialog!=null;
            if(puzzleTutorial) {
                alertOn = true;
                initialTutorialView(true, new DialogFinishMethod() {
                    @Override
                    public void afterDialogFinish() {
                        boolean alert = false;
                        // The dialog is shown only once and only if it is not already up. alertOn
                        // stays true only while that dialog is showing.
                        if (puzzleTutorial) {
                            puzzleTutorial = false;
                            if (puzzleStartDialog != null && !puzzleStartDialog.isShowing()) {
                                puzzleStartDialog.show();
                                alert=true;
                            }
                        }
                        alertOn = alert;
                    }
                });
            }
        }
        else{
            puzzleTutorial = true;
            alertOn = true;
            initialTutorialView(true, new DialogFinishMethod() {
                @Override
                public void afterDialogFinish() {
                    if (puzzleTutorial) {
                        puzzleTutorial = false;
                    }
                    alertOn = false;
                }
            });
        }
    }

    /**
     * Uploads the puzzle record first and the guide event record second. Every failure path, and
     * uploadGuideRecord == false, reports false to the callback when one is given. On success the
     * callback is handed on to uploadGuideEventRecord.
     */
    private void uploadPuzzleRecord(boolean uploadGuideRecord, final AfterRecordUpload afterRecordUpload){
        if(uploadGuideRecord){
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final Puzzle puzzle = StaticVarRestore.gamePlayO.getPuzzle();
                    try {
                        ContentValues updateCV = new ContentValues();
                        // Rows are flagged with upload = -1 before they are read. On success only
                        // rows still flagged -1 are deleted, so rows written after this point keep
                        // another upload value and survive the delete.
                        updateCV.put("upload", -1);
                        CallDBSQLMethod.UpdateDataBaseData(FreePuzzleMap.this,updateCV,
                                "puzzle_record_data","puzzle_id = " + puzzle.getId());

                        final JSONObject obj = CallDBSQLMethod.getPuzzleRecordData(FreePuzzleMap.this,
                                puzzle.getId());

                        // A null result means this puzzle has no record to send. The puzzle step
                        // is skipped and the guide event upload runs directly.
                        if(obj!=null) {
                            StringRequest updateRecordRequest = new StringRequest(Request.Method.POST,
                                    "https://game-host.example/api/puzzle/record/update", new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String response) {
                                    // Volley delivers the response on the main thread. The delete
                                    // and the next upload step are moved back onto a worker
                                    // thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean sendSuccess = false;
                                            // Only a body of exactly "success" counts. Any other
                                            // text reports false, and the flagged rows stay in the
                                            // table.
                                            if (response.equals("success")) {
                                                Log.i("FreePuzzleMap","deletePuzzleRecord");
                                                CallDBSQLMethod.clearTableData(FreePuzzleMap.this,
                                                        "puzzle_record_data"," WHERE puzzle_id = " + puzzle.getId() + " AND upload = -1 ");
                                                sendSuccess = true;
                                            }
                                            if(sendSuccess) {
                                                uploadGuideEventRecord(FreePuzzleMap.this, afterRecordUpload);
                                            }
                                            else{
                                                if(afterRecordUpload!=null){
                                                    afterRecordUpload.onUpload(false);
                                                }
                                            }
                                        }
                                    }).start();
                                }


                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if(afterRecordUpload!=null){
                                        afterRecordUpload.onUpload(false);
                                    }
                                }
                            }) {
                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    return obj.toString().getBytes();
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json";
                                }
                            };

                            MySingleton.getInstance(FreePuzzleMap.this).addToRequestQueue(updateRecordRequest);
                        }
                        else{
                            uploadGuideEventRecord(FreePuzzleMap.this,afterRecordUpload);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if(afterRecordUpload !=null){
                            afterRecordUpload.onUpload(false);
                        }
                    }
                }
            }).start();
        }
        else{
            if(afterRecordUpload !=null){
                afterRecordUpload.onUpload(false);
            }
        }
    }

    private void initialActivity(){

        initialViews();
        initialPopViews();
        if(puzzle) {
            checkPuzzleTutorial(false);

            Intent intent = getIntent();
            // The tutorial_preferences extra forces the tutorial only when the first check did not
            // already start it, so it never runs twice.
            if(!puzzleTutorial){
                if(intent!=null && intent.hasExtra("tutorial_preferences")
                && intent.getBooleanExtra("tutorial_preferences",false)) {
                    checkPuzzleTutorial(true);
                }
            }
        }

        initialTileView(true);

        initialPreview();
        initialMapList();
        initialSpotList();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        try{
            // Without beacons the detect timer is not started, and timeCounter is set directly.
            if (beacon)
                initialDetectTimer();
            else
                timeCounter = 11;

            mapIndex = StaticVarRestore.gamePlayO.getCurrentMapIndex();

            mapSwitchStart = false;

            initialUserMarker(StaticVarRestore.gamePlayO.getMap().getCorrectionAngle()>=0);

            if(beacon){
                initialBeacon();
            }

            initialVibrate();

            // Stage tracking restarts on every entry: the current stage, the shared static
            // lastStage and the finish flag.
            StaticVarRestore.gamePlayO.setCurrentStage(-1);
            lastStage=-1;
            isStageFinish = false;

            repeatDetectFinishedSpot = NotificationSettings.getBooleanPreferenceSettings( this,preferences,
                    "detect_finished_spot", false);
            directTrigger = NotificationSettings.getBooleanPreferenceSettings(this,preferences,
                    "direct_trigger", false);

            // Puzzle mode always overrides both user settings.
            if(puzzle){
                repeatDetectFinishedSpot = false;
                directTrigger = false;
            }

            initialTileAction();
        }
        catch (Exception e){
            Log.e("FreePuzzleMap",e.toString());
        }
        // If the try block throws before mapIndex is read, mapIndex keeps its previous value. The
        // current map index is then overwritten with that value.
        if(mapIndex != StaticVarRestore.gamePlayO.getCurrentMapIndex()){
            StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
        }
        setupAlarmSchedule();
        setupAlarmAdvertisement();

        if(beacon)
            startSignalListenTimer();
        checkPuzzleResult();
    }

    private void initialPreview(){
        // The spot list must be filled before the adapter below is built from it.
        initialSpotList();
        previewPager = (EnableViewPager)
                findViewById(R.id.previewPager);
        // Side padding with clipToPadding off lets the neighbouring previews show at the edges,
        // for example 25 dp on each side and 5 dp between pages.
        int padding = (int) BitmapUtils.convertDpToPixel(this,25);
        previewPager.setPadding(padding,0,padding,0);
        previewPager.setClipToPadding(false);
        previewPager.setPageMargin((int) BitmapUtils.convertDpToPixel(this,5));
        previewPagerAdapter = new PreviewPagerAdapter(this,mapSpotList);
        previewPager.setAdapter(previewPagerAdapter);
        previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Selections made while paging is off are ignored. This is what keeps the 500 ms
                // lock below effective.
                if(!previewPager.getPagingEnabled()){
                    return;
                }
                final StagePlayObject nextStage = mapSpotList.get(i);
                if(nextStage == null)
                    return;

                // A result of -1 means no map holds the marker. It takes the switch branch unless
                // the current map index is also -1.
                int nextMapIndex = getSpotMapId(nextStage);
                int stageId = nextStage.getStageId();
                int markerId = nextStage.getMarkerId();

                StaticVarRestore.gamePlayO.setCurrentTargetIndex(stageId);

                if(nextMapIndex != StaticVarRestore.gamePlayO.getCurrentMapIndex()){
                    Log.e("PAGER","MAP CHANGE");
                    onSearch = true;
                    // Paging stays off for 500 ms, so another page selection cannot start a second
                    // map switch while this one runs.
                    previewPager.setPagingEnabled(false);
                    doManualMapSwitchByMarker(markerId);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            previewPager.setPagingEnabled(true);
                        }
                    },500);
                }
                else{
                    Log.e("PAGER","MAP STAY");
                    setUpMapPath(stageId);
                    updateSelectedMarker(true, markerId);

                    if(tileView != null) {
                        MapMarkerObject nextMarkerObject = StaticVarRestore.gamePlayO.getMap()
                                .getMarkerObject(nextStage.getMarkerId());
                        // A marker missing from the current map leaves the path and selection
                        // updated but the camera where it was.
                        if (nextMarkerObject == null)
                            return;

                        frameTo(nextMarkerObject.getMarkerLeft(), nextMarkerObject.getMarkerTop());
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Returns the index of the first map that contains the spot's marker, or -1 when the map array
     * is null or no map contains it.
     */
    private int getSpotMapId(StagePlayObject nextSpot){
        if(StaticVarRestore.gamePlayO.getMapArray()!=null) {
            for (MapObject mapObject:
                 StaticVarRestore.gamePlayO.getMapArray()) {
                if(mapObject.containsMarker(nextSpot.getMarkerId())){
                    return StaticVarRestore.gamePlayO.getMapArray().indexOf(mapObject);
                }
            }
        }
        return -1;
    }

    /**
     * Only a key above -1 that matches a spot shows the pager. Otherwise the pager is left as it
     * is and is not hidden. The first spot with a matching key wins.
     */
    private void showPreview(int stageKeyId){
        if(mapSpotList == null)
            return;
        StagePlayObject targetStagePlayObject=null;
        int indexOf=-1;
        if(stageKeyId > -1){
            for(StagePlayObject stageO:mapSpotList){
                if(stageO.getSpotKeyId()==stageKeyId){
                    targetStagePlayObject=stageO;
                    indexOf = mapSpotList.indexOf(targetStagePlayObject);

                    break;
                }
            }
        }
        if(targetStagePlayObject!=null){
            previewPager.setVisibility(View.VISIBLE);
            previewPager.setCurrentItem(indexOf);
        }
    }

    /**
     * The record from getPuzzleData is used without a null check. A finish value of 1 opens the
     * result view.
     */
    private void checkPuzzleResult(){
        Puzzle puzzleO = CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId());
        if(puzzleO.getPuzzleFinish()==1){
            showResultView(puzzleO);
        }
    }

    /**
     * The result view is inflated once and reused. Images, texts and click listeners are set again
     * on every call, and the screen is locked to portrait.
     */
    private void showResultView(final Puzzle puzzleObject){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (puzzleResultView == null) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            puzzleResultView = inflater.inflate(R.layout.view_puzzle_result, null);
            this.basedFrame.addView(puzzleResultView);
        }

        if(puzzleResultView.getVisibility()!=View.VISIBLE){
            puzzleResultView.setVisibility(View.VISIBLE);
        }

        View resultFrame = puzzleResultView.findViewById(R.id.resultFrame);
        resultFrame.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(this, R.drawable.image_stagecleared_board)));

        View imageFrame = puzzleResultView.findViewById(R.id.imageFrame);
        imageFrame.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(this, R.drawable.image_stagecleared_square_white)));

        TextView titleText = puzzleResultView.findViewById(R.id.titleText);
        titleText.setText(StaticVarRestore.gamePlayO.getGameName());

        ImageView resultBanner = puzzleResultView.findViewById(R.id.resultBanner);
        resultBanner.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_stagecleared_title));

        View scoreFrame = puzzleResultView.findViewById(R.id.scoreFrame);
        scoreFrame.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(this, R.drawable.image_stagecleared_blackcapsule)));

        ImageView scoreIcon = puzzleResultView.findViewById(R.id.scoreIcon);
        scoreIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_rankscore_color));

        View timeFrame = puzzleResultView.findViewById(R.id.timeFrame);
        timeFrame.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(this, R.drawable.image_stagecleared_blackcapsule)));

        ImageView timeIcon = puzzleResultView.findViewById(R.id.timeIcon);
        timeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_ranktime_color));

        ImageView resultImage = puzzleResultView.findViewById(R.id.image);

        // If the user image cannot be loaded, the layout's own image stays.
        Bitmap userImage = GetRecyclableBitmap.img_catch(this, Uri.parse(Constant.USER_IMAGE_PATH));

        if(userImage!=null) {
            resultImage.setImageBitmap(userImage);
        }

        TextView resultName = puzzleResultView.findViewById(R.id.name);
        resultName.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(this, R.drawable.image_stagecleared_orangebar)));

        TextView resultScore = puzzleResultView.findViewById(R.id.score);
        TextView resultTime = puzzleResultView.findViewById(R.id.time);
        if(puzzleObject!=null) {
            resultName.setText(puzzleObject.getTeamName());
            resultScore.setText(puzzleObject.getTeamScore());
            resultTime.setText(puzzleObject.getTeamTime());
        }

        ImageView resultBg = puzzleResultView.findViewById(R.id.resultBg);
        Bitmap resultImg = GetRecyclableBitmap.img_catch(this, Uri.parse(puzzleObject.getResultImg()));
        // Falls back to the bundled background when the puzzle's result image cannot be loaded.
        if(resultImg!=null){
            resultBg.setImageBitmap(resultImg);
        }
        else{
            resultBg.setImageBitmap(GetRecyclableBitmap.img_catch(this,R.drawable.image_result_background));
        }

        functionPanel = puzzleResultView.findViewById(R.id.functionPanel);

        Button resultClose = puzzleResultView.findViewById(R.id.resultClose);
        resultClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                puzzleResultView.setVisibility(View.GONE);
            }
        });

        Button resultShare = puzzleResultView.findViewById(R.id.resultShare);
        resultShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureScreenShot();
            }
        });

        Button resultScoreBtn = puzzleResultView.findViewById(R.id.resultScore);
        resultScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(FreePuzzleMap.this, GameWebActivity.class);
                    intent.putExtra("guide_id", StaticVarRestore.gamePlayO.getGameId());
                    // When no user is cached, the database load is tried and userO is read again.
                    // If it is still unset, the token is sent as null.
                    String userToken = null;
                    if (StaticVarRestore.userO != null) {
                        userToken = StaticVarRestore.userO.getUserToken();
                    } else {
                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                        if (StaticVarRestore.userO != null) {
                            userToken = StaticVarRestore.userO.getUserToken();
                        }
                    }

                    intent.putExtra("user_token", userToken);

                    intent.putExtra("title", getString(R.string.menu_map_team));
                    intent.putExtra("url",
                            "https://game-host.example/puzzle/team/score/view");
                    startActivity(intent);

                }catch (Exception e) {
                    Toast.makeText(FreePuzzleMap.this,R.string.error_msg,Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button resultAR = puzzleResultView.findViewById(R.id.resultAR);
        final int resultARCheck = puzzleObject.getResultARImageCheck();

        resultAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionUtils.PermissionListener permissionListener =
                        new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                openPuzzleARCamera(puzzleObject,resultARCheck);
                            }
                        };
                if(permissionListenerHashMap ==null){
                    permissionListenerHashMap = new HashMap<>();
                }
                // Key 1 matches the request code passed below, so the permission result can find
                // this listener. A later click replaces it.
                permissionListenerHashMap.put(1,permissionListener);
                PermissionUtils.requestPermission(FreePuzzleMap.this,new String[]{Manifest.permission.CAMERA},
                        getString(R.string.permission_request_camera_ar),1,permissionListener);
            }
        });
    }

    private void openPuzzleARCamera(final Puzzle puzzle, final int resultARCheck){

        // Any earlier notice dialog is cancelled, so only one is ever open.
        if(arNoticeDialog != null)
            arNoticeDialog.cancel();

        arNoticeDialog = SystemDialog.getDefaultDialogForm1(this,
                getString(R.string.helpful_tips),
                getString(R.string.ar_use_notice),
                getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // record the AR click
                                ContentValues cv = new ContentValues();
                                cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                cv.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                                        format(new Date()));

                                cv.put("type", "ar_memorial_click");
                                CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "user_behavior_record_data", cv);
                            }
                        }).start();
                        if(arNoticeDialog!=null){
                            arNoticeDialog.show();
                        }
                        Intent intent = new Intent(FreePuzzleMap.this, PuzzleARActivity.class);
                        intent.putExtra("puzzle_id", puzzle.getId());
                        // Only a check value of exactly 1 is passed on as true.
                        intent.putExtra("result_ar_check", resultARCheck == 1);
                        startActivity(intent);

                    }
                },null,null);
        if (arNoticeDialog != null) {
            arNoticeDialog.show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is built only in stage debug mode. Otherwise the default handling
        // applies.
        if(Constant.stageDebug) {
            buildMenu(menu);
            return true;
        }
        else {
            return super.onCreateOptionsMenu(menu);
        }
    }



}
