package com.lorrelin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.ChatObject;
import com.lorrelin.object.NotificationObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.utility.Constant;

import java.util.ArrayList;

public class CallDBSQLMethod {
	
	/**
	 * These are shared by every method, and each call reassigns both before using them.
	 */
	static SQLiteDatabase db;
	static SQLiteDBHelper mDbHelper;
	
	/**
	 * Reads one page of up to 12 followed users from follow_list. Returns null when the page is
	 * empty or the query throws, never an empty list.
	 */
	public static ArrayList<UserObject> getFollowList(Context con, int batch_num) {
		int offset = batch_num * 12;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ArrayList<UserObject> follow_list = new ArrayList<UserObject>();
		try {
			StringBuilder selectAllFollowListSQLQueryBuilder = new StringBuilder();
			// GROUP BY user_id returns a single row for each user, even when follow_list holds
			// duplicates.
			selectAllFollowListSQLQueryBuilder.append("select * from follow_list GROUP BY user_id");
			// A negative batch_num gives a negative offset, which drops the LIMIT clause and
			// returns every grouped row. For example, batch_num 2 gives offset 24, which is rows
			// 24 to 35.
			if (offset >= 0){
				selectAllFollowListSQLQueryBuilder.append(" LIMIT 12 OFFSET " + offset);
		    }
			Cursor follow_cursor = db.rawQuery(selectAllFollowListSQLQueryBuilder.toString(), null);
			if (follow_cursor.getCount() != 0) {
				follow_cursor.moveToFirst();
				for (int i = 0; i < follow_cursor.getCount(); i++) {
					     int user_id = follow_cursor.getInt(follow_cursor.getColumnIndex("user_id"));
					     String user_name = follow_cursor.getString(follow_cursor.getColumnIndex("user_name"));
						 int update_status = follow_cursor.getInt(follow_cursor.getColumnIndex("update_status"));
					     int follow_num = follow_cursor.getInt(follow_cursor.getColumnIndex("follow_num"));
					     int user_auth = follow_cursor.getInt(follow_cursor.getColumnIndex("user_auth"));
					     int game_create_num = follow_cursor.getInt(follow_cursor.getColumnIndex("game_create_num"));
					     int game_recommend_num = follow_cursor.getInt(follow_cursor.getColumnIndex("game_recommend_num"));
						 follow_cursor.getString(follow_cursor.getColumnIndex("user_image_uri"));
					     String user_image_url = follow_cursor.getString(follow_cursor.getColumnIndex("user_image_url"));
					     follow_list.add(new UserObject(user_id, follow_num, user_name, user_image_url, update_status, user_auth, game_recommend_num, game_create_num));
					     follow_cursor.moveToNext();
				}
				follow_cursor.close();
				return follow_list;
			} else {
				follow_cursor.close();
				return null;
			}
		} catch (Exception e) {
			// Errors are logged only when Constant.sqliteLogDebug is set. Either way the caller
			// only sees null.
			if ( Constant.sqliteLogDebug )
				Log.e("CallDBSQLMethod", e.toString());
			return null;
		}
	}
	
	/**
	 * Builds one NotificationObject per row of notification_list. Types 0 and 2 also carry a game
	 * and its owner, and type 1 carries only the user. Returns null when the table is empty or a
	 * read throws, never an empty list.
	 */
	public static ArrayList<NotificationObject> getNotificationList(Context con) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ArrayList<NotificationObject> follow_list = new ArrayList<NotificationObject>();
		try {
			StringBuilder selectAllNotificationListSQLQueryBuilder = new StringBuilder();
			selectAllNotificationListSQLQueryBuilder.append("select * from notification_list");
			Cursor notification_cursor = db.rawQuery(selectAllNotificationListSQLQueryBuilder.toString(), null);
			if (notification_cursor.getCount() != 0) {
				notification_cursor.moveToFirst();
				for (int i = 0; i < notification_cursor.getCount(); i++) {
					     long notification_id = notification_cursor.getInt(notification_cursor.getColumnIndex("notification_id"));
					     int notification_type = notification_cursor.getInt(notification_cursor.getColumnIndex("notification_type"));
						 int update_status = notification_cursor.getInt(notification_cursor.getColumnIndex("update_status"));
						 switch (notification_type) {
							case 0:
								long follower_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("user_id"));
							    String follower_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("user_name"));
								int follower_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("user_auth"));
						        int follower_game_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_create_num"));
						        int follower_game_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_recommend_num"));
						  	    String follower_user_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("user_image_uri"));
								
