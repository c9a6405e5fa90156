/*
 * Serializes a game and its stages into a JSONObject, loading each referenced image from its URI,
 * resizing it with ScaleBitmap to 640 by 640 and storing the string from GetBitmapByteString.
 * Boolean flags become 1 or 0 integers, and missing images become either an absent key or the
 * literal "null_string", depending on the field. Each stage goes into its own JSONObject, and
 * these are collected in a JSONArray under "stagelist". A JSONException stops the build, is
 * logged, and the object built so far is returned.
 */
package com.lorrelin.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorrelin.bitmap.GetBitmapByteString;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ScaleBitmap;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.StageObject;
import com.lorrelin.utility.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectParser {

    public static JSONObject gameToJSONParser(Context con, GameObject gameorg) {

        Bitmap logoImg;
        JSONObject gameObject = new JSONObject();
        GameObject game = gameorg;
        try {
            gameObject.put("game_name", game.getGameName());
            gameObject.put("publicity", game.getPublicity());
            gameObject.put("game_intro", game.getGameIntro());
            gameObject.put("game_type", game.getGameType());
            // The sequence flag is stored as an integer, 1 for true and 0 for false, not as a JSON
            // boolean.
            if (game.getGameStageSquence()) {
                gameObject.put("stage_squence", 1);
            } else {
                gameObject.put("stage_squence", 0);
            }
            if(game.getGameImgUri() != null) {
                logoImg = ScaleBitmap.getResizedBitmap(
                        GetRecyclableBitmap.img_catch(con, game.getGameImgUri())
                        , 640, 640);

                gameObject.put("game_img", GetBitmapByteString.getBitmapByteStringFromBitmap(logoImg,con));
            } else {
                // With org.json, putting a null value removes the key, so a game without an image
                // has no "game_img" entry at all.
                gameObject.put("game_img", null);
            }

            JSONArray stageContainer = new JSONArray();
            JSONObject stageObject;

            Bitmap locationImg;
            Bitmap recognitionImg;
            Bitmap resultImg;
            for(StageObject stage : game.getStageList()) {

                stageObject = new JSONObject();
                stageObject.put("stage_id", stage.getStageId());
                stageObject.put("stage_name", stage.getStageName());
                stageObject.put("stage_intro", stage.getStageIntro());


                // When the stage has no image of its own, "stage_img" falls back to the
                // recognition scene image. Either way the key is written, and in the fallback it
                // holds the same picture as "recognition_scene_img".
                if(!stage.getStageImageUri().equals(Constant.NULL_URI)) {
                    locationImg = ScaleBitmap.getResizedBitmap(
                            GetRecyclableBitmap.img_catch(con, stage.getStageImageUri())
                            , 640, 640);
                    stageObject.put("stage_img", GetBitmapByteString.getBitmapByteStringFromBitmap(locationImg, con));

                } else {

                    locationImg = ScaleBitmap.getResizedBitmap(
                            GetRecyclableBitmap.img_catch(con, stage.getRecognitionSceneUri())
                            , 640, 640);
                    stageObject.put("stage_img", GetBitmapByteString.getBitmapByteStringFromBitmap(locationImg, con));
                }

                if(!stage.getRecognitionSceneUri().equals(Constant.NULL_URI)) {
                    recognitionImg = ScaleBitmap.getResizedBitmap(
                            GetRecyclableBitmap.img_catch(con, stage.getRecognitionSceneUri())
                            , 640, 640);

                    stageObject.put("recognition_scene_img", GetBitmapByteString.getBitmapByteStringFromBitmap(recognitionImg, con));
                } else {
                    // As with "game_img", a null here leaves the key out of the stage object.
                    stageObject.put("recognition_scene_img", null);
                }

                // "stage_recognition_check" is 1 only when the stage's check is on and a result
                // URI other than "null_string" exists. Every other path writes 0 together with the
                // placeholder string.
                if(stage.getStageRecognitionCheck()) {
                    if(stage.getRecognitionResultUri().equals("null_string")) {
                        stageObject.put("recognition_result_img", "null_string");
                        stageObject.put("stage_recognition_check", 0);
                    }else{
                        resultImg = ScaleBitmap.getResizedBitmap(
                                GetRecyclableBitmap.img_catch(con, stage.getRecognitionResultUri())
                                , 640, 640);
                        stageObject.put("recognition_result_img", GetBitmapByteString.getBitmapByteStringFromBitmap(resultImg, con));
                        stageObject.put("stage_recognition_check", 1);
                    }
                } else {
                    stageObject.put("recognition_result_img", "null_string");
                    stageObject.put("stage_recognition_check", 0);

                }
                stageObject.put("recognition_result_text", stage.getResultText());

                // Content fields depend on the stage's content check: off writes 0 and type -1. On
                // writes the real type, but text and image are added only for type 1, so other
                // types carry just the check and type.
                if(stage.getStageContentCheck()) {
                    stageObject.put("content_check", 1);
                    stageObject.put("content_type", stage.getStageContentType());
                    if(stage.getStageContentType() == 1) {
                        stageObject.put("stage_content_text", stage.getStageContentText());
                        if(!stage.getStageContentOneImageUri().equals(Constant.NULL_URI)) {
                            // resultImg is reused here for the content image. Its earlier value
                            // from the recognition result has already been encoded and is no
                            // longer needed.
                            resultImg = ScaleBitmap.getResizedBitmap(
                                    GetRecyclableBitmap.img_catch(con, stage.getStageContentOneImageUri())
                                    , 640, 640);
                            stageObject.put("stage_content_image", GetBitmapByteString.getBitmapByteStringFromBitmap(resultImg, con));
                        } else {
                            stageObject.put("stage_content_image", "null_string");
                        }

                    }
                } else {
                    stageObject.put("content_check", 0);
                    stageObject.put("content_type", -1);
                }

                // Coordinates and the three orientation angles are copied unchanged from the
                // stage.
                stageObject.put("stage_long", stage.getStageLong());
                stageObject.put("stage_lat", stage.getStageLat());
                stageObject.put("stage_angle_x", stage.getStageOriX());
                stageObject.put("stage_angle_y", stage.getStageOriY());
                stageObject.put("stage_angle_z", stage.getStageOriZ());

                stageContainer.put(stageObject);
            }
            gameObject.put("stagelist", stageContainer);

        } catch (JSONException e) {
            // Nothing is rethrown, so the caller cannot tell a failed build from a full one except
            // by the keys that are missing.
            Log.e("GAME OBJECT", "JSON PARSE EXCEPTION");
        }

        return gameObject;
    }
}
