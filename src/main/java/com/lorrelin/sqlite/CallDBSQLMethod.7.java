package com.lorrelin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorrelin.object.GuideSpotRecord;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.object.StageObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers over the app's SQLite database. Each method fetches the helper and the database
 * again into the shared static fields, so those fields hold whatever the latest call set. The list
 * and JSON readers return null, not an empty result, when there are no rows.
 */
public class CallDBSQLMethod {

    static SQLiteDatabase db;
    static SQLiteDBHelper mDbHelper;

    /**
     * contentType picks the target table. A value of 2, or any value outside 1 and 3 to 8, inserts
     * nothing and returns 0. Otherwise the result is the new row id, or -1 when the insert fails.
     */
    public static int insertContentTypeData(Context con, int stageId, ContentValues cv, int contentType, int gameId) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        long num = 0;
        switch (contentType) {
            case 1: {
                num = db.insert("content_type_1", "", cv);
                break;
            }
            case 3: {
                num = db.insert("content_type_rumor", "", cv);
                break;
            }
            case 4: {
                num = db.insert("content_type_wine", "", cv);
                break;
            }
            case 5: {
                num = db.insert("content_type_move", "", cv);
                break;
            }
            case 6: {
                num = db.insert("content_type_voice", "", cv);
                break;
            }
            case 7: {
                num = db.insert("content_type_boat", "", cv);
                break;
            }
            case 8: {
                num = db.insert("content_type_dragon", "", cv);
                break;
            }

            default: {
                break;
            }
        }
        // Row ids are long, and this cast keeps only their low 32 bits.
        return (int) num;
    }

    /**
     * Stores each stage's position in the stage list as order_num, so the third stage gets 2. Rows
     * are matched by stage_id. The method always returns "success".
     */
    public static String saveStageDataOrder(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        for (int i = 0; i < StaticVarRestore.gameO.getStageList().size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("order_num", i);
            UpdateDataBaseData(con, cv, "temp_game_stage_data", "stage_id = " + ((StageObject) StaticVarRestore.gameO.getStageList().get(i)).getStageId());
        }

        int val = 0;
        // SQLite has no boolean type, so the sequence flag is stored as 1 or 0.
        if (StaticVarRestore.gameO.getGameStageSquence()){
            val = 1;
        }

        ContentValues cv = new ContentValues();
        cv.put("stage_squence", val);
        UpdateDataBaseData(con, cv, "temp_game_data", null);

        return "success";
    }

    /**
     * Resets stage_finish for every spot of the game. updateGameStepRecord below sets it for a
     * single spot.
     */
    public static void clearGameStepRecord(Context con, int gameId){
        ContentValues cv = new ContentValues();

        cv.put("stage_finish", 0);
        UpdateDataBaseData(con, cv, "user_game_stage_record",
                "game_id = " + gameId);
    }


    public static void updateGameStepRecord(Context con, int gameId, int spotKeyId){
        ContentValues cv = new ContentValues();

        cv.put("stage_finish", 1);
        UpdateDataBaseData(con, cv, "user_game_stage_record",
                "game_id = " + gameId + " AND " +
                        "spot_key_id = "  +spotKeyId);
    }

    public static void addAdVisitRecord(Context con, int adId, int userId, String spotVisitTime, String type) {
        ContentValues cv = new ContentValues();
        cv.put("ad_id", adId);
        cv.put("user_id", userId);
        cv.put("time", spotVisitTime);
        cv.put("type", type);

        InsertDataBaseData(con, "ad_visit_record", cv);
    }

    public static void addSpotPreviewRecord(Context con, int id, int userId, String spotPreviewTime) {
        ContentValues cv = new ContentValues();
        cv.put("spot_key_id", id);
        cv.put("user_id", userId);
        cv.put("time", spotPreviewTime);

        InsertDataBaseData(con, "spot_preview_record", cv);
    }

    /**
     * Exports every stored preview, not just those of userId; userId is only stamped onto each
     * entry. Returns {"data_array": [...]} when there are rows, and null both for an empty table
     * and on failure.
     */
    public static JSONObject getSpotPreviewCountData(Context con, long userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from spot_preview_record";
        Cursor cur = db.rawQuery(query, null);

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject obj = new JSONObject();

                    obj.put("spot_key_id", cur.getInt(cur.getColumnIndex("spot_key_id")));
                    obj.put("time", cur.getString(cur.getColumnIndex("time")));
                    // The long user id is narrowed to int, so ids above Integer.MAX_VALUE would
                    // wrap.
                    obj.put("user_id", (int) userId);
                    jArray.put(obj);

                    cur.moveToNext();
                }

                json.put("data_array", jArray);
                cur.close();
                return json;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * Exports all ratings under outgoing key names: guide_rank goes out as guide_comment_rank and
     * comment_message as guide_comment_content. Returns null for an empty table or on failure.
     */
    public static JSONObject getTourRatingData(Context con, final long userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from tour_rating";
        Cursor cur = db.rawQuery(query, null);

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject obj = new JSONObject();

                    obj.put("guide_comment_rank", cur.getInt(cur.getColumnIndex("guide_rank")));
                    obj.put("guide_comment_content", cur.getString(cur.getColumnIndex("comment_message")));
                    obj.put("guide_id", cur.getInt(cur.getColumnIndex("guide_id")));
                    obj.put("user_id", (int) userId);

                    jArray.put(obj);

                    cur.moveToNext();
                }
                cur.close();

                json.put("data_array", jArray);

                return json;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * Same shape as the preview export: all rows, with userId stamped on each entry, and null when
     * the table is empty or reading fails.
     */
    public static JSONObject getAdVisitCountData(Context con, long userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from ad_visit_record";
        Cursor cur = db.rawQuery(query, null);

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject obj = new JSONObject();

                    obj.put("ad_id", cur.getInt(cur.getColumnIndex("ad_id")));
                    obj.put("time", cur.getString(cur.getColumnIndex("time")));
                    obj.put("type", cur.getString(cur.getColumnIndex("type")));
                    obj.put("user_id", (int) userId);

                    jArray.put(obj);

                    cur.moveToNext();
                }

                json.put("data_array", jArray);
                cur.close();
                return json;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * The column delete_guide_record_time is exported under the key "time". Returns null for an
     * empty table or on failure.
     */
    public static JSONObject getGuideDeleteRecordData(Context con, long userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from delete_guide_record_data";
        Cursor cur = db.rawQuery(query, null);

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject obj = new JSONObject();

                    obj.put("guide_id", cur.getInt(cur.getColumnIndex("guide_id")));
                    obj.put("guide_download_id", cur.getInt(cur.getColumnIndex("guide_download_id")));
                    obj.put("time", cur.getString(cur.getColumnIndex("delete_guide_record_time")));
                    obj.put("user_id", (int) userId);

                    jArray.put(obj);

                    cur.moveToNext();
                }

                json.put("data_array", jArray);
                cur.close();
                return json;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * Among the rows for this guide, the last non-negative download id wins: rows 4, -1, 7 give 7,
     * and rows 4, -1 give 4. Returns -1 when no row matches, when every id is negative, or when
     * reading fails.
     */
    public static int getGuideDownloadId(Context con, int guideId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from guide_download_data WHERE " +
                "guide_id = " + guideId;
        Cursor cur = db.rawQuery(query, null);

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                int guideDownloadId = -1;
                for (int i = 0; i < cur.getCount(); i++) {
                    int id = cur.getInt(cur.getColumnIndex("guide_download_id"));
                    if (id >= 0){
                        guideDownloadId = id;
                    }
                    cur.moveToNext();
                }
                cur.close();
                return guideDownloadId;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return -1;
            }
        } else {
            cur.close();
            return -1;
        }
    }


    /**
     * gameId is stored in the guide_id column and stageId in spot_id. getStageVisitCountData reads
     * them back under those column names.
     */
    public static void addSpotVisitRecord(Context con, int gameId, int stageId, int spotKeyId, int userId,
                                          String spotVisitTime, int markerId, int bcnBatteryLevel, String type){

        ContentValues cv = new ContentValues();
        cv.put("spot_key_id", spotKeyId);
        cv.put("guide_id", gameId);
        cv.put("spot_id", stageId);
        cv.put("user_id", userId);
        cv.put("spot_visit_time", spotVisitTime);
        cv.put("marker_id", markerId);
        cv.put("bcn_battery_level" , bcnBatteryLevel);
        cv.put("type" , type);

        InsertDataBaseData(con, "spot_visit_record", cv);
    }

    /**
     * Reads the count from the last matching row, adds one and writes it back to every row for
     * this game and stage, so a stored 3 becomes 4. When no row matches, the count becomes 1 but
     * no row is inserted here, so the record must already exist.
     */
    public static void updateStageVisitCountRecord(Context con, int gameId, int stageId) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        int count = 0;

        String query = "select * from user_game_stage_record where " +
                "game_id = " + gameId + " AND " +
                "stage_id = " + stageId;
        Cursor cur = db.rawQuery(query, null);

        if (cur.getCount() != 0) {
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                count = cur.getInt(cur.getColumnIndex("stage_visit_count"));
                cur.moveToNext();
            }
        }
        cur.close();

        count++;

        ContentValues cv = new ContentValues();
        cv.put("stage_visit_count", count);

        UpdateDataBaseData(con, cv, "user_game_stage_record",
                "game_id = " + gameId + " AND " +
                        "stage_id = "  + stageId);
    }

    /**
     * Exports all visit rows and adds the client OS to each entry. Returns null when the table is
     * empty or reading fails.
     */
    public static JSONObject getStageVisitCountData(Context con, long userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from spot_visit_record";
        Cursor cur = db.rawQuery(query, null);

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("guide_id", cur.getInt(cur.getColumnIndex("guide_id")));
                    obj.put("spot_id", cur.getInt(cur.getColumnIndex("spot_id")));
                    obj.put("spot_key_id", cur.getInt(cur.getColumnIndex("spot_key_id")));
                    obj.put("spot_visit_time",cur.getString(cur.getColumnIndex("spot_visit_time")));
                    // marker_id and bcn_battery_level go into the JSON as strings even though they
                    // are inserted as ints, so a marker id of 42 goes out as "42".
                    obj.put("marker_id", cur.getString(cur.getColumnIndex("marker_id")));
                    obj.put("bcn_battery_level", cur.getString(cur.getColumnIndex("bcn_battery_level")));
                    obj.put("type", cur.getString(cur.getColumnIndex("type")));
                    obj.put("client_os", InfoUtils.getClientOS());
                    obj.put("user_id", (int) userId);
                    jArray.put(obj);
                    cur.moveToNext();
                }
                json.put("data_array", jArray);
                cur.close();
                return json;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }
                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * Clears the whole spot visit table and always reports true.
     */
    public static boolean DeleteDBStageVisitData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "spot_visit_record");

        return true;
    }

    /**
     * Only rows with status 0 are returned. The result is null instead of an empty list when no
     * row matches or reading fails.
     */
    public static ArrayList<GuideSpotRecord> getGuideSpotRecordData(Context con){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from guide_spot_record where status = 0";
        Cursor cur = db.rawQuery(query, null);

        ArrayList<GuideSpotRecord> recordList = new ArrayList<>();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    String id = cur.getString(cur.getColumnIndex("id"));
                    int guideId = cur.getInt(cur.getColumnIndex("guide_id"));
                    int spotId = cur.getInt(cur.getColumnIndex("spot_key_id"));
                    int userId = cur.getInt(cur.getColumnIndex("user_id"));
                    String time = cur.getString(cur.getColumnIndex("time"));
                    String clientOs = cur.getString(cur.getColumnIndex("client_os"));

                    GuideSpotRecord record = new GuideSpotRecord(id, guideId, spotId, userId, time, clientOs);

                    recordList.add(record);
                    cur.moveToNext();
                }
                cur.close();
                return recordList;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * Returns the first row for this spot and user, whatever its status. Returns null when no row
     * matches or on failure.
     */
    public static GuideSpotRecord getGuideSpotRecordData(Context con, int spotId, int userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from guide_spot_record where "
                + "spot_key_id = " + spotId + " AND "
                + "user_id = " + userId;
        Cursor cur = db.rawQuery(query, null);

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                String id = cur.getString(cur.getColumnIndex("id"));
                int guideId = cur.getInt(cur.getColumnIndex("guide_id"));
                int spotKeyId = cur.getInt(cur.getColumnIndex("spot_key_id"));
                int uId = cur.getInt(cur.getColumnIndex("user_id"));
                String time = cur.getString(cur.getColumnIndex("time"));
                String clientOs = cur.getString(cur.getColumnIndex("client_os"));

                GuideSpotRecord record = new GuideSpotRecord(id, guideId, spotKeyId, uId, time, clientOs);

                cur.close();
                return record;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    public static boolean DeleteDBAdVisitData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "ad_visit_record");
        return true;
    }

    public static boolean DeleteDBSpotPreviewData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "spot_preview_record");
        return true;
    }

    public static boolean DeleteDBTourRatingData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "tour_rating");
        return true;
    }

    public static boolean DeleteDBGuideDeleteRecordData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "delete_guide_record_data");

        return true;
    }

    /**
     * Names come back in language_id order, so a name's position in the list follows that order
     * rather than the id value itself.
     */
    public static ArrayList<String> getLanguageType(Context con){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from language_type Order by language_id ASC";
        Cursor cur = db.rawQuery(query, null);

        ArrayList<String> arrList = new ArrayList<String>();

        if (cur.getCount() != 0) {
            try {
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    String name = cur.getString(cur.getColumnIndex("language_name"));
                    arrList.add(name);

                    cur.moveToNext();
                }
                cur.close();
                return arrList;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * A languageType of 0 selects name_zh, 3 selects name_jp, and any other value selects name_en.
     */
    public static ArrayList<IntegerStringPair> getGameType(Context con, int languageType){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from game_type";
        Cursor cur = db.rawQuery(query, null);

        ArrayList<IntegerStringPair> arrList = new ArrayList<IntegerStringPair>();

        if (cur.getCount() != 0) {
            try {
                cur.moveToFirst();
                String gName = "";
                for (int i = 0; i < cur.getCount(); i++) {
                    if (languageType == 0){
                        gName = cur.getString(cur.getColumnIndex("name_zh"));
                    }
                    else if (languageType == 3){
                        gName = cur.getString(cur.getColumnIndex("name_jp"));
                    }
                    else {
                        gName = cur.getString(cur.getColumnIndex("name_en"));
                    }

                    // Fall back to the English name when the localized one is missing
                    if (gName == null || gName.equals("")){
                        gName = cur.getString(cur.getColumnIndex("name_en"));
                    }

                    int gId = cur.getInt(cur.getColumnIndex("type_id"));

                    IntegerStringPair sPair = new IntegerStringPair(gId, gName);
                    arrList.add(sPair);

                    cur.moveToNext();
                }
                cur.close();
                return arrList;
            }
            catch(Exception e){
                if (Constant.sqliteLogDebug) {
                    Log.e("CallDBSQLMethod", e.toString());
                }

                cur.close();
                return null;
            }
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * If the table holds several rows, each one overwrites the same three keys, so the last row's
     * versions are returned. An empty table yields all three versions as 0; only a failure yields
     * null.
     */
    public static JSONObject getUpdateVersion(Context con){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        JSONObject json = new JSONObject();

        try{
            String query = "select * from update_version";
            Cursor cur = db.rawQuery(query, null);

            if (cur.getCount() != 0) {
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    int guideDatabaseId = cur.getInt(cur.getColumnIndex("database_version_id"));
                    json.put("database_version_id", guideDatabaseId);

                    int languageVersionId = cur.getInt(cur.getColumnIndex("language_version_id"));
                    json.put("language_version_id", languageVersionId);

                    int gameTypeVersionId = cur.getInt(cur.getColumnIndex("game_type_version_id"));
                    json.put("game_type_version_id", gameTypeVersionId);

                    cur.moveToNext();
                }
                cur.close();
                // The database is closed here. The other methods fetch it again on entry, and
                // SQLiteOpenHelper reopens a closed database on that call.
                db.close();
                return json;
            }
            else {
                json.put("language_version_id", 0);
                json.put("database_version_id", 0);
                json.put("game_type_version_id", 0);

                cur.close();
                db.close();
                return json;
            }
        }
        catch(Exception e){
            if (Constant.sqliteLogDebug) {
                Log.e("CallDBSQLMethod", e.toString());
            }
            db.close();
            return null;
        }
    }

    /**
     * Returns true when the table has at least one row, whatever that row contains.
     */
    public static boolean checkUpdateVersionExist(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        String query = "select * from update_version";
        Cursor cur = db.rawQuery(query, null);

        if (cur.getCount() != 0) {
            cur.close();
            return true;
        } else {
            cur.close();
            return false;
        }
    }

    /**
     * Pages hold 12 users each, so page 2 gives OFFSET 24, which is rows 25 to 36. GROUP BY
     * user_id keeps one row per user. An empty page returns null rather than an empty list, and
     * that null is how the end of paging shows up.
     */
    public static ArrayList<UserObject> getFriendList(Context con, int page) {
        int offset = page * 12;

        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        ArrayList<UserObject> arrList = new ArrayList<UserObject>();
        try{
            String query = "";

            // A negative page loads the whole list without paging
            if (offset < 0) {
                query = "select * from friend_list GROUP BY user_id";
            }
            else {
                query = "select * from friend_list GROUP BY user_id LIMIT 12 OFFSET " + offset;
            }

            Cursor cur = db.rawQuery(query, null);

            if (cur.getCount() != 0) {
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    int userId = cur.getInt(cur.getColumnIndex("user_id"));
                    String userName = cur.getString(cur.getColumnIndex("user_name"));
                    int friendStatus = cur.getInt(cur.getColumnIndex("friend_status"));
                    int userAuth = cur.getInt(cur.getColumnIndex("user_auth"));
                    int gameCreateNum = cur.getInt(cur.getColumnIndex("game_create_num"));
                    int gameRecommendNum = cur.getInt(cur.getColumnIndex("game_recommend_num"));
                    cur.getString(cur.getColumnIndex("user_image_uri"));
                    String imageUrl = cur.getString(cur.getColumnIndex("user_image_url"));

                    // UserObject takes the recommend count before the create count, the reverse of
                    // the order in which they are read above.
                    UserObject uoFriend = new UserObject(userId, userName, friendStatus, imageUrl, userAuth, gameRecommendNum, gameCreateNum);

                    arrList.add(uoFriend);
                    cur.moveToNext();
                }
                cur.close();
                return arrList;
            } else {
                cur.close();
                return null;
            }
        }
        catch(Exception e){
            if (Constant.sqliteLogDebug) {
                Log.e("CallDBSQLMethod", e.toString());
            }

            return null;
        }
    }
}
