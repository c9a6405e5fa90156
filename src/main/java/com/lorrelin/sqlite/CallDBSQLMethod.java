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

public class CallDBSQLMethod {
    private static final String TAG = "CallDBSQLMethod";
    private int game_id = 0;
    /**
     * Shared by every static method, and each call replaces both, so all callers work through the
     * last handle opened.
     */
    static SQLiteDatabase db;
    static SQLiteDBHelper mDbHelper;

    public CallDBSQLMethod(Context con) {
    }

    public static void DeleteDataBase(Context con) {
        con.deleteDatabase("lorrelin_database.db");
    }

    public static void DeleteDataBaseTable(Context con, String TableName) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        // TableName is concatenated into the statement, so it must be a plain table identifier.
        String DELETE_DB_TABLE_SQL = "DROP TABLE IF EXISTS " + TableName;
        db.execSQL(DELETE_DB_TABLE_SQL);
    }

    public static void clearTableData(Context con, String TableName) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        String DELETE_DB_TABLE_SQL = "delete from " + TableName;
        db.execSQL(DELETE_DB_TABLE_SQL);
        // VACUUM rebuilds the file to release the freed pages. SQLite refuses it inside an open
        // transaction, so this must not run while a batch from InsertDataBaseData is pending.
        db.execSQL("VACUUM");
    }

    public static void clearTableData(Context con, String TableName, String where) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        // where is appended as-is, so it must begin with a space and the keyword, for example "
        // where game_id = 3".
        String DELETE_DB_TABLE_SQL = "delete from " + TableName + where;
        db.execSQL(DELETE_DB_TABLE_SQL);
        db.execSQL("VACUUM");
    }

    public static void CreateTable(Context con, String TableName) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        mDbHelper.onCreate(db);
    }

    public static void clearAllTableData(Context con) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        // Tables are dropped and the file vacuumed before the file itself is deleted, and the
        // handle is closed last.
        mDbHelper.dropAllDbTable(db, false);
        db.execSQL("VACUUM");
        DeleteDataBase(con);
        db.close();
    }

    /**
     * Deletes everything stored for one guide. Each parent row is read before it is deleted
     * because its columns hold the keys of the child rows: map ids come from game_data, and spot,
     * marker and content ids come from game_stage_data. When isDownLoad is true, puzzle_data,
     * guide_event_data and guide_multiple_route are kept while the other tables are still cleared.
     * The coupon flag decides whether activity rows go.
     */
    public static boolean DeleteGameData(Context con, int game_id, boolean coupon, boolean isDownLoad) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

