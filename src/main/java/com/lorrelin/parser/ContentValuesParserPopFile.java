/*
 * Turns JSON objects for a guide and its related records (spots, beacons, markers, maps,
 * merchandise, stores, content types, conversations, ads, schedules, activities, stamps, language
 * rows, exhibitors, puzzles, corner maps, events and routes) into ContentValues keyed by column
 * names, ready for a caller to insert into a database. Every method is static, takes one
 * JSONObject plus any ids the caller already knows, and reads required keys with get calls that
 * throw when a key is absent. Optional keys get defaults, and any failure is logged or printed
 * before the method returns null. Several methods also store local file paths from FilesMkdir next
 * to the remote values, so rows point at where downloaded assets live. The methods share no state
 * except the log tag, so they can be called in any order.
 */
package com.lorrelin.parser;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lorrelin.file.FilesMkdir;
import com.lorrelin.utility.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Description : .pop Cache system class - 2
* Functionality : Responsible for sorting and organizing rewritten information
* 				  into databases and files.
*/
public class ContentValuesParserPopFile {
	/**
	 * Log tag used by the methods that report failures through Log.e; the methods from
	 * advertisementDataParser onward call printStackTrace and do not use it.
	 */
	private static String TAG = "CVParserPopFiles";

	/**
	 * Builds the guide row from one guide JSON object plus values the caller already holds: region
	 * names in three languages, stage image, staff flag, user name and rating. The keys user_id,
	 * guide_name, guide_image, guide_spot_count, guide_intro, guide_publicity, guide_spot_squence,
	 * guide_sponsor, guide_version, guide_type, guide_update_time, guide_language and
	 * guide_zip_size are required, and if any is missing the method returns null. The other keys
	 * fall back to 0, null or an empty string.
	 */
	public static ContentValues gameDataParser(Context con, JSONObject json, int game_id, String city, String city_eng, String city_jp, String game_stage_image, boolean staffVersion, String game_user_name, double game_rank, int game_rank_count) {
		ContentValues game = new ContentValues();

		try{
			int user_id = json.getInt("user_id");
			String game_name = json.getString("guide_name");
			String game_img = json.getString("guide_image");
			int game_stage_num = json.getInt("guide_spot_count");
			String game_intro = json.getString("guide_intro");
			int game_publicity = json.getInt("guide_publicity");
			int game_stage_squence = json.getInt("guide_spot_squence");
			int game_sponsor = json.getInt("guide_sponsor");
			int game_version = json.getInt("guide_version");
			// Defaults to 0 only when the key is absent; has() is true for a key holding JSON
			// null, and getInt then throws, which makes the whole method return null.
			int guide_zip_version = 0;
			if(json.has("guide_zip_version"))
				guide_zip_version = json.getInt("guide_zip_version");
			int guide_pop_version = 0;
			if(json.has("guide_pop_version"))
				guide_pop_version = json.getInt("guide_pop_version");
			int guide_type = json.getInt("guide_type");
			String guide_update_time = json.getString("guide_update_time");
			// The staff flag is stored as the integer 1 or 0 and does not depend on the JSON at
			// all.
			int game_stage_voice_check = (staffVersion? 1 : 0);
			int language_id = json.getInt("guide_language");
			int game_indoor_or_outdoor = 0;
			// This inner try catches only JSONException, so a missing or non-numeric
			// indoor/outdoor value keeps 0 instead of discarding the whole row.
			try{
				game_indoor_or_outdoor = json.getInt("guide_indoor_or_outdoor");
			}catch(JSONException e){ }
		    // Collects the map ids into one comma-separated string: maps [{map_id:3},{map_id:7}]
		    // gives "3,7", a single map gives "3", and an empty array, a missing key or JSON null
		    // all give "".
		    String map_id="";
			try{
				if(!json.isNull("maps")){
					JSONArray json_maps = json.getJSONArray("maps");
					for(int k=0;k<json_maps.length();k++){
						map_id += Integer.toString(json_maps.getJSONObject(k).getInt("map_id"));
						// A comma is appended after every element except the last, so the string
						// never ends with a separator when all elements parse.
						if(k != json_maps.length()-1){
							map_id += ",";
						}
					}
				}
			}catch(JSONException e){}
			// The optional string fields default to null, and ContentValues then stores SQL NULL
			// for them.
			String guide_zip = null;
		    if(json.has("guide_zip")) {
		    	guide_zip = json.getString("guide_zip");
		    }
			String guide_pop_url = null;
		    if(json.has("guide_pop_url")) {
		    	guide_pop_url = json.getString("guide_pop_url");
		    }
			String guide_mode = null;
		    if(json.has("guide_mode")) {
		    	guide_mode = json.getString("guide_mode");
		    }
		    
			// Required even though it sits among the optional reads; if it is absent the exception
			// goes to the outer catch and the method returns null.
			String guide_zip_size = json.getString("guide_zip_size");
			String guide_estimated_time_hour = null;
		    if(json.has("guide_estimated_time_hour")){
		    	guide_estimated_time_hour = json.getString("guide_estimated_time_hour");
		    }
			String guide_estimated_time_minute = null;
		    if(json.has("guide_estimated_time_minute")){
		    	guide_estimated_time_minute = json.getString("guide_estimated_time_minute");
		    }
			// Difficulty and the coupon flag default to 0 when their keys are absent.
			int guide_puzzle_difficulty = 0;
		    if(json.has("guide_puzzle_difficulty")){
		    	guide_puzzle_difficulty = json.getInt("guide_puzzle_difficulty");
		    }
			String guide_location_exit_guidance = null;
		    if(json.has("guide_location_exit_guidance")){
		    	guide_location_exit_guidance = json.getString("guide_location_exit_guidance");
		    }
			String guide_hashtag = null;
		    if(json.has("guide_hashtag")){
		    	guide_hashtag = json.getString("guide_hashtag");
		    }
			int has_guide_coupon = 0;
		    if(json.has("has_guide_coupon")){
		    	has_guide_coupon = json.getInt("has_guide_coupon");
		    }

			// game_id comes from the caller, not from the JSON, so the row is keyed by whatever id
			// the caller downloaded the guide under.
			game.put("game_id", game_id);
			game.put("user_id", user_id);
			game.put("game_name", game_name);
			game.put("game_img", game_img);
			game.put("stage_squence", game_stage_squence);
			// The local guide image path is built from game_id with -1 in the spot position and
			// the guideImage key; the remote URL is stored separately in game_img.
			game.put("game_img_uri", FilesMkdir.getImageLocalPath(con, game_id, -1, "guideImage"));
			// Reflects the staffVersion argument, not any voice field in the JSON.
			game.put("game_stage_voice_check", game_stage_voice_check);
			game.put("stage_num", game_stage_num);
			game.put("game_intro", game_intro);
			game.put("publicity", game_publicity);
			// The region columns take the caller's city arguments unchanged.
			game.put("game_region", city);
			game.put("game_region_eng", city_eng);
			game.put("game_region_jp", city_jp);
			game.put("game_type", guide_type);
			game.put("game_sponsor", game_sponsor);
			game.put("game_version", game_version);
			game.put("guide_zip_version", guide_zip_version);
			game.put("guide_pop_version", guide_pop_version);
			game.put("game_update_time", guide_update_time);
			game.put("game_stage_image", game_stage_image);
			game.put("game_indoor_or_outdoor", game_indoor_or_outdoor);
			game.put("map_id", map_id);
			game.put("language_id", language_id);
			// The same remote image value fills game_img, game_small_img and game_medium_img.
			game.put("game_small_img", game_img);
			game.put("game_medium_img", game_img);
			game.put("guide_zip", guide_zip);
			game.put("guide_pop_url", guide_pop_url);
			game.put("guide_mode", guide_mode);
			game.put("guide_zip_size", guide_zip_size);
			game.put("user_name", game_user_name);
			game.put("guide_estimated_time_hour", guide_estimated_time_hour);
			game.put("guide_estimated_time_minute", guide_estimated_time_minute);
			game.put("guide_puzzle_difficulty", guide_puzzle_difficulty);
			// Rank and rank count come from the caller's arguments; they are not read from the
			// guide JSON.
			game.put("guide_rank", game_rank);
			game.put("guide_rank_count", game_rank_count);
			game.put("guide_location_exit_guidance", guide_location_exit_guidance);
			game.put("guide_hashtag", guide_hashtag);
			game.put("has_guide_coupon", has_guide_coupon);

		}catch(Exception e){
			// Any exception, including one thrown inside FilesMkdir, drops the partly filled
			// values, so callers must check for null before inserting.
			Log.e(TAG, e.toString());
			return null;
		}
		return game;
	}

