package com.lorrelin.map;
import android.app.Service;
import android.content.ContentValues;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.Toast;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBUpdateStageVisitCountAsynctask;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    /**
     * This is static, so it is shared by every instance of this activity.
     */
    static int lastStage = -1;

    EventView eventView;

    PuzzleSearchView mSearchView;
    ExhibitorsView mExhibitorsView;

    boolean directTrigger;

    boolean mapSwitchStart;

    boolean puzzle;

    boolean onPause;

    public static boolean isStageFinish;

    boolean repeatDetectFinishedSpot;


    boolean adViewOn;


    /**
     * Every 100 ms this adds 0.1 while the value is at most 11, so it stops near 11 seconds after
     * the last trigger. The task cancels itself once the activity is finishing.
     */
    public void initialDetectTimer(){
        timeCounter = 0;
        timerEnd = false;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                if (isFinishing()) {
                    cancel();
                } else {
                    if (timeCounter <= 11)
                        timeCounter += 0.1;
                }
            }
        }, 0, 100);
    }

    float timeCounter;

    boolean timerEnd;

    Timer timer;

    boolean mapSwitch;

    Vibrator vib;
    HashMap<ImageView, Integer> markerMap;

    Handler handler;

    Queue<MapMarkerObject> mapMarkerCacheList;

    @Override
    public boolean setBeaconDetectAction(String UUID, int major, int minor, int rssi, int battery) {
        signalAdjust = getSignalAdjust();
        if(mapMarkerCacheList == null){
            mapMarkerCacheList = new LinkedList<MapMarkerObject>();
        }
        boolean isBeaconTriggered = false;
        boolean checkSearch;
        if(mSearchView != null && mSearchView.isSearchViewShowing()){
            checkSearch = true;
        }else{
            checkSearch = false;
        }
        boolean checkExhibitors;
        if(mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing()){
            checkExhibitors = true;
        }else{
            checkExhibitors = false;
        }

        boolean checkDialog = false;
        if(checkTalkDialogVisibility() || checkStoryBoardVisibility())
            if(!directTrigger)
                checkDialog = true;

        boolean checkEventView;
        if(eventView != null && eventView.isEventViewShowing()){
            checkEventView = true;
        }else{
            checkEventView = false;
        }
        // Detection is skipped while an ad, event, search or exhibitor view is open, and while a
        // talk dialog or storyboard is shown unless directTrigger is set. It also needs a loaded
        // game with a map. In those cases this returns false.
        if(!adViewOn && !checkEventView && !checkSearch && !checkExhibitors && !checkDialog && StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getMap() != null) {
            MapMarkerObject markerObj1 = null;

            // recently matched markers are checked before all map markers
            boolean beaconFind = false;
            // Markers matched earlier are tried first. The full scan runs only when no cached
            // marker has this UUID, major and minor, so the same beacon is not cached twice.
            if(mapMarkerCacheList.size() > 0){
                Iterator<MapMarkerObject> iter = mapMarkerCacheList.iterator();
                while(iter.hasNext()){
                    MapMarkerObject markerObj = iter.next();
                    if(markerObj.getIbeaconObj() != null) {
                        // The incoming UUID is compared with the uppercased stored UUID, so it
                        // must already be uppercase to match.
                        if (!UUID.equals(markerObj.getIbeaconObj().getUUID().toUpperCase())
                                || markerObj.getIbeaconObj().getMajor() != major
                                || markerObj.getIbeaconObj().getMinor() != minor) {
                            continue;
                        }
                        beaconFind = true;
                        boolean useable = true;
                        if(puzzle) {
                            StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                            if (stage != null) {
                                if (!stage.getForDetection()) {
                                    useable = false;
                                }
                            }
                        }

                        if (useable) {
                            // The scan reports RSSI as negative dBm, while the marker stores a
                            // positive threshold that signalAdjust widens. For example, rssi -60
                            // becomes 60, and with a stored 70 plus an adjust of 5 that gives 60 <
                            // 75, so it triggers. A weaker -80 gives 80, which does not trigger.
                            if (rssi * -1 < (markerObj.getIbeaconObj().getRssi() + signalAdjust)) {
                                isBeaconTriggered = true;
                                // Every trigger restarts the idle counter that initialDetectTimer
                                // advances.
                                timeCounter = 0;
                                if (!mapSwitch)
                                    if (!doAutoMapSwitchByMarker(markerObj.getIbeaconObj().getMajor(), markerObj.getIbeaconObj().getMinor(), markerObj.getMarkerId(), battery))
                                        if (!mapSwitch) {
                                            // lastStage is reset only when the user moves to a
                                            // different marker. This lets that marker's stage
                                            // dialog open again in
                                            // triggerBeaconEventWithoutSequence, while staying on
                                            // the same marker does not reopen it.
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                lastStage = -1;
                                            }
                                            triggerBeaconEventWithoutSequence(markerObj.getMarkerId());
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                // The current marker is set before the UI post, the
                                                // saved record and the visit count. Later detections
                                                // of the same beacon then skip this block, so each
                                                // arrival is recorded and counted once.
                                                StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerObj.getMarkerId());
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        // The stage is checked again inside the post because
                                                        // its detection flag can change before the handler
                                                        // runs.
                                                        if(puzzle){
                                                            StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                                                            if(stage != null)
                                                                if(!stage.getForDetection())
                                                                    return;
                                                        }
                                                        setUserMarker(markerObj.getMarkerId());
                                                    }
                                                });
                                                saveMarkerRecord(markerObj.getMarkerId(), battery, "beacon");
                                                centerToUserLocation();
                                                StagePlayObject stageObj = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                                                if (stageObj != null) {
                                                    new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                        @Override
                                                        public void afterDBUpdateStageVisitCount(String s) {

                                                        }
                                                    }, StaticVarRestore.gamePlayO.getGameId(), stageObj.getStageId());
                                                }
                                            }
                                            break;
                                        }
                            }
                        }
                    }
                }
            }
            if(!beaconFind) {
                for (MapObject mapObj : StaticVarRestore.gamePlayO.getMapArray()) {
                    for (final MapMarkerObject markerObj : mapObj.getMapMarkerList()) {
                        if (markerObj.getIbeaconObj() != null) {
                            if (!UUID.equals(markerObj.getIbeaconObj().getUUID().toUpperCase())
                                    || markerObj.getIbeaconObj().getMajor() != major
                                    || markerObj.getIbeaconObj().getMinor() != minor) {
                                continue;
                            }
                        } else {
                            continue;
                        }

                        boolean useable = true;
                        if (puzzle) {
                            StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                            if (stage != null) {
                                if (!stage.getForDetection()) {
                                    useable = false;
                                }
                            }
                        }

                        if (useable) {
                            if (rssi * -1 < (markerObj.getIbeaconObj().getRssi() + signalAdjust)) {
                                isBeaconTriggered = true;
                                timeCounter = 0;
                                if (!mapSwitch)
                                    if (!doAutoMapSwitchByMarker(markerObj.getIbeaconObj().getMajor(), markerObj.getIbeaconObj().getMinor(), markerObj.getMarkerId(), battery))
                                        if (!mapSwitch) {
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                lastStage = -1;
                                            }
                                            triggerBeaconEventWithoutSequence(markerObj.getMarkerId());
                                            if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerObj.getMarkerId());
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        setUserMarker(markerObj.getMarkerId());
                                                    }
                                                });
                                                saveMarkerRecord(markerObj.getMarkerId(), battery, "beacon");
                                                if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != markerObj.getMarkerId()) {
                                                    centerToUserLocation();
                                                }
                                                StagePlayObject stageObj = StaticVarRestore.gamePlayO.getStageByMarkerId(markerObj.getMarkerId());
                                                if (stageObj != null) {
                                                    new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                        @Override
                                                        public void afterDBUpdateStageVisitCount(String s) {

                                                        }
                                                    }, StaticVarRestore.gamePlayO.getGameId(), stageObj.getStageId());
                                                }
                                            }
                                            markerObj1 = markerObj;
                                            // This leaves only the inner marker loop. Markers on
                                            // the remaining maps are still scanned, and a later
                                            // match replaces markerObj1.
                                            break;
                                        }
                            }
                            // Any marker with a matching beacon is cached, even if it is out of
                            // range or not usable in puzzle mode.
                            markerObj1 = markerObj;
                        }
                    }
                }
                if (markerObj1 != null) {
                    mapMarkerCacheList.add(markerObj1);
                    // The cache is a FIFO capped at 20 markers. The oldest entry is dropped first.
                    if (mapMarkerCacheList.size() > 20) {
                        mapMarkerCacheList.poll();
                    }
                }
            }
        }
        return isBeaconTriggered;
    }

    /**
     * Returns true if any stage is unfinished or still has its answer status set. Returns false
     * when there is no game or the stage list is empty.
     */
    private boolean checkNextStage(){
        if(StaticVarRestore.gamePlayO != null) {
            ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
            if (stageList != null && stageList.size() > 0) {
                for (StagePlayObject stage : stageList) {
                    if (!stage.getStageFinish() || stage.getTmAnswerStatus()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles every stage bound to the detected marker, in list order. Stage ids are used as
     * indices into the stage list.
     */
    public void triggerBeaconEventWithoutSequence(int markerId) {
        if(StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getStageList() == null){
            return;
        }

        for(final StagePlayObject spot : StaticVarRestore.gamePlayO.getStageList()){
            if(spot.getMarkerId() == markerId){
                if(puzzle){
                    // A stage excluded from detection ends the whole loop, so later stages on the
                    // same marker are not handled either.
                    if(!spot.getForDetection())
                        break;
                }
                StaticVarRestore.gamePlayO.setCurrentStage(spot.getStageId());
                boolean triggerStage = false;

                // Outside puzzle mode, a finished stage is not triggered again unless
                // repeatDetectFinishedSpot is set. In puzzle mode, a finished stage still triggers
                // while its answer status is set.
                if(!puzzle)
                    if(spot.getStageFinish() && !repeatDetectFinishedSpot)
                        triggerStage = false;
                    else
                        triggerStage = true;
                else
                if(!spot.getTmAnswerStatus() && spot.getStageFinish() && !repeatDetectFinishedSpot)
                    triggerStage = false;
                else
                    triggerStage = true;

                // A visible dialog suppresses the trigger unless directTrigger is set. The else
                // branch below still marks the stage finished.
                if(checkTalkDialogVisibility() || checkStoryBoardVisibility())
                    if(!directTrigger)
                        triggerStage = false;

                if(StaticVarRestore.gamePlayO.getActivityList() != null)
                    checkActivityStatus(spot.getActivityId(),spot.getStampId());
                if (triggerStage) {
                    final int stageId = spot.getStageId();

                    // The first arrival at an unfinished puzzle stage sets the answer status in
                    // memory and in user_game_stage_record. It also writes a
                    // location_first_arrived puzzle record.
                    if(puzzle && !spot.getStageFinish()){
                        spot.setIsShowing(true);
                        spot.setTmAnswerStatus(true);
                        ContentValues values = new ContentValues();
                        values.put("stage_answer_status", 1);
                        CallDBSQLMethod.UpdateDataBaseData(this, values, "user_game_stage_record", "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + spot.getSpotKeyId());
                        previewPagerAdapter.filterShowingList();
                        PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                        if (item != null) {
                            ContentValues cvalue = new ContentValues();
                            cvalue.put("puzzle_id", item.getPuzzleId());
                            cvalue.put("puzzle_item_id", item.getId());
                            cvalue.put("guide_id", item.getGuideId());
                            cvalue.put("spot_key_id", item.getSpotKeyId());
                            // Stays -1 when no user is loaded, even after trying to load the token
                            // data.
                            long userId = -1;
                            if(StaticVarRestore.userO != null){
                                userId = StaticVarRestore.userO.getUserId();
                            }else{
                                CallDBSQLMethod.getUserTokenData(this);
                                if(StaticVarRestore.userO != null)
                                    userId = StaticVarRestore.userO.getUserId();
                            }
                            cvalue.put("user_id", userId);
                            // This stores local device time in the default locale.
                            cvalue.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            cvalue.put("type", "location_first_arrived");
                            cvalue.put("app_local_token", TextUtils.getAppLocalToken());
                            CallDBSQLMethod.InsertDataBaseData(this, "puzzle_record_data", cvalue);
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

                    // If the stage equals lastStage, the method returns, skipping both the finish
                    // marking and any later stages on this marker.
                    if(stageId != lastStage) {
                        // Guards the index lookup, since a stage id must be a valid position in
                        // the stage list.
                        if (StaticVarRestore.gamePlayO.getStageList().size() >= (spot.getStageId() + 1)) {
                            if (lastStage != spot.getStageId()) {
                                if(onPause){
                                    triggerBackgroundNotify();
                                }
                                callStageDialog(spot.getStageId(), 1, spot.getStageFinish());

                                updateSelectedMarker(false, markerId);

                                // In sequenced games the step advances only when the current stage
                                // is the expected step. It never goes past the stage count.
                                if (StaticVarRestore.gamePlayO.getGameStageSequence())
                                    if (StaticVarRestore.gamePlayO.getCurrentStage() == StaticVarRestore.gamePlayO.getGameStep()
                                            && StaticVarRestore.gamePlayO.getCurrentStage() < StaticVarRestore.gamePlayO.getStageList().size())
                                        StaticVarRestore.gamePlayO.setGameStep(StaticVarRestore.gamePlayO.getCurrentStage() + 1);
                                if (!mapSwitchStart)
                                    setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
                            }
                        }
                        isStageFinish = true;
                        StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
                        // -1 is Activity.RESULT_OK. This reuses the activity-result path after the
                        // stage is marked finished.
                        onActivityResult(1, -1, null);
                    }else{
                        return;
                    }
                }else{
                    // A suppressed trigger still marks the current stage finished.
                    isStageFinish = true;
                    StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
                    onActivityResult(1, -1, null);
                }
            }
        }
    }

    /**
     * Like checkActivityStatus, but it runs in any mode and also shows the clue toast. Each stamp
     * is finished at most once. If the event view does not exist yet, the refresh waits for the
     * listener after initialEvent.
     */
    private void checkPuzzleActivityStatus(int activityId, int stampId){
        if(StaticVarRestore.gamePlayO.getActivityList() != null && StaticVarRestore.gamePlayO.getActivityList().size() > 0) {
            for (ActivityObject aObj : StaticVarRestore.gamePlayO.getActivityList()) {
                if (aObj.getId() == activityId) {
                    if (aObj.getStampList() != null) {
                        for (StampObject stamp : aObj.getStampList()) {
                            if (stamp.getId() == stampId) {
                                if (!stamp.getFinish()) {
                                    stamp.setFinish(true);
                                    if(eventView == null){
                                        initialEvent(false, eventListener = new EventListener() {
                                            @Override
                                            public void onEventFinished() {
                                                eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), R.string.clue_obtain, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else{
                                        eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.clue_obtain, Toast.LENGTH_LONG).show();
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
    }

    private void checkActivityStatus(int activityId, int stampId){
        // The whole method applies only outside puzzle mode.
        if(!puzzle)
        if(StaticVarRestore.gamePlayO.getActivityList() != null && StaticVarRestore.gamePlayO.getActivityList().size() > 0) {
            for (ActivityObject aObj : StaticVarRestore.gamePlayO.getActivityList()) {
                if (aObj.getId() == activityId) {
                    if (aObj.getStampList() != null) {
                        for (StampObject stamp : aObj.getStampList()) {
                            if (stamp.getId() == stampId) {
                                if (!stamp.getFinish()) {
                                    stamp.setFinish(true);
                                    if(eventView == null){
                                        initialEvent(false, eventListener = new EventListener() {
                                            @Override
                                            public void onEventFinished() {
                                                eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                            }
                                        });
                                    }
                                    else{
                                        eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), FreePuzzleMap.this);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    ArrayList<ImageView> markerList;

    /**
     * Every ImageView in markerList must have an entry in markerMap, because the Integer lookup is
     * unboxed for the comparison.
     */
    public void setMapMarkerComplete(int stageId){
        int target = -1;
        boolean checkTarget = false;
        boolean checkStage = false;
        boolean checkPuzzleStatus = false;
        for(ImageView marker : markerList){
            if(StaticVarRestore.gamePlayO.getStageList().get(stageId).getMarkerId() == markerMap.get(marker)){
                target = markerList.indexOf(marker);
                if(StaticVarRestore.gamePlayO.getCurrentTargetMarkerId() == markerMap.get(marker)){
                    checkTarget = true;
                }
                if(StaticVarRestore.gamePlayO.getStageList().get(stageId).getStageFinish()){
                    checkStage = true;
                }
                if(puzzle){
                    checkPuzzleStatus = StaticVarRestore.gamePlayO.getStageList().get(stageId).getTmAnswerStatus();
                }
                break;
            }
        }
        // The flags are copied into finals, so the UI thread draws the state read here.
        if(target >= 0){
            final int markerIndex = target;
            final boolean fCheckTarget = checkTarget;
            final boolean fCheckPuzzle = checkPuzzleStatus;
            final boolean fCheckStage = checkStage;
            runOnUiThread(new Runnable() {
                public void run() {
                    // The current target marker is drawn at 44x66 dp and the others at 32x48 dp,
                    // both in a 2:3 ratio. In puzzle mode the icon shows answered, unknown if not
                    // answered and not finished, or cleared otherwise.
                    if(fCheckTarget){
                        int drawable = R.drawable.marker_stagecleared_chosen;
                        if(puzzle){
                            if(fCheckPuzzle){
                                drawable = R.drawable.marker_stage_chosen;
                            }else if(!fCheckStage)
                                drawable = R.drawable.marker_stageunknown_chosen;
                        }
                        markerList.get(markerIndex).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,44), (int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,66), GetRecyclableBitmap.img_catch(FreePuzzleMap.this,drawable)));
                    }else{
                        int drawable = R.drawable.marker_stagecleared_normal;
                        if(puzzle){
                            if(fCheckPuzzle){
                                drawable = R.drawable.marker_stage_normal;
                            }else if(!fCheckStage)
                                drawable = R.drawable.marker_stageunknown_normal;
                        }
                        markerList.get(markerIndex).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,32), (int)BitmapUtils.convertDpToPixel(FreePuzzleMap.this,48), GetRecyclableBitmap.img_catch(FreePuzzleMap.this,drawable)));
                    }
                }
            });
        }
    }

    private void initialVibrate(){
        vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    }

    PreviewPagerAdapter previewPagerAdapter;

    interface EventListener {
        void onEventFinished();
    }

    EventListener eventListener;
}
