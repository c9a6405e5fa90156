package com.lorrelin.map;
import android.Manifest;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBSaveSpotPreviewRecordAsynctask;
import com.lorrelin.asynctask.DBUpdateGameRecordAsyntask;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;
import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.DrawablePath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {
    static int lastStage = -1;
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    ConversationDialog talkDialog;
    ExhibitorsView mExhibitorsView;
    SearchView mSearchView;
    PopupWindow mMenuPopupWindow;
    boolean mapSwitchStart, mapSwitch, switchMap, centerClick, onDestroy;
    int mapIndex, currentMapIndex;
    Handler handler;
    int detectStage;
    TileView tileView;
    RelativeLayout tileViewRelative;
    DrawablePath directionPath;
    double leftPercent;
    double topPercent;
    float timeCounter;
    TextView title;
    Timer userTimer;
    Vibrator vib;
    public static boolean isStageFinish;
    /**
     * Leaves the title unchanged when no game or map is loaded.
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

    private void executeMapSwitch(final ImmersiveActivity.PositioningAfterSwitch onPositioning) {
        if (!onDestroy) {
            switchMap = true;
            try {
                // The marker or path may not be on the view. A failed removal is only logged so
                // the switch still goes ahead.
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
            // Stays true while the old TileView is torn down, so executeCallStageDialog skips
            // dialogs that arrive in between. It is cleared before the views are rebuilt.
            onDestroy = true;
            // Beacon mode restarts the counter at 5, otherwise at 11.
            if (beacon)
                timeCounter = 5f;
            else
                timeCounter = 11f;
            tileViewRelative.removeView(tileView);
            tileView.clear();
            tileView = null;
            // mapIndex must match the game's current map index before the views are rebuilt.
            // Otherwise setUserMarker and setUpMapPath ignore every call on the new map.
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
            // The locate button appears when either a marker fix or a positive GPS pair exists. A
            // zero or negative coordinate counts as no GPS.
            if (userMarkerId != -1 || (userGPS != null && userGPS[0] > 0 && userGPS[1] > 0))
                onUserLocationClick.setVisibility(View.VISIBLE);
            if (centerClick) {
                centerClick = false;
                // A GPS position wins over a marker fix when recentering after the switch.
                if (userGPS != null && userGPS[0] > 0 && userGPS[1] > 0)
                    centerToUserLocationByPosition();
                else if (userMarkerId != -1) {
                    centerToUserLocation();
                }
            }
            // Runs after 500 ms so the caller's positioning acts on the rebuilt map. A null
            // callback or a finishing activity makes it do nothing.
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

    ArrayList<StagePlayObject> mapSpotList;

    private void initialSpotList() {
        // A shallow copy, so adding or removing stages in the game list later does not change this
        // list.
        mapSpotList = new ArrayList<>(StaticVarRestore.gamePlayO.getStageList());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent callData) {
        Log.e("RES", Integer.toString(requestCode));
        switch (requestCode) {
            case 1:
                if (isStageFinish) {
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
                        // Read before the stage is marked finished below, so the dialog shows
                        // whether the spot was already done before this scan.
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
                            int i = 0;
                            // find the map holding the marker and its index
                            for (MapObject mapObject : StaticVarRestore.gamePlayO.getMapArray()) {
                                if (mapObject.containsMarker(newMarkerId)) {
                                    targetMapId = mapObject.getMapId();
                                    break;
                                }
                                i++;
                            }
                            // A switch runs only when the marker lives on a map other than the one
                            // on screen. The game's current stage is already set, so the rebuilt
                            // map reads the new state.
                            if (StaticVarRestore.gamePlayO.getMap().getMapId() != targetMapId) {
                                StaticVarRestore.gamePlayO.setCurrentMapIndex(i);
                                executeMapSwitch();
                            }
                            final int markerId = newMarkerId;
                            isStageFinish = true;
                            Intent intent = new Intent();
                            intent.putExtra("type", "QR");
                            // Re-enters this method with request code 1 while isStageFinish is
                            // true, so the scanned stage is marked finished and its step record
                            // saved right away. That inner call also runs super.onActivityResult,
                            // so super sees both code 1 and code 101.
                            onActivityResult(1, RESULT_OK, intent);
                            // The dialog, path, framing and marker record wait one second and are
                            // skipped if the activity is finishing.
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
        // Apart from super, this does nothing while another map is shown or a switch has started.
        // An unknown marker or -1 is also ignored.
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
                    // With a stored real location, the marker is added there and then slid to the
                    // marker's spot. The -0.5f anchors center the view on the point.
                    if (currentRealLocation != null && currentRealLocation[0] != -1 && currentRealLocation[1] != -1) {
                        tileView.addMarker(userMarkerFrame, currentRealLocation[0], currentRealLocation[1], -0.5f, -0.5f);
                        tileView.moveMarkerSmooth(userMarkerFrame, currentRealLocation[0], currentRealLocation[1], leftPercent, topPercent, -0.5f, -0.5f, handler);
                    } else
                        tileView.addMarker(userMarkerFrame, leftPercent, topPercent, -0.5f, -0.5f);
                    // Only one timer is ever created. It fires after 500 ms and then every 3000
                    // ms, matching the 3000 ms scale animation. The work is posted to the handler
                    // because TimerTask runs off the UI thread, and the task cancels itself once
                    // the activity is finishing.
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
                if (StaticVarRestore.gamePlayO.getCurrentTargetSpot() != -1)
                    setUpMapPath(StaticVarRestore.gamePlayO.getCurrentTargetSpot());
                // The stored user location becomes the marker's map position, not the GPS reading.
                StaticVarRestore.gamePlayO.setUserLocation(leftPercent, topPercent);
            }
    }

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
            // The nearest-marker path is drawn only for a position inside the 0–1 map range and
            // only while a target spot is set.
            if (longitude >= 0 && longitude <= 1 && latitude >= 0 && latitude <= 1 && StaticVarRestore.gamePlayO.getCurrentTargetSpot() != -1)
                setUpMapPathByNears(StaticVarRestore.gamePlayO.getCurrentTargetSpot(), longitude, latitude);
        }
    }

    public void setUpMapPath(int spot_key_id) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart)
            if (spot_key_id != -1) {
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(spot_key_id);
                int currentMarker = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();
                int targetMarker = StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).getMarkerId();
                drawDirectionPath(currentMarker, targetMarker);
            } else {
                // Clearing stores 0 as the target spot, not -1, and removes the drawn path.
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(0);
                removeDirectionPath();
            }
    }

    public void setUpMapPathByNears(int spot_key_id, double userLongitude, double userLatitude) {
        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart)
            if (spot_key_id != -1) {
                StaticVarRestore.gamePlayO.setCurrentTargetSpot(spot_key_id);
                // For a negative position the target is still stored, but no path is drawn.
                if (userLongitude < 0 || userLatitude < 0)
                    return;
                // path starts at the marker nearest to the user's position
                int nearMarkerId = -1;
                double nearDistance = -1;
                for (MapMarkerObject mapMarkerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                    double x = mapMarkerObject.getMarkerLeft() - userLongitude;
                    double y = mapMarkerObject.getMarkerTop() - userLatitude;
                    double distance = Math.sqrt(x * x + y * y);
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

    View onUserLocationClick;

    private void executeCallStageDialog(final int spot_key_id, final int action_id, final boolean finish) {
        // Runs on the UI thread because callers may post from other threads. The dialog is built
        // lazily, and a missing dialog or unknown stage ends the call.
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
                    // Action 0 shows a spot preview: closing keeps the dialog flag true, and a
                    // preview record is saved.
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
                                        detectStage = spot_key_id;
                                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                openARCamera(mStage);
                                            }
                                        };
                                        if (permissionListenerHashMap == null)
                                            permissionListenerHashMap = new HashMap<>();
                                        // The listener is kept under request code 1, the same code
                                        // passed to requestPermission, so the permission result
                                        // can find it.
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
                    // Action 1 is an arrival. It vibrates for one second, plays the trigger sound
                    // and records the spot in the static lastStage, which outlives this activity
                    // instance. Closing the dialog clears its flag.
                    case 1:
                        if (!onDestroy) {
                            showUIFrame();
                            if (vib == null)
                                initialVibrate();
                            if (vib != null)
                                vib.vibrate(1000);
                            SoundPlayer.playSound(R.raw.notification_gps_trigger);
                            StaticVarRestore.gamePlayO.setCurrentStage(spot_key_id);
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
                // Search, exhibitor and menu popups are hidden after any action so they do not
                // cover the dialog.
                if (mSearchView != null)
                    hideSearchView();
                if (mExhibitorsView != null)
                    hideExhibitorsView();
                if (mMenuPopupWindow != null)
                    mMenuPopupWindow.dismiss();
            }
        });
    }

    private void saveMarkerRecord(int detectMarkerId, int record, String recognition_type) {
        int activityId = -1;
        int spotKeyId = -1;
        // activityId and spotKeyId stay -1 when no stage uses the marker. The first matching stage
        // wins.
        if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getStageList() != null) {
            for (StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()) {
                if (stage.getMarkerId() == detectMarkerId) {
                    activityId = stage.getStageId();
                    spotKeyId = stage.getSpotKeyId();
                    break;
                }
            }
        }
        // The 1 marks a marker detection. saveGameStepRecord sends 0 for a stage step.
        new DBUpdateGameRecordAsyntask(TreasureMixMap.this
                , new DBUpdateGameRecordAsyntask.DBUpdateGameRecordMethod() {
            @Override
            public void afterDBUpdateGameRecord(String ret_msg) {
            }
        }, StaticVarRestore.gamePlayO.getGameId(), activityId, spotKeyId, detectMarkerId, 1, record, recognition_type);
    }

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
}
