package com.lorrelin.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.AccountUserObject;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.MapRouteObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Static helpers that read map, user, game, guide, spot and advertisement rows from the local
 * SQLite database and fill in the in-memory objects.
 */
public class CallDBSQLMethod {

    /**
     * Every method here shares this field. Only getUserTokenData, getUserData, getUserAccountData
     * and the cover and preview ad loaders assign db. Every other method needs one of those to
     * have run first. If db is still null, its first rawQuery throws NullPointerException.
     */
    static SQLiteDBHelper mDbHelper = null;
    static SQLiteDatabase db = null;

    /**
     * Reads one map row, its markers and their neighbor links, plus corner data for map_type 2,
     * then appends the map to StaticVarRestore.gamePlayO.
     */
    public static String getMapData(Context con, int map_id){
        /******************************取得 map data******************************/
        Cursor cursor_map = db.rawQuery("select * from map where map_id = " + map_id + " group by map_id", null);

        String map_name, map_place, map_url, map_uri, map_route;
        double map_height, map_width, map_scale, map_correction_angle;
        int map_type;
        ArrayList<MapMarkerObject> mMarkers = null;
        ArrayList<MapMarkerObject> mRoute = null;

        try {
            // Returns null on success and "fail" when the map is missing or any read throws.
            // Grouping by map_id yields at most one row.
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
            map_type = cursor_map.getInt(cursor_map.getColumnIndex("map_type"));
            //取得 marker data
            mMarkers = getMarkerData(con, map_id);
            //set link: parse each marker's neighbors into route objects
            mRoute = new ArrayList<MapMarkerObject>(mMarkers);
            // The copied list holds the same marker objects as mMarkers, so mRoute.get(m) and
            // mMarkers.get(m) are one marker and each route entry points at a marker stored in the
            // map. The neighbor column is a JSON array of objects with integer "marker_id" and
            // "distance". For example, [{"marker_id":12,"distance":40}] gives this marker one
            // route to marker 12 with distance 40.
            for(int m = 0; m < mRoute.size(); m++) {
                Cursor cursor_marker = db.rawQuery("select * from map_marker where marker_id = " + mRoute.get(m).getMarkerId(), null);
                // A marker with no row, or with a null or empty neighbor value, is skipped and
                // keeps whatever mRoute it already had. The cursor is closed on every path.
                if(cursor_marker.getCount() == 0) {cursor_marker.close(); continue;}
                cursor_marker.moveToFirst();
                String marker_neighbor = cursor_marker.getString(cursor_marker.getColumnIndex("marker_neighbor"));
                if(marker_neighbor == null) {cursor_marker.close(); continue;}
                if(marker_neighbor.equals("")) {cursor_marker.close(); continue;}
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray (marker_neighbor);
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
                        MapRouteObject TmapRouteO = new MapRouteObject(mRoute.get(index_marker), jsonArray.getJSONObject(j).getInt("distance"));
                        mMap_route[j] = TmapRouteO;
                    }
                    mMarkers.get(m).mRoute = mMap_route;
                } catch (JSONException e) {
                    if(Constant.sqliteLogDebug) {
                        Log.e("CallDBSQLMethod", e.toString());
                    }
                }
                cursor_marker.close();
            }

            CornerMapObject cornerMapO = null;
            // Only map_type 2 carries corner data; for every other type cornerMapO stays null.
            if(map_type == 2){
                cornerMapO = getCornerMapData(con, map_id);
            }

