package com.lorrelin.map;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdView;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.GPSService;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.InGuideAdView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.view.EnableViewPager;
import com.qozix.tileview.TileView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

Handler handler;
ArrayList<StagePlayObject> mapSpotList;
TileView tileView;

private void initialPreview() {
    initialSpotList();
    previewPager = findViewById(R.id.previewPager);
    previewPager.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_bg_previewshadow)));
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
            // While a map switch is in progress, paging is off and page changes are ignored. It is
            // turned back on 500 ms after the switch starts.
            if (!(previewPager).getPagingEnabled()) return;
            StagePlayObject spot = mapSpotList.get(position);
            if (spot == null) return;
            int mapIndex = getSpotMapId(spot);
            int spotKeyId = spot.getSpotKeyId();
            int markerId = spot.getMarkerId();
            StaticVarRestore.gamePlayO.setCurrentTargetSpot(spotKeyId);

            // The spot is on another map, so that map is loaded first. onSearch stops
            // initialTileAction from falling back to the first spot on the new map.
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
                    // The map already shown holds this spot, so only the path, the selected marker
                    // and the frame are updated.
                    frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerLeft(), StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerTop());
                }
            }
        }
    });
}

/**
 * Returns the position in the map array of the first map that holds the spot's marker. Returns -1
 * when there is no map array or no map holds it.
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
 * The pager is shown only for a key id of zero or more that matches a spot in mapSpotList.
 * Otherwise it is hidden but keeps its layout space.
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
    // The options menu exists only in stage debug builds. Returning false keeps it from being
    // shown.
    if (Constant.stageDebug) {
        buildMenu(menu);
        return true;
    } else {
        return false;
    }
}

/**
 * Item 0 closes the menu. Spot items are numbered from 1 in the order they are added, and the
 * number is both the item id and the label prefix.
 */
