package com.lorrelin.map;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.PuzzleDialog;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.qozix.tileview.TileView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {
	ArrayList<ImageView> markerList;
	HashMap<ImageView, Integer> markerMap;
    /**
     * Static, so the value is shared by every instance of this activity and stays set after this
     * one finishes.
     */
    public static boolean isStageFinish = false;
    Handler handler;

    TileView tileView;

    Dialog locationHintDialog;
    GameSpotDialog gameSpotDialog;
    PreviewPagerAdapter previewPagerAdapter;
    Toolbar mToolbar;

    /**
     * Puzzle-mode switch read by the hint click handlers, which use it to gate detection and
     * answer flagging.
     */
    boolean puzzle = false;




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

        for (StagePlayObject newStage: StaticVarRestore.gamePlayO.getStageList()) {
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

}