            // gamePlayO must already hold the game from getGameData. If it is null, the
            // NullPointerException lands in the catch below and the method returns "fail".
            StaticVarRestore.gamePlayO.addMap(new MapObject(map_id, map_name, map_place, map_height, map_width, map_scale,
                    mMarkers, map_url, map_uri, map_route, map_correction_angle, map_type, cornerMapO));
            cursor_map.moveToNext();
            cursor_map.close();
            return null;
        }
        catch (Exception e){
            cursor_map.close();
            return "fail";
        }
    }

    /**
     * Loads the first user_data row, publishes it as StaticVarRestore.userO and returns its token.
     * Returns "fail" when the table is empty or a read throws. A null user_token column comes back
     * as null.
     */
    public static String getUserTokenData(Context con) {
        /******************************取得 user token data******************************/
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
        Cursor cursor_userData = db.rawQuery("select * from user_data", null);
        String mUserToken = null;
        String muser_nickname = null,  muser_intro = null, muser_image_uri = null;
        String muser_image = null;
        int misvalid = 0, muser_auth = 0;
        String muser_account = null, mpixnet_id = null, mfb_id = null, mgoogle_id = null;
        try {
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

            // Each of these three columns is read in its own try block. A missing column makes
            // getColumnIndex give -1 and getString throw, so the id stays null instead of failing
            // the whole load.
            try { mfb_id = cursor_userData.getString(cursor_userData.getColumnIndex("fb_id")); } catch (Exception e) {}
            try { mgoogle_id = cursor_userData.getString(cursor_userData.getColumnIndex("google_id")); } catch (Exception e) {}
            try { mpixnet_id = cursor_userData.getString(cursor_userData.getColumnIndex("pixnet_id")); } catch (Exception e) {}

            UserObject usero = new UserObject((muser_account), mUserToken, muser_nickname,
                    0, mfb_id, mgoogle_id, mpixnet_id, 0, muser_image_uri, muser_image, muser_auth, 0, 0,
                    muser_intro, misvalid, con);
            StaticVarRestore.userO = usero;
            cursor_userData.moveToNext();
        }catch (Exception e) {
            cursor_userData.close();
            return "fail";
        }
        /******************************取得 user token data******************************/
        cursor_userData.close();
        return mUserToken;
    }

    /**
     * Same read as getUserTokenData, but the object is returned without being stored. Returns null
     * when the table is empty or a read fails.
     */
    public static UserObject getUserData(Context con) {
        /******************************取得 user data******************************/
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();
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
            try { mfb_id = cursor_userData.getString(cursor_userData.getColumnIndex("fb_id")); } catch (Exception e) {}
            try { mgoogle_id = cursor_userData.getString(cursor_userData.getColumnIndex("google_id")); } catch (Exception e) {}

            try { mpixnet_id = cursor_userData.getString(cursor_userData.getColumnIndex("pixnet_id")); } catch (Exception e) {}
            usero = new UserObject((muser_account), mUserToken, muser_nickname, 0, mfb_id, mgoogle_id, mpixnet_id, 0, muser_image_uri, muser_image, muser_auth, 0, 0,
                    muser_intro, misvalid, con);
            cursor_userData.moveToNext();
        }catch (Exception e) {
            cursor_userData.close();
            return usero;
        }
        /******************************取得 user data******************************/
        cursor_userData.close();
        return usero;
    }

    /**
     * Unlike the two methods above, every column is required here. A missing fb_id, google_id or
     * pixnet_id column makes the method return null.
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
            String fb_user_id = cursor_userData.getString(cursor_userData.getColumnIndex("fb_id"));
            String google_user_id = cursor_userData.getString(cursor_userData.getColumnIndex("google_id"));
            String pixnet_user_id = cursor_userData.getString(cursor_userData.getColumnIndex("pixnet_id"));
            // Only the stored value 1 counts as opting in; 0, other numbers and null read as
            // false.
            boolean user_EmailReceive = cursor_userData.getInt(cursor_userData.getColumnIndex("user_information_email_receive")) == 1;
            String user_account = cursor_userData.getString(cursor_userData.getColumnIndex("account"));
            String user_image = cursor_userData.getString(cursor_userData.getColumnIndex("user_image"));

            aUO = new AccountUserObject((user_account), user_name, user_nickname, user_intro, user_birth, user_email, user_gender, user_auth, fb_user_id, google_user_id, pixnet_user_id, user_EmailReceive, user_image);
        } catch (Exception e) {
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

        // Returns "fail" when the game row is missing and "success" otherwise. Exceptions in this
        // method are not caught and reach the caller. Grouping by game_id yields at most one row,
        // so the loop body runs once.
        if(cursor_game.getCount() == 0) {cursor_game.close(); return "fail";}
        cursor_game.moveToFirst();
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
            if (int_game_stage_squence == 0) game_stage_squence = false;

            // map_id is a comma-separated list; for example, "3,7" becomes {3, 7}. A null column
            // throws from split. A game with game_indoor_or_outdoor of 0 or less, or with any part
            // that is not an integer, gets null instead of an array.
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

            // A language of -1 means no choice has been saved yet. The first call seeds it from
            // the locale setting, parsed as an int, and stores it with apply(), which writes
            // asynchronously.
            SharedPreferences pref = con.getSharedPreferences("setting", 0);
            int language = pref.getInt("language", -1);
            if (language == -1) {
                language = Integer.valueOf(LocationUtils.getLocaleSetting());
                pref = con.getSharedPreferences("setting", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("language", language);
                editor.apply();
            }
            // When the user's language differs from the game's own, a translated name and intro
            // replace the originals. With no translation row the originals stay. Failures here are
            // only logged.
            if (language != language_id) {
                try {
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
            // This replaces the whole game object. Maps added by getMapData and ad lists set by
            // getMapAdvertisementData and getTimerAdvertisementData must be loaded after this
            // call, or they are lost with the old object.
            StaticVarRestore.gamePlayO = new GamePlayObject(gameId, game_name, game_intro, game_img_uri, game_stage_squence, 0, game_sponsor, user_id, user_name, user_image_uri, game_indoor_or_outdoor, int_map_ids, location_exit_guidance, no_ad, has_guide_coupon, game_new);

            StaticVarRestore.gamePlayO.setMode(guide_mode);
            cursor_game.moveToNext();
        }
        /*****************************取得game資料******************************/
        cursor_game.close();
        return "success";
    }

    /***************************************************取得DB裡的Guide_Language_Data*********************************************/
    public static HashMap<String, String> getGuideLanguageData(int guide_id, int language_id, Context con){
        // Returns null when no row matches. The keys are "guide_name" and "guide_intro"; if
        // several rows match, the last one read wins.
        HashMap<String, String> hash = null;
        Cursor cursor = db.rawQuery("select * from guide_language_data where guide_id = " + guide_id + " AND guide_language = " + language_id, null);

        if(cursor.getCount() == 0) {cursor.close(); return null;}
        cursor.moveToFirst();
        hash = new HashMap<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            String guide_name = cursor.getString(cursor.getColumnIndex("guide_name"));
            String guide_intro = cursor.getString(cursor.getColumnIndex("guide_intro"));

            hash.put("guide_name", guide_name);
            hash.put("guide_intro", guide_intro);
            cursor.moveToNext();
        }

        cursor.close();
        return hash;
    }

    /***************************************************取得DB裡的Spot_Language_Data*********************************************/
    public static HashMap<String, String> getSpotLanguageData(int guide_id, int marker_id, int language_id, Context con){
        // Same contract as getGuideLanguageData, with keys "spot_name", "spot_intro" and
        // "spot_recognition_result_text". The marker id is matched against spot_key_id.
        HashMap<String, String> hash = null;
        Cursor cursor = db.rawQuery("select * from spot_language_data where spot_key_id = " + marker_id + " AND spot_language = " + language_id + " AND guide_id = " + guide_id, null);

        if(cursor.getCount() == 0) {cursor.close(); return null;}
        cursor.moveToFirst();
        hash = new HashMap<>();
        for (int i = 0; i<cursor.getCount(); i++) {
            String spot_name = cursor.getString(cursor.getColumnIndex("spot_name"));
            String spot_intro = cursor.getString(cursor.getColumnIndex("spot_intro"));
            String spot_recognition_result_text = cursor.getString(cursor.getColumnIndex("spot_recognition_result_text"));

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

        // This loader opens db itself, so it can run before any other loader. Cover ads use
        // ad_location 1. Returns null, not an empty list, when there are none. Grouping by ad_id
        // keeps one row per ad.
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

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

        return em;
    }
    /***************************************************取得DB裡的advertisement(preview)*********************************************/
    public static ArrayList<AdObject> getPreviewAdvertisementData(int game_id, Context con){

        // Same as the cover loader, but for ad_location 0.
        mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
        db = mDbHelper.getReadableDatabase();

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
        // Map ads use ad_location 2, highest priority first. With no rows the method returns
        // "fail" and gamePlayO keeps its previous list. Otherwise gamePlayO must be set, or
        // setAdList throws.
        Cursor cursor = db.rawQuery("select * from advertisement where guide_id = " + game_id + " AND ad_location = 2 group by ad_id ORDER BY ad_location_priority DESC", null);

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
        StaticVarRestore.gamePlayO.setAdList(em);
        cursor.close();
        return "success";
    }
    /***************************************************取得DB裡的advertisement(timer)*********************************************/
    public static String getTimerAdvertisementData(int game_id, Context con){
        // Timer ads use ad_location 3, highest priority first, and also carry start_time.
        // Returning "fail" leaves the previous timer list on gamePlayO in place.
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
            String ad_start_time = cursor.getString(cursor.getColumnIndex("start_time"));
            em.add(new AdObject(ad_id, ad_name, ad_description, ad_image, ad_url, ad_location, ad_location_priority, guide_id, ad_start_time));
            cursor.moveToNext();
        }
        StaticVarRestore.gamePlayO.setAdTimerList(em);
        cursor.close();
        return "success";
    }
}
