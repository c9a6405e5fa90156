package com.lorrelin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.lorrelin.creategame.CreateFrame;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.StageObject;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers between SQLite tables and JSON, maps and the StaticVarRestore objects. mDbHelper
 * and db are shared static fields reassigned on every call.
 */
public class CallDBSQLMethod {

	static SQLiteDBHelper mDbHelper;
	static SQLiteDatabase db;

	/**
	 * Builds one array for a game: one object per game_data row (game_id, game_img), followed by
	 * one object per game_stage_data row with its content images. An unknown gameId gives an empty
	 * array.
	 */
	public static JSONArray getImageData(Context con, int gameId) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		JSONArray jArr = new JSONArray();

		Cursor gameCursor = db.rawQuery(
				"select * from game_data where game_id = " + gameId, null);
		// With zero rows the loop is skipped and the cursor is still closed below.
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

		Cursor stageCursor = db.rawQuery(
				"select * from game_stage_data where game_id = " + gameId, null);
		if (stageCursor.getCount() != 0) {
			stageCursor.moveToFirst();
			for (int i = 0; i < stageCursor.getCount(); i++) {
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

					// Content tables are read only when content_check is exactly 1. Type 2 or any
					// value outside 1 and 3 to 8 adds nothing beyond the stage columns.
					// background_image is shared by several types, which is fine because a stage
					// has one type.
					if (contentCheck == 1) {// only when got content, need to
											// query content image

						switch (contentType) {

						case 1:
							Cursor ct1Cursor = db.rawQuery(
									"select * from content_type_1 where content_type_id = "
											+ contentTypeId, null);
							if (ct1Cursor.getCount() != 0) {
								ct1Cursor.moveToFirst();
								// If several rows share this content_type_id, each put overwrites
								// the same key, so the last row's image wins.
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
					// Read errors are logged only when Constant.sqliteLogDebug is set, otherwise
					// silently ignored.
					if (Constant.sqliteLogDebug) Log.e("CallDBSQLMethod", e.toString());
				}
				// Added outside the try, so a stage whose columns or content failed to read still
				// appears, holding whatever keys were set before the failure.
				jArr.put(jObj);
				stageCursor.moveToNext();
			}
		}
		stageCursor.close();
		return jArr;
	}

	/**
	 * Maps person_id, as a decimal string, to person_image, one entry per person. Returns null
	 * rather than an empty map when the game has no conversation rows, so callers must check. When
	 * a person has several rows, the query does not fix which row's image is taken.
	 */
	public static HashMap<String, String> getConversationImageData(Context con,
			int gameId) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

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

				result.put(Integer.toString(personId), personImgUri);
				conversationCursor.moveToNext();
			}
			return result;
		} else {
			return null;
		}

	}

	/**
	 * Maps instruction_id to instruction_image. The ORDER BY does not carry over, since a HashMap
	 * keeps no order. Returns null when the game has no instruction rows.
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
				String resultKey = instructionCursor
						.getString(instructionCursor
								.getColumnIndex("instruction_id"));
				String resultValue = instructionCursor
						.getString(instructionCursor
								.getColumnIndex("instruction_image"));

				result.put(resultKey, resultValue);
				instructionCursor.moveToNext();
			}
			return result;
		} else {
			return null;
		}

	}

	/**
	 * Placeholder draft row. "null_string" and Constant.NULL_URI mark unset text and image, and
	 * both step counters start at 0. Once inserted, checkTempData reports a saved draft.
	 */
	public static void createTempGameData(Context con) {
		ContentValues cv = new ContentValues();
		cv.put("game_name", "null_string");
		cv.put("game_img_uri",
				Constant.NULL_URI.toString());
		cv.put("game_intro", "null_string");
		cv.put("game_step", 0);
		cv.put("game_stage_step", 0);
		CallDBSQLMethod.InsertDataBaseData(con,
				"temp_game_data", cv);
	}

	/**
	 * Placeholder stage row. -1.0 marks unset location and angles, -1 marks unset content type,
	 * content id and item, and content_check 0 means no content.
	 */
	public static void createTempStageData(Context con, int stage_id) {
		ContentValues cv = new ContentValues();
		cv.put("stage_id", stage_id);
		cv.put("stage_name", "null_string");
		cv.put("stage_intro",
				"null_string");
		cv.put("stage_img_uri",
				Constant.NULL_URI.toString());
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
		cv.put("content_type", -1);
		cv.put("content_type_id", -1);
		cv.put("item", -1);
		// order_num is the stage list size minus one, e.g. three stages give 2, so this row sorts
		// with the last stage on restore. A one-stage list, an empty list and a missing game all
		// give 0.
		if (StaticVarRestore.gameO != null) {
			if (StaticVarRestore.gameO.getStageList() != null
					&& StaticVarRestore.gameO.getStageList().size() != 0) {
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
	 * True when temp_game_data holds at least one row, whatever its values.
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
	 * Rebuilds StaticVarRestore.gameO and its stages from the temp tables and returns the stage
	 * list position for the saved game_stage_step.
	 */
	public static int putTempDataToStaticVar(Context con) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		Cursor tempGameDataCursor = db.rawQuery("select * from temp_game_data",
				null);

		// Stays -1 when temp_game_data is empty. That -1 is still passed to
		// transferStageIdToStageListPosition at the end.
		int game_stage_step = -1;
		if (tempGameDataCursor.getCount() != 0) {
			tempGameDataCursor.moveToFirst();
			for (int i = 0; i < tempGameDataCursor.getCount(); i++) {
				// A fresh GameObject is made per row, so with several temp_game_data rows only the
				// last one's fields and game_step survive.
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
				StaticVarRestore.gameO.setGameImgUri(Uri.parse(game_img_uri));
				StaticVarRestore.gameO.setGameName(game_name);
				StaticVarRestore.gameO.setGameType(game_type);
				StaticVarRestore.gameO.setPublicity(game_publicity);
				StaticVarRestore.gameO.setGameLanguage(game_language);
				// Any nonzero stage_squence counts as true. stage_recognition_check and
				// stage_voice_check below count only 1 as true.
				if (game_stage_squence == 0) {
					StaticVarRestore.gameO.setGameStageSquence(false);
				} else {
					StaticVarRestore.gameO.setGameStageSquence(true);
				}
				CreateFrame.setCurrentView(game_step);

				tempGameDataCursor.moveToNext();
			}

			// Stages are read only when a game row exists, and are appended through
			// addCompletedStage in order_num order. order_num alone decides stage order in the
			// rebuilt game.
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

					// A content_check other than 0 or 1 leaves the content flag as the new
					// StageObject has it.
					if (content_check == 0) {
						StaticVarRestore.stageO.setStageContentCheck(false);
					} else if (content_check == 1) {
						StaticVarRestore.stageO.setStageContentCheck(true);
						// Only content type 1 has a temp table. Other types restore check and type
						// but no content fields, and only the first matching row is read.
						if (content_type == 1) {
							Cursor tempContentCursor = db.rawQuery(
									"select * from temp_content_type_1 where content_type_id = "
											+ content_type_id, null);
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
						}
					}

					if (stage_voice_check == 1) {
						StaticVarRestore.stageO.setStageVoiceCheck(true);
					} else {
						StaticVarRestore.stageO.setStageVoiceCheck(false);
					}
					StaticVarRestore.stageO.setStageVoiceUri(stage_voice);

					// Completeness is recomputed from the restored fields, not read from a column.
					if (StaticVarRestore.stageO.checkStageIsComplete()) {
						StaticVarRestore.stageO.setIsComplete(true);
					} else {
						StaticVarRestore.stageO.setIsComplete(false);
					}
					StaticVarRestore.gameO
							.addCompletedStage(StaticVarRestore.stageO);
					tempStageCursor.moveToNext();
				}
			}
			tempStageCursor.close();
		}
		int position = StageObject
				.transferStageIdToStageListPosition(game_stage_step);
		tempGameDataCursor.close();
		return position;
	}

	/**
	 * Inserts a temp content row for contentType and links it to the stage through values built by
	 * ContentValuesParser from the new row id.
	 */
	public static boolean insertTempContentTypeData(Context con, int stageId,
			ContentValues cv, int contentType) {
		mDbHelper = CallDBSQLMethod.getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		long result = 0;
		switch (contentType) {
		case 1:
			result = db.insert(
					"temp_content_type_1", "", cv);
			break;
		}
		// db.insert returns -1 on failure. The stage row is then left unchanged and false is
		// returned.
		if (result == -1) {
			return false;
		} else {
			ContentValues returnCv = ContentValuesParser
					.stageContentTypeTempDataParser(con, contentType, result);
			// Writes the new content row reference into every temp stage row with this stageId.
			CallDBSQLMethod.UpdateDataBaseData(con, returnCv,
					"temp_game_stage_data", "stage_id = "
							+ stageId);
			return true;
		}
	}

}
