package com.lorrelin.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.MerchandiseObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import java.util.HashMap;

/**
 * Static helpers that read stage rows from the local SQLite database. They rewrite stored file
 * paths and apply the user's language before building StagePlayObject instances.
 */
public class CallDBSQLMethod {
	/**
	 * Shared by every method in this class. It must be open before any of them is called, since
	 * each one queries it without a check.
	 */
	static SQLiteDatabase db;

	/**
	 * Builds one StagePlayObject for the spot tied to markerId. Unlike getStageData, it does not
	 * read the per-type content tables and does not touch StaticVarRestore.
	 */
	public static StagePlayObject getStageDataByMarker(Context con,
			int markerId) {
		StagePlayObject aStagePlayObject = null;

		// markerId is an int, so the query text is a plain number. For example, 12 gives "select *
		// from game_stage_data where marker_id = 12".
		Cursor cursor = db.rawQuery(
				"select * from game_stage_data where marker_id = " + markerId
						+ "", null);
		
		// The cursor is closed on the empty path as well, before returning.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
		} else {
			cursor.close();
			return null;
		}

		// Each pass overwrites aStagePlayObject, so when several rows share the marker, only the
		// last row read is returned.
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
			if (stage_voice_uri!=null && stage_voice_uri.contains(".Lorrelin/images/") && !stage_voice_uri.contains(Constant.IMAGE_FOLDER_PATH))
				stage_voice_uri = replacePrivateSpacePath(stage_voice_uri);

			int content_type = cursor.getInt(cursor
					.getColumnIndex("content_type"));

			int content_type_id = cursor.getInt(cursor
					.getColumnIndex("content_type_id"));

			int item = cursor.getInt(cursor.getColumnIndex("item"));
			
			int relation_guide_id = cursor.getInt(cursor
					.getColumnIndex("relation_guide_id"));
			
			String spot_qrcode_text = cursor.getString(cursor
					.getColumnIndex("spot_qrcode_text"));
			
			MerchandiseObject aMerchandiseObject = null;
			int mdse_id = cursor.getInt(cursor
					.getColumnIndex("mdse_id"));
			// A positive mdse_id makes the merchandise image take the place of stage_img_uri. Any
			// path rewrite done on stage_img_uri above is discarded in that case.
			if (mdse_id > 0) {
				aMerchandiseObject = getDBMerchandiseData(con, mdse_id);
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
			
			int game_id = cursor.getInt(cursor
					.getColumnIndex("game_id"));

			//get language setting
			SharedPreferences prefs = con.getSharedPreferences("setting", 0);
			// A stored value of -1 means no language has been chosen yet. The first row seeds the
			// setting from the device locale. apply() updates the in-memory preferences at once,
			// so later rows read the stored value instead of seeding it again.
			int current_language = prefs.getInt("language", -1);
			if (current_language == -1) {
				String iniLang = LocationUtils.getLocaleSetting();
			
				// The locale setting must be a numeric string. Anything else throws
				// NumberFormatException, and that exception is not caught here, so it leaves this
				// method.
				current_language = Integer.valueOf(iniLang);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("language", current_language);
				editor.apply();
			}
			
			//if current language is different than spot language, load other language data
			if (current_language != language_id) {
				// A row written in another language gets its name, intro and result text replaced
				// from the language data. A key missing from that map sets the field to null. Any
				// exception here is swallowed, so the row keeps its own text.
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
			
			
			// Uri.parse throws NullPointerException on null. The stage image, recognition scene,
			// recognition result and AR recognition columns must therefore hold text for every row
			// that reaches here.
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

		// Returns null only when no row matches the marker.
		return aStagePlayObject;
	}

	/**
	 * Loads every spot of one game into StaticVarRestore.gamePlayO and reports the outcome as
	 * "success" or "fail" rather than returning the stages. StaticVarRestore.gamePlayO must
	 * already be set before this is called, because each built stage is added to it.
	 */
	public static String getStageData(int game_id, Context con) {

		// Grouping by spot_key_id keeps one row per spot key. The other columns in each group come
		// from one row that SQLite picks, and the groups are returned in stage_id order. For
		// example, game_id 3 builds "... where game_id = 3 group by spot_key_id ORDER BY
		// stage_id".
		Cursor cursor = db
				.rawQuery(
						"select * from game_stage_data where game_id = "
								+ game_id + " group by spot_key_id ORDER BY stage_id",
						null);

		// A game with no stage rows returns "fail" and adds nothing to gamePlayO.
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

			int content_type_id = cursor.getInt(cursor
					.getColumnIndex("content_type_id"));

			int item = cursor.getInt(cursor.getColumnIndex("item"));
			
			int relation_guide_id = cursor.getInt(cursor
					.getColumnIndex("relation_guide_id"));
			
			// Here the marker comes from the row itself, whereas getStageDataByMarker passes its
			// argument on.
			int marker_id = cursor.getInt(cursor
					.getColumnIndex("marker_id"));

			MerchandiseObject aMerchandiseObject = null;
			int mdse_id = cursor.getInt(cursor
							.getColumnIndex("mdse_id"));
			if (mdse_id > 0) {
				aMerchandiseObject = getDBMerchandiseData(con, mdse_id);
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
			
			// The same "setting" preferences file and "language" key are used as in
			// getStageDataByMarker. Both methods must agree on the key and on the -1 default.
			SharedPreferences prefs = con.getSharedPreferences("setting", 0);
			String spot_qrcode_text = cursor.getString(cursor
					.getColumnIndex("spot_qrcode_text"));
			
			//get language setting
			int current_language = prefs.getInt("language", -1);
			if (current_language == -1) {
				String iniLang = LocationUtils.getLocaleSetting();
			
				current_language = Integer.valueOf(iniLang);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("language", current_language);
				editor.apply();
			}
			
			//if current language is different than spot language, load other language data
			if (current_language != language_id) {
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

			// StaticVarRestore.stagePlayO serves as a scratch slot for the stage being built. The
			// content setters below write into it, so it has to be assigned before the switch.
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

			// The per-type content table is read only when content_check is 1. Each table is keyed
			// by content_type_id, and only its first matching row is used.
			if (boolean_content_check) {
				switch (content_type) {
				case 1://image text
					Cursor image_text_c = db.rawQuery(
							"select * from content_type_1 where content_type_id = "
									+ content_type_id + "", null);

					// An empty result leaves the stage without image-text content and does not
					// fail the load. The other content cases follow the same rule.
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
				// Content types without a table here, such as 2, add the stage with no extra
				// content.
				default:
					break;
				}
			}

			// Adding the stage and then clearing the slot leaves stagePlayO null when this method
			// returns. Code that reads it afterwards sees no stage.
			StaticVarRestore.gamePlayO.addStage(StaticVarRestore.stagePlayO);
			StaticVarRestore.stagePlayO = null;

			cursor.moveToNext();

		}

		cursor.close();
		// Any game with at least one row reports "success", even when some content lookups found
		// nothing.
		return "success";
	}

}
