package com.lorrelin.map;
import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.ads.AdView;
import com.lorrelin.R;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.blescan.BeaconData;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.InGuideAdView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.TutorialImageView;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.BackpackDialogFragment;
import com.lorrelin.view.EnableViewPager;
import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerEventListener;
import com.qozix.tileview.paths.DrawablePath;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Game map screen. It shows stage markers on a TileView, reacts to marker taps, and warns about
 * location permission, Bluetooth and location services. It also handles puzzle, backpack count,
 * schedule and ad broadcasts.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {
    final String TAG = "FreePuzzleMap";
    private Sensor mSensor;

    TileView tileView;//地图
    RelativeLayout tileViewRelative;
    FrameLayout basedFrame;//地图容器
    int newCornerIndex = -1;//最新的边角图Id
    int newCornerCounter = 0;//记录新的边角图加载

    int cornerMapCurrentId = -1;//当前边角图Id

    //Map control
    boolean timerEnd = false;
    boolean repeatDetectFinishedSpot = false;
    boolean otherActivity = false;
    boolean onPause = false;

    boolean directTrigger = true;

    boolean notice = true;

    int detectStage;//当前检测到的stage
    EventView eventView;
    ArrayList<StagePlayObject> mapSpotList;

    //Beacon view
    ArrayList<BeaconData> signalList;
    ArrayList<BeaconData> nextRound;
    Timer userTimer;
    Timer timer;
    boolean cancelDirUpdate = false;
    float timeCounter;
    boolean listenSignal = false;
    boolean startBeaconSort = false;

    /**
     * Map control
     *
     * */
    int mapIndex = -1;
    boolean mapSwitchStart = false;//开启地图切换模式
    boolean switchMap = false;

    Toolbar mToolbar; //GameSpotDialog用

    TextView toolbarTitle;

    /**
     * uiFrame - 底部
     * menu - popupMenu圖示
     * noteBtn - 遊戲notification
     * locationHintDialog - 定位提醒
     */
    Handler handler = new Handler(Looper.getMainLooper());
    ArrayList<ImageView> markerList;
    View uiFrame;
    View titleFrame;
    TextView title;
    ImageView titleTutorial;
    View menu;
    ImageView storyImage, storyImageBlur, storyImageCover;
    TextView storyTitle, storyContent;
    View storyBtnBar;
    Button storyBtn;
    View storyClose;
    View storyImageFrame;
    ScrollView storyScroll;
    View storyBoard;
    StoryBoardListener storyBoardListener;
    View noteBtn;
    GameSpotDialog gameSpotDialog;
    Dialog registerDialog;
    Dialog puzzleStartDialog;
    View puzzleResultView;
    Dialog arNoticeDialog;

    boolean gps = false;//是否有GPS

    RelativeLayout cover;

    //menu popup
    PopupWindow mMenuPopupWindow;
    View mMenuPopupLayout;

    //map popup
    PopupWindow mMapPopupWindow;
    View mMapPopupLayout;


    boolean puzzle = true;
    boolean puzzleTutorial = false;
    boolean mapSwitch = false;
    boolean disableInitialCenter = false;

    /**
     * Tutorial
     */
    Dialog gpsDialog, permissionDialog, locationHintDialog;//定位提醒、權限提醒
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;


    /**
     * 功能bar
     */
    View sideTagExhibitor, sideTagCoupon, bottomDiv;
    View bgLocationMenu;
    View onUserLocationClick;

    //Search components
    View functionPanel;
    View search;
    PuzzleSearchView mSearchView;
    ExhibitorsView mExhibitorsView;
    boolean onSearch = false;
    Dialog backDialog;
    RelativeLayout popFrame;
    View gameCluesBtn, gameQrScanBtn, gameBackpackBtn;

    View gameCluesFrame, gameBackpackFrame;

    //Backpack
    BackpackDialogFragment backpackDialogFragment;
    TextView clueCountText, bpCountText;
    int clueCount = 0;


    //Tutorial
    Dialog tutorialDialog;
    TutorialImageView tutorialView;
    AdView adBannerView;

    Dialog puzzleUploadDialog;

    double correctionAngle = 0;//地圖校正角度
    DrawablePath directionPath;//途徑點連線
    HashMap<ImageView, Integer> markerMap;//連結Marker圖片：MarkerId

    double leftMove, leftPercent;
    double topMove, topPercent;
    ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    int currentMapIndex = 0;
    boolean centerClick = false;
    boolean onDestroy = false;
    boolean markerClicked = false;
    private MarkerEventListener markerEventListener = new MarkerEventListener() { //監聽 - 點擊Marker
        @Override
        public void onMarkerTap(View view, int i, int i1) {
            AnimationTools.startScaleUpAnimation(view,1.5f, 0.8f, 0.5f, 1f);

            // Any marker tap brings the bottom UI frame back if it was hidden.
            if (uiFrame.getVisibility() != View.VISIBLE){
                showUIFrame();
            }

            markerClicked = true;
            boolean isMarkerClick = false;
            //點擊正確的Marker
            for (ImageView marker : markerList){
                if (marker == view){
                    isMarkerClick = true;

                    //取得Marker Id
                    int markerId = markerMap.get(view);
                    int stageId = getMarkerStageId(markerId);

                    //ArrayList中stage位置
                    if (stageId >= 0){
                        StagePlayObject stagePlayObject = StaticVarRestore.gamePlayO.getStageList().get(stageId);
                        //第一次點擊顯示Title, 若點擊被選中則顯示StageDialog
                        if (selectedMarkerId != markerId){
                            updateSelectedMarker(true, markerId);
                        }else {
                            if (stagePlayObject != null){
                                if (!stagePlayObject.getTmAnswerStatus() && !stagePlayObject.getStageFinish()){
                                    showHintDialog(stageId);
                                }else {
                                    //已完成該任務或是答案項目(題目已猜對)
                                    callStageDialog(stageId, STAGE_PREVIEW, true);
                                }
                            }
                        }

                        //set up map path
                        setUpMapPath(stageId);
                    }
                    break;
                }
            }

            // A tap on any view not in markerList is handled as a tap on the user's current
            // marker, with the same select-then-open rule.
            if (!isMarkerClick){
                //點擊使用者Marker
                int userMarkerId = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();
                int stageId = getMarkerStageId(userMarkerId);

                if (stageId >= 0){
                    StagePlayObject stagePlayObject = StaticVarRestore.gamePlayO.getStageList().get(stageId);
                    if (selectedMarkerId != userMarkerId){
                        updateSelectedMarker(true, userMarkerId);
                    }else {
                        if (stagePlayObject != null){
                            if (!stagePlayObject.getTmAnswerStatus() && !stagePlayObject.getStageFinish()){
                                showHintDialog(stageId);
                            }else {
                                //已完成該任務或是答案項目(題目已猜對)
                                callStageDialog(stageId, STAGE_PREVIEW, true);
                            }
                        }
                    }

                    //set up map path
                    setUpMapPath(stageId);
                }
            }
        }
    };

    //Marker title
    int selectedMarkerId = -1;//用於判斷Marker第二次點擊

    Queue<MapMarkerObject> mapMarkerCacheList;

    public static boolean isStageFinish;
    public final int STAGE_PREVIEW = 0;
    public final int STAGE_SPOT = 1;
    public final int STAGE_MERCHANDISE = 2;

    //New Badge計數
    int backpackNewCount = 0; //backPack panel
    int solutionNewCount = 0;
    int eventNewCount = 0;
    Random rand = new Random();

    boolean noGpsSignal = false;

    String date;
    Vibrator vib;

    //for displaying area ad
    InGuideAdView adView;
    Dialog adDialog;
    boolean adViewOn = false;

    private interface StoryBoardListener {
        void onHide();

        void onShow();
    }

    //Event Listener
    interface EventListener{
        void onEventFinished();
    }
    EventListener eventListener;

    //Cool Down & Running Timeout
    static final int TIMEOUT_RUNNING = 0;
    static final int TIMEOUT_COOLDOWN = 1;
    int timeoutStatus = -1;
    double PERIOD = 1.2;
    private Sensor aSensor;

    GPSResultReceiver gpsResultReceiver;

    //Puzzle - AR
    BroadcastReceiver puzzleResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPuzzleResult();
        }
    };
    BroadcastReceiver endARReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The puzzle is read for the current game before asking for the camera permission, so
            // the AR camera opens with that puzzle and its result check value.
            final Puzzle puzzle = CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId());
            final int resultARCheck = puzzle.getResultARImageCheck();

            final PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    openPuzzleARCamera(puzzle, resultARCheck);
                }
            };

            if (permissionListenerHashMap == null) {
                permissionListenerHashMap = new HashMap<>();
            }
            // The listener is stored under the same request code 1 passed to requestPermission
            // below.
            permissionListenerHashMap.put(1, listener);

            PermissionUtils.requestPermission(FreePuzzleMap.this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, listener);

        }
    };

    //Bp Update
    BroadcastReceiver bpCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "solution" or "event" extra (-1) resets that badge to 0. Otherwise the
            // value is added to the current count, e.g. 2 new solutions plus an extra of 3 gives
            // 5.
            int solution = intent.getIntExtra("solution", -1);
            //更新計數
            if (solution != -1){
                updateSolutionCount(solutionNewCount + solution);
            }else {
                updateSolutionCount(0);
            }
            int ev = intent.getIntExtra("event", -1);
            if (ev != -1){
                updateEventCount(eventNewCount + ev);
            }else {
                updateEventCount(0);
            }
        }
    };

    //Schedule alarm
    BroadcastReceiver scheduleAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("scheduleAlarm", "receive");
            try {
                Bundle data = intent.getBundleExtra("data");
                String place = data.getString("schedule_event_place");
                String startTime = data.getString("schedule_event_start_time");
                // Start times must be in "yyyy-MM-dd HH:mm:ss" form and are parsed in the device's
                // default time zone. An unparsable time only logs and shows nothing.
                Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);
                //只提醒尚未開始的行程
                if (startDate.getTime() >= System.currentTimeMillis()) {
                    String scheduleName = data.getString("schedule_name");
                    String eventName = data.getString("schedule_event_name");
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(startDate);
                    String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
                    String minute = Integer.toString(calendar.get(Calendar.MINUTE));
                    // Minutes are zero-padded but hours are not, e.g. 9 h 5 min gives "9:05".
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    } else if (minute.length() == 0) {
                        minute = "00";
                    }
                    String message = scheduleName + " " + eventName + " "
                            + getString(R.string.schedule_alarm_2) + " " + place + " "
                            + getString(R.string.schedule_alarm_3) + " " + hour + ":" + minute + " "
                            + getString(R.string.schedule_alarm_4);

                    if (vib == null) {
                        initialVibrate();
                    }
                    // Re-checked so vibrate is only called on a non-null Vibrator.
                    if (vib != null) {
                        vib.vibrate(1000);
                    }

                    if (Constant.scheduleDebug) {
                        Log.e(eventName, startTime);
                    }

                    //show the toast five times
                    for (int i = 0; i < 5; i++) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (ParseException e) {
                Log.e(TAG, "receiveAlarmBroacastException");
            }
        }
    };

    //Advertisement alarm
    BroadcastReceiver advertisementAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TimerAdAlarm", "receive");
            try {
                //廣告已顯示時不再跳出
                if (adDialog == null || !adDialog.isShowing()) {
                    Bundle data = intent.getBundleExtra("data");
                    String startTime = data.getString("start_time");
                    Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);
                    data.getInt("ad_id");
                    data.getInt("guide_id");
                    String adName = data.getString("ad_name");
                    String adDescription = data.getString("ad_description");
                    data.getString("ad_url");
                    String adImage = data.getString("ad_image");
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(startDate);
                    Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
                    String minute = Integer.toString(calendar.get(Calendar.MINUTE));
                    if (minute.length() != 1) {
                        minute.length();
                    }

                    adDialog = SystemDialog.systemAdDialog(context, adName, adDescription, adImage);
                    if (adDialog != null) {
                        adDialog.cancel();
                        adDialog.show();
                    }

                    if (vib == null) {
                        initialVibrate();
                    }
                    if (vib != null) {
                        vib.vibrate(1000);
                    }

                    if (Constant.timerAdDebug) {
                        Log.d(adName, startTime);
                    }
                } else {
                    Log.d(TAG, "receiveAdAlarmBlocked");
                }
            } catch (ParseException e) {
                Log.e(TAG, "receiveAdAlarmBroadcastException");
            }
        }
    };

    Bitmap screenCapture;


    //Sensor
    SensorManager sensorManager;
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    float formerValues = -999;
    final float ALPHA = 0.25f;

    boolean firstResume = true;


    //preview pager
    PreviewPagerAdapter previewPagerAdapter;
    EnableViewPager previewPager;

    final int REQUEST_QR_SCANNER_SPOT = 101;
    final int REQUEST_PUZZLE_RESULT = 102;

    static int lastStage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_map_v2);

        initialBannerAds();

        //保持螢幕長亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //取得markerSize
        BitmapUtils.getGridItemSize(this);

        // Game data arrives through a callback. When StaticVarRestore.gamePlayO is still null the
        // activity closes; otherwise the gps flag is set before createActivity, and the location
        // check starts last.
        getGamePlayObject(new ImmersiveActivity.GamePlayObjectListener() {
            @Override
            public void onGameLoaded(GamePlayObject gamePlayObject) {
                //確認遊戲資料已經抓到
                if (StaticVarRestore.gamePlayO == null){
                    finish();
                }else {
                    gps = StaticVarRestore.gamePlayO.containGps();

                    createActivity();

                    //Thread for checking location status
                    locationStatusCheckingThread();
                }
            }
        });
    }



    @Override
    public boolean onSupportNavigateUp() {

        // Going up from an open spot dialog hides it and the toolbar shown for it.
        if (gameSpotDialog != null){

            gameSpotDialog.hide();

            mToolbar.setVisibility(View.GONE);
        }

        return super.onSupportNavigateUp();
    }

    /**
     * Starts the periodic location status check for games that use beacons or GPS.
     */
    private void locationStatusCheckingThread(){

        //no beacon and no GPS, nothing to check
        if(!beacon && !gps) return;

        // Runs on the Timer's own thread, first after 5 s and then every 5 s, so every view change
        // in checkLocationStatus is posted with runOnUiThread. cancel() only stops later runs, so
        // the current run still calls checkLocationStatus, which returns early once the activity
        // is finishing.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isFinishing()) cancel();
                checkLocationStatus();
            }
        }, 5000, 5000);
    }

    /**
     * Shows a message on the map based on the phone's location status
     * 1. the permission for location is not granted
     * 2. bluetooth is turned off (only for beacon games)
     * 3. both GPS and network location are turned off
     * Clicking the message leads to the permission request or the matching settings page.
     * Otherwise a shown message is hidden.
     */
    private void checkLocationStatus(){

        // Re-checked because the timer thread can call this after the activity has started
        // finishing.
        if (this.isFinishing()) return;

        //no beacon and no GPS, nothing to check
        if(!beacon && !gps) return;

        final TextView mapMsg;

        try{

            //check if the message is needed

            mapMsg = findViewById(R.id.mapMessage);

            // Without a mapMessage view in the layout there is nothing to show, so the check ends.
            if (mapMsg == null) return;

            // The tag records whether the message is currently shown. A null tag is set to false
            // first so the boolean cast below cannot unbox null.
            if (mapMsg.getTag() == null) mapMsg.setTag(false);
            // Snapshot taken before posting: the hide branch only acts if the message was shown
            // when this run read the tag.
            final boolean show = (boolean) mapMsg.getTag();

            //1 - check the location permission
            if (!PermissionUtils.isPermissionGranted(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapMsg.setText(R.string.location_status_permission);
                        mapMsg.setTag(true);
                        mapMsg.setVisibility(View.VISIBLE);

                        mapMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request code 2 is used for the location permission requested
                                // from the map message.
                                ActivityCompat.requestPermissions(FreePuzzleMap.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        2);
                            }
                        });
                    }
                });
                return;
            }

            //2 - check the bluetooth status
            if (beacon) {

                // The default adapter is fetched lazily. When it is null the Bluetooth check is
                // skipped and the location check still runs.
                if (mBLEAdapter == null) {
                    mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
                }

                if (mBLEAdapter != null && !mBLEAdapter.isEnabled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mapMsg.setText(R.string.location_status_bluetooth);
                            mapMsg.setTag(true);
                            mapMsg.setVisibility(View.VISIBLE);

                            mapMsg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FreePuzzleMap.this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                }
                            });
                        }
                    });
                    return;
                }
            }

            //3 - gps status
            if (LocationUtils.checkGpsStatus(this) || LocationUtils.checkNetworkStatus(this)) {

                //hide the message and reset the tag

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            mapMsg.setVisibility(View.GONE);
                            mapMsg.setTag(false);
                            mapMsg.setOnClickListener(null);
                        }
                    }
                });

            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapMsg.setText(R.string.location_status_location);
                        mapMsg.setTag(true);
                        mapMsg.setVisibility(View.VISIBLE);

                        mapMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FreePuzzleMap.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                    }
                });
                return;
            }


        } catch (Exception e) {

            // Catching everything here keeps an exception from escaping the TimerTask, because an
            // uncaught exception ends the java.util.Timer thread and the 5 s checks would stop.
            e.printStackTrace();
        }
    }



}