private void buildMenu(Menu menu) {
    menu.clear();

    if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getStageList() != null && StaticVarRestore.gamePlayO.getStageList().size() > 0) {
        int spotCount = 1;
        menu.add(0, 0, 0, getString(R.string.backward));
        for (StagePlayObject stageObj : StaticVarRestore.gamePlayO.getStageList()) {
            for (MapObject tempMap : StaticVarRestore.gamePlayO.getMapArray()) {
                if (tempMap.containsMarkerWithNoBeacon(stageObj.getMarkerId())) {
                    String detectType = "";
                    // Detect type 0 is labelled BCN and 1 GPS. Any other value leaves the label
                    // empty.
                    if (tempMap.getMarkerObject(stageObj.getMarkerId()).getMarkerDetectType() == 0) {
                        detectType = "BCN";
                    } else if (tempMap.getMarkerObject(stageObj.getMarkerId()).getMarkerDetectType() == 1) {
                        detectType = "GPS";
                    }
                    int keyId = stageObj.getSpotKeyId();
                    menu.add(0, spotCount, spotCount, spotCount + ". [" + detectType + "] " + stageObj.getStageName() + "(KID=" + keyId + ")");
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
            // The item id minus one is used as the index into the stage list.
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
            // Detection is simulated only when no ad, event, search or exhibitors overlay is
            // showing.
            if (marker != null && !adViewOn && !eventShowing && !searchShowing && !exhibitorsViewShowing) {
                if (marker.getMarkerDetectType() == 0) {
                    // A beacon marker goes through the normal beacon path with the marker's own
                    // UUID, major, minor and RSSI.
                    setBeaconDetectAction(marker.getIbeaconObj().getUUID(), marker.getIbeaconObj().getMajor(), marker.getIbeaconObj().getMinor(), marker.getIbeaconObj().getRssi(), -1);
                } else {
                    // Any other marker is sent as a local "stageFilter" broadcast carrying its id
                    // and coordinates.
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
 * Does nothing until both the game state and the spot list exist. Afterwards it places the user
 * marker, selects a target and frames the map on it.
 */
public void initialTileAction() {
    if (StaticVarRestore.gamePlayO == null) {
        return;
    } else if (mapSpotList == null) {
        return;
    }
    correctionAngle = StaticVarRestore.gamePlayO.getMap().getCorrectionAngle();

    // When disableInitialCenter is set, the target is selected but the user marker is not placed
    // and the view is not reframed. The flag is cleared, so this happens once.
    if (!disableInitialCenter) {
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

    // onSearch lasts for one pass of this method only.
    onSearch = false;
    checkDirectSpot();
}

/**
 * Handles a pending direct spot once. A key id of -1 means none, and it is reset before the lookup
 * so a later call will not repeat it.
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
                for (MapObject mapObject : StaticVarRestore.gamePlayO.getMapArray()) {
                    if (mapObject.containsMarker(spotMarkerId)) {
                        mapId = mapObject.getMapId();
                        break;
                    }
                    // mapIndex counts the maps before the first one that holds the marker.
                    mapIndex++;
                }

                if (StaticVarRestore.gamePlayO.getMap().getMapId() != mapId) {
                    StaticVarRestore.gamePlayO.setCurrentMapIndex(mapIndex);
                    executeMapSwitch();
                    // The marker and path are set 500 ms after the map switch, and only if the
                    // activity is not finishing.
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

                // The stage dialog opens 500 ms later on either branch, and only while the
                // activity is not finishing.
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

//Orientation sensor
float[] accelerometerValues;
float[] magneticFieldValues;
SensorManager sensorManager;
private Sensor aSensor, mSensor;

public void registerOrientationSensor() {
    sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
    aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
    sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
}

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
        // The values are copied because the framework may reuse the event's array.
        magneticFieldValues = lowPass(event.values.clone(), magneticFieldValues);
    }

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
    }

    calculateOrientation();
}

public void calculateOrientation() {
    float[] values = new float[3];
    float[] R = new float[9];
    SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
    SensorManager.getOrientation(R, values);
    // The azimuth is converted from radians to degrees, giving a range of -180 to 180.
    values[0] = (float) Math.toDegrees(values[0]);

    // An azimuth of exactly 0 is taken as no reading, and the last rotation is kept.
    if (values[0] != 0) {
        formerValues = values[0];
        // A negative correction angle is treated as 0.
        double correctionDegree = correctionAngle >= 0 ? correctionAngle : 0;
        if (userFrame != null) {
            userFrame.setRotation(formerValues + (float) correctionDegree);
        }
    }
}

/**
 * The first sample is returned as is. After that, each value moves a quarter of the way toward the
 * new sample, and output is changed in place. For example, output 10 and input 14 give 11.
 */
protected float[] lowPass(float[] input, float[] output) {
    if (output == null) return input;
    for (int i = 0; i < input.length; i++) {
        output[i] = output[i] + 0.25f * (input[i] - output[i]);
    }
    return output;
}

float formerValues;
double correctionAngle;
BroadcastReceiver scheduleAlarmReceiver;

GPSResultReceiver gpsResultReceiver;

BroadcastReceiver advertisementAlarmReceiver;
ConversationDialog talkDialog;
EventView eventView;
InGuideAdView adView;
FrameLayout basedFrame;
SearchView mSearchView;
ExhibitorsView mExhibitorsView;
AdView adBannerView;
EnableViewPager previewPager;


boolean gps, onPause, firstResume, adViewOn, notice, otherActivity, onDestroy, listenSignal = false, disableInitialCenter = false, onSearch = false;
double PERIOD;
int timeoutStatus;

Dialog backDialog;

@Override
protected void onResume() {
    super.onResume();
    onPause = false;
    registerOrientationSensor();
    // With background location permission, the ongoing notification (id 2) posted in onPause is
    // cleared.
    if (checkHasBackgroundLocationPermission()) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(2);
        }
    } else {
        if (gps) {
            // Start GPS service to detect stage.
            GPSService.service_type = 4;
            Intent intent = new Intent(this,
                    GPSService.class);
            intent.putExtra("service_source", 1);
            // From Android 8.0 a service started this way must be started as a foreground service.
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
        intent.putExtra("service_source", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // The location status check is skipped on the first resume only.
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
    // With background permission, detection carries on behind an ongoing notification, unless the
    // user moved to another activity in the app. Without permission, the GPS service is stopped.
    if (checkHasBackgroundLocationPermission()) {
        if (!otherActivity) {
            pushBeaconOngoingNotification(TreasureMixMap.class, "Guide");
        }
    } else {
        if (gps)
            stopService(new Intent(this, GPSService.class));
    }

    GetRecyclableBitmap.cleanAllImage();

    // The upload thread is created once and shared through StaticVarRestore. It is started on
    // every pause with the temporary user id.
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
    // Notification id 2 is cancelled here whatever state onPause left it in.
    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(2);

    if (talkDialog != null) {
        talkDialog.checkAndStopVoicePlaying();
    }

    if (backDialog != null && backDialog.isShowing()) {
        backDialog.dismiss();
    }

    // Any exception from unregistering is ignored, so onDestroy always reaches the remaining
    // cleanup.
    try {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scheduleAlarmReceiver);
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(advertisementAlarmReceiver);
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
        // The conversation dialog is a child view of basedFrame and is detached before the
        // reference is dropped.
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

    super.onDestroy();
}

/**
 * The first run is after 1 s, then every PERIOD seconds; a PERIOD of 0.5 gives 500 ms. The product
 * is cast to int, so PERIOD must be at least 0.001, or the period becomes 0 and
 * scheduleAtFixedRate throws.
 */
private void startSignalListenTimer() {
    timeoutStatus = 0;
    new Timer().scheduleAtFixedRate(new TimerTask() {
        public void run() {
            // While beacon detection is on and no alert is showing, listenSignal is cleared on
            // every tick.
            if (beacon && !alertOn) {
                listenSignal = false;
            }

            // The task cancels itself only once the activity is finishing.
            if (isFinishing()) {
                cancel();
            }
        }
    }, 1 * 1000, (int) (PERIOD * 1000));
}

}