	/**
	 * Builds one stage row from a spot JSON object. JSON spot_* keys map to stage_* columns, and
	 * the caller supplies game_id and the content-type row id. The keys spot_id, spot_key_id,
	 * spot_folder_id, spot_name, spot_intro, spot_image, the coordinates, the three angles, the
	 * recognition fields, spot_content_check and spot_content_type are required; if any fails the
	 * method logs it and returns null. The other keys are read one at a time with their own
	 * defaults, so a missing optional key never skips the ones after it.
	 */
	public static ContentValues stageDataParser(Context con, JSONObject stage, int game_id, int spot_content_type_id) {
		ContentValues stages = new ContentValues();
		try{
			int spot_id = stage.getInt("spot_id");
			int spot_key_id = stage.getInt("spot_key_id");
			// spot_folder_id, not spot_id, decides the local folder for the spot image,
			// recognition result image, AR recognition image and voice file.
			int spot_folder_id = stage.getInt("spot_folder_id");
			String spot_name = stage.getString("spot_name");
			String spot_intro = stage.getString("spot_intro");
			String spot_image = stage.getString("spot_image");
			// Longitude and latitude are read as doubles; a non-numeric string value throws and
			// the stage is discarded.
			double spot_long = stage.getDouble("spot_long");
			double spot_lat = stage.getDouble("spot_lat");
			double spot_angle_x = stage.getDouble("spot_angle_x");
			double spot_angle_y = stage.getDouble("spot_angle_y");
			double spot_angle_z = stage.getDouble("spot_angle_z");

			int spot_recognition_check = stage.getInt("spot_recognition_check");
			String spot_recognition_scene_image = stage.getString("spot_scene_image");
			String spot_recognition_result_image = stage.getString("spot_recognition_result_image");
			String spot_recognition_result_text = stage.getString("spot_recognition_result_text");
			int spot_content_check = stage.getInt("spot_content_check");
			int spot_content_type = stage.getInt("spot_content_type");

			// The spot image path is always computed, whatever the JSON says about the image.
			String spot_image_uri = FilesMkdir.getImageLocalFolderPath(con, game_id, spot_folder_id, "spotImage");
			// A recognition result path is built only when spot_recognition_check is exactly 1; 0
			// or any other value stores the literal text null_string instead of a path.
			String spot_recognition_result_image_uri = spot_recognition_check == 1 ? FilesMkdir.getImageLocalFolderPath(con, game_id, spot_folder_id, "spotRecognitionResultImage") : "null_string";

			// The AR recognition flag defaults to 0 when the key is absent, and as with the check
			// above, only the value 1 produces a local path.
			int spot_ar_image_recognition_check;
			if(stage.has("spot_ar_image_recognition_check"))
				spot_ar_image_recognition_check = stage.getInt("spot_ar_image_recognition_check");
			else
				spot_ar_image_recognition_check = 0;
			String spot_ar_image_recognition_uri = spot_ar_image_recognition_check == 1 ? FilesMkdir.getImageLocalFolderPath(con, game_id, spot_folder_id, "spotImageRecognition") : "null_string";
			
			// Unlike most optional strings in this method, the hint defaults to "" rather than
			// null.
			String spot_ar_image_recognition_hint = "";
			if(stage.has("spot_ar_image_recognition_hint"))
				spot_ar_image_recognition_hint =stage.getString("spot_ar_image_recognition_hint");

			// Each optional integer has its own try that catches only JSONException, so a missing
			// key leaves 0 and parsing continues with the next field.
			int mdse_id = 0;
			try{
				mdse_id = stage.getInt("mdse_id");
			}catch(JSONException e){}

			int spot_location_type = 0;
			try{
				spot_location_type = stage.getInt("spot_location_type");
			}catch(JSONException e){}

			int spot_relation_guide_id = 0;
			try{
				spot_relation_guide_id = stage.getInt("spot_relation_guide_id");
			}catch(JSONException e){}

			int spot_language = 0;
			try{
				spot_language = stage.getInt("spot_language");
			}catch(JSONException e){}
			
			int spot_image_count = 0;
			try {
				spot_image_count = stage.getInt("spot_image_count");
			} catch (JSONException e) {
			}
			
			int spot_recognition_result_image_count = 0;
			try {
				spot_recognition_result_image_count = stage.getInt("spot_recognition_result_image_count");
			} catch (JSONException e) {
			}
			
			int spot_ar_type = 0;
			try {
				spot_ar_type = stage.getInt("spot_ar_type");
			} catch (JSONException e) {
			}
			
			int spot_ar_move_switch = 0;
			try {
				spot_ar_move_switch = stage.getInt("spot_ar_move_switch");
			} catch (JSONException e) {
			}
			
			// This catch and the two like it below take any Exception and leave null, so a missing
			// video id, QR text or orientation never rejects the stage.
			String spot_video_id;
			try {
				spot_video_id = stage.getString("spot_video_id");
			} catch (Exception e) {
				spot_video_id = null;
			}
			// The video preview path is computed even when spot_video_id is null, and it is keyed
			// by spot_id rather than spot_folder_id.
			String spot_video_preview_image_path = FilesMkdir.getImageLocalPath(con, game_id, spot_id, "spotVideoPreviewImg");
			
			String spot_qrcode_text;
			try {
				spot_qrcode_text = stage.getString("spot_qrcode_text");
			} catch (Exception e) {
				spot_qrcode_text = null;
			}
			
			String spot_ar_orientation;
			try {
				spot_ar_orientation = stage.getString("spot_ar_orientation");
			} catch (Exception e) {
				spot_ar_orientation = null;
			}
			
			// A missing GPS range stores 0.0 here, while markerDataParser uses -1 when its range
			// is missing.
			double spot_gps_detect_range = 0.0;
			try {
				spot_gps_detect_range = stage.getDouble("spot_gps_detect_range");
			} catch (Exception e) {
			}
			
			String spot_sign_language_video = null;
			if(stage.has("spot_sign_language_video"))
				spot_sign_language_video = stage.getString("spot_sign_language_video");
			
			String spot_location_guidance = null;
			if(stage.has("spot_location_guidance"))
				spot_location_guidance = stage.getString("spot_location_guidance");
			
			int spot_video_mode = 0;
			if(stage.has("spot_video_mode"))
				spot_video_mode = stage.getInt("spot_video_mode");
			
			// The advanced AR switch defaults to 1 when absent, unlike the other switches, which
			// default to 0.
			int spot_ar_advanced_switch = 1;
			if(stage.has("spot_ar_advanced_switch"))
				spot_ar_advanced_switch = stage.getInt("spot_ar_advanced_switch");
			
			String spot_extra_link = "";
			if(stage.has("spot_extra_link"))
				spot_extra_link = stage.getString("spot_extra_link");
			// Like the video preview path, the extra link image path is keyed by spot_id and built
			// whether or not spot_extra_link is present.
			String spot_extra_link_image = FilesMkdir.getImageLocalPath(con, game_id, spot_id, "extraLinkImage");
			
			stages.put("game_id", game_id);
			// The JSON spot_id is stored in the stage_id column; spot_key_id is kept under its own
			// name, and the language and puzzle parsers join on that same key.
			stages.put("stage_id", spot_id);
			stages.put("spot_key_id", spot_key_id);
			// The language comes from spot_language, which is 0 when absent.
			stages.put("language_id", spot_language);
			stages.put("stage_name", spot_name);
			stages.put("stage_intro", spot_intro);
			stages.put("stage_img_uri", spot_image_uri);
			stages.put("stage_long", spot_long);
			stages.put("stage_lat", spot_lat);
			stages.put("stage_angle_x", spot_angle_x);
			stages.put("stage_angle_y", spot_angle_y);
			stages.put("stage_angle_z", spot_angle_z);
			stages.put("recognition_scene_img", spot_recognition_scene_image);
			stages.put("recognition_result_img_uri", spot_recognition_result_image_uri);
			stages.put("recognition_result_text", spot_recognition_result_text);
			stages.put("stage_recognition_check", spot_recognition_check);
			stages.put("spot_ar_image_recognition_check", spot_ar_image_recognition_check);
			stages.put("spot_ar_image_recognition_uri", spot_ar_image_recognition_uri);
			stages.put("spot_ar_image_recognition_hint", spot_ar_image_recognition_hint);

			stages.put("content_check", spot_content_check);
			stages.put("content_type", spot_content_type);
			// The content type id comes from the caller, so the link to the content-type row is
			// made outside this method.
			stages.put("content_type_id", spot_content_type_id);

			// Falls back to no voice when the voice fields are missing.
			try{
				int spot_voice_check = stage.getInt("spot_voice_check");
				String spot_voice = stage.getString("spot_voice");
				// The voice path is keyed by spot_folder_id and built only when spot_voice_check
				// is 1; other values store null_string.
				String spot_voice_uri = spot_voice_check == 1 ? FilesMkdir.getVoiceLocalPath(con, game_id, spot_folder_id) : "null_string";

				// The three voice columns are written only after both voice reads succeed, so the
				// catch below never leaves a mix of real and fallback voice values.
				stages.put("stage_voice_check", spot_voice_check);
				stages.put("stage_voice", spot_voice);
				stages.put("stage_voice_uri", spot_voice_uri);
			}catch(Exception e){
				stages.put("stage_voice_check", 0);
				stages.put("stage_voice", "null_string");
				stages.put("stage_voice_uri", "null_string");
			}

			// item is always written as 0 for a newly parsed stage.
			stages.put("item", 0);

			// A missing or non-numeric marker_id is logged at debug level and stored as 0, so
			// every stage row has a marker_id column.
			int marker_id = 0;
			try{
				marker_id = stage.getInt("marker_id");
			}
			catch(Exception e){
				Log.d(TAG, "Not a marker spot");
			}
			stages.put("marker_id", marker_id);
			stages.put("mdse_id", mdse_id);
			stages.put("location_type", spot_location_type);
			stages.put("relation_guide_id", spot_relation_guide_id);
			stages.put("spot_image_count", spot_image_count);
			stages.put("spot_recognition_result_image_count", spot_recognition_result_image_count);
			stages.put("spot_ar_type", spot_ar_type);
			stages.put("spot_ar_move_switch", spot_ar_move_switch);
			stages.put("spot_video_id", spot_video_id);
			stages.put("spot_video_preview_image_path", spot_video_preview_image_path);
			stages.put("spot_qrcode_text", spot_qrcode_text);
			stages.put("spot_ar_orientation", spot_ar_orientation);
			stages.put("spot_gps_detect_range", spot_gps_detect_range);
			stages.put("spot_sign_language_video", spot_sign_language_video);
			stages.put("spot_location_guidance", spot_location_guidance);
			stages.put("spot_video_mode", spot_video_mode);
			stages.put("spot_ar_advanced_switch", spot_ar_advanced_switch);
			stages.put("spot_extra_link", spot_extra_link);
			stages.put("spot_extra_link_image", spot_extra_link_image);

		}catch(Exception e){
			Log.e(TAG, e.toString());
			return null;
		}
		return stages;
	}

