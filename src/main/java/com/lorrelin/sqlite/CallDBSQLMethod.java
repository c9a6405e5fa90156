/*
 * Static gateway between the app's local SQLite store and its in-memory play, draft and account
 * objects, which it reads from and writes into StaticVarRestore. Methods get a helper from
 * getDBHelperInstance and keep it, with the database they open, in the shared fields mDbHelper and
 * db; several readers query db without opening it, so they depend on an earlier call. GetAllData
 * drives the main load: getGameData creates gamePlayO, getStageData fills its stages, and later
 * loaders add progress, ads, schedules, puzzles, events and maps to it. Other groups delete a
 * guide's rows, keep draft games in temp tables, and export visit and behaviour logs as JSON.
 */
package com.lorrelin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.BeaconObject;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.ExhibitorObject;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MultipleRouteObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import android.content.SharedPreferences;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.AccountUserObject;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.MapRouteObject;
import com.lorrelin.object.UserObject;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import android.net.Uri;
import com.lorrelin.object.MerchandiseObject;
import com.lorrelin.object.ScheduleEventObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.object.ConversationObject;
import com.lorrelin.creategame.CreateFrame;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.StageObject;
import com.lorrelin.parser.ContentValuesParser;
import org.json.JSONObject;
import com.lorrelin.object.GuideSpotRecord;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.ChatObject;
import com.lorrelin.object.NotificationObject;
import android.graphics.Bitmap;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.StoreObject;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.PuzzleWordPack;
import com.lorrelin.object.TicketCheckObject;
import com.lorrelin.object.CouponCodeObject;
import com.lorrelin.object.EventTriggerObject;
import com.lorrelin.object.MultipleRouteDetailObject;
import com.lorrelin.object.SurveyObject;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.v2.ar.ARImage;
import com.lorrelin.v2.ar.ARObject;
import java.util.Collections;
import java.util.Comparator;

/**
 * Its methods are all static and share the static fields below, so every caller in the process
 * sees one db handle and one helper. A method that reassigns or closes db changes what the next
 * method that skips opening will query.
 */
public class CallDBSQLMethod {
    /**
     * Tag for the debug logs in the first part of the class; later methods log under the literal
     * "CallDBSQLMethod", which has the same value.
     */
    private static final String TAG = "CallDBSQLMethod";
    private int game_id = 0;
    /**
     * Shared handle that most methods set from mDbHelper before querying. clearAllTableData and
     * getUpdateVersion close it, so a reader that queries db without reopening must run after some
     * method has reopened it.
     */
    static SQLiteDatabase db;
    /**
     * Cached helper. getDBHelperInstance hands it back once it is set, and the callers here write
     * that method's result back into this field, which is how the cache fills.
     */
    static SQLiteDBHelper mDbHelper;

    /**
     * Keeps nothing from the Context; all work goes through the static methods, so building an
     * instance changes nothing they see.
     */
    public CallDBSQLMethod(Context con) {
    }

    /**
     * Deletes the whole database file through the Context by its file name. The static db and
     * mDbHelper are not reset here.
     */
    public static void DeleteDataBase(Context con) {
        con.deleteDatabase("lorrelin_database.db");
    }

    /**
     * Drops one table if it exists. The name is joined into the SQL text, so it must be a valid
     * table identifier; nothing recreates the table here.
     */
    public static void DeleteDataBaseTable(Context con, String TableName) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        String DELETE_DB_TABLE_SQL = "DROP TABLE IF EXISTS " + TableName;
        db.execSQL(DELETE_DB_TABLE_SQL);
    }

    /**
     * Removes every row of the named table while keeping the table and its schema.
     */
    public static void clearTableData(Context con, String TableName) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        String DELETE_DB_TABLE_SQL = "delete from " + TableName;
        db.execSQL(DELETE_DB_TABLE_SQL);
        // VACUUM rebuilds the file to give back the freed pages. SQLite refuses VACUUM inside an
        // open transaction, so this must not run while InsertDataBaseData's batch mode has one
        // open.
        db.execSQL("VACUUM");
    }

    /**
     * The where text is appended straight after the table name with no separator, so it must bring
     * its own leading space and keyword: " where guide_id = 5" gives "delete from stamp where
     * guide_id = 5".
     */
    public static void clearTableData(Context con, String TableName, String where) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        String DELETE_DB_TABLE_SQL = "delete from " + TableName + where;
        db.execSQL(DELETE_DB_TABLE_SQL);
        db.execSQL("VACUUM");
    }

    /**
     * The helper's onCreate runs against the writable database and creates the tables it defines.
     */
    public static void CreateTable(Context con, String TableName) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        mDbHelper.onCreate(db);
    }

    /**
     * Tears the store down completely: drops every table through the helper, vacuums, deletes the
     * database file and then closes db. The static db still holds that closed handle afterwards,
     * so the next method must reopen through the helper before it queries.
     */
    public static void clearAllTableData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        mDbHelper.dropAllDbTable(db, false);
        db.execSQL("VACUUM");
        DeleteDataBase(con);
        db.close();
    }

    /**
     * Removes one guide and the rows that hang off it, table by table. Parent rows are read before
     * they are deleted: map ids come from game_data before that row goes, and stage rows supply
     * language, beacon and content keys before game_stage_data is deleted. No transaction wraps
     * the steps, so an early return leaves earlier deletes in place. coupon true also removes
     * activity rows; isDownLoad true keeps puzzle_data, guide_event_data and guide_multiple_route.
     */
    public static boolean DeleteGameData(Context con, int game_id, boolean coupon, boolean isDownLoad) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

