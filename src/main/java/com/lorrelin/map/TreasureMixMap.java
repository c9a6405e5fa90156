/*
 * Shows a guide's tiled map with its spot markers, works out where the user is from beacon scans
 * and GPS results, and opens a conversation dialog when the user reaches a stage. Beacon scans
 * arrive through onScanned, are gathered during short listen windows and are handed
 * strongest-first to setBeaconDetectAction; GPS results arrive as local "stageFilter" broadcasts
 * handled by GPSResultReceiver. Progress lives in the shared StaticVarRestore.gamePlayO: current
 * map index, user marker, target spot and current stage. Moving to another map goes through the
 * mapSwitch and mapSwitchStart flags into executeMapSwitch, which discards the TileView and
 * rebuilds it, so positioning that must wait for the new map is passed in as a callback or posted
 * with a delay. Schedule events and timed ads become AlarmManager alarms that come back to two
 * receivers registered here.
 */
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
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEvent;
import android.view.Menu;
import android.view.MenuItem;
import androidx.viewpager.widget.ViewPager;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.graphics.Color;
import android.widget.AdapterView;
import com.lorrelin.asynctask.DBUpdateStageVisitCountAsynctask;
import com.lorrelin.object.ExhibitorObject;
import java.util.Collections;
import java.util.Comparator;
import com.lorrelin.object.CornerMapObject;
import java.util.LinkedList;
import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.appcompat.widget.Toolbar;
import com.lorrelin.bitmap.BitmapDecoderFile;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.playgame.CouponListActivity;
import com.lorrelin.zxing.ScannerActivity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ListView;
import com.google.ar.core.ArCoreApk;
import com.lorrelin.arcore.augmentedimage.augmentedimage.SceneArActivity;
import com.lorrelin.playgame.ARActivity;
import com.lorrelin.v2.guide.ReportActivity;
import android.content.DialogInterface;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lorrelin.dialog.TourRatingDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.UserObject;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import com.lorrelin.asynctask.DBSaveSpotPreviewRecordAsynctask;
import com.lorrelin.asynctask.DBUpdateGameRecordAsyntask;
import com.lorrelin.utility.SoundPlayer;
import android.app.AlarmManager;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ScheduleEventObject;
import com.lorrelin.object.ScheduleObject;
import java.util.concurrent.TimeUnit;
import android.widget.BaseAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

    /**
     * Values for timeoutStatus; startSignalListenTimer sets timeoutStatus to 0, the value of
     * TIMEOUT_RUNNING.
     */
    static final int TIMEOUT_COOLDOWN = 1;
    static final int TIMEOUT_RUNNING = 0;
    /**
     * Set to true just before onActivityResult(1, ...) is called so that case 1 saves a game step
     * record; case 1 then resets it to false.
     */
    public static boolean isStageFinish;
    /**
     * Spot key id of the stage whose arrival dialog was last opened by executeCallStageDialog
     * action 1, or -1 for none. Beacon and GPS detection skip a stage equal to it, so standing at
     * one spot does not reopen the same dialog on every scan.
     */
    static int lastStage = -1;

    final String TAG = "TreasureMixMap";

    /**
     * Accelerometer and magnetic field sensors used for the compass; registerOrientationSensor
     * gets and registers them in onResume and unregisterOrientationSensor releases them in
     * onPause.
     */
    private Sensor aSensor;
    private Sensor mSensor;
    SensorManager sensorManager;
    /**
     * Set to the detection time in "yyyyMMddHHmmss" form each time a beacon passes the signal
     * check or a GPS marker is positioned.
     */
    String date;
    /**
     * Dashed route currently drawn on tileView; the old path must be removed from tileView before
     * a new one is drawn or the view is rebuilt, otherwise it stays on screen.
     */
    DrawablePath directionPath;
    /**
     * Registered with LocalBroadcastManager for "stageFilter" only on GPS guides; onDestroy
     * unregisters it and sets it to null.
     */
    GPSResultReceiver gpsResultReceiver;
    ArrayList<MapObject> mapList;
    /**
     * Up to 20 markers recently matched by beacon identity, searched first in
     * setBeaconDetectAction before every marker of every map is scanned; the oldest entry is
     * dropped first.
     */
    Queue<MapMarkerObject> mapMarkerCacheList;
    /**
     * Copy of the game's stage list made by initialSpotList; preview pager pages are positions in
     * this list.
     */
    ArrayList<StagePlayObject> mapSpotList;
    /**
     * Beacons scanned during a listen window whose major and minor were already in signalList;
     * they are merged back into signalList when the window closes.
     */
    ArrayList<BeaconData> nextRound;
    StagePlayObject nextStage;
    Dialog permissionDialog;
    /**
     * Request code to the listener that onRequestPermissionsResult runs when every requested
     * permission was granted. Code 0 opens the QR scanner, 1 opens the AR camera and 4 checks
     * background location; a code with no entry does nothing on grant.
     */
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    Dialog registerDialog;
    /**
     * Beacons gathered during the current listen window, at most one per major and minor pair;
     * null between windows.
     */
    ArrayList<BeaconData> signalList;
    Dialog systemMsgDialog;
    /**
     * Conversation overlay kept in basedFrame and created lazily by initialPopViews wherever it is
     * null. Detection code reads getDialogShowStatus to choose between opening a stage at once and
     * posting a background notice on the dialog.
     */
    ConversationDialog talkDialog;
    TileView tileView;
    /**
     * Seconds since the last accepted beacon, counted in 0.1 steps by initialDetectTimer. It stops
     * growing just past 11. GPS results are not used for positioning until this reaches 10.
     */
    float timeCounter;
    /**
     * Drives timeCounter in initialDetectTimer; cancelled in onDestroy.
     */
    Timer timer;
    /**
     * Repeats the pulse animation on the user marker every 3 s; created once by whichever
     * setUserMarker overload runs first.
     */
    Timer userTimer;
    /**
     * Runs checkLocationStatus every 5 s; only created when the guide uses beacons or GPS.
     */
    Timer locationStatusTimer;
    /**
     * Closes each beacon listen window; see startSignalListenTimer.
     */
    Timer signalListenTimer;

    /**
     * Loaded from the "detect_finished_spot" preference; when true a stage already marked finished
     * still opens its arrival dialog when detected again.
     */
    boolean repeatDetectFinishedSpot = false;
    /**
     * Loaded from the "direct_trigger" preference in initialActivity.
     */
    boolean directTrigger = true;
    /**
     * Set true in onResume and false just before the AR activity is launched.
     */
    boolean notice = true;
    boolean cancelDirUpdate = false;
    /**
     * Index of the map the current tileView was built for. setUserMarker, setUpMapPath and the
     * centering methods act only while it equals the game's current map index, so positions are
     * not drawn on the old view once a switch has changed that index.
     */
    int mapIndex = -1;
    /**
     * True from the moment a rebuild is scheduled until executeMapSwitch finishes; every switch
     * path checks it before calling executeMapSwitch so two requests in a row rebuild the map only
     * once.
     */
    boolean mapSwitchStart = false;
    Handler handler = new Handler(Looper.getMainLooper());
    boolean switchMap = false;
    /**
     * Whether the game contains GPS markers, read in onCreate's game callback; it decides whether
     * GPSService is started and whether location status is checked.
     */
    boolean gps = false;
    int lastOrientation = 1;
    /**
     * The current map's correction angle. A negative value means no correction:
     * calculateOrientation then adds 0 to the compass heading.
     */
    double correctionAngle = 0.0;
    /**
     * Low-pass filtered sensor readings fed to SensorManager.getRotationMatrix.
     */
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    /**
     * Last non-zero compass azimuth in degrees; -999 until the first reading.
     */
    float formerValues = -999.0f;
    /**
     * Smoothing factor of the compass filter; lowPass uses the same 0.25 written as a literal.
     */
    final float ALPHA = 0.25f;
    /**
     * Lets the first onResume, which follows onCreate, skip checkLocationStatus; later resumes
     * check at once instead of waiting for the 5 s timer.
     */
    boolean firstResume = true;
    /**
     * Set before starting one of this app's own screens; onPause then skips the ongoing beacon
     * notification because the user has not left the app.
     */
    boolean otherActivity = false;
    /**
     * True between onPause and onResume; stage triggers use it to post a notification that brings
     * the map back.
     */
    boolean onPause = false;
    /**
     * True while onScanned is collecting beacons into signalList. The listen timer sets it false
     * each period, the next scan then runs startBeaconSort, and that sets it true again.
     */
    boolean listenSignal = false;
    /**
     * Guards against starting a second sort while one is running.
     */
    boolean startBeaconSort = false;
    int timeoutStatus = -1;
    /**
     * Length of a beacon listen window in seconds; 1.2 gives a 1200 ms timer period.
     */
    double PERIOD = 1.2;
    /**
     * Set when a map switch was asked for by search or the preview pager; initialTileAction then
     * keeps the chosen target instead of selecting the first spot, and resets the flag.
     */
    boolean onSearch = false;
    /**
     * True once a switch has been decided and until executeMapSwitch runs. Beacon handling skips
     * stage work while it is set and updateMap refuses a new switch.
     */
    boolean mapSwitch = false;
    /**
     * Set by automatic switches so that the next initialTileAction selects the target without
     * sliding the map to it, leaving the view where the user is centered; cleared by that call.
     */
    boolean disableInitialCenter = false;
    /**
     * True while the in-guide ad view is showing; beacon and GPS detection, stage dialogs and the
     * debug menu do nothing while it is set.
     */
    boolean adViewOn = false;

    /**
     * Only bgNotice is initialized here; timerEnd starts false.
     * bgNotice must be true for a background notice to be posted. It is set false on posting and
     * back to true 3 s later.
     */
    boolean timerEnd, bgNotice = true;
    /**
     * Only hideTitle is initialized to true; centerShow and countDownIntercept start false.
     */
    boolean centerShow, countDownIntercept, hideTitle = true;
    int fadeOutCommandCount;

    int backCount;
    double tempSc;

    /**
     * Request code of the QR scanner; the scanner is started with the literal 101 and
     * onActivityResult handles case 101.
     */
    final int REQUEST_QR_SCANNER_SPOT = 101;
    /**
     * False until the start tips dialog is confirmed or turned off in settings; onScanned and
     * GPSResultReceiver drop all input until then.
     */
    boolean locationConfirm;

    /**
     * Mirrors mapIndex after a rebuild and records the map chosen in the map list popup.
     */
    int currentMapIndex;
    /**
     * Set by the two centering methods. When they start a map switch instead of centering,
     * executeMapSwitch sees the flag after rebuilding and centers on the user then.
     */
    boolean centerClick;
    boolean onDestroy;
    /**
     * Set by a marker tap so that the tileView onTap belonging to the same touch is consumed once
     * instead of clearing the selection.
     */
    boolean markerClicked;
    /**
     * Relative position (0..1) of the user marker most recently placed by setUserMarker(int).
     */
    double topPercent, leftPercent;
    double topMove, leftMove;
    /**
     * First tap on a spot marker selects it; a tap on the marker that is already selected opens
     * its preview dialog. Any other tapped marker view, such as the user marker frame, acts on the
     * user's current marker instead. In both cases the route is redrawn to the spot.
     */
    private MarkerEventListener markerEventListener = new MarkerEventListener() {
        @Override
        public void onMarkerTap(View v, int x, int y) {
            AnimationTools.startScaleUpAnimation(v, 1.5f, 0.8f, 0.5f, 1f);

            // A marker tap also brings back the hidden UI frame.
            if (uiFrame.getVisibility() != View.VISIBLE)
                showUIFrame();

            markerClicked = true;

            boolean processMarkerTap = false;
            // markerList holds only the spot marker views built by addMarker, so the loop tells
            // spot markers from the user marker.
            for (ImageView imgv : markerList) {

                if (imgv != v) continue;

                // The stored value is a marker id, not a list position.
                int position = markerMap.get(v);
                // -1 when no stage sits on this marker; setUpMapPath with -1 clears the route.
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
                // Marker id of the user's current position, used when the tapped view is not a
                // spot marker.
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
    /**
     * Spot marker views of the current map, built together with markerMap by addMarker and rebuilt
     * with each map.
     */
    ArrayList<ImageView> markerList;
    /**
     * Marker view to marker id; updateSelectedMarker and setMapMarkerComplete look views up
     * through it.
     */
    HashMap<ImageView, Integer> markerMap;
    /**
     * Marker id currently drawn enlarged, or -1; updateSelectedMarker resets it before searching.
     */
    int selectedMarkerId = -1;
    boolean markerToast = true;

    /**
     * Action ids for executeCallStageDialog: 0 opens a preview, 1 an arrival dialog; any other
     * value, such as STAGE_MERCHANDISE, reaches the default case and only closes overlays.
     */
    public final int STAGE_PREVIEW = 0;
    public final int STAGE_SPOT = 1;
    public final int STAGE_MERCHANDISE = 2;
    /**
     * Spot key id whose AR button was pressed last; openARCamera passes it to the AR activity as
     * "spot_key_id".
     */
    int detectStage = -1;
    Dialog customDialog;
    Dialog adDialog;
    TextView clueCountText;
    Dialog gpsDialog;
    Dialog arNoticeDialog;
    Dialog backDialog;
    /**
     * Stamps gained since the events view was last opened; showClueCount shows it as a badge and
     * hides the badge at 0.
     */
    int clueCount;
    /**
     * Index in the map array of the map the user is believed to be on by GPS corners, or -1 when
     * unknown; doManualMapSwitchByLocation switches to it.
     */
    int cornerMapCurrentId = -1;
    /**
     * Debounce for GPS switching: the candidate map index and how many times in a row it was seen.
     */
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
    /**
     * Root frame that holds the conversation dialog and the overlay views; its foreground is set
     * to alpha 128 to dim the map while a popup is open and back to 0 on dismiss.
     */
    FrameLayout basedFrame;
    RelativeLayout basedRelative;
    /**
     * In-guide ad overlay created by initialAdView.
     */
    InGuideAdView adView;

    Vibrator vib;

    Random rand = new Random();
    /**
     * True when the last GPS broadcast had latitude and longitude both 0, which the receiver
     * treats as no fix.
     */
    boolean noGpsSignal = false;
    /**
     * Handles "ScheduleEvent" alarms set by setupAlarmSchedule and shows a reminder only while the
     * event's start time is still ahead.
     */
    BroadcastReceiver scheduleAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("scheduleAlarm", "receive");
            try {
                Bundle bundle = intent.getBundleExtra("data");
                String schedule_event_place = bundle.getString("schedule_event_place");
                String schedule_event_date = bundle.getString("schedule_event_start_time");
                // Must match the format setupAlarmSchedule parses, since the start time travels as
                // the same string.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startTime = df.parse(schedule_event_date);
                // An alarm that arrives after the event started shows nothing.
                if (startTime.getTime() >= System.currentTimeMillis()) {
                    String schedule_name = bundle.getString("schedule_name");
                    String schedule_event_name = bundle.getString("schedule_event_name");
                    String s1 = schedule_name + " " + schedule_event_name + " " + getString(R.string.schedule_alarm_2)
                            + " " + schedule_event_place;
                    String s2 = getString(R.string.schedule_alarm_3);
                    String s3 = "";
                    // Builds the start time as hour and two-digit minute, for example 14 and 5
                    // become "14:05".
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(startTime);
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
                    // The vibrator is obtained lazily because an alarm may arrive before
                    // initialActivity ran.
                    if (vib == null) {
                        initialVibrate();
                    }
                    if (vib != null) {
                        vib.vibrate(1000);
                    }
                    if (Constant.scheduleDebug) Log.e(schedule_event_name, schedule_event_date);
                    // The same short toast is shown five times; each call queues another copy, so
                    // the reminder stays up for several toast durations.
                    for (int i = 0; i < 5; i++) {
                        customToast(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (ParseException e) {
                Log.e("TreasureMixMap", "receiveAlarmBroacastException");
            }
        }
    };
    /**
     * Handles "TimerAdvertisement" alarms set by setupAlarmAdvertisement by showing an ad dialog
     * and vibrating.
     */
    BroadcastReceiver advertisementAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TimerAdAlarm", "receive");
            try {
                // skip while an ad dialog is already showing
                boolean timing = false;
                // An alarm that arrives while an ad dialog is showing is dropped, not postponed.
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
                    // The dialog is built from the ad's name, description and image.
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
                // Without a game object there is no map to show, so the screen closes.
                if (StaticVarRestore.gamePlayO == null) finish();
                else {
                    // gps must be known before initialActivity, which decides from it whether to
                    // start GPSService and register the receiver.
                    gps = StaticVarRestore.gamePlayO.containGps();
                    initialActivity();
                    locationStatusCheckingThread();
                }
            }
        });
    }

    /**
     * Every 5 s, after a first 5 s delay, refreshes the location status message on a Timer thread;
     * checkLocationStatus moves its view changes to the UI thread. Guides without beacons or GPS
     * never start it.
     */
    private void locationStatusCheckingThread() {
        if (!beacon && !gps) return;
        locationStatusTimer = new Timer();
        locationStatusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // cancel() stops later runs; the call below still runs once but returns at once
                // because it checks isFinishing too.
                if (isFinishing()) cancel();
                checkLocationStatus();
            }
        }, 5000, 5000);
    }

    /**
     * Checks, in order, location permission, Bluetooth (beacon guides only) and location
     * providers. The first failure shows its message with a tap action that fixes it, and returns;
     * when all pass the message is hidden only if it was showing. The message view's tag records
     * whether it is showing.
     */
    private void checkLocationStatus() {
        if (isFinishing()) return;
        if (!beacon && !gps) return;
        try {
            final TextView mapMsg = findViewById(R.id.mapMessage);
            if (mapMsg != null) {
                // The tag starts as false so the boolean cast below works on the first run.
                if (mapMsg.getTag() == null) mapMsg.setTag(false);
                // Read before the UI posts below change the tag, so the final hide uses the state
                // seen at the start of this check.
                final boolean show = (boolean) mapMsg.getTag();

                if (!PermissionUtils.isPermissionGranted(TreasureMixMap.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        mapMsg.setText(R.string.location_status_permission);

                        mapMsg.setTag(true);
                        mapMsg.setVisibility(View.VISIBLE);

                        mapMsg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                            // Request code 2 has no listener stored, so a grant only clears the
                            // message at the next status check.
                            ActivityCompat.requestPermissions(TreasureMixMap.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                        }});
                    }});
                    return;
                }

                if (beacon) {
                    // The adapter is fetched lazily; on a device without Bluetooth it stays null
                    // and the Bluetooth check is skipped.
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

                // Either GPS or network location is enough to pass.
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

                // All checks passed; hide a message left from an earlier failure.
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

    /**
     * Unless the "guide_start_tips_display" setting is false, shows a non-cancelable positioning
     * tip and sets locationConfirm only when it is confirmed. Beacon and GPS input is ignored
     * until then, so no stage pops up behind the tip.
     */
    private void checkGuideTipsDisplay() {
        SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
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
        customDialog.setCancelable(false);
        customDialog.show();
    }

    /**
     * Builds the screen and starts detection. Order matters: initialViews finds basedFrame and
     * tileViewRelative that the dialog and the tile view are added to, and initialTileAction needs
     * mapSpotList and the markers. Beacon guides then start the listen timer, GPS guides start
     * GPSService and its receiver, and both alarm types are scheduled.
     */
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
            // Beacon guides start the counter at 0, so GPS results wait until no beacon has been
            // accepted for about 10 s; other guides set it past 10 so GPS positions the user at
            // once.
            if (beacon)
                initialDetectTimer();
            else
                timeCounter = 11.0f;

            // Records which map the tile view was just built for; see mapIndex.
            mapIndex = StaticVarRestore.gamePlayO.getCurrentMapIndex();
            mapSwitchStart = false;
            // Passes whether the map's correction angle is non-negative, the same test
            // calculateOrientation uses.
            initialUserMarker(StaticVarRestore.gamePlayO.getMap().getCorrectionAngle() >= 0);

            if (beacon) {
                initialBeacon();
            }

            initialVibrate();
            // No stage is carried over from an earlier visit, so the first detection always counts
            // as new.
            StaticVarRestore.gamePlayO.setCurrentStage(-1);
            lastStage = -1;
            isStageFinish = false;
            repeatDetectFinishedSpot = NotificationSettings.getBooleanPreferenceSettings(this, preferences, "detect_finished_spot", false);
            directTrigger = NotificationSettings.getBooleanPreferenceSettings(this, preferences, "direct_trigger", false);
            initialTileAction();
        } catch (Exception e) {
            Log.e("TreasureMixMap", e.toString());
        }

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
            intent.putExtra(GPSService.SERVICE_SOURCE, GPSService.FROM_MIX_GUIDE);
            // From Android O a service started for background work must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            gpsResultReceiver = new GPSResultReceiver();
            IntentFilter gpsFilter = new IntentFilter("stageFilter");
            // GPSService results and the debug menu both arrive as this local broadcast.
            LocalBroadcastManager.getInstance(this).registerReceiver(gpsResultReceiver, gpsFilter);
        }

        // The alarms arrive as system broadcasts from this app's pending intents, so the two alarm
        // receivers are registered with the context.
        registerReceiver(scheduleAlarmReceiver, new IntentFilter("ScheduleEvent"));
        // The alarms are system broadcasts sent through this app's pending intents, so these
        // receivers are registered with the context, not with LocalBroadcastManager.
        registerReceiver(advertisementAlarmReceiver, new IntentFilter("TimerAdvertisement"));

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

