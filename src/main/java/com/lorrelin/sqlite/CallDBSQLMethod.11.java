package com.lorrelin.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.CouponCodeObject;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.EventTriggerObject;
import com.lorrelin.object.MultipleRouteDetailObject;
import com.lorrelin.object.MultipleRouteObject;
import com.lorrelin.object.SurveyObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.v2.ar.ARImage;
import com.lorrelin.v2.ar.ARObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static read helpers over the local SQLite store. Each method returns null both when no row
 * matches and when a read or parse fails, so callers cannot tell the two cases apart.
 */
public class CallDBSQLMethod {

	/**
	 * Every method shares these fields and reassigns them on each call. Nested lookups, such as
	 * the event trigger query, overwrite them while the outer cursor stays open because it is held
	 * in a local.
	 */
	static SQLiteDatabase db;
	static SQLiteDBHelper mDbHelper;

	/**
	 * Returns the coupon built from the last row that matches the guide. Returns null when no row
	 * matches or a column read fails.
	 */
	public static CouponCodeObject getCouponData(Context con, int guideId) {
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
				// Each pass overwrites object, so when one guide has several coupons only the last
				// one read survives.
				for (int i = 0; i < mCur.getCount(); i++) {
					attr_id = mCur.getInt(mCur.getColumnIndex("id"));
					code = mCur.getString(mCur.getColumnIndex("coupon_code"));
					object = new CouponCodeObject(attr_id, guideId, code);
					mCur.moveToNext();
				}
				mCur.close();
				return object;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	/**
	 * Grouping by map_id leaves at most one row, so the loop builds a single CornerMapObject from
	 * the six corner coordinates.
	 */
	public static CornerMapObject getCornerMapData(Context con,
												 final int mapId) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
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
	 * Returns every survey of the guide in cursor order. An empty result is null, not an empty
	 * list.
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
	 * Reads the same rows as getSurveyListData and serializes them as a JSON array string of
	 * objects with id, guide_id and data. Returns null when there are no rows or a read fails.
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
		if(json_array.length()>0){
			return json_array.toString();
		}else{
			return null;
		}
	}

	/**
	 * The id passed in is reused for the object rather than read back from the row. If several
	 * rows share the id, the last one wins.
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
	 * Returns the raw data text of every stored answer, or null when the table is empty.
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
		return answers;
	}

	/**
	 * Builds one JSON object per behavior record with guide_id, spot_key_id, time and type.
	 * Returns null when the table is empty or a read fails.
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
		return json_array;
	}

	/**
	 * Looks up an AR entry by code using a bound argument, so the code text needs no escaping. A
	 * null code is bound as the text "null". When several rows match, the last one read is
	 * returned.
	 */
	public static ARObject getFastARData(Context con, String arCode) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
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

					// result_image and image_scene_image must hold JSON arrays. A missing or
					// malformed value throws, and the catch below turns the whole lookup into
					// null.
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
					// Sorts result images by ascending order. With o1.order 2 and o2.order 5 the
					// diff is 3, so -1 puts o1 first. Scene images below are not sorted and keep
					// their JSON order.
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

					ARImage arVoice = null;
					// The voice entry is optional: arVoice stays null unless the text passes the
					// JSON object check. It is attached after construction because the constructor
					// takes no voice.
					if(TextUtils.isValidJSONObject(voice)){
						JSONObject voiceJson = new JSONObject(voice);
						int voice_id = voiceJson.getInt("id");
						String voice_path = voiceJson.getString("url");
						String extension = voiceJson.getString("extension");
						String format = voiceJson.getString("type");
						int num = voiceJson.getInt("order");
						arVoice = new ARImage(voice_id, id, num, voice_path, extension, format);
					}

					object = new ARObject(id, code, version, name, author, size,
							intro, image, image_scene_check, image_scene_hint, resultImages, sceneImages);
					object.setArVoice(arVoice);
					mCur.moveToNext();
				}
				mCur.close();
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
		// Reads every AR entry. One row with bad image JSON makes the whole call return null
		// rather than skipping that row. Unlike getFastARData, the voice column is not read, so
		// these objects carry no voice.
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
		// Returns the guide's events in cursor order, each with its trigger list attached. Returns
		// null when the guide has no events or any read fails.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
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
					// Runs a second query per event while this cursor is still open. The trigger
					// list is null, not empty, for an event with no triggers.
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

	/**
	 * Returns the triggers of one event, each tagged with the eventId passed in. Returns null when
	 * the event has no triggers or a read fails.
	 */
	public static ArrayList<EventTriggerObject> getGuideEventTriggerData(Context con,
														   String eventId) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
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
	 * Wraps every event record as {"data_array": [...]} and adds the client OS to each entry.
	 * Returns null when no records exist.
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
				// guide_id is read as text, so it is sent as a JSON string while user_id stays a
				// number.
				String game_id = null;
				int user_id = 0;
				String time = null;
				for (int i = 0; i < mCur.getCount(); i++) {
					JSONObject data_object = new JSONObject();
					event_id = mCur.getString(mCur.getColumnIndex("event_id"));
					game_id = mCur.getString(mCur.getColumnIndex("guide_id"));
					user_id = mCur.getInt(mCur.getColumnIndex("user_id"));
					time = mCur.getString(mCur.getColumnIndex("time"));
					data_object.put("event_id", event_id);
					data_object.put("guide_id", game_id);
					data_object.put("user_id", user_id);
					data_object.put("time", time);
					data_object.put("client_os", InfoUtils.getClientOS());
					json_array.put(data_object);
					mCur.moveToNext();
				}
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

	/**
	 * Only the first matching row is read, even when several routes share the guide id.
	 */
	public static MultipleRouteObject getGuideMultipleRouteData
			(Context con, int gameId) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		String sql = "select * from guide_multiple_route where guide_id = " + gameId;
		Cursor mCur = db.rawQuery(sql , null);

		if (mCur.getCount() == 0) {
			mCur.close();
			return null;
		} else {
			try {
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
				// Detail JSON errors are caught here rather than by the outer catch, so a bad
				// detail string still returns the route object. Entries parsed before the error
				// are kept.
				JSONArray jsonArray = null;
				ArrayList<MultipleRouteDetailObject> routeList = new ArrayList<MultipleRouteDetailObject>();
				try {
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

				// The route list is set only when at least one detail parsed. An empty or failed
				// detail leaves the object's own default in place.
				if(routeList.size()>0) {
					multipleRouteObject.setRouteList(routeList);
				}

				mCur.close();
				return multipleRouteObject;
			} catch (Exception e) {
				if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				mCur.close();
				return null;
			}
		}
	}

	private static String replacePrivateSpacePath(String path){
		String tempPath = path.substring(path.indexOf(".Lorrelin/images/")+17);
		final String replacePath = "file://" + Constant.IMAGE_FOLDER_PATH + tempPath;
		return replacePath;
	}
}
