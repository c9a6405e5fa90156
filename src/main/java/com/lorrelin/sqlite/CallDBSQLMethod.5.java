package com.lorrelin.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.ConversationObject;
import com.lorrelin.object.MerchandiseObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every method here reads through the static db and the shared StaticVarRestore objects. db must
 * be assigned and open before any method runs.
 */
public class CallDBSQLMethod {
	static SQLiteDatabase db;

	/**
	 * Builds one StagePlayObject per spot of the game, with merchandise, localized text and
	 * content-type data attached. The context is used for the merchandise lookup and the "setting"
	 * preferences. No rows gives an empty list, never null.
	 */
	public static ArrayList<StagePlayObject> getStageListData(
			int game_id, Context con) {
		// Grouping by spot_key_id yields one row per spot even if several rows share that key, and
		// ORDER BY stage_id fixes the list order. game_id is an int, so concatenating it cannot
		// break the quoting.
		String selects = "select * from game_stage_data where game_id = "
				+ game_id + " group by spot_key_id ORDER BY stage_id";

		Cursor rs = db.rawQuery(selects, null);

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

		int loc_int;

		if(rs.getCount() != 0){
			rs.moveToFirst();

			// The cursor is walked by count with moveToNext at the end of each pass. Every path
			// through the body must reach that call or the same row would be read again.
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
				// Only the value 1 counts as true. Any other stored value, including 0 or 2, is
				// false. The same rule applies to every flag column read here.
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
				// Any positive mdse_id replaces stage_img_uri with the merchandise image, so this
				// step must stay after the path rewrite above or it would be overwritten.
				// merchandiseO is reset to null for rows without one, so an earlier row's
				// merchandise never carries into a later stage.
				if(mdse_id > 0){
					merchandiseO = getDBMerchandiseData(con,mdse_id);
					stage_img_uri = merchandiseO.getImage();
				}else{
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
				// The preferences are opened again for every row. The language value can therefore
				// differ between rows only if something else changes it while this loop runs.
				SharedPreferences sp = con.getSharedPreferences("setting",
						Context.MODE_PRIVATE);
				spot_qrcode_text = rs.getString(rs
						.getColumnIndex("spot_qrcode_text"));
				// -1 marks a language that has not been saved yet. The first unsaved read stores
				// the locale setting, so later rows and later calls reuse that value.
				// getLocaleSetting() must return a decimal integer string for Integer.valueOf.
				loc_int = sp.getInt("language", -1);
				if (loc_int == -1) {
					loc_int = Integer.valueOf(LocationUtils.getLocaleSetting());
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("language", loc_int);
					editor.apply();
				}
				// The translated texts are used only when the saved language differs from the
				// row's own language_id. A null map keeps the row's texts. A map lacking a key
				// sets that field to null. Any exception keeps the row's texts and is logged only
				// when Constant.sqliteLogDebug is on.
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
				// The new stage is parked in StaticVarRestore.stagePlayO so the content setters in
				// the switch below can attach to it. It is cleared again once it is added to the
				// list, so it is non-null only while one row is being built.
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
				// Only stages with content_check 1 get a content-type table lookup. A content_type
				// with no case here, such as 2, leaves the stage with only its base fields. Only
				// the first matching content row is read.
				if (content_check == 1) {
					Cursor rs_content;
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
				// Reading the shared field rather than a local object means the content data set
				// in the switch ends up in the list entry.
				stagelist.add(StaticVarRestore.stagePlayO);
				StaticVarRestore.stagePlayO = null;
				rs.moveToNext();
			}
		}
		// The main cursor is closed on both the empty and the non-empty path. Each content cursor
		// is closed inside its own case.
		rs.close();
		return stagelist;

	}

	/**
	 * Adds every conversation line of the game to StaticVarRestore.gamePlayO, which must already
	 * be set. Returns "fail" only when the game has no rows, and "success" otherwise.
	 */
	public static String getConversationData(int game_id,
										  Context con) {

		// The ordering by stage, position and conversation_order hands the lines to
		// addConversation in play order.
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
				person_image_uri = Uri.parse(rs.getString(rs.getColumnIndex("person_image_uri")));
				person_id           = rs.getInt(rs.getColumnIndex("person_id"));
				StaticVarRestore.gamePlayO.addConversation(stage_id, stage_position,new ConversationObject(person_name,person_text,person_image_uri,person_id));
				rs.moveToNext();

			}
			// Both return paths close the cursor before returning the status string.
			rs.close();
			return "success";
		}
		rs.close();
		return "fail";
	}

	/**
	 * Adds each instruction image to StaticVarRestore.gamePlayO in stage and instruction_order
	 * order. Returns "fail" only when the game has no instruction rows.
	 */
	public static String getInstructionData(int game_id,
											  Context con) {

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
	 * Restores the finished, detection and answer flags from saved records onto the stages already
	 * loaded into StaticVarRestore.gamePlayO. Returns "fail" only when no record exists for the
	 * game.
	 */
	public static String getUserGameStageRecordData(int game_id,
											Context con) {

		// Grouping by spot_key_id leaves one record row per spot, which matches the grouping used
		// when the stages were loaded.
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

				// Records whose spot_key_id matches no stage in gamePlayO are ignored. The stage
				// flags are updated only for matching stages.
				if(StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id) != null){
					if(stage_finish == 1){
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setStageFinish(true);
						if(StaticVarRestore.gamePlayO.getGameStageSequence()){
							// In sequential games the step becomes the 1-based position of the
							// last finished row, in stage_id order. For example, if rows 0 and 1
							// are finished and row 2 is not, the step is 2. A finished row 4 after
							// an unfinished one still sets the step to 5. Rows skipped for an
							// unknown spot key still count toward i.
							StaticVarRestore.gamePlayO.setGameStep(i+1);
						}
					}else{
						StaticVarRestore.gamePlayO.getStageByKeyId(spot_key_id).setStageFinish(false);
					}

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
		return "fail";
	}

}
