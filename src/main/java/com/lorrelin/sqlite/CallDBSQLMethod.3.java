package com.lorrelin.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.ExhibitorObject;
import com.lorrelin.object.MerchandiseObject;
import com.lorrelin.object.ScheduleEventObject;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.utility.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class CallDBSQLMethod {

	/**
	 * Shared by every method here. Methods called with the open flag false reuse whatever database
	 * an earlier call opened.
	 */
	static SQLiteDatabase db;
	static SQLiteDBHelper mDbHelper;


	/**
	 * Returns the activities of a guide with their stamps. Returns null both when no rows exist
	 * and when every activity was skipped.
	 */
	public static ArrayList<ActivityObject> getActivityData(int guide_id, Context con, boolean openSqlite, boolean closeSqlite) {

		if (openSqlite) {
			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getReadableDatabase();
		}

		// guide_id is an int, so the concatenation can only produce a number. The group by keeps
		// one row per activity_id, and SQLite picks which row's other columns are returned.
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
				int showStamp = cursor.getInt(cursor.getColumnIndex("activity_show_stamp"));
				
				// This call reassigns the shared helper and db on every row.
				ArrayList<StampObject> stampListData = getStampData(activity_id,guide_id,con,closeSqlite);
				// An activity with no stamps is left out of the result entirely.
				if(stampListData != null)
				{
					ActivityObject aoTemp = new ActivityObject(activity_id,act_name,act_rule,act_prize,act_notice,guide_id, activity_recognition_count,stampListData, activity_type, offline_prize_title, offline_prize_description,showStamp);
					// Only a stored value of exactly 1 marks the prize as exchanged.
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
			return returnList.size()==0?null:returnList;
		}
		else
		{
			cursor.close();
			return null;
		}
	}

	/**
	 * Returns a flat list in which each region header object is followed by that region's
	 * exhibitors. Returns null when the guide has no rows.
	 */
	public static ArrayList<ExhibitorObject> getExhibitorData(int guide_id, Context con, boolean openSqLite, boolean closeSqLite) {

		if (openSqLite) {
			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getReadableDatabase();
		}

		Cursor cursor = db.rawQuery("select * from exhibitors_data where guide_id = " + guide_id + " group by exhibitor_id",null);

		if(cursor.getCount()!=0)
		{
			cursor.moveToFirst();

			ArrayList<ExhibitorObject> exhibitorDataList = new ArrayList<>();
			ArrayList<String[]> exhibitorRegionNameColorList = new ArrayList<>();
			ArrayList<ExhibitorObject> exhibitorDataListWithRegion = new ArrayList<>();


			for(int i=0;i<cursor.getCount();i++)
			{
				int exhibitor_id = cursor.getInt(cursor.getColumnIndex("exhibitor_id"));
				int spot_key_id = cursor.getInt(cursor.getColumnIndex("spot_key_id"));
				String exhibitor_name = cursor.getString(cursor.getColumnIndex("exhibitor_name"));
				int exhibitor_type = cursor.getInt(cursor.getColumnIndex("exhibitor_type"));
				String exhibitor_region = cursor.getString(cursor.getColumnIndex("exhibitor_region"));
				String exhibitor_region_color = cursor.getString(cursor.getColumnIndex("exhibitor_region_color"));
				String[] data = {exhibitor_region,exhibitor_region_color};
				boolean regionDataExist=false;

				// Regions are keyed by name alone. When several rows share a name, the first row's
				// colour is kept and later colours are ignored.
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

				int exhibitor_map_id = cursor.getInt(cursor.getColumnIndex("map_id"));
				int exhibitor_map_x_pos = cursor.getInt(cursor.getColumnIndex("map_x"));
				int exhibitor_map_y_pos = cursor.getInt(cursor.getColumnIndex("map_y"));
				ExhibitorObject exhibitorObject = new ExhibitorObject(exhibitor_id,guide_id,spot_key_id,exhibitor_name,exhibitor_type,exhibitor_region,exhibitor_map_id,exhibitor_map_x_pos,exhibitor_map_y_pos);
				exhibitorDataList.add(exhibitorObject);
				cursor.moveToNext();
			}

			//split exhibitor data in to each region and nest the list

			for (String[] regionNameColor : exhibitorRegionNameColorList) {
				exhibitorDataListWithRegion.add(new ExhibitorObject(regionNameColor[0], regionNameColor[1]));
				for (ExhibitorObject eo : exhibitorDataList) {
					// The contains check stops the same exhibitor from being added a second time.
					if (eo.getRegion().equals(regionNameColor[0]) && !exhibitorDataListWithRegion.contains(eo)) {
						exhibitorDataListWithRegion.add(eo);
					}
				}

			}

			cursor.close();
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

		mDbHelper = getDBHelperInstance(con);

		db = mDbHelper.getReadableDatabase();

		// Rows are grouped to one per stamp_id and then ordered by spot_id.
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
	 * Any exception, not only an empty result, yields null. The error is logged only when
	 * sqliteLogDebug is set.
	 */
	public static ArrayList<ScheduleObject> getScheduleData(int guide_id, Context con, boolean openSqLite, boolean closeSqLite) {

		try {

			if (openSqLite) {

				mDbHelper = getDBHelperInstance(con);

				db = mDbHelper.getReadableDatabase();
			}

			// The guide_id argument is matched against the game_id column.
			Cursor cursor = db.rawQuery("select * from schedule_data where game_id = " + guide_id + " group by schedule_id", null);

			if (cursor.getCount() != 0) {

				cursor.moveToFirst();

				ArrayList<ScheduleObject> returnList = new ArrayList<>();

				for (int i = 0; i < cursor.getCount(); i++) {

					int schedule_id = cursor.getInt(cursor.getColumnIndex("schedule_id"));
					String schedule_name = cursor.getString(cursor.getColumnIndex("schedule_name"));
					String schedule_description = cursor.getString(cursor.getColumnIndex("schedule_description"));
					// The value passed as the start date is read from the schedule_image column.
					String schedule_start_date = cursor.getString(cursor.getColumnIndex("schedule_image"));

					// This may be null when a schedule has no events, and the schedule is still
					// added to the list.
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

			if (Constant.sqliteLogDebug) {
				Log.e("CallDBSQLMethod", e.toString());
			}
			return null;
		}
	}

	/**
	 * Always reopens the shared helper and db, whatever the caller's flags. Returns null when the
	 * schedule has no events.
	 */
	public static ArrayList<ScheduleEventObject> getScheduleEventData(int schedule_id, Context con, boolean closeSqlite) {

			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getReadableDatabase();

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
	 * Looks up the stage whose QR text matches and builds its play object. This method never opens
	 * the database; it uses the static db left by an earlier call, so some other method here must
	 * have run first. Returns null when nothing matches.
	 */
	public static StagePlayObject getStageDataByQr(Context context, String qrcode_text) {

		// The QR text is bound as a parameter rather than spliced into the SQL. A null argument
		// becomes the four-character text "null" through String.valueOf.
		Cursor cursor = db.rawQuery("select * from game_stage_data where spot_qrcode_text = ?", new String[]{String.valueOf(qrcode_text)});

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			StagePlayObject aspoTemp = null;
			StagePlayObject stagePlayObject;

			// Every matching row is built, but each one replaces the last, so with duplicate QR
			// texts the final row returned by the cursor wins.
			for (int i = 0; i < cursor.getCount(); i++) {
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
				if (recognition_result_image_uri != null && recognition_result_image_uri.contains(".Lorrelin/images/") && !recognition_result_image_uri.contains(Constant.IMAGE_FOLDER_PATH)) {
					recognition_result_image_uri = replacePrivateSpacePath(recognition_result_image_uri);
				}
				String recognition_result_text = cursor.getString(cursor.getColumnIndex("recognition_result_text"));
				int content_check = cursor.getInt(cursor.getColumnIndex("content_check"));
				int recognition_check = cursor.getInt(cursor.getColumnIndex("stage_recognition_check"));
				boolean contentCheck, recognitionCheck, voiceCheck;

				// Only exactly 1 counts as true. Zero, 2 and NULL, which getInt reads as 0, all
				// give false.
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

				int voice_check = cursor.getInt(cursor.getColumnIndex("stage_voice_check"));

				if (voice_check == 1) {
					voiceCheck = true;
				} else {
					voiceCheck = false;
				}

				String voice_url = cursor.getString(cursor.getColumnIndex("stage_voice_uri"));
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
				int guide_id = cursor.getInt(cursor.getColumnIndex("game_id"));
				int language_id = cursor.getInt(cursor.getColumnIndex("language_id"));
				MerchandiseObject mdseObj = null;

				// set language
				SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
				// A value of -1 means no language has been saved yet. The first call stores the
				// locale setting, which must parse as an integer or this throws outside any catch.
				// apply writes in the background.
				int newLanguage = preferences.getInt("language", -1);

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

				// The merchandise image overrides the stage image. The lookup result is used
				// without a null check, so an id above zero has to resolve.
				if (merchandise_id > 0) {
					mdseObj = getDBMerchandiseData(context, merchandise_id);
					spot_image_path = mdseObj.getImage();
				}

				int location_type = cursor.getInt(cursor.getColumnIndex("location_type"));
				int spot_image_count = cursor.getInt(cursor.getColumnIndex("spot_image_count"));
				int recognition_result_image_count = cursor.getInt(cursor.getColumnIndex("spot_recognition_result_image_count"));
				int spot_ar_type = cursor.getInt(cursor.getColumnIndex("spot_ar_type"));
				int spot_ar_move_switch = cursor.getInt(cursor.getColumnIndex("spot_ar_move_switch"));
				String spot_video_id = cursor.getString(cursor.getColumnIndex("spot_video_id"));
				String spot_video_preview_image_path = cursor.getString(cursor.getColumnIndex("spot_video_preview_image_path"));

				if (spot_video_preview_image_path != null && spot_video_preview_image_path.contains(".Lorrelin/images/") && !spot_video_preview_image_path.contains(Constant.IMAGE_FOLDER_PATH)) {
					spot_video_preview_image_path = replacePrivateSpacePath(spot_video_preview_image_path);
				}

				String spot_ar_arientation = cursor.getString(cursor.getColumnIndex("spot_ar_orientation"));

				double gps_detection_area = cursor.getDouble(cursor.getColumnIndex("spot_gps_detect_range"));
				String spotSignLanguageVideo = cursor.getString(cursor.getColumnIndex("spot_sign_language_video"));
				int spotArImageRecognitionCheck = cursor.getInt(cursor.getColumnIndex("spot_ar_image_recognition_check"));
				String spotArImageRecognitionImageUri = cursor.getString(cursor.getColumnIndex("spot_ar_image_recognition_uri"));
				if (spotArImageRecognitionImageUri != null && spotArImageRecognitionImageUri.contains(".Lorrelin/images/") && !spotArImageRecognitionImageUri.contains(Constant.IMAGE_FOLDER_PATH)) {
					spotArImageRecognitionImageUri = replacePrivateSpacePath(spotArImageRecognitionImageUri);
				}
				String spotArImageRecognitionHintImageUri = cursor.getString(cursor.getColumnIndex("spot_ar_image_recognition_hint"));

				String spotLocationGuidance = cursor.getString(cursor.getColumnIndex("spot_location_guidance"));
				int videoMode = cursor.getInt(cursor.getColumnIndex("spot_video_mode"));
				int arAdvancedSwitch = cursor.getInt(cursor.getColumnIndex("spot_ar_advanced_switch"));
				String externalLink = cursor.getString(cursor.getColumnIndex("spot_extra_link"));
				String externalLinkImageUri = cursor.getString(cursor.getColumnIndex("spot_extra_link_image"));

				// Uri.parse throws on null, so the spot image, both recognition images and the AR
				// recognition image must be present in the row. Other string fields may be null.
				stagePlayObject = new StagePlayObject(spot_id, spot_key_id, spot_name, spot_intro, Uri.parse(spot_image_path),
						Uri.parse(recognition_scene_image_uri), Uri.parse(recognition_result_image_uri), recognition_result_text,
						spot_long, spot_lat, spot_angle_x, spot_angle_y, spot_angle_z,
						contentCheck, content_type, recognitionCheck, voiceCheck, marker_id, voice_url, merchandise_id, mdseObj,
						relation_guide_id, location_type, spot_image_count, recognition_result_image_count, spot_ar_type,
						spot_ar_move_switch, spot_video_id, spot_video_preview_image_path, qrcode_text, guide_id,
						spot_ar_arientation, gps_detection_area, spotSignLanguageVideo, spotArImageRecognitionCheck,
						Uri.parse(spotArImageRecognitionImageUri), spotArImageRecognitionHintImageUri, spotLocationGuidance, videoMode, arAdvancedSwitch, externalLink, externalLinkImageUri
				);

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
}
