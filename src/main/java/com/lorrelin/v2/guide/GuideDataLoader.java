/*
 * Loads one game's play data into the shared StaticVarRestore.gamePlayO through
 * CallDBSQLMethod.GetAllData, post-processes it in place, then hands it to a callback. For indoor
 * games, a stage is dropped when its marker is found on a map but that marker has no iBeacon
 * object, and the remaining stages are renumbered from zero. Each activity stamp is then linked to
 * the stage with the same spot key, and the stamp's finish flag is derived from that stage. The
 * game id is saved as "currentGuide" in the default shared preferences. Any exception during this
 * work sets the shared object to null, so the callback can receive null.
 */
package com.lorrelin.v2.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class GuideDataLoader {

    /**
     * Receives the processed shared game object, or null when processing threw.
     */
    public abstract static class GuideResult {
        public abstract void gotGuide(GamePlayObject gamePlayObject);
    }

    /**
     * Runs entirely on the calling thread and calls result, when it is non-null, after the try
     * block, whether or not processing failed.
     */
    public void getGuideData(Context context, int gameId, GuideResult result) {
        CallDBSQLMethod.GetAllData(context, gameId);

        try{
            int index=0;
            StaticVarRestore.gamePlayO.updateMultiRoute();
            if(StaticVarRestore.gamePlayO!=null){
                boolean checkDel=StaticVarRestore.gamePlayO.isIndoor();
                // Ids are collected first and removed afterwards, because removing from
                // getStageList inside its own for-each would change the list while it is being
                // iterated.
                if(checkDel) {
                    ArrayList<Integer> delStage = new ArrayList<Integer>();
                    for (StagePlayObject s : StaticVarRestore.gamePlayO.getStageList()) {
                        boolean checkMap = false;
                        int stageMarkerId = s.getMarkerId();
                        for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
                            for (MapMarkerObject mm : m.getMapMarkerList()) {
                                // Only the first marker with a matching id is checked; checkMap
                                // then ends both map loops. A stage whose marker appears on no map
                                // is kept.
                                if (stageMarkerId == mm.getMarkerId()) {
                                    if (mm.getIbeaconObj() == null) {
                                        delStage.add(s.getStageId());
                                    }
                                    checkMap = true;
                                }
                                if (checkMap)
                                    break;
                            }
                            if (checkMap)
                                break;
                        }
                    }
                    // Each collected id removes at most the first stage that carries it. The inner
                    // loop breaks right after the removal, so the cached size b is never used
                    // after the list shrinks.
                    for (int i : delStage) {
                        for (int j = 0, b = StaticVarRestore.gamePlayO.getStageList().size(); j < b; j++) {
                            if (i == StaticVarRestore.gamePlayO.getStageList().get(j).getStageId()) {
                                StaticVarRestore.gamePlayO.getStageList().remove(j);
                                break;
                            }
                        }
                    }
                    // Survivors are renumbered 0, 1, 2 and so on: stages 0,1,2,3 with stage 1
                    // dropped become 0,1,2. After this the ids in delStage no longer match any
                    // stage.
                    for (StagePlayObject s : StaticVarRestore.gamePlayO.getStageList()) {
                        s.setStageId(index);
                        index++;
                    }
                }
                if(StaticVarRestore.gamePlayO.getActivityList()!=null && StaticVarRestore.gamePlayO.getActivityList().size()>0){
                    for(ActivityObject atob:StaticVarRestore.gamePlayO.getActivityList() ){
                        if(atob.getStampList()!=null){
                            for(StampObject so:atob.getStampList() ){
                                for(StagePlayObject spo:StaticVarRestore.gamePlayO.getStageList()  ){
                                    // A stamp binds to the first stage with an equal spot key; the
                                    // break ends the stage scan for that stamp.
                                    if(so.getSpotKeyId()==spo.getSpotKeyId()){
                                        spo.setActivityInfo(atob.getId(),so.getId());
                                        // A finished stage marks the stamp finished. In puzzle
                                        // mode, a true TmAnswerStatus then sets it back to
                                        // unfinished.
                                        if(spo.getStageFinish()){
                                            so.setFinish(true);
                                        }
                                        String strMode= StaticVarRestore.gamePlayO.getMode();
                                        if(strMode!=null && strMode.equals("puzzle")){
                                            if(spo.getTmAnswerStatus()){
                                                so.setFinish(false);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached for every game, including outdoor games with no activities. It is skipped
            // only when an exception occurred earlier.
            SharedPreferences.Editor libpreferenceseditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            libpreferenceseditor.putInt("currentGuide", gameId);
            libpreferenceseditor.apply();
        }catch(Exception e){
            // Discards the partly processed data, so the callback gets null instead.
            StaticVarRestore.gamePlayO =null;
        }
        if (result != null)
            result.gotGuide(StaticVarRestore.gamePlayO);

    }
}
