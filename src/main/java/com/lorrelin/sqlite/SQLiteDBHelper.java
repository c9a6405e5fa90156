/*
 * Creates, opens and migrates the app's single local SQLite database through an Android
 * SQLiteOpenHelper that callers reach through getInstance. On a fresh file the framework calls
 * onCreate, which runs every create method; each one issues CREATE TABLE IF NOT EXISTS, so running
 * it again only adds tables that are missing. When the stored version is below VERSION, onUpgrade
 * picks a chain of ALTER TABLE steps by the old version, runs them inside one transaction and then
 * re-runs onCreate, or else drops every table and rebuilds. A new column must therefore appear
 * both in its create method, for fresh files, and in an upgrade step, for existing files. A static
 * join helper for building delimited strings sits alongside.
 */
package com.lorrelin.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

/**
 * This is the helper for the local file lorrelin_database.db. Table layouts live in the create
 * methods, and column additions to existing tables live in the executeUpgradeVersion steps.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to the framework; when it is higher than the version stored in an
     * existing file, onUpgrade runs with the stored value as oldVersion. Raising it needs a
     * matching case in onUpgrade, because any old version without a case falls to the default
     * branch, which drops and rebuilds every table.
     */
    private static final int VERSION = 98;
    /**
     * File name that getInstance always passes, so every caller of the shared helper works on this
     * one file.
     */
    final static String db_name = "lorrelin_database.db";
    /**
     * Set only by the private constructor, which getInstance feeds with the application context;
     * an instance built through the public constructor leaves it null.
     */
    Context mContext;
    /**
     * Lazily built shared helper; once set it is returned by every later getInstance call,
     * whatever context that call passes.
     */
    private static SQLiteDBHelper mInstance = null;

    /**
     * Passes every argument straight to SQLiteOpenHelper, so an instance built here can use any
     * file name, cursor factory and version rather than db_name and VERSION, and it is separate
     * from the shared instance.
     */
    public SQLiteDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Builds the helper on the first call from the application context rather than the caller's
     * context, so the long-lived helper does not hold on to a short-lived context such as an
     * Activity. Later calls ignore their argument and return the same object.
     */
    public static SQLiteDBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQLiteDBHelper(context.getApplicationContext(), db_name);
        }
        return mInstance;
    }

    /**
     * Pins the helper to VERSION with no cursor factory, so the framework compares the file's
     * stored version against VERSION when the database is first opened.
     */
    private SQLiteDBHelper(Context context, String name) {
        this(context, name, null, VERSION);
        mContext = context;

    }

    /**
     * Called by the framework when the file has no schema yet, and called again at the end of
     * every onUpgrade path. Because each statement uses IF NOT EXISTS, tables that already exist
     * keep their current columns untouched and only absent tables are created; this is how tables
     * introduced after an older schema reach upgraded files. None of the statements declares a
     * foreign key, so the call order carries no dependency between tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("SQLiteDBHelper","onCreate");
        createUserDataDB(db);
        createGameStageDataDB(db);
        createGameStageTempDataDB(db);
        createGameStageContentDataDB(db);
        createGameStageContentTempDataDB(db);
        createUserGameStageRecordDB(db);
        createOtherDataDB(db);
        createCommunityDataDB(db);
        createChatListDB(db);
        createIbeaconDataDb(db);
        createMerchandiseDataDb(db);
        createStoreDataDb(db);
        createPaymentInfoDataDb(db);
        createPurchaseHistoryDataDb(db);
        createMapDataDb(db);
        createAdvertisementDataDb(db);
        createScheduleDataDb(db);
        createSpotVisitRecordDataDB(db);
        createAdVisitRecordDataDB(db);
        createActivityDataDB(db);
        createGuideLanguageDataDB(db);
        createSpotLanguageDataDB(db);
        createExhibitorsDataDB(db);
        createDeleteRecordDataDB(db);
        createGuideDownloadData(db);
        createTicketData(db);
        createSpotPreviewRecordDataDB(db);
        createTourRatingDataDB(db);
        createPuzzleDataDB(db);
        createPurchasedItemData(db);
        createCouponData(db);
        createCornerMapData(db);
        createSurveyData(db);
        createSurveyAnswerData(db);
        createUserBehaviorData(db);
        createFastARData(db);
        createGuideEventData(db);
        createGuideEventTriggerData(db);
        createGuideEventRecordData(db);
        createGuideMultipleRouteData(db);
        createGuideSpotRecordDataDB(db);
    }

    /**
     * Builds one string with delim between elements but not before the first or after the last.
     * For ["a","b","c"] and "," the loop appends "a", then ",b", then ",c", giving "a,b,c". An
     * empty list returns "" and a one-element list returns that element unchanged; a null element
     * is appended as the text "null" by StringBuilder, and a null list throws when size is read.
     */
    public static String join(List<String> list, String delim) {

        StringBuilder sb = new StringBuilder();
        // Size is read once before the loop, so the list is expected to keep its length during the
        // call; if it shrank, get would throw an IndexOutOfBoundsException.
        int loopCount = list.size();

        for (int i = 0; i < loopCount; i++) {
            // The separator goes before every element except index 0, which avoids having to trim
            // a trailing delimiter afterwards.
            if (i != 0)
                sb.append(delim);

            sb.append(list.get(i));
        }
        return(sb.toString());
    }

    /**
     * Called by the framework when the stored version is below VERSION. Only oldVersion chooses
     * the steps; newVersion is used for the guard and the log messages. Every ALTER step runs
     * before onCreate, so it assumes its table already exists in the old file; ALTER TABLE on a
     * missing table throws an SQLiteException, and that exception leaves the method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DB upgrade start",oldVersion+" to "+ newVersion);
        // The framework routes a lower target version to onDowngrade instead of onUpgrade, so this
        // guard normally holds; the else branch only re-runs the idempotent onCreate, outside any
        // transaction of its own.
        if (newVersion > oldVersion) {
            // All ALTER steps, drops and creates share this one transaction, so new columns and
            // new tables are committed together. If a step throws, setTransactionSuccessful is
            // never reached and the exception propagates out of onUpgrade.
            db.beginTransaction();
            // Each case runs the steps named for every version from the stored one up to the
            // current schema. For example, a file at version 93 runs the 93, 94, 96 and 97 steps,
            // adding has_guide_coupon and guide_new to game_data and spot_extra_link and
            // spot_extra_link_image to game_stage_data, and then onCreate adds any tables the file
            // still lacks.
            switch (oldVersion) {
                // Files stored at 89, 90, 91 or 92 share one entry: they first add app_local_token
                // to puzzle_record_data, then follow the same steps as case 93.
                case 89:
                case 90:
                case 91:
                case 92:
                    executeUpgradeVersion92(db);
                    executeUpgradeVersion93(db);
                    executeUpgradeVersion94(db);
                    executeUpgradeVersion96(db);
                    executeUpgradeVersion97(db);
                    onCreate(db);
                    break;
                case 93:
                    executeUpgradeVersion93(db);
                    executeUpgradeVersion94(db);
                    executeUpgradeVersion96(db);
                    executeUpgradeVersion97(db);
                    onCreate(db);
                    break;
                // A version 94 file already has the 92 and 93 columns, so it starts with the
                // guide_new step.
                case 94:
                    executeUpgradeVersion94(db);
                    executeUpgradeVersion96(db);
                    executeUpgradeVersion97(db);
                    onCreate(db);
                    break;
                // From here the cases have no break and fall through: a version 95 file runs the
                // 95, 96 and 97 steps, a version 96 file runs 96 and 97, and a version 97 file
                // runs only 97, all ending at the shared onCreate and break.
                case 95:
                    executeUpgradeVersion95(db);
                case 96:
                    executeUpgradeVersion96(db);
                case 97:
                    executeUpgradeVersion97(db);
                    onCreate(db);
                    break;
                // Any oldVersion without a case, such as one below 89, drops every table listed in
                // dropAllDbTable before onCreate rebuilds them, so all rows stored locally in
                // those tables are lost on this path.
                default:
                    // 若version比較舊，必須先把原本的Table刪除，再用onCreate建立
                    dropAllDbTable(db, true);
                    onCreate(db);
                    break;
            }
            // Reached only after every step in the chosen branch has returned normally;
            // endTransaction then commits the whole migration at once.
            db.setTransactionSuccessful();
            Log.i("DB upgrade success",oldVersion+" to "+ newVersion);
            db.endTransaction();
        } else {
            onCreate(db);
        }
        Log.i("DB upgrade end",oldVersion+" to "+ newVersion);
    }

    /**
     * Drops every table that onCreate creates, each with IF EXISTS so that a table missing from an
     * older file raises no error. A table added to onCreate also needs a line here; otherwise the
     * default upgrade path would keep that table with its old columns, because CREATE TABLE IF NOT
     * EXISTS skips it.
     */
    public void dropAllDbTable(SQLiteDatabase db, boolean dropRecord) {
        db.execSQL("DROP TABLE IF EXISTS content_type_boat");
        db.execSQL("DROP TABLE IF EXISTS content_type_dragon");
        db.execSQL("DROP TABLE IF EXISTS content_type_1");
        db.execSQL("DROP TABLE IF EXISTS content_type_move");
        db.execSQL("DROP TABLE IF EXISTS content_type_rumor");
        db.execSQL("DROP TABLE IF EXISTS content_type_wine");
        db.execSQL("DROP TABLE IF EXISTS content_type_voice");
        db.execSQL("DROP TABLE IF EXISTS instruction");
        db.execSQL("DROP TABLE IF EXISTS conversation");
        db.execSQL("DROP TABLE IF EXISTS game_data");
        db.execSQL("DROP TABLE IF EXISTS game_stage_data");
        db.execSQL("DROP TABLE IF EXISTS temp_content_type_1");
        db.execSQL("DROP TABLE IF EXISTS temp_game_data");
        db.execSQL("DROP TABLE IF EXISTS temp_game_stage_data");
        db.execSQL("DROP TABLE IF EXISTS user_data");
        db.execSQL("DROP TABLE IF EXISTS user_game_stage_record");
        db.execSQL("DROP TABLE IF EXISTS update_version");
        db.execSQL("DROP TABLE IF EXISTS language_type");
        db.execSQL("DROP TABLE IF EXISTS game_type");
        db.execSQL("DROP TABLE IF EXISTS friend_list");
        db.execSQL("DROP TABLE IF EXISTS follow_list");
        db.execSQL("DROP TABLE IF EXISTS notification_list");
        db.execSQL("DROP TABLE IF EXISTS chat_list");
        db.execSQL("DROP TABLE IF EXISTS ibeacon_data");
        db.execSQL("DROP TABLE IF EXISTS merchandise_data");
        db.execSQL("DROP TABLE IF EXISTS store_data");
        db.execSQL("DROP TABLE IF EXISTS payment_info_credit_card_data");
        db.execSQL("DROP TABLE IF EXISTS purchase_history_data");
        db.execSQL("DROP TABLE IF EXISTS map");
        db.execSQL("DROP TABLE IF EXISTS map_marker");
        db.execSQL("DROP TABLE IF EXISTS advertisement");
        db.execSQL("DROP TABLE IF EXISTS activity");
        db.execSQL("DROP TABLE IF EXISTS stamp");
        db.execSQL("DROP TABLE IF EXISTS guide_language_data");
        db.execSQL("DROP TABLE IF EXISTS spot_language_data");
        db.execSQL("DROP TABLE IF EXISTS exhibitors_data");
        db.execSQL("DROP TABLE IF EXISTS delete_guide_record_data");
        db.execSQL("DROP TABLE IF EXISTS guide_download_data");
        db.execSQL("DROP TABLE IF EXISTS ticket_data");
        db.execSQL("DROP TABLE IF EXISTS spot_visit_record");
        db.execSQL("DROP TABLE IF EXISTS spot_preview_record");
        db.execSQL("DROP TABLE IF EXISTS ad_visit_record");
        db.execSQL("DROP TABLE IF EXISTS schedule_data");
        db.execSQL("DROP TABLE IF EXISTS schedule_event_data");
        db.execSQL("DROP TABLE IF EXISTS tour_rating");
        db.execSQL("DROP TABLE IF EXISTS puzzle_data");
        db.execSQL("DROP TABLE IF EXISTS puzzle_item_data");
        db.execSQL("DROP TABLE IF EXISTS puzzle_record_data");
        db.execSQL("DROP TABLE IF EXISTS puzzle_word_pack_data");
        db.execSQL("DROP TABLE IF EXISTS purchased_item_data");
        db.execSQL("DROP TABLE IF EXISTS coupon_data");
        db.execSQL("DROP TABLE IF EXISTS corner_map_data");
        db.execSQL("DROP TABLE IF EXISTS survey_data");
        db.execSQL("DROP TABLE IF EXISTS survey_answer_data");
        db.execSQL("DROP TABLE IF EXISTS user_behavior_record_data");
        db.execSQL("DROP TABLE IF EXISTS fast_ar_data");
        db.execSQL("DROP TABLE IF EXISTS guide_event_data");
        db.execSQL("DROP TABLE IF EXISTS guide_event_trigger_data");
        db.execSQL("DROP TABLE IF EXISTS guide_event_record_data");
        db.execSQL("DROP TABLE IF EXISTS guide_multiple_route");
        db.execSQL("DROP TABLE IF EXISTS guide_spot_record");
    }

    /**
     * Adds spot_video_mode to game_stage_data with the same default 0 that createGameStageDataDB
     * declares; SQLite fills every existing row with that default.
     */
    private void executeUpgradeVersion84(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_stage_data ADD COLUMN spot_video_mode int default 0 ");
    }

    /**
     * Adds guide_no_ad to game_data with default 0, matching the fresh-file layout, so existing
     * guides read 0 afterwards.
     */
    private void executeUpgradeVersion86(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_data ADD COLUMN guide_no_ad int default 0 ");
    }

    /**
     * Runs two ALTER statements in order, giving game_data guide_recommend_label with default 0
     * and game_stage_data spot_ar_advanced_switch with default 1; if the first throws, the second
     * is never run.
     */
    private void executeUpgradeVersion87(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_data ADD COLUMN guide_recommend_label int default 0 ");
        db.execSQL("ALTER TABLE game_stage_data ADD COLUMN spot_ar_advanced_switch int default 1 ");
    }

    /**
     * Adds voice to fast_ar_data with no default, so rows that already exist read NULL in that
     * column.
     */
    private void executeUpgradeVersion88(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE fast_ar_data ADD COLUMN voice text ");
    }

    /**
     * Adds app_local_token to puzzle_record_data with no default, leaving existing records NULL;
     * onUpgrade runs it first for files stored at 89 through 92.
     */
    private void executeUpgradeVersion92(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE puzzle_record_data ADD COLUMN app_local_token text ");
    }

    /**
     * Adds has_guide_coupon to game_data; existing guides read 0, the same default a fresh file
     * gets.
     */
    private void executeUpgradeVersion93(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_data ADD COLUMN has_guide_coupon int default 0 ");
    }

    /**
     * Adds guide_new to game_data with default 1, so every guide already stored reads 1 once the
     * column is added.
     */
    private void executeUpgradeVersion94(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_data ADD COLUMN guide_new int default 1 ");
    }

    /**
     * Repeats the guide_new column added by the 94 step, but ADD COLUMN throws an SQLiteException
     * when the column already exists, and catching it here lets a version 95 file carry on to the
     * 96 and 97 steps instead of abandoning the migration. Any other SQLiteException from this
     * statement is swallowed as well.
     */
    private void executeUpgradeVersion95(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE game_data ADD COLUMN guide_new int default 1 ");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Adds spot_extra_link to game_stage_data with no default, so existing spots read NULL.
     */
    private void executeUpgradeVersion96(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_stage_data ADD COLUMN spot_extra_link text ");
    }

    /**
     * Adds spot_extra_link_image to game_stage_data; this is the last step in every non-default
     * upgrade branch before onCreate.
     */
    private void executeUpgradeVersion97(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE game_stage_data ADD COLUMN spot_extra_link_image text ");
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * user_data has no primary key or unique column, so nothing stops two rows sharing a
     * user_token. Quoted numeric defaults such as '-1' on int columns are stored as integers under
     * SQLite's integer affinity. gap_version is NOT NULL, so leaving it out stores 0, while
     * inserting an explicit NULL is rejected.
     */
    private void createUserDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user_data (" +
                        "user_token text " +
                        ",user_name text " +
                        ",user_intro text " +
                        ",user_image_uri text " +
                        ",user_image text " +
                        ",email text " +
                        ",user_nickname text " +
                        ",user_gender int default '-1'" +
                        ",user_birth text default '0000'" +
                        ",user_information_email_receive int default '0'" +
                        ",is_valid int default '1'" +
                        ",user_auth int default '-1'" +
                        ",fb_id text" +
                        ",google_id text" +
                        ",pixnet_id text" +
                        ",account text" +
                        ",gap_version int NOT NULL DEFAULT '0' )");
    }

    /**
     * Creates four tables in order: game_data, game_stage_data, conversation and instruction.
     */
    private void createGameStageDataDB(SQLiteDatabase db) {
        // game_data uses AUTOINCREMENT, so a deleted row's id is never handed out again.
        // game_img_uri is NOT NULL with the text 'null_string' as its default: an insert that
        // leaves it out stores that text, while an explicit NULL is rejected. guide_no_ad,
        // guide_recommend_label, has_guide_coupon and guide_new carry the same defaults as their
        // ALTER steps, so fresh and migrated files end up with the same values.
        db.execSQL("CREATE TABLE IF NOT EXISTS game_data (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT " +
                ",game_id int " +
                ",user_id int " +
                ",user_name text " +
                ",user_image text " +
                ",user_image_uri text " +
                ",game_name text " +
                ",game_img text " +
                ",game_img_uri text NOT NULL DEFAULT 'null_string'" +
                ",stage_num int " +
                ",game_intro text " +
                ",publicity int " +

                ",game_region text " +
                ",game_region_eng text DEFAULT NULL " +
                ",game_region_jp text DEFAULT NULL " +

                ",game_small_img text " +
                ",game_medium_img text " +
                ",game_stage_image text " +

                ",game_update_time text " +
                ",stage_squence int " +
                ",game_version int " +
                ",guide_zip_version int default 0 " +
                ",guide_pop_version int default 0 " +
                ",game_sponsor int " +
                ",game_stage_voice_check int " +
                ",game_indoor_or_outdoor int " +
                ",map_id text " +

                ",language_id int " +

                ",guide_zip text " +
                ",guide_pop_url text " +
                ",guide_mode text " +

                ",guide_index_gps_lat double default -1 " +
                ",guide_index_gps_long double default -1 " +
                ",guide_zip_size text default '-'" +
                ",guide_estimated_time_hour text " +
                ",guide_estimated_time_minute text " +

                ",guide_puzzle_difficulty int default 0 " +

                ",guide_rank double default 0 " +
                ",guide_rank_count int default 0 " +

                ",guide_location_exit_guidance text " +
                ",guide_hashtag text " +
                ",guide_no_ad int default 0 " +
                ",guide_recommend_label int default 0 " +
                ",has_guide_coupon int default 0 " +
                ",guide_new int default 1 " +
                ",game_type int )");

        // game_stage_data declares every column the upgrade steps add to it
        // (spot_ar_advanced_switch default 1, spot_video_mode default 0, spot_extra_link and
        // spot_extra_link_image) so that a fresh file matches a migrated one. Each *_uri column
        // except stage_voice_uri is NOT NULL with the 'null_string' default, and the count, marker
        // and type columns are NOT NULL with default 0.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS game_stage_data (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ",game_id int " +
                        ",stage_id int " +
                        ",spot_key_id int default 0" +
                        ",language_id int default 0" +
                        ",stage_name text " +
                        ",stage_intro text " +
                        ",stage_img text " +
                        ",stage_img_uri text NOT NULL DEFAULT 'null_string' " +
                        ",stage_long double " +
                        ",stage_lat double " +
                        ",stage_angle_x double " +
                        ",stage_angle_y double " +
                        ",stage_angle_z double " +

                        ",recognition_scene_img text " +
                        ",recognition_scene_img_uri text NOT NULL DEFAULT 'null_string'" +
                        ",recognition_result_img text " +
                        ",recognition_result_img_uri text NOT NULL DEFAULT 'null_string'" +
                        ",recognition_result_text text " +
                        ",stage_recognition_check int " +

                        ",spot_ar_image_recognition_uri text NOT NULL DEFAULT 'null_string'" +
                        ",spot_ar_image_recognition_check int default 0" +
                        ",spot_ar_image_recognition_hint text " +
                        ",content_check int " +
                        ",content_type int " +

                        ",content_type_id int " +
                        ",stage_voice_check int " +
                        ",stage_voice text " +
                        ",stage_voice_uri text " +

                        ",marker_id int NOT NULL DEFAULT 0 " +
                        ",mdse_id int NOT NULL DEFAULT 0 " +

                        ",location_type int NOT NULL DEFAULT 0 " +
                        ",relation_guide_id int NOT NULL DEFAULT 0 " +

                        ",spot_image_count int NOT NULL DEFAULT 0 " +
                        ",spot_recognition_result_image_count int NOT NULL DEFAULT 0 " +

                        ",spot_ar_type int NOT NULL DEFAULT 0 " +
                        ",spot_ar_move_switch int NOT NULL DEFAULT 0 " +
                        ",spot_ar_orientation text " +

                        ",spot_ar_advanced_switch int default 1 " +

                        ",spot_video_id text " +
                        ",spot_video_preview_image_path text " +
                        ",spot_qrcode_text text " +
                        ",spot_gps_detect_range double " +
                        ",spot_sign_language_video text " +
                        ",spot_location_guidance text " +
                        ",spot_video_mode int DEFAULT 0 " +

                        ",spot_extra_link text " +
                        ",spot_extra_link_image text " +
                        ",item int )");

        // conversation has no key or unique constraint, so inserting the same game_id, stage_id
        // and conversation_order twice yields two rows; person_image_uri falls back to
        // 'null_string' when left out.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS conversation (" +
                        "game_id int " +
                        ",stage_id int " +
                        ",conversation_order int " +
                        ",stage_position int " +
                        ",person_id int " +
                        ",person_image text " +
                        ",person_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",person_name text " +
                        ",person_text text )");

        // instruction has no key either; a row is located only by its game_id, stage_id and
        // instruction_order values, and the image uri defaults to 'null_string'.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS instruction (" +
                        "instruction_id int " +
                        ",game_id int " +
                        ",stage_id int " +
                        ",instruction_order int " +
                        ",instruction_image text " +
                        ",instruction_image_uri text NOT NULL DEFAULT 'null_string' )");
    }

    /**
     * In user_game_stage_record the id column is a plain int, not a primary key, so duplicate ids
     * are accepted; stage_for_detection and stage_answer_status default to 0, while stage_finish
     * has no default and is NULL when omitted.
     */
    private void createUserGameStageRecordDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user_game_stage_record (" +
                        "id int " +
                        ",game_id int " +
                        ",stage_id int " +
                        ",stage_visit_count int " +
                        ",spot_key_id int " +
                        ",stage_for_detection int default 0 " +
                        ",stage_answer_status int default 0 " +
                        ",stage_finish int )");
    }

    /**
     * The temp_game_data and temp_game_stage_data tables have no keys, and unlike the main tables
     * their uri columns are not NOT NULL and have no 'null_string' default, so an omitted uri here
     * is stored as NULL.
     */
    private void createGameStageTempDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS temp_game_data (" +
                        "game_name text " +
                        ",game_img_uri text " +
                        ",game_step int " +
                        ",game_stage_step int " +
                        ",stage_squence int " +
                        ",publicity int " +
                        ",game_language int " +
                        ",game_type int " +
                        ",game_intro text )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS temp_game_stage_data (" +
                        "stage_id int " +
                        ",stage_name text " +
                        ",stage_intro text " +
                        ",stage_img_uri text " +
                        ",stage_long double " +
                        ",stage_lat double " +
                        ",stage_angle_x double " +
                        ",stage_angle_y double " +
                        ",stage_angle_z double " +
                        ",recognition_scene_img_uri text " +
                        ",recognition_result_img_uri text " +
                        ",recognition_result_text text " +
                        ",stage_recognition_check int " +
                        ",content_check int " +
                        ",content_type int " +
                        ",content_type_id int " +
                        ",order_num int " +
                        ",stage_voice_check int " +
                        ",stage_voice text " +
                        ",item int )");
    }

    /**
     * Each content table has its own content_type_id key with AUTOINCREMENT, so ids are numbered
     * per table and are never reused within it. In every one of these tables each *_uri column is
     * NOT NULL with the 'null_string' default.
     */
    private void createGameStageContentDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_1 (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ",stage_content_text text " +
                        ",stage_content_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",stage_content_image text )");

        // The first segment has no trailing space, but the next segment opens with a comma, so the
        // joined text is still valid SQL; any new segment must keep a comma on one side of the
        // join.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_rumor (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT" +

                        ",center_image_happy text " +
                        ",center_image_peace text " +
                        ",center_image_angry text " +
                        ",center_image_angry_left text " +
                        ",center_image_angry_right text " +

                        ",move_image_left text " +
                        ",move_image_right text " +

                        ",center_image_happy_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_peace_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_angry_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_angry_left_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_angry_right_uri text NOT NULL DEFAULT 'null_string'" +

                        ",move_image_left_uri text NOT NULL DEFAULT 'null_string'" +
                        ",move_image_right_uri text NOT NULL DEFAULT 'null_string'" +

                        ",background_image text " +
                        ",background_image_uri text NOT NULL DEFAULT 'null_string' )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_wine (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ",center_image_empty text " +
                        ",center_image_low text " +
                        ",center_image_high text " +
                        ",center_image_full text " +

                        ",center_image_empty_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_low_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_high_uri text NOT NULL DEFAULT 'null_string'" +
                        ",center_image_full_uri text NOT NULL DEFAULT 'null_string'" +

                        ",background_image text " +
                        ",background_image_uri text NOT NULL DEFAULT 'null_string' )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_move (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ",hint_name text " +
                        ",hint_intro text " +
                        ",hint_image text " +
                        ",target_long double " +
                        ",target_lat double " +
                        ",target_name text " +
                        ",target_intro text " +
                        ",target_image text " +
                        ",hint_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",target_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",background_image text " +
                        ",background_image_uri text NOT NULL DEFAULT 'null_string' )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_voice (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",question_image text " +
                        ",question_text_1 text " +
                        ",question_text_2 text " +
                        ",question_text_3 text " +
                        ",question_text_4 text " +
                        ",answer_text text " +
                        ",question_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",background_image text " +
                        ",background_image_uri text NOT NULL DEFAULT 'null_string' )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_boat (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",shake_image_1 text " +
                        ",shake_image_2 text " +
                        ",target_image text " +

                        ",shake_image_1_uri text NOT NULL DEFAULT 'null_string'" +
                        ",shake_image_2_uri text NOT NULL DEFAULT 'null_string'" +
                        ",target_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",background_image text " +
                        ",background_image_uri text NOT NULL DEFAULT 'null_string' )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS content_type_dragon (" +
                        "content_type_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",target_image text " +
                        ",target_hit_image text " +
                        ",move_image text " +

                        ",target_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",target_hit_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",move_image_uri text NOT NULL DEFAULT 'null_string'" +
                        ",background_image text " +
                        ",background_image_uri text NOT NULL DEFAULT 'null_string' )");
    }

    /**
     * This key is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid itself and SQLite
     * may reuse the highest id after that row is deleted; an insert may also supply its own id.
     * The double space before INTEGER is accepted by SQLite.
     */
    private void createGameStageContentTempDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS temp_content_type_1 (" +
                        "content_type_id  INTEGER PRIMARY KEY " +
                        ",stage_content_text text " +
                        ",stage_content_image text )");
    }

    /**
     * language_type, game_type and update_version are lookup tables with no keys, so any
     * uniqueness of language_id, type_id or version_id is left to whatever writes them.
     */
    private void createOtherDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS language_type (" +
                        "language_id int " +
                        ",language_name text )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS game_type (" +
                        "type_id int " +
                        ",name_zh text " +
                        ",name_en text " +
                        ",name_jp text )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS update_version (" +
                        "version_id int " +
                        ",database_version_id int " +
                        ",language_version_id int " +
                        ",game_type_version_id int )");
    }

    /**
     * In friend_list and follow_list the last two segments put the comma at the end of a segment
     * instead of the start, which yields the same SQL once the strings are joined.
     */
    private void createCommunityDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS friend_list (" +
                        "user_id int " +
                        ",user_name text " +
                        ",user_auth int " +
                        ",game_create_num int " +
                        ",game_recommend_num int " +
                        ",friend_status int " +
                        ",user_image_uri text, " +
                        "user_image_url text )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS follow_list (" +
                        "user_id int " +
                        ",user_name text " +
                        ",user_auth int " +
                        ",game_create_num int " +
                        ",game_recommend_num int " +
                        ",update_status int " +
                        ",follow_num int " +
                        ",user_image_uri text, " +
                        "user_image_url text )");

        // notification_list flattens three groups of columns into one row: the acting user, the
        // guide, and the guide's author with guide_-prefixed names. The separators mix leading and
        // trailing commas, so any edit must keep exactly one comma at every join.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS notification_list (" +
                        "notification_id int " +
                        ",notification_type int " +
                        ",update_status int " +

                        ",user_id int " +
                        ",user_name text " +
                        ",user_auth int " +
                        ",game_create_num int " +
                        ",game_recommend_num int " +
                        ",user_image_uri text, " +
                        "user_image_url text, " +

                        "guide_id int " +
                        ",guide_name text " +
                        ",description text " +
                        ",game_avg_rank double " +
                        ",game_type int " +
                        ",game_stage_image text " +
                        ",game_update_time datetime " +
                        ",game_region text " +
                        ",game_region_eng text DEFAULT NULL " +
                        ",game_version int " +
                        ",guide_zip_version int default 0" +
                        ",guide_pop_version int default 0" +
                        ",guide_image_uri text, " +
                        "guide_image_url text, " +
                        "game_indoor_or_outdoor int, " +

                        "guide_user_id int " +
                        ",guide_user_name text " +
                        ",guide_user_auth int " +
                        ",guide_game_create_num int " +
                        ",guide_game_recommend_num int " +
                        ",guide_user_image_uri text, " +
                        "guide_user_image_url text )");
    }

    /**
     * The id column is an AUTOINCREMENT key; chat_time is declared datetime, which SQLite has no
     * storage class for, so the column gets NUMERIC affinity and keeps whatever text or number is
     * written.
     */
    private void createChatListDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS chat_list (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ",user_id int " +
                        ",user_name text " +
                        ",chat_text text " +
                        ",update_status int " +
                        ",chat_time datetime )");
    }


    /**
     * ibeacon_data has no key; ibea_UUID, major and minor are stored as text and ibea_rssi as a
     * double, and coop_id holds an integer.
     */
    private void createIbeaconDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS ibeacon_data (" +
                        "ibea_id int " +
                        ",ibea_UUID text " +
                        ",ibea_data_query_id text " +
                        ",ibea_major text " +
                        ",ibea_minor text " +
                        ",ibea_rssi double " +
                        ",ibea_name text " +
                        ",ibea_place text " +
                        ",ibea_subplace text " +
                        ",coop_id int )");
    }

    /**
     * merchandise_data links to store_data only through a matching store_id value; no constraint
     * enforces that link, and mdse_id is not a key.
     */
    private void createMerchandiseDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS merchandise_data (" +
                        "mdse_id int " +
                        ",mdse_name text " +
                        ",mdse_price double " +
                        ",mdse_intro text " +
                        ",mdse_image text " +
                        ",mdse_voice text " +
                        ",mdse_type_id int " +
                        ",store_id int " +
                        ",mdse_place text )");
    }

    /**
     * store_data has no key, so several rows may share a store_id.
     */
    private void createStoreDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS store_data (" +
                        "store_id int " +
                        ",store_name text " +
                        ",store_address text " +
                        ",store_phone text " +
                        ",store_invoice text )");
    }



    /**
     * map_id is declared "int primary key", which is not the exact INTEGER PRIMARY KEY spelling,
     * so it is a separate unique key rather than the rowid; inserting an existing map_id fails.
     * map_type is NOT NULL with default 0.
     */
    private void createMapDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS map (" +
                        "map_id int primary key" +
                        ",map_name text " +
                        ",map_height double " +
                        ",map_width double " +
                        ",map_scale double " +
                        ",map_place text " +
                        ",map_correction_angle double " +
                        ",map_url text " +
                        ",map_uri text " +
                        ",map_type int NOT NULL DEFAULT 0" +
                        ",map_route text )");

        // marker_id in map_marker is likewise a unique key that is not the rowid, while map_id
        // here is an ordinary column matched by value.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS map_marker (" +
                        "marker_id int primary key" +
                        ",map_id int " +
                        ",marker_type int " +
                        ",ibea_id int " +
                        ",marker_left double " +
                        ",marker_top double " +
                        ",marker_detect_type int " +
                        ",marker_gps_long double " +
                        ",marker_gps_lat double " +
                        ",marker_gps_detect_range double " +
                        ",marker_neighbor text )");
    }


    /**
     * ad_id is a unique non-rowid key; start_time is NOT NULL and falls back to the all-zero
     * timestamp text when it is left out, and an explicit NULL is rejected.
     */
    private void createAdvertisementDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS advertisement (" +
                        "ad_id int primary key" +
                        ",ad_name text " +
                        ",ad_description text " +
                        ",ad_image text " +
                        ",start_time text NOT NULL DEFAULT '0000-00-00 00:00:00'" +
                        ",ad_url text " +
                        ",ad_location int " +
                        ",ad_location_priority int " +
                        ",guide_id int )");
    }

    /**
     * credit_card_id comes from AUTOINCREMENT; the other columns are declared text, so under text
     * affinity digit strings such as the month or year keep any leading zeros.
     */
    private void createPaymentInfoDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS payment_info_credit_card_data (" +
                        "credit_card_id INTEGER primary key AUTOINCREMENT " +
                        ",credit_card_number text " +
                        ",credit_card_holder_name text " +
                        ",credit_card_security_code text " +
                        ",credit_card_due_date_month text " +
                        ",credit_card_due_date_year text " +
                        ",credit_card_phone_number text )");
    }

    /**
     * purchase_history_data has only one column, game_id, which is an AUTOINCREMENT key, so
     * inserting a game_id that is already stored fails.
     */
    private void createPurchaseHistoryDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS purchase_history_data (" +
                        "game_id INTEGER primary key AUTOINCREMENT )");
    }

    /**
     * schedule_event_data refers to schedule_data only by holding the same schedule_id value; both
     * tables take AUTOINCREMENT keys of their own.
     */
    private void createScheduleDataDb(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS schedule_data (" +
                        "schedule_id INTEGER primary key AUTOINCREMENT " +
                        ",game_id INTEGER " +
                        ",schedule_name text " +
                        ",schedule_description text " +
                        ",schedule_image text )");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS schedule_event_data (" +
                        "schedule_event_id INTEGER primary key AUTOINCREMENT " +
                        ",schedule_id INTEGER " +
                        ",schedule_event_name text " +
                        ",schedule_event_description text " +
                        ",schedule_event_image text " +
                        ",schedule_event_holder text " +
                        ",schedule_event_place text " +
                        ",schedule_event_start_time text " +
                        ",schedule_event_end_time text )");
    }

    /**
     * spot_key_id and marker_id default to 0 and bcn_battery_level to -1 when left out;
     * spot_visit_id is assigned by AUTOINCREMENT.
     */
    private void createSpotVisitRecordDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS spot_visit_record (" +
                        "spot_visit_id INTEGER primary key AUTOINCREMENT " +
                        ",spot_key_id INTEGER DEFAULT 0 " +
                        ",guide_id INTEGER " +
                        ",spot_id INTEGER " +
                        ",user_id INTEGER " +
                        ",marker_id INTEGER DEFAULT 0 " +
                        ",bcn_battery_level INTEGER DEFAULT -1 " +
                        ",type text " +
                        ",spot_visit_time text )");
    }

    /**
     * guide_spot_record takes a text primary key, so the caller must supply id, and a second
     * insert with the same id is rejected; status defaults to 0. It is the last table onCreate
     * creates.
     */
    private void createGuideSpotRecordDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_spot_record (" +
                        "id text primary key " +
                        ",spot_key_id INTEGER " +
                        ",guide_id INTEGER " +
                        ",user_id INTEGER " +
                        ",status INTEGER default 0 " +
                        ",time text " +
                        ",client_os text )");
    }

    /**
     * ad_visit_record has an AUTOINCREMENT key; ad_id and user_id are plain integers with no
     * constraint tying them to other tables.
     */
    private void createAdVisitRecordDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS ad_visit_record (" +
                        "ad_visit_record_id INTEGER primary key AUTOINCREMENT " +
                        ",ad_id INTEGER " +
                        ",user_id INTEGER " +
                        ",type text " +
                        ",time text )");
    }

    /**
     * Creates activity and stamp. In activity, activity_prize and activity_stamp_collect_count
     * default to 0 and activity_show_stamp to -1.
     */
    private void createActivityDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS activity (" +
                        "activity_id INTEGER primary key AUTOINCREMENT " +
                        ",activity_name text " +
                        ",activity_description_rule text " +
                        ",activity_description_prize text " +
                        ",activity_description_notice text " +
                        ",activity_image text " +
                        ",activity_start_time text " +
                        ",activity_end_time text " +
                        ",activity_holder text " +
                        ",activity_type INTEGER " +
                        ",activity_offline_prize_title text " +
                        ",activity_offline_prize_description text " +
                        ",activity_prize INTEGER DEFAULT 0 " +
                        ",activity_stamp_collect_count INTEGER DEFAULT 0 " +
                        ",activity_show_stamp INTEGER DEFAULT -1 " +
                        ",guide_id INTEGER )");

        // In stamp, spot_id is declared double with default 0, so integer values are stored under
        // REAL affinity; the space after the last comma does not affect parsing.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS stamp (" +
                        "stamp_id INTEGER primary key AUTOINCREMENT " +
                        ",stamp_image text " +
                        ",activity_id INTEGER " +
                        ",guide_id INTEGER " +
                        ",spot_id double default 0 " +
                        ", spot_key_id INTEGER )");
    }

    /**
     * Holds one row per guide and language, keyed by its own AUTOINCREMENT id, with no uniqueness
     * on guide_id and guide_language together.
     */
    private void createGuideLanguageDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_language_data (" +
                        "guide_language_data_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id INTEGER " +
                        ",guide_name text " +
                        ",guide_intro text " +
                        ",guide_language INTEGER )");
    }

    /**
     * Holds per-language spot texts; as with guide_language_data, nothing stops two rows for the
     * same spot_key_id and spot_language.
     */
    private void createSpotLanguageDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS spot_language_data (" +
                        "spot_language_data_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id INTEGER " +
                        ",spot_key_id INTEGER " +
                        ",spot_name text " +
                        ",spot_intro text " +
                        ",spot_recognition_result_text text " +
                        ",spot_language INTEGER )");
    }

    /**
     * exhibitor_type defaults to 0, and map_id, map_x and map_y default to -1 when they are not
     * supplied.
     */
    private void createExhibitorsDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS exhibitors_data (" +
                        "exhibitor_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id INTEGER " +
                        ",spot_key_id INTEGER " +
                        ",exhibitor_name text " +
                        ",exhibitor_region_color text " +
                        ",exhibitor_type INTEGER default 0 " +
                        ",map_id INTEGER default -1 " +
                        ",map_x int default -1 " +
                        ",map_y int default -1 " +
                        ",exhibitor_region text  )");
    }

    /**
     * delete_guide_record_data records a guide_id and guide_download_id with a time text, keyed by
     * AUTOINCREMENT.
     */
    private void createDeleteRecordDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS delete_guide_record_data (" +
                        "delete_guide_record_data_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id INTEGER " +
                        ",guide_download_id INTEGER " +
                        ",delete_guide_record_time text )");
    }

    /**
     * guide_download_data pairs a guide_id with a guide_download_id, with no uniqueness on either.
     */
    private void createGuideDownloadData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_download_data (" +
                        "guide_download_data_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id INTEGER " +
                        ",guide_download_id INTEGER )");
    }

    /**
     * ticket_data keeps its own AUTOINCREMENT ticket_check_id separate from ticket_id, so the same
     * ticket_id may appear in several rows. Its times are stored as text and is_used as an
     * integer.
     */
    private void createTicketData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS ticket_data (" +
                        "ticket_check_id INTEGER primary key AUTOINCREMENT " +
                        ",ticket_id INTEGER " +
                        ",guide_id INTEGER " +
                        ",ticket_check_name text " +
                        ",ticket_check_price INTEGER " +
                        ",created_time text " +
                        ",start_time text " +
                        ",expire_time text " +
                        ",check_time text " +
                        ",ticket_check_token text " +
                        ",is_used INTEGER " +
                        ",qrcode_image text  )");
    }

    /**
     * spot_preview_record stores a spot_key_id, user_id and time text per row under an
     * AUTOINCREMENT key.
     */
    private void createSpotPreviewRecordDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS spot_preview_record (" +
                        "spot_preview_record_id INTEGER primary key AUTOINCREMENT " +
                        ",spot_key_id INTEGER " +
                        ",user_id INTEGER " +
                        ",time text )");
    }

    /**
     * tour_rating stores guide_rank as an integer here, while game_data.guide_rank is declared
     * double.
     */
    private void createTourRatingDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS tour_rating (" +
                        "tour_rating_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_rank INTEGER " +
                        ",guide_id INTEGER " +
                        ",comment_message text )");
    }

    /**
     * Creates the four puzzle tables: puzzle_data, puzzle_item_data, puzzle_record_data and
     * puzzle_word_pack_data. They are linked by puzzle_id, puzzle_item_id, guide_id and
     * spot_key_id values, with no constraint enforcing the links. The flag columns in puzzle_data
     * (puzzle_new, puzzle_finish, puzzle_team_reset, ignore_location) default to 0.
     */
    private void createPuzzleDataDB(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS puzzle_data (" +
                        "puzzle_id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id integer " +
                        ",title text " +
                        ",description text " +
                        ",beginning_title text " +
                        ",beginning_message text " +
                        ",beginning_image text " +
                        ",ending_title text " +
                        ",ending_message text " +
                        ",ending_image text " +
                        ",result_ar_check int default 0 " +
                        ",result_message text " +
                        ",puzzle_new int default 0 " +
                        ",puzzle_finish int default 0 " +
                        ",puzzle_team_reset int default 0 " +
                        ",type int default 0 " +
                        ",team_name text " +
                        ",team_score text " +
                        ",team_time text " +
                        ",beginning_voice text " +
                        ",ending_voice text " +
                        ",ignore_location int default 0 " +
                        ",result_image text )");

        // In puzzle_item_data, spot_id defaults to -1 and answer_count, is_html and difficulty
        // default to 0. The closing parenthesis sits in a segment of its own after a trailing
        // space, which keeps the SQL valid.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS puzzle_item_data (" +
                        "puzzle_item_id INTEGER primary key AUTOINCREMENT " +
                        ",puzzle_id integer " +
                        ",guide_id integer " +
                        ",spot_key_id integer " +
                        ",spot_id integer default -1 " +
                        ",hint_message text " +
                        ",hint_image text " +
                        ",hint_title text " +
                        ",title text " +
                        ",question text " +
                        ",question_html text " +
                        ",answer text " +
                        ",answer_hint_message text " +
                        ",answer_hint_image text " +
                        ",answer_hint_title text " +
                        ",answer_correct_message text " +
                        ",answer_correct_image text " +
                        ",answer_correct_title text " +
                        ",answer_wrong_message text " +
                        ",answer_wrong_image text " +
                        ",answer_wrong_title text " +
                        ",answer_count integer default 0 " +
                        ",solving_content text " +
                        ",is_html integer default 0 " +
                        ",difficulty integer default 0 " +
                        ",story_before_title text " +
                        ",story_before_content text " +
                        ",story_before_image text " +
                        ",story_after_title text " +
                        ",story_after_content text " +
                        ",story_after_image text " +
                        ",type text " +
                        ")");

        // puzzle_record_data declares app_local_token, which the 92 upgrade step adds to older
        // files, so both paths end with the same columns; upload defaults to 0 for new records.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS puzzle_record_data (" +
                        "id INTEGER primary key AUTOINCREMENT " +
                        ",puzzle_id integer " +
                        ",puzzle_item_id integer " +
                        ",guide_id integer " +
                        ",spot_key_id integer " +
                        ",user_id integer " +
                        ",input_content text " +
                        ",correct_or_wrong text " +
                        ",hint_is_appear text " +
                        ",time text " +
                        ",type text " +
                        ",app_local_token text " +
                        ",upload integer default 0 " +
                        ")");

        // puzzle_word_pack_data pairs an input text with a reply per puzzle item under an
        // AUTOINCREMENT key.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS puzzle_word_pack_data (" +
                        "id INTEGER primary key AUTOINCREMENT " +
                        ",puzzle_id integer " +
                        ",puzzle_item_id integer " +
                        ",guide_id integer " +
                        ",spot_key_id integer " +
                        ",spot_id integer " +
                        ",input text " +
                        ",reply text " +
                        ",type text " +
                        ")");
    }

    /**
     * purchased_item_data mixes snake_case and camelCase column names; SQLite matches identifiers
     * without regard to case, so queries may spell guideImage in any case. Its order and
     * merchandise ids are text, while serial_number and share_code are integers.
     */
    private void createPurchasedItemData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS purchased_item_data (" +
                        "id INTEGER primary key AUTOINCREMENT " +
                        ",purchased_item_id INTEGER " +
                        ",serial_number INTEGER " +
                        ",share_code INTEGER " +
                        ",name text " +
                        ",description text " +
                        ",user_id INTEGER " +
                        ",pre_user_id text " +
                        ",order_id text " +
                        ",order_item_id text " +
                        ",merchandise_id text " +
                        ",merchandise_item_id text " +
                        ",created_time text " +
                        ",start_time text " +
                        ",expire_time text " +
                        ",check_time text " +
                        ",type text " +
                        ",guide_id INTEGER " +
                        ",guide_name text " +
                        ",guideImage text " +
                        ",qrcode_image text " +
                        ",guideMediumImage text " +
                        ",transfer_time text " +
                        ",is_used INTEGER " +
                        ",count INTEGER )"
        );
    }

    /**
     * coupon_data holds one coupon_code per row for a guide_id, with no uniqueness on the code.
     */
    private void createCouponData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS coupon_data (" +
                        "id INTEGER primary key AUTOINCREMENT " +
                        ",coupon_code text " +
                        ",guide_id INTEGER )"
        );
    }

    /**
     * map_id here is INTEGER PRIMARY KEY and so is the rowid. All six corner coordinates are NOT
     * NULL with no default, so every insert must supply the top-left, top-right and bottom-left
     * longitude and latitude.
     */
    public void createCornerMapData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS corner_map_data (" +
                        "map_id INTEGER primary key " +
                        ",map_top_left_long DOUBLE NOT NULL" +
                        ",map_top_left_lat DOUBLE NOT NULL " +
                        ",map_top_right_long DOUBLE NOT NULL" +
                        ",map_top_right_lat DOUBLE NOT NULL " +
                        ",map_bottom_left_long DOUBLE NOT NULL " +
                        ",map_bottom_left_lat DOUBLE NOT NULL )");
    }

    /**
     * survey_data keys on id as the rowid without AUTOINCREMENT, so inserting an existing id
     * fails, and the survey itself is kept as a data text.
     */
    public void createSurveyData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS survey_data (" +
                        "id INTEGER primary key " +
                        ",guide_id integer " +
                        ",data text )");
    }

    /**
     * survey_answer_data has no key, so several answers may share an id.
     */
    public void createSurveyAnswerData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS survey_answer_data (" +
                        "id INTEGER " +
                        ",data text )");
    }

    /**
     * user_behavior_record_data logs a guide_id, spot_key_id, type and time per row under an
     * AUTOINCREMENT key.
     */
    public void createUserBehaviorData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user_behavior_record_data (" +
                        "id INTEGER primary key AUTOINCREMENT " +
                        ",guide_id INTEGER " +
                        ",spot_key_id INTEGER " +
                        ",type text " +
                        ",time text )");
    }

    /**
     * fast_ar_data declares voice, the column the 88 step adds, so fresh and upgraded files agree;
     * id is not a key and version defaults to 0.
     */
    public void createFastARData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS fast_ar_data (" +
                        "id INTEGER " +
                        ",code text " +
                        ",version INTEGER default 0" +
                        ",name text " +
                        ",author text " +
                        ",size text " +
                        ",intro text " +
                        ",image text " +
                        ",image_scene_check INTEGER " +
                        ",image_scene_hint text " +
                        ",result_image text " +
                        ",image_scene_image text " +
                        ",voice text )");
    }

    /**
     * guide_event_data keys nothing: id is plain text, so duplicate event ids are accepted.
     * read_status defaults to 0, while is_finish and the display flags have no default and read
     * NULL when omitted.
     */
    public void createGuideEventData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_event_data (" +
                        "id text " +
                        ",guide_id INTEGER " +
                        ",name text " +
                        ",content text " +
                        ",image_filepath text " +
                        ",display_type integer " +
                        ",is_display_text integer " +
                        ",display_text text " +
                        ",display_image_filepath text " +
                        ",display_gif_filepath text " +
                        ",is_display_music integer " +
                        ",display_music_filepath text " +
                        ",display_music_repeat integer " +
                        ",display_time integer " +
                        ",show_dialog int " +
                        ",time text " +
                        ",read_status integer default 0" +
                        ", is_finish integer )");
    }

    /**
     * guide_event_trigger_data links each trigger to an event through event_id text, with type and
     * value both kept as text.
     */
    public void createGuideEventTriggerData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_event_trigger_data (" +
                        "id text " +
                        ",event_id text " +
                        ",type text " +
                        ",value text )");
    }

    /**
     * guide_event_record_data has no key; upload defaults to 0 for every new record.
     */
    public void createGuideEventRecordData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_event_record_data (" +
                        "id INTEGER " +
                        ",user_id INTEGER " +
                        ",guide_id INTEGER " +
                        ",event_id text " +
                        ",time text " +
                        ",upload integer default 0 )");
    }

    /**
     * guide_multiple_route has no key; status defaults to 0, and multiple_route_id is stored as
     * text alongside the integer id.
     */
    public void createGuideMultipleRouteData(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS guide_multiple_route (" +
                        "id INTEGER " +
                        ",guide_id INTEGER " +
                        ",name text " +
                        ",content text " +
                        ",image text " +
                        ",image_filepath text " +
                        ",spot_key_id INTEGER " +
                        ",detail text " +
                        ",status INTEGER default 0 " +
                        ",multiple_route_id text )");
    }
}