	/**
	 * Copies one beacon JSON object into columns named ibea_*, taking each value from the matching
	 * bcn_* key; note that the UUID key is bcn_UUID, with that capitalisation. All nine keys are
	 * required, so any missing key returns null.
	 */
	public static ContentValues beaconDataParser(Context con, JSONObject json) {
		try {
			ContentValues beacon = new ContentValues();
			int bcn_id = json.getInt("bcn_id");
			String bcn_uuid = json.getString("bcn_UUID");
			String bcn_data_query_id = json.getString("bcn_data_query_id");
			int bcn_major = json.getInt("bcn_major");
			int bcn_minor = json.getInt("bcn_minor");
			int bcn_rssi = json.getInt("bcn_rssi");
			String bcn_name = json.getString("bcn_name");
			String bcn_place = json.getString("bcn_place");
			String bcn_subplace = json.getString("bcn_subplace");

			// ibea_id is the column that markerDataParser fills from a marker's bcn_id, which is
			// how markers point at beacons.
			beacon.put("ibea_id", bcn_id);
			beacon.put("ibea_UUID", bcn_uuid);
			beacon.put("ibea_data_query_id", bcn_data_query_id);
			beacon.put("ibea_major", bcn_major);
			beacon.put("ibea_minor", bcn_minor);
			beacon.put("ibea_rssi", bcn_rssi);
			beacon.put("ibea_name", bcn_name);
			beacon.put("ibea_place", bcn_place);
			beacon.put("ibea_subplace", bcn_subplace);

			return beacon;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Builds one marker row. marker_id, map_id, marker_type, bcn_id, marker_left, marker_top and
	 * marker_neighbor are required; detection type and GPS fields are optional with their own
	 * defaults.
	 */
	public static ContentValues markerDataParser(Context con, JSONObject json) {
		try {
			ContentValues marker = new ContentValues();
			int marker_id = json.getInt("marker_id");
			int map_id = json.getInt("map_id");
			int marker_type = json.getInt("marker_type");
			int bcn_id = json.getInt("bcn_id");
			// Left and top are divided by 100 before storing: a JSON value of 45 is stored as
			// 0.45, and 100 becomes 1.0.
			double marker_left = json.getDouble("marker_left") / 100;
			double marker_top = json.getDouble("marker_top") / 100;
			// The neighbor value is kept as whatever string the JSON holds and is not parsed here.
			String marker_neighbor = json.getString("marker_neighbor");
			// The detection type and the GPS coordinates catch only JSONException and default to
			// 0.
			int marker_detect_type = 0;
			try {
				marker_detect_type = json.getInt("marker_detect_type");
			} catch (JSONException e) {
			}
			double marker_gps_long = 0;
			try {
				marker_gps_long = json.getDouble("marker_gps_long");
			} catch (JSONException e) {
			}
			double marker_gps_lat = 0;
			try {
				marker_gps_lat = json.getDouble("marker_gps_lat");
			} catch (JSONException e) {
			}
			// The range defaults to -1 rather than 0, and its catch takes any Exception.
			double marker_gps_detect_range = -1;
			try {
				marker_gps_detect_range = json.getDouble("marker_gps_detect_range");
			} catch (Exception e) {
			}
			

			marker.put("marker_id", marker_id);
			marker.put("map_id", map_id);
			marker.put("marker_type", marker_type);
			// The JSON bcn_id is stored as ibea_id, matching the column that beaconDataParser
			// writes.
			marker.put("ibea_id", bcn_id);
			marker.put("marker_left", marker_left);
			marker.put("marker_top", marker_top);
			marker.put("marker_neighbor", marker_neighbor);
			marker.put("marker_detect_type", marker_detect_type);
			marker.put("marker_gps_long", marker_gps_long);
			marker.put("marker_gps_lat", marker_gps_lat);
			marker.put("marker_gps_detect_range", marker_gps_detect_range);

			return marker;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Builds one map row and records a local map image URI only if the file is already on disk;
	 * game_id is used only to build that path.
	 */
	public static ContentValues mapDataParser(Context con, JSONObject json, int game_id) {
		try {
			ContentValues map = new ContentValues();
			int map_id = json.getInt("map_id");
			String map_name = json.getString("map_name");
			double map_height = json.getDouble("map_height");
			double map_width = json.getDouble("map_width");
			double map_scale = json.getDouble("map_scale");
			String map_place = json.getString("map_place");
			String map_url = json.getString("map_url");	
			// The URI stays null when no local file exists, so a map whose image has not been
			// downloaded still gets a row.
			String map_uri = null;
			if(FilesMkdir.checkFileExist(Constant.IMAGE_FOLDER_PATH + game_id + "/map/map_"+map_id+".jpg"))
				map_uri = "file://" + Constant.IMAGE_FOLDER_PATH + game_id + "/map/map_"+map_id+".jpg";
			else if(FilesMkdir.checkFileExist(Constant.IMAGE_FOLDER_PATH + game_id + "/map/map_"+map_id+".png"))
				map_uri = "file://" + Constant.IMAGE_FOLDER_PATH + game_id + "/map/map_"+map_id+".png";
			// map_route is required and is read after the file check, so a missing route still
			// makes the method return null.
			String map_route = json.getString("map_route");
			// The correction angle and map type both default to -1 when absent or unreadable.
			double map_correction_angle = -1;
			try {
				map_correction_angle = json.getDouble("map_correction_angle");
			} catch (Exception e) {
			}
			int map_type = -1;
			try {
				map_type = json.getInt("map_type");
			} catch (Exception e) {
			}
			
			map.put("map_id", map_id);
			map.put("map_name", map_name);
			map.put("map_height", map_height);
			map.put("map_width", map_width);
			map.put("map_scale", map_scale);
			map.put("map_place", map_place);
			map.put("map_url", map_url);
			map.put("map_uri", map_uri);
			map.put("map_route", map_route);
			map.put("map_correction_angle", map_correction_angle);
			map.put("map_type", map_type);
			return map;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Builds one merchandise row; the caller supplies mdse_id as a long, along with game_id and
	 * spot_folder_id for the image path. All eight JSON keys are required.
	 */
	public static ContentValues merchandiseDataParser(Context con, JSONObject json, long mdse_id, int game_id, int spot_folder_id) {
		try {
			ContentValues merchandise = new ContentValues();
			String mdse_name = json.getString("mdse_name");
			int mdse_price = json.getInt("mdse_price");
			String mdse_intro = json.getString("mdse_intro");
			String mdse_image = json.getString("mdse_image");
			String mdse_voice = json.getString("mdse_voice");
			int mdse_type_id = json.getInt("mdse_type_id");
			String mdse_place = json.getString("mdse_place");
			int store_id = json.getInt("store_id");
			// The mdse_image column receives this local path; the remote mdse_image value is read,
			// which makes it required, but it is not stored.
			String mdse_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "mdse");

			merchandise.put("mdse_id", mdse_id);
			merchandise.put("mdse_name", mdse_name);
			merchandise.put("mdse_price", mdse_price);
			merchandise.put("mdse_intro", mdse_intro);
			merchandise.put("mdse_image", mdse_image_uri);
			merchandise.put("mdse_voice", mdse_voice);
			merchandise.put("mdse_type_id", mdse_type_id);
			merchandise.put("mdse_place", mdse_place);
			merchandise.put("store_id", store_id);
			
			return merchandise;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Builds one store row keyed by the caller's store_id; the name, address, phone and invoice
	 * keys are all required strings.
	 */
	public static ContentValues storeDataParser(Context con, JSONObject json, long store_id) {
		try {
			ContentValues store = new ContentValues();
			String store_name = json.getString("store_name");
			String store_address = json.getString("store_address");
			String store_phone = json.getString("store_phone");
			String store_invoice = json.getString("store_invoice");

			store.put("store_id", store_id);
			store.put("store_name", store_name);
			store.put("store_address", store_address);
			store.put("store_phone", store_phone);
			store.put("store_invoice", store_invoice);
			
			return store;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Builds the extra values for one spot's mini content, chosen by spot_content_type. Types 1
	 * and 3 to 8 each read their own required keys and store both the remote values and local
	 * paths under spot_folder_id. Type 2, any other number, and any read failure all return null.
	 */
	public static ContentValues contentTypeDataParser(Context con, JSONObject json, int game_id) {
		ContentValues contentTypeValue = new ContentValues();
		try {
			// Both keys are read from the same object before the switch, so the JSON passed in
			// must carry the type and folder id as well as the type's own fields.
			int spot_content_type = json.getInt("spot_content_type");
			int spot_folder_id = json.getInt("spot_folder_id");

			switch(spot_content_type){
				case 1:{
					String stage_content_text = json.getString("stage_content_text");
					String stage_content_image = json.getString("stage_content_image");
					// When the remote image is the literal text null_string, the local URI is set
					// to the same text instead of a path; otherwise it uses the ContentOneImg key.
					String stage_content_image_uri = stage_content_image.equals("null_string") ? "null_string" : FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "ContentOneImg");

					contentTypeValue.put("stage_content_text", stage_content_text);
					contentTypeValue.put("stage_content_image", stage_content_image);
					contentTypeValue.put("stage_content_image_uri", stage_content_image_uri);
					return contentTypeValue;
				}
				case 3: {
					String center_image_happy = json.getString("center_image_happy");
					String center_image_peace = json.getString("center_image_peace");
					String center_image_angry = json.getString("center_image_angry");
					String center_image_angry_left = json.getString("center_image_angry_left");
					String center_image_angry_right = json.getString("center_image_angry_right");
					String move_image_left = json.getString("move_image_left");
					String move_image_right = json.getString("move_image_right");
					String background_image = json.getString("background_image");

					// The local file names come from fixed asset keys, one for each slot, and do
					// not depend on the remote image names, so every type 3 content in a folder
					// resolves to the same set of file names.
					String center_image_happy_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "king_peace");
					String center_image_angry_right_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "king_angry01");
					String center_image_angry_left_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "king_angry02");
					String center_image_angry_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "king_on_fire");
					String center_image_peace_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "king_angry");
					String move_image_left_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "slander_left");
					String move_image_right_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "slander_right");
					String background_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage01_palace_for_game");

					// The local _uri values are put before the remote values; each slot keeps both
					// under separate columns.
					contentTypeValue.put("center_image_happy_uri", center_image_happy_uri);
					contentTypeValue.put("center_image_angry_right_uri", center_image_angry_right_uri);
					contentTypeValue.put("center_image_angry_left_uri", center_image_angry_left_uri);
					contentTypeValue.put("center_image_angry_uri", center_image_angry_uri);
					contentTypeValue.put("center_image_peace_uri", center_image_peace_uri);
					contentTypeValue.put("move_image_left_uri", move_image_left_uri);
					contentTypeValue.put("move_image_right_uri", move_image_right_uri);
					contentTypeValue.put("background_image_uri", background_image_uri);

					contentTypeValue.put("center_image_happy", center_image_happy);
					contentTypeValue.put("center_image_peace", center_image_peace);
					contentTypeValue.put("center_image_angry", center_image_angry);
					contentTypeValue.put("center_image_angry_left", center_image_angry_left);
					contentTypeValue.put("center_image_angry_right", center_image_angry_right);
					contentTypeValue.put("move_image_left", move_image_left);
					contentTypeValue.put("move_image_right", move_image_right);
					contentTypeValue.put("background_image", background_image);
					return contentTypeValue;
				}
				case 4:{
					String center_image_empty = json.getString("center_image_empty");
					String center_image_low = json.getString("center_image_low");
					String center_image_high = json.getString("center_image_high");
					String center_image_full = json.getString("center_image_full");
					String background_image = json.getString("background_image");

					// The numbered asset keys run in the opposite order to the slot names: empty
					// uses the _04 key and full uses the _01 key.
					String center_image_empty_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage02_wine_04");
					String center_image_low_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage02_wine_03");
					String center_image_high_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage02_wine_02");
					String center_image_full_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage02_wine_01");
					String background_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage02_wine_bg");

					contentTypeValue.put("center_image_empty_uri", center_image_empty_uri);
					contentTypeValue.put("center_image_low_uri", center_image_low_uri);
					contentTypeValue.put("center_image_high_uri", center_image_high_uri);
					contentTypeValue.put("center_image_full_uri", center_image_full_uri);
					contentTypeValue.put("background_image_uri", background_image_uri);

					contentTypeValue.put("center_image_empty", center_image_empty);
					contentTypeValue.put("center_image_low", center_image_low);
					contentTypeValue.put("center_image_high", center_image_high);
					contentTypeValue.put("center_image_full", center_image_full);
					contentTypeValue.put("background_image", background_image);
					return contentTypeValue;
				}
				case 5:{
					String hint_name = json.getString("hint_name");
					String hint_intro = json.getString("hint_intro");
					String hint_image = json.getString("hint_image");
					// The target coordinates are read as strings, not doubles, and stored as text;
					// getString turns a numeric JSON value into its string form.
					String target_long = json.getString("target_long");
					String target_lat = json.getString("target_lat");
					String target_name = json.getString("target_name");
					String target_intro = json.getString("target_intro");
					String target_image = json.getString("target_image");
					String background_image = json.getString("background_image");

					// Only the hint, target and background images get local paths here; the remote
					// hint_image and target_image values are also kept.
					String hint_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "map01");
					String target_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "map02");
					String background_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage03_northernhan");

					contentTypeValue.put("hint_image_uri", hint_image_uri);
					contentTypeValue.put("target_image_uri", target_image_uri);
					contentTypeValue.put("background_image_uri", background_image_uri);

					contentTypeValue.put("hint_name", hint_name);
					contentTypeValue.put("hint_intro", hint_intro);
					contentTypeValue.put("hint_image", hint_image);
					contentTypeValue.put("target_long", target_long);
					contentTypeValue.put("target_lat", target_lat);
					contentTypeValue.put("target_name", target_name);
					contentTypeValue.put("target_intro", target_intro);
					contentTypeValue.put("target_image", target_image);
					contentTypeValue.put("background_image", background_image);
					return contentTypeValue;
				}
				case 6:{
					String question_image = json.getString("question_image");
					String question_text_1 = json.getString("question_text_1");
					String question_text_2 = json.getString("question_text_2");
					String question_text_3 = json.getString("question_text_3");
					String question_text_4 = json.getString("question_text_4");
					String answer_text = json.getString("answer_text");
					String background_image = json.getString("background_image");

					// For type 6 only the background gets a local path; question_image is stored
					// as the remote value only.
					String background_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage04_miluo_river");

					contentTypeValue.put("background_image_uri", background_image_uri);

					contentTypeValue.put("question_image", question_image);
					contentTypeValue.put("question_text_1", question_text_1);
					contentTypeValue.put("question_text_2", question_text_2);
					contentTypeValue.put("question_text_3", question_text_3);
					contentTypeValue.put("question_text_4", question_text_4);
					contentTypeValue.put("answer_text", answer_text);
					contentTypeValue.put("background_image", background_image);
					return contentTypeValue;
				}
				case 7:{
					String shake_image_1 = json.getString("shake_image_1");
					String shake_image_2 = json.getString("shake_image_2");
					String target_image = json.getString("target_image");
					String background_image = json.getString("background_image");

					// Type 7 maps its two shake images, target and background to fixed local asset
					// keys.
					String shake_image_1_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "boat01");
					String shake_image_2_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "boat02");
					String target_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "river_help");
					String background_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage05_miluo_river");

