package com.lorrelin.map;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBUpdateStageVisitCountAsynctask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.blescan.BeaconData;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorObject;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.InGuideAdView;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.utility.StaticVarRestore;
import com.qozix.tileview.TileView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen that turns beacon scans into marker updates and moves between maps. Side panels are
 * built on demand and removed again when closed.
 */
public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

    TextView clueCountText;
    FrameLayout basedFrame;
    TileView tileView;
    ExhibitorsView mExhibitorsView;
    ConversationDialog talkDialog;
    SearchView mSearchView;
    InGuideAdView adView;
    EventView eventView;

    Handler handler;
    ArrayList<BeaconData> signalList;
    ArrayList<BeaconData> nextRound;
    /**
     * While true, scans are collected; once it is false, the next scan closes the round and starts
     * processing it.
     */
    boolean listenSignal;
    /**
     * Keeps a second round from starting while one is still being processed.
     */
    boolean startBeaconSort;

    boolean onSearch;
    boolean mapSwitch;
    /**
     * Set before executeMapSwitch so that several pending switch requests start it only once.
     */
    boolean mapSwitchStart;
    boolean disableInitialCenter;
    boolean adViewOn;
    int clueCount;
    int cornerMapCurrentId;
    
    /**
     * Background notices are allowed only while this is true; after each notice it is held false
     * for three seconds.
     */
    boolean bgNotice;

    boolean locationConfirm;
    /**
     * Processes one collected round. Beacons are tried strongest first, and the first one whose
     * action takes effect ends the round. The state is reset afterwards even when signalList was
     * null, so listening always reopens.
     */
    private void startBeaconSort(){
        if(signalList!=null) {
            // strongest signal first
            Collections.sort(signalList, new Comparator<BeaconData>() {
                @Override
                public int compare(BeaconData o1, BeaconData o2) {
                    // Descending by rssi: for -50 and -80 this gives (-50 + 80) * -1 = -30, so -50
                    // sorts first.
                    return (o1.rssi-o2.rssi)*(-1);
                }
            });
            for (BeaconData data:signalList){
                boolean takeEffect = setBeaconDetectAction(data.beaconUuid,data.major,data.minor,data.rssi,data.battery);
                if(takeEffect){
                    break;
                }else if (bgNotice){
                    if(talkDialog==null)
                        initialPopViews();
                    if(talkDialog!=null)
                    if(talkDialog.getDialogShowStatus()){
                        talkDialog.setBackgroundNotice(null,null);
                    }
                }
            }
        }
        startBeaconSort = false;
        listenSignal = true;
        signalList = null;
    }
    /**
     * Beacons count as equal when major and minor match; the uuid is not compared. A null list
     * contains nothing.
     */
    private boolean containsBeaconData(ArrayList<BeaconData> data, BeaconData get){
        if(data!=null){
            for(BeaconData compare:data){
                if(compare.major == get.major && compare.minor == get.minor)
                    return true;
            }
        }
        return false;
    }
    /**
     * Posts the resume notification under id 2, so repeated calls replace the earlier one instead
     * of stacking.
     */
    public void triggerBackgroundNotify(){
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle(getString(R.string.spot_alert))
                .setContentText(getString(R.string.resume_tips))
                .setSmallIcon(R.drawable.app_icon_white)
                .setLargeIcon(GetRecyclableBitmap.img_catch(this, R.drawable.p_logo_rgb_color_tylpe01));
        // Channels exist only from Android O. Channel settings, including the cleared sound, take
        // effect only when the channel is first created.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("ch_map_bg",getString(R.string.guide),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null,null);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("ch_map_bg");
        }
        Intent resumeIntent = new Intent(this,TreasureMixMap.class);
        // CLEAR_TOP with SINGLE_TOP brings back the running map screen instead of stacking a new
        // one.
        resumeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CANCEL_CURRENT drops any earlier pending intent with request code 0 before this one is
        // made.
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,
                resumeIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setOngoing(false);
        Notification notification = mBuilder.build();
        // The blue light blinks one second on and one second off; FLAG_SHOW_LIGHTS below makes
        // these fields apply. AUTO_CANCEL removes the notification when it is tapped.
        notification.ledOffMS = 1000;
        notification.ledOnMS = 1000;
        notification.ledARGB = Color.BLUE;
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotificationManager.notify(2, notification);
    }
    /**
     * Collects scans into rounds. Nothing is collected until locationConfirm is set, or while
     * alertOn is set. A beacon seen twice in one round goes once into signalList and once into
     * nextRound.
     */
    @Override
    public void onScanned(final BeaconData data){
        super.onScanned(data);

        if(!locationConfirm){
            return;
        }

        if(alertOn){
            return;
        }else{
            if(listenSignal){
                if(data!=null){
                    if(signalList==null)
                        signalList = new ArrayList<>();
                    if(!containsBeaconData(signalList,data)) {
                        signalList.add(data);
                    }else{
                        if (nextRound==null)
                            nextRound = new ArrayList<>();
                        if(!containsBeaconData(nextRound,data))
                            nextRound.add(data);
                    }
                }
            }else if(!startBeaconSort){
                // The scan that closes a round is not stored; it only starts the processing.
                startBeaconSort = true;
                // signalList is non-null here, because nextRound is filled only after signalList
                // already holds the same beacon. Only beacons missing from signalList are merged.
                if(nextRound!=null&&nextRound.size()>0){
                    for(BeaconData nex:nextRound){
                        if(!containsBeaconData(signalList,nex))
                            signalList.add(nex);
                    }
                    nextRound = null;
                }
                startBeaconSort();
            }
        }
    }
    public void initialSearchView() {
        if(mSearchView==null){
            mSearchView = new SearchView(this, true, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideSoftKeyboard();
                    // The target spot is stored before either branch. A result on another map goes
                    // through the manual switch, with onSearch marking that it came from search.
                    int mapId = (int) mSearchView.mSearchAdapter.getItemId(position);
                    int targetSpotId = mSearchView.mSearchAdapter.getSpotKeyId(position);
                    int markerId = mSearchView.mSearchAdapter.getMarkerId(position);
                    StaticVarRestore.gamePlayO.setCurrentTargetSpot(targetSpotId);
                    if(mapId!=StaticVarRestore.gamePlayO.getCurrentMapIndex()){
                        onSearch = true;
                        doManualMapSwitchByMarker(markerId);
                    }else{
                        setUpMapPath(targetSpotId);
                        updateSelectedMarker(false,markerId);
                        if(tileView!=null)
                            frameTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerLeft(),StaticVarRestore.gamePlayO.getMap().getMarkerObject(markerId).getMarkerTop());
                    }
                    hideSearchView();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    hideSearchView();
                }
            },getResources().getConfiguration().orientation,true,null);
            if(mSearchView!=null)
                if(mSearchView.getParent()==null)
                    basedFrame.addView(mSearchView);
        }
    }
    /**
     * Removing and nulling the view makes the next initialSearchView build a new one.
     */
    private void hideSearchView() {
        if(mSearchView!=null)
            mSearchView.hideSearchView();
        basedFrame.removeView(mSearchView);
        mSearchView = null;
    }
    /**
     * Built only when no panel exists; closing removes it again, so the next call builds a new
     * one.
     */
    public void initialExhibitorsView() {
        if(mExhibitorsView==null){
            mExhibitorsView = new ExhibitorsView(this, 1, null, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    mExhibitorsView.hideExhibitorsView();
                    hideExhibitorsView();
                }
            }, new ExhibitorsView.onExhibitorClick() {
                @Override
                public void onClick(final ExhibitorObject exhibitor) {
                    if(exhibitor!=null){
                        final int mapId = exhibitor.getMapId();
                        // A negative map id means the exhibitor has no place on a map, and the tap
                        // does nothing.
                        if(mapId>-1){
                            boolean switchMap = false;
                            // Only a map other than the current index counts; the first match
                            // becomes current immediately.
                            for (MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                                if(map.getMapId() == mapId&&StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                        StaticVarRestore.gamePlayO.getMapArray().indexOf(map)) {
                                    StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                                    switchMap = true;
                                    break;
                                }
                            }
                            if(switchMap){
                                mapSwitch = true;
                                if(!mapSwitchStart){
                                    mapSwitchStart = true;
                                    executeMapSwitch();
                                }
                                // The one-second delay gives the map switch time to finish before
                                // framing.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(exhibitor.getMapX()>0&&exhibitor.getMapY()>0) {
                                            hideSoftKeyboard();
                                            mExhibitorsView.hideExhibitorsView();
                                            hideExhibitorsView();
                                            // Stored coordinates are hundredths, so 2550 becomes
                                            // 25.5. Exhibitors with x or y at zero or below are
                                            // not framed, and the panel stays open.
                                            frameTo((double)exhibitor.getMapX()/100.0d, (double)exhibitor.getMapY()/100.0d);
                                        }
                                    }
                                },1000);
                            }else{
                                if(exhibitor.getMapX()>0&&exhibitor.getMapY()>0) {
                                    hideSoftKeyboard();
                                    mExhibitorsView.hideExhibitorsView();
                                    hideExhibitorsView();
                                    frameTo((double)exhibitor.getMapX()/100.0d, (double)exhibitor.getMapY()/100.0d);
                                }
                            }
                        }
                    }
                }
            });
            if(mExhibitorsView!=null)
                if(mExhibitorsView.getParent()==null)
                    basedFrame.addView(mExhibitorsView);
        }
    }
    private void hideExhibitorsView() {
        if(mExhibitorsView!=null)
            mExhibitorsView.hideExhibitorsView();
        basedFrame.removeView(mExhibitorsView);
        mExhibitorsView = null;
    }
    /**
     * Moves to the map that holds a detected beacon. Returns true only when a switch was made or
     * offered. The current index changes at once, but the marker follow-up runs about two seconds
     * later, after the map switch.
     */
    public boolean doAutoMapSwitchByMarker(int major, int minor, final int markerId, final int battery){
        int newMapIndex = -1;
        boolean changeMap;
        // With no dialog showing, the switch happens directly; otherwise it is only offered
        // through a background notice.
        if(talkDialog==null||!talkDialog.getDialogShowStatus()){
            changeMap = false;
            for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                    if(map.containsBeacon(major,minor)){
                        if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                            // The search stops at the first other map that holds the beacon,
                            // whether or not it switches. There is no switch when the user's
                            // marker on that map already sits at this beacon.
                            if(!map.checkUserMarkerLocation(major,minor,StaticVarRestore.gamePlayO.getCurrentUserMarkerId())){
                                StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                                cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                                changeMap = true;
                            }
                            break;
                        }
                    }
                }
            }
            if(changeMap){
                mapSwitch = true;
                disableInitialCenter = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If a switch is already running, this call adds nothing and the whole
                        // marker follow-up below is skipped, not only the switch.
                        if(!mapSwitchStart){
                            mapSwitchStart = true;
                            executeMapSwitch();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isFinishing()){
                                        triggerBeaconEventWithoutSequence(markerId);
                                        StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerId);
                                        // This runs after the remaining steps of this runnable,
                                        // because it is posted to the same handler.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setUserMarker(markerId);
                                            }
                                        });
                                        saveMarkerRecord(markerId,battery,"beacon");
                                        updateSelectedMarker(false,markerId);
                                        centerToUserLocation();
                                        StagePlayObject spot = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
                                        if(spot!=null){
                                            new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this,
                                                    new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                        @Override
                                                        public void afterDBUpdateStageVisitCount(String response) {
                                                        }
                                                    },StaticVarRestore.gamePlayO.getGameId(),spot.getStageId());
                                        }
                                    }
                                }
                            },1000);
                        }
                    }
                },1000);
            }
            return changeMap;
        }else{
            if(bgNotice){
                changeMap = false;
                for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                    if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                        if(map.containsBeacon(major,minor)){
                            if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                    StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                                if(!map.checkUserMarkerLocation(major,minor,
                                        StaticVarRestore.gamePlayO.getCurrentUserMarkerId())){

                                    // In the notice path the index is only noted here; it is
                                    // applied when the notice is clicked.
                                    newMapIndex= StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                                    changeMap = true;
                                }
                                break;
                            }
                        }
                    }
                }
                StagePlayObject next = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
                // fMapId keeps -1 when nothing matched, but the notice is set only when changeMap
                // is true, so -1 is never applied.
                final int fMapId = newMapIndex;
                if(changeMap) {
                    talkDialog.setBackgroundNotice(next, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            StaticVarRestore.gamePlayO.setCurrentMapIndex(fMapId);
                            cornerMapCurrentId = fMapId;
                            mapSwitch = true;
                            disableInitialCenter = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mapSwitchStart) {
                                        mapSwitchStart = true;
                                        executeMapSwitch();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    triggerBeaconEventWithoutSequence(markerId);
                                                    StaticVarRestore.gamePlayO.setCurrentUserMarkerId(markerId);
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setUserMarker(markerId);
                                                        }
                                                    });
                                                    saveMarkerRecord(markerId, battery, "beacon");
                                                    updateSelectedMarker(false, markerId);
                                                    centerToUserLocation();
                                                    if(next!=null){
                                                        new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this,
                                                                new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
                                                                    @Override
                                                                    public void afterDBUpdateStageVisitCount(String response) {
                                                                    }
                                                                },StaticVarRestore.gamePlayO.getGameId(),next.getStageId());
                                                    }
                                                }
                                            }
                                        }, 1000);
                                    }
                                }
                            }, 1000);
                        }
                    });
                    // Blocks further notices for three seconds. The Timer runs on its own thread,
                    // so bgNotice is set back to true off the main thread.
                    bgNotice = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            bgNotice = true;
                        }
                    },3000);//notice frequency controller
                }
                return  changeMap;
            }else{
                return false;
            }
        }
    }
    /**
     * Each call replaces adView with a new view. Adding is posted to the handler, and the parent
     * check keeps a view from being added twice.
     */
    public void initialAdView(boolean init){
        adView = new InGuideAdView(this, StaticVarRestore.gamePlayO.getAdList(), new InGuideAdView.OnAdClose() {
            @Override
            public void onClose() {
                hideAdView();
            }
        },init,1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(adView!=null)
                    if(adView.getParent()==null)
                        basedFrame.addView(adView);
            }
        });
    }
    /**
     * Closing the ad is where the pop-up views get created if they do not exist yet.
     */
    private void hideAdView(){
        adViewOn = false;
        if(talkDialog==null)
            initialPopViews();
        adView.hideAdView(this);
    }
    public void initialEvent(boolean init){
        eventView = new EventView(this, StaticVarRestore.gamePlayO.getActivityList(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEventView();
            }
        },init,getResources().getConfiguration().orientation,false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(eventView!=null)
                    if(eventView.getParent()==null)
                        basedFrame.addView(eventView);
            }
        });
    }
    /**
     * A count of zero or less hides the badge.
     */
    public void showClueCount(){
        if(clueCountText!=null){
            if(clueCount>0){
                clueCountText.setText(Integer.toString(clueCount));
                clueCountText.setVisibility(View.VISIBLE);
            }else{
                clueCountText.setVisibility(View.GONE);
            }
        }
    }
    private void hideEventView(){
        if(talkDialog==null)
            initialPopViews();
        eventView.hideEventView(this);
    }
    /**
     * Like doAutoMapSwitchByMarker, but it matches markers without a beacon and skips the
     * user-marker check. With no dialog showing, the switch is posted with no delay and the
     * initial center stays enabled. Through the notice it waits one second and disables it.
     */
    public boolean doManualMapSwitchByMarker(int targetMarker){
        int newMapIndex = -1;
        boolean changeMap;
        if(talkDialog==null||!talkDialog.getDialogShowStatus()){
            changeMap = false;
            for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                    // Unlike the beacon search, a matching map that is already current does not
                    // end the loop.
                    if(map.containsMarkerWithNoBeacon(targetMarker)) {
                        if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                            StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(map));
                            changeMap = true;
                            break;
                        }
                    }
                }
            }
            if(changeMap){
                mapSwitch = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!mapSwitchStart){
                            mapSwitchStart = true;
                            executeMapSwitch();
                        }
                    }
                });
            }
            return changeMap;
        }else{
            if(bgNotice){
                changeMap = false;
                for(MapObject map:StaticVarRestore.gamePlayO.getMapArray()){
                    if(map.getMapId()!=StaticVarRestore.gamePlayO.getMap().getMapId()){
                        if(map.containsMarkerWithNoBeacon(targetMarker)) {
                            if(StaticVarRestore.gamePlayO.getCurrentMapIndex()!=
                                    StaticVarRestore.gamePlayO.getMapArray().indexOf(map)){
                                newMapIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(map);
                                changeMap = true;
                                break;
                            }
                        }
                    }
                }
                StagePlayObject next = StaticVarRestore.gamePlayO.getStageByMarkerId(targetMarker);
                final int fMapId = newMapIndex;
                if(changeMap){
                    talkDialog.setBackgroundNotice(next, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            StaticVarRestore.gamePlayO.setCurrentMapIndex(fMapId);
                            mapSwitch = true;
                            disableInitialCenter = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(!mapSwitchStart){
                                        mapSwitchStart = true;
                                        executeMapSwitch();
                                    }
                                }
                            },1000);
                        }
                    });
                    bgNotice = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            bgNotice = true;
                        }
                    },3000);//notice frequency controller
                }
                return changeMap;
            }else{
                return false;
            }
        }
    }
}
