/*
 * Runs the team step of a group puzzle game before the puzzle map opens, and finishes once a map
 * is started or the player leaves. When the puzzle is new, three steps run in a fixed order.
 * executeTeamCheck uploads and deletes any pending local puzzle record, then
 * executeEventRecordCheck uploads and clears pending event records, then getUserProgressRecord
 * asks the server for the user's team progress. Each step passes its raw response, or null on
 * failure, to a DataMatchingMethod callback. doTeamCheck reads that result and either shows the
 * create/join/solo buttons, loads the team page in a WebView, or writes the server's progress into
 * the local SQLite tables and launches the map. The team page calls back through the
 * JavaScriptHandler bridge to start the game, dismiss the team or control the intro voice.
 * guideId, userToken, the beacon flag and StaticVarRestore.gamePlayO are shared by every step.
 */
package com.lorrelin.web;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBDeleteGameRecordAsyntask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.PuzzleDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.map.FreePuzzleMap;
import com.lorrelin.map.GpsFreePuzzleMap;
import com.lorrelin.map.GpsPuzzleMap;
import com.lorrelin.map.OnlinePuzzleMap;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.AutoResizeTextView;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ImmersiveActivity, which supplies getGamePlayObject, forceGetGamePlayObject and the
 * progress dialog helpers used here. All real setup waits for the first game object callback in
 * onCreate.
 */
