package com.lorrelin.map;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.commit451.nativestackblur.NativeStackBlur;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBUpdateGameRecordAsyntask;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.DrawablePath;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    public static boolean isStageFinish;
    double topPercent, leftPercent;
    int mapIndex, currentMapIndex;
    ArrayList<StagePlayObject> mapSpotList;
    DrawablePath directionPath;
    boolean mapSwitch, mapSwitchStart, switchMap, onDestroy, puzzle, centerClick;
    View onUserLocationClick;
    FrameLayout basedFrame;
    GameSpotDialog gameSpotDialog;
    ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    PreviewPagerAdapter previewPagerAdapter;
    TileView tileView;
    RelativeLayout tileViewRelative;
    float timeCounter;
    TextView title;
    Timer userTimer;
    Handler handler;

    View bottomDiv, storyBtnBar, storyBoard, storyClose;
    ScrollView storyScroll;
    ImageView storyImage, storyImageCover, storyImageBlur;
    View storyImageFrame;
    TextView storyTitle, storyContent;
    Button storyBtn;
    StoryBoardListener storyBoardListener;

    private interface StoryBoardListener {
        void onShow();

        void onHide();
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
        if (storyBoard == null) {
            this.storyBoardListener = storyBoardListener;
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
                    ((StagePlayObject) StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage())).setStageFinish(true);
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

}
