package com.lorrelin.parser;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lorrelin.object.UserObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the ContentValues rows that CallDBSQLMethod stores, keyed by the column names of
 * SQLiteDBHelper. The JSON parsers log a missing key and return what was read so far.
 */
public class ContentValuesParser {
	private static final String TAG = "ContentValuesParser";

	/*--- guide draft (temp tables) ---*/

	/** temp_game_data: the game fields of the draft; step is the editor view to resume at. */
	public static ContentValues gameTempDataParser(Context con, String gameName, String gameIntro, String gameImgUri,
			int step, int gameType, int gameLanguage, int publicity) {
		ContentValues cv = new ContentValues();
		cv.put("game_name", gameName);
		cv.put("game_intro", gameIntro);
		cv.put("game_img_uri", gameImgUri);
		cv.put("game_step", step);
		cv.put("game_type", gameType);
		cv.put("game_language", gameLanguage);
		cv.put("publicity", publicity);
		return cv;
	}

	/** temp_game_data: the editor view to resume at and the stage being edited. */
	public static ContentValues updateGameStepParser(Context con, int step, int stageId) {
		ContentValues cv = new ContentValues();
		cv.put("game_step", step);
		cv.put("game_stage_step", stageId);
		return cv;
	}

	/** temp_game_stage_data: every field of one draft stage; booleans are stored as 1 or 0. */
	public static ContentValues stageTempDataParser(Context con, int stageId, double stageLong, double stageLat,
			double angleX, double angleY, double angleZ, String recognitionSceneUri, String recognitionResultUri,
			String recognitionResultText, boolean contentCheck, int contentType, String stageName, String stageIntro,
			String stageImageUri, boolean recognitionCheck, boolean voiceCheck, String voiceUri) {
		ContentValues cv = new ContentValues();
		cv.put("stage_id", stageId);
		cv.put("stage_long", stageLong);
		cv.put("stage_lat", stageLat);
		cv.put("stage_angle_x", angleX);
		cv.put("stage_angle_y", angleY);
		cv.put("stage_angle_z", angleZ);
		cv.put("recognition_scene_img_uri", recognitionSceneUri);
		cv.put("recognition_result_img_uri", recognitionResultUri);
		cv.put("recognition_result_text", recognitionResultText);
		cv.put("content_check", contentCheck ? 1 : 0);
		cv.put("content_type", contentType);
		cv.put("stage_name", stageName);
		cv.put("stage_intro", stageIntro);
		cv.put("stage_img_uri", stageImageUri);
		cv.put("stage_recognition_check", recognitionCheck ? 1 : 0);
		cv.put("stage_voice_check", voiceCheck ? 1 : 0);
		cv.put("stage_voice", voiceUri);
		return cv;
	}

	/** temp_content_type_1 (the one content type with a temp table): text and image of a stage. */
	public static ContentValues stageContentTempDataParser(Context con, int contentType, String contentText, String contentImageUri) {
		ContentValues cv = new ContentValues();
		cv.put("stage_content_text", contentText);
		cv.put("stage_content_image", contentImageUri);
		return cv;
	}

	/** temp_game_stage_data: links a draft stage to its temp content row. */
	public static ContentValues stageContentTypeTempDataParser(Context con, int contentType, long contentTypeId) {
		ContentValues cv = new ContentValues();
		cv.put("content_type", contentType);
		cv.put("content_type_id", contentTypeId);
		return cv;
	}

	/*--- play records ---*/