//        刪除game_data map table data
        Cursor game_data_cursor = db.rawQuery("select *from game_data where game_id = " + game_id, null);
        if(game_data_cursor.getCount() != 0){
            game_data_cursor.moveToFirst();

            for (int k = 0; k < game_data_cursor.getCount(); k++) {
                // map_id is a comma-separated list, so "3,7" removes the map and map_marker rows
                // for maps 3 and 7. All ids are parsed before any delete, so one non-numeric entry
                // skips every map of that row.
                String map_id_string = game_data_cursor.getString(game_data_cursor.getColumnIndex("map_id"));
                String[] string_array = map_id_string.split(",");
                int[] map_id = new int[string_array.length];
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
                            db.delete("map", "map_id = " + map_id[i], null);
                            db.delete("map_marker", "map_id = " + map_id[i], null);
                        }
                    }
                }catch (Exception e){
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No map to delete");
                }
            }
            game_data_cursor.moveToNext();
        }
        game_data_cursor.close();

        long isDelete = db.delete("game_data", "game_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除跟個stage有關係的 rule data width  language pack
        Cursor stageCursor = db.rawQuery("select *from game_stage_data where game_id = " + game_id, null);
        if(stageCursor.getCount() != 0){
            stageCursor.moveToFirst();

            for (int i = 0 ; i < stageCursor.getCount() ; i++){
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

                if(marker_id > 0){
                    Cursor temp_marker_id_cursor = db.rawQuery("select * from map_marker where marker_id = " + marker_id, null);
                    if(temp_marker_id_cursor.getCount() != 0){
                        temp_marker_id_cursor.moveToFirst();

                        for(int j = 0; j < temp_marker_id_cursor.getCount(); j++){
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

                if(content_check==1){
                    // "null_string" marks a content type with no table of its own, such as 2, and
                    // stops the delete below.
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

        isDelete = db.delete("game_stage_data", "game_id = " + game_id, null);
        if (isDelete == -1) {
            return false;
        }

        isDelete = db.delete("conversation", "game_id = " + game_id, null);
        if (isDelete == -1)
            return false;

        isDelete = db.delete("advertisement", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除Schedule data
        Cursor sche_event_cursor = db.rawQuery("select *from schedule_data where game_id = " + game_id, null);
        if(sche_event_cursor.getCount() != 0){
            sche_event_cursor.moveToFirst();
            for(int i= 0 ; i < sche_event_cursor.getCount() ; i++){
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

        isDelete = db.delete("schedule_data", "game_id = " + game_id, null);
        if (isDelete == -1)
            return false;

        if (coupon) {// 刪除coupon
            isDelete = db.delete("activity", "guide_id = " + game_id, null);

            if (isDelete == -1)
                return false;
        }

//        刪除stamp data
        isDelete = db.delete("stamp", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除language data
        isDelete = db.delete("guide_language_data", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

        // 刪除exhibitors data
        isDelete = db.delete("exhibitors_data", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除puzzle data
        if (!isDownLoad) {
            isDelete = db.delete("puzzle_data", "guide_id = " + game_id, null);
            if (isDelete == -1)
                return false;
        }

//        刪除puzzle_item_data
        isDelete = db.delete("puzzle_item_data", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除puzzle components data
        isDelete = db.delete("puzzle_word_pack_data", "guide_id = " + game_id, null);
        if (isDelete == -1)
            return false;

//        刪除guide_event_trigger_data data
        ArrayList<EventObject> event_list = getGuideEventData(con, game_id);
        if(event_list != null) {
            for (EventObject eventObject : event_list) {
                isDelete = db.delete("guide_event_trigger_data", "event_id = " + eventObject.getId(), null);
                if (isDelete == -1)
                    return false;
            }
        }

//        刪除guide_event data
        if(!isDownLoad){
            isDelete = db.delete("guide_event_data", "guide_id = " + game_id, null);
            if (isDelete == -1)
                return false;
        }


//        刪除guide_multiple_route data
        if(!isDownLoad){
            isDelete = db.delete("guide_multiple_route", "guide_id = " + game_id, null);
            if (isDelete == -1)
                return false;
        }

        return true;
    }

    public static boolean DeleteCreatedStageData(Context con, int stage_id) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        // Only content type 1 has a temp content table, so rows of other types just lose their
        // stage row.
        Cursor stageCursor = db.rawQuery("select *from temp_game_stage_data where stage_id = " + stage_id, null);
        if(stageCursor.getCount() != 0){
            stageCursor.moveToFirst();

            for (int i = 0 ; i < stageCursor.getCount() ; i++) {
                int content_type = stageCursor.getInt(stageCursor.getColumnIndex("content_type"));
                int content_type_id = stageCursor.getInt(stageCursor.getColumnIndex("content_type_id"));

                if (content_type == 1) {
                    String DELETE_DB_TABLE_SQL = "DELETE FROM temp_content_type_1 WHERE content_type_id = " + content_type_id;
                    db.execSQL(String.format(DELETE_DB_TABLE_SQL));
                }

                stageCursor.moveToNext();
            }
        }

        long isDelete = db.delete("temp_game_stage_data", "stage_id = " + stage_id, null);
        if (isDelete == -1)
            return false;

        return true;
    }

    public static void CreateUserChatRecord(Context con, String TableName, long user_id) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();

        // Each user gets a separate table, for example user_id 42 gives user_42_chat_record. IF
        // NOT EXISTS makes repeat calls harmless.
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

    public static boolean InsertDataBaseData(Context con, String TableName, ContentValues cv) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        // An empty string is passed as the null-column hack. The result is false only when insert
        // reports -1.
        return (db.insert(TableName, "", cv) == -1) ? false : true;
    }

    /**
     * Lets a batch of inserts share one transaction. The first call passes isOpen true to open the
     * database and begin. Middle calls pass both flags false and reuse the static db. The last
     * call passes isTrunk true to commit. A failed insert ends the transaction without marking it
     * successful, so every row inserted since the begin is rolled back, and the caller must start
     * a new batch with isOpen true.
     */
    public static boolean InsertDataBaseData(Context con, String TableName, ContentValues cv, boolean isOpen, boolean isTrunk) {
        if (isOpen) {
            mDbHelper = getDBHelperInstance(con);
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
        }
        long result = db.insert(TableName, "", cv);
        if (result == -1) {
            db.endTransaction();
            return false;
        }
        if (isTrunk) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * The column argument is used as the table name, and where is raw SQL with no bound arguments.
     */
    public static boolean UpdateDataBaseData(Context con, ContentValues cv, String column, String where) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getWritableDatabase();
        return (db.update(column, cv, where, null) == -1) ? false : true;
    }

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
     * Returns true only when the first game_version row for id equals version, and false when the
     * game is not stored.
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

    public static String GetAllData(Context con, int game_id) {
        mDbHelper = getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        boolean result = false;

        try {
//            get game data , stage data
            boolean loaded = (getGameData(game_id, con).equals("success") && getStageData(game_id, con).equals("success")) ? true : false;

            if (loaded) {
//            get conversation data
                getConversationData(game_id, con);

//            get ibeacon instruction data
                getInstructionData(game_id, con);

//            get user game stage record data
                getUserGameStageRecordData(game_id, con);

                //関卡連動
                if (StaticVarRestore.gamePlayO.getGameStageSequence()) {
                    int temp = -1;
                    int i = 0;
                    for (StagePlayObject stagePlayO : StaticVarRestore.gamePlayO.getStageList()) {
                        if (stagePlayO.getStageFinish()) {
                            temp = i;
                        }
                        i++;
                    }
                    // With linked stages, the step becomes the index after the last finished
                    // stage. Finished flags true,false,true,false give 2 + 1 = 3, and no finished
                    // stage gives -1 + 1 = 0.
                    StaticVarRestore.gamePlayO.setGameStep(temp + 1);
                }

                //advertisement
                getMapAdvertisementData(game_id, con);
                getTimerAdvertisementData(game_id, con);

//            get schedule data
                try {
                    ArrayList<ScheduleObject> scheduleDatas = getScheduleData(game_id, con, false, false);
                    if (scheduleDatas != null)
                        StaticVarRestore.gamePlayO.setScheduleList(scheduleDatas);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No schedule");
                }

//            get activity data
                try {
                    ArrayList<ActivityObject> activityData = getActivityData(game_id, con, false, false);
                    if (activityData != null)
                        StaticVarRestore.gamePlayO.setActivityList(activityData);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No activity");
                }

//            get exhibitor data
                try {
                    ArrayList<ExhibitorObject> exhibitorData = getExhibitorData(game_id, con, false, false);
                    if (exhibitorData != null)
                        StaticVarRestore.gamePlayO.setExhibitorList(exhibitorData);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No exhibitor");
                }

//            get puzzle data
                try {
                    Puzzle puzzleData = getPuzzleData(game_id);
                    if (puzzleData != null)
                        StaticVarRestore.gamePlayO.setPuzzle(puzzleData);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No puzzle");
                }

//            get event list data
                try {
                    ArrayList<EventObject> eventObjectList = getGuideEventData(con ,game_id);
                    if (eventObjectList != null)
                        StaticVarRestore.gamePlayO.setEventList(eventObjectList);
                } catch (Exception e) {
                    if(Constant.sqliteLogDebug)
                        Log.d(TAG, "No event list");
                }

//            getMultipleRoute
                try {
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
                if(StaticVarRestore.gamePlayO.getGameMapId().length > 0 ){
                    for(int i = 0 ; i < StaticVarRestore.gamePlayO.getGameMapId().length ; i++ ){
                        getMapData(con, StaticVarRestore.gamePlayO.getGameMapId()[i]);
                    }
                }
            }

            result = loaded;
        } catch (Exception err) {
            if(Constant.sqliteLogDebug)
                Log.e(TAG, err.toString());
        }

        if (result)
            return "success";
        else
            return "fail";
    }

    /**
     * Reads through the static db without opening it, so a call that sets db, such as GetAllData,
     * must come first. Returns null when the map has no markers or when any row fails to read,
     * never an empty list.
     */
    public static ArrayList<MapMarkerObject> getMarkerData(Context con, int map_id) {
        // Grouping by marker_id keeps one row per marker when map_marker holds duplicates.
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
                int ibea_id = cur.getInt(cur.getColumnIndex("ibea_id"));

                double left = cur.getDouble(cur.getColumnIndex("marker_left"));
                double top = cur.getDouble(cur.getColumnIndex("marker_top"));

                int detect_type = cur.getInt(cur.getColumnIndex("marker_detect_type"));
                double gps_long = cur.getDouble(cur.getColumnIndex("marker_gps_long"));
                double gps_lat = cur.getDouble(cur.getColumnIndex("marker_gps_lat"));
                double detect_range = cur.getDouble(cur.getColumnIndex("marker_gps_detect_range"));

                // A beacon is looked up only for markers with a positive ibea_id and detect type
                // 0; every other marker carries null.
                BeaconObject beaconObject = (ibea_id > 0 && detect_type == 0) ? getDBIbeaconData(con, ibea_id) : null;
                MapMarkerObject mapMarkerO = new MapMarkerObject(marker_id, detect_type, left, top, marker_type, beaconObject, gps_long, gps_lat, detect_range);

                mapMarkerOs.add(mapMarkerO);

                cur.moveToNext();
            }
        } catch (Exception e) {
            cur.close();
            return null;
        }
        cur.close();

        if (mapMarkerOs.size() > 0)
            return mapMarkerOs;
        else
            return null;
    }

}
