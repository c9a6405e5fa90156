/*
 * Runs a continuous camera barcode scan and matches each decoded text against the game state held
 * in StaticVarRestore.gamePlayO. The scan callback accepts one decode at a time through
 * isScanning, waits one second on a Timer thread, and then checks the text in a fixed order. It
 * first looks the text up as a stage QR through CallDBSQLMethod, then falls back to events whose
 * "trigger_qrcode" text equals it and whose "condition" triggers pass. A match is returned to the
 * caller with setResult and the screen finishes; a miss shows a toast and re-enables scanning. If
 * no game state exists at creation, a GetGamePlayDataAsyntask is created for the saved game id,
 * and torch state is kept in step through the TorchListener callbacks.
 */
package com.lorrelin.zxing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.lorrelin.R;
import com.lorrelin.asynctask.GetGamePlayDataAsyntask;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.EventTriggerObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TorchListener so barcodeView reports real torch changes back through onTorchOn and
 * onTorchOff, which drive isTorchOn and the button image.
 */
public class ScannerActivity extends ImmersiveActivity implements DecoratedBarcodeView.TorchListener{

    Toolbar mToolbar;
    TextView toolbarTitle;

    LinearLayout titleLorrelinIcon;
    View titleLayout;

    private CompoundBarcodeView barcodeView;
    /**
     * Receives every decode from decodeContinuous, and from decodeSingle through triggerScan, so
     * the isScanning guard covers both paths.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            // While a decode is being resolved, later decodes are dropped; the flag is cleared
            // only when the match fails, so a returned result leaves scanning blocked until the
            // activity closes.
            if(!isScanning){
                isScanning = true;
                showProgressDialog();
                // A fresh Timer per accepted decode runs the matching one second later on the
                // Timer's background thread, which is why every toast below goes through
                // runOnUiThread.
                final Timer scanTimer = new Timer();
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the task ends this Timer's thread after its single run
                        // instead of leaving it idle.
                        scanTimer.cancel();
                        // nextStep means a result was sent back and the screen is finishing, so
                        // isScanning must stay true; qrcodeFound separates "an event has this QR
                        // but its conditions failed" from "nothing knows this QR".
                        boolean nextStep = false;
                        boolean qrcodeFound = false;
                        String eventId = null;
                        String targetAddress = result.getText();

                        // Non-empty text is matched; empty text goes to the branch near the end
                        // that shows no_search_result; null text skips both and only closes the
                        // dialog and re-enables scanning.
                        if(targetAddress != null && targetAddress.length() > 0){
                            GamePlayObject gamePlayObject = StaticVarRestore.gamePlayO;
                            // Without loaded game state nothing can be matched, so this path
                            // closes the dialog and clears isScanning itself before returning,
                            // letting a later decode retry.
                            if(gamePlayObject == null) {
                                closeProgressDialog();
                                isScanning = false;
                                return;
                            }

                            gamePlayObject.getGameId();
                            // A database hit alone is not enough: the stage counts as in range
                            // only if getStageByKeyId also finds its spot key id in the in-memory
                            // game.
                            StagePlayObject sopObj = CallDBSQLMethod.getStageDataByQr(ScannerActivity.this, targetAddress);
                            boolean inRange = false;
                            int targetId = -1;
                            if(sopObj != null){
                                StagePlayObject stageInMemory = StaticVarRestore.gamePlayO
                                        .getStageByKeyId(sopObj.getSpotKeyId());
                                inRange = stageInMemory != null;
                                if(inRange)
                                    targetId = sopObj.getSpotKeyId();
                            }



                            // The event search runs only when the stage path failed. Events are
                            // checked in list order without stopping at a match, so eventId ends
                            // up holding the last matching event.
                            if(!inRange){
                                GamePlayObject mGamePlayObject = StaticVarRestore.gamePlayO;

                                ArrayList<EventObject> evoList = mGamePlayObject.getEventList();

                                if(evoList != null){
                                    for(EventObject e : evoList ){

                                        ArrayList<EventTriggerObject> eventTriggerObjectList = e.getEventTriggerList();

                                        boolean isQrcode = false;
                                        if(eventTriggerObjectList != null) {
                                            for (EventTriggerObject eventTriggerO : eventTriggerObjectList) {
                                                // The first trigger_qrcode trigger whose "text"
                                                // equals the scan marks this event as QR-matched; a
                                                // JSON error on one trigger is logged and the next
                                                // trigger is tried.
                                                if (eventTriggerO.getType().equals("trigger_qrcode")) {
                                                    JSONObject QrcodeText = eventTriggerO.getValueJSONObject();
                                                    try {
                                                        String qrcodeText = QrcodeText.getString("text");
                                                        if (qrcodeText != null && qrcodeText.equals(targetAddress)) {
                                                            isQrcode = true;
                                                            qrcodeFound = true;
                                                            break;
                                                        }
                                                    } catch (JSONException f) {
                                                        f.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        if(isQrcode) {

                                            // The event matches when any "condition" trigger has all of its conditions met
                                            boolean matchCondition = false;
                                            // hasCondition separates an event with no condition
                                            // trigger, which matches on the QR alone, from one
                                            // whose conditions exist but all fail.
                                            boolean hasCondition = false;

                                            for(EventTriggerObject eventTriggerO : eventTriggerObjectList) {
                                                if(eventTriggerO.getType().equals("condition")) {
                                                    if(!hasCondition)
                                                        hasCondition = true;

                                                    // matchCondition restarts as true for each condition
                                                    // trigger and stays true only if every entry in its
                                                    // array passes; an empty array therefore passes.
                                                    matchCondition = true;
                                                    JSONArray conditionArray = eventTriggerO.getValueJSONArray();
                                                    for (int i = 0; i < conditionArray.length(); i++) {
                                                        try {
                                                            JSONObject conditionJson = conditionArray.getJSONObject(i);
                                                            String type = conditionJson.getString("type");
                                                            switch (type) {
                                                                // "before" names an event that must not be finished
                                                                // yet and "after" one that must be finished, with
                                                                // "-1" disabling that side. An id not in the list
                                                                // fails. Example: before "-1" and after "7" with
                                                                // event 7 finished gives true && true, so the entry
                                                                // passes.
                                                                case "event": {
                                                                    String beforeId = conditionJson.getString("before");
                                                                    String afterId = conditionJson.getString("after");
                                                                    boolean beforeCondition = true;
                                                                    boolean afterCondition = true;
                                                                    if (!beforeId.equals("-1")) {
                                                                        beforeCondition = false;
                                                                        for (EventObject eo : evoList) {
                                                                            if (eo.getId().equals(beforeId)) {
                                                                                beforeCondition = !eo.getIsFinish();
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                    if (!afterId.equals("-1")) {
                                                                        afterCondition = false;
                                                                        for (EventObject eo : evoList) {
                                                                            if (eo.getId().equals(afterId)) {
                                                                                afterCondition = eo.getIsFinish();
                                                                                break;
                                                                            }
                                                                        }
                                                                    }


                                                                    matchCondition = beforeCondition && afterCondition;
                                                                    break;
                                                                }
                                                                // "before" names a spot whose stage must not be
                                                                // finished; "after" names a spot that must be
                                                                // showing with tmAnswerStatus false; -1 disables a
                                                                // side and an unknown key id fails. Example: before
                                                                // 3 with stage 3 finished makes beforeCondition
                                                                // false, so the entry fails whatever "after" says.
                                                                case "spot": {
                                                                    int beforeId = conditionJson.getInt("before");
                                                                    int afterId = conditionJson.getInt("after");
                                                                    ArrayList<StagePlayObject> stageList = mGamePlayObject.getStageList();
                                                                    boolean beforeCondition = true;
                                                                    boolean afterCondition = true;
                                                                    if (beforeId != -1) {
                                                                        beforeCondition = false;
                                                                        for (StagePlayObject sp : stageList) {
                                                                            if (sp.getSpotKeyId() == beforeId) {
                                                                                beforeCondition = !sp.getStageFinish();
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    if (afterId != -1) {
                                                                        afterCondition = false;
                                                                        for (StagePlayObject sp : stageList) {
                                                                            if (sp.getSpotKeyId() == afterId) {
                                                                                afterCondition = sp.getIsShowing() && !sp.getTmAnswerStatus();
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    matchCondition = beforeCondition && afterCondition;
                                                                    break;
                                                                }
                                                                default:
                                                                    // unknown condition types never match
                                                                    matchCondition = false;
                                                                    break;

                                                            }
                                                            // The first failing entry stops this trigger's
                                                            // checks, since all of its entries must pass.
                                                            if (!matchCondition) {
                                                                break;
                                                            }
                                                        } catch (JSONException er) {
                                                            er.printStackTrace();
                                                            matchCondition = false;
                                                            break;
                                                        }
                                                    }
                                                    // One passing condition trigger is enough, so any
                                                    // remaining triggers are not evaluated.
                                                    if(matchCondition){
                                                        break;
                                                    }
                                                }
                                            }

                                            // Reached with matchCondition false only when
                                            // condition triggers existed and none passed; with
                                            // none at all the QR match alone qualifies the event.
                                            if(!hasCondition){
                                                matchCondition = true;
                                            }

                                            if (matchCondition) {
                                                //if the event's condition are match
                                                eventId = e.getId();
                                                nextStep = true;
                                            }


                                        }
                                    }
                                }

                            }


                            // A stage match takes priority over any event match and returns its
                            // spot key id as an int extra; setResult and finish are called from
                            // the Timer thread.
                            if(inRange){
                                nextStep = true;
                                Intent intent = new Intent();
                                intent.putExtra("spot_key_id", targetId );


                                setResult(RESULT_OK, intent);
                                finishActivity();

                            } else {
                                // The screen stays open on a miss: conditions_not_match if some
                                // event carried this QR, otherwise no_search_result, and
                                // isScanning is cleared further down so scanning resumes.
                                if(!nextStep){
                                    if (qrcodeFound) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    Toast.makeText(ScannerActivity.this.getApplicationContext(), R.string.event_condition_not_match, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    Toast.makeText(ScannerActivity.this.getApplicationContext(), R.string.no_search_result, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    // The event id goes back as a String extra under "event_id",
                                    // while a stage match uses the int "spot_key_id", so the
                                    // caller can tell which kind of result arrived.
                                    Intent intent = new Intent();
                                    intent.putExtra("event_id", eventId );
                                    setResult(RESULT_OK, intent);
                                    finishActivity();

                                }
                            }
                        } else if (targetAddress != null) {
                            // RESULT_CANCELED is set but the screen is not finished, so a later
                            // scan can still replace the result.
                            setResult(RESULT_CANCELED);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ScannerActivity.this, R.string.no_search_result, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        // Runs for every path except the early return for missing game state,
                        // including after finishActivity has already been called.
                        closeProgressDialog();
                        if (!nextStep) {
                            isScanning = false;
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    /**
     * Set only when game data had to be loaded at creation; onDestroy uses it to dismiss its
     * dialog.
     */
    GetGamePlayDataAsyntask gamePlayDataAsyntask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.qr_scanner);

        // decodeContinuous registers the shared callback, so decoding starts whenever barcodeView
        // is resumed in onResume.
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.decodeContinuous(callback);
        barcodeView.getStatusView().setTextAppearance(ScannerActivity.this, android.R.style.TextAppearance_Medium);
        // The framing rectangle is a square as wide as StaticVarRestore.screenWidth; for example
        // 1080 gives a 1080 by 1080 scan area.
        int width = StaticVarRestore.screenWidth;
        int scannerHeight = width;
        barcodeView.getBarcodeView().setFramingRectSize(new Size(width, scannerHeight));
        // The library status text is copied into this layout's statusView and then cleared in the
        // library view, so it is shown once; the bottom margin of 50 is in pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) barcodeView.getStatusView().getLayoutParams();
        params.setMargins(0,0,0,50);
        barcodeView.getStatusView().setLayoutParams(params);
        statusView = (TextView) findViewById(R.id.statusView);
        statusView.setText(barcodeView.getStatusView().getText().toString());
        barcodeView.getStatusView().setText("");
        barcodeView.setTorchListener(this);
        torchSwitch = (ImageView) findViewById(R.id.torchSwitch);
        // The button appears only when the device reports a camera flash. A click only asks
        // barcodeView to switch; the image and isTorchOn change when the listener callbacks
        // arrive.
        if (hasTorch()) {
            torchSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isTorchOn){
                        if(hasTorch()) {
                            barcodeView.setTorchOff();
                        }
                    } else if(!isTorchOn) {
                        if(hasTorch())
                            barcodeView.setTorchOn();
                    }
                }
            });
            torchSwitch.setVisibility(View.VISIBLE);
        } else {
            torchSwitch.setVisibility(View.GONE);
        }


        if(StaticVarRestore.gamePlayO == null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Uses the "currentGuide" preference as the game id, or -1 when it was never saved;
            // any result other than "success" closes the screen.
            int gameId =  prefs.getInt("currentGuide", -1);

            gamePlayDataAsyntask = new GetGamePlayDataAsyntask(this, gameId,new GetGamePlayDataAsyntask.GetGamePlayDataMethod() {
                @Override
                public void afterGetGamePlayData(String result) {
                    if(!result.equals("success")){
                        finishActivity();
                    }
                }
            });
        }

    }

    ImageView torchSwitch;
    TextView statusView;


    /**
     * Armed by a long press of back and cleared again after three seconds by onKeyLongPress.
     */
    boolean debugReady=false;

    /**
     * Callback type that receives a single string result.
     */
    public interface DataMatchingMethod{
        void afterMatching(String result);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loader's dialog so it is not left attached to the destroyed activity.
        if(gamePlayDataAsyntask != null){
            gamePlayDataAsyntask.dismissDialog();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    /**
     * Passing zero for both animations after finish closes the screen without a transition; every
     * exit in this class goes through here.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview runs only between onResume and onPause, so the camera is released
        // while the screen is hidden.
        barcodeView.resume();
    }

    @Override
    public void onBackPressed() {
        // Back always reports cancellation, even if an earlier empty scan already set
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finishActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Public methods taking a View fit layout onClick handlers for pausing and resuming the
     * preview by hand.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    public void triggerScan(View view) {
        // Decodes one frame with the same callback, so the isScanning guard and matching behave
        // exactly as for continuous scans.
        barcodeView.decodeSingle(callback);
    }

    /**
     * True from an accepted decode until its match fails; stays true once a result has been
     * returned.
     */
    boolean isScanning = false;

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press of back arms debugReady and starts a three second Timer that clears it; a
        // second long press inside that window disarms it at once. The event is consumed either
        // way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(debugReady) {
                debugReady = false;
            } else {
                debugReady = true;

                final Timer debugTimer = new Timer();
                debugTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        debugReady = false;
                        debugTimer.cancel();
                    }
                }, 3000);
            }
            return true;

        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Mirrors the torch state reported by barcodeView and is read by the torch button's click
     * handler.
     */
    boolean isTorchOn = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key events go to barcodeView first, and the activity's default handling runs only if the
        // view does not consume them.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTorchOn() {
        // Updates the flag and the button image together so the next click switches the torch off.
        isTorchOn = true;
        torchSwitch.setBackgroundResource(R.drawable.on_flash_on_click);
    }

    @Override
    public void onTorchOff() {
        // Resets the flag and the image so the next click switches the torch back on.
        isTorchOn = false;
        torchSwitch.setBackgroundResource(R.drawable.on_flash_off_click);

    }

    public boolean hasTorch() {
        // Reads the system camera-flash feature on each call; it is checked at creation and again
        // on every button click.
        return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }



}
