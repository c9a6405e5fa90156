package com.lorrelin.map;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.blescan.BeaconData;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.EventTriggerObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.playgame.EventPlayActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that turns GPS positions and beacon sightings into finished events for the free
 * puzzle event list held in StaticVarRestore.gamePlayO, then records each finished event and
 * uploads it.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    /**
     * While true, events found by GPS or beacon checks are dropped without a record; calls with
     * isFromCallBack still go through.
     */
    boolean onPause;
    int eventNewCount;
    Handler handler;
    /**
     * Set up on first use in displayEventNotice; stays null if initialVibrate cannot provide one,
     * and vibration is then skipped.
     */
    Vibrator vib;

    // get current location here to check event trigger
    private void checkGpsEvent(Intent mIntent) {
        if (mIntent != null) {
            Bundle bundle = mIntent.getBundleExtra("data");
            // A missing Lat or Long reads as 0, which is still compared against every GPS trigger.
            double bundleLat = bundle.getDouble("Lat", 0);
            double bundleLng = bundle.getDouble("Long", 0);
            EventObject actLevelEvent = null;
            // -1 means no candidate yet; real distances are never negative, so -1 cannot clash
            // with one.
            double dif = -1;

            GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
            ArrayList<EventObject> eventList = gamePlayO.getEventList(); // get free puzzle event list
            if (eventList != null) {
                for (EventObject eObj : eventList) {
                    if (!eObj.getIsFinish()) { //not finish
                        ArrayList<EventTriggerObject> etList = eObj.getEventTriggerList();
                        boolean isTrigger = false;
                        // Nearest distance among this event's matching GPS triggers, with -1 while
                        // none has matched.
                        double actEventDif = -1;

                        if (etList != null) {
                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("trigger_gps")) { // GPS trigger
                                    JSONObject jsObj = etObj.getValueJSONObject();
                                    try {
                                        double eventLat = jsObj.getDouble("lat");
                                        double eventLng = jsObj.getDouble("long");
                                        double range = jsObj.getDouble("range");

                                        double lngDiff = Math.abs(bundleLng - eventLng);
                                        double latDiff = Math.abs(bundleLat - eventLat);

                                        // The test is a square box in degrees, not a circle. With
                                        // range 0.001, diffs of 0.0009 and 0.0009 pass even though
                                        // the straight distance is about 0.00127.
                                        if (lngDiff < range && latDiff < range) {
                                            isTrigger = true;
                                            // Plain degree distance, used only to rank events.
                                            // Diffs 0.0006 and 0.0008 give 0.001.
                                            double difTemp = Math.sqrt((lngDiff * lngDiff) + (latDiff * latDiff));
                                            if (actEventDif == -1 || difTemp < actEventDif) {
                                                actEventDif = difTemp;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A malformed trigger is skipped; the event's other GPS
                                        // triggers are still checked.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // isTrigger is only set inside the etList loop, so etList is never null
                        // below.
                        if (isTrigger) {
                            boolean hasCondition = false;
                            boolean isConditionMet = false;

                            // Each "condition" trigger holds an array of requirements that must
                            // all pass. Passing any one condition trigger is enough.
                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("condition")) { // condition
                                    hasCondition = true;
                                    boolean isConditionPass = true;

                                    JSONArray jsList = etObj.getValueJSONArray();
                                    for (int i = 0; i < jsList.length(); i++) {
                                        try {
                                            JSONObject mObj = jsList.getJSONObject(i);
                                            String tmpString = mObj.getString("type");

                                            switch (tmpString) {
                                                case "event":
                                                    // "-1" on either side means no requirement on that
                                                    // side.
                                                    String beforeId = mObj.getString("before");
                                                    String afterId = mObj.getString("after");

                                                    boolean beforeTrigger = true;
                                                    boolean afterTrigger = true;

                                                    // the first event with the given id decides
                                                    if (!beforeId.equals("-1")) {
                                                        // An id that matches no event fails the requirement.
                                                        // "before" needs the event unfinished, "after" needs
                                                        // it finished.
                                                        beforeTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(beforeId)) {
                                                                beforeTrigger = !eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (!afterId.equals("-1")) {
                                                        afterTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(afterId)) {
                                                                afterTrigger = eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTrigger && afterTrigger) {
                                                        // This continue applies to the for loop, so it moves
                                                        // to the next requirement and skips the fail check
                                                        // below.
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }

                                                    // This break leaves only the switch; the fail check
                                                    // below then ends the loop.
                                                    break;

                                                case "spot":
                                                    int beforeSpot = mObj.getInt("before");
                                                    int afterSpot = mObj.getInt("after");

                                                    ArrayList<StagePlayObject> stageList = gamePlayO.getStageList();
                                                    boolean beforeTriggerSpot = true;
                                                    boolean afterTriggerSpot = true;

                                                    // the first stage with the given spot decides
                                                    if (beforeSpot != -1) {
                                                        // A spot with no matching stage fails. "before"
                                                        // needs that stage unfinished.
                                                        beforeTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == beforeSpot) {
                                                                beforeTriggerSpot = !stageObj.getStageFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (afterSpot != -1) {
                                                        // "after" needs the stage showing and
                                                        // getTmAnswerStatus false.
                                                        afterTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == afterSpot) {
                                                                afterTriggerSpot = stageObj.getIsShowing() && !stageObj.getTmAnswerStatus();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTriggerSpot && afterTriggerSpot) {
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }
                                                    break;

                                                default:
                                                    // An unknown requirement type fails the whole
                                                    // condition set.
                                                    isConditionPass = false;
                                                    break;
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A malformed requirement fails the set and ends its
                                            // loop.
                                            isConditionPass = false;
                                            break;
                                        }

                                        if (!isConditionPass) {
                                            break;
                                        }
                                    }

                                    // one fully passing condition set is enough
                                    if (isConditionPass) {
                                        isConditionMet = true;
                                        break;
                                    }
                                }
                            }

                            // events without conditions pass as well
                            if (!hasCondition || isConditionMet) {
                                // The nearest qualifying event wins. The test is strict, so on a
                                // tie the one earlier in the list stays.
                                if (dif == -1 || actEventDif < dif) {
                                    dif = actEventDif;
                                    actLevelEvent = eObj;
                                }
                            }
                        }


                    }
                }
            }

            // At most one event is recorded for each location update.
            if (actLevelEvent != null) {
                saveEventRecord(actLevelEvent, false);
            }
        }
    }

    private void checkBeaconEvent(ArrayList<BeaconData> myList) {
        // Re-read on every scan so that a changed adjustment applies right away.
        signalAdjust = getSignalAdjust();
        EventObject actLevelEvent = null;

        GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
        ArrayList<EventObject> eventList = gamePlayO.getEventList(); // get free puzzle event list
        if (eventList != null) {

            // Beacons are tried in list order. The first beacon that yields a qualifying event
            // wins; unlike the GPS check, signal strength does not rank them.
            for (BeaconData beaconData : myList) {
                if (beaconData == null) {
                    continue;
                }
                String uuid = beaconData.beaconUuid;
                int major = beaconData.major;
                int minor = beaconData.minor;
                // RSSI is negative in dBm; stronger signals are closer to zero.
                byte rssi = beaconData.rssi;

                for (EventObject eObj : eventList) {
                    if (!eObj.getIsFinish()) { //not finish
                        ArrayList<EventTriggerObject> etList = eObj.getEventTriggerList();
                        boolean isTrigger = false;

                        if (etList != null) {
                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("trigger_beacon")) {
                                    JSONObject jsObj = etObj.getValueJSONObject();
                                    try {
                                        String bcUuid = jsObj.getString("bcn_UUID");
                                        int bcMajor = jsObj.getInt("bcn_major");
                                        int bcMinor = jsObj.getInt("bcn_minor");
                                        int bcRssi = jsObj.getInt("bcn_rssi");

                                        if (uuid.equals(bcUuid) && bcMajor == major && bcMinor == minor
                                                && rssi * -1 < bcRssi + signalAdjust) {
                                            isTrigger = true;
                                            // One matching beacon trigger is enough for this
                                            // event.
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (isTrigger) {
                            boolean hasCondition = false;
                            boolean isConditionMet = false;

                            for (EventTriggerObject etObj : etList) {
                                if (etObj.getType().equals("condition")) { // condition
                                    hasCondition = true;
                                    boolean isConditionPass = true;

                                    JSONArray jsList = etObj.getValueJSONArray();
                                    for (int i = 0; i < jsList.length(); i++) {
                                        try {
                                            JSONObject mObj = jsList.getJSONObject(i);
                                            String tmpString = mObj.getString("type");

                                            switch (tmpString) {
                                                case "event":
                                                    String beforeId = mObj.getString("before");
                                                    String afterId = mObj.getString("after");

                                                    boolean beforeTrigger = true;
                                                    boolean afterTrigger = true;

                                                    // the first event with the given id decides
                                                    if (!beforeId.equals("-1")) {
                                                        beforeTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(beforeId)) {
                                                                beforeTrigger = !eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (!afterId.equals("-1")) {
                                                        afterTrigger = false;
                                                        for (EventObject eObj2 : eventList) {
                                                            if (eObj2.getId().equals(afterId)) {
                                                                afterTrigger = eObj2.getIsFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTrigger && afterTrigger) {
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }

                                                    break;

                                                case "spot":
                                                    int beforeSpot = mObj.getInt("before");
                                                    int afterSpot = mObj.getInt("after");

                                                    ArrayList<StagePlayObject> stageList = gamePlayO.getStageList();
                                                    boolean beforeTriggerSpot = true;
                                                    boolean afterTriggerSpot = true;

                                                    // the first stage with the given spot decides
                                                    if (beforeSpot != -1) {
                                                        beforeTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == beforeSpot) {
                                                                beforeTriggerSpot = !stageObj.getStageFinish();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (afterSpot != -1) {
                                                        afterTriggerSpot = false;
                                                        for (StagePlayObject stageObj : stageList) {
                                                            if (stageObj.getSpotKeyId() == afterSpot) {
                                                                afterTriggerSpot = stageObj.getIsShowing() && !stageObj.getTmAnswerStatus();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (beforeTriggerSpot && afterTriggerSpot) {
                                                        continue;
                                                    } else {
                                                        isConditionPass = false;
                                                    }
                                                    break;

                                                default:
                                                    isConditionPass = false;
                                                    break;
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            isConditionPass = false;
                                            break;
                                        }

                                        if (!isConditionPass) {
                                            break;
                                        }
                                    }

                                    // one fully passing condition set is enough
                                    if (isConditionPass) {
                                        isConditionMet = true;
                                        break;
                                    }
                                }
                            }

                            // events without conditions pass as well
                            if (!hasCondition || isConditionMet) {
                                // The first qualifying event for this beacon is taken; this break
                                // ends the event loop and the check below ends the beacon loop.
                                actLevelEvent = eObj;
                                break;
                            }

                        }
                    }
                }

                if (actLevelEvent != null) {
                    break;
                }
            }
        }

        if (actLevelEvent != null) {
            Log.e("Event", "BEACON_TRIGGER");
            saveEventRecord(actLevelEvent, false);
        }
    }

    /**
     * Marks an event finished in the database, the record table and memory, shows it, and starts
     * an upload. Scan paths pass false; calls with true show the event even if it is already
     * finished.
     */
    private void saveEventRecord(EventObject actLevelEvent, boolean isFromCallBack) {
        if (onPause && !isFromCallBack) {
            return;
        }

        // Showing first means a finished event still gets shown on the callback path before the
        // return below.
        if (isFromCallBack) { // forced display, also for finished events
            displayEventNotice(actLevelEvent);
        }

        if (actLevelEvent.getIsFinish()) { // event already finished
            return;
        }

        // Scan paths show only events that were not finished yet, so repeat triggers stay silent.
        if (!isFromCallBack) {
            displayEventNotice(actLevelEvent);
        }

        // One local-time string with second precision is shared by the event row, the record row
        // and the object, so all three match.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put("time", timeStr);
        values.put("is_finish", 1);
        CallDBSQLMethod.UpdateDataBaseData(this, values, "guide_event_data", "id = " + actLevelEvent.getId());

        UserObject user = getUserObject();
        long userId;
        if (user != null) {
            userId = user.getUserId();
        } else {
            // -1 stands for no signed-in user; the record is still written.
            userId = -1;
        }

        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        cv.put("guide_id", actLevelEvent.getGuideId());
        cv.put("event_id", actLevelEvent.getId());
        cv.put("time", timeStr);
        CallDBSQLMethod.InsertDataBaseData(this, "guide_event_record_data", cv);

        // Updated only after both database writes, so later checks in this session see it as
        // finished and skip it.
        actLevelEvent.setIsFinish(1);
        actLevelEvent.setTime(timeStr);

        updateEventCount(eventNewCount + 1);

        //upload record
        uploadGuideEventRecord(this, null);
    }

    private void displayEventNotice(final EventObject event){
        // Shown 300 ms later on the handler rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent eventIntent = new Intent(FreePuzzleMap.this, EventPlayActivity.class);
                eventIntent.putExtra("event_id", event.getId());
                startActivity(eventIntent);
                if(vib == null){
                    initialVibrate();
                }
                if(vib != null){
                    // Vibrates for 1000 ms.
                    vib.vibrate(1000);
                }
                // Sound plays only for events set to show a dialog; the activity and vibration
                // happen either way.
                if (event.getShowDialog()) {
                    SoundPlayer.playSound(R.raw.notification_gps_trigger);
                }
            }
        }, 300);
    }

    /**
     * Receives true on a successful upload or when there was nothing to send, false otherwise. It
     * may run on a background thread.
     */
    interface AfterRecordUpload {
        void onUpload(boolean success);
    }

    private void uploadGuideEventRecord(final Context context, final AfterRecordUpload afterRecordUpload) {
        // The database work runs on a new thread, not on the caller's thread.
        Thread funThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // mark all records as being uploaded (-1)
                    ContentValues cv = new ContentValues();
                    // A null where clause marks every record, including those left at -1 by
                    // earlier failed uploads, so they are sent again. Rows inserted after this
                    // point are not marked and survive the deletion below unless the column
                    // default is -1.
                    cv.put("upload", -1);
                    CallDBSQLMethod.UpdateDataBaseData(context, cv, "guide_event_record_data", null);

                    // null means nothing to send, which counts as success.
                    JSONObject sendJsonObject = CallDBSQLMethod.getGuideEventRecordData(context);
                    if (sendJsonObject != null) {
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://puzzle-api.example/api/guide/event/record/upload", sendJsonObject,
                                new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(final JSONObject response) {
                                        // The deletion runs on its own thread, not on the thread
                                        // that delivers the Volley response.
                                        Thread funThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String rtnCode = response.getString("RtnCode");
                                                    // Only RtnCode "S" counts as success. Any other code
                                                    // leaves the rows marked, and the next upload marks
                                                    // and sends them again.
                                                    if ("S".equals(rtnCode)) {
                                                        Log.i("FreePuzzleMap", "deleteGuideEventRecord");
                                                        // Deletes only the rows marked before sending.
                                                        CallDBSQLMethod.clearTableData(context, "guide_event_record_data", " WHERE upload = -1 ");
                                                        if (afterRecordUpload != null) {
                                                            afterRecordUpload.onUpload(true);
                                                        }
                                                    } else {
                                                        if (afterRecordUpload != null) {
                                                            afterRecordUpload.onUpload(false);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A response without RtnCode lands here and counts
                                                    // as failure.
                                                    e.printStackTrace();
                                                    if (afterRecordUpload != null) {
                                                        afterRecordUpload.onUpload(false);
                                                    }
                                                }
                                            }
                                        });
                                        funThread.start();
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network or server error nothing is deleted.
                                if (afterRecordUpload != null) {
                                    afterRecordUpload.onUpload(false);
                                }
                            }
                        });
                        MySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
                    } else {
                        if (afterRecordUpload != null) {
                            afterRecordUpload.onUpload(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (afterRecordUpload != null) {
                        afterRecordUpload.onUpload(false);
                    }
                }
            }
        });
        funThread.start();
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
