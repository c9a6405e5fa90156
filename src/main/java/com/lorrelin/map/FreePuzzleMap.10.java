package com.lorrelin.map;
import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBSaveSpotPreviewRecordAsynctask;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Map screen that shows stage markers, opens stage dialogs by tap or by location, and tracks
 * backpack counts.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    /**
     * Callback run when the event view, built on demand by initialEvent, is ready to use.
     */
    interface EventListener {
        void onEventFinished();
    }

    /**
     * Hooks around the storyboard shown before a stage opens.
     */
    private interface StoryBoardListener {
        void onShow();
        void onHide();
    }

    /**
     * Static, so it outlives this activity instance. It is set only when a location trigger (type
     * 1) opens a stage, and -1 means no stage has been triggered yet.
     */
    static int 				lastStage = -1;
    TextView                bpCountText;
    PopupWindow             mMenuPopupWindow;
    int                     detectStage;
    EventListener           eventListener;
    EventView               eventView;
    GameSpotDialog		    gameSpotDialog;
    Dialog					locationHintDialog;
    Toolbar                 mToolbar;
    Vibrator 				vib;
    boolean 				puzzle;
    boolean                 adViewOn;
    boolean                 onDestroy;

    int						clueCount;
    int                     selectedMarkerId;
    int						backpackNewCount;
    int                     solutionNewCount;
    int                     eventNewCount;
    ArrayList<ImageView>    markerList;
    HashMap<ImageView, Integer> markerMap;
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    PreviewPagerAdapter     previewPagerAdapter;

    PuzzleSearchView mSearchView;
    ExhibitorsView   mExhibitorsView;

    /**
     * Redraws every stage marker: the clicked one at 44x66 dp as chosen, all others at 32x48 dp as
     * normal. selectedMarkerId is reset to -1 and set again only if the clicked marker belongs to
     * a stage. A marker that exists but has no stage changes nothing and leaves the selection at
     * -1.
     */
    private void updateSelectedMarker(boolean showHint, int markerId) {
        int stageId = -1;
        selectedMarkerId = -1;
        ImageView clickedMarker = null;

        // Get the marker currently being clicked
        for (Map.Entry<ImageView, Integer> entry : markerMap.entrySet()) {
            if (entry.getValue() == markerId) {
                clickedMarker = entry.getKey();
                break;
            }
        }

        if (clickedMarker != null) {
            stageId = getMarkerStageId(markerId);
        }

        if (stageId >= 0) {
            // The marker clicked has stage meaning it is not an ordinary location marker

            StagePlayObject gmstg = StaticVarRestore.gamePlayO.getStageList().get(stageId);
            updateHint(gmstg);
            boolean StageFinish = gmstg.getStageFinish();
            boolean IsShowing = gmstg.getIsShowing();
            boolean TmAnswerStatus = gmstg.getTmAnswerStatus();
            int id = gmstg.getSpotKeyId();
            for (ImageView i : markerList) {
                if (i.equals(clickedMarker)) {
                    // Only stages marked as showing have their image swapped; hidden stages keep
                    // whatever bitmap they had.
                    if (IsShowing) {
                        if (StageFinish) {
                            // A finished stage whose answer status is false has had its answer
                            // sent (sendAnswer clears it), so it gets the cleared image. Otherwise
                            // it gets the plain stage image.
                            if (!TmAnswerStatus) {
                                i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 44f), (int)BitmapUtils.convertDpToPixel(this, 66f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stagecleared_chosen)));
                            } else {
                                i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 44f), (int)BitmapUtils.convertDpToPixel(this, 66f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stage_chosen)));
                            }
                        } else {
                            i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 44f), (int)BitmapUtils.convertDpToPixel(this, 66f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stageunknown_chosen)));
                        }
                    }
                    selectedMarkerId = markerId;
                } else {
                    // Every ImageView in markerList must have an entry in markerMap. A missing key
                    // makes get return null, and unboxing that null to int throws.
                    int stageIndex = getMarkerStageId(markerMap.get(i));
                    if (stageIndex != -1) {
                        boolean StageFinish_ = StaticVarRestore.gamePlayO.getStageList().get(stageIndex).getStageFinish();
                        boolean IsShowing_ = StaticVarRestore.gamePlayO.getStageList().get(stageIndex).getIsShowing();
                        boolean TmAnswerStatus_ = StaticVarRestore.gamePlayO.getStageList().get(stageIndex).getTmAnswerStatus();
                        if (IsShowing_) {
                            if (StageFinish_) {
                                if (!TmAnswerStatus_) {
                                    i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stagecleared_normal)));
                                } else {
                                    i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stage_normal)));
                                }
                            } else {
                                i.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stageunknown_normal)));
                            }
                        }
                    }
                }
            }

            showPreview(id);
        } else if (clickedMarker == null) {
            // No marker matches the id, so we reset all the markers
            for (ImageView val : markerList) {
                int id = getMarkerStageId(markerMap.get(val));
                if (id != -1) {
                    boolean StageFinish = StaticVarRestore.gamePlayO.getStageList().get(id).getStageFinish();
                    boolean IsShowing = StaticVarRestore.gamePlayO.getStageList().get(id).getIsShowing();
                    boolean TmAnswerStatus = StaticVarRestore.gamePlayO.getStageList().get(id).getTmAnswerStatus();
                    if (IsShowing) {
                        if (StageFinish) {
                            if (!TmAnswerStatus) {
                                val.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stagecleared_normal)));
                            } else {
                                val.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stage_normal)));
                            }
                        } else {
                            val.setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(this, 32f), (int)BitmapUtils.convertDpToPixel(this, 48f), GetRecyclableBitmap.img_catch(this, R.drawable.marker_stageunknown_normal)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stage id of the first stage whose marker id matches, or -1 when none does, as
     * for plain location markers.
     */
    private int getMarkerStageId(int id){
        // Find the stage correspond to a certain markerId
        for(StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()){
            if(stage.getMarkerId() == id){
                return stage.getStageId();
            }
        }
        return -1;
    }

    /**
     * The request is dropped, not queued, while an ad or the event, search or exhibitors view is
     * showing.
     */
    private void callStageDialog(final int detectStage, final int type, final boolean coinOpen){
        // type 0 means 點開關卡看資訊
        // type 1 means 到定位點觸發劇情
        boolean searchShowing = (mSearchView != null) && mSearchView.isSearchViewShowing();
        boolean exhibitorsShowing = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();
        boolean eventShowing = (eventView != null) && eventView.isEventViewShowing();
        if (adViewOn || eventShowing || searchShowing || exhibitorsShowing) {
            return;
        }

        executeCallStageDialog(detectStage, type, coinOpen);
    }

    /**
     * Posted to the UI thread because it touches views. The pop views are built lazily, and the
     * second null check stops here if building them failed.
     */
    private void executeCallStageDialog(final int detectStage, final int type, final boolean coinOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameSpotDialog == null) {
                    initialPopViews();
                }

                if (gameSpotDialog == null) {
                    return;
                }

                final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageList().get(detectStage);
                if (mStage == null) {
                    return;
                }

                switch (type) {
                    case 0:
                        int stageId = detectStage;

                        StaticVarRestore.gamePlayO.setCurrentStage(detectStage);

                        if (!onDestroy) {
                            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(stageId);
                            if (spot != null) {
                                gameSpotDialog.setStageInformation(StaticVarRestore.gamePlayO.getStageList().get(stageId), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gameSpotDialog.hide();
                                        mToolbar.setVisibility(View.GONE);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The field is qualified because the detectStage parameter
                                        // shadows it. The field receives the spot key id, not the
                                        // stage index the parameter carries.
                                        FreePuzzleMap.this.detectStage = spot.getSpotKeyId();
                                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                openARCamera(mStage);
                                            }
                                        };
                                        if (permissionListenerHashMap == null) {
                                            permissionListenerHashMap = new HashMap<>();
                                        }
                                        // The listener is stored under request code 1, the same
                                        // code passed to requestPermission, so the permission
                                        // result can find it. Each tap replaces the previous
                                        // listener.
                                        permissionListenerHashMap.put(1, permissionListener);
                                        PermissionUtils.requestPermission(FreePuzzleMap.this, new String[] {Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, permissionListener);
                                    }
                                },
                                        (StaticVarRestore.gamePlayO.getStageList().get(detectStage).getStageRecognitionCheck()) ? "AR" : getString(R.string.confirm), true);
                                gameSpotDialog.show();

                                // Record the spot preview
                                new DBSaveSpotPreviewRecordAsynctask(FreePuzzleMap.this, new DBSaveSpotPreviewRecordAsynctask.DBUpdateGameRecordMethod() {
                                    @Override
                                    public void afterDBUpdateGameRecord(String resultCode) {
                                        Log.d("FreePuzzleMap", "SpotPreview:" + resultCode);
                                    }
                                }, StaticVarRestore.gamePlayO.getStageList().get(stageId).getSpotKeyId());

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

                                PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                if (item != null) {
                                    // The dialog shows a story entry when either the before-story
                                    // or the after-story has text. Null and empty content both
                                    // count as absent.
                                    boolean hasStory = ((item.getStoryBeforeContent()!= null && item.getStoryBeforeContent().length() > 0) || (item.getStoryAfterContent() != null && item.getStoryAfterContent().length() > 0));
                                    gameSpotDialog.setPuzzleStory(hasStory);
                                }
                            }
                        }

                        break;
                    case 1:
                        if (!onDestroy) {
                            showUIFrame();

                            // Lazily creates the vibrator. The 1000 ms pulse is skipped if none
                            // could be obtained.
                            if (vib == null)
                                initialVibrate();
                            if (vib != null)
                                vib.vibrate(1000);

                            SoundPlayer.playSound(R.raw.notification_gps_trigger);

                            StaticVarRestore.gamePlayO.setCurrentStage(detectStage);
                            lastStage = detectStage;

                            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(detectStage);
                            if (spot != null) {
                                // onHide opens the stage dialog once the pre-stage storyboard
                                // closes. onShow needs no action.
                                StoryBoardListener listener = new StoryBoardListener() {
                                    @Override
                                    public void onHide() {
                                        gameSpotDialog.setStageInformation(StaticVarRestore.gamePlayO.getStageList().get(detectStage), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                gameSpotDialog.hide();
                                                mToolbar.setVisibility(View.GONE);
                                                if (!puzzle) {
                                                    // judge is in puzzle page
                                                    int actid = StaticVarRestore.gamePlayO.getStageList().get(detectStage).getActivityId();
                                                    final int stmpid = StaticVarRestore.gamePlayO.getStageList().get(detectStage).getStampId();
                                                    final int actId = actid;
                                                    // Closing the dialog triggers a stamp only outside
                                                    // the puzzle page, only when both ids are set, and
                                                    // not when the call came with coinOpen.
                                                    if (actid != -1 && stmpid != -1 && !coinOpen) {
                                                        // If the event view is not built yet, the stamp
                                                        // change is deferred into the callback that
                                                        // initialEvent runs when setup finishes.
                                                        if (eventView == null) {
                                                            eventListener = new EventListener() {
                                                                @Override
                                                                public void onEventFinished() {
                                                                    eventView.triggerStampStatusChange(actId, stmpid, FreePuzzleMap.this, true);
                                                                }
                                                            };
                                                            initialEvent(false, eventListener);
                                                        } else {
                                                            eventView.triggerStampStatusChange(actId, stmpid, FreePuzzleMap.this, true);
                                                        }
                                                    }
                                                }
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                FreePuzzleMap.this.detectStage = spot.getSpotKeyId();
                                                PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                                    @Override
                                                    public void onPermissionGranted() {
                                                        openARCamera(mStage);
                                                    }
                                                };
                                                if (permissionListenerHashMap == null) {
                                                    permissionListenerHashMap = new HashMap<>();
                                                }
                                                permissionListenerHashMap.put(1, permissionListener);
                                                PermissionUtils.requestPermission(FreePuzzleMap.this, new String[] {Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 1, permissionListener);
                                            }
                                        },
                                                (StaticVarRestore.gamePlayO.getStageList().get(detectStage).getStageRecognitionCheck()) ? "AR" : getString(R.string.confirm), false);
                                        gameSpotDialog.show();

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

                                        PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                        if (item != null) {
                                            boolean hasStory = ((item.getStoryBeforeContent()!= null && item.getStoryBeforeContent().length() > 0) || (item.getStoryAfterContent() != null && item.getStoryAfterContent().length() > 0));
                                            gameSpotDialog.setPuzzleStory(hasStory);
                                        }
                                    }

                                    @Override
                                    public void onShow() {

                                    }
                                };

                                PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                boolean hasStory = (item != null && item.getStoryBeforeContent() != null && item.getStoryBeforeContent().length() > 0);
                                // Only the before-story decides whether the storyboard is shown
                                // first. With no before-story, the stage dialog opens at once
                                // through onHide. The dialog's own story flag also counts the
                                // after-story.
                                if(!hasStory) {
                                    // There is no story before the stage
                                    listener.onHide();
                                } else {
                                    showStoryBoard(item.getStoryBeforeTitle(), item.getStoryBeforeContent(), item.getStoryBeforeImage("0"), R.string.enter, listener);
                                }
                            }
                        }

                        break;
                }
                // This tail runs for every type, including unknown ones and the case where
                // onDestroy skipped the dialog. It dismisses overlays and shows the toolbar either
                // way.
                if (locationHintDialog != null) {
                    locationHintDialog.dismiss();
                }

                mToolbar.setVisibility(View.VISIBLE);

                if (mSearchView != null) {
                    hideSearchView();
                }
                if (mExhibitorsView != null) {
                    hideExhibitorsView();
                }
                if (mMenuPopupWindow != null) {
                    mMenuPopupWindow.dismiss();
                }

                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The flag is written right after showTutorial is called, so the tutorial appears
                // at most once per install, even if the user closes it at once.
                if (!sp.getBoolean("spot_tutorial", false)) {
                    showTutorial();
                    SharedPreferences.Editor pref_editor = sp.edit();
                    pref_editor.putBoolean("spot_tutorial", true);
                    pref_editor.apply();
                }
            }
        });
    }

    /**
     * Marks a spot as answered. It adds a clue when the spot carries an activity stamp, flags the
     * answer in memory and in the database, and logs a finish_guide record when no stage is left.
     * It then refreshes the preview list and the badge.
     */
    private void sendAnswer(StagePlayObject spot) {
        int actid = spot.getActivityId();
        int stmpid = spot.getStampId();
        if (actid != -1 && stmpid != -1) {

            // Same deferral as for stamps: when the event view is missing, the clue count rises
            // only after initialEvent calls back.
            if (eventView == null) {
                final int finalActid = actid;
                final int finalStmpid = stmpid;
                eventListener = new EventListener() {
                    @Override
                    public void onEventFinished() {
                        checkPuzzleActivityStatus(finalActid, finalStmpid);
                        clueCount += 1;
                        showClueCount();
                    }
                };
                initialEvent(false, eventListener);
            } else {
                checkPuzzleActivityStatus(actid, stmpid);
                clueCount += 1;
                showClueCount();
            }
        }

        // The status goes to false in memory and to 0 in the stored stage record, so the marker
        // shows as cleared now and after reload.
        spot.setTmAnswerStatus(false);
        setMapMarkerComplete(spot.getStageId());
        ContentValues cv = new ContentValues();
        cv.put("stage_answer_status", Integer.valueOf(0));
        CallDBSQLMethod.UpdateDataBaseData(FreePuzzleMap.this, cv, "user_game_stage_record", "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + spot.getSpotKeyId());
        if (!checkNextStage()) {
            ContentValues cv_ = new ContentValues();
            cv_.put("puzzle_id", StaticVarRestore.gamePlayO.getPuzzle().getId());
            cv_.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
            // Stays -1 if no user is cached and the token reload from the database finds none
            // either.
            long userId = -1;
            if (StaticVarRestore.userO != null) {
                userId = StaticVarRestore.userO.getUserId();
            } else {
                CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                if (StaticVarRestore.userO != null) {
                    userId = StaticVarRestore.userO.getUserId();
                }
            }
            cv_.put("user_id", userId);
            // Local device time with no zone, for example "2024-01-31 18:05:00".
            cv_.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            cv_.put("type", "finish_guide");
            cv_.put("app_local_token", TextUtils.getAppLocalToken());
            CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", cv_);
        }

        // The preview list is filtered again so that the answered spot's new state is reflected.
        previewPagerAdapter.filterShowingList();
        // Each sent answer adds one new solution to the backpack badge.
        updateSolutionCount(solutionNewCount + 1);
    }

    private void updateSolutionCount(int solutionCount) {
        solutionNewCount = solutionCount;
        updateBackpackCount();
    }

    private void updateEventCount(int eventCount) {
        eventNewCount = eventCount;
        updateBackpackCount();
    }

    /**
     * The badge shows the sum of new solutions and new events. For example, 2 + 1 shows "3". It is
     * hidden when the sum is 0 or below.
     */
    private void updateBackpackCount() {
        backpackNewCount = solutionNewCount + eventNewCount;
        bpCountText.setText(Integer.toString(backpackNewCount));
        if (backpackNewCount > 0) {
            bpCountText.setVisibility(View.VISIBLE);
        } else {
            bpCountText.setVisibility(View.GONE);
        }
    }
}