public class OnlineGroupMatch extends ImmersiveActivity
{
    final String TAG = "OnlineGroupMatch";
    /**
     * Array-of-Uri file chooser callback stored by onShowFileChooser. It stays set until
     * onActivityResult answers request 101 and clears it.
     */
    private ValueCallback<Uri[]> afterLolipop;
    /**
     * Single-Uri file chooser callback stored by the openFileChooser overloads. onActivityResult
     * checks it before afterLolipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * True when the loaded game contains beacons. It decides whether Bluetooth is switched on in
     * onCreate and off in onBackPressed. It also keeps the GPS map activities out of every launch
     * path, since gps requires beacon to be false.
     */
    protected boolean beacon = false;
    /**
     * Resolved once, when the activity is constructed. On a device without Bluetooth
     * getDefaultAdapter returns null, and the try blocks around each use absorb the resulting
     * exception.
     */
    protected BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Puzzle row for guideId, loaded in onCreate. proceedActivity reloads it when it is still
     * null. doTeamCheck and startGame use their own local puzzle variables instead of this field.
     */
    Puzzle puzzle;
    WebView webView;
    LinearLayout titleLorrelinIcon;
    View titleLayout, noVideo, refresh;
    Dialog inputDialog;
    View matchView,join,create,skip;
    TextView progressStatus;
    View progressBar;
    ImageView titleRefresh;
    /**
     * userToken comes from the launching intent and is sent with every team request. url is the
     * team page address built in showTeamView and reused by the refresh button.
     */
    String userToken,url;
    /**
     * Read with getIntExtra and widened to long. A missing int value yields -1, which onCreate
     * treats as a reason to finish.
     */
    long guideId;
    /**
     * Created lazily by playVoice from the puzzle's beginning voice, and stopped and released in
     * onDestroy.
     */
    MediaPlayer mp;
    /**
     * openNextStage is armed by a status 2 record on a type 0 puzzle. It lets exactly one later
     * status 0 record get stage_for_detection 1, and hasOpenStage then latches true. With statuses
     * 2, 0, 0 in that order, the second record is opened and the third is not. A status 1 record
     * also sets hasOpenStage, and no status 0 record after it is opened.
     */
    boolean openNextStage = false;
    boolean hasOpenStage = false;
    /**
     * True only after pauseVoice paused a playing player. resumeVoice therefore restarts sound
     * that was paused, never sound that was never started.
     */
    boolean isPause = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_group_match);

        // Everything after this runs in the game object callback. Until it fires, no views are
        // looked up and no request is sent.
        getGamePlayObject(new GamePlayObjectListener() {
            @Override
            public void onGameLoaded(final GamePlayObject game)
            {
                // Reads the static game object rather than the callback argument. A null there
                // ends the activity before any intent data is read.
                final GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
                if(gamePlayO != null)
                {
                    beacon = gamePlayO.containBeacons();
                }
                else
                {
                    finishActivity();
                    return;
                }

                // Bluetooth is needed only for beacon games. If the adapter is off,
                // userBluetoothSwitch is set to false and the adapter is switched on.
                // onBackPressed later switches it off only when that flag is still false.
                if(beacon)
                {
                    try
                    {
                        if(!mBLEAdapter.isEnabled())
                        {
                            StaticVarRestore.userBluetoothSwitch = false;
                            mBLEAdapter.enable();
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }

                Intent i = getIntent();
                if(i!=null)
                {
                    // Both extras must be present, or userToken stays null and the activity
                    // finishes below.
                    if(i.hasExtra("user_token") && i.hasExtra("guide_id"))
                    {
                        userToken = i.getStringExtra("user_token");
                        guideId = i.getIntExtra("guide_id",-1);
                    }
                }

                if(userToken!=null&&guideId!=-1)
                {
                    puzzle = CallDBSQLMethod.getPuzzleData((int) guideId);
                    // A missing puzzle or a puzzle_new value other than 0 skips team matching. If
                    // the puzzle exists, the matching map activity is started, and the activity
                    // then finishes either way. Only puzzle_new equal to 0 reaches the team UI.
                    if(puzzle == null || puzzle.getPuzzleNew()!=0)
                    {
                        if(puzzle != null)
                        {
                            // gps is true only when the game has no beacons and its indoor value
                            // is 0. Within each branch, type 0 and type 1 choose between two map
                            // activities, and any other type starts nothing.
                            boolean gps =(!beacon&&gamePlayO!=null&&gamePlayO.getIndoor()==0);
                            if(gps)
                            {
                                if(puzzle.getType() == 0)
                                {
                                    startActivity(new Intent(OnlineGroupMatch.this, GpsPuzzleMap.class));
                                }
                                else if(puzzle.getType() == 1)
                                {
                                    startActivity(new Intent(OnlineGroupMatch.this, GpsFreePuzzleMap.class));
                                }
                            }
                            else
                            {
                                if(puzzle.getType() == 0)
                                {
                                    startActivity(new Intent(OnlineGroupMatch.this, OnlinePuzzleMap.class));
                                }
                                else if(puzzle.getType() == 1)
                                {
                                    startActivity(new Intent(OnlineGroupMatch.this, FreePuzzleMap.class));
                                }
                            }
                        }
                        finishActivity();
                    }
                    else
                    {
                        // initBackground must run before doTeamCheck. Every callback of the check
                        // touches the views that it looks up.
                        initBackground();
                        doTeamCheck();
                    }
                }
                else
                {
                    finishActivity();
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resumes only a voice that onPause paused; it does not start one.
        resumeVoice();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        pauseVoice();
    }

    /**
     * Starts the upload-then-progress chain and interprets the final progress response. It also
     * runs again from the retry button shown when parsing fails.
     */
    private void doTeamCheck()
    {
        executeTeamCheck(new DataMatchingMethod()
        {
            public void onDataResponse(final String mString)
            {
                // The result can arrive on Volley's main-thread listener or on a worker thread, so
                // parsing and the many database writes below are moved onto a fresh thread.
                new Thread(
                        new Runnable() {
                            public void run()
                            {
                                getGamePlayObject(
                                        new GamePlayObjectListener() {
                                            @Override
                                            public void onGameLoaded(final GamePlayObject mGame)
                                            {
                                                // This local puzzle shadows the field. The case 3
                                                // record cleanup and every type check in the record
                                                // loop use it.
                                                final Puzzle puzzle = mGame.getPuzzle();
                                                progressBar.setVisibility(View.GONE);
                                                try
                                                {
                                                    // mString is null whenever any step of the chain
                                                    // failed. Building a JSONObject from it throws, so
                                                    // failures end in the catch block's retry state.
                                                    JSONObject result = new JSONObject(mString);
                                                    final String RtnCode = result.getString("RtnCode");
                                                    String RtnMessage = result.getString("RtnMessage");
                                                    // RtnCode values other than S1 and S2 fall through
                                                    // with no view shown and the progress bar already
                                                    // hidden.
                                                    switch(RtnCode)
                                                    {
                                                        // no team yet
                                                        case "S1":
                                                            showMatchView();
                                                            break;
                                                        // team exists, restore its progress locally
                                                        case "S2":
                                                            JSONObject RtnData = result.getJSONObject("RtnData");
                                                            // Every event of this guide is first reset to
                                                            // unfinished with an empty time. After the loop,
                                                            // only the events listed by the server are finished.
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("is_finish",0);
                                                            cv.put("time","");
                                                            CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this,cv,"guide_event_data","guide_id = "+guideId);

                                                            JSONArray events = RtnData.getJSONArray("events");
                                                            for(int i=0;i<events.length();i++)
                                                            {
                                                                JSONObject event = events.getJSONObject(i);
                                                                String eventId = event.getString("event_id");
                                                                String time = event.getString("time");
                                                                ContentValues cEvent = new ContentValues();
                                                                cEvent.put("is_finish",1);
                                                                cEvent.put("time",time);
                                                                cEvent.put("read_status",1);

                                                                // The event id is a string taken from the response,
                                                                // so it is escaped as an SQL literal. guideId is
                                                                // numeric and is concatenated directly.
                                                                CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this,cEvent,"guide_event_data","id = "+DatabaseUtils.sqlEscapeString(eventId));

                                                            }
                                                            // Clears any chosen route for the guide before
                                                            // applying the server's choice. With an empty routes
                                                            // array no route stays chosen and mRouteList remains
                                                            // null.
                                                            ContentValues cv2 = new ContentValues();
                                                            cv2.put("status",0);
                                                            cv2.put("multiple_route_id","");
                                                            CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this,cv2,"guide_multiple_route","guide_id = "+guideId);

                                                            ArrayList<Integer> mRouteList = null;
                                                            JSONArray routes = RtnData.getJSONArray("routes");
                                                            if(routes.length() > 0)
                                                            {
                                                                // Only the first route in the array is applied; any
                                                                // others are ignored.
                                                                JSONObject route = routes.getJSONObject(0);
                                                                String multipleRouteId = route.getString("route_detail_id");
                                                                ContentValues cRoute = new ContentValues();
                                                                cRoute.put("status",1);
                                                                cRoute.put("multiple_route_id",multipleRouteId);
                                                                CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this,cRoute,"guide_multiple_route","guide_id = "+guideId);

                                                                // Spot key ids on the chosen route. The record loop
                                                                // uses them to tell whether a stage lies on that
                                                                // route.
                                                                mRouteList = StaticVarRestore.gamePlayO.getMultipleRoute().getRouteById(multipleRouteId).getRouteList();
                                                            }

                                                            // Status 0 only shows the team page, without
                                                            // touching records. Status 3 stores the team result
                                                            // and then continues into the 1 and 2 handling.
                                                            // Statuses 1 and 2 restore stage records and launch
                                                            // the map. Any other value leaves the screen as it
                                                            // is.
                                                            int mStatus = RtnData.getInt("status");
                                                            switch(mStatus)
                                                            {
                                                                case 0:
                                                                    showTeamView();
                                                                    break;
                                                                case 3:
                                                                    // Stores the team name, score and play time, marks
                                                                    // the puzzle finished and no longer new, and deletes
                                                                    // this puzzle's local puzzle_record_data rows. There
                                                                    // is no break, so execution goes on into the case 1
                                                                    // and 2 code.
                                                                    String team_name = RtnData.getString("team_name");
                                                                    int score = RtnData.getInt("score");
                                                                    String team_time = RtnData.getString("play_time");

                                                                    ContentValues cPuzzle = new ContentValues();
                                                                    cPuzzle.put("team_name",team_name);
                                                                    cPuzzle.put("team_score",score);
                                                                    cPuzzle.put("team_time",team_time);
                                                                    cPuzzle.put("puzzle_finish",1);
                                                                    cPuzzle.put("puzzle_new",1);
                                                                    CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this, cPuzzle, "puzzle_data", " guide_id = "+mGame.getGameId());
                                                                    CallDBSQLMethod.clearTableData(OnlineGroupMatch.this,"puzzle_record_data"," WHERE puzzle_id = "+puzzle.getId());

                                                                case 1:
                                                                case 2:
                                                                    ContentValues cPuzzle2 = new ContentValues();
                                                                    cPuzzle2.put("puzzle_new",1);
                                                                    CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this, cPuzzle2, "puzzle_data", " guide_id = "+mGame.getGameId());

                                                                    // For each record, copies answer_hint_click into the
                                                                    // item's answer_count, then rebuilds the
                                                                    // user_game_stage_record row for its spot_key_id.
                                                                    // Record order matters because openNextStage and
                                                                    // hasOpenStage carry state from one record to the
                                                                    // next.
                                                                    JSONArray records = RtnData.getJSONArray("records");
                                                                    for(int i=0;i<records.length();i++)
                                                                    {
                                                                        JSONObject record = records.getJSONObject(i);
                                                                        int puzzle_item_id = record.getInt("puzzle_item_id");
                                                                        int answer_hint_click = record.getInt("answer_hint_click");
                                                                        ContentValues cv3 = new ContentValues();
                                                                        cv3.put("answer_count",answer_hint_click);
                                                                        CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this, cv3, "puzzle_item_data", " puzzle_item_id = "+puzzle_item_id);

                                                                        int spot_key_id = record.getInt("spot_key_id");
                                                                        int is_finish = record.getInt("is_finish");
                                                                        int  status = record.getInt("status");
                                                                        // isRoute tells whether the game has multiple routes
                                                                        // at all. hasList tells whether the server chose a
                                                                        // route. isThisRoute tells whether this record's
                                                                        // spot lies on that chosen route.
                                                                        boolean isRoute = (StaticVarRestore.gamePlayO.getMultipleRoute()!=null);
                                                                        boolean hasList = (mRouteList!=null);
                                                                        boolean isThisRoute = false;
                                                                        if(hasList)
                                                                        {
                                                                            for(int m: mRouteList)
                                                                            {
                                                                                if(m == spot_key_id)
                                                                                {
                                                                                    isThisRoute = true;
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }

                                                                        ContentValues cv4 = new ContentValues();
                                                                        // Status 0 writes stage_finish 0 and answer status
                                                                        // 0, with detection decided below. Status 1 writes
                                                                        // detection 1, answer 1 and finish 1, and latches
                                                                        // hasOpenStage. Status 2 writes detection 1, answer
                                                                        // 0 and finish 1, and arms openNextStage on type 0
                                                                        // puzzles. Any other status keeps the server's
                                                                        // is_finish and writes no detection or answer value.
                                                                        switch(status)
                                                                        {
                                                                            case 0:
                                                                                if(puzzle.getType() == 0)
                                                                                {
                                                                                    if(!isRoute)
                                                                                    {
                                                                                        // Without routes, the one-shot rule applies: only
                                                                                        // the first status 0 record after an armed status 2
                                                                                        // record is opened.
                                                                                        if(openNextStage && !hasOpenStage)
                                                                                        {
                                                                                            cv4.put("stage_for_detection",1);
                                                                                            hasOpenStage = true;
                                                                                            openNextStage = false;
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            cv4.put("stage_for_detection",0);
                                                                                        }
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // With routes, a stage that is not on the chosen
                                                                                        // route is never opened, even when an open is
                                                                                        // pending. Otherwise the same one-shot rule applies.
                                                                                        if(hasList && !isThisRoute)
                                                                                        {
                                                                                            cv4.put("stage_for_detection",0);
                                                                                        }
                                                                                        else if(openNextStage && !hasOpenStage)
                                                                                        {
                                                                                            cv4.put("stage_for_detection",1);
                                                                                            hasOpenStage = true;
                                                                                            openNextStage = false;
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            cv4.put("stage_for_detection",0);
                                                                                        }
                                                                                        // When no route was chosen and this record is the
                                                                                        // route's own spot key, any pending open is dropped.
                                                                                        // Stages after that spot are then not opened by an
                                                                                        // earlier status 2 record.
                                                                                        if(spot_key_id == StaticVarRestore.gamePlayO.getMultipleRoute().getSpotKeyId() && !hasList)
                                                                                        {
                                                                                            openNextStage = false;
                                                                                        }
                                                                                    }

                                                                                }
                                                                                else if(puzzle.getType() == 1)
                                                                                {
                                                                                    // On type 1 puzzles every status 0 stage stays
                                                                                    // detectable.
                                                                                    cv4.put("stage_for_detection",1);
                                                                                }
                                                                                // Forces stage_finish to 0 for status 0, whatever
                                                                                // is_finish the server sent.
                                                                                is_finish = 0;
                                                                                cv4.put("stage_answer_status",0);
                                                                                break;
                                                                            case 1:
                                                                                cv4.put("stage_for_detection",1);
                                                                                cv4.put("stage_answer_status",1);
                                                                                hasOpenStage = true;
                                                                                openNextStage = false;
                                                                                is_finish = 1;
                                                                                break;
                                                                            case 2:
                                                                                cv4.put("stage_for_detection",1);
                                                                                cv4.put("stage_answer_status",0);
                                                                                if(puzzle.getType() == 0)
                                                                                {
                                                                                    openNextStage = true;
                                                                                }
                                                                                is_finish = 1;
                                                                        }

                                                                        cv4.put("stage_finish",is_finish);
                                                                        // spot_key_id is an int, so the condition is a plain
                                                                        // numeric match.
                                                                        CallDBSQLMethod.UpdateDataBaseData(OnlineGroupMatch.this,cv4,"user_game_stage_record"," spot_key_id = "+spot_key_id);
                                                                    }

                                                                    // Reloads the game object from the database written
                                                                    // above, so the map activity started by
                                                                    // proceedActivity sees the restored progress.
                                                                    forceGetGamePlayObject(new GamePlayObjectListener() {
                                                                        @Override
                                                                        public void onGameLoaded(GamePlayObject gamePlayObject)
                                                                        {
                                                                            proceedActivity(mGame);
                                                                        }
                                                                    });
                                                                    break;
                                                            }

                                                            break;
                                                    }
                                                }
                                                catch(Exception e)
                                                {
                                                    e.printStackTrace();

                                                    // View changes are posted to the main thread because
                                                    // this code runs on the worker thread. The refresh
                                                    // icon hides the error state and reruns the whole
                                                    // chain from the first upload.
                                                    runOnUiThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    noVideo.setVisibility(View.VISIBLE);
                                                                    titleRefresh.setVisibility(View.VISIBLE);
                                                                    titleRefresh.setOnClickListener(
                                                                            new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view)
                                                                                {
                                                                                    noVideo.setVisibility(View.GONE);
                                                                                    titleRefresh.setVisibility(View.GONE);
                                                                                    doTeamCheck();
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                        }
                                );
                            }
                        }
                ).start();
            }
        });
    }

    /**
     * Launches the map activity with the same type and gps rules as onCreate, then finishes. It
     * finishes even when the puzzle is missing or of another type.
     */
    private void proceedActivity(final GamePlayObject game)
    {
        // Reloads the puzzle only when the field is still null, using the narrowed guideId.
        if(puzzle == null)
        {
            puzzle = CallDBSQLMethod.getPuzzleData((int) guideId);
        }
        if(puzzle != null)
        {
            // Uses the indoor value of the game passed in here, not StaticVarRestore.gamePlayO.
            boolean gps =(!beacon&&game!=null&&game.getIndoor()==0);
            if(gps)
            {
                if(puzzle.getType() == 0)
                {
                    startActivity(new Intent(OnlineGroupMatch.this, GpsPuzzleMap.class));
                }
                else if(puzzle.getType() == 1)
                {
                    startActivity(new Intent(OnlineGroupMatch.this, GpsFreePuzzleMap.class));
                }
            }
            else
            {
                if(puzzle.getType() == 0)
                {
                    startActivity(new Intent(OnlineGroupMatch.this, OnlinePuzzleMap.class));
                }
                else if(puzzle.getType() == 1)
                {
                    startActivity(new Intent(OnlineGroupMatch.this, FreePuzzleMap.class));
                }
            }
        }
        finishActivity();
    }

    /**
     * First step of the chain. It uploads any pending puzzle record, deletes the local game
     * record, reloads the game object, and only then moves on to executeEventRecordCheck.
     */
    private void executeTeamCheck(final DataMatchingMethod onDataObtain)
    {
        new Thread(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A null result means nothing to upload. That path still runs the same
                            // delete and reload before the next step.
                            final JSONObject obj = CallDBSQLMethod.getPuzzleRecordData(OnlineGroupMatch.this, -1);
                            if(obj!=null)
                            {
                                String URL = "https://puzzle-service.example/api/puzzle/record/update";

                                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                                    new Response.Listener<String>(){

                                        public void onResponse(String response)
                                        {
                                            // Only the exact body "success" counts as uploaded.
                                            // Any other body ends the chain with null, which
                                            // doTeamCheck treats as a failure.
                                            if(response.equals("success"))
                                            {
                                                Log.i(TAG,"deletePuzzleRecord");
                                                // The local game record for guideId is deleted only
                                                // after the server accepted the upload. The reload
                                                // then refreshes the cached game before the event
                                                // upload.
                                                new DBDeleteGameRecordAsyntask(OnlineGroupMatch.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod()
                                                {
                                                    @Override
                                                    public void afterDBDeleteGameRecord(String result)
                                                    {
                                                        forceGetGamePlayObject(new GamePlayObjectListener() {
                                                            @Override
                                                            public void onGameLoaded(GamePlayObject gamePlayObject)
                                                            {
                                                                executeEventRecordCheck(onDataObtain);
                                                            }
                                                        });

                                                    }
                                                }, (int)guideId, false);

                                            }
                                            else
                                            {
                                                onDataObtain.onDataResponse(null);
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError)
                                        {
                                            onDataObtain.onDataResponse(null);
                                        }
                                    }
                                ) {
                                    // The record JSON is sent as the raw body with a JSON content
                                    // type instead of form fields.
                                    public String getBodyContentType()
                                    {
                                        return "application/json";
                                    }

                                    public byte[] getBody() throws AuthFailureError
                                    {
                                        return obj.toString().getBytes();
                                    }
                                };

                                MySingleton.getInstance(OnlineGroupMatch.this).addToRequestQueue(stringRequest);
                            }
                            else
                            {
                                // With no pending record, the local game record is still deleted
                                // and the game reloaded. Both paths then reach
                                // executeEventRecordCheck the same way.
                                new DBDeleteGameRecordAsyntask(OnlineGroupMatch.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod()
                                {
                                    @Override
                                    public void afterDBDeleteGameRecord(String result)
                                    {
                                        forceGetGamePlayObject(new GamePlayObjectListener() {
                                            @Override
                                            public void onGameLoaded(GamePlayObject gamePlayObject)
                                            {
                                                executeEventRecordCheck(onDataObtain);
                                            }
                                        });
                                    }
                                }, (int)guideId, false);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG,e.toString());
                        }
                    }
                }
        ).start();
    }

    /**
     * Second step of the chain. It uploads pending guide event records if there are any, clears
     * them once the server accepts them, and then asks for the user's progress.
     */
    private void executeEventRecordCheck(final DataMatchingMethod onDataObtain)
    {
        new Thread(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            final JSONObject eventRecord = CallDBSQLMethod.getGuideEventRecordData(OnlineGroupMatch.this);
                            if(eventRecord!=null)
                            {
                                String URL = "https://puzzle-service.example/api/guide/event/record/upload";

                                JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, URL, eventRecord, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(final JSONObject result)
                                    {
                                        // The response is handled on a new thread because the
                                        // table clear and the next request follow from here.
                                        new Thread(
                                                new Runnable() {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            // Only RtnCode "S" clears the whole
                                                            // guide_event_record_data table and continues. Any
                                                            // other code, or a parse failure, ends the chain
                                                            // with null.
                                                            if("S".equals(result.getString("RtnCode")))
                                                            {
                                                                Log.i(TAG,"deleteGuideEventRecord");
                                                                CallDBSQLMethod.clearTableData(OnlineGroupMatch.this,"guide_event_record_data");
                                                                getUserProgressRecord(onDataObtain);
                                                            }
                                                            else
                                                            {
                                                                onDataObtain.onDataResponse(null);
                                                            }

                                                        }
                                                        catch(Exception e)
                                                        {
                                                            e.printStackTrace();
                                                            onDataObtain.onDataResponse(null);
                                                        }
                                                    }
                                                }
                                        ).start();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError)
                                    {
                                        onDataObtain.onDataResponse(null);
                                    }
                                });
                                MySingleton.getInstance(OnlineGroupMatch.this).addToRequestQueue(objectRequest);
                            }
                            else
                            {
                                // No pending event records: the upload is skipped and the progress
                                // request is sent at once.
                                getUserProgressRecord(onDataObtain);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG,e.toString());
                            onDataObtain.onDataResponse(null);
                        }
                    }
                }
        ).start();
    }

    /**
     * Last step of the chain. It posts guide_id and userToken, encoded by
     * ApiConnection.convertPostData, and hands the raw response body to the callback. On a Volley
     * error the callback gets null. Queuing is asynchronous, so no extra thread is created.
     */
    private void getUserProgressRecord(final DataMatchingMethod onDataObtain)
    {
        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(guideId)));
        nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
        final String postData = ApiConnection.convertPostData(nameValuePairs);

        String URL = "https://puzzle-service.example/api/puzzle/user/progress/record";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>(){
                    public void onResponse(String response)
                    {
                        onDataObtain.onDataResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        onDataObtain.onDataResponse(null);
                    }
                }
        ) {
            public byte[] getBody() throws AuthFailureError
            {
                return postData.getBytes();
            }
        };

        MySingleton.getInstance(OnlineGroupMatch.this).addToRequestQueue(stringRequest);
    }

    /**
     * Wires the create, join and solo buttons, then swaps the WebView out for the match panel.
     * dismissTeam also calls it; setOnClickListener replaces the earlier listeners, so calling it
     * again does not stack handlers.
     */
    private void showMatchView()
    {
        create.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        executeTeamCreate(new DataMatchingMethod() {
                            @Override
                            public void onDataResponse(final String mString)
                            {
                                // A null response from a failed request makes the JSON parse
                                // throw, which shows the network toast.
                                try
                                {
                                    JSONObject result = new JSONObject(mString);
                                    final String RtnCode = result.getString("RtnCode");
                                    String RtnMessage = result.getString("RtnMessage");
                                    // Only "S" and "E" are handled. Any other code leaves the
                                    // match panel as it is with no feedback.
                                    switch(RtnCode)
                                    {
                                        case "S":
                                            showTeamView();
                                            break;
                                        case "E":
                                            Toast.makeText(getApplicationContext(),RtnMessage,Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
        );
        join.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // The dialog is kept in a field so that the input callback can cancel it.
                        inputDialog = PuzzleDialog.GroupJoinDialog(OnlineGroupMatch.this, new PuzzleDialog.DialogInputMethod() {
                            @Override
                            public void onDialogOnInput(final String result)
                            {
                                // Empty or null input sends nothing and leaves the dialog open.
                                if(result != null && result.length() > 0)
                                {
                                    inputDialog.cancel();
                                    // The progress dialog is closed at the start of the response
                                    // callback, before parsing, so it also closes when the request
                                    // failed.
                                    showProgressDialog();
                                    getGamePlayObject(new GamePlayObjectListener()
                                    {
                                        @Override
                                        public void onGameLoaded(final GamePlayObject mGame)
                                        {
                                            // The team code comes from the dialog and the guide id
                                            // from the loaded game, not from the guideId field.
                                            executeTeamJoin(
                                                    new DataMatchingMethod()
                                                    {
                                                        @Override
                                                        public void onDataResponse(final String mString)
                                                        {
                                                            closeProgressDialog();
                                                            try
                                                            {
                                                                JSONObject result = new JSONObject(mString);
                                                                final String RtnCode = result.getString("RtnCode");
                                                                String RtnMessage = result.getString("RtnMessage");
                                                                switch(RtnCode)
                                                                {
                                                                    // F1 and E only show the server message. F2 shows
                                                                    // the team page and also shows the message.
                                                                    case "F1":
                                                                        Toast.makeText(getApplicationContext(),RtnMessage,Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                    case "F2":
                                                                        showTeamView();
                                                                        Toast.makeText(getApplicationContext(),RtnMessage,Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                    case "S":
                                                                        showTeamView();
                                                                        break;
                                                                    case "E":
                                                                        Toast.makeText(getApplicationContext(),RtnMessage,Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                }
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                e.printStackTrace();
                                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }, result, mGame.getGameId());
                                        }
                                    });
                                }
                            }
                        });
                        inputDialog.show();
                    }
                }
        );
        skip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        executeTeamSolo(new DataMatchingMethod() {
                            @Override
                            public void onDataResponse(final String mString)
                            {
                                try
                                {
                                    JSONObject result = new JSONObject(mString);
                                    final String RtnCode = result.getString("RtnCode");
                                    String RtnMessage = result.getString("RtnMessage");
                                    switch(RtnCode)
                                    {
                                        case "S":
                                            showTeamView();
                                            break;
                                        case "E":
                                            Toast.makeText(getApplicationContext(),RtnMessage,Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
        );
        // Hides the refresh icon as well, since it would otherwise reload the team page behind the
        // match panel.
        webView.setVisibility(View.GONE);
        matchView.setVisibility(View.VISIBLE);
        titleRefresh.setVisibility(View.GONE);
    }

    /**
     * Posts guide_id and user_token to the team create endpoint and passes the raw body, or null
     * on error, to the callback. The thread only builds and queues the request.
     */
    private void executeTeamCreate(final DataMatchingMethod onDataObtain)
    {
        new Thread(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(guideId)));
                        nameValuePairs.add(new BasicNameValuePair("user_token", userToken));

                        final String postData = ApiConnection.convertPostData(nameValuePairs);

                        String URL = "https://puzzle-service.example/api/puzzle/team/create";
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                                new Response.Listener<String>(){
                                    public void onResponse(String response)
                                    {
                                        onDataObtain.onDataResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError)
                                    {
                                        onDataObtain.onDataResponse(null);
                                    }
                                }
                        ) {
                            public byte[] getBody() throws AuthFailureError
                            {
                                return postData.getBytes();
                            }
                        };

                        MySingleton.getInstance(OnlineGroupMatch.this).addToRequestQueue(stringRequest);
                    }
                }
        ).start();
    }

    /**
     * Posts the typed team code, the user token and the guide id passed in, and passes the raw
     * body or null to the callback.
     */
    private void executeTeamJoin(final DataMatchingMethod onDataObtain, final String team_code, final int guide_id)
    {
        new Thread(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("team_code", team_code));
                        nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
                        nameValuePairs.add(new BasicNameValuePair("guide_id", Integer.toString(guide_id)));

                        final String postData = ApiConnection.convertPostData(nameValuePairs);

                        String URL = "https://puzzle-service.example/api/puzzle/team/join";
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                                new Response.Listener<String>(){
                                    public void onResponse(String response)
                                    {
                                        onDataObtain.onDataResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError)
                                    {
                                        onDataObtain.onDataResponse(null);
                                    }
                                }
                        ) {
                            public byte[] getBody() throws AuthFailureError
                            {
                                return postData.getBytes();
                            }
                        };

                        MySingleton.getInstance(OnlineGroupMatch.this).addToRequestQueue(stringRequest);
                    }
                }
        ).start();
    }

    /**
     * Creates a one-person team from guide_id and user_token, with the same null-on-error
     * reporting as the other team requests.
     */
    private void executeTeamSolo(final DataMatchingMethod onDataObtain)
    {
        new Thread(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(guideId)));
                        nameValuePairs.add(new BasicNameValuePair("user_token", userToken));

                        final String postData = ApiConnection.convertPostData(nameValuePairs);

                        String URL = "https://puzzle-service.example/api/puzzle/team/personal/create";
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                                new Response.Listener<String>(){
                                    public void onResponse(String response)
                                    {
                                        onDataObtain.onDataResponse(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError)
                                    {
                                        onDataObtain.onDataResponse(null);
                                    }
                                }
                        ) {
                            public byte[] getBody() throws AuthFailureError
                            {
                                return postData.getBytes();
                            }
                        };

                        MySingleton.getInstance(OnlineGroupMatch.this).addToRequestQueue(stringRequest);
                    }
                }
        ).start();
    }

    /**
     * Replaces the match panel with the team web page and installs the page load client, the file
     * chooser client and the JavaScript bridge. It also gives the refresh icon a reload action.
     */
    private void showTeamView()
    {
        matchView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // Integer.valueOf throws if the stored setting is not numeric. A value of 3 selects "jp",
        // 1 selects "en", and any other value falls back to "tw".
        int locale = Integer.valueOf(LocationUtils.getLocaleSetting());
        String lan = "tw";
        if(locale == 3)
        {
            lan = "jp";
        }
        else if(locale == 1)
        {
            lan = "en";
        }
        url = "https://puzzle-service.example/puzzle/team/build/view?user_token="+userToken+"&guide_id="+guideId+"&language="+lan;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        WebClientClass webViewClient = new WebClientClass(progressBar,url);
        webView.setWebViewClient(webViewClient);

        // The two openFileChooser overloads store the single-Uri callback and open an image
        // picker, while onShowFileChooser stores the array callback and uses the intent built from
        // the page's parameters. All three use request code 101, which onActivityResult answers.
        WebChromeClient mWebChromeClient = new WebChromeClient() {

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                Intent mIntent = Intent.createChooser(i, getString(R.string.choose));
                startActivityForResult(mIntent, 101);

                mUploadMessage = uploadMsg;
            }

            // Sets the callback and then delegates, and the delegate sets the same callback again
            // before launching the picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                openFileChooser(uploadMsg, "");
            }

            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                afterLolipop = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, 101);
                // Returning true tells the WebView that a result will be delivered through
                // filePathCallback.
                return true;
            }
        };
        webView.setWebChromeClient(mWebChromeClient);
        if(URLUtil.isValidUrl(url))
        {
            try
            {
                // The bridge is registered as "myhandler" before loading, so the page can call the
                // JavaScriptHandler methods as soon as it runs.
                webView.addJavascriptInterface(new JavaScriptHandler(this),"myhandler");
                webView.loadUrl(url);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            noVideo.setVisibility(View.VISIBLE);
        }

        titleRefresh.setVisibility(View.VISIBLE);
        // The refresh icon re-registers the bridge and reloads the same url. It shows noVideo
        // instead when the url is not valid.
        titleRefresh.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(URLUtil.isValidUrl(url))
                        {
                            noVideo.setVisibility(View.GONE);
                            try
                            {
                                webView.addJavascriptInterface(new JavaScriptHandler(OnlineGroupMatch.this),"myhandler");
                                webView.loadUrl(url);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            noVideo.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }

    /**
     * Looks up every view that the other methods use and sets the title, back icon and refresh
     * icon. onCreate calls it before the team check, because the check's callbacks use these
     * fields.
     */
    private void initBackground()
    {
        titleLayout = findViewById(R.id.webTitle);
        ((AutoResizeTextView)titleLayout.findViewById(R.id.title_text)).setText(R.string.backward);
        titleLorrelinIcon = (LinearLayout)titleLayout.findViewById(R.id.title_lorrelin_icon);
        titleLorrelinIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        finishActivity();
                    }
                }
        );

        progressBar = findViewById(R.id.progressBar);

        progressStatus = (TextView)findViewById(R.id.progressStatus);

        noVideo = findViewById(R.id.noVideo);

        refresh = findViewById(R.id.refresh);
        refresh.setVisibility(View.GONE);

        titleRefresh = (ImageView)titleLayout.findViewById(R.id.title_option_filter);
        titleRefresh.setImageBitmap(GetRecyclableBitmap.img_catch(this,R.drawable.icon_refresh_full));
        titleRefresh.setVisibility(View.GONE);

        webView = (WebView)findViewById(R.id.webview);

        matchView = findViewById(R.id.matchView);
        create = findViewById(R.id.create);
        join = findViewById(R.id.join);
        skip = findViewById(R.id.skip);
    }

    /**
     * Switches Bluetooth off only for beacon games, and only when userBluetoothSwitch is still
     * false, the value onCreate sets when it switched the adapter on. Any exception is ignored,
     * and the activity always finishes.
     */
    @Override
    public void onBackPressed()
    {
        if(beacon)
        {
            try
            {
                if(!StaticVarRestore.userBluetoothSwitch)
                {
                    mBLEAdapter.disable();
                }
            }
            catch(Exception e)
            {
            }
        }
        finishActivity();
    }

    /**
     * Shared exit path. It destroys the WebView if one was looked up, finishes, and disables the
     * transition animation with zero resources.
     */
    private void finishActivity()
    {
        if(webView!=null)
        {
            webView.destroy();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Shows the progress bar while a page loads and hides it when loading ends. Every link the
     * page opens is sent to an external app instead of being loaded in place.
     */
    public class WebClientClass extends WebViewClient {
        View ProgressBar = null;
        String videoId = "";
        WebClientClass(View progressBar, String videoId)
        {
            this.ProgressBar = progressBar;
            this.videoId = videoId;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
                ProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url)
        {
            super.onPageFinished(view, url);
            // Skips the view change when the activity is already finishing.
            if (!OnlineGroupMatch.this.isFinishing())
            {
                ProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * super keeps the default behavior for certificate errors, which cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Any non-empty url is handed to an ACTION_VIEW activity, and the error is ignored when no
         * app can open it. Returning true keeps the WebView from navigating itself, even for an
         * empty url.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && url.length()>0)
            {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }
    }

    public String getHTML(String videoId){

        String html="<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 100%;"
                + "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/"
                + videoId
                + "?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1"
                + "&fs=0\" frameborder=\"0\" allowfullscreen autobuffer controls onclick=\"this.play()\">\n"
                + "</iframe>\n";

        return html;
    }

    /**
     * Answers the file chooser request 101 and then passes every result to the superclass. The
     * result is null when the picker was cancelled or returned no intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 101)
        {
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            // The single-Uri callback takes priority. A cancel is answered with null so the
            // chooser call still completes. Each callback is cleared after answering so the next
            // chooser starts fresh.
            if (mUploadMessage != null)
            {
                if (resultCode == RESULT_OK) {
                    mUploadMessage.onReceiveValue(result);
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = null;
            }
            else if (afterLolipop != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (resultCode == RESULT_OK)
                {
                    // parseResult turns the picker intent into the Uri array that the page
                    // expects.
                    afterLolipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                } else {
                    afterLolipop.onReceiveValue(null);
                }
                afterLolipop = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stops and releases the player started by playVoice, so the media resources do not outlive
     * the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(this.mp != null)
        {
            this.mp.stop();
            this.mp.release();
            this.mp = null;
        }
    }

    /**
     * The first call creates the player from the puzzle's beginning voice URI. It returns silently
     * when there is no puzzle or the URI is empty. Later calls, or a call with no game object, go
     * to resumeVoice instead.
     */
    public void playVoice() {
        if(this.mp == null && StaticVarRestore.gamePlayO!=null)
        {
            if(StaticVarRestore.gamePlayO.getPuzzle()==null)return;
            String introduction = StaticVarRestore.gamePlayO.getPuzzle().getBeginningVoice();
            if(introduction==null || introduction.length()<=0)return;
            // MediaPlayer.create returns null when the source cannot be prepared; playback is then
            // skipped.
            this.mp = MediaPlayer.create(OnlineGroupMatch.this, Uri.parse(introduction));
            if(!this.isFinishing() && this.mp!=null) {
                this.mp.start();
                this.isPause = false;
            }
        }
        else
        {
            this.resumeVoice();
        }
    }

    /**
     * Restarts only a player paused by pauseVoice and clears the flag, so a second call does
     * nothing.
     */
    public void resumeVoice() {
        if(this.mp != null && this.isPause) {
            this.mp.start();
            this.isPause = false;
        }
    }

    /**
     * Pauses only while playing and sets isPause, so a later resumeVoice or playVoice can continue
     * from the same position.
     */
    public void pauseVoice() {
        if(this.mp != null && this.mp.isPlaying()) {
            this.mp.pause();
            this.isPause = true;
        }
    }

    /**
     * Methods called by the team page through the "myhandler" bridge. Bridge calls do not arrive
     * on the main thread, so each view change is posted with runOnUiThread.
     */
    public class JavaScriptHandler {
        Context context;
        public JavaScriptHandler(Context context) {
            this.context = context;
        }
        @JavascriptInterface
        public void finishActivity() {
            // Posts the activity's own finishActivity to the main thread, because it destroys the
            // WebView and changes views.
            runOnUiThread(new Runnable() {
                public void run()
                {
                    OnlineGroupMatch.this.finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void startGame() {
            // Acts only while the puzzle is still new (puzzle_new 0). It marks the puzzle as
            // started and inserts a start_game record with the user id, a local yyyy-MM-dd
            // HH:mm:ss timestamp and the app local token. It then opens the map with
            // tutorial_preferences set. A puzzle that is already started, or missing, leaves the
            // page open with nothing done.
            getGamePlayObject(new GamePlayObjectListener() {
                @Override
                public void onGameLoaded(final GamePlayObject mGame)
                {
                    int gameId = mGame.getGameId();
                    final Puzzle puzzle = CallDBSQLMethod.getPuzzleData(gameId);
                    if(puzzle!=null && puzzle.getPuzzleNew() == 0)
                    {
                        ContentValues cv = new ContentValues();
                        cv.put("puzzle_new", 1);
                        CallDBSQLMethod.UpdateDataBaseData(context,cv,"puzzle_data","guide_id = "+gameId);

                        ContentValues cv2 = new ContentValues();
                        cv2.put("puzzle_id",puzzle.getId());
                        cv2.put("guide_id",gameId);
                        // The user id stays -1 when no user object exists even after
                        // getUserTokenData has been called and userO checked again.
                        long userId = -1;
                        if(StaticVarRestore.userO != null)
                        {
                            userId = StaticVarRestore.userO.getUserId();
                        }
                        else
                        {
                            CallDBSQLMethod.getUserTokenData(context);
                            if(StaticVarRestore.userO != null)
                            {
                                userId = StaticVarRestore.userO.getUserId();
                            }
                        }

                        cv2.put("user_id",userId);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = df.format(new Date());
                        cv2.put("time",time);
                        cv2.put("type","start_game");
                        cv2.put("app_local_token", TextUtils.getAppLocalToken());
                        CallDBSQLMethod.InsertDataBaseData(context,"puzzle_record_data",cv2);

                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                // Shows the progress bar before the map opens. For types other
                                // than 0 and 1 nothing is launched and the bar stays visible.
                                progressBar.setVisibility(View.VISIBLE);
                                boolean gps =(!beacon&&mGame!=null&&mGame.getIndoor()==0);
                                if(gps)
                                {
                                    if(puzzle.getType() == 0)
                                    {
                                        Intent intent = new Intent(context, GpsPuzzleMap.class);
                                        intent.putExtra("tutorial_preferences",true);
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                    else if(puzzle.getType() == 1)
                                    {
                                        Intent intent = new Intent(context, GpsFreePuzzleMap.class);
                                        intent.putExtra("tutorial_preferences",true);
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                }
                                else
                                {
                                    if(puzzle.getType() == 0)
                                    {
                                        Intent intent = new Intent(context, OnlinePuzzleMap.class);
                                        intent.putExtra("tutorial_preferences",true);
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                    else if(puzzle.getType() == 1)
                                    {
                                        Intent intent = new Intent(context, FreePuzzleMap.class);
                                        intent.putExtra("tutorial_preferences",true);
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void dismissTeam() {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    showMatchView();
                }
            });
        }

        @JavascriptInterface
        public void playVoice() {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    OnlineGroupMatch.this.playVoice();
                }
            });
        }

        @JavascriptInterface
        public void stopVoice() {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    OnlineGroupMatch.this.pauseVoice();
                }
            });
        }
    }
}
