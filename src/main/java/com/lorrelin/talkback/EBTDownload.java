/*
 * Shows one guide's details and drives its main button through download, purchase, update and
 * play. The screen reads a guide id from the launching Intent and shows the locally downloaded
 * copy first when there is one. It then refreshes the guide from the server through getGuideInfo,
 * which queues a Volley request, parses the reply on a worker thread and calls back on the UI
 * thread. updateButtonBackground asks the local database for the guide's state and installs the
 * matching click listener on downloadBtn, while two local broadcast receivers and the shared
 * StaticVarRestore download service keep the button in step with a running download. Permission
 * requests are stored by request code in permissionListenerHashMap and resumed in
 * onRequestPermissionsResult, and async callbacks compare ids against the shared guideInfo field
 * before touching the views.
 */
package com.lorrelin.talkback;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBCheckGameDataStatus;
import com.lorrelin.asynctask.DBDeleteGameDataAsyncTask;
import com.lorrelin.asynctask.DBDeleteGameRecordAsyntask;
import com.lorrelin.asynctask.GetGamePlayDataAsyntask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.map.TreasureMixMap;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.DownloadServerFile;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.GuideSpotRecord;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.DownloadAllGameStageDataThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.v2.guide.HomePageActivity;
import com.lorrelin.web.OnlineGroupMatch;
import com.lorrelin.web.ShopActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here works on one guide at a time, held in guideInfo. Because many callbacks arrive
 * late from network threads, timers and broadcasts, most of them first compare a guide id with
 * guideInfo.id and do nothing when the screen has moved on to another guide.
 */
public class EBTDownload extends ImmersiveActivity {
    // 常量定義
    private static final int RTN_CONNECT_ERROR = 0;
    /**
     * Result passed to GuideInfoListener when the server answers "F1". For a guide that is not
     * downloaded, getGuideInfoById then shows the guide_not_exist toast and closes the screen.
     */
    private static final int RTN_DATA_ERROR = 1;
    /**
     * The only result that comes with a non-null ArGame. The server's "E" code, any unknown code,
     * a network error and any parse failure all map to RTN_CONNECT_ERROR instead.
     */
    private static final int RTN_SUCCESS = 2;
    
    // UI元件初始化與載入方法 //
    /*--- UI init ---*/
    interface ApiCallBack{ void onCallBack(String result); }
    Menu menu;
    /**
     * downloadBtn is the single action button. Its text and click listener are replaced as the
     * guide's state changes: download, price and purchase, enter, update, or a percentage while a
     * download runs.
     */
    Button leave, enter, downloadBtn;
    TextView guideName, guideAuthor, guideIntro;
    /**
     * The visibility of downloadCancelBtn serves as the "download running" flag. Every click
     * listener installed on downloadBtn checks it first and, while it is visible, sends a cancel
     * broadcast instead of doing its normal action.
     */
    View deleteBtn, downloadCancelBtn;
    /**
     * dataLoading covers the content while a load runs and holds dataProgress (the spinner) and
     * dataWarning (the failure panel with dataRetry). loadGuideFromIntent shows loading and
     * progress; a failure hides progress and shows the warning; a success hides the whole loading
     * layer.
     */
    View dataRetry, dataLoading, dataWarning, dataProgress;

