package com.lorrelin.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.PuzzleWordPack;
import com.lorrelin.object.TicketCheckObject;
import com.lorrelin.utility.Constant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static read helpers over the local SQLite tables. Every method returns null both when the query
 * matches no rows and when reading throws, so callers cannot tell "nothing stored" from "read
 * failed" and must null-check before use.
 */
public class CallDBSQLMethod {

	/**
	 * Shared by all methods. The methods taking a Context reassign it on each call. The puzzle
	 * methods that take no Context read whatever this holds, so one of the Context methods must
	 * run first.
	 */
	static SQLiteDatabase db;
	static SQLiteDBHelper mDbHelper;

	/**
	 * Returns the game_id of every purchase history row, or null if the table is empty or a read
	 * fails.
	 */
	public static ArrayList<Long> getDBPurchaseHistoryData(Context con) {

		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchase_history_data";

		Cursor c = db.rawQuery("select * from " + DB_table, null);

		ArrayList<Long> arr = new ArrayList<Long>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					// The column is read as an int and then widened to long, so values above the
					// int range do not survive.
					long game_id = c.getInt(c.getColumnIndex("game_id"));

					arr.add(game_id);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * A guide_id of -1 selects tickets for every guide. Any other value filters on that guide.
	 */
	public static ArrayList<TicketCheckObject> getDBTicketData(Context con,
			final long guide_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "ticket_data";

		String sql = "";

		// The id is concatenated into the SQL rather than bound, which is fine for a long. Keep it
		// a numeric type if this is changed.
		if (guide_id == -1)
			sql = "select * from " + DB_table;
		else
			sql = "select * from " + DB_table + " WHERE guide_id = " + guide_id;
		Cursor c = db.rawQuery(sql, null);

		ArrayList<TicketCheckObject> arr = new ArrayList<TicketCheckObject>();

		// Any exception while reading a row drops the rows already collected and returns null, not
		// a partial list.
		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				// Iterates by the row count fixed when the query ran, stepping with moveToNext
				// after each row, so the count and the cursor position stay in step.
				for (int i = 0; i < c.getCount(); i++) {

					long ticket_check_id = c.getInt(c
							.getColumnIndex("ticket_check_id"));
					int ticket_id = c.getInt(c.getColumnIndex("ticket_id"));
					String ticket_check_name = c.getString(c
							.getColumnIndex("ticket_check_name"));
					int ticket_check_price = c.getInt(c
							.getColumnIndex("ticket_check_price"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					long guide_id_row = c.getLong(c
							.getColumnIndex("guide_id"));
					String check_time = c.getString(c
							.getColumnIndex("check_time"));
					String ticket_check_token = c.getString(c
							.getColumnIndex("ticket_check_token"));

					TicketCheckObject obj = new TicketCheckObject(
							ticket_check_id, ticket_id, guide_id_row,
							ticket_check_name, ticket_check_price,
							created_time, start_time, expire_time, qrcode_image,
							is_used, check_time, ticket_check_token);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * A guide_id of -1 returns all purchased items. Otherwise only rows for that guide are
	 * returned. The result is null, not an empty list, when nothing matches.
	 */
	public static ArrayList<PurchasedItem> getPurchasedItemDataByGuide(
			Context con, final long guide_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchased_item_data";

		String sql = "";

		if (guide_id == -1)
			sql = "select * from " + DB_table;
		else
			sql = "select * from " + DB_table + " WHERE guide_id = " + guide_id;

		Cursor c = db.rawQuery(sql, null);

		ArrayList<PurchasedItem> arr = new ArrayList<PurchasedItem>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					long id = c.getInt(c.getColumnIndex("id"));
					long purchased_item_id = c.getInt(c
							.getColumnIndex("purchased_item_id"));
					long user_id = c.getInt(c.getColumnIndex("user_id"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					int count = c.getInt(c.getColumnIndex("count"));
					String serial_number = c.getString(c
							.getColumnIndex("serial_number"));
					String share_code = c.getString(c
							.getColumnIndex("share_code"));
					String name = c.getString(c.getColumnIndex("name"));
					String guide_name = c.getString(c.getColumnIndex("guide_name"));
					String guide_image = c.getString(c.getColumnIndex("guideImage"));
					String description = c.getString(c
							.getColumnIndex("description"));
					String pre_user_id = c.getString(c
							.getColumnIndex("pre_user_id"));
					String order_id = c.getString(c.getColumnIndex("order_id"));
					String order_item_id = c.getString(c
							.getColumnIndex("order_item_id"));
					String merchandise_id = c.getString(c
							.getColumnIndex("merchandise_id"));
					String merchandise_item_id = c.getString(c
							.getColumnIndex("merchandise_item_id"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String check_time = c
							.getString(c.getColumnIndex("check_time"));
					String type = c.getString(c.getColumnIndex("type"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					String transfer_time = c.getString(c
							.getColumnIndex("transfer_time"));
					String image = c.getString(c
							.getColumnIndex("guideMediumImage"));
					long guide_id_row = c.getLong(c.getColumnIndex("guide_id"));

					PurchasedItem obj = new PurchasedItem(id,
							purchased_item_id, user_id, guide_id_row, is_used,
							count, serial_number, share_code, name, description,
							pre_user_id, order_id, order_item_id,
							merchandise_id, merchandise_item_id, created_time,
							start_time, expire_time, check_time, type,
							qrcode_image, transfer_time, image, guide_name, guide_image);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * To get the purchased item from the system. We will handle this according
	 * to merchandise_item_id.
	 * 
	 * @param m_id
	 *            the merchandise_item_id, or -1 for every item of the type.
	 */
	public static ArrayList<PurchasedItem> getPurchasedItemDataByMerchandise(
			Context con, final long m_id, String type) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchased_item_data";

		String sql = "";

		// The type is bound as a parameter in both branches. String.valueOf turns a null type into
		// the text "null", so a null type matches only rows whose type is that literal text, never
		// SQL NULL.
		if (m_id == -1)
			sql = "select * from " + DB_table + " WHERE type = ?";
		else
			sql = "select * from " + DB_table
					+ " WHERE merchandise_item_id = " + m_id + " AND type = ?";

		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(type) });

		ArrayList<PurchasedItem> arr = new ArrayList<PurchasedItem>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					// id, purchased_item_id and user_id are read as int and widened to long, while
					// guide_id is read with getLong.
					long id = c.getInt(c.getColumnIndex("id"));
					long purchased_item_id = c.getInt(c
							.getColumnIndex("purchased_item_id"));
					long user_id = c.getInt(c.getColumnIndex("user_id"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					int count = c.getInt(c.getColumnIndex("count"));
					String serial_number = c.getString(c
							.getColumnIndex("serial_number"));
					String share_code = c.getString(c
							.getColumnIndex("share_code"));
					String name = c.getString(c.getColumnIndex("name"));
					String description = c.getString(c
							.getColumnIndex("description"));
					String pre_user_id = c.getString(c
							.getColumnIndex("pre_user_id"));
					String order_id = c.getString(c.getColumnIndex("order_id"));
					String order_item_id = c.getString(c
							.getColumnIndex("order_item_id"));
					String merchandise_id = c.getString(c
							.getColumnIndex("merchandise_id"));
					String merchandise_item_id = c.getString(c
							.getColumnIndex("merchandise_item_id"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String check_time = c
							.getString(c.getColumnIndex("check_time"));
					String type_row = c.getString(c.getColumnIndex("type"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					String transfer_time = c.getString(c
							.getColumnIndex("transfer_time"));
					String image = c.getString(c
							.getColumnIndex("guideMediumImage"));
					long guide_id_row = c.getLong(c.getColumnIndex("guide_id"));

					String guide_name = c.getString(c.getColumnIndex("guide_name"));
					String guide_image = c.getString(c.getColumnIndex("guideImage"));
					
					PurchasedItem obj = new PurchasedItem(id,
							purchased_item_id, user_id, guide_id_row, is_used,
							count, serial_number, share_code, name, description,
							pre_user_id, order_id, order_item_id,
							merchandise_id, merchandise_item_id, created_time,
							start_time, expire_time, check_time, type_row,
							qrcode_image, transfer_time, image, guide_name, guide_image);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * To get more details of the purchased item.
	 * 
	 * @param m_id
	 *            the purchased_item_id.
	 */
	public static ArrayList<PurchasedItem> getPurchasedItemDataById(
			Context con, final long m_id, String type) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "purchased_item_data";

		String sql = "";

		sql = "select * from " + DB_table + " WHERE purchased_item_id = "
				+ m_id + " AND type = ?";

		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(type) });

		ArrayList<PurchasedItem> arr = new ArrayList<PurchasedItem>();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					long id = c.getInt(c.getColumnIndex("id"));
					long purchased_item_id = c.getInt(c
							.getColumnIndex("purchased_item_id"));
					long user_id = c.getInt(c.getColumnIndex("user_id"));
					int is_used = c.getInt(c.getColumnIndex("is_used"));
					int count = c.getInt(c.getColumnIndex("count"));
					String serial_number = c.getString(c
							.getColumnIndex("serial_number"));
					String share_code = c.getString(c
							.getColumnIndex("share_code"));
					String name = c.getString(c.getColumnIndex("name"));
					String description = c.getString(c
							.getColumnIndex("description"));
					String pre_user_id = c.getString(c
							.getColumnIndex("pre_user_id"));
					String order_id = c.getString(c.getColumnIndex("order_id"));
					String order_item_id = c.getString(c
							.getColumnIndex("order_item_id"));
					String merchandise_id = c.getString(c
							.getColumnIndex("merchandise_id"));
					String merchandise_item_id = c.getString(c
							.getColumnIndex("merchandise_item_id"));
					String created_time = c.getString(c
							.getColumnIndex("created_time"));
					String start_time = c.getString(c
							.getColumnIndex("start_time"));
					String expire_time = c.getString(c
							.getColumnIndex("expire_time"));
					String check_time = c
							.getString(c.getColumnIndex("check_time"));
					String type_row = c.getString(c.getColumnIndex("type"));
					String qrcode_image = c.getString(c
							.getColumnIndex("qrcode_image"));
					String transfer_time = c.getString(c
							.getColumnIndex("transfer_time"));
					String image = c.getString(c
							.getColumnIndex("guideMediumImage"));
					long guide_id_row = c.getLong(c.getColumnIndex("guide_id"));

					String guide_name = c.getString(c.getColumnIndex("guide_name"));
					String guide_image = c.getString(c.getColumnIndex("guideImage"));
					
					PurchasedItem obj = new PurchasedItem(id,
							purchased_item_id, user_id, guide_id_row, is_used,
							count, serial_number, share_code, name, description,
							pre_user_id, order_id, order_item_id,
							merchandise_id, merchandise_item_id, created_time,
							start_time, expire_time, check_time, type_row,
							qrcode_image, transfer_time, image, guide_name, guide_image);

					arr.add(obj);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return arr;
	}

	/**
	 * Precondition: db must already be open from an earlier Context-taking call, because this
	 * method never opens it. Only the first row is read, so at most one Puzzle is returned per
	 * guide even if several puzzle_id groups exist.
	 */
	public static Puzzle getPuzzleData(final int guide_id) {

		String sql = "";

		// group by puzzle_id collapses duplicate rows of the same puzzle into one.
		sql = "select * from puzzle_data where guide_id = " + guide_id
				+ " group by puzzle_id";

		Cursor c = db.rawQuery(sql, null);

		Puzzle obj = null;
		int id;

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				// Columns of the grouped row come from whichever source row SQLite picks for the
				// group, so duplicate puzzle rows should agree.
				c.moveToFirst();

				id = c.getInt(c.getColumnIndex("puzzle_id"));
				String title = c.getString(c.getColumnIndex("title"));
				String description = c.getString(c
						.getColumnIndex("description"));

				String beginning_title = c.getString(c
						.getColumnIndex("beginning_title"));
				String beginning_message = c.getString(c
						.getColumnIndex("beginning_message"));
				String beginning_image = c.getString(c
						.getColumnIndex("beginning_image"));

				String ending_title = c.getString(c
						.getColumnIndex("ending_title"));
				String ending_message = c.getString(c
						.getColumnIndex("ending_message"));
				String ending_image = c.getString(c
						.getColumnIndex("ending_image"));

				String result_message = c.getString(c
						.getColumnIndex("result_message"));
				String result_image = c.getString(c
						.getColumnIndex("result_image"));

				int puzzle_new = c.getInt(c.getColumnIndex("puzzle_new"));
				int puzzle_finish = c.getInt(c.getColumnIndex("puzzle_finish"));

				String team_name = c.getString(c.getColumnIndex("team_name"));
				String team_score = c.getString(c.getColumnIndex("team_score"));
				String team_time = c.getString(c.getColumnIndex("team_time"));
				int puzzle_team_reset = c.getInt(c
						.getColumnIndex("puzzle_team_reset"));
				
				int type = c.getInt(c
						.getColumnIndex("type"));
				
				String beginning_voice = c.getString(c
						.getColumnIndex("beginning_voice"));
				String ending_voice = c.getString(c
						.getColumnIndex("ending_voice"));
				
				int result_ar_check = c.getInt(c
						.getColumnIndex("result_ar_check"));
				
				int ignore_location = c.getInt(c
						.getColumnIndex("ignore_location"));

				// These run their own queries while this cursor is still open. Either may return
				// null, and that null is passed straight to the setters. An exception inside them
				// is caught there, not here.
				ArrayList<PuzzleItem> puzzleItems = getPuzzleItems(id);
				ArrayList<PuzzleWordPack> wordpackItems = getPuzzleWordPacks(id);

				obj = new Puzzle(id, guide_id, title, description,
						beginning_title, beginning_message, beginning_image,
						ending_title, ending_message, ending_image,
						result_message, result_image, puzzle_new,
						puzzle_finish, team_name, team_score, team_time,
						puzzle_team_reset, type, beginning_voice, ending_voice, result_ar_check, (ignore_location == 1 ? true : false));

				obj.setItems(puzzleItems);
				obj.setWordPacks(wordpackItems);

				// Has no effect on the result because only one row is read.
				c.moveToNext();
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();
		return obj;
	}

	/**
	 * Also relies on db having been opened earlier. Duplicate puzzle_item_id rows collapse to one,
	 * and the items come back ordered by spot_id.
	 */
	public static ArrayList<PuzzleItem> getPuzzleItems(int puzzle_id) {

		String sql = "";

		sql = "select * from puzzle_item_data where puzzle_id = " + puzzle_id
				+ " group by puzzle_item_id ORDER BY spot_id";

		Cursor c = db.rawQuery(sql, null);

		ArrayList<PuzzleItem> arr = new ArrayList<PuzzleItem>();
		int id;

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					id = c.getInt(c.getColumnIndex("puzzle_item_id"));
					int guide_id = c.getInt(c.getColumnIndex("guide_id"));
					int spot_key_id = c.getInt(c
							.getColumnIndex("spot_key_id"));
					int spot_id = c.getInt(c.getColumnIndex("spot_id"));
					String hint_message = c.getString(c
							.getColumnIndex("hint_message"));
					String hint_image = c.getString(c
							.getColumnIndex("hint_image"));
					String hint_title = c.getString(c
							.getColumnIndex("hint_title"));
					String title = c.getString(c.getColumnIndex("title"));
					String question = c.getString(c
							.getColumnIndex("question"));
					String answer = c.getString(c.getColumnIndex("answer"));

					String answer_hint_message = c.getString(c
							.getColumnIndex("answer_hint_message"));
					String answer_hint_image = c.getString(c
							.getColumnIndex("answer_hint_image"));
					String answer_hint_title = c.getString(c
							.getColumnIndex("answer_hint_title"));

					String answer_correct_message = c.getString(c
							.getColumnIndex("answer_correct_message"));
					String answer_correct_image = c.getString(c
							.getColumnIndex("answer_correct_image"));
					String answer_correct_title = c.getString(c
							.getColumnIndex("answer_correct_title"));

					String answer_wrong_message = c.getString(c
							.getColumnIndex("answer_wrong_message"));
					String answer_wrong_image = c.getString(c
							.getColumnIndex("answer_wrong_image"));
					String answer_wrong_title = c.getString(c
							.getColumnIndex("answer_wrong_title"));

					String type = c.getString(c.getColumnIndex("type"));

					String solving_content = c.getString(c
							.getColumnIndex("solving_content"));

					int answer_count = c.getInt(c
							.getColumnIndex("answer_count"));

					int isHtml = c.getInt(c
							.getColumnIndex("is_html"));

					String questionHtml = c.getString(c
							.getColumnIndex("question_html"));

					
					int difficulty = c.getInt(c
							.getColumnIndex("difficulty"));
					
					String story_before_title = c.getString(c
							.getColumnIndex("story_before_title"));
					String story_before_content = c.getString(c
							.getColumnIndex("story_before_content"));
					String story_before_image = c.getString(c
							.getColumnIndex("story_before_image"));
					
					String story_after_title = c.getString(c
							.getColumnIndex("story_after_title"));
					String story_after_content = c.getString(c
							.getColumnIndex("story_after_content"));
					String story_after_image = c.getString(c
							.getColumnIndex("story_after_image"));

					PuzzleItem data = new PuzzleItem(id, puzzle_id, guide_id,
							spot_key_id, spot_id, hint_message, hint_image,
							hint_title, title, question, answer,
							answer_hint_message, answer_hint_image,
							answer_hint_title, answer_correct_message,
							answer_correct_image, answer_correct_title,
							answer_wrong_message, answer_wrong_image,
							answer_wrong_title, type, solving_content,
							answer_count, isHtml, questionHtml, difficulty, story_before_title, story_before_content, story_before_image, story_after_title, story_after_content, story_after_image);

					arr.add(data);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();

		// The loop has already run over a non-empty cursor by this point, so this check is a
		// second guard that still maps an empty result to null.
		if (arr.size() > 0)
			return arr;
		else
			return null;
	}

	/**
	 * Also relies on db having been opened earlier. Returns the puzzle's word packs in the order
	 * SQLite yields them, with no ORDER BY, or null when there are none.
	 */
	public static ArrayList<PuzzleWordPack> getPuzzleWordPacks(int puzzle_id) {
		String sql = "";

		sql = "select * from puzzle_word_pack_data where puzzle_id = " + puzzle_id;
				
		Cursor c = db.rawQuery(sql, null);

		ArrayList<PuzzleWordPack> arr = new ArrayList<PuzzleWordPack>();
		int id;

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					id = c.getInt(c.getColumnIndex("id"));
					int puzzle_item_id = c.getInt(c
							.getColumnIndex("puzzle_item_id"));
					int guide_id = c.getInt(c.getColumnIndex("guide_id"));
					int spot_key_id = c.getInt(c
							.getColumnIndex("spot_key_id"));
					int spot_id = c.getInt(c.getColumnIndex("spot_id"));
					String input = c.getString(c
							.getColumnIndex("input"));
					String reply = c.getString(c
							.getColumnIndex("reply"));
					String type = c.getString(c
							.getColumnIndex("type"));
					
					PuzzleWordPack data = new PuzzleWordPack(id, puzzle_id , puzzle_item_id ,  guide_id ,spot_key_id, spot_id, input, reply, type);

					arr.add(data);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			c.close();
			return null;
		}
		c.close();

		if (arr.size() > 0)
			return arr;
		else
			return null;
	}

	/**
	 * Returns {"data_array": [...]} with one object per record row. A puzzle_id of -1 returns
	 * records for all puzzles. Returns null when there are no rows or building the JSON fails.
	 */
	public static JSONObject getPuzzleRecordData(Context con, int puzzle_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();

		String DB_table = "puzzle_record_data";

		String sql = "select * from " + DB_table + " where "
				+ "puzzle_id = " + puzzle_id;

		// This branch replaces the SQL assigned just above.
		if (puzzle_id == -1) {
			sql = "select * from " + DB_table;
		} else {
			sql = "select * from " + DB_table + " where "
					+ "puzzle_id = " + puzzle_id;
		}

		Cursor c = db.rawQuery(sql, null);

		JSONObject object = new JSONObject();

		JSONArray jsonArray = new JSONArray();

		try {
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					JSONObject o = new JSONObject();

					o.put("puzzle_id", c.getInt(c.getColumnIndex("puzzle_id")));
					o.put("puzzle_item_id",
							c.getInt(c.getColumnIndex("puzzle_item_id")));
					// guide_id is put as a string while the other id fields are ints, so consumers
					// of this JSON see different value types.
					o.put("guide_id", c.getString(c.getColumnIndex("guide_id")));
					o.put("spot_key_id",
							c.getInt(c.getColumnIndex("spot_key_id")));
					o.put("user_id", c.getInt(c.getColumnIndex("user_id")));
					o.put("input_content",
							c.getString(c.getColumnIndex("input_content")));
					o.put("correct_or_wrong",
							c.getString(c.getColumnIndex("correct_or_wrong")));
					o.put("hint_is_appear",
							c.getString(c.getColumnIndex("hint_is_appear")));
					o.put("time", c.getString(c.getColumnIndex("time")));
					o.put("type", c.getString(c.getColumnIndex("type")));

					// Included so each record keeps its app_local_token when it leaves the
					// database.
					o.put("app_local_token", c.getString(c
							.getColumnIndex("app_local_token")));

					jsonArray.put(o);

					c.moveToNext();
				}
				// The key is only added after every row succeeded. Any failure returns null
				// instead of a partial array.
				object.put("data_array", jsonArray);
			}
		} catch (Exception e) {
			// Errors are logged only when the debug flag is set. The other methods swallow them
			// silently.
			if (Constant.sqliteLogDebug)
				Log.e("CallDBSQLMethod", e.toString());
			c.close();
			return null;
		}
		c.close();
		return object;
	}
}