/**
 * Sets up the horizontal spot preview pager over mapSpotList. Selecting a page makes that spot the
 * target; a spot on another map switches maps, otherwise the route is drawn, the marker selected
 * and the map slid to it.
 */
private void initialPreview() {
    // Ensures mapSpotList exists before the adapter is built from it.
    initialSpotList();
    previewPager = findViewById(R.id.previewPager);
    previewPager.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_bg_previewshadow)));
    // 25 dp side padding with clipToPadding false lets the neighbouring pages show at the edges,
    // 10 dp apart.
    int padding = (int) BitmapUtils.convertDpToPixel(this, 25);
    previewPager.setPadding(padding, 0, padding, 0);
    previewPager.setClipToPadding(false);
    previewPager.setPageMargin((int) BitmapUtils.convertDpToPixel(this, 10));
    previewPager.setAdapter(new PreviewPagerAdapter(this, mapSpotList));
    previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Paging is turned off while a page-triggered switch is rebuilding the map, so page
            // changes in that time are ignored.
            if (!(previewPager).getPagingEnabled()) return;
            StagePlayObject spot = mapSpotList.get(position);
            if (spot == null) return;
            int mapIndex = getSpotMapId(spot);
            int spotKeyId = spot.getSpotKeyId();
            int markerId = spot.getMarkerId();
            StaticVarRestore.gamePlayO.setCurrentTargetSpot(spotKeyId);

            // The spot is on another map: switch, and keep paging off for 500 ms so page changes
            // caused by the rebuild do not start another switch.
            if (mapIndex != StaticVarRestore.gamePlayO.getCurrentMapIndex()) {
                onSearch = true;
                (previewPager).setPagingEnabled(false);
                doManualMapSwitchByMarker(markerId);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        (previewPager).setPagingEnabled(true);
                    }
                }, 500);
            } else {
                setUpMapPath(spotKeyId);
                updateSelectedMarker(false, markerId);

                if (tileView != null) {
                    frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerLeft(), StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerTop());
                }
            }
        }
    });
}

/**
 * Returns the index in the map array of the first map holding the stage's marker, or -1 when none
 * does or there is no map array; compared with the current map index, not a map id.
 */
private int getSpotMapId(StagePlayObject mStage) {
    if (StaticVarRestore.gamePlayO.getMapArray() != null) {
        for (MapObject mapObject : StaticVarRestore.gamePlayO.getMapArray()) {
            if (mapObject.containsMarker(mStage.getMarkerId())) {
                return StaticVarRestore.gamePlayO.getMapArray().indexOf(mapObject);
            }
        }
    }
    return -1;
}

/**
 * Shows the pager on the page of the given spot; an unknown key id, -1 or a missing list hides it
 * with INVISIBLE, which keeps its layout space.
 */
private void showPreview(final int mSpotKeyId) {
    StagePlayObject mStage = null;
    int current = -1;
    if (mapSpotList != null) {
        if (mSpotKeyId > -1) {
            for (StagePlayObject stageObj : mapSpotList) {
                if (stageObj.getSpotKeyId() == mSpotKeyId) {
                    mStage = stageObj;
                    current = mapSpotList.indexOf(stageObj);
                    break;
                }
            }
        }
        if (mStage != null) {
            previewPager.setVisibility(View.VISIBLE);
            previewPager.setCurrentItem(current);
        } else {
            previewPager.setVisibility(View.INVISIBLE);
        }
    } else {
        previewPager.setVisibility(View.INVISIBLE);
    }
}

@Override
public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
}


@Override
public boolean onCreateOptionsMenu(Menu menu) {
    if (Constant.stageDebug) {
        buildMenu(menu);
        return true;
    } else {
        return false;
    }
}

/**
 * Item 0 closes the menu. Spot items are numbered from 1 in the order they are added, and the
 * number is the label prefix. The item id is the stage's position in the stage list plus one.
 */
private void buildMenu(Menu menu) {
    menu.clear();

    if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getStageList() != null && StaticVarRestore.gamePlayO.getStageList().size() > 0) {
        int spotCount = 1;
        menu.add(0, 0, 0, getString(R.string.backward));
        for (StagePlayObject stageObj : StaticVarRestore.gamePlayO.getStageList()) {
            for (MapObject tempMap : StaticVarRestore.gamePlayO.getMapArray()) {
                // A stage gets one item for each map whose containsMarkerWithNoBeacon accepts its
                // marker.
                if (tempMap.containsMarkerWithNoBeacon(stageObj.getMarkerId())) {
                    String detectType = "";
                    // Detect type 0 is labelled BCN and 1 GPS; any other type gets an empty label.
                    if (tempMap.getMarkerObject(stageObj.getMarkerId()).getMarkerDetectType() == 0) {
                        detectType = "BCN";
                    } else if (tempMap.getMarkerObject(stageObj.getMarkerId()).getMarkerDetectType() == 1) {
                        detectType = "GPS";
                    }
                    int keyId = stageObj.getSpotKeyId();
                    menu.add(0, StaticVarRestore.gamePlayO.getStageList().indexOf(stageObj) + 1, spotCount, spotCount + ". [" + detectType + "] " + stageObj.getStageName() + "(KID=" + keyId + ")");
                    spotCount++;
                }
            }
        }
    }
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    try {
        if (Constant.stageDebug) {
            if (item.getItemId() == 0) {
                this.closeOptionsMenu();
                return true;
            }
            StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(item.getItemId() - 1);
            int markerId = spot.getMarkerId();
            MapMarkerObject marker = null;
            for (MapObject temp : StaticVarRestore.gamePlayO.getMapArray()) {
                for (MapMarkerObject item2 : temp.getMapMarkerList()) {
                    if (item2.getMarkerId() == markerId) {
                        marker = item2;
                        break;
                    }
                }
                if (marker != null)
                    break;
            }
            boolean searchShowing = (mSearchView != null && mSearchView.isSearchViewShowing()), exhibitorsViewShowing = (mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing()), eventShowing = (eventView != null && eventView.isEventViewShowing());
            // Ignored while any overlay is open, the same rule the real detection follows.
            if (marker != null && !adViewOn && !eventShowing && !searchShowing && !exhibitorsViewShowing) {
                if (marker.getMarkerDetectType() == 0) {
                    // Battery -1 marks a simulated scan in the saved record.
                    setBeaconDetectAction(marker.getIbeaconObj().getUUID(), marker.getIbeaconObj().getMajor(), marker.getIbeaconObj().getMinor(), marker.getIbeaconObj().getRssi(), -1);
                } else {
                    Intent intent = new Intent("stageFilter");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("provider_check", true);
                    bundle.putInt("result", marker.getMarkerId());
                    bundle.putDouble("Long", marker.getMarkerGpsLong());
                    bundle.putDouble("Lat", marker.getMarkerGpsLat());
                    intent.putExtra("data", bundle);
                    LocalBroadcastManager.getInstance(TreasureMixMap.this).sendBroadcast(intent);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    } catch (Exception e) {
        return false;
    }
}

/**
 * Restores selection and centering on the current map, at start and after each rebuild. It draws
 * the user marker if it is on this map, then keeps an existing target on this map, or otherwise
 * picks the first spot whose marker is on this map unless a search chose the switch. Finally it
 * opens any pending direct spot.
 */
public void initialTileAction() {
    if (StaticVarRestore.gamePlayO == null) {
        return;
    } else if (mapSpotList == null) {
        return;
    }
    correctionAngle = StaticVarRestore.gamePlayO.getMap().getCorrectionAngle();

    if (!disableInitialCenter) {
        // The user marker is drawn only if it belongs to this map.
        if (StaticVarRestore.gamePlayO.getMap().containsMarker(StaticVarRestore.gamePlayO.getCurrentUserMarkerId())) {
            setUserMarker(StaticVarRestore.gamePlayO.getCurrentUserMarkerId());
        }

        if (StaticVarRestore.gamePlayO.getMap().containsMarker(StaticVarRestore.gamePlayO.getCurrentTargetMarkerId())) {
            setUpMapPath(StaticVarRestore.gamePlayO.getCurrentTargetSpot());
            updateSelectedMarker(false, StaticVarRestore.gamePlayO.getCurrentTargetMarkerId());

            if (tileView != null) {
                frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(StaticVarRestore.gamePlayO.getCurrentTargetMarkerId()).getMarkerLeft(), StaticVarRestore.gamePlayO.getMap().getMarkerObject(StaticVarRestore.gamePlayO.getCurrentTargetMarkerId()).getMarkerTop());
            }
        } else if (!onSearch && mapSpotList != null && mapSpotList.size() > 0) {
            StagePlayObject mSpot = null;
            for (StagePlayObject tempSpot : mapSpotList) {
                if (StaticVarRestore.gamePlayO.getMap().getMarkerObject(tempSpot.getMarkerId()) != null) {
                    mSpot = tempSpot;
                    break;
                }
            }

            if (mSpot != null) {
                int keyId = mSpot.getSpotKeyId();
                int markerId = mSpot.getMarkerId();
                updateSelectedMarker(false, markerId);
                setUpMapPath(keyId);
                frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerLeft(), StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerTop());
            }
        }
    } else {
        // After an automatic switch the same selection is made without sliding, so the view stays
        // where centering on the user put it; the flag is used once.
        disableInitialCenter = false;
        if (StaticVarRestore.gamePlayO.getMap().containsMarker(StaticVarRestore.gamePlayO.getCurrentTargetMarkerId())) {
            setUpMapPath(StaticVarRestore.gamePlayO.getCurrentTargetSpot());
            updateSelectedMarker(false, StaticVarRestore.gamePlayO.getCurrentTargetMarkerId());
        } else if (!onSearch && mapSpotList != null && mapSpotList.size() > 0) {
            StagePlayObject mSpot = null;
            for (StagePlayObject tempSpot : mapSpotList) {
                if (StaticVarRestore.gamePlayO.getMap().getMarkerObject(tempSpot.getMarkerId()) != null) {
                    mSpot = tempSpot;
                    break;
                }
            }

            if (mSpot != null) {
                int keyId = mSpot.getSpotKeyId();
                int markerId = mSpot.getMarkerId();
                updateSelectedMarker(false, markerId);
                setUpMapPath(keyId);
            }
        }
    }

    onSearch = false;
    checkDirectSpot();
}

/**
 * Consumes a pending direct spot id once (it is reset to -1 first), switches to the map holding
 * its marker when needed, selects it and after 500 ms opens its preview dialog.
 */
private void checkDirectSpot() {
    if (StaticVarRestore.gamePlayO != null) {
        final int spotId = StaticVarRestore.gamePlayO.getDirectSpotKeyId();
        if (spotId != -1) {
            StaticVarRestore.gamePlayO.setDirectSpotKeyId(-1);
            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageByKeyId(spotId);
            if (spot != null) {
                int spotMarkerId = spot.getMarkerId();
                int mapIndex = 0;

                int mapId = -1;
                // mapIndex counts the maps before the one holding the marker, so it ends as that
                // map's index.
                for (MapObject mapObject : StaticVarRestore.gamePlayO.getMapArray()) {
                    if (mapObject.containsMarker(spotMarkerId)) {
                        mapId = mapObject.getMapId();
                        break;
                    }
                    mapIndex++;
                }

                if (StaticVarRestore.gamePlayO.getMap().getMapId() != mapId) {
                    StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
                    executeMapSwitch();
                    // Selection waits 500 ms after the rebuild, the same delay executeMapSwitch
                    // uses for its positioning callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                updateSelectedMarker(false, spot.getMarkerId());
                                setUpMapPath(spot.getSpotKeyId());
                            }
                        }
                    }, 500);
                } else {
                    updateSelectedMarker(false, spot.getMarkerId());
                    setUpMapPath(spot.getSpotKeyId());
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            callStageDialog(spot.getSpotKeyId(), 0, false);
                        }
                    }
                }, 500);
            }
        }
    }
}

/**
 * Registers this activity for both sensors at game rate; onResume calls it, onPause undoes it.
 */
public void registerOrientationSensor() {
    sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
    aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
    sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
}

/**
 * An IllegalArgumentException from unregistering is ignored.
 */
public void unregisterOrientationSensor() {
    try {
        sensorManager.unregisterListener(this, aSensor);
        sensorManager.unregisterListener(this, mSensor);
    } catch (IllegalArgumentException e) {

    }
}

@Override
public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        magneticFieldValues = lowPass(event.values.clone(), magneticFieldValues);
    }

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
    }

    calculateOrientation();
}

/**
 * Turns the filtered readings into a compass heading and rotates the user marker frame by it. For
 * example an azimuth of 30° on a map with correction 90 gives a rotation of 120°; with correction
 * -1 the rotation is just 30°.
 */
public void calculateOrientation() {
    float[] values = new float[3];
    float[] R = new float[9];
    // If the rotation matrix cannot be computed, R stays all zeros, getOrientation then gives an
    // azimuth of 0 and the check below skips the update.
    SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
    SensorManager.getOrientation(R, values);
    // Azimuth converted from radians (-π..π) to degrees (-180..180).
    values[0] = (float) Math.toDegrees(values[0]);

    if (values[0] != 0) {
        formerValues = values[0];
        double correctionDegree = correctionAngle >= 0 ? correctionAngle : 0;
        if (userFrame != null) {
            userFrame.setRotation(formerValues + (float) correctionDegree);
        }
    }
}

/**
 * Exponential smoothing: each value moves a quarter of the way toward the new reading, e.g. 10
 * with a reading of 20 becomes 12.5. A null output array takes the input as it is.
 */
protected float[] lowPass(float[] input, float[] output) {
    if (output == null) return input;
    for (int i = 0; i < input.length; i++) {
        output[i] = output[i] + 0.25f * (input[i] - output[i]);
    }
    return output;
}

