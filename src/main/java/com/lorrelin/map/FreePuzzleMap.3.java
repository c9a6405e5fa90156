package com.lorrelin.map;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.ads.AdView;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.blescan.BeaconData;
import com.lorrelin.gps.GPSService;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.InGuideAdView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.TutorialImageView;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.qozix.tileview.TileView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 免費拼圖規則的導覽主程式
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    GPSResultReceiver gpsResultReceiver;

    BroadcastReceiver puzzleResultReceiver;

    BroadcastReceiver scheduleAlarmReceiver;

    BroadcastReceiver advertisementAlarmReceiver;

    TileView tileView;

    SensorManager sensorManager;

    private Sensor aSensor;

    private Sensor mSensor;

    InGuideAdView adView;

    ArrayList<StagePlayObject> mapSpotList;

    EventView eventView;

    boolean onSearch;

    GameSpotDialog gameSpotDialog;

    FrameLayout basedFrame;

    PuzzleSearchView mSearchView;

    TutorialImageView tutorialView;

    ExhibitorsView mExhibitorsView;

    boolean disableInitialCenter;

    AdView adBannerView;

    boolean onDestroy;

    BroadcastReceiver bpCountReceiver;

    ArrayList<BeaconData> signalList;

    boolean listenSignal;

    int timeoutStatus;

    boolean startBeaconSort;

    double PERIOD; // 進行排序運算的時間間隔(單位秒)

    ArrayList<BeaconData> nextRound;

    BroadcastReceiver endARReceiver;

    Dialog backDialog;

    boolean otherActivity;

    boolean onPause;

    boolean adViewOn;

    boolean firstResume;

    double correctionAngle;

    float[] magneticFieldValues;

    float[] accelerometerValues;

    float formerValues;

    boolean gps;

    boolean directTrigger;

    boolean notice;

    // 除錯用選單：列出所有可觸發的關卡
    private void buildMenu(Menu menu) {
        // Item 0 is the back entry. The others are numbered from 1, one for each stage marker
        // found without a beacon on any map. Detect type 0 shows as BCN, 1 as GPS, and any other
        // value shows blank.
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
                        menu.add(0, index, index, index + ". [" + detectType + "] " + stage.getStageName() + "(KID=" + spotKeyId + ")");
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
                mNotificationManager.cancel(2);
            }
        }else{
            if (gps) {
                GPSService.service_type = 4;
                Intent intent = new Intent(FreePuzzleMap.this,
                        GPSService.class);
                intent.putExtra("service_source", 3);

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
                pushBeaconOngoingNotification(FreePuzzleMap.class,"Puzzle");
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
        mNotificationManager.cancel(2);

        // Voice playback is stopped before the dialog is torn down and removed from the frame.
        if (gameSpotDialog != null) gameSpotDialog.checkAndStopVoicePlaying();

        if (backDialog != null && backDialog.isShowing()) backDialog.dismiss();

        // Unregistering a receiver that was never registered can throw, so the failure is ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scheduleAlarmReceiver);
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
            LocalBroadcastManager.getInstance(this).unregisterReceiver(advertisementAlarmReceiver);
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
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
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

        Intent resultIntent = new Intent(this, FreePuzzleMap.class);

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
        // Auto cancel removes the notification when it is tapped. Id 2 is the same one cancelled
        // in onResume and onDestroy.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        mNotificationManager.notify(2, notification);
    }
}
