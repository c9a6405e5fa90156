/*
 * Downloads a guide's data package and imports it into the local SQLite store, one guide at a time
 * on a single worker thread. createNewThread adds a GameDownloadObject to gameDownloadQueue, then
 * the worker job fetches either the full zip, which it unpacks, or only the pop file. It reads the
 * guide JSON back and writes each section into its tables through the private upsert and insert
 * helpers. The job keeps a status code on its queued entry and reports milestones through
 * setProgress, which edits the shared download notification. When the job ends it removes its
 * entry and acts on the final status: it shows a toast, cleans up files and data on failure, and
 * sends local broadcasts.
 */
package com.lorrelin.thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.file.FilesReader;
import com.lorrelin.file.FilesUnPack;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.DownloadServerFile;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.parser.ContentValuesParserPopFile;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.NotificationUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAllGameStageDataThread {
    /**
     * Log tag for every log call of the import except the event keep and remove lines, which log
     * under their own tag.
     */
    private static final String TAG = "DownloadGuide";
    /**
     * A single-thread pool, so submitted jobs run one after another in submission order. Two
     * import jobs of the same instance never run at the same time, and a long download delays
     * every guide queued after it.
     */
    ExecutorService downloadThreadManager = Executors.newFixedThreadPool(1);
    /**
     * Bound to the thread that constructs this object. The no-argument Handler constructor needs
     * that thread to have a Looper, and the progress runnables posted by the job run on that
     * thread, not on the worker.
     */
    Handler handler = new Handler();
    /**
     * Static, so all instances share it and each constructor call replaces it. Parser calls and
     * setProgress calls in any running job use the context from the latest construction, while
     * most database calls use the con passed to createNewThread.
     */
    static Context context;

    /**
     * Public int constants for callers. The from argument itself is only forwarded to the two
     * download calls in this class.
     */
    public static final int FROM_MENU_INFO = 0;
    public static final int FROM_GUIDE_INFO = 1;

    /**
     * Stores con in the shared static field, replacing the context of any earlier instance.
     */
    public DownloadAllGameStageDataThread(Context con)
    {
        context = con;
    }

    /**
     * Queues one guide download and returns at once. The entry is added on the calling thread
     * before the job is submitted, so the job's lookups by id find it. With update true, the job
     * replaces an installed guide: it deletes the old zip and compares versions with the stored
     * guide to choose a full or pop-only download. notify is the builder handed to the downloader
     * and to the progress updates. downloadMethod is accepted as a parameter.
     */
    @SuppressLint("SimpleDateFormat")
    public void createNewThread(final Notification.Builder notify,final Context con,final ArGame game,
                                final DownloadAllGameStageMethod downloadMethod, final int from, final boolean update)
    {
        // With no user in memory, asks the database helper for the stored user token data, and
        // userO is read again just below.
        if(StaticVarRestore.userO == null) {
            CallDBSQLMethod.getUserTokenData(con);
        }

        // Falls back to -1 when still no user is loaded, and that -1 is what the download-count
        // request sends as user_id.
        final long userId = StaticVarRestore.userO != null ? StaticVarRestore.userO.getUserId() : -1;

        // Added before submit so the job's lookups by id succeed. Because jobs run one at a time
        // and each removes its entry when it ends, the running job's entry is the first one with
        // its id, even when the same guide is queued twice.
        final GameDownloadObject gameDownloadObj = new GameDownloadObject(game.id);
        gameDownloadQueue.add(gameDownloadObj);

        // Everything inside runs on the pool thread. The outer try catches only RuntimeException;
        // checked exceptions are caught inside, and an Error would skip the final status handling.
        downloadThreadManager.submit(new Runnable() {
            @Override
            public void run() {
                // Set when an update's download fails: the installed guide is still whole, so the
                // failure cleanup below leaves it.
                boolean keepInstalled = false;
                // Status codes go through getDownloadObject lookups, while progress goes straight
                // to the captured gameDownloadObj; both are the same entry while this job runs.
                try{
                    //status 1: downloading
                    getDownloadObject(game.id).setDownloadStatus(1);
                    boolean runFromLastUpdate = false;
                    String gameDataString = null;
                    String fileSize;
                    if(update){
                        // Removes any zip left for this guide before either kind of update
                        // download starts, so the downloader writes a fresh file.
                        FilesFolderDelete.deleteFileDirectory(Constant.ZIP_FOLDER_PATH+"guide_"+game.id+".zip");
                    }

                    if(update){
                        // Reads the installed guide's stored versions. If this returns null,
                        // reading its fields throws NullPointerException, which the outer catch
                        // records as a failed download.
                        ArGame oldGame = CallDBSQLMethod.getDownloadGuide(con, game.id);
                        // A pop-only download is chosen only when the zip version is unchanged and
                        // the pop version went up. Example: stored zip 3 pop 5 against server zip
                        // 3 pop 6 gives false, so only the pop file is fetched. Server zip 4 gives
                        // true, and server zip 3 pop 5 also gives true, so both fetch the full
                        // zip.
                        runFromLastUpdate = !(game.zipVersion == oldGame.zipVersion && game.popVersion > oldGame.popVersion);
                    }else{
                        runFromLastUpdate = true;
                    }

                    // fileSize carries the zip URL into the full download, and fileUrl carries the
                    // pop URL into the pop-only download.
                    fileSize = game.guideZipUrl;
                    String fileUrl = game.guidePopUrl;

                    String isDownloadSuccess;
                    if(runFromLastUpdate){
                        // The returned string picks the branch below: "null_string" is a failure,
                        // "cancel" a cancellation, and anything else is success. The progress
                        // callback only records the percent on this job's entry.
                        isDownloadSuccess = DownloadServerFile.downloadAllDataFile(notify,game.id,fileSize,con, new DownloadServerFile.setInfoProgress() {
                            @Override
                            public void setProgressMethod(int progress) {
                                gameDownloadObj.setDownloadPerProgress(progress);
                            }

                        }, from, game.id);                         //actual download zip file
                    }else{
                        // Same contract as the full download: the result string picks the branch
                        // and the callback records the percent.
                        isDownloadSuccess = DownloadServerFile.downloadPopFile(notify, game.id, fileUrl, con, new DownloadServerFile.setInfoProgress() {
                            @Override
                            public void setProgressMethod(int progress) {
                                gameDownloadObj.setDownloadPerProgress(progress);
                            }
                        }, from, game.id);//actual download pop file
                    }

                    // A null result makes equals throw NullPointerException, which the outer catch
                    // records as status 3, so a null result fails the download like "null_string".
                    if(isDownloadSuccess.equals("null_string")){
                        keepInstalled = update;
                        // Code 2 switches the notification to the failure text.
                        setProgress(context, game.id, 2);

                        getDownloadObject(game.id).setDownloadStatus(3);
                    }else if(isDownloadSuccess.equals("cancel")){
                        //cancel notification if have
                        setProgress(context, game.id, 4);

                        // Status 4 skips all file and data cleanup at the end. Only a cancel toast
                        // and the final progress broadcast follow, and no guide list broadcast is
                        // sent.
                        getDownloadObject(game.id).setDownloadStatus(4);
                    }else{
                        if(runFromLastUpdate){
                            //delete all images of game data
                            if(update){
                                // On a full update the old image folder is removed before the new
                                // package is unpacked, so images dropped from the new package do
                                // not linger.
                                FilesFolderDelete.delete(Constant.IMAGE_FOLDER_PATH + game.id);
                            }
                            // Clears the guide's stored data with the flags (false, true) before
                            // the package is unpacked and the JSON imported again.
                            CallDBSQLMethod.DeleteGameData(context,game.id, false, true);

                            // unzip returns whether the whole package was unpacked. Its progress
                            // callback may fire off the main thread, so each update is posted to
                            // handler before it touches the notification and the broadcast.
                            boolean unpacked = FilesUnPack.unzip(game.id, new FilesUnPack.setInfoProgress(){
                                @Override
                                public void setProgressMethod(final int progress) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            /**
                                             * unzip progress is added on top of 80 percent
                                             */
                                            int totalDownloadProgress = 80 + progress;
                                            // Example: unzip progress 15 gives 95, and progress 25
                                            // gives 105, which is capped to 100.
                                            if(totalDownloadProgress >= 100){
                                                totalDownloadProgress = 100;
                                            }
                                            // Progress only moves forward: if the shared
                                            // StaticVarRestore.downloadProgress is already 97, a
                                            // computed 95 is dropped. The notification, the entry
                                            // and the broadcast are updated only on a rise.
                                            if (totalDownloadProgress > StaticVarRestore.downloadProgress) {
                                                StaticVarRestore.downloadProgress = totalDownloadProgress;
                                                NotificationUtils.setDownloadProgress(con, notify);
                                                gameDownloadObj.setDownloadPerProgress(totalDownloadProgress);

                                                // The broadcast carries only the guide id, not the
                                                // percent, which is kept on the queue entry.
                                                Intent intent = new Intent("download_progress_update");
                                                intent.putExtra("guide_id", game.id);
                                                LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                                            }
                                        }
                                    });
                                }
                            });
                            // An incomplete unpack fails the download through the catch below.
                            if(!unpacked){
                                throw new IllegalStateException("guide " + game.id + " package not fully unpacked");
                            }

                            //delete downloaded zip file
                            FilesFolderDelete.deleteFileDirectory(Constant.ZIP_FOLDER_PATH+"guide_"+game.id+".zip");
                        }else{
                            // In a pop-only update the stored data is cleared here because the
                            // import below writes it again. The image folder is not touched on
                            // this path, since no zip was fetched.
                            if(update){
                                CallDBSQLMethod.DeleteGameData(context,game.id,false,true);
                            }

                            // This branch has no unzip step, so progress jumps straight to 100
                            // once, unless the shared progress already reached it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (100 > StaticVarRestore.downloadProgress) {
                                        StaticVarRestore.downloadProgress = 100;
                                        NotificationUtils.setDownloadProgress(con, notify);
                                        gameDownloadObj.setDownloadPerProgress(100);

                                        Intent intent = new Intent("download_progress_update");
                                        intent.putExtra("guide_id", game.id);
                                        LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                                    }
                                }
                            });
                        }

                        // Reads the guide JSON back from local storage. A null or empty result
                        // marks the download as failed below.
                        gameDataString = FilesReader.readSQLiteGameData(game.id);

                        // Code 0 changes no notification, so this call only makes the 500 ms pause
                        // that every setProgress call makes.
                        setProgress(context, game.id, 0);

                        //status 2: complete
                        getDownloadObject(game.id).setDownloadStatus(2);
                        // Status is set to 2 before the data is checked. A null or empty string
                        // below changes it to 3, and so does the catch near the end when parsing
                        // throws.
                        getDownloadObject(game.id).setGameDataString(gameDataString);

                        if(gameDataString == null){

                            //status 3: fail
                            getDownloadObject(game.id).setDownloadStatus(3);
                            //download fail notification if have
                            setProgress(context, game.id, 3);
                        }else{
                            if(gameDataString.length() == 0){
                                getDownloadObject(game.id).setDownloadStatus(3);
                                //download fail notification if have
                                setProgress(context, game.id, 3);
                            }else{
                                JSONObject gameJson;
                                JSONArray jsonArray;
                                try {
                                    // A parse failure here, or any exception not caught by a
                                    // section's own try down to the download-count thread, lands
                                    // in the catch (Exception e1) at the end of this block.
                                    gameJson = new JSONObject(gameDataString);

                                    // Builds the game_data row from the JSON plus the metadata the
                                    // caller passed in game, such as city names, author, stars and
                                    // grade count.
                                    ContentValues values = ContentValuesParserPopFile.gameDataParser(con, gameJson, game.id, game.city, game.cityEng, game.cityJp, game.displayImgUrl, game.hasSound, game.author, game.stars, game.gradeTimes);

                                    //set guide is new
                                    if(!update){
                                        // Only a fresh install sets guide_new to 0. An update
                                        // leaves whatever value the parser put in values.
                                        values.put("guide_new",0);
                                    }

                                    // The row is inserted first, and the user image and name are
                                    // added afterwards by an update matched on game_id.
                                    CallDBSQLMethod.InsertDataBaseData(con,"game_data", values);

                                    String text = Constant.GUIDE_FOLDER_PATH;
                                    int gameId = game.id;

                                    // The guide image download is skipped while offline; the
                                    // import continues without it.
                                    if(NetworkUtils.checkConnectivityStatus(context)) {
                                        FilesMkdir.mkdirsGameImageFile(context,game.urlMedium,game.id);
                                    }

                                    // realPath is stored as user_image_uri next to the remote
                                    // image and the author name. A null game.userObj throws here
                                    // and fails the whole import through the catch at the end.
                                    String realPath = FilesMkdir.mkdirsGameUserImageFile(con, game.userObj.getUserImage(), game.userObj.getUserId());

                                    ContentValues values2 = new ContentValues();
                                    values2.put("user_image_uri" , realPath);
                                    values2.put("user_image" , game.userObj.getUserImage());
                                    values2.put("user_name" , game.author);
                                    CallDBSQLMethod.UpdateDataBaseData(con, values2 , "game_data", "game_id = " + game.id);

                                    // Spots are read without a try of their own, so a missing
                                    // spot_list key or a bad spot row fails the whole import,
                                    // unlike most sections that follow.
                                    jsonArray = gameJson.getJSONArray("spot_list");

                                    Log.e(TAG, "spot");
                                    for (int i = 0; i < jsonArray.length(); ++i) {
                                        JSONObject row = jsonArray.getJSONObject(i);

                                        int type = row.getInt("spot_content_type");
                                        //spot CV_TYPE_POP_STAGE
                                        int contentTypeId;
                                        // Parsed from the spot row with the guide id; its type is
                                        // passed separately to the insert below.
                                        ContentValues contentTypeValues = ContentValuesParserPopFile.contentTypeDataParser(con, row, game.id);

                                        //insert CV_TYPE_POP_STAGE data to DB in order to get contentTypeId from DB
                                        contentTypeId = CallDBSQLMethod.insertContentTypeData(con, i, contentTypeValues, type, game.id);

                                        //spot CV_ASSETS_POP_STAGE
                                        ContentValues stageValues = ContentValuesParserPopFile.stageDataParser(con,row, game.id, contentTypeId);
                                        CallDBSQLMethod.InsertDataBaseData(con,"game_stage_data", stageValues);

                                        // Read before the merchandise branch because it goes into
                                        // the merchandise row; a missing spot_folder_id throws and
                                        // fails the import.
                                        int folderId = row.getInt("spot_folder_id");

                                        //spot CV_MERCHANDISE_POP_STAGE
                                        int stageGameId = stageValues.getAsInteger("game_id");
                                        // getAsLong returns a Long, so a stage row without mdse_id
                                        // throws NullPointerException on unboxing and fails the
                                        // import. Only a positive id brings merchandise and store
                                        // rows; 0 or a negative id skips both.
                                        long mdseId = stageValues.getAsLong("mdse_id");
                                        if(mdseId > 0){
                                            ContentValues mdValues = ContentValuesParserPopFile.merchandiseDataParser(context, row, mdseId, stageGameId, folderId);

                                            // Upsert: the row with the same mdse_id is updated
                                            // when it exists, otherwise a new one is inserted, so
                                            // a re-import keeps one row per id.
                                            if(CallDBSQLMethod.checkDBIdDataExist(con, "merchandise_data", "mdse_id",mdseId)) {
                                                CallDBSQLMethod.UpdateDataBaseData(con, mdValues, "merchandise_data", " mdse_id = " + mdseId);
                                            }else{
                                                CallDBSQLMethod.InsertDataBaseData(con, "merchandise_data", mdValues);
                                            }

                                            //spot CV_STORE_POP_STAGE
                                            long storeId = mdValues.getAsLong("store_id");
                                            ContentValues stValues = ContentValuesParserPopFile.storeDataParser(context, row, storeId);

                                            // Upsert by store_id, in the same pattern as
                                            // merchandise.
                                            if(CallDBSQLMethod.checkDBIdDataExist(con, "store_data", "store_id", storeId)) {
                                                CallDBSQLMethod.UpdateDataBaseData(con, stValues, "store_data", " store_id = " + storeId);
                                            }else{
                                                CallDBSQLMethod.InsertDataBaseData(con, "store_data", stValues);
                                            }
                                        }

                                        // Parsed for every spot, but it is only written when no
                                        // record exists yet.
                                        ContentValues likeValues = ContentValuesParser.userGameStageRecordParser(context, row, game.id);
                                        //check whether exist same like spot (compare from spot key id)
                                        int spotKeyId = row.getInt("spot_key_id");

                                        // A record already stored with this spot_key_id is left
                                        // untouched, so the row already on the device keeps its
                                        // values across re-downloads; only new spots get a row.
                                        if(!CallDBSQLMethod.checkDBIdDataExist(context,"user_game_stage_record","spot_key_id",spotKeyId)){
                                            CallDBSQLMethod.InsertDataBaseData(context,"user_game_stage_record", likeValues);
                                        }
                                    }

                                    // Most sections from here on have their own try, so a missing
                                    // key or a bad row logs and the import goes on. Rows written
                                    // before the failure in that section stay.
                                    try{
                                        Log.e(TAG, "beacon");
                                        // No isNull check here: a missing or null beacon key
                                        // throws, and the catch logs it as not found.
                                        jsonArray = gameJson.getJSONArray("beacon");
                                        for (int i = 0; i < jsonArray.length(); ++i) {
                                            JSONObject row = jsonArray.getJSONObject(i);

                                            ContentValues values31 = ContentValuesParserPopFile.beaconDataParser(context, row);

                                            // Upsert by ibea_id: the existing row is updated or a
                                            // new one inserted.
                                            if(CallDBSQLMethod.checkDBIdDataExist(con, "ibeacon_data", "ibea_id", values31.getAsInteger("ibea_id"))) {
                                                CallDBSQLMethod.UpdateDataBaseData(con, values31, "ibeacon_data", " ibea_id = " + values31.getAsInteger("ibea_id"));
                                            }else{
                                                CallDBSQLMethod.InsertDataBaseData(con, "ibeacon_data", values31);
                                            }
                                        }

                                    }catch (Exception e){
                                        Log.d(TAG, "beacon data not found");
                                    }

                                    try{
                                        Log.e(TAG, "map/marker");
                                        // Two layouts are read. A maps array holds map objects
                                        // that each carry their own markers array. Otherwise, when
                                        // map_id is non-null, a single object under map is read,
                                        // with its markers in a top-level marker array.
                                        if(!gameJson.isNull("maps")) {
                                            jsonArray = gameJson.getJSONArray("maps");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject mapData = jsonArray.getJSONObject(i);

                                                // Upserts the map by map_id; getMarkerData catches
                                                // its own errors, so a marker failure does not skip
                                                // the remaining maps.
                                                getMapData(mapData, game.id, context);

                                                //check whether map data exist marker_data
                                                getMarkerData(mapData, con, "markers");
                                            }
                                        }else{
                                            if(!gameJson.isNull("map_id")) {
                                                JSONObject mapData = gameJson.getJSONObject("map");
                                                getMapData(mapData, game.id, context);
                                                getMarkerData(gameJson, con, "marker");
                                            }
                                        }
                                    }catch (Exception e2){
                                        Log.e(TAG, "map or marker CV error");
                                    }

                                    try{
                                        Log.e(TAG, "corner map");
                                        if(!gameJson.isNull("corner_map")){
                                            jsonArray = gameJson.getJSONArray("corner_map");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject albumData = jsonArray.getJSONObject(i);

                                                // Each entry is upserted into corner_map_data by
                                                // map_id.
                                                getCornerMapData(albumData, context);
                                            }
                                        }
                                    }catch (Exception e2){
                                        Log.d(TAG, "corner map data not found");
                                        e2.printStackTrace();
                                    }

                                    try{
                                        Log.e(TAG, "ad");
                                        //advertisement data
                                        if(!gameJson.isNull("ad")) {
                                            jsonArray = gameJson.getJSONArray("ad");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject advertisementObject = jsonArray.getJSONObject(i);

                                                // Each advertisement is upserted by ad_id.
                                                getAdData(advertisementObject, context);
                                            }
                                        }
                                    }catch (Exception e3){
                                        Log.e(TAG, "ad CV error");
                                    }

                                    try{
                                        Log.e(TAG, "schedule");
                                        //schedule data
                                        if(!gameJson.isNull("schedule")){
                                            jsonArray = gameJson.getJSONArray("schedule");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject scheduleData = jsonArray.getJSONObject(i);

                                                // Each schedule is upserted by schedule_id, with the
                                                // guide id given to the parser.
                                                getScheduleData(scheduleData, game.id, context);
                                            }
                                        }
                                    }catch (Exception e4){
                                        Log.e(TAG, "schedule CV error");
                                    }

                                    try{
                                        Log.e(TAG, "schedule_event");
                                        //schedule event data
                                        if(!gameJson.isNull("schedule_event")){
                                            jsonArray = gameJson.getJSONArray("schedule_event");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                // startFlag and endFlag mark the first and last rows
                                                // for InsertDataBaseData. Example: with three
                                                // events, row 0 passes (true, false), row 1 (false,
                                                // false) and row 2 (false, true); a single event
                                                // passes (true, true).
                                                boolean startFlag = false;
                                                boolean endFlag = false;
                                                if(i == 0){
                                                    startFlag = true;
                                                }

                                                if(i == jsonArray.length()-1){
                                                    endFlag = true;
                                                }


                                                JSONObject scheduleEventData = jsonArray.getJSONObject(i);

                                                getScheduleEventData(scheduleEventData, context, startFlag, endFlag);
                                            }
                                        }
                                    }catch (Exception e5){
                                        Log.e(TAG, "schedule event CV error");
                                    }

                                    try{
                                        if(!gameJson.isNull("activity")){
                                            jsonArray = gameJson.getJSONArray("activity");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject activityData = jsonArray.getJSONObject(i);

                                                // Each activity is upserted by activity_id with the
                                                // guide id given to the parser.
                                                getActivityData(activityData, context, game.id);
                                            }
                                        }
                                    }catch (Exception e6){
                                        Log.e(TAG, "activity CV error");
                                    }

                                    try{
                                        Log.e(TAG, "stamp");
                                        if(!gameJson.isNull("stamp")){
                                            jsonArray = gameJson.getJSONArray("stamp");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject stampData = jsonArray.getJSONObject(i);

                                                // Each stamp is upserted by stamp_id with the guide
                                                // id given to the parser.
                                                getStampData(stampData, context, game.id);
                                            }
                                        }
                                    }catch (Exception e7){
                                        Log.e(TAG, "stamp CV error");
                                    }

                                    try{
                                        Log.e(TAG, "guide_language");
                                        if(!gameJson.isNull("guide_language_data")){
                                            jsonArray = gameJson.getJSONArray("guide_language_data");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject stampData = jsonArray.getJSONObject(i);

                                                // Each row is upserted by guide_language_data_id.
                                                getGuideLanguageData(stampData, context);
                                            }
                                        }
                                    }catch (Exception e8){
                                        Log.e(TAG, "guide language data CV error");
                                    }

                                    try{
                                        Log.e(TAG, "spot_language");
                                        if(!gameJson.isNull("spot_language_data")){
                                            jsonArray = gameJson.getJSONArray("spot_language_data");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject stampData = jsonArray.getJSONObject(i);

                                                // Each row is upserted by spot_language_data_id.
                                                getSpotLanguageData(stampData, context);
                                            }
                                        }
                                    }catch (Exception e8){
                                        Log.e(TAG, "spot language data CV error");
                                    }

                                    try{
                                        //get exhibitors_data
                                        Log.e(TAG, "exhibitor");
                                        if(!gameJson.isNull("exhibitor_data")){
                                            jsonArray = gameJson.getJSONArray("exhibitor_data");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                // Same first and last flags as the schedule events,
                                                // here for the exhibitors_data inserts.
                                                boolean startFlag = false;
                                                boolean endFlag = false;
                                                if(i == 0){
                                                    startFlag = true;
                                                }

                                                if(i == jsonArray.length()-1){
                                                    endFlag = true;
                                                }

                                                JSONObject conv = jsonArray.getJSONObject(i);

                                                getExhibitorData(conv, context, startFlag, endFlag);
                                            }
                                        }
                                    }catch (Exception e){
                                        Log.e(TAG, "Exhibitors data CV error");
                                    }


                                    //get conversation data
                                    Log.e(TAG, "conversation");
                                    // This read has no try of its own, so a missing conversation
                                    // key throws JSONException and fails the whole import. A JSON
                                    // null reads back as the string "null", which skips the
                                    // section.
                                    String conversationData = gameJson.getString("conversation");
                                    //check have conversation data or has not
                                    if(conversationData.equals("null")){
                                        //do nothing!
                                    }else{
                                        jsonArray = gameJson.getJSONArray("conversation");
                                        for (int i = 0; i < jsonArray.length(); ++i) {
                                            JSONObject conversation = jsonArray.getJSONObject(i);

                                            ContentValues cv = ContentValuesParserPopFile.conversationDataParser(context, conversation);
                                            // Each conversation is a plain insert with no
                                            // existence check. A failed insert is logged and the
                                            // loop goes on.
                                            if(!CallDBSQLMethod.InsertDataBaseData(context, "conversation", cv)){
                                                Log.e(TAG,"conversationFail");
                                            }
                                        }
                                    }

                                    /**
                                     * puzzle data
                                     */
                                    try{
                                        Log.e(TAG, "puzzle");
                                        // Puzzle rows depend on guide_mode from the parsed
                                        // game_data values. Without that key nothing here runs and
                                        // stored puzzle rows stay. Any other mode, or a puzzle
                                        // guide without a puzzle object, clears the guide's
                                        // puzzle_data rows.
                                        if(values.containsKey("guide_mode")){
                                            String guideMode = values.getAsString("guide_mode");

                                            if(guideMode != null && guideMode.equals("puzzle")){
                                                if(!gameJson.isNull("puzzle")){
                                                    JSONObject puzzleObj = gameJson.getJSONObject("puzzle");
                                                    getPuzzleData(puzzleObj, context);

                                                    // Items and word packs are optional within the
                                                    // puzzle object, and the helpers that write them
                                                    // catch their own errors.
                                                    if(!puzzleObj.isNull("puzzle_item")){
                                                        jsonArray = puzzleObj.getJSONArray("puzzle_item");
                                                        getPuzzleItemData(jsonArray, con);
                                                    }

                                                    if(!puzzleObj.isNull("puzzle_item_word_pack")){
                                                        jsonArray = puzzleObj.getJSONArray("puzzle_item_word_pack");
                                                        getPuzzleWordPackData(jsonArray, con);
                                                    }

                                                }else{
                                                    CallDBSQLMethod.clearTableData(con, "puzzle_data", " where guide_id = " + game.id);
                                                }
                                            }else{
                                                CallDBSQLMethod.clearTableData(con, "puzzle_data", " where guide_id = " + game.id);
                                            }
                                        }
                                    }catch (Exception e2){
                                        Log.e(TAG, "puzzle CV error");
                                    }


                                    /**
                                     * get guide_event
                                     */
                                    try{
                                        Log.e(TAG, "guide_event");
                                        boolean removeEvent;

                                        //get last guide event data from sqlite
                                        ArrayList<EventObject> guideEventObjList = CallDBSQLMethod.getGuideEventData(con, game.id);

                                        //check whether json has events or not
                                        if(!gameJson.isNull("events")){
                                            jsonArray = gameJson.getJSONArray("events");

                                            //check whether any event need to remove or not
                                            if(guideEventObjList != null){
                                                // For each stored event, a linear scan looks for a
                                                // JSON event with the same id; with n stored and m
                                                // new events this makes n times m comparisons.
                                                // Triggers of every stored event are cleared whether
                                                // the event is kept or not, and the event_triggers
                                                // section reinserts them, so that section must run
                                                // after this one.
                                                for(EventObject eObj : guideEventObjList){
                                                    removeEvent = true;
                                                    for(int index = 0 ; index < jsonArray.length(); ++index){
                                                        JSONObject row = jsonArray.getJSONObject(index);
                                                        if(row.getString("id").equals(eObj.getId())){
                                                            removeEvent = false;
                                                            break;
                                                        }
                                                    }

                                                    //only delete from guide_event_data table
                                                    if(removeEvent){
                                                        // sqlEscapeString wraps the id in single quotes and
                                                        // doubles any quote inside it, e.g. ab'c becomes
                                                        // 'ab''c', so a string id fits in the where clause.
                                                        CallDBSQLMethod.clearTableData(con, "guide_event_data", " where id = " + DatabaseUtils.sqlEscapeString(String.valueOf(eObj.getId())));
                                                        Log.e("EVENT_TEST", "REMOVE_EVENT_" + eObj.getName());
                                                    }else{
                                                        Log.e("EVENT_TEST", "KEEP_EVENT_" + eObj.getName());
                                                    }

                                                    //delete guide event trigger for reinsert new one
                                                    CallDBSQLMethod.clearTableData(con, "guide_event_trigger_data", " where event_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(eObj.getId())));
                                                }
                                            }


                                            // New and kept events are then upserted by id.
                                            for(int i = 0 ; i < jsonArray.length(); ++i){
                                                JSONObject row = jsonArray.getJSONObject(i);

                                                getGuideEventData(row, context);
                                            }
                                        }else{
                                            //from json not have guide event data so remove all data from sqlite
                                            if(guideEventObjList != null){
                                                // With no events key, every stored event loses its
                                                // triggers here, and then all events of this guide
                                                // are removed.
                                                for(EventObject eObj : guideEventObjList){
                                                    CallDBSQLMethod.clearTableData(con, "guide_event_trigger_data", " where event_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(eObj.getId())));
                                                    Log.e("EVENT_TEST", "NEW_EVENT_" + eObj.getName());
                                                }
                                            }

                                            CallDBSQLMethod.clearTableData(con, "guide_event_data", " where guide_id = " + game.id);
                                        }
                                    }catch (Exception e){
                                        Log.e(TAG, "guide_event CV error");
                                    }

                                    /**
                                     * get guide_event_trigger
                                     */
                                    try{
                                        Log.e(TAG, "guide_event_trigger");
                                        // Runs after the event section, so the triggers inserted
                                        // here are not removed by its clearing. Each trigger is
                                        // upserted by its string id.
                                        if(!gameJson.isNull("event_triggers")){
                                            jsonArray = gameJson.getJSONArray("event_triggers");

                                            for(int i = 0 ; i < jsonArray.length(); ++i){
                                                JSONObject row = jsonArray.getJSONObject(i);

                                                getGuideEventTriggerData(row, context);
                                            }
                                        }
                                    }catch (Exception e){
                                        Log.e(TAG, "guide_event_trigger CV error");
                                    }

                                    /**
                                     * get guide_multiple_route
                                     */
                                    try{
                                        Log.e(TAG, "multiple_route");
                                        // A missing or null multiple_routes key clears the guide's
                                        // stored routes.
                                        if(!gameJson.isNull("multiple_routes")){
                                            jsonArray = gameJson.getJSONArray("multiple_routes");
                                            //get first element from jsonArray
                                            if(jsonArray.length() > 0){
                                                JSONObject row = jsonArray.getJSONObject(0);

                                                getGuideMultipleRouteData(row, context);
                                            }
                                        }else{
                                            //delete all data from multiple route
                                            CallDBSQLMethod.clearTableData(con, "guide_multiple_route", " where guide_id = " + game.id);
                                        }
                                    }catch (Exception e){
                                        Log.e(TAG, "multiple_route CV error");
                                    }


                                    // Code 1 switches the notification to the success text, after
                                    // all sections have been written.
                                    setProgress(context, game.id, 1);

                                    //SEND DOWNLOAD COUNT
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // Formatted in the device's default time zone, with
                                            // seconds.
                                            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String currentDateandTime = sdf.format(new Date());

                                            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                                            // userId is -1 when no user was loaded when the
                                            // download was queued.
                                            nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                            nameValuePairs.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                                            nameValuePairs.add(new BasicNameValuePair("time", currentDateandTime));

                                            String API_URL = "https://api.example/api/guide/" +game.id+ "/download_count";
                                            // convertPostData turns the pairs into the body string
                                            // that getBody returns.
                                            final String data = ApiConnection.convertPostData(nameValuePairs);

                                            StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            // Volley delivers listener callbacks on the main
                                                            // thread by default, so the database write is moved
                                                            // to another thread.
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // response must hold a JSON object with an integer
                                                                        // guide_download_id.
                                                                        JSONObject jObj = new JSONObject(response);
                                                                        int downloadId = jObj.getInt("guide_download_id");

                                                                        ContentValues cv = new ContentValues();
                                                                        cv.put("guide_download_id", downloadId);
                                                                        cv.put("guide_id",game.id);

                                                                        // One row per guide: an existing row for this
                                                                        // guide_id gets the new download id, otherwise a row
                                                                        // is inserted.
                                                                        if(CallDBSQLMethod.checkDBIdDataExist(con, "guide_download_data", "guide_id", game.id)) {
                                                                            CallDBSQLMethod.UpdateDataBaseData(con, cv, "guide_download_data", "guide_id = " + game.id);
                                                                        }else{
                                                                            CallDBSQLMethod.InsertDataBaseData(con,"guide_download_data",cv);
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        Log.d(TAG, "No download Id received");
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // A failed request is only logged and no row is
                                                    // written.
                                                    Log.d(TAG, "No download Id received");
                                                }
                                            }) {
                                                @Override
                                                public byte[] getBody() throws AuthFailureError {
                                                    // getBytes uses the platform default charset.
                                                    return data.getBytes();
                                                }
                                            };

                                            // The request goes onto the shared queue from the
                                            // singleton and is sent without blocking this thread.
                                            MySingleton.getInstance(con).addToRequestQueue(stringRequest);
                                        }
                                    }).start();
                                } catch (Exception e1) {
                                    // Status 3 here triggers the cleanup after the outer try, and
                                    // setProgress 2 shows the same failure text that code 3 does.
                                    Log.e(TAG, e1.toString());
                                    getDownloadObject(game.id).setDownloadStatus(3);
                                    setProgress(context, game.id, 2);
                                }
                            }
                        }
                    }
                }catch (RuntimeException e){
                    // Runtime failures not handled inside end here, such as the
                    // NullPointerException from a null download result or a null stored guide, and
                    // the unpack check.
                    getDownloadObject(game.id).setDownloadStatus(3);
                    //download fail notification if have
                    setProgress(context, game.id, 3);
                }

                // Removes the entry whichever way the job ended, so a later request for the same
                // guide starts with a fresh entry, and the final status is read from the removed
                // one.
                final GameDownloadObject gDObj = removeDownloadObject(game.id);

                final int oStatus = gDObj.getDownloadStatus();

                if(oStatus == 2){
                    // con must be an Activity: the toast is posted with runOnUiThread through a
                    // cast, because this code runs on the worker thread.
                    final String message = game.name + " " + con.getString(R.string.download_success);
                    ((Activity)con).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(con.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        }
                    });

                    // update_status 0 reports success to the guide list listeners; the failure
                    // branch sends 1 and the cancel branch sends nothing.
                    Intent intent = new Intent("update_guide_list");
                    intent.putExtra("guide_id", game.id);
                    intent.putExtra("update_status", 0);
                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                }else if(oStatus == 3){
                    //delete image folder with same name with game id
                    String imageFile = Constant.IMAGE_FOLDER_PATH + game.id;

                    //delete pop file
                    String popFile = Constant.DATA_FOLDER_PATH + "game_" + game.id + ".pop";

                    //delete zip file if exist or not
                    String zipFile = Constant.ZIP_FOLDER_PATH + "guide_" + game.id + ".zip";

                    // On failure, images, the pop file and the zip are removed, then the stored
                    // data with flags (true, false), so no half-imported guide remains. A failed
                    // update download keeps the installed guide.
                    if(!keepInstalled){
                        FilesFolderDelete.delete(imageFile);
                        FilesFolderDelete.deleteFileDirectory(popFile);
                        FilesFolderDelete.deleteFileDirectory(zipFile);
                    }

                    Intent intent;

                    if(!keepInstalled) CallDBSQLMethod.DeleteGameData(context, game.id, true, false);
                    // The failure toast follows the cleanup, so listeners of the broadcast below
                    // see the guide already removed unless keepInstalled is set.
                    final String message = game.name + " " + con.getString(R.string.download_fail_status);
                    ((Activity)con).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(con.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });

                    intent = new Intent("update_guide_list");
                    intent.putExtra("guide_id", game.id);
                    intent.putExtra("update_status", 1);
                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                }else if(oStatus == 4){
                    final String message = game.name + " " + con.getString(R.string.download_cancel_msg);
                    ((Activity)con).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(con.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Sent for every outcome, including cancel, with the queue entry attached under
                // guide_download_data_id.
                Intent intent = new Intent("download_progress_update");
                intent.putExtra("guide_id", game.id);
                intent.putExtra("update_status", 0);
                intent.putExtra("guide_download_data_id",gameDownloadObj);
                LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
            }
        });
    }

    /**
     * name is the json key of the marker array
     * @param jObj
     * @param con
     */
    private void getMarkerData(JSONObject jObj, Context con, String name){
        // Reads the array under name and inserts each element into map_marker, flagging the first
        // and last rows like the other batch inserts. Any exception stops the loop and is logged,
        // and rows already inserted stay. The parser gets the static context while the insert uses
        // con.
        try {
            JSONArray dataArray = jObj.getJSONArray(name);
            for (int k = 0; k < dataArray.length(); ++k) {
                JSONObject simpleData = dataArray.getJSONObject(k);

                ContentValues tempCV = ContentValuesParserPopFile.markerDataParser(context,simpleData);
                boolean beginTranslate = false;
                boolean endTranslate = false;
                if(k == 0){
                    beginTranslate = true;
                }
                if(k == dataArray.length()-1){
                    endTranslate = true;
                }
                CallDBSQLMethod.InsertDataBaseData(con,"map_marker", tempCV, beginTranslate, endTranslate);
            }
        }catch (Exception e5){
            Log.e(TAG, "marker CV error");
        }
    }

    /**
     * Upserts one advertisement row by ad_id: update where ad_id matches if the row exists,
     * otherwise insert. The id is joined into the where clause as an integer, e.g. ad_id 12 gives
     * " ad_id = 12".
     */
    private void getAdData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.advertisementDataParser(jsonO);

        //check whether advertisement_data id exist or not
        if(CallDBSQLMethod.checkDBIdDataExist(con, "advertisement", "ad_id", tempCV.getAsInteger("ad_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "advertisement", " ad_id = " + tempCV.getAsInteger("ad_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "advertisement", tempCV);
        }
    }

    /**
     * Upserts one map row by map_id. The parser is given the static context and the database calls
     * get con.
     */
    private void getMapData(JSONObject jsonO, int gameId, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.mapDataParser(context, jsonO, gameId);

        //check whether map id exist or not
        if(CallDBSQLMethod.checkDBIdDataExist(con, "map", "map_id", tempCV.getAsInteger("map_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "map", " map_id = " + tempCV.getAsInteger("map_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "map", tempCV);
        }
    }

    /**
     * Upserts one corner map row into corner_map_data, keyed by map_id.
     */
    private void getCornerMapData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.cornerMapDataParser(jsonO, con);

        //check whether exist or not
        if(CallDBSQLMethod.checkDBIdDataExist(con, "corner_map_data", "map_id", tempCV.getAsInteger("map_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "corner_map_data", " map_id = " + tempCV.getAsInteger("map_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "corner_map_data", tempCV);
        }
    }

    /**
     * Upserts one schedule row by schedule_id, with gameId given to the parser.
     */
    private void getScheduleData(JSONObject jsonO, int gameId, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.scheduleDataParser(jsonO, gameId);

        //check whether schedule id exist or not
        if(CallDBSQLMethod.checkDBIdDataExist(con, "schedule_data", "schedule_id", tempCV.getAsInteger("schedule_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "schedule_data", " schedule_id = " + tempCV.getAsInteger("schedule_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "schedule_data", tempCV);
        }
    }

    /**
     * A plain insert with the first and last flags and no existence check, unlike the keyed
     * helpers.
     */
    private void getScheduleEventData(JSONObject jsonO, Context con, boolean startFlag, boolean endFlag){
        ContentValues tempCV = ContentValuesParserPopFile.scheduleEventDataParser(jsonO);

        CallDBSQLMethod.InsertDataBaseData(con, "schedule_event_data", tempCV, startFlag, endFlag);
    }

    /**
     * Upserts one activity row by activity_id.
     */
    private void getActivityData(JSONObject jsonO, Context con, int gameId){
        ContentValues tempCV = ContentValuesParserPopFile.activityDataParser(jsonO, con, gameId);

        //check whether activity id exist or not
        if(CallDBSQLMethod.checkDBIdDataExist(con, "activity", "activity_id", tempCV.getAsInteger("activity_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "activity", " activity_id = " + tempCV.getAsInteger("activity_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "activity", tempCV);
        }
    }

    /**
     * Upserts one stamp row by stamp_id.
     */
    private void getStampData(JSONObject jsonO, Context con, int gameId){
        ContentValues tempCV = ContentValuesParserPopFile.stampDataParser(jsonO, gameId);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "stamp", "stamp_id", tempCV.getAsInteger("stamp_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "stamp", " stamp_id = " + tempCV.getAsInteger("stamp_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "stamp", tempCV);
        }
    }

    /**
     * Upserts one guide language row by guide_language_data_id.
     */
    private void getGuideLanguageData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.guideLanguageDataParser(jsonO);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "guide_language_data", "guide_language_data_id", tempCV.getAsInteger("guide_language_data_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "guide_language_data", " guide_language_data_id = " + tempCV.getAsInteger("guide_language_data_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "guide_language_data", tempCV);
        }
    }

    /**
     * Upserts one spot language row by spot_language_data_id.
     */
    private void getSpotLanguageData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.spotLanguageDataParser(jsonO);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "spot_language_data", "spot_language_data_id", tempCV.getAsInteger("spot_language_data_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "spot_language_data", " spot_language_data_id = " + tempCV.getAsInteger("spot_language_data_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "spot_language_data", tempCV);
        }
    }

    /**
     * A plain insert into exhibitors_data with the first and last flags and no existence check.
     */
    private void getExhibitorData(JSONObject jsonO, Context con, boolean startFlag, boolean endFlag){
        ContentValues tempCV = ContentValuesParserPopFile.exhibitorsDataParser(jsonO);

        CallDBSQLMethod.InsertDataBaseData(con, "exhibitors_data", tempCV, startFlag, endFlag);
    }

    /**
     * Upserts the puzzle row by puzzle_id; removing old puzzle rows is left to the mode checks in
     * the job.
     */
    private void getPuzzleData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.puzzleDataParser(jsonO);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "puzzle_data", "puzzle_id", tempCV.getAsInteger("puzzle_id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "puzzle_data", " puzzle_id = " + tempCV.getAsInteger("puzzle_id"));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "puzzle_data", tempCV);
        }
    }

    /**
     * Inserts each puzzle item with the same first and last flags. A failure stops the remaining
     * items and is logged; earlier items stay.
     */
    private void getPuzzleItemData(JSONArray arr, Context con){
        try {
            for (int k = 0; k < arr.length(); ++k) {
                JSONObject simpleData = arr.getJSONObject(k);

                ContentValues tempCV = ContentValuesParserPopFile.puzzleItemDataParser(simpleData);

                boolean beginTranslate = false;
                boolean endTranslate = false;
                if(k == 0){
                    beginTranslate = true;
                }
                if(k == arr.length()-1){
                    endTranslate = true;
                }
                CallDBSQLMethod.InsertDataBaseData(con,"puzzle_item_data", tempCV, beginTranslate, endTranslate);
            }
        }catch (Exception e5){
            Log.e(TAG, "puzzle CV error");
        }
    }

    /**
     * Inserts each word pack with the same first and last flags. A failure stops the rest and is
     * logged; earlier rows stay.
     */
    private void getPuzzleWordPackData(JSONArray arr, Context con){
        try {
            for (int k = 0; k < arr.length(); ++k) {
                JSONObject simpleData = arr.getJSONObject(k);

                ContentValues tempCV = ContentValuesParserPopFile.puzzleWordPackDataParser(simpleData);

                boolean beginTranslate = false;
                boolean endTranslate = false;
                if(k == 0){
                    beginTranslate = true;
                }
                if(k == arr.length()-1){
                    endTranslate = true;
                }
                CallDBSQLMethod.InsertDataBaseData(con,"puzzle_word_pack_data", tempCV, beginTranslate, endTranslate);
            }
        }catch (Exception e5){
            Log.e(TAG, "puzzle CV error");
        }
    }

    /**
     * Upserts by the string id. Unlike the integer helpers, the where clause quotes the id with
     * sqlEscapeString.
     */
    private void getGuideEventData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.guideEventDataParser(jsonO);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "guide_event_data", "id", tempCV.getAsString("id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "guide_event_data", " id = " + DatabaseUtils.sqlEscapeString(tempCV.getAsString("id")));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "guide_event_data", tempCV);
        }
    }

    /**
     * Upserts one trigger by its string id, quoted with sqlEscapeString in the where clause.
     */
    private void getGuideEventTriggerData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.guideEventTriggerDataParser(jsonO);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "guide_event_trigger_data", "id", tempCV.getAsString("id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "guide_event_trigger_data", " id = " + DatabaseUtils.sqlEscapeString(tempCV.getAsString("id")));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "guide_event_trigger_data", tempCV);
        }
    }

    /**
     * Upserts one route by its string id, quoted with sqlEscapeString in the where clause.
     */
    private void getGuideMultipleRouteData(JSONObject jsonO, Context con){
        ContentValues tempCV = ContentValuesParserPopFile.guideMultipleRouteDataParser(jsonO);

        if(CallDBSQLMethod.checkDBIdDataExist(con, "guide_multiple_route", "id", tempCV.getAsString("id"))){
            CallDBSQLMethod.UpdateDataBaseData(con, tempCV, "guide_multiple_route", " id = " + DatabaseUtils.sqlEscapeString(tempCV.getAsString("id")));
        }else{
            CallDBSQLMethod.InsertDataBaseData(con, "guide_multiple_route", tempCV);
        }
    }

    /**
     * A linear scan that returns the first entry with this id, or null when none is queued. The
     * job dereferences the result at once, so its entry must still be in the queue.
     */
    public GameDownloadObject getDownloadObject(int gameId){
        for(GameDownloadObject obj : gameDownloadQueue){
            if(obj.getGameId() == gameId){
                return obj;
            }
        }

        return null;
    }

    /**
     * Precondition: an entry with this id is queued. pos counts the entries before the first
     * match; with no match it ends at the list size and remove throws IndexOutOfBoundsException.
     * Example: ids [7, 9, 7] with 7 removes index 0.
     */
    public GameDownloadObject removeDownloadObject(int gameId){
        int pos = 0;
        for(GameDownloadObject obj : gameDownloadQueue){
            if(obj.getGameId() == gameId){
                break;
            }
            ++pos;
        }

        GameDownloadObject removeObj = gameDownloadQueue.remove(pos);

        return removeObj;
    }

    /**
     * Added to in createNewThread on the caller's thread; read and removed on the worker thread.
     * A copy-on-write list, so a loop on one thread never sees another thread's change midway.
     */
    public CopyOnWriteArrayList<GameDownloadObject> gameDownloadQueue = new CopyOnWriteArrayList<>();

    /**
     * Pauses the calling thread for 500 ms, then updates the shared download notification by code:
     * 1 shows the success text, 2 and 3 show the failure text, and 4 cancels it. 0 and any other
     * value change nothing. Nothing is shown when the shared builder or manager is null, but the
     * pause happens in every case.
     */
    public static void setProgress(final Context con, final int gameId, final int installation) {
        try {
            // An interrupt ends the pause early; the exception is printed and the update still
            // runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (StaticVarRestore.downloadNotificationBuilder != null && StaticVarRestore.downloadNotificationManager != null) {
            Notification not;
            if (installation == 1) {
                // Text, auto-cancel and ongoing are set on the shared builder itself, so they stay
                // set for the next notification built from it.
                StaticVarRestore.downloadNotificationBuilder.setContentText(con.getString(R.string.download_success)); //download success text replace download progress text
                StaticVarRestore.downloadNotificationBuilder.setAutoCancel(true);
                StaticVarRestore.downloadNotificationBuilder.setOngoing(false);

                not = StaticVarRestore.downloadNotificationBuilder.build();
                not.ledOffMS = 1000; //Set led blink
                not.ledOnMS = 1000; //Set led blink
                not.ledARGB = Color.BLUE; //Set led blink color
                // Assigning flags replaces the flags the builder produced. FLAG_INSISTENT repeats
                // the notification's sound until it is cancelled or the notification window is
                // opened.
                not.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
                // Every download uses one notification id, so each one replaces the last.
                StaticVarRestore.downloadNotificationManager.notify(Constant.NOTIFICATION_ID_DOWNLOAD, not);
            } else if (installation == 0) {
                //in progress, nothing to update
            } else if (installation == 2) {
                // Codes 2 and 3 build the same failure notification; only the callers give them
                // different meanings.
                StaticVarRestore.downloadNotificationBuilder.setContentText(con.getString(R.string.download_fail_status)); //download fail text replace download progress text
                StaticVarRestore.downloadNotificationBuilder.setAutoCancel(true);
                StaticVarRestore.downloadNotificationBuilder.setOngoing(false);

                not = StaticVarRestore.downloadNotificationBuilder.build();
                not.ledOffMS = 1000; //Set led blink
                not.ledOnMS = 1000; //Set led blink
                not.ledARGB = Color.BLUE; //Set led blink color
                not.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
                StaticVarRestore.downloadNotificationManager.notify(Constant.NOTIFICATION_ID_DOWNLOAD, not);
            } else if (installation == 3) {
                StaticVarRestore.downloadNotificationBuilder.setContentText(con.getString(R.string.download_fail_status)); //download fail text replace download progress text
                StaticVarRestore.downloadNotificationBuilder.setAutoCancel(true);
                StaticVarRestore.downloadNotificationBuilder.setOngoing(false);

                not = StaticVarRestore.downloadNotificationBuilder.build();
                not.ledOffMS = 1000; //Set led blink
                not.ledOnMS = 1000; //Set led blink
                not.ledARGB = Color.BLUE; //Set led blink color
                not.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
                StaticVarRestore.downloadNotificationManager.notify(Constant.NOTIFICATION_ID_DOWNLOAD, not);
            }else if(installation == 4){
                // Cancel removes the download notification instead of showing a message.
                StaticVarRestore.downloadNotificationManager.cancel(Constant.NOTIFICATION_ID_DOWNLOAD);
            }
        }
    }

    /**
     * Callback type with one method that takes a GameDownloadObject.
     */
    public interface DownloadAllGameStageMethod{
        public void doAfterDownloadFinish(GameDownloadObject obj);

    }
}