	/** user_game_stage_record: a new, unvisited record for a spot of the downloaded guide. */
	public static ContentValues userGameStageRecordParser(Context con, JSONObject spot, int gameId) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("game_id", gameId);
			cv.put("stage_id", spot.getInt("spot_id"));
			cv.put("spot_key_id", spot.getInt("spot_key_id"));
			cv.put("stage_visit_count", 0);
			cv.put("stage_finish", 0);
			cv.put("stage_for_detection", 0);
			cv.put("stage_answer_status", 0);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return cv;
	}

	/** user_game_stage_record: resets a guide's spot records to unplayed. */
	public static ContentValues gameRecordDeleteParser(Context con) {
		ContentValues cv = new ContentValues();
		cv.put("stage_visit_count", 0);
		cv.put("stage_finish", 0);
		cv.put("stage_for_detection", 0);
		cv.put("stage_answer_status", 0);
		return cv;
	}

	/** activity: resets a guide's stamp rally progress to the table defaults. */
	public static ContentValues gameActRecordDeleteParser(Context con) {
		ContentValues cv = new ContentValues();
		cv.put("activity_prize", 0);
		cv.put("activity_stamp_collect_count", 0);
		cv.put("activity_show_stamp", -1);
		return cv;
	}

	/*--- lookup lists and versions ---*/

	/** language_type: one language of the server's list (keys language_id, language_name). */
	public static ContentValues languageTypeDataParser(Context con, JSONObject language) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("language_id", language.getInt("language_id"));
			cv.put("language_name", language.getString("language_name"));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return cv;
	}

	/**
	 * game_type: one guide type of the server's list (keys guide_type_id, guide_type_name_zh,
	 * guide_type_name_en, guide_type_name_jp).
	 */
	public static ContentValues gameTypeDataParser(Context con, JSONObject type) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("type_id", type.getInt("guide_type_id"));
			cv.put("name_zh", type.optString("guide_type_name_zh"));
			cv.put("name_en", type.getString("guide_type_name_en"));
			cv.put("name_jp", type.optString("guide_type_name_jp"));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return cv;
	}

	/** update_version: the versions of the stored lookup lists. */
	public static ContentValues updateDataParser(Context con, int versionId, int databaseVersionId,
			int languageVersionId, int gameTypeVersionId) {
		ContentValues cv = new ContentValues();
		cv.put("version_id", versionId);
		cv.put("database_version_id", databaseVersionId);
		cv.put("language_version_id", languageVersionId);
		cv.put("game_type_version_id", gameTypeVersionId);
		return cv;
	}

	/*--- community and chat ---*/

	/** follow_list: a followed user. */
	public static ContentValues communityInsertUserFollowParser(Context con, UserObject user) {
		ContentValues cv = new ContentValues();
		cv.put("user_id", user.getUserId());
		cv.put("user_name", user.getUserName());
		cv.put("user_auth", user.getUserIdentity());
		cv.put("game_create_num", user.getGuideNum());
		cv.put("game_recommend_num", user.getFavoriteNum());
		cv.put("update_status", user.getUpdateStatus());
		cv.put("follow_num", user.getFollowCount());
		cv.put("user_image_uri", user.getUserImageUri());
		cv.put("user_image_url", user.getUserImage());
		return cv;
	}

	/** friend_list: a friend. */
	public static ContentValues communityInsertUserFriendParser(Context con, UserObject user) {
		ContentValues cv = new ContentValues();
		cv.put("user_id", user.getUserId());
		cv.put("user_name", user.getUserName());
		cv.put("user_auth", user.getUserIdentity());
		cv.put("game_create_num", user.getGuideNum());
		cv.put("game_recommend_num", user.getFavoriteNum());
		cv.put("friend_status", user.getFriendStatus());
		cv.put("user_image_uri", user.getUserImageUri());
		cv.put("user_image_url", user.getUserImage());
		return cv;
	}

	/** user_{id}_chat_record: one chat message. */
	public static ContentValues chatDataParser(Context con, int direction, long userId, String userName,
			String userImage, String chatText, String chatTime) {
		ContentValues cv = new ContentValues();
		cv.put("direction", direction);
		cv.put("user_id", userId);
		cv.put("user_name", userName);
		cv.put("user_image", userImage);
		cv.put("chat_text", chatText);
		cv.put("chat_time", chatTime);
		return cv;
	}

	/*--- payment and purchases ---*/

	/** payment_info_credit_card_data: the card the user asked to remember. */
	public static ContentValues paymentInfoCreditCardParser(Context con, String cardNumber, String holderName,
			String securityCode, String dueMonth, String dueYear, String phoneNumber) {
		ContentValues cv = new ContentValues();
		cv.put("credit_card_number", cardNumber);
		cv.put("credit_card_holder_name", holderName);
		cv.put("credit_card_security_code", securityCode);
		cv.put("credit_card_due_date_month", dueMonth);
		cv.put("credit_card_due_date_year", dueYear);
		cv.put("credit_card_phone_number", phoneNumber);
		return cv;
	}

	/** purchased_item_data: one purchased item (ticket) of the user. */
	public static ContentValues purchasedItemDataParser(Context con, long purchasedItemId, String serialNumber,
			String shareCode, String name, String description, long userId, String preUserId, String orderId,
			String orderItemId, String merchandiseId, String merchandiseItemId, String createdTime, String startTime,
			String expireTime, String checkTime, String type, long guideId, String qrcodeImage, String transferTime,
			int isUsed, int count, String guideMediumImage, String guideName, String guideImage) {
		ContentValues cv = new ContentValues();
		cv.put("purchased_item_id", purchasedItemId);
		cv.put("serial_number", serialNumber);
		cv.put("share_code", shareCode);
		cv.put("name", name);
		cv.put("description", description);
		cv.put("user_id", userId);
		cv.put("pre_user_id", preUserId);
		cv.put("order_id", orderId);
		cv.put("order_item_id", orderItemId);
		cv.put("merchandise_id", merchandiseId);
		cv.put("merchandise_item_id", merchandiseItemId);
		cv.put("created_time", createdTime);
		cv.put("start_time", startTime);
		cv.put("expire_time", expireTime);
		cv.put("check_time", checkTime);
		cv.put("type", type);
		cv.put("guide_id", guideId);
		cv.put("qrcode_image", qrcodeImage);
		cv.put("transfer_time", transferTime);
		cv.put("is_used", isUsed);
		cv.put("count", count);
		cv.put("guideMediumImage", guideMediumImage);
		cv.put("guide_name", guideName);
		cv.put("guideImage", guideImage);
		return cv;
	}
}
