package com.lorrelin.map;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.ScheduleEventObject;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.DrawablePath;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

    /**
     * GPS results are not used for positioning until this reaches 10.
     */
    float timeCounter;
    /**
     * Timestamp of the last valid marker detection, formatted as 14 digits, yyyyMMddHHmmss, in
     * local time.
     */
    String date;

    // Beacon
    static int lastStage = -1;
    /**
     * bgNotice must be true for a background notice to be posted. It is set false on posting and
     * back to true 3 s later.
     */
    boolean noGpsSignal, repeatDetectFinishedSpot, bgNotice;
    boolean locationConfirm;

    // Map and UI interface
    TileView tileView;
    /**
     * Index of the current map in the game's map array, updated on GPS positioning.
     */
    int cornerMapCurrentId;
    ExhibitorsView mExhibitorsView;
    SearchView mSearchView;
    EventView eventView;
    DrawablePath directionPath;

    // Dialog
    ConversationDialog talkDialog;

    // Activity status
    boolean adViewOn;
    /**
     * While true, a stage arrival also triggers a background notification.
     */
    boolean onPause;

    /**
     * Replaces the current direction line with a dashed route between two markers. It uses a
     * stored special route when one exists and otherwise computes and stores the shortest route.
     * Nothing is drawn when the game map is null.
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
                // clean() runs on every marker before any lookup or computation, so route cost
                // from the previous search never carries into this one.
                StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
            }

            // Get stored special routes if possible
            ArrayList<Integer> storedRoutes = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(from, to);
            // getSpecialRoute must return an empty list, not null, when no route is stored for
            // this pair.
            if (storedRoutes.size() > 0) {

                // Use stored routes
                for (Integer storedRoute : storedRoutes) {
                    for (MapMarkerObject m : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                        // Stored ids are resolved in route order, and each id takes the first
                        // marker with that id. An id with no marker on the current map is dropped,
                        // so the line just joins its neighbours.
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
                // The computed route is cached by its marker ids, so the next call for the same
                // endpoints skips RouteCompute.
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
                PathEffect dash = new DashPathEffect(new float[]{21, 7}, 3);
                // ComposePathEffect applies the inner effect first. Dashes of 21 on and 7 off, a
                // 28-unit cycle shifted by 3, are cut first, and then their corners are rounded
                // with radius 10.
                paint.setPathEffect(new ComposePathEffect(e, dash));
                directionPath = tileView.drawPath(points, paint);
            }
        }
    }

    /**
     * Same as drawDirectionPath, but the line begins at the given longitude and latitude before
     * joining the marker route.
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
            // The user fix is put first so the line starts at the user before following the
            // markers. It is ordered longitude then latitude to match the left and top of the
            // markers. Because of it, points is never empty in this method.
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
     * Clearing the field keeps a later draw from removing the same path twice. A failed removal is
     * only logged.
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
     * Sets one alarm per schedule event that has not started yet. Each alarm broadcasts action
     * "ScheduleEvent" with a Bundle under "data" holding the schedule name and the event name,
     * start time and place.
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
            if (so.getEventList() == null) continue;
            for (final ScheduleEventObject seo : so.getEventList()) {
                try {
                    // The start time must match yyyy-MM-dd HH:mm:ss in the device's default time
                    // zone. A ParseException skips only this event.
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
                    // The alarm fires 10 minutes before the start. If that moment has passed but
                    // the event has not begun, it fires 15 s from now instead. For example, with
                    // now at 12:00 and a start at 12:05, the alarm fires at 12:00:15.
                    if (firstTime <= System.currentTimeMillis())
                        firstTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);

                    // Enable exact alarm in KitKat and future
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // From KitKat on, set() may be batched and delayed by the system, so
                        // setExact is needed to hit the computed time. RTC_WAKEUP uses wall-clock
                        // time and wakes the device.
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
     * Sets one "TimerAdvertisement" alarm per ad with a start time. Ads without one are skipped.
     * With timerAdDebug on, the start time is replaced and past ads are scheduled too.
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

                    // A ParseException skips only this ad and does not use up a request code.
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
                        // intentCounter was already incremented when the PendingIntent was made,
                        // so overdue ads fire 25 s, 35 s, 45 s and so on after now. The stagger
                        // keeps them from popping at the same moment, and skipped ads take no
                        // slot.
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

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Turns each GPS result broadcast into map positioning and stage arrival. It only acts when no
     * dialog, ad or overlay view is showing and GPS or network location is on.
     */
    public class GPSResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // GPS results are ignored until the location has been confirmed.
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

                // A (0, 0) fix counts as no signal, so a real fix at exactly that coordinate can
                // never position the user.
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
                        // When both the stored marker and the detected marker are -1, this counts
                        // as the current marker too.
                        if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() == detectMarkerId)
                            currentMarker = true;
                        final boolean finalCurrentMarker = currentMarker;

                        // Positioning is wrapped in a callback so it can run after an automatic
                        // map switch has replaced the current map. It is called directly only when
                        // no switch happens.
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

                                        // lastStage is static, so its value survives activity
                                        // recreation within the process. A stage equal to
                                        // lastStage never opens the arrival dialog again.
                                        if (lastStage != mStage.getSpotKeyId()) {
                                            // The dialog is created lazily. If it is still null
                                            // afterwards, the arrival is dropped for this result.
                                            if (talkDialog == null) initialPopViews();

                                            if (talkDialog != null) {

                                                // If the dialog is currently shown
                                                if (talkDialog.getDialogShowStatus()) {

                                                    // Post a background notice unless one was posted just before
                                                    if (bgNotice) {
                                                        // The dialog is already showing, so arrival is
                                                        // offered as a background notice. Its click repeats
                                                        // the foreground arrival steps and looks the stage
                                                        // up again at click time.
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
                                                        bgNotice = false;

                                                        // Prevent duplicated background notice
                                                        Timer timer = new Timer();
                                                        final TimerTask task = new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                bgNotice = true;
                                                            }
                                                        };
                                                        // bgNotice goes back to true 3000 ms later on the
                                                        // Timer thread. At most one background notice is
                                                        // posted per 3 s while the dialog stays open.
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
                                                    if (detectSpotIndex != -1) {
                                                        // getStageByKeyId must return a stage for any key
                                                        // taken from a detected stage. A finished spot is
                                                        // shown again only when repeatDetectFinishedSpot is
                                                        // set.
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
                                        // The marker has no stage, so only the user's marker
                                        // record moves.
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
                                            // Passing null removes the pending background notice
                                            // once the user has left every stage.
                                            talkDialog.setBackgroundNotice(null, null);
                                        }
                                    }
                                }

                                // The game map must be non-null here, because getCornerMapObject
                                // is called on it without a check.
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
                            // Marker-based switching is tried before location-based switching.
                            // When either one reports a switch, after.onPositioning is not called
                            // from here. Nothing runs at all while the user stays on the same
                            // valid marker.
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
}
