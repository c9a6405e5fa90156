package com.lorrelin.map;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBUpdateGameRecordAsyntask;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.GPSService;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.playgame.GameContentParent;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Outdoor guide map (guide type 0). The stages and the player are shown on the WebView map page
 * (Constant.MAP_URL), whose player marker GPSService moves with markMove. Reaching a stage opens
 * its conversation (ConversationActivity) and then its mini-game; the mini-games set isStageFinish,
 * and the stage is recorded as finished when the map comes back.
 */
public class GpsMapActivity extends GameContentParent {

    final String TAG = "GpsMapActivity";

    public static WebView googleMapWebView;
    public static boolean webviewReady = false;
    public static boolean isStageFinish = false;

    WebView mapWebView;
    TextView titleText, progressText;
    Dialog tipsDialog;
    BroadcastReceiver stageReceiver, dirReceiver;

    /**
     * True from opening a stage's conversation until the map is back in front.
     */
    boolean stageRunning = false;
    int lastStage = -1;
    boolean repeatDetectFinishedSpot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_guide_map);
        setContentType(0);

        getGamePlayObject(new GamePlayObjectListener() {
            @Override
            public void onGameLoaded(GamePlayObject gamePlayObject) {
                if (StaticVarRestore.gamePlayO == null) finish();
                else initialMap();
            }
        });
    }

    private void initialMap() {
        titleText = (TextView) findViewById(R.id.gpsMapTitle);
        titleText.setText(StaticVarRestore.gamePlayO.getGameName());
        progressText = (TextView) findViewById(R.id.gpsMapProgress);

        // The next dirFilter broadcast of GPSService carries the current position once.
        findViewById(R.id.gpsMapLocate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPSService.updateDir = true;
            }
        });

        mapWebView = (WebView) findViewById(R.id.gpsMapWebView);
        loadMapPage(mapWebView, new Runnable() {
            @Override
            public void run() {
                googleMapWebView = mapWebView;
                webviewReady = true;
                updateStageMarkers();
            }
        });

        repeatDetectFinishedSpot = NotificationSettings.getBooleanPreferenceSettings(this,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), "detect_finished_spot", false);
        StaticVarRestore.gamePlayO.setCurrentStage(-1);
        isStageFinish = false;
        updateStageMarkers();

        stageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getBundleExtra("data");
                if (data != null) onStageDetected(data.getInt("result", -1));
            }
        };
        dirReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getBundleExtra("data");
                if (data != null && webviewReady) {
                    mapWebView.evaluateJavascript("centerMap(" + data.getDouble("Lat") + "," + data.getDouble("Long") + ")", null);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(stageReceiver, new IntentFilter(Constant.STAGE_FILTER));
        LocalBroadcastManager.getInstance(this).registerReceiver(dirReceiver, new IntentFilter(Constant.DIR_FILTER));

        startGpsService();

        // The position hint is shown the first time only.
        if (checkFirstTimeTutorial()) {
            tipsDialog = SystemDialog.systemImageTextDialog(this, getString(R.string.helpful_tips),
                    getString(R.string.guide_position_hint), getString(R.string.confirm), R.color.blue,
                    R.drawable.map_location_icon, null);
            if (tipsDialog != null) tipsDialog.show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                values.put("type", "enter_map");
                CallDBSQLMethod.InsertDataBaseData(GpsMapActivity.this, "user_behavior_record_data", values);
            }
        }).start();
    }

    /**
     * A stage opens when the player reaches it: in a sequenced guide only the next one, and a
     * finished one only with "detect finished spot" on. Staying at the same stage does not open it
     * again.
     */
    private void onStageDetected(int spotKeyId) {
        if (spotKeyId == -1) lastStage = -1;
        if (spotKeyId == -1 || stageRunning || isFinishing() || StaticVarRestore.gamePlayO == null) return;
        StagePlayObject stage = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
        if (stage == null) return;
        // The stage's position in the stage list, which the content screens index.
        int index = StaticVarRestore.gamePlayO.getStageList().indexOf(stage);
        if (index == lastStage) return;
        lastStage = -1;
        if (stage.getStageFinish()) {
            if (!repeatDetectFinishedSpot) return;
        } else if (StaticVarRestore.gamePlayO.getGameStageSequence() && index != StaticVarRestore.gamePlayO.getGameStep()) {
            return;
        }
        lastStage = index;
        stageRunning = true;
        isStageFinish = false;
        StaticVarRestore.gamePlayO.setCurrentStage(index);
        SoundPlayer.playSound(R.raw.notification_gps_trigger);
        ConversationUtils.startConversationActivity(this, index, 1, stage.getStageImageUri(this).toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // ConversationActivity comes back here itself for a stage without a mini-game: the stage
        // is done once its conversation has been read.
        if (stageRunning) isStageFinish = true;
    }

    /**
     * GPSService's FROM_LINEAR_PUZZLE branch is the one that moves GpsMapActivity.googleMapWebView
     * and reports the nearest stage's spot key id; the notification opens this screen.
     */
    private void startGpsService() {
        GPSService.service_type = GPSService.FROM_LINEAR_PUZZLE;
        Intent intent = new Intent(this, GPSService.class);
        intent.putExtra(GPSService.SERVICE_SOURCE, GPSService.FROM_GPS_GUIDE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stageRunning) {
            stageRunning = false;
            // a stage's mini-game may have changed the service's type or stopped it
            startGpsService();
            if (isStageFinish) finishStage();
        }
    }

    private void finishStage() {
        isStageFinish = false;
        int index = StaticVarRestore.gamePlayO.getCurrentStage();
        ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
        if (index < 0 || index >= stageList.size()) return;
        StagePlayObject stage = stageList.get(index);
        stage.setStageFinish(true);
        if (StaticVarRestore.gamePlayO.getGameStageSequence() && index == StaticVarRestore.gamePlayO.getGameStep()) {
            StaticVarRestore.gamePlayO.setGameStep(index + 1);
        }
        new DBUpdateGameRecordAsyntask(this, new DBUpdateGameRecordAsyntask.DBUpdateGameRecordMethod() {
            @Override
            public void afterDBUpdateGameRecord(String result) {
            }
        }, StaticVarRestore.gamePlayO.getGameId(), stage.getStageId(), stage.getSpotKeyId(), stage.getMarkerId(), 1, -1, "gps");
        updateStageMarkers();
    }

    private void updateStageMarkers() {
        ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
        int finished = 0;
        for (StagePlayObject stage : stageList) {
            if (stage.getStageFinish()) finished++;
        }
        if (progressText != null) progressText.setText(getString(R.string.gps_map_progress, finished, stageList.size()));
        if (webviewReady && mapWebView != null) {
            mapWebView.evaluateJavascript("setMarkers(" + stageMarkers(stageList, false) + ")", null);
        }
    }

    @Override
    protected void onDestroy() {
        webviewReady = false;
        googleMapWebView = null;
        if (stageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dirReceiver);
            stopService(new Intent(this, GPSService.class));
        }
        if (mapWebView != null) mapWebView.destroy();
        super.onDestroy();
    }

    /**
     * Loads the map page; onReady runs once it has loaded.
     */
    static void loadMapPage(WebView webView, final Runnable onReady) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onReady.run();
            }
        });
        webView.loadUrl(Constant.MAP_URL);
    }

    /**
     * The stages as the map page's setMarkers list. A guide shows every stage: done, open (any
     * unfinished one, or only the next in a sequenced guide) or still to come. A puzzle shows the
     * stages on display: answered, open for detection, or found but unanswered.
     */
    static String stageMarkers(ArrayList<StagePlayObject> stageList, boolean puzzle) {
        JSONArray list = new JSONArray();
        boolean sequence = StaticVarRestore.gamePlayO.getGameStageSequence();
        int step = StaticVarRestore.gamePlayO.getGameStep();
        try {
            for (StagePlayObject stage : stageList) {
                String state;
                if (puzzle) {
                    if (!stage.getIsShowing() && !stage.getForDetection()) continue;
                    if (stage.getStageFinish() && !stage.getTmAnswerStatus()) state = "done";
                    else if (stage.getForDetection()) state = "open";
                    else state = "todo";
                } else {
                    if (stage.getStageFinish()) state = "done";
                    else if (!sequence || stageList.indexOf(stage) == step) state = "open";
                    else state = "todo";
                }
                JSONObject marker = new JSONObject();
                marker.put("id", stage.getSpotKeyId());
                marker.put("lat", stage.getGpsLat());
                marker.put("lng", stage.getGpsLong());
                marker.put("name", stage.getStageName());
                marker.put("state", state);
                list.put(marker);
            }
        } catch (JSONException e) {
            Log.e("GpsMapActivity", e.toString());
        }
        return list.toString();
    }
}