					contentTypeValue.put("shake_image_1_uri", shake_image_1_uri);
					contentTypeValue.put("shake_image_2_uri", shake_image_2_uri);
					contentTypeValue.put("target_image_uri", target_image_uri);
					contentTypeValue.put("background_image_uri", background_image_uri);

					contentTypeValue.put("shake_image_1", shake_image_1);
					contentTypeValue.put("shake_image_2", shake_image_2);
					contentTypeValue.put("target_image", target_image);
					contentTypeValue.put("background_image", background_image);
					return contentTypeValue;
				}
				case 8:{
					String target_image = json.getString("target_image");
					String target_hit_image = json.getString("target_hit_image");
					String move_image = json.getString("move_image");
					String background_image = json.getString("background_image");

					// Type 8 follows the same pattern, with four local paths followed by the four
					// remote values.
					String target_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "jiaolong_hungry");
					String target_hit_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "jiaolong_eating");
					String move_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "zongzi");
					String background_image_uri = FilesMkdir.getImageLocalPath(con, game_id, spot_folder_id, "stage06_miluo_river_side");

					contentTypeValue.put("target_image_uri", target_image_uri);
					contentTypeValue.put("target_hit_image_uri", target_hit_image_uri);
					contentTypeValue.put("move_image_uri", move_image_uri);
					contentTypeValue.put("background_image_uri", background_image_uri);

					contentTypeValue.put("target_image", target_image);
					contentTypeValue.put("target_hit_image", target_hit_image);
					contentTypeValue.put("move_image", move_image);
					contentTypeValue.put("background_image", background_image);
					return contentTypeValue;
				}
				// Falls out of the try and reaches the shared null return below.
				default:
					break;
			}
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		// Unknown content types yield no values.
		return null;
	}

	/**
	 * Builds one conversation line. Unlike the stage parsers, game_id and stage_id come from the
	 * JSON, and person_id chooses a fixed character image key for the local path. All eight keys
	 * are required; on failure the values are set to null and that null is returned.
	 */
	public static ContentValues conversationDataParser(Context con, JSONObject json) {
		ContentValues conversation = new ContentValues();
		try {
			int game_id = json.getInt("game_id");
			int stage_id = json.getInt("stage_id");
			int conversation_order = json.getInt("conversation_order");
			int stage_position = json.getInt("stage_position");
			String person_image = json.getString("person_image");
			int person_id = json.getInt("person_id");
			String person_text = json.getString("person_text");
			String person_name = json.getString("person_name");
			String person_image_uri;
			
			// Ids 1 to 9 map to image keys, with 1 and 9 sharing the same key; any other id stores
			// null_string as the local URI, while the remote person_image is stored either way.
			switch (person_id) {
			case 1:
				// This path helper takes no Context, unlike the FilesMkdir image helpers used
				// elsewhere in this class.
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "popkid");
				break;
			case 2:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "quyuan");
				break;
			case 3:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "king");
				break;
			case 4:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "badguy");
				break;
			case 5:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "monk");
				break;
			case 6:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "white_snake");
				break;
			case 7:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "fishman");
				break;
			case 8:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "jiaolong");
				break;
			case 9:
				person_image_uri = FilesMkdir.getConversationImageLocalPath(game_id, stage_id, "popkid");
				break;
			default:
				person_image_uri = "null_string";
				break;
			}
			conversation.put("game_id", game_id);
			conversation.put("stage_id", stage_id);
			conversation.put("conversation_order",
					conversation_order);
			conversation.put("stage_position", stage_position);
			conversation.put("person_id", person_id);
			conversation.put("person_image", person_image);
			conversation.put("person_image_uri", person_image_uri);
			conversation.put("person_text", person_text);
			conversation.put("person_name", person_name);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Setting the values to null lets the single return at the end report the failure.
			conversation = null;
		}
		return conversation;
	}
	
	/**
	 * Builds one advertisement row; every key except start_time is required.
	 */
	public static ContentValues advertisementDataParser(JSONObject json) {
		ContentValues ad = new ContentValues();
		try{
			int ad_id = json.getInt("ad_id");
			String ad_name = json.getString("ad_name");
			String ad_description = json.getString("ad_description");
			String ad_image = json.getString("ad_image");
			String ad_url = json.getString("ad_url");
			int ad_location = json.getInt("ad_location");
			int ad_location_priority = json.getInt("ad_location_priority");
			int guide_id = json.getInt("guide_id");
			// This fixed text is stored when start_time is missing or unreadable, so the column
			// always holds a value.
			String start_time = "0000-00-00 00:00:00";
			try {
				start_time = json.getString("start_time");				
			} catch (Exception e) {}
			
			ad.put("ad_id", ad_id);
			ad.put("ad_name", ad_name);
			ad.put("ad_description", ad_description);
			ad.put("ad_image", ad_image);
			ad.put("ad_url", ad_url);
			ad.put("ad_location", ad_location);
			ad.put("ad_location_priority", ad_location_priority);
			ad.put("guide_id", guide_id);
			ad.put("start_time", start_time);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return ad;
	}
	
	/**
	 * Builds one schedule row; the guide_id argument is stored in the game_id column.
	 */
	public static ContentValues scheduleDataParser(JSONObject json, int guide_id) {
		ContentValues schedule = new ContentValues();
		try{
			int schedule_id = json.getInt("schedule_id");
			String schedule_name = json.getString("schedule_name");
			String schedule_description = json.getString("schedule_description");
			String schedule_image = json.getString("schedule_image");
			
			schedule.put("schedule_id", schedule_id);
			schedule.put("schedule_name", schedule_name);
			schedule.put("schedule_description", schedule_description);
			schedule.put("schedule_image", schedule_image);
			schedule.put("game_id", guide_id);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return schedule;
	}
	
	/**
	 * Builds one schedule event row; schedule_id comes from the JSON and links the event to a row
	 * from scheduleDataParser. The start and end times are kept as strings.
	 */
	public static ContentValues scheduleEventDataParser(JSONObject json) {
		ContentValues event = new ContentValues();
		try{
			int schedule_event_id = json.getInt("schedule_event_id");
			String schedule_event_name = json.getString("schedule_event_name");
			String schedule_event_description = json.getString("schedule_event_description");
			String schedule_event_image = json.getString("schedule_event_image");
			String schedule_event_holder = json.getString("schedule_event_holder");
			String schedule_event_place = json.getString("schedule_event_place");
			String schedule_event_start_time = json.getString("schedule_event_start_time");
			String schedule_event_end_time = json.getString("schedule_event_end_time");
			int schedule_id = json.getInt("schedule_id");
			
			event.put("schedule_event_id", schedule_event_id);
			event.put("schedule_event_name", schedule_event_name);
			event.put("schedule_event_description", schedule_event_description);
			event.put("schedule_event_image", schedule_event_image);
			event.put("schedule_event_holder", schedule_event_holder);
			event.put("schedule_event_place", schedule_event_place);
			event.put("schedule_event_start_time", schedule_event_start_time);
			event.put("schedule_event_end_time", schedule_event_end_time);
			event.put("schedule_id", schedule_id);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return event;
	}
	
	/**
	 * Builds one activity row. The first twelve fields are required; the offline prize title and
	 * description default to null.
	 */
	public static ContentValues activityDataParser(JSONObject json, Context con, int game_id) {
		ContentValues activity = new ContentValues();
		try{
			int activity_id = json.getInt("activity_id");
			String activity_name = json.getString("activity_name");
			String activity_description_rule = json.getString("activity_description_rule");
			String activity_description_prize = json.getString("activity_description_prize");
			String activity_description_notice = json.getString("activity_description_notice");
			String activity_image = json.getString("activity_image");
			String activity_holder = json.getString("activity_holder");
			int activity_type = json.getInt("activity_type");
			String activity_start_time = json.getString("activity_start_time");
			String activity_end_time = json.getString("activity_end_time");
			int guide_id = json.getInt("guide_id");
			int activity_stamp_collect_count = json.getInt("activity_stamp_collect_count");
			String activity_offline_prize_title = null;
			if(json.has("activity_offline_prize_title"))
				activity_offline_prize_title = json.getString("activity_offline_prize_title");
			String activity_offline_prize_description = null;
			if(json.has("activity_offline_prize_description"))
				activity_offline_prize_description = json.getString("activity_offline_prize_description");
			// The show-stamp value defaults to -1 when absent, so a missing key can be told apart
			// from an explicit 0.
			int activity_show_stamp = -1;
			if(json.has("activity_show_stamp"))
				activity_show_stamp = json.getInt("activity_show_stamp");
			
			activity.put("activity_id", activity_id);
			activity.put("activity_name", activity_name);
			activity.put("activity_description_rule", activity_description_rule);
			activity.put("activity_description_prize", activity_description_prize);
			activity.put("activity_description_notice", activity_description_notice);
			activity.put("activity_image", activity_image);
			activity.put("activity_holder", activity_holder);
			activity.put("activity_type", activity_type);
			activity.put("activity_start_time", activity_start_time);
			activity.put("activity_end_time", activity_end_time);
			activity.put("guide_id", guide_id);
			activity.put("activity_stamp_collect_count", activity_stamp_collect_count);
			activity.put("activity_offline_prize_title", activity_offline_prize_title);
			activity.put("activity_offline_prize_description", activity_offline_prize_description);
			activity.put("activity_show_stamp", activity_show_stamp);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return activity;
	}
	
	/**
	 * Builds one stamp row; guide_id comes from the caller, and activity_id, spot_key_id and
	 * spot_id come from the JSON.
	 */
	public static ContentValues stampDataParser(JSONObject json, int guide_id) {
		ContentValues stamp = new ContentValues();
		try{
			int stamp_id = json.getInt("stamp_id");
			String stamp_image = json.getString("stamp_image");
			int activity_id = json.getInt("activity_id");
			int spot_key_id  = json.getInt("spot_key_id");
			int spot_id = json.getInt("spot_id");
			
			stamp.put("stamp_id", stamp_id);
			stamp.put("stamp_image", stamp_image);
			stamp.put("activity_id", activity_id);
			stamp.put("guide_id", guide_id);
			stamp.put("spot_key_id", spot_key_id);
			stamp.put("spot_id", spot_id);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return stamp;
	}
	
	/**
	 * Builds one guide language row. All five keys are required; guide_language identifies the
	 * language the name and intro are written in.
	 */
	public static ContentValues guideLanguageDataParser(JSONObject json) {
		ContentValues guideLanguage = new ContentValues();
		try{
			int guide_language_data_id = json.getInt("guide_language_data_id");
			int guide_id = json.getInt("guide_id");
			String guide_intro = json.getString("guide_intro");
			String guide_name = json.getString("guide_name");
			int guide_language = json.getInt("guide_language");
			
			guideLanguage.put("guide_language_data_id", guide_language_data_id);
			guideLanguage.put("guide_id", guide_id);
			guideLanguage.put("guide_intro", guide_intro);
			guideLanguage.put("guide_name", guide_name);
			guideLanguage.put("guide_language", guide_language);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return guideLanguage;
	}
	
	/**
	 * Builds one spot language row keyed by spot_key_id, the same key stageDataParser stores, so
	 * translations can join to stages whatever their spot_id is.
	 */
	public static ContentValues spotLanguageDataParser(JSONObject json) {
		ContentValues spotLanguage = new ContentValues();
		try{
			int spot_language_data_id = json.getInt("spot_language_data_id");
			int guide_id = json.getInt("guide_id");
			int spot_key_id = json.getInt("spot_key_id");
			String spot_name = json.getString("spot_name");
			String spot_intro = json.getString("spot_intro");
			String spot_recognition_result_text = json.getString("spot_recognition_result_text");
			int spot_language = json.getInt("spot_language");
			
			spotLanguage.put("spot_language_data_id", spot_language_data_id);
			spotLanguage.put("guide_id", guide_id);
			spotLanguage.put("spot_key_id", spot_key_id);
			spotLanguage.put("spot_name", spot_name);
			spotLanguage.put("spot_intro", spot_intro);
			spotLanguage.put("spot_recognition_result_text", spot_recognition_result_text);
			spotLanguage.put("spot_language", spot_language);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return spotLanguage;
	}
	
	/**
	 * Builds one exhibitor row; the name, type and region fields are required.
	 */
	public static ContentValues exhibitorsDataParser(JSONObject json) {
		ContentValues exhibitors = new ContentValues();
		try{
			int exhibitor_id = json.getInt("exhibitor_id");
			int guide_id = json.getInt("guide_id");
			int spot_key_id  = json.getInt("spot_key_id");
			String exhibitor_name = json.getString("exhibitor_name");
			int exhibitor_type = json.getInt("exhibitor_type");
			String exhibitor_region = json.getString("exhibitor_region");
			String exhibitor_region_color = json.getString("exhibitor_region_color");
			// The map id and both coordinates default to -1 when absent, so a missing position is
			// not read as the point (0, 0).
			int map_id = -1;
			if(json.has("map_id"))
				map_id = json.getInt("map_id");
			int map_x = -1;
			if(json.has("map_x"))
				map_x = json.getInt("map_x");
			int map_y = -1;
			if(json.has("map_y"))
				map_y = json.getInt("map_y");
			
			exhibitors.put("exhibitor_id", exhibitor_id);
			exhibitors.put("guide_id", guide_id);
			exhibitors.put("spot_key_id", spot_key_id);
			exhibitors.put("exhibitor_name", exhibitor_name);
			exhibitors.put("exhibitor_type", exhibitor_type);
			exhibitors.put("exhibitor_region", exhibitor_region);
			exhibitors.put("exhibitor_region_color", exhibitor_region_color);
			exhibitors.put("map_id", map_id);
			exhibitors.put("map_x", map_x);
			exhibitors.put("map_y", map_y);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return exhibitors;
	}
	
	/**
	 * Builds one puzzle row; id, guide_id, title and description are required.
	 */
	public static ContentValues puzzleDataParser(JSONObject json) {
		ContentValues puzzle = new ContentValues();
		try{
			int id = json.getInt("id");
			int guide_id = json.getInt("guide_id");
			String title = json.getString("title");
			String description = json.getString("description");
			// The optional text fields default to "" rather than null, and the numeric ones to 0.
			String beginning_title = "";
			if(json.has("beginning_title"))
				beginning_title = json.getString("beginning_title");
			String beginning_message = "";
			if(json.has("beginning_message"))
				beginning_message = json.getString("beginning_message");
			String beginning_image = "";
			if(json.has("beginning_image"))
				beginning_image = json.getString("beginning_image");
			String ending_title = "";
			if(json.has("ending_title"))
				ending_title = json.getString("ending_title");
			String ending_message = "";
			if(json.has("ending_message"))
				ending_message = json.getString("ending_message");
			String ending_image = "";
			if(json.has("ending_image"))
				ending_image = json.getString("ending_image");
			String result_message = "";
			if(json.has("result_message"))
				result_message = json.getString("result_message");
			String result_image = "";
			if(json.has("result_image"))
				result_image = json.getString("result_image");
			int type = 0;
			if(json.has("type"))
				type = json.getInt("type");
			String beginning_voice = "";
			if(json.has("beginning_voice"))
				beginning_voice = json.getString("beginning_voice");
			String ending_voice = "";
			if(json.has("ending_voice"))
				ending_voice = json.getString("ending_voice");
			int result_ar_check = 0;
			if(json.has("result_ar_check"))
				result_ar_check = json.getInt("result_ar_check");
			int ignore_location = 0;
			if(json.has("ignore_location"))
				ignore_location = json.getInt("ignore_location");
			
			// The JSON id is stored in the puzzle_id column, the same column puzzleItemDataParser
			// fills from its own puzzle_id key.
			puzzle.put("puzzle_id", id);
			puzzle.put("guide_id", guide_id);
			puzzle.put("title", title);
			puzzle.put("description", description);
			puzzle.put("beginning_title", beginning_title);
			puzzle.put("beginning_message", beginning_message);
			puzzle.put("beginning_image", beginning_image);
			puzzle.put("ending_title", ending_title);
			puzzle.put("ending_message", ending_message);
			puzzle.put("ending_image", ending_image);
			puzzle.put("result_message", result_message);
			puzzle.put("result_image", result_image);
			puzzle.put("type", type);
			puzzle.put("beginning_voice", beginning_voice);
			puzzle.put("ending_voice", ending_voice);
			puzzle.put("result_ar_check", result_ar_check);
			puzzle.put("ignore_location", ignore_location);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return puzzle;
	}

	/**
	 * Builds one puzzle item row. Most text fields are required, but question_html and
	 * solving_content default to null, is_html and difficulty to 0, and the story fields to "".
	 */
	public static ContentValues puzzleItemDataParser(JSONObject json) {
		ContentValues puzzleItem = new ContentValues();
		try{
			// The item's JSON id becomes puzzle_item_id, while puzzle_id links it to its parent
			// puzzle row.
			int puzzle_item_id = json.getInt("id");
			int puzzle_id = json.getInt("puzzle_id");
			int guide_id = json.getInt("guide_id");
			int spot_key_id = json.getInt("spot_key_id");
			int spot_id = json.getInt("spot_id");
			String hint_message = json.getString("hint_message");
			String hint_image = json.getString("hint_image");
			String hint_title = json.getString("hint_title");
			String title = json.getString("title");
			String question = json.getString("question");
			String question_html = null;
			// The four optional reads in this method catch any Exception, so a wrongly typed value
			// falls back to the default just as a missing one does.
			try{
				question_html = json.getString("question_html");
			}catch(Exception e){
			}
			String answer = json.getString("answer");
			String answer_hint_message = json.getString("answer_hint_message");
			String answer_hint_image = json.getString("answer_hint_image");
			String answer_hint_title = json.getString("answer_hint_title");
			String answer_correct_message = json.getString("answer_correct_message");
			String answer_correct_image = json.getString("answer_correct_image");
			String answer_correct_title = json.getString("answer_correct_title");
			String answer_wrong_message = json.getString("answer_wrong_message");
			String answer_wrong_image = json.getString("answer_wrong_image");
			String answer_wrong_title = json.getString("answer_wrong_title");
			// Here type is read as a string, while puzzleDataParser reads its type as an integer.
			String type = json.getString("type");
			String solving_content = null;
			try{
				solving_content = json.getString("solving_content");
			}catch(Exception e){
			}
			int is_html = 0;
			try{
				is_html = json.getInt("is_html");
			}catch(Exception e){
			}
			int difficulty = 0;
			try {
				difficulty = json.getInt("difficulty");
			} catch (Exception e) {
			}
			// Story text and images default to "" when absent.
			String story_before_title = "";
			if(json.has("story_before_title"))
				story_before_title = json.getString("story_before_title");
			String story_before_content = "";
			if(json.has("story_before_content"))
				story_before_content = json.getString("story_before_content");
			String story_before_image = "";
			if(json.has("story_before_image"))
				story_before_image = json.getString("story_before_image");
			String story_after_title = "";
			if(json.has("story_after_title"))
				story_after_title = json.getString("story_after_title");
			String story_after_content = "";
			if(json.has("story_after_content"))
				story_after_content = json.getString("story_after_content");
			String story_after_image = "";
			if(json.has("story_after_image"))
				story_after_image = json.getString("story_after_image");
			
			puzzleItem.put("puzzle_item_id", puzzle_item_id);
			puzzleItem.put("puzzle_id", puzzle_id);
			puzzleItem.put("guide_id", guide_id);
			puzzleItem.put("spot_key_id", spot_key_id);
			puzzleItem.put("spot_id", spot_id);
			puzzleItem.put("hint_message", hint_message);
			puzzleItem.put("hint_image", hint_image);
			puzzleItem.put("hint_title", hint_title);
			puzzleItem.put("title", title);
			puzzleItem.put("question", question);
			puzzleItem.put("question_html", question_html);
			puzzleItem.put("answer", answer);
			puzzleItem.put("answer_hint_message", answer_hint_message);
			puzzleItem.put("answer_hint_image", answer_hint_image);
			puzzleItem.put("answer_hint_title", answer_hint_title);
			puzzleItem.put("answer_correct_message", answer_correct_message);
			puzzleItem.put("answer_correct_image", answer_correct_image);
			puzzleItem.put("answer_correct_title", answer_correct_title);
			puzzleItem.put("answer_wrong_message", answer_wrong_message);
			puzzleItem.put("answer_wrong_image", answer_wrong_image);
			puzzleItem.put("answer_wrong_title", answer_wrong_title);
			puzzleItem.put("solving_content", solving_content);
			puzzleItem.put("type", type);
			puzzleItem.put("is_html", is_html);
			puzzleItem.put("difficulty", difficulty);
			puzzleItem.put("story_before_title", story_before_title);
			puzzleItem.put("story_before_content", story_before_content);
			puzzleItem.put("story_before_image", story_before_image);
			puzzleItem.put("story_after_title", story_after_title);
			puzzleItem.put("story_after_content", story_after_content);
			puzzleItem.put("story_after_image", story_after_image);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return puzzleItem;
	}
	
	/**
	 * Builds one word pack row; all nine keys are required. Unlike the puzzle parsers, it keeps
	 * the JSON id in a column named id.
	 */
	public static ContentValues puzzleWordPackDataParser(JSONObject json) {
		ContentValues puzzleWordPack = new ContentValues();
		try{
			int id = json.getInt("id");
			int puzzle_id = json.getInt("puzzle_id");
			int puzzle_item_id = json.getInt("puzzle_item_id");
			int guide_id = json.getInt("guide_id");
			int spot_key_id = json.getInt("spot_key_id");
			int spot_id = json.getInt("spot_id");
			String input = json.getString("input");
			String reply = json.getString("reply");
			String type = json.getString("type");
			
			puzzleWordPack.put("id", id);
			puzzleWordPack.put("puzzle_id", puzzle_id);
			puzzleWordPack.put("puzzle_item_id", puzzle_item_id);
			puzzleWordPack.put("guide_id", guide_id);
			puzzleWordPack.put("spot_key_id", spot_key_id);
			puzzleWordPack.put("spot_id", spot_id);
			puzzleWordPack.put("input", input);
			puzzleWordPack.put("reply", reply);
			puzzleWordPack.put("type", type);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return puzzleWordPack;
	}
	
	/**
	 * Builds one map corner row from seven required doubles: the map id plus the longitude and
	 * latitude of the top-left, top-right and bottom-left corners.
	 */
	public static ContentValues cornerMapDataParser(JSONObject json, Context con) {
		ContentValues cornerMap = new ContentValues();
		try{
			// map_id is read and stored as a double here, while the other map parsers treat it as
			// an integer.
			double map_id = json.getDouble("map_id");
			double map_top_left_long = json.getDouble("map_top_left_long");
			double map_top_left_lat = json.getDouble("map_top_left_lat");
			double map_top_right_long = json.getDouble("map_top_right_long");
			double map_top_right_lat = json.getDouble("map_top_right_lat");
			double map_bottom_left_long = json.getDouble("map_bottom_left_long");
			double map_bottom_left_lat = json.getDouble("map_bottom_left_lat");
			
			cornerMap.put("map_id", map_id);
			cornerMap.put("map_top_left_long", map_top_left_long);
			cornerMap.put("map_top_left_lat", map_top_left_lat);
			cornerMap.put("map_top_right_long", map_top_right_long);
			cornerMap.put("map_top_right_lat", map_top_right_lat);
			cornerMap.put("map_bottom_left_long", map_bottom_left_long);
			cornerMap.put("map_bottom_left_lat", map_bottom_left_lat);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return cornerMap;
	}
	
	/**
	 * Builds one guide event row; all fifteen keys are required, and id is read as a string.
	 */
	public static ContentValues guideEventDataParser(JSONObject json) {
		ContentValues event = new ContentValues();
		
		try{
			String id = json.getString("id");
			int guide_id = json.getInt("guide_id");
			String name = json.getString("name");
			String content = json.getString("content");
			String image_filepath = json.getString("image_filepath");
			int display_type = json.getInt("display_type");
			int is_display_text = json.getInt("is_display_text");
			String display_text = json.getString("display_text");
			String display_image_filepath = json.getString("display_image_filepath");
			String display_gif_filepath = json.getString("display_gif_filepath");
			int is_display_music = json.getInt("is_display_music");
			String display_music_filepath = json.getString("display_music_filepath");
			int display_music_repeat = json.getInt("display_music_repeat");
			int display_time = json.getInt("display_time");
			int show_dialog = json.getInt("show_dialog");
			
			event.put("id", id);
			event.put("guide_id", guide_id);
			event.put("name", name);
			event.put("content", content);
			event.put("image_filepath", image_filepath);
			event.put("display_type", display_type);
			event.put("is_display_text", is_display_text);
			event.put("display_text", display_text);
			event.put("display_image_filepath", display_image_filepath);
			event.put("display_gif_filepath", display_gif_filepath);
			event.put("is_display_music", is_display_music);
			event.put("display_music_filepath", display_music_filepath);
			event.put("display_music_repeat", display_music_repeat);
			event.put("display_time", display_time);
			event.put("show_dialog", show_dialog);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return event;
	}
	
	/**
	 * Builds one event trigger row; all four values are read as strings, and event_id refers to
	 * the id stored by guideEventDataParser.
	 */
	public static ContentValues guideEventTriggerDataParser(JSONObject json) {
		ContentValues event_trigger = new ContentValues();
		
		try{
			String id = json.getString("id");
			String event_id = json.getString("event_id");
			String type = json.getString("type");
			String value = json.getString("value");
			
			event_trigger.put("id", id);
			event_trigger.put("event_id", event_id);
			event_trigger.put("type", type);
			event_trigger.put("value", value);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return event_trigger;
	}
	
	/**
	 * Builds one multiple-route row; all keys are required, and detail is kept as an unparsed
	 * string.
	 */
	public static ContentValues guideMultipleRouteDataParser(JSONObject json) {
		ContentValues multiple_route = new ContentValues();
		
		try{
			String id = json.getString("id");
			int guide_id = json.getInt("guide_id");
			String name = json.getString("name");
			String content = json.getString("content");
			String image = json.getString("image");
			String image_filepath = json.getString("image_filepath");
			int spot_key_id = json.getInt("spot_key_id");
			String detail = json.getString("detail");
			
			multiple_route.put("id", id);
			multiple_route.put("guide_id", guide_id);
			multiple_route.put("name", name);
			multiple_route.put("content", content);
			multiple_route.put("image", image);
			multiple_route.put("image_filepath", image_filepath);
			multiple_route.put("spot_key_id", spot_key_id);
			multiple_route.put("detail", detail);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return multiple_route;
	}
	
	/**
	 * Builds one route detail row; multiple_route_id refers to the id stored by
	 * guideMultipleRouteDataParser, and count is the only integer field.
	 */
	public static ContentValues guideMultipleRouteDetailDataParser(JSONObject json) {
		ContentValues multiple_route_detail = new ContentValues();
		
		try{
			String id = json.getString("id");
			String multiple_route_id = json.getString("multiple_route_id");
			String name = json.getString("name");
			String content = json.getString("content");
			String image = json.getString("image");
			String image_filepath = json.getString("image_filepath");
			String route = json.getString("route");
			int count = json.getInt("count");
			
			multiple_route_detail.put("id", id);
			multiple_route_detail.put("multiple_route_id", multiple_route_id);
			multiple_route_detail.put("name", name);
			multiple_route_detail.put("content", content);
			multiple_route_detail.put("image", image);
			multiple_route_detail.put("image_filepath", image_filepath);
			multiple_route_detail.put("route", route);
			multiple_route_detail.put("count", count);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return multiple_route_detail;
	}
}