//        刪除game_data map table data
        Cursor game_data_cursor = db.rawQuery("select *from game_data where game_id = " + game_id, null);
        // The game_data row must still exist here, because its map_id column is the only place the
        // guide's map ids are stored; that row is deleted right after this block.
        if(game_data_cursor.getCount() != 0){
            game_data_cursor.moveToFirst();

            for (int k = 0; k < game_data_cursor.getCount(); k++) {
                String map_id_string = game_data_cursor.getString(game_data_cursor.getColumnIndex("map_id"));
                // map_id holds a comma-separated list. Example: "3,7" splits into {"3","7"}, and
                // map and map_marker rows with map_id 3 and then 7 are deleted.
                String[] string_array = map_id_string.split(",");
                int[] map_id = new int[string_array.length];
                // All pieces are parsed before any delete runs, so a piece that does not parse
                // makes Integer.valueOf throw and skips every map delete for that game row; the
                // catch only logs.
                try{
                    if(string_array.length > 0){
                        int j = 0;
                        for (String temp : string_array) {
                            map_id[j]= Integer.valueOf(string_array[j]);
                            j++;
                        }
                    }
                    if(map_id.length > 0){
                        for (int i = 0 ; i < map_id.length ; i++){
                            // Markers are deleted by map_id together with their map, since
                            // map_marker rows are keyed to the map they sit on.
                            db.delete("map", "map_id = " + map_id[i], null);
                            db.delete("map_marker", "map_id = " + map_id[i], null);
                        }
                    }
                }catch (Exception e){
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No map to delete");
                }
                game_data_cursor.moveToNext();
            }
        }
        game_data_cursor.close();

        // The game row goes before the stage pass; the later passes read only their own tables, so
        // they no longer need game_data.
        long isDelete = db.delete("game_data", "game_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除跟個stage有關係的 rule data width  language pack
        Cursor stageCursor = db.rawQuery("select *from game_stage_data where game_id = " + game_id, null);
        // Stage rows are read before game_stage_data is deleted so their spot_key_id, marker_id
        // and content keys can clear the dependent tables first.
        if(stageCursor.getCount() != 0){
            stageCursor.moveToFirst();

            for (int i = 0 ; i < stageCursor.getCount() ; i++){
                // spot_language_data is keyed by spot_key_id, so every translation of each stage
                // of this guide is removed with it.
                int spot_key_id = stageCursor.getInt(stageCursor.getColumnIndex("spot_key_id"));

                try{
                    db.delete("spot_language_data", "spot_key_id = " + spot_key_id, null);
                    if (isDelete == -1)
                        return false;
                }catch (Exception e){
                    if(Constant.sqliteLogDebug)
                        Log.e(TAG, "No language pack to remove");
                }

                int content_check = stageCursor.getInt(stageCursor.getColumnIndex("content_check"));
                int content_type = stageCursor.getInt(stageCursor.getColumnIndex("content_type"));
                int content_type_id = stageCursor.getInt(stageCursor.getColumnIndex("content_type_id"));
                int marker_id = stageCursor.getInt(stageCursor.getColumnIndex("marker_id"));

                // A positive marker_id links the stage to map_marker rows; each such row that
                // names a beacon is used to delete that beacon from ibeacon_data.
                if(marker_id > 0){
                    Cursor temp_marker_id_cursor = db.rawQuery("select * from map_marker where marker_id = " + marker_id, null);
                    if(temp_marker_id_cursor.getCount() != 0){
                        temp_marker_id_cursor.moveToFirst();

                        for(int j = 0; j < temp_marker_id_cursor.getCount(); j++){
                            // An ibea_id of 0 or below means no beacon is linked, so nothing is
                            // deleted for that marker row.
                            int ibea_id = temp_marker_id_cursor.getInt(temp_marker_id_cursor.getColumnIndex("ibea_id"));

                            if(ibea_id > 0){
                                db.delete("ibeacon_data", "ibea_id = " + ibea_id, null);
                                if (isDelete == -1)
                                    return false;
                            }

                            temp_marker_id_cursor.moveToNext();
                        }
                    }
                    temp_marker_id_cursor.close();
                }

                // content_check 1 means the stage has a content row. content_type selects the
                // table and content_type_id the key; example: type 6 with id 12 deletes from
                // content_type_voice where content_type_id = 12.
                if(content_check==1){
                    // "null_string" is the sentinel for no matching table; type 2 and any value
                    // outside the listed cases keep it, and the delete below is skipped.
                    String content_type_tableName = "null_string";
                    switch (content_type) {
                        case 1:
                            content_type_tableName = "content_type_1";
                            break;
                        case 3://謠言
                            content_type_tableName = "content_type_rumor";
                            break;
                        case 5://影片
                            content_type_tableName = "content_type_move";
                            break;
                        case 6://語音
                            content_type_tableName = "content_type_voice";
                            break;
                        case 4://喝酒
                            content_type_tableName = "content_type_wine";
                            break;
                        case 7://划船
                            content_type_tableName = "content_type_boat";
                            break;
                        case 8:
                            content_type_tableName = "content_type_dragon";
                            break;
                        default:
                            break;
                    }

                    if(!content_type_tableName.equals("null_string")){
                        isDelete = db.delete(content_type_tableName, "content_type_id = " + content_type_id, null);
                    }
                }

                stageCursor.moveToNext();
            }
        }
        stageCursor.close();

        // Stage rows are removed only after the loop above has used them to clear language, beacon
        // and content rows.
        isDelete = db.delete("game_stage_data", "game_id = " + game_id, null);
        if (isDelete == -1) {
            return false;
        }

        // Conversation lines are keyed by game_id like the game row.
        isDelete = db.delete("conversation", "game_id = " + game_id, null);
        if (isDelete == -1)
            return false;

        // From here on most tables key the guide as guide_id, holding the same number as game_id.
        isDelete = db.delete("advertisement", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除Schedule data
        Cursor sche_event_cursor = db.rawQuery("select *from schedule_data where game_id = " + game_id, null);
        // Schedule rows are read first because schedule_event_data is keyed by schedule_id, not by
        // the guide.
        if(sche_event_cursor.getCount() != 0){
            sche_event_cursor.moveToFirst();
            for(int i= 0 ; i < sche_event_cursor.getCount() ; i++){
                // A schedule_id of 0 or below is skipped.
                int schedule_id = sche_event_cursor.getInt(sche_event_cursor.getColumnIndex("schedule_id"));
                if(schedule_id > 0){
                    db.delete("schedule_event_data", "schedule_id = " + schedule_id, null);
                    if (isDelete == -1)
                        return false;
                }

                sche_event_cursor.moveToNext();
            }
        }
        sche_event_cursor.close();

        // Schedules go after their events, which needed their ids.
        isDelete = db.delete("schedule_data", "game_id = " + game_id, null);
        if (isDelete == -1)
            return false;

        // Activities are removed only when coupon is true; otherwise they outlive the guide's
        // other rows.
        if (coupon) {// 刪除coupon
            isDelete = db.delete("activity", "guide_id = " + game_id, null);

            if (isDelete == -1)
                return false;
        }

//        刪除stamp data
        isDelete = db.delete("stamp", "guide_id = " + game_id, null);
        // Stamp rows are removed whatever coupon is, so activities kept by coupon false lose their
        // stamps.
        if (isDelete == -1)
            return false;

//        刪除language data
        isDelete = db.delete("guide_language_data", "guide_id = " + game_id, null);
        // Every translation of the guide's own name and intro goes here.
        if (isDelete == -1)
            return false;

        // 刪除exhibitors data
        isDelete = db.delete("exhibitors_data", "guide_id = " + game_id, null);
        // Exhibitor rows are keyed by guide_id.
        if (isDelete == -1)
            return false;

//        刪除puzzle data
        if (!isDownLoad) {
            // Skipped when isDownLoad is true, keeping puzzle_data while the item and word-pack
            // rows below are still removed.
            isDelete = db.delete("puzzle_data", "guide_id = " + game_id, null);
            if (isDelete == -1)
                return false;
        }

//        刪除puzzle_item_data
        isDelete = db.delete("puzzle_item_data", "guide_id = " + game_id, null);
        // Puzzle items are removed by guide, not by puzzle id, so every puzzle of the guide loses
        // its items.
        if (isDelete == -1)
            return false;

//        刪除puzzle components data
        isDelete = db.delete("puzzle_word_pack_data", "guide_id = " + game_id, null);
        // Word packs are removed the same way, by guide_id.
        if (isDelete == -1)
            return false;

//        刪除guide_event_trigger_data data
        ArrayList<EventObject> event_list = getGuideEventData(con, game_id);
        // Trigger rows are keyed only by event_id, so the guide's events are loaded first through
        // getGuideEventData, which also reopens db through the helper; null means no events and
        // nothing to remove.
        if(event_list != null) {
            for (EventObject eventObject : event_list) {
                // Example: events "21" and "22" remove triggers with event_id 21 and 22.
                isDelete = db.delete("guide_event_trigger_data", "event_id = " + eventObject.getId(), null);
                if (isDelete == -1)
                    return false;
            }
        }

//        刪除guide_event data
        if(!isDownLoad){
            // With isDownLoad the event rows stay even though their triggers were just removed
            // above.
            isDelete = db.delete("guide_event_data", "guide_id = " + game_id, null);
            if (isDelete == -1)
                return false;
        }


//        刪除guide_multiple_route data
        if(!isDownLoad){
            // The route row is kept when isDownLoad is true, like the puzzle and event rows.
            isDelete = db.delete("guide_multiple_route", "guide_id = " + game_id, null);
            if (isDelete == -1)
                return false;
        }

        // Reached once every step has run; nothing here checks how many rows each delete removed.
        return true;
    }

    /**
     * Removes one draft stage from temp_game_stage_data after clearing its temp_content_type_1
     * rows. Only content type 1 has a temp table, so stages of other types have no dependent rows
     * to clear.
     */
    public static boolean DeleteCreatedStageData(Context con, int stage_id) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        // Draft stages are keyed by stage_id, so the cursor usually holds one row.
        Cursor stageCursor = db.rawQuery("select *from temp_game_stage_data where stage_id = " + stage_id, null);
        if(stageCursor.getCount() != 0){
            stageCursor.moveToFirst();

            for (int i = 0 ; i < stageCursor.getCount() ; i++) {
                int content_type = stageCursor.getInt(stageCursor.getColumnIndex("content_type"));
                int content_type_id = stageCursor.getInt(stageCursor.getColumnIndex("content_type_id"));

                // Only type 1 content is stored in a temp table, keyed by the stage's
                // content_type_id.
                if (content_type == 1) {
                    String DELETE_DB_TABLE_SQL = "DELETE FROM temp_content_type_1 WHERE content_type_id = " + content_type_id;
                    // The SQL has no format specifiers, so String.format passes it through as is.
                    db.execSQL(String.format(DELETE_DB_TABLE_SQL));
                }

                stageCursor.moveToNext();
            }
        }
        stageCursor.close();

        // The stage row itself is deleted last, after its content key was used.
        long isDelete = db.delete("temp_game_stage_data", "stage_id = " + stage_id, null);
        if (isDelete == -1)
            return false;

        return true;
    }

    /**
     * Creates the per-user chat table if it is missing; the name comes from user_id alone, so
     * user_id 42 gives user_42_chat_record. getDBUserChatData builds the same schema, so either
     * may create it first.
     */
    public static void CreateUserChatRecord(Context con, String TableName, long user_id) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        String chatTableName = "user_" + user_id + "_chat_record";
        String CREATE_USER_DB_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS " + chatTableName +
                        " (chat_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "direction int ," +
                        "user_id int ," +
                        "user_name text ," +
                        "user_image text ," +
                        "chat_text text ," +
                        "chat_time text " + ")";

        db.execSQL(CREATE_USER_DB_TABLE_SQL);
    }

    /**
     * Single insert in SQLite's own implicit transaction. SQLiteDatabase.insert reports failure as
     * -1 instead of throwing, which becomes false here; otherwise it returns the new rowid.
     */
    public static boolean InsertDataBaseData(Context con, String TableName, ContentValues cv) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        return (db.insert(TableName, "", cv) == -1) ? false : true;
    }

    /**
     * Batch insert in one transaction: isOpen true on the first call opens db and begins it, later
     * calls pass isOpen false, and isTrunk true on the last call commits. A failed insert ends the
     * transaction without marking it successful, so every row since the start is rolled back; the
     * caller must stop the batch then, because later calls with isOpen false would find no
     * transaction open.
     */
    public static boolean InsertDataBaseData(Context con, String TableName, ContentValues cv, boolean isOpen, boolean isTrunk) {
        if (isOpen) {
            mDbHelper = getDBHelperInstance(con);
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
        }
        // db must already be open here when isOpen is false, since only the first call of a batch
        // opens it.
        long result = db.insert(TableName, "", cv);
        if (result == -1) {
            db.endTransaction();
            return false;
        }
        // Committing twice is not possible, so only the final call of a batch should pass isTrunk
        // true.
        if (isTrunk) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * The parameter named column is the table name passed to update. where is the raw clause
     * without the WHERE keyword, or null to update every row. update returns the number of changed
     * rows, so a where that matches nothing still gives true.
     */
    public static boolean UpdateDataBaseData(Context con, ContentValues cv, String column, String where) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        return (db.update(column, cv, where, null) == -1) ? false : true;
    }

    /**
     * True when any game_data row has this game_id; only the row count is used.
     */
    public static boolean CheckSQLiteGameId(Context con, int id) {
        Cursor cur;
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        cur = db.rawQuery("select * from game_data where game_id = " + id, null);
        if (cur.getCount() == 0)//找不到相同的guide_id
        {
            cur.close();
            return false;
        } else//找到相同的guide_id
        {
            cur.close();
            return true;
        }
    }

    /**
     * False both when the guide is not stored and when its stored version differs, so a caller
     * that needs to tell these apart checks CheckSQLiteGameId as well.
     */
    public static boolean CheckSQLiteGameVersion(Context con, int id, int version) {
        Cursor cur;
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        cur = db.rawQuery("select game_version from game_data where game_id = " + id, null);
        int total = cur.getCount();
        if (total == 0)// Can't find same Guide id
        {
            cur.close();
            return false;
        } else// same Guide id
        {
            cur.moveToFirst();
            for (int i = 0; i < total; i++) {
                if (version == cur.getInt(cur.getColumnIndex("game_version"))) {
                    cur.close();
                    return true;
                }
            }
        }
        cur.close();
        return false;// NoTheSameVersion
    }

    /**
     * Lists every stored game_id in row order, one entry per game_data row. Returns an empty list,
     * not null, when nothing is stored.
     */
    public static ArrayList<Integer> getSQLiteGameData(Context con) {
        Cursor cur;
        ArrayList<Integer> gameID_list = new ArrayList<>();
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        cur = db.rawQuery("select * from game_data", null);
        int length = cur.getCount();
        if (length != 0) {
            cur.moveToFirst();
            for (int i = 0; i < length; i++) {
                int gameID = cur.getInt(cur.getColumnIndex("game_id"));
                gameID_list.add(gameID);
                cur.moveToNext();
            }
        }
        cur.close();
        return gameID_list;
    }

    /**
     * Rebuilds the in-memory play state for one guide. getGameData must succeed first because it
     * creates the gamePlayO that every later loader adds to; the && short-circuits, so stages are
     * not loaded when the game row is missing. Each optional section has its own try, so a failure
     * there is logged and skipped. Returns "success" only when both game and stage rows were found
     * and nothing outside those inner blocks threw.
     */
    public static String GetAllData(Context con, int game_id) {
        mDbHelper = getDBHelperInstance(con);
        // getGameData, getStageData and the other loaders below query db without opening it, so
        // this readable open is what they run against.
        db = mDbHelper.getReadableDatabase();
        boolean result = false;

        try {
//            get game data , stage data
            boolean loaded = (getGameData(game_id, con).equals("success") && getStageData(game_id, con).equals("success")) ? true : false;

            // Stage records are applied only after getStageData because getUserGameStageRecordData
            // finds stages by spot_key_id in the list it built.
            if (loaded) {
//            get conversation data
                getConversationData(game_id, con);

//            get ibeacon instruction data
                getInstructionData(game_id, con);

//            get user game stage record data
                getUserGameStageRecordData(game_id, con);

                //関卡連動
                if (StaticVarRestore.gamePlayO.getGameStageSequence()) {
                    // With sequential stages the next step is one past the last finished stage in
                    // list order. Example: finish flags false, true, false, true give temp 3 and
                    // step 4; no finished stage gives temp -1 and step 0. This replaces any step
                    // set while the stage records were loaded.
                    int temp = -1;
                    int i = 0;
                    for (StagePlayObject stagePlayO : StaticVarRestore.gamePlayO.getStageList()) {
                        if (stagePlayO.getStageFinish()) {
                            temp = i;
                        }
                        i++;
                    }
                    StaticVarRestore.gamePlayO.setGameStep(temp + 1);
                }

                //advertisement
                getMapAdvertisementData(game_id, con);
                // Map ads (location 2) and timer ads (location 3) replace gamePlayO's lists only
                // when rows exist; their "fail" result is ignored.
                getTimerAdvertisementData(game_id, con);

//            get schedule data
                try {
                    // false for openSqLite reuses the db opened at the top of this method.
                    ArrayList<ScheduleObject> scheduleDatas = getScheduleData(game_id, con, false, false);
                    if (scheduleDatas != null)
                        StaticVarRestore.gamePlayO.setScheduleList(scheduleDatas);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No schedule");
                }

//            get activity data
                try {
                    // getActivityData also calls getStampData, which reopens db through the helper
                    // for each activity.
                    ArrayList<ActivityObject> activityData = getActivityData(game_id, con, false, false);
                    if (activityData != null)
                        StaticVarRestore.gamePlayO.setActivityList(activityData);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No activity");
                }

//            get exhibitor data
                try {
                    // Exhibitors come back as a flat list of region headers followed by their
                    // exhibitors.
                    ArrayList<ExhibitorObject> exhibitorData = getExhibitorData(game_id, con, false, false);
                    if (exhibitorData != null)
                        StaticVarRestore.gamePlayO.setExhibitorList(exhibitorData);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No exhibitor");
                }

//            get puzzle data
                try {
                    // getPuzzleData takes no Context and queries db as it stands after the calls
                    // above.
                    Puzzle puzzleData = getPuzzleData(game_id);
                    if (puzzleData != null)
                        StaticVarRestore.gamePlayO.setPuzzle(puzzleData);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No puzzle");
                }

//            get event list data
                try {
                    // getGuideEventData reopens db through the helper and attaches each event's
                    // triggers.
                    ArrayList<EventObject> eventObjectList = getGuideEventData(con ,game_id);
                    if (eventObjectList != null)
                        StaticVarRestore.gamePlayO.setEventList(eventObjectList);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No event list");
                }

//            getMultipleRoute
                try {
                    // Only the first route row of the guide is used by getGuideMultipleRouteData.
                    MultipleRouteObject multipleRouteObject = getGuideMultipleRouteData(con, game_id);
                    if(multipleRouteObject != null)
                        StaticVarRestore.gamePlayO.setMultipleRoute(multipleRouteObject);
                }catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No multiple route");
                }
            }

//            get default map data
            if(StaticVarRestore.gamePlayO.getIndoor() > 0){
                // Maps load only for indoor guides (indoor flag above 0), whose ids getGameData
                // parsed from game_data.map_id; outdoor guides get a null id array there, which is
                // why the indoor test comes first.
                if(StaticVarRestore.gamePlayO.getGameMapId().length > 0 ){
                    for(int i = 0 ; i < StaticVarRestore.gamePlayO.getGameMapId().length ; i++ ){
                        getMapData(con, StaticVarRestore.gamePlayO.getGameMapId()[i]);
                    }
                }
            }

            // result stays false when the game or stage rows were missing, even though the map
            // loop above has run.
            result = loaded;
        } catch (Exception err) {
            // Anything not caught by an inner block, including throws from getGameData,
            // getStageData, the conversation, instruction, record and ad loaders or the map loop,
            // lands here with result still false.
            if(Constant.sqliteLogDebug)
                Log.e(TAG, err.toString());
        }

        if (result)
            return "success";
        else
            return "fail";
    }

    /**
     * Builds marker objects for one map from map_marker. Returns null for no rows, for a read
     * error and for an empty result, never an empty list.
     */
    public static ArrayList<MapMarkerObject> getMarkerData(Context con, int map_id) {
        // Queries db as left open by the caller; group by marker_id keeps one row per marker.
        Cursor cur = db.rawQuery("select * from map_marker where map_id = " + map_id + " group by marker_id", null);
        ArrayList<MapMarkerObject> mapMarkerOs = new ArrayList<>();
        try {
            if (cur.getCount() == 0) {
                cur.close();
                return null;
            }
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                int marker_id = cur.getInt(cur.getColumnIndex("marker_id"));
                int marker_type = cur.getInt(cur.getColumnIndex("marker_type"));
                // ibea_id names the beacon row for beacon-detected markers; 0 or below means none.
                int ibea_id = cur.getInt(cur.getColumnIndex("ibea_id"));

                double left = cur.getDouble(cur.getColumnIndex("marker_left"));
                double top = cur.getDouble(cur.getColumnIndex("marker_top"));

                // detect_type 0 is the beacon case used below; other values keep only the GPS
                // position and range.
                int detect_type = cur.getInt(cur.getColumnIndex("marker_detect_type"));
                double gps_long = cur.getDouble(cur.getColumnIndex("marker_gps_long"));
                double gps_lat = cur.getDouble(cur.getColumnIndex("marker_gps_lat"));
                double detect_range = cur.getDouble(cur.getColumnIndex("marker_gps_detect_range"));

                // Beacon data is fetched only for detect_type 0 with a positive ibea_id;
                // getDBIbeaconData reads the same shared db.
                BeaconObject beaconObject = (ibea_id > 0 && detect_type == 0) ? getDBIbeaconData(con, ibea_id) : null;
                // left and top are the marker's position on the map image, read as doubles.
                MapMarkerObject mapMarkerO = new MapMarkerObject(marker_id, detect_type, left, top, marker_type, beaconObject, gps_long, gps_lat, detect_range);

                mapMarkerOs.add(mapMarkerO);

                cur.moveToNext();
            }
        } catch (Exception e) {
            cur.close();
            return null;
        }
        cur.close();

        // An empty list cannot occur here with rows present, but the check keeps the
        // null-for-nothing contract.
        if (mapMarkerOs.size() > 0)
            return mapMarkerOs;
        else
            return null;
    }

    /*
     * Static helpers that read map, user, game, guide, spot and advertisement rows from the local
     * SQLite database and fill in the in-memory objects.
     *
     * Every method here shares db. Only getUserTokenData, getUserData, getUserAccountData
     * and the cover and preview ad loaders assign db. Every other method needs one of those to
     * have run first. If db is still null, its first rawQuery throws NullPointerException.
     */

    public static String getMapData(Context con, int map_id){
        /******************************取得 map data******************************/
        Cursor cursor_map = db.rawQuery("select * from map where map_id = " + map_id + " group by map_id", null);

        // Returns null on success and "fail" when the map row is missing or anything throws, so
        // callers must treat null as success; the loaded map is added to gamePlayO rather than
        // returned.
        String map_name, map_place, map_url, map_uri, map_route;
        double map_height, map_width, map_scale, map_correction_angle;
        int map_type;
        ArrayList<MapMarkerObject> mMarkers = null;
        ArrayList<MapMarkerObject> mRoute = null;

        try {
            // A missing map row returns "fail" before any marker work.
            if (cursor_map.getCount() == 0) {
                cursor_map.close();
                return "fail";
            }
            cursor_map.moveToFirst();
            map_name = cursor_map.getString(cursor_map.getColumnIndex("map_name"));
            map_height = cursor_map.getDouble(cursor_map.getColumnIndex("map_height"));
            map_width = cursor_map.getDouble(cursor_map.getColumnIndex("map_width"));
            map_scale = cursor_map.getDouble(cursor_map.getColumnIndex("map_scale"));
            map_place = cursor_map.getString(cursor_map.getColumnIndex("map_place"));
            map_url = cursor_map.getString(cursor_map.getColumnIndex("map_url"));
            map_uri = cursor_map.getString(cursor_map.getColumnIndex("map_uri"));
            map_route = cursor_map.getString(cursor_map.getColumnIndex("map_route"));
            map_correction_angle = cursor_map.getDouble(cursor_map.getColumnIndex("map_correction_angle"));
            // map_type decides below whether corner coordinates are loaded.
            map_type = cursor_map.getInt(cursor_map.getColumnIndex("map_type"));
            //取得 marker data
            mMarkers = getMarkerData(con, map_id);
            //set link: parse each marker's neighbors into route objects
            mRoute = new ArrayList<MapMarkerObject>(mMarkers);
            // Second pass: each marker's marker_neighbor JSON, an array of {marker_id, distance},
            // becomes MapRouteObject links to markers of this map. Example:
            // [{"marker_id":5,"distance":12}] on marker 3 gives it one link to marker 5 at
            // distance 12. mRoute copies the list so indexes match mMarkers; a map with no markers
            // makes getMarkerData return null, the copy throws, and the map is reported as "fail".
            for(int m = 0; m < mRoute.size(); m++) {
                // marker_neighbor is read again from map_marker because getMarkerData does not
                // pass it into the marker objects.
                Cursor cursor_marker = db.rawQuery("select * from map_marker where marker_id = " + mRoute.get(m).getMarkerId(), null);
                if(cursor_marker.getCount() == 0) {cursor_marker.close(); continue;}
                cursor_marker.moveToFirst();
                // A null or empty neighbour value means the marker has no links, and the marker is
                // skipped.
                String marker_neighbor = cursor_marker.getString(cursor_marker.getColumnIndex("marker_neighbor"));
                if(marker_neighbor == null) {cursor_marker.close(); continue;}
                if(marker_neighbor.equals("")) {cursor_marker.close(); continue;}
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray (marker_neighbor);
                    // One slot per JSON element, in the same order as the array.
                    MapRouteObject[] mMap_route = new MapRouteObject[(jsonArray.length() >= 0) ? jsonArray.length() : 0];
                    for(int j = 0; j < jsonArray.length(); j++) {
                        // falls back to the first marker when no id matches
                        int index_marker = 0;
                        for(int k = 0; k < mRoute.size(); k++) {
                            if(jsonArray.getJSONObject(j).getInt("marker_id") == mRoute.get(k).getMarkerId()) {
                                index_marker = k;
                                break;
                            }
                        }
                        // distance comes from the same JSON element; a missing key throws
                        // JSONException and drops every link of this marker.
                        MapRouteObject TmapRouteO = new MapRouteObject(mRoute.get(index_marker), jsonArray.getJSONObject(j).getInt("distance"));
                        mMap_route[j] = TmapRouteO;
                    }
                    // The links go on the element of mMarkers; mRoute holds the same objects, so
                    // links can point at markers whose own links are filled in later.
                    mMarkers.get(m).mRoute = mMap_route;
                } catch (JSONException e) {
                    if(Constant.sqliteLogDebug) {
                        Log.e("CallDBSQLMethod", e.toString());
                    }
                }
                cursor_marker.close();
            }

            CornerMapObject cornerMapO = null;
            // Type 2 maps also carry GPS corner points from corner_map_data; other types pass
            // null. getCornerMapData reopens db through the helper.
            if(map_type == 2){
                cornerMapO = getCornerMapData(con, map_id);
            }

            // The map is appended to gamePlayO, which must already exist, so this runs after
            // getGameData.
            StaticVarRestore.gamePlayO.addMap(new MapObject(map_id, map_name, map_place, map_height, map_width, map_scale,
                    mMarkers, map_url, map_uri, map_route, map_correction_angle, map_type, cornerMapO));
            // group by map_id gives at most one row, so the cursor is closed right after reading
            // it.
            cursor_map.moveToNext();
            cursor_map.close();
            return null;
        }
        catch (Exception e){
            // Any throw, including from the marker and corner loaders, reports "fail" and adds no
            // map.
            cursor_map.close();
            return "fail";
        }
    }

    /**
     * Reads the first user_data row, stores a UserObject built from it in StaticVarRestore.userO
     * as a side effect, and returns its user_token, which may be null. Returns "fail" when the
     * table is empty or a read throws.
     */
    public static String getUserTokenData(Context con) {
        /******************************取得 user token data******************************/
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        // user_data is read without a filter; only the first row is used.
        Cursor cursor_userData = db.rawQuery("select * from user_data", null);
        String mUserToken = null;
        String muser_nickname = null,  muser_intro = null, muser_image_uri = null;
        String muser_image = null;
        int misvalid = 0, muser_auth = 0;
        String muser_account = null, mpixnet_id = null, mfb_id = null, mgoogle_id = null;
        try {
            // An empty table leaves StaticVarRestore.userO as it was.
            if (cursor_userData.getCount() == 0) {
                cursor_userData.close();
                return "fail";
            }
            cursor_userData.moveToFirst();
            mUserToken = cursor_userData.getString(cursor_userData.getColumnIndex("user_token"));
            muser_nickname = cursor_userData.getString(cursor_userData.getColumnIndex("user_nickname"));
            muser_intro = cursor_userData.getString(cursor_userData.getColumnIndex("user_intro"));
            muser_image_uri = cursor_userData.getString(cursor_userData.getColumnIndex("user_image_uri"));
            muser_image = cursor_userData.getString(cursor_userData.getColumnIndex("user_image"));
            misvalid = cursor_userData.getInt(cursor_userData.getColumnIndex("is_valid"));
            muser_account = cursor_userData.getString(cursor_userData.getColumnIndex("account"));
            muser_auth = cursor_userData.getInt(cursor_userData.getColumnIndex("user_auth"));

            // The three optional id columns are read in their own try blocks, so a schema missing
            // one leaves that id null instead of failing the whole read.
            try { mfb_id = cursor_userData.getString(cursor_userData.getColumnIndex("fb_id")); } catch (Exception e) {}
            try { mgoogle_id = cursor_userData.getString(cursor_userData.getColumnIndex("google_id")); } catch (Exception e) {}
            try { mpixnet_id = cursor_userData.getString(cursor_userData.getColumnIndex("pixnet_id")); } catch (Exception e) {}

            UserObject usero = new UserObject((muser_account), mUserToken, muser_nickname,
                    0, mfb_id, mgoogle_id, mpixnet_id, 0, muser_image_uri, muser_image, muser_auth, 0, 0,
                    muser_intro, misvalid, con);
            // userO is replaced only after every required column was read.
            StaticVarRestore.userO = usero;
            cursor_userData.moveToNext();
        }catch (Exception e) {
            // A failed read leaves userO untouched and reports "fail".
            cursor_userData.close();
            return "fail";
        }
        /******************************取得 user token data******************************/
        cursor_userData.close();
        // Success returns the token itself, so a caller must compare with "fail" before using it.
        return mUserToken;
    }

    /**
     * Same read as getUserTokenData, but the UserObject is returned instead of stored; null when
     * user_data is empty or a read throws before construction.
     */
    public static UserObject getUserData(Context con) {
        /******************************取得 user data******************************/
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        // Opens its own readable handle, so it can run without setup.
        Cursor cursor_userData = db.rawQuery("select * from user_data", null);
        UserObject usero = null;
        String mUserToken = null;
        String muser_nickname = null,  muser_intro = null, muser_image_uri = null;
        String muser_image = null;
        int misvalid = 0, muser_auth = 0;
        String muser_account = null, mpixnet_id = null, mfb_id = null, mgoogle_id = null;
        try {
            if (cursor_userData.getCount() == 0) {
                cursor_userData.close();
                return null;
            }
            cursor_userData.moveToFirst();
            mUserToken = cursor_userData.getString(cursor_userData.getColumnIndex("user_token"));
            muser_nickname = cursor_userData.getString(cursor_userData.getColumnIndex("user_nickname"));
            muser_intro = cursor_userData.getString(cursor_userData.getColumnIndex("user_intro"));
            muser_image_uri = cursor_userData.getString(cursor_userData.getColumnIndex("user_image_uri"));
            muser_image = cursor_userData.getString(cursor_userData.getColumnIndex("user_image"));
            misvalid = cursor_userData.getInt(cursor_userData.getColumnIndex("is_valid"));
            muser_account = cursor_userData.getString(cursor_userData.getColumnIndex("account"));
            muser_auth = cursor_userData.getInt(cursor_userData.getColumnIndex("user_auth"));
            // Optional id columns are read in their own try blocks here too.
            try { mfb_id = cursor_userData.getString(cursor_userData.getColumnIndex("fb_id")); } catch (Exception e) {}
            try { mgoogle_id = cursor_userData.getString(cursor_userData.getColumnIndex("google_id")); } catch (Exception e) {}

            try { mpixnet_id = cursor_userData.getString(cursor_userData.getColumnIndex("pixnet_id")); } catch (Exception e) {}
            usero = new UserObject((muser_account), mUserToken, muser_nickname, 0, mfb_id, mgoogle_id, mpixnet_id, 0, muser_image_uri, muser_image, muser_auth, 0, 0,
                    muser_intro, misvalid, con);
            cursor_userData.moveToNext();
        }catch (Exception e) {
            // usero is still null here whenever a column read threw, since it is built last.
            cursor_userData.close();
            return usero;
        }
        /******************************取得 user data******************************/
        cursor_userData.close();
        // The object holds the first row's values.
        return usero;
    }

    /**
     * Reads the profile columns of the first user_data row into an AccountUserObject. Unlike the
     * two methods above, a missing id column here throws and the whole read returns null.
     */
    public static AccountUserObject getUserAccountData(Context con) {
        /******************************取得 user data******************************/
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        Cursor cursor_userData = db.rawQuery("select * from user_data", null);
        AccountUserObject aUO = null;
        try {
            if (cursor_userData.getCount() == 0) {
                cursor_userData.close();
                return null;
            }
            cursor_userData.moveToFirst();
            String user_nickname = cursor_userData.getString(cursor_userData.getColumnIndex("user_nickname"));
            String user_name = cursor_userData.getString(cursor_userData.getColumnIndex("user_name"));
            String user_intro = cursor_userData.getString(cursor_userData.getColumnIndex("user_intro"));
            String user_birth = cursor_userData.getString(cursor_userData.getColumnIndex("user_birth"));
            String user_email = cursor_userData.getString(cursor_userData.getColumnIndex("email"));
            int user_gender = cursor_userData.getInt(cursor_userData.getColumnIndex("user_gender"));
            int user_auth = cursor_userData.getInt(cursor_userData.getColumnIndex("user_auth"));
            // These id columns are read without their own try, so a schema lacking them fails the
            // read.
            String fb_user_id = cursor_userData.getString(cursor_userData.getColumnIndex("fb_id"));
            String google_user_id = cursor_userData.getString(cursor_userData.getColumnIndex("google_id"));
            String pixnet_user_id = cursor_userData.getString(cursor_userData.getColumnIndex("pixnet_id"));
            // Only a stored 1 counts as opting in; 0, other values and null give false.
            boolean user_EmailReceive = cursor_userData.getInt(cursor_userData.getColumnIndex("user_information_email_receive")) == 1;
            String user_account = cursor_userData.getString(cursor_userData.getColumnIndex("account"));
            String user_image = cursor_userData.getString(cursor_userData.getColumnIndex("user_image"));

            aUO = new AccountUserObject((user_account), user_name, user_nickname, user_intro, user_birth, user_email, user_gender, user_auth, fb_user_id, google_user_id, pixnet_user_id, user_EmailReceive, user_image);
        } catch (Exception e) {
            // Any read error returns null rather than a partly filled object.
            cursor_userData.close();
            return null;
        }
        /******************************取得 user data******************************/
        cursor_userData.close();
        return aUO;
    }

    /*******************************************************取得DB裡的GameData*****************************************************/
    public static String getGameData(int game_id, Context con) {
        /******************************取得game資料******************************/
        Cursor cursor_game = db.rawQuery("select * from game_data where game_id = " + game_id + " group by game_id", null);

        // Needs db already open. Replaces StaticVarRestore.gamePlayO with a new object for this
        // guide, so it must run before the loaders that add to it. Returns "fail" only when no
        // game_data row matches.
        if(cursor_game.getCount() == 0) {cursor_game.close(); return "fail";}
        cursor_game.moveToFirst();
        // group by game_id with a single game_id in the filter yields at most one row, so the body
        // runs once.
        for (int i = 0; i<cursor_game.getCount(); i++) {
            int gameId = cursor_game.getInt(cursor_game.getColumnIndex("game_id"));
            int user_id = cursor_game.getInt(cursor_game.getColumnIndex("user_id"));
            String user_name = cursor_game.getString(cursor_game.getColumnIndex("user_name"));
            String user_image_uri = cursor_game.getString(cursor_game.getColumnIndex("user_image_uri"));
            String game_name = cursor_game.getString(cursor_game.getColumnIndex("game_name"));
            String game_img_uri = cursor_game.getString(cursor_game.getColumnIndex("game_img_uri"));
            String game_intro = cursor_game.getString(cursor_game.getColumnIndex("game_intro"));
            int int_game_stage_squence = cursor_game.getInt(cursor_game.getColumnIndex("stage_squence"));
            int game_sponsor = cursor_game.getInt(cursor_game.getColumnIndex("game_sponsor"));
            int game_indoor_or_outdoor = cursor_game.getInt(cursor_game.getColumnIndex("game_indoor_or_outdoor"));
            int language_id = cursor_game.getInt(cursor_game.getColumnIndex("language_id"));
            String guide_mode = cursor_game.getString(cursor_game.getColumnIndex("guide_mode"));
            String location_exit_guidance = cursor_game.getString(cursor_game.getColumnIndex("guide_location_exit_guidance"));
            int no_ad = cursor_game.getInt(cursor_game.getColumnIndex("guide_no_ad"));
            int has_guide_coupon = cursor_game.getInt(cursor_game.getColumnIndex("has_guide_coupon"));

            int game_new = cursor_game.getInt(cursor_game.getColumnIndex("guide_new"));

            boolean game_stage_squence = true;
            // Any stored value other than 0 counts as sequential play.
            if (int_game_stage_squence == 0) game_stage_squence = false;

            // For an indoor guide "4,9" becomes {4, 9}. An outdoor guide (flag 0 or below) gets
            // null, as does any list with a piece that does not parse; an empty string splits into
            // one empty piece, which fails and also gives null.
            String[] map_ids = cursor_game.getString(cursor_game.getColumnIndex("map_id")).split(",");
            int[] int_map_ids = new int[map_ids.length];
            try {
                if (game_indoor_or_outdoor > 0) {
                    int index = 0;
                    for (String map_id : map_ids) {
                        int_map_ids[index] = Integer.valueOf(map_ids[index]);
                        index++;
                    }
                } else {
                    int_map_ids = null;
                }

            } catch (Exception e) {
                int_map_ids = null;
            }

            // Mode 0 is MODE_PRIVATE. The "language" key starts unset as -1; the first reader
            // fills it from LocationUtils.getLocaleSetting, whose text must parse as an integer,
            // and later reads reuse it.
            SharedPreferences pref = con.getSharedPreferences("setting", 0);
            int language = pref.getInt("language", -1);
            if (language == -1) {
                language = Integer.valueOf(LocationUtils.getLocaleSetting());
                pref = con.getSharedPreferences("setting", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("language", language);
                // apply writes the preference in the background, so the value is already in memory
                // for the next read.
                editor.apply();
            }
            // When the user's language differs from the guide's own language_id, name and intro
            // are replaced by the guide_language_data translation if one exists.
            if (language != language_id) {
                try {
                    // A missing translation returns null and keeps the stored text; a read error
                    // is logged and keeps it too.
                    HashMap<String, String> languageHashMap = getGuideLanguageData(game_id, language, con);
                    if (languageHashMap != null) {
                        game_name = languageHashMap.get("guide_name");
                        game_intro = languageHashMap.get("guide_intro");
                    }
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug) {
                        Log.e("Language Data Error: ", "GUIDE");
                    }
                }
            }
            // gamePlayO is replaced by a new object, so whatever the previous one held is no
            // longer reachable through StaticVarRestore.
            StaticVarRestore.gamePlayO = new GamePlayObject(gameId, game_name, game_intro, game_img_uri, game_stage_squence, 0, game_sponsor, user_id, user_name, user_image_uri, game_indoor_or_outdoor, int_map_ids, location_exit_guidance, no_ad, has_guide_coupon, game_new);

            // guide_mode is applied through a setter after construction.
            StaticVarRestore.gamePlayO.setMode(guide_mode);
            cursor_game.moveToNext();
        }
        /*****************************取得game資料******************************/
        cursor_game.close();
        // "success" means a game row was found and gamePlayO now holds it.
        return "success";
    }

    /***************************************************取得DB裡的Guide_Language_Data*********************************************/
    public static HashMap<String, String> getGuideLanguageData(int guide_id, int language_id, Context con){
        // Returns a map with keys guide_name and guide_intro for one guide and language, or null
        // when no translation row exists. With several matching rows the last one wins, since each
        // overwrites the same keys. Queries db as currently open.
        HashMap<String, String> hash = null;
        Cursor cursor = db.rawQuery("select * from guide_language_data where guide_id = " + guide_id + " AND guide_language = " + language_id, null);

        if(cursor.getCount() == 0) {cursor.close(); return null;}
        cursor.moveToFirst();
        hash = new HashMap<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            String guide_name = cursor.getString(cursor.getColumnIndex("guide_name"));
            String guide_intro = cursor.getString(cursor.getColumnIndex("guide_intro"));

            // Keys are fixed strings that getGameData and the download readers look up.
            hash.put("guide_name", guide_name);
            hash.put("guide_intro", guide_intro);
            cursor.moveToNext();
        }

        cursor.close();
        return hash;
    }

    /***************************************************取得DB裡的Spot_Language_Data*********************************************/
    public static HashMap<String, String> getSpotLanguageData(int guide_id, int marker_id, int language_id, Context con){
        // Returns spot_name, spot_intro and spot_recognition_result_text for one spot in one
        // language, or null when there is no translation. The parameter named marker_id is matched
        // against spot_key_id.
        HashMap<String, String> hash = null;
        Cursor cursor = db.rawQuery("select * from spot_language_data where spot_key_id = " + marker_id + " AND spot_language = " + language_id + " AND guide_id = " + guide_id, null);

        if(cursor.getCount() == 0) {cursor.close(); return null;}
        cursor.moveToFirst();
        hash = new HashMap<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            String spot_name = cursor.getString(cursor.getColumnIndex("spot_name"));
            String spot_intro = cursor.getString(cursor.getColumnIndex("spot_intro"));
            String spot_recognition_result_text = cursor.getString(cursor.getColumnIndex("spot_recognition_result_text"));

            // With several matching rows the last one read wins.
            hash.put("spot_name", spot_name);
            hash.put("spot_intro", spot_intro);
            hash.put("spot_recognition_result_text", spot_recognition_result_text);
            cursor.moveToNext();
        }

        cursor.close();
        return hash;
    }

    /***************************************************取得DB裡的advertisement(cover)*********************************************/
    public static ArrayList<AdObject> getCoverAdvertisementData(int game_id, Context con){

        // Cover ads are advertisement rows with ad_location 1. Opens db itself, returns null
        // rather than an empty list when the guide has none, and does not sort by priority.
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        // group by ad_id keeps one row per ad.
        Cursor cursor = db.rawQuery("select * from advertisement where guide_id = " + game_id + " AND ad_location = 1 group by ad_id", null);

        if(cursor.getCount() == 0) {cursor.close(); return null;}
        cursor.moveToFirst();
        ArrayList<AdObject> em = new ArrayList<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            int ad_id = cursor.getInt(cursor.getColumnIndex("ad_id"));
            int guide_id = cursor.getInt(cursor.getColumnIndex("guide_id"));
            String ad_name = cursor.getString(cursor.getColumnIndex("ad_name"));
            String ad_description = cursor.getString(cursor.getColumnIndex("ad_description"));
            String ad_image = cursor.getString(cursor.getColumnIndex("ad_image"));
            String ad_url = cursor.getString(cursor.getColumnIndex("ad_url"));
            int ad_location = cursor.getInt(cursor.getColumnIndex("ad_location"));
            int ad_location_priority = cursor.getInt(cursor.getColumnIndex("ad_location_priority"));
            em.add(new AdObject(ad_id, ad_name, ad_description, ad_image, ad_url, ad_location, ad_location_priority, guide_id));
            cursor.moveToNext();
        }
        cursor.close();

        // The list is returned, not stored on gamePlayO; the download readers attach it to their
        // ArGame.
        return em;
    }
    /***************************************************取得DB裡的advertisement(preview)*********************************************/
    public static ArrayList<AdObject> getPreviewAdvertisementData(int game_id, Context con){

        // Preview ads are the rows with ad_location 0; otherwise the same as the cover reader.
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        // group by ad_id keeps one row per ad, with no priority order.
        Cursor cursor = db.rawQuery("select * from advertisement where guide_id = " + game_id + " AND ad_location = 0 group by ad_id", null);

        if(cursor.getCount() == 0) {cursor.close(); return null;}
        cursor.moveToFirst();
        ArrayList<AdObject> em = new ArrayList<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            int ad_id = cursor.getInt(cursor.getColumnIndex("ad_id"));
            int guide_id = cursor.getInt(cursor.getColumnIndex("guide_id"));
            String ad_name = cursor.getString(cursor.getColumnIndex("ad_name"));
            String ad_description = cursor.getString(cursor.getColumnIndex("ad_description"));
            String ad_image = cursor.getString(cursor.getColumnIndex("ad_image"));
            String ad_url = cursor.getString(cursor.getColumnIndex("ad_url"));
            int ad_location = cursor.getInt(cursor.getColumnIndex("ad_location"));
            int ad_location_priority = cursor.getInt(cursor.getColumnIndex("ad_location_priority"));
            em.add(new AdObject(ad_id, ad_name, ad_description, ad_image, ad_url, ad_location, ad_location_priority, guide_id));
            cursor.moveToNext();
        }
        cursor.close();

        return em;
    }
    /***************************************************取得DB裡的advertisement(map)*********************************************/
    public static String getMapAdvertisementData(int game_id, Context con){
        // Map ads (ad_location 2) sorted by ad_location_priority, highest first, and stored on
        // gamePlayO, replacing its ad list. db and gamePlayO must both be set.
        Cursor cursor = db.rawQuery("select * from advertisement where guide_id = " + game_id + " AND ad_location = 2 group by ad_id ORDER BY ad_location_priority DESC", null);

        // With no rows gamePlayO's earlier ad list is left as it was.
        if(cursor.getCount() == 0) {cursor.close(); return "fail";}
        cursor.moveToFirst();
        ArrayList<AdObject> em = new ArrayList<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            int ad_id = cursor.getInt(cursor.getColumnIndex("ad_id"));
            int guide_id = cursor.getInt(cursor.getColumnIndex("guide_id"));
            String ad_name = cursor.getString(cursor.getColumnIndex("ad_name"));
            String ad_description = cursor.getString(cursor.getColumnIndex("ad_description"));
            String ad_image = cursor.getString(cursor.getColumnIndex("ad_image"));
            String ad_url = cursor.getString(cursor.getColumnIndex("ad_url"));
            int ad_location = cursor.getInt(cursor.getColumnIndex("ad_location"));
            int ad_location_priority = cursor.getInt(cursor.getColumnIndex("ad_location_priority"));
            em.add(new AdObject(ad_id, ad_name, ad_description, ad_image, ad_url, ad_location, ad_location_priority, guide_id));
            cursor.moveToNext();
        }
        // The sorted list replaces gamePlayO's ad list as a whole.
        StaticVarRestore.gamePlayO.setAdList(em);
        cursor.close();
        return "success";
    }
    /***************************************************取得DB裡的advertisement(timer)*********************************************/
    public static String getTimerAdvertisementData(int game_id, Context con){
        // Timer ads (ad_location 3), highest priority first; each also carries its start_time.
        Cursor cursor = db.rawQuery("select * from advertisement where guide_id = " + game_id + " AND ad_location = 3 group by ad_id ORDER BY ad_location_priority DESC", null);

        if(cursor.getCount() == 0) {cursor.close(); return "fail";}
        cursor.moveToFirst();
        ArrayList<AdObject> em = new ArrayList<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            int ad_id = cursor.getInt(cursor.getColumnIndex("ad_id"));
            int guide_id = cursor.getInt(cursor.getColumnIndex("guide_id"));
            String ad_name = cursor.getString(cursor.getColumnIndex("ad_name"));
            String ad_description = cursor.getString(cursor.getColumnIndex("ad_description"));
            String ad_image = cursor.getString(cursor.getColumnIndex("ad_image"));
            String ad_url = cursor.getString(cursor.getColumnIndex("ad_url"));
            int ad_location = cursor.getInt(cursor.getColumnIndex("ad_location"));
            int ad_location_priority = cursor.getInt(cursor.getColumnIndex("ad_location_priority"));
            // start_time is passed to the longer AdObject constructor only in this reader.
            String ad_start_time = cursor.getString(cursor.getColumnIndex("start_time"));
            em.add(new AdObject(ad_id, ad_name, ad_description, ad_image, ad_url, ad_location, ad_location_priority, guide_id, ad_start_time));
            cursor.moveToNext();
        }
        // Stored separately from the map ad list.
        StaticVarRestore.gamePlayO.setAdTimerList(em);
        cursor.close();
        return "success";
    }

	/*
	 * db is shared by every method here. Methods called with the open flag false reuse whatever
	 * database an earlier call opened.
	 */

	public static ArrayList<ActivityObject> getActivityData(int guide_id, Context con, boolean openSqlite, boolean closeSqlite) {

		// openSqlite true opens db from the helper; false depends on an earlier opener.
		// closeSqlite is only forwarded to getStampData.
		if (openSqlite) {
			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getReadableDatabase();
		}

		// group by activity_id keeps one row per activity.
		Cursor cursor = db.rawQuery("select * from activity where guide_id = " + guide_id + " group by activity_id", null);

		if(cursor.getCount()!=0)
		{
			cursor.moveToFirst();
			
			ArrayList<ActivityObject> returnList = new ArrayList<>();
			
			for(int i=0;i<cursor.getCount();i++)
			{
				int activity_id = cursor.getInt(cursor.getColumnIndex("activity_id"));
				String act_name = cursor.getString(cursor.getColumnIndex("activity_name"));
				String act_rule = cursor.getString(cursor.getColumnIndex("activity_description_rule"));
				String act_prize = cursor.getString(cursor.getColumnIndex("activity_description_prize"));
				String act_notice = cursor.getString(cursor.getColumnIndex("activity_description_notice"));
				int prize_check = cursor.getInt(cursor.getColumnIndex("activity_prize"));
				int activity_recognition_count = cursor.getInt(cursor.getColumnIndex("activity_stamp_collect_count"));
				int activity_type = cursor.getInt(cursor.getColumnIndex("activity_type"));
				
				String offline_prize_title = cursor.getString(cursor.getColumnIndex("activity_offline_prize_title"));
				String offline_prize_description = cursor.getString(cursor.getColumnIndex("activity_offline_prize_description"));
				// activity_show_stamp is passed through as an integer.
				int showStamp = cursor.getInt(cursor.getColumnIndex("activity_show_stamp"));
				
				// Stamps are read per activity; getStampData reassigns db from the helper each
				// time.
				ArrayList<StampObject> stampListData = getStampData(activity_id,guide_id,con,closeSqlite);
				// An activity with no stamps is dropped, so it never reaches the returned list.
				if(stampListData != null)
				{
					ActivityObject aoTemp = new ActivityObject(activity_id,act_name,act_rule,act_prize,act_notice,guide_id, activity_recognition_count,stampListData, activity_type, offline_prize_title, offline_prize_description,showStamp);
					// activity_prize 1 means the prize has already been exchanged.
					if(prize_check==1)
					{
						aoTemp.setPrizeExchanged(true);
					}
					else
					{
						aoTemp.setPrizeExchanged(false);
					}
					
					returnList.add(aoTemp);
				}
				cursor.moveToNext();
			}
			cursor.close();
			// If every activity was dropped for lacking stamps, null is returned instead of an
			// empty list.
			return returnList.size()==0?null:returnList;
		}
		else
		{
			cursor.close();
			return null;
		}
	}

	/**
	 * Returns a flat list in which each region header (name and colour) is followed by that
	 * region's exhibitors, regions in order of first appearance. Example: A in North, B in South,
	 * C in North give North header, A, C, South header, B. Null when the guide has no exhibitors.
	 */
	public static ArrayList<ExhibitorObject> getExhibitorData(int guide_id, Context con, boolean openSqLite, boolean closeSqLite) {

		if (openSqLite) {
			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getReadableDatabase();
		}

		// group by exhibitor_id keeps one row per exhibitor.
		Cursor cursor = db.rawQuery("select * from exhibitors_data where guide_id = " + guide_id + " group by exhibitor_id",null);

		if(cursor.getCount()!=0)
		{
			cursor.moveToFirst();

			ArrayList<ExhibitorObject> exhibitorDataList = new ArrayList<>();
			// Region name and colour pairs in first-seen order; these drive the grouping below.
			ArrayList<String[]> exhibitorRegionNameColorList = new ArrayList<>();
			// The result list of headers and exhibitors.
			ArrayList<ExhibitorObject> exhibitorDataListWithRegion = new ArrayList<>();


			for(int i=0;i<cursor.getCount();i++)
			{
				int exhibitor_id = cursor.getInt(cursor.getColumnIndex("exhibitor_id"));
				int spot_key_id = cursor.getInt(cursor.getColumnIndex("spot_key_id"));
				String exhibitor_name = cursor.getString(cursor.getColumnIndex("exhibitor_name"));
				int exhibitor_type = cursor.getInt(cursor.getColumnIndex("exhibitor_type"));
				String exhibitor_region = cursor.getString(cursor.getColumnIndex("exhibitor_region"));
				String exhibitor_region_color = cursor.getString(cursor.getColumnIndex("exhibitor_region_color"));
				// A region's colour comes from the first row seen with that name; later rows with
				// another colour for the same region do not change it.
				String[] data = {exhibitor_region,exhibitor_region_color};
				boolean regionDataExist=false;

				// Linear search by region name, so region count drives the cost.
				for (String[] regionData : exhibitorRegionNameColorList) {
					if(data[0].equals(regionData[0]))
					{
						regionDataExist=true;
						break;
					}
				}

				if(!regionDataExist){
					exhibitorRegionNameColorList.add(data);
				}

				// Map position columns are read as integers.
				int exhibitor_map_id = cursor.getInt(cursor.getColumnIndex("map_id"));
				int exhibitor_map_x_pos = cursor.getInt(cursor.getColumnIndex("map_x"));
				int exhibitor_map_y_pos = cursor.getInt(cursor.getColumnIndex("map_y"));
				ExhibitorObject exhibitorObject = new ExhibitorObject(exhibitor_id,guide_id,spot_key_id,exhibitor_name,exhibitor_type,exhibitor_region,exhibitor_map_id,exhibitor_map_x_pos,exhibitor_map_y_pos);
				exhibitorDataList.add(exhibitorObject);
				cursor.moveToNext();
			}

			//split exhibitor data in to each region and nest the list

			for (String[] regionNameColor : exhibitorRegionNameColorList) {
				// The header object carries only the region name and colour.
				exhibitorDataListWithRegion.add(new ExhibitorObject(regionNameColor[0], regionNameColor[1]));
				// Every exhibitor is scanned for each region, so the work grows with regions times
				// exhibitors.
				for (ExhibitorObject eo : exhibitorDataList) {
					if (eo.getRegion().equals(regionNameColor[0]) && !exhibitorDataListWithRegion.contains(eo)) {
						exhibitorDataListWithRegion.add(eo);
					}
				}

			}

			cursor.close();
			// With rows present at least one header is always included.
			return exhibitorDataListWithRegion;
		}
		else
		{
			cursor.close();
			return null;
		}

	}
	
	//get all stamp data of the corresponding activity
	public static ArrayList<StampObject> getStampData(int activity_id, int guide_id, Context con, boolean closeSqlite)
	{

		// Reassigns db from the helper on every call, so it can run without setup.
		mDbHelper = getDBHelperInstance(con);

		db = mDbHelper.getReadableDatabase();

		// group by stamp_id drops duplicate stamp rows; ORDER BY spot_id lists them in spot order.
		Cursor cursor = db.rawQuery("select * from stamp where activity_id = "+activity_id + " AND guide_id = " + guide_id + " group by stamp_id ORDER BY spot_id",null);
		
		if(cursor.getCount()!=0)
		{
			cursor.moveToFirst();
			
			ArrayList<StampObject> soTemp = new ArrayList<>();
			
			for(int i=0;i<cursor.getCount();i++)
			{
				int stamp_id = cursor.getInt(cursor.getColumnIndex("stamp_id"));
				String stamp_image = cursor.getString(cursor.getColumnIndex("stamp_image"));
				int spot_key_id = cursor.getInt(cursor.getColumnIndex("spot_key_id"));
				int spot_id = cursor.getInt(cursor.getColumnIndex("spot_id"));

				// Each stamp records the activity and guide it was queried for.
				StampObject sobj = new StampObject(stamp_id, stamp_image, activity_id,guide_id,spot_key_id,spot_id);
				soTemp.add(sobj);
				
				cursor.moveToNext();
			}
			cursor.close();
			return soTemp;
		}
		else
		{
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Returns one ScheduleObject per schedule_id with its events attached, or null for none or for
	 * any exception.
	 */
	public static ArrayList<ScheduleObject> getScheduleData(int guide_id, Context con, boolean openSqLite, boolean closeSqLite) {

		try {

			if (openSqLite) {

				mDbHelper = getDBHelperInstance(con);

				db = mDbHelper.getReadableDatabase();
			}

			// The schedule table keys the guide as game_id.
			Cursor cursor = db.rawQuery("select * from schedule_data where game_id = " + guide_id + " group by schedule_id", null);

			if (cursor.getCount() != 0) {

				cursor.moveToFirst();

				ArrayList<ScheduleObject> returnList = new ArrayList<>();

				for (int i = 0; i < cursor.getCount(); i++) {

					int schedule_id = cursor.getInt(cursor.getColumnIndex("schedule_id"));
					String schedule_name = cursor.getString(cursor.getColumnIndex("schedule_name"));
					String schedule_description = cursor.getString(cursor.getColumnIndex("schedule_description"));
					String schedule_start_date = cursor.getString(cursor.getColumnIndex("schedule_image"));

					// getScheduleEventData returns null for a schedule without events, and that
					// null is handed to ScheduleObject unchanged.
					ArrayList<ScheduleEventObject> scheduleEventDataList = getScheduleEventData(schedule_id, con, closeSqLite);

					ScheduleObject aoTemp = new ScheduleObject(schedule_id, schedule_name, schedule_description, schedule_start_date, guide_id, scheduleEventDataList);
					returnList.add(aoTemp);
					cursor.moveToNext();

				}

				cursor.close();

				return returnList;

			} else {

				cursor.close();
				return null;
			}
		} catch (Exception e) {

			// Any error, including a db that nothing opened when openSqLite is false, is logged
			// and turned into null.
			if (Constant.sqliteLogDebug) {
				Log.e("CallDBSQLMethod", e.toString());
			}
			return null;
		}
	}

	/**
	 * Reassigns db from the helper first, so it can be called on its own. One event per
	 * schedule_event_id; null when the schedule has none.
	 */
	public static ArrayList<ScheduleEventObject> getScheduleEventData(int schedule_id, Context con, boolean closeSqlite) {

			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getReadableDatabase();

		// group by schedule_event_id keeps one row per event.
		Cursor cursor = db.rawQuery("select * from schedule_event_data where schedule_id = "+ schedule_id + " group by schedule_event_id", null);

		if (cursor.getCount() != 0) {

			cursor.moveToFirst();

			ArrayList<ScheduleEventObject> returnList = new ArrayList<>();

			for (int i = 0; i < cursor.getCount(); i++) {

				int schedule_event_id = cursor.getInt(cursor.getColumnIndex("schedule_event_id"));
				String event_name = cursor.getString(cursor.getColumnIndex("schedule_event_name"));
				String description = cursor.getString(cursor.getColumnIndex("schedule_event_description"));
				String event_image = cursor.getString(cursor.getColumnIndex("schedule_event_image"));
				String event_holder = cursor.getString(cursor.getColumnIndex("schedule_event_holder"));
				String event_place = cursor.getString(cursor.getColumnIndex("schedule_event_place"));
				String event_start_time = cursor.getString(cursor.getColumnIndex("schedule_event_start_time"));
				String event_end_time = cursor.getString(cursor.getColumnIndex("schedule_event_end_time"));

				// The constructor takes schedule_id between description and holder.
				ScheduleEventObject seo = new ScheduleEventObject(schedule_event_id, event_name, description, schedule_id,
						event_holder, event_place, event_image, event_start_time, event_end_time);

				returnList.add(seo);

				cursor.moveToNext();
			}
			cursor.close();
			return returnList;

		} else {

			cursor.close();
			return null;
		}
	}

	/**
	 * Finds the stage whose spot_qrcode_text equals the scanned text. Paths are rewritten, the
	 * user's language applied and merchandise attached as in getStageData, but content rows are
	 * not loaded and gamePlayO is not changed. Returns the last matching row, or null. Needs db
	 * open.
	 */
	public static StagePlayObject getStageDataByQr(Context context, String qrcode_text) {

		// The text is bound as an argument, not joined into the SQL; String.valueOf turns a null
		// argument into the text "null".
		Cursor cursor = db.rawQuery("select * from game_stage_data where spot_qrcode_text = ?", new String[]{String.valueOf(qrcode_text)});

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			StagePlayObject aspoTemp = null;
			StagePlayObject stagePlayObject;

			for (int i = 0; i < cursor.getCount(); i++) {
				// The stage_id column fills the first constructor slot, held here as spot_id.
				int spot_id = cursor.getInt(cursor.getColumnIndex("stage_id"));
				int spot_key_id = cursor.getInt(cursor.getColumnIndex("spot_key_id"));
				String spot_name = cursor.getString(cursor.getColumnIndex("stage_name"));
				String spot_intro = cursor.getString(cursor.getColumnIndex("stage_intro"));
				String spot_image_path = cursor.getString(cursor.getColumnIndex("stage_img_uri"));
				// Only paths under ".Lorrelin/images/" that do not already contain
				// IMAGE_FOLDER_PATH are rewritten, so a path that was already rewritten is left as
				// is.
				if (spot_image_path != null && spot_image_path.contains(".Lorrelin/images/") && !spot_image_path.contains(Constant.IMAGE_FOLDER_PATH)) {
					spot_image_path = replacePrivateSpacePath(spot_image_path);
				}
				double spot_long = cursor.getDouble(cursor.getColumnIndex("stage_long"));
				double spot_lat = cursor.getDouble(cursor.getColumnIndex("stage_lat"));
				double spot_angle_x = cursor.getDouble(cursor.getColumnIndex("stage_angle_x"));
				double spot_angle_y = cursor.getDouble(cursor.getColumnIndex("stage_angle_y"));
				double spot_angle_z = cursor.getDouble(cursor.getColumnIndex("stage_angle_z"));
				String recognition_scene_image_uri = cursor.getString(cursor.getColumnIndex("recognition_scene_img_uri"));
				String recognition_result_image_uri = cursor.getString(cursor.getColumnIndex("recognition_result_img_uri"));
				// Same rewrite rule as the image path above.
				if (recognition_result_image_uri != null && recognition_result_image_uri.contains(".Lorrelin/images/") && !recognition_result_image_uri.contains(Constant.IMAGE_FOLDER_PATH)) {
					recognition_result_image_uri = replacePrivateSpacePath(recognition_result_image_uri);
				}
				String recognition_result_text = cursor.getString(cursor.getColumnIndex("recognition_result_text"));
				int content_check = cursor.getInt(cursor.getColumnIndex("content_check"));
				int recognition_check = cursor.getInt(cursor.getColumnIndex("stage_recognition_check"));
				boolean contentCheck, recognitionCheck, voiceCheck;

				// Flags are stored as integers; only 1 counts as true.
				if (content_check == 1) {
					contentCheck = true;
				} else {
					contentCheck = false;
				}

				if (recognition_check == 1) {
					recognitionCheck = true;
				} else {
					recognitionCheck = false;
				}

				// stage_voice_check 1 means the stage has a voice file.
				int voice_check = cursor.getInt(cursor.getColumnIndex("stage_voice_check"));

				if (voice_check == 1) {
					voiceCheck = true;
				} else {
					voiceCheck = false;
				}

				String voice_url = cursor.getString(cursor.getColumnIndex("stage_voice_uri"));
				// Voice paths share the images folder rule.
				if (voice_url != null && voice_url.contains(".Lorrelin/images/") && !voice_url.contains(Constant.IMAGE_FOLDER_PATH)) {
					voice_url = replacePrivateSpacePath(voice_url);
				}
				int content_type = cursor.getInt(cursor.getColumnIndex("content_type"));
				// read but not used
				cursor.getInt(cursor.getColumnIndex("content_type_id"));
				cursor.getInt(cursor.getColumnIndex("item"));
				int relation_guide_id = cursor.getInt(cursor.getColumnIndex("relation_guide_id"));
				int marker_id = cursor.getInt(cursor.getColumnIndex("marker_id"));
				int merchandise_id = cursor.getInt(cursor.getColumnIndex("mdse_id"));
				// game_id on the row is the guide id used for the translation lookup and stored on
				// the stage.
				int guide_id = cursor.getInt(cursor.getColumnIndex("game_id"));
				// The language the row's own text is written in, compared below with the user's
				// choice.
				int language_id = cursor.getInt(cursor.getColumnIndex("language_id"));
				MerchandiseObject mdseObj = null;

				// set language
				SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
				int newLanguage = preferences.getInt("language", -1);

				// -1 means unset; it is filled from the device locale and written back with apply.
				if (newLanguage == -1) {
					newLanguage = Integer.valueOf(LocationUtils.getLocaleSetting());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("language", newLanguage);
					editor.apply();
				}

				//change language
				if (newLanguage != language_id) {
					try {
						HashMap<String, String> spotLanguageData = getSpotLanguageData(guide_id, spot_key_id, newLanguage, context);
						if (spotLanguageData != null) {
							spot_name = spotLanguageData.get("spot_name");
							spot_intro = spotLanguageData.get("spot_intro");
							recognition_result_text = spotLanguageData.get("spot_recognition_result_text");
						}
					} catch (Exception e) {
						if (Constant.sqliteLogDebug) {
							Log.e("Language Data Error: ", "GUIDE");
						}
					}
				}

				// A positive mdse_id attaches the merchandise; getDBMerchandiseData reassigns db
				// from the helper.
				if (merchandise_id > 0) {
					mdseObj = getDBMerchandiseData(context, merchandise_id);
					// The merchandise image replaces the stage image after the rewrite above, so
					// it is not rewritten.
					spot_image_path = mdseObj.getImage();
				}

				int location_type = cursor.getInt(cursor.getColumnIndex("location_type"));
				int spot_image_count = cursor.getInt(cursor.getColumnIndex("spot_image_count"));
				int recognition_result_image_count = cursor.getInt(cursor.getColumnIndex("spot_recognition_result_image_count"));
				int spot_ar_type = cursor.getInt(cursor.getColumnIndex("spot_ar_type"));
				int spot_ar_move_switch = cursor.getInt(cursor.getColumnIndex("spot_ar_move_switch"));
				String spot_video_id = cursor.getString(cursor.getColumnIndex("spot_video_id"));
				String spot_video_preview_image_path = cursor.getString(cursor.getColumnIndex("spot_video_preview_image_path"));

				// Video preview paths follow the same folder rule.
				if (spot_video_preview_image_path != null && spot_video_preview_image_path.contains(".Lorrelin/images/") && !spot_video_preview_image_path.contains(Constant.IMAGE_FOLDER_PATH)) {
					spot_video_preview_image_path = replacePrivateSpacePath(spot_video_preview_image_path);
				}

				String spot_ar_arientation = cursor.getString(cursor.getColumnIndex("spot_ar_orientation"));

				double gps_detection_area = cursor.getDouble(cursor.getColumnIndex("spot_gps_detect_range"));
				String spotSignLanguageVideo = cursor.getString(cursor.getColumnIndex("spot_sign_language_video"));
				int spotArImageRecognitionCheck = cursor.getInt(cursor.getColumnIndex("spot_ar_image_recognition_check"));
				String spotArImageRecognitionImageUri = cursor.getString(cursor.getColumnIndex("spot_ar_image_recognition_uri"));
				// The AR recognition image path follows the same rule; the hint path read next
				// does not.
				if (spotArImageRecognitionImageUri != null && spotArImageRecognitionImageUri.contains(".Lorrelin/images/") && !spotArImageRecognitionImageUri.contains(Constant.IMAGE_FOLDER_PATH)) {
					spotArImageRecognitionImageUri = replacePrivateSpacePath(spotArImageRecognitionImageUri);
				}
				String spotArImageRecognitionHintImageUri = cursor.getString(cursor.getColumnIndex("spot_ar_image_recognition_hint"));

				String spotLocationGuidance = cursor.getString(cursor.getColumnIndex("spot_location_guidance"));
				int videoMode = cursor.getInt(cursor.getColumnIndex("spot_video_mode"));
				int arAdvancedSwitch = cursor.getInt(cursor.getColumnIndex("spot_ar_advanced_switch"));
				String externalLink = cursor.getString(cursor.getColumnIndex("spot_extra_link"));
				String externalLinkImageUri = cursor.getString(cursor.getColumnIndex("spot_extra_link_image"));

				// Uri.parse is applied to four path columns; the voice, video preview and hint
				// paths stay plain strings.
				stagePlayObject = new StagePlayObject(spot_id, spot_key_id, spot_name, spot_intro, Uri.parse(spot_image_path),
						Uri.parse(recognition_scene_image_uri), Uri.parse(recognition_result_image_uri), recognition_result_text,
						spot_long, spot_lat, spot_angle_x, spot_angle_y, spot_angle_z,
						contentCheck, content_type, recognitionCheck, voiceCheck, marker_id, voice_url, merchandise_id, mdseObj,
						relation_guide_id, location_type, spot_image_count, recognition_result_image_count, spot_ar_type,
						spot_ar_move_switch, spot_video_id, spot_video_preview_image_path, qrcode_text, guide_id,
						spot_ar_arientation, gps_detection_area, spotSignLanguageVideo, spotArImageRecognitionCheck,
						Uri.parse(spotArImageRecognitionImageUri), spotArImageRecognitionHintImageUri, spotLocationGuidance, videoMode, arAdvancedSwitch, externalLink, externalLinkImageUri
				);

				// Each matching row overwrites aspoTemp, so the last row in cursor order wins.
				aspoTemp = stagePlayObject;
				cursor.moveToNext();
			}

			cursor.close();
			return aspoTemp;
		} else {
			cursor.close();
			return null;
		}
	}

	/*
	 * Static helpers that read stage rows from the local SQLite database. They rewrite stored file
	 * paths and apply the user's language before building StagePlayObject instances.
	 *
	 * db must be open before any of these is called, since each one queries it without a check.
	 */

	public static StagePlayObject getStageDataByMarker(Context con,
			int markerId) {
		// Returns the stage bound to a map marker, the last row read if several share it, or null.
		StagePlayObject aStagePlayObject = null;

		// No group by, so every stage bound to the marker is read.
		Cursor cursor = db.rawQuery(
				"select * from game_stage_data where marker_id = " + markerId
						+ "", null);
		
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
		} else {
			cursor.close();
			return null;
		}

		// Each iteration rebuilds aStagePlayObject, keeping only the last.
		for (int i = 0; i < cursor.getCount(); i++) {

			// the stage data
			int game_stage_id = cursor.getInt(cursor.getColumnIndex("stage_id"));
			int spot_key_id = cursor.getInt(cursor.getColumnIndex("spot_key_id"));
			String stage_name = cursor.getString(cursor
					.getColumnIndex("stage_name"));
			String stage_intro = cursor.getString(cursor
					.getColumnIndex("stage_intro"));
			String stage_img_uri = cursor.getString(cursor
					.getColumnIndex("stage_img_uri"));
			// Only paths that contain ".Lorrelin/images/" and do not already contain
			// Constant.IMAGE_FOLDER_PATH are rewritten. A path already under the current folder is
			// left unchanged, so reading it again does not rewrite it twice.
			if (stage_img_uri!=null && stage_img_uri.contains(".Lorrelin/images/") && !stage_img_uri.contains(Constant.IMAGE_FOLDER_PATH))
				stage_img_uri = replacePrivateSpacePath(stage_img_uri);
			double stage_long = cursor.getDouble(cursor
					.getColumnIndex("stage_long"));
			double stage_lat = cursor.getDouble(cursor
					.getColumnIndex("stage_lat"));
			double stage_angle_x = cursor.getDouble(cursor
					.getColumnIndex("stage_angle_x"));
			double stage_angle_y = cursor.getDouble(cursor
					.getColumnIndex("stage_angle_y"));
			double stage_angle_z = cursor.getDouble(cursor
					.getColumnIndex("stage_angle_z"));
			String recognition_scene_img_uri = cursor.getString(cursor
					.getColumnIndex("recognition_scene_img_uri"));
			String recognition_result_img_uri = cursor.getString(cursor
					.getColumnIndex("recognition_result_img_uri"));
			if (recognition_result_img_uri != null && recognition_result_img_uri.contains(".Lorrelin/images/")
					&& !recognition_result_img_uri.contains(Constant.IMAGE_FOLDER_PATH)){
				recognition_result_img_uri = replacePrivateSpacePath(recognition_result_img_uri);
			}
			String recognition_result_text = cursor.getString(cursor
					.getColumnIndex("recognition_result_text"));
			int int_content_check = cursor.getInt(cursor
					.getColumnIndex("content_check"));
			int int_stage_recognition_check = cursor.getInt(cursor
					.getColumnIndex("stage_recognition_check"));
			boolean boolean_content_check = (int_content_check == 1);
			boolean boolean_stage_recognition_check = (int_stage_recognition_check == 1);
			int int_voice_check = cursor.getInt(cursor
					.getColumnIndex("stage_voice_check"));
			boolean stage_voice_check = (int_voice_check == 1);
			String stage_voice_uri = cursor.getString(cursor
					.getColumnIndex("stage_voice_uri"));
			// Voice paths share the folder rule.
			if (stage_voice_uri!=null && stage_voice_uri.contains(".Lorrelin/images/") && !stage_voice_uri.contains(Constant.IMAGE_FOLDER_PATH))
				stage_voice_uri = replacePrivateSpacePath(stage_voice_uri);

			int content_type = cursor.getInt(cursor
					.getColumnIndex("content_type"));

			int content_type_id = cursor.getInt(cursor
					.getColumnIndex("content_type_id"));

			int item = cursor.getInt(cursor.getColumnIndex("item"));
			
			int relation_guide_id = cursor.getInt(cursor
					.getColumnIndex("relation_guide_id"));
			
			// The QR text comes from the row here, while getStageDataByQr passes the scanned text.
			String spot_qrcode_text = cursor.getString(cursor
					.getColumnIndex("spot_qrcode_text"));
			
			MerchandiseObject aMerchandiseObject = null;
			int mdse_id = cursor.getInt(cursor
					.getColumnIndex("mdse_id"));
			// The merchandise image replaces the stage image after the rewrite, so it is used as
			// stored.
			if (mdse_id > 0) {
				aMerchandiseObject = getDBMerchandiseData(con, mdse_id);
				stage_img_uri = aMerchandiseObject.getImage();
            }
			
			int location_type = cursor.getInt(cursor
					.getColumnIndex("location_type"));
			
			// The row's own language, compared below with the user's preference.
			int language_id = cursor.getInt(cursor
					.getColumnIndex("language_id"));
			
			int spot_image_count = cursor.getInt(cursor
					.getColumnIndex("spot_image_count"));
			int spot_recognition_result_image_count = cursor.getInt(cursor
					.getColumnIndex("spot_recognition_result_image_count"));
			int spot_ar_type = cursor.getInt(cursor
					.getColumnIndex("spot_ar_type"));
			int spot_ar_move_switch = cursor.getInt(cursor
					.getColumnIndex("spot_ar_move_switch"));
			String spot_video_id = cursor.getString(cursor
					.getColumnIndex("spot_video_id"));

			String spot_video_preview_image_path = cursor.getString(cursor
					.getColumnIndex("spot_video_preview_image_path"));
			if (spot_video_preview_image_path!=null && spot_video_preview_image_path.contains(".Lorrelin/images/") && !spot_video_preview_image_path.contains(Constant.IMAGE_FOLDER_PATH))
				spot_video_preview_image_path = replacePrivateSpacePath(spot_video_preview_image_path);
			
			String spot_ar_orientation = cursor.getString(cursor
					.getColumnIndex("spot_ar_orientation"));
			
			// game_id from the row is the guide id for the translation lookup.
			int game_id = cursor.getInt(cursor
					.getColumnIndex("game_id"));

			//get language setting
			SharedPreferences prefs = con.getSharedPreferences("setting", 0);
			// Mode 0 is Context.MODE_PRIVATE, the same file the other readers open with the named
			// constant.
			int current_language = prefs.getInt("language", -1);
			// An unset preference is filled from the device locale and saved.
			if (current_language == -1) {
				String iniLang = LocationUtils.getLocaleSetting();
			
				current_language = Integer.valueOf(iniLang);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("language", current_language);
				editor.apply();
			}
			
			//if current language is different than spot language, load other language data
			if (current_language != language_id) {
				// A failed translation lookup is logged and the stored text stays.
				try {
					HashMap <String,String> language_data = getSpotLanguageData(game_id, spot_key_id, current_language, con);
					if (language_data != null) {
						stage_name = language_data.get("spot_name");
						stage_intro = language_data.get("spot_intro");
						recognition_result_text = language_data.get("spot_recognition_result_text");
					}
				} catch (Exception e) {
					if (Constant.sqliteLogDebug)
						Log.e("Language Data Error: ", "GUIDE");
				}
			}
			
			// The GPS detect range is passed through as read.
			double spot_gps_detetc_range = cursor.getDouble(cursor
					.getColumnIndex("spot_gps_detect_range"));
			
			String spot_sign_language_video = cursor.getString(cursor
					.getColumnIndex("spot_sign_language_video"));
			
			String spot_ar_image_recognition_uri = cursor.getString(cursor
					.getColumnIndex("spot_ar_image_recognition_uri"));
			if (spot_ar_image_recognition_uri!=null && spot_ar_image_recognition_uri.contains(".Lorrelin/images/")&& !spot_ar_image_recognition_uri.contains(Constant.IMAGE_FOLDER_PATH))
				spot_ar_image_recognition_uri = replacePrivateSpacePath(spot_ar_image_recognition_uri);
		
			int spot_ar_image_recognition_check = cursor.getInt(cursor
					.getColumnIndex("spot_ar_image_recognition_check"));
			
			String spot_ar_image_recognition_hint = cursor.getString(cursor
					.getColumnIndex("spot_ar_image_recognition_hint"));
			
			String spot_location_guidance = cursor.getString(cursor
					.getColumnIndex("spot_location_guidance"));

			int spot_video_mode = cursor.getInt(cursor
					.getColumnIndex("spot_video_mode"));

			int spot_ar_advanced_switch = cursor.getInt(cursor
					.getColumnIndex("spot_ar_advanced_switch"));
			
			String spot_extra_link = cursor.getString(cursor
					.getColumnIndex("spot_extra_link"));
			
			String spot_extra_link_image = cursor.getString(cursor
					.getColumnIndex("spot_extra_link_image"));
			
			
			// markerId is passed into the marker slot; rows were selected by that same value, so
			// it matches the stored column.
			aStagePlayObject = new StagePlayObject(game_stage_id,
					spot_key_id,
					stage_name, 
					stage_intro, 
					Uri.parse(stage_img_uri),
					Uri.parse(recognition_scene_img_uri),
					Uri.parse(recognition_result_img_uri), 
					recognition_result_text,
					stage_long, 
					stage_lat, 
					stage_angle_x,
					stage_angle_y, 
					stage_angle_z, 
					boolean_content_check,
					content_type, 
					boolean_stage_recognition_check, 
					stage_voice_check,
					
					markerId, 
					stage_voice_uri,
					mdse_id, 
					aMerchandiseObject, 
					relation_guide_id, 
					location_type,
					spot_image_count,
					spot_recognition_result_image_count,
					spot_ar_type,
					spot_ar_move_switch,
					spot_video_id,
					spot_video_preview_image_path,
					spot_qrcode_text,
					game_id,
					spot_ar_orientation,
					spot_gps_detetc_range,
					spot_sign_language_video,
					spot_ar_image_recognition_check,
					Uri.parse(spot_ar_image_recognition_uri), 
					spot_ar_image_recognition_hint,
					spot_location_guidance,
					spot_video_mode,
					spot_ar_advanced_switch,
					spot_extra_link,
					spot_extra_link_image);

			cursor.moveToNext();

		}

		cursor.close();

		// null when no stage uses the marker.
		return aStagePlayObject;
	}

	/**
	 * Loads every stage of a guide into gamePlayO. Each row is built into
	 * StaticVarRestore.stagePlayO, given its content data, appended and then cleared, so
	 * stagePlayO is null once this returns. Needs db open and gamePlayO already created by
	 * getGameData; returns "fail" only when the guide has no stages.
	 */
	public static String getStageData(int game_id, Context con) {

		// group by spot_key_id keeps one row per spot, and ORDER BY stage_id sets the order stages
		// are appended, which the step calculation in GetAllData counts on.
		Cursor cursor = db
				.rawQuery(
						"select * from game_stage_data where game_id = "
								+ game_id + " group by spot_key_id ORDER BY stage_id",
						null);

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
		} else {
			cursor.close();
			return "fail";
		}

		for (int i = 0; i < cursor.getCount(); i++) {

			// the stage data
			int game_stage_id = cursor.getInt(cursor.getColumnIndex("stage_id"));
			int spot_key_id = cursor.getInt(cursor.getColumnIndex("spot_key_id"));
			String stage_name = cursor.getString(cursor
					.getColumnIndex("stage_name"));
			String stage_intro = cursor.getString(cursor
					.getColumnIndex("stage_intro"));
			String stage_img_uri = cursor.getString(cursor
					.getColumnIndex("stage_img_uri"));
			// Stored paths under the images marker folder are rewritten to the current image
			// folder; paths already pointing there are left alone.
			if (stage_img_uri!=null && stage_img_uri.contains(".Lorrelin/images/") && !stage_img_uri.contains(Constant.IMAGE_FOLDER_PATH))
				stage_img_uri = replacePrivateSpacePath(stage_img_uri);
			double stage_long = cursor.getDouble(cursor
					.getColumnIndex("stage_long"));
			double stage_lat = cursor.getDouble(cursor
					.getColumnIndex("stage_lat"));
			double stage_angle_x = cursor.getDouble(cursor
					.getColumnIndex("stage_angle_x"));
			double stage_angle_y = cursor.getDouble(cursor
					.getColumnIndex("stage_angle_y"));
			double stage_angle_z = cursor.getDouble(cursor
					.getColumnIndex("stage_angle_z"));
			String recognition_scene_img_uri = cursor.getString(cursor
					.getColumnIndex("recognition_scene_img_uri"));
			String recognition_result_img_uri = cursor.getString(cursor
					.getColumnIndex("recognition_result_img_uri"));
			if (recognition_result_img_uri!=null && recognition_result_img_uri.contains(".Lorrelin/images/") && !recognition_result_img_uri.contains(Constant.IMAGE_FOLDER_PATH))
				recognition_result_img_uri = replacePrivateSpacePath(recognition_result_img_uri);
			String recognition_result_text = cursor.getString(cursor
					.getColumnIndex("recognition_result_text"));
			int int_content_check = cursor.getInt(cursor
					.getColumnIndex("content_check"));
			int int_stage_recognition_check = cursor.getInt(cursor
					.getColumnIndex("stage_recognition_check"));
			// Only a stored 1 counts as true for each flag.
			boolean boolean_content_check = (int_content_check == 1);
			boolean boolean_stage_recognition_check = (int_stage_recognition_check == 1);
			int int_voice_check = cursor.getInt(cursor
					.getColumnIndex("stage_voice_check"));
			boolean stage_voice_check = (int_voice_check == 1);
			
			String stage_voice_uri = cursor.getString(cursor
					.getColumnIndex("stage_voice_uri"));
			if (stage_voice_uri!=null && stage_voice_uri.contains(".Lorrelin/images/")&& !stage_voice_uri.contains(Constant.IMAGE_FOLDER_PATH))
				stage_voice_uri = replacePrivateSpacePath(stage_voice_uri);

			int content_type = cursor.getInt(cursor
					.getColumnIndex("content_type"));

			// Key into the content table chosen below by content_type.
			int content_type_id = cursor.getInt(cursor
					.getColumnIndex("content_type_id"));

			int item = cursor.getInt(cursor.getColumnIndex("item"));
			
			int relation_guide_id = cursor.getInt(cursor
					.getColumnIndex("relation_guide_id"));
			
			int marker_id = cursor.getInt(cursor
					.getColumnIndex("marker_id"));

			MerchandiseObject aMerchandiseObject = null;
			int mdse_id = cursor.getInt(cursor
							.getColumnIndex("mdse_id"));
			// A positive mdse_id attaches the merchandise and takes its image.
			if (mdse_id > 0) {
				aMerchandiseObject = getDBMerchandiseData(con, mdse_id);
				// The merchandise image is used as stored, after the rewrite above.
				stage_img_uri = aMerchandiseObject.getImage();
            }
			int location_type = cursor.getInt(cursor
					.getColumnIndex("location_type"));
			int language_id = cursor.getInt(cursor
					.getColumnIndex("language_id"));
			int spot_image_count = cursor.getInt(cursor
					.getColumnIndex("spot_image_count"));
			int spot_recognition_result_image_count = cursor.getInt(cursor
					.getColumnIndex("spot_recognition_result_image_count"));
			
			int spot_ar_type = cursor.getInt(cursor
					.getColumnIndex("spot_ar_type"));
			
			int spot_ar_move_switch = cursor.getInt(cursor
					.getColumnIndex("spot_ar_move_switch"));
			
			String spot_video_id = cursor.getString(cursor
					.getColumnIndex("spot_video_id"));
			
			String spot_video_preview_image_path = cursor.getString(cursor
					.getColumnIndex("spot_video_preview_image_path"));
			if (spot_video_preview_image_path!=null && spot_video_preview_image_path.contains(".Lorrelin/images/") && !spot_video_preview_image_path.contains(Constant.IMAGE_FOLDER_PATH))
				spot_video_preview_image_path = replacePrivateSpacePath(spot_video_preview_image_path);
			
			String spot_ar_orientation = cursor.getString(cursor
					.getColumnIndex("spot_ar_orientation"));
			
			// Preference file read for the language choice below.
			SharedPreferences prefs = con.getSharedPreferences("setting", 0);
			String spot_qrcode_text = cursor.getString(cursor
					.getColumnIndex("spot_qrcode_text"));
			
			//get language setting
			int current_language = prefs.getInt("language", -1);
			// Unset (-1) is filled from the device locale and saved once.
			if (current_language == -1) {
				String iniLang = LocationUtils.getLocaleSetting();
			
				current_language = Integer.valueOf(iniLang);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("language", current_language);
				editor.apply();
			}
			
			//if current language is different than spot language, load other language data
			if (current_language != language_id) {
				// A missing translation keeps the stored text; a read error is logged.
				try {
					HashMap <String,String> language_data = getSpotLanguageData(game_id, spot_key_id, current_language, con);
					if (language_data != null) {
						stage_name = language_data.get("spot_name");
						stage_intro = language_data.get("spot_intro");
						recognition_result_text = language_data.get("spot_recognition_result_text");
					}
				} catch (Exception e) {
					if (Constant.sqliteLogDebug)
						Log.e("Language Data Error: ", "GUIDE");
				}
			}
			
			double spot_gps_detetc_range = cursor.getDouble(cursor
					.getColumnIndex("spot_gps_detect_range"));
			
			String spot_sign_language_video = cursor.getString(cursor
					.getColumnIndex("spot_sign_language_video"));
			
			String spot_ar_image_recognition_uri = cursor.getString(cursor
					.getColumnIndex("spot_ar_image_recognition_uri"));
			if (spot_ar_image_recognition_uri!=null && spot_ar_image_recognition_uri.contains(".Lorrelin/images/")&& !spot_ar_image_recognition_uri.contains(Constant.IMAGE_FOLDER_PATH))
				spot_ar_image_recognition_uri = replacePrivateSpacePath(spot_ar_image_recognition_uri);
			
			int spot_ar_image_recognition_check = cursor.getInt(cursor
					.getColumnIndex("spot_ar_image_recognition_check"));
			
			String spot_ar_image_recognition_hint = cursor.getString(cursor
					.getColumnIndex("spot_ar_image_recognition_hint"));
			
			String spot_location_guidance = cursor.getString(cursor
					.getColumnIndex("spot_location_guidance"));

			int spot_video_mode = cursor.getInt(cursor
					.getColumnIndex("spot_video_mode"));

			int spot_ar_advanced_switch = cursor.getInt(cursor
					.getColumnIndex("spot_ar_advanced_switch"));

			String spot_extra_link = cursor.getString(cursor
					.getColumnIndex("spot_extra_link"));

			String spot_extra_link_image = cursor.getString(cursor
					.getColumnIndex("spot_extra_link_image"));

			// The stage is built in the static stagePlayO slot so the content switch below can
			// call its setters before the stage is added.
			StaticVarRestore.stagePlayO = new StagePlayObject(
					game_stage_id,
					spot_key_id,
					stage_name, 
					stage_intro, 
					Uri.parse(stage_img_uri),
					Uri.parse(recognition_scene_img_uri),
					Uri.parse(recognition_result_img_uri), 
					recognition_result_text,
					stage_long, 
					stage_lat, 
					stage_angle_x,
					stage_angle_y, 
					stage_angle_z, 
					boolean_content_check,
					content_type, 
					boolean_stage_recognition_check, 
					stage_voice_check,
					marker_id,
					stage_voice_uri,
					mdse_id,
					aMerchandiseObject,
					relation_guide_id,
					location_type,
					spot_image_count,
					spot_recognition_result_image_count,
					spot_ar_type,
					spot_ar_move_switch,
					spot_video_id,
					spot_video_preview_image_path,
					spot_qrcode_text,
					game_id,
					spot_ar_orientation,
					spot_gps_detetc_range,
					spot_sign_language_video,
					spot_ar_image_recognition_check,
					Uri.parse(spot_ar_image_recognition_uri), 
					spot_ar_image_recognition_hint,
					spot_location_guidance,
					spot_video_mode,
					spot_ar_advanced_switch,
					spot_extra_link,
					spot_extra_link_image);

			// Content rows are looked up only when content_check is 1.
			if (boolean_content_check) {
				// The type number selects one content table; types without a case, such as 2, load
				// nothing.
				switch (content_type) {
				case 1://image text
					Cursor image_text_c = db.rawQuery(
							"select * from content_type_1 where content_type_id = "
									+ content_type_id + "", null);

					// Only the first content row is read; a missing row leaves the stage without
					// content.
					if (image_text_c.getCount() != 0) {
						image_text_c.moveToFirst();
						HashMap<String, String> MapIT = new HashMap<String, String>();
						String stage_content_text = image_text_c
								.getString(image_text_c
										.getColumnIndex("stage_content_text"));
						String stage_content_image_uri = image_text_c
								.getString(image_text_c
										.getColumnIndex("stage_content_image_uri"));

						StaticVarRestore.stagePlayO.setContentImageText(
								stage_content_text, stage_content_image_uri);
						image_text_c.moveToNext();
					}
					image_text_c.close();
					break;
				case 3://rumor
					Cursor rumor_c = db
							.rawQuery(
									"select * from content_type_rumor where content_type_id = "
											+ content_type_id + "", null);
					
					// All eight rumor images are read from the first matching row and set
					// together.
					if (rumor_c.getCount() != 0) {
						rumor_c.moveToFirst();
						
						String center_image_angry_uri = rumor_c.getString(rumor_c
								.getColumnIndex("center_image_angry_uri"));
						
						String center_image_angry_left_uri = rumor_c.getString(rumor_c
								.getColumnIndex("center_image_angry_left_uri"));
						
						String center_image_angry_right_uri = rumor_c.getString(rumor_c
								.getColumnIndex("center_image_angry_right_uri"));
						
						String center_image_peace_uri = rumor_c.getString(rumor_c
								.getColumnIndex("center_image_peace_uri"));
						
						String center_image_happy_uri = rumor_c.getString(rumor_c
								.getColumnIndex("center_image_happy_uri"));
						
						String move_image_left_uri = rumor_c.getString(rumor_c
								.getColumnIndex("move_image_left_uri"));
						
						String move_image_right_uri = rumor_c.getString(rumor_c
								.getColumnIndex("move_image_right_uri"));
						
						String background_image_uri = rumor_c.getString(rumor_c
								.getColumnIndex("background_image_uri"));
						
						StaticVarRestore.stagePlayO.setContentRumor(center_image_angry_uri, center_image_angry_left_uri, 
								center_image_angry_right_uri, center_image_peace_uri, center_image_happy_uri, 
								move_image_left_uri, move_image_right_uri, background_image_uri);
						rumor_c.moveToNext();
					}
					rumor_c.close();
					break;
				case 4://wine
					Cursor wine_c = db
							.rawQuery(
									"select * from content_type_wine where content_type_id = "
											+ content_type_id + "", null);
					// Wine content sets four level images and a background from the first row.
					if (wine_c.getCount() != 0) {
						wine_c.moveToFirst();
						
						String center_image_empty_uri = wine_c.getString(wine_c
								.getColumnIndex("center_image_empty_uri"));
						
						String center_image_low_uri = wine_c.getString(wine_c
								.getColumnIndex("center_image_low_uri"));
						
						String center_image_high_uri = wine_c.getString(wine_c
								.getColumnIndex("center_image_high_uri"));
						
						String center_image_full_uri = wine_c.getString(wine_c
								.getColumnIndex("center_image_full_uri"));
						
						String background_image_uri = wine_c.getString(wine_c
								.getColumnIndex("background_image_uri"));

						StaticVarRestore.stagePlayO.setContentWine(center_image_empty_uri, 
								center_image_low_uri, center_image_high_uri, center_image_full_uri, 
								background_image_uri);
						
						wine_c.moveToNext();
					}
					wine_c.close();
					break;
				case 5://move
					Cursor move_c = db
							.rawQuery(
									"select * from content_type_move where content_type_id = "
											+ content_type_id + "", null);
					// Move content carries hint and target text, a target image and the target's
					// coordinates.
					if (move_c.getCount() != 0) {
						move_c.moveToFirst();
						String hint_name = move_c.getString(move_c
								.getColumnIndex("hint_name"));
						
						String hint_intro = move_c.getString(move_c
								.getColumnIndex("hint_intro"));
						
						String hint_image_uri = move_c.getString(move_c
								.getColumnIndex("hint_image_uri"));

						String target_name = move_c.getString(move_c
								.getColumnIndex("target_name"));

						String target_intro = move_c.getString(move_c
								.getColumnIndex("target_intro"));

						String target_image_uri = move_c.getString(move_c
								.getColumnIndex("target_image_uri"));

						double target_long = move_c.getDouble(move_c
								.getColumnIndex("target_long"));

						double target_lat = move_c.getDouble(move_c
								.getColumnIndex("target_lat"));

						String background_image_uri = move_c.getString(move_c
								.getColumnIndex("background_image_uri"));

						
						if (Constant.sqliteLogDebug)
							Log.i("CallDBSQLMethod", hint_name);

						StaticVarRestore.stagePlayO.setContentMove(hint_image_uri, hint_name, hint_intro, 
								target_name, target_intro, target_image_uri, target_long, target_lat, 
								background_image_uri);

						move_c.moveToNext();
					}
					move_c.close();
					break;
				case 6://voice
					Cursor voice_c = db
							.rawQuery(
									"select * from content_type_voice where content_type_id = "
											+ content_type_id + "", null);
					// Voice content has an answer text, four question texts and two images.
					if (voice_c.getCount() != 0) {
						voice_c.moveToFirst();
						
						String answer_text = voice_c.getString(voice_c
								.getColumnIndex("answer_text"));

						String question_text_1 = voice_c.getString(voice_c
								.getColumnIndex("question_text_1"));
						
						String question_text_2 = voice_c.getString(voice_c
								.getColumnIndex("question_text_2"));
						
						String question_text_3 = voice_c.getString(voice_c
								.getColumnIndex("question_text_3"));
						
						String question_text_4 = voice_c.getString(voice_c
								.getColumnIndex("question_text_4"));
						
						String question_image_uri = voice_c.getString(voice_c
								.getColumnIndex("question_image_uri"));
						
						String background_image_uri = voice_c.getString(voice_c
								.getColumnIndex("background_image_uri"));

						StaticVarRestore.stagePlayO.setContentVoice(answer_text, 
								question_text_1, question_text_2, question_text_3,
								question_text_4, question_image_uri, background_image_uri);
						
						voice_c.moveToNext();
					}
					voice_c.close();
					break;
				case 7://boat
					Cursor boat_c = db
									.rawQuery(
											"select * from content_type_boat where content_type_id = "
													+ content_type_id + "", null);
					// Boat content has two shake images, a target image and a background.
					if (boat_c.getCount() != 0) {
						boat_c.moveToFirst();
						
						String shake_image_1_uri = boat_c.getString(boat_c
								.getColumnIndex("shake_image_1_uri"));
						
						String shake_image_2_uri = boat_c.getString(boat_c
								.getColumnIndex("shake_image_2_uri"));
						
						String target_image_uri = boat_c.getString(boat_c
								.getColumnIndex("target_image_uri"));
						
						String background_image_uri = boat_c.getString(boat_c
								.getColumnIndex("background_image_uri"));
						
						StaticVarRestore.stagePlayO.setContentBoat(shake_image_1_uri, 
								shake_image_2_uri, target_image_uri, background_image_uri);
						
						boat_c.moveToNext();
					}
					boat_c.close();
					break;
				case 8://dragon
					Cursor dragon_c = db.rawQuery(
									"select * from content_type_dragon where content_type_id = "
											+ content_type_id+ "", null);
					// Dragon content has target, hit, move and background images.
					if (dragon_c.getCount() != 0) {
						dragon_c.moveToFirst();
						
						String target_image_uri = dragon_c.getString(dragon_c
								.getColumnIndex("target_image_uri"));
						
						String target_hit_image_uri = dragon_c.getString(dragon_c
								.getColumnIndex("target_hit_image_uri"));
						
						String move_image_uri = dragon_c.getString(dragon_c
								.getColumnIndex("move_image_uri"));
						
						String background_image_uri = dragon_c.getString(dragon_c
								.getColumnIndex("background_image_uri"));

						StaticVarRestore.stagePlayO.setContentDragon(target_image_uri, 
								target_hit_image_uri, move_image_uri, background_image_uri);
						
						dragon_c.moveToNext();
					}
					dragon_c.close();
					break;
				default:
					break;
				}
			}

			// The stage joins gamePlayO only after its content was set.
			StaticVarRestore.gamePlayO.addStage(StaticVarRestore.stagePlayO);
			// Cleared so the static slot holds no stage between iterations or after the loop.
			StaticVarRestore.stagePlayO = null;

			cursor.moveToNext();

		}

		// Missing content rows do not change the result.
		cursor.close();
		return "success";
	}


	/**
	 * Same query and per-row building as getStageData, but the stages go into a returned list, so
	 * gamePlayO is left untouched. Each stage still passes through StaticVarRestore.stagePlayO,
	 * which ends null. Returns an empty list, not null, when the guide has no stages.
	 */
	public static ArrayList<StagePlayObject> getStageListData(
			int game_id, Context con) {
		// One row per spot in stage_id order, as in getStageData.
		String selects = "select * from game_stage_data where game_id = "
				+ game_id + " group by spot_key_id ORDER BY stage_id";

		Cursor rs = db.rawQuery(selects, null);

		// Filled in stage order and returned.
		ArrayList<StagePlayObject> stagelist = new ArrayList<>();
		int stage_id;
		int spot_key_id;
		String stage_name;
		String stage_intro;
		String stage_img_uri;
		String recognition_scene_img_uri;
		String recognition_result_img_uri;
		String recognition_result_text;
		double stage_long;
		double stage_lat;
		double stage_angle_x;
		double stage_angle_y;
		double stage_angle_z;
		int content_check;
		int stage_recognition_check;
		boolean content_check_b;
		boolean stage_recognition_check_b;
		boolean stage_voice_check_b;
		int content_type;
		int content_type_id;
		int marker_id;
		String stage_voice_uri;
		int mdse_id;
		// Declared outside the loop and reset in the loop, so one stage's merchandise cannot carry
		// into the next.
		MerchandiseObject merchandiseO = null;
		int item;
		int relation_guide_id;
		int location_type;
		int language_id;
		int spot_image_count;
		int spot_recognition_result_image_count;
		int spot_ar_type;
		int spot_ar_move_switch;
		String spot_video_id;
		String spot_video_preview_image_path;
		String spot_ar_orientation;
		int spot_ar_image_recognition_check;
		int spot_video_mode;
		int spot_ar_advanced_switch;
		Uri spot_ar_image_recognition_uri;
		String spot_ar_image_recognition_hint;
		String spot_location_guidance;

		String spot_qrcode_text;
		double spot_gps_detect_range;
		String spot_sign_language_video;
		String spot_extra_link;
		String spot_extra_link_image;

		// The user's language preference, read afresh for each row.
		int loc_int;

		// With no rows the empty list is returned as is.
		if(rs.getCount() != 0){
			rs.moveToFirst();

			for(int i = 0;i<rs.getCount();i++){
				stage_id = rs.getInt(rs.getColumnIndex("stage_id"));
				spot_key_id = rs.getInt(rs.getColumnIndex("spot_key_id"));
				stage_name = rs.getString(rs.getColumnIndex("stage_name"));
				stage_intro = rs.getString(rs
						.getColumnIndex("stage_intro"));
				// A path is rewritten only if it contains ".Lorrelin/images/" and does not already
				// contain Constant.IMAGE_FOLDER_PATH. The second test keeps a path that already
				// points at the image folder from being rewritten twice. The same three-part test
				// guards every other rewritten column in this loop.
				if(rs.getString(rs.getColumnIndex("stage_img_uri"))!=null &&
						rs.getString(rs.getColumnIndex("stage_img_uri")).contains(".Lorrelin/images/") &&
						!rs.getString(rs.getColumnIndex("stage_img_uri")).contains(Constant.IMAGE_FOLDER_PATH)){
					stage_img_uri = replacePrivateSpacePath(rs.getString(rs
							.getColumnIndex("stage_img_uri")));
				}else{
					// A path outside the marker folder, or already rewritten, is used as stored.
					stage_img_uri = rs.getString(rs
							.getColumnIndex("stage_img_uri"));
				}
				stage_long = rs.getDouble(rs.getColumnIndex("stage_long"));
				stage_lat = rs.getDouble(rs.getColumnIndex("stage_lat"));
				stage_angle_x = rs.getDouble(rs
						.getColumnIndex("stage_angle_x"));
				stage_angle_y = rs.getDouble(rs
						.getColumnIndex("stage_angle_y"));
				stage_angle_z = rs.getDouble(rs
						.getColumnIndex("stage_angle_z"));
				recognition_scene_img_uri = rs.getString(rs
						.getColumnIndex("recognition_scene_img_uri"));
				if(rs.getString(rs.getColumnIndex("recognition_result_img_uri"))!=null &&
						rs.getString(rs.getColumnIndex("recognition_result_img_uri")).contains(".Lorrelin/images/")
						&& !rs.getString(rs.getColumnIndex("recognition_result_img_uri")).contains(Constant.IMAGE_FOLDER_PATH)){
					recognition_result_img_uri = replacePrivateSpacePath(rs.getString(rs
							.getColumnIndex("recognition_result_img_uri")));
				}else{
					recognition_result_img_uri = rs.getString(rs
							.getColumnIndex("recognition_result_img_uri"));
				}

				recognition_result_text = rs
						.getString(rs.getColumnIndex("recognition_result_text"));
				content_check = rs
						.getInt(rs.getColumnIndex("content_check"));
				stage_recognition_check = rs.getInt(rs
						.getColumnIndex("stage_recognition_check"));
				// Only 1 counts as true for these flags.
				if (content_check == 1) {
					content_check_b = true;
				} else {
					content_check_b = false;
				}
				if (stage_recognition_check == 1) {
					stage_recognition_check_b = true;
				} else {
					stage_recognition_check_b = false;
				}
				// stage_voice_check is tested directly on the cursor.
				if (rs
						.getInt(rs.getColumnIndex("stage_voice_check")) == 1) {
					stage_voice_check_b = true;
				} else {
					stage_voice_check_b = false;
				}
				if(rs.getString(rs.getColumnIndex("stage_voice_uri"))!=null &&
						rs.getString(rs.getColumnIndex("stage_voice_uri")).contains(".Lorrelin/images/") &&
						!rs.getString(rs.getColumnIndex("stage_voice_uri")).contains(Constant.IMAGE_FOLDER_PATH)){
					stage_voice_uri = replacePrivateSpacePath(rs.getString(rs
							.getColumnIndex("stage_voice_uri")));
				}else{
					stage_voice_uri = rs.getString(rs
							.getColumnIndex("stage_voice_uri"));
				}

				content_type = rs.getInt(rs
						.getColumnIndex("content_type"));
				content_type_id = rs.getInt(rs
						.getColumnIndex("content_type_id"));
				item = rs.getInt(rs.getColumnIndex("item"));
				relation_guide_id = rs.getInt(rs
						.getColumnIndex("relation_guide_id"));
				marker_id = rs.getInt(rs.getColumnIndex("marker_id"));
				mdse_id = rs.getInt(rs.getColumnIndex("mdse_id"));
				// A positive mdse_id attaches the merchandise and takes its image.
				if(mdse_id > 0){
					merchandiseO = getDBMerchandiseData(con,mdse_id);
					stage_img_uri = merchandiseO.getImage();
				}else{
					// The else branch resets the shared variable for stages without merchandise.
					merchandiseO = null;
				}
				location_type = rs.getInt(rs
						.getColumnIndex("location_type"));
				language_id = rs.getInt(rs.getColumnIndex("language_id"));
				spot_image_count = rs.getInt(rs
						.getColumnIndex("spot_image_count"));
				spot_recognition_result_image_count = rs.getInt(rs
						.getColumnIndex("spot_recognition_result_image_count"));
				spot_ar_type = rs.getInt(rs
						.getColumnIndex("spot_ar_type"));
				spot_ar_move_switch = rs.getInt(rs
						.getColumnIndex("spot_ar_move_switch"));
				spot_video_id = rs.getString(rs.getColumnIndex("spot_video_id"));
				if(rs.getString(rs.getColumnIndex("spot_video_preview_image_path"))!=null &&
						rs.getString(rs.getColumnIndex("spot_video_preview_image_path")).contains(".Lorrelin/images/") &&
						!rs.getString(rs.getColumnIndex("spot_video_preview_image_path")).contains(Constant.IMAGE_FOLDER_PATH)){
					spot_video_preview_image_path = replacePrivateSpacePath(rs.getString(rs
							.getColumnIndex("spot_video_preview_image_path")));
				}else{
					spot_video_preview_image_path = rs.getString(rs
							.getColumnIndex("spot_video_preview_image_path"));
				}

				spot_ar_orientation = rs.getString(rs
						.getColumnIndex("spot_ar_orientation"));
				// Preference file for the language choice.
				SharedPreferences sp = con.getSharedPreferences("setting",
						Context.MODE_PRIVATE);
				spot_qrcode_text = rs.getString(rs
						.getColumnIndex("spot_qrcode_text"));
				// -1 means unset; it is filled from the device locale and saved.
				loc_int = sp.getInt("language", -1);
				if (loc_int == -1) {
					loc_int = Integer.valueOf(LocationUtils.getLocaleSetting());
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("language", loc_int);
					editor.apply();
				}
				// A translation replaces name, intro and recognition text when one exists.
				if(loc_int!=language_id){
					HashMap<String,String> spotlanguage = null;
					try {
						spotlanguage = getSpotLanguageData(game_id,spot_key_id,loc_int,con);
						if(spotlanguage != null){
							stage_name =  spotlanguage.get("spot_name");
							stage_intro =  spotlanguage.get("spot_intro");
							recognition_result_text =  spotlanguage.get("spot_recognition_result_text");
						}
					}catch (Exception e) {
						if (Constant.sqliteLogDebug) {
							Log.e("Language Data Error: ", "GUIDE");
						}
					}
				}
				spot_gps_detect_range = rs.getDouble(rs.getColumnIndex("spot_gps_detect_range"));
				spot_sign_language_video = rs.getString(rs.getColumnIndex("spot_sign_language_video"));
				// The AR recognition path is parsed to a Uri here, not at construction.
				if(rs.getString(rs.getColumnIndex("spot_ar_image_recognition_uri"))!=null &&
						rs.getString(rs.getColumnIndex("spot_ar_image_recognition_uri")).contains(".Lorrelin/images/") &&
						!rs.getString(rs.getColumnIndex("spot_ar_image_recognition_uri")).contains(Constant.IMAGE_FOLDER_PATH)){
					spot_ar_image_recognition_uri = Uri.parse(replacePrivateSpacePath(rs.getString(rs
							.getColumnIndex("spot_ar_image_recognition_uri"))));
				}else{
					spot_ar_image_recognition_uri = Uri.parse(rs.getString(rs
							.getColumnIndex("spot_ar_image_recognition_uri")));
				}
				spot_ar_image_recognition_check = rs.getInt(rs
						.getColumnIndex("spot_ar_image_recognition_check"));
				spot_ar_image_recognition_hint = rs.getString(rs
						.getColumnIndex("spot_ar_image_recognition_hint"));
				spot_location_guidance = rs.getString(rs
						.getColumnIndex("spot_location_guidance"));
				spot_video_mode = rs.getInt(rs
						.getColumnIndex("spot_video_mode"));
				spot_ar_advanced_switch = rs.getInt(rs
						.getColumnIndex("spot_ar_advanced_switch"));
				spot_extra_link = rs.getString(rs
						.getColumnIndex("spot_extra_link"));
				spot_extra_link_image = rs.getString(rs
						.getColumnIndex("spot_extra_link_image"));
				// Built into the static slot so the content setters below can reach it.
				StaticVarRestore.stagePlayO = new StagePlayObject(
						stage_id, spot_key_id, stage_name,
						stage_intro, Uri.parse(stage_img_uri),
						Uri.parse(recognition_scene_img_uri),
						Uri.parse(recognition_result_img_uri),
						recognition_result_text, stage_long, stage_lat,
						stage_angle_x, stage_angle_y, stage_angle_z,
						content_check_b, content_type,
						stage_recognition_check_b,
						stage_voice_check_b, marker_id,
						stage_voice_uri, mdse_id, merchandiseO,
						relation_guide_id, location_type,spot_image_count,spot_recognition_result_image_count,
						spot_ar_type,spot_ar_move_switch, spot_video_id, spot_video_preview_image_path, spot_qrcode_text, game_id,
						spot_ar_orientation, spot_gps_detect_range,
						spot_sign_language_video, spot_ar_image_recognition_check, spot_ar_image_recognition_uri, spot_ar_image_recognition_hint, spot_location_guidance,
						spot_video_mode, spot_ar_advanced_switch, spot_extra_link, spot_extra_link_image);
				// content_check is compared as the raw integer here; the tables and setters match
				// getStageData.
				if (content_check == 1) {
					Cursor rs_content;
					// Types without a case, such as 2, load no content.
					switch (content_type) {
						case 1:
							rs_content = db
									.rawQuery(
											"select * from content_type_1 where content_type_id = "
													+ content_type_id,
											null);
							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();

								HashMap<String, String> content = null;
								String text;
								String imageUri;

								text = rs_content.getString(rs_content
										.getColumnIndex("stage_content_text"));
								imageUri = rs_content.getString(rs_content
										.getColumnIndex("stage_content_image_uri"));
								StaticVarRestore.stagePlayO.setContentImageText(
										text, imageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
						case 3:
							rs_content = db
									.rawQuery(
											"select * from content_type_rumor where content_type_id = "
													+ content_type_id,
											null);
							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();
								String centerImageAngryUri;
								String centerImageAngryLeftUri;
								String centerImageAngryRightUri;
								String centerImagePeaceUri;
								String centerImageHappyUri;
								String moveImageLeftUri;
								String moveImageRightUri;
								String backgroundImageUri;

								centerImageAngryUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_angry_uri"));
								centerImageAngryLeftUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_angry_left_uri"));
								centerImageAngryRightUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_angry_right_uri"));
								centerImagePeaceUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_peace_uri"));
								centerImageHappyUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_happy_uri"));
								moveImageLeftUri = rs_content
										.getString(rs_content
												.getColumnIndex("move_image_left_uri"));
								moveImageRightUri = rs_content
										.getString(rs_content
												.getColumnIndex("move_image_right_uri"));
								backgroundImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("background_image_uri"));

								StaticVarRestore.stagePlayO.setContentRumor(
										centerImageAngryUri,
										centerImageAngryLeftUri,
										centerImageAngryRightUri,
										centerImagePeaceUri,
										centerImageHappyUri, moveImageLeftUri,
										moveImageRightUri, backgroundImageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
						case 4:
							rs_content = db
									.rawQuery(
											"select * from content_type_wine where content_type_id = "
													+ content_type_id,
											null);

							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();
								String centerImageEmptyUri;
								String centerImageLowUri;
								String centerImageHighUri;
								String centerImageFullUri;
								String backgroundImageUri;

								centerImageEmptyUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_empty_uri"));
								centerImageLowUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_low_uri"));
								centerImageHighUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_high_uri"));
								centerImageFullUri = rs_content
										.getString(rs_content
												.getColumnIndex("center_image_full_uri"));
								backgroundImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("background_image_uri"));
								StaticVarRestore.stagePlayO.setContentWine(
										centerImageEmptyUri,
										centerImageLowUri, centerImageHighUri,
										centerImageFullUri, backgroundImageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
						case 5:
							rs_content = db
									.rawQuery(
											"select * from content_type_move where content_type_id = "
													+ content_type_id,
											null);
							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();

								String targetName;
								String targetIntro;
								String targetImageUri;
								double targetLong;
								double targetLat;
								String hintName;
								String hintIntro;
								String hintImageUri;
								String backgroundImageUri;

								hintName = rs_content.getString(rs_content
										.getColumnIndex("hint_name"));
								hintIntro = rs_content.getString(rs_content
										.getColumnIndex("hint_intro"));
								hintImageUri = rs_content.getString(rs_content
										.getColumnIndex("hint_image_uri"));
								targetName = rs_content.getString(rs_content
										.getColumnIndex("target_name"));
								targetIntro = rs_content.getString(rs_content
										.getColumnIndex("target_intro"));
								targetImageUri = rs_content.getString(rs_content
										.getColumnIndex("target_image_uri"));
								targetLong = rs_content.getDouble(rs_content
										.getColumnIndex("target_long"));
								targetLat = rs_content.getDouble(rs_content
										.getColumnIndex("target_lat"));
								backgroundImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("background_image_uri"));
								if (Constant.sqliteLogDebug) {
									Log.i("CallDBSQLMethod", hintName);
								}
								StaticVarRestore.stagePlayO.setContentMove(
										hintImageUri, hintName, hintIntro,
										targetName, targetIntro, targetImageUri,
										targetLong, targetLat,
										backgroundImageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
						case 6:
							rs_content = db
									.rawQuery(
											"select * from content_type_voice where content_type_id = "
													+ content_type_id,
											null);

							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();
								String answerText;
								String questionText1;
								String questionText2;
								String questionText3;
								String questionText4;
								String questionImageUri;
								String backgroundImageUri;

								answerText = rs_content.getString(rs_content
										.getColumnIndex("answer_text"));
								questionText1 = rs_content.getString(rs_content
										.getColumnIndex("question_text_1"));
								questionText2 = rs_content.getString(rs_content
										.getColumnIndex("question_text_2"));
								questionText3 = rs_content.getString(rs_content
										.getColumnIndex("question_text_3"));
								questionText4 = rs_content.getString(rs_content
										.getColumnIndex("question_text_4"));

								questionImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("question_image_uri"));
								backgroundImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("background_image_uri"));

								StaticVarRestore.stagePlayO.setContentVoice(
										answerText, questionText1,
										questionText2, questionText3,
										questionText4, questionImageUri,
										backgroundImageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
						case 7:
							rs_content = db
									.rawQuery(
											"select * from content_type_boat where content_type_id = "
													+ content_type_id,
											null);
							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();
								String shakeImage1Uri;
								String shakeImage2Uri;
								String targetImageUri;
								String backgroundImageUri;

								shakeImage1Uri = rs_content
										.getString(rs_content
												.getColumnIndex("shake_image_1_uri"));
								shakeImage2Uri = rs_content
										.getString(rs_content
												.getColumnIndex("shake_image_2_uri"));
								targetImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("target_image_uri"));
								backgroundImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("background_image_uri"));
								StaticVarRestore.stagePlayO.setContentBoat(
										shakeImage1Uri, shakeImage2Uri,
										targetImageUri, backgroundImageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
						case 8:
							rs_content = db
									.rawQuery(
											"select * from content_type_dragon where content_type_id = "
													+ content_type_id,
											null);

							if (rs_content.getCount() != 0) {
								rs_content.moveToFirst();
								String targetImageUri;
								String targetHitImageUri;
								String moveImageUri;
								String backgroundImageUri;

								targetImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("target_image_uri"));
								targetHitImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("target_hit_image_uri"));
								moveImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("move_image_uri"));

								backgroundImageUri = rs_content
										.getString(rs_content
												.getColumnIndex("background_image_uri"));
								StaticVarRestore.stagePlayO.setContentDragon(
										targetImageUri, targetHitImageUri,
										moveImageUri, backgroundImageUri);
								rs_content.moveToNext();
							}
							rs_content.close();
							break;
					}
				}
				// The finished stage joins the returned list.
				stagelist.add(StaticVarRestore.stagePlayO);
				// Cleared so the static slot holds no stage after this method.
				StaticVarRestore.stagePlayO = null;
				rs.moveToNext();
			}
		}
		rs.close();
		return stagelist;

	}

	/**
	 * Adds every conversation line of a guide to gamePlayO, keyed by stage and position. Returns
	 * "fail" when the guide has none. Needs db and gamePlayO.
	 */
	public static String getConversationData(int game_id,
										  Context con) {

		// Sorted by stage, position and conversation_order so lines for one position arrive in
		// play order.
		String selects = "select * from conversation where game_id = "
				+ game_id + " ORDER BY stage_id, stage_position, conversation_order";

		Cursor rs = db.rawQuery(selects, null);

		int stage_id;
		int stage_position;
		String person_name;
		String person_text;
		Uri person_image_uri;
		int person_id;	

		if(rs.getCount() != 0){
			rs.moveToFirst();

			for(int i = 0;i<rs.getCount();i++){
				stage_id 			= rs.getInt(rs.getColumnIndex("stage_id"));
				stage_position 		= rs.getInt(rs.getColumnIndex("stage_position"));
				person_name 		= rs.getString(rs.getColumnIndex("person_name"));
				person_text 		= rs.getString(rs.getColumnIndex("person_text"));
				// The image path is parsed to a Uri for the ConversationObject.
				person_image_uri = Uri.parse(rs.getString(rs.getColumnIndex("person_image_uri")));
				person_id           = rs.getInt(rs.getColumnIndex("person_id"));
				// addConversation groups lines under the stage_id and stage_position given here.
				StaticVarRestore.gamePlayO.addConversation(stage_id, stage_position,new ConversationObject(person_name,person_text,person_image_uri,person_id));
				rs.moveToNext();

			}
			rs.close();
			return "success";
		}
		rs.close();
		return "fail";
	}

	/**
	 * Adds each stage's instruction images to gamePlayO in instruction_order; "fail" when the
	 * guide has none. Needs db and gamePlayO.
	 */
	public static String getInstructionData(int game_id,
											  Context con) {

		// Ordered by stage, then instruction_order, so images are added in display order.
		String selects = "select * from instruction where game_id = "
				+ game_id + " ORDER BY stage_id, instruction_order";

		Cursor rs = db.rawQuery(selects, null);

		int stage_id;
		String instructionImageUri;

		if(rs.getCount() != 0){
			rs.moveToFirst();

			for(int i = 0;i<rs.getCount();i++){
				stage_id 			= rs.getInt(rs.getColumnIndex("stage_id"));
				instructionImageUri 		= rs.getString(rs.getColumnIndex("instruction_image_uri"));

				if(Constant.sqliteLogDebug){
					Log.i("CallDBSQLMethod",instructionImageUri);
				}
				// Each row adds one image path under its stage_id.
				StaticVarRestore.gamePlayO.addInstruction(stage_id, instructionImageUri);
				rs.moveToNext();

			}
			rs.close();
			return "success";
		}
		rs.close();
		return "fail";
	}

	/**
	 * Applies saved progress to stages already in gamePlayO, matching by spot_key_id; records
	 * whose spot has no loaded stage are skipped. Returns "fail" when there are no records.
	 */
	public static String getUserGameStageRecordData(int game_id,
											Context con) {

		// group by spot_key_id keeps one record per spot, and ORDER BY stage_id makes index i
		// follow stage order.
		String selects = "select * from user_game_stage_record where game_id = "
				+ game_id + " group by spot_key_id ORDER BY stage_id";

		Cursor rs = db.rawQuery(selects, null);

		int stage_finish;
		int spot_key_id;
		int stage_for_detection;
		int stage_answer_status;

		if(rs.getCount() != 0){
			rs.moveToFirst();

			for(int i = 0;i<rs.getCount();i++){
				stage_finish 			= rs.getInt(rs.getColumnIndex("stage_finish"));
				spot_key_id 			= rs.getInt(rs.getColumnIndex("spot_key_id"));
				stage_for_detection 	= rs.getInt(rs.getColumnIndex("stage_for_detection"));
				stage_answer_status 	= rs.getInt(rs.getColumnIndex("stage_answer_status"));

				// Stages are looked up by spot_key_id in the list getStageData built.
				if(StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id) != null){
					if(stage_finish == 1){
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setStageFinish(true);
						// With sequential play each finished record sets the step to its index
						// plus one. Example: records finished, unfinished, finished set the step
						// to 1 and then 3.
						if(StaticVarRestore.gamePlayO.getGameStageSequence()){
							StaticVarRestore.gamePlayO.setGameStep(i+1);
						}
					}else{
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setStageFinish(false);
					}

					// Only a stored 1 counts as true for the detection and answer flags.
					if(stage_for_detection == 1){
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setForDetection(true);
					}else{
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setForDetection(false);
					}

					if(stage_answer_status == 1){
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setTmAnswerStatus(true);
					}else{
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setTmAnswerStatus(false);
					}
				}
				if(Constant.sqliteLogDebug){
					Log.i("CallDBSQLMethod",Integer.toString(stage_finish));
				}
				rs.moveToNext();

			}
			rs.close();
			return "success";
		}
		rs.close();
		// An empty record table leaves every stage with its default flags.
		return "fail";
	}


	/**
	 * Collects image column values for a guide into a JSON array: one object for the game row,
	 * then one per stage with its content row's image columns added.
	 */
	public static JSONArray getImageData(Context con, int gameId) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		// The array is returned even when empty.
		JSONArray jArr = new JSONArray();

		// The game row's image column is game_img, not the game_img_uri read by getGameData.
		Cursor gameCursor = db.rawQuery(
				"select * from game_data where game_id = " + gameId, null);
		if (gameCursor.getCount() != 0) {
			gameCursor.moveToFirst();
			for (int i = 0; i < gameCursor.getCount(); i++) {
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("game_id", gameCursor.getInt(gameCursor
							.getColumnIndex("game_id")));
					jObj.put("game_img", gameCursor.getString(gameCursor
							.getColumnIndex("game_img")));
					jArr.put(jObj);
					gameCursor.moveToNext();
				} catch (Exception e) {
					if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				}
			}
		}
		gameCursor.close();

		// Every stage row of the guide, with no grouping.
		Cursor stageCursor = db.rawQuery(
				"select * from game_stage_data where game_id = " + gameId, null);
		if (stageCursor.getCount() != 0) {
			stageCursor.moveToFirst();
			for (int i = 0; i < stageCursor.getCount(); i++) {
				// One object per stage, holding its own image columns and those of its content
				// row.
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("stage_id", stageCursor.getInt(stageCursor
							.getColumnIndex("stage_id")));
					jObj.put("stage_img", stageCursor.getString(stageCursor
							.getColumnIndex("stage_img")));
					jObj.put("recognition_scene_img",
							stageCursor.getString(stageCursor
									.getColumnIndex("recognition_scene_img")));
					jObj.put("recognition_result_img",
							stageCursor.getString(stageCursor
									.getColumnIndex("recognition_result_img")));
					// Content keys are read so the content images can be looked up below.
					int contentCheck = stageCursor.getInt(stageCursor
							.getColumnIndex("content_check"));
					int contentType = stageCursor.getInt(stageCursor
							.getColumnIndex("content_type"));
					int contentTypeId = stageCursor.getInt(stageCursor
							.getColumnIndex("content_type_id"));
					jObj.put("content_check", contentCheck);
					jObj.put("content_type", contentType);
					jObj.put("content_type_id", contentTypeId);
					jObj.put("stage_id", stageCursor.getInt(stageCursor
							.getColumnIndex("stage_id")));

					if (contentCheck == 1) {// only when got content, need to
											// query content image

						switch (contentType) {

						case 1:
							Cursor ct1Cursor = db.rawQuery(
									"select * from content_type_1 where content_type_id = "
											+ contentTypeId, null);
							if (ct1Cursor.getCount() != 0) {
								ct1Cursor.moveToFirst();
								// Content columns are merged into the stage object under their own
								// names.
								for (int j = 0; j < ct1Cursor.getCount(); j++) {
									jObj.put(
											"stage_content_image",
											ct1Cursor.getString(ct1Cursor
													.getColumnIndex("stage_content_image")));
									ct1Cursor.moveToNext();
								}
							}
							ct1Cursor.close();
							break;

						case 3:
							// rumor
							Cursor ct3Cursor = db.rawQuery(
									"select * from content_type_rumor where content_type_id = "
											+ contentTypeId, null);
							if (ct3Cursor.getCount() != 0) {
								ct3Cursor.moveToFirst();
								for (int j = 0; j < ct3Cursor.getCount(); j++) {
									// Rumor image columns are exported under the same names they
									// have in the table.
									jObj.put(
											"center_image_happy",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("center_image_happy")));
									jObj.put(
											"center_image_peace",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("center_image_peace")));
									jObj.put(
											"center_image_angry",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("center_image_angry")));
									jObj.put(
											"center_image_angry_left",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("center_image_angry_left")));
									jObj.put(
											"center_image_angry_right",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("center_image_angry_right")));
									jObj.put(
											"move_image_left",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("move_image_left")));
									jObj.put(
											"move_image_right",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("move_image_right")));
									jObj.put(
											"background_image",
											ct3Cursor.getString(ct3Cursor
													.getColumnIndex("background_image")));
									ct3Cursor.moveToNext();
								}
							}
							ct3Cursor.close();
							break;

						case 4:
							// wine
							Cursor ct4Cursor = db.rawQuery(
									"select * from content_type_wine where content_type_id = "
											+ contentTypeId, null);
							if (ct4Cursor.getCount() != 0) {
								ct4Cursor.moveToFirst();
								for (int j = 0; j < ct4Cursor.getCount(); j++) {
									jObj.put(
											"center_image_empty",
											ct4Cursor.getString(ct4Cursor
													.getColumnIndex("center_image_empty")));
									jObj.put(
											"center_image_low",
											ct4Cursor.getString(ct4Cursor
													.getColumnIndex("center_image_low")));
									jObj.put(
											"center_image_high",
											ct4Cursor.getString(ct4Cursor
													.getColumnIndex("center_image_high")));
									jObj.put(
											"center_image_full",
											ct4Cursor.getString(ct4Cursor
													.getColumnIndex("center_image_full")));
									jObj.put(
											"background_image",
											ct4Cursor.getString(ct4Cursor
													.getColumnIndex("background_image")));
									ct4Cursor.moveToNext();
								}
							}
							ct4Cursor.close();
							break;

						case 5:
							// move
							Cursor ct5Cursor = db.rawQuery(
									"select * from content_type_move where content_type_id = "
											+ contentTypeId, null);
							if (ct5Cursor.getCount() != 0) {
								ct5Cursor.moveToFirst();
								for (int j = 0; j < ct5Cursor.getCount(); j++) {
									jObj.put(
											"hint_image",
											ct5Cursor.getString(ct5Cursor
													.getColumnIndex("hint_image")));
									jObj.put(
											"target_image",
											ct5Cursor.getString(ct5Cursor
													.getColumnIndex("target_image")));
									jObj.put(
											"background_image",
											ct5Cursor.getString(ct5Cursor
													.getColumnIndex("background_image")));
									ct5Cursor.moveToNext();
								}
							}
							ct5Cursor.close();
							break;

						case 6:
							// voice
							Cursor ct6Cursor = db.rawQuery(
									"select * from content_type_voice where content_type_id = "
											+ contentTypeId, null);
							if (ct6Cursor.getCount() != 0) {
								ct6Cursor.moveToFirst();
								for (int j = 0; j < ct6Cursor.getCount(); j++) {
									jObj.put(
											"question_image",
											ct6Cursor.getString(ct6Cursor
													.getColumnIndex("question_image")));
									jObj.put(
											"background_image",
											ct6Cursor.getString(ct6Cursor
													.getColumnIndex("background_image")));
									ct6Cursor.moveToNext();
								}
							}
							ct6Cursor.close();
							break;

						case 7:
							// boat
							Cursor ct7Cursor = db.rawQuery(
									"select * from content_type_boat where content_type_id = "
											+ contentTypeId, null);
							if (ct7Cursor.getCount() != 0) {
								ct7Cursor.moveToFirst();
								for (int j = 0; j < ct7Cursor.getCount(); j++) {
									jObj.put(
											"shake_image_1",
											ct7Cursor.getString(ct7Cursor
													.getColumnIndex("shake_image_1")));
									jObj.put(
											"shake_image_2",
											ct7Cursor.getString(ct7Cursor
													.getColumnIndex("shake_image_2")));
									jObj.put(
											"target_image",
											ct7Cursor.getString(ct7Cursor
													.getColumnIndex("target_image")));
									jObj.put(
											"background_image",
											ct7Cursor.getString(ct7Cursor
													.getColumnIndex("background_image")));
									ct7Cursor.moveToNext();
								}
							}
							ct7Cursor.close();
							break;

						case 8:
							// dragon
							Cursor ct8Cursor = db.rawQuery(
									"select * from content_type_dragon where content_type_id = "
											+ contentTypeId, null);
							if (ct8Cursor.getCount() != 0) {
								ct8Cursor.moveToFirst();
								for (int j = 0; j < ct8Cursor.getCount(); j++) {
									jObj.put(
											"target_image",
											ct8Cursor.getString(ct8Cursor
													.getColumnIndex("target_image")));
									jObj.put(
											"target_hit_image",
											ct8Cursor.getString(ct8Cursor
													.getColumnIndex("target_hit_image")));
									jObj.put(
											"move_image",
											ct8Cursor.getString(ct8Cursor
													.getColumnIndex("move_image")));
									jObj.put(
											"background_image",
											ct8Cursor.getString(ct8Cursor
													.getColumnIndex("background_image")));
									ct8Cursor.moveToNext();
								}
							}
							ct8Cursor.close();
							break;

						}
					}

				} catch (Exception e) {
					if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				}
				// The stage object is added after the try, so a read failure part way still
				// exports the keys set before it.
				jArr.put(jObj);
				stageCursor.moveToNext();
			}
		}
		stageCursor.close();
		// Game object first, then one object per stage.
		return jArr;
	}

	/**
	 * Maps each speaker's person_id, as text, to the person_image column; null when the guide has
	 * no conversation rows.
	 */
	public static HashMap<String, String> getConversationImageData(Context con,
			int gameId) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		// group by person_id keeps one row per speaker.
		Cursor conversationCursor = db.rawQuery(
				"select * from conversation where game_id = " + gameId
						+ " Group By person_id Order By person_id", null);

		if (conversationCursor.getCount() != 0) {
			HashMap<String, String> result = new HashMap<String, String>();
			conversationCursor.moveToFirst();
			for (int i = 0; i < conversationCursor.getCount(); i++) {
				int personId = conversationCursor.getInt(conversationCursor
						.getColumnIndex("person_id"));
				String personImgUri = conversationCursor
						.getString(conversationCursor
								.getColumnIndex("person_image"));

				// The key is the id as text, so person 3 is stored under "3".
				result.put(Integer.toString(personId), personImgUri);
				conversationCursor.moveToNext();
			}
			conversationCursor.close();
			return result;
		} else {
			conversationCursor.close();
			return null;
		}

	}

	/**
	 * Maps instruction_id, read as text, to instruction_image for a guide; null when there is
	 * none.
	 */
	public static HashMap<String, String> getinstructionImageData(Context con,
			int gameId) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		Cursor instructionCursor = db
				.rawQuery(
						"select * from instruction where game_id = " + gameId
								+ " Order By stage_id, instruction_order ",
						null);

		if (instructionCursor.getCount() != 0) {
			HashMap<String, String> result = new HashMap<String, String>();
			instructionCursor.moveToFirst();
			for (int i = 0; i < instructionCursor.getCount(); i++) {
				// instruction_id is read as a string to serve as the map key.
				String resultKey = instructionCursor
						.getString(instructionCursor
								.getColumnIndex("instruction_id"));
				String resultValue = instructionCursor
						.getString(instructionCursor
								.getColumnIndex("instruction_image"));

				result.put(resultKey, resultValue);
				instructionCursor.moveToNext();
			}
			instructionCursor.close();
			return result;
		} else {
			instructionCursor.close();
			return null;
		}

	}

	/**
	 * Seeds the draft game row with placeholders: the "null_string" sentinel for text,
	 * Constant.NULL_URI for the image, and 0 for both step counters. checkTempData then reports a
	 * draft in progress.
	 */
	public static void createTempGameData(Context con) {
		ContentValues cv = new ContentValues();
		// "null_string" is the text sentinel also used for draft stages and content table lookups.
		cv.put("game_name", "null_string");
		cv.put("game_img_uri",
				Constant.NULL_URI.toString());
		cv.put("game_intro", "null_string");
		cv.put("game_step", 0);
		cv.put("game_stage_step", 0);
		// The insert result is ignored; a failed insert leaves no draft row.
		CallDBSQLMethod.InsertDataBaseData(con,
				"temp_game_data", cv);
	}

	/**
	 * Inserts a draft stage row with placeholder text, NULL_URI images, -1.0 for coordinates and
	 * angles and -1 for content type, id and item. order_num is the last index of the current
	 * draft stage list, or 0 without a draft or with an empty list.
	 */
	public static void createTempStageData(Context con, int stage_id) {
		ContentValues cv = new ContentValues();
		cv.put("stage_id", stage_id);
		cv.put("stage_name", "null_string");
		cv.put("stage_intro",
				"null_string");
		cv.put("stage_img_uri",
				Constant.NULL_URI.toString());
		// -1.0 is the placeholder for every coordinate and angle until the stage is edited.
		cv.put("stage_long", -1.0);
		cv.put("stage_lat", -1.0);
		cv.put("stage_angle_x", -1.0);
		cv.put("stage_angle_y", -1.0);
		cv.put("stage_angle_z", -1.0);
		cv.put(
				"recognition_scene_img_uri",
				Constant.NULL_URI.toString());
		cv.put(
				"recognition_result_img_uri",
				Constant.NULL_URI.toString());
		cv.put(
				"recognition_result_text",
				"null_string");
		cv.put("content_check", 0);
		// -1 is the placeholder for content type, content id and item.
		cv.put("content_type", -1);
		cv.put("content_type_id", -1);
		cv.put("item", -1);
		if (StaticVarRestore.gameO != null) {
			if (StaticVarRestore.gameO.getStageList() != null
					&& StaticVarRestore.gameO.getStageList().size() != 0) {
				// Example: three stages in gameO give order_num 2.
				cv.put("order_num",
						StaticVarRestore.gameO.getStageList().size() - 1);
			} else {
				cv.put("order_num", 0);
			}
		} else {
			cv.put("order_num", 0);
		}

		CallDBSQLMethod.InsertDataBaseData(con,
				"temp_game_stage_data", cv);
	}

	/**
	 * True when temp_game_data holds any row, meaning a draft can be restored.
	 */
	public static boolean checkTempData(Context con) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		Cursor gameCursor = db.rawQuery("select * from temp_game_data", null);
		if (gameCursor.getCount() != 0) {
			gameCursor.close();
			return true;
		} else {
			gameCursor.close();
			return false;
		}
	}

	/**
	 * Restores a saved draft: rebuilds StaticVarRestore.gameO from temp_game_data, passes the
	 * saved game_step to CreateFrame, then rebuilds each draft stage in order_num order and adds
	 * it to gameO. Returns the list position of the saved game_stage_step as converted by
	 * StageObject.
	 */
	public static int putTempDataToStaticVar(Context con) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		Cursor tempGameDataCursor = db.rawQuery("select * from temp_game_data",
				null);

		// Stays -1 when there is no draft row and is still passed to the conversion below.
		int game_stage_step = -1;
		if (tempGameDataCursor.getCount() != 0) {
			tempGameDataCursor.moveToFirst();
			for (int i = 0; i < tempGameDataCursor.getCount(); i++) {
				// A new GameObject per temp game row, so with several rows only the last survives
				// and receives the stages.
				StaticVarRestore.gameO = new GameObject();
				// get gameObject data
				int game_step = tempGameDataCursor
						.getInt(tempGameDataCursor
								.getColumnIndex("game_step"));
				game_stage_step = tempGameDataCursor
						.getInt(tempGameDataCursor
								.getColumnIndex("game_stage_step"));
				String game_name = tempGameDataCursor
						.getString(tempGameDataCursor
								.getColumnIndex("game_name"));
				String game_intro = tempGameDataCursor
						.getString(tempGameDataCursor
								.getColumnIndex("game_intro"));
				// Any nonzero sequence flag restores sequential play.
				int game_stage_squence = tempGameDataCursor
						.getInt(tempGameDataCursor
								.getColumnIndex("stage_squence"));
				int game_type = tempGameDataCursor
						.getInt(tempGameDataCursor
								.getColumnIndex("game_type"));
				int game_publicity = tempGameDataCursor
						.getInt(tempGameDataCursor
								.getColumnIndex("publicity"));
				int game_language = tempGameDataCursor
						.getInt(tempGameDataCursor
								.getColumnIndex("game_language"));
				String game_img_uri = tempGameDataCursor
						.getString(tempGameDataCursor
								.getColumnIndex("game_img_uri"));

				// put data into static var
				StaticVarRestore.gameO.setGameIntro(game_intro);
				// The image path is parsed to a Uri for the draft.
				StaticVarRestore.gameO.setGameImgUri(Uri.parse(game_img_uri));
				StaticVarRestore.gameO.setGameName(game_name);
				StaticVarRestore.gameO.setGameType(game_type);
				StaticVarRestore.gameO.setPublicity(game_publicity);
				StaticVarRestore.gameO.setGameLanguage(game_language);
				if (game_stage_squence == 0) {
					StaticVarRestore.gameO.setGameStageSquence(false);
				} else {
					StaticVarRestore.gameO.setGameStageSquence(true);
				}
				// The saved step is handed to CreateFrame before the stage rows are read.
				CreateFrame.setCurrentView(game_step);

				tempGameDataCursor.moveToNext();
			}

			// Draft stages are loaded only when a temp game row exists, in the order_num order
			// saveStageDataOrder writes.
			Cursor tempStageCursor = db
					.rawQuery(
							"select * from temp_game_stage_data ORDER BY order_num ASC ",
							null);

			if (tempStageCursor.getCount() != 0) {
				tempStageCursor.moveToFirst();
				for (int j = 0; j < tempStageCursor.getCount(); j++) {
					StaticVarRestore.stageO = new StageObject();

					// get stageObject data
					double stage_long = tempStageCursor
							.getDouble(tempStageCursor
									.getColumnIndex("stage_long"));
					double stage_lat = tempStageCursor
							.getDouble(tempStageCursor
									.getColumnIndex("stage_lat"));

					double stage_angle_x = tempStageCursor
							.getDouble(tempStageCursor
									.getColumnIndex("stage_angle_x"));
					double stage_angle_y = tempStageCursor
							.getDouble(tempStageCursor
									.getColumnIndex("stage_angle_y"));
					double stage_angle_z = tempStageCursor
							.getDouble(tempStageCursor
									.getColumnIndex("stage_angle_z"));

					String recognition_scene_img_uri = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("recognition_scene_img_uri"));
					int stage_id = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("stage_id"));
					String stage_name = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("stage_name"));
					String stage_intro = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("stage_intro"));
					String stage_img_uri = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("stage_img_uri"));
					int stage_recognition_check = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("stage_recognition_check"));
					String recognition_result_img_uri = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("recognition_result_img_uri"));
					String recognition_result_text = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("recognition_result_text"));
					int content_check = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("content_check"));
					int content_type = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("content_type"));
					int content_type_id = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("content_type_id"));
					int item = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("item"));
					int stage_voice_check = tempStageCursor
							.getInt(tempStageCursor
									.getColumnIndex("stage_voice_check"));
					String stage_voice = tempStageCursor
							.getString(tempStageCursor
									.getColumnIndex("stage_voice"));

					// put data into static var
					StaticVarRestore.stageO = new StageObject();
					// Location and orientation go through their own setters.
					StaticVarRestore.stageO.changeStageLocation(stage_long,
							stage_lat);
					StaticVarRestore.stageO.changeStageOrientation(
							stage_angle_x, stage_angle_y, stage_angle_z);
					StaticVarRestore.stageO.setStageId(stage_id);
					StaticVarRestore.stageO.setStageName(stage_name);
					StaticVarRestore.stageO.setStageIntro(stage_intro);
					StaticVarRestore.stageO.setStageImageUri(Uri
							.parse(stage_img_uri));

					StaticVarRestore.stageO.setRecognitionResultUri(Uri
							.parse(recognition_result_img_uri));
					StaticVarRestore.stageO.setRecognitionSceneUri(Uri
							.parse(recognition_scene_img_uri));
					// Only a stored 1 turns recognition on.
					if (stage_recognition_check == 1) {
						StaticVarRestore.stageO
								.setStageRecognitionCheck(true);
					} else {
						StaticVarRestore.stageO
								.setStageRecognitionCheck(false);
					}

					StaticVarRestore.stageO.setStageContentType(content_type);
					StaticVarRestore.stageO.setStageItem(item);
					StaticVarRestore.stageO
							.setRecResultText(recognition_result_text);

					// content_check 0 gives no content, 1 loads it; other values leave the flag as
					// the new StageObject has it.
					if (content_check == 0) {
						StaticVarRestore.stageO.setStageContentCheck(false);
					} else if (content_check == 1) {
						StaticVarRestore.stageO.setStageContentCheck(true);
						// Only content type 1 has a draft table, so other types restore no
						// content.
						if (content_type == 1) {
							Cursor tempContentCursor = db.rawQuery(
									"select * from temp_content_type_1 where content_type_id = "
											+ content_type_id, null);
							// A missing content row leaves the stage without content text or
							// image.
							if (tempContentCursor.getCount() != 0) {
								tempContentCursor.moveToFirst();
								String contentText = tempContentCursor
										.getString(tempContentCursor
												.getColumnIndex("stage_content_text"));
								String contentImage = tempContentCursor
										.getString(tempContentCursor
												.getColumnIndex("stage_content_image"));
								StaticVarRestore.stageO
										.setStageContentText(contentText);
								StaticVarRestore.stageO
										.setStageContentOneImageUri(Uri
												.parse(contentImage));
							}
							tempContentCursor.close();
						}
					}

					// Only a stored 1 turns voice on.
					if (stage_voice_check == 1) {
						StaticVarRestore.stageO.setStageVoiceCheck(true);
					} else {
						StaticVarRestore.stageO.setStageVoiceCheck(false);
					}
					// The voice path is kept as a string, unlike the image columns parsed to Uri.
					StaticVarRestore.stageO.setStageVoiceUri(stage_voice);

					// Completeness is worked out from the fields set above, so it is computed
					// last.
					if (StaticVarRestore.stageO.checkStageIsComplete()) {
						StaticVarRestore.stageO.setIsComplete(true);
					} else {
						StaticVarRestore.stageO.setIsComplete(false);
					}
					// Every draft stage is added, complete or not; the flag set just before
					// records which.
					StaticVarRestore.gameO
							.addCompletedStage(StaticVarRestore.stageO);
					tempStageCursor.moveToNext();
				}
			}
			tempStageCursor.close();
		}
		// Converts the saved stage id into its index in the rebuilt list.
		int position = StageObject
				.transferStageIdToStageListPosition(game_stage_step);
		tempGameDataCursor.close();
		return position;
	}

	/**
	 * Inserts a draft content row and links it to its draft stage: the new row id goes through
	 * ContentValuesParser to build the stage update, which is written to temp_game_stage_data for
	 * stageId. Returns false only when the insert reports -1.
	 */
	public static boolean insertTempContentTypeData(Context con, int stageId,
			ContentValues cv, int contentType) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		long result = 0;
		// Only type 1 inserts; any other type skips the insert and result stays 0.
		switch (contentType) {
		case 1:
			result = db.insert(
					"temp_content_type_1", "", cv);
			break;
		}
		// insert reports failure as -1, and the stage is then left unlinked.
		if (result == -1) {
			return false;
		} else {
			// The parser turns the new content row id into the values stored on the stage.
			ContentValues returnCv = ContentValuesParser
					.stageContentTypeTempDataParser(con, contentType, result);
			// The stage row is matched by stage_id.
			CallDBSQLMethod.UpdateDataBaseData(con, returnCv,
					"temp_game_stage_data", "stage_id = "
							+ stageId);
			return true;
		}
	}


    /**
     * Inserts a published content row into the table for its type and returns the new row id as an
     * int, -1 when the insert failed, or 0 for a type without a table such as 2.
     */
    public static int insertContentTypeData(Context con, int stageId, ContentValues cv, int contentType, int gameId) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        long num = 0;
        // Same type-to-table mapping that getStageData and DeleteGameData use.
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

            // Unknown types insert nothing, so num stays 0.
            default: {
                break;
            }
        }
        return (int) num;
    }

    /**
     * Writes each draft stage's current list index as order_num, matched by stage_id, so
     * putTempDataToStaticVar later restores that order; then stores the sequence flag on the draft
     * game row. Needs StaticVarRestore.gameO set; always returns "success".
     */
    public static String saveStageDataOrder(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        // Example: a list of stages 8, 5, 9 writes order_num 0, 1, 2 to those stage ids.
        for (int i = 0; i < StaticVarRestore.gameO.getStageList().size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("order_num", i);
            // Each update reopens db through UpdateDataBaseData.
            UpdateDataBaseData(con, cv, "temp_game_stage_data", "stage_id = " + StaticVarRestore.gameO.getStageList().get(i).getStageId());
        }

        int val = 0;
        // The boolean is stored as 1 or 0.
        if (StaticVarRestore.gameO.getGameStageSquence()){
            val = 1;
        }

        ContentValues cv = new ContentValues();
        cv.put("stage_squence", val);
        // The null where updates every row of temp_game_data.
        UpdateDataBaseData(con, cv, "temp_game_data", null);

        return "success";
    }

    /**
     * Resets stage_finish to 0 for every record of a guide, leaving visit counts as they were.
     */
    public static void clearGameStepRecord(Context con, int gameId){
        ContentValues cv = new ContentValues();

        cv.put("stage_finish", 0);
        // Records with other game ids are not touched.
        UpdateDataBaseData(con, cv, "user_game_stage_record",
                "game_id = " + gameId);
    }


    /**
     * Marks one spot of a guide as finished. With no matching record, update changes no rows and
     * nothing is inserted.
     */
    public static void updateGameStepRecord(Context con, int gameId, int spotKeyId){
        ContentValues cv = new ContentValues();

        cv.put("stage_finish", 1);
        // Both game_id and spot_key_id must match.
        UpdateDataBaseData(con, cv, "user_game_stage_record",
                "game_id = " + gameId + " AND " +
                        "spot_key_id = "  +spotKeyId);
    }

    /**
     * Appends one ad visit row; getAdVisitCountData later exports these rows and
     * DeleteDBAdVisitData clears them.
     */
    public static void addAdVisitRecord(Context con, int adId, int userId, String spotVisitTime, String type) {
        ContentValues cv = new ContentValues();
        cv.put("ad_id", adId);
        cv.put("user_id", userId);
        cv.put("time", spotVisitTime);
        cv.put("type", type);

        // The insert result is ignored.
        InsertDataBaseData(con, "ad_visit_record", cv);
    }

    /**
     * Appends one preview row per spot preview; getSpotPreviewCountData exports them and
     * DeleteDBSpotPreviewData clears them.
     */
    public static void addSpotPreviewRecord(Context con, int id, int userId, String spotPreviewTime) {
        ContentValues cv = new ContentValues();
        cv.put("spot_key_id", id);
        cv.put("user_id", userId);
        cv.put("time", spotPreviewTime);

        InsertDataBaseData(con, "spot_preview_record", cv);
    }

    /**
     * Packs every preview record into {"data_array": [...]}, putting the userId argument, narrowed
     * to int, in each entry in place of the stored user column. Null when the table is empty or a
     * read throws.
     */
    public static JSONObject getSpotPreviewCountData(Context con, long userId){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        // Every row is exported, with no filter by user.
        String query = "select * from spot_preview_record";
        Cursor cur = db.rawQuery(query, null);

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject obj = new JSONObject();

                    // Each entry carries the spot key and the stored time text.
                    obj.put("spot_key_id", cur.getInt(cur.getColumnIndex("spot_key_id")));
                    obj.put("time", cur.getString(cur.getColumnIndex("time")));
                    obj.put("user_id", (int) userId);
                    jArray.put(obj);

                    cur.moveToNext();
                }

                // data_array is the one key of the returned object.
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
     * Exports every tour rating with the userId argument in each entry; null when there are none
     * or a read throws.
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

                    // guide_rank is exported as guide_comment_rank.
                    obj.put("guide_comment_rank", cur.getInt(cur.getColumnIndex("guide_rank")));
                    // comment_message is exported as guide_comment_content.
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
     * Exports every ad visit with its type text and the userId argument; null when none or on
     * error.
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
                    // type is the text stored by addAdVisitRecord.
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
     * Exports every guide deletion record with the userId argument; null when none or on error.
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
                    // The download id is exported beside the guide id.
                    obj.put("guide_download_id", cur.getInt(cur.getColumnIndex("guide_download_id")));
                    // delete_guide_record_time is exported under the shorter key "time".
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
     * Returns the last non-negative guide_download_id among the guide's rows, or -1 when there are
     * none, all are negative, or the read fails. Example: rows 4, -1, 7 give 7; rows of -1 only
     * give -1.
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
                    // Negative ids are passed over and never replace an earlier good one.
                    if (id >= 0){
                        guideDownloadId = id;
                    }
                    cur.moveToNext();
                }
                cur.close();
                // -1 doubles as the not-found value.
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
     * Records one spot visit; gameId is stored as guide_id and stageId as spot_id, along with the
     * marker and the beacon battery level.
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

        // The insert result is ignored.
        InsertDataBaseData(con, "spot_visit_record", cv);
    }

    /**
     * Adds one to stage_visit_count: takes the value from the last matching record, adds one and
     * writes the sum to every matching record. Example: a stored 4 becomes 5. With no matching
     * record the count becomes 1 but no row is changed.
     */
    public static void updateStageVisitCountRecord(Context con, int gameId, int stageId) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        int count = 0;

        // Matched by both game_id and stage_id.
        String query = "select * from user_game_stage_record where " +
                "game_id = " + gameId + " AND " +
                "stage_id = " + stageId;
        Cursor cur = db.rawQuery(query, null);

        if (cur.getCount() != 0) {
            cur.moveToFirst();
            // With several matching rows the last one read supplies the count.
            for (int i = 0; i < cur.getCount(); i++) {
                count = cur.getInt(cur.getColumnIndex("stage_visit_count"));
                cur.moveToNext();
            }
        }
        cur.close();

        count++;

        ContentValues cv = new ContentValues();
        cv.put("stage_visit_count", count);

        // The same filter as the read, so every matching record gets the new count.
        UpdateDataBaseData(con, cv, "user_game_stage_record",
                "game_id = " + gameId + " AND " +
                        "stage_id = "  + stageId);
    }

    /**
     * Exports every spot visit with the client OS from InfoUtils added and the userId argument in
     * each entry; null when none or on error.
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
                    // marker_id and battery level are read with getString, so they appear as JSON
                    // strings.
                    obj.put("marker_id", cur.getString(cur.getColumnIndex("marker_id")));
                    obj.put("bcn_battery_level", cur.getString(cur.getColumnIndex("bcn_battery_level")));
                    obj.put("type", cur.getString(cur.getColumnIndex("type")));
                    // The OS value is added at export time, not stored with the visit.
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
     * Empties spot_visit_record through clearTableData, including its VACUUM, and returns true
     * either way.
     */
    public static boolean DeleteDBStageVisitData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "spot_visit_record");

        return true;
    }

    /**
     * Returns records whose status is 0; null when none match or a read throws.
     */
    public static ArrayList<GuideSpotRecord> getGuideSpotRecordData(Context con){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        // Only rows with status 0 are returned.
        String query = "select * from guide_spot_record where status = 0";
        Cursor cur = db.rawQuery(query, null);

        ArrayList<GuideSpotRecord> recordList = new ArrayList<>();

        if (cur.getCount() != 0) {
            try{
                cur.moveToFirst();
                for (int i = 0; i < cur.getCount(); i++) {
                    // id is read as a string.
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
     * Returns the first record for one spot and user; null when none match or a read fails.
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
                // Only the first matching row is used; others are left unread.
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

    /**
     * Empties ad_visit_record through clearTableData and returns true either way.
     */
    public static boolean DeleteDBAdVisitData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "ad_visit_record");
        return true;
    }

    /**
     * Empties spot_preview_record through clearTableData and returns true either way.
     */
    public static boolean DeleteDBSpotPreviewData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "spot_preview_record");
        return true;
    }

    /**
     * Empties tour_rating through clearTableData and returns true either way.
     */
    public static boolean DeleteDBTourRatingData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "tour_rating");
        return true;
    }

    /**
     * Empties delete_guide_record_data through clearTableData and returns true either way.
     */
    public static boolean DeleteDBGuideDeleteRecordData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        clearTableData(con, "delete_guide_record_data");

        return true;
    }

    /**
     * Returns every language name ordered by language_id, so list position follows ascending id;
     * null when the table is empty or on error.
     */
    public static ArrayList<String> getLanguageType(Context con){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        // The ORDER BY fixes the list order.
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
     * Returns (type_id, name) pairs with the name in the requested language; null when there are
     * no types or a read fails.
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
                    // languageType 0 reads name_zh, 3 reads name_jp, and any other value reads
                    // name_en. Example: languageType 3 with an empty name_jp ends up with name_en.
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

                    // type_id is the key paired with the chosen name.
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
     * Returns the three version ids from update_version (the last row's if several), zeros for all
     * three when the table is empty, or null on error. It closes db on every path, so a method
     * that queries db without reopening must not run next.
     */
    public static JSONObject getUpdateVersion(Context con){
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        JSONObject json = new JSONObject();

        try{
            String query = "select * from update_version";
            Cursor cur = db.rawQuery(query, null);

            // An empty table reports zero for every version.
            if (cur.getCount() != 0) {
                cur.moveToFirst();
                // With several rows the last one's values remain in the object.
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
                // db is closed before returning; the next caller has to reopen through the helper.
                db.close();
                return json;
            }
            else {
                // Zeros stand in when no version row has been stored yet.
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
            // The handle is closed on the error path too.
            db.close();
            return null;
        }
    }

    /**
     * True when update_version holds any row.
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
     * Returns one page of 12 friends grouped by user_id; null when the page is empty or on error.
     */
    public static ArrayList<UserObject> getFriendList(Context con, int page) {
        // Example: page 2 gives offset 24, the 25th to 36th friends.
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
                // LIMIT 12 matches the page size used to compute the offset.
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

                    // The stored image URL is passed to UserObject.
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

	/**
	 * Returns one page of 12 followed users grouped by user_id, or the whole list for a negative
	 * batch; null when empty or on error.
	 */
	public static ArrayList<UserObject> getFollowList(Context con, int batch_num) {
		int offset = batch_num * 12;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ArrayList<UserObject> follow_list = new ArrayList<UserObject>();
		try {
			StringBuilder selectAllFollowListSQLQueryBuilder = new StringBuilder();
			selectAllFollowListSQLQueryBuilder.append("select * from follow_list GROUP BY user_id");
			// A negative batch gives a negative offset, so the LIMIT clause is left off and the
			// whole list is read.
			if (offset >= 0){
				selectAllFollowListSQLQueryBuilder.append(" LIMIT 12 OFFSET " + offset);
		    }
			Cursor follow_cursor = db.rawQuery(selectAllFollowListSQLQueryBuilder.toString(), null);
			if (follow_cursor.getCount() != 0) {
				follow_cursor.moveToFirst();
				for (int i = 0; i < follow_cursor.getCount(); i++) {
					     int user_id = follow_cursor.getInt(follow_cursor.getColumnIndex("user_id"));
					     String user_name = follow_cursor.getString(follow_cursor.getColumnIndex("user_name"));
						 int update_status = follow_cursor.getInt(follow_cursor.getColumnIndex("update_status"));
					     int follow_num = follow_cursor.getInt(follow_cursor.getColumnIndex("follow_num"));
					     int user_auth = follow_cursor.getInt(follow_cursor.getColumnIndex("user_auth"));
					     int game_create_num = follow_cursor.getInt(follow_cursor.getColumnIndex("game_create_num"));
					     int game_recommend_num = follow_cursor.getInt(follow_cursor.getColumnIndex("game_recommend_num"));
						 follow_cursor.getString(follow_cursor.getColumnIndex("user_image_uri"));
					     String user_image_url = follow_cursor.getString(follow_cursor.getColumnIndex("user_image_url"));
					     // Each entry carries the follow count and update status read from the
					     // row.
					     follow_list.add(new UserObject(user_id, follow_num, user_name, user_image_url, update_status, user_auth, game_recommend_num, game_create_num));
					     follow_cursor.moveToNext();
				}
				follow_cursor.close();
				return follow_list;
			} else {
				follow_cursor.close();
				return null;
			}
		} catch (Exception e) {
			if ( Constant.sqliteLogDebug )
				Log.e("CallDBSQLMethod", e.toString());
			return null;
		}
	}
	
	/**
	 * Builds notification objects for every notification_list row; null when the table is empty or
	 * a read fails.
	 */
	public static ArrayList<NotificationObject> getNotificationList(Context con) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ArrayList<NotificationObject> follow_list = new ArrayList<NotificationObject>();
		try {
			StringBuilder selectAllNotificationListSQLQueryBuilder = new StringBuilder();
			selectAllNotificationListSQLQueryBuilder.append("select * from notification_list");
			Cursor notification_cursor = db.rawQuery(selectAllNotificationListSQLQueryBuilder.toString(), null);
			if (notification_cursor.getCount() != 0) {
				notification_cursor.moveToFirst();
				for (int i = 0; i < notification_cursor.getCount(); i++) {
					     long notification_id = notification_cursor.getInt(notification_cursor.getColumnIndex("notification_id"));
					     int notification_type = notification_cursor.getInt(notification_cursor.getColumnIndex("notification_type"));
						 int update_status = notification_cursor.getInt(notification_cursor.getColumnIndex("update_status"));
						 // Type 0 pairs a game with a user, type 1 carries only a user, and type 2
						 // a user followed by a game.
						 switch (notification_type) {
							// The user_* columns build the user, and the guide_* and game_*
							// columns build the ArGame.
							case 0:
								long follower_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("user_id"));
							    String follower_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("user_name"));
								int follower_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("user_auth"));
						        int follower_game_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_create_num"));
						        int follower_game_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_recommend_num"));
						  	    String follower_user_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("user_image_uri"));
								
								int follow_guide_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_id"));
								String follow_guide_display_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_name"));
								String follow_description = notification_cursor.getString(notification_cursor.getColumnIndex("description"));
								double follow_game_avg_rank = notification_cursor.getDouble(notification_cursor.getColumnIndex("game_avg_rank"));
								int follow_game_type = notification_cursor.getInt(notification_cursor.getColumnIndex("game_type"));
								String follow_game_stage_image = notification_cursor.getString(notification_cursor.getColumnIndex("game_stage_image"));
								String follow_game_update_time = notification_cursor.getString(notification_cursor.getColumnIndex("game_update_time"));
								String follow_game_region = notification_cursor.getString(notification_cursor.getColumnIndex("game_region"));
								int follow_game_version = notification_cursor.getInt(notification_cursor.getColumnIndex("game_version"));
								int follow_guide_zip_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_zip_version"));
								int follow_guide_pop_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_pop_version"));
								String follow_guide_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_uri"));
								
								// The guide_user_* columns describe the game owner placed inside
								// the ArGame.
								long follow_game_owner_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_id"));
								String follow_game_owner_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_name"));
								int follow_game_owner_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_auth"));
								int follow_game_owner_game_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_create_num"));
								int follow_game_owner_game_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_recommend_num"));
								String follow_game_owner_user_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_uri"));
								int follow_game_indoor_or_outdoor = notification_cursor.getInt(notification_cursor.getColumnIndex("game_indoor_or_outdoor"));
								follow_list.add(new NotificationObject(
											notification_id,  notification_type, update_status, 
				                    	    new ArGame(follow_guide_id, null, follow_guide_display_name, follow_description, follow_guide_image_url, follow_game_avg_rank, follow_game_type, -1, follow_game_stage_image, follower_user_name, follow_game_update_time, follow_game_region, null, null, follow_game_version, follow_guide_zip_version, follow_guide_pop_version, -1, follow_guide_image_url, follow_guide_image_url, -1, -1L, false,
				                    	    		new UserObject(follow_game_owner_user_id, follow_game_owner_user_image_url, follow_game_owner_user_name, follow_game_owner_user_auth, follow_game_owner_game_create_num, follow_game_owner_game_recommend_num), null, follow_game_indoor_or_outdoor, null, null, null, null, null, -1.0, -1.0, null, null, null, 0
				                    	    ), 
				                    	    new UserObject(follower_user_id, follower_user_image_url, follower_user_name, follower_user_auth, follower_game_create_num, follower_game_recommend_num)));
								notification_cursor.moveToNext();
								break;
							// Type 1 reads only the user_* columns.
							case 1:
								long like_game_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("user_id"));
							    String like_game_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("user_name"));
								int like_game_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("user_auth"));
						        int like_game_user_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_create_num"));
						        int like_game_user_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_recommend_num"));
						  	    String like_game_user_url = notification_cursor.getString(notification_cursor.getColumnIndex("user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("user_image_uri"));
								follow_list.add(new NotificationObject(
										notification_id,  notification_type, update_status, 
										new UserObject(like_game_user_id, like_game_user_url, like_game_user_name, like_game_user_auth, like_game_user_create_num, like_game_user_recommend_num)));
								notification_cursor.moveToNext();
								break;
							// Type 2 reads the same columns as type 0 but passes the user before
							// the game.
							case 2:
								long create_guide_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("user_id"));
							    String create_guide_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("user_name"));
								int create_guide_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("user_auth"));
						        int create_guide_user_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_create_num"));
						        int create_guide_user_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_recommend_num"));
						  	    String create_guide_user_url = notification_cursor.getString(notification_cursor.getColumnIndex("user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("user_image_uri"));
								
								int create_guide_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_id"));
								String create_guide_display_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_name"));
								String create_description = notification_cursor.getString(notification_cursor.getColumnIndex("description"));
								double create_game_avg_rank = notification_cursor.getDouble(notification_cursor.getColumnIndex("game_avg_rank"));
								int create_game_type = notification_cursor.getInt(notification_cursor.getColumnIndex("game_type"));
								String create_game_stage_image = notification_cursor.getString(notification_cursor.getColumnIndex("game_stage_image"));
								String create_game_update_time = notification_cursor.getString(notification_cursor.getColumnIndex("game_update_time"));
								String create_game_region = notification_cursor.getString(notification_cursor.getColumnIndex("game_region"));
								int create_game_version = notification_cursor.getInt(notification_cursor.getColumnIndex("game_version"));
								int create_guide_zip_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_zip_version"));
								int create_guide_pop_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_pop_version"));
								String create_guide_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_uri"));
								
								long create_game_owner_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_id"));
								String create_game_owner_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_name"));
								int create_game_owner_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_auth"));
								int create_game_owner_game_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_create_num"));
								int create_game_owner_game_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_recommend_num"));
								String create_game_owner_user_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_uri"));
								int create_game_indoor_or_outdoor = notification_cursor.getInt(notification_cursor.getColumnIndex("game_indoor_or_outdoor"));
								follow_list.add(new NotificationObject(
										notification_id,  notification_type, update_status, 
				                    	    new UserObject(create_guide_user_id, create_guide_user_url, create_guide_user_name, create_guide_user_auth, create_guide_user_create_num, create_guide_user_recommend_num), 
				                    	    new ArGame(create_guide_id, null, create_guide_display_name, create_description, create_guide_image_url, create_game_avg_rank, create_game_type, -1, create_game_stage_image, create_guide_user_name, create_game_update_time, create_game_region, null, null, create_game_version, create_guide_zip_version, create_guide_pop_version, -1, create_guide_image_url, create_guide_image_url, -1, -1L, false,
				                    	    		new UserObject(create_game_owner_user_id, create_game_owner_user_image_url, create_game_owner_user_name, create_game_owner_user_auth, create_game_owner_game_create_num, create_game_owner_game_recommend_num), null, create_game_indoor_or_outdoor, null, null, null, null, null, -1.0, -1.0, null, null, null, 0
				                    	    )));
								notification_cursor.moveToNext();
								break;
							default:
								follow_list = null;
						}
				}
				notification_cursor.close();
				return follow_list;
			} else {
				notification_cursor.close();
				return null;
			}
		} catch (Exception e) {
			if ( Constant.sqliteLogDebug )
				Log.e("CallDBSQLMethod", e.toString());
			return null;
		}
	}
	
	/**
	 * Sets update_status to 0 for one notification and returns true whatever the update did.
	 */
	public static boolean updateDBNotificationUpdateStatusData(Context con, long notification_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ContentValues args = new ContentValues();
		args.put("update_status", 0);
		// Matched by notification_id.
		UpdateDataBaseData(con, args, 
				   		   "notification_list",
						   "notification_id" + " = " + notification_id);
		return true;
	}
	
	/**
	 * Sets update_status to 0 for one followed user and returns true whatever the update did.
	 */
	public static boolean updateDBFollowUpdateStatusData(Context con, int user_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ContentValues args = new ContentValues();
		args.put("update_status", 0);
		UpdateDataBaseData(con, args, 
				   		   "follow_list",
						   "user_id" + " = " + user_id);
		return true;
	}
	
	/**
	 * Removes one friend; true unless delete reports -1.
	 */
	public static boolean deleteDBFriendData(Context con, long user_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		return db.delete("friend_list", "user_id" + " = " + user_id, null) != -1;
	}
	
	/**
	 * Removes one followed user; true unless delete reports -1.
	 */
	public static boolean deleteDBFollowData(Context con, long user_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		return db.delete("follow_list", "user_id" + " = " + user_id, null) != -1;
	}
	
	/**
	 * Makes sure the user's chat table exists with the same schema as CreateUserChatRecord, then
	 * reads one page of 12 messages in chat_id order; a negative batch reads them all. Null when
	 * the page is empty or a read fails.
	 */
	public static ArrayList<ChatObject> getDBUserChatData(Context con, long user_id, int batch){
		// Example: batch 1 gives offset 12, the 13th to 24th messages.
		int offset = batch * 12;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		// Example: user 42 gives user_42_chat_record.
		String table_name = new StringBuilder().append("user_").append(user_id).append("_chat_record").toString();
		String create_table_sql = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(table_name).append(" (chat_id INTEGER PRIMARY KEY AUTOINCREMENT ,direction int ,").
				append("user_id int ,").append("user_name text ,").append("user_image text ,").append("chat_text text ,").append("chat_time text )").toString();
		// Creating the table first lets a user with no messages yet return null instead of
		// failing.
		db.execSQL(create_table_sql);
		StringBuilder selectAllUserSQLQueryBuilder = new StringBuilder();
		// chat_id ascends with insertion, so the oldest messages come first.
		selectAllUserSQLQueryBuilder.append("select * from ").append(table_name).append(" ORDER BY chat_id");
		if (offset >= 0){
			selectAllUserSQLQueryBuilder.append(" LIMIT 12 OFFSET " + offset);
	    }
		Cursor user_cursor = db.rawQuery(selectAllUserSQLQueryBuilder.toString(), null);
		ArrayList<ChatObject> game_user_objs = new ArrayList<ChatObject>();
		try {
			if (user_cursor.getCount() != 0) {
				user_cursor.moveToFirst();
				for (int i = 0; i < user_cursor.getCount(); i++) {
					     int chat_direction = user_cursor.getInt(user_cursor.getColumnIndex("direction"));
					     // user_id is read as a long.
					     Long user_id_db = user_cursor.getLong(user_cursor.getColumnIndex("user_id"));
					     String chat_user_name = user_cursor.getString(user_cursor.getColumnIndex("user_name"));
					     String user_image_package = user_cursor.getString(user_cursor.getColumnIndex("user_image"));
						 String chat_text = user_cursor.getString(user_cursor.getColumnIndex("chat_text"));
					     String chat_time = user_cursor.getString(user_cursor.getColumnIndex("chat_time"));
					     game_user_objs.add(new ChatObject(chat_direction, user_id_db.longValue(), chat_user_name, user_image_package, chat_text, chat_time));
					     user_cursor.moveToNext();
				}
				user_cursor.close();
				return game_user_objs;
			} else {
				user_cursor.close();
				return null;
			}
		} catch (Exception e) {
			user_cursor.close();
			return null;
		}
	}
	
	public static boolean checkChatListUserIdExist(Context con, long user_id){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		Cursor chat_user_cursor = db.rawQuery("select * from chat_list where user_id =  " + user_id, null);
		try {
			if (chat_user_cursor.getCount() != 0) {
				chat_user_cursor.close();
				return true;
			} else {
				chat_user_cursor.close();
				return false;
			}
		} catch (Exception e) {
			chat_user_cursor.close();
			return false;
		}
	}
	
	/**
	 * Returns the newest chat_list row of each user, newest first, with direction set to -1.
	 * Returns null when the table is empty or a read throws.
	 */
	public static ArrayList<ChatObject> getDBAllChatListData(Context con){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		Cursor chat_user_cursor = db.rawQuery("select * from chat_list ORDER BY chat_time DESC", null);
		ArrayList<ChatObject> game_user_objs = new ArrayList<ChatObject>();
		ArrayList<Long> chat_user_ids = new ArrayList<Long>();
		try {
			if (chat_user_cursor.getCount() != 0) {
				chat_user_cursor.moveToFirst();
				for (int i = 0; i < chat_user_cursor.getCount(); i++) {
					     Long user_id_db = chat_user_cursor.getLong(chat_user_cursor.getColumnIndex("user_id"));
					     String chat_user_name = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("user_name"));
					     String user_image_package = new StringBuilder().append("file://").append(Constant.USER_FOLDER_PATH).append("user_").append(user_id_db).append("_image.png").toString();
						 String chat_text = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_text"));
					     String chat_time = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_time"));
						 int user_chat_list_status = chat_user_cursor.getInt(chat_user_cursor.getColumnIndex("update_status"));
						 // direction -1 marks these as list entries rather than individual
						 // messages.
						 ChatObject chatObject = new ChatObject(-1, user_id_db, chat_user_name, user_image_package, chat_text, chat_time);
						 chatObject.setUpdateStatus(user_chat_list_status);
						 // Rows arrive newest first, so the first row seen for a user is kept and
						 // later ones are skipped.
						 if (!chat_user_ids.contains(user_id_db)){
							 game_user_objs.add(chatObject);
							 chat_user_ids.add(user_id_db);
					     }
					     chat_user_cursor.moveToNext();
				}
				chat_user_cursor.close();
				return game_user_objs;
			} else {
				chat_user_cursor.close();
				return null;
			}
		} catch (Exception e) {
			chat_user_cursor.close();
			return null;
		}
	}
	
	/**
	 * Paged chat list: reads 12 rows at offset 6 times batch_num, newest first, then keeps one
	 * entry per user within that window. Example: batch 1 covers rows 7 to 18, which overlaps rows
	 * 1 to 12 of batch 0.
	 */
	public static ArrayList<ChatObject> getDBChatListData(Context con, int batch_num){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		// The window is picked before grouping by user, so a page can hold fewer than 12 entries.
		Cursor chat_user_cursor = db.rawQuery("select * from chat_list ORDER BY chat_time DESC LIMIT 12 OFFSET " + (6 * batch_num), null);
		ArrayList<ChatObject> game_user_objs = new ArrayList<ChatObject>();
		ArrayList<Long> chat_user_ids = new ArrayList<Long>();
		try {
			if (chat_user_cursor.getCount() != 0) {
				chat_user_cursor.moveToFirst();
				for (int i = 0; i < chat_user_cursor.getCount(); i++) {
					     Long user_id_db = chat_user_cursor.getLong(chat_user_cursor.getColumnIndex("user_id"));
					     String chat_user_name = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("user_name"));
					     String user_image_package = new StringBuilder().append("file://").append(Constant.USER_FOLDER_PATH).append("user_").append(user_id_db).append("_image.png").toString();
						 String chat_text = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_text"));
					     String chat_time = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_time"));
						 int user_chat_list_status = chat_user_cursor.getInt(chat_user_cursor.getColumnIndex("update_status"));
						 ChatObject chatObject = new ChatObject(-1, user_id_db, chat_user_name, user_image_package, chat_text, chat_time);
						 chatObject.setUpdateStatus(user_chat_list_status);
						 // The newest row for each user within this page is kept.
						 if (!chat_user_ids.contains(user_id_db)){
							 game_user_objs.add(chatObject);
							 chat_user_ids.add(user_id_db);
					     }
					     chat_user_cursor.moveToNext();
				}
				chat_user_cursor.close();
				return game_user_objs;
			} else {
				chat_user_cursor.close();
				return null;
			}
		} catch (Exception e) {
			chat_user_cursor.close();
			return null;
		}
	}

    /*
     * getDBIbeaconData reads db without opening it, so it depends on whichever call last set it.
     */

    public static ArrayList<ArGame> getMyDownloadGameList(Context con, int batch) {
        // OFFSET is batch times 12; batch 2 starts at the 25th guide in descending id order.
        int OFFSET = batch * 12;

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = null;
        try {
            // A negative batch loads every downloaded guide without paging
            if(OFFSET < 0) {
                c = db.rawQuery("select * from game_data group by game_id", null);
            } else {
                // ORDER BY id DESC lists the most recently inserted guides first.
                c = db.rawQuery("select * from game_data group by game_id ORDER BY id DESC LIMIT 12 OFFSET " + OFFSET, null);
            }

            // Made only when the first row is built, so a result with rows is never an empty list.
            ArrayList<ArGame> downloadGameList = null;

            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    int id = c.getInt(c.getColumnIndex("game_id"));
                    String game_name = c.getString(c.getColumnIndex("game_name"));
                    String intro = c.getString(c.getColumnIndex("game_intro"));
                    String game_img = c.getString(c.getColumnIndex("game_img"));
                    // Every entry gets the same drawable loaded from the app's resource URI.
                    Bitmap bitImg = GetRecyclableBitmap.img_catch(con, Uri.parse("android.resource://com.lorrelin/drawable/guidance_loading_icon_with_bg"));
                    int type = c.getInt(c.getColumnIndex("game_type"));
                    String game_stage_img = c.getString(c.getColumnIndex("game_stage_image"));
                    String create_user_name = c.getString(c.getColumnIndex("user_name"));
                    String create_date = c.getString(c.getColumnIndex("game_update_time"));
                    String region = c.getString(c.getColumnIndex("game_region"));
                    String region_eng = c.getString(c.getColumnIndex("game_region_eng"));
                    String region_jp = c.getString(c.getColumnIndex("game_region_jp"));
                    int game_version = c.getInt(c.getColumnIndex("game_version"));
                    int guide_zip_version = c.getInt(c.getColumnIndex("guide_zip_version"));
                    int guide_pop_version = c.getInt(c.getColumnIndex("guide_pop_version"));
                    // Not stored locally, so -1 is passed.
                    int collection_number = -1;
                    String game_small_img = c.getString(c.getColumnIndex("game_small_img"));
                    String game_medium_img = c.getString(c.getColumnIndex("game_medium_img"));
                    long user_id = c.getLong(c.getColumnIndex("user_id"));
                    int publicity = c.getInt(c.getColumnIndex("publicity"));
                    String user_image = c.getString(c.getColumnIndex("user_image"));
                    boolean game_stage_voice_check = c.getInt(c.getColumnIndex("game_stage_voice_check")) == 1;
                    int game_indoor_or_outdoor = c.getInt(c.getColumnIndex("game_indoor_or_outdoor"));
                    int language_id = c.getInt(c.getColumnIndex("language_id"));

                    // Same language preference the stage readers use.
                    SharedPreferences settings = con.getSharedPreferences("setting", 0);
                    int language = settings.getInt("language", -1);
                    if(language == -1) {
                        language = Integer.valueOf(LocationUtils.getLocaleSetting());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("language", language);
                        editor.apply();
                    }

                    // A translation replaces name and intro when the user's language differs from
                    // the guide's.
                    if(language != language_id) {
                        try {
                            HashMap<String, String> data = getGuideLanguageData(id, language, con);
                            if(data != null) {
                                String g_n = data.get("guide_name");
                                try {
                                    String g_i = data.get("guide_intro");
                                    game_name = g_n;
                                    intro = g_i;
                                } catch (Exception e) {
                                    game_name = g_n;
                                    if (Constant.sqliteLogDebug){
                                        Log.e("Language Data Error: ", "GUIDE");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (Constant.sqliteLogDebug){
                                Log.e("Language Data Error: ", "GUIDE");
                            }
                        }
                    }

                    String guide_zip = c.getString(c.getColumnIndex("guide_zip"));
                    String guide_pop_url = c.getString(c.getColumnIndex("guide_pop_url"));
                    String guide_mode = c.getString(c.getColumnIndex("guide_mode"));
                    double guide_index_gps_lat = c.getDouble(c.getColumnIndex("guide_index_gps_lat"));
                    double guide_index_gps_long = c.getDouble(c.getColumnIndex("guide_index_gps_long"));
                    String guide_zip_size = c.getString(c.getColumnIndex("guide_zip_size"));
                    String estimated_hour = c.getString(c.getColumnIndex("guide_estimated_time_hour"));
                    String estimated_minute = c.getString(c.getColumnIndex("guide_estimated_time_minute"));
                    int guide_puzzle_difficulty = c.getInt(c.getColumnIndex("guide_puzzle_difficulty"));
                    double guide_rank = c.getDouble(c.getColumnIndex("guide_rank"));
                    int guide_rank_count = c.getInt(c.getColumnIndex("guide_rank_count"));
                    String hashtag = c.getString(c.getColumnIndex("guide_hashtag"));
                    int no_ad = c.getInt(c.getColumnIndex("guide_no_ad"));
                    int recommend_label = c.getInt(c.getColumnIndex("guide_recommend_label"));

                    // A small owner object built from the row's user columns.
                    UserObject userObject = new UserObject(user_id, user_image, create_user_name, 0, 0, 0);

                    ArGame game = new ArGame(id, bitImg, game_name, intro, game_img, guide_rank, type, guide_rank_count, game_stage_img,
                                             create_user_name, create_date, region, region_eng, region_jp, game_version, guide_zip_version, guide_pop_version, collection_number, game_small_img, game_medium_img,
                                             publicity, -1L, game_stage_voice_check, userObject, null, game_indoor_or_outdoor, null, null, guide_zip, guide_pop_url, guide_mode,
                                             guide_index_gps_lat, guide_index_gps_long, guide_zip_size, estimated_hour, estimated_minute, guide_puzzle_difficulty);

                    // The ad readers reassign db from the helper while c is still being iterated;
                    // only non-null lists are attached.
                    ArrayList<AdObject> coverAdList = getCoverAdvertisementData(id, con);
                    ArrayList<AdObject> previewAdList = getPreviewAdvertisementData(id, con);
                    if(coverAdList != null) {
                        game.adCoverList = coverAdList;
                    }
                    if(previewAdList != null) {
                        game.adPreviewList = previewAdList;
                    }
                    // The guide's own language is stored, not the user's choice.
                    game.setLanguage(language_id);
                    // The survey JSON string, or null when the guide has no surveys.
                    game.setGuideSurveys(getSurveyListJSONData(con, id));
                    game.setHashTags(hashtag);
                    game.setNoAd(no_ad);
                    game.setRecommendLabel(recommend_label);

                    if (downloadGameList == null) {
                        downloadGameList = new ArrayList<>();
                    }
                    downloadGameList.add(game);
                    c.moveToNext();
                }
                if (c != null) {
                    c.close();
                }
                return downloadGameList;
            } else {
                if (c != null) {
                    c.close();
                }
                return null;
            }
        } catch (Exception e) {
            if (Constant.sqliteLogDebug){
                Log.e("CallDBSQLMethod", e.toString());
            }
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Single-guide form of the list reader with the same columns and translation; rank count and
     * collection number are 0, and language, surveys, hashtags, no-ad and label are not set.
     * Returns the built guide or null.
     */
    public static ArGame getDownloadGuide(Context con, int guideId) {

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = null;
        try {
            // No paging and no group by; all rows for the id are read.
            c = db.rawQuery("select * from game_data where game_id = " + guideId, null);

            ArGame getGame = null;

            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    int game_id = c.getInt(c.getColumnIndex("game_id"));
                    String game_name = c.getString(c.getColumnIndex("game_name"));
                    String intro = c.getString(c.getColumnIndex("game_intro"));
                    String game_img = c.getString(c.getColumnIndex("game_img"));
                    Bitmap bitImg = GetRecyclableBitmap.img_catch(con, Uri.parse("android.resource://com.lorrelin/drawable/guidance_loading_icon_with_bg"));
                    double rank = c.getDouble(c.getColumnIndex("guide_rank"));
                    int type = c.getInt(c.getColumnIndex("game_type"));
                    String game_stage_img = c.getString(c.getColumnIndex("game_stage_image"));
                    String create_user_name = c.getString(c.getColumnIndex("user_name"));
                    String create_date = c.getString(c.getColumnIndex("game_update_time"));
                    String region = c.getString(c.getColumnIndex("game_region"));
                    String region_eng = c.getString(c.getColumnIndex("game_region_eng"));
                    String region_jp = c.getString(c.getColumnIndex("game_region_jp"));
                    int game_version = c.getInt(c.getColumnIndex("game_version"));
                    int guide_zip_version = c.getInt(c.getColumnIndex("guide_zip_version"));
                    int guide_pop_version = c.getInt(c.getColumnIndex("guide_pop_version"));
                    String game_small_img = c.getString(c.getColumnIndex("game_small_img"));
                    String game_medium_img = c.getString(c.getColumnIndex("game_medium_img"));
                    long user_id = c.getLong(c.getColumnIndex("user_id"));
                    int publicity = c.getInt(c.getColumnIndex("publicity"));
                    String user_image = c.getString(c.getColumnIndex("user_image"));
                    boolean game_stage_voice_check = c.getInt(c.getColumnIndex("game_stage_voice_check")) == 1;
                    int game_indoor_or_outdoor = c.getInt(c.getColumnIndex("game_indoor_or_outdoor"));
                    int language_id = c.getInt(c.getColumnIndex("language_id"));

                    SharedPreferences settings = con.getSharedPreferences("setting", 0);
                    int language = settings.getInt("language", -1);
                    if(language == -1) {
                        language = Integer.valueOf(LocationUtils.getLocaleSetting());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("language", language);
                        editor.apply();
                    }

                    if(language != language_id) {
                        try {
                            HashMap<String, String> data = getGuideLanguageData(game_id, language, con);
                            if(data != null) {
                                String g_n = data.get("guide_name");
                                try {
                                    String g_i = data.get("guide_intro");
                                    game_name = g_n;
                                    intro = g_i;
                                } catch (Exception e) {
                                    game_name = g_n;
                                    if (Constant.sqliteLogDebug){
                                        Log.e("Language Data Error: ", "GUIDE");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (Constant.sqliteLogDebug){
                                Log.e("Language Data Error: ", "GUIDE");
                            }
                        }
                    }

                    String guide_zip = c.getString(c.getColumnIndex("guide_zip"));
                    String guide_pop_url = c.getString(c.getColumnIndex("guide_pop_url"));
                    String guide_mode = c.getString(c.getColumnIndex("guide_mode"));
                    double guide_index_gps_lat = c.getDouble(c.getColumnIndex("guide_index_gps_lat"));
                    double guide_index_gps_long = c.getDouble(c.getColumnIndex("guide_index_gps_long"));
                    String guide_zip_size = c.getString(c.getColumnIndex("guide_zip_size"));
                    String estimated_hour = c.getString(c.getColumnIndex("guide_estimated_time_hour"));
                    String estimated_minute = c.getString(c.getColumnIndex("guide_estimated_time_minute"));
                    int guide_puzzle_difficulty = c.getInt(c.getColumnIndex("guide_puzzle_difficulty"));

                    // getGame is assigned on each row, so the last row read is returned.
                    ArGame game = getGame = new ArGame(game_id, bitImg, game_name, intro, game_img, rank, type, 0, game_stage_img,
                                                       create_user_name, create_date, region, region_eng, region_jp, game_version, guide_zip_version, guide_pop_version, 0, game_small_img, game_medium_img,
                                                       publicity, -1L, game_stage_voice_check, new UserObject(user_id, user_image, create_user_name, 0, 0, 0), null, game_indoor_or_outdoor, null, null, guide_zip, guide_pop_url, guide_mode,
                                                       guide_index_gps_lat, guide_index_gps_long, guide_zip_size, estimated_hour, estimated_minute, guide_puzzle_difficulty);

                    // Ads are attached only when the guide has them.
                    ArrayList<AdObject> coverAdList = getCoverAdvertisementData(game_id, con);
                    ArrayList<AdObject> previewAdList = getPreviewAdvertisementData(game_id, con);
                    if(coverAdList != null) {
                        game.adCoverList = coverAdList;
                    }
                    if(previewAdList != null) {
                        game.adPreviewList = previewAdList;
                    }

                    c.moveToNext();
                }
                if (c != null) {
                    c.close();
                }
                // null here only if no row was read.
                return getGame;
            } else {
                if (c != null) {
                    c.close();
                }
                return null;
            }
        } catch (Exception e) {
            if (Constant.sqliteLogDebug){
                Log.e("CallDBSQLMethod", e.toString());
            }
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the gap_version of the last user_data row, or -1 when the table is empty or a read
     * fails.
     */
    public static int getDBFriendListDataVersion(Context con) {
        int version = -1;

        /********************************* Select all *************************************/
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from user_data", null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                // With several rows the last one's value wins.
                for (int i = 0; i < c.getCount(); i++) {
                    version = c.getInt(c.getColumnIndex("gap_version"));
                    c.moveToNext();
                }
                c.close();
            } else {
                c.close();
                version = -1;
            }
        } catch (Exception e) {
            c.close();
            version = -1;
        }
        return version;
    }

    /**
     * Returns the cached helper when mDbHelper is set; otherwise asks SQLiteDBHelper.getInstance
     * without storing the result. Every caller here assigns the result to mDbHelper, which fills
     * the cache on first use. synchronized covers this check only, not later use of db.
     */
    public static synchronized SQLiteDBHelper getDBHelperInstance(Context con) {
        if(mDbHelper == null) {
            return SQLiteDBHelper.getInstance(con);
        }
        return mDbHelper;
    }

    /**
     * Loads every id_name value of the table into a list and tests membership, so the cost grows
     * with table size. Returns false for an empty table or any read error.
     */
    public static boolean checkDBIdDataExist(Context con, String table_name, String id_name, long id_value) {
        boolean is_exist = false;
        ArrayList<Long> id_list = new ArrayList<>();

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        // The whole table is read; no WHERE narrows it.
        Cursor c = db.rawQuery("select * from " + table_name, null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    id_list.add(c.getLong(c.getColumnIndex(id_name)));
                    c.moveToNext();
                }
                c.close();
                // The long argument is boxed to Long, and contains compares by value.
                if(id_list.contains(id_value)) {
                    is_exist = true;
                } else {
                    is_exist = false;
                }
            } else {
                c.close();
                is_exist = false;
            }
        } catch (Exception e) {
            c.close();
            is_exist = false;
        }
        return is_exist;
    }

    /**
     * String form: values are compared as exact text, so "7" and "07" differ.
     */
    public static boolean checkDBIdDataExist(Context con, String table_name, String id_name, String id_value) {
        boolean is_exist = false;
        ArrayList<String> id_list = new ArrayList<String>();

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from " + table_name, null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    id_list.add(c.getString(c.getColumnIndex(id_name)));
                    c.moveToNext();
                }
                c.close();
                // contains uses String.equals, so a null stored value never matches a non-null id.
                if(id_list.contains(id_value)) {
                    is_exist = true;
                } else {
                    is_exist = false;
                }
            } else {
                c.close();
                is_exist = false;
            }
        } catch (Exception e) {
            c.close();
            is_exist = false;
        }
        return is_exist;
    }

    /**
     * Builds a BeaconObject from the row whose ibea_id equals beacon_id; null when none matches or
     * a read throws.
     */
    public static BeaconObject getDBIbeaconData(Context con, long beacon_id) {

        BeaconObject beaconObject = null;
        String ibea_UUID, uid, ibea_name, ibea_place, ibea_subplace;
        int ibea_major, ibea_minor, ibea_rssi;
        long coop_id;

        // Uses the database opened by an earlier call
        Cursor c = db.rawQuery("select * from ibeacon_data WHERE ibea_id = " + beacon_id + " group by ibea_id", null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    long id = (long) c.getInt(c.getColumnIndex("ibea_id"));
                    // Rows with another id are skipped; the first match ends the loop.
                    if (beacon_id != id) {
                        c.moveToNext();
                        continue;
                    }
                    ibea_UUID = c.getString(c.getColumnIndex("ibea_UUID"));
                    uid = c.getString(c.getColumnIndex("ibea_data_query_id"));
                    ibea_major = c.getInt(c.getColumnIndex("ibea_major"));
                    ibea_minor = c.getInt(c.getColumnIndex("ibea_minor"));
                    ibea_rssi = c.getInt(c.getColumnIndex("ibea_rssi"));
                    ibea_name = c.getString(c.getColumnIndex("ibea_name"));
                    ibea_place = c.getString(c.getColumnIndex("ibea_place"));
                    ibea_subplace = c.getString(c.getColumnIndex("ibea_subplace"));
                    // coop_id is read as an int and widened to long.
                    coop_id = c.getInt(c.getColumnIndex("coop_id"));

                    // The object is built only for the matching row.
                    beaconObject = new BeaconObject(id, ibea_UUID, uid, ibea_major, ibea_minor, ibea_rssi, ibea_name, ibea_place, ibea_subplace, coop_id);

                    break;
                }
            }
            c.close();
        } catch (Exception e) {
            c.close();
        }
        return beaconObject;
    }

    /**
     * Builds the merchandise with its store attached; null when no row matches or a read throws.
     * Reassigns db from the helper.
     */
    public static MerchandiseObject getDBMerchandiseData(Context con, long merchandiseID) {

        MerchandiseObject merchandiseObject = null;

        String mdse_name, mdse_intro, mdse_image, mdse_voice, mdse_place;
        int mdse_price, mdse_type_id;
        long store_id;

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        // group by mdse_id keeps one row per merchandise.
        Cursor c = db.rawQuery("select * from merchandise_data WHERE mdse_id = " + merchandiseID + " group by mdse_id", null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    long id = (long) c.getInt(c.getColumnIndex("mdse_id"));
                    if (merchandiseID != id) {
                        c.moveToNext();
                        continue;
                    }
                    mdse_name = c.getString(c.getColumnIndex("mdse_name"));
                    mdse_price = c.getInt(c.getColumnIndex("mdse_price"));
                    mdse_intro = c.getString(c.getColumnIndex("mdse_intro"));
                    mdse_image = c.getString(c.getColumnIndex("mdse_image"));
                    mdse_voice = c.getString(c.getColumnIndex("mdse_voice"));
                    mdse_type_id = c.getInt(c.getColumnIndex("mdse_type_id"));
                    store_id = (long) c.getInt(c.getColumnIndex("store_id"));
                    mdse_place = c.getString(c.getColumnIndex("mdse_place"));
                    StoreObject storeObject = null;
                    // A failed store lookup only leaves the store null; the merchandise is still
                    // built.
                    try {
                        storeObject = CallDBSQLMethod.getDBStoreData(con, store_id);
                    } catch (Exception e) {
                        if (Constant.sqliteLogDebug){
                            Log.e("CallDBSQLMethod", "Store object retreive failed");
                        }
                    }
                    // storeObject is null when the store row is missing.
                    merchandiseObject = new MerchandiseObject(id, mdse_name, mdse_price, mdse_intro, mdse_image, mdse_voice, mdse_type_id, store_id, mdse_place, storeObject);

                    break;
                }
            }
            c.close();
        } catch (Exception e) {
            c.close();
        }
        return merchandiseObject;
    }

    /**
     * Builds a StoreObject from the row whose store_id matches; null when none matches or a read
     * throws.
     */
    public static StoreObject getDBStoreData(Context con, long storeID) {

        StoreObject storeObject = null;

        String store_name, store_address, store_phone, store_invoice;
        long store_id;

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from store_data WHERE store_id = " + storeID + " group by store_id", null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    store_id = (long) c.getInt(c.getColumnIndex("store_id"));
                    // Rows with another id are skipped; the first match ends the loop.
                    if (store_id != storeID) {
                        c.moveToNext();
                        continue;
                    }
                    store_name = c.getString(c.getColumnIndex("store_name"));
                    store_address = c.getString(c.getColumnIndex("store_address"));
                    store_phone = c.getString(c.getColumnIndex("store_phone"));
                    store_invoice = c.getString(c.getColumnIndex("store_invoice"));

                    storeObject = new StoreObject(store_id, store_name, store_address, store_phone, store_invoice);

                    break;
                }
            }
            c.close();
        } catch (Exception e) {
            c.close();
        }
        return storeObject;
    }

    /**
     * Returns the card fields of the last row in payment_info_credit_card_data under keys equal to
     * their column names; null when the table is empty or a read throws.
     */
    public static HashMap<String, String> getDBPaymentInfoCreditCardData(Context con) {

        String credit_card_number, credit_card_holder_name, credit_card_security_code, credit_card_due_date_month, credit_card_due_date_year, credit_card_phone_number;
        HashMap<String, String> paymentHashInfo = new HashMap<String, String>();

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        /*********************************** Select all ************************************/
        Cursor c = db.rawQuery("select * from " + "payment_info_credit_card_data", null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                // Each row overwrites the same keys, so the last row wins.
                for (int i = 0; i < c.getCount(); i++) {
                    credit_card_number = c.getString(c.getColumnIndex("credit_card_number"));
                    credit_card_holder_name = c.getString(c.getColumnIndex("credit_card_holder_name"));
                    credit_card_security_code = c.getString(c.getColumnIndex("credit_card_security_code"));
                    credit_card_due_date_month = c.getString(c.getColumnIndex("credit_card_due_date_month"));
                    credit_card_due_date_year = c.getString(c.getColumnIndex("credit_card_due_date_year"));
                    credit_card_phone_number = c.getString(c.getColumnIndex("credit_card_phone_number"));

                    paymentHashInfo.put("credit_card_number", credit_card_number);
                    paymentHashInfo.put("credit_card_holder_name", credit_card_holder_name);
                    paymentHashInfo.put("credit_card_security_code", credit_card_security_code);
                    paymentHashInfo.put("credit_card_due_date_month", credit_card_due_date_month);
                    paymentHashInfo.put("credit_card_due_date_year", credit_card_due_date_year);
                    paymentHashInfo.put("credit_card_phone_number", credit_card_phone_number);

                    c.moveToNext();
                }
                c.close();

                return paymentHashInfo;
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            c.close();
        }
        return null;
    }

	/*
	 * Static read helpers over the local SQLite tables. Every method returns null both when the query
	 * matches no rows and when reading throws, so callers cannot tell "nothing stored" from "read
	 * failed" and must null-check before use.
	 *
	 * The methods here taking a Context reassign db on each call. The puzzle methods that take no
	 * Context read whatever db holds, so one of the Context methods must run first.
	 */

	public static ArrayList<Long> getDBPurchaseHistoryData(Context con) {

		// Returns game_id of every purchase history row in row order, widened to long; null when
		// empty or on error.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchase_history_data";

		Cursor c = db.rawQuery("select * from " + DB_table, null);

		ArrayList<Long> arr = new ArrayList<Long>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					// Read as an int and widened to long.
					long game_id = c.getInt(c.getColumnIndex("game_id"));

					arr.add(game_id);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * -1 selects every ticket; any other value filters by guide_id. Null when nothing matches or a
	 * read fails.
	 */
	public static ArrayList<TicketCheckObject> getDBTicketData(Context con,
			final long guide_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "ticket_data";

		String sql = "";

		// -1 is the select-all value.
		if (guide_id == -1)
			sql = "select * from " + DB_table;
		else
			sql = "select * from " + DB_table + " WHERE guide_id = " + guide_id;
		Cursor c = db.rawQuery(sql, null);

		ArrayList<TicketCheckObject> arr = new ArrayList<TicketCheckObject>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					// Read with getInt and widened to long.
					long ticket_check_id = c.getInt(c
							.getColumnIndex("ticket_check_id"));
					int ticket_id = c.getInt(c.getColumnIndex("ticket_id"));
					String ticket_check_name = c.getString(c
							.getColumnIndex("ticket_check_name"));
					int ticket_check_price = c.getInt(c
							.getColumnIndex("ticket_check_price"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					// guide_id is read as a long from the row itself, so select-all still reports
					// each ticket's own guide.
					long guide_id_row = c.getLong(c
							.getColumnIndex("guide_id"));
					String check_time = c.getString(c
							.getColumnIndex("check_time"));
					String ticket_check_token = c.getString(c
							.getColumnIndex("ticket_check_token"));

					TicketCheckObject obj = new TicketCheckObject(
							ticket_check_id, ticket_id, guide_id_row,
							ticket_check_name, ticket_check_price,
							created_time, start_time, expire_time, qrcode_image,
							is_used, check_time, ticket_check_token);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * -1 selects every purchased item; any other value filters by guide_id. Null when nothing
	 * matches or a read fails.
	 */
	public static ArrayList<PurchasedItem> getPurchasedItemDataByGuide(
			Context con, final long guide_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchased_item_data";

		String sql = "";

		// -1 is the select-all value.
		if (guide_id == -1)
			sql = "select * from " + DB_table;
		else
			sql = "select * from " + DB_table + " WHERE guide_id = " + guide_id;

		Cursor c = db.rawQuery(sql, null);

		ArrayList<PurchasedItem> arr = new ArrayList<PurchasedItem>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					// Ids are read with getInt and widened to long.
					long id = c.getInt(c.getColumnIndex("id"));
					long purchased_item_id = c.getInt(c
							.getColumnIndex("purchased_item_id"));
					long user_id = c.getInt(c.getColumnIndex("user_id"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					int count = c.getInt(c.getColumnIndex("count"));
					String serial_number = c.getString(c
							.getColumnIndex("serial_number"));
					String share_code = c.getString(c
							.getColumnIndex("share_code"));
					String name = c.getString(c.getColumnIndex("name"));
					String guide_name = c.getString(c.getColumnIndex("guide_name"));
					String guide_image = c.getString(c.getColumnIndex("guideImage"));
					String description = c.getString(c
							.getColumnIndex("description"));
					String pre_user_id = c.getString(c
							.getColumnIndex("pre_user_id"));
					String order_id = c.getString(c.getColumnIndex("order_id"));
					String order_item_id = c.getString(c
							.getColumnIndex("order_item_id"));
					String merchandise_id = c.getString(c
							.getColumnIndex("merchandise_id"));
					String merchandise_item_id = c.getString(c
							.getColumnIndex("merchandise_item_id"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String check_time = c
							.getString(c.getColumnIndex("check_time"));
					String type = c.getString(c.getColumnIndex("type"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					String transfer_time = c.getString(c
							.getColumnIndex("transfer_time"));
					String image = c.getString(c
							.getColumnIndex("guideMediumImage"));
					long guide_id_row = c.getLong(c.getColumnIndex("guide_id"));

					// The medium guide image fills the image slot, and guide name and image follow
					// last.
					PurchasedItem obj = new PurchasedItem(id,
							purchased_item_id, user_id, guide_id_row, is_used,
							count, serial_number, share_code, name, description,
							pre_user_id, order_id, order_item_id,
							merchandise_id, merchandise_item_id, created_time,
							start_time, expire_time, check_time, type,
							qrcode_image, transfer_time, image, guide_name, guide_image);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * To get the purchased item from the system. We will handle this according
	 * to merchandise_item_id.
	 * 
	 * @param m_id
	 *            the merchandise_item_id, or -1 for every item of the type.
	 */
	public static ArrayList<PurchasedItem> getPurchasedItemDataByMerchandise(
			Context con, final long m_id, String type) {
		// type is always bound as an argument, while m_id is joined into the SQL only when it is
		// not -1.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchased_item_data";

		String sql = "";

		// Example: m_id -1 with type "ticket" returns every row of that type.
		if (m_id == -1)
			sql = "select * from " + DB_table + " WHERE type = ?";
		else
			sql = "select * from " + DB_table
					+ " WHERE merchandise_item_id = " + m_id + " AND type = ?";

		// String.valueOf turns a null type into the text "null".
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(type) });

		ArrayList<PurchasedItem> arr = new ArrayList<PurchasedItem>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					long id = c.getInt(c.getColumnIndex("id"));
					long purchased_item_id = c.getInt(c
							.getColumnIndex("purchased_item_id"));
					long user_id = c.getInt(c.getColumnIndex("user_id"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					int count = c.getInt(c.getColumnIndex("count"));
					String serial_number = c.getString(c
							.getColumnIndex("serial_number"));
					String share_code = c.getString(c
							.getColumnIndex("share_code"));
					String name = c.getString(c.getColumnIndex("name"));
					String description = c.getString(c
							.getColumnIndex("description"));
					String pre_user_id = c.getString(c
							.getColumnIndex("pre_user_id"));
					String order_id = c.getString(c.getColumnIndex("order_id"));
					String order_item_id = c.getString(c
							.getColumnIndex("order_item_id"));
					String merchandise_id = c.getString(c
							.getColumnIndex("merchandise_id"));
					String merchandise_item_id = c.getString(c
							.getColumnIndex("merchandise_item_id"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String check_time = c
							.getString(c.getColumnIndex("check_time"));
					String type_row = c.getString(c.getColumnIndex("type"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					String transfer_time = c.getString(c
							.getColumnIndex("transfer_time"));
					String image = c.getString(c
							.getColumnIndex("guideMediumImage"));
					long guide_id_row = c.getLong(c.getColumnIndex("guide_id"));

					String guide_name = c.getString(c.getColumnIndex("guide_name"));
					String guide_image = c.getString(c.getColumnIndex("guideImage"));
					
					PurchasedItem obj = new PurchasedItem(id,
							purchased_item_id, user_id, guide_id_row, is_used,
							count, serial_number, share_code, name, description,
							pre_user_id, order_id, order_item_id,
							merchandise_id, merchandise_item_id, created_time,
							start_time, expire_time, check_time, type_row,
							qrcode_image, transfer_time, image, guide_name, guide_image);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * To get more details of the purchased item.
	 * 
	 * @param m_id
	 *            the purchased_item_id.
	 */
	public static ArrayList<PurchasedItem> getPurchasedItemDataById(
			Context con, final long m_id, String type) {
		// Returns the rows with this purchased_item_id and type; null when none match or a read
		// fails.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchased_item_data";

		String sql = "";

		// purchased_item_id is joined into the SQL; type is bound.
		sql = "select * from " + DB_table + " WHERE purchased_item_id = "
				+ m_id + " AND type = ?";

		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(type) });

		ArrayList<PurchasedItem> arr = new ArrayList<PurchasedItem>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					long id = c.getInt(c.getColumnIndex("id"));
					long purchased_item_id = c.getInt(c
							.getColumnIndex("purchased_item_id"));
					long user_id = c.getInt(c.getColumnIndex("user_id"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					int count = c.getInt(c.getColumnIndex("count"));
					String serial_number = c.getString(c
							.getColumnIndex("serial_number"));
					String share_code = c.getString(c
							.getColumnIndex("share_code"));
					String name = c.getString(c.getColumnIndex("name"));
					String description = c.getString(c
							.getColumnIndex("description"));
					String pre_user_id = c.getString(c
							.getColumnIndex("pre_user_id"));
					String order_id = c.getString(c.getColumnIndex("order_id"));
					String order_item_id = c.getString(c
							.getColumnIndex("order_item_id"));
					String merchandise_id = c.getString(c
							.getColumnIndex("merchandise_id"));
					String merchandise_item_id = c.getString(c
							.getColumnIndex("merchandise_item_id"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String check_time = c
							.getString(c.getColumnIndex("check_time"));
					String type_row = c.getString(c.getColumnIndex("type"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					String transfer_time = c.getString(c
							.getColumnIndex("transfer_time"));
					String image = c.getString(c
							.getColumnIndex("guideMediumImage"));
					long guide_id_row = c.getLong(c.getColumnIndex("guide_id"));

					String guide_name = c.getString(c.getColumnIndex("guide_name"));
					String guide_image = c.getString(c.getColumnIndex("guideImage"));
					
					PurchasedItem obj = new PurchasedItem(id,
							purchased_item_id, user_id, guide_id_row, is_used,
							count, serial_number, share_code, name, description,
							pre_user_id, order_id, order_item_id,
							merchandise_id, merchandise_item_id, created_time,
							start_time, expire_time, check_time, type_row,
							qrcode_image, transfer_time, image, guide_name, guide_image);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * Reads one puzzle for a guide and attaches its items and word packs; null when none exists or
	 * a column read throws.
	 */
	public static Puzzle getPuzzleData(final int guide_id) {

		String sql = "";

		// group by puzzle_id gives one row per puzzle.
		sql = "select * from puzzle_data where guide_id = " + guide_id
				+ " group by puzzle_id";

		Cursor c = db.rawQuery(sql, null);

		Puzzle obj = null;
		int id;

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				// Only the first puzzle row is used, even when the guide has several.
				c.moveToFirst();

				// The puzzle id is the key the item and word pack queries use.
				id = c.getInt(c.getColumnIndex("puzzle_id"));
				String title = c.getString(c.getColumnIndex("title"));
				String description = c.getString(c
						.getColumnIndex("description"));

				String beginning_title = c.getString(c
						.getColumnIndex("beginning_title"));
				String beginning_message = c.getString(c
						.getColumnIndex("beginning_message"));
				String beginning_image = c.getString(c
						.getColumnIndex("beginning_image"));

				String ending_title = c.getString(c
						.getColumnIndex("ending_title"));
				String ending_message = c.getString(c
						.getColumnIndex("ending_message"));
				String ending_image = c.getString(c
						.getColumnIndex("ending_image"));

				String result_message = c.getString(c
						.getColumnIndex("result_message"));
				String result_image = c.getString(c
						.getColumnIndex("result_image"));

				int puzzle_new = c.getInt(c.getColumnIndex("puzzle_new"));
				int puzzle_finish = c.getInt(c.getColumnIndex("puzzle_finish"));

				String team_name = c.getString(c.getColumnIndex("team_name"));
				String team_score = c.getString(c.getColumnIndex("team_score"));
				String team_time = c.getString(c.getColumnIndex("team_time"));
				int puzzle_team_reset = c.getInt(c
						.getColumnIndex("puzzle_team_reset"));
				
				int type = c.getInt(c
						.getColumnIndex("type"));
				
				String beginning_voice = c.getString(c
						.getColumnIndex("beginning_voice"));
				String ending_voice = c.getString(c
						.getColumnIndex("ending_voice"));
				
				int result_ar_check = c.getInt(c
						.getColumnIndex("result_ar_check"));
				
				// ignore_location 1 becomes true when passed to the constructor below.
				int ignore_location = c.getInt(c
						.getColumnIndex("ignore_location"));

				// Either list may be null when the puzzle has no items or word packs; it is set as
				// is.
				ArrayList<PuzzleItem> puzzleItems = getPuzzleItems(id);
				ArrayList<PuzzleWordPack> wordpackItems = getPuzzleWordPacks(id);

				obj = new Puzzle(id, guide_id, title, description,
						beginning_title, beginning_message, beginning_image,
						ending_title, ending_message, ending_image,
						result_message, result_image, puzzle_new,
						puzzle_finish, team_name, team_score, team_time,
						puzzle_team_reset, type, beginning_voice, ending_voice, result_ar_check, (ignore_location == 1 ? true : false));

				// The lists are set after construction.
				obj.setItems(puzzleItems);
				obj.setWordPacks(wordpackItems);

				c.moveToNext();
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return obj;
	}

	/**
	 * Returns one item per puzzle_item_id ordered by spot_id; null when there are none or a read
	 * fails.
	 */
	public static ArrayList<PuzzleItem> getPuzzleItems(int puzzle_id) {

		String sql = "";

		// group by puzzle_item_id drops duplicate rows; ORDER BY spot_id sets the play order.
		sql = "select * from puzzle_item_data where puzzle_id = " + puzzle_id
				+ " group by puzzle_item_id ORDER BY spot_id";

		Cursor c = db.rawQuery(sql, null);

		ArrayList<PuzzleItem> arr = new ArrayList<PuzzleItem>();
		int id;

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					id = c.getInt(c.getColumnIndex("puzzle_item_id"));
					int guide_id = c.getInt(c.getColumnIndex("guide_id"));
					int spot_key_id = c.getInt(c
							.getColumnIndex("spot_key_id"));
					int spot_id = c.getInt(c.getColumnIndex("spot_id"));
					String hint_message = c.getString(c
							.getColumnIndex("hint_message"));
					String hint_image = c.getString(c
							.getColumnIndex("hint_image"));
					String hint_title = c.getString(c
							.getColumnIndex("hint_title"));
					String title = c.getString(c.getColumnIndex("title"));
					String question = c.getString(c
							.getColumnIndex("question"));
					String answer = c.getString(c.getColumnIndex("answer"));

					String answer_hint_message = c.getString(c
							.getColumnIndex("answer_hint_message"));
					String answer_hint_image = c.getString(c
							.getColumnIndex("answer_hint_image"));
					String answer_hint_title = c.getString(c
							.getColumnIndex("answer_hint_title"));

					String answer_correct_message = c.getString(c
							.getColumnIndex("answer_correct_message"));
					String answer_correct_image = c.getString(c
							.getColumnIndex("answer_correct_image"));
					String answer_correct_title = c.getString(c
							.getColumnIndex("answer_correct_title"));

					String answer_wrong_message = c.getString(c
							.getColumnIndex("answer_wrong_message"));
					String answer_wrong_image = c.getString(c
							.getColumnIndex("answer_wrong_image"));
					String answer_wrong_title = c.getString(c
							.getColumnIndex("answer_wrong_title"));

					String type = c.getString(c.getColumnIndex("type"));

					String solving_content = c.getString(c
							.getColumnIndex("solving_content"));

					int answer_count = c.getInt(c
							.getColumnIndex("answer_count"));

					int isHtml = c.getInt(c
							.getColumnIndex("is_html"));

					String questionHtml = c.getString(c
							.getColumnIndex("question_html"));

					
					int difficulty = c.getInt(c
							.getColumnIndex("difficulty"));
					
					String story_before_title = c.getString(c
							.getColumnIndex("story_before_title"));
					String story_before_content = c.getString(c
							.getColumnIndex("story_before_content"));
					String story_before_image = c.getString(c
							.getColumnIndex("story_before_image"));
					
					String story_after_title = c.getString(c
							.getColumnIndex("story_after_title"));
					String story_after_content = c.getString(c
							.getColumnIndex("story_after_content"));
					String story_after_image = c.getString(c
							.getColumnIndex("story_after_image"));

					PuzzleItem data = new PuzzleItem(id, puzzle_id, guide_id,
							spot_key_id, spot_id, hint_message, hint_image,
							hint_title, title, question, answer,
							answer_hint_message, answer_hint_image,
							answer_hint_title, answer_correct_message,
							answer_correct_image, answer_correct_title,
							answer_wrong_message, answer_wrong_image,
							answer_wrong_title, type, solving_content,
							answer_count, isHtml, questionHtml, difficulty, story_before_title, story_before_content, story_before_image, story_after_title, story_after_content, story_after_image);

					arr.add(data);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();

		// An empty list is reported as null.
		if (arr.size() > 0)
			return arr;
		else
			return null;
	}

	/**
	 * Returns every word pack row of a puzzle; null when there are none or a read fails.
	 */
	public static ArrayList<PuzzleWordPack> getPuzzleWordPacks(int puzzle_id) {
		String sql = "";

		// No group by, so every row is kept.
		sql = "select * from puzzle_word_pack_data where puzzle_id = " + puzzle_id;
				
		Cursor c = db.rawQuery(sql, null);

		ArrayList<PuzzleWordPack> arr = new ArrayList<PuzzleWordPack>();
		int id;

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					id = c.getInt(c.getColumnIndex("id"));
					int puzzle_item_id = c.getInt(c
							.getColumnIndex("puzzle_item_id"));
					int guide_id = c.getInt(c.getColumnIndex("guide_id"));
					int spot_key_id = c.getInt(c
							.getColumnIndex("spot_key_id"));
					int spot_id = c.getInt(c.getColumnIndex("spot_id"));
					String input = c.getString(c
							.getColumnIndex("input"));
					String reply = c.getString(c
							.getColumnIndex("reply"));
					String type = c.getString(c
							.getColumnIndex("type"));
					
					PuzzleWordPack data = new PuzzleWordPack(id, puzzle_id , puzzle_item_id ,  guide_id ,spot_key_id, spot_id, input, reply, type);

					arr.add(data);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();

		// An empty list is reported as null.
		if (arr.size() > 0)
			return arr;
		else
			return null;
	}

	/**
	 * Exports puzzle answer records, for one puzzle or for all with -1, as {"data_array": [...]};
	 * null when nothing matches or a read fails.
	 */
	public static JSONObject getPuzzleRecordData(Context con, int puzzle_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "puzzle_record_data";

		String sql = "select * from " + DB_table + " where "
				+ "puzzle_id = " + puzzle_id;

		// -1 exports every record.
		if (puzzle_id == -1) {
			sql = "select * from " + DB_table;
		} else {
			sql = "select * from " + DB_table + " where "
					+ "puzzle_id = " + puzzle_id;
		}

		Cursor c = db.rawQuery(sql, null);

		JSONObject object = new JSONObject();

		JSONArray jsonArray = new JSONArray();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					JSONObject o = new JSONObject();

					o.put("puzzle_id", c.getInt(c.getColumnIndex("puzzle_id")));
					o.put("puzzle_item_id",
							c.getInt(c.getColumnIndex("puzzle_item_id")));
					// guide_id is read with getString, so it is exported as a JSON string.
					o.put("guide_id", c.getString(c.getColumnIndex("guide_id")));
					o.put("spot_key_id",
							c.getInt(c.getColumnIndex("spot_key_id")));
					o.put("user_id", c.getInt(c.getColumnIndex("user_id")));
					o.put("input_content",
							c.getString(c.getColumnIndex("input_content")));
					o.put("correct_or_wrong",
							c.getString(c.getColumnIndex("correct_or_wrong")));
					o.put("hint_is_appear",
							c.getString(c.getColumnIndex("hint_is_appear")));
					o.put("time", c.getString(c.getColumnIndex("time")));
					o.put("type", c.getString(c.getColumnIndex("type")));

					// app_local_token is exported alongside each record.
					o.put("app_local_token", c.getString(c
							.getColumnIndex("app_local_token")));

					jsonArray.put(o);

					c.moveToNext();
				}
				// data_array is set only after every row was read.
				object.put("data_array", jsonArray);
			}
		} catch (Exception e) {
			if (Constant.sqliteLogDebug)
				Log.e("CallDBSQLMethod", e.toString());
			c.close();
			return null;
		}
		c.close();
		// The object holds only the data_array key.
		return object;
	}

	/*
	 * Static read helpers over the local SQLite store. Each method returns null both when no row
	 * matches and when a read or parse fails, so callers cannot tell the two cases apart.
	 *
	 * Nested lookups here, such as the event trigger query, overwrite db and mDbHelper while the
	 * outer cursor stays open because it is held in a local.
	 */

	public static CouponCodeObject getCouponData(Context con, int guideId) {
		// Returns the last coupon row for the guide; null when none or on error.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from coupon_data where guide_id = "
				+ guideId;
		Cursor mCur = db.rawQuery(sql , null);

		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				int attr_id = 0;
				String code = null;
				CouponCodeObject object = null;
				// Each row replaces object, so the last row wins.
				for (int i = 0; i < mCur.getCount(); i++) {
					attr_id = mCur.getInt(mCur.getColumnIndex("id"));
					code = mCur.getString(mCur.getColumnIndex("coupon_code"));
					object = new CouponCodeObject(attr_id, guideId, code);
					mCur.moveToNext();
				}
				mCur.close();
				// Only one coupon object is returned even with several rows.
				return object;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	/**
	 * Reads the three corner points (top-left, top-right and bottom-left) that tie a type 2 map to
	 * longitude and latitude; null when missing or on error.
	 */
	public static CornerMapObject getCornerMapData(Context con,
												 final int mapId) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		// group by map_id gives at most one row.
		String sql = "select * from corner_map_data WHERE map_id = " + mapId + " group by map_id";

		Cursor mCur = db.rawQuery(sql, null);

		try {
			if (mCur.getCount() == 0) {
				mCur.close();
				return null;
			}else{
				mCur.moveToFirst();
				CornerMapObject cornerMapObject = null;
				for (int i = 0; i < mCur.getCount(); i++) {
					double top_left_long = mCur.getDouble(mCur.getColumnIndex("map_top_left_long"));
					double top_left_lat = mCur.getDouble(mCur.getColumnIndex("map_top_left_lat"));
					double top_right_long = mCur.getDouble(mCur.getColumnIndex("map_top_right_long"));
					double top_right_lat = mCur.getDouble(mCur.getColumnIndex("map_top_right_lat"));
					double bottom_left_long = mCur.getDouble(mCur.getColumnIndex("map_bottom_left_long"));
					double bottom_left_lat = mCur.getDouble(mCur.getColumnIndex("map_bottom_left_lat"));
					// Each corner is a longitude and latitude pair, in the order the constructor
					// takes them.
					cornerMapObject = new CornerMapObject(top_left_long, top_left_lat, top_right_long, top_right_lat, bottom_left_long, bottom_left_lat);
					mCur.moveToNext();
				}
				mCur.close();
				return cornerMapObject;
			}
		}catch(Exception e){
			e.printStackTrace();
			mCur.close();
			return null;
		}
	}

	/**
	 * Returns every survey of a guide; null when there are none or a read fails.
	 */
	public static ArrayList<SurveyObject> getSurveyListData(Context con, final int guideId){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from survey_data WHERE guide_id = " + guideId;

		Cursor mCur = db.rawQuery(sql, null);

		ArrayList<SurveyObject> surveyObjects = new ArrayList<>();
		try {
			if (mCur.getCount() == 0) {
				mCur.close();
				return null;
			}else{
				mCur.moveToFirst();
				int id;
				int guide_id;
				String data;
				for (int i = 0; i < mCur.getCount(); i++) {
					id = mCur.getInt(mCur.getColumnIndex("id"));
					guide_id = mCur.getInt(mCur.getColumnIndex("guide_id"));
					data = mCur.getString(mCur.getColumnIndex("data"));
					surveyObjects.add(new SurveyObject(id, guide_id, data));
					mCur.moveToNext();
				}
				mCur.close();
				return surveyObjects;
			}
		}catch(Exception e){
			e.printStackTrace();
			mCur.close();
			return null;
		}
	}

	/**
	 * Serialises the guide's surveys as a JSON array string of {id, guide_id, data}; null when
	 * there are none or a read fails.
	 */
	public static String getSurveyListJSONData(Context con, final int guideId){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from survey_data WHERE guide_id = " + guideId;

		Cursor mCur = db.rawQuery(sql, null);

		JSONArray json_array = new JSONArray();
		try {
			if (mCur.getCount() == 0) {
				mCur.close();
				return null;
			}else{
				mCur.moveToFirst();
				int id;
				int guide_id;
				String data;
				for (int i = 0; i < mCur.getCount(); i++) {
					id = mCur.getInt(mCur.getColumnIndex("id"));
					guide_id = mCur.getInt(mCur.getColumnIndex("guide_id"));
					data = mCur.getString(mCur.getColumnIndex("data"));
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", id);
					jsonObject.put("guide_id", guide_id);
					// data is stored as a string value, not parsed into nested JSON.
					jsonObject.put("data", data);
					json_array.put(jsonObject);
					mCur.moveToNext();
				}
				mCur.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			mCur.close();
			return null;
		}
		// An empty array is reported as null.
		if(json_array.length()>0){
			return json_array.toString();
		}else{
			return null;
		}
	}

	/**
	 * Returns one survey by id, the last row if several; null when none or on error.
	 */
	public static SurveyObject getSurveyData(Context con, final int id){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from survey_data WHERE id = " + id;

		Cursor mCur = db.rawQuery(sql , null);

		try {
			if (mCur.getCount() == 0) {
				mCur.close();
				return null;
			}else{
				mCur.moveToFirst();
				int guide_id;
				String data;
				SurveyObject object = null;
				for (int i = 0; i < mCur.getCount(); i++) {
					guide_id = mCur.getInt(mCur.getColumnIndex("guide_id"));
					data = mCur.getString(mCur.getColumnIndex("data"));
					// The requested id is reused rather than read from the row.
					object = new SurveyObject(id, guide_id, data);
					mCur.moveToNext();
				}
				mCur.close();
				return object;
			}
		}catch(Exception e){
			e.printStackTrace();
			mCur.close();
			return null;
		}
	}

	/**
	 * Returns the data column of every stored survey answer; null when there are none or a read
	 * fails.
	 */
	public static ArrayList<String> getSurveyAnswerData(Context con){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from survey_answer_data";

		Cursor mCur = db.rawQuery(sql , null);

		ArrayList<String> answers = new ArrayList<>();
		try {
			if (mCur.getCount() == 0) {
				mCur.close();
				return null;
			}else{
				mCur.moveToFirst();
				String data;
				for (int i = 0; i < mCur.getCount(); i++) {
					data = mCur.getString(mCur.getColumnIndex("data"));
					answers.add(data);
					mCur.moveToNext();
				}
				mCur.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			mCur.close();
			return null;
		}
		// The list keeps row order.
		return answers;
	}

	/**
	 * Exports every behaviour record as a JSON array of {guide_id, spot_key_id, time, type}; null
	 * when empty or on error.
	 */
	public static JSONArray getUserGuideBehaviorRecordData(Context con){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from user_behavior_record_data";
		Cursor mCur = db.rawQuery(sql, null);
		JSONArray json_array = new JSONArray();

		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				for (int i = 0; i < mCur.getCount(); i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("guide_id", mCur.getInt(mCur.getColumnIndex("guide_id")));
					jsonObject.put("spot_key_id", mCur.getInt(mCur.getColumnIndex("spot_key_id")));
					jsonObject.put("time", mCur.getString(mCur.getColumnIndex("time")));
					jsonObject.put("type", mCur.getString(mCur.getColumnIndex("type")));
					json_array.put(jsonObject);
					mCur.moveToNext();
				}
				mCur.close();
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
		// The bare array is returned, without a data_array wrapper.
		return json_array;
	}

	/**
	 * Looks up a fast AR entry by its code and parses its JSON columns: result_image and
	 * image_scene_image are arrays of {id, url, extension, type, order}, and voice is an optional
	 * single object of the same shape. Malformed JSON or a missing key makes the whole call return
	 * null.
	 */
	public static ARObject getFastARData(Context con, String arCode) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		// The code is bound as an argument.
		String sql = "select * from fast_ar_data WHERE code = ?";
		Cursor mCur = db.rawQuery(sql , new String[]{String.valueOf(arCode)});

		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				int id = 0;
				String code = null;
				int version = 0;
				String name = null;
				String author = null;
				String size = null;
				String intro = null;
				String image = null;
				int image_scene_check = 0;
				String image_scene_hint = null;
				String result_image = null;
				String image_scene_image = null;
				String voice = null;
				ARObject object = null;
				for (int i = 0; i < mCur.getCount(); i++) {
					id = mCur.getInt(mCur.getColumnIndex("id"));
					code = mCur.getString(mCur.getColumnIndex("code"));
					version = mCur.getInt(mCur.getColumnIndex("version"));
					name = mCur.getString(mCur.getColumnIndex("name"));
					author = mCur.getString(mCur.getColumnIndex("author"));
					size = mCur.getString(mCur.getColumnIndex("size"));
					intro = mCur.getString(mCur.getColumnIndex("intro"));
					image = mCur.getString(mCur.getColumnIndex("image"));
					image_scene_check = mCur.getInt(mCur.getColumnIndex("image_scene_check"));
					image_scene_hint = mCur.getString(mCur.getColumnIndex("image_scene_hint"));
					result_image = mCur.getString(mCur.getColumnIndex("result_image"));
					image_scene_image = mCur.getString(mCur.getColumnIndex("image_scene_image"));
					voice = mCur.getString(mCur.getColumnIndex("voice"));

					// Each element becomes an ARImage tied to this entry's id.
					JSONArray result = new JSONArray(result_image);
					ArrayList<ARImage> resultImages = new ArrayList<>();
					for(int index = 0; index<result.length(); index++){
						JSONObject jsonObject = result.getJSONObject(index);
						int resultImageID = jsonObject.getInt("id");
						String resultImagePath = jsonObject.getString("url");
						String extension = jsonObject.getString("extension");
						String format = jsonObject.getString("type");
						int num = jsonObject.getInt("order");
						ARImage arImage = new ARImage(resultImageID, id, num, resultImagePath, extension, format);
						resultImages.add(arImage);
					}
					// Result images are sorted by ascending order value; scene images keep their
					// JSON order.
					Collections.sort(resultImages, new Comparator<ARImage>() {
						@Override
						public int compare(ARImage o1, ARImage o2) {
							// diff positive means o1 has the smaller order and goes first.
							// Example: orders 3, 1, 2 become 1, 2, 3.
							long diff = o2.order - o1.order;
							if(diff > 0){
								return -1;
							}else if(diff==0){
								return 0;
							}else{
								return 1;
							}
						}
					});

					// Scene images are parsed the same way as the result images.
					JSONArray scene_images = new JSONArray(image_scene_image);
					ArrayList<ARImage> sceneImages = new ArrayList<>();
					for(int index = 0; index<scene_images.length(); index++){
						JSONObject jsonObject = scene_images.getJSONObject(index);
						int scene_image_id = jsonObject.getInt("id");
						String scene_image_path = jsonObject.getString("url");
						String extension = jsonObject.getString("extension");
						String format = jsonObject.getString("type");
						int num = jsonObject.getInt("order");
						ARImage arImage = new ARImage(scene_image_id, id, num, scene_image_path, extension, format);
						sceneImages.add(arImage);
					}

					ARImage arVoice = null;
					// voice is parsed only when it holds a valid JSON object; otherwise arVoice
					// stays null.
					if(TextUtils.isValidJSONObject(voice)){
						JSONObject voiceJson = new JSONObject(voice);
						int voice_id = voiceJson.getInt("id");
						String voice_path = voiceJson.getString("url");
						String extension = voiceJson.getString("extension");
						String format = voiceJson.getString("type");
						int num = voiceJson.getInt("order");
						arVoice = new ARImage(voice_id, id, num, voice_path, extension, format);
					}

					// Each row builds a new object, so the last row for the code wins.
					object = new ARObject(id, code, version, name, author, size,
							intro, image, image_scene_check, image_scene_hint, resultImages, sceneImages);
					object.setArVoice(arVoice);
					mCur.moveToNext();
				}
				mCur.close();
				// The voice, when present, was set on the object before it is returned.
				return object;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	//取得Fast AR 所有資料
	public static ArrayList<ARObject> getFastARListData(Context con) {
		// Returns every fast AR entry with result and scene images parsed as in getFastARData, but
		// without voice; any malformed row makes the whole call return null.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from fast_ar_data";
		Cursor mCur = db.rawQuery(sql , null);

		ArrayList<ARObject> list = new ArrayList<>();
		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				int id = 0;
				String code = null;
				int version = 0;
				String name = null;
				String author = null;
				String size = null;
				String intro = null;
				String image = null;
				int image_scene_check = 0;
				String image_scene_hint = null;
				String result_image = null;
				String image_scene_image = null;
				for (int i = 0; i < mCur.getCount(); i++) {
					id =
							mCur.getInt(mCur.getColumnIndex("id"));
					code =
							mCur.getString(mCur.getColumnIndex("code"));
					version =
							mCur.getInt(mCur.getColumnIndex("version"));
					name =
							mCur.getString(mCur.getColumnIndex("name"));
					author =
							mCur.getString(mCur.getColumnIndex("author"));
					size =
							mCur.getString(mCur.getColumnIndex("size"));
					intro =
							mCur.getString(mCur.getColumnIndex("intro"));
					image =
							mCur.getString(mCur.getColumnIndex("image"));
					image_scene_check =
							mCur.getInt(mCur.getColumnIndex("image_scene_check"));
					image_scene_hint =
							mCur.getString(mCur.getColumnIndex("image_scene_hint"));
					result_image =
							mCur.getString(mCur.getColumnIndex("result_image"));
					image_scene_image =
							mCur.getString(mCur.getColumnIndex("image_scene_image"));

					// result_image must hold a JSON array; anything else throws and ends the read.
					JSONArray result = new JSONArray(result_image);
					ArrayList<ARImage> resultImages = new ArrayList<>();
					for(int index = 0; index<result.length(); index++){
						JSONObject jsonObject = result.getJSONObject(index);
						int resultImageID = jsonObject.getInt("id");
						String resultImagePath = jsonObject.getString("url");
						String extension = jsonObject.getString("extension");
						String format = jsonObject.getString("type");
						int num = jsonObject.getInt("order");
						ARImage arImage = new ARImage(resultImageID, id, num, resultImagePath, extension, format);
						resultImages.add(arImage);
					}
					// Ascending order by the order field, as in getFastARData.
					Collections.sort(resultImages, new Comparator<ARImage>() {
						@Override
						public int compare(ARImage o1, ARImage o2) {
							long diff = o2.order - o1.order;
							if(diff > 0){
								return -1;
							}else if(diff==0){
								return 0;
							}else{
								return 1;
							}
						}
					});

					JSONArray scene_images = new JSONArray(image_scene_image);
					ArrayList<ARImage> sceneImages = new ArrayList<>();
					for(int index = 0; index<scene_images.length(); index++){
						JSONObject jsonObject = scene_images.getJSONObject(index);
						int scene_image_id = jsonObject.getInt("id");
						String scene_image_path = jsonObject.getString("url");
						String extension = jsonObject.getString("extension");
						String format = jsonObject.getString("type");
						int num = jsonObject.getInt("order");
						ARImage arImage = new ARImage(scene_image_id, id, num, scene_image_path, extension, format);
						sceneImages.add(arImage);
					}

					// One ARObject per row, in table order.
					list.add(new ARObject(id, code, version, name, author, size,
							intro, image, image_scene_check, image_scene_hint, resultImages, sceneImages));
					mCur.moveToNext();
				}
				mCur.close();
				return list;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	// event table
	public static ArrayList<EventObject> getGuideEventData(Context con,
														   int game_id) {
		// Loads every event of a guide with its trigger list; getGuideEventTriggerData reassigns
		// db for each event while mCur is open. Null when there are no events or a read fails.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		// guide_event_data keys the guide as guide_id.
		String sql = "select * from guide_event_data where guide_id = " + game_id;
		Cursor mCur = db.rawQuery(sql , null);
		ArrayList<EventObject> list = new ArrayList<EventObject>();
		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				String event_id = null;
				int guide_id = 0;
				String event_name = null;
				String event_content = null;
				String event_image_filepath = null;
				int event_display_type = 0;
				int event_is_display_text = 0;
				String event_display_text = null;
				String event_display_image_filepath = null;
				String event_display_gif_filepath = null;
				int event_is_display_music = 0;
				String event_display_music_filepath = null;
				int event_display_music_repeat = 0;
				int event_display_time = 0;
				int event_show_dialog = 0;
				String event_time = null;
				int read_status = 0;
				int is_finish = 0;

				EventObject event_content_object = null;

				// The id column is read as a string and used as the trigger key.
				for (int i = 0; i < mCur.getCount(); i++) {
					event_id = mCur.getString(mCur.getColumnIndex("id"));
					guide_id = mCur.getInt(mCur.getColumnIndex("guide_id"));
					event_name = mCur.getString(mCur.getColumnIndex("name"));
					event_content = mCur.getString(mCur.getColumnIndex("content"));
					event_image_filepath = mCur.getString(mCur.getColumnIndex("image_filepath"));
					event_display_type = mCur.getInt(mCur.getColumnIndex("display_type"));
					event_is_display_text = mCur.getInt(mCur.getColumnIndex("is_display_text"));
					event_display_text = mCur.getString(mCur.getColumnIndex("display_text"));
					event_display_image_filepath = mCur.getString(mCur.getColumnIndex("display_image_filepath"));
					event_display_gif_filepath = mCur.getString(mCur.getColumnIndex("display_gif_filepath"));
					event_is_display_music = mCur.getInt(mCur.getColumnIndex("is_display_music"));
					event_display_music_filepath = mCur.getString(mCur.getColumnIndex("display_music_filepath"));
					event_display_music_repeat = mCur.getInt(mCur.getColumnIndex("display_music_repeat"));
					event_display_time = mCur.getInt(mCur.getColumnIndex("display_time"));
					event_show_dialog = mCur.getInt(mCur.getColumnIndex("show_dialog"));
					event_time = mCur.getString(mCur.getColumnIndex("time"));
					read_status = mCur.getInt(mCur.getColumnIndex("read_status"));
					is_finish = mCur.getInt(mCur.getColumnIndex("is_finish"));

					event_content_object = new EventObject(
							event_id, guide_id, event_name, event_content,
							event_image_filepath, event_display_type,
							event_is_display_text, event_display_text,
							event_display_image_filepath,
							event_display_gif_filepath, event_is_display_music,
							event_display_music_filepath,
							event_display_music_repeat, event_display_time,
							event_time, read_status, is_finish, event_show_dialog);
					// Triggers are null for an event without any, and that null is set as is.
					event_content_object.setEventTriggerList(getGuideEventTriggerData(con, event_id));

					list.add(event_content_object);
					mCur.moveToNext();
				}
				mCur.close();
				return list;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	public static ArrayList<EventTriggerObject> getGuideEventTriggerData(Context con,
														   String eventId) {
		// Returns every trigger of an event; null when there are none or a read fails. eventId is
		// joined into the SQL unquoted, so it must hold a numeric value.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		// event_id is the only key of trigger rows.
		String sql = "select * from guide_event_trigger_data where event_id = " + eventId;
		Cursor mCur = db.rawQuery(sql , null);

		ArrayList<EventTriggerObject> list = new ArrayList<EventTriggerObject>();
		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				String guide_event_trigger_id = null;
				String guide_event_trigger_type = null;
				String guide_event_trigger_value = null;

				for (int i = 0; i < mCur.getCount(); i++) {
					guide_event_trigger_id = mCur.getString(mCur.getColumnIndex("id"));
					guide_event_trigger_type = mCur.getString(mCur.getColumnIndex("type"));
					guide_event_trigger_value = mCur.getString(mCur.getColumnIndex("value"));
					// Each trigger records the event id it was queried for.
					EventTriggerObject object = new EventTriggerObject(
							guide_event_trigger_id,
							eventId,
							guide_event_trigger_type,
							guide_event_trigger_value);
					list.add(object);
					mCur.moveToNext();
				}
				mCur.close();
				return list;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	/**
	 * Exports every event record with the client OS added, as {"data_array": [...]}; null when
	 * empty or on error.
	 */
	public static JSONObject getGuideEventRecordData(Context con) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from guide_event_record_data";
		Cursor mCur = db.rawQuery(sql, null);

		JSONObject json_object = new JSONObject();
		JSONArray json_array = new JSONArray();
		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				mCur.moveToFirst();
				String event_id = null;
				String game_id = null;
				int user_id = 0;
				String time = null;
				for (int i = 0; i < mCur.getCount(); i++) {
					JSONObject data_object = new JSONObject();
					event_id = mCur.getString(mCur.getColumnIndex("event_id"));
					// guide_id is read as a string and exported as one.
					game_id = mCur.getString(mCur.getColumnIndex("guide_id"));
					user_id = mCur.getInt(mCur.getColumnIndex("user_id"));
					time = mCur.getString(mCur.getColumnIndex("time"));
					data_object.put("event_id", event_id);
					data_object.put("guide_id", game_id);
					data_object.put("user_id", user_id);
					data_object.put("time", time);
					// The OS is added at export time.
					data_object.put("client_os", InfoUtils.getClientOS());
					json_array.put(data_object);
					mCur.moveToNext();
				}
				// data_array is set once every row was read.
				json_object.put("data_array", json_array);
				mCur.close();
				return json_object;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	public static MultipleRouteObject getGuideMultipleRouteData
			(Context con, int gameId) {
		// Reads the first route row for the guide and parses its detail column; null when none or
		// on error.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from guide_multiple_route where guide_id = " + gameId;
		Cursor mCur = db.rawQuery(sql , null);

		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
				// Only the first row is read; no loop follows.
				mCur.moveToFirst();
				MultipleRouteObject multipleRouteObject = null;
				String guide_multiple_route_id = null;
				int guide_id = 0;
				String guide_multiple_route_name = null;
				String guide_multiple_route_content = null;
				String guide_multiple_route_image_url = null;
				String guide_multiple_route_image_path = null;
				int spot_key_id = 0;
				String guide_multiple_route_detail = null;
				int status = 0;
				String multiple_route_id = null;
				// id is read as a string.
				guide_multiple_route_id = mCur.getString(mCur.getColumnIndex("id"));
				guide_id = mCur.getInt(mCur.getColumnIndex("guide_id"));
				guide_multiple_route_name = mCur.getString(mCur.getColumnIndex("name"));
				guide_multiple_route_content = mCur.getString(mCur.getColumnIndex("content"));
				guide_multiple_route_image_url = mCur.getString(mCur.getColumnIndex("image"));
				guide_multiple_route_image_path = mCur.getString(mCur.getColumnIndex("image_filepath"));
				spot_key_id = mCur.getInt(mCur.getColumnIndex("spot_key_id"));
				guide_multiple_route_detail = mCur.getString(mCur.getColumnIndex("detail"));
				status = mCur.getInt(mCur.getColumnIndex("status"));
				multiple_route_id = mCur.getString(mCur.getColumnIndex("multiple_route_id"));

				multipleRouteObject = new MultipleRouteObject(
						guide_multiple_route_id,
						guide_id,
						guide_multiple_route_name,
						guide_multiple_route_content,
						guide_multiple_route_image_url,
						guide_multiple_route_image_path,
						spot_key_id,
						status,
						multiple_route_id);
				JSONArray jsonArray = null;
				ArrayList<MultipleRouteDetailObject> routeList = new ArrayList<MultipleRouteDetailObject>();
				try {
					// detail holds a JSON array whose entries need id, multiple_route_id, name,
					// content, image, image_filepath, route and count.
					jsonArray = new JSONArray(guide_multiple_route_detail);
					for(int index = 0; index<jsonArray.length(); index++){
						JSONObject json_obj = jsonArray.getJSONObject(index);
						String detail_id = json_obj.getString("id");
						String multiple_route_id_detail = json_obj.getString("multiple_route_id");
						String name = json_obj.getString("name");
						String content = json_obj.getString("content");
						String image = json_obj.getString("image");
						String image_filepath = json_obj.getString("image_filepath");
						String route = json_obj.getString("route");
						int count = json_obj.getInt("count");
						MultipleRouteDetailObject obj = new MultipleRouteDetailObject(detail_id, multiple_route_id_detail,
								name, content, image, image_filepath, route, count);
						routeList.add(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Entries parsed before a failing one are still set, since the catch only logs; a
				// list left empty is not set at all.
				if(routeList.size()>0) {
					multipleRouteObject.setRouteList(routeList);
				}

				mCur.close();
				// The route object is returned even when its detail JSON could not be parsed.
				return multipleRouteObject;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	/**
	 * Rewrites a stored path into the current image folder. Callers check that the path contains
	 * the images marker folder text first, since the cut depends on finding it.
	 */
	private static String replacePrivateSpacePath(String path){
		// The marker text is 17 characters long, so the substring starts right after it. Example:
		// a path ending in that marker followed by a/b.png keeps a/b.png.
		String tempPath = path.substring(path.indexOf(".Lorrelin/images/")+17);
		final String replacePath = "file://" + Constant.IMAGE_FOLDER_PATH + tempPath;
		return replacePath;
	}

}