    /**
     * Binds the views and wires the leave, retry and delete buttons. downloadBtn gets no listener
     * here; it receives one only once updateButtonBackground or loadData has decided the guide's
     * state.
     */
    private void initialViews(){
        /*--- Bar sector ---*/
        leave = (Button)findViewById(R.id.leave);
        // Leaving goes through finishActivity rather than finish, so closing the task's root
        // activity opens the home page instead.
        leave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { finishActivity(); } });

        /*--- Information sector ---*/
        guideName = (TextView)findViewById(R.id.name);
        guideAuthor = (TextView)findViewById(R.id.creatorName);
        guideIntro = (TextView)findViewById(R.id.introContent);

        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        /*--- Retry part ---*/
        dataRetry = findViewById(R.id.retryBtn);
        // Retry reruns the whole Intent-driven load, including the local lookup, not just the
        // server request.
        dataRetry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { loadGuideInfo(); } });
        downloadBtn = (Button)findViewById(R.id.download);
        downloadCancelBtn = findViewById(R.id.download_cancel);
        deleteBtn = findViewById(R.id.delete);
        // The delete button only opens a confirmation dialog; the actual removal waits for that
        // dialog and a storage permission grant.
        deleteBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { deleteGameData(); }});
    }
    

    /**
     * Fills the text views from guideInfo and chooses the button state. If the shared download
     * queue holds an entry for this guide, the button mirrors that entry; otherwise
     * updateButtonBackground decides from the local database. It runs once for the local copy and
     * again after the server copy arrives.
     */
    private void loadData(boolean isOnline, boolean noImage){
        // A null guide closes the screen rather than showing empty fields.
        if(guideInfo == null){ finishActivity(); return;}
        // When the views are not bound yet, this binds them and returns without filling anything,
        // so the text appears only on a later loadData call.
        if(guideAuthor == null ) { initialViews(); return; }

        /*--- Information part ---*/
        guideName.setText(guideInfo.name);
        guideAuthor.setText(guideInfo.author);
        guideIntro.setText(guideInfo.description);
        setDownloadBtnColor(R.color.light_orange2);
        // Creates the shared download service on first use. The same StaticVarRestore instance is
        // later used by executeGuideDownload to start downloads and by cancelReceiver to drop
        // queued ones, so its queue outlives this activity.
        if(StaticVarRestore.downloadService == null) { StaticVarRestore.downloadService = new DownloadAllGameStageDataThread(this);}
        if(StaticVarRestore.downloadService == null) { updateButtonBackground(first, guideInfo, null); }
        else{
            // A null queue means nothing has been queued yet, so the database state alone decides
            // the button.
            if(StaticVarRestore.downloadService.gameDownloadQueue == null){ updateButtonBackground(first, guideInfo, null); }
            else{
                boolean isDownloadings = false;
                // Only the first queue entry with this guide's id counts; the loop breaks after
                // handling it.
                for (GameDownloadObject d : StaticVarRestore.downloadService.gameDownloadQueue) {
                    if(d.getGameId() != guideInfo.id){ continue; }
                    isDownloadings = true;
                    // first is set only by proceedActivity, which always passes true. When it is
                    // set, install_status becomes the default label, and the status 0 and 1
                    // branches below overwrite it.
                    if(first) {
                        downloadBtn.setText(R.string.install_status);
                        downloadBtn.setContentDescription(null);
                    }
                    setDownloadBtnColor(R.color.light_orange2);
                    // Status 0 shows the download_status label. Status 1 shows the entry's own
                    // percentage followed by the cancel label, so 42 becomes "42% | " plus
                    // download_cancel_status. Both show downloadCancelBtn, which turns any click
                    // on downloadBtn into a cancel.
                    if(d.getDownloadStatus() == 0) {
                        downloadBtn.setText(R.string.download_status);
                        downloadBtn.setContentDescription(null);
                        downloadCancelBtn.setVisibility(View.VISIBLE);
                    } else if(d.getDownloadStatus() == 1) {
                        downloadCancelBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setText(d.getDownloadPerProgress() + "% | " + getString(R.string.download_cancel_status));
                        downloadBtn.setContentDescription(null);
                    }
                    break;
                }
                // No queue entry matched this guide, so the installed or not-installed state from
                // the database decides the button.
                if(!isDownloadings) { updateButtonBackground(first, guideInfo, null); }
            }
        }
    }

    /*--- Connect sector ---*/
    public void getGuideInfo(final Context sContext, final ArrayList<NameValuePair> sParams, final GuideInfoListener sListener){
        // The outer thread only builds the URL and queues the request. Volley delivers the
        // response on the main thread, so the parse below moves to a new thread because it also
        // reads and writes the local database.
        getGuideInfo = new Thread(new Runnable() { @Override public void run() {
            // The caller's list is modified in place. Reusing the same list for a second call
            // would send client_os twice.
            sParams.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
            // ApiConnection.addGetDataToUrl appends the pairs to the guide info endpoint as query
            // parameters, giving a GET request with guide_id, user_id and client_os.
            String url = ApiConnection.addGetDataToUrl("https://app.example/api/guide/info", sParams);

            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response) {
                new Thread(new Runnable() { @Override public void run() {
                    try {
                        String RtnCode = response.getString("RtnCode");
                        // "E" and "F1" reach the listener directly on this worker thread, unlike
                        // the success path, which posts to the UI thread. Both callers in this
                        // class re-post to the UI thread themselves.
                        if ("E".equals(RtnCode)) { sListener.onDownloaded(RTN_CONNECT_ERROR, null); }
                        else if ("F1".equals(RtnCode)) { sListener.onDownloaded(RTN_DATA_ERROR, null); }
                        else if ("S".equals(RtnCode)){
                            // Every required getString, getInt or getDouble below throws
                            // JSONException when its key is missing. The catch at the end reports
                            // that as RTN_CONNECT_ERROR, so one missing required field fails the
                            // whole load.
                            JSONObject RtnData = response.getJSONObject("RtnData");

                            String guideImageUrl = RtnData.getString("guide_image");
                            int guideId = RtnData.getInt("guide_id");
                            String guideName = RtnData.getString("guide_name");
                            String guideIntro = RtnData.getString("guide_intro");
                            // The ArGame gets the loading_icon drawable as its bitmap. No image is
                            // downloaded here; only guideImageUrl keeps the real address.
                            Bitmap guideImage = GetRecyclableBitmap.img_catch(sContext, R.drawable.loading_icon);
                            int guideType = RtnData.getInt("guide_type");
                            int guideRankCount = RtnData.getInt("guide_rank_count");
                            String guideSpotImageList = RtnData.getString("guide_spot_image_list");

                            String guideAuthor = RtnData.getString("user_nickname");
                            double guideRank = 0;
                            guideRank = RtnData.getDouble("guide_rank");
                            String guideDate = RtnData.getString("guide_update_time");
                            String guideCity = RtnData.getString("city_name");
                            String guideCityEng = RtnData.getString("city_name_eng");
                            String guideCityJp = RtnData.getString("city_name_jp");
                            int guideVersion = RtnData.getInt("guide_version");
                            int guideZipVersion = RtnData.getInt("guide_zip_version");
                            int guidePopVersion = RtnData.getInt("guide_pop_version");
                            int viewTimes = RtnData.getInt("guide_view_count");
                            String guideSmallImageUrl = RtnData.getString("guide_small_image");
                            String guideMediumImageUrl = RtnData.getString("guide_medium_image");

                            long userId = RtnData.getLong("user_id");
                            String userImageUrl = RtnData.getString("user_image");
                            // The author becomes a UserObject built from the id, image and
                            // nickname, with -1 for its three remaining numeric fields.
                            UserObject userO = new UserObject(userId, userImageUrl, guideAuthor, -1, -1, -1);
                            int privacy = RtnData.getInt("guide_publicity");
                            long price = RtnData.getLong("guide_price");
                            int purchase = 0;
                            // is_purchased is read only for priced guides. For a free guide,
                            // purchase stays 0 and the key may be absent.
                            if(price > 0) {
                                purchase = RtnData.getInt("is_purchased");
                                if (purchase == 1) {
                                    // A purchase reported by the server is also recorded in the
                                    // current user's owned guides. updateButtonBackground later
                                    // reads that list through isGuideOwned.
                                    UserObject user = getUserObject();
                                    if(user != null) user.addOwnedGuide(guideId, sContext);
                                }
                            }
                            boolean hasSound = RtnData.getInt("guide_spot_voice_check") == 1;
                            int isIndoor = RtnData.getInt("guide_indoor_or_outdoor");

                            // The advertisement block is optional. When it or either of its keys
                            // is missing, both values stay null and only a debug line is logged.
                            String adPreview = null;
                            String adCover = null;
                            try {
                                JSONObject adObject = RtnData.getJSONObject("advertisement");
                                adPreview = adObject.getString("preview");
                                adCover = adObject.getString("cover");
                            }catch (Exception ex) { Log.d(TAG, "No Ad"); }

                            // has_merchandise and has_ticket are optional and default to 0 when
                            // absent or not an int.
                            int hasMerch = 0;
                            try { hasMerch = RtnData.getInt("has_merchandise"); } catch (Exception ex) { }
                            int hasTicket = 0;
                            try {
                                hasTicket = RtnData.getInt("has_ticket");
                            }catch (Exception ex) {}

                            String guideZipUrl = RtnData.getString("guide_zip");
                            String guidePopUrl = RtnData.getString("guide_pop_url");

                            String qrCode = RtnData.getString("guide_qrcode");
                            String guideMode = RtnData.getString("guide_mode");

                            double guideIndexGpsLat = RtnData.getDouble("guide_index_gps_lat");
                            double guideIndexGpsLong = RtnData.getDouble("guide_index_gps_long");

                            String guideZipSize = RtnData.getString("guide_zip_size");
                            int isFavorite = RtnData.getInt("is_favorite");
                            int favoriteCount = RtnData.getInt("guide_favorite_count");

                            String estimatedTimeHour = RtnData.getString("guide_estimated_time_hour");
                            String estimatedTimeMin = RtnData.getString("guide_estimated_time_minute");
                            int puzzleDifficulty = RtnData.getInt("guide_puzzle_difficulty");

                            int language = RtnData.getInt("guide_language");

                            // guideSurveys holds the guide_reservation value and sub_join holds
                            // the survey value. The setters below cross them back, so
                            // setGuideSurveys receives survey and setGuideReservation receives
                            // guide_reservation.
                            String guideSurveys = RtnData.getString("guide_reservation");
                            String sub_join = RtnData.getString("survey");
                            ArrayList<ScheduleObject> scheduleList = new ArrayList<>();
                            // The schedule array must be present, though it may be empty. Each
                            // element becomes a ScheduleObject tied to this guide id.
                            JSONArray sub_guide_schedule = RtnData.getJSONArray("schedule");
                            for (int j = 0; j < sub_guide_schedule.length(); j++) {
                                JSONObject o_schedule = sub_guide_schedule.getJSONObject(j);
                                int sub_id = o_schedule.getInt("schedule_id");
                                String sub_name = o_schedule.getString("schedule_name");
                                String sub_intro = o_schedule.getString("schedule_description");
                                String sub_image = o_schedule.getString("schedule_image");
                                scheduleList.add(new ScheduleObject(sub_id, sub_name, sub_intro, sub_image, guideId, null));
                            }
                            String hashTags = RtnData.getString("guide_hashtag");
                            String functionLink = RtnData.getString("function_link");
                            String priceDisplay = RtnData.getString("guide_price_text");

                            ArGame guideInfo = new ArGame(guideId, guideImage, guideName, guideIntro, guideImageUrl, guideRank, guideType, guideRankCount, guideSpotImageList,
                                    guideAuthor, guideDate, guideCity, guideCityEng, guideCityJp, guideVersion, guideZipVersion, guidePopVersion, viewTimes,
                                    guideSmallImageUrl, guideMediumImageUrl, privacy, price, hasSound, userO, null, isIndoor, adPreview, adCover, guideZipUrl,
                                    guidePopUrl, guideMode, guideIndexGpsLat, guideIndexGpsLong, guideZipSize, estimatedTimeHour, estimatedTimeMin, puzzleDifficulty);

                            guideInfo.setHasPurchased(purchase);
                            guideInfo.setHasMerch(hasMerch);
                            guideInfo.setQRCode(qrCode);
                            guideInfo.setHasTicket(hasTicket);
                            guideInfo.setFavorite(isFavorite);
                            guideInfo.setFavoriteCount(favoriteCount);
                            guideInfo.setLanguage(language);
                            guideInfo.setGuideSurveys(sub_join);
                            guideInfo.setGuideReservation(guideSurveys);
                            // An empty schedule array leaves the ArGame's schedule list unset
                            // rather than setting an empty list.
                            if(scheduleList.size() > 0) guideInfo.setScheduleList(scheduleList);
                            guideInfo.setHashTags(hashTags);
                            guideInfo.setFunctionLink(functionLink);
                            guideInfo.setPriceDisplay(priceDisplay);

                            // Only the first element of spot_preview is used as the preview spot;
                            // an empty array sets no preview.
                            JSONArray jsonArr = RtnData.getJSONArray("spot_preview");
                            if (jsonArr.length() > 0) {
                                JSONObject jsonObject = jsonArr.getJSONObject(0); // First spot info
                                String spotName = jsonObject.getString("name");
                                String spotImageArray = jsonObject.getString("image_array");
                                // image_array arrives as a string that itself contains a JSON
                                // array, so it is parsed a second time before being copied into a
                                // String array.
                                JSONArray spotImageJson = new JSONArray(spotImageArray);
                                String spotIntro = jsonObject.getString("intro");
                                String spotVoice = jsonObject.getString("voice");
                                String spotVideoUrl = jsonObject.getString("video_url");
                                String spotVideoThumbnailUrl = jsonObject.getString("video_thumbnail");
                                String[] spotImageArr = new String[spotImageJson.length()];
                                for (int i = 0; i < spotImageJson.length(); i++) {
                                    spotImageArr[i] = spotImageJson.getString(i);
                                }
                                guideInfo.setSpotPreview(spotName, spotIntro, spotImageArr, spotVoice, spotVideoUrl, spotVideoThumbnailUrl);
                            }

                            // When the guide is already in the local database, its stored metadata
                            // is refreshed to match the server. The version columns are not among
                            // those written, so the locally recorded installed version stays as it
                            // was. The row is chosen by a where clause built from guideId.
                            ArGame guideData = CallDBSQLMethod.getDownloadGuide(sContext, guideId);
                            if (guideData != null) {
                                ContentValues cv = new ContentValues();
                                cv.put("user_id", userId);
                                cv.put("user_name", guideAuthor);
                                cv.put("game_name", guideName);
                                cv.put("game_img", guideImageUrl);
                                cv.put("game_intro", guideIntro);
                                cv.put("publicity", privacy);
                                cv.put("game_region", guideCity);
                                cv.put("game_region_eng", guideCityEng);
                                cv.put("game_region_jp", guideCityJp);
                                cv.put("game_small_img", guideSmallImageUrl);
                                cv.put("game_medium_img", guideMediumImageUrl);
                                cv.put("game_stage_image", guideSpotImageList);
                                // The stored column takes the raw int from the response rather
                                // than the hasSound boolean derived from it.
                                cv.put("game_stage_voice_check", RtnData.getInt("guide_spot_voice_check"));
                                cv.put("game_indoor_or_outdoor", isIndoor);
                                cv.put("guide_mode", guideMode);
                                cv.put("guide_index_gps_lat", guideIndexGpsLat);
                                cv.put("guide_index_gps_long", guideIndexGpsLong);
                                cv.put("guide_zip_size", guideZipSize);
                                cv.put("guide_estimated_time_hour", estimatedTimeHour);
                                cv.put("guide_estimated_time_minute", estimatedTimeMin);
                                cv.put("guide_puzzle_difficulty", puzzleDifficulty);
                                cv.put("guide_rank", guideRank);
                                cv.put("guide_rank_count", guideRankCount);
                                cv.put("game_type", guideType);
                                cv.put("guide_hashtag", hashTags);
                                CallDBSQLMethod.UpdateDataBaseData(sContext, cv, "game_data", "game_id = " + guideId);
                            }
                            // invalidateOptionsMenu makes onPrepareOptionsMenu run again so the
                            // delete items follow the current hasGuide value.
                            runOnUiThread(new Runnable() { @Override public void run() {
                                invalidateOptionsMenu();
                                sListener.onDownloaded(RTN_SUCCESS, guideInfo);
                            }});
                        }else{
                            runOnUiThread(new Runnable() { @Override public void run() {
                                sListener.onDownloaded(RTN_CONNECT_ERROR, null);
                            }});
                        }
                    }
                    catch(Exception ex) {
                        // Any exception in the parse or the database update, not only a JSON one,
                        // is reported as a connection error.
                        Log.d(TAG, ex.toString());
                        runOnUiThread(new Runnable() { @Override public void run() {
                            sListener.onDownloaded(RTN_CONNECT_ERROR, null);
                        }});
                    }
                }}).start();
            }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                // Volley calls its error listener on the main thread, so this failure path needs
                // no runOnUiThread.
                sListener.onDownloaded(RTN_CONNECT_ERROR, null);
            }});
            MySingleton.getInstance(EBTDownload.this).addToRequestQueue(getRequest);
        }});
        // The thread is kept in the getGuideInfo field, which each new call overwrites.
        getGuideInfo.start();
    }

    /**
     * RtnCode is one of the RTN_ constants. guideInfo is non-null only when RtnCode is
     * RTN_SUCCESS.
     */
    public interface GuideInfoListener { public void onDownloaded(int RtnCode, ArGame guideInfo); }

    public interface DataListener {
        /**
         * loadGuideFromIntent passes (false, true) when it shows the downloaded copy.
         * getGuideInfoById passes (true, !isDownload) after a successful server fetch.
         */
        public void onLoaded(boolean isOnline, boolean noImage);

        /** The server request failed or was refused; the download button uses it to come back. */
        public default void onFailed() {}
    }
    
    // Intent解析與產生非圖片物件方法 //
    private static final String TAG = EBTDownload.class.getSimpleName();
    /**
     * The guide currently on screen. It is first set to the local copy and then replaced by the
     * server copy. Async callbacks compare ids against it, and many paths read it without a null
     * check, so it must be set before the button is usable.
     */
    ArGame guideInfo;
    /**
     * Set only by proceedActivity, and read by loadData and deleteGameData as the first argument
     * to updateButtonBackground.
     */
    boolean first;
    /**
     * Created with the activity on the main thread, so its posts from broadcast receivers and
     * timer threads run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * When the load produced a guide, this fills the screen and hides the loading layer; otherwise
     * it swaps the spinner for the warning panel. For a downloaded guide the listener may run
     * twice, first with the local copy and then with the server copy.
     */
    private void loadGuideInfo(){ loadGuideFromIntent(new DataListener() {  // Load from Intent
        @Override public void onLoaded(boolean isOnline, boolean noImage) {
            if(guideInfo != null){
                loadData(isOnline, noImage);
                dataLoading.setVisibility(View.GONE);
            }
            else{
                dataProgress.setVisibility(View.GONE);
                dataWarning.setVisibility(View.VISIBLE);
            }
        }
    });}

    /**
     * Looks up the Intent's id in the local download list first. A downloaded guide is shown
     * immediately and refreshed from the server only when the device is online. A guide that is
     * not downloaded must come from the server.
     */
    private void loadGuideFromIntent(final DataListener sDataListener){
        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);
        Intent intent = getIntent();

        // A null Intent, a missing id or a negative id returns without calling the listener, so
        // the loading layer stays on screen.
        if(intent == null) return;
        if(intent.hasExtra("id")){
            int id = intent.getIntExtra("id", -1);
            if(id <= -1) return;

            // getMyDownloadGameList is scanned for this id. A match becomes guideInfo right away,
            // before the server is asked.
            ArrayList<ArGame> downloadGames = CallDBSQLMethod.getMyDownloadGameList(this, -1);
            boolean isDownload = false;
            if (downloadGames != null) {
                for (ArGame o : downloadGames) {
                    if (o.id == id) {
                        guideInfo = o;
                        isDownload = true;
                        break;
                    }
                }
            }

            // Worked cases: not downloaded leads to a server fetch only; downloaded and online
            // shows the local copy, then fetches; downloaded and offline shows the local copy plus
            // the network_message toast and makes no request.
            boolean isOnline = NetworkUtils.checkConnectivityStatus(this);
            if (!isDownload) getGuideInfoById(id, isDownload, sDataListener);
            else {
                sDataListener.onLoaded(false, true);
                if(isOnline) { getGuideInfoById(id, isDownload, sDataListener); }
                else { Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show(); }
            }

            // The actions extra is read once and removed from the Intent, so a later reload
            // through retry or onResume does not see it again.
            if(intent.hasExtra("actions")){
                action = intent.getBooleanExtra("actions", false);
                intent.removeExtra("actions");
            }
        }
    }

    /**
     * Requests the guide with guide_id and user_id, where user_id is -1 when there is no user, and
     * maps the result code onto the UI. isDownload true means a local copy is already on screen,
     * so failures only hide the spinner and show no warning panel.
     */
    public void getGuideInfoById(final int sGuideId, final boolean isDownload, final DataListener sDataListener){
        ArrayList<NameValuePair> param = new ArrayList<>();
        UserObject user = getUserObject();
        long userId = user != null ? user.getUserId() : -1;
        param.add(new BasicNameValuePair("guide_id", Integer.toString(sGuideId)));
        param.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        getGuideInfo(this, param, new GuideInfoListener() { @Override public void onDownloaded(final int RtnCode, final ArGame guideInfo) {
            // A reply that arrives after the activity started finishing is dropped.
            if (isFinishing()) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (RtnCode == RTN_SUCCESS) {
                    if (guideInfo != null) {
                        EBTDownload.this.guideInfo = guideInfo;
                        sDataListener.onLoaded(true, !isDownload);
                    } else {
                        dataProgress.setVisibility(View.GONE);
                        if (!isDownload) dataWarning.setVisibility(View.VISIBLE);
                    }
                }
                else if (RtnCode == RTN_CONNECT_ERROR) {
                    dataProgress.setVisibility(View.GONE);
                    if (!isDownload) dataWarning.setVisibility(View.VISIBLE);
                }
                else if (RtnCode == RTN_DATA_ERROR) {
                    dataProgress.setVisibility(View.GONE);
                    // For a guide that is not downloaded, a data error closes the screen with the
                    // guide_not_exist toast; for a downloaded guide, the local copy stays on
                    // screen.
                    if (!isDownload) {
                        Toast.makeText(getApplicationContext(), R.string.guide_not_exist, Toast.LENGTH_LONG).show();
                        finishActivity();
                    }
                }
                else {
                    dataProgress.setVisibility(View.GONE);
                    if (!isDownload) dataWarning.setVisibility(View.VISIBLE);
                }
                // Every path except a successful fetch with a guide also calls onFailed. It does
                // nothing by default and matters only for executeGuideDownload's listener.
                if (RtnCode != RTN_SUCCESS || guideInfo == null) sDataListener.onFailed();
            }});
        }});
    }

    /**
     * StaticVarRestore.guideDirectId asks this screen to show a guide by id. A different id than
     * the one shown is fetched and opened as a new instance of this activity. Every branch resets
     * it to -1 so it is handled once.
     */
    @Override protected void onResume() {
        super.onResume();

        if (StaticVarRestore.guideDirectId > 0) {
            if (this.guideInfo != null) {
                if (StaticVarRestore.guideDirectId == this.guideInfo.id) {
                    StaticVarRestore.guideDirectId = -1;
                } else {
                    // isAction false opens the fetched guide whatever its download state.
                    // hasMessage true shows no_search_result when the fetch returns no guide.
                    getGameInfoViewsById((int) StaticVarRestore.guideDirectId, false, true);
                    StaticVarRestore.guideDirectId = -1;
                }
            } else {
                getGameInfoViewsById((int) StaticVarRestore.guideDirectId, false, true);
                StaticVarRestore.guideDirectId = -1;
            }
        }
        // The flag is cleared before reloading, so each request causes exactly one reload.
        if(StaticVarRestore.updateGuideInfoView){
            StaticVarRestore.updateGuideInfoView = false;
            loadGuideInfo();
        }
    }

    @Override protected void onPause() { super.onPause(); }
    @Override protected void onDestroy() {
        super.onDestroy();
        // The play-data task may still be showing its dialog; dismissing it keeps the dialog from
        // outliving the activity.
        if(gamePlayDataAsyntask != null) { gamePlayDataAsyntask.dismissDialog(); }
        // Unregistering is wrapped in try blocks, so any exception it throws is logged or ignored
        // instead of stopping onDestroy.
        try{ LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver); }catch (Exception ex){ ex.printStackTrace(); }
        try{ LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver); }catch (Exception ex){}
    }

    @Override public void onBackPressed() { finishActivity(); }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because loadGuideFromIntent reads getIntent(), which would otherwise
        // still return the first Intent.
        setIntent(intent);
        loadGuideInfo();
    }

    @Override public boolean onSupportNavigateUp() {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    /**
     * getRunningTasks(1) returns the current task. When this activity is that task's base
     * activity, the home page is started before finishing, so closing this screen does not end the
     * task with nothing left in it.
     */
    private void finishActivity(){
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).baseActivity;
        if (componentInfo.equals(this.getComponentName())) {
            Intent proceed = new Intent(this, HomePageActivity.class);
            startActivity(proceed);
        }
        finish();
        // A zero transition removes the close animation.
        overridePendingTransition(0, 0);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guide_info, menu);
        return true;
    }

    /**
     * The two delete items appear only while hasGuide is true. updateButtonBackground sets
     * hasGuide for database states 1 and 2 and then calls invalidateOptionsMenu so this runs
     * again.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu){
        this.menu = menu;
        MenuItem deleteRecord = menu.findItem(R.id.deleteRecord);
        MenuItem deleteGame = menu.findItem(R.id.deleteGame);
        if (hasGuide) {
            deleteRecord.setVisible(true);
            deleteGame.setVisible(true);
        } else {
            deleteRecord.setVisible(false);
            deleteGame.setVisible(false);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // Builds the guide's preview address from its id and opens it in ImagePagerActivity as
            // type 4, starting at position 0. Nothing happens while guideInfo is null.
            case R.id.qrDisplay:
                if (guideInfo != null) {
                    String url = "https://app.example/guide/" + guideInfo.id + "/preview";
                    int position = 0;
                    Intent intent = new Intent(this, ImagePagerActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("img", url);
                    intent.putExtra("selected", position);
                    startActivity(intent);
                }
                return true;
            case R.id.deleteRecord: {
                // hasECart is true unless the mode is exactly "puzzle". A null guide or null mode
                // also takes the plain confirmation; puzzle guides need a password instead.
                boolean hasECart = (guideInfo == null) || (guideInfo.mode == null) || !("puzzle".equals(guideInfo.mode));
                if(hasECart) showResetDialog();
                else showPuzzleResetDialog();
                return true;
            }
            case R.id.deleteGame:
                deleteGameData();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*--- Dialog ---*/
    Dialog gpsCheckDialog, permissionDialog, customDialog, registerDialog;
    /*--- Thread ---*/
    Thread getGuideInfo, puzzleReset;
    /*--- Other ---*/
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    /**
     * Fetched once at construction. proceedActivity uses it for guide types 1 and 2 to switch
     * Bluetooth on when it is off.
     */
    BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * initialViews must run before loadGuideInfo, because the load immediately changes the
     * visibility of dataLoading and its children. Both receivers listen on LocalBroadcastManager,
     * so only broadcasts sent inside this app reach them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebt_download);
        initialViews();
        loadGuideInfo();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("download_progress_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("cancel_update"));
        View rootView = findViewById(R.id.basedRelative);
        setViewAndChildrenAccessibility(rootView);
    }
    /**
     * Recursively marks the given view and every descendant as important for accessibility, so a
     * screen reader visits each of them, including containers.
     */
    private void setViewAndChildrenAccessibility(View view) {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setViewAndChildrenAccessibility(child);
            }
        }
    }

    /**
     * Set from the one-shot actions extra in loadGuideFromIntent.
     */
    boolean action = false;

    /**
     * Handles cancel_update, which this screen's own button listeners send after setting
     * DownloadServerFile.stopDownload. Only an entry in status 0 is removed from the shared queue;
     * the button shows the cancel label, then resets after 500 ms.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("guide_id")) {
                int guideId = intent.getIntExtra("guide_id", -1);
                if (guideId <= -1) return;

                if (StaticVarRestore.downloadService == null) return;
                if (StaticVarRestore.downloadService.gameDownloadQueue == null) return;

                // Iterating over a copy lets the loop remove from the real queue without a
                // ConcurrentModificationException.
                for (GameDownloadObject d : new ArrayList<>(StaticVarRestore.downloadService.gameDownloadQueue)) {
                    if (d.getGameId() != guideId) continue;

                    // Entries in any other status stay in the queue; this receiver only drops
                    // entries still in status 0 and leaves other entries to the downloader.
                    if (d.getDownloadStatus() == 0) {
                        StaticVarRestore.downloadService.gameDownloadQueue.remove(d);
                        // The labels and toast change only when the cancelled guide is the one on
                        // screen.
                        if (guideInfo.id == guideId) {
                            downloadBtn.setText(R.string.download_cancel_status);
                            downloadBtn.setContentDescription(null);
                            // After 500 ms the cancel button is hidden and the button state is
                            // rebuilt from the database. The id is checked again in case the
                            // screen switched guides during the delay.
                            handler.postDelayed(new Runnable() { @Override public void run() {
                                if (guideInfo.id == guideId) {
                                    downloadCancelBtn.setVisibility(View.GONE);
                                    updateButtonBackground(false, guideInfo, null);
                                }
                            }}, 500);
                            Toast.makeText(getApplicationContext(), R.string.download_cancel_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            }
        }
    };

    /*--- BroadcastReceiver ---*/
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Ignores broadcasts for other guides. update_status 0 with a serialized
        // GameDownloadObject goes to handleDownloadFinish. A broadcast with no update_status is a
        // progress tick. Any other update_status value is ignored.
        @Override public void onReceive(Context context, Intent intent) {
            if(!intent.hasExtra("guide_id")) return;
            int updateId = intent.getIntExtra("guide_id", -1);
            // -1 is the default for a missing or unusable id, so such broadcasts are dropped.
            if (updateId == -1) return;
            if(guideInfo != null && guideInfo.id == updateId) {
                if(intent.hasExtra("update_status")) {
                    if(intent.getIntExtra("update_status", -1) == 0) {
                        if(intent.hasExtra("guide_download_data_id")) {
                            GameDownloadObject resultObject = (GameDownloadObject)intent.getSerializableExtra("guide_download_data_id");
                            handleDownloadFinish(resultObject);
                        }
                    }
                }else
                    updateDownloadProgress();
            }
        }
    };

    /**
     * The percentage comes from the shared StaticVarRestore.downloadProgress, not from the
     * broadcast. Below 80 the label offers cancel; from 80 it shows install: 42 gives "42% | "
     * plus download_cancel_status, and 85 gives "85% | " plus install_status.
     */
    public void updateDownloadProgress() { // update download progress
        handler.post(new Runnable() { @Override public void run() {
            int per = StaticVarRestore.downloadProgress;
            String text = per + "%";
            if(per < 80) text += " | " + getString(R.string.download_cancel_status);
            else text += " | " + getString(R.string.install_status);
            downloadBtn.setText(text);
            downloadBtn.setContentDescription(null);
        }});
    }

    /**
     * The order is confirmation dialog, then storage permission under request code 3, then
     * DBDeleteGameDataAsyncTask. On "success" it shows a toast, rebuilds the button and sends
     * update_guide_list with update_status 1. Any other status only dismisses the task's dialog.
     */
    private void deleteGameData() {
        customDialog = SystemDialog.getDefaultDialogForm2(this, getString(R.string.notice), getString(R.string.delete_game_warning), getString(R.string.cancel), null, getString(R.string.confirm), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
            PermissionUtils.PermissionListener storagePermissionListener = new PermissionUtils.PermissionListener() { @Override public void onPermissionGranted() {
                new DBDeleteGameDataAsyncTask(EBTDownload.this, new DBDeleteGameDataAsyncTask.DBDeleteGameDataMethod() {
                    @Override public void afterDBDeleteGameData(String status) {
                        // The task's dialog is a static field on DBDeleteGameDataAsyncTask and is
                        // dismissed whatever the status.
                        DBDeleteGameDataAsyncTask.progressDialog.dismiss();
                        if (status.equals("success")) {
                            Toast.makeText(EBTDownload.this, getString(R.string.delete_game_success), Toast.LENGTH_SHORT).show();
                            updateButtonBackground(first, guideInfo, null);
                            // Update area
                            Intent updateIntent = new Intent("update_guide_list");
                            updateIntent.putExtra("guide_id", guideInfo.id);
                            updateIntent.putExtra("update_status", 1);
                            LocalBroadcastManager.getInstance(EBTDownload.this).sendBroadcast(updateIntent);
                        }
                    }
                }, guideInfo.id);
            }};

            if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
            // The listener is stored under code 3 so onRequestPermissionsResult can run it when
            // the user grants the permission in the system dialog.
            permissionListenerHashMap.put(3, storagePermissionListener);
            PermissionUtils.requestPermission(EBTDownload.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, getString(R.string.permission_request_download), 3, storagePermissionListener);
        }});
        customDialog.show();
    }
    
    /**
     * Closes any open dialog first, then asks for confirmation before resetting the user's
     * progress on the server.
     */
    private void showResetDialog() {
        if(customDialog != null) customDialog.dismiss();
        customDialog = SystemDialog.getDefaultDialogForm2(this, getString(R.string.notice), getString(R.string.delete_record_warning), getString(R.string.cancel), null, getString(R.string.confirm), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
            callGuideRestart();   // Reset server user progress
        }});
        customDialog.show();
    }

    /**
     * The progress reset runs on the server first; only after its "S" reply are the local play
     * records deleted. The token comes from StaticVarRestore.userO; when that is null,
     * getUserTokenData runs and userO is read again, and the token is otherwise sent empty.
     */
    private void callGuideRestart() {
        try {
            showProgressDialog();
            JSONObject jsonData = new JSONObject();

            String userToken = "";
            if (StaticVarRestore.userO != null) { userToken = StaticVarRestore.userO.getUserToken(); }
            else { CallDBSQLMethod.getUserTokenData(EBTDownload.this); if (StaticVarRestore.userO != null) userToken = StaticVarRestore.userO.getUserToken(); }

            jsonData.put("user_token", userToken);
            // A null guide sends -1 as the id.
            jsonData.put("guide_id", guideInfo != null ? guideInfo.id : -1L);

            // Any code other than "S" shows the server's RtnMessage. The success toast appears
            // only after the local record deletion also reports success.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, "https://app.example/api/user/guide/restart", jsonData, new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response) {
                closeProgressDialog();
                boolean success = false;
                String errorMessage = getString(R.string.network_message);

                try {
                    String RtnCode = response.getString("RtnCode");
                    if ("S".equals(RtnCode)) {
                        success = true;
                        new DBDeleteGameRecordAsyntask(EBTDownload.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod() {
                            @Override public void afterDBDeleteGameRecord(String status) {
                                DBDeleteGameRecordAsyntask.progressDialog.dismiss();
                                if (status.equals("success")) { Toast.makeText(EBTDownload.this, getString(R.string.clear_record_success), Toast.LENGTH_SHORT).show(); }
                            }
                        }, guideInfo.id);
                    } else { errorMessage = response.getString("RtnMessage"); }
                } catch (Exception ex) { ex.printStackTrace(); }

                // errorMessage starts as network_message, so a reply that cannot be parsed still
                // shows a message.
                if (!success) { Toast.makeText(getApplicationContext(), errorMessage , Toast.LENGTH_LONG).show(); }
            }}, new Response.ErrorListener() { @Override public void onErrorResponse(final VolleyError error) {
                runOnUiThread(new Runnable() { @Override public void run() { closeProgressDialog(); Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show(); }});
            }});
            MySingleton.getInstance(this).addToRequestQueue(postRequest);
        } catch (JSONException ex) { ex.printStackTrace(); }
    }

    /**
     * Puzzle guides need a reset password. Empty input returns without closing the dialog;
     * otherwise the dialog closes and the password is sent. Results: null reply means
     * network_message, "S" deletes local records, "F3" means wrong_password, and anything else
     * means network_message.
     */
    private void showPuzzleResetDialog() {
        if(customDialog != null) customDialog.dismiss();
        customDialog = SystemDialog.getDefaultInputDialog(this, getString(R.string.puzzle_reset_password_hint_title), getString(R.string.puzzle_reset_password_hint_content), null, null, null, new SystemDialog.SystemDialogInputMethod() {
            @Override public void systemDialogOnInput(String input) {
                if(input == null || input.length() <= 0) return;
                if(customDialog != null) customDialog.dismiss();
                showProgressDialog();
                callPuzzleReset(new ResetListener() { @Override public void onReset(String response) {
                    closeProgressDialog();
                    if (response == null) { Toast.makeText(getApplicationContext(), R.string.network_message , Toast.LENGTH_LONG).show(); return; }
                    try {
                        String RtnCode = new JSONObject(response).getString("RtnCode");
                        if ("S".equals(RtnCode)) {
                            new DBDeleteGameRecordAsyntask(EBTDownload.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod() {
                                @Override public void afterDBDeleteGameRecord(String status) {
                                    DBDeleteGameRecordAsyntask.progressDialog.dismiss();
                                    if (status.equals("success")) { Toast.makeText(EBTDownload.this, getString(R.string.clear_record_success), Toast.LENGTH_LONG).show(); }
                                }
                            }, guideInfo.id);
                        }
                        else if ("F3".equals(RtnCode)) { Toast.makeText(getApplicationContext(), R.string.wrong_password , Toast.LENGTH_LONG).show(); }
                        else { Toast.makeText(getApplicationContext(), R.string.network_message , Toast.LENGTH_LONG).show(); }
                    } catch (JSONException ex) { ex.printStackTrace(); Toast.makeText(getApplicationContext(), R.string.network_message , Toast.LENGTH_LONG).show(); }
                }}, input);
            }
        });
        customDialog.show();
    }

    interface ResetListener { public void onReset(String response); }

    /**
     * Runs on a new thread and posts guide_id, user_token and code as a form body. getBody returns
     * that string's bytes. The listener gets the raw response text, or null on any Volley error.
     */
    private void callPuzzleReset(final ResetListener sResetListener, final String code) {
        puzzleReset = new Thread(new Runnable() { @Override public void run() {
            String userToken = null;
            if(StaticVarRestore.userO != null) userToken = StaticVarRestore.userO.getUserToken();
            // This path uses getUserTokenData's return value directly when userO has no token.
            if(userToken == null) userToken = CallDBSQLMethod.getUserTokenData(EBTDownload.this);

            ArrayList<NameValuePair> nameValuePairArrayList = new ArrayList<>();
            nameValuePairArrayList.add(new BasicNameValuePair("guide_id", Long.toString(guideInfo.id)));
            nameValuePairArrayList.add(new BasicNameValuePair("user_token", userToken));
            nameValuePairArrayList.add(new BasicNameValuePair("code", code));

            String postData = ApiConnection.convertPostData(nameValuePairArrayList);
            StringRequest postRequest = new StringRequest(Request.Method.POST, "https://app.example/api/puzzle/user/progress/reset", new Response.Listener<String>() { @Override public void onResponse(String response) {
                if(sResetListener != null) sResetListener.onReset(response);
            }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                if(sResetListener != null) sResetListener.onReset(null);
            }}) { @Override public byte[] getBody() throws AuthFailureError { return postData.getBytes(); } };
            MySingleton.getInstance(EBTDownload.this).addToRequestQueue(postRequest);
        }});
        puzzleReset.start();
    }

    /**
     * Debounce flag shared by the purchase and paid-download listeners. A click sets it and a
     * Timer clears it 1000 ms later, whether or not the request has finished, so clicks within
     * that second are ignored.
     */
    boolean isTicketPurchaseProcessing = false;

    /**
     * Installs one of two purchase listeners on ticketPurchase. With isInitial false, the server's
     * download check decides between downloading, a share-code transfer and the shop. With
     * isInitial true, the click goes straight to onTicketPurchase.
     */
    private void setTicketPurchaseOnClickListener(final long guideId, final ArGame obj, final View ticketPurchase, final boolean isInitial) {
        if(!isInitial){
            ticketPurchase.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View v) {
                // While a download runs, the click cancels it: stopDownload is set to the guide id
                // and cancel_update is broadcast to cancelReceiver.
                if (downloadCancelBtn.getVisibility() == View.VISIBLE) {
                    int guideId = guideInfo.id;
                    DownloadServerFile.stopDownload = guideId;
                    Intent intent = new Intent("cancel_update");
                    intent.putExtra("guide_id", guideId);
                    LocalBroadcastManager.getInstance(EBTDownload.this).sendBroadcast(intent);
                    return;
                }
                UserObject user = getUserObject();
                // With no user object the click does nothing.
                if(user != null) {
                    // An unregistered user gets only the register prompt; both of its buttons just
                    // cancel it.
                    if (user.getIsValid() == 0) { // not a register user
                        if (registerDialog != null && registerDialog.isShowing()) { registerDialog.cancel(); }
                        registerDialog = SystemDialog.registerCheckDialog(EBTDownload.this, null, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
                            if(registerDialog != null) { registerDialog.cancel(); }
                        }}, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
                            if(registerDialog != null) { registerDialog.cancel(); }
                        }});

                        if(registerDialog != null) registerDialog.show();
                    } else {
                        if(isTicketPurchaseProcessing) return;
                        else isTicketPurchaseProcessing = true;

                        showProgressDialog();
                        // The view is disabled until the debounce timer re-enables it.
                        v.setEnabled(false);
                        new Thread(new Runnable() { @Override public void run() {
                            try {
                                final String url = "https://app.example/api/guide/download/check";
                                ArrayList<NameValuePair> nameValuePairArrayList = new ArrayList<>();
                                long userId = user != null ? user.getUserId() : -1;
                                nameValuePairArrayList.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                nameValuePairArrayList.add(new BasicNameValuePair("guide_id", Integer.toString(obj.id)));
                                nameValuePairArrayList.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));

                                final String postData = ApiConnection.convertPostData(nameValuePairArrayList);
                                StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() { @Override public void onResponse(String response) {
                                    try {
                                        JSONObject rtnJson = new JSONObject(response);
                                        final String rtnCode = rtnJson.getString("RtnCode");
                                        final String rtnMsg = rtnJson.getString("RtnMessage");
                                        closeProgressDialog();

                                        boolean openShop = false, transfer = false;
                                        // Download check codes: "S1" starts the download, "S2"
                                        // offers a transfer using RtnMessage as the share code,
                                        // "F1" opens the shop, and anything else shows error_msg.
                                        if("S1".equals(rtnCode)) executeGuideDownload(false);
                                        else if ("S2".equals(rtnCode)) transfer = true; // Transfer
                                        else if ("F1".equals(rtnCode)) openShop = true;
                                        else Toast.makeText(EBTDownload.this, R.string.error_msg , Toast.LENGTH_LONG).show();

                                        if(transfer){ // Share Code Transfer
                                            // After the user confirms, the share code is posted
                                            // with the user's token. "S1" and "F2" both start the
                                            // download. "F1", "F3" and "F4" show the invalid,
                                            // not-started and expired messages.
                                            SystemDialog.getDefaultDialogForm2(EBTDownload.this, getString(R.string.notice), getString(R.string.share_code_auto_hint), getString(R.string.cancel), null, getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
                                                showProgressDialog();
                                                new Thread(new Runnable() { @Override public void run() {
                                                    try {
                                                        final String url = "https://app.example/api/user/purchased_item/transfer";
                                                        ArrayList<NameValuePair> nameValuePairArrayList = new ArrayList<>();
                                                        String userToken = user != null ? user.getUserToken() : "";
                                                        nameValuePairArrayList.add(new BasicNameValuePair("user_token", userToken));
                                                        nameValuePairArrayList.add(new BasicNameValuePair("share_code", rtnMsg));
                                                        nameValuePairArrayList.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));

                                                        final String postData = ApiConnection.convertPostData(nameValuePairArrayList);
                                                        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                                            @Override public void onResponse(String response) {
                                                                try {
                                                                    JSONObject rtnJson = new JSONObject(response);
                                                                    String rtnCode = rtnJson.getString("RtnCode");
                                                                    closeProgressDialog();

                                                                    if ("S1".equals(rtnCode)) {
                                                                        executeGuideDownload(false);
                                                                    }
                                                                    else if ("F1".equals(rtnCode))
                                                                        Toast.makeText(EBTDownload.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                    else if ("F2".equals(rtnCode)) {
                                                                        executeGuideDownload(false);
                                                                    }
                                                                    else if ("F3".equals(rtnCode))
                                                                        Toast.makeText(EBTDownload.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                    else if ("F4".equals(rtnCode))
                                                                        Toast.makeText(EBTDownload.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                    else
                                                                        Toast.makeText(EBTDownload.this, R.string.error_msg , Toast.LENGTH_LONG).show();
                                                                } catch (JSONException ex) { ex.printStackTrace(); closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }
                                                            }
                                                        }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }}) { @Override public byte[] getBody() throws AuthFailureError { return postData.getBytes(); } };
                                                        MySingleton.getInstance(EBTDownload.this).addToRequestQueue(postRequest);
                                                    } catch (Exception ex){
                                                        ex.printStackTrace();
                                                        closeProgressDialog();
                                                        EBTDownload.this.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }});
                                                    }
                                                }}).start();
                                            }}).show();
                                        } else if(openShop) { // Goto Purchase Flow
                                            Intent intent = new Intent(EBTDownload.this, ShopActivity.class);
                                            // The shop gets the guide id as a string and is
                                            // started for a result with REQUEST_WEB_SHOP.
                                            intent.putExtra("guide_id", Long.toString(guideId));
                                            EBTDownload.this.startActivityForResult(intent, Constant.REQUEST_WEB_SHOP);
                                        }
                                    } catch (JSONException ex) { ex.printStackTrace(); closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }
                                }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }}) { @Override public byte[] getBody() throws AuthFailureError { return postData.getBytes(); } };
                                MySingleton.getInstance(EBTDownload.this).addToRequestQueue(postRequest);
                            } catch (Exception e) {
                                e.printStackTrace();
                                closeProgressDialog();
                                EBTDownload.this.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }});
                            }
                        }}).start();

                        // TimerTask runs on the Timer's own thread, so re-enabling the view is
                        // posted through handler to the UI thread.
                        new java.util.Timer().schedule(new java.util.TimerTask() {
                            @Override public void run() {
                                isTicketPurchaseProcessing = false;
                                handler.post(new Runnable() { @Override public void run() { v.setEnabled(true); }});
                            }
                        }, 1000); // 防抖
                    }
                }
            }});
            return;
        }

        // Initial purchase
        ticketPurchase.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View v) {
            // The same cancel check comes first here as well, before any purchase step.
            if (downloadCancelBtn.getVisibility() == View.VISIBLE) {
                int guideId = guideInfo.id;
                DownloadServerFile.stopDownload = guideId;
                Intent intent = new Intent("cancel_update");
                intent.putExtra("guide_id", guideId);
                LocalBroadcastManager.getInstance(EBTDownload.this).sendBroadcast(intent);
                return;
            }
            UserObject user = getUserObject();
            long userId = user != null ? user.getUserId() : -1;
            // With no user the id is -1, which makes fUserId fall back to
            // StaticVarRestore.tempUserId.
            long fUserId = userId < 0 ? StaticVarRestore.tempUserId : userId;

            if(isTicketPurchaseProcessing) return;
            else isTicketPurchaseProcessing = true;

            v.setEnabled(false);
            onTicketPurchase(guideId, obj, fUserId);    // 執行購票動作

            new java.util.Timer().schedule(new java.util.TimerTask() {
                @Override public void run() {
                    isTicketPurchaseProcessing = false;
                    handler.post(new Runnable() { @Override public void run() { v.setEnabled(true); }});
                }
            }, 1000); // 防抖
        }});
    }

    /**
     * With no user it does nothing; an unregistered user sees the register prompt; a registered
     * user goes to ShopActivity for a result with REQUEST_WEB_SHOP.
     */
    private void onTicketPurchase(final long guideId, final ArGame obj, final long fUserId) {
        UserObject user = getUserObject();
        if(user != null) {
            if(user.getIsValid() == 0){
                if(registerDialog != null && registerDialog.isShowing()){ registerDialog.cancel(); }
                registerDialog = SystemDialog.registerCheckDialog(this, null, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
                    if(registerDialog != null) { registerDialog.cancel(); }
                }}, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
                    if(registerDialog != null) { registerDialog.cancel(); }
                }});

                if(registerDialog != null) registerDialog.show();
            }else{
                Intent intent = new Intent(EBTDownload.this, com.lorrelin.web.ShopActivity.class);
                intent.putExtra("guide_id", Long.toString(guideId));
                startActivityForResult(intent, Constant.REQUEST_WEB_SHOP);
            }
        }
    }

    /*--- Status sector ---*/
    boolean hasGuide = false;
    public interface doAfterUpdateButtonBg{ void afterUpdate(); }
    /**
     * Asks DBCheckGameDataStatus about the guide's id and version and maps the status it returns
     * onto the button: 0 gives the purchase or download state, 1 gives enter, 2 gives update, and
     * any other value only hides delete. It also sets hasGuide, refreshes the menu and finally
     * runs callback.
     */
    private void updateButtonBackground(final boolean first, final ArGame obj, final doAfterUpdateButtonBg callback){
        // A call for a guide other than the one on screen returns at once, so late callbacks
        // cannot restyle the button for the wrong guide.
        if(obj.id != guideInfo.id) return;

        UserObject user = getUserObject();
        boolean hasguide = false;
        // Ownership comes from the current user's owned-guide list, which getGuideInfo adds to
        // when the server reports is_purchased as 1.
        if(user != null) hasguide = user.isGuideOwned(obj.id);
        final boolean owned = hasguide;
        new DBCheckGameDataStatus(EBTDownload.this, new DBCheckGameDataStatus.DBCheckGameDataStatusMethod() { @Override public void afterDBCheckGameDataStatus(Integer status) {
            switch (status) {
                case 0:
                    hasGuide = false;
                    // The purchase path needs all three conditions. For example, price 30, not
                    // owned and hasPurchased 0 shows the price text, while hasPurchased 1 gives
                    // the plain download button.
                    if(obj.price > 0 && !owned && obj.hasPurchased == 0){
                        // When first is true, this priced case leaves the button's text and
                        // listener as they were.
                        if(!first) {
                            setTicketPurchaseOnClickListener(obj.id, obj, downloadBtn, false);

                            downloadBtn.setText(obj.priceDisplay);
                            downloadBtn.setContentDescription(null);
                            setDownloadBtnColor(R.color.light_orange2);
                        }
                    } else setDownloadButtonOnClickListener(obj);
                    deleteBtn.setVisibility(View.GONE);
                    break;
                case 1:
                    hasGuide = true;
                    setPlayGameButtonOnClickListener(obj);
                    deleteBtn.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    hasGuide = true;
                    setUpdateGameButtonOnClickListener(obj);
                    deleteBtn.setVisibility(View.VISIBLE);
                    break;
                default:
                    hasGuide = false;
                    deleteBtn.setVisibility(View.GONE);
                    break;
            }
            invalidateOptionsMenu();
            if(callback != null) callback.afterUpdate();
        }}, obj.id, obj.version);
    }

    /**
     * This is the only state that sets a non-null content description, giving screen readers the
     * download_button_content_description text.
     */
    public void setDownloadButtonOnClickListener(ArGame obj){
        downloadBtn.setText(R.string.download);
        downloadBtn.setContentDescription(getString(R.string.download_button_content_description));
        setDownloadBtnColor(R.color.light_orange2);
        setDownloadBtnOnClickListener(obj);
    }

    /**
     * A free guide downloads at once. A priced guide first passes the same server download check
     * as the purchase listener. Here the view stays enabled and only isTicketPurchaseProcessing
     * throttles clicks.
     */
    public void setDownloadBtnOnClickListener(final ArGame obj) {
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (downloadCancelBtn.getVisibility() == View.VISIBLE) {
                    int guideId = guideInfo.id;
                    DownloadServerFile.stopDownload = guideId;
                    Intent intent = new Intent("cancel_update");
                    intent.putExtra("guide_id", guideId);
                    LocalBroadcastManager.getInstance(EBTDownload.this).sendBroadcast(intent);
                    return;
                }
                // The server check runs even for guides already owned; the "S1" reply is what
                // starts their download.
                if (obj.price > 0) {
                    UserObject user = getUserObject();
                    if (user != null) {
                        if (user.getIsValid() == 0) {
                            if (registerDialog != null && registerDialog.isShowing()) { registerDialog.cancel(); }
                            registerDialog = SystemDialog.registerCheckDialog(EBTDownload.this, null, new SystemDialog.SystemDialogMethod() {
                                @Override public void systemDialogOnClick() {
                                    if (registerDialog != null) { registerDialog.cancel(); }
                                }
                            }, new SystemDialog.SystemDialogMethod() {
                                @Override public void systemDialogOnClick() {
                                    if (registerDialog != null) { registerDialog.cancel(); }
                                }
                            });

                            if (registerDialog != null) registerDialog.show();
                        } else {
                            if(isTicketPurchaseProcessing) return;
                            else isTicketPurchaseProcessing = true;

                            showProgressDialog();
                            new Thread(new Runnable() { @Override public void run() {
                                try {
                                    final String url = "https://app.example/api/guide/download/check";
                                    ArrayList<NameValuePair> nameValuePairArrayList = new ArrayList<>();
                                    long userId = user != null ? user.getUserId() : -1;
                                    nameValuePairArrayList.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                    nameValuePairArrayList.add(new BasicNameValuePair("guide_id", Integer.toString(obj.id)));
                                    nameValuePairArrayList.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));

                                    final String postData = ApiConnection.convertPostData(nameValuePairArrayList);
                                    StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() { @Override public void onResponse(String response) {
                                        try {
                                            JSONObject rtnJson = new JSONObject(response);
                                            final String rtnCode = rtnJson.getString("RtnCode");
                                            final String rtnMsg = rtnJson.getString("RtnMessage");
                                            closeProgressDialog();

                                            boolean openShop = false, transfer = false;
                                            // The codes map as in the purchase listener: "S1"
                                            // downloads, "S2" offers the share-code transfer, "F1"
                                            // opens the shop, and anything else shows error_msg.
                                            if("S1".equals(rtnCode)) executeGuideDownload(false);
                                            else if ("S2".equals(rtnCode)) transfer = true; // Transfer
                                            else if ("F1".equals(rtnCode)) openShop = true;
                                            else Toast.makeText(EBTDownload.this, R.string.error_msg , Toast.LENGTH_LONG).show();

                                            if(transfer){ // Transfer
                                                SystemDialog.getDefaultDialogForm2(EBTDownload.this, getString(R.string.notice), getString(R.string.share_code_auto_hint), getString(R.string.cancel), null, getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                    @Override public void systemDialogOnClick() {
                                                        showProgressDialog();
                                                        new Thread(new Runnable() { @Override public void run() {
                                                            try {
                                                                final String url = "https://app.example/api/user/purchased_item/transfer";
                                                                ArrayList<NameValuePair> nameValuePairArrayList = new ArrayList<>();
                                                                String userToken = user != null ? user.getUserToken() : "";
                                                                nameValuePairArrayList.add(new BasicNameValuePair("user_token", userToken));
                                                                nameValuePairArrayList.add(new BasicNameValuePair("share_code", rtnMsg));
                                                                nameValuePairArrayList.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));

                                                                final String postData = ApiConnection.convertPostData(nameValuePairArrayList);
                                                                StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                                                    @Override public void onResponse(String response) {
                                                                        try {
                                                                            JSONObject rtnJson = new JSONObject(response);
                                                                            String rtnCode = rtnJson.getString("RtnCode");
                                                                            closeProgressDialog();

                                                                            if ("S1".equals(rtnCode)) {
                                                                                executeGuideDownload(false);
                                                                            }
                                                                            else if ("F1".equals(rtnCode)) Toast.makeText(EBTDownload.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                            else if ("F2".equals(rtnCode)) {
                                                                                executeGuideDownload(false);
                                                                            }
                                                                            else if ("F3".equals(rtnCode)) Toast.makeText(EBTDownload.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                            else if ("F4".equals(rtnCode)) Toast.makeText(EBTDownload.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                            else Toast.makeText(EBTDownload.this, R.string.error_msg , Toast.LENGTH_LONG).show();
                                                                        } catch (JSONException ex) { ex.printStackTrace(); closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }
                                                                    }
                                                                }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }}) { @Override public byte[] getBody() throws AuthFailureError { return postData.getBytes(); } };
                                                                MySingleton.getInstance(EBTDownload.this).addToRequestQueue(postRequest);
                                                            } catch (Exception ex){
                                                                ex.printStackTrace();
                                                                closeProgressDialog();
                                                                EBTDownload.this.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }});
                                                            }
                                                        }}).start();
                                                    }
                                                }).show();
                                            } else {
                                                if(openShop){
                                                    Intent intent = new Intent(EBTDownload.this, ShopActivity.class);
                                                    intent.putExtra("guide_id", Long.toString(obj.id));
                                                    startActivityForResult(intent, Constant.REQUEST_WEB_SHOP);
                                                }
                                            }
                                        } catch (JSONException e) { e.printStackTrace(); closeProgressDialog(); Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }
                                    }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                                        closeProgressDialog();
                                        Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show();
                                    }}) { @Override public byte[] getBody() throws AuthFailureError { return postData.getBytes(); } };
                                    MySingleton.getInstance(EBTDownload.this).addToRequestQueue(postRequest);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    closeProgressDialog();
                                    EBTDownload.this.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(EBTDownload.this, R.string.network_message , Toast.LENGTH_LONG).show(); }});
                                }
                            }}).start();

                            // Only the flag is reset after one second; there is no view state to
                            // restore on this path.
                            new java.util.Timer().schedule(new java.util.TimerTask() { @Override public void run() { isTicketPurchaseProcessing = false; }}, 1000); // 防抖
                        }
                    }
                } else { executeGuideDownload(false); }
            }
        });
    }

    /**
     * Keeps the current color and reuses the play listener, which recognises the update state by
     * this exact label text.
     */
    public void setUpdateGameButtonOnClickListener(ArGame obj) {
        downloadBtn.setText(R.string.update_game);
        downloadBtn.setContentDescription(null);
        setPlayButtonOnClickListener(obj);
    }

    /**
     * The enter label with the play listener, used when the database reports the guide as
     * installed and current.
     */
    public void setPlayGameButtonOnClickListener(ArGame obj) {
        downloadBtn.setText(R.string.guide_enter);
        downloadBtn.setContentDescription(null);
        setDownloadBtnColor(R.color.blue);
        setPlayButtonOnClickListener(obj);
    }

    /*--- Play sector ---*/
    public void setPlayButtonOnClickListener(final ArGame obj) {
        // One listener serves both enter and update. It decides by reading the button's current
        // text, so changing the update_game label elsewhere would route update clicks straight to
        // play.
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (downloadCancelBtn.getVisibility() == View.VISIBLE) {
                    int guideId = guideInfo.id;
                    DownloadServerFile.stopDownload = guideId;
                    Intent intent = new Intent("cancel_update");
                    intent.putExtra("guide_id", guideId);
                    LocalBroadcastManager.getInstance(EBTDownload.this).sendBroadcast(intent);
                    return;
                }
                String status = downloadBtn.getText().toString();
                // The update dialog offers update_game, which re-downloads with update true, or
                // skip, which opens the installed version as it is.
                if (status.contains(getString(R.string.update_game))) {
                    if (customDialog != null && customDialog.isShowing()) customDialog.dismiss();
                    customDialog = SystemDialog.getDefaultDialogForm1(EBTDownload.this, null, getString(R.string.update_found), getString(R.string.update_game), R.color.blue, new SystemDialog.SystemDialogMethod() {
                        @Override public void systemDialogOnClick() { executeGuideDownload(true); }
                    }, getString(R.string.skip), new SystemDialog.SystemDialogMethod() {
                        @Override public void systemDialogOnClick() {
                            startProceed(obj.id);
                        }
                    });
                    // The dialog is shown only if it is not already showing.
                    if (customDialog != null && !customDialog.isShowing()) customDialog.show();
                }
                else { startProceed(obj.id); }
            }
        });
    }

    /**
     * Guards against opening the guide twice. startProceed sets it and every end path of
     * startProceed and proceedActivity clears it.
     */
    boolean inProcess;
    /**
     * Kept so onDestroy can dismiss the task's dialog.
     */
    GetGamePlayDataAsyntask gamePlayDataAsyntask;

    /**
     * Loads the guide's play data, then reads StaticVarRestore.gamePlayO. A "guide" mode guide
     * whose getGuideNew() is 0 first syncs its records: local spot records are uploaded, the
     * server record is fetched, guide_new is written as 1, and startProceed runs again. Other
     * guides go straight to proceedActivity.
     */
    private void startProceed(final int gameId){
        runOnUiThread(new Runnable() { @Override public void run() {
            if(inProcess) return;
            inProcess = true;

            gamePlayDataAsyntask = new GetGamePlayDataAsyntask(EBTDownload.this, gameId, new GetGamePlayDataAsyntask.GetGamePlayDataMethod() {
                @Override public void afterGetGamePlayData(String status) {
                    if (status.equals("success")) {
                        if (StaticVarRestore.gamePlayO.getMode().equals("guide") && StaticVarRestore.gamePlayO.getGuideNew() == 0) {
                            uploadGuideRecord(new RecordListener() { @Override public void onRecordLoaded(boolean isSuccess) {
                                closeProgressDialog();
                                if (isSuccess) {
                                    getGuideRecord(new RecordListener() { @Override public void onRecordLoaded(boolean isSuccess) {
                                        closeProgressDialog();
                                        // inProcess is cleared before the second startProceed
                                        // call, so that call is not stopped by its own guard.
                                        inProcess = false;
                                        if (isSuccess) {
                                            new Thread(new Runnable() { @Override public void run() {
                                                ContentValues cv = new ContentValues();
                                                cv.put("guide_new", 1);
                                                CallDBSQLMethod.UpdateDataBaseData(EBTDownload.this, cv, "game_data", "game_id = " + gameId);
                                                // startProceed is called here from a worker thread,
                                                // which works because its body posts itself to the
                                                // UI thread.
                                                startProceed(gameId);
                                            }}).start();
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                        }
                                    }});
                                } else {
                                    inProcess = false;
                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                }
                            }});
                        } else {
                            proceedActivity(true);
                        }
                    } else {
                        Toast.makeText(EBTDownload.this, getString(R.string.game_data_error), Toast.LENGTH_LONG).show();
                        inProcess = false;
                    }
                }
            });
        }});
    }

    /**
     * Puzzle guides also need a valid user. The flow asks for storage under request code 2, shows
     * the download state, fetches fresh guide info and hands the new ArGame with a shared
     * notification builder to the download service.
     */
    private void executeGuideDownload(final boolean update){
        if(guideInfo == null) return;

        if("puzzle".equals(guideInfo.mode)){
            if(!checkUserValidWithHint()) return;
        }

        // The guide is captured before the refetch replaces guideInfo, so onFailed restores the
        // button for the guide that was clicked.
        final ArGame game = guideInfo;
        PermissionUtils.PermissionListener storagePermissionListener = new PermissionUtils.PermissionListener() { @Override public void onPermissionGranted() {
            downloadCancelBtn.setVisibility(View.VISIBLE);
            downloadBtn.setText(R.string.download_status);
            downloadBtn.setContentDescription(null);
            setDownloadBtnColor(R.color.light_orange2);

            // hasGuide is passed as isDownload, so a guide that is already installed shows no
            // warning panel when the refetch fails. onLoaded fires only on a successful fetch; a
            // failed fetch starts no download and onFailed restores the button as a failed
            // download does.
            getGuideInfoById(game.id, hasGuide, new DataListener() {
                @Override public void onFailed() {
                    downloadBtn.setText(R.string.download_fail_status);
                    downloadBtn.setContentDescription(null);
                    updateButtonBackground(false, game, null);
                    downloadCancelBtn.setVisibility(View.GONE);
                }

                @Override public void onLoaded(boolean isOnline, boolean noImage) {
                    // guideInfo now holds the freshly fetched server copy, so the download uses
                    // its current zip address and version fields.
                    ArGame arGame = guideInfo;
                    StaticVarRestore.downloadNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    StaticVarRestore.downloadNotificationBuilder = new Notification.Builder(EBTDownload.this);
                    StaticVarRestore.downloadNotificationBuilder.setContentTitle(arGame.name)
                            .setContentText(getString(R.string.download_status))
                            .setSmallIcon(R.drawable.app_icon_white)
                            .setLargeIcon(GetRecyclableBitmap.img_catch(EBTDownload.this, R.drawable.p_logo_rgb_color_tylpe01));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence channelName  = getString(R.string.notification);
                        // The channel's sound is set to null so download notifications stay
                        // silent. Creating a channel whose id already exists does not reset its
                        // existing settings.
                        NotificationChannel myChannel = new NotificationChannel("my_channel_01", channelName , NotificationManager.IMPORTANCE_DEFAULT);
                        myChannel.setSound(null, null);
                        StaticVarRestore.downloadNotificationManager.createNotificationChannel(myChannel);
                        StaticVarRestore.downloadNotificationBuilder.setChannelId("my_channel_01");
                    }

                    Intent notificationIntent=new Intent(EBTDownload.this,HomePageActivity.class);
                    // CLEAR_TOP with SINGLE_TOP lets a tap on the notification reuse an existing
                    // HomePageActivity instead of stacking a new one.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.putExtra("notification_pending_id", 0);
                    notificationIntent.putExtra("game_id", arGame.id);
                    notificationIntent.putExtra("game_name", arGame.name);
                    notificationIntent.putExtra("game_intro", arGame.description);
                    notificationIntent.putExtra("game_medium_img", arGame.url);
                    notificationIntent.putExtra("guide_user_name", arGame.author);
                    notificationIntent.putExtra("game_avg_rank", arGame.stars);
                    notificationIntent.putExtra("game_update_time", arGame.date);
                    notificationIntent.putExtra("game_type", arGame.type);
                    notificationIntent.putExtra("game_stage_image", arGame.displayImgUrl);
                    notificationIntent.putExtra("game_region", arGame.city);
                    notificationIntent.putExtra("game_region_eng", arGame.cityEng);
                    notificationIntent.putExtra("guide_user_id", arGame.userObj.getUserId());
                    notificationIntent.putExtra("game_version", arGame.version);
                    notificationIntent.putExtra("guide_zip_version", arGame.zipVersion);
                    notificationIntent.putExtra("guide_pop_version", arGame.popVersion);
                    notificationIntent.putExtra("game_download_num", arGame.viewTimes);
                    notificationIntent.putExtra("game_rank_count", arGame.gradeTimes);
                    notificationIntent.putExtra("publicity", arGame.privacy);
                    notificationIntent.putExtra("game_small_img", arGame.url);
                    notificationIntent.putExtra("guide_user_image_url", arGame.userObj.getUserImage());
                    notificationIntent.putExtra("guide_user_auth", arGame.userObj.getUserIdentity());
                    notificationIntent.putExtra("guide_game_create_num", arGame.userObj.getGuideNum());
                    notificationIntent.putExtra("guide_game_recommend_num", arGame.userObj.getFavoriteNum());
                    notificationIntent.putExtra("game_stage_voice_check", arGame.hasSound);
                    notificationIntent.putExtra("game_relation_array", arGame.relationGuideArray);
                    notificationIntent.putExtra("game_indoor_or_outdoor", arGame.isIndoor);
                    notificationIntent.putExtra("ad_preview", arGame.parsePreviewAdListToJson());
                    notificationIntent.putExtra("ad_cover", arGame.parseCoverAdListToJson());
                    notificationIntent.putExtra("guide_zip", arGame.guideZipUrl);
                    notificationIntent.putExtra("guide_pop_url", arGame.guidePopUrl);

                    if(update) notificationIntent.putExtra("notification_pending_id", 0);
                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent,
                    // so the notification always carries the extras of the latest guide.
                    PendingIntent pendingIntent = PendingIntent.getActivity(EBTDownload.this,0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    StaticVarRestore.downloadNotificationBuilder.setContentIntent(pendingIntent);
                    // An ongoing notification cannot be swiped away while the download runs.
                    StaticVarRestore.downloadNotificationBuilder.setOngoing(true);
                    StaticVarRestore.downloadNotificationBuilder.setTicker(null);

                    if(StaticVarRestore.downloadService == null) { StaticVarRestore.downloadService = new DownloadAllGameStageDataThread(EBTDownload.this); }
                    // The service is created here too in case loadData never ran. createNewThread
                    // receives the builder, this activity, the fresh guide and the update flag.
                    StaticVarRestore.downloadService.createNewThread(StaticVarRestore.downloadNotificationBuilder, EBTDownload.this, arGame, null, 0, update);
                }
            });
        }};

        if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
        permissionListenerHashMap.put(2, storagePermissionListener);
        PermissionUtils.requestPermission(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, getString(R.string.permission_request_download), 2, storagePermissionListener);
    }

    interface RecordListener { public void onRecordLoaded(boolean isSuccess); }

    /**
     * Sends the spot records from getGuideSpotRecordData to the server in one data_array. On "S"
     * each sent record is marked status 1 in guide_spot_record. The listener then gets the result
     * on the UI thread; a network error or build failure reports false.
     */
    private void uploadGuideRecord(RecordListener recordListener) {
        showProgressDialog();
        final ArrayList<GuideSpotRecord> list = CallDBSQLMethod.getGuideSpotRecordData(this);
        // A null or empty list counts as success and calls the listener at once, on the caller's
        // thread; the progress dialog it just opened is left for the caller to close.
        if(!(list != null && list.size() > 0)) { recordListener.onRecordLoaded(true); return; }

        try {
            JSONObject jsonInput = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for (GuideSpotRecord record : list) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("guide_id", record.getGuideId());
                jsonData.put("spot_key_id", record.getSpotKeyId());
                jsonData.put("user_id", record.getUserId());
                jsonData.put("time", record.getTime());
                jsonData.put("client_os", record.getClientOS());
                jsonArray.put(jsonData);
            }
            jsonInput.put("data_array", jsonArray);
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, "https://app.example/api/user/guide/spot/record/upload", jsonInput, new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response) {
                new Thread(new Runnable() { @Override public void run() {
                    boolean isSuccess = false;
                    try {
                        String RtnCode = response.getString("RtnCode");
                        if ("S".equals(RtnCode)) {
                            Log.i(TAG, "updateGuideSpotRecord");
                            for (GuideSpotRecord record : list) {
                                ContentValues cv = new ContentValues();
                                cv.put("status", 1);
                                // Each record's row is matched by its quoted id value.
                                CallDBSQLMethod.UpdateDataBaseData(EBTDownload.this, cv, "guide_spot_record", "id = '" + record.getId() + "'");
                            }
                            isSuccess = true;
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }

                    final boolean finalIsSuccess = isSuccess;
                    runOnUiThread(new Runnable() { @Override public void run() { recordListener.onRecordLoaded(finalIsSuccess); }});
                }}).start();
            }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { recordListener.onRecordLoaded(false); }});
            MySingleton.getInstance(EBTDownload.this).addToRequestQueue(postRequest);
        } catch (JSONException ex) { ex.printStackTrace(); recordListener.onRecordLoaded(false); }
    }

    /**
     * Fetches the user's progress for this guide and rebuilds the local step record from it. The
     * local record is cleared first, then each returned spot_key_id is applied again, so the
     * result matches the server's list.
     */
    private void getGuideRecord(RecordListener recordListener) {
        showProgressDialog();
        String userToken = "";
        UserObject userO = getUserObject(); if (userO != null) userToken = userO.getUserToken();
        ArrayList<NameValuePair> nameValuePairArrayList = new ArrayList<>();
        nameValuePairArrayList.add(new BasicNameValuePair("user_token", userToken));
        nameValuePairArrayList.add(new BasicNameValuePair("guide_id", Integer.toString(guideInfo.id)));

        String url = ApiConnection.addGetDataToUrl("https://app.example/api/user/guide/record", nameValuePairArrayList);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response) {
            new Thread(new Runnable() { @Override public void run() {
                boolean isSuccess = false;
                try {
                    String RtnCode = response.getString("RtnCode");
                    if ("S".equals(RtnCode)) {
                        // Clearing first means spots absent from the server reply are also removed
                        // locally.
                        CallDBSQLMethod.clearGameStepRecord(EBTDownload.this, guideInfo.id);
                        JSONArray RtnData = response.getJSONArray("RtnData");

                        for (int i = 0; i < RtnData.length(); i++) {
                            JSONObject jsonO = RtnData.getJSONObject(i);
                            int spotKeyId = jsonO.getInt("spot_key_id");
                            int userId = jsonO.getInt("user_id");

                            CallDBSQLMethod.updateGameStepRecord(EBTDownload.this, guideInfo.id, spotKeyId);
                            boolean isExist = CallDBSQLMethod.checkDBIdDataExist(EBTDownload.this, "guide_spot_record", "spot_key_id", spotKeyId);

                            ArGame arGame = CallDBSQLMethod.getDownloadGuide(EBTDownload.this, guideInfo.id);
                            // A guide_spot_record row is added only for downloaded "guide" mode
                            // guides and only when none exists for that spot_key_id. For example,
                            // server spots 5 and 7 with a local row for 5 insert only 7, under a
                            // new id from getAppLocalToken.
                            if (arGame != null && !isExist && arGame.mode.equals("guide")) { // 寫入GuideSpotRecord最新資料
                                ContentValues cv = new ContentValues();
                                cv.put("id", TextUtils.getAppLocalToken());
                                cv.put("user_id", userId);
                                cv.put("guide_id", guideInfo.id);
                                cv.put("spot_key_id", spotKeyId);
                                cv.put("client_os", InfoUtils.getClientOS());
                                CallDBSQLMethod.InsertDataBaseData(EBTDownload.this, "guide_spot_record", cv);
                            }
                        }
                        isSuccess = true;
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }

                // Only a JSONException is caught here. isSuccess stays false unless every spot was
                // applied.
                final boolean finalIsSuccess = isSuccess;
                runOnUiThread(new Runnable() { @Override public void run() { recordListener.onRecordLoaded(finalIsSuccess); }});
            }}).start();
        }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { recordListener.onRecordLoaded(false); }});
        MySingleton.getInstance(EBTDownload.this).addToRequestQueue(getRequest);
    }
    
    /**
     * Guide type value compared with the play object's indoor value. That type skips the location
     * permission and goes straight to TreasureMixMap or OnlineGroupMatch.
     */
    final int RC_REFINED = 4;
    
    /**
     * Asks for storage under request code 4, then, except for type 4, for fine location under code
     * 1, and then opens the screen that matches the play object's type and mode. inProcess is
     * cleared at the end of this call, before either permission result arrives.
     */
    private void proceedActivity(boolean first) {
        this.first = first;
        GamePlayObject mGame = StaticVarRestore.gamePlayO;
        if (mGame == null) { inProcess = false; return; }
        final int guideType = mGame.getIndoor();
        final String mode = mGame.getMode();

        PermissionUtils.PermissionListener storagePermissionListener = new PermissionUtils.PermissionListener() { @Override public void onPermissionGranted() {
            PermissionUtils.PermissionListener locationPermissionListener = new PermissionUtils.PermissionListener() { @Override public void onPermissionGranted() {
                // userBluetoothSwitch starts as true and is set to false wherever this code turns
                // Bluetooth on itself, so true means Bluetooth was already on.
                if(first) StaticVarRestore.userBluetoothSwitch = true;
                boolean checkSDK = false;
                // checkSDK is read only by type 1. Below Android N, type 1 opens its map without
                // checking for a location source.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) checkSDK = true;
                UserObject user = getUserObject();
                String userToken = "";
                if (user != null) userToken = user.getUserToken();

                // With touch exploration on, non-puzzle guides of any type except 0 open EBTEntry
                // instead of a map. Puzzle guides and type 0 keep their normal routes.
                if (!"puzzle".equals(mode) && guideType != 0 && isExploreByTouchEnabled()) {
                    Intent intent = new Intent(EBTDownload.this, com.lorrelin.talkback.EBTEntry.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    inProcess = false;
                    return;
                }

                // Type 4 (RC_REFINED) opens TreasureMixMap with no location check. Type 0 opens
                // GpsMapActivity and needs GPS or network location. Type 1 opens TreasureMixMap with
                // Bluetooth. Type 2 opens TreasureMixMap with Bluetooth. Type 3 opens
                // TreasureMixMap without Bluetooth. Puzzle mode replaces the map with
                // OnlineGroupMatch and passes the user token and guide id. Any other type only
                // shows a toast.
                switch (guideType) {
                    case RC_REFINED: {
                        Intent intent = new Intent(EBTDownload.this, TreasureMixMap.class);
                        if ("puzzle".equals(mode)) {
                            intent = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                            intent.putExtra("user_token", userToken);
                            intent.putExtra("guide_id", mGame.getGameId());
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                    } break;
                    case 0: {
                        // When neither GPS nor network location is on, the location source dialog
                        // is shown. Its button opens the same target as the normal route.
                        if (!LocationUtils.checkGpsStatus(getApplicationContext()) && !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                            final String fUserToken = userToken;
                            gpsCheckDialog = LocationUtils.locationSourceCheckDialog(EBTDownload.this, new LocationUtils.GpsDialogMethod() {
                                @Override public void onGpsDialogButtonClick() {
                                    if ("puzzle".equals(mode)) {
                                        Intent intent = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                        intent.putExtra("user_token", fUserToken);
                                        intent.putExtra("guide_id", mGame.getGameId());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(intent);
                                    }
                                    else {
                                        Intent intent = new Intent(EBTDownload.this, GpsMapActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(intent);
                                    }
                                }
                            });
                            if (!gpsCheckDialog.isShowing()) gpsCheckDialog.show();
                        } else {
                            if ("puzzle".equals(mode)) {
                                Intent intent = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                intent.putExtra("user_token", userToken);
                                intent.putExtra("guide_id", mGame.getGameId());
                                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                startActivity(intent);
                            }
                            else {
                                Intent intent = new Intent(EBTDownload.this, GpsMapActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                startActivity(intent);
                            }
                        }
                    } break;
                    case 1:
                        // For type 1 on Android N and later, at least one location source must be
                        // on to open the map directly; otherwise the location source dialog comes
                        // first.
                        if (!checkSDK || LocationUtils.checkGpsStatus(getApplicationContext()) || LocationUtils.checkNetworkStatus(getApplicationContext())) {
                            if(!mBLEAdapter.isEnabled()){
                                StaticVarRestore.userBluetoothSwitch = false;
                                // BluetoothAdapter.enable turns Bluetooth on directly, without a
                                // system prompt.
                                mBLEAdapter.enable();
                            }
                            Intent intent2 = new Intent(EBTDownload.this, TreasureMixMap.class);
                            if ("puzzle".equals(mode)) {
                                intent2 = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                intent2.putExtra("user_token", userToken);
                                intent2.putExtra("guide_id", mGame.getGameId());
                            }
                            intent2.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent2);
                        }
                        else {
                            final String fUserToken = userToken;
                            gpsCheckDialog = LocationUtils.locationSourceCheckDialog(EBTDownload.this, new LocationUtils.GpsDialogMethod() {
                                @Override public void onGpsDialogButtonClick() {
                                    if(!mBLEAdapter.isEnabled()){
                                        StaticVarRestore.userBluetoothSwitch = false;
                                        mBLEAdapter.enable();
                                    }
                                    Intent intent2 = new Intent(EBTDownload.this, TreasureMixMap.class);
                                    if ("puzzle".equals(mode)) {
                                        intent2 = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                        intent2.putExtra("user_token", fUserToken);
                                        intent2.putExtra("guide_id", mGame.getGameId());
                                    }
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    startActivity(intent2);
                                }
                            });
                            if (!gpsCheckDialog.isShowing()) gpsCheckDialog.show();
                        }
                        break;
                    case 2: {
                        if (!LocationUtils.checkGpsStatus(getApplicationContext()) && !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                            final String fUserToken = userToken;
                            gpsCheckDialog = LocationUtils.locationSourceCheckDialog(EBTDownload.this, new LocationUtils.GpsDialogMethod() {
                                @Override public void onGpsDialogButtonClick() {
                                    if(!mBLEAdapter.isEnabled()){
                                        StaticVarRestore.userBluetoothSwitch = false;
                                        mBLEAdapter.enable();
                                    }
                                    Intent intent = new Intent(EBTDownload.this, TreasureMixMap.class);
                                    if ("puzzle".equals(mode)) {
                                        intent = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                        intent.putExtra("user_token", fUserToken);
                                        intent.putExtra("guide_id", mGame.getGameId());
                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    startActivity(intent);
                                }
                            });
                            if (!gpsCheckDialog.isShowing()) gpsCheckDialog.show();
                        } else {
                            if(!mBLEAdapter.isEnabled()){
                                StaticVarRestore.userBluetoothSwitch = false;
                                mBLEAdapter.enable();
                            }
                            Intent intent2 = new Intent(EBTDownload.this, TreasureMixMap.class);
                            if ("puzzle".equals(mode)) {
                                intent2 = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                intent2.putExtra("user_token", userToken);
                                intent2.putExtra("guide_id", mGame.getGameId());
                            }
                            intent2.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent2);
                        }
                    } break;
                    case 3: {
                        final String fUserToken = userToken;
                        if (!LocationUtils.checkGpsStatus(getApplicationContext()) && !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                            gpsCheckDialog = LocationUtils.locationSourceCheckDialog(EBTDownload.this, new LocationUtils.GpsDialogMethod() {
                                @Override public void onGpsDialogButtonClick() {
                                    Intent intent = new Intent(EBTDownload.this, TreasureMixMap.class);
                                    if ("puzzle".equals(mode)) {
                                        intent = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                        intent.putExtra("user_token", fUserToken);
                                        intent.putExtra("guide_id", mGame.getGameId());
                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    startActivity(intent);
                                }
                            });
                            if (!gpsCheckDialog.isShowing()) gpsCheckDialog.show();
                        } else {
                            Intent intent2 = new Intent(EBTDownload.this, TreasureMixMap.class);
                            if ("puzzle".equals(mode)) {
                                intent2 = new Intent(EBTDownload.this, OnlineGroupMatch.class);
                                intent2.putExtra("user_token", userToken);
                                intent2.putExtra("guide_id", mGame.getGameId());
                            }
                            intent2.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent2);
                        }
                    } break;
                    // Any other type only shows the under_development toast.
                    default: Toast.makeText(getApplicationContext(), R.string.under_development, Toast.LENGTH_LONG).show(); break;
                }
                inProcess = false;
            }};

            // Type 4 runs the location step directly, with no permission request.
            if(guideType == RC_REFINED) locationPermissionListener.onPermissionGranted();
            else{
                if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
                permissionListenerHashMap.put(1, locationPermissionListener);
                PermissionUtils.requestPermission(EBTDownload.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, getString(R.string.permission_request_guide), 1, locationPermissionListener);
            }
        }};

        if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
        permissionListenerHashMap.put(4, storagePermissionListener);
        PermissionUtils.requestPermission(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, getString(R.string.permission_request_guide_data), 4, storagePermissionListener);
        // Cleared here as well as inside the location listener, so a denied permission does not
        // leave inProcess stuck.
        inProcess = false;
    }

    /**
     * Picks the refusal text for the request code; codes 2 and 3 share the download message, and
     * an unknown code leaves it null. If any permission is denied, or the results are empty, a
     * dialog offers the app's settings page. Otherwise the listener stored under that code runs.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String fRefuseMsg = null;
        switch (requestCode) {
            case 1:
                fRefuseMsg = getString(R.string.permission_request_guide);
                break;
            case 2:
                fRefuseMsg = getString(R.string.permission_request_download);
                break;
            case 3:
                fRefuseMsg = getString(R.string.permission_request_download);
                break;
            case 4:
                fRefuseMsg = getString(R.string.permission_request_guide_data);
                break;
        }

        final String tempMsg = fRefuseMsg;
        // This listener is never registered with PermissionUtils; it is only called as a plain
        // callback to show the refusal dialog.
        PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() { @Override public void onPermissionGranted() {
            if(permissionDialog != null) { permissionDialog.dismiss(); }
            permissionDialog = SystemDialog.getDefaultDialogForm1(EBTDownload.this, getString(R.string.helpful_tips), tempMsg, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() { @Override public void systemDialogOnClick() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI with this app's package name makes the settings screen open this
                // app's details page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }}, getString(R.string.cancel), null);
            if(permissionDialog != null) { permissionDialog.show(); }
        }};

        // An empty results array, which the system delivers when a request is interrupted, is
        // treated as a refusal.
        if (grantResults.length > 0){
            boolean isSuccess=true;
            for(int i : grantResults){ if(i == PackageManager.PERMISSION_DENIED){ isSuccess = false; break; }}
            if(!isSuccess) listener.onPermissionGranted();
            else {
                if(permissionListenerHashMap == null) return;
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            }
        }else listener.onPermissionGranted();
    }

    /*--- Generate sector ---*/
    public void getGameInfoViewsById(final int sGuideId, final boolean isAction, final boolean hasMessage){
        // Fetches a guide by id and opens it in a new instance of this activity. With isAction
        // true it opens only guides that are not downloaded, adding the actions extra. RtnCode is
        // ignored and only a null guide matters, which shows no_search_result when hasMessage is
        // true.
        ArrayList<NameValuePair> param = new ArrayList<>();
        UserObject user = getUserObject();
        long userId = user != null ? user.getUserId() : -1;
        param.add(new BasicNameValuePair("guide_id", Integer.toString(sGuideId)));
        param.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        getGuideInfo(this, param, new GuideInfoListener() { @Override public void onDownloaded(int RtnCode, final ArGame guideInfo) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if(guideInfo != null){
                    if(isAction) {
                        boolean isDownload = false;
                        ArrayList<ArGame> downloadGames = CallDBSQLMethod.getMyDownloadGameList(EBTDownload.this, -1);
                        if (downloadGames != null) {
                            for (ArGame o : downloadGames) { if (o.id == guideInfo.id) { isDownload = true; break; }}
                        }
                        if(!isDownload) { getGameInfoViews(guideInfo, true); }
                    }
                    else { getGameInfoViews(guideInfo); }
                }else{
                    if(hasMessage) Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
                }
            }});
        }});
    }

    /**
     * Opens the guide in a new instance of this activity, passing only its id and using no
     * transition animation.
     */
    public void getGameInfoViews(ArGame obj){
        Intent intent = new Intent(this, EBTDownload.class);
        intent.putExtra("id", obj.id);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same as the public overload but also sets actions to true, which loadGuideFromIntent reads
     * once.
     */
    private void getGameInfoViews(ArGame obj, boolean action){
        Intent intent = new Intent(this, EBTDownload.class);
        intent.putExtra("id", obj.id);
        intent.putExtra("actions", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Reacts to a finished download for the guide on screen, using the status carried by the
     * broadcast's GameDownloadObject. Status 2 rebuilds the button, reloads the guide and shows
     * download_finish_hint. Status 3 shows the fail label first. Status 4 shows the cancel label
     * and resets after 500 ms.
     */
    private void handleDownloadFinish(final GameDownloadObject resultObject) {
        final ArGame game = guideInfo;
        // The guide is captured before posting, and each branch compares it with guideInfo when it
        // runs, so a guide switched in between is left alone.
        if(isFinishing() || game == null) return;
        if(resultObject != null) {
            handler.post(new Runnable() { @Override public void run() {
                if (resultObject.getDownloadStatus() == 2) {
                    if (guideInfo.id == game.id) {
                        updateButtonBackground(false, game, null);
                        downloadCancelBtn.setVisibility(View.GONE);
                    }
                    if (game.id == guideInfo.id) {
                        // Reloading rereads the local download list, which picks up the newly
                        // installed copy.
                        loadGuideInfo();
                        Toast.makeText(getApplicationContext(), R.string.download_finish_hint, Toast.LENGTH_SHORT).show();
                    }
                } else if (resultObject.getDownloadStatus() == 3) {
                    if (guideInfo.id == game.id) {
                        // The fail label is set before the asynchronous database check, so it may
                        // be replaced once updateButtonBackground installs the download or price
                        // state.
                        downloadBtn.setText(R.string.download_fail_status);
                        downloadBtn.setContentDescription(null);
                        updateButtonBackground(false, game, null);
                        downloadCancelBtn.setVisibility(View.GONE);
                    }
                } else if (resultObject.getDownloadStatus() == 4) {
                    if (guideInfo.id == game.id) {
                        downloadBtn.setText(R.string.download_cancel_status);
                        downloadBtn.setContentDescription(null);
                        // The 500 ms delay matches cancelReceiver, so a cancel looks the same
                        // whichever path reports it.
                        handler.postDelayed(new Runnable() { @Override public void run() {
                            if (guideInfo.id == game.id) {
                                downloadCancelBtn.setVisibility(View.GONE);
                                updateButtonBackground(false, guideInfo, null);
                            }
                        }}, 500);
                    }
                }
            }});
        }
    }

    private void setDownloadBtnColor(int blue) {
    }
}