								int follow_guide_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_id"));
								String follow_guide_display_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_name"));
								String follow_description = notification_cursor.getString(notification_cursor.getColumnIndex("description"));
								double follow_game_avg_rank = notification_cursor.getDouble(notification_cursor.getColumnIndex("game_avg_rank"));
								int follow_game_type = notification_cursor.getInt(notification_cursor.getColumnIndex("game_type"));
								String follow_game_stage_image = notification_cursor.getString(notification_cursor.getColumnIndex("game_stage_image"));
								String follow_game_update_time = notification_cursor.getString(notification_cursor.getColumnIndex("game_update_time"));
								String follow_game_region = notification_cursor.getString(notification_cursor.getColumnIndex("game_region"));
								int follow_game_version = notification_cursor.getInt(notification_cursor.getColumnIndex("game_version"));
								int follow_guide_zip_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_zip_version"));
								int follow_guide_pop_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_pop_version"));
								String follow_guide_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_uri"));
								
								long follow_game_owner_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_id"));
								String follow_game_owner_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_name"));
								int follow_game_owner_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_auth"));
								int follow_game_owner_game_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_create_num"));
								int follow_game_owner_game_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_recommend_num"));
								String follow_game_owner_user_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_uri"));
								int follow_game_indoor_or_outdoor = notification_cursor.getInt(notification_cursor.getColumnIndex("game_indoor_or_outdoor"));
								// For type 0 the game and its owner come from the guide_* and
								// game_* columns, and the follower comes from the plain user_*
								// columns of the same row.
								follow_list.add(new NotificationObject(
											notification_id,  notification_type, update_status, 
				                    	    new ArGame(follow_guide_id, null, follow_guide_display_name, follow_description, follow_guide_image_url, follow_game_avg_rank, follow_game_type, -1, follow_game_stage_image, follower_user_name, follow_game_update_time, follow_game_region, null, null, follow_game_version, follow_guide_zip_version, follow_guide_pop_version, -1, follow_guide_image_url, follow_guide_image_url, -1, -1L, false,
				                    	    		new UserObject(follow_game_owner_user_id, follow_game_owner_user_image_url, follow_game_owner_user_name, follow_game_owner_user_auth, follow_game_owner_game_create_num, follow_game_owner_game_recommend_num), null, follow_game_indoor_or_outdoor, null, null, null, null, null, -1.0, -1.0, null, null, null, 0
				                    	    ), 
				                    	    new UserObject(follower_user_id, follower_user_image_url, follower_user_name, follower_user_auth, follower_game_create_num, follower_game_recommend_num)));
								notification_cursor.moveToNext();
								break;
							case 1:
								long like_game_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("user_id"));
							    String like_game_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("user_name"));
								int like_game_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("user_auth"));
						        int like_game_user_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_create_num"));
						        int like_game_user_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_recommend_num"));
						  	    String like_game_user_url = notification_cursor.getString(notification_cursor.getColumnIndex("user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("user_image_uri"));
								follow_list.add(new NotificationObject(
										notification_id,  notification_type, update_status, 
										new UserObject(like_game_user_id, like_game_user_url, like_game_user_name, like_game_user_auth, like_game_user_create_num, like_game_user_recommend_num)));
								notification_cursor.moveToNext();
								break;
							case 2:
								long create_guide_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("user_id"));
							    String create_guide_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("user_name"));
								int create_guide_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("user_auth"));
						        int create_guide_user_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_create_num"));
						        int create_guide_user_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("game_recommend_num"));
						  	    String create_guide_user_url = notification_cursor.getString(notification_cursor.getColumnIndex("user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("user_image_uri"));
								
								int create_guide_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_id"));
								String create_guide_display_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_name"));
								String create_description = notification_cursor.getString(notification_cursor.getColumnIndex("description"));
								double create_game_avg_rank = notification_cursor.getDouble(notification_cursor.getColumnIndex("game_avg_rank"));
								int create_game_type = notification_cursor.getInt(notification_cursor.getColumnIndex("game_type"));
								String create_game_stage_image = notification_cursor.getString(notification_cursor.getColumnIndex("game_stage_image"));
								String create_game_update_time = notification_cursor.getString(notification_cursor.getColumnIndex("game_update_time"));
								String create_game_region = notification_cursor.getString(notification_cursor.getColumnIndex("game_region"));
								int create_game_version = notification_cursor.getInt(notification_cursor.getColumnIndex("game_version"));
								int create_guide_zip_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_zip_version"));
								int create_guide_pop_version = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_pop_version"));
								String create_guide_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_image_uri"));
								
								long create_game_owner_user_id = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_id"));
								String create_game_owner_user_name = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_name"));
								int create_game_owner_user_auth = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_user_auth"));
								int create_game_owner_game_create_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_create_num"));
								int create_game_owner_game_recommend_num = notification_cursor.getInt(notification_cursor.getColumnIndex("guide_game_recommend_num"));
								String create_game_owner_user_image_url = notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_url"));
								notification_cursor.getString(notification_cursor.getColumnIndex("guide_user_image_uri"));
								int create_game_indoor_or_outdoor = notification_cursor.getInt(notification_cursor.getColumnIndex("game_indoor_or_outdoor"));
								// Type 2 passes the user before the game, while type 0 passes the
								// game before the follower user, so each argument order is tied to
								// its own branch.
								follow_list.add(new NotificationObject(
										notification_id,  notification_type, update_status, 
				                    	    new UserObject(create_guide_user_id, create_guide_user_url, create_guide_user_name, create_guide_user_auth, create_guide_user_create_num, create_guide_user_recommend_num), 
				                    	    new ArGame(create_guide_id, null, create_guide_display_name, create_description, create_guide_image_url, create_game_avg_rank, create_game_type, -1, create_game_stage_image, create_guide_user_name, create_game_update_time, create_game_region, null, null, create_game_version, create_guide_zip_version, create_guide_pop_version, -1, create_guide_image_url, create_guide_image_url, -1, -1L, false,
				                    	    		new UserObject(create_game_owner_user_id, create_game_owner_user_image_url, create_game_owner_user_name, create_game_owner_user_auth, create_game_owner_game_create_num, create_game_owner_game_recommend_num), null, create_game_indoor_or_outdoor, null, null, null, null, null, -1.0, -1.0, null, null, null, 0
				                    	    )));
								notification_cursor.moveToNext();
								break;
							default:
								// Any notification_type other than 0, 1 or 2 sets the result to
								// null and leaves the cursor on that row, so the method then
								// returns null instead of a list.
								follow_list = null;
						}
				}
				notification_cursor.close();
				return follow_list;
			} else {
				notification_cursor.close();
				return null;
			}
		} catch (Exception e) {
			if ( Constant.sqliteLogDebug )
				Log.e("CallDBSQLMethod", e.toString());
			return null;
		}
	}
	
	/**
	 * Marks a single notification by setting its update_status to 0. The result of the update is
	 * not checked, so this always returns true.
	 */
	public static boolean updateDBNotificationUpdateStatusData(Context con, long notification_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ContentValues args = new ContentValues();
		args.put("update_status", 0);
		UpdateDataBaseData(con, args, 
				   		   "notification_list",
						   "notification_id" + " = " + notification_id);
		return true;
	}
	
	/**
	 * Sets update_status to 0 on every follow_list row for user_id. It always returns true, like
	 * the notification version.
	 */
	public static boolean updateDBFollowUpdateStatusData(Context con, int user_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getReadableDatabase();
		ContentValues args = new ContentValues();
		args.put("update_status", 0);
		UpdateDataBaseData(con, args, 
				   		   "follow_list",
						   "user_id" + " = " + user_id);
		return true;
	}
	
	/**
	 * Removes all friend_list rows for user_id. Deleting nothing still returns true, because
	 * delete reports a count of 0 in that case.
	 */
	public static boolean deleteDBFriendData(Context con, long user_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		return db.delete("friend_list", "user_id" + " = " + user_id, null) != -1;
	}
	
	/**
	 * Removes all follow_list rows for user_id, and returns true even when no row matched.
	 */
	public static boolean deleteDBFollowData(Context con, long user_id) {
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		return db.delete("follow_list", "user_id" + " = " + user_id, null) != -1;
	}
	
	/**
	 * Each user's chat history lives in its own table, for example user_id 42 uses
	 * user_42_chat_record. Pages hold 12 rows ordered oldest first by chat_id, so batch 1 gives
	 * rows 12 to 23 and a negative batch gives all rows. Returns null when the page is empty.
	 */
	public static ArrayList<ChatObject> getDBUserChatData(Context con, long user_id, int batch){
		int offset = batch * 12;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		String table_name = new StringBuilder().append("user_").append(user_id).append("_chat_record").toString();
		// The table is created on first access, so a user with no history gets null back instead
		// of a missing-table error. This is also why the writable database is opened.
		String create_table_sql = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(table_name).append(" (chat_id INTEGER PRIMARY KEY AUTOINCREMENT ,direction int ,").
				append("user_id int ,").append("user_name text ,").append("user_image text ,").append("chat_text text ,").append("chat_time text )").toString();
		db.execSQL(create_table_sql);
		StringBuilder selectAllUserSQLQueryBuilder = new StringBuilder();
		selectAllUserSQLQueryBuilder.append("select * from ").append(table_name).append(" ORDER BY chat_id");
		if (offset >= 0){
			selectAllUserSQLQueryBuilder.append(" LIMIT 12 OFFSET " + offset);
	    }
		Cursor user_cursor = db.rawQuery(selectAllUserSQLQueryBuilder.toString(), null);
		ArrayList<ChatObject> game_user_objs = new ArrayList<ChatObject>();
		try {
			if (user_cursor.getCount() != 0) {
				user_cursor.moveToFirst();
				for (int i = 0; i < user_cursor.getCount(); i++) {
					     int chat_direction = user_cursor.getInt(user_cursor.getColumnIndex("direction"));
					     Long user_id_db = user_cursor.getLong(user_cursor.getColumnIndex("user_id"));
					     String chat_user_name = user_cursor.getString(user_cursor.getColumnIndex("user_name"));
					     String user_image_package = user_cursor.getString(user_cursor.getColumnIndex("user_image"));
						 String chat_text = user_cursor.getString(user_cursor.getColumnIndex("chat_text"));
					     String chat_time = user_cursor.getString(user_cursor.getColumnIndex("chat_time"));
					     game_user_objs.add(new ChatObject(chat_direction, user_id_db.longValue(), chat_user_name, user_image_package, chat_text, chat_time));
					     user_cursor.moveToNext();
				}
				user_cursor.close();
				return game_user_objs;
			} else {
				user_cursor.close();
				return null;
			}
		} catch (Exception e) {
			// The cursor is closed on the failure path as well before returning null.
			user_cursor.close();
			return null;
		}
	}
	
	/**
	 * True when chat_list holds at least one row for user_id. A read failure reports false, the
	 * same as no match.
	 */
	public static boolean checkChatListUserIdExist(Context con, long user_id){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		Cursor chat_user_cursor = db.rawQuery("select * from chat_list where user_id =  " + user_id, null);
		try {
			if (chat_user_cursor.getCount() != 0) {
				chat_user_cursor.close();
				return true;
			} else {
				chat_user_cursor.close();
				return false;
			}
		} catch (Exception e) {
			chat_user_cursor.close();
			return false;
		}
	}
	
	/**
	 * Returns every chat_list row, newest first, with direction set to -1. Returns null when the
	 * table is empty or a read throws.
	 */
	public static ArrayList<ChatObject> getDBAllChatListData(Context con){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		// chat_time is compared as text, so "newest" means the greatest string value.
		Cursor chat_user_cursor = db.rawQuery("select * from chat_list ORDER BY chat_time DESC", null);
		ArrayList<ChatObject> game_user_objs = new ArrayList<ChatObject>();
		ArrayList<Long> chat_user_ids = new ArrayList<Long>();
		try {
			if (chat_user_cursor.getCount() != 0) {
				chat_user_cursor.moveToFirst();
				for (int i = 0; i < chat_user_cursor.getCount(); i++) {
					     Long user_id_db = chat_user_cursor.getLong(chat_user_cursor.getColumnIndex("user_id"));
					     String chat_user_name = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("user_name"));
					     String user_image_package = new StringBuilder().append("file://").append(Constant.USER_FOLDER_PATH).append("user_").append(user_id_db).append("_image.png").toString();
						 String chat_text = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_text"));
					     String chat_time = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_time"));
						 int user_chat_list_status = chat_user_cursor.getInt(chat_user_cursor.getColumnIndex("update_status"));
						 ChatObject chatObject = new ChatObject(-1, user_id_db, chat_user_name, user_image_package, chat_text, chat_time);
						 // update_status is carried over from the chat_list row so the caller can
						 // tell which entries have changed.
						 chatObject.setUpdateStatus(user_chat_list_status);
						 if (!chat_user_ids.contains(user_id_db)){
							 game_user_objs.add(chatObject);
					     }
					     chat_user_cursor.moveToNext();
				}
				chat_user_cursor.close();
				return game_user_objs;
			} else {
				chat_user_cursor.close();
				return null;
			}
		} catch (Exception e) {
			chat_user_cursor.close();
			return null;
		}
	}
	
	/**
	 * Same row mapping as getDBAllChatListData, limited to one page of at most 12 rows.
	 */
	public static ArrayList<ChatObject> getDBChatListData(Context con, int batch_num){
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		// The offset advances 6 rows per batch while a page holds up to 12 rows, so batch 0 reads
		// rows 0 to 11 and batch 1 reads rows 6 to 17.
		Cursor chat_user_cursor = db.rawQuery("select * from chat_list ORDER BY chat_time DESC LIMIT 12 OFFSET " + (6 * batch_num), null);
		ArrayList<ChatObject> game_user_objs = new ArrayList<ChatObject>();
		ArrayList<Long> chat_user_ids = new ArrayList<Long>();
		try {
			if (chat_user_cursor.getCount() != 0) {
				chat_user_cursor.moveToFirst();
				for (int i = 0; i < chat_user_cursor.getCount(); i++) {
					     Long user_id_db = chat_user_cursor.getLong(chat_user_cursor.getColumnIndex("user_id"));
					     String chat_user_name = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("user_name"));
					     String user_image_package = new StringBuilder().append("file://").append(Constant.USER_FOLDER_PATH).append("user_").append(user_id_db).append("_image.png").toString();
						 String chat_text = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_text"));
					     String chat_time = chat_user_cursor.getString(chat_user_cursor.getColumnIndex("chat_time"));
						 int user_chat_list_status = chat_user_cursor.getInt(chat_user_cursor.getColumnIndex("update_status"));
						 ChatObject chatObject = new ChatObject(-1, user_id_db, chat_user_name, user_image_package, chat_text, chat_time);
						 chatObject.setUpdateStatus(user_chat_list_status);
						 if (!chat_user_ids.contains(user_id_db)){
							 game_user_objs.add(chatObject);
					     }
					     chat_user_cursor.moveToNext();
				}
				chat_user_cursor.close();
				return game_user_objs;
			} else {
				chat_user_cursor.close();
				return null;
			}
		} catch (Exception e) {
			chat_user_cursor.close();
			return null;
		}
	}
	
}
