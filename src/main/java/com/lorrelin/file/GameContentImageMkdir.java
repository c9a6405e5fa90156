/*
 * Downloads the images a stage needs and records what each download returns in one row of a
 * per-content-type table. Each method reads every image key it knows from the JSON object and
 * skips a key whose value equals "null_string". Otherwise it passes the key, game id, stage id and
 * value to DownloadServerFile.downloadFile and puts the result under the key plus "_uri". If
 * anything was collected, one call then updates the table row whose content_type_id equals typeId.
 * Results come back as the strings "success" or "fail", and the methods share only the log TAG.
 */
package com.lorrelin.file;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lorrelin.network.DownloadServerFile;
import com.lorrelin.sqlite.CallDBSQLMethod;

import org.json.JSONObject;

public class GameContentImageMkdir {

    /**
     * Log tag for every error logged in this class; it is public, static and not final, so other
     * code can read or reassign it.
     */
    public static String TAG = "GameContentImageMkdir";

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeRumorImage()
     * functionality: download the rumor stage images and store their uris in content_type_rumor
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeRumorImage(final JSONObject obtainObj, Context mContext,
                                                    final int gameId, final int stageId, final int typeId) {
        // Collected values for a single update; each key is the JSON key with "_uri" appended and
        // is used as a column name of content_type_rumor.
        ContentValues values = new ContentValues();
        try {
                // getString throws JSONException when a key is absent, and the catch turns that
                // into "fail" before any row is written. Every listed key must therefore be
                // present, with "null_string" marking an image the stage lacks.
                if(!obtainObj.getString("center_image_happy").equals("null_string")) {
                                // The first argument repeats the JSON key; the value downloadFile
                                // returns is what lands in the column.
                                values.put("center_image_happy_uri", DownloadServerFile.downloadFile("center_image_happy",
                                        gameId, stageId, obtainObj.getString("center_image_happy")));
                }
                if(!obtainObj.getString("center_image_peace").equals("null_string")) {
                        values.put("center_image_peace_uri", DownloadServerFile.downloadFile("center_image_peace",
                                gameId, stageId, obtainObj.getString("center_image_peace")));
                }
                if(!obtainObj.getString("center_image_angry").equals("null_string")) {
                        values.put("center_image_angry_uri", DownloadServerFile.downloadFile("center_image_angry",
                                gameId, stageId, obtainObj.getString("center_image_angry")));
                }
                // Keys are handled in a fixed order. If "center_image_angry_left" is missing, the
                // three downloads before it have already run, yet the method returns "fail"
                // without updating the table.
                if(!obtainObj.getString("center_image_angry_left").equals("null_string")) {
                    values.put("center_image_angry_left_uri", DownloadServerFile.downloadFile("center_image_angry_left",
                            gameId, stageId, obtainObj.getString("center_image_angry_left")));
                }
                if(!obtainObj.getString("center_image_angry_right").equals("null_string")) {
                        values.put("center_image_angry_right_uri", DownloadServerFile.downloadFile("center_image_angry_right",
                                gameId, stageId, obtainObj.getString("center_image_angry_right")));
                }
                if(!obtainObj.getString("move_image_left").equals("null_string")) {
                        values.put("move_image_left_uri", DownloadServerFile.downloadFile("move_image_left",
                                gameId, stageId, obtainObj.getString("move_image_left")));
                }
                if(!obtainObj.getString("move_image_right").equals("null_string")) {
                        values.put("move_image_right_uri", DownloadServerFile.downloadFile("move_image_right",
                                gameId, stageId, obtainObj.getString("move_image_right")));
                }
                // background_image is read by every method here except the one for content_type_1.
                if(!obtainObj.getString("background_image").equals("null_string")) {
                    values.put("background_image_uri", DownloadServerFile.downloadFile("background_image",
                            gameId, stageId, obtainObj.getString("background_image")));
                }

            // When every key is "null_string", nothing is written and the method still reports
            // "success"; an empty ContentValues is never passed to the update.
            if(values.size() > 0) {
                // The where clause is built by concatenation, so typeId 12 gives "content_type_id
                // = 12". Every row with that id in content_type_rumor receives the new values, and
                // a false result becomes "fail".
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_rumor",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }

        } catch (Exception e) {
            // Any exception, whether from a JSON lookup, a download or the update, ends the method
            // here; only its toString is logged, not the stack trace.
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeWineImage()
     * functionality: download the wine stage images and store their uris in content_type_wine
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeWineImage(final JSONObject obtainObj, Context mContext,
                                                   final int gameId, final int stageId, final int typeId) {
        // Same sequence as the rumor method, with center_image_empty, center_image_low,
        // center_image_high, center_image_full and background_image written to content_type_wine.
        ContentValues values = new ContentValues();
        try {
                // Only the exact string "null_string" skips a key; an empty string or any other
                // value is still passed to downloadFile.
                if(!obtainObj.getString("center_image_empty").equals("null_string")) {
                            values.put("center_image_empty_uri", DownloadServerFile.downloadFile( "center_image_empty",
                                    gameId, stageId, obtainObj.getString("center_image_empty")));
                }
                if(!obtainObj.getString("center_image_low").equals("null_string")) {
                        values.put("center_image_low_uri", DownloadServerFile.downloadFile("center_image_low",
                                gameId, stageId, obtainObj.getString("center_image_low")));
                }
                if(!obtainObj.getString("center_image_high").equals("null_string")) {
                        values.put("center_image_high_uri", DownloadServerFile.downloadFile("center_image_high",
                                gameId, stageId, obtainObj.getString("center_image_high")));
                }
                if(!obtainObj.getString("center_image_full").equals("null_string")) {
                        values.put("center_image_full_uri", DownloadServerFile.downloadFile("center_image_full",
                                gameId, stageId, obtainObj.getString("center_image_full")));
                }
                if(!obtainObj.getString("background_image").equals("null_string")) {
                    values.put("background_image_uri", DownloadServerFile.downloadFile("background_image",
                            gameId, stageId, obtainObj.getString("background_image")));
                }

            // With all five keys set to "null_string" the result is "success" and
            // content_type_wine is left untouched.
            if(values.size() > 0) {
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_wine",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeMoveImage()
     * functionality: download the move stage images and store their uris in content_type_move
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeMoveImage(final JSONObject obtainObj, Context mContext,
                                                   final int gameId, final int stageId, final int typeId) {
        // Move stage: hint_image, target_image and background_image, in that order, go into
        // content_type_move.
        ContentValues values = new ContentValues();
        try {
                if(!obtainObj.getString("hint_image").equals("null_string")) {
                            values.put("hint_image_uri", DownloadServerFile.downloadFile("hint_image",
                                    gameId, stageId, obtainObj.getString("hint_image")));
                }
                if(!obtainObj.getString("target_image").equals("null_string")) {
                        values.put("target_image_uri", DownloadServerFile.downloadFile("target_image",
                                gameId, stageId, obtainObj.getString("target_image")));
                }
                if(!obtainObj.getString("background_image").equals("null_string")) {
                    values.put("background_image_uri", DownloadServerFile.downloadFile("background_image",
                            gameId, stageId, obtainObj.getString("background_image")));
                }

            // The update picks the row by typeId alone, so stageId affects the downloads but not
            // which row of content_type_move is changed.
            if(values.size() > 0) {
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_move",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeVoiceImage()
     * functionality: download the voice stage images and store their uris in content_type_voice
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeVoiceImage(final JSONObject obtainObj, Context mContext,
                                                  final int gameId, final int stageId, final int typeId) {
        // The voice stage uses two keys; when both are downloaded, values holds question_image_uri
        // and background_image_uri, and the update sets both columns at once.
        ContentValues values = new ContentValues();
        try {

                if(!obtainObj.getString("question_image").equals("null_string")) {
                            values.put("question_image_uri", DownloadServerFile.downloadFile("question_image",
                                    gameId, stageId, obtainObj.getString("question_image")));
                }
                if(!obtainObj.getString("background_image").equals("null_string")) {
                    values.put("background_image_uri", DownloadServerFile.downloadFile("background_image",
                            gameId, stageId, obtainObj.getString("background_image")));
                }

            // values.size() counts only the keys put above, so one downloaded image out of the two
            // is enough to trigger an update of that single column.
            if(values.size() > 0) {
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_voice",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeBoatImage()
     * functionality: download the boat stage images and store their uris in content_type_boat
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeBoatImage(final JSONObject obtainObj, Context mContext,
                                                    final int gameId, final int stageId, final int typeId) {
        // Boat stage: shake_image_1 and shake_image_2 are separate keys and columns, followed by
        // target_image and background_image.
        ContentValues values = new ContentValues();
        try {
                if(!obtainObj.getString("shake_image_1").equals("null_string")) {
                            values.put("shake_image_1_uri", DownloadServerFile.downloadFile("shake_image_1",
                                    gameId, stageId, obtainObj.getString("shake_image_1")));
                }
                if(!obtainObj.getString("shake_image_2").equals("null_string")) {
                    values.put("shake_image_2_uri", DownloadServerFile.downloadFile("shake_image_2",
                            gameId, stageId, obtainObj.getString("shake_image_2")));
                }
                if(!obtainObj.getString("target_image").equals("null_string")) {
                    values.put("target_image_uri", DownloadServerFile.downloadFile("target_image",
                            gameId, stageId, obtainObj.getString("target_image")));
                }
                if(!obtainObj.getString("background_image").equals("null_string")) {
                    values.put("background_image_uri", DownloadServerFile.downloadFile("background_image",
                            gameId, stageId, obtainObj.getString("background_image")));
                }

            if(values.size() > 0) {
                // A false return from UpdateDataBaseData is reported as "fail"; files already
                // downloaded above are not removed here.
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_boat",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeDragonImage()
     * functionality: download the dragon stage images and store their uris in content_type_dragon
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeDragonImage(final JSONObject obtainObj, Context mContext,
                                                    final int gameId, final int stageId, final int typeId) {
        // Dragon stage: target_image, target_hit_image, move_image and background_image, in that
        // order, go into content_type_dragon.
        ContentValues values = new ContentValues();
        try {
                if(!obtainObj.getString("target_image").equals("null_string")) {
                            values.put("target_image_uri", DownloadServerFile.downloadFile("target_image",
                                    gameId, stageId, obtainObj.getString("target_image")));
                }
                if(!obtainObj.getString("target_hit_image").equals("null_string")) {
                    values.put("target_hit_image_uri", DownloadServerFile.downloadFile("target_hit_image",
                            gameId, stageId, obtainObj.getString("target_hit_image")));
                }
                if(!obtainObj.getString("move_image").equals("null_string")) {
                    values.put("move_image_uri", DownloadServerFile.downloadFile("move_image",
                            gameId, stageId, obtainObj.getString("move_image")));
                }
                if(!obtainObj.getString("background_image").equals("null_string")) {
                    values.put("background_image_uri", DownloadServerFile.downloadFile("background_image",
                            gameId, stageId, obtainObj.getString("background_image")));
                }

            if(values.size() > 0) {
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_dragon",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }

    /*********************************************************************************
     *
     * function name: mkdirsContentTypeIdOneImage()
     * functionality: download the stage content image and store its uri in content_type_1
     *
     * ******************************************************************************/
    public static String mkdirsContentTypeIdOneImage(final JSONObject obtainObj, Context mContext,
                                                       final int gameId, final int stageId, final int typeId) {
        // Only stage_content_image is read, so at most one column of content_type_1 is updated. A
        // "null_string" value makes the call a no-op that returns "success".
        ContentValues values = new ContentValues();
        try {
                if(!obtainObj.getString("stage_content_image").equals("null_string")) {
                    values.put("stage_content_image_uri", DownloadServerFile.downloadFile("stage_content_image",
                            gameId, stageId, obtainObj.getString("stage_content_image")));
                }

            if(values.size() > 0) {
                boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, values, "content_type_1",
                        "content_type_id = " + typeId);
                if(!result)
                    return "fail";
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        }
        return "success";
    }
}
