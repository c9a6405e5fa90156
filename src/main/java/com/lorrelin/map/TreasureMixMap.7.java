package com.lorrelin.map;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.TourRatingDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.qozix.tileview.TileView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MapView
 */

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {
    /**
     * Receives the user's previous comment. A rank of 0 with null content means there is none yet.
     */
    interface CommentListener{
        void onComment(int rank, String content);
    }

    SearchView mSearchView;
    boolean adViewOn;
    AdView adBannerView;
    boolean otherActivity, onDestroy;
    EventView eventView;
    ExhibitorsView mExhibitorsView;
    Dialog backDialog;
    /**
     * Holds -1 when no marker is selected.
     */
    int selectedMarkerId;
    ArrayList<ImageView> markerList;
    /**
     * Maps each marker view to its marker id; updateSelectedMarker looks it up in reverse.
     */
    HashMap<ImageView, Integer> markerMap;
    TileView tileView;

    private void leaveMapWithRating(){
        // The banner view is handed to each new rating dialog. Clearing the old dialog's ad frame
        // detaches it first, because an Android view that still has a parent cannot be added to
        // another layout.
        if (backDialog != null) {
            if(backDialog.isShowing())
                backDialog.dismiss();
            //release ad view
            RelativeLayout banner_frame = backDialog.findViewById(R.id.adFrame);
            if (banner_frame != null) {
                banner_frame.removeAllViews();
            }
        }
        // Exit rating dialog. A rank above 0 uploads the comment and leaves only after the server
        // accepts it. A rank of 0 or less does nothing, and cancelling leaves the map without
        // sending anything.
        backDialog = TourRatingDialog.getTourRatingDialog(this, null, null, null, new TourRatingDialog.RatingMethod() {
            @Override
            public void onRating(final int rank, final String msg) {
                TreasureMixMap.this.hideSoftKeyboard();
                if (rank > 0) {
                    TreasureMixMap.this.showProgressDialog();
                    // The upload body is built off the UI thread. Volley delivers onResponse and
                    // onErrorResponse on the main thread, so those callbacks can close the
                    // progress dialog and show toasts directly.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                JSONObject jsonObject = new JSONObject();
                                // The rank is sent as a string, and a null message is sent as an
                                // empty string.
                                jsonObject.put("guide_comment_rank", Integer.toString(rank));
                                if(msg==null)
                                    jsonObject.put("guide_comment_content", "");
                                else
                                    jsonObject.put("guide_comment_content", msg);
                                jsonObject.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                // When no user is cached, the token data is reloaded from the
                                // local database and checked once more. If there is still no user,
                                // -1 is sent as the user id.
                                long userId = -1;
                                if(StaticVarRestore.userO != null){
                                    userId = StaticVarRestore.userO.getUserId();
                                }
                                else{
                                    CallDBSQLMethod.getUserTokenData(TreasureMixMap.this);
                                    if(StaticVarRestore.userO != null){
                                        userId = StaticVarRestore.userO.getUserId();
                                    }
                                }
                                // The id is narrowed from long to int before it goes into the
                                // body.
                                jsonObject.put("user_id", (int)userId);
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                        Request.Method.POST, "https://service.example/api/guide/comment/upload", jsonObject,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                TreasureMixMap.this.closeProgressDialog();
                                                try {
                                                    String rtnCode = response.getString("RtnCode");
                                                    // Only "S" counts as success. It flags the guide
                                                    // info view for refresh, records that a comment
                                                    // exists, and closes the map. Any other code, or a
                                                    // missing RtnCode, keeps the user on the map with a
                                                    // network message.
                                                    if (rtnCode.equals("S")) {
                                                        StaticVarRestore.updateGuideInfoView = true;
                                                        StaticVarRestore.hasGuideComment = true;
                                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                                                        TreasureMixMap.this.finishActivity();
                                                    } else{
                                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        TreasureMixMap.this.closeProgressDialog();
                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                MySingleton.getInstance(TreasureMixMap.this).addToRequestQueue(jsonObjectRequest);
                            }catch (JSONException e) {
                                // A JSONException here is thrown on the worker thread, so closing
                                // the progress dialog and showing the toast must be posted to the
                                // UI thread.
                                TreasureMixMap.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TreasureMixMap.this.closeProgressDialog();
                                        TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                TreasureMixMap.this.finishActivity();
            }
        }, adBannerView);
        if(!backDialog.isShowing())
            backDialog.show();
    }

    private void openRatingBoard(){
        // The user's existing comment is fetched first so the dialog opens with it prefilled. If
        // the download fails, no dialog is shown.
        downloadComment(new TreasureMixMap.CommentListener() {
            @Override
            public void onComment(final int rank, final String content) {
                if(backDialog!=null) {
                    if (backDialog.isShowing())
                        backDialog.dismiss();
                    //release ad view
                    RelativeLayout banner_frame = backDialog.findViewById(R.id.adFrame);
                    if (banner_frame != null) {
                        banner_frame.removeAllViews();
                    }
                }
                // Same upload flow as the exit dialog, but pre-filled with the downloaded rank and
                // content. Here cancelling only closes the dialog and stays on the map.
                backDialog = TourRatingDialog.getTourRatingDialog(TreasureMixMap.this, getString(R.string.menu_map_rate_hint), new TourRatingDialog.DialogButtonMethod() {
                    @Override
                    public void onClick() {
                        //do nothing
                    }
                }, null, new TourRatingDialog.RatingMethod() {
                    @Override
                    public void onRating(final int rank, final String msg) {
                        TreasureMixMap.this.hideSoftKeyboard();
                        if (rank > 0) {
                            TreasureMixMap.this.showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("guide_comment_rank", Integer.toString(rank));
                                        if(msg==null)
                                            jsonObject.put("guide_comment_content", "");
                                        else
                                            jsonObject.put("guide_comment_content", msg);
                                        jsonObject.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                        long userId = -1;
                                        if(StaticVarRestore.userO != null){
                                            userId = StaticVarRestore.userO.getUserId();
                                        }
                                        else{
                                            CallDBSQLMethod.getUserTokenData(TreasureMixMap.this);
                                            if(StaticVarRestore.userO != null){
                                                userId = StaticVarRestore.userO.getUserId();
                                            }
                                        }
                                        jsonObject.put("user_id", (int)userId);
                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                                Request.Method.POST, "https://service.example/api/guide/comment/upload", jsonObject,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        TreasureMixMap.this.closeProgressDialog();
                                                        try {
                                                            String rtnCode = response.getString("RtnCode");
                                                            if (rtnCode.equals("S")) {
                                                                StaticVarRestore.updateGuideInfoView = true;
                                                                StaticVarRestore.hasGuideComment = true;
                                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                                                                TreasureMixMap.this.finishActivity();
                                                            } else
                                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                        } catch (JSONException e) {
                                                            TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                TreasureMixMap.this.closeProgressDialog();
                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        MySingleton.getInstance(TreasureMixMap.this).addToRequestQueue(jsonObjectRequest);
                                    }catch (JSONException e) {
                                        TreasureMixMap.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TreasureMixMap.this.closeProgressDialog();
                                                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    // Unlike the exit dialog, cancelling here does not finish the activity.
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }, adBannerView, rank, content);
                // The dialog is shown only if it is not already on screen.
                if(backDialog != null)
                    if(!backDialog.isShowing())
                        backDialog.show();
            }
        });
    }

    /**
     * Shows a progress dialog until the request ends. The listener is called only on an "S" reply;
     * every other outcome ends in a long network toast.
     */
    public void downloadComment(final CommentListener commentListener){
        TreasureMixMap.this.showProgressDialog();
        UserObject userObject = TreasureMixMap.this.getUserObject();
        // Without a user object, -1 is sent as the user id.
        long userId = -1;
        if(userObject!=null){
            userId = userObject.getUserId();
        }
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(StaticVarRestore.gamePlayO.getGameId())));
        String url = ApiConnection.addGetDataToUrl("https://service.example/api/guide/comment/list", nameValuePairs);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                TreasureMixMap.this.closeProgressDialog();
                String rtnCode;
                boolean valid = false;
                try {
                    rtnCode = response.getString("RtnCode");
                    // "E" and "F1" are failures, and any code other than "S" is treated the same
                    // way.
                    if(rtnCode.equals("E") || rtnCode.equals("F1")){
                        valid =false;
                    }
                    else if(rtnCode.equals("S")){
                        JSONObject rtnData = response.getJSONObject("RtnData");
                        // A JSON null "self" reads back through getString as the string "null",
                        // meaning the user has not commented yet.
                        if("null".equals(rtnData.getString("self"))){
                            commentListener.onComment(0, null);
                            valid = true;
                        }
                        else{
                            JSONObject jsonObject = rtnData.getJSONObject("self");
                            if(jsonObject!=null){
                                int rank = jsonObject.getInt("guide_comment_rank");
                                String content = jsonObject.getString("guide_comment_content");
                                commentListener.onComment(rank, content);
                                valid = true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the code was not "S" or parsing threw. The listener has not been
                // called in that case.
                if(!valid){
                    TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(),
                            R.string.network_message, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TreasureMixMap.this.closeProgressDialog();
                TreasureMixMap.this.customToast(TreasureMixMap.this.getApplicationContext(),
                        R.string.network_message, Toast.LENGTH_LONG).show();
            }
        });
        MySingleton.getInstance(TreasureMixMap.this).addToRequestQueue(jsonObjectRequest);
    }

    //initial ad banner
    private void initialBannerAds() {
        // With no game loaded, or noAd set to 1, adBannerView is never created and stays null when
        // it is passed to the rating dialogs.
        boolean noAd = StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getNoAd() == 1;
        if(noAd)
            return;
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(TreasureMixMap.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Devices listed here are served test ads instead of live ones.
        List<String> testDeviceIds = Arrays.asList("E2FF8DFF2EB1CD794C7D6DE97B935E13");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        adBannerView = new AdView(this);
        String adUnitId = getString(R.string.admob_unit_id_map_exit_rating_banner);
        adBannerView.setAdUnitId(adUnitId);
        adBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // The ad error code is used as the log tag.
                Log.e(Integer.toString(loadAdError.getCode()), loadAdError.getMessage());
            }
        });

        // Request for Ads
        adBannerView.setAdSize(AdSize.SMART_BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adBannerView.loadAd(adRequest);
    }

    private void finishActivity(){
        // The leave record is written before finish() so every exit through this method is logged.
        recordLeave();
        otherActivity = true;
        onDestroy = true;
        finish();
    }

    private void recordLeave(){
        // A row is stored with the guide id as an int, the local time in the pattern below, and
        // the type "leave_map".
        long guideId = StaticVarRestore.gamePlayO.getGameId();
        ContentValues values = new ContentValues();
        values.put("guide_id", (int)guideId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time_s = sdf.format(new Date());
        values.put("time", time_s);
        values.put("type", "leave_map");
        CallDBSQLMethod.InsertDataBaseData(this, "user_behavior_record_data", values);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * 置中 Tile
     */
    public void frameTo(final double x, final double y) {
        // Only positive coordinates are centred; zero or negative values are ignored.
        if(x>0 && y>0 &&tileView!=null) {
            // Centring is queued on the view's UI thread instead of running at once.
            tileView.post(new Runnable() {
                public void run() {
                    // tileView is checked again in case it was cleared before the queued task ran.
                    if (tileView != null)
                        tileView.slideToAndCenter(x, y);
                }
            });
        }
    }

    private void updateSelectedMarker(boolean frame, int markerId){
        // Reset first, so selectedMarkerId stays -1 when the id matches no marker.
        selectedMarkerId = -1;
        ImageView currentMarker = null;
        // markerMap is searched by value for the first view carrying markerId.
        for(Map.Entry<ImageView, Integer> entry: markerMap.entrySet()){
            if(entry.getValue()==markerId){
                currentMarker = entry.getKey();
                break;
            }
        }
        // With a match, the chosen marker gets the large 44x66 dp icon. Every other marker is
        // redrawn at 31x46 dp by its finished and image-recognition state.
        if(currentMarker!=null) {
            StagePlayObject stageObj = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
            int keyId = stageObj.getSpotKeyId();
            //seat marker highlight
            boolean isFinish = stageObj.getStageFinish();
            for (ImageView marker : markerList) {
                if (marker.equals(currentMarker)) {
                    if(isFinish){
                        // A finished stage uses the "done" variant of the chosen icon.
                        marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 44),
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 66),
                                GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_chosen_done_with_info_icon)));
                    }
                    else {
                        marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 44),
                                (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 66),
                                GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_chosen_with_info_icon)));
                    }
                    // Set only when the matched view is also in markerList.
                    selectedMarkerId = markerId;
                }
                else {
                    // Markers whose id maps to no stage get -1 here and keep their current image.
                    int temp_keyId = getMarkerSpotKeyId(markerMap.get(marker));
                    if (temp_keyId != -1) {
                        boolean isFinish_temp = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageFinish();
                        boolean imageRecognition = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageRecognitionCheck();
                        if (isFinish_temp) {
                            if (imageRecognition) {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_done_icon)));
                            } else {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_done_icon)));
                            }
                        } else {
                            if (imageRecognition) {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_icon)));
                            } else {
                                marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                        (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                        GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_icon)));
                            }
                        }
                    }
                }
            }
            // The preview follows the selected stage's spot key id.
            showPreview(keyId);
        }
        else{
            //seat marker highlight
            for (ImageView marker : markerList) {
                int temp_keyId = getMarkerSpotKeyId(markerMap.get(marker));
                if (temp_keyId != -1) {
                    boolean isFinish_temp = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageFinish();
                    boolean imageRecognition = StaticVarRestore.gamePlayO.getStageByKeyId(temp_keyId).getStageRecognitionCheck();
                    if (isFinish_temp) {
                        if (imageRecognition) {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_done_icon)));
                        } else {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_done_icon)));
                        }
                    } else {
                        if (imageRecognition) {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_icon)));
                        } else {
                            marker.setImageBitmap(BitmapUtils.scaleBitmap(
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31),
                                    (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46),
                                    GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_icon)));
                        }
                    }
                }
            }
            showPreview(-1);
        }
    }

    /**
     * Returns the spot key id of the first stage with this marker id, or -1 if none matches.
     */
    private int getMarkerSpotKeyId(int markerId){
        int keyId = -1;
        for(StagePlayObject stageObject: StaticVarRestore.gamePlayO.getStageList()){
            if(stageObject.getMarkerId()==markerId){
                keyId = stageObject.getSpotKeyId();
                break;
            }
        }
        return keyId;
    }

    /**
     * Opens the stage dialog only when no ad view is up and no search, exhibitor or event panel is
     * showing. Otherwise the call is dropped without notice.
     */
    private void callStageDialog(final int keyId, final int type, final boolean showQuestion){
        boolean searchVisible = false;
        if(mSearchView!=null){
            if(mSearchView.isSearchViewShowing())
                searchVisible = true;
        }
        boolean exhibitorsVisible = false;
        if(mExhibitorsView!=null){
            if(mExhibitorsView.isExhibitorsViewShowing()){
                exhibitorsVisible = true;
            }
        }
        boolean eventVisible = false;
        if(eventView!=null){
            if(eventView.isEventViewShowing()){
                eventVisible = true;
            }
        }
        if(!adViewOn && !eventVisible && !searchVisible && !exhibitorsVisible){
            executeCallStageDialog(keyId, type, showQuestion);
        }
    }
}
