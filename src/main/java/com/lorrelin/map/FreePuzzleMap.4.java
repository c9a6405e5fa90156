package com.lorrelin.map;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBUpdateStageVisitCountAsynctask;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorObject;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.InGuideAdView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.web.TeamWaitingView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This is the map screen for a free puzzle game, and it switches between the game's maps by
 * beacon, marker or GPS location. The game state is read from StaticVarRestore.gamePlayO, and a
 * switch is only started while mapSwitchStart is false.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    // UI Components
    FrameLayout basedFrame;
    ExhibitorsView mExhibitorsView;
    InGuideAdView adView;
    EventView eventView;
    TextView clueCountText;
    Dialog puzzleStartDialog, puzzleUploadDialog;
    GameSpotDialog gameSpotDialog;

    // State Variables
    boolean adViewOn, mapSwitch, mapSwitchStart,
            puzzle, notice, disableInitialCenter;
    /**
     * cornerMapCurrentId is a position in the map array, and -1 is treated as none recorded.
     * newCornerIndex and newCornerCounter track a candidate map across GPS readings.
     */
    int clueCount, cornerMapCurrentId, newCornerIndex, newCornerCounter;

    // Handler used to post delayed UI work
    Handler handler;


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
     * Interface used for triggering a callback
     * after the {@link EventView} has been created.
     * Only called inside {@link #initialEvent(boolean, EventListener)}
     * if needed.
     */
    interface EventListener {
        void onEventFinished();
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

    /**
     * Callback with the result of
     * {@link #uploadPuzzleRecord(boolean, AfterRecordUpload)}.
     * Used inside {@link #handlePuzzleFinish(boolean)}.
     */
    interface AfterRecordUpload {
        void onUpload(boolean done);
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
}
