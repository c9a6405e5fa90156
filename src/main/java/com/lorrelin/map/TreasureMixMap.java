package com.lorrelin.map;
import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.ads.AdView;
import com.lorrelin.R;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.blescan.BeaconData;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.GPSService;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.InGuideAdView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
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

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

    /**
     * timeoutStatus starts at -1, which matches neither TIMEOUT_RUNNING nor TIMEOUT_COOLDOWN.
     */
    static final int TIMEOUT_COOLDOWN = 1;
    static final int TIMEOUT_RUNNING = 0;
    public static boolean isStageFinish;
    static int lastStage = -1;

    final String TAG = "TreasureMixMap";

    private Sensor aSensor;
    private Sensor mSensor;
    SensorManager sensorManager;
    String date;
    DrawablePath directionPath;
    GPSResultReceiver gpsResultReceiver;
    ArrayList<MapObject> mapList;
    Queue<MapMarkerObject> mapMarkerCacheList;
    ArrayList<StagePlayObject> mapSpotList;
    ArrayList<BeaconData> nextRound;
    StagePlayObject nextStage;
    Dialog permissionDialog;
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    Dialog registerDialog;
    ArrayList<BeaconData> signalList;
    Dialog systemMsgDialog;
    ConversationDialog talkDialog;
    TileView tileView;
    float timeCounter;
    Timer timer;
    Timer userTimer;

    boolean repeatDetectFinishedSpot = false;
    boolean directTrigger = true;
    boolean notice = true;
    boolean cancelDirUpdate = false;
    int mapIndex = -1;
    boolean mapSwitchStart = false;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean switchMap = false;
    boolean gps = false;
    int lastOrientation = 1;
    double correctionAngle = 0.0;
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    float formerValues = -999.0f;
    final float ALPHA = 0.25f;
    boolean firstResume = true;
    boolean otherActivity = false;
    boolean onPause = false;
    boolean listenSignal = false;
    boolean startBeaconSort = false;
    int timeoutStatus = -1;
    double PERIOD = 1.2;
    boolean onSearch = false;
    boolean mapSwitch = false;
    boolean disableInitialCenter = false;
    boolean adViewOn = false;

    /**
     * Only bgNotice is initialized here; timerEnd starts false.
     */
    boolean timerEnd, bgNotice = true;
    /**
     * Only hideTitle is initialized here; centerShow and countDownIntercept start false.
     */
    boolean centerShow, countDownIntercept, hideTitle = true;
    int fadeOutCommandCount;

    int backCount;
    double tempSc;

    final int REQUEST_QR_SCANNER_SPOT = 101;
    boolean locationConfirm;

    int currentMapIndex;
    boolean centerClick;
    boolean onDestroy;
    boolean markerClicked;
    double topPercent, leftPercent;
    double topMove, leftMove;
    /**
     * Marker taps follow a two-step rule: the first tap on a marker selects it, and a second tap
     * on the already selected marker opens its stage preview. The map path is redrawn to that spot
     * in both cases.
     */
    private MarkerEventListener markerEventListener = new MarkerEventListener() {
        @Override
        public void onMarkerTap(View v, int x, int y) {
            AnimationTools.startScaleUpAnimation(v, 1.5f, 0.8f, 0.5f, 1f);

            if (uiFrame.getVisibility() != View.VISIBLE)
                showUIFrame();

            markerClicked = true;

            boolean processMarkerTap = false;
            for (ImageView imgv : markerList) {

                if (imgv != v) continue;

                // Every view in markerList is expected to also be a key in markerMap, since the
                // Integer is unboxed directly.
                int position = markerMap.get(v);
                int spotKeyId = getMarkerSpotKeyId(position);
                if (selectedMarkerId != position) {
                    updateSelectedMarker(true, position);
                } else {
                    callStageDialog(spotKeyId, STAGE_PREVIEW, true);
                }

                setUpMapPath(spotKeyId);

                processMarkerTap = true;
                break;
            }

            if (!processMarkerTap) { // tapped view is not a spot marker: use the user's current marker
                int position = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();

                int currentSpotKeyId = getMarkerSpotKeyId(position);
                if (selectedMarkerId != position) {
                    updateSelectedMarker(true, position);
                } else {
                    callStageDialog(currentSpotKeyId, STAGE_PREVIEW, true);
                }

                setUpMapPath(currentSpotKeyId);
            }
        }
    };
    ArrayList<ImageView> markerList;
    HashMap<ImageView, Integer> markerMap;
    /**
     * -1 means no marker is selected, so the first tap on any marker always selects it instead of
     * opening the preview.
     */
    int selectedMarkerId = -1;
    boolean markerToast = true;

    /**
     * Mode values passed to callStageDialog; marker taps always use STAGE_PREVIEW.
     */
    public final int STAGE_PREVIEW = 0;
    public final int STAGE_SPOT = 1;
    public final int STAGE_MERCHANDISE = 2;
    int detectStage = -1;
    Dialog customDialog;
    Dialog adDialog;
    TextView clueCountText;
    Dialog gpsDialog;
    Dialog arNoticeDialog;
    Dialog backDialog;
    int clueCount;
    int cornerMapCurrentId = -1;
    int newCornerIndex = -1, newCornerCounter = 0;
    View search;
    View onUserLocationClick, onQrScannerClick;
    View menu;
    TextView title;
    View titleFrame;
    View bgLocationMenu;
    View uiFrame;
    View mMapPopupLayout;
    View mMenuPopupLayout;
    PopupWindow mMapPopupWindow, mMenuPopupWindow;
    SearchView mSearchView;
    ExhibitorsView mExhibitorsView;
    EventView eventView;
    View sideTagExhibitor, sideTagEvent, sideTagCoupon;
    EnableViewPager previewPager;
    RelativeLayout tileViewRelative;
    AdView adBannerView;
    FrameLayout basedFrame;
    RelativeLayout basedRelative;
    InGuideAdView adView;

    Vibrator vib;

    Random rand = new Random();
    boolean noGpsSignal = false;
    BroadcastReceiver scheduleAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Parse failures are logged and the alarm is dropped. Events whose start time has
            // already passed are ignored.
            Log.e("scheduleAlarm", "receive");
            try {
                Bundle bundle = intent.getBundleExtra("data");
                String schedule_event_place = bundle.getString("schedule_event_place");
                String schedule_event_date = bundle.getString("schedule_event_start_time");
                // The start time is parsed in the device's default time zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startTime = df.parse(schedule_event_date);
                if (startTime.getTime() >= System.currentTimeMillis()) {
                    String schedule_name = bundle.getString("schedule_name");
                    String schedule_event_name = bundle.getString("schedule_event_name");
                    String s1 = schedule_name + " " + schedule_event_name + " " + getString(R.string.schedule_alarm_2)
                            + " " + schedule_event_place;
                    String s2 = getString(R.string.schedule_alarm_3);
                    String s3 = "";
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(startTime);
                    // The hour is not padded but the minute is padded to two digits, so 9:05
                    // becomes "9:05" and 14:30 stays "14:30".
                    s3 += Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
                    s3 += ":";
                    String s4 = Integer.toString(calendar.get(Calendar.MINUTE));
                    if (s4.length() == 1) {
                        s4 = "0" + s4;
                    } else if (s4.length() == 0) {
                        s4 = "00";
                    }
                    s3 += s4;
                    String s5 = getString(R.string.schedule_alarm_4);
                    String msg = s1 + " " + s2 + " " + s3 + " " + s5;
                    // The vibrator is created on first use if initialVibrate has not run yet, and
                    // stays null if it still cannot be obtained.
                    if (vib == null) {
                        initialVibrate();
                    }
                    if (vib != null) {
                        vib.vibrate(1000);
                    }
                    if (Constant.scheduleDebug) Log.e(schedule_event_name, schedule_event_date);
                    // The five identical toasts are queued one after another, which keeps the
                    // message on screen about five times longer than one short toast.
                    for (int i = 0; i < 5; i++) {
                        customToast(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (ParseException e) {
                Log.e("TreasureMixMap", "receiveAlarmBroacastException");
            }
        }
    };
    BroadcastReceiver advertisementAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TimerAdAlarm", "receive");
            try {
                // skip while an ad dialog is already showing
                boolean timing = false;
                // A new ad alarm is dropped, not queued, while the previous ad dialog is still
                // open.
                if (adDialog != null && adDialog.isShowing()) {
                    timing = true;
                }
                if (!timing) {
                    Bundle bundle = intent.getBundleExtra("data");
                    String start_time = bundle.getString("start_time");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startTime = df.parse(start_time);
                    int ad_id = bundle.getInt("ad_id");
                    int guide_id = bundle.getInt("guide_id");
                    String ad_name = bundle.getString("ad_name");
                    String ad_description = bundle.getString("ad_description");
                    String ad_url = bundle.getString("ad_url");
                    String ad_image = bundle.getString("ad_image");
                    String s3 = "";
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(startTime);
                    s3 += Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
                    s3 += ":";
                    String s4 = Integer.toString(calendar.get(Calendar.MINUTE));
                    // Each alarm builds a new dialog, replacing the reference to any earlier,
                    // already closed one.
                    adDialog = SystemDialog.systemAdDialog(context, ad_name, ad_description, ad_image);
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
                    if (Constant.timerAdDebug) Log.d(ad_name, start_time);
                } else {
                    Log.d("TreasureMixMap", "receiveAdAlarmBlocked");
                }
            } catch (ParseException e) {
                Log.e("TreasureMixMap", "receiveAdAlarmBroadcastException");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_tileview);

        initialBannerAds();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on

        BitmapUtils.getGridItemSize(this);

        getGamePlayObject(new ImmersiveActivity.GamePlayObjectListener() {
            @Override
            public void onGameLoaded(GamePlayObject gamePlayObject) {
                // Without a restored game object there is nothing to show, so the activity closes
                // instead of initializing.
                if (StaticVarRestore.gamePlayO == null) finish();
                else {
                    // Must be set before initialActivity and the status timer, since both branch
                    // on gps.
                    gps = StaticVarRestore.gamePlayO.containGps();
                    initialActivity();
                    locationStatusCheckingThread();
                }
            }
        });
    }

    private void locationStatusCheckingThread() {
        if (!beacon && !gps) return;
        // Runs every 5 s after a 5 s delay on the Timer's own thread, so all view changes below go
        // through runOnUiThread.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // cancel() stops later runs only; this run still calls checkLocationStatus, which
                // returns early on its own isFinishing check.
                if (isFinishing()) cancel();
                checkLocationStatus();
            }
        }, 5000, 5000);
    }

    private void checkLocationStatus() {
        if (isFinishing()) return;
        if (!beacon && !gps) return;
        try {
            final TextView mapMsg = findViewById(R.id.mapMessage);
            if (mapMsg != null) {
                // The tag records whether a status message is on screen; an untagged view counts
                // as hidden.
                if (mapMsg.getTag() == null) mapMsg.setTag(false);
                // Read before any change below, so the final branch knows whether an earlier run
                // showed a message.
                final boolean show = (boolean) mapMsg.getTag();

                // Checks run in a fixed order: location permission, then Bluetooth (beacon mode
                // only), then location services. The first failure sets the message and returns,
                // so only one message shows at a time.
                if (!PermissionUtils.isPermissionGranted(TreasureMixMap.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        mapMsg.setText(R.string.location_status_permission);

                        mapMsg.setTag(true);
                        mapMsg.setVisibility(View.VISIBLE);

                        mapMsg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                            ActivityCompat.requestPermissions(TreasureMixMap.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                        }});
                    }});
                    return;
                }

                if (beacon) {
                    if (mBLEAdapter == null) mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBLEAdapter != null && !mBLEAdapter.isEnabled()) {
                        runOnUiThread(new Runnable() { @Override public void run() {

                            mapMsg.setText(R.string.location_status_bluetooth);

                            mapMsg.setTag(true);
                            mapMsg.setVisibility(View.VISIBLE);

                            mapMsg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            }});
                        }});
                        return;
                    }
                }

                // The message appears only when both the GPS and the network provider are off;
                // either one being on is enough.
                if (!LocationUtils.checkGpsStatus(this) && !LocationUtils.checkNetworkStatus(this)) {
                    runOnUiThread(new Runnable() { @Override public void run() {

                        mapMsg.setText(R.string.location_status_location);

                        mapMsg.setTag(true);
                        mapMsg.setVisibility(View.VISIBLE);

                        mapMsg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }});
                    }});
                    return;
                }

                // Every check passed, so the message is hidden only if it was shown, which avoids
                // touching the view every 5 s.
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (show) {
                        mapMsg.setVisibility(View.GONE);

                        mapMsg.setTag(false);
                        mapMsg.setOnClickListener(null);
                    }
                }});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkGuideTipsDisplay() {
        SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The tips default to shown; only an explicit false skips them. locationConfirm ends up
        // true on both paths.
        if (!settings.getBoolean("guide_start_tips_display", true)) {
            locationConfirm = true;
            return;
        }
        customDialog = SystemDialog.systemImageTextDialog(this,
                getString(R.string.helpful_tips),
                getString(R.string.guide_position_hint),
                getString(R.string.confirm),
                R.color.blue,
                R.drawable.map_location_icon,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        locationConfirm = true;
                    }
                });
        // Not cancelable, so locationConfirm is set only through the confirm button.
        customDialog.setCancelable(false);
        customDialog.show();
    }

    private void initialActivity() {
        checkGuideTipsDisplay();

        markerToast = false;

        initialViews();
        initialPopViews();
        initialPreview();
        initialTileView(true);
        initialMapList();
        initialSpotList();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        try {
            // Without beacons the detect timer is not started and timeCounter is preset instead.
            if (beacon)
                initialDetectTimer();
            else
                timeCounter = 11.0f;

            // If a step in the try block throws before this line, mapIndex keeps -1 and the
            // write-back below still compares against it.
            mapIndex = StaticVarRestore.gamePlayO.getCurrentMapIndex();
            mapSwitchStart = false;
            // The flag passed is whether the map's correction angle is non-negative.
            initialUserMarker(StaticVarRestore.gamePlayO.getMap().getCorrectionAngle() >= 0);

            if (beacon) {
                initialBeacon();
            }

            initialVibrate();
            // lastStage and isStageFinish are static and outlive this activity instance, so they
            // are reset on every entry.
            StaticVarRestore.gamePlayO.setCurrentStage(-1);
            lastStage = -1;
            isStageFinish = false;
            repeatDetectFinishedSpot = NotificationSettings.getBooleanPreferenceSettings(this, preferences, "detect_finished_spot", false);
            directTrigger = NotificationSettings.getBooleanPreferenceSettings(this, preferences, "direct_trigger", false);
            // An exception anywhere in this block skips the remaining steps but is only logged;
            // setup continues below.
            initialTileAction();
        } catch (Exception e) {
            Log.e("TreasureMixMap", e.toString());
        }

        // Stores mapIndex back only if it no longer matches the game object's current map index.
        if (mapIndex != StaticVarRestore.gamePlayO.getCurrentMapIndex()) {
            StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
        }

        setupAlarmSchedule();
        setupAlarmAdvertisement();

        if (beacon) {
            startSignalListenTimer();
        }

        if (gps) {
            GPSService.service_type = 4;

            Intent intent = new Intent(this, GPSService.class);
            intent.putExtra("service_source", 1);
            // From Android O, a service started this way must call startForeground soon after
            // starting, or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            gpsResultReceiver = new GPSResultReceiver();
            // Receives the local "stageFilter" broadcasts.
            IntentFilter gpsFilter = new IntentFilter("stageFilter");
            LocalBroadcastManager.getInstance(this).registerReceiver(gpsResultReceiver, gpsFilter);
        }

        // These are local broadcasts, so only senders inside this app process reach the two alarm
        // receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(scheduleAlarmReceiver, new IntentFilter("ScheduleEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(advertisementAlarmReceiver, new IntentFilter("TimerAdvertisement"));

        // record entering the map
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = formatter.format(new Date());
                values.put("time", date);
                values.put("type", "enter_map");
                CallDBSQLMethod.InsertDataBaseData(TreasureMixMap.this, "user_behavior_record_data", values);
            }
        }).start();
    }

}
