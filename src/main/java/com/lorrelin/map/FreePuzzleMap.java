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
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.GPSService;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.MapObject;
import com.lorrelin.playgame.PuzzleARActivity;
import com.lorrelin.object.MultipleRouteObject;
import com.lorrelin.playgame.MultiRouteActivity;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.web.GameWebActivity;
import org.json.JSONObject;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;
import java.util.Collections;
import java.util.Comparator;
import com.lorrelin.asynctask.DBUpdateStageVisitCountAsynctask;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.ExhibitorObject;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.web.TeamWaitingView;
import android.app.Service;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.StampObject;
import java.util.Iterator;
import java.util.LinkedList;
import android.view.ViewGroup;
import com.lorrelin.dialog.PuzzleDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import com.lorrelin.bitmap.BitmapDecoderFile;
import com.lorrelin.playgame.CouponListActivity;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.lorrelin.zxing.ScannerActivity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.widget.ListView;
import com.google.ar.core.ArCoreApk;
import com.lorrelin.arcore.augmentedimage.augmentedimage.SceneArActivity;
import com.lorrelin.playgame.ARActivity;
import com.lorrelin.v2.guide.ReportActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Canvas;
import android.provider.OpenableColumns;
import androidx.core.content.FileProvider;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lorrelin.asynctask.ScreenShotFilesMkdirAsynctask;
import com.lorrelin.dialog.TourRatingDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.object.UserObject;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import com.lorrelin.asynctask.DBSaveSpotPreviewRecordAsynctask;
import com.lorrelin.utility.SoundPlayer;
import java.util.Map;
import android.annotation.SuppressLint;
import com.commit451.nativestackblur.NativeStackBlur;
import com.lorrelin.asynctask.DBUpdateGameRecordAsyntask;
import com.lorrelin.object.EventObject;
import android.app.AlarmManager;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ScheduleEventObject;
import com.lorrelin.object.ScheduleObject;
import java.util.concurrent.TimeUnit;
import com.lorrelin.object.EventTriggerObject;
import com.lorrelin.playgame.EventPlayActivity;
import org.json.JSONArray;
import android.widget.BaseAdapter;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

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
    /**
     * cornerMapCurrentId is a position in the map array, and -1 is treated as none recorded.
     * newCornerIndex and newCornerCounter track a candidate map across GPS readings.
     */
    int newCornerIndex = -1;//最新的边角图Id
    int newCornerCounter = 0;//记录新的边角图加载

    int cornerMapCurrentId = -1;//当前边角图Id

    //Map control
    boolean timerEnd = false;
    boolean repeatDetectFinishedSpot = false;
    boolean otherActivity = false;
    /**
     * While true, events found by GPS or beacon checks are dropped without a record; calls with
     * isFromCallBack still go through.
     */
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
    Timer locationStatusTimer;
    Timer signalListenTimer;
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


    /**
     * Puzzle-mode switch read by the hint click handlers, which use it to gate detection and
     * answer flagging.
     */
    boolean puzzle = true;
    /**
     * Set by OnlinePuzzleMap and GpsPuzzleMap: their stages open one at a time (openNextStage)
     * instead of all at once.
     */
    boolean linear = false;
    /**
     * GPSService branch and notification source; the GPS puzzle maps set their own.
     */
    int gpsServiceType = 4;
    int gpsServiceSource = GPSService.FROM_FREE_PUZZLE;
    boolean routeChoosing = false;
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

    /**
     * Static, so the value is shared by every instance of this activity and stays set after this
     * one finishes.
     */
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
    /**
     * Set up on first use in displayEventNotice; stays null if initialVibrate cannot provide one,
     * and vibration is then skipped.
     */
    Vibrator vib;

    //for displaying area ad
    InGuideAdView adView;
    Dialog adDialog;
    boolean adViewOn = false;

    /**
     * Hooks around the storyboard shown before a stage opens.
     * Notified when back hides the story board.
     */
    private interface StoryBoardListener {
        void onHide();

        void onShow();
    }

    //Event Listener
    /**
     * Interface used for triggering a callback
     * after the {@link EventView} has been created.
     * Only called inside {@link #initialEvent(boolean, EventListener)}
     * if needed.
     */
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
    final int REQUEST_ROUTE = 103;

    /**
     * Static, so it outlives this activity instance. It is set only when a location trigger (type
     * 1) opens a stage, and -1 means no stage has been triggered yet.
     * initialActivity resets it to -1.
     */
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
        locationStatusTimer = new Timer();
        locationStatusTimer.scheduleAtFixedRate(new TimerTask() {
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



    public interface DialogFinishMethod {
        void afterDialogFinish();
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
            GPSService.service_type = gpsServiceType;

            Intent intent = new Intent(FreePuzzleMap.this,GPSService.class);
            intent.putExtra(GPSService.SERVICE_SOURCE,gpsServiceSource);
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

        registerReceiver(scheduleAlarmReceiver, new IntentFilter("ScheduleEvent"));
        registerReceiver(advertisementAlarmReceiver, new IntentFilter("TimerAdvertisement"));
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

            if (StaticVarRestore.gamePlayO.getMap() != null)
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
                // The pager pages the adapter's filtered list, not the whole stage list.
                final StagePlayObject nextStage = previewPagerAdapter.getItem(i);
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
                    indexOf = previewPagerAdapter.displayList.indexOf(targetStagePlayObject);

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
     * A game without a puzzle record has no result. A finish value of 1 opens the result view.
     */
    private void checkPuzzleResult(){
        Puzzle puzzleO = CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId());
        if(puzzleO != null && puzzleO.getPuzzleFinish()==1){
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
        Bitmap resultImg = puzzleObject != null ? GetRecyclableBitmap.img_catch(this, Uri.parse(puzzleObject.getResultImg())) : null;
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
        // The AR photo is taken for a puzzle, so it needs one.
        resultAR.setEnabled(puzzleObject != null);
        final int resultARCheck = puzzleObject != null ? puzzleObject.getResultARImageCheck() : 0;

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

    // 除錯用選單：列出所有可觸發的關卡
    private void buildMenu(Menu menu) {
        // Item 0 is the back entry. The others are numbered from 1, one for each stage marker
        // found without a beacon on any map. Detect type 0 shows as BCN, 1 as GPS, and any other
        // value shows blank. The item id is the stage's position in the stage list plus one.
        menu.clear();
        if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getStageList() != null
                && StaticVarRestore.gamePlayO.getStageList().size() > 0) {
            menu.add(0, 0, 0, getString(R.string.backward));
            int index = 1;
            for (StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()) {
                for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
                    if (map.containsMarkerWithNoBeacon(stage.getMarkerId())) {
                        String detectType = map.getMarkerObject(stage.getMarkerId()).getMarkerDetectType() == 0 ? "BCN"
                                : map.getMarkerObject(stage.getMarkerId()).getMarkerDetectType() == 1 ? "GPS" : "";
                        int spotKeyId = stage.getSpotKeyId();
                        menu.add(0, StaticVarRestore.gamePlayO.getStageList().indexOf(stage) + 1, index, index + ". [" + detectType + "] " + stage.getStageName() + "(KID=" + spotKeyId + ")");
                        index++;
                    }
                }
            }
        }
    }

    // 除錯模式下，點選選單項目即模擬觸發該關卡
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The simulated triggers only run in stage debug mode. Any exception while resolving the
        // item returns false instead of crashing.
        if (Constant.stageDebug) {
            try {
                if (item.getItemId() != 0) {
                    int markerId = StaticVarRestore.gamePlayO.getStageList().get(item.getItemId() - 1).getMarkerId();
                    MapMarkerObject targetMarker = null;
                    for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
                        for (MapMarkerObject marker : map.getMapMarkerList()) {
                            if (marker.getMarkerId() == markerId) {
                                targetMarker = marker;
                                break;
                            }
                        }
                        if (targetMarker != null) break;
                    }
                    boolean searchShowing = mSearchView != null && mSearchView.isSearchViewShowing();
                    boolean exhibitorsShowing = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();
                    boolean eventShowing = eventView != null && eventView.isEventViewShowing();
                    // The trigger is ignored while an ad, event, search or exhibitor overlay is
                    // showing.
                    if (targetMarker != null && !adViewOn && !eventShowing && !searchShowing && !exhibitorsShowing) {
                        if (targetMarker.getMarkerDetectType() == 0) {
                            if (directTrigger || (!checkTalkDialogVisibility() && !checkStoryBoardVisibility())) {
                                // A beacon marker is replayed with its configured RSSI, and
                                // battery -1 is passed as the battery value.
                                setBeaconDetectAction(targetMarker.getIbeaconObj().getUUID(),
                                        targetMarker.getIbeaconObj().getMajor(), targetMarker.getIbeaconObj().getMinor(),
                                        targetMarker.getIbeaconObj().getRssi(), -1);
                            }
                        } else {
                            // A GPS marker is simulated by broadcasting stageFilter with the
                            // marker id and its coordinates.
                            Intent intent = new Intent("stageFilter");
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("provider_check", true);
                            bundle.putInt("result", targetMarker.getMarkerId());
                            bundle.putDouble("Long", targetMarker.getMarkerGpsLong());
                            bundle.putDouble("Lat", targetMarker.getMarkerGpsLat());
                            intent.putExtra("data", bundle);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }
                } else {
                    closeOptionsMenu();
                }
                return super.onOptionsItemSelected(item);
            } catch (Exception e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void initialTileAction() {
        final GamePlayObject gamePlayI = StaticVarRestore.gamePlayO;

        if (gamePlayI == null) return;

        if (mapSpotList == null) return;

        correctionAngle = StaticVarRestore.gamePlayO.getMap().getCorrectionAngle();

        // disableInitialCenter holds for one pass only. Path and selection are still set up, but
        // the user marker is not placed and the view is not framed, and the flag is then cleared.
        if (!disableInitialCenter) {
            if (gamePlayI.getMap().containsMarker(gamePlayI.getCurrentUserMarkerId())) {
                FreePuzzleMap.this.setUserMarker(gamePlayI.getCurrentUserMarkerId());
            }
            // When the current target is not on this map, the first listed spot whose marker
            // exists on this map becomes the target. That fallback is skipped right after a search
            // so the searched target is kept.
            if (!gamePlayI.getMap().containsMarker(gamePlayI.getCurrentTargetMarkerId())) {
                StagePlayObject targetSpot = null;
                if (!onSearch && mapSpotList != null && mapSpotList.size() > 0) {
                    for (StagePlayObject data : mapSpotList) {
                        if (StaticVarRestore.gamePlayO.getMap().getMarkerObject(data.getMarkerId()) != null) {
                            targetSpot = data;
                            break;
                        }
                    }
                }
                if (targetSpot != null) {
                    FreePuzzleMap.this.updateSelectedMarker(false, targetSpot.getMarkerId());
                    FreePuzzleMap.this.setUpMapPath(targetSpot.getStageId());
                    if (mapSpotList.get(0).getIsShowing()) {
                        if (tileView != null)
                            FreePuzzleMap.this.frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(targetSpot.getMarkerId()).getMarkerLeft(),
                                    StaticVarRestore.gamePlayO.getMap().getMarkerObject(targetSpot.getMarkerId()).getMarkerTop());
                    }
                }
            } else {
                FreePuzzleMap.this.setUpMapPath(gamePlayI.getCurrentTargetIndex());
                FreePuzzleMap.this.updateSelectedMarker(false, gamePlayI.getCurrentTargetMarkerId());
                if (gamePlayI.getStageByMarkerId(gamePlayI.getCurrentTargetMarkerId()).getIsShowing()) {
                    if (tileView != null)
                        FreePuzzleMap.this.frameTo(gamePlayI.getMap().getMarkerObject(gamePlayI.getCurrentTargetMarkerId()).getMarkerLeft(),
                                gamePlayI.getMap().getMarkerObject(gamePlayI.getCurrentTargetMarkerId()).getMarkerTop());
                }
            }
        } else {
            disableInitialCenter = false;
            if (!gamePlayI.getMap().containsMarker(gamePlayI.getCurrentTargetMarkerId())) {
                StagePlayObject targetSpot = null;
                if (!onSearch && mapSpotList != null && mapSpotList.size() > 0) {
                    for (StagePlayObject data : mapSpotList) {
                        if (StaticVarRestore.gamePlayO.getMap().getMarkerObject(data.getMarkerId()) != null) {
                            targetSpot = data;
                            break;
                        }
                    }
                }
                if (targetSpot != null) {
                    int targetIndex = targetSpot.getStageId();
                    FreePuzzleMap.this.updateSelectedMarker(false, targetSpot.getMarkerId());
                    FreePuzzleMap.this.setUpMapPath(targetIndex);
                }
            } else {
                FreePuzzleMap.this.setUpMapPath(gamePlayI.getCurrentTargetIndex());
                FreePuzzleMap.this.updateSelectedMarker(false, gamePlayI.getCurrentTargetMarkerId());
            }
        }
        // Reset here so that only the first pass after a search skips the fallback.
        onSearch = false;
    }

    public void registerOrientationSensor() {
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregisterOrientationSensor() {
        // An IllegalArgumentException from unregistering is swallowed, which makes a repeated
        // unregister harmless.
        try {
            sensorManager.unregisterListener(this, aSensor);
            sensorManager.unregisterListener(this, mSensor);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Exponential smoothing with factor 0.25. Example: previous 10 and new 14 give 10 + 0.25 × 4 =
     * 11. On the first reading output is null and the raw input is kept unchanged.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null)
            return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + 0.25f * (input[i] - output[i]);
        }
        return output;
    }

    public void calculateOrientation() {
        float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(R, values);

        // getOrientation returns the azimuth in radians from -π to π, so this gives -180 to 180
        // degrees.
        values[0] = (float) Math.toDegrees(values[0]);

        // An azimuth of exactly 0 is skipped, so the user frame keeps its last rotation.
        if (values[0] != 0) {
            formerValues = values[0];
            float correction = 0;
            // Only a non-negative correctionAngle is applied. Example: an azimuth of -30 with a
            // correction of 15 rotates the frame to -15.
            if (correctionAngle >= 0) correction = (float) correctionAngle;
            if(userFrame!=null) userFrame.setRotation(formerValues + correction);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // The values are cloned because the framework may reuse the event's array after this
            // callback returns.
            magneticFieldValues = lowPass(event.values.clone(), magneticFieldValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
        }

        calculateOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        onPause = false;

        registerOrientationSensor();

        // With background location permission, the earlier background notification (id 2) is
        // removed. Without it, the GPS service runs only while this screen is resumed and is
        // stopped again in onPause.
        if(checkHasBackgroundLocationPermission()) {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(Constant.NOTIFICATION_ID_MAP_GPS);
            }
        }else{
            if (gps) {
                GPSService.service_type = gpsServiceType;
                Intent intent = new Intent(FreePuzzleMap.this,
                        GPSService.class);
                intent.putExtra(GPSService.SERVICE_SOURCE, gpsServiceSource);

                // From Android O onward a service started while the app is in the background must
                // be a foreground service.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }

        // These three receivers are registered on every resume and unregistered in onPause, so the
        // two must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                puzzleResultReceiver,
                new IntentFilter("show_puzzle_result"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                endARReceiver,
                new IntentFilter("show_end_ar"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                bpCountReceiver,
                new IntentFilter("update_bp_count"));

        notice = true;

        onDestroy = false;

        otherActivity = false;

        // Location status is not checked on the first resume, only when the screen comes back
        // later.
        if (firstResume) {
            firstResume = false;
        } else {
            checkLocationStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        onPause = true;

        unregisterOrientationSensor();

        if(checkHasBackgroundLocationPermission()) {
            // otherActivity suppresses the ongoing beacon notification when the user moves to
            // another screen of the app.
            if (!otherActivity) {
                pushBeaconOngoingNotification(getClass(),"Puzzle");
            }
        }else{
            if (gps) {
                Intent intent = new Intent(FreePuzzleMap.this,
                        GPSService.class);
                stopService(intent);
            }
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(puzzleResultReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(endARReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(bpCountReceiver);

        GetRecyclableBitmap.cleanAllImage();

        // The upload thread is created once and reused, and it is started on every pause.
        if(StaticVarRestore.recordUploadService == null) {
            StaticVarRestore.recordUploadService = new ServerUpdateStageVisitCountThread(
                    FreePuzzleMap.this);
        }

        if(StaticVarRestore.recordUploadService != null) {
            StaticVarRestore.recordUploadService.startOnPauseUpdateThread(StaticVarRestore.tempUserId);
        }
    }

    @Override
    protected void onDestroy() {
        if (tileView != null) {
            tileView.clear();
            tileView = null;
        }
        // The notification manager is fetched again here because it may never have been set on
        // this instance.
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Constant.NOTIFICATION_ID_MAP_GPS);

        // Voice playback is stopped before the dialog is torn down and removed from the frame.
        if (gameSpotDialog != null) gameSpotDialog.checkAndStopVoicePlaying();

        if (backDialog != null && backDialog.isShowing()) backDialog.dismiss();

        // Unregistering a receiver that was never registered can throw, so the failure is ignored.
        try {
            unregisterReceiver(scheduleAlarmReceiver);
        } catch (Exception e) {
        }

        if (gps) {
            Intent intent = new Intent(FreePuzzleMap.this,
                    GPSService.class);
            stopService(intent);
            if (gpsResultReceiver != null) {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(gpsResultReceiver);
                gpsResultReceiver = null;
            }
        }

        try {
            unregisterReceiver(advertisementAlarmReceiver);
        } catch (Exception e) {
        }

        if(eventView != null)
        {
            eventView.onEventDestroyed();
            eventView = null;
        }
        if(adView != null)
        {
            adView.onAdViewDestroyed();
            adView = null;
        }
        if (gameSpotDialog != null) {
            gameSpotDialog.onGameSpotDialogDestroyed();
            basedFrame.removeView(gameSpotDialog);
            gameSpotDialog = null;
        }
        if(mSearchView != null) {
            mSearchView.onSearchViewDestroyed();
        }
        if(mExhibitorsView != null) {
            mExhibitorsView.onExhibitorsViewDestroyed();
        }
        if(tutorialView != null) {
            tutorialView.onTutorialViewDestroyed();
        }
        if(adBannerView != null) {
            adBannerView.destroy();
        }
        if(locationStatusTimer != null) {
            locationStatusTimer.cancel();
        }
        if(timer != null) {
            timer.cancel();
        }
        if(userTimer != null) {
            userTimer.cancel();
        }
        if(signalListenTimer != null) {
            signalListenTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Closes the listening window by setting listenSignal to false, first after 1 s and then every
     * PERIOD seconds (PERIOD 1.5 gives 1500 ms). Any fraction of a millisecond is truncated, and a
     * result of 0 ms makes scheduleAtFixedRate throw. The task cancels itself once the activity is
     * finishing.
     */
    private void startSignalListenTimer()
    {
        timeoutStatus = 0;
        signalListenTimer = new Timer();
        signalListenTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (directTrigger || (!checkTalkDialogVisibility() && !checkStoryBoardVisibility())) {
                    // The window only closes while beacon mode is on and no alert is showing, so
                    // otherwise collection keeps going.
                    if (beacon && !alertOn) {
                        listenSignal = false;
                    }
                }
                if(isFinishing()) this.cancel();
            }
        }, 1000, (int)(PERIOD*1000));
    }

    /**
     * Runs once per listening window. Sorts the collected beacons by RSSI, strongest first (for
     * example -55 before -70), then tries each in turn and stops at the first one whose detect
     * action returns true. Afterwards it opens a new window by clearing signalList and setting
     * listenSignal back to true.
     */
    private void startBeaconSort()
    {
        if(signalList != null) {
            Collections.sort(signalList, new Comparator<BeaconData>() {
                @Override
                public int compare(BeaconData s1, BeaconData s2) {
                    int compare = s2.rssi - s1.rssi;
                    return compare;
                }
            });

            checkBeaconEvent(signalList);

            for(BeaconData data : signalList)
            {
                if(setBeaconDetectAction(data.beaconUuid, data.major, data.minor, data.rssi, data.battery))
                {
                    break;
                }
            }
        }

        startBeaconSort = false;
        listenSignal = true;
        signalList = null;
    }

    /**
     * Two entries count as the same beacon when major and minor match; the UUID is not compared. A
     * null list is treated as empty.
     */
    private boolean containsBeaconData(ArrayList<BeaconData> list , BeaconData object)
    {
        if(list != null) {
            for (BeaconData data : list) {
                if (data.major == (object.major) && data.minor == (object.minor))
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects beacons in windows. While listenSignal is true, the first sighting of each
     * major/minor pair goes into signalList and repeat sightings go into nextRound. Once the timer
     * sets listenSignal to false, the next scan starts a single sort. Nothing is collected while
     * an alert is on, or while a talk dialog or storyboard is visible, unless directTrigger is
     * set.
     */
    @Override
    public void onScanned(final BeaconData beaconData) {
        super.onScanned(beaconData);

        if (directTrigger || (!checkTalkDialogVisibility() && !checkStoryBoardVisibility())) {
            if (alertOn) return;

            if (listenSignal) {
                if (beaconData != null) {
                    if (signalList == null) signalList = new ArrayList<BeaconData>();
                    if (containsBeaconData(signalList, beaconData) == false) {
                        signalList.add(beaconData);
                    } else {
                        if (nextRound == null) nextRound = new ArrayList<BeaconData>();
                        if (containsBeaconData(nextRound, beaconData) == false) {
                                nextRound.add(beaconData);
                        }
                    }
                }
            } else if (startBeaconSort == false) {
                startBeaconSort = true;

                // nextRound only receives pairs already in signalList, so signalList is non-null
                // whenever this loop runs. The containment check keeps the merged list free of
                // duplicates.
                if(nextRound != null && nextRound.size() > 0)
                {
                    for(BeaconData data : nextRound){

                        if(containsBeaconData(signalList, data)==false){
                            signalList.add(data);
                        }

                    }
                    nextRound = null;
                }

                startBeaconSort();
                return;
            }
        }
    }

    public void initialSearchView() {
        if (mSearchView == null) {
            mSearchView = new PuzzleSearchView(this, true, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                        long id) {
                    hideSoftKeyboard();
                    int keyId = mSearchView.mSearchAdapter.getSpotKeyId(position);
                    StagePlayObject targetStage = StaticVarRestore.gamePlayO
                            .getStageByKeyId(keyId);
                    int targetMap = (int) mSearchView.mSearchAdapter.getItemId(position);
                    int targetStageId = mSearchView.mSearchAdapter.getSpotId(position);
                    int targetMarkerId = mSearchView.mSearchAdapter.getMarkerId(position);

                    // The target index is stored before the map switch or path setup, both of
                    // which work from the current target.
                    StaticVarRestore.gamePlayO.setCurrentTargetIndex(targetStageId);
                    if (targetMap != StaticVarRestore.gamePlayO.getCurrentMapIndex()) {
                        // Set before switching maps so that initialTileAction keeps the searched
                        // target instead of picking the first listed spot.
                        onSearch = true;
                        FreePuzzleMap.this.doManualMapSwitchByMarker(targetMarkerId);
                    } else {
                        FreePuzzleMap.this.setUpMapPath(targetStageId);
                        FreePuzzleMap.this.updateSelectedMarker(false, targetMarkerId);

                        if (targetStage.getIsShowing()) {
                            if (tileView != null)
                                FreePuzzleMap.this.frameTo(StaticVarRestore.gamePlayO.getMap()
                                                .getMarkerObject(targetMarkerId).getMarkerLeft(),
                                        StaticVarRestore.gamePlayO.getMap()
                                                .getMarkerObject(targetMarkerId).getMarkerTop());
                        }
                    }
                    hideSearchView();

                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    hideSearchView();
                }
            }, getResources().getConfiguration().orientation, true, null);
            if (mSearchView != null && mSearchView.getParent() == null) {
                basedFrame.addView(mSearchView);
            }
        }
    }

    /**
     * The view is detached and dropped, so the next initialSearchView call builds a fresh one.
     */
    private void hideSearchView() {
        if (mSearchView != null) mSearchView.hideSearchView();
        basedFrame.removeView(mSearchView);
        this.mSearchView = null;
    }

    public void triggerBackgroundNotify() {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle(getString(R.string.spot_alert_puzzle))
                .setContentText(getString(R.string.resume_tips_puzzle))
                .setSmallIcon(R.drawable.app_icon_white)
                .setLargeIcon(GetRecyclableBitmap.img_catch(this, R.drawable.p_logo_rgb_color_tylpe01));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = getString(R.string.guide);
            // Creating a channel that already exists leaves its user settings in place. The
            // channel has no sound.
            NotificationChannel channel = new NotificationChannel(
                    "ch_map_bg", channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("ch_map_bg");
        }

        Intent resultIntent = new Intent(this, getClass());

        // CLEAR_TOP with SINGLE_TOP brings back the existing map instead of stacking a new one.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setOngoing(false);

        Notification notification = mBuilder.build();
        // 亮燈與暗燈的時間(毫秒)，任一為0則燈光不會閃爍
        notification.ledOffMS = 1000;
        notification.ledOnMS = 1000;
        notification.ledARGB = Color.BLUE;
        // Auto cancel removes the notification when it is tapped. Its id is the same one cancelled
        // in onResume and onDestroy.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        mNotificationManager.notify(Constant.NOTIFICATION_ID_MAP_GPS, notification);
    }

    /*
     * This is the map screen for a free puzzle game, and it switches between the game's maps by
     * beacon, marker or GPS location. The game state is read from StaticVarRestore.gamePlayO, and a
     * switch is only started while mapSwitchStart is false.
     */

    /**
     * Initialize the exhibitors view with click listeners
     * and add it to the main frame layout.
     */
    public void initialExhibitorsView() {
        // This does nothing while a view already exists.
        if (mExhibitorsView == null) {
            mExhibitorsView = new ExhibitorsView(this, 1, null, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    mExhibitorsView.hideExhibitorsView();
                    hideExhibitorsView();
                }
            }, new ExhibitorsView.onExhibitorClick() {
                @Override
                public void onClick(final ExhibitorObject exhibitorO) {

                    if (exhibitorO != null) {
                        int markerMapId = exhibitorO.getMapId();

                        // A negative map ID means the exhibitor has no map, so nothing happens.
                        if (markerMapId > -1) {
                            //map switch detection
                            boolean autoSwitch = false;
                            for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
                                //find the map that holds the exhibitor, if it is not the current one
                                if (map.getMapId() == markerMapId) {
                                    // Only a map other than the one shown triggers a switch. If
                                    // the exhibitor is on the current map, the view frames it
                                    // straight away.
                                    if (StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                                        StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                                        autoSwitch = true;
                                        break;
                                    }
                                }
                            }

                            if (autoSwitch) {
                                mapSwitch = true;

                                if (!mapSwitchStart) {
                                    mapSwitchStart = true;
                                    executeMapSwitch();
                                }

                                // Framing waits 300 ms so that it follows the map switch started
                                // above.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Zero or negative coordinates mean the exhibitor has no
                                        // position, so the list stays open.
                                        if (exhibitorO.getMapX() > 0 && exhibitorO.getMapY() > 0) {
                                            hideSoftKeyboard();
                                            mExhibitorsView.hideExhibitorsView();
                                            hideExhibitorsView();

                                            // Stored coordinates are hundredths, so a mapX of 2550
                                            // gives 25.5.
                                            frameTo((double) exhibitorO.getMapX() / 100.0, (double) exhibitorO.getMapY() / 100.0);
                                        }
                                    }
                                }, 300);

                            } else {
                                if (exhibitorO.getMapX() > 0 && exhibitorO.getMapY() > 0) {
                                    hideSoftKeyboard();
                                    mExhibitorsView.hideExhibitorsView();
                                    hideExhibitorsView();

                                    frameTo((double) exhibitorO.getMapX() / 100.0, (double) exhibitorO.getMapY() / 100.0);
                                }
                            }

                        }
                    }
                }
            });

            // Android's addView throws if the view already has a parent.
            if (mExhibitorsView != null && mExhibitorsView.getParent() == null) {
                basedFrame.addView(mExhibitorsView);
            }
        }
    }

    /**
     * Hide and clean the exhibitors view.
     *
     * <p>Effects:</p>
     * - The exhibitor view is removed from the main frame layout.
     */
    private void hideExhibitorsView() {
        if (mExhibitorsView != null) {
            mExhibitorsView.hideExhibitorsView();
        }

        //remove dialog
        basedFrame.removeView(mExhibitorsView);
        // This is cleared so that initialExhibitorsView builds a fresh view next time, since it
        // only creates one while this is null.
        mExhibitorsView = null;
    }

    /**
     * Handles automatic map switching and points the user to
     * current map point due to the detected BLE beacon from the map.
     *
     * @param major      major ID of the detected beacon.
     * @param minor      minor ID of the detected beacon.
     * @param markerId   marker ID from the map to be visited.
     * @param battery    battery value saved with the marker record.
     *
     * @return This will always return true when a map switch happens.
     *         Else return false.
     */
    public boolean doAutoMapSwitchByMarker(int major, int minor, final int markerId, final int battery) {
        boolean autoSwitch = false;
        for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
            //skip the map currently shown
            if (map.getMapId() == StaticVarRestore.gamePlayO.getMap().getMapId()) {
                continue;
            }
            // Only the first other map holding this beacon is considered. The loop stops there
            // even when no switch is made.
            if (map.containsBeacon(major, minor)) {
                if (StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                    //check which marker you are in
                    if (!map.checkUserMarkerLocation(major, minor, StaticVarRestore.gamePlayO.getCurrentUserMarkerId())) {
                        StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                        // This keeps location switching in step, so a GPS reading in the new map
                        // is treated as the stored map and not as a new candidate.
                        cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                        autoSwitch = true;
                    }
                    // the first map holding the beacon decides
                    break;
                }
            }
        }

        if (autoSwitch) {
            mapSwitch = true;
            disableInitialCenter = true;

            // There are two 300 ms delays. The switch starts after the first one, and the marker
            // handling runs 300 ms after executeMapSwitch is called.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mapSwitchStart) {
                        mapSwitchStart = true;
                        executeMapSwitch();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may be closing by the time this delayed work runs.
                                if (isFinishing()) {
                                    return;
                                }

                                triggerBeaconEventWithoutSequence(markerId);
                                StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerId);
                                // This is posted, so the user marker is set after the rest of this
                                // runnable, including saving the record and centering.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setUserMarker(markerId);
                                    }
                                });
                                saveMarkerRecord(markerId, battery, "beacon");
                                centerToUserLocation();
                                //visit count
                                StagePlayObject stagePlayO = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
                                if (stagePlayO != null) {
                                    DBUpdateStageVisitCountAsynctask asynctask = new DBUpdateStageVisitCountAsynctask(FreePuzzleMap.this,
                                            new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                @Override
                                                public void afterDBUpdateStageVisitCount(String data) {

                                                }
                                            }, StaticVarRestore.gamePlayO.getGameId(), stagePlayO.getStageId());

                                }

                            }
                        }, 300);

                    }
                }
            }, 300);
        }
        // True only means a switch was scheduled. The marker steps run later and are skipped if a
        // switch had already started.
        return autoSwitch;
    }

    /**
     * Initialize the advertisement view and add it to the
     * main frame layout.
     *
     * @param show defines whether to show advertisement view after creating the object.
     */
    public void initialAdView(boolean show) {
        adView = new InGuideAdView(this, StaticVarRestore.gamePlayO.getAdList(), new InGuideAdView.OnAdClose() {
            @Override
            public void onClose() {
                hideAdView();
            }
        }, show, 1);

        // Attaching is posted to the handler. The parent check keeps the same view from being
        // added twice.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adView != null && adView.getParent() == null) {
                    basedFrame.addView(adView);
                }
            }
        });
    }

    /**
     * Hide advertisement view when it is closed.
     *
     * <p>Effects:</p>
     * - The pop views are initialized if no {@link GameSpotDialog} exists.
     */
    private void hideAdView() {
        adViewOn = false;

        // Pop views are not set up while a game spot dialog exists.
        if (gameSpotDialog == null) {
            initialPopViews();
        }

        adView.hideAdView(FreePuzzleMap.this);
    }

    /**
     * Initialize the event view.
     *
     * @param Show Determines whether to show the event view after creation.
     */
    public void initialEvent(boolean Show) {
        initialEvent(Show, null);
    }

    /**
     * Variant of {@link #initialEvent(boolean)} that
     * supports a callback listener.
     *
     * <p>Effects:</p>
     * - If {@link EventView} was null (not existing),
     *   a new object is created then a callback listener is called.
     *
     * @param Show Determines whether to show the event view
     *             after creation.
     * @param listener callback listener called after the event view is created.
     */
    public void initialEvent(boolean Show, EventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view and the listener call happen only when no event view exists yet.
                // Otherwise the listener is never called.
                if (eventView == null) {
                    eventView = new EventView(FreePuzzleMap.this,
                            StaticVarRestore.gamePlayO.getActivityList(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideEventView();
                        }
                    }, Show, getResources().getConfiguration().orientation, puzzle);

                    if (eventView != null && eventView.getParent() == null) {
                        basedFrame.addView(eventView);
                    }

                    if (listener != null) {
                        listener.onEventFinished();
                    }
                }
            }
        });
    }

    /**
     * Displays the current available clue count,
     * or hides the counter when there is none.
     */
    public void showClueCount() {
        if (clueCountText != null) {
            // A count of zero or less hides the counter.
            if (clueCount > 0) {
                clueCountText.setText(Integer.toString(clueCount));
                clueCountText.setVisibility(View.VISIBLE);
            } else {
                clueCountText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hide the event view.
     *
     * <p>Effects:</p>
     * - The pop views are initialized if no {@link GameSpotDialog} exists.
     */
    private void hideEventView() {
        if (gameSpotDialog == null) {
            initialPopViews();
        }

        eventView.hideEventView(FreePuzzleMap.this);
    }

    /**
     * Handles manual map switching via a direct marker ID.
     *
     * <p>Result:</p>
     * Switches the current map index if the marker belongs to another map.
     *
     * @param markerId The target marker ID to switch to
     * @return true if a map switch was executed, false otherwise
     */
    public boolean doManualMapSwitchByMarker(int markerId) {
        boolean switchMap = false;

        // Search for a different map that contains this marker
        for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
            if (map.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId() &&
                    map.containsMarkerWithNoBeacon(markerId) &&
                    StaticVarRestore.gamePlayO.getCurrentMapIndex() !=
                            StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {

                // Switch current map index to the one containing the target marker
                StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                switchMap = true;
                break;
            }
        }

        // If map switch is required, execute it after a short delay
        if (switchMap) {
            mapSwitch = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mapSwitchStart) {
                        mapSwitchStart = true;
                        executeMapSwitch();
                    }
                }
            }, 300);
        }
        return switchMap;
    }

    /**
     * Handles manual map switching based on the map last matched
     * by location ({@code cornerMapCurrentId}).
     *
     * <p>Result:</p>
     * Switches to that map if it is not the map currently shown.
     *
     * @return true if a map switch was executed, false otherwise
     */
    public boolean doManualMapSwitchByLocation() {
        boolean switchMap = false;

        // Find the map stored as the current corner map
        for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
            // cornerMapCurrentId holds an array position. When it is -1, no map matches and
            // nothing switches.
            if (StaticVarRestore.gamePlayO.getMapArray().indexOf(map) == cornerMapCurrentId) {
                if (map.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
                    // Switch to new map based on location
                    StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                    switchMap = true;
                    break;
                }
            }
        }

        // Execute map switch if needed
        if (switchMap) {
            mapSwitch = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mapSwitchStart) {
                        mapSwitchStart = true;
                        // The cast picks the executeMapSwitch overload that takes a callback, and
                        // passes none.
                        executeMapSwitch((ImmersiveActivity.PositioningAfterSwitch) null);
                    }
                }
            }, 300);
        }
        return switchMap;
    }

    /**
     * Automatically switches maps based on detected GPS location (longitude, latitude).
     * This is part of a multi-map system and ensures stability when switching.
     *
     * Logic:
     * - The first match only records the current corner map, without switching.
     * - A different corner map is switched to only after it has been detected repeatedly in a row.
     * - No switch happens if the user is found inside the current corner map.
     *
     * @param longPos Longitude received from GPS
     * @param latPos Latitude received from GPS
     * @param callback Optional post-switch action to reposition the user
     * @return true if a map switch was executed, false otherwise
     */
    public boolean doAutoMapSwitchByLocation(double longPos, double latPos, final ImmersiveActivity.PositioningAfterSwitch callback) {
        boolean switchMap = false;
        // This stays -1 unless a switch is chosen or the stored map is matched.
        int newCornerMapCurrentId = -1;

        for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
            if (map.getCornerMapObject() == null) continue;

            CornerMapObject cornerMap = map.getCornerMapObject();

            // Get the current map position based on latitude/longitude
            double[] coord = CornerPositioningUtils.getMapPosition(
                    longPos, latPos,
                    cornerMap.getTopLeftLong(), cornerMap.getTopLeftLat(),
                    cornerMap.getTopRightLong(), cornerMap.getTopRightLat(),
                    cornerMap.getBottomLeftLong(), cornerMap.getBottomLeftLat()
            );

            // Only values from 0 to 1 count as inside this map's corner area, edges included.
            // Anything else means the reading is off this map.
            double x = coord[0], y = coord[1];

            // Check if user is within this map bounds
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {

                // First time entering any map: only remember it
                if (cornerMapCurrentId == -1) {
                    // Before any map is recorded, only the map already shown is adopted. A reading
                    // that falls only inside other maps leaves the value at -1 and switches
                    // nothing.
                    if (StaticVarRestore.gamePlayO.getCurrentMapIndex() == StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                        cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                        break;
                    }
                }
                // Detected a new corner map (not equal to currently stored)
                else if (cornerMapCurrentId != StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {

                    // If this new candidate map was already detected in the last loop, increment counter
                    if (newCornerIndex == StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                        // This counts consecutive readings inside the same other map. The first
                        // sighting sets the counter to 0. With the stored map at index 0 and
                        // readings inside index 2, the counter goes 0, 1, 2, 3, and the switch
                        // happens on the fourth reading in a row.
                        newCornerCounter++;
                    } else {
                        // If it's a new detection, start tracking again
                        newCornerCounter = 0;
                    }

                    // Update tracking variables
                    newCornerIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);

                    // Only switch to new map once the counter reaches 3
                    if (newCornerCounter >= 3) {
                        // The counter is reset so that the next candidate map has to build up its
                        // own run. Only the first map to reach the count in a pass is taken.
                        newCornerCounter = 0;
                        if (!switchMap) {
                            newCornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                            switchMap = true;
                        }
                    }

                } else if (cornerMapCurrentId == StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                    // Still inside the current corner map: no switch
                    newCornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                    // A reading inside the stored map cancels any run in progress. It also cancels
                    // a switch chosen earlier in this same pass, so where maps overlap the stored
                    // map wins.
                    newCornerIndex = -1;
                    newCornerCounter = 0;
                    switchMap = false;
                    break;
                }
            }
        }

        if (switchMap) {
            mapSwitch = true;
            // cornerMapCurrentId and the map index are positions in the map array, not map IDs.
            cornerMapCurrentId = newCornerMapCurrentId;
            StaticVarRestore.gamePlayO.setCurrentMapIndex(newCornerMapCurrentId);

            // This is posted without a delay, unlike the marker and manual switches. While
            // mapSwitchStart is set, a second call does not start another switch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mapSwitchStart) {
                        mapSwitchStart = true;
                        executeMapSwitch(callback);
                    }
                }
            });
        }

        return switchMap;
    }

    /**
     * Automatically switch to another map based on detected marker ID.
     *
     * @param markerId The detected marker ID.
     * @param mapSame  When true, no map switch is made.
     * @param callback Post-switch callback for positioning.
     * @return true if switched to another map, false otherwise.
     */
    public boolean doAutoMapSwitchByMarker(final int markerId, boolean mapSame, ImmersiveActivity.PositioningAfterSwitch callback) {
        boolean switchMap = false;

        for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
            if (map.getMapId() == StaticVarRestore.gamePlayO.getMap().getMapId()) {
                continue;
            }

            if (map.containsMarkerWithNoBeacon(markerId) && StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                // When mapSame is true the loop never switches, so the method returns false.
                if (!mapSame) {
                    StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                    // This keeps location switching in step with the marker switch, the same as in
                    // the beacon variant.
                    cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                    switchMap = true;
                    break;
                }
            }
        }

        if (switchMap) {
            mapSwitch = true;
            disableInitialCenter = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mapSwitchStart) {
                        mapSwitchStart = true;
                        executeMapSwitch(callback);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }

                                // This runs 300 ms after executeMapSwitch is called, and only if
                                // this call started the switch.
                                updateSelectedMarker(false, markerId);
                                //frame the map to the marker
                                MapMarkerObject marker = StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId);
                                if (marker != null) {
                                    frameTo(marker.getMarkerLeft(), marker.getMarkerTop());
                                }
                            }
                        }, 300);

                    }
                }
            });
        }

        return switchMap;
    }

    /**
     * Upload the puzzle record and handle the result.
     *
     * <p>Effects:</p>
     * - Shows a progress dialog while uploading.
     * - On success the team waiting view is opened,
     *   otherwise a retry dialog is shown.
     *
     * @param upload passed on to the record upload
     */
    private void handlePuzzleFinish(final boolean upload) {
        final AfterRecordUpload afterRecordUpload = new AfterRecordUpload() {
            @Override
            public void onUpload(final boolean done) {
                // If onUpload arrives while the activity is closing, the UI work is dropped.
                if (isFinishing()) {
                    return;
                }

                // The callback may arrive off the main thread, so the dialogs and the activity
                // start run on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();

                        if (done) {
                            try {
                                String link = "https://app.example/puzzle/team/finish/view?user_token=";

                                // A missing user gives an empty token and a missing game gives
                                // guide_id -1, so the link is still built.
                                link = link + ((StaticVarRestore.userO != null) ? StaticVarRestore.userO.getUserToken() : "")
                                        + "&guide_id=" + ((StaticVarRestore.gamePlayO != null) ? StaticVarRestore.gamePlayO.getGameId() : -1)
                                        + "&language=" + LocationUtils.getSystemLocale();

                                Intent intent = new Intent(FreePuzzleMap.this, TeamWaitingView.class);
                                intent.putExtra("spot_video_id", link);
                                intent.putExtra("cancel", false);
                                // Request code 102 identifies this result when the activity
                                // returns.
                                startActivityForResult(intent, 102);
                            } catch (Exception e) {
                                Toast.makeText(FreePuzzleMap.this, R.string.error_msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Retry dialog if saving the final puzzle failed
                            if (puzzleUploadDialog != null) {
                                puzzleUploadDialog.dismiss();
                            }

                            puzzleUploadDialog = SystemDialog.getDefaultDialogForm1(FreePuzzleMap.this,
                                    getString(R.string.notice),
                                    getString(R.string.puzzle_record_retry),
                                    getString(R.string.retry),
                                    R.color.blue,
                                    new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            // A retry always uploads with true, whatever the first
                                            // call passed.
                                            handlePuzzleFinish(true);
                                        }
                                    },
                                    getString(R.string.cancel), null);
                            // The dialog is not cancelable, so the user must choose retry or
                            // cancel.
                            puzzleUploadDialog.setCancelable(false);
                            puzzleUploadDialog.show();
                        }
                    }
                });
            }
        };

        showProgressDialog();

        // The upload starts 300 ms after the progress dialog is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadPuzzleRecord(upload, afterRecordUpload);
            }
        }, 300);
    }

    private void checkPuzzleNew() {
        final int gameId = StaticVarRestore.gamePlayO.getGameId();
        final Puzzle puzzleData = CallDBSQLMethod.getPuzzleData(gameId);

        // When there is no puzzle row for this game, no start hint is offered.
        if (puzzleData == null) {
            return;
        }

        // A puzzle_new value of 0 means the start hint has not been confirmed for this guide.
        if (puzzleData.getPuzzleNew() == 0) {
            String title = getString(R.string.helpful_tips);
            String message = getString(R.string.puzzle_start_hint);
            String ok = getString(R.string.confirm);
            String close = getString(R.string.leave);

            puzzleStartDialog = SystemDialog.getDefaultDialogForm1(FreePuzzleMap.this, title, message, ok, R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    // Update the puzzle_new data
                    ContentValues newValues = new ContentValues();
                    // This is set to 1 so the hint is not offered again for this guide_id.
                    newValues.put("puzzle_new", 1);

                    // After that will insert the puzzle start game record data
                    CallDBSQLMethod.UpdateDataBaseData(FreePuzzleMap.this, newValues, "puzzle_data", "guide_id = " + gameId);

                    ContentValues v = new ContentValues();
                    v.put("puzzle_id", puzzleData.getId());

                    v.put("guide_id", gameId);

                    // The value stays -1 when no user can be loaded, and the record is stored with
                    // it.
                    long userId = -1;
                    if (StaticVarRestore.userO != null) {
                        userId = StaticVarRestore.userO.getUserId();
                    } else {
                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                        if (StaticVarRestore.userO != null) {
                            userId = StaticVarRestore.userO.getUserId();
                        }
                    }

                    v.put("user_id", userId);

                    Date now = new Date();
                    // The time uses the device's default locale and time zone.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String time = s.format(now);
                    v.put("time", time);

                    v.put("type", "start_game");
                    v.put("app_local_token", TextUtils.getAppLocalToken());
                    CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", v);

                    alertOn = false;
                }
            }, close, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    finishActivity();
                }
            });
            // The dialog is not cancelable, so the player must confirm or leave.
            puzzleStartDialog.setCancelable(false);
        }
    }

    /**
     * Check if the current puzzle quest is completed.
     *
     * <p>Effects:</p>
     * - Starts the puzzle finish flow when every stage is finished
     *   and the puzzle is not yet marked as finished.
     */
    private void checkPuzzleFinish() {
        if (StaticVarRestore.gamePlayO == null) {
            return;
        }

        // An empty stage list leaves this true, so the finish flow starts.
        boolean finish = true;

        ArrayList<StagePlayObject> stageArray = StaticVarRestore.gamePlayO.getStageList();
        com.lorrelin.object.Puzzle puzzle = StaticVarRestore.gamePlayO.getPuzzle();

        for (StagePlayObject stagePlayO : stageArray) {
            // A stage counts as done only when it is finished and getTmAnswerStatus is false.
            if (!stagePlayO.getStageFinish() || stagePlayO.getTmAnswerStatus()) {
                finish = false;
                break;
            }
        }

        // The finish flow starts only while the puzzle is still marked 0 as not finished.
        if (finish && puzzle.getPuzzleFinish() == 0) {
            handlePuzzleFinish(true);
        }
    }

    /**
     * Every 100 ms this adds 0.1 while the value is at most 11, so it stops near 11 seconds after
     * the last trigger. The task cancels itself once the activity is finishing.
     */
    public void initialDetectTimer(){
        timeCounter = 0;
        timerEnd = false;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                if (isFinishing()) {
                    cancel();
                } else {
                    if (timeCounter <= 11)
                        timeCounter += 0.1;
                }
            }
        }, 0, 100);
    }

    @Override
    public boolean setBeaconDetectAction(String UUID, int major, int minor, int rssi, int battery) {
        signalAdjust = getSignalAdjust();
        if(mapMarkerCacheList == null){
            mapMarkerCacheList = new LinkedList<MapMarkerObject>();
        }
        boolean isBeaconTriggered = false;
        boolean checkSearch;
        if(mSearchView != null && mSearchView.isSearchViewShowing()){
            checkSearch = true;
        }else{
            checkSearch = false;
        }
        boolean checkExhibitors;
        if(mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing()){
            checkExhibitors = true;
        }else{
            checkExhibitors = false;
        }

        boolean checkDialog = false;
        if(checkTalkDialogVisibility() || checkStoryBoardVisibility())
            if(!directTrigger)
                checkDialog = true;

        boolean checkEventView;
        if(eventView != null && eventView.isEventViewShowing()){
            checkEventView = true;
        }else{
            checkEventView = false;
        }
        // Detection is skipped while an ad, event, search or exhibitor view is open, and while a
        // talk dialog or storyboard is shown unless directTrigger is set. It also needs a loaded
        // game with a map. In those cases this returns false.
        if(!adViewOn && !checkEventView && !checkSearch && !checkExhibitors && !checkDialog && StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getMap() != null) {
            MapMarkerObject markerObj1 = null;

            // recently matched markers are checked before all map markers
            boolean beaconFind = false;
            // Markers matched earlier are tried first. The full scan runs only when no cached
            // marker has this UUID, major and minor, so the same beacon is not cached twice.
            if(mapMarkerCacheList.size() > 0){
                Iterator<MapMarkerObject> iter = mapMarkerCacheList.iterator();
                while(iter.hasNext()){
                    MapMarkerObject markerObj = iter.next();
                    if(markerObj.getIbeaconObj() != null) {
                        // The incoming UUID is compared with the uppercased stored UUID, so it
                        // must already be uppercase to match.
                        if (!UUID.equals(markerObj.getIbeaconObj().getUUID().toUpperCase())
                                || markerObj.getIbeaconObj().getMajor() != major
                                || markerObj.getIbeaconObj().getMinor() != minor) {
                            continue;
                        }
                        beaconFind = true;
                        boolean useable = true;
                        if(puzzle) {
                            StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                            if (stage != null) {
                                if (!stage.getForDetection()) {
                                    useable = false;
                                }
                            }
                        }

                        if (useable) {
                            // The scan reports RSSI as negative dBm, while the marker stores a
                            // positive threshold that signalAdjust widens. For example, rssi -60
                            // becomes 60, and with a stored 70 plus an adjust of 5 that gives 60 <
                            // 75, so it triggers. A weaker -80 gives 80, which does not trigger.
                            if (rssi * -1 < (markerObj.getIbeaconObj().getRssi() + signalAdjust)) {
                                isBeaconTriggered = true;
                                // Every trigger restarts the idle counter that initialDetectTimer
                                // advances.
                                timeCounter = 0;
                                if (!mapSwitch)
                                    if (!doAutoMapSwitchByMarker(markerObj.getIbeaconObj().getMajor(), markerObj.getIbeaconObj().getMinor(), markerObj.getMarkerId(), battery))
                                        if (!mapSwitch) {
                                            // lastStage is reset only when the user moves to a
                                            // different marker. This lets that marker's stage
                                            // dialog open again in
                                            // triggerBeaconEventWithoutSequence, while staying on
                                            // the same marker does not reopen it.
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                lastStage = -1;
                                            }
                                            triggerBeaconEventWithoutSequence(markerObj.getMarkerId());
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                // The current marker is set before the UI post, the
                                                // saved record and the visit count. Later detections
                                                // of the same beacon then skip this block, so each
                                                // arrival is recorded and counted once.
                                                StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerObj.getMarkerId());
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        // The stage is checked again inside the post because
                                                        // its detection flag can change before the handler
                                                        // runs.
                                                        if(puzzle){
                                                            StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                                                            if(stage != null)
                                                                if(!stage.getForDetection())
                                                                    return;
                                                        }
                                                        setUserMarker(markerObj.getMarkerId());
                                                    }
                                                });
                                                saveMarkerRecord(markerObj.getMarkerId(), battery, "beacon");
                                                centerToUserLocation();
                                                StagePlayObject stageObj = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                                                if (stageObj != null) {
                                                    new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                        @Override
                                                        public void afterDBUpdateStageVisitCount(String s) {

                                                        }
                                                    }, StaticVarRestore.gamePlayO.getGameId(), stageObj.getStageId());
                                                }
                                            }
                                            break;
                                        }
                            }
                        }
                    }
                }
            }
            if(!beaconFind) {
                for (MapObject mapObj : StaticVarRestore.gamePlayO.getMapArray()) {
                    for (final MapMarkerObject markerObj : mapObj.getMapMarkerList()) {
                        if (markerObj.getIbeaconObj() != null) {
                            if (!UUID.equals(markerObj.getIbeaconObj().getUUID().toUpperCase())
                                    || markerObj.getIbeaconObj().getMajor() != major
                                    || markerObj.getIbeaconObj().getMinor() != minor) {
                                continue;
                            }
                        } else {
                            continue;
                        }

                        boolean useable = true;
                        if (puzzle) {
                            StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                            if (stage != null) {
                                if (!stage.getForDetection()) {
                                    useable = false;
                                }
                            }
                        }

                        if (useable) {
                            if (rssi * -1 < (markerObj.getIbeaconObj().getRssi() + signalAdjust)) {
                                isBeaconTriggered = true;
                                timeCounter = 0;
                                if (!mapSwitch)
                                    if (!doAutoMapSwitchByMarker(markerObj.getIbeaconObj().getMajor(), markerObj.getIbeaconObj().getMinor(), markerObj.getMarkerId(), battery))
                                        if (!mapSwitch) {
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                lastStage = -1;
                                            }
                                            triggerBeaconEventWithoutSequence(markerObj.getMarkerId());
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerObj.getMarkerId());
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        setUserMarker(markerObj.getMarkerId());
                                                    }
                                                });
                                                saveMarkerRecord(markerObj.getMarkerId(), battery, "beacon");
                                                if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                    centerToUserLocation();
                                                }
                                                StagePlayObject stageObj = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                                                if (stageObj != null) {
                                                    new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                        @Override
                                                        public void afterDBUpdateStageVisitCount(String s) {

                                                        }
                                                    }, StaticVarRestore.gamePlayO.getGameId(), stageObj.getStageId());
                                                }
                                            }
                                            markerObj1 = markerObj;
                                            // This leaves only the inner marker loop. Markers on
                                            // the remaining maps are still scanned, and a later
                                            // match replaces markerObj1.
                                            break;
                                        }
                            }
                            // Any marker with a matching beacon is cached, even if it is out of
                            // range or not usable in puzzle mode.
                            markerObj1 = markerObj;
                        }
                    }
                }
                if (markerObj1 != null) {
                    mapMarkerCacheList.add(markerObj1);
                    // The cache is a FIFO capped at 20 markers. The oldest entry is dropped first.
                    if (mapMarkerCacheList.size() > 20) {
                        mapMarkerCacheList.poll();
                    }
                }
            }
        }
        return isBeaconTriggered;
    }

    /**
     * Returns true if any stage is unfinished or still has its answer status set. Returns false
     * when there is no game or the stage list is empty.
     */
    private boolean checkNextStage(){
        if(StaticVarRestore.gamePlayO != null) {
            ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
            if (stageList != null && stageList.size() > 0) {
                for (StagePlayObject stage : stageList) {
                    if (!stage.getStageFinish() || stage.getTmAnswerStatus()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear puzzles keep one stage open for detection. Once it is answered, the first unfinished
     * stage in list order opens; after the route spot the route is chosen first in
     * MultiRouteActivity, which opens the first stage of that route. Finished stages and the open
     * one are shown.
     */
    void openNextStage() {
        StagePlayObject next = null;
        boolean open = false;
        for (StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()) {
            stage.setIsShowing(stage.getStageFinish() || stage.getForDetection());
            if (stage.getForDetection() && (!stage.getStageFinish() || stage.getTmAnswerStatus())) {
                open = true;
            } else if (next == null && !stage.getStageFinish()) {
                next = stage;
            }
        }
        if (!open && next != null) {
            MultipleRouteObject route = StaticVarRestore.gamePlayO.getMultipleRoute();
            StagePlayObject routeSpot = route == null ? null : StaticVarRestore.gamePlayO.getStageByKeyId(route.getSpotKeyId());
            if (route != null && route.getStatus() != 1 && routeSpot != null && routeSpot.getStageFinish()) {
                if (!routeChoosing) {
                    routeChoosing = true;
                    otherActivity = true;
                    startActivityForResult(new Intent(this, MultiRouteActivity.class), REQUEST_ROUTE);
                }
                return;
            }
            next.setForDetection(true);
            next.setIsShowing(true);
            ContentValues cv = new ContentValues();
            cv.put("stage_for_detection", 1);
            CallDBSQLMethod.UpdateDataBaseData(this, cv, "user_game_stage_record", "game_id = "
                    + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + next.getSpotKeyId());
            if (markerList != null) setMapMarkerComplete(next.getStageId());
        }
        if (previewPagerAdapter != null) previewPagerAdapter.filterShowingList();
    }

    /**
     * The marker id in GPSService's "result"; the GPS puzzle maps, whose GPSService branch reports
     * a stage position, turn it into that stage's marker.
     */
    int toMarkerId(int result) {
        return result;
    }

    /**
     * Handles every stage bound to the detected marker, in list order. Stage ids are used as
     * indices into the stage list.
     */
    public void triggerBeaconEventWithoutSequence(int markerId) {
        if(StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getStageList() == null){
            return;
        }

        for(final StagePlayObject spot : StaticVarRestore.gamePlayO.getStageList()){
            if(spot.getMarkerId() == markerId){
                if(puzzle){
                    // A stage excluded from detection ends the whole loop, so later stages on the
                    // same marker are not handled either.
                    if(!spot.getForDetection())
                        break;
                }
                StaticVarRestore.gamePlayO.setCurrentStage(spot.getStageId());
                boolean triggerStage = false;

                // Outside puzzle mode, a finished stage is not triggered again unless
                // repeatDetectFinishedSpot is set. In puzzle mode, a finished stage still triggers
                // while its answer status is set.
                if(!puzzle)
                    if(spot.getStageFinish() && !repeatDetectFinishedSpot)
                        triggerStage = false;
                    else
                        triggerStage = true;
                else
                if(!spot.getTmAnswerStatus() && spot.getStageFinish() && !repeatDetectFinishedSpot)
                    triggerStage = false;
                else
                    triggerStage = true;

                // A visible dialog suppresses the trigger unless directTrigger is set. The else
                // branch below still marks the stage finished.
                if(checkTalkDialogVisibility() || checkStoryBoardVisibility())
                    if(!directTrigger)
                        triggerStage = false;

                if(StaticVarRestore.gamePlayO.getActivityList() != null)
                    checkActivityStatus(spot.getActivityId(),spot.getStampId());
                if (triggerStage) {
                    final int stageId = spot.getStageId();

                    // The first arrival at an unfinished puzzle stage sets the answer status in
                    // memory and in user_game_stage_record. It also writes a
                    // location_first_arrived puzzle record.
                    if(puzzle && !spot.getStageFinish()){
                        spot.setIsShowing(true);
                        spot.setTmAnswerStatus(true);
                        ContentValues values = new ContentValues();
                        values.put("stage_answer_status", 1);
                        CallDBSQLMethod.UpdateDataBaseData(this, values, "user_game_stage_record", "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + spot.getSpotKeyId());
                        previewPagerAdapter.filterShowingList();
                        PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                        if (item != null) {
                            ContentValues cvalue = new ContentValues();
                            cvalue.put("puzzle_id", item.getPuzzleId());
                            cvalue.put("puzzle_item_id", item.getId());
                            cvalue.put("guide_id", item.getGuideId());
                            cvalue.put("spot_key_id", item.getSpotKeyId());
                            // Stays -1 when no user is loaded, even after trying to load the token
                            // data.
                            long userId = -1;
                            if(StaticVarRestore.userO != null){
                                userId = StaticVarRestore.userO.getUserId();
                            }else{
                                CallDBSQLMethod.getUserTokenData(this);
                                if(StaticVarRestore.userO != null)
                                    userId = StaticVarRestore.userO.getUserId();
                            }
                            cvalue.put("user_id", userId);
                            // This stores local device time in the default locale.
                            cvalue.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            cvalue.put("type", "location_first_arrived");
                            cvalue.put("app_local_token", TextUtils.getAppLocalToken());
                            CallDBSQLMethod.InsertDataBaseData(this, "puzzle_record_data", cvalue);
                        }
                        updateAnswer(spot, new GameSpotDialog.OnAnswerSend() {
                            @Override
                            public void onSend() {
                                sendAnswer(spot);
                            }
                        }, new GameSpotDialog.OnAnswerSend() {
                            @Override
                            public void onSend() {
                                handleStory(spot);
                            }
                        });
                    }

                    // If the stage equals lastStage, the method returns, skipping both the finish
                    // marking and any later stages on this marker.
                    if(stageId != lastStage) {
                        // Guards the index lookup, since a stage id must be a valid position in
                        // the stage list.
                        if (StaticVarRestore.gamePlayO.getStageList().size() >= (spot.getStageId() + 1)) {
                            if (lastStage != spot.getStageId()) {
                                if(onPause){
                                    triggerBackgroundNotify();
                                }
                                callStageDialog(spot.getStageId(), 1, spot.getStageFinish());

                                updateSelectedMarker(false, markerId);

                                // In sequenced games the step advances only when the current stage
                                // is the expected step. It never goes past the stage count.
                                if (StaticVarRestore.gamePlayO.getGameStageSequence())
                                    if (StaticVarRestore.gamePlayO.getCurrentStage() == StaticVarRestore.gamePlayO.getGameStep()
                                            && StaticVarRestore.gamePlayO.getCurrentStage() < StaticVarRestore.gamePlayO.getStageList().size())
                                        StaticVarRestore.gamePlayO.setGameStep(StaticVarRestore.gamePlayO.getCurrentStage() + 1);
                                if (!mapSwitchStart)
                                    setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
                            }
                        }
                        isStageFinish = true;
                        StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
                        // -1 is Activity.RESULT_OK. This reuses the activity-result path after the
                        // stage is marked finished.
                        onActivityResult(1, -1, null);
                    }else{
                        return;
                    }
                }else{
                    // A suppressed trigger still marks the current stage finished.
                    isStageFinish = true;
                    StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
                    onActivityResult(1, -1, null);
                }
            }
        }
    }

    /**
     * Like checkActivityStatus, but it runs in any mode and also shows the clue toast. Each stamp
     * is finished at most once. If the event view does not exist yet, the refresh waits for the
     * listener after initialEvent.
     */
    private void checkPuzzleActivityStatus(int activityId, int stampId){
        if(StaticVarRestore.gamePlayO.getActivityList() != null && StaticVarRestore.gamePlayO.getActivityList().size() > 0) {
            for (ActivityObject aObj : StaticVarRestore.gamePlayO.getActivityList()) {
                if (aObj.getId() == activityId) {
                    if (aObj.getStampList() != null) {
                        for (StampObject stamp : aObj.getStampList()) {
                            if (stamp.getId() == stampId) {
                                if (!stamp.getFinish()) {
                                    stamp.setFinish(true);
                                    if(eventView == null){
                                        initialEvent(false, eventListener = new EventListener() {
                                            @Override
                                            public void onEventFinished() {
                                                eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), R.string.clue_obtain, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else{
                                        eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.clue_obtain, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkActivityStatus(int activityId, int stampId){
        // The whole method applies only outside puzzle mode.
        if(!puzzle)
        if(StaticVarRestore.gamePlayO.getActivityList() != null && StaticVarRestore.gamePlayO.getActivityList().size() > 0) {
            for (ActivityObject aObj : StaticVarRestore.gamePlayO.getActivityList()) {
                if (aObj.getId() == activityId) {
                    if (aObj.getStampList() != null) {
                        for (StampObject stamp : aObj.getStampList()) {
                            if (stamp.getId() == stampId) {
                                if (!stamp.getFinish()) {
                                    stamp.setFinish(true);
                                    if(eventView == null){
                                        initialEvent(false, eventListener = new EventListener() {
                                            @Override
                                            public void onEventFinished() {
                                                eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                            }
                                        });
                                    }
                                    else{
                                        eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every ImageView in markerList must have an entry in markerMap, because the Integer lookup is
     * unboxed for the comparison.
     */
    public void setMapMarkerComplete(int stageId){
        int target = -1;
        boolean checkTarget = false;
        boolean checkStage = false;
        boolean checkPuzzleStatus = false;
        for(ImageView marker : markerList){
            if(StaticVarRestore.gamePlayO.getStageList().get(stageId).getMarkerId() == markerMap.get(marker)){
                target = markerList.indexOf(marker);
                if(StaticVarRestore.gamePlayO.getCurrentTargetMarkerId() == markerMap.get(marker)){
                    checkTarget = true;
                }
                if(StaticVarRestore.gamePlayO.getStageList().get(stageId).getStageFinish()){
                    checkStage = true;
                }
                if(puzzle){
                    checkPuzzleStatus = StaticVarRestore.gamePlayO.getStageList().get(stageId).getTmAnswerStatus();
                }
                break;
            }
        }
        // The flags are copied into finals, so the UI thread draws the state read here.
        if(target >= 0){
            final int markerIndex = target;
            final boolean fCheckTarget = checkTarget;
            final boolean fCheckPuzzle = checkPuzzleStatus;
            final boolean fCheckStage = checkStage;
            runOnUiThread(new Runnable() {
                public void run() {
                    // The current target marker is drawn at 44x66 dp and the others at 32x48 dp,
                    // both in a 2:3 ratio. In puzzle mode the icon shows answered, unknown if not
                    // answered and not finished, or cleared otherwise.
                    if(fCheckTarget){
                        int drawable = R.drawable.marker_stagecleared_chosen;
                        if(puzzle){
                            if(fCheckPuzzle){
                                drawable = R.drawable.marker_stage_chosen;
                            }else if(!fCheckStage)
                                drawable = R.drawable.marker_stageunknown_chosen;
                        }
                        markerList.get(markerIndex).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,44), (int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,66), GetRecyclableBitmap.img_catch(FreePuzzleMap.this,drawable)));
                    }else{
                        int drawable = R.drawable.marker_stagecleared_normal;
                        if(puzzle){
                            if(fCheckPuzzle){
                                drawable = R.drawable.marker_stage_normal;
                            }else if(!fCheckStage)
                                drawable = R.drawable.marker_stageunknown_normal;
                        }
                        markerList.get(markerIndex).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,32), (int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,48), GetRecyclableBitmap.img_catch(FreePuzzleMap.this,drawable)));
                    }
                }
            });
        }
    }

    private void initialVibrate(){
        vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    }

    /**
     * Marks every stage for detection and showing, then adds one marker per map marker. The stage
     * loop must run first, because the icon choice below only considers stages whose isShowing
     * flag is set.
     */
    public void addPuzzleMarker(final TileView freeLayout) {
        // Both collections are replaced on each call, so they only hold the markers added by this
        // call. markerMap maps each icon view back to its marker id.
        markerMap = new HashMap<>();
        markerList = new ArrayList<>();

        if (linear) openNextStage();
        else for (StagePlayObject newStage: StaticVarRestore.gamePlayO.getStageList()) {
            newStage.setForDetection(true);
            ContentValues cv = new ContentValues();
            cv.put("stage_for_detection", 1);
            // Persists the detection flag per game and spot key, so the row matches the in-memory
            // flag set just above.
            CallDBSQLMethod.UpdateDataBaseData(this, cv
                    , "user_game_stage_record", "game_id = "
                            + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + newStage.getSpotKeyId());
            newStage.setIsShowing(true);
        }

        // The GPS puzzle maps have no tile map, so no markers.
        if (StaticVarRestore.gamePlayO.getMap() == null)
            return;
        for (MapMarkerObject markerO : StaticVarRestore.gamePlayO.getMap()
                .getMapMarkerList()) {
            ImageView markerIcon;

            //add a new marker
            markerIcon = new ImageView(this);
            markerIcon.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) BitmapUtils.convertDpToPixel(this, 32),
                    (int) BitmapUtils.convertDpToPixel(this, 48)));

            //check correspond Spot is finish
            for (StagePlayObject sStage: StaticVarRestore.gamePlayO.getStageList()) {
                // Only the first showing stage with this marker id picks the icon. If none
                // matches, the marker is still added at 32x48 dp but with no image.
                if (sStage.getMarkerId() == markerO.getMarkerId() && sStage.getIsShowing()) {
                    // Finished and not answer-flagged gives the cleared icon, finished and
                    // answer-flagged gives the normal icon, and unfinished gives the unknown icon.
                    if (sStage.getStageFinish()) {
                        if (!sStage.getTmAnswerStatus()) {
                            markerIcon.setImageBitmap(
                                    BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(this, 32),
                                            (int) BitmapUtils.convertDpToPixel(this, 48),
                                            GetRecyclableBitmap.img_catch(this
                                                    , R.drawable.marker_stagecleared_normal)));
                        }
                        else {
                            markerIcon.setImageBitmap(
                                    BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(this, 32),
                                            (int) BitmapUtils.convertDpToPixel(this, 48),
                                            GetRecyclableBitmap.img_catch(this
                                                    , R.drawable.marker_stage_normal)));
                        }
                    }
                    else {
                        markerIcon.setImageBitmap(
                                BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(this, 32),
                                        (int) BitmapUtils.convertDpToPixel(this, 48),
                                        GetRecyclableBitmap.img_catch(this
                                                , R.drawable.marker_stageunknown_normal)));
                    }
                    break;
                }
            }

            markerList.add(markerIcon);
            markerMap.put(markerIcon, markerO.getMarkerId());
            int countMarkerList = markerList.size();
            // The last list element is the icon created in this pass.
            freeLayout.addMarker(markerList.get(countMarkerList - 1),
                    markerO.getMarkerLeft(), markerO.getMarkerTop());
        }
    }



    //hint dialog
    private void updateHint(final StagePlayObject mStage) {

        if (mStage != null) {
            Puzzle puzzle = StaticVarRestore.gamePlayO.getPuzzle();

            PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.
                    getPuzzle().getItemBySpot(mStage.getSpotKeyId());
            // A spot without a puzzle item has no hint.
            if (puzzleItem == null) return;

            String msHint = puzzleItem.getHintMsg();

            String titleHint = puzzleItem.getHintTitle();

            // When location is ignored, the next dialog's click opens the spot straight away.
            // Otherwise the click action is attached only while the stage is neither
            // answer-flagged nor finished.
            if (puzzle.isIgnoreLocation()) {
                //show next dialog
                locationHintDialog = PuzzleDialog.PuzzleNextDialog(this, titleHint
                        , msHint, puzzleItem.getHintImg()
                        , R.drawable.image_locationtips_default
                        , new PuzzleDialog.DialogMethod() {
                            @Override
                            public void dialogOnClick() {
                                //show this spot
                                final int spotKeyId = mStage.getSpotKeyId();

                                // A negative spot key means there is no spot to open.
                                if (spotKeyId >=0) {
                                    final StagePlayObject spot = StaticVarRestore.gamePlayO.
                                            getStageByKeyId(spotKeyId);

                                    // Captured before setTmAnswerStatus and the database update
                                    // below, so the stage dialog later opens with the finish state
                                    // as it was at click time.
                                    boolean spotFinish = spot != null && spot.getStageFinish();

                                    if (spot != null) {
                                        //check detection
                                        if (FreePuzzleMap.this.puzzle && !spot.getForDetection()) {
                                            return;
                                        }

                                        StaticVarRestore.gamePlayO.
                                                setCurrentStage(spot.getStageId());

                                        // Only an unfinished spot in puzzle mode is flagged as
                                        // answered, saved, logged and given answer handlers. An
                                        // already finished spot skips straight to the map updates.
                                        if (FreePuzzleMap.this.puzzle && !spotFinish) {
                                            spot.setIsShowing(true);

                                            spot.setTmAnswerStatus(true);

                                            ContentValues cv = new ContentValues();
                                            cv.put("stage_answer_status", 1);
                                            CallDBSQLMethod.UpdateDataBaseData(FreePuzzleMap.this, cv
                                                    , "user_game_stage_record", "game_id = "
                                                            + StaticVarRestore.gamePlayO.getGameId()
                                                            + " AND spot_key_id = "
                                                            + spot.getSpotKeyId());

                                            // Runs after setIsShowing(true), so the filtered
                                            // preview list includes this spot.
                                            previewPagerAdapter.filterShowingList();

                                            PuzzleItem puzzleItem1 = StaticVarRestore.gamePlayO.
                                                    getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                            if (puzzleItem1 != null) {
                                                ContentValues cv1 = new ContentValues();
                                                cv1.put("puzzle_id", puzzleItem1.getPuzzleId());
                                                cv1.put("puzzle_item_id", puzzleItem1.getId());
                                                cv1.put("guide_id", puzzleItem1.getGuideId());
                                                cv1.put("spot_key_id", puzzleItem1.getSpotKeyId());
                                                // Stays -1 when no user is loaded, even after trying
                                                // to load the stored token data.
                                                long userId = -1;
                                                if (StaticVarRestore.userO != null) {
                                                    userId = StaticVarRestore.userO.getUserId();
                                                }
                                                else {
                                                    CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                                                    if (StaticVarRestore.userO != null) {
                                                        userId = StaticVarRestore.userO.getUserId();
                                                    }
                                                }
                                                cv1.put("user_id", userId);
                                                // Formatted in the device's default time zone, for
                                                // example 2 seconds after 9 am gives "…09:00:02".
                                                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                cv1.put("time", s.format(new Date()));
                                                cv1.put("type", "location_first_arrived");
                                                cv1.put("app_local_token", TextUtils.getAppLocalToken());
                                                CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", cv1);
                                            }

                                            GameSpotDialog.OnAnswerSend onAnswer = new GameSpotDialog.OnAnswerSend() {
                                                @Override
                                                public void onSend() {
                                                    sendAnswer(spot);
                                                }
                                            };

                                            GameSpotDialog.OnAnswerSend onSkipSpot = new GameSpotDialog.OnAnswerSend() {
                                                @Override
                                                public void onSend() {
                                                    handleStory(spot);
                                                }
                                            };

                                            updateAnswer(spot, onAnswer, onSkipSpot);
                                        }

                                        if (StaticVarRestore.gamePlayO.getMap().containsMarker(spot.getMarkerId())) {
                                            setMapMarkerComplete(spot.getStageId());
                                        }

                                        if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                            checkActivityStatus(spot.getActivityId(), spot.getStampId());
                                        }

                                        int markerId = spot.getMarkerId();
                                        // mapIndex counts the maps before the one containing the
                                        // marker. For example, a marker on the third map gives
                                        // mapIndex 2. If no map contains it, pMapId stays -1 and
                                        // mapIndex ends equal to the map count.
                                        int mapIndex = 0;
                                        int pMapId = -1;
                                        for (MapObject map: StaticVarRestore.gamePlayO.getMapArray()) {
                                            if (map.containsMarker(markerId)) {
                                                pMapId = map.getMapId();
                                                break;
                                            }
                                            mapIndex++;
                                        }


                                        //check if necessary to changeMapLayout
                                        isStageFinish = true;
                                        Intent intent = new Intent();
                                        intent.putExtra("type", "show_spot");
                                        // The static flag is set before this direct result call,
                                        // so it is already true when the call runs. Request code 1
                                        // with type "show_spot" is passed in the same way on both
                                        // click paths.
                                        onActivityResult(1, RESULT_OK, intent);

                                        //start map switch
                                        if (StaticVarRestore.gamePlayO.getMap().getMapId() != pMapId) {
                                            // The index is set before executeMapSwitch so the
                                            // switch uses the map holding this marker.
                                            StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
                                            executeMapSwitch();
                                        }

                                        // Delayed 300 ms, after the map switch has been started.
                                        // The finishing check keeps dialogs and map updates off an
                                        // activity that is closing.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!FreePuzzleMap.this.isFinishing()) {
                                                    callStageDialog(spot.getStageId(), 1, spotFinish);
                                                    setUpMapPath(spot.getStageId());
                                                    updateSelectedMarker(false, markerId);
                                                    if (tileView != null) {
                                                        // Read when the runnable runs, so this looks up the
                                                        // marker on whatever map is current then. A null
                                                        // result means the marker is not on that map, and
                                                        // framing is skipped.
                                                        MapMarkerObject markerO = StaticVarRestore.gamePlayO.getMap()
                                                                .getMarkerObject(markerId);
                                                        if (markerO != null) {
                                                            frameTo(markerO.getMarkerLeft()
                                                                    , markerO.getMarkerTop());
                                                        }
                                                    }
                                                    setUserMarker(markerId);

                                                    //record
                                                    saveMarkerRecord(markerId, -1, "skip");
                                                }
                                            }
                                        }, 300);
                                    }
                                }
                            }
                        });
            }
            else {
                // An answered or finished stage gets a hint dialog with no click action, so it
                // cannot be opened through the hint again.
                if (mStage.getTmAnswerStatus() || mStage.getStageFinish()) {
                    //get hint tip for current stage
                    locationHintDialog = PuzzleDialog.PuzzleHintDialog(this, titleHint
                            , msHint, puzzleItem.getHintImg()
                            , R.drawable.image_locationtips_default
                            , null, null, puzzleItem);
                }
                else {
                    //show answer checking dialog
                    locationHintDialog = PuzzleDialog.PuzzleHintDialog(this, titleHint
                            , msHint, puzzleItem.getHintImg()
                            , R.drawable.image_locationtips_default
                            , null, new PuzzleDialog.DialogMethod() {
                                @Override
                                public void dialogOnClick() {
                                    //show this spot
                                    final int spotKeyId1 = mStage.getSpotKeyId();

                                    if (spotKeyId1 >= 0) {
                                        final StagePlayObject spot = StaticVarRestore.gamePlayO.
                                                getStageByKeyId(spotKeyId1);
                                        boolean spotFinish = spot != null && spot.getStageFinish();

                                        if (spot != null) {
                                            //check detection
                                            if (FreePuzzleMap.this.puzzle && !spot.getForDetection()) {
                                                return;
                                            }

                                            StaticVarRestore.gamePlayO.
                                                    setCurrentStage(spot.getStageId());

                                            if (FreePuzzleMap.this.puzzle && !spotFinish) {
                                                spot.setIsShowing(true);

                                                spot.setTmAnswerStatus(true);

                                                ContentValues cv = new ContentValues();
                                                cv.put("stage_answer_status", 1);
                                                CallDBSQLMethod.UpdateDataBaseData(FreePuzzleMap.this, cv
                                                        , "user_game_stage_record", "game_id = "
                                                                + StaticVarRestore.gamePlayO.getGameId()
                                                                + " AND spot_key_id = " + spot.getSpotKeyId());

                                                previewPagerAdapter.filterShowingList();

                                                PuzzleItem puzzleItem1 = StaticVarRestore.gamePlayO.
                                                        getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                                // Unlike the ignore-location path, this path writes
                                                // two records: "show_spot" first, then
                                                // "location_first_arrived".
                                                if (puzzleItem1 != null) {
                                                    //show_spot
                                                    ContentValues cv1 = new ContentValues();
                                                    cv1.put("puzzle_item_id", puzzleItem1.getId());
                                                    cv1.put("puzzle_id", puzzleItem1.getPuzzleId());
                                                    cv1.put("guide_id", puzzleItem1.getGuideId());
                                                    cv1.put("spot_key_id", puzzleItem1.getSpotKeyId());

                                                    long userId = -1;
                                                    if (StaticVarRestore.userO != null) {
                                                        userId = StaticVarRestore.userO.getUserId();
                                                    }
                                                    else {
                                                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                                                        if (StaticVarRestore.userO != null) {
                                                            userId = StaticVarRestore.userO.getUserId();
                                                        }
                                                    }
                                                    cv1.put("user_id", userId);
                                                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    cv1.put("time", s.format(new Date()));
                                                    cv1.put("type", "show_spot");
                                                    cv1.put("app_local_token", TextUtils.getAppLocalToken());
                                                    CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", cv1);

                                                    //location_first_arrived
                                                    ContentValues cv2 = new ContentValues();
                                                    cv2.put("puzzle_id", puzzleItem1.getPuzzleId());
                                                    cv2.put("puzzle_item_id", puzzleItem1.getId());
                                                    cv2.put("guide_id", puzzleItem1.getGuideId());
                                                    cv2.put("spot_key_id", puzzleItem1.getSpotKeyId());
                                                    long userId1 = -1;
                                                    if (StaticVarRestore.userO != null) {
                                                        userId1 = StaticVarRestore.userO.getUserId();
                                                    }
                                                    else {
                                                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                                                        if (StaticVarRestore.userO != null) {
                                                            userId1 = StaticVarRestore.userO.getUserId();
                                                        }
                                                    }
                                                    cv2.put("user_id", userId1);
                                                    SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    cv2.put("time", s1.format(new Date()));
                                                    cv2.put("type", "location_first_arrived");
                                                    cv2.put("app_local_token", TextUtils.getAppLocalToken());
                                                    CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", cv2);
                                                }

                                                GameSpotDialog.OnAnswerSend onAnswer = new GameSpotDialog.OnAnswerSend() {
                                                    @Override
                                                    public void onSend() {
                                                        sendAnswer(spot);
                                                    }
                                                };

                                                GameSpotDialog.OnAnswerSend onSkipSpot = new GameSpotDialog.OnAnswerSend() {
                                                    @Override
                                                    public void onSend() {
                                                        handleStory(spot);
                                                    }
                                                };

                                                updateAnswer(spot, onAnswer, onSkipSpot);
                                            }

                                            if (StaticVarRestore.gamePlayO.getMap().containsMarker(spot.getMarkerId())) {
                                                setMapMarkerComplete(spot.getStageId());
                                            }

                                            if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                                checkActivityStatus(spot.getActivityId(), spot.getStampId());
                                            }

                                            int markerId = spot.getMarkerId();
                                            int mapIndex = 0;
                                            int pMapId = -1;
                                            for (MapObject map: StaticVarRestore.gamePlayO.getMapArray()) {
                                                if (map.containsMarker(markerId)) {
                                                    pMapId = map.getMapId();
                                                    break;
                                                }
                                                mapIndex++;
                                            }


                                            //check if necessary to changeMapLayout
                                            isStageFinish = true;
                                            Intent intent = new Intent();
                                            intent.putExtra("type", "show_spot");
                                            onActivityResult(1, RESULT_OK, intent);

                                            //start map switch
                                            if (StaticVarRestore.gamePlayO.getMap().getMapId() != pMapId) {
                                                StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
                                                executeMapSwitch();
                                            }

                                            // Holds the click-time finish state for the delayed
                                            // stage dialog, as spotFinish does on the other path.
                                            final boolean spotFinish1 = spotFinish;

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!FreePuzzleMap.this.isFinishing()) {
                                                        callStageDialog(spot.getStageId(), 1, spotFinish1);
                                                        setUpMapPath(spot.getStageId());
                                                        updateSelectedMarker(false, markerId);
                                                        if (tileView != null) {
                                                            MapMarkerObject markerO = StaticVarRestore.gamePlayO.getMap()
                                                                    .getMarkerObject(markerId);
                                                            if (markerO != null) {
                                                                frameTo(markerO.getMarkerLeft()
                                                                        , markerO.getMarkerTop());
                                                            }
                                                        }
                                                        setUserMarker(markerId);
                                                        //record
                                                        saveMarkerRecord(markerId, -1, "skip");
                                                    }
                                                }
                                            }, 300);
                                        }
                                    }
                                }
                            }, puzzleItem);
                }
            }
        }
    }


    //show location hint
    private void showHintDialog(int stageIndex) {
        StagePlayObject mStage = StaticVarRestore.gamePlayO
                .getStageList().get(stageIndex);

        final PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.
                getPuzzle().getItemBySpot(mStage.getSpotKeyId());

        // Shows the dialog and logs a click only when it exists and is not already open, so
        // repeated taps while it is open add no records.
        if (locationHintDialog != null && !locationHintDialog.isShowing()) {
            locationHintDialog.show();
            // The insert runs on a separate thread to keep database work off the UI thread. The
            // formatter is created inside it because SimpleDateFormat is not thread-safe.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    cv.put("puzzle_item_id", puzzleItem.getId());
                    cv.put("puzzle_id", puzzleItem.getPuzzleId());
                    cv.put("guide_id", puzzleItem.getGuideId());
                    cv.put("spot_key_id", puzzleItem.getSpotKeyId());
                    long userId = -1;
                    if (StaticVarRestore.userO != null) {
                        userId = StaticVarRestore.userO.getUserId();
                    }
                    else {
                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                        if (StaticVarRestore.userO != null) {
                            userId = StaticVarRestore.userO.getUserId();
                        }
                    }
                    cv.put("user_id", userId);
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    cv.put("time", s.format(new Date()));
                    cv.put("type", "location_hint_click");
                    cv.put("app_local_token", TextUtils.getAppLocalToken());
                    CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", cv);
                }
            }).start();
        }

    }


    /**
     * Does nothing when gameSpotDialog is null. onStory receives the skip handler that calls
     * handleStory. The two extra handlers hide the soft keyboard and the toolbar.
     */
    private void updateAnswer(final StagePlayObject mStage, GameSpotDialog.OnAnswerSend onAnswer
            , GameSpotDialog.OnAnswerSend onStory) {
        if (gameSpotDialog != null) {
            gameSpotDialog.setPuzzleAnswer(mStage, onAnswer, onStory, new GameSpotDialog.OnAnswerSend() {
                        @Override
                        public void onSend() {
                            FreePuzzleMap.this.hideSoftKeyboard();
                        }
                    }, new GameSpotDialog.OnAnswerSend() {
                        @Override
                        public void onSend() {
                            mToolbar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /*
     * Map screen for a free puzzle game. It shows the game's tiled map with puzzle markers and an
     * overlay of buttons for clues, backpack, QR scanning, coupons, exhibitors and a menu popup.
     */

    /**
     * Each call creates a new TileView sized to the current game map and adds it to
     * tileViewRelative. The first flag only decides whether the view is framed to (0, 0)
     * afterwards. The GPS puzzle maps, which have no tile map, replace it.
     */
    void initialTileView(final boolean first) {
        tileView = new TileView(this);
        // Map dimensions are truncated to whole pixels.
        tileView.setSize((int) StaticVarRestore.gamePlayO.getMap().getMapWidth(), (int) StaticVarRestore.gamePlayO.getMap().getMapHeight());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tileView.setLayoutParams(lp);
        tileView.setCacheEnabled(false);
        tileView.setTileDecoder(new BitmapDecoderFile());
        tileView.setDownsampleDecoder( new BitmapDecoderFile() );
        final String mapBasedPath = "file://" + Constant.IMAGE_FOLDER_PATH + StaticVarRestore.gamePlayO.getGameId() + Constant.MAP_LAYER_FOLDER_PATH + StaticVarRestore.gamePlayO.getMap().getMapId();
        // Four detail levels, each reading tiles from the matching size folder (1000, 500, 250,
        // 125), with tiles named by column and row. All levels share one downsample image.
        tileView.addDetailLevel( 1f,   	mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "1000/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        tileView.addDetailLevel( 0.5f,    mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "500/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        tileView.addDetailLevel( 0.25f,   mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "250/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        tileView.addDetailLevel( 0.125f,  mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "125/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        // Positions on this view are expressed as fractions of the map from 0 to 1, so markers
        // must be added after this call.
        tileView.defineRelativeBounds( 0 , 0 , 1 , 1 );
        // Anchors each marker by its horizontal center and bottom edge, so its tip sits on the
        // point.
        tileView.setMarkerAnchorPoints(-0.5f, -1.0f);
        tileView.addMarkerEventListener(markerEventListener);
        tileView.setScaleToFit( false );
        addPuzzleMarker(tileView);

        double width = StaticVarRestore.gamePlayO.getMap().getMapWidth();
        double height = StaticVarRestore.gamePlayO.getMap().getMapHeight();
        double widthHeightRatio = width / height;
        double screenRatio = (double) StaticVarRestore.screenWidth / StaticVarRestore.screenHeight;
        // smallest scale at which the whole map fits on screen, never above 1
        double minScaleLimit = widthHeightRatio < screenRatio ?
                (double) StaticVarRestore.screenHeight / height : (double) StaticVarRestore.screenWidth / width;
        minScaleLimit = minScaleLimit < 1 ? minScaleLimit : 1;
        // A maximum scale of 1 means full-resolution tiles. Zooming out stops once the whole map
        // fits.
        tileView.setScaleLimits(minScaleLimit, 1f);

        double initialScale;
        // Initial scale uses the opposite test to minScaleLimit, so the map fills the screen and
        // overflows on one axis. With a 4000x2000 map on a 1080x1920 screen, 2.0 > 0.5625 gives
        // 1920/2000 = 0.96, while minScaleLimit is 1080/4000 = 0.27.
        if(widthHeightRatio > screenRatio){
            initialScale = (double) StaticVarRestore.screenHeight / height;
        }else {
            initialScale = (double) StaticVarRestore.screenWidth / width;
        }

        // Clamps the scale to 0..1. A negative value only arises from negative map dimensions.
        if (initialScale < 0 ) {
            tileView.setScale(0);
        } else if (initialScale > 1) {
            tileView.setScale(1);
        } else {
            tileView.setScale(initialScale);
        }

        // Only the first build frames the view to (0, 0).
        if (first) {
            frameTo(0, 0);
        }
        tileViewRelative.addView(tileView);

        tileView.addTileViewEventListener(new TileView.TileViewEventListener() {
            @Override
            public void onScaleChanged(double scale) {

            }

            @Override
            public void onScrollChanged(int x, int y) {

            }

            @Override
            public void onRenderComplete(){

            }

            @Override
            public void onRenderStart() {

            }

            @Override
            public void onZoomStart(double zoom)
            {

            }

            @Override
            public void onZoomComplete(double zoom)
            {


            }
            @Override
            public void onPinch(int x, int y) {

            }

            @Override
            public void onPinchStart(int x, int y) {

            }

            @Override
            public void onPinchComplete(int x, int y) {
            }

            @Override
            public void onFingerDown(int x, int y) {
            }

            @Override
            public void onFingerUp(int x, int y) {
            }

            @Override
            public void onDrag(int x, int y) {

            }

            @Override
            public void onFlingComplete(int x, int y) {

            }

            @Override
            public void onFling(int startX, int startY, int velocityX, int velocityY) {

            }

            @Override
            public void onDoubleTap(int x, int y) {
            }


            @Override
            public void onTap(int x, int y) {
                // A tap that arrives while markerClicked is set is consumed and clears the flag,
                // so tapping a marker does not also toggle the overlay.
                if(markerClicked) {
                    markerClicked = false;
                }else {
                    if (uiFrame.getVisibility() != View.VISIBLE) {
                        showUIFrame();
                    } else {
                        hideUIFrame();
                    }
                }
            }



            @Override
            public void onDetailLevelChanged()
            {

            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space, so toggling it does not shift
     * other views.
     */
    private void hideUIFrame () {
        startFadeOutAnimation(uiFrame);
        uiFrame.setVisibility(View.INVISIBLE);
    }

    private void showUIFrame() {
        startFadeInAnimation(uiFrame);
        uiFrame.setVisibility(View.VISIBLE);
    }

    /**
     * 300 ms overrides the platform's default fade duration. Fade-out below uses the same value.
     */
    private void startFadeInAnimation(final View releasingCell) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this , android.R.anim.fade_in);
        fadeInAnimation.setDuration(300);
        releasingCell.setAnimation(fadeInAnimation);
        releasingCell.animate();
    }

    private void startFadeOutAnimation(final View releasingCell) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this , android.R.anim.fade_out);
        fadeOutAnimation.setDuration(300);
        releasingCell.setAnimation(fadeOutAnimation);
        releasingCell.animate();
    }

    private void initialViews() {
        basedFrame = (FrameLayout) findViewById(R.id.basedFrame);
        Drawable foreground = basedFrame.getForeground();
        // Starts with the foreground overlay fully transparent. The layout must give basedFrame a
        // foreground drawable, or this call fails.
        foreground.setAlpha(0);  // 0-255
        popFrame = (RelativeLayout) findViewById(R.id.popFrame);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle(""); //use toolbar title instead of actionbar title
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        // Not null here, because setSupportActionBar was called just above.
        ab.setDisplayHomeAsUpEnabled(true);

        toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.gray14));
        toolbarTitle.setText(R.string.stage);
        titleTutorial = (ImageView) mToolbar.findViewById(R.id.rtBtn);
        titleTutorial.setImageBitmap(GetRecyclableBitmap.img_catch(this , R.drawable.icon_appbar_questionmark_black));
        titleTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorial();
            }
        });
        titleTutorial.setVisibility(View.VISIBLE);

        uiFrame = findViewById(R.id.uiFrame);

        menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Point anchorPoint = new Point();
                anchorPoint.x = location[0];
                anchorPoint.y = location[1];
                showMenuPopup(FreePuzzleMap.this, anchorPoint);
            }
        });

        search = findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search view is built on first use. Later taps only show it again.
                if(mSearchView == null) {
                    initialSearchView();
                }else {
                    mSearchView.showSearchView();
                }
            }
        });
        // The long-press options menu exists only when Constant.stageDebug is set.
        if(Constant.stageDebug){
            search.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openOptionsMenu();
                    return true;
                }
            });
        }
        title = (TextView) findViewById(R.id.title);
        titleFrame = findViewById(R.id.titleFrame);
        titleFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialMapFilter();
            }
        });

        tileViewRelative = (RelativeLayout) findViewById(R.id.tileViewRelative);

        onUserLocationClick = findViewById(R.id.onUserLocationClick);
        onUserLocationClick.setVisibility(View.GONE);
        onUserLocationClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] location = StaticVarRestore.gamePlayO.getCurrentUserGpsPosition();
                // A GPS fix counts only when both coordinates are non-negative. Otherwise the
                // user's marker is used, where -1 means none. With neither, only a toast is shown.
                if(location != null && location[0] >= 0 && location[1] >= 0) {
                    centerToUserLocationByPosition();
                }else if(StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1) {
                    centerToUserLocation();
                }else {
                    Toast.makeText(getApplicationContext(), R.string.location_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
        noteBtn = findViewById(R.id.noteFrame);
        noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_gallery = new Intent(FreePuzzleMap.this , ARGalleryActivity.class);
                intent_gallery.putExtra("guide_id", StaticVarRestore.gamePlayO.getGameId());
                intent_gallery.putExtra("title", getString(R.string.puzzle_note));
                intent_gallery.putExtra("message", getString(R.string.no_puzzle_note));
                startActivity(intent_gallery);
                // Switches to the gallery without a transition animation.
                overridePendingTransition(0, 0);
            }
        });
        // Clue views are looked up and wired only when the game has an activity list. Otherwise
        // gameCluesFrame and gameCluesBtn stay null.
        if(StaticVarRestore.gamePlayO.getActivityList() != null) {
            gameCluesFrame = findViewById(R.id.gameCluesFrame);
            gameCluesBtn = findViewById(R.id.gameCluesBtn);
            gameCluesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Event view and spot dialog are both created on first use. In puzzle mode,
                    // opening clues also resets the unread clue count to 0.
                    if (eventView == null) {
                        initialEvent(true);
                    }else {
                        eventView.showEventView(FreePuzzleMap.this);
                    }
                    if (gameSpotDialog == null) {
                        initialPopViews();
                    }
                    if(puzzle){
                        clueCount = 0;
                        showClueCount();
                    }
                }
                });
            gameCluesFrame.setVisibility(View.VISIBLE);
        }

        clueCountText = (TextView) findViewById(R.id.clueCount);
        // Runs whether or not the clues frame was set up above.
        showClueCount();

        if(StaticVarRestore.gamePlayO.getHasGuideCoupon()) {
            sideTagCoupon = findViewById(R.id.tileFirstSideTag);
            sideTagCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks that this screen is being left for another activity. The scanner path
                    // sets the same flag.
                    otherActivity = true;
                    startActivity(new Intent(FreePuzzleMap.this, CouponListActivity.class));
                }
            });
            sideTagCoupon.setVisibility(View.VISIBLE);
        }

        if(StaticVarRestore.gamePlayO.getExhibitorList() != null) {
            sideTagExhibitor = findViewById(R.id.tileThirdSideTag);
            sideTagExhibitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mExhibitorsView == null) {
                        initialExhibitorsView();
                    }else {
                        mExhibitorsView.showExhibitorsView();
                    }
                    if (gameSpotDialog == null) {
                        initialPopViews();
                    }
                }
            });
            sideTagExhibitor.setVisibility(View.VISIBLE);
        }

        gameQrScanBtn = findViewById(R.id.qrScanFrame);
        gameQrScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.PermissionListener permissionListener =new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        otherActivity = true;
                        // 101 identifies the scanner's result when it comes back to this activity.
                        startActivityForResult(new Intent(FreePuzzleMap.this, ScannerActivity.class), 101);
                    }
                };
                // Key 0 is the same request code passed to requestPermission, so the permission
                // result can be routed back to this listener. Each tap replaces the previous
                // listener under that key.
                if (permissionListenerHashMap == null) {
                    permissionListenerHashMap = new HashMap<Integer, PermissionUtils.PermissionListener>();
                }
                permissionListenerHashMap.put(0 , permissionListener);
                PermissionUtils.requestPermission(
                        FreePuzzleMap.this,
                        new String[]{Manifest.permission.CAMERA},
                        getString(R.string.permission_request_camera_qr),
                        0, permissionListener);
            }
        });

        gameBackpackFrame = findViewById(R.id.gameBackpackFrame);
        gameBackpackBtn = findViewById(R.id.gameBackpackBtn);
        gameBackpackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showBackpack();
            }
        });

        bpCountText = (TextView) findViewById(R.id.bpCount);

    }

    private void showTutorial() {

        // Dismisses any earlier tutorial first, so at most one is open. SystemDialog may return
        // null, in which case nothing is shown.
        if(tutorialDialog != null) {
            tutorialDialog.dismiss();
        }
        tutorialDialog = SystemDialog.systemTutorialDialog(this,  R.drawable.image_tips_stage, getString(R.string.game_spot_tutorial), null);
        if(tutorialDialog != null) {
            tutorialDialog.show();
        }
    }

    private void showMenuPopup(final Context context, Point p) {
        // Places the popup 5dp left of and 44dp below the menu button's on-screen position. At
        // density 3 these are -15px and 132px.
        int OFFSET_X = (int) BitmapUtils.convertDpToPixel(context,5) * -1;
        int OFFSET_Y = (int) BitmapUtils.convertDpToPixel(context,44);
        // The popup is inflated and wired only on the first open. Later opens reuse it and just
        // refresh the background-location item, which does nothing while bgLocationMenu is null.
        if(mMenuPopupWindow != null && mMenuPopupLayout != null) {
            updateBgLocationMenu();
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
        }else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mMenuPopupLayout = layoutInflater.inflate(R.layout.view_menu_with_icon, null);
            mMenuPopupLayout.findViewById(R.id.menu_rank).setVisibility(View.VISIBLE);
            mMenuPopupLayout.findViewById(R.id.menu_team).setVisibility(View.VISIBLE);
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_rank));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_team));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_signal));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_tutorial));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_report));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_rate));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_leave));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_rank)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_gamerank));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_team)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_teamscore));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_signal)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_bluetooth));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_tutorial)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_manual));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_report)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_report));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_rate)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_rating));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_leave)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_exit));
            ((TextView) mMenuPopupLayout.findViewById(R.id.title_rate)).setText(R.string.menu_map_rate_game);
            ((TextView) mMenuPopupLayout.findViewById(R.id.title_leave)).setText(R.string.menu_map_leave_game);
            mMenuPopupWindow = new PopupWindow(context);
            mMenuPopupWindow.setContentView(mMenuPopupLayout);
            mMenuPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenuPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable lets Back and outside taps close the popup.
            mMenuPopupWindow.setFocusable(true);
            mMenuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Drawable foreground = basedFrame.getForeground();
                    foreground.setAlpha(0);
                }
            });
            // Without a background drawable, taps outside may not dismiss the popup, and then
            // onDismiss would not clear the dim.
            mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
        }
        // Dims the content behind the popup to half opacity in both branches. Only the dismiss
        // listener sets it back to 0.
        Drawable foreground = basedFrame.getForeground();
        foreground.setAlpha(128);  // 0-255
    }

    private void updateBgLocationMenu() {
        if(bgLocationMenu == null){
            return;
        }
        TextView titleBgLocation = (TextView) bgLocationMenu.findViewById(R.id.title_bg_location);
        // Once background location is granted, the item is disabled and drawn at half opacity,
        // since there is nothing left to enable.
        if(checkHasBackgroundLocationPermission()){
            bgLocationMenu.setEnabled(false);
            bgLocationMenu.setAlpha(0.5F);
            titleBgLocation.setText(R.string.menu_map_bg_location_on);
        }else {
            bgLocationMenu.setEnabled(true);
            bgLocationMenu.setAlpha(1F);
            titleBgLocation.setText(R.string.menu_map_bg_location_off);
        }
    }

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
                    // Picking the map already shown only closes the popup.
                    if(StaticVarRestore.gamePlayO.getCurrentMapIndex() != position){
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
                // passes to requestPermission. A request code with no stored listener is ignored.
                PermissionUtils.PermissionListener grantedListener = permissionListenerHashMap.get(requestCode);
                if(grantedListener != null){
                    grantedListener.onPermissionGranted();
                }
            }
        }else{
            listener.onPermissionGranted();
        }
    }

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
                Puzzle puzzleData = CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId());
                boolean solvedPuzzle = puzzleData != null && puzzleData.getPuzzleFinish() == 1;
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

	/*
	 * Map screen that can rate the guide on leaving or from the rating board, share a screenshot of
	 * the map frame, and centre the tile view on a point.
	 */

	@Override
	public void onBackPressed() {
		backAction();
	}

	private void initialBannerAds() {
		// Ads show only when a game is loaded and its no-ad flag is not 1. Otherwise adBannerView
		// stays null, and that null is passed on to the rating dialogs.
		boolean showAd = (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getNoAd() != 1);
		if (showAd) {
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});
			// Ad requests from the listed device ids are treated as test requests.
			List<String> testDeviceIds = Arrays.asList("E2FF8DFF2EB1CD794C7D6DE97B935E13");
			RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
			MobileAds.setRequestConfiguration(configuration);

			adBannerView = new AdView(this);
			adBannerView.setAdUnitId(getString(R.string.admob_unit_id_map_exit_rating_banner));
			adBannerView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
					Log.e(Integer.toString(loadAdError.getCode()), loadAdError.getMessage());
				}
			});
			adBannerView.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			adBannerView.loadAd(adRequest);
		}
	}

	private void leaveMapWithRating() {
		// A view can have only one parent. Clearing adFrame in the old dialog frees the shared
		// adBannerView so the new dialog can attach it.
		if (backDialog != null) {
			if (backDialog.isShowing()) {
				backDialog.dismiss();
			}
			RelativeLayout layout= backDialog.findViewById(R.id.adFrame);
			if (layout != null) {
				layout.removeAllViews();
			}
		}
		backDialog = TourRatingDialog.getTourRatingDialog(FreePuzzleMap.this, getString(R.string.leave_rate_hint_puzzle),
				null,
				null, new TourRatingDialog.RatingMethod() {
					@Override
					public void onRating(final int rank, final String msg) {
						hideSoftKeyboard();
						// A rank of 0 sends nothing and leaves the dialog open. Only ranks above 0
						// are uploaded.
						if (rank > 0) {
							showProgressDialog();
							// The request is built off the UI thread. Failures here must hop back
							// with runOnUiThread before touching the progress dialog or toasts.
							new Thread(() -> {
								try {
									JSONObject obj = new JSONObject();
									obj.put("guide_comment_rank", Integer.toString(rank));
									if (msg == null) {
										obj.put("guide_comment_content", "");
									} else {
										obj.put("guide_comment_content", msg);
									}
									obj.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
									long userId = -1;
									if (StaticVarRestore.userO != null) {
										userId = StaticVarRestore.userO.getUserId();
									} else {
										// If no user is in memory, the stored token data is loaded
										// first. If that also yields no user, -1 is sent as
										// user_id.
										CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
										if (StaticVarRestore.userO != null) {
											userId = StaticVarRestore.userO.getUserId();
										}
									}
									obj.put("user_id", (int) userId);
									JsonObjectRequest ajob = new JsonObjectRequest(Request.Method.POST,
											"https://api.example/api/guide/comment/upload", obj,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													closeProgressDialog();
													try {
														String rtnCode = response.getString("RtnCode");
														if (rtnCode.equals("S")) {
															// These flags tell other screens that the guide info
															// and the user's comment have changed.
															StaticVarRestore.updateGuideInfoView = true;
															StaticVarRestore.hasGuideComment = true;
															customToast(getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
															finishActivity();
														} else {
															customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
														}
													} catch (JSONException e) {
														customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
													}
												}
											}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											closeProgressDialog();
											customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
										}
									});
									MySingleton.getInstance(FreePuzzleMap.this).addToRequestQueue(ajob);
								} catch (JSONException e) {
									runOnUiThread(() -> {
										closeProgressDialog();
										customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
									});
								}
							}).start();
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the leave dialog still leaves the map. This differs from the
						// rating board, whose cancel keeps the user here.
						finishActivity();
					}
				}, adBannerView);
		if (!backDialog.isShowing()) {
			backDialog.show();
		}
	}

	/**
	 * recordLeave runs before finish so the leave is recorded while the activity is still alive.
	 */
	private void finishActivity() {
		recordLeave();
		otherActivity = true;
		onDestroy = true;
		finish();
	}

	private void openRatingBoard() {
		downloadComment(new CommentListener() {
			@Override
			public void onComment(final int rank, final String msg) {
				if (backDialog != null) {
					if (backDialog.isShowing()) {
						backDialog.dismiss();
					}
					RelativeLayout layout= backDialog.findViewById(R.id.adFrame);
					if (layout != null) {
						layout.removeAllViews();
					}
				}
				// Here the dialog opens pre-filled with the user's current rank and comment from
				// downloadComment, and cancelling it does nothing.
				backDialog = TourRatingDialog.getTourRatingDialog(FreePuzzleMap.this, getString(R.string.menu_map_rate_hint_game),
						new TourRatingDialog.DialogButtonMethod() {
							@Override
							public void onClick() {

							}
						}, null, new TourRatingDialog.RatingMethod() {
							@Override
							public void onRating(final int rank, final String msg) {
								hideSoftKeyboard();
								if (rank > 0) {
									showProgressDialog();
									new Thread(() -> {
										try {
											JSONObject obj = new JSONObject();
											obj.put("guide_comment_rank", Integer.toString(rank));
											if (msg == null) {
												obj.put("guide_comment_content", "");
											} else {
												obj.put("guide_comment_content", msg);
											}
											obj.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
											long userId = -1;
											if (StaticVarRestore.userO != null) {
												userId = StaticVarRestore.userO.getUserId();
											} else {
												CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
												if (StaticVarRestore.userO != null) {
													userId = StaticVarRestore.userO.getUserId();
												}
											}
											obj.put("user_id", (int) userId);
											JsonObjectRequest ajob = new JsonObjectRequest(Request.Method.POST,
													"https://api.example/api/guide/comment/upload", obj,
													new Response.Listener<JSONObject>() {
														@Override
														public void onResponse(JSONObject response) {
															closeProgressDialog();
															try {
																String rtnCode = response.getString("RtnCode");
																if (rtnCode.equals("S")) {
																	StaticVarRestore.updateGuideInfoView = true;
																	StaticVarRestore.hasGuideComment = true;
																	customToast(getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
																	finishActivity();
																} else {
																	customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
																}
															} catch (JSONException e) {
																customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
															}
														}
													}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													closeProgressDialog();
													customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
												}
											});
											MySingleton.getInstance(FreePuzzleMap.this).addToRequestQueue(ajob);
										} catch (JSONException e) {
											runOnUiThread(() -> {
												closeProgressDialog();
												customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
											});
										}
									}).start();
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {

							}
						}, adBannerView, rank, msg);
				if (backDialog != null) {
					if (!backDialog.isShowing()) {
						backDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Fetches the user's own comment for the current game before the rating board opens. gamePlayO
	 * must be non-null. A missing user is sent as user_id -1.
	 */
	public void downloadComment(final CommentListener commentListener) {
		showProgressDialog();
		UserObject userObject = getUserObject();
		long userId = -1;
		if (userObject != null) {
			userId = userObject.getUserId();
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
		nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(StaticVarRestore.gamePlayO.getGameId())));

		String path = "https://api.example/api/guide/comment/list";
		path = ApiConnection.addGetDataToUrl(path, nameValuePairs);

		JsonObjectRequest ajob = new JsonObjectRequest(Request.Method.GET, path, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				// This starts as true so any path that never calls onComment, including the E and
				// F1 codes, ends with the network toast.
				boolean connectionError = true;
				try {
					String rtnCode = null;
					rtnCode = response.getString("RtnCode");
					if ("E".equals(rtnCode) || "F1".equals(rtnCode)) {

					} else if ("S".equals(rtnCode)) {
						JSONObject dataO = response.getJSONObject("RtnData");

						// org.json returns the text "null" for a JSON null. The server uses that
						// for "no comment yet", which opens an empty board with rank 0.
						if ("null".equals(dataO.getString("self"))) {
							commentListener.onComment(0, null);
							connectionError = false;
						} else {
							JSONObject commentO = dataO.getJSONObject("self");
							if (commentO != null) {
								int rank = commentO.getInt("guide_comment_rank");
								String content = commentO.getString("guide_comment_content");
								commentListener.onComment(rank, content);
								connectionError = false;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (connectionError) {
					customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
			}
		});
		MySingleton.getInstance(this).addToRequestQueue(ajob);
	}

	private void captureScreenShot() {
		showProgressDialog();
		cover = new RelativeLayout(FreePuzzleMap.this);
		cover.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		cover.setBackgroundColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.zxing_transparent));
		// The transparent cover is added before capture so it is part of the frame that gets
		// drawn. It is removed only after the save task reports back.
		basedFrame.addView(cover);
		screenCapture = loadLargeBitmapFromView(basedFrame);

		// The timestamp has second resolution and is handed to the save task together with the
		// bitmap.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String date = sDateFormat.format(new Date());

		new ScreenShotFilesMkdirAsynctask(FreePuzzleMap.this, new ScreenShotFilesMkdirAsynctask.FilesMkdirMethod() {
			@Override
			public void afterFilesMkdir(String result) {
				closeProgressDialog();
				// The task reports failure as the literal "error". Any other value is treated as a
				// path or URI of the saved file.
				if (!result.equals("error")) {
					Log.d("FreePuzzleMap", "Picture saved");
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					if (Build.VERSION.SDK_INT < 24) {
						String source = "file://" + Constant.SCREENSHOT_FOLDER_PATH + getFileName(Uri.parse(result));
						shareIntent.setType("image/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(source));
						startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_game)));
					} else {
						String source = Constant.SCREENSHOT_FOLDER_PATH + getFileName(Uri.parse(result));
						Uri photoUri = FileProvider.getUriForFile(FreePuzzleMap.this, "com.lorrelin.provider", new File(source));
						shareIntent.setType("image/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_game)));
					}
				}

				// This clean-up runs whether or not the save succeeded, so the cover never stays
				// over the map.
				screenCapture = null;
				cover.setVisibility(View.GONE);
				basedFrame.removeView(cover);
				cover = null;
            }
        }, screenCapture, date, false);
    }

	/**
	 * This must be called after layout. Bitmap.createBitmap throws if the view's width or height
	 * is 0.
	 */
	public Bitmap loadLargeBitmapFromView(View v) {
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
		v.draw(canvas);
		return returnedBitmap;
	}

	/**
	 * Returns only the last name part. A content URI is asked for its display name first.
	 * Otherwise the path is cut after its last '/', so "/pics/shot.png" gives "shot.png".
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	public void frameTo(final double x, final double y) {
		// Only positive coordinates move the view. Posting defers the slide until the tile view
		// has run its pending layout.
		if (x > 0 && y > 0 && tileView != null) {
			tileView.post(new Runnable() {
				@Override
				public void run() {
					// This is checked again because tileView may have been cleared between posting
					// and running.
					if (tileView != null) {
						tileView.slideToAndCenter(x, y);
					}
				}
			});
		}
	}

	interface CommentListener {
		void onComment(int rank, String msg);
	}

    /*
     * Map screen that shows stage markers, opens stage dialogs by tap or by location, and tracks
     * backpack counts.
     */

    /**
     * Redraws every stage marker: the clicked one at 44x66 dp as chosen, all others at 32x48 dp as
     * normal. selectedMarkerId is reset to -1 and set again only if the clicked marker belongs to
     * a stage. A marker that exists but has no stage changes nothing and leaves the selection at
     * -1.
     */
    private void updateSelectedMarker(boolean showHint, int markerId) {
        int stageId = -1;
        selectedMarkerId = -1;
        ImageView clickedMarker = null;

        // Get the marker currently being clicked
        for (Map.Entry<ImageView, Integer> entry : markerMap.entrySet()) {
            if (entry.getValue() == markerId) {
                clickedMarker = entry.getKey();
                break;
            }
        }

        if (clickedMarker != null) {
            stageId = getMarkerStageId(markerId);
        }

        if (stageId >= 0) {
            // The marker clicked has stage meaning it is not an ordinary location marker

            StagePlayObject gmstg = StaticVarRestore.gamePlayO.getStageList().get(stageId);
            updateHint(gmstg);
            boolean StageFinish = gmstg.getStageFinish();
            boolean IsShowing = gmstg.getIsShowing();
            boolean TmAnswerStatus = gmstg.getTmAnswerStatus();
            int id = gmstg.getSpotKeyId();
            for (ImageView i : markerList) {
                if (i.equals(clickedMarker)) {
                    // Only stages marked as showing have their image swapped; hidden stages keep
                    // whatever bitmap they had.
                    if (IsShowing) {
                        if (StageFinish) {
                            // A finished stage whose answer status is false has had its answer
                            // sent (sendAnswer clears it), so it gets the cleared image. Otherwise
                            // it gets the plain stage image.
                            if (!TmAnswerStatus) {
                                i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 44f), (int)BitmapUtils.convertDpToPixel(this, 66f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stagecleared_chosen)));
                            } else {
                                i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 44f), (int)BitmapUtils.convertDpToPixel(this, 66f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stage_chosen)));
                            }
                        } else {
                            i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 44f), (int)BitmapUtils.convertDpToPixel(this, 66f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stageunknown_chosen)));
                        }
                    }
                    selectedMarkerId = markerId;
                } else {
                    // Every ImageView in markerList must have an entry in markerMap. A missing key
                    // makes get return null, and unboxing that null to int throws.
                    int stageIndex = getMarkerStageId(markerMap.get(i));
                    if (stageIndex != -1) {
                        boolean StageFinish_ = StaticVarRestore.gamePlayO.getStageList().get(stageIndex).getStageFinish();
                        boolean IsShowing_ = StaticVarRestore.gamePlayO.getStageList().get(stageIndex).getIsShowing();
                        boolean TmAnswerStatus_ = StaticVarRestore.gamePlayO.getStageList().get(stageIndex).getTmAnswerStatus();
                        if (IsShowing_) {
                            if (StageFinish_) {
                                if (!TmAnswerStatus_) {
                                    i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stagecleared_normal)));
                                } else {
                                    i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stage_normal)));
                                }
                            } else {
                                i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stageunknown_normal)));
                            }
                        }
                    }
                }
            }

            showPreview(id);
        } else if (clickedMarker == null) {
            // No marker matches the id, so we reset all the markers
            for (ImageView val : markerList) {
                int id = getMarkerStageId(markerMap.get(val));
                if (id != -1) {
                    boolean StageFinish = StaticVarRestore.gamePlayO.getStageList().get(id).getStageFinish();
                    boolean IsShowing = StaticVarRestore.gamePlayO.getStageList().get(id).getIsShowing();
                    boolean TmAnswerStatus = StaticVarRestore.gamePlayO.getStageList().get(id).getTmAnswerStatus();
                    if (IsShowing) {
                        if (StageFinish) {
                            if (!TmAnswerStatus) {
                                val.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stagecleared_normal)));
                            } else {
                                val.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stage_normal)));
                            }
                        } else {
                            val.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stageunknown_normal)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stage id of the first stage whose marker id matches, or -1 when none does, as
     * for plain location markers.
     */
    private int getMarkerStageId(int id){
        // Find the stage correspond to a certain markerId
        for(StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()){
            if(stage.getMarkerId() == id){
                return stage.getStageId();
            }
        }
        return -1;
    }

    /**
     * The request is dropped, not queued, while an ad or the event, search or exhibitors view is
     * showing.
     */
    private void callStageDialog(final int detectStage, final int type, final boolean coinOpen){
        // type 0 means 點開關卡看資訊
        // type 1 means 到定位點觸發劇情
        boolean searchShowing = (mSearchView != null) && mSearchView.isSearchViewShowing();
        boolean exhibitorsShowing = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();
        boolean eventShowing = (eventView != null) && eventView.isEventViewShowing();
        if (adViewOn || eventShowing || searchShowing || exhibitorsShowing) {
            return;
        }

        executeCallStageDialog(detectStage, type, coinOpen);
    }

    /**
     * Posted to the UI thread because it touches views. The pop views are built lazily, and the
     * second null check stops here if building them failed.
     */
    private void executeCallStageDialog(final int detectStage, final int type, final boolean coinOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameSpotDialog == null) {
                    initialPopViews();
                }

                if (gameSpotDialog == null) {
                    return;
                }

                final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageList().get(detectStage);
                if (mStage == null) {
                    return;
                }

                switch (type) {
                    case 0:
                        int stageId = detectStage;

                        StaticVarRestore.gamePlayO.setCurrentStage(detectStage);

                        if (!onDestroy) {
                            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(stageId);
                            if (spot != null) {
                                gameSpotDialog.setStageInformation(StaticVarRestore.gamePlayO.getStageList().get(stageId), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gameSpotDialog.hide();
                                        mToolbar.setVisibility(View.GONE);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The field is qualified because the detectStage parameter
                                        // shadows it. The field receives the spot key id, not the
                                        // stage index the parameter carries.
                                        FreePuzzleMap.this.detectStage = spot.getSpotKeyId();
                                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                openARCamera(mStage);
                                            }
                                        };
                                        if (permissionListenerHashMap == null) {
                                            permissionListenerHashMap = new HashMap<>();
                                        }
                                        // The listener is stored under request code 1, the same
                                        // code passed to requestPermission, so the permission
                                        // result can find it. Each tap replaces the previous
                                        // listener.
                                        permissionListenerHashMap.put(1, permissionListener);
                                        PermissionUtils.requestPermission(FreePuzzleMap.this, new String[] {Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, permissionListener);
                                    }
                                },
                                        (StaticVarRestore.gamePlayO.getStageList().get(detectStage).getStageRecognitionCheck()) ? "AR" : getString(R.string.confirm), true);
                                gameSpotDialog.show();

                                // Record the spot preview
                                new DBSaveSpotPreviewRecordAsynctask(FreePuzzleMap.this, new DBSaveSpotPreviewRecordAsynctask.DBUpdateGameRecordMethod() {
                                    @Override
                                    public void afterDBUpdateGameRecord(String resultCode) {
                                        Log.d("FreePuzzleMap", "SpotPreview:" + resultCode);
                                    }
                                }, StaticVarRestore.gamePlayO.getStageList().get(stageId).getSpotKeyId());

                                updateAnswer(spot, new GameSpotDialog.OnAnswerSend() {
                                    @Override
                                    public void onSend() {
                                        sendAnswer(spot);
                                    }
                                }, new GameSpotDialog.OnAnswerSend() {
                                    @Override
                                    public void onSend() {
                                        handleStory(spot);
                                    }
                                });

                                PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                if (item != null) {
                                    // The dialog shows a story entry when either the before-story
                                    // or the after-story has text. Null and empty content both
                                    // count as absent.
                                    boolean hasStory = ((item.getStoryBeforeContent()!= null && item.getStoryBeforeContent().length() > 0) || (item.getStoryAfterContent() != null && item.getStoryAfterContent().length() > 0));
                                    gameSpotDialog.setPuzzleStory(hasStory);
                                }
                            }
                        }

                        break;
                    case 1:
                        if (!onDestroy) {
                            showUIFrame();

                            // Lazily creates the vibrator. The 1000 ms pulse is skipped if none
                            // could be obtained.
                            if (vib == null)
                                initialVibrate();
                            if (vib != null)
                                vib.vibrate(1000);

                            SoundPlayer.playSound(R.raw.notification_gps_trigger);

                            StaticVarRestore.gamePlayO.setCurrentStage(detectStage);
                            lastStage = detectStage;

                            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(detectStage);
                            if (spot != null) {
                                // onHide opens the stage dialog once the pre-stage storyboard
                                // closes. onShow needs no action.
                                StoryBoardListener listener = new StoryBoardListener() {
                                    @Override
                                    public void onHide() {
                                        gameSpotDialog.setStageInformation(StaticVarRestore.gamePlayO.getStageList().get(detectStage), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                gameSpotDialog.hide();
                                                mToolbar.setVisibility(View.GONE);
                                                if (!puzzle) {
                                                    // judge is in puzzle page
                                                    int actid = StaticVarRestore.gamePlayO.getStageList().get(detectStage).getActivityId();
                                                    final int stmpid = StaticVarRestore.gamePlayO.getStageList().get(detectStage).getStampId();
                                                    final int actId = actid;
                                                    // Closing the dialog triggers a stamp only outside
                                                    // the puzzle page, only when both ids are set, and
                                                    // not when the call came with coinOpen.
                                                    if (actid != -1 && stmpid != -1 && !coinOpen) {
                                                        // If the event view is not built yet, the stamp
                                                        // change is deferred into the callback that
                                                        // initialEvent runs when setup finishes.
                                                        if (eventView == null) {
                                                            eventListener = new EventListener() {
                                                                @Override
                                                                public void onEventFinished() {
                                                                    eventView.triggerStampStatusChange(actId, stmpid, FreePuzzleMap.this, true);
                                                                }
                                                            };
                                                            initialEvent(false, eventListener);
                                                        } else {
                                                            eventView.triggerStampStatusChange(actId, stmpid, FreePuzzleMap.this, true);
                                                        }
                                                    }
                                                }
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                FreePuzzleMap.this.detectStage = spot.getSpotKeyId();
                                                PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                                    @Override
                                                    public void onPermissionGranted() {
                                                        openARCamera(mStage);
                                                    }
                                                };
                                                if (permissionListenerHashMap == null) {
                                                    permissionListenerHashMap = new HashMap<>();
                                                }
                                                permissionListenerHashMap.put(1, permissionListener);
                                                PermissionUtils.requestPermission(FreePuzzleMap.this, new String[] {Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, permissionListener);
                                            }
                                        },
                                                (StaticVarRestore.gamePlayO.getStageList().get(detectStage).getStageRecognitionCheck()) ? "AR" : getString(R.string.confirm), false);
                                        gameSpotDialog.show();

                                        updateAnswer(spot, new GameSpotDialog.OnAnswerSend() {
                                            @Override
                                            public void onSend() {
                                                sendAnswer(spot);
                                            }
                                        }, new GameSpotDialog.OnAnswerSend() {
                                            @Override
                                            public void onSend() {
                                                handleStory(spot);
                                            }
                                        });

                                        PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                        if (item != null) {
                                            boolean hasStory = ((item.getStoryBeforeContent()!= null && item.getStoryBeforeContent().length() > 0) || (item.getStoryAfterContent() != null && item.getStoryAfterContent().length() > 0));
                                            gameSpotDialog.setPuzzleStory(hasStory);
                                        }
                                    }

                                    @Override
                                    public void onShow() {

                                    }
                                };

                                PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                boolean hasStory = (item != null && item.getStoryBeforeContent() != null && item.getStoryBeforeContent().length() > 0);
                                // Only the before-story decides whether the storyboard is shown
                                // first. With no before-story, the stage dialog opens at once
                                // through onHide. The dialog's own story flag also counts the
                                // after-story.
                                if(!hasStory) {
                                    // There is no story before the stage
                                    listener.onHide();
                                } else {
                                    showStoryBoard(item.getStoryBeforeTitle(), item.getStoryBeforeContent(), item.getStoryBeforeImage("0"), R.string.enter, listener);
                                }
                            }
                        }

                        break;
                }
                // This tail runs for every type, including unknown ones and the case where
                // onDestroy skipped the dialog. It dismisses overlays and shows the toolbar either
                // way.
                if (locationHintDialog != null) {
                    locationHintDialog.dismiss();
                }

                mToolbar.setVisibility(View.VISIBLE);

                if (mSearchView != null) {
                    hideSearchView();
                }
                if (mExhibitorsView != null) {
                    hideExhibitorsView();
                }
                if (mMenuPopupWindow != null) {
                    mMenuPopupWindow.dismiss();
                }

                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The flag is written right after showTutorial is called, so the tutorial appears
                // at most once per install, even if the user closes it at once.
                if (!sp.getBoolean("spot_tutorial", false)) {
                    showTutorial();
                    SharedPreferences.Editor pref_editor = sp.edit();
                    pref_editor.putBoolean("spot_tutorial", true);
                    pref_editor.apply();
                }
            }
        });
    }

    /**
     * Marks a spot as answered. It adds a clue when the spot carries an activity stamp, flags the
     * answer in memory and in the database, and logs a finish_guide record when no stage is left.
     * It then refreshes the preview list and the badge.
     */
    private void sendAnswer(StagePlayObject spot) {
        int actid = spot.getActivityId();
        int stmpid = spot.getStampId();
        if (actid != -1 && stmpid != -1) {

            // Same deferral as for stamps: when the event view is missing, the clue count rises
            // only after initialEvent calls back.
            if (eventView == null) {
                final int finalActid = actid;
                final int finalStmpid = stmpid;
                eventListener = new EventListener() {
                    @Override
                    public void onEventFinished() {
                        checkPuzzleActivityStatus(finalActid, finalStmpid);
                        clueCount += 1;
                        showClueCount();
                    }
                };
                initialEvent(false, eventListener);
            } else {
                checkPuzzleActivityStatus(actid, stmpid);
                clueCount += 1;
                showClueCount();
            }
        }

        // The status goes to false in memory and to 0 in the stored stage record, so the marker
        // shows as cleared now and after reload.
        spot.setTmAnswerStatus(false);
        setMapMarkerComplete(spot.getStageId());
        ContentValues cv = new ContentValues();
        cv.put("stage_answer_status", Integer.valueOf(0));
        CallDBSQLMethod.UpdateDataBaseData(FreePuzzleMap.this, cv, "user_game_stage_record", "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + spot.getSpotKeyId());
        if (linear) openNextStage();
        if (!checkNextStage()) {
            ContentValues cv_ = new ContentValues();
            cv_.put("puzzle_id", StaticVarRestore.gamePlayO.getPuzzle().getId());
            cv_.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
            // Stays -1 if no user is cached and the token reload from the database finds none
            // either.
            long userId = -1;
            if (StaticVarRestore.userO != null) {
                userId = StaticVarRestore.userO.getUserId();
            } else {
                CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                if (StaticVarRestore.userO != null) {
                    userId = StaticVarRestore.userO.getUserId();
                }
            }
            cv_.put("user_id", userId);
            // Local device time with no zone, for example "2024-01-31 18:05:00".
            cv_.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            cv_.put("type", "finish_guide");
            cv_.put("app_local_token", TextUtils.getAppLocalToken());
            CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", cv_);
        }

        // The preview list is filtered again so that the answered spot's new state is reflected.
        previewPagerAdapter.filterShowingList();
        // Each sent answer adds one new solution to the backpack badge.
        updateSolutionCount(solutionNewCount + 1);
    }

    private void updateSolutionCount(int solutionCount) {
        solutionNewCount = solutionCount;
        updateBackpackCount();
    }

    private void updateEventCount(int eventCount) {
        eventNewCount = eventCount;
        updateBackpackCount();
    }

    /**
     * The badge shows the sum of new solutions and new events. For example, 2 + 1 shows "3". It is
     * hidden when the sum is 0 or below.
     */
    private void updateBackpackCount() {
        backpackNewCount = solutionNewCount + eventNewCount;
        bpCountText.setText(Integer.toString(backpackNewCount));
        if (backpackNewCount > 0) {
            bpCountText.setVisibility(View.VISIBLE);
        } else {
            bpCountText.setVisibility(View.GONE);
        }
    }

    private void handleStory(final StagePlayObject spot) {
        boolean unsolvedStage = false;

        final StoryBoardListener storyBoardListener = new StoryBoardListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
                // Finish the puzzle only when there is no next stage; the answer is cleared first.
                if (!checkNextStage()) {
                    updateAnswer(null, null, null);
                    handlePuzzleFinish(true);
                }
            }
        };

        PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
        // Only a non-empty after-story is shown; otherwise the hide logic runs at once, as if the
        // board had been closed.
        if ((puzzleItem != null && puzzleItem.getStoryAfterContent() != null && puzzleItem.getStoryAfterContent().length() > 0)) {
            unsolvedStage = true;
        }

        if (unsolvedStage) {
            showStoryBoard(puzzleItem.getStoryAfterTitle(), puzzleItem.getStoryAfterContent(), puzzleItem.getStoryAfterImage("0"), R.string.leave, storyBoardListener);
        } else {
            storyBoardListener.onHide();
        }

    }



    private void showStoryBoard(final String title, final String content, final String image, final int buttonText, final StoryBoardListener storyBoardListener) {
        // The board is inflated and added to basedFrame once, then reused for every later story.
        // Back hides the board through this field, so it must hold the story now shown.
        this.storyBoardListener = storyBoardListener;
        if (storyBoard == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            storyBoard = inflater.inflate(R.layout.layout_story_board, null);
            basedFrame.addView(storyBoard);
            storyScroll = (ScrollView) storyBoard.findViewById(R.id.storyScroll);
            storyImage = (ImageView) storyBoard.findViewById(R.id.storyImage);
            storyImageFrame = storyBoard.findViewById(R.id.storyImageFrame);
            storyImageBlur = (ImageView) storyBoard.findViewById(R.id.storyImageBlur);
            storyImageCover = (ImageView) storyBoard.findViewById(R.id.storyImageCover);
            storyTitle = (TextView) storyBoard.findViewById(R.id.storyTitle);
            storyContent = (TextView) storyBoard.findViewById(R.id.storyContent);
            storyBtn = (Button) storyBoard.findViewById(R.id.storyBtn);
            bottomDiv = storyBoard.findViewById(R.id.bottomDiv);
            storyBtnBar = storyBoard.findViewById(R.id.storyBtnBar);
            storyClose = storyBoard.findViewById(R.id.storyClose);
        }
        // Drop the listener from any earlier story before a new one may be added, so listeners
        // never stack across repeated shows and a story without an image keeps none.
        if (onScrollChangedListener != null) {
            storyScroll.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            onScrollChangedListener = null;
        }
        Bitmap bitmap = GetRecyclableBitmap.img_catch(this, Uri.parse(image));
        if (bitmap != null) {
            storyImage.setImageBitmap(bitmap);
            storyImageCover.setImageBitmap(bitmap);
            storyImageBlur.setImageBitmap(NativeStackBlur.process(bitmap, 15));
            storyImageFrame.setVisibility(View.VISIBLE);
            // Start state: sharp frame fully opaque, blur fully transparent, cover hidden; the
            // scroll listener crossfades from here.
            storyImageCover.setVisibility(View.INVISIBLE);
            storyImageBlur.setVisibility(View.VISIBLE);
            storyImageFrame.setAlpha(1);
            storyImageBlur.setAlpha(0);
            // Fade the blurred image in and the sharp image out while scrolling down
            onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = storyScroll.getScrollY(); // For ScrollView
                    int scrolDistance = storyImage.getMeasuredHeight() * 9 / 10;
                    int shownDistance = scrolDistance - scrollY;
                    // Blur opacity equals scrollY / (90% of the image height); the sharp frame
                    // gets the remainder. Example: a 400 px image gives scrolDistance 360; at
                    // scrollY 90 the blur is 0.25 and the frame 0.75, and from scrollY 360 on the
                    // blur is 1 and the frame 0.
                    float alpha = ((float) (scrolDistance - shownDistance)) / (float) scrolDistance;
                    if (alpha > 1) {
                        alpha = 1;
                    }
                    storyImageBlur.setAlpha(alpha);

                    alpha = ((float) (shownDistance)) / (float) scrolDistance;
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 1) {
                        alpha = 1;
                    }
                    storyImageFrame.setAlpha(alpha);
                }
            };
            storyScroll.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);

        } else {
            storyImage.setImageBitmap(null);
            storyImageCover.setImageBitmap(null);
            storyImageFrame.setVisibility(View.GONE);
            storyImageCover.setVisibility(View.GONE);
            storyImageBlur.setVisibility(View.GONE);
        }


        storyTitle.setText(title);
        storyContent.setText(content);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide before notifying, so an onHide that opens another story leaves that board
                // visible.
                storyBoard.setVisibility(View.GONE);
                if (storyBoardListener != null) {
                    storyBoardListener.onHide();
                }
            }
        };

        storyBtn.setOnClickListener(onClickListener);
        storyClose.setOnClickListener(onClickListener);
        // -1 means no custom label; the close text is used and the layout is the same in both
        // branches.
        if (buttonText != -1) {
            storyBtn.setText(buttonText);
            storyBtnBar.setVisibility(View.VISIBLE);
            storyClose.setVisibility(View.GONE);
            bottomDiv.setVisibility(View.VISIBLE);
        } else {
            storyBtn.setText(R.string.close);
            storyBtnBar.setVisibility(View.VISIBLE);
            storyClose.setVisibility(View.GONE);
            bottomDiv.setVisibility(View.VISIBLE);
        }
        // Each story opens at the top, where the sharp image is fully shown.
        storyScroll.scrollTo(0, 0);
        storyBoard.setVisibility(View.VISIBLE);

        if (storyBoardListener != null) {
            storyBoardListener.onShow();
        }
    }


    /**
     * False until the first story has been inflated.
     */
    private boolean checkStoryBoardVisibility() {
        return storyBoard != null && storyBoard.getVisibility() == View.VISIBLE;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.e("RES", Integer.toString(requestCode));
        switch (requestCode) {
            case 1:
                if (isStageFinish) {
                    // change the current stage objects finish status
                    StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
                    String type = null;
                    // Only "QR" and "show_spot" results are recorded; any other type still marks
                    // the stage finished but saves no step record.
                    if (data != null && data.hasExtra("type")) {
                        if (data.getStringExtra("type").equals("QR")) {
                            type = "qrcode";
                        } else if (data.getStringExtra("type").equals("show_spot")) {
                            type = "skip";
                        }
                    }
                    if (type != null) {
                        saveGameStepRecord(type);
                    }
                    // Static flag, so it is reset here to keep the next case 1 result from
                    // re-finishing a stage.
                    isStageFinish = false;

                }
                break;
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    // -1 when the extra is absent, which sends the result down the event path
                    // instead of the spot path.
                    final int spotKeyId = data.getIntExtra("spot_key_id", -1);
                    if (spotKeyId >= 0) {
                        final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
                        if (spot != null) {
                            final boolean spotFinish = spot.getStageFinish();
                            if (puzzle && !spot.getForDetection()) {
                                // QR code not meant for detection
                                return;
                            }
                            // Must precede the case 1 re-entry below, which marks and records
                            // whichever stage is current.
                            StaticVarRestore.gamePlayO.setCurrentStage(spot.getStageId());
                            if (puzzle) {
                                // An already finished spot is not re-answered or re-logged, but is
                                // still shown and framed below.
                                if (!spotFinish) {
                                    spot.setIsShowing(true);
                                    spot.setTmAnswerStatus(true);
                                    ContentValues cv = new ContentValues();
                                    cv.put("stage_answer_status", 1);
                                    CallDBSQLMethod.UpdateDataBaseData(this, cv, "user_game_stage_record", "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND " + "spot_key_id = " + spot.getSpotKeyId());
                                    previewPagerAdapter.filterShowingList();
                                    PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                    if (puzzleItem != null) {
                                        cv = new ContentValues();
                                        cv.put("puzzle_id", puzzleItem.getPuzzleId());
                                        cv.put("puzzle_item_id", puzzleItem.getId());
                                        cv.put("guide_id", puzzleItem.getGuideId());
                                        cv.put("spot_key_id", puzzleItem.getSpotKeyId());
                                        // Stays -1 when no user is loaded, even after trying to
                                        // reload the token data.
                                        long userId = -1;
                                        if (StaticVarRestore.userO != null) {
                                            userId = StaticVarRestore.userO.getUserId();
                                        } else {
                                            CallDBSQLMethod.getUserTokenData(this);
                                            if (StaticVarRestore.userO != null) {
                                                userId = StaticVarRestore.userO.getUserId();
                                            }
                                        }
                                        cv.put("user_id", userId);
                                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        cv.put("time", sdf.format(new Date()));
                                        cv.put("type", "location_first_arrived");
                                        cv.put("app_local_token", TextUtils.getAppLocalToken());
                                        CallDBSQLMethod.InsertDataBaseData(this, "puzzle_record_data", cv);
                                    }
                                    updateAnswer(spot, new GameSpotDialog.OnAnswerSend() {
                                        @Override
                                        public void onSend() {
                                            sendAnswer(spot);
                                        }
                                    }, new GameSpotDialog.OnAnswerSend() {
                                        @Override
                                        public void onSend() {
                                            handleStory(spot);
                                        }
                                    });
                                }
                            }

                            // Marked complete only when the marker belongs to the map currently
                            // loaded.
                            if (StaticVarRestore.gamePlayO.getMap().containsMarker(spot.getMarkerId())) {
                                setMapMarkerComplete(spot.getStageId());
                            }

                            if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                checkActivityStatus(spot.getActivityId(), spot.getStampId());
                            }

                            final int markerId = spot.getMarkerId();
                            int mapIndex = 0;
                            int mapId = -1;
                            // mapIndex ends as the position of the first map containing the
                            // marker; mapId stays -1 when none does.
                            for (MapObject mapObj : StaticVarRestore.gamePlayO.getMapArray()) {
                                if (mapObj.containsMarker(markerId)) {
                                    mapId = mapObj.getMapId();
                                    break;
                                }
                                mapIndex++;
                            }
                            isStageFinish = true;
                            Intent intent = new Intent();
                            intent.putExtra("type", "QR");
                            // Re-enter the case 1 branch with a synthetic "QR" result so the
                            // current stage is marked finished and the step is saved as "qrcode",
                            // the same way as a returned scan.
                            onActivityResult(1, RESULT_OK, intent);
                            // Only switch maps when the scanned marker is not on the map currently
                            // shown; executeMapSwitch rebuilds the TileView from the new current
                            // index.
                            if (StaticVarRestore.gamePlayO.getMap().getMapId() != mapId) {
                                StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
                                executeMapSwitch();
                            }
                            // Delayed by 300 ms so that after a map switch the rebuilt TileView
                            // exists before markers, path and framing are applied; skipped if the
                            // activity is finishing.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        callStageDialog(spot.getStageId(), 1, spotFinish);
                                        setUpMapPath(spot.getStageId());
                                        updateSelectedMarker(false, markerId);
                                        if (tileView != null) {
                                            MapMarkerObject tMarkerObj = StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId);
                                            if (tMarkerObj != null) {
                                                double[] location = {tMarkerObj.getMarkerLeft(), tMarkerObj.getMarkerTop()};
                                                frameTo(location[0], location[1]);
                                            }
                                        }
                                        setUserMarker(markerId);
                                        saveMarkerRecord(markerId, -1, "qrcode");
                                    }
                                }
                            }, 300);
                        }
                    } else {
                        String eventId = data.getStringExtra("event_id");
                        if (eventId != null) {
                            EventObject eventObj = StaticVarRestore.gamePlayO.getEventById(eventId);
                            if (eventObj != null) {
                                saveEventRecord(eventObj, true);
                            }
                        }
                    }
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    showResultView(CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId()));
                }
                break;
            case REQUEST_ROUTE:
                routeChoosing = false;
                // RESULT_LEAVE means the player left the game from the route screen's menu.
                if (resultCode == Constant.RESULT_LEAVE) finishActivity();
                else openNextStage();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveGameStepRecord(String type) {
        int stageId = StaticVarRestore.gamePlayO.getCurrentStage();
        StagePlayObject stagePlayO = StaticVarRestore.gamePlayO.getStageList().get(stageId);
        new DBUpdateGameRecordAsyntask(this, new DBUpdateGameRecordAsyntask.DBUpdateGameRecordMethod() {
            @Override
            public void afterDBUpdateGameRecord(String response) {

            }
        }, StaticVarRestore.gamePlayO.getGameId(), stageId, stagePlayO.getSpotKeyId(), stagePlayO.getMarkerId(), 0, -1, type);
    }

    private void saveMarkerRecord(int markerId, int power, String type) {
        int stageId = -1;
        int spotKeyId = -1;
        if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getStageList() != null) {
            // The first stage using this marker wins; stageId and spotKeyId stay -1 when no stage
            // uses it.
            for (StagePlayObject stagePlayObject : StaticVarRestore.gamePlayO.getStageList()) {
                if (stagePlayObject.getMarkerId() == markerId) {
                    spotKeyId = stagePlayObject.getSpotKeyId();
                    stageId = stagePlayObject.getStageId();
                    break;
                }
            }
        }
        new DBUpdateGameRecordAsyntask(this, new DBUpdateGameRecordAsyntask.DBUpdateGameRecordMethod() {
            @Override
            public void afterDBUpdateGameRecord(String response) {

            }
        }, StaticVarRestore.gamePlayO.getGameId(), stageId, spotKeyId, markerId, 1, power, type);
    }

    private void initialMapList() {
        if (StaticVarRestore.gamePlayO == null) {
            return;
        }
        // No title is set when there is no game or map.
        if (StaticVarRestore.gamePlayO.getMap() == null) {
            return;
        }

        String mapName = StaticVarRestore.gamePlayO.getMap().getMapName();
        title.setText(mapName);
    }

    private void executeMapSwitch() {
        executeMapSwitch(null);
    }

    private void executeMapSwitch(final ImmersiveActivity.PositioningAfterSwitch onSwitch) {
        switchMap = true;


        // The old map may have no user marker or path yet; such failures are only logged so the
        // switch still proceeds.
        try {
            tileView.removeMarker(userMarkerFrame);
        } catch (Exception e) {
            Log.d("FreePuzzleMap", "remove marker fail");
        }
        try {
            tileView.removePath(directionPath);
        } catch (Exception e) {
            Log.d("FreePuzzleMap", "remove marker fail");
        }
        directionPath = null;
        onDestroy = true;
        if (beacon) {
            timeCounter = 5;
        } else {
            timeCounter = 11;
        }
        // Tear down the old TileView before the init calls below build a new one for the current
        // map index.
        if (tileView != null) {
            tileViewRelative.removeView(tileView);
            tileView.clear();
            tileView = null;
        }
        if (gameSpotDialog != null) {
            gameSpotDialog.checkAndStopVoicePlaying();
        }
        // Sync both indexes to the game's current map before rebuilding, since setUserMarker
        // compares mapIndex against it.
        mapIndex = StaticVarRestore.gamePlayO.getCurrentMapIndex();
        currentMapIndex = mapIndex;
        mapSwitch = false;
        mapSwitchStart = false;
        onDestroy = false;
        initialViews();
        initialTileView(false);
        initialUserMarker(StaticVarRestore.gamePlayO.getMap().getCorrectionAngle() >= 0.0);
        initialMapList();
        initialSpotList();
        initialTileAction();
        int userMarkerId = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();
        double[] userLocation = StaticVarRestore.gamePlayO.getCurrentUserGpsPosition();

        // GPS coordinates count only when both are positive.
        if (userMarkerId != -1 || (userLocation != null && userLocation[0] > 0 && userLocation[1] > 0)) {
            onUserLocationClick.setVisibility(View.VISIBLE);
        }

        // A pending center request prefers the GPS position over the user marker and is consumed
        // by this switch.
        if (centerClick) {
            centerClick = false;
            if (userLocation != null && userLocation[0] > 0 && userLocation[1] > 0) {
                centerToUserLocationByPosition();
            } else if (userMarkerId != -1) {
                centerToUserLocation();
            }
        }

        // The positioning callback waits 300 ms for the rebuilt map and is dropped if the activity
        // is finishing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (onSwitch != null) {
                        onSwitch.onPositioning();
                    }
                }
            }
        }, 300);

    }


    private void initialSpotList() {
        mapSpotList = StaticVarRestore.gamePlayO.getStageList();
    }


    @Override
    protected void setUserMarker(int userMarkerId) {

        super.setUserMarker(userMarkerId);

        // only place the marker when it belongs to the map currently shown
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex()) {
            if (!mapSwitchStart) {
                if (userMarkerId != -1) {
                    if (StaticVarRestore.gamePlayO.getMap().getMarkerObject(userMarkerId) != null) {
                        onUserLocationClick.setVisibility(View.VISIBLE);
                        StaticVarRestore.gamePlayO.setCurrentUserMarkerId(userMarkerId);
                        try {
                            // Remove first so the same marker frame is never added to the TileView
                            // twice.
                            tileView.removeMarker(userMarkerFrame);
                        } catch (Exception e) {
                            Log.d("FreePuzzleMap", "remove marker fail");
                        }
                        userMarkerImageView.setVisibility(View.VISIBLE);
                        userMarkerFrame.setVisibility(View.VISIBLE);
                        leftPercent = StaticVarRestore.gamePlayO.getMap().getMarkerObject(userMarkerId).getMarkerLeft();
                        topPercent = StaticVarRestore.gamePlayO.getMap().getMarkerObject(userMarkerId).getMarkerTop();
                        if (tileView != null) {
                            double[] userLocation = StaticVarRestore.gamePlayO.getCurrentUserLocation();
                            // -1 coordinates mean no previous position: place the marker directly,
                            // otherwise animate it from the old position to the new one.
                            if (userLocation != null && userLocation[0] != -1 && userLocation[1] != -1) {
                                tileView.addMarker(userMarkerFrame, userLocation[0], userLocation[1], -0.5f, -0.5f);
                                tileView.moveMarkerSmooth(userMarkerFrame, userLocation[0], userLocation[1], leftPercent, topPercent, -0.5f, -0.5f, handler);
                            } else {
                                tileView.addMarker(userMarkerFrame, leftPercent, topPercent, -0.5f, -0.5f);
                            }
                            sendViewToBack(userMarkerFrame);
                            // One timer per activity; it is created on the first placement and
                            // reused afterwards.
                            if (userTimer == null) {
                                userTimer = new Timer();
                                // The pulse repeats every 3000 ms after a 500 ms delay, matching
                                // its 3000 ms animation length; the timer stops itself once the
                                // activity is finishing.
                                userTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) {
                                            cancel();
                                        }
                                        // Timer callbacks run off the main thread, so the view
                                        // animation is posted to the handler.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (markerEffect != null) {
                                                    AnimationTools.startScaleUpAnimation(markerEffect, 3000, FreePuzzleMap.this);
                                                }
                                            }
                                        });
                                        if (isFinishing()) {
                                            cancel();
                                        }
                                    }
                                }, 500, 3000);
                            }

                        }

                        if (StaticVarRestore.gamePlayO.getCurrentTargetIndex() != -1) {
                            setUpMapPath(StaticVarRestore.gamePlayO.getCurrentTargetIndex());
                        }
                        // Saved so the next call animates from this position.
                        StaticVarRestore.gamePlayO.setUserLocation(leftPercent, topPercent);
                    }
                }
            }
        }
    }

    /*
     * Map screen that places the user marker, draws a dashed direction path from the user to the
     * current target stage, and schedules alarm broadcasts for schedule events and timed ads. Shared
     * game state is read from StaticVarRestore.gamePlayO.
     */

    /**
     * Ignored unless this screen still shows the game's current map and no map switch is under
     * way. Otherwise a late position update would land on the previous map.
     */
    protected void setUserMarker(final double longPos, final double latPos) {
        // check if the map index is identical, to prevent user marker register to previous map
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && ! mapSwitchStart) {
            StaticVarRestore.gamePlayO.setCurrentUserMapPosition(longPos,latPos);

            onUserLocationClick.setVisibility(View.VISIBLE);

            try {
                // The marker is removed before it is re-added so that it is never placed twice.
                // Removal failure, such as when it was never added, is logged and ignored.
                tileView.removeMarker(userMarkerFrame);
            } catch (Exception e) {
                Log.d("FreePuzzleMap","remove user marker fail");
                e.printStackTrace();
            }

            // add view
            userMarkerImageView.setVisibility(View.VISIBLE);
            userMarkerFrame.setVisibility(View.VISIBLE);
            if (tileView != null) {
                tileView.addMarker(userMarkerFrame, longPos, latPos, -0.5f, -0.5f);

                // Only one pulse timer is ever created. It waits 500 ms, then fires every 3000 ms,
                // the same length as the scale animation, so pulses follow each other without
                // overlap.
                if (userTimer == null) {
                    userTimer = new Timer();
                    userTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // cancel() stops only this task. userTimer stays non-null, so no new
                            // timer is started afterwards.
                            if(isFinishing())   this.cancel();

                            // The task runs on the timer thread. Handler was created with the
                            // activity, so the animation is posted back to that thread before
                            // views are touched.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (markerEffect != null) {
                                        AnimationTools.startScaleUpAnimation(markerEffect, 3000, FreePuzzleMap.this);
                                    }
                                }
                            });
                            if(isFinishing())   this.cancel();
                        }
                    }, 500, 3000);
                }
            }
            sendViewToBack(userMarkerFrame);


            // for display user path
            if (longPos>=0.0 && longPos<=1.0 && latPos>=0.0 && latPos<=1.0 && StaticVarRestore.gamePlayO.getCurrentTargetIndex() != -1) {
                setUpMapPathByNears(StaticVarRestore.gamePlayO.getCurrentTargetIndex(),longPos,latPos);
            }
        }
    }

    /**
     * Routes from the stored user marker to the marker of the given stage. -1 clears the target
     * and the path. An index past the stage list is ignored and changes nothing.
     */
    public void setUpMapPath(int stageId) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && ! mapSwitchStart) {
            if (stageId != -1) {
                if (stageId < StaticVarRestore.gamePlayO.getStageList().size()) {
                    StaticVarRestore.gamePlayO.setCurrentTargetIndex(stageId);

                    // get user location
                    int userMarkerId = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();

                    // get target marker
                    int targetMarkerId = StaticVarRestore.gamePlayO.getStageList().get(stageId).getMarkerId();

                    drawDirectionPath(userMarkerId,targetMarkerId);
                }
            } else {
                StaticVarRestore.gamePlayO.setCurrentTargetIndex(-1);
                removeDirectionPath();
            }
        }
    }

    /**
     * Like setUpMapPath, but the route starts at the marker nearest to the given position, and the
     * drawn line starts at the position itself.
     */
    public void setUpMapPathByNears(int stageId, double longPos, double latPos) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && ! mapSwitchStart) {
            if (stageId != -1) {
                if (stageId < StaticVarRestore.gamePlayO.getStageList().size()) {
                    StaticVarRestore.gamePlayO.setCurrentTargetIndex(stageId);

                    // get user location
                    int userMarkerId = -1;
                    // Negative coordinates skip the routing, and the target index set above is
                    // kept.
                    if (longPos>=0.0 && latPos>=0.0) {
                        double distance = -1;
                        for (MapMarkerObject markerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                            double d1 = markerObject.getMarkerLeft() - longPos;
                            double d2 = markerObject.getMarkerTop() - latPos;
                            double d = Math.sqrt(d1 * d1 + d2 * d2);

                            // The first marker is taken unconditionally and is then replaced only
                            // by a strictly closer one, so ties keep the earlier marker. Example:
                            // for a user at (0,0), a marker at (0.3,0.4) is 0.5 away. With no
                            // markers, -1 is passed on as the source.
                            if (userMarkerId == -1 || (userMarkerId!=-1 && distance>d)) {
                                userMarkerId = markerObject.getMarkerId();
                                distance = d;
                            }
                        }

                        // get target marker
                        int targetMarkerId = StaticVarRestore.gamePlayO.getStageList().get(stageId).getMarkerId();

                        drawDirectionPathByPosition(userMarkerId,targetMarkerId,longPos,latPos);
                    }
                }
            } else {
                StaticVarRestore.gamePlayO.setCurrentTargetIndex(-1);
                removeDirectionPath();
            }
        }
    }



    /**
     * Replaces the drawn path with the route between two marker ids. A stored route is used when
     * one exists. Otherwise one is computed and handed to addSpecialRoute.
     */
    public void drawDirectionPath(int source, int dest) {
        // clean up previous direction
        try {
            if (directionPath != null) {
                tileView.removePath(directionPath);
            }
        } catch (Exception e) {
            // A failed removal is only logged. directionPath keeps its old value until a new path
            // is drawn.
            Log.d("FreePuzzleMap","No path for removal");
        }

        List<MapMarkerObject> markerArray = new ArrayList<>();

        if (StaticVarRestore.gamePlayO.getMap() != null) {
            // Every marker is reset with clean() before any route lookup. Keep this ahead of the
            // RouteCompute step.
            for (int i=0; i<StaticVarRestore.gamePlayO.getMap().getMapMarkerList().size(); i++) {
                StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
            }

            ArrayList<Integer> markerList = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(source, dest);
            if (markerList.size() > 0) {
                // Stored ids are mapped to marker objects in route order. An id with no matching
                // marker is skipped, and the first match wins.
                for (final int markerId : markerList){
                    for (MapMarkerObject markerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                        if (markerObject.getMarkerId() == markerId){
                            markerArray.add(markerObject);
                            break;
                        }
                    }
                }
            } else {
                RouteCompute.computeTargetPaths(StaticVarRestore.gamePlayO.getMap().getMarkerObject(source));
                markerArray = RouteCompute.getShortestPathTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(dest));

                ArrayList<Integer> routeList = new ArrayList<>();
                for (MapMarkerObject markerObject : markerArray) {
                    routeList.add(markerObject.getMarkerId());
                }
                StaticVarRestore.gamePlayO.getMap().addSpecialRoute(routeList);
            }

            List<double[]> pathList = new ArrayList<>();
            for (int i=0; i<markerArray.size(); i++) {
                pathList.add(new double[]{markerArray.get(i).getMarkerLeft(), markerArray.get(i).getMarkerTop()});
            }

            if (pathList.size() > 0 && tileView != null) {
                // This changes the tile view's own path paint rather than a copy.
                Paint pathPaint = tileView.getPathPaint();
                pathPaint.setColor(getResources().getColor(R.color.light_blue2));
                // ComposePathEffect applies the inner effect first. The line is dashed (21 on, 7
                // off, phase 3) and its corners are then rounded with radius 10.
                pathPaint.setPathEffect(new ComposePathEffect(new CornerPathEffect(10), new DashPathEffect(new float[]{21, 7}, 3)));
                directionPath = tileView.drawPath(pathList, pathPaint);
            }
        }
    }

    /**
     * Same route logic as drawDirectionPath, but the line is prefixed with the raw user position.
     */
    public void drawDirectionPathByPosition(int source, int dest, double longPos, double latPos) {
        // clean up previous direction
        try {
            if (directionPath != null) {
                tileView.removePath(directionPath);
            }
        } catch (Exception e) {
            Log.d("FreePuzzleMap","No path for removal");
        }

        List<MapMarkerObject> markerArray = new ArrayList<>();

        if (StaticVarRestore.gamePlayO.getMap() != null) {
            for (int i=0; i<StaticVarRestore.gamePlayO.getMap().getMapMarkerList().size(); i++) {
                StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
            }

            ArrayList<Integer> markerList = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(source, dest);
            if (markerList.size() > 0) {
                for (final int markerId : markerList){
                    for (MapMarkerObject markerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                        if (markerObject.getMarkerId() == markerId){
                            markerArray.add(markerObject);
                            break;
                        }
                    }
                }
            } else {
                RouteCompute.computeTargetPaths(StaticVarRestore.gamePlayO.getMap().getMarkerObject(source));
                markerArray = RouteCompute.getShortestPathTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(dest));

                ArrayList<Integer> routeList = new ArrayList<>();
                for (MapMarkerObject markerObject : markerArray) {
                    routeList.add(markerObject.getMarkerId());
                }
                StaticVarRestore.gamePlayO.getMap().addSpecialRoute(routeList);
            }

            List<double[]> pathList = new ArrayList<>();

            // add user position first
            pathList.add(new double[]{longPos,latPos});

            for (int i=0; i<markerArray.size(); i++) {
                pathList.add(new double[]{markerArray.get(i).getMarkerLeft(), markerArray.get(i).getMarkerTop()});
            }

            if (pathList.size() > 0 && tileView != null) {
                Paint pathPaint = tileView.getPathPaint();
                pathPaint.setColor(getResources().getColor(R.color.light_blue2));
                pathPaint.setPathEffect(new ComposePathEffect(new CornerPathEffect(10), new DashPathEffect(new float[]{21, 7}, 3)));
                directionPath = tileView.drawPath(pathList, pathPaint);
            }
        }
    }

    private void removeDirectionPath() {
        try {
            if (directionPath != null) {
                tileView.removePath(directionPath);
                // Cleared only when removal succeeds.
                directionPath = null;
            }
        } catch (Exception e) {
            Log.d("FreePuzzleMap","No path for removal");
        }
    }






    /**
     * Schedules a one-shot "ScheduleEvent" broadcast for each future event. The request code i
     * counts only scheduled alarms, so each PendingIntent in this pass is distinct and one cannot
     * replace another.
     */
    public void setupAlarmSchedule() {
        if (StaticVarRestore.gamePlayO!=null && StaticVarRestore.gamePlayO.getScheduleList()!=null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            int i=0;
            for (ScheduleObject scheduleObject : StaticVarRestore.gamePlayO.getScheduleList()) {
                if (scheduleObject.getEventList() != null) {
                    for (final ScheduleEventObject eventObject : scheduleObject.getEventList()) {
                        try {
                            // Parsed in the device's default time zone. An unparsable time skips
                            // only that event.
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date d = f.parse(eventObject.getStartTime());
                            // Events whose start has already passed get no alarm.
                            if (d.getTime()>=System.currentTimeMillis()) {
                                Intent intent = new Intent("ScheduleEvent");

                                Bundle bundle = new Bundle();

                                bundle.putString("schedule_name",scheduleObject.getName());
                                bundle.putString("schedule_event_name",eventObject.getName());
                                bundle.putString("schedule_event_start_time",eventObject.getStartTime());
                                bundle.putString("schedule_event_place",eventObject.getPlace());
                                intent.putExtra("data", bundle);

                                if (Constant.scheduleDebug) {
                                    Log.e("Channel", Integer.toString(i));
                                }
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_ONE_SHOT);
                                // The alarm fires 10 minutes before the start. If that moment has
                                // passed, it fires 15 s from now instead. Example: with the start
                                // at 12:05 and now 12:00, 11:55 is past, so it fires at 12:00:15.
                                long time = d.getTime() - TimeUnit.MINUTES.toMillis(10);
                                if (time<=System.currentTimeMillis()) {
                                    time = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
                                }
                                // From KitKat on, set() may be deferred and batched, so setExact
                                // is used to hit the time.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                                }

                                if (Constant.scheduleDebug) {
                                    Log.e(eventObject.getName(), new Date(time).toString());
                                }

                                i++;
                            }
                        } catch (ParseException e) {
                            Log.e("FreePuzzleMap", "setAlarmException");
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedules a one-shot "TimerAdvertisement" broadcast at each ad's start time. The action
     * differs from the schedule alarms, so equal request codes from the two methods do not
     * collide.
     */
    public void setupAlarmAdvertisement() {
        if (StaticVarRestore.gamePlayO!=null && StaticVarRestore.gamePlayO.getAdTimerList()!=null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            int i=0;
            for (AdObject adObject : StaticVarRestore.gamePlayO.getAdTimerList()) {
                // Ads without a start time are skipped, and they do not advance i.
                if (adObject.getStartTime() != null) {
                    try {
                        String start_time = adObject.getStartTime();

                        // In debug mode every ad uses one fixed start time. It is scheduled even
                        // when past, and that replaced time also goes into the bundle.
                        if (Constant.timerAdDebug) {
                            start_time = "2016-02-22 18:12:00";
                        }

                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = f.parse(start_time);
                        if (d.getTime() >= System.currentTimeMillis() || Constant.timerAdDebug) {
                            Intent intent = new Intent("TimerAdvertisement");

                            Bundle bundle = new Bundle();

                            bundle.putInt("ad_id", adObject.getId());
                            bundle.putInt("guide_id", adObject.getGuideId());
                            bundle.putString("ad_name", adObject.getName());
                            bundle.putString("ad_description", adObject.getDescription());
                            bundle.putString("ad_image", adObject.getImageUri());
                            bundle.putString("ad_url", adObject.getLink());
                            bundle.putString("start_time", start_time);
                            intent.putExtra("data", bundle);

                            if (Constant.timerAdDebug) {
                                Log.d("Channel", Integer.toString(i));
                            }

                            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_ONE_SHOT);
                            long time = d.getTime();
                            // A start in the past, reachable in practice only in debug mode, is
                            // staggered by the ad's position. i=0 fires in 25 s and i=1 in 35 s,
                            // so the ads do not arrive together.
                            if (time <= System.currentTimeMillis()) {
                                time = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis((i + 1) * 10 + 15);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                            }

                            if (Constant.timerAdDebug) {
                                Log.d(adObject.getName(), new Date(time).toString());
                            }

                            i++;
                        }
                    } catch (ParseException e) {
                        Log.e("FreePuzzleMap", "setAlarmAdException");
                    }
                }
            }
        }
    }

    /*
     * Map screen that turns GPS positions and beacon sightings into finished events for the free
     * puzzle event list held in StaticVarRestore.gamePlayO, then records each finished event and
     * uploads it.
     */

    // get current location here to check event trigger
    private void checkGpsEvent(Intent mIntent) {
        if (mIntent != null) {
            Bundle bundle = mIntent.getBundleExtra("data");
            // A missing Lat or Long reads as 0, which is still compared against every GPS trigger.
            double bundleLat = bundle.getDouble("Lat", 0);
            double bundleLng = bundle.getDouble("Long", 0);
            EventObject actLevelEvent = null;
            // -1 means no candidate yet; real distances are never negative, so -1 cannot clash
            // with one.
            double dif = -1;

            GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
            ArrayList<EventObject> eventList = gamePlayO.getEventList(); // get free puzzle event list
            if (eventList != null) {
                for (EventObject eObj : eventList) {
                    if (!eObj.getIsFinish()) { //not finish
                        ArrayList<EventTriggerObject> etList = eObj.getEventTriggerList();
                        boolean isTrigger = false;
                        // Nearest distance among this event's matching GPS triggers, with -1 while
                        // none has matched.
                        double actEventDif = -1;

                        if (etList != null) {
                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("trigger_gps")) { // GPS trigger
                                    JSONObject jsObj = etObj.getValueJSONObject();
                                    try {
                                        double eventLat = jsObj.getDouble("lat");
                                        double eventLng = jsObj.getDouble("long");
                                        double range = jsObj.getDouble("range");

                                        double lngDiff = Math.abs(bundleLng - eventLng);
                                        double latDiff = Math.abs(bundleLat - eventLat);

                                        // The test is a square box in degrees, not a circle. With
                                        // range 0.001, diffs of 0.0009 and 0.0009 pass even though
                                        // the straight distance is about 0.00127.
                                        if (lngDiff < range && latDiff < range) {
                                            isTrigger = true;
                                            // Plain degree distance, used only to rank events.
                                            // Diffs 0.0006 and 0.0008 give 0.001.
                                            double difTemp = Math.sqrt((lngDiff * lngDiff) + (latDiff * latDiff));
                                            if (actEventDif == -1 || difTemp < actEventDif) {
                                                actEventDif = difTemp;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A malformed trigger is skipped; the event's other GPS
                                        // triggers are still checked.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // isTrigger is only set inside the etList loop, so etList is never null
                        // below.
                        if (isTrigger) {
                            boolean hasCondition = false;
                            boolean isConditionMet = false;

                            // Each "condition" trigger holds an array of requirements that must
                            // all pass. Passing any one condition trigger is enough.
                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("condition")) { // condition
                                    hasCondition = true;
                                    boolean isConditionPass = true;

                                    JSONArray jsList = etObj.getValueJSONArray();
                                    for (int i = 0; i < jsList.length(); i++) {
                                        try {
                                            JSONObject mObj = jsList.getJSONObject(i);
                                            String tmpString = mObj.getString("type");

                                            switch (tmpString) {
                                                case "event":
                                                    // "-1" on either side means no requirement on that
                                                    // side.
                                                    String beforeId = mObj.getString("before");
                                                    String afterId = mObj.getString("after");

                                                    boolean beforeTrigger = true;
                                                    boolean afterTrigger = true;

                                                    // the first event with the given id decides
                                                    if (!beforeId.equals("-1")) {
                                                        // An id that matches no event fails the requirement.
                                                        // "before" needs the event unfinished, "after" needs
                                                        // it finished.
                                                        beforeTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(beforeId)) {
                                                                beforeTrigger = !eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (!afterId.equals("-1")) {
                                                        afterTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(afterId)) {
                                                                afterTrigger = eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTrigger && afterTrigger) {
                                                        // This continue applies to the for loop, so it moves
                                                        // to the next requirement and skips the fail check
                                                        // below.
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }

                                                    // This break leaves only the switch; the fail check
                                                    // below then ends the loop.
                                                    break;

                                                case "spot":
                                                    int beforeSpot = mObj.getInt("before");
                                                    int afterSpot = mObj.getInt("after");

                                                    ArrayList<StagePlayObject> stageList = gamePlayO.getStageList();
                                                    boolean beforeTriggerSpot = true;
                                                    boolean afterTriggerSpot = true;

                                                    // the first stage with the given spot decides
                                                    if (beforeSpot != -1) {
                                                        // A spot with no matching stage fails. "before"
                                                        // needs that stage unfinished.
                                                        beforeTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == beforeSpot) {
                                                                beforeTriggerSpot = !stageObj.getStageFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (afterSpot != -1) {
                                                        // "after" needs the stage showing and
                                                        // getTmAnswerStatus false.
                                                        afterTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == afterSpot) {
                                                                afterTriggerSpot = stageObj.getIsShowing() && !stageObj.getTmAnswerStatus();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTriggerSpot && afterTriggerSpot) {
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }
                                                    break;

                                                default:
                                                    // An unknown requirement type fails the whole
                                                    // condition set.
                                                    isConditionPass = false;
                                                    break;
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A malformed requirement fails the set and ends its
                                            // loop.
                                            isConditionPass = false;
                                            break;
                                        }

                                        if (!isConditionPass) {
                                            break;
                                        }
                                    }

                                    // one fully passing condition set is enough
                                    if (isConditionPass) {
                                        isConditionMet = true;
                                        break;
                                    }
                                }
                            }

                            // events without conditions pass as well
                            if (!hasCondition || isConditionMet) {
                                // The nearest qualifying event wins. The test is strict, so on a
                                // tie the one earlier in the list stays.
                                if (dif == -1 || actEventDif < dif) {
                                    dif = actEventDif;
                                    actLevelEvent = eObj;
                                }
                            }
                        }


                    }
                }
            }

            // At most one event is recorded for each location update.
            if (actLevelEvent != null) {
                saveEventRecord(actLevelEvent, false);
            }
        }
    }

    private void checkBeaconEvent(ArrayList<BeaconData> myList) {
        // Re-read on every scan so that a changed adjustment applies right away.
        signalAdjust = getSignalAdjust();
        EventObject actLevelEvent = null;

        GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
        ArrayList<EventObject> eventList = gamePlayO.getEventList(); // get free puzzle event list
        if (eventList != null) {

            // Beacons are tried in list order. The first beacon that yields a qualifying event
            // wins; unlike the GPS check, signal strength does not rank them.
            for (BeaconData beaconData : myList) {
                if (beaconData == null) {
                    continue;
                }
                String uuid = beaconData.beaconUuid;
                int major = beaconData.major;
                int minor = beaconData.minor;
                // RSSI is negative in dBm; stronger signals are closer to zero.
                byte rssi = beaconData.rssi;

                for (EventObject eObj : eventList) {
                    if (!eObj.getIsFinish()) { //not finish
                        ArrayList<EventTriggerObject> etList = eObj.getEventTriggerList();
                        boolean isTrigger = false;

                        if (etList != null) {
                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("trigger_beacon")) {
                                    JSONObject jsObj = etObj.getValueJSONObject();
                                    try {
                                        String bcUuid = jsObj.getString("bcn_UUID");
                                        int bcMajor = jsObj.getInt("bcn_major");
                                        int bcMinor = jsObj.getInt("bcn_minor");
                                        int bcRssi = jsObj.getInt("bcn_rssi");

                                        if (uuid.equals(bcUuid) && bcMajor == major && bcMinor == minor
                                                && rssi * -1 < bcRssi + signalAdjust) {
                                            isTrigger = true;
                                            // One matching beacon trigger is enough for this
                                            // event.
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (isTrigger) {
                            boolean hasCondition = false;
                            boolean isConditionMet = false;

                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("condition")) { // condition
                                    hasCondition = true;
                                    boolean isConditionPass = true;

                                    JSONArray jsList = etObj.getValueJSONArray();
                                    for (int i = 0; i < jsList.length(); i++) {
                                        try {
                                            JSONObject mObj = jsList.getJSONObject(i);
                                            String tmpString = mObj.getString("type");

                                            switch (tmpString) {
                                                case "event":
                                                    String beforeId = mObj.getString("before");
                                                    String afterId = mObj.getString("after");

                                                    boolean beforeTrigger = true;
                                                    boolean afterTrigger = true;

                                                    // the first event with the given id decides
                                                    if (!beforeId.equals("-1")) {
                                                        beforeTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(beforeId)) {
                                                                beforeTrigger = !eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (!afterId.equals("-1")) {
                                                        afterTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(afterId)) {
                                                                afterTrigger = eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTrigger && afterTrigger) {
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }

                                                    break;

                                                case "spot":
                                                    int beforeSpot = mObj.getInt("before");
                                                    int afterSpot = mObj.getInt("after");

                                                    ArrayList<StagePlayObject> stageList = gamePlayO.getStageList();
                                                    boolean beforeTriggerSpot = true;
                                                    boolean afterTriggerSpot = true;

                                                    // the first stage with the given spot decides
                                                    if (beforeSpot != -1) {
                                                        beforeTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == beforeSpot) {
                                                                beforeTriggerSpot = !stageObj.getStageFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (afterSpot != -1) {
                                                        afterTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == afterSpot) {
                                                                afterTriggerSpot = stageObj.getIsShowing() && !stageObj.getTmAnswerStatus();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTriggerSpot && afterTriggerSpot) {
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }
                                                    break;

                                                default:
                                                    isConditionPass = false;
                                                    break;
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            isConditionPass = false;
                                            break;
                                        }

                                        if (!isConditionPass) {
                                            break;
                                        }
                                    }

                                    // one fully passing condition set is enough
                                    if (isConditionPass) {
                                        isConditionMet = true;
                                        break;
                                    }
                                }
                            }

                            // events without conditions pass as well
                            if (!hasCondition || isConditionMet) {
                                // The first qualifying event for this beacon is taken; this break
                                // ends the event loop and the check below ends the beacon loop.
                                actLevelEvent = eObj;
                                break;
                            }

                        }
                    }
                }

                if (actLevelEvent != null) {
                    break;
                }
            }
        }

        if (actLevelEvent != null) {
            Log.e("Event", "BEACON_TRIGGER");
            saveEventRecord(actLevelEvent, false);
        }
    }

    /**
     * Marks an event finished in the database, the record table and memory, shows it, and starts
     * an upload. Scan paths pass false; calls with true show the event even if it is already
     * finished.
     */
    private void saveEventRecord(EventObject actLevelEvent, boolean isFromCallBack) {
        if (onPause && !isFromCallBack) {
            return;
        }

        // Showing first means a finished event still gets shown on the callback path before the
        // return below.
        if (isFromCallBack) { // forced display, also for finished events
            displayEventNotice(actLevelEvent);
        }

        if (actLevelEvent.getIsFinish()) { // event already finished
            return;
        }

        // Scan paths show only events that were not finished yet, so repeat triggers stay silent.
        if (!isFromCallBack) {
            displayEventNotice(actLevelEvent);
        }

        // One local-time string with second precision is shared by the event row, the record row
        // and the object, so all three match.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put("time", timeStr);
        values.put("is_finish", 1);
        CallDBSQLMethod.UpdateDataBaseData(this, values, "guide_event_data", "id = " + actLevelEvent.getId());

        UserObject user = getUserObject();
        long userId;
        if (user != null) {
            userId = user.getUserId();
        } else {
            // -1 stands for no signed-in user; the record is still written.
            userId = -1;
        }

        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        cv.put("guide_id", actLevelEvent.getGuideId());
        cv.put("event_id", actLevelEvent.getId());
        cv.put("time", timeStr);
        CallDBSQLMethod.InsertDataBaseData(this, "guide_event_record_data", cv);

        // Updated only after both database writes, so later checks in this session see it as
        // finished and skip it.
        actLevelEvent.setIsFinish(1);
        actLevelEvent.setTime(timeStr);

        updateEventCount(eventNewCount + 1);

        //upload record
        uploadGuideEventRecord(this, null);
    }

    private void displayEventNotice(final EventObject event){
        // Shown 300 ms later on the handler rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent eventIntent = new Intent(FreePuzzleMap.this, EventPlayActivity.class);
                eventIntent.putExtra("event_id", event.getId());
                startActivity(eventIntent);
                if(vib == null){
                    initialVibrate();
                }
                if(vib != null){
                    // Vibrates for 1000 ms.
                    vib.vibrate(1000);
                }
                // Sound plays only for events set to show a dialog; the activity and vibration
                // happen either way.
                if (event.getShowDialog()) {
                    SoundPlayer.playSound(R.raw.notification_gps_trigger);
                }
            }
        }, 300);
    }

    /**
     * Receives true on a successful upload or when there was nothing to send, false otherwise. It
     * may run on a background thread.
     */
    interface AfterRecordUpload {
        void onUpload(boolean success);
    }

    private void uploadGuideEventRecord(final Context context, final AfterRecordUpload afterRecordUpload) {
        // The database work runs on a new thread, not on the caller's thread.
        Thread funThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // mark all records as being uploaded (-1)
                    ContentValues cv = new ContentValues();
                    // A null where clause marks every record, including those left at -1 by
                    // earlier failed uploads, so they are sent again. Rows inserted after this
                    // point are not marked and survive the deletion below unless the column
                    // default is -1.
                    cv.put("upload", -1);
                    CallDBSQLMethod.UpdateDataBaseData(context, cv, "guide_event_record_data", null);

                    // null means nothing to send, which counts as success.
                    JSONObject sendJsonObject = CallDBSQLMethod.getGuideEventRecordData(context);
                    if (sendJsonObject != null) {
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://puzzle-api.example/api/guide/event/record/upload", sendJsonObject,
                                new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(final JSONObject response) {
                                        // The deletion runs on its own thread, not on the thread
                                        // that delivers the Volley response.
                                        Thread funThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String rtnCode = response.getString("RtnCode");
                                                    // Only RtnCode "S" counts as success. Any other code
                                                    // leaves the rows marked, and the next upload marks
                                                    // and sends them again.
                                                    if ("S".equals(rtnCode)) {
                                                        Log.i("FreePuzzleMap", "deleteGuideEventRecord");
                                                        // Deletes only the rows marked before sending.
                                                        CallDBSQLMethod.clearTableData(context, "guide_event_record_data", " WHERE upload = -1 ");
                                                        if (afterRecordUpload != null) {
                                                            afterRecordUpload.onUpload(true);
                                                        }
                                                    } else {
                                                        if (afterRecordUpload != null) {
                                                            afterRecordUpload.onUpload(false);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A response without RtnCode lands here and counts
                                                    // as failure.
                                                    e.printStackTrace();
                                                    if (afterRecordUpload != null) {
                                                        afterRecordUpload.onUpload(false);
                                                    }
                                                }
                                            }
                                        });
                                        funThread.start();
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network or server error nothing is deleted.
                                if (afterRecordUpload != null) {
                                    afterRecordUpload.onUpload(false);
                                }
                            }
                        });
                        MySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
                    } else {
                        if (afterRecordUpload != null) {
                            afterRecordUpload.onUpload(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (afterRecordUpload != null) {
                        afterRecordUpload.onUpload(false);
                    }
                }
            }
        });
        funThread.start();
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /*
     * Map screen for free puzzle play. GPS broadcasts move the user marker, detect arrival at stages
     * and may switch maps.
     */

    public class GPSResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            checkGpsEvent(intent);
            boolean serachViewVisibility = mSearchView != null && mSearchView.isSearchViewShowing();
            boolean exhibitorsViewVisibility = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();
            boolean eventViewVisibility = eventView != null && eventView.isEventViewShowing();

            // Updates are dropped while an alert, ad view, event, search or exhibitors view is
            // showing, or when neither the GPS nor the network provider is enabled. A talk dialog
            // or storyboard only blocks when directTrigger is false.
            if (!(!alertOn && (directTrigger || !checkTalkDialogVisibility() && !checkStoryBoardVisibility())
                    && !adViewOn && !eventViewVisibility && !serachViewVisibility && !exhibitorsViewVisibility && (LocationUtils.checkGpsStatus(FreePuzzleMap.this) || LocationUtils.checkNetworkStatus(FreePuzzleMap.this))))
                return;

            Bundle bundle = intent.getBundleExtra("data");
            double gpsLat = bundle.getDouble("Lat", 0);
            double gpsLong = bundle.getDouble("Long", 0);
            bundle.getBoolean("provider_check");
            final int detectMarkerId = toMarkerId(bundle.getInt("result", -1));

            // Both coordinates being 0 counts as no signal. That is also what the bundle defaults
            // give when the extras are missing, so a fix at exactly 0,0 is handled the same way.
            if (gpsLat == 0 && gpsLong == 0) {
                noGpsSignal = true;
            } else {
                noGpsSignal = false;
                // Detection and positioning only happen once timeCounter has reached 10.
                if (timeCounter >= 10) {
                    final StagePlayObject detectedSpot = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);//目前偵測的Spot
                    int currentMarkerId = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();//目前使用者的Marker id

                    final boolean currentMarker = currentMarkerId == detectMarkerId;

                    // In puzzle mode a known spot not flagged for detection is ignored completely,
                    // including map positioning.
                    if (puzzle && detectedSpot != null && !detectedSpot.getForDetection()) return;

                    // This is either run directly below or handed to an auto map switch. It reads
                    // currentMarker as captured before setCurrentUserMarkerId updates the stored
                    // marker id.
                    ImmersiveActivity.PositioningAfterSwitch positioningAfterSwitch = new ImmersiveActivity.PositioningAfterSwitch() {
                        @Override
                        public void onPositioning() {
                            final CornerMapObject corner = StaticVarRestore.gamePlayO.getMap() == null ? null
                                    : StaticVarRestore.gamePlayO.getMap().getCornerMapObject();

                            if (detectMarkerId != -1) {
                                if (!currentMarker)
                                    setUserMarker(detectMarkerId);
                            }
                            //Calculate GPS position
                            else if (corner != null) {
                                double lx0 = corner.getTopLeftLong(), ly0 = corner.getTopLeftLat();
                                double lx1 = corner.getTopRightLong(), ly1 = corner.getTopRightLat();
                                double lx2 = corner.getBottomLeftLong(), ly2 = corner.getBottomLeftLat();

                                double getPos[] = CornerPositioningUtils.getMapPosition(gpsLong, gpsLat, lx0, ly0, lx1, ly1, lx2, ly2);
                                double posX = getPos[0], posY = getPos[1];

                                // Only positions inside 0..1 on both axes move the marker. For
                                // example (0.5, 0.25) is accepted, while (1.2, 0.3) is dropped and
                                // the marker stays where it was.
                                if (posX >= 0 && posX <= 1 && posY >= 0 && posY <= 1) {

                                    StaticVarRestore.gamePlayO.setCurrentUserGpsPosition(gpsLong, gpsLat);
                                    // indexOf gives -1 if the current map is not in the map array.
                                    cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(StaticVarRestore.gamePlayO.getMap());

                                    setUserMarker(posX, posY);
                                }
                            }
                        }
                    };

                    // -1 means the detected marker belongs to no known stage.
                    int currentSpotItem = -1;

                    StagePlayObject stage;
                    //Check if Player Arrived
                    if (detectMarkerId != -1 && (stage = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId)) != null) {
                        // Exceptions from the activity check are swallowed so the arrival is still
                        // handled.
                        try {
                            if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                checkActivityStatus(stage.getActivityId(), stage.getStampId());
                            }
                        } catch (Exception e) {
                            // ignored
                        }

                        // currentSpotItem holds the stage id, but from here on it is used as an
                        // index into getStageList(), so stage ids must equal their positions in
                        // that list.
                        currentSpotItem = stage.getStageId();
                        StaticVarRestore.gamePlayO.setCurrentStage(currentSpotItem);
                    }


                    // Only a marker id different from the current one is processed, so staying at
                    // the same marker does not re-trigger arrival. The new id is stored and
                    // recorded whether or not the visit counts as an arrival.
                    if (detectMarkerId != -1 && !currentMarker) {
                        StaticVarRestore.gamePlayO.setCurrentUserMarkerId(detectMarkerId);

                        boolean trueArrive;

                        // While a talk dialog or storyboard is showing, an arrival only counts
                        // when directTrigger is set.
                        if (checkTalkDialogVisibility() || checkStoryBoardVisibility()) {
                            if (currentSpotItem != -1 && directTrigger) {
                                if (puzzle) {
                                    StagePlayObject stageFindTemplet = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);
                                    // In puzzle mode it counts if the answer status is set, the
                                    // stage is unfinished, or repeat detection is allowed. Outside
                                    // puzzle mode it counts unless the stage is finished and
                                    // repeats are not allowed.
                                    if (stageFindTemplet.getTmAnswerStatus() || !stageFindTemplet.getStageFinish() || repeatDetectFinishedSpot)
                                        trueArrive = true;
                                    else trueArrive = false;
                                } else {
                                    if (!(StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).getStageFinish() && !repeatDetectFinishedSpot))
                                        trueArrive = true;
                                    else trueArrive = false;
                                }
                            } else trueArrive = false;
                        } else {
                            if (currentSpotItem != -1) {
                                if (puzzle) {
                                    StagePlayObject stageFindTemplet = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);
                                    if (stageFindTemplet.getTmAnswerStatus() || !stageFindTemplet.getStageFinish() || repeatDetectFinishedSpot)
                                        trueArrive = true;
                                    else trueArrive = false;
                                } else {
                                    if (!(StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).getStageFinish() && !repeatDetectFinishedSpot))
                                        trueArrive = true;
                                    else trueArrive = false;
                                }
                            } else trueArrive = false;
                        }

                        saveMarkerRecord(detectMarkerId, -1, "gps");


                        // lastStage is static, so it is shared by every instance of this activity.
                        // A stage equal to it is not triggered again.
                        if (trueArrive && lastStage != currentSpotItem && currentSpotItem != -1) {
                            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem);

                            if (puzzle && !spot.getForDetection()) return;

                            // First discovery of a puzzle spot: the spot is flagged as showing and
                            // answered, the answer status is stored as 1, and the preview list is
                            // refiltered so the spot appears. A location_first_arrived record is
                            // logged when the spot has a puzzle item.
                            if (puzzle && !spot.getStageFinish()) {
                                spot.setIsShowing(true);
                                spot.setTmAnswerStatus(true);

                                Context mContext = FreePuzzleMap.this;

                                ContentValues cv = new ContentValues();
                                cv.put("stage_answer_status", 1);
                                CallDBSQLMethod.UpdateDataBaseData(mContext, cv,
                                        "user_game_stage_record",
                                        "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + spot.getSpotKeyId());

                                previewPagerAdapter.filterShowingList();

                                //update puzzle record for puzzle detection
                                PuzzleItem dbObject = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                if (dbObject != null)
                                {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("puzzle_id", dbObject.getPuzzleId());
                                    contentValues.put("puzzle_item_id", dbObject.getId());
                                    contentValues.put("guide_id", dbObject.getGuideId());
                                    contentValues.put("spot_key_id", dbObject.getSpotKeyId());

                                    // The user id stays -1 if no user can be loaded even after
                                    // reading the token data.
                                    long userKey = -1;
                                    if (StaticVarRestore.userO != null) userKey = StaticVarRestore.userO.getUserId();
                                    else {
                                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                                        if (StaticVarRestore.userO != null)
                                            userKey = StaticVarRestore.userO.getUserId();
                                    }

                                    contentValues.put("user_id", userKey);
                                    // The time uses the device's default time zone.
                                    contentValues.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    contentValues.put("type", "location_first_arrived");
                                    contentValues.put("app_local_token", TextUtils.getAppLocalToken());

                                    CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", contentValues);
                                }

                                updateAnswer(spot,
                                        new GameSpotDialog.OnAnswerSend() {
                                            @Override
                                            public void onSend() {
                                                sendAnswer(spot);
                                            }
                                        },
                                        new GameSpotDialog.OnAnswerSend() {
                                            @Override
                                            public void onSend() {
                                                handleStory(spot);
                                            }
                                        });
                            }

                            if (onPause)
                                triggerBackgroundNotify();

                            // The finish flag passed here is read before the stage is marked
                            // finished a few lines below, so the dialog sees whether the stage had
                            // been finished before this arrival. Swapping the order would always
                            // pass true.
                            callStageDialog(currentSpotItem, 1, StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).getStageFinish());
                            updateSelectedMarker(false, spot.getMarkerId());

                            MapMarkerObject markerObject = StaticVarRestore.gamePlayO.getMap() == null ? null
                                    : StaticVarRestore.gamePlayO.getMap().getMarkerObject(spot.getMarkerId());
                            if (markerObject != null)
                                frameTo(markerObject.getMarkerLeft(), markerObject.getMarkerTop());

                            // -1 equals Activity.RESULT_OK.
                            onActivityResult(1, -1, null);

                            StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).setStageFinish(true);
                            setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
                        }
                    }

                    //Auto Switch Map
                    boolean resultS = !(!currentMarker || detectMarkerId == -1) || doAutoMapSwitchByMarker(detectMarkerId, currentMarker, positioningAfterSwitch) || doAutoMapSwitchByLocation(gpsLong, gpsLat, positioningAfterSwitch);

                    // resultS is true straight away when the detected marker is already the
                    // current one, so nothing is switched or repositioned. Otherwise a
                    // marker-based switch is tried, then a location-based one. When either returns
                    // true, onPositioning is not called here; the callback goes to that method
                    // instead.
                    if (!resultS)
                        positioningAfterSwitch.onPositioning();
                }
            }
        }
    }

    /**
     * list holds every stage and displayList the filtered subset that is paged. viewMap tracks
     * live pages by spot key id so they can be rebound in place.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        Context context;

        @NonNull
        ArrayList<StagePlayObject> list;

        @NonNull
        ArrayList<StagePlayObject> displayList;

        HashMap<Integer, View> viewMap = new HashMap<>();

        public PreviewPagerAdapter(Context context, @NonNull ArrayList<StagePlayObject> list) {
            this.context = context;
            this.list = list;
            this.displayList = new ArrayList<>();
            displayList.addAll(list);

            filterShowingList();
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        public StagePlayObject getItem(int position) {
            if (displayList != null && displayList.size() > position) {
                return displayList.get(position);
            }
            return null;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as its key object.
            return o == view;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //create item view
            View view = inflater.inflate(R.layout.view_preview_pager_puzzle, null);
            container.addView(view);

            StagePlayObject stage = displayList.get(position);
            updateViews(view, stage.getSpotKeyId());

            viewMap.put(stage.getSpotKeyId(), view);

            if (view == null) {
                return container;
            }

            return view;
        }

        private void updateViews(View view, int spotKeyId) {
            final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view.findViewById(R.id.previewFrame);
            TextView stageName = (TextView) view.findViewById(R.id.name);
            ImageView img = (ImageView) view.findViewById(R.id.previewImg);
            ChipGroup chipGroup = (ChipGroup) view.findViewById(R.id.chipGroup);
            // A rebound page is cleared first so its chips are not added a second time.
            chipGroup.removeAllViewsInLayout();

            PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(mStage.getSpotKeyId());
            // A stage finished with its answer status still set counts as discovered but not
            // cleared, so it shows the second cover.
            boolean discovered = mStage.getStageFinish() || mStage.getTmAnswerStatus();
            boolean cleared = mStage.getStageFinish() && !mStage.getTmAnswerStatus();

            stageName.setText(mStage.getStageName());
            if (!discovered)
                img.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stagecover_01));
            else if (!cleared)
                img.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stagecover_02));
            else img.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stagecover_03));

            View.OnClickListener enterListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callStageDialog(mStage.getStageId(), 0, false);
                }
            };

            //define chip style
            final float iconSize = BitmapUtils.convertDpToPixel(context, 20);
            final int width = (int) BitmapUtils.convertDpToPixel(context, 80);
            final int height = (int) BitmapUtils.convertDpToPixel(context, 35);
            final int iconPadding = (int) BitmapUtils.convertDpToPixel(context, 8);


            final int strokeWidth = (int) BitmapUtils.convertDpToPixel(context, 1);

            //generate chip (hint button)
            Chip chipHint = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
            chipHint.setMinWidth(width);
            chipHint.setHeight(height);
            chipHint.setEnsureMinTouchTargetSize(false);
            chipHint.setIconStartPadding(iconPadding);
            chipHint.setChipIconSize(iconSize);
            chipHint.setChipStrokeColorResource(R.color.gray7);
            chipHint.setText(R.string.find_location);
            chipHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateHint(mStage);
                    // The dialog is dismissed and shown again so it reappears with the hint just
                    // set by updateHint.
                    if (locationHintDialog != null) {
                        locationHintDialog.dismiss();
                        locationHintDialog.show();

                        // The click log is written on a separate thread so the database insert
                        // stays off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("puzzle_item_id", puzzleItem.getId());
                                contentValues.put("puzzle_id", puzzleItem.getPuzzleId());
                                contentValues.put("guide_id", puzzleItem.getGuideId());
                                contentValues.put("spot_key_id", puzzleItem.getSpotKeyId());

                                long userKey = -1;
                                if (StaticVarRestore.userO != null) userKey = StaticVarRestore.userO.getUserId();
                                else {
                                    Context context = FreePuzzleMap.this;
                                    CallDBSQLMethod.getUserTokenData(context);
                                    if (StaticVarRestore.userO != null)
                                        userKey = StaticVarRestore.userO.getUserId();
                                }

                                contentValues.put("user_id", userKey);
                                contentValues.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                contentValues.put("type", "location_hint_click");
                                contentValues.put("app_local_token", TextUtils.getAppLocalToken());

                                CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", contentValues);
                            }
                        }).start();
                    }
                }
            });

            if (!discovered) {
                chipHint.setChipIconResource(R.drawable.icon_compassloc_blue);
                chipHint.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.blue));
            } else {
                chipHint.setChipIconResource(R.drawable.icon_compassloc_black);
                chipHint.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.gray6));
            }
            chipGroup.addView(chipHint);

            //generate chip (stage detail enter button)
            Chip chipEnter = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
            chipEnter.setMinWidth(width);
            chipEnter.setHeight(height);
            chipEnter.setEnsureMinTouchTargetSize(false);
            chipEnter.setIconStartPadding(iconPadding);
            chipEnter.setChipIconSize(iconSize);
            chipEnter.setChipStrokeColorResource(R.color.gray7);

            // Undiscovered stages get a disabled enter chip with no listener.
            if (!discovered) {
                chipEnter.setOnClickListener(null);
                chipEnter.setEnabled(false);
                chipEnter.setChipBackgroundColorResource(R.color.white);
                chipEnter.setChipIconResource(R.drawable.icon_enterstage_gray);
                chipEnter.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.gray11));
                chipEnter.setText(R.string.undiscovered);
                chipEnter.setChipStrokeWidth(strokeWidth);
            } else {
                chipEnter.setOnClickListener(enterListener);
                chipEnter.setEnabled(true);

                if (!cleared) {
                    chipEnter.setChipBackgroundColorResource(R.color.blue);
                    chipEnter.setChipIconResource(R.drawable.icon_enterstage_white);
                    chipEnter.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.white));
                    chipEnter.setText(R.string.enter);
                    chipEnter.setChipStrokeWidth(0);
                } else {
                    chipEnter.setChipBackgroundColorResource(R.color.white);
                    chipEnter.setChipIconResource(R.drawable.icon_stageclear_green);
                    chipEnter.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.enter_clear));
                    chipEnter.setText(R.string.stage_cleared);
                    chipEnter.setChipStrokeWidth(strokeWidth);
                }
            }

            chipGroup.addView(chipEnter);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page is dropped from viewMap so later refreshes do not rebind detached views.
            viewMap.remove(displayList.get(position).getSpotKeyId());
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            // PagerAdapter keeps existing pages by default, so live pages are rebound here before
            // the pager is notified.
            for (Map.Entry<Integer, View> each : viewMap.entrySet()) {
                updateViews(each.getValue(), each.getKey());
            }

            super.notifyDataSetChanged();
        }

        public void filterShowingList() {
            // initialSpotList runs before the filter reads the showing and detection flags; the
            // stage list it gives is a new one once a route is chosen.
            FreePuzzleMap.this.initialSpotList();
            list = FreePuzzleMap.this.mapSpotList;

            displayList.clear();
            for (StagePlayObject each : list) {
                // A stage is paged if it is showing or flagged for detection.
                if (each.getIsShowing() || each.getForDetection()) {
                    displayList.add(each);
                }
            }

            notifyDataSetChanged();
        }
    }

    class MapListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater layoutInflater;
        final ArrayList<MapObject> items;

        public MapListAdapter(Context context, ArrayList<MapObject> items) {
            this.mContext = context;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position, not the MapObject.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MainListHolder holder = null;
            // A new row view is inflated only when there is no recycled one, and the holder keeps
            // the name view on it.
            if (convertView == null) {
                holder = new MainListHolder();
                convertView = layoutInflater.inflate(R.layout.view_map_list_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (MainListHolder) convertView.getTag();
            }
            if (holder.name != null) holder.name.setText(items.get(position).getMapName());

            return convertView;
        }

        class MainListHolder {
            private TextView name;
        }
    }

}
