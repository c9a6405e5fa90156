package com.lorrelin.map;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.lorrelin.R;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.ScheduleEventObject;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.parent.BeaconActivity;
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

/**
 * Map screen that places the user marker, draws a dashed direction path from the user to the
 * current target stage, and schedules alarm broadcasts for schedule events and timed ads. Shared
 * game state is read from StaticVarRestore.gamePlayO.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    TileView tileView;
    DrawablePath directionPath = null;

    int mapIndex;
    boolean mapSwitchStart;

    String date;

    Handler handler = new Handler();
    Timer userTimer;
    View onUserLocationClick;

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
}