@Override
protected void onResume() {
    super.onResume();
    onPause = false;
    registerOrientationSensor();
    if (checkHasBackgroundLocationPermission()) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(Constant.NOTIFICATION_ID_MAP_GPS);
        }
    } else {
        if (gps) {
            // Start GPS service to detect stage.
            GPSService.service_type = 4;
            Intent intent = new Intent(this,
                    GPSService.class);
            intent.putExtra(GPSService.SERVICE_SOURCE, GPSService.FROM_MIX_GUIDE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    notice = true;
    onDestroy = false;
    otherActivity = false;
    if (gps) {
        GPSService.service_type = 4;
        Intent intent = new Intent(this,
                GPSService.class);
        intent.putExtra(GPSService.SERVICE_SOURCE, GPSService.FROM_MIX_GUIDE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // The first resume follows onCreate; later resumes check location status at once.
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
    if (checkHasBackgroundLocationPermission()) {
        if (!otherActivity) {
            pushBeaconOngoingNotification(TreasureMixMap.class, "Guide");
        }
    } else {
        if (gps)
            stopService(new Intent(this, GPSService.class));
    }

    GetRecyclableBitmap.cleanAllImage();

    // The upload thread object is created once and kept in StaticVarRestore across screens.
    if (StaticVarRestore.recordUploadService == null) {
        StaticVarRestore.recordUploadService = new ServerUpdateStageVisitCountThread(TreasureMixMap.this);
    }
    if (StaticVarRestore.recordUploadService != null) {
        StaticVarRestore.recordUploadService.startOnPauseUpdateThread(StaticVarRestore.tempUserId);
    }
}

@Override
protected void onDestroy() {
    if (tileView != null) {
        tileView.clear();
        tileView = null;
    }
    // Fetched again here because the field may still be null when no notification was ever posted.
    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(Constant.NOTIFICATION_ID_MAP_GPS);

    if (talkDialog != null) {
        talkDialog.checkAndStopVoicePlaying();
    }

    if (backDialog != null && backDialog.isShowing()) {
        backDialog.dismiss();
    }

    try {
        unregisterReceiver(scheduleAlarmReceiver);
    } catch (Exception e) {

    }

    if (gps) {
        stopService(new Intent(this, GPSService.class));
        if (gpsResultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsResultReceiver);
            gpsResultReceiver = null;
        }
    }

    try {
        unregisterReceiver(advertisementAlarmReceiver);
    } catch (Exception e) {

    }

    if (eventView != null) {
        eventView.onEventDestroyed();
        eventView = null;
    }
    if (adView != null) {
        adView.onAdViewDestroyed();
        adView = null;
    }
    if (talkDialog != null) {
        talkDialog.onConversationDialogDestroyed();
        basedFrame.removeView(talkDialog);
        talkDialog = null;
    }
    if (mSearchView != null) {
        mSearchView.onSearchViewDestroyed();
    }
    if (mExhibitorsView != null) {
        mExhibitorsView.onExhibitorsViewDestroyed();
    }
    if (adBannerView != null) {
        adBannerView.destroy();
    }
    if (locationStatusTimer != null) {
        locationStatusTimer.cancel();
    }
    if (timer != null) {
        timer.cancel();
    }
    if (userTimer != null) {
        userTimer.cancel();
    }
    if (signalListenTimer != null) {
        signalListenTimer.cancel();
    }

    super.onDestroy();
}

/**
 * Starts the beacon listen cycle: after 1 s and then every 1.2 s the window is closed, unless an
 * alert is showing. The next scan after closing runs the sort, which reopens the window, so each
 * window gathers roughly one period of scans.
 */
private void startSignalListenTimer() {
    timeoutStatus = 0;
    signalListenTimer = new Timer();
    signalListenTimer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
            if (beacon && !alertOn) {
                listenSignal = false;
            }

            if (isFinishing()) {
                cancel();
            }
        }
    }, 1 * 1000, (int) (PERIOD * 1000));
}


    /**
     * Processes the beacons of one window, strongest first, and stops at the first one
     * setBeaconDetectAction accepts. The comparator sorts by descending rssi: for -60 and -80 it
     * returns (-60 + 80) × -1 = -20, so -60 comes first. Afterwards the window is reopened and the
     * list discarded.
     */
    private void startBeaconSort(){
        if(signalList!=null) {
            // strongest signal first
            Collections.sort(signalList, new Comparator<BeaconData>() {
                @Override
                public int compare(BeaconData o1, BeaconData o2) {
                    return (o1.rssi-o2.rssi)*(-1);
                }
            });
            for (BeaconData data:signalList){
                boolean takeEffect = setBeaconDetectAction(data.beaconUuid,data.major,data.minor,data.rssi,data.battery);
                if(takeEffect){
                    break;
                }else if (bgNotice){
                    if(talkDialog==null)
                        initialPopViews();
                    if(talkDialog!=null)
                    if(talkDialog.getDialogShowStatus()){
                        talkDialog.setBackgroundNotice(null,null);
                    }
                }
            }
        }
        startBeaconSort = false;
        listenSignal = true;
        signalList = null;
    }
    /**
     * Beacons count as the same when major and minor match; the UUID is not compared. A null list
     * contains nothing.
     */
    private boolean containsBeaconData(ArrayList<BeaconData> data, BeaconData get){
        if(data!=null){
            for(BeaconData compare:data){
                if(compare.major == get.major && compare.minor == get.minor)
                    return true;
            }
        }
        return false;
    }
    /**
     * Posts an auto-cancelling notification that brings this map screen back when tapped. It uses
     * the same id as the ongoing GPS notification, so it replaces that one; the channel plays no
     * sound.
     */
    public void triggerBackgroundNotify(){
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle(getString(R.string.spot_alert))
                .setContentText(getString(R.string.resume_tips))
                .setSmallIcon(R.drawable.app_icon_white)
                .setLargeIcon(GetRecyclableBitmap.img_catch(this, R.drawable.p_logo_rgb_color_tylpe01));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("ch_map_bg",getString(R.string.guide),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null,null);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("ch_map_bg");
        }
        Intent resumeIntent = new Intent(this,TreasureMixMap.class);
        // CLEAR_TOP with SINGLE_TOP brings the existing map screen forward instead of stacking a
        // new copy.
        resumeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,
                resumeIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setOngoing(false);
        Notification notification = mBuilder.build();
        notification.ledOffMS = 1000;
        notification.ledOnMS = 1000;
        notification.ledARGB = Color.BLUE;
        // Auto-cancel removes the notification when tapped; the lights flag makes the LED blink
        // blue, 1 s on and 1 s off.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotificationManager.notify(Constant.NOTIFICATION_ID_MAP_GPS, notification);
    }
    @Override
    public void onScanned(final BeaconData data){
        super.onScanned(data);

        // Scans before the tip dialog is confirmed are dropped.
        if(!locationConfirm){
            return;
        }

        if(alertOn){
            return;
        }else{
            if(listenSignal){
                if(data!=null){
                    if(signalList==null)
                        signalList = new ArrayList<>();
                    if(!containsBeaconData(signalList,data)) {
                        signalList.add(data);
                    }else{
                        if (nextRound==null)
                            nextRound = new ArrayList<>();
                        if(!containsBeaconData(nextRound,data))
                            nextRound.add(data);
                    }
                }
            }else if(!startBeaconSort){
                startBeaconSort = true;
                if(nextRound!=null&&nextRound.size()>0){
                    for(BeaconData nex:nextRound){
                        if(!containsBeaconData(signalList,nex))
                            signalList.add(nex);
                    }
                    nextRound = null;
                }
                startBeaconSort();
            }
        }
    }
    /**
     * Builds the search overlay once and adds it to basedFrame. Choosing a result makes its spot
     * the target; a spot on another map switches maps with onSearch set so the rebuild keeps that
     * target, otherwise the route is drawn, the marker selected and the map slid to it.
     */
    public void initialSearchView() {
        if(mSearchView==null){
            mSearchView = new SearchView(this, true, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideSoftKeyboard();
                    // The adapter's item id is a map index, compared with the current map index.
                    int mapId = (int) mSearchView.mSearchAdapter.getItemId(position);
                    int targetSpotId = mSearchView.mSearchAdapter.getSpotKeyId(position);
                    int markerId = mSearchView.mSearchAdapter.getMarkerId(position);
                    StaticVarRestore.gamePlayO.setCurrentTargetSpot(targetSpotId);
                    if(mapId!=StaticVarRestore.gamePlayO.getCurrentMapIndex()){
                        onSearch = true;
                        doManualMapSwitchByMarker(markerId);
                    }else{
                        setUpMapPath(targetSpotId);
                        updateSelectedMarker(false,markerId);
                        if(tileView!=null)
                            frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerLeft(),StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerTop());
                    }
                    hideSearchView();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    hideSearchView();
                }
            },getResources().getConfiguration().orientation,true,null);
            if(mSearchView!=null)
                if(mSearchView.getParent()==null)
                    basedFrame.addView(mSearchView);
        }
    }
    /**
     * Removes and drops the overlay, so the next tap on search builds a new one.
     */
    private void hideSearchView() {
        if(mSearchView!=null)
            mSearchView.hideSearchView();
        basedFrame.removeView(mSearchView);
        mSearchView = null;
    }
    /**
     * Builds the exhibitor overlay once. Choosing an exhibitor with a map switches to that map
     * and, 1 s later, closes the overlay and slides to it; on the current map this happens at
     * once. Exhibitor coordinates are divided by 100 to get the relative position, e.g. 45 becomes
     * 0.45.
     */
    public void initialExhibitorsView() {
        if(mExhibitorsView==null){
            mExhibitorsView = new ExhibitorsView(this, 1, null, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    mExhibitorsView.hideExhibitorsView();
                    hideExhibitorsView();
                }
            }, new ExhibitorsView.onExhibitorClick() {
                @Override
                public void onClick(final ExhibitorObject exhibitor) {
                    if(exhibitor!=null){
                        final int mapId = exhibitor.getMapId();
                        if(mapId>-1){
                            boolean switchMap = false;
                            for (MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                                // Only a different map than the displayed one triggers a switch.
                                if(map.getMapId() == mapId&&StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                        StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                                    StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                                    switchMap = true;
                                    break;
                                }
                            }
                            if(switchMap){
                                mapSwitch = true;
                                if(!mapSwitchStart){
                                    mapSwitchStart = true;
                                    executeMapSwitch();
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only positive coordinates are framed; otherwise the
                                        // overlay stays open.
                                        if(exhibitor.getMapX()>0&&exhibitor.getMapY()>0) {
                                            hideSoftKeyboard();
                                            mExhibitorsView.hideExhibitorsView();
                                            hideExhibitorsView();
                                            frameTo((double)exhibitor.getMapX()/100.0d, (double)exhibitor.getMapY()/100.0d);
                                        }
                                    }
                                },1000);
                            }else{
                                if(exhibitor.getMapX()>0&&exhibitor.getMapY()>0) {
                                    hideSoftKeyboard();
                                    mExhibitorsView.hideExhibitorsView();
                                    hideExhibitorsView();
                                    frameTo((double)exhibitor.getMapX()/100.0d, (double)exhibitor.getMapY()/100.0d);
                                }
                            }
                        }
                    }
                }
            });
            if(mExhibitorsView!=null)
                if(mExhibitorsView.getParent()==null)
                    basedFrame.addView(mExhibitorsView);
        }
    }
    private void hideExhibitorsView() {
        if(mExhibitorsView!=null)
            mExhibitorsView.hideExhibitorsView();
        basedFrame.removeView(mExhibitorsView);
        mExhibitorsView = null;
    }
    /**
     * Beacon-driven switch. It finds the first other map holding this beacon and, unless that
     * map's checkUserMarkerLocation holds for the beacon and the user's marker, switches to it.
     * With no dialog open the switch runs after 1 s and the detection is replayed on the new map 1
     * s later; with a dialog open a background notice offers the switch instead, at most once per
     * 3 s. Returns whether a switch was chosen, which makes the caller skip its own stage
     * handling.
     */
    public boolean doAutoMapSwitchByMarker(int major, int minor, final int markerId, final int battery){
        int newMapIndex = -1;
        boolean changeMap;
        if(talkDialog==null||!talkDialog.getDialogShowStatus()){
            changeMap = false;
            for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                // The displayed map is skipped, and the first other map holding the beacon
                // decides, even when it leads to no switch.
                if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                    if(map.containsBeacon(major,minor)){
                        if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                            if(!map.checkUserMarkerLocation(major,minor,StaticVarRestore.gamePlayO.getCurrentUserMarkerId())){
                                StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                                cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                                changeMap = true;
                            }
                            break;
                        }
                    }
                }
            }
            if(changeMap){
                mapSwitch = true;
                disableInitialCenter = true;
                // The first 1 s delay lets the current detection finish before the rebuild; the
                // second lets the new map be built before the user is placed on it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!mapSwitchStart){
                            mapSwitchStart = true;
                            executeMapSwitch();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isFinishing()){
                                        // Replays the detection on the new map: opens the stage,
                                        // moves the user marker, records the scan, selects,
                                        // centers and counts the visit.
                                        triggerBeaconEventWithoutSequence(markerId);
                                        StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerId);
                                        // Posted so the marker is placed after this runnable
                                        // finishes.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setUserMarker(markerId);
                                            }
                                        });
                                        saveMarkerRecord(markerId,battery,"beacon");
                                        updateSelectedMarker(false,markerId);
                                        centerToUserLocation();
                                        StagePlayObject spot = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
                                        if(spot!=null){
                                            new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this,
                                                    new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                        @Override
                                                        public void afterDBUpdateStageVisitCount(String response) {
                                                        }
                                                    },StaticVarRestore.gamePlayO.getGameId(),spot.getStageId());
                                        }
                                    }
                                }
                            },1000);
                        }
                    }
                },1000);
            }
            return changeMap;
        }else{
            // A dialog is open, so the switch is only offered through a background notice, and
            // only when no notice was posted in the last 3 s.
            if(bgNotice){
                changeMap = false;
                for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                    if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                        if(map.containsBeacon(major,minor)){
                            if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                    StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                                if(!map.checkUserMarkerLocation(major,minor,
                                        StaticVarRestore.gamePlayO.getCurrentUserMarkerId())){

                                    newMapIndex= StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                                    changeMap = true;
                                }
                                break;
                            }
                        }
                    }
                }
                StagePlayObject next = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
                final int fMapId = newMapIndex;
                if(changeMap) {
                    talkDialog.setBackgroundNotice(next, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            StaticVarRestore.gamePlayO.setCurrentMapIndex(fMapId);
                            cornerMapCurrentId = fMapId;
                            mapSwitch = true;
                            disableInitialCenter = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mapSwitchStart) {
                                        mapSwitchStart = true;
                                        executeMapSwitch();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    triggerBeaconEventWithoutSequence(markerId);
                                                    StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerId);
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setUserMarker(markerId);
                                                        }
                                                    });
                                                    saveMarkerRecord(markerId, battery, "beacon");
                                                    updateSelectedMarker(false, markerId);
                                                    centerToUserLocation();
                                                    if(next!=null){
                                                        new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this,
                                                                new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                                    @Override
                                                                    public void afterDBUpdateStageVisitCount(String response) {
                                                                    }
                                                                },StaticVarRestore.gamePlayO.getGameId(),next.getStageId());
                                                    }
                                                }
                                            }
                                        }, 1000);
                                    }
                                }
                            }, 1000);
                        }
                    });
                    // Blocks further notices for 3 s; a plain Timer thread sets the flag back.
                    bgNotice = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            bgNotice = true;
                        }
                    },3000);//notice frequency controller
                }
                return  changeMap;
            }else{
                return false;
            }
        }
    }
    /**
     * Builds the ad overlay from the game's ad list and adds it to basedFrame on the main thread.
     */
    public void initialAdView(boolean init){
        adView = new InGuideAdView(this, StaticVarRestore.gamePlayO.getAdList(), new InGuideAdView.OnAdClose() {
            @Override
            public void onClose() {
                hideAdView();
            }
        },init,1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(adView!=null)
                    if(adView.getParent()==null)
                        basedFrame.addView(adView);
            }
        });
    }
    /**
     * Clears adViewOn so detection resumes, and makes sure the conversation dialog exists before
     * hiding the ad.
     */
    private void hideAdView(){
        adViewOn = false;
        if(talkDialog==null)
            initialPopViews();
        adView.hideAdView(this);
    }
    /**
     * Builds the events overlay from the game's activity list and adds it to basedFrame on the
     * main thread.
     */
    public void initialEvent(boolean init){
        eventView = new EventView(this, StaticVarRestore.gamePlayO.getActivityList(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEventView();
            }
        },init,getResources().getConfiguration().orientation,false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(eventView!=null)
                    if(eventView.getParent()==null)
                        basedFrame.addView(eventView);
            }
        });
    }
    public void showClueCount(){
        if(clueCountText!=null){
            if(clueCount>0){
                clueCountText.setText(Integer.toString(clueCount));
                clueCountText.setVisibility(View.VISIBLE);
            }else{
                clueCountText.setVisibility(View.GONE);
            }
        }
    }
    private void hideEventView(){
        if(talkDialog==null)
            initialPopViews();
        eventView.hideEventView(this);
    }
    /**
     * Switch to the map holding a marker chosen by the user or the user's own marker. With no
     * dialog open the rebuild is posted at once; with a dialog open a background notice offers it,
     * at most once per 3 s. Returns whether a switch was chosen.
     */
    public boolean doManualMapSwitchByMarker(int targetMarker){
        int newMapIndex = -1;
        boolean changeMap;
        if(talkDialog==null||!talkDialog.getDialogShowStatus()){
            changeMap = false;
            for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                    if(map.containsMarkerWithNoBeacon(targetMarker)) {
                        if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                            StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                            changeMap = true;
                            break;
                        }
                    }
                }
            }
            if(changeMap){
                mapSwitch = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!mapSwitchStart){
                            mapSwitchStart = true;
                            executeMapSwitch();
                        }
                    }
                });
            }
            return changeMap;
        }else{
            if(bgNotice){
                changeMap = false;
                for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                    if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                        if(map.containsMarkerWithNoBeacon(targetMarker)) {
                            if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                    StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                                newMapIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                                changeMap = true;
                                break;
                            }
                        }
                    }
                }
                StagePlayObject next = StaticVarRestore.gamePlayO.getStageByMarkerId(targetMarker);
                final int fMapId = newMapIndex;
                if(changeMap){
                    talkDialog.setBackgroundNotice(next, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            StaticVarRestore.gamePlayO.setCurrentMapIndex(fMapId);
                            mapSwitch = true;
                            disableInitialCenter = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(!mapSwitchStart){
                                        mapSwitchStart = true;
                                        executeMapSwitch();
                                    }
                                }
                            },1000);
                        }
                    });
                    bgNotice = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            bgNotice = true;
                        }
                    },3000);//notice frequency controller
                }
                return changeMap;
            }else{
                return false;
            }
        }
    }


	/**
	 * GPS-driven switch used by GPSResultReceiver. A marker that is already the user's current
	 * marker never causes a switch, though it still ends the search. The callback runs 500 ms
	 * after the rebuild to place the user, and with a dialog open the switch is offered through a
	 * background notice at most once per 3 s.
	 */
	public boolean doAutoMapSwitchByMarker(int markerId, boolean currentMarker, final ImmersiveActivity.PositioningAfterSwitch onSwitch) {
		boolean result = false;
		
		if (talkDialog == null || !talkDialog.getDialogShowStatus()) {
			for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
				if (m.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
					if (m.containsMarkerWithNoBeacon(markerId)
							&& StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
						if (!currentMarker) {
							StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(m));
							
							cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							
							result = true;
						}
						break;
					}
				}
			}
					
			if (result) {
				mapSwitch = true;
				
				handler.post(new Runnable() {
					public void run() {
						if (!mapSwitchStart) {
							mapSwitchStart = true;
							executeMapSwitch(onSwitch);
						}
					}
				});
			}
		} else {
			if (bgNotice) {
				int targetMapId = -1;
				
				for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
					if (m.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
						if (m.containsMarkerWithNoBeacon(markerId)
								&& StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
							if (!currentMarker) {
								targetMapId = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
								result = true;
							}
							break;
						}
					}
				}
				
				final int mapId = targetMapId;
				StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
				
				if (result) {
					talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {

						@Override
						public void systemDialogOnClick() {

							StaticVarRestore.gamePlayO.setCurrentMapIndex(mapId);
							
							cornerMapCurrentId = mapId;
							
							mapSwitch = true;
							disableInitialCenter = true;
							
							handler.postDelayed(new Runnable() {
								public void run() {
									if (!mapSwitchStart) {
										mapSwitchStart = true;
										executeMapSwitch(onSwitch);
									}
								}
							}, 1 * 1000);
						}
					});
					
					bgNotice = false;
					
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						public void run() {
							bgNotice = true;
						}
					}, 3 * 1000);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Switches to the map at cornerMapCurrentId if it is not the displayed one; with -1 no map
	 * matches and nothing happens.
	 */
	public boolean doManualMapSwitchByLocation() {
		boolean result = false;
		
		for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
			if (StaticVarRestore.gamePlayO.getMapArray().indexOf(m) == cornerMapCurrentId) {
				if (m.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
					StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(m));
					result = true;
				}
				
				break;
			}
		}
		
		if (result) {
			mapSwitch = true;
			
			handler.post(new Runnable() {
				public void run() {
					if (!mapSwitchStart) {
						mapSwitchStart = true;
						executeMapSwitch(null);
					}
				}
			});
		}
		
		return result;
	}
	
	/**
	 * Decides from a GPS fix whether the user has walked onto another map. Each map with corner
	 * coordinates converts the fix to a relative position; a position inside 0..1 on both axes
	 * counts. While the user is still inside the map in cornerMapCurrentId nothing switches, and
	 * another map must be hit on four calls in a row (counter 0, 1, 2, 3) before the switch runs
	 * with the callback.
	 */
	public boolean doAutoMapSwitchByLocation(double gpsLong, double gpsLat, final ImmersiveActivity.PositioningAfterSwitch onSwitch) {
		int targetMapIndex = -1;
		boolean notice = false;
		boolean doMapSwitch = false;
		boolean onCurrentMap = false;
		
		for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
			if (m.getCornerMapObject() == null)
				continue;
			
			CornerMapObject cornerMapObject = m.getCornerMapObject();
			
			// check to which map should switch
			double[] mapPosition = CornerPositioningUtils.getMapPosition(gpsLong, gpsLat, 
					cornerMapObject.getTopLeftLong(), cornerMapObject.getTopLeftLat(),
					cornerMapObject.getTopRightLong(), cornerMapObject.getTopRightLat(),
					cornerMapObject.getBottomLeftLong(), cornerMapObject.getBottomLeftLat());
				
			double xPercentage = mapPosition[0];
			double yPercentage = mapPosition[1];
				
			if (xPercentage >= 0 && xPercentage <= 1) {
				if (yPercentage >= 0 && yPercentage <= 1) {
					// At first the tracked map is unknown; it is only set when the fix lies inside
					// the displayed map, and no switch can happen until then.
					if (cornerMapCurrentId == -1) {
						if (StaticVarRestore.gamePlayO.getCurrentMapIndex() == StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
							cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							onCurrentMap = true;
							break;
						}
					} else {
						if (cornerMapCurrentId != StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
							if (newCornerIndex == StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
								newCornerCounter += 1;
							} else {
								// A different candidate, or the first one, restarts the count.
								newCornerCounter = 0;
							}
							
							newCornerIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							
							// a different map has to be detected repeatedly before switching to it
							if (newCornerCounter >= 3) {
								newCornerCounter = 0;
								
								if (!notice) {
									targetMapIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
									notice = true;
								}
							}
						} else {
							// The fix is still on the tracked map, so the candidate count is reset
							// and the loop ends.
							targetMapIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							
							newCornerIndex = -1;
							newCornerCounter = 0;
							
							onCurrentMap = true;
							break;
						}
					}
				}
			}
		}
		
		// the user is still inside the current map, so no switch happens
		if (!onCurrentMap)
			doMapSwitch = notice;
		
		if (doMapSwitch) {
			mapSwitch = true;
			cornerMapCurrentId = targetMapIndex;
			StaticVarRestore.gamePlayO.setCurrentMapIndex(cornerMapCurrentId);
			
			handler.post(new Runnable() {
				public void run() {
					if (!mapSwitchStart) {
						mapSwitchStart = true;
						executeMapSwitch(onSwitch);
					}
				}
			});
		}
		
		return doMapSwitch;
	}
	
	/**
	 * Counts up 0.1 every 100 ms, so timeCounter is roughly the seconds since the last accepted
	 * beacon. It stops growing once past 11 and is reset to 0 on each accepted beacon; GPS results
	 * are only used once it reaches 10.
	 */
	public void initialDetectTimer() {
		timeCounter = 0;
		timerEnd = false;
		
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				if (!isFinishing()) {
					if (timeCounter <= 11) {
						timeCounter += 0.1;
					}
				} else {
					this.cancel();
				}
			}
		}, 0, 100);
	}
	
	/**
	 * Matches a scanned beacon to a map marker and acts on it. Markers in the cache are checked
	 * first and every marker of every map only when no cached one has the same UUID, major and
	 * minor. A match passes when -rssi < stored rssi + signalAdjust; then the beacon clock resets,
	 * an automatic map switch is tried and otherwise the stage at the marker is opened or the user
	 * marker moved. Returns true when a beacon passed the signal check.
	 */
	public boolean setBeaconDetectAction(String UUID, int major, int minor, int rssi, final int battery) {
		signalAdjust = getSignalAdjust();
		
		if (mapMarkerCacheList == null)
			mapMarkerCacheList = new LinkedList<MapMarkerObject>();
		
		boolean result = false;
		
		boolean searchViewOn = false;
		if (mSearchView != null)
			searchViewOn = mSearchView.isSearchViewShowing() ? true : false;
		
		boolean exhibitorsViewOn = false;
		if (mExhibitorsView != null)
			exhibitorsViewOn = mExhibitorsView.isExhibitorsViewShowing() ? true : false;
		
		boolean eventOn = false;
		if (eventView != null)
			eventOn = eventView.isEventViewShowing() ? true : false;
			
		// Nothing happens while the ad, event, search or exhibitor overlay is showing.
		if (!adViewOn && !eventOn && !searchViewOn && !exhibitorsViewOn) {
			if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getMap() != null) {
				boolean isCacheDetect = false;
				
				MapMarkerObject mapMarker = null;
				
				if (mapMarkerCacheList.size() > 0) {
					for (final MapMarkerObject mapMarkerObj : mapMarkerCacheList) {
						if (mapMarkerObj.getIbeaconObj() != null) {
							// The stored UUID is uppercased before comparing, so the scanned UUID
							// must already be uppercase to match.
							if (UUID.equals(mapMarkerObj.getIbeaconObj().getUUID().toUpperCase())) {
								if (mapMarkerObj.getIbeaconObj().getMajor() == major) {
									if (mapMarkerObj.getIbeaconObj().getMinor() == minor) {
										// For example rssi -70 against a stored 75 with adjustment
										// 0 passes, since 70 < 75; rssi -80 fails, since 80 is not
										// below 75.
										if (-1 * rssi < mapMarkerObj.getIbeaconObj().getRssi() + signalAdjust) {
											Date d = new Date();
											SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
											date = sdf.format(d);
											
											timeCounter = 0;
											
											// Stage handling runs only when no switch is pending
											// and the detection did not start one.
											if (!mapSwitch && !doAutoMapSwitchByMarker(mapMarkerObj.getIbeaconObj().getMajor(), mapMarkerObj.getIbeaconObj().getMinor(), mapMarkerObj.getMarkerId(), battery) && !mapSwitch) {
												final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(mapMarkerObj.getMarkerId());
												
												if (mStage != null) {
													// The stage whose arrival dialog was opened last is
													// not reopened.
													if (lastStage != mStage.getSpotKeyId()) {
														if (talkDialog == null)
															initialPopViews();
														
														if (talkDialog != null) {
															// A dialog is open, so a background notice offers
															// the stage instead, at most once per 3 s.
															if (talkDialog.getDialogShowStatus()) {
																if (bgNotice) {
																	talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {
																		
																		@Override
																		public void systemDialogOnClick() {
																			// Cleared so the trigger below does not stop at the
																			// lastStage check.
																			lastStage = -1;
																			triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																			StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																			
																			handler.post(new Runnable() {
																				public void run() {
																					setUserMarker(mapMarkerObj.getMarkerId());
																				}
																			});
																			
																			saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																			updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																			centerToUserLocation();
																			
																			if (mStage != null) {
																				new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																					@Override
																					public void afterDBUpdateStageVisitCount(String result) {
																					}
																				}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																			}
																		}
																	});
																	
																	bgNotice = false;
																	
																	Timer t = new Timer();
																	t.schedule(new TimerTask() {
																		public void run() {
																			bgNotice = true;
																		}
																	}, 3 * 1000);
																}
															} else {
																// No dialog open: drop any old notice and open the
																// stage now.
																talkDialog.setBackgroundNotice(null, null);
																
																if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId())
																	lastStage = -1;
																
																triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																
																// The user marker, record, selection and centering
																// change only when the user moved to a different
																// marker.
																if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
																	StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																	
																	handler.post(new Runnable() {
																		public void run() {
																			setUserMarker(mapMarkerObj.getMarkerId());
																		}
																	});
																	
																	saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																	updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																	centerToUserLocation();
																	
																	if (mStage != null) {
																		new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																			@Override
																			public void afterDBUpdateStageVisitCount(String result) {
																			}
																		}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																	}
																}
															}
														}
													}
												} else if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
													StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
													
													handler.post(new Runnable() {
														public void run() {
															setUserMarker(mapMarkerObj.getMarkerId());
														}
													});
													
													saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
													updateSelectedMarker(false, mapMarkerObj.getMarkerId());
													centerToUserLocation();
												}
												
												result = true;
												isCacheDetect = true;
												break;
											}
											
											// The signal passed but a map switch took over, so the
											// scan still counts as having taken effect.
											result = true;
										}
										
										// Marks the identity match even when the signal was too
										// weak, so the full search below is skipped.
										isCacheDetect = true;
									}
								}
							}
						}
					}
				}
				
				if (!isCacheDetect) {
					for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
						for (final MapMarkerObject mapMarkerObj : m.getMapMarkerList()) {
							if (mapMarkerObj.getIbeaconObj() != null) {
								if (UUID.equals(mapMarkerObj.getIbeaconObj().getUUID().toUpperCase())) {
									if (mapMarkerObj.getIbeaconObj().getMajor() == major) {
										if (mapMarkerObj.getIbeaconObj().getMinor() == minor) {
											if (-1 * rssi < mapMarkerObj.getIbeaconObj().getRssi() + signalAdjust) {
												Date d = new Date();
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
												date = sdf.format(d);
												
												timeCounter = 0;
												
												if (!mapSwitch && !doAutoMapSwitchByMarker(mapMarkerObj.getIbeaconObj().getMajor(), mapMarkerObj.getIbeaconObj().getMinor(), mapMarkerObj.getMarkerId(), battery) && !mapSwitch) {
													final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(mapMarkerObj.getMarkerId());
													
													if (mStage != null) {
														if (lastStage != mStage.getSpotKeyId()) {
															if (talkDialog == null)
																initialPopViews();
															
															if (talkDialog != null) {
																if (talkDialog.getDialogShowStatus()) {
																	if (bgNotice) {
																		talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {
																			
																			@Override
																			public void systemDialogOnClick() {
																				lastStage = -1;
																				triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																				StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																				
																				handler.post(new Runnable() {
																					public void run() {
																						setUserMarker(mapMarkerObj.getMarkerId());
																					}
																				});
																				
																				saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																				updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																				centerToUserLocation();
																				
																				if (mStage != null) {
																					new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																						@Override
																						public void afterDBUpdateStageVisitCount(String result) {
																						}
																					}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																				}
																			}
																		});
																		
																		bgNotice = false;
																		
																		Timer t = new Timer();
																		t.schedule(new TimerTask() {
																			public void run() {
																				bgNotice = true;
																			}
																		}, 3 * 1000);
																	}
																} else {
																	talkDialog.setBackgroundNotice(null, null);
																	
																	if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId())
																		lastStage = -1;
																	
																	triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																	
																	if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
																		StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																		
																		handler.post(new Runnable() {
																			public void run() {
																				setUserMarker(mapMarkerObj.getMarkerId());
																			}
																		});
																		
																		saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																		updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																		centerToUserLocation();
																		
																		if (mStage != null) {
																			new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																				@Override
																				public void afterDBUpdateStageVisitCount(String result) {
																				}
																			}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																		}
																	}
																}
															}
														}
													} else if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
														StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
														
														handler.post(new Runnable() {
															public void run() {
																setUserMarker(mapMarkerObj.getMarkerId());
															}
														});
														
														saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
														updateSelectedMarker(false, mapMarkerObj.getMarkerId());
														centerToUserLocation();
													}
													
													result = true;
													mapMarker = mapMarkerObj;
													// This break leaves only the current map's marker
													// loop; later maps are still searched.
													break;
												}
												
												result = true;
											}
											
											// A marker that matched by identity is cached even
											// when its signal was too weak, so its next scan is
											// found in the cache.
											mapMarker = mapMarkerObj;
										}
									}
								}
							}
						}
					}
					
					// keep the last 20 detected markers for faster lookup
					if (mapMarker != null) {
						// A marker is added only after a full search, which runs only when no
						// cached marker matched, so each beacon has one entry; past 20 the oldest
						// is removed.
						mapMarkerCacheList.add(mapMarker);
						
						if (mapMarkerCacheList.size() > 20)
							mapMarkerCacheList.poll();
					}
				}
			}
		}
		
		return result;
	}

	private void initialVibrate()
	{
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	
	/**
	 * Runs the stage logic for every stage on the marker. Each becomes the current stage and any
	 * stamp it awards is marked. A finished stage, unless repeats are allowed, is only recorded
	 * again; otherwise its arrival dialog opens unless it is lastStage, and its marker turns to
	 * the done image if no switch is running. The stage is then marked finished and
	 * onActivityResult(1, ...) saves the step.
	 */
	public void triggerBeaconEventWithoutSequence(int markerId)
	{
		int curStage;
		if (StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getStageList() == null)
			return;// avoid null exception	
		for(StagePlayObject stage: StaticVarRestore.gamePlayO.getStageList() ){
			if (stage.getMarkerId() == markerId) {
				StaticVarRestore.gamePlayO.setCurrentStage(stage.getSpotKeyId());
				//check if the stage is finished
				if(stage.getStageFinish() && !repeatDetectFinishedSpot){
					curStage = 0;
				}else{
					curStage = 1;
				}
				//notify activities that might change their status		
				if(StaticVarRestore.gamePlayO.getActivityList() != null){
					checkActivityStatus(stage.getActivityId(), stage.getStampId());
				}
				//show related dialog info regarding a stage
				if(curStage == 1){
					//same stage as the last one: stop here
					if(stage.getSpotKeyId() == lastStage)
						return;
					
					//show talkDialog
					if(lastStage != stage.getSpotKeyId()){
						// When the map is in the background a notification is posted so the user
						// can come back to the dialog.
						if(onPause){
							triggerBackgroundNotify();
						}
						callStageDialog(stage.getSpotKeyId(), 1, stage.getStageFinish());
						//update the marker image on the map
						if(!mapSwitchStart)
							setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
					}
					isStageFinish = true;
					StaticVarRestore.gamePlayO.getStageByKeyId(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
					this.onActivityResult(1, Activity.RESULT_OK, null);
				}else{
					isStageFinish = true;
					StaticVarRestore.gamePlayO.getStageByKeyId(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
					this.onActivityResult(1, Activity.RESULT_OK, null);
				}
			}
		}
	}
	
	/**
	 * Marks the given stamp of the given activity finished the first time it is reached; already
	 * finished stamps are ignored, so each stamp raises the badge only once. The events view is
	 * created if needed and told to recheck, and the badge and toast are updated on the UI thread.
	 */
	private void checkActivityStatus(int actId, int stampId){
		if(StaticVarRestore.gamePlayO.getActivityList() != null && StaticVarRestore.gamePlayO.getActivityList().size() > 0){
			for(ActivityObject act: StaticVarRestore.gamePlayO.getActivityList()){
				if(act.getId() == actId){
					if(act.getStampList() != null){
						for(StampObject stamp: act.getStampList()){
							if(stamp.getId() == stampId){
								if(!stamp.getFinish()){
									stamp.setFinish(true);
									if(eventView == null)
										initialEvent(false);
									eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), this);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											clueCount ++;
											showClueCount();
											customToast(getApplicationContext(), R.string.stamp_obtain, Toast.LENGTH_LONG).show();
											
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
	
	/**
	 * Switches a stage's marker to its done image: the large chosen image (44×66 dp) when it is
	 * the selected target, otherwise the done or AR-done image (31×46 dp). A marker not on the
	 * current map has no view here and nothing changes.
	 */
	public void setMapMarkerComplete(final int spotKeyId){
		int markerIndex = -1; 
		boolean selected = false;
		boolean hasAR = false;
		for(ImageView tmpMarker: markerList){
			if(StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getMarkerId() == markerMap.get(tmpMarker)){
				//found matching marker and image
				markerIndex = markerList.indexOf(tmpMarker);
				selected = StaticVarRestore.gamePlayO.getCurrentTargetMarkerId() == markerMap.get(tmpMarker);
				hasAR =  StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getStageRecognitionCheck();
				break;
			}
		}
		
		if(markerIndex >= 0){
			final boolean fSelected = selected;
			final int index = markerIndex;
			final boolean fHasAr = hasAR;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//got the target marker, modify its image
					if(fSelected){
						markerList.get(index).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 44), (int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 66), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_chosen_done_with_info_icon)));
					}else{
						int resId = fHasAr ? R.drawable.map_location_ar_done_icon: R.drawable.map_location_done_icon; 
						markerList.get(index).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, resId)));
					}
				}
			});
		}
		

	}

	/**
	 * Creates one marker view per marker of the current map and records its marker id. The image
	 * follows the stage on that marker: done or not, AR or not; a marker with no stage gets a view
	 * with no image. The anchor set in initialTileView puts the bottom centre of the view on the
	 * marker point.
	 */
	public void addMarker(TileView tileView) {
		markerMap = new HashMap<ImageView, Integer>();
		markerList = new ArrayList<ImageView>();
		
		for(MapMarkerObject marker: StaticVarRestore.gamePlayO.getMap().getMapMarkerList()){

			ImageView tmpMarker = new ImageView(this);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46) );
			tmpMarker.setLayoutParams(layoutParams);

			// Each stage passed in this search is flagged as showing, up to the one that matches.
			for(StagePlayObject stage: StaticVarRestore.gamePlayO.getStageList()){
				stage.setIsShowing(true);
				if (stage.getMarkerId() == marker.getMarkerId()) {
					if(stage.getStageFinish()){
						if(stage.getStageRecognitionCheck()){
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_done_icon)));
						}else
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_done_icon)));
					}else{
						if(stage.getStageRecognitionCheck()){
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_icon)));
						}else
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_icon)));
					}
					break;
				}
			}

			markerList.add(tmpMarker);
			markerMap.put(tmpMarker, marker.getMarkerId());

			tileView.addMarker(markerList.get(markerList.size()-1), marker.getMarkerLeft(), marker.getMarkerTop());
		}

	}

	/**
	 * Builds the tile view for the current map: sized in map pixels, four detail levels (1, 0.5,
	 * 0.25, 0.125) read from local tile folders with a downsampled fallback image, and relative
	 * bounds 0..1 so markers and paths use fractions of the map. It adds the markers, sets zoom
	 * limits and the first scale, and installs the tap handling.
	 */
	private void initialTileView(boolean isUserLocationClick) {
		tileView = new TileView(this);
		tileView.setSize((int) StaticVarRestore.gamePlayO.getMap().getMapWidth(),
				(int) StaticVarRestore.gamePlayO.getMap().getMapHeight());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tileView.setLayoutParams(layoutParams);
		tileView.setCacheEnabled(false);
		tileView.setTileDecoder(new BitmapDecoderFile());
		tileView.setDownsampleDecoder(new BitmapDecoderFile());
		String imageDir = "file://"+ Constant.IMAGE_FOLDER_PATH + StaticVarRestore.gamePlayO.getGameId() + Constant.MAP_LAYER_FOLDER_PATH + StaticVarRestore.gamePlayO.getMap().getMapId();
		tileView.addDetailLevel(1f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "1000/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.addDetailLevel(0.5f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "500/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.addDetailLevel(0.25f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "250/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.addDetailLevel(0.125f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "125/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.defineRelativeBounds(0, 0, 1, 1);
		tileView.setMarkerAnchorPoints(-0.5f, -1.0f);		
		tileView.addMarkerEventListener(markerEventListener);
		tileView.setScaleToFit(false);
		addMarker(tileView);
		
		//scale
		double scaleH = StaticVarRestore.gamePlayO.getMap().getMapWidth() / StaticVarRestore.screenWidth;
        double scaleV = StaticVarRestore.gamePlayO.getMap().getMapHeight() / StaticVarRestore.screenHeight;
        double mixScale = 1 / scaleH < 1 / scaleV ? 1 / scaleH : 1 / scaleV;
        double maxScaleLevel = mixScale;
        double minScaleLevel = maxScaleLevel > 1 ? 1 : maxScaleLevel;
        tileView.setScaleLimits(minScaleLevel, 1);
        double overrideNEWScale = 0.0;
        
        // The first scale fills the screen along the map's tighter axis: in the example above
        // scaleH > scaleV, so the scale is 1000 / 1000 = 1, then clamped to 0..1.
        boolean useVertical = scaleH > scaleV;
        overrideNEWScale = useVertical ? StaticVarRestore.screenHeight / StaticVarRestore.gamePlayO.getMap().getMapHeight() :
            StaticVarRestore.screenWidth / StaticVarRestore.gamePlayO.getMap().getMapWidth();
        if(overrideNEWScale < 0)overrideNEWScale = 0;if(overrideNEWScale > 1)overrideNEWScale = 1;
        tileView.setScale(overrideNEWScale);
        
        if(isUserLocationClick)
        	frameTo(0.0, 0.0);
		tileViewRelative.addView(tileView);

		// A tap right after a marker tap is consumed; otherwise a tap clears the current target,
		// its selection and its route, or, with no target, toggles the UI frame.
		tileView.addTileViewEventListener(new TileView.TileViewEventListener() {

			@Override
			public void onTap(int x, int y) {
				if(markerClicked)
					markerClicked = false;
				else{
					if(StaticVarRestore.gamePlayO.getCurrentTargetSpot() != -1){
						StaticVarRestore.gamePlayO.setCurrentTargetSpot(-1);
						updateSelectedMarker(false, -1);
						
						if(tileView != null && directionPath != null)tileView.removePath(directionPath);
						directionPath = null;
						
					}else{
						if(uiFrame.getVisibility() != View.VISIBLE)
							showUIFrame();
						else
							hideUIFrame();
					}
				}
			}
			@Override
			public void onRenderStart() {}
			@Override
			public void onRenderComplete() {}
			@Override
			public void onPinchStart(int x, int y)  {}
			@Override
			public void onPinch(int x, int y)  {}
			@Override
			public void onPinchComplete(int x, int y) {}
			@Override
			public void onFingerDown(int x, int y) {}
			@Override
			public void onFingerUp(int x, int y) {}
			@Override
			public void onDoubleTap(int x, int y) {}
			@Override
			public void onDrag(int x, int y) {}
			@Override
			public void onFlingComplete(int x, int y) {}
			@Override
			public void onFling(int startX, int startY, int endX, int endY) {}
			@Override
			public void onDetailLevelChanged() {}
			@Override
			public void onZoomStart(double scale) {}
			@Override
			public void onZoomComplete(double scale) {}
			@Override
			public void onScrollChanged(int x, int y) {}
			@Override
			public void onScaleChanged(double scale) {}
		});
	}


	/**
	 * Fades the map controls out over 300 ms; the view becomes INVISIBLE, so it keeps its layout.
	 */
	private void hideUIFrame(){
		startFadeOutAnimation(uiFrame);
		uiFrame.setVisibility(View.INVISIBLE);
	}

	/**
	 * Fades the map controls back in over 300 ms.
	 */
	private void showUIFrame(){
		startFadeInAnimation(uiFrame);
		uiFrame.setVisibility(View.VISIBLE);
	}

	private void startFadeInAnimation(View view){
		Animation   mAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		mAnimation.setDuration(300);
		view.setAnimation(mAnimation);
		view.animate();
	}

	private void startFadeOutAnimation(View view){
		Animation   mAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		mAnimation.setDuration(300);
		view.setAnimation(mAnimation);
		view.animate();
	}

	/**
	 * Finds and wires the toolbar, buttons and side tags. executeMapSwitch calls it again after
	 * each rebuild, which rebinds the same listeners. A side tag is shown only when the game has
	 * coupons, activities or exhibitors.
	 */
	private void initialViews(){
		basedFrame = (FrameLayout)findViewById(R.id.basedFrame);
		// The dim layer starts clear; popups raise it to 128.
		basedFrame.getForeground().setAlpha( 0);
		basedRelative = (RelativeLayout)findViewById(R.id.basedRelative);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		uiFrame = findViewById(R.id.uiFrame);

		menu = findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Point point =  new Point();
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				point.x = location[0];
				point.y = location[1];
				showMenuPopup(TreasureMixMap.this, point);
			}
		});
		search = findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mSearchView == null)
					initialSearchView();
				else
					mSearchView.showSearchView();
			}
		});
		// In stage debug builds a long press on search opens the debug spot menu.
		if(Constant.stageDebug ){
			search.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					openOptionsMenu();
					return true;
				}
			});
		}

		title = (TextView) findViewById(R.id.title);
		titleFrame = findViewById(R.id.titleFrame);
		// Tapping the title opens the list of the game's maps.
		titleFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initialMapFilter();
			}
		});

		tileViewRelative = (RelativeLayout) findViewById(R.id.tileViewRelative);

		onUserLocationClick = findViewById(R.id.onUserLocationClick);
		// Hidden until a user position is known; setUserMarker and executeMapSwitch show it.
		onUserLocationClick.setVisibility(View.GONE);
		onUserLocationClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//check if user is locating
				double gpsCoordinate[] = StaticVarRestore.gamePlayO.getCurrentUserGpsPosition();
				// A GPS position counts only when it exists and both values are non-negative; it
				// is preferred over the beacon marker.
				boolean hasGpsLocationOnMap =  gpsCoordinate == null || gpsCoordinate[0] < 0 || gpsCoordinate[1] < 0 ? false : true; 
				boolean hasBeaconLocationOnMap = StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1 ? true : false;
				
				boolean forceToCurrentUserLocation = hasGpsLocationOnMap || hasBeaconLocationOnMap;
				//check if user's current location is on the map
				if(forceToCurrentUserLocation){
					if(hasGpsLocationOnMap){//move to according to gps position
						centerToUserLocationByPosition();
					}else{//move to according to marker id
						centerToUserLocation();
					}
					
				}else {
					customToast(getApplicationContext(), R.string.location_not_available, Toast.LENGTH_SHORT).show();
				}
			}
		});

		onQrScannerClick = findViewById(R.id.onQRScanClick);
		onQrScannerClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {

					@Override
					public void onPermissionGranted() {
						otherActivity = true;
						Intent scannerIntent = new Intent(TreasureMixMap.this, ScannerActivity.class);
						startActivityForResult(scannerIntent, 101);
					}
				};

				if(permissionListenerHashMap == null)
					permissionListenerHashMap = new HashMap<Integer, PermissionUtils.PermissionListener>();
				// Stored under code 0 so onRequestPermissionsResult can run it after the system
				// prompt; the scanner result comes back as request code 101.
				permissionListenerHashMap.put(0, permissionListener);
				PermissionUtils.requestPermission(TreasureMixMap.this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_qr), 0, permissionListener);
			}
		});
		//setting side bar
		clueCountText = (TextView)findViewById(R.id.clueCount);
		if(StaticVarRestore.gamePlayO.getHasGuideCoupon()){
			sideTagCoupon = findViewById(R.id.tileFirstSideTag);
			sideTagCoupon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					otherActivity = true;
					startActivity(new Intent(TreasureMixMap.this, CouponListActivity.class));
				}
			});
			sideTagCoupon.setVisibility(View.VISIBLE);
		}	
		if(StaticVarRestore.gamePlayO.getActivityList() != null){
			sideTagEvent = findViewById(R.id.tileSecondSideTag);
			sideTagEvent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(eventView == null)
						initialEvent(true);
					else
						eventView.showEventView(TreasureMixMap.this);

					if(talkDialog == null)
						initialPopViews();
					// Opening the events view hides the person image on the right of the dialog
					// and clears the stamp badge.
					talkDialog.setRightPersonImageVisibility(View.INVISIBLE);
					clueCount = 0;
					showClueCount();
				}
			});
			sideTagEvent.setVisibility(View.VISIBLE);
		}
		if(StaticVarRestore.gamePlayO.getExhibitorList() != null){
			sideTagExhibitor = findViewById(R.id.tileThirdSideTag);
			sideTagExhibitor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mExhibitorsView == null)
						initialExhibitorsView();
					else
						mExhibitorsView.showExhibitorsView();

					if(talkDialog == null)
						initialPopViews();
					talkDialog.setRightPersonImageVisibility(View.INVISIBLE);
				}
			});
			sideTagExhibitor.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Shows the overflow menu 5 dp left of and 44 dp below the given screen point. It is built
     * once and reused; later opens only refresh the background location item. While it is open the
     * map is dimmed to 128 of 255.
     */
    private void showMenuPopup(final Context context, Point p) {
        int popup_width = (int) BitmapUtils.convertDpToPixel(context, 5) * -1;
        int popup_height = (int) BitmapUtils.convertDpToPixel(context, 44);

        if (mMenuPopupWindow != null && mMenuPopupLayout != null) {
            updateBgLocationMenu();
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mMenuPopupLayout = layoutInflater.inflate(R.layout.view_menu_with_icon, null);

            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_signal));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_tutorial));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_report));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_rate));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_leave));

            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_signal)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_bluetooth));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_tutorial)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_manual));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_report)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_report));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_rate)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_rating));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_leave)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_exit));

            // Guides without beacons have no signal dialog.
            if (!beacon) {
                mMenuPopupLayout.findViewById(R.id.menu_signal).setVisibility(View.GONE);
            }

            mMenuPopupWindow = new PopupWindow(context);
            mMenuPopupWindow.setContentView(mMenuPopupLayout);
            mMenuPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenuPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenuPopupWindow.setFocusable(true);

            mMenuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    basedFrame.getForeground().setAlpha(0);
                }
            });

            mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        }

        basedFrame.getForeground().setAlpha(128);
    }

    /**
     * When background location is already granted the item is disabled, drawn at half opacity and
     * labelled as on; otherwise it is enabled and labelled as off.
     */
    private void updateBgLocationMenu() {
        if (bgLocationMenu == null) {
            return;
        }

        TextView text_title = bgLocationMenu.findViewById(R.id.title_bg_location);

        if (checkHasBackgroundLocationPermission()) {
            bgLocationMenu.setEnabled(false);
            bgLocationMenu.setAlpha(0.5f);
            text_title.setText(R.string.menu_map_bg_location_on);
        } else {
            bgLocationMenu.setEnabled(true);
            bgLocationMenu.setAlpha(1.0f);
            text_title.setText(R.string.menu_map_bg_location_off);
        }
    }

    /**
     * Handles a menu item by its view id and then always closes the popup.
     */
    private void setMenuItemClick(final View menuItem) {
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (menuItem.getId()) {
                    // Asks for fine location with code 4 and, once granted, goes on to
                    // checkBackgroundLocationPermission.
                    case R.id.menu_bg_location:
                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                checkBackgroundLocationPermission();
                            }
                        };

                        if (permissionListenerHashMap == null) {
                            permissionListenerHashMap = new HashMap<>();
                        }

                        permissionListenerHashMap.put(4, permissionListener);

                        PermissionUtils.requestPermission(TreasureMixMap.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                getString(R.string.permission_request_guide), 4, permissionListener);

                        break;
                    case R.id.menu_tutorial:
                        if (talkDialog != null) {
                            talkDialog.initialTutorialView(true, null);
                        }
                        break;
                    case R.id.menu_signal:
                        initialSignalDialog();
                        break;
                    case R.id.menu_rate:
                        // Rating needs a valid user; otherwise a registration prompt is shown
                        // whose buttons only close it.
                        if (checkUserValid()) {
                            openRatingBoard();
                        } else {
                            if (registerDialog != null && registerDialog.isShowing()) {
                                registerDialog.cancel();
                            }
                            registerDialog = SystemDialog.registerCheckDialog(TreasureMixMap.this, null,
                                    new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            if (registerDialog != null) {
                                                registerDialog.cancel();
                                            }
                                        }
                                    }, new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            if (registerDialog != null) {
                                                registerDialog.cancel();
                                            }
                                        }
                                    });

                            if (registerDialog != null) {
                                registerDialog.show();
                            }
                        }
                        break;
                    case R.id.menu_report:
                        getGamePlayObject(new ImmersiveActivity.GamePlayObjectListener() {
                            @Override
                            public void onGameLoaded(GamePlayObject gamePlayObject) {
                                if (gamePlayObject == null) {
                                    return;
                                }

                                Intent goReport = new Intent(TreasureMixMap.this, ReportActivity.class);
                                goReport.putExtra("guide_id", gamePlayObject.getGameId());
                                startActivity(goReport);
                            }
                        });
                        break;
                    case R.id.menu_leave:
                        // Users who already commented or are not logged in leave at once; others
                        // get the rating dialog first.
                        if (StaticVarRestore.hasGuideComment || !checkUserValid()) {
                            finishActivity();
                        } else {
                            leaveMapWithRating();
                        }
                        break;
                    default:
                        break;
                }
                mMenuPopupWindow.dismiss();
            }
        });

    }

    /**
     * 展示地图已有layer列表
     */
    private void showMapPopup(final Context context, Point p) {
        // The popup is built once with an adapter over the map array, 20 dp narrower than the
        // screen; picking a different map rebuilds the view for it. It dims the map like the
        // overflow menu.
        int popup_width = (int) BitmapUtils.convertDpToPixel(context, 5) * -1;
        int popup_height = (int) BitmapUtils.convertDpToPixel(context, 44);

        if (mMapPopupWindow != null && mMapPopupLayout != null) {
            mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        } else {
            ArrayList<MapObject> list = StaticVarRestore.gamePlayO.getMapArray();

            if (list == null) {
                return;
            }

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mMapPopupLayout = layoutInflater.inflate(R.layout.view_map_popup, null);

            ListView mListView = mMapPopupLayout.findViewById(R.id.listView);
            mListView.setAdapter(new MapListAdapter(context, list));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position is an index into the map array, the same indexing as the current
                    // map index.
                    if (StaticVarRestore.gamePlayO.getCurrentMapIndex() != position) {
                        MapObject newMap = list.get(position);

                        if (newMap != null) {
                            updateMap(position);
                        }

                        currentMapIndex = position;
                    }

                    mMapPopupWindow.dismiss();
                }
            });

            // 设置popwindow显示的宽和高
            int pop_width = StaticVarRestore.screenWidth - (int) BitmapUtils.convertDpToPixel(context, 20);

            mMapPopupWindow = new PopupWindow(context);
            mMapPopupWindow.setContentView(mMapPopupLayout);
            mMapPopupWindow.setWidth(pop_width);
            mMapPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMapPopupWindow.setFocusable(true);

            mMapPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    basedFrame.getForeground().setAlpha(0);
                }
            });

            mMapPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        }

        basedFrame.getForeground().setAlpha(128);
    }

    /**
     * The map list opens under the menu button's screen position, not under the title that was
     * tapped.
     */
    private void initialMapFilter() {
        int[] loc = new int[2];
        menu.getLocationOnScreen(loc);
        Point position = new Point();
        position.x = loc[0];
        position.y = loc[1];

        showMapPopup(this, position);
    }

    /**
     * Switches to the map at the given index unless it is already shown or another switch is
     * pending.
     */
    private void updateMap(int index) {
        if (StaticVarRestore.gamePlayO.getCurrentMapIndex() != index && !mapSwitch) {
            mapSwitch = true;

            if (!mapSwitchStart) {
                mapSwitchStart = true;
                StaticVarRestore.gamePlayO.setCurrentMapIndex(index);
                executeMapSwitch();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String tips = null;

        switch (requestCode) {
            case 4:
                tips = getString(R.string.location_status_permission);
                break;
            case 1:
                tips = getString(R.string.permission_request_camera_ar);
                break;
            case 0:
                tips = getString(R.string.permission_request_camera_qr);
                break;
            case 3:
                return;
        }

        final String dialogText = tips;
        // Despite its interface, this listener is used for the denied case and shows the settings
        // dialog.
        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                permissionDialog = SystemDialog.getDefaultDialogForm1(TreasureMixMap.this, getString(R.string.helpful_tips),
                        dialogText, getString(R.string.permission_setting), R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // To jump to app's setting window.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }, getString(R.string.cancel), null);

                if (permissionDialog != null) {
                    permissionDialog.show();
                }
            }
        };

        // Fetch returned permission(s)
        if (grantResults.length > 0) {
            boolean permit = true;

            // Traverse whole granted result to check if there has got any permissions missing
            for (int grantRes : grantResults) {
                if (grantRes == PackageManager.PERMISSION_DENIED) {
                    permit = false;
                    break;
                }
            }

            // Every result must be granted for the stored listener to run. A request code with no
            // stored listener is ignored.
            if (permit) {
                if (permissionListenerHashMap == null) {
                    return;
                }

                PermissionUtils.PermissionListener grantedListener = permissionListenerHashMap.get(requestCode);
                if (grantedListener != null) {
                    grantedListener.onPermissionGranted();
                }
            } else {
                permissionListener.onPermissionGranted();
            }
        } else {
            // Go setting to request missing permissions.
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Shows the AR notice and, on confirm, records an "ar_click" on a worker thread and starts the
     * AR screen with request code 1. The ARCore scene is used only when the device supports ARCore
     * and the stage has both ARCore flags at 1; otherwise the older AR activity. onDestroy is set
     * so map switches and stage dialogs are ignored until onResume clears it.
     */
    private void openARCamera(final StagePlayObject mStage) {
        if (arNoticeDialog != null) {
            arNoticeDialog.cancel();
        }

        arNoticeDialog = SystemDialog.getDefaultDialogForm1(this, getString(R.string.helpful_tips),
                getString(R.string.ar_use_notice), getString(R.string.confirm), R.color.blue,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        // record ar use action.
                        Runnable recordRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ContentValues values = new ContentValues();
                                values.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                values.put("spot_key_id", mStage.getSpotKeyId());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                values.put("time", sdf.format(new Date()));
                                values.put("type", "ar_click");

                                CallDBSQLMethod.InsertDataBaseData(TreasureMixMap.this, "user_behavior_record_data", values);
                            }
                        };

                        Thread recordThread = new Thread(recordRunnable);
                        recordThread.start();

                        boolean aRCoreEnable = arcoreSupport && mStage != null && mStage.getARCoreAugmentedCheck() == 1 && mStage.getSpotARAdvancedSwitch() == 1;

                        notice = false;
                        onDestroy = true;
                        otherActivity = true;

                        Intent goAR;
                        if (aRCoreEnable) {
                            goAR = new Intent(TreasureMixMap.this, SceneArActivity.class);

                            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(TreasureMixMap.this);
                            // A missing or outdated ARCore install only shows a hint; the scene
                            // screen is still started.
                            if (ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.equals(availability) || ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.equals(availability)) {
                                customToast(getApplicationContext(), R.string.arcore_install_hint, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            goAR = new Intent(TreasureMixMap.this, ARActivity.class);
                        }

                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            goAR.putExtra("orientation_reset", true);
                        }

                        goAR.putExtra("spot_key_id", detectStage);

                        startActivityForResult(goAR, 1);
                    }
                }, null, null);

        if (arNoticeDialog != null) {
            arNoticeDialog.show();
        }
    }

    /**
     * Centers on the user's beacon marker. It first asks for a switch to the map holding that
     * marker; when the switch starts, mapIndex no longer matches, centerClick stays set and
     * executeMapSwitch centers after the rebuild. On the right map it slides to the marker.
     */
    private void centerToUserLocation() {
        centerClick = true;
        doManualMapSwitchByMarker(StaticVarRestore.gamePlayO.getCurrentUserMarkerId());

        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart) {
            if (tileView != null && StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1) {
                double markerLeft = -1;
                double markerTop = -1;

                for (MapMarkerObject mapMarkerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                    if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() == mapMarkerObject.getMarkerId()) {
                        markerLeft = mapMarkerObject.getMarkerLeft();
                        markerTop = mapMarkerObject.getMarkerTop();
                        break;
                    }
                }

                if (markerLeft != -1 && markerTop != -1) {
                    frameTo(markerLeft, markerTop);
                    centerClick = false;
                    return;
                }
            }

            centerClick = false;
        }
    }

    /**
     * Centers on the user's GPS position the same way, switching first to the map tracked in
     * cornerMapCurrentId.
     */
    private void centerToUserLocationByPosition() {
        centerClick = true;
        doManualMapSwitchByLocation();

        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart) {
            if (tileView != null) {
                double[] position = StaticVarRestore.gamePlayO.getCurrentUserMapPosition();

                if (position != null) {
                    double markerLeft = position[0];
                    double markerTop = position[1];

                    if (markerLeft != -1 && markerTop != -1) {
                        frameTo(markerLeft, markerTop);
                    }
                }
            }

            centerClick = false;
        }
    }

    /**
     * Creates the conversation dialog and adds it to basedFrame; callers create it only when
     * talkDialog is null, so one dialog view is added at a time.
     */
    private void initialPopViews() {
        // Conversation Dialog
        talkDialog = new ConversationDialog(this, false);
        talkDialog.setNavigatorShow(false);
        basedFrame.addView(talkDialog);
        talkDialog.setDialogShow(true, 2);
    }

    /**
     * Closes the topmost thing in a fixed order: search, exhibitors, ad, events, tutorial, then
     * the conversation dialog. Only when none is open does back leave the map, with the rating
     * dialog for logged-in users who have not commented.
     */
    private void backAction() {
        boolean searching = mSearchView != null && mSearchView.isSearchViewShowing();
        boolean browsing = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();

        if (searching) {
            hideSearchView();
        } else if (browsing) {
            hideExhibitorsView();
        } else if (adViewOn) {
            hideAdView();
        } else if (eventView != null && eventView.isEventViewShowing()) {
            hideEventView();
        } else if (talkDialog != null && talkDialog.isTutorialViewShowing()) {
            talkDialog.hideTutorialView();
        } else if (talkDialog != null && talkDialog.getDialogShowStatus()) {
            talkDialog.setDialogShow(true, 2);
        } else if (StaticVarRestore.hasGuideComment || !checkUserValid()) {
            finishActivity();
        } else {
            leaveMapWithRating();
        }
    }

    /**
     * Receives the user's existing rating; rank 0 with null content means the user has none.
     */
    interface CommentListener{
        void onComment(int rank, String content);
    }

    /**
     * Shows the rating dialog used on leaving; cancelling it leaves the map. A previous dialog is
     * dismissed and its ad frame emptied first, because the same banner view is passed to each new
     * dialog and a view can have only one parent. A rating above 0 is posted on a worker thread,
     * and a success response marks the guide as commented and leaves.
     */
    private void leaveMapWithRating(){
        if (backDialog != null) {
            if(backDialog.isShowing())
                backDialog.dismiss();
            //release ad view
            RelativeLayout banner_frame = backDialog.findViewById(R.id.adFrame);
            if (banner_frame != null) {
                banner_frame.removeAllViews();
            }
        }
        backDialog = TourRatingDialog.getTourRatingDialog(this, null, null, null, new TourRatingDialog.RatingMethod() {
            @Override
            public void onRating(final int rank, final String msg) {
                TreasureMixMap.this.hideSoftKeyboard();
                if (rank > 0) {
                    TreasureMixMap.this.showProgressDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("guide_comment_rank", Integer.toString(rank));
                                if(msg==null)
                                    jsonObject.put("guide_comment_content", "");
                                else
                                    jsonObject.put("guide_comment_content", msg);
                                jsonObject.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                // -1 is sent when no user can be loaded even after reading the
                                // stored token data.
                                long userId = -1;
                                if(StaticVarRestore.userO != null){
                                    userId = StaticVarRestore.userO.getUserId();
                                }
                                else{
                                    CallDBSQLMethod.getUserTokenData(TreasureMixMap.this);
                                    if(StaticVarRestore.userO != null){
                                        userId = StaticVarRestore.userO.getUserId();
                                    }
                                }
                                jsonObject.put("user_id", (int)userId);
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                        Request.Method.POST, "https://service.example/api/guide/comment/upload", jsonObject,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                TreasureMixMap.this.closeProgressDialog();
                                                try {
                                                    String rtnCode = response.getString("RtnCode");
                                                    // Only RtnCode "S" counts as success; any other code
                                                    // or a missing field shows the network message.
                                                    if (rtnCode.equals("S")) {
                                                        StaticVarRestore.updateGuideInfoView = true;
                                                        StaticVarRestore.hasGuideComment = true;
                                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                                                        TreasureMixMap.this.finishActivity();
                                                    } else{
                                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        TreasureMixMap.this.closeProgressDialog();
                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                MySingleton.getInstance(TreasureMixMap.this).addToRequestQueue(jsonObjectRequest);
                            }catch (JSONException e) {
                                TreasureMixMap.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TreasureMixMap.this.closeProgressDialog();
                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                TreasureMixMap.this.finishActivity();
            }
        }, adBannerView);
        if(!backDialog.isShowing())
            backDialog.show();
    }

    /**
     * Loads the user's existing comment first and opens the rating dialog filled with it. Unlike
     * the leave dialog, cancelling keeps the user on the map, and a successful post still leaves.
     */
    private void openRatingBoard(){
        downloadComment(new TreasureMixMap.CommentListener() {
            @Override
            public void onComment(final int rank, final String content) {
                if(backDialog!=null) {
                    if (backDialog.isShowing())
                        backDialog.dismiss();
                    //release ad view
                    RelativeLayout banner_frame = backDialog.findViewById(R.id.adFrame);
                    if (banner_frame != null) {
                        banner_frame.removeAllViews();
                    }
                }
                backDialog = TourRatingDialog.getTourRatingDialog(TreasureMixMap.this, getString(R.string.menu_map_rate_hint), new TourRatingDialog.DialogButtonMethod() {
                    @Override
                    public void onClick() {
                        //do nothing
                    }
                }, null, new TourRatingDialog.RatingMethod() {
                    @Override
                    public void onRating(final int rank, final String msg) {
                        TreasureMixMap.this.hideSoftKeyboard();
                        if (rank > 0) {
                            TreasureMixMap.this.showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("guide_comment_rank", Integer.toString(rank));
                                        if(msg==null)
                                            jsonObject.put("guide_comment_content", "");
                                        else
                                            jsonObject.put("guide_comment_content", msg);
                                        jsonObject.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                        long userId = -1;
                                        if(StaticVarRestore.userO != null){
                                            userId = StaticVarRestore.userO.getUserId();
                                        }
                                        else{
                                            CallDBSQLMethod.getUserTokenData(TreasureMixMap.this);
                                            if(StaticVarRestore.userO != null){
                                                userId = StaticVarRestore.userO.getUserId();
                                            }
                                        }
                                        jsonObject.put("user_id", (int)userId);
                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                                Request.Method.POST, "https://service.example/api/guide/comment/upload", jsonObject,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        TreasureMixMap.this.closeProgressDialog();
                                                        try {
                                                            String rtnCode = response.getString("RtnCode");
                                                            if (rtnCode.equals("S")) {
                                                                StaticVarRestore.updateGuideInfoView = true;
                                                                StaticVarRestore.hasGuideComment = true;
                                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                                                                TreasureMixMap.this.finishActivity();
                                                            } else
                                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                        } catch (JSONException e) {
                                                            TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                TreasureMixMap.this.closeProgressDialog();
                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        MySingleton.getInstance(TreasureMixMap.this).addToRequestQueue(jsonObjectRequest);
                                    }catch (JSONException e) {
                                        TreasureMixMap.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TreasureMixMap.this.closeProgressDialog();
                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }, adBannerView, rank, content);
                if(backDialog != null)
                    if(!backDialog.isShowing())
                        backDialog.show();
            }
        });
    }

    /**
     * Fetches the user's comment for this guide and calls the listener only on success: (0, null)
     * when the "self" field is null, otherwise the stored rank and content. "E", "F1", any other
     * code, a parse failure or a network error show the network message and do not call the
     * listener.
     */
    public void downloadComment(final CommentListener commentListener){
        TreasureMixMap.this.showProgressDialog();
        UserObject userObject = TreasureMixMap.this.getUserObject();
        long userId = -1;
        if(userObject!=null){
            userId = userObject.getUserId();
        }
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(StaticVarRestore.gamePlayO.getGameId())));
        String url = ApiConnection.addGetDataToUrl("https://service.example/api/guide/comment/list", nameValuePairs);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                TreasureMixMap.this.closeProgressDialog();
                String rtnCode;
                boolean valid = false;
                try {
                    rtnCode = response.getString("RtnCode");
                    if(rtnCode.equals("E") || rtnCode.equals("F1")){
                        valid =false;
                    }
                    else if(rtnCode.equals("S")){
                        JSONObject rtnData = response.getJSONObject("RtnData");
                        // getString returns the text "null" for a JSON null, which is how a
                        // missing comment is detected.
                        if("null".equals(rtnData.getString("self"))){
                            commentListener.onComment(0, null);
                            valid = true;
                        }
                        else{
                            JSONObject jsonObject = rtnData.getJSONObject("self");
                            if(jsonObject!=null){
                                int rank = jsonObject.getInt("guide_comment_rank");
                                String content = jsonObject.getString("guide_comment_content");
                                commentListener.onComment(rank, content);
                                valid = true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(!valid){
                    TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(),
                            R.string.network_message, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TreasureMixMap.this.closeProgressDialog();
                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(),
                        R.string.network_message, Toast.LENGTH_LONG).show();
            }
        });
        MySingleton.getInstance(TreasureMixMap.this).addToRequestQueue(jsonObjectRequest);
    }

    //initial ad banner
    private void initialBannerAds() {
        boolean noAd = StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getNoAd() == 1;
        if(noAd)
            return;
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(TreasureMixMap.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        List<String> testDeviceIds = Arrays.asList("E2480D2774EF487A59E07CA9DBAB2B9A");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        adBannerView = new AdView(this);
        String adUnitId = getString(R.string.admob_unit_id_map_exit_rating_banner);
        adBannerView.setAdUnitId(adUnitId);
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

        // Request for Ads
        adBannerView.setAdSize(AdSize.SMART_BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adBannerView.loadAd(adRequest);
    }

    /**
     * Records leaving and finishes; the flags make onPause skip the ongoing notification and block
     * further map switches.
     */
    private void finishActivity(){
        recordLeave();
        otherActivity = true;
        onDestroy = true;
        finish();
    }

    /**
     * Inserts a "leave_map" record on the calling thread.
     */
    private void recordLeave(){
        long guideId = StaticVarRestore.gamePlayO.getGameId();
        ContentValues values = new ContentValues();
        values.put("guide_id", (int)guideId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time_s = sdf.format(new Date());
        values.put("time", time_s);
        values.put("type", "leave_map");
        CallDBSQLMethod.InsertDataBaseData(this, "user_behavior_record_data", values);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * 置中 Tile
     */
    public void frameTo(final double x, final double y) {
        // Posted to the tile view so the slide runs after pending layout; tileView is checked
        // again inside because a map switch may have cleared it by then. Only positive relative
        // coordinates are used, so a point at exactly 0 is not framed.
        if(x>0 && y>0 &&tileView!=null) {
            tileView.post(new Runnable() {
                public void run() {
                    if (tileView != null)
                        tileView.slideToAndCenter(x, y);
                }
            });
        }
    }

    /**
     * Highlights one marker and resets the rest. The chosen marker gets the large chosen image
     * (done or not), the others their normal image from their stage state, and markers with no
     * stage are left as they are; the preview pager then moves to that spot. With no view for the
     * id, such as -1 or a marker on another map, every marker is reset and the preview hidden.
     */
    private void updateSelectedMarker(boolean frame, int markerId){
        // Cleared first, so nothing stays selected when the id is not found.
        selectedMarkerId = -1;
        ImageView currentMarker = null;
        for(Map.Entry<ImageView, Integer> entry: markerMap.entrySet()){
            if(entry.getValue()==markerId){
                currentMarker = entry.getKey();
                break;
            }
        }
        if(currentMarker!=null) {
            StagePlayObject stageObj = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
            int keyId = stageObj != null ? stageObj.getSpotKeyId() : -1;
            //seat marker highlight
            boolean isFinish = stageObj != null && stageObj.getStageFinish();
            for (ImageView marker : markerList) {
                if (marker.equals(currentMarker)) {
                    if(isFinish){
                        marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 44),
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 66),
                                GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_chosen_done_with_info_icon)));
                    }
                    else {
                        marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 44),
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 66),
                                GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_chosen_with_info_icon)));
                    }
                    selectedMarkerId = markerId;
                }
                else {
                    int temp_keyId = getMarkerSpotKeyId(markerMap.get(marker));
                    if (temp_keyId != -1) {
                        boolean isFinish_temp = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageFinish();
                        boolean imageRecognition = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageRecognitionCheck();
                        if (isFinish_temp) {
                            if (imageRecognition) {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_done_icon)));
                            } else {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_done_icon)));
                            }
                        } else {
                            if (imageRecognition) {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_icon)));
                            } else {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_icon)));
                            }
                        }
                    }
                }
            }
            showPreview(keyId);
        }
        else{
            //seat marker highlight
            for (ImageView marker : markerList) {
                int temp_keyId = getMarkerSpotKeyId(markerMap.get(marker));
                if (temp_keyId != -1) {
                    boolean isFinish_temp = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageFinish();
                    boolean imageRecognition = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageRecognitionCheck();
                    if (isFinish_temp) {
                        if (imageRecognition) {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_done_icon)));
                        } else {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_done_icon)));
                        }
                    } else {
                        if (imageRecognition) {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_icon)));
                        } else {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_icon)));
                        }
                    }
                }
            }
            showPreview(-1);
        }
    }

    /**
     * Spot key id of the first stage on the marker, or -1 when none.
     */
    private int getMarkerSpotKeyId(int markerId){
        int keyId = -1;
        for(StagePlayObject stageObject: StaticVarRestore.gamePlayO.getStageList()){
            if(stageObject.getMarkerId()==markerId){
                keyId = stageObject.getSpotKeyId();
                break;
            }
        }
        return keyId;
    }

    /**
     * Opens a stage dialog of the given action only while no ad, event, search or exhibitor
     * overlay is showing.
     */
    private void callStageDialog(final int keyId, final int type, final boolean showQuestion){
        boolean searchVisible = false;
        if(mSearchView!=null){
            if(mSearchView.isSearchViewShowing())
                searchVisible = true;
        }
        boolean exhibitorsVisible = false;
        if(mExhibitorsView!=null){
            if(mExhibitorsView.isExhibitorsViewShowing()){
                exhibitorsVisible = true;
            }
        }
        boolean eventVisible = false;
        if(eventView!=null){
            if(eventView.isEventViewShowing()){
                eventVisible = true;
            }
        }
        if(!adViewOn && !eventVisible && !searchVisible && !exhibitorsVisible){
            executeCallStageDialog(keyId, type, showQuestion);
        }
    }

    /**
     * Shows the current map's name as the screen title.
     */
    private void initialMapList() {
        if (StaticVarRestore.gamePlayO == null)
            return;
        if (StaticVarRestore.gamePlayO.getMap() == null)
            return;
        String mapDisplayName = StaticVarRestore.gamePlayO.getMap().getMapName();
        title.setText(mapDisplayName);
    }

    private void executeMapSwitch() {
        executeMapSwitch(null);

    }

    /**
     * Rebuilds the screen for the current map index. The user marker and route are taken off the
     * old view, the beacon clock is set to 5 (GPS is accepted about 5 s later) or 11 for guides
     * without beacons, and the old tile view is destroyed. Views, tiles, markers, title, spot list
     * and selection are then rebuilt, a pending center request is served, and the callback runs
     * 500 ms later. Nothing happens while onDestroy is set.
     */
    private void executeMapSwitch(final ImmersiveActivity.PositioningAfterSwitch onPositioning) {
        if (!onDestroy) {
            switchMap = true;
            try {
                // Removal failures, such as when the marker was never added, are only logged.
                tileView.removeMarker(userMarkerFrame);
            } catch (Exception e) {
                Log.d("TreasureMixMap", "remove marker fail");
                e.printStackTrace();
            }
            try {
                tileView.removePath(directionPath);
            } catch (Exception e) {
                Log.d("TreasureMixMap", "remove path fail");
                e.printStackTrace();
            }
            directionPath = null;
            // Held true while the old view is torn down and reset before the rebuild starts.
            onDestroy = true;
            if (beacon)
                timeCounter = 5f;
            else
                timeCounter = 11f;
            tileViewRelative.removeView(tileView);
            tileView.clear();
            tileView = null;
            // From here on setUserMarker and setUpMapPath accept calls for the new map.
            mapIndex = StaticVarRestore.gamePlayO.getCurrentMapIndex();
            currentMapIndex = mapIndex;
            mapSwitch = false;
            mapSwitchStart = false;
            onDestroy = false;

            initialViews();
            initialTileView(false);
            initialUserMarker(StaticVarRestore.gamePlayO.getMap().getCorrectionAngle() >= 0);
            initialMapList();
            initialSpotList();
            initialTileAction();
            int userMarkerId = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();
            double[] userGPS = StaticVarRestore.gamePlayO.getCurrentUserGpsPosition();
            // The locate button appears once any beacon marker or GPS position is known.
            if (userMarkerId != -1 || (userGPS != null && userGPS[0] > 0 && userGPS[1] > 0))
                onUserLocationClick.setVisibility(View.VISIBLE);
            if (centerClick) {
                centerClick = false;
                if (userGPS != null && userGPS[0] > 0 && userGPS[1] > 0)
                    centerToUserLocationByPosition();
                else if (userMarkerId != -1) {
                    centerToUserLocation();
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (onPositioning != null)
                            onPositioning.onPositioning();
                    }
                }
            }, 500);
        }
    }

    /**
     * Shallow copy of the game's stage list; the stage objects are shared, so finish flags set
     * through either list are seen by both.
     */
    private void initialSpotList() {
        mapSpotList = new ArrayList<>(StaticVarRestore.gamePlayO.getStageList());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent callData) {
        Log.e("RES", Integer.toString(requestCode));
        switch (requestCode) {
            case 1:
                if (isStageFinish) {
                    // Requires the current stage to be set to a valid key id.
                    StaticVarRestore.gamePlayO.getStageByKeyId(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
                    saveGameStepRecord();
                    isStageFinish = false;
                }
                break;
            case 101:
                if (resultCode == RESULT_OK && callData != null) {
                    int spotKeyId = callData.getIntExtra("spot_key_id", -1);
                    if (spotKeyId >= 0) {
                        final int keyId = spotKeyId;
                        final StagePlayObject stageO = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
                        final boolean spotFinish = stageO != null && stageO.getStageFinish();
                        if (stageO != null) {
                            StaticVarRestore.gamePlayO.setCurrentStage(stageO.getSpotKeyId());
                            if (StaticVarRestore.gamePlayO.getMap().containsMarker(stageO.getMarkerId())) {
                                setMapMarkerComplete(stageO.getSpotKeyId());
                            }
                            if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                checkActivityStatus(stageO.getActivityId(), stageO.getStampId());
                            }
                            int newMarkerId = stageO.getMarkerId();
                            int targetMapId = -1;
                            // i counts the maps before the one holding the marker, so it ends as
                            // that map's index.
                            int i = 0;
                            // find the map holding the marker and its index
                            for (MapObject mapObject : StaticVarRestore.gamePlayO.getMapArray()) {
                                if (mapObject.containsMarker(newMarkerId)) {
                                    targetMapId = mapObject.getMapId();
                                    break;
                                }
                                i++;
                            }
                            if (StaticVarRestore.gamePlayO.getMap().getMapId() != targetMapId) {
                                StaticVarRestore.gamePlayO.setCurrentMapIndex(i);
                                executeMapSwitch();
                            }
                            final int markerId = newMarkerId;
                            isStageFinish = true;
                            Intent intent = new Intent();
                            intent.putExtra("type", "QR");
                            // Calls case 1 above with isStageFinish set, which saves the step
                            // record.
                            onActivityResult(1, RESULT_OK, intent);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        callStageDialog(keyId, 1, spotFinish);
                                        setUpMapPath(keyId);
                                        updateSelectedMarker(false, markerId);
                                        if (tileView != null) {
                                            MapMarkerObject mapMarkerObject = StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId);
                                            if (mapMarkerObject != null)
                                                frameTo(mapMarkerObject.getMarkerLeft(), mapMarkerObject.getMarkerTop());
                                        }
                                        setUserMarker(markerId);
                                        saveMarkerRecord(markerId, -1, "qrcode");
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, callData);
    }
    @Override
    protected void setUserMarker(final int markerId) {
        super.setUserMarker(markerId);
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart)
            if (markerId != -1 && StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId) != null) {
                StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerId);
                onUserLocationClick.setVisibility(View.VISIBLE);
                try {
                    tileView.removeMarker(userMarkerFrame);
                } catch (Exception ex) {
                    Log.d("TreasureMixMap", "remove marker fail");
                }
                userMarkerImageView.setVisibility(View.VISIBLE);
                userMarkerFrame.setVisibility(View.VISIBLE);
                leftPercent = StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerLeft();
                topPercent = StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerTop();
                if (tileView != null) {
                    double[] currentRealLocation = StaticVarRestore.gamePlayO.getCurrentUserLocation();
                    // -1 in either coordinate means there is no previous location to slide from.
                    if (currentRealLocation != null && currentRealLocation[0] != -1 && currentRealLocation[1] != -1) {
                        tileView.addMarker(userMarkerFrame, currentRealLocation[0], currentRealLocation[1], -0.5f, -0.5f);
                        tileView.moveMarkerSmooth(userMarkerFrame, currentRealLocation[0], currentRealLocation[1], leftPercent, topPercent, -0.5f, -0.5f, handler);
                    } else
                        tileView.addMarker(userMarkerFrame, leftPercent, topPercent, -0.5f, -0.5f);
                    if (userTimer == null) {
                        userTimer = new Timer();
                        // Every 3 s after a 500 ms delay, the pulse animation runs on the main
                        // thread.
                        userTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    this.cancel();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (markerEffect != null)
                                            AnimationTools.startScaleUpAnimation(markerEffect, 3000, TreasureMixMap.this);
                                    }
                                });
                                if (isFinishing()) {
                                    this.cancel();
                                }
                            }
                        }, 500, 3000);
                    }
                }
                if (StaticVarRestore.gamePlayO.getCurrentTargetSpot() != -1)
                    setUpMapPath(StaticVarRestore.gamePlayO.getCurrentTargetSpot());
                StaticVarRestore.gamePlayO.setUserLocation(leftPercent, topPercent);
            }
    }

    /**
     * Places the user marker at a GPS position given as a relative map position. It stores the
     * position, shows the marker, starts the pulse timer once, sends the marker behind other views
     * and, while a target is set and the position lies inside the map, redraws the route starting
     * at the user.
     */
    protected void setUserMarker(final double longitude, final double latitude) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart) {
            StaticVarRestore.gamePlayO.setCurrentUserMapPosition(longitude, latitude);
            onUserLocationClick.setVisibility(View.VISIBLE);
            try {
                tileView.removeMarker(userMarkerFrame);
            } catch (Exception ex) {
                Log.d("TreasureMixMap", "remove user marker fail");
                ex.printStackTrace();
            }
            userMarkerImageView.setVisibility(View.VISIBLE);
            userMarkerFrame.setVisibility(View.VISIBLE);
            if (tileView != null) {
                tileView.addMarker(userMarkerFrame, longitude, latitude, -0.5f, -0.5f);
                if (userTimer == null) {
                    userTimer = new Timer();
                    userTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                this.cancel();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (markerEffect != null)
                                        AnimationTools.startScaleUpAnimation(markerEffect, 3000, TreasureMixMap.this);
                                }
                            });
                            if (isFinishing()) {
                                this.cancel();
                            }
                        }
                    }, 500, 3000);
                }
            }
            sendViewToBack(userMarkerFrame);
            if (longitude >= 0 && longitude <= 1 && latitude >= 0 && latitude <= 1 && StaticVarRestore.gamePlayO.getCurrentTargetSpot() != -1)
                setUpMapPathByNears(StaticVarRestore.gamePlayO.getCurrentTargetSpot(), longitude, latitude);
        }
    }

    /**
     * Makes the spot the target and draws the route from the user's marker to the spot's marker;
     * -1 clears the target. Ignored while the tile view does not belong to the current map or a
     * switch is starting.
     */
    public void setUpMapPath(int spot_key_id) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart)
            if (spot_key_id != -1) {
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(spot_key_id);
                int currentMarker = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();
                int targetMarker = StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).getMarkerId();
                drawDirectionPath(currentMarker, targetMarker);
            } else {
                // Clearing stores -1 as the target spot and removes the drawn path.
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(-1);
                removeDirectionPath();
            }
    }

    /**
     * Makes the spot the target and draws a route that starts at the user's GPS point and joins
     * the network at the marker nearest to it. For a user at (0.5, 0.5) with markers at (0.5, 0.6)
     * and (0.8, 0.5), the distances are 0.1 and 0.3, so the first marker is used. Negative
     * coordinates keep the target but draw nothing.
     */
    public void setUpMapPathByNears(int spot_key_id, double userLongitude, double userLatitude) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart)
            if (spot_key_id != -1) {
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(spot_key_id);
                if (userLongitude < 0 || userLatitude < 0)
                    return;
                // path starts at the marker nearest to the user's position
                int nearMarkerId = -1;
                double nearDistance = -1;
                for (MapMarkerObject mapMarkerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                    double x = mapMarkerObject.getMarkerLeft() - userLongitude;
                    double y = mapMarkerObject.getMarkerTop() - userLatitude;
                    double distance = Math.sqrt(x * x + y * y);
                    // The first marker is taken, then any strictly closer one; on a tie the
                    // earlier marker stays.
                    if (nearMarkerId == -1 || nearMarkerId != -1 && nearDistance > distance) {
                        nearDistance = distance;
                        nearMarkerId = mapMarkerObject.getMarkerId();
                    }
                }
                int targetMarker = StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).getMarkerId();
                drawDirectionPathByPosition(nearMarkerId, targetMarker, userLongitude, userLatitude);
            } else {
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(0);
                removeDirectionPath();
            }
    }

    /**
     * Opens a stage dialog on the UI thread. Action 0 is a preview: the stage becomes current, the
     * dialog gets close and AR or confirm buttons, and a preview record is saved. Action 1 is an
     * arrival: controls are shown, the phone vibrates 1 s, a sound plays, lastStage is set and the
     * dialog opens. Both are skipped while onDestroy is set, and afterwards search, exhibitors and
     * the menu are closed.
     */
    private void executeCallStageDialog(final int spot_key_id, final int action_id, final boolean finish) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (talkDialog == null)
                    initialPopViews();
                if (talkDialog == null)
                    return;
                final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id);
                if (mStage == null)
                    return;
                switch (action_id) {
                    case 0:
                        StaticVarRestore.gamePlayO.setCurrentStage(spot_key_id);
                        if (!onDestroy) {
                            if (talkDialog == null) {
                                initialPopViews();
                            }
                            if (talkDialog != null) {
                                talkDialog.setStageInformation(StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id)
                                        , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        talkDialog.setDialogShow(true, 2);
                                        talkDialog.closeShadowLinear();
                                    }
                                }
                                        , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The AR button remembers the spot and asks for the camera
                                        // with code 1, so openARCamera also runs after a granted
                                        // prompt.
                                        detectStage = spot_key_id;
                                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                openARCamera(mStage);
                                            }
                                        };
                                        if (permissionListenerHashMap == null)
                                            permissionListenerHashMap = new HashMap<>();
                                        permissionListenerHashMap.put(1, permissionListener);
                                        PermissionUtils.requestPermission(TreasureMixMap.this
                                                , new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, permissionListener);
                                    }
                                }
                                        , StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).getStageRecognitionCheck() ? "AR" : TreasureMixMap.this.getString(R.string.confirm)
                                        , true
                                );
                                talkDialog.setDialogShow(true, 1);
                                new DBSaveSpotPreviewRecordAsynctask(TreasureMixMap.this
                                        , new DBSaveSpotPreviewRecordAsynctask.DBUpdateGameRecordMethod() {
                                    @Override
                                    public void afterDBUpdateGameRecord(String ret_msg) {
                                        Log.d("TreasureMixMap", "SpotPreview:" + ret_msg);
                                    }
                                }, spot_key_id);
                            }
                        }
                        break;
                    case 1:
                        if (!onDestroy) {
                            showUIFrame();
                            if (vib == null)
                                initialVibrate();
                            if (vib != null)
                                vib.vibrate(1000);
                            SoundPlayer.playSound(R.raw.notification_gps_trigger);
                            StaticVarRestore.gamePlayO.setCurrentStage(spot_key_id);
                            // Blocks beacon and GPS detection from reopening this stage while the
                            // user stays there.
                            lastStage = spot_key_id;
                            if (talkDialog == null) {
                                initialPopViews();
                            }

                            if (talkDialog != null) {
                                talkDialog.setStageInformation(StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id)
                                        , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        talkDialog.setDialogShow(false, 2);
                                        talkDialog.closeShadowLinear();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        detectStage = spot_key_id;
                                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                openARCamera(mStage);
                                            }
                                        };
                                        if (permissionListenerHashMap == null)
                                            permissionListenerHashMap = new HashMap<>();
                                        permissionListenerHashMap.put(1, permissionListener);
                                        PermissionUtils.requestPermission(TreasureMixMap.this
                                                , new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, permissionListener);
                                    }
                                }, StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).getStageRecognitionCheck() ? "AR" : TreasureMixMap.this.getString(R.string.confirm)
                                        , false
                                );
                                talkDialog.setDialogShow(true, 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (mSearchView != null)
                    hideSearchView();
                if (mExhibitorsView != null)
                    hideExhibitorsView();
                if (mMenuPopupWindow != null)
                    mMenuPopupWindow.dismiss();
            }
        });
    }

    /**
     * Saves a detection record for the marker with the stage's id and key, or -1 for both when no
     * stage is on it. The record value is the beacon battery, or -1 for GPS and QR, and the type
     * names the detection method.
     */
    private void saveMarkerRecord(int detectMarkerId, int record, String recognition_type) {
        int activityId = -1;
        int spotKeyId = -1;
        if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getStageList() != null) {
            for (StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()) {
                if (stage.getMarkerId() == detectMarkerId) {
                    activityId = stage.getStageId();
                    spotKeyId = stage.getSpotKeyId();
                    break;
                }
            }
        }
        new DBUpdateGameRecordAsyntask(TreasureMixMap.this
                , new DBUpdateGameRecordAsyntask.DBUpdateGameRecordMethod() {
            @Override
            public void afterDBUpdateGameRecord(String ret_msg) {
            }
        }, StaticVarRestore.gamePlayO.getGameId(), activityId, spotKeyId, detectMarkerId, 1, record, recognition_type);
    }

    /**
     * Saves a step record for the current stage, which must be set to an existing key id.
     */
    private void saveGameStepRecord() {
        int currentStageId = StaticVarRestore.gamePlayO.getCurrentStage();
        StagePlayObject stageO = StaticVarRestore.gamePlayO.getStageByKeyId(currentStageId);
        new DBUpdateGameRecordAsyntask(TreasureMixMap.this
                , new DBUpdateGameRecordAsyntask.DBUpdateGameRecordMethod() {
            @Override
            public void afterDBUpdateGameRecord(String ret_msg) {
            }
        }, StaticVarRestore.gamePlayO.getGameId(), stageO.getStageId(), stageO.getSpotKeyId(), stageO.getMarkerId(), 0, -1, "");
    }

    /**
     * Draws the route between two markers of the current map. Marker costs are cleaned before any
     * search, a route stored for this pair is reused, and otherwise RouteCompute finds the
     * shortest path, which is stored for the next call. The route is drawn as a light blue dashed
     * line, 21 px on and 7 px off with rounded corners, through the markers' relative positions.
     */
    public void drawDirectionPath(int from, int to) {

        // Remove original direction path
        try {
            if (directionPath != null) tileView.removePath(directionPath);
        } catch (Exception e) {
            Log.d("TreasureMixMap", "No path for removal");
        }

        // Create a path for user to the destination
        List<MapMarkerObject> shortestPaths = new ArrayList<>();

        if (StaticVarRestore.gamePlayO.getMap() != null) {

            // Refresh the cost of each marker
            for (int i = 0; i < StaticVarRestore.gamePlayO.getMap().getMapMarkerList().size(); i++) {
                StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
            }

            // Get stored special routes if possible
            ArrayList<Integer> storedRoutes = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(from, to);
            if (storedRoutes.size() > 0) {

                // Use stored routes
                for (Integer storedRoute : storedRoutes) {
                    for (MapMarkerObject m : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                        if (m.getMarkerId() == storedRoute) {
                            shortestPaths.add(m);
                            break;
                        }
                    }
                }
            } else {

                // Calculate the shortest route
                RouteCompute.computeTargetPaths(StaticVarRestore.gamePlayO.getMap().getMarkerObject(from));
                shortestPaths = RouteCompute.getShortestPathTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(to));

                // Add new routes to stored collection
                ArrayList<Integer> newRoutes = new ArrayList<>();
                for (MapMarkerObject m : shortestPaths) {
                    newRoutes.add(m.getMarkerId());
                }
                StaticVarRestore.gamePlayO.getMap().addSpecialRoute(newRoutes);
            }

            // Convert to double arrays
            List<double[]> points = new ArrayList<>();
            for (MapMarkerObject m : shortestPaths) {
                points.add(new double[]{m.getMarkerLeft(), m.getMarkerTop()});
            }

            // Draw dashed lines to different markers
            if (points.size() > 0 && tileView != null) {
                Paint paint = tileView.getPathPaint();
                paint.setColor(getResources().getColor(R.color.light_blue2));
                PathEffect e = new CornerPathEffect(10);
                // Dash pattern 21 on, 7 off, starting 3 into the pattern; the corner effect rounds
                // bends with radius 10.
                PathEffect dash = new DashPathEffect(new float[]{21, 7}, 3);
                paint.setPathEffect(new ComposePathEffect(e, dash));
                directionPath = tileView.drawPath(points, paint);
            }
        }
    }

    /**
     * Same as drawDirectionPath, with the user's GPS point added in front so the line starts where
     * the user stands.
     */
    public void drawDirectionPathByPosition(int fromMarkerId, int toMarkerId, double fixLong, double fixLat) {

        // Remove original direction path
        try {
            if (directionPath != null) tileView.removePath(directionPath);
        } catch (Exception e) {
            Log.d("TreasureMixMap", "No path for removal");
        }

        // Create a path for user to the destination
        List<MapMarkerObject> shortestPaths = new ArrayList<>();
        if (StaticVarRestore.gamePlayO.getMap() != null) {

            // Refresh the cost of each marker
            for (int i = 0; i < StaticVarRestore.gamePlayO.getMap().getMapMarkerList().size(); i++) {
                StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
            }

            // Get stored special routes if possible
            ArrayList<Integer> storedRoutes = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(fromMarkerId, toMarkerId);
            if (storedRoutes.size() > 0) {

                // Use stored routes
                for (Integer storedRoute : storedRoutes) {
                    for (MapMarkerObject m : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                        if (m.getMarkerId() == storedRoute) {
                            shortestPaths.add(m);
                            break;
                        }
                    }
                }
            } else {

                // Calculate the shortest route
                RouteCompute.computeTargetPaths(StaticVarRestore.gamePlayO.getMap().getMarkerObject(fromMarkerId));
                shortestPaths = RouteCompute.getShortestPathTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(toMarkerId));

                // Add new routes to stored collection
                ArrayList<Integer> newRoutes = new ArrayList<>();
                for (MapMarkerObject m : shortestPaths) {
                    newRoutes.add(m.getMarkerId());
                }
                StaticVarRestore.gamePlayO.getMap().addSpecialRoute(newRoutes);
            }

            // Convert to double arrays and add user place in front
            List<double[]> points = new ArrayList<>();
            points.add(new double[]{fixLong, fixLat});
            for (MapMarkerObject m : shortestPaths) {
                points.add(new double[]{m.getMarkerLeft(), m.getMarkerTop()});
            }

            // Draw dashed lines to different markers
            if (points.size() > 0 && tileView != null) {
                Paint paint = tileView.getPathPaint();
                paint.setColor(getResources().getColor(R.color.light_blue2));
                PathEffect e = new CornerPathEffect(10);
                PathEffect dash = new DashPathEffect(new float[]{21, 7}, 3);
                paint.setPathEffect(new ComposePathEffect(e, dash));
                directionPath = tileView.drawPath(points, paint);
            }
        }
    }

    /**
     * Removes the route and forgets it; a failure is only logged.
     */
    private void removeDirectionPath() {
        try {
            if (directionPath != null) {
                tileView.removePath(directionPath);
                directionPath = null;
            }
        } catch (Exception e) {
            Log.d("TreasureMixMap", "No path for removal");
        }
    }

    /**
     * Sets a one-shot broadcast alarm for each future schedule event, 10 minutes before it starts,
     * or 15 s from now when less than 10 minutes remain. For an event at 10:05 with the time now
     * 10:00 the reminder would be 9:55, which has passed, so it fires at 10:00:15. Request codes
     * count up so each event keeps its own pending intent.
     */
    public void setupAlarmSchedule() {

        // Prevent null exception
        if (StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getScheduleList() == null)
            return;

        // Get current system alarm service
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Counter for PendingIntent Id
        int intentCounter = 0;

        // Assign these workshop to different alarms
        for (ScheduleObject so : StaticVarRestore.gamePlayO.getScheduleList()) {
            // Schedules without events are skipped.
            if (so.getEventList() == null) continue;
            for (final ScheduleEventObject seo : so.getEventList()) {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(seo.getStartTime());

                    // Skip events that have already started
                    if (date.getTime() < System.currentTimeMillis()) continue;

                    // Create intent for scheduled event
                    Intent alarmIntent = new Intent("ScheduleEvent");
                    Bundle bundle = new Bundle();
                    bundle.putString("schedule_name", so.getName());
                    bundle.putString("schedule_event_name", seo.getName());
                    bundle.putString("schedule_event_start_time", seo.getStartTime());
                    bundle.putString("schedule_event_place", seo.getPlace());
                    alarmIntent.putExtra("data", bundle);

                    // Debug the PendingIntent id
                    if (Constant.scheduleDebug)
                        Log.e("Channel", Integer.toString(intentCounter));

                    // Create new pending intent
                    PendingIntent mAlarmSender = PendingIntent.getBroadcast(this, intentCounter++, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

                    // Activate a notification 10 minutes before event, or shortly after now if that time has passed
                    long firstTime = date.getTime() - TimeUnit.MINUTES.toMillis(10);
                    if (firstTime <= System.currentTimeMillis())
                        firstTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);

                    // Enable exact alarm in KitKat and future
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // setExact keeps the alarm at the requested time, while set may be batched
                        // with other alarms from KitKat on.
                        am.setExact(AlarmManager.RTC_WAKEUP, firstTime, mAlarmSender);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, firstTime, mAlarmSender);
                    }
                    if (Constant.scheduleDebug)
                        Log.e(seo.getName(), new Date(firstTime).toString());
                } catch (ParseException e) {
                    Log.e("TreasureMixMap", "setAlarmException");
                }
            }
        }
    }

    /**
     * Sets a one-shot broadcast alarm for each ad with a start time that has not passed. Request
     * codes count up from 0 like the schedule alarms, but the different action keeps the pending
     * intents apart. A start time already reached, possible in debug mode, is staggered after now
     * by 15 s plus 10 s per ad, using the counter after its increment: the first such ad fires 25
     * s from now, the second 35 s.
     */
    public void setupAlarmAdvertisement() {

        // Prevent null exception
        if (StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getAdTimerList() == null)
            return;

        // Get current system alarm service
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Counter for PendingIntent Id
        int intentCounter = 0;

        // Assign these ads to different alarms
        for (final AdObject ao : StaticVarRestore.gamePlayO.getAdTimerList()) {
            if (ao.getStartTime() != null) {
                try {
                    String startTime = ao.getStartTime();

                    // Debug pop ad
                    if (Constant.timerAdDebug)
                        startTime = "2016-02-22 18:12:00";

                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);

                    // Only schedule ads that have not started yet, unless debugging
                    if (date.getTime() >= System.currentTimeMillis() || Constant.timerAdDebug) {

                        // Create intent for scheduled event
                        Intent alarmIntent = new Intent("TimerAdvertisement");
                        Bundle bundle = new Bundle();
                        bundle.putInt("ad_id", ao.getId());
                        bundle.putInt("guide_id", ao.getGuideId());
                        bundle.putString("ad_name", ao.getName());
                        bundle.putString("ad_description", ao.getDescription());
                        bundle.putString("ad_image", ao.getImageUri());
                        bundle.putString("ad_url", ao.getLink());
                        bundle.putString("start_time", startTime);
                        alarmIntent.putExtra("data", bundle);

                        // Debug the PendingIntent id
                        if (Constant.timerAdDebug)
                            Log.d("Channel", Integer.toString(intentCounter));

                        // Create new pending intent
                        PendingIntent mAlarmSender = PendingIntent.getBroadcast(this, intentCounter++,
                                alarmIntent, PendingIntent.FLAG_ONE_SHOT);

                        // Activate a notification at the set time, or staggered after now if time has passed
                        long firstTime = date.getTime();
                        if (firstTime <= System.currentTimeMillis())
                            firstTime = System.currentTimeMillis()
                                    + TimeUnit.SECONDS.toMillis(15 + intentCounter * 10);

                        // Enable exact alarm in KitKat and future
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, firstTime, mAlarmSender);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, firstTime, mAlarmSender);
                        }
                        if (Constant.timerAdDebug)
                            Log.d(ao.getName(), new Date(firstTime).toString());
                    }
                } catch (ParseException e) {
                    Log.e("TreasureMixMap", "setAlarmAdException");
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Handles GPSService results. Input is ignored until the tip is confirmed, while an alert or
     * overlay shows, or when no location provider is on; a fix of 0,0 only sets noGpsSignal.
     * Otherwise, once the beacon clock reaches 10, it builds the positioning step and runs it
     * after a possible map switch, first by marker, then by corners, else at once. A repeat of the
     * user's current marker does nothing.
     */
    public class GPSResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!locationConfirm) return;

            // Get current search view status
            boolean searchViewOn = (mSearchView != null && mSearchView.isSearchViewShowing());

            // Get current exhibitors view status
            boolean exhibitorsViewOn = (mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing());

            // Get current event view status
            boolean eventViewOn = (eventView != null && eventView.isEventViewShowing());

            // Only continue when no dialog or overlay view is shown and a location provider is enabled
            if (!alertOn && !adViewOn && !eventViewOn && !searchViewOn && !exhibitorsViewOn &&
                    (LocationUtils.checkGpsStatus(TreasureMixMap.this) || LocationUtils.checkNetworkStatus(TreasureMixMap.this))) {

                // Get map module extra data
                Bundle bundle = intent.getBundleExtra("data");

                // Get location data
                double fixLat = bundle.getDouble("Lat", 0.0);
                double fixLong = bundle.getDouble("Long", 0.0);
                bundle.getBoolean("provider_check");

                // Get the detected marker ID
                final int detectMarkerId = bundle.getInt("result", -1);

                if (fixLat == 0 && fixLong == 0) {
                    noGpsSignal = true;
                } else {
                    noGpsSignal = false;

                    // If the system is ready to start positioning
                    if (timeCounter >= 10) {

                        // Identify current detected spot's id by current marker id
                        final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);

                        // Compare with current marker
                        boolean currentMarker = false;
                        if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() == detectMarkerId)
                            currentMarker = true;
                        final boolean finalCurrentMarker = currentMarker;

                        // Places the user after any switch. A detected stage is opened, or offered
                        // as a background notice when a dialog is open; a marker without a stage
                        // only moves the user; with no marker the position comes from the corner
                        // coordinates.
                        ImmersiveActivity.PositioningAfterSwitch after = new ImmersiveActivity.PositioningAfterSwitch() {
                            @Override
                            public void onPositioning() {
                                boolean detectSpotAtCurrentMarker = false;

                                // Only do following steps if a valid marker is detected
                                if (detectMarkerId != -1) {
                                    detectSpotAtCurrentMarker = true;

                                    // Current date and time (for activity timestamp)
                                    Date d = new Date();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                    date = dateFormat.format(d);

                                    // Show alert when user arrives at a specific location
                                    if (mStage != null) {
                                        final int detectSpotIndex = mStage.getSpotKeyId();

                                        // The stage opened last is not opened again.
                                        if (lastStage != mStage.getSpotKeyId()) {
                                            if (talkDialog == null) initialPopViews();

                                            if (talkDialog != null) {

                                                // If the dialog is currently shown
                                                if (talkDialog.getDialogShowStatus()) {

                                                    // Post a background notice unless one was posted just before
                                                    if (bgNotice) {
                                                        talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {
                                                            @Override
                                                            public void systemDialogOnClick() {

                                                                // If there is a detectable marker nearby
                                                                if (detectMarkerId != -1) {

                                                                    // Acquire stage play object by detected marker id
                                                                    StagePlayObject psmStage = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);
                                                                    if (psmStage != null) {

                                                                        // Create activity when it has standard conditions
                                                                        try {
                                                                            if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                                                                checkActivityStatus(psmStage.getActivityId(), psmStage.getStampId());
                                                                            }
                                                                        } catch (Exception e) {
                                                                        }

                                                                        // Store current stage
                                                                        int spotIndex = psmStage.getSpotKeyId();
                                                                        StaticVarRestore.gamePlayO.setCurrentStage(spotIndex);
                                                                    }
                                                                }

                                                                // Record marker
                                                                saveMarkerRecord(detectMarkerId, -1, "gps");

                                                                // Update selected marker
                                                                updateSelectedMarker(false, detectMarkerId);

                                                                // Center map to user location after it's drawn
                                                                centerToUserLocation();

                                                                // Enter selected spot
                                                                callStageDialog(detectSpotIndex, 1,
                                                                        StaticVarRestore.gamePlayO.getStageByKeyId(detectSpotIndex).getStageFinish());

                                                                // Simulate as the spot is end
                                                                onActivityResult(1, Activity.RESULT_OK, null);

                                                                // Mark this spot as finished
                                                                StaticVarRestore.gamePlayO.getStageByKeyId(detectSpotIndex).setStageFinish(true);

                                                                // Mark corner map
                                                                setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
                                                            }
                                                        });
                                                        // Blocks further background notices for 3 s.
                                                        bgNotice = false;

                                                        // Prevent duplicated background notice
                                                        Timer timer = new Timer();
                                                        final TimerTask task = new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                bgNotice = true;
                                                            }
                                                        };
                                                        timer.schedule(task, 3000);
                                                    }
                                                } else if (!finalCurrentMarker) {

                                                    // Update current marker id
                                                    StaticVarRestore.gamePlayO.setCurrentUserMarkerId(detectMarkerId);

                                                    // If there is a detected marker nearby
                                                    if (detectMarkerId != -1) {

                                                        // Acquire stage play object by detected marker id
                                                        StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);
                                                        if (mStage != null) {

                                                            // Create activity when it has standard conditions
                                                            try {
                                                                if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                                                    checkActivityStatus(mStage.getActivityId(), mStage.getStampId());
                                                                }
                                                            } catch (Exception e) {
                                                            }

                                                            // Store current stage
                                                            StaticVarRestore.gamePlayO.setCurrentStage(detectSpotIndex);
                                                        }
                                                    }

                                                    // Detect repeated activity
                                                    boolean showConfirmDialog = false;
                                                    // A stage already finished opens again only when
                                                    // repeats are allowed.
                                                    if (detectSpotIndex != -1) {
                                                        if (!StaticVarRestore.gamePlayO.getStageByKeyId(detectSpotIndex).getStageFinish() ||
                                                                repeatDetectFinishedSpot) showConfirmDialog = true;
                                                    }

                                                    // Record marker
                                                    saveMarkerRecord(detectMarkerId, -1, "gps");

                                                    // Update selected marker
                                                    updateSelectedMarker(false, detectMarkerId);

                                                    // Center map to user location after it's drawn
                                                    centerToUserLocation();

                                                    // If current spot is not finished
                                                    if (showConfirmDialog && lastStage != detectSpotIndex && detectSpotIndex != -1) {

                                                        // Trigger notification
                                                        if (onPause) triggerBackgroundNotify();

                                                        // Enter selected spot
                                                        callStageDialog(detectSpotIndex, 1,
                                                                StaticVarRestore.gamePlayO.getStageByKeyId(detectSpotIndex).getStageFinish());

                                                        // Simulate as the spot is end
                                                        onActivityResult(1, Activity.RESULT_OK, null);

                                                        // Mark this spot as finished
                                                        StaticVarRestore.gamePlayO.getStageByKeyId(detectSpotIndex).setStageFinish(true);

                                                        // Mark corner map
                                                        setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A marker without a stage only updates and records the
                                        // position when it changed.
                                        detectSpotAtCurrentMarker = false;

                                        // Only update when the user moved to another marker
                                        if (!finalCurrentMarker) {

                                            // Update current marker id
                                            StaticVarRestore.gamePlayO.setCurrentUserMarkerId(detectMarkerId);

                                            // Record marker
                                            saveMarkerRecord(detectMarkerId, -1, "gps");
                                        }
                                    }
                                } else {
                                    detectSpotAtCurrentMarker = false;
                                }

                                // Clear the background notice when no stage is detected
                                if (!detectSpotAtCurrentMarker && bgNotice) {

                                    if (talkDialog == null) initialPopViews();
                                    if (talkDialog != null) {

                                        // If the dialog is currently shown
                                        if (talkDialog.getDialogShowStatus()) {
                                            talkDialog.setBackgroundNotice(null, null);
                                        }
                                    }
                                }

                                final CornerMapObject cmO = StaticVarRestore.gamePlayO.getMap().getCornerMapObject();

                                // Position user by detected marker, otherwise by GPS on the corner map
                                if (detectMarkerId != -1) {

                                    // Move user marker to the detected marker if it changed
                                    if (!finalCurrentMarker) setUserMarker(detectMarkerId);
                                } else if (cmO != null) {

                                    // Get map corner coordinates
                                    double topLeftLongPos = cmO.getTopLeftLong();
                                    double topLeftLatPos = cmO.getTopLeftLat();
                                    double topRightLongPos = cmO.getTopRightLong();
                                    double topRightLatPos = cmO.getTopRightLat();
                                    double bottomLeftLongPos = cmO.getBottomLeftLong();
                                    double bottomLeftLatPos = cmO.getBottomLeftLat();

                                    // Get user relative location on map
                                    double[] pos = CornerPositioningUtils.getMapPosition(fixLong, fixLat, topLeftLongPos,
                                            topLeftLatPos, topRightLongPos, topRightLatPos, bottomLeftLongPos, bottomLeftLatPos);
                                    double longPos = pos[0];
                                    double latPos = pos[1];

                                    // If the position is not on the map
                                    if (longPos < 0 || longPos > 1 || latPos < 0 || latPos > 1) return;

                                    // Store current user location on map
                                    StaticVarRestore.gamePlayO.setCurrentUserGpsPosition(fixLong, fixLat);

                                    // Update map index
                                    cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(StaticVarRestore.gamePlayO.getMap());

                                    // Show user location on map with GPS location
                                    setUserMarker(longPos, latPos);
                                }
                            }
                        };

                        // Use last detected marker object to detect if it can auto switch the map
                        if (!currentMarker || detectMarkerId == -1) {
                            if (!doAutoMapSwitchByMarker(detectMarkerId, currentMarker, after)) {
                                if (!doAutoMapSwitchByLocation(fixLong, fixLat, after)) {

                                    // No map switch, position on the current map
                                    after.onPositioning();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Map screen. The nested adapters build list rows and spot preview pages,
     * and their click handlers open a stage dialog.
     */

    class MapListAdapter extends BaseAdapter {
        /**
         * Rows of the map list popup: each row shows a map name, and item and id are the row
         * position, which the click handler uses as a map index. Row views are reused through a
         * holder that keeps the name view.
         */
        private Context mContext;
        private LayoutInflater layoutInflater;
        final ArrayList<MapObject> items;

        public MapListAdapter(Context c, ArrayList<MapObject> items) {
            mContext = c;
            layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MainListHolder holder;
            if (null == convertView) {
                holder = new MainListHolder();
                convertView = layoutInflater.inflate(R.layout.view_map_list_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (MainListHolder) convertView.getTag();
            }

            if (null != holder.name) {
                holder.name.setText(this.items.get(position).getMapName());
            }

            return convertView;
        }

        class MainListHolder {
            private TextView name;
        }
    }


    // Pager
    class PreviewPagerAdapter extends PagerAdapter {
        /**
         * Pages of the spot preview pager, one per stage in the list it is given. Each page shows
         * the stage name and first image, and both the page and its enter chip open the stage
         * preview; pages are removed from the container when destroyed.
         */
        Context context;

        ArrayList<StagePlayObject> list;

        public PreviewPagerAdapter(Context context, ArrayList<StagePlayObject> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity decides the match.
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) TreasureMixMap.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_preview_pager_spot_v2, null);

            container.addView(view);

            View previewFrame = view.findViewById(R.id.previewFrame);
            TextView stageName = (TextView) view.findViewById(R.id.stageName);
            TextView stageLocation = (TextView) view.findViewById(R.id.stageLocation);
            ImageView previewImage = (ImageView) view.findViewById(R.id.previewImg);

            ChipGroup chipGroup = (ChipGroup) view.findViewById(R.id.chipGroup);

            final StagePlayObject mStage = list.get(position);

            stageName.setText(mStage.getStageName());

            // The stage image file named "0" is the preview image.
            previewImage.setImageBitmap(GetRecyclableBitmap.img_catch(context, mStage.getStageImageUriByFileName("0")));

            previewFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callStageDialog(mStage.getSpotKeyId(), 0, false);
                }
            });

            float chipIconSize = BitmapUtils.convertDpToPixel(context, 20);
            int minWidth = (int)BitmapUtils.convertDpToPixel(context, 80);
            int height = (int)BitmapUtils.convertDpToPixel(context, 35);
            int iconPadding = (int)BitmapUtils.convertDpToPixel(context, 8);
            BitmapUtils.convertDpToPixel(context, 2);

            final Chip chip = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
            chip.setMinWidth(minWidth);
            chip.setHeight(height);
            chip.setEnsureMinTouchTargetSize(false);
            chip.setChipIconResource(R.drawable.icon_handclick_blue);
            chip.setIconStartPadding(iconPadding);
            chip.setChipIconSize(chipIconSize);
            chip.setChipStrokeColorResource(R.color.gray7);
            chip.setTextColor(
                    ContextCompat.getColor(TreasureMixMap.this, R.color.gray14)
            );

            chip.setText(R.string.enter);

            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callStageDialog(mStage.getSpotKeyId(), 0, false);
                }
            });

            chipGroup.addView(chip);

            return (null == view) ? container : view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
