package com.lorrelin.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.BeaconObject;
import com.lorrelin.object.MerchandiseObject;
import com.lorrelin.object.StoreObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.utility.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class CallDBSQLMethod {

    /**
     * These handles are shared by every method and reassigned on each call. getDBIbeaconData reads
     * db without opening it, so it depends on whichever call last set it.
     */
    static SQLiteDBHelper mDbHelper;
    static SQLiteDatabase db;

    public static ArrayList<ArGame> getMyDownloadGameList(Context con, int batch) {
        // Each batch is a page of 12 rows, so batch 0 covers rows 1 to 12 and batch 2 gives OFFSET
        // 24, covering rows 25 to 36. A negative batch makes OFFSET negative, which selects the
        // unpaged query below. The 12 here must match the LIMIT in that query.
        int OFFSET = batch * 12;

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = null;
        try {
            // A negative batch loads every downloaded guide without paging
            if(OFFSET < 0) {
                c = db.rawQuery("select * from game_data group by game_id", null);
            } else {
                // GROUP BY game_id collapses several stored rows of one guide into a single result
                // row. ORDER BY id DESC lists the most recently inserted guides first, so page
                // boundaries depend on insert order.
                c = db.rawQuery("select * from game_data group by game_id ORDER BY id DESC LIMIT 12 OFFSET " + OFFSET, null);
            }

            // The list is created only when the first row is added, so callers receive null rather
            // than an empty list when nothing matches.
            ArrayList<ArGame> downloadGameList = null;

            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    int id = c.getInt(c.getColumnIndex("game_id"));
                    String game_name = c.getString(c.getColumnIndex("game_name"));
                    String intro = c.getString(c.getColumnIndex("game_intro"));
                    String game_img = c.getString(c.getColumnIndex("game_img"));
                    // Each guide gets a placeholder bitmap loaded from the app's own drawable
                    // resource, once per row.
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
                    // Downloaded guides carry -1 as their collection number. The single-guide
                    // loader below passes 0 instead.
                    int collection_number = -1;
                    String game_small_img = c.getString(c.getColumnIndex("game_small_img"));
                    String game_medium_img = c.getString(c.getColumnIndex("game_medium_img"));
                    long user_id = c.getLong(c.getColumnIndex("user_id"));
                    int publicity = c.getInt(c.getColumnIndex("publicity"));
                    String user_image = c.getString(c.getColumnIndex("user_image"));
                    boolean game_stage_voice_check = c.getInt(c.getColumnIndex("game_stage_voice_check")) == 1;
                    int game_indoor_or_outdoor = c.getInt(c.getColumnIndex("game_indoor_or_outdoor"));
                    int language_id = c.getInt(c.getColumnIndex("language_id"));

                    // The language setting is read again for every row. When it has never been
                    // set, it is seeded once from the locale setting and saved, so later rows and
                    // later calls reuse the stored value. A locale value that is not numeric
                    // throws here, and the outer handler then ends the whole load with null.
                    SharedPreferences settings = con.getSharedPreferences("setting", 0);
                    int language = settings.getInt("language", -1);
                    if(language == -1) {
                        language = Integer.valueOf(LocationUtils.getLocaleSetting());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("language", language);
                        editor.apply();
                    }

                    // The stored name and intro are replaced only when the user's language differs
                    // from the guide's own language and a translation row exists. If the lookup
                    // returns null or throws, the stored name and intro are kept.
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

                    UserObject userObject = new UserObject(user_id, user_image, create_user_name, 0, 0, 0);

                    ArGame game = new ArGame(id, bitImg, game_name, intro, game_img, guide_rank, type, guide_rank_count, game_stage_img,
                                             create_user_name, create_date, region, region_eng, region_jp, game_version, guide_zip_version, guide_pop_version, collection_number, game_small_img, game_medium_img,
                                             publicity, -1L, game_stage_voice_check, userObject, null, game_indoor_or_outdoor, null, null, guide_zip, guide_pop_url, guide_mode,
                                             guide_index_gps_lat, guide_index_gps_long, guide_zip_size, estimated_hour, estimated_minute, guide_puzzle_difficulty);

                    // Ad lists are assigned only when non-null, so the lists ArGame builds for
                    // itself are kept when no ad data exists.
                    ArrayList<AdObject> coverAdList = getCoverAdvertisementData(id, con);
                    ArrayList<AdObject> previewAdList = getPreviewAdvertisementData(id, con);
                    if(coverAdList != null) {
                        game.adCoverList = coverAdList;
                    }
                    if(previewAdList != null) {
                        game.adPreviewList = previewAdList;
                    }
                    game.setLanguage(language_id);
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
     * Loads one downloaded guide by id, applying the same translation rule as the list loader.
     * Returns null when no row matches or on any error.
     */
    public static ArGame getDownloadGuide(Context con, int guideId) {

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery("select * from game_data where game_id = " + guideId, null);

            ArGame getGame = null;

            if (c.getCount() != 0) {
                c.moveToFirst();
                // Every row for this id is converted, and getGame is overwritten each time, so the
                // last row returned wins.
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

                    // The rank count and collection number are fixed at 0 here, not read from the
                    // row.
                    ArGame game = getGame = new ArGame(game_id, bitImg, game_name, intro, game_img, rank, type, 0, game_stage_img,
                                                       create_user_name, create_date, region, region_eng, region_jp, game_version, guide_zip_version, guide_pop_version, 0, game_small_img, game_medium_img,
                                                       publicity, -1L, game_stage_voice_check, new UserObject(user_id, user_image, create_user_name, 0, 0, 0), null, game_indoor_or_outdoor, null, null, guide_zip, guide_pop_url, guide_mode,
                                                       guide_index_gps_lat, guide_index_gps_long, guide_zip_size, estimated_hour, estimated_minute, guide_puzzle_difficulty);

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
     * Returns gap_version from user_data. With several rows, the last row read wins. An empty
     * table or any read error yields -1.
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
     * Returns the cached helper when one exists, otherwise the helper from
     * SQLiteDBHelper.getInstance. It never stores the result itself; callers assign it to
     * mDbHelper.
     */
    public static synchronized SQLiteDBHelper getDBHelperInstance(Context con) {
        if(mDbHelper == null) {
            return SQLiteDBHelper.getInstance(con);
        }
        return mDbHelper;
    }

    /**
     * Reports whether any row of table_name has id_value in column id_name. An empty table or any
     * exception while reading rows yields false.
     */
    public static boolean checkDBIdDataExist(Context con, String table_name, String id_name, long id_value) {
        boolean is_exist = false;
        ArrayList<Long> id_list = new ArrayList<>();

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        // The whole table is read and every id is collected before the search, so cost grows with
        // table size. A table name the database lacks makes rawQuery throw before the try block,
        // and that exception reaches the caller.
        Cursor c = db.rawQuery("select * from " + table_name, null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    id_list.add(c.getLong(c.getColumnIndex(id_name)));
                    c.moveToNext();
                }
                c.close();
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
     * String form of the lookup above. Values are matched with String.equals, so the match is
     * exact and case-sensitive.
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
                // ArrayList.contains compares with equals, so a null id_value reports true
                // whenever any row holds NULL in id_name.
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
     * Returns the beacon whose ibea_id equals beacon_id, or null when there is none or reading
     * fails.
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
                // The query already filters by id. The loop still re-checks each row and stops at
                // the first match.
                for (int i = 0; i < c.getCount(); i++) {
                    // The id is read with getInt and then widened, so a stored id outside the int
                    // range never equals beacon_id. Such a row is skipped and the method returns
                    // null.
                    long id = (long) c.getInt(c.getColumnIndex("ibea_id"));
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
                    // coop_id is read with getInt, so only the int range of the stored value is
                    // kept before widening to long.
                    coop_id = c.getInt(c.getColumnIndex("coop_id"));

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
     * Returns the merchandise row for merchandiseID together with its store, or null when no row
     * matches or reading fails.
     */
    public static MerchandiseObject getDBMerchandiseData(Context con, long merchandiseID) {

        MerchandiseObject merchandiseObject = null;

        String mdse_name, mdse_intro, mdse_image, mdse_voice, mdse_place;
        int mdse_price, mdse_type_id;
        long store_id;

        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from merchandise_data WHERE mdse_id = " + merchandiseID + " group by mdse_id", null);

        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    // The same int-then-long widening as the beacon lookup, so ids beyond the int
                    // range are never matched.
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
                    // store_id is read through getInt, so store ids outside the int range reach
                    // getDBStoreData altered.
                    store_id = (long) c.getInt(c.getColumnIndex("store_id"));
                    mdse_place = c.getString(c.getColumnIndex("mdse_place"));
                    StoreObject storeObject = null;
                    // A failed store lookup still builds the merchandise, with a null store.
                    // getDBStoreData also reassigns the shared db handle while this cursor is
                    // open.
                    try {
                        storeObject = CallDBSQLMethod.getDBStoreData(con, store_id);
                    } catch (Exception e) {
                        if (Constant.sqliteLogDebug){
                            Log.e("CallDBSQLMethod", "Store object retreive failed");
                        }
                    }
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
     * Returns the store row for storeID, or null when there is none or reading fails. The matching
     * rule is the same as the merchandise lookup.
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
                    // A stored store_id beyond the int range is widened from its truncated value
                    // and never equals storeID.
                    store_id = (long) c.getInt(c.getColumnIndex("store_id"));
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
     * Returns the card fields as a map keyed by column name, or null for an empty table or any
     * read error.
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
                for (int i = 0; i < c.getCount(); i++) {
                    credit_card_number = c.getString(c.getColumnIndex("credit_card_number"));
                    credit_card_holder_name = c.getString(c.getColumnIndex("credit_card_holder_name"));
                    credit_card_security_code = c.getString(c.getColumnIndex("credit_card_security_code"));
                    credit_card_due_date_month = c.getString(c.getColumnIndex("credit_card_due_date_month"));
                    credit_card_due_date_year = c.getString(c.getColumnIndex("credit_card_due_date_year"));
                    credit_card_phone_number = c.getString(c.getColumnIndex("credit_card_phone_number"));

                    // Every row writes the same keys, so with several rows the map holds the last
                    // row's values.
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

}
