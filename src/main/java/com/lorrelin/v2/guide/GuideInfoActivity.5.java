package com.lorrelin.v2.guide;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideInfoActivity extends ImmersiveActivity {

    /**
     * Holds whether the banner has been requested; reset only when a load fails.
     */
    Runnable start;

    FrameLayout adBannerFrame;
    AdView adBannerView;
    boolean adLoad;

    /**
     * Strong reference for the Picasso target used in updateUserIconView.
     */
    Target imageTarget;

    /**
     * Replaced on every getGuideInfo call; only the latest thread is referenced.
     */
    Thread getGuideInfo;

    /**
     * Builds the banner at most once while a load is pending or done; a failed load clears the
     * flag so a later call can retry.
     */
    private void initialBannerAds() {
        if (adLoad) {
            return;
        }

        adLoad = true;

        final RelativeLayout adFrame = (RelativeLayout) findViewById(R.id.adFrame);
        adBannerFrame = (FrameLayout) findViewById(R.id.adBannerFrame);
        // Posted so the work runs on the UI thread after the frame is attached.
        adBannerFrame.post(new Runnable() {
            @Override
            public void run() {
                // Banner spans the screen minus 30dp; e.g. a 1080 px screen at density 3 gives
                // 1080 − 90 = 990 px.
                int bannerWidth = StaticVarRestore.screenWidth - (int) BitmapUtils.convertDpToPixel(GuideInfoActivity.this, 30);

                adBannerView = new AdView(GuideInfoActivity.this);
                adBannerView.setAdUnitId(getString(R.string.admob_unit_id_guide_info_banner));
                // Clears any earlier AdView so the frame never holds two banners.
                adBannerFrame.removeAllViews();
                adBannerFrame.addView(adBannerView);
                adBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The outer ad frame stays hidden until an ad actually loads, and is not
                        // touched once the activity is finishing.
                        if (!isFinishing() && adFrame != null) {
                            adFrame.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e(Integer.toString(loadAdError.getCode()), loadAdError.getMessage());
                        adLoad = false;
                    }
                });

                AdSize adSize = getAdSize(bannerWidth);
                adBannerView.setAdSize(adSize);
                AdRequest adRequest = new AdRequest.Builder().build();
                adBannerView.loadAd(adRequest);
            }
        });
    }

    /**
     * Converts a pixel width to dp for an adaptive anchored banner; e.g. 990 px at density 3 gives
     * 330 dp. A width of 0 falls back to the full display width.
     */
    private AdSize getAdSize(final int refWidth) {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = refWidth;

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * flow values: 0 error, 1 and 3 for the F1 and F2 replies, 2 success with a non-null ArGame.
     */
    public interface GuideInfoListener {
        void onDownloaded(int flow, ArGame arGame);
    }

    /**
     * Scrolls so the view sits about a third of the scroll view's height below the top; e.g. a
     * view at y 1200 in a 900 px tall ScrollView scrolls to 900.
     */
    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        Point childOffset = new Point();
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);

        int height = scrollViewParent.getHeight();
        scrollViewParent.smoothScrollTo(0, childOffset.y - (int) height / 3);
    }

    /**
     * Sums left and top offsets while walking up the parent chain until it reaches the scroll
     * view. The view must lie inside that ScrollView; otherwise the walk reaches a parent that is
     * not a ViewGroup and the cast throws.
     */
    private void getDeepChildOffset(final ViewGroup parent, final ViewParent child, final View descendant, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) child;
        accumulatedOffset.x += descendant.getLeft();
        accumulatedOffset.y += descendant.getTop();

        if (parentGroup.equals(parent))
            return;

        getDeepChildOffset(parent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Builds a geo URI that centres on the point and labels it; e.g. "25.03", "121.56", "Tour"
     * gives geo:25.03,121.56?q=25.03,121.56(Tour).
     */
    public Intent viewOnMap(String lat, String lng, String gameName) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        String uri = String.format("geo:%s,%s?q=%s,%s(%s)", lat, lng, lat, lng, gameName);
        Uri gmmIntentUri = Uri.parse(uri);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        return mapIntent;
    }

    public void pushShareAction(long game_id, String game_name, String game_intro) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String tmp_url = "https://guides.example/guide/" + game_id + "/preview";
        // Intros longer than 20 characters are cut to 20 plus "...", so a 25-character intro
        // becomes 23 characters. A null intro is concatenated as the text null.
        if (game_intro != null && game_intro.length() > 20) {
            game_intro = game_intro.substring(0, 20) + "...";
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, game_name + "\n" + game_intro + "\n" + tmp_url + "\n-" + getString(R.string.from) + " " + getString(R.string.app_name_ch_en));
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_game)));
    }

    /**
     * -1 means no type and returns null without scanning; the first matching id wins and no match
     * also returns null.
     */
    public String getTypeName(int typeId, ArrayList<IntegerStringPair> gameTypeArray) {
        if (typeId == -1) {
            return null;
        }

        for (IntegerStringPair tmp_object : gameTypeArray) {
            if (tmp_object.getInteger() == typeId) {
                return tmp_object.getString();
            }
        }
        return null;
    }

    /**
     * Starts a background thread that queues a GET request for one guide and reports through the
     * listener with a flow code: 0 for error or unknown reply, 1 for F1, 3 for F2 and 2 with the
     * parsed ArGame on success.
     */
    public void getGuideInfo(final Context context, final ArrayList<NameValuePair> pairs, final GuideInfoListener listener) {
        getGuideInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // Appends to the caller's list, so reusing the same list for a second call adds
                // another client_os pair.
                pairs.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                String tmp_url = ApiConnection.addGetDataToUrl("https://guides.example/api/guide/info", pairs);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, tmp_url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Parse the response on a worker thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing RtnCode throws into the outer catch, which reports
                                    // flow 0.
                                    String rtnCode = response.getString("RtnCode");
                                    // These three callbacks run on the parsing thread, while the
                                    // success and fallback paths post to the UI thread.
                                    if ("E".equals(rtnCode)) {
                                        listener.onDownloaded(0, null);
                                    } else if ("F1".equals(rtnCode)) {
                                        listener.onDownloaded(1, null);
                                    } else if ("F2".equals(rtnCode)) {
                                        listener.onDownloaded(3, null);
                                    } else if ("S".equals(rtnCode)) {
                                        // Every required field below uses a throwing getter, so
                                        // one missing or mistyped key aborts the whole parse and
                                        // reports flow 0.
                                        JSONObject tmp_obj = response.getJSONObject("RtnData");

                                        String guide_image = tmp_obj.getString("guide_image");
                                        final int guide_id = tmp_obj.getInt("guide_id");

                                        String guide_name = tmp_obj.getString("guide_name");
                                        String guide_intro = tmp_obj.getString("guide_intro");
                                        Bitmap loadingIcon = GetRecyclableBitmap.img_catch(context, R.drawable.loading_icon);

                                        int guide_type = tmp_obj.getInt("guide_type");

                                        int guide_rank_count = tmp_obj.getInt("guide_rank_count");
                                        String guide_spot_image_list = tmp_obj.getString("guide_spot_image_list");
                                        String user_name = tmp_obj.getString("user_nickname");

                                        double guide_rank = tmp_obj.getDouble("guide_rank");
                                        String guide_last_update_time = tmp_obj.getString("guide_update_time");
                                        String guide_region = tmp_obj.getString("city_name");
                                        String guide_region_eng = tmp_obj.getString("city_name_eng");
                                        String guide_region_jp = tmp_obj.getString("city_name_jp");
                                        int guide_version = tmp_obj.getInt("guide_version");

                                        int guide_zip_version = tmp_obj.getInt("guide_zip_version");
                                        int guide_pop_version = tmp_obj.getInt("guide_pop_version");
                                        int guide_view_count = tmp_obj.getInt("guide_view_count");

                                        String guide_small_image = tmp_obj.getString("guide_small_image");
                                        String guide_medium_image = tmp_obj.getString("guide_medium_image");

                                        long user_id = tmp_obj.getLong("user_id");
                                        String user_image = tmp_obj.getString("user_image");

                                        int is_publicity = tmp_obj.getInt("guide_publicity");
                                        long price = tmp_obj.getLong("guide_price");

                                        int is_purchased = 0;

                                        // is_purchased is only read for priced guides; a free
                                        // guide keeps 0 even if the server sends the key.
                                        if (price > 0) {
                                            is_purchased = tmp_obj.getInt("is_purchased");

                                            // A confirmed purchase is also recorded on the current
                                            // user, when one exists.
                                            if (is_purchased == 1) {
                                                UserObject mUserObject = getUserObject();
                                                if (mUserObject != null) {
                                                    mUserObject.addOwnedGuide(guide_id, context);
                                                }
                                            }
                                        }

                                        boolean is_spot_voice = tmp_obj.getInt("guide_spot_voice_check") == 1;
                                        int is_indoor = tmp_obj.getInt("guide_indoor_or_outdoor");

                                        int has_merch = 0;
                                        int has_ticket = 0;

                                        String ad_base = null;
                                        String ad_preview = null;
                                        // The advertisement block is optional; without it both ad
                                        // fields stay null.
                                        try {
                                            JSONObject ad_object = tmp_obj.getJSONObject("advertisement");
                                            ad_preview = ad_object.getString("preview");
                                            ad_base = ad_object.getString("cover");
                                        } catch (Exception e) {
                                            Log.d("GuideInfoActivity", "No Ad");
                                        }

                                        // has_merchandise and has_ticket are optional and default
                                        // to 0 when absent or not an integer.
                                        try {
                                            has_merch = tmp_obj.getInt("has_merchandise");
                                        } catch (Exception e) {

                                        }

                                        try {
                                            has_ticket = tmp_obj.getInt("has_ticket");
                                        } catch (Exception e) {

                                        }

                                        String zip_link = tmp_obj.getString("guide_zip");
                                        String popLink = tmp_obj.getString("guide_pop_url");
                                        String qrCode = tmp_obj.getString("guide_qrcode");
                                        String guide_mode = tmp_obj.getString("guide_mode");
                                        double guide_index_gps_lat = tmp_obj.getDouble("guide_index_gps_lat");
                                        double guide_index_gps_long = tmp_obj.getDouble("guide_index_gps_long");

                                        String guide_zip_size = tmp_obj.getString("guide_zip_size");

                                        int isFavorite = tmp_obj.getInt("is_favorite");
                                        int favoriteCount = tmp_obj.getInt("guide_favorite_count");

                                        String estimatedTimeHour = tmp_obj.getString("guide_estimated_time_hour");
                                        String estimatedTimeMinute = tmp_obj.getString("guide_estimated_time_minute");
                                        int puzzleDifficulty = tmp_obj.getInt("guide_puzzle_difficulty");
                                        int language = tmp_obj.getInt("guide_language");

                                        String guideReservation = tmp_obj.getString("guide_reservation");
                                        String guideSurvey = tmp_obj.getString("survey");
                                        ArrayList<ScheduleObject> scheduleList = new ArrayList<>();
                                        JSONArray scheduleArray = tmp_obj.getJSONArray("schedule");
                                        // Each schedule entry is tied to this guide's id; any
                                        // entry missing a field fails the whole response.
                                        for (int i = 0; i < scheduleArray.length(); i++) {
                                            JSONObject scheduleObject = scheduleArray.getJSONObject(i);
                                            int scheduleId = scheduleObject.getInt("schedule_id");
                                            String title = scheduleObject.getString("schedule_name");
                                            String description = scheduleObject.getString("schedule_description");
                                            String image = scheduleObject.getString("schedule_image");
                                            scheduleList.add(new ScheduleObject(scheduleId, title, description, image, guide_id, null));
                                        }

                                        String hashtags = tmp_obj.getString("guide_hashtag");
                                        String functionLink = tmp_obj.getString("function_link");
                                        int noAd = tmp_obj.getInt("guide_no_ad");

                                        int recommendLabel = tmp_obj.getInt("guide_recommend_label");
                                        String priceText = tmp_obj.getString("guide_price_text");

                                        final ArGame arGame = new ArGame(guide_id, loadingIcon, guide_name, guide_intro, guide_image, guide_rank, guide_type, guide_rank_count, guide_spot_image_list, user_name, guide_last_update_time, guide_region, guide_region_eng, guide_region_jp, guide_version, guide_zip_version, guide_pop_version, guide_view_count, guide_small_image, guide_medium_image, is_publicity, price, is_spot_voice, new UserObject(user_id, user_image, user_name, -1, -1, -1), null, is_indoor, ad_preview, ad_base, zip_link, popLink, guide_mode, guide_index_gps_lat, guide_index_gps_long, guide_zip_size,
                                                estimatedTimeHour, estimatedTimeMinute, puzzleDifficulty);

                                        arGame.setHasPurchased(is_purchased);
                                        arGame.setHasMerch(has_merch);
                                        arGame.setQRCode(qrCode);
                                        arGame.setHasTicket(has_ticket);
                                        arGame.setFavorite(isFavorite);
                                        arGame.setFavoriteCount(favoriteCount);
                                        arGame.setLanguage(language);
                                        arGame.setGuideSurveys(guideSurvey);
                                        // Store surveys
                                        updateSurvey(guideSurvey);
                                        arGame.setGuideReservation(guideReservation);
                                        // An empty schedule array leaves the ArGame's own default
                                        // schedule list untouched.
                                        if(scheduleList.size() > 0) arGame.setScheduleList(scheduleList);
                                        arGame.setHashTags(hashtags);
                                        arGame.setFunctionLink(functionLink);
                                        arGame.setNoAd(noAd);
                                        arGame.setRecommendLabel(recommendLabel);
                                        arGame.setPriceDisplay(priceText);

                                        JSONArray spotPreviewArray = tmp_obj.getJSONArray("spot_preview");
                                        // Only the first spot preview is used; an empty array
                                        // leaves the preview unset.
                                        if (spotPreviewArray.length() > 0) {
                                            JSONObject spotPreview = spotPreviewArray.getJSONObject(0);
                                            String title = spotPreview.getString("name");
                                            String image_array_string = spotPreview.getString("image_array");
                                            // image_array arrives as a string holding JSON, so it
                                            // is parsed a second time.
                                            JSONArray image_array = new JSONArray(image_array_string);
                                            String tmpTitle = spotPreview.getString("intro");
                                            String voice = spotPreview.getString("voice");
                                            String[] tmp_images = new String[image_array.length()];
                                            for (int i = 0; i < image_array.length(); i++) {
                                                String url = image_array.getString(i);
                                                tmp_images[i] = url;
                                            }
                                            String video = spotPreview.getString("video_url");
                                            String video_thumb = spotPreview.getString("video_thumbnail");
                                            arGame.setSpotPreview(title, tmpTitle, tmp_images, voice, video, video_thumb);
                                        }

                                        // The local copy is refreshed only for guides already
                                        // downloaded, matched by game_id; other guides are not
                                        // written.
                                        if (CallDBSQLMethod.getDownloadGuide(context, guide_id) != null) {
                                            ContentValues tmp_value = new ContentValues();
                                            tmp_value.put("user_id", user_id);
                                            tmp_value.put("user_name", user_name);

                                            tmp_value.put("game_name", guide_name);
                                            tmp_value.put("game_img", guide_image);
                                            tmp_value.put("game_intro", guide_intro);
                                            tmp_value.put("publicity", is_publicity);
                                            tmp_value.put("game_region", guide_region);
                                            tmp_value.put("game_region_eng", guide_region_eng);
                                            tmp_value.put("game_region_jp", guide_region_jp);
                                            tmp_value.put("game_small_img", guide_small_image);
                                            tmp_value.put("game_medium_img", guide_medium_image);

                                            tmp_value.put("game_stage_image", guide_spot_image_list);
                                            // The database keeps the raw integer, while the ArGame
                                            // holds it as a boolean (1 means true).
                                            tmp_value.put("game_stage_voice_check", tmp_obj.getInt("guide_spot_voice_check"));

                                            tmp_value.put("game_indoor_or_outdoor", is_indoor);

                                            tmp_value.put("guide_mode", guide_mode);

                                            tmp_value.put("guide_index_gps_lat", guide_index_gps_lat);
                                            tmp_value.put("guide_index_gps_long", guide_index_gps_long);

                                            tmp_value.put("guide_zip_size", guide_zip_size);

                                            tmp_value.put("guide_estimated_time_hour", estimatedTimeHour);
                                            tmp_value.put("guide_estimated_time_minute", estimatedTimeMinute);
                                            tmp_value.put("guide_puzzle_difficulty", puzzleDifficulty);

                                            tmp_value.put("guide_rank", guide_rank);
                                            tmp_value.put("guide_rank_count", guide_rank_count);
                                            tmp_value.put("game_type", guide_type);

                                            tmp_value.put("guide_hashtag", hashtags);
                                            tmp_value.put("guide_no_ad", noAd);
                                            tmp_value.put("guide_recommend_label", recommendLabel);

                                            CallDBSQLMethod.UpdateDataBaseData(context, tmp_value, "game_data", "game_id = " + guide_id);
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs before the listener so the menu is rebuilt
                                                // for the newly loaded guide.
                                                invalidateOptionsMenu();
                                                listener.onDownloaded(2, arGame);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onDownloaded(0, null);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    Log.d("GuideInfoActivity", e.toString());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onDownloaded(0, null);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP error maps to the same flow 0 as a failed parse.
                        listener.onDownloaded(0, null);
                    }
                });
                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(request);
            }
        });
        getGuideInfo.start();
    }

    private void updateSurvey(final String surveyString) {
        // A null or empty string leaves existing survey rows in place.
        if (surveyString == null || surveyString.length() == 0) {
            return;
        }

        try {
            // The table is cleared before inserting; a malformed entry part way through leaves
            // only the rows inserted before it.
            CallDBSQLMethod.clearTableData(this, "survey_data");
            JSONArray surveyArray = new JSONArray(surveyString);
            for (int i = 0; i < surveyArray.length(); i++) {
                JSONObject surveyObj = surveyArray.getJSONObject(i);
                int id = surveyObj.getInt("id");
                int guideId = surveyObj.getInt("guide_id");

                ContentValues tmp_values = new ContentValues();
                tmp_values.put("id", id);
                tmp_values.put("guide_id", guideId);
                // The full JSON object is stored so fields beyond id and guide_id stay available.
                tmp_values.put("data", surveyObj.toString());

                CallDBSQLMethod.InsertDataBaseData(this, "survey_data", tmp_values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current user's picture, caching it to a local file on success and falling back to
     * that file and then the app icon on failure.
     */
    private void updateUserIconView(final ImageView userImage) {
        final UserObject userInfo = getUserObject();
        if (userImage != null && userInfo != null) {
            String userImageString = userInfo.getUserImage();
            // The signed-in user's picture is stored under a fixed file name, while other users'
            // pictures are keyed by their id.
            final boolean fSelf = userInfo.getUserId() == StaticVarRestore.tempUserId;

            // Held in a field because Picasso keeps only a weak reference to a Target, and an
            // unreferenced target can be collected before the image arrives.
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        userImage.setImageBitmap(bitmap);
                        // Saving the file is done off the UI thread; the bitmap is already shown
                        // at this point.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String filename = "user_" + userInfo.getUserId() + "_image.png";
                                filename = fSelf ? "userImage.png" : filename;
                                FilesMkdir.mkdirsImageUrlPathFile(GuideInfoActivity.this, userInfo.getUserImage(), Constant.USER_FOLDER_PATH, filename);
                            }
                        }).start();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // Must build the same path the success branch writes to, or the cached copy is
                    // never found.
                    String filePath = "file://" + Constant.USER_FOLDER_PATH + "user_" + userInfo.getUserId() + "_image.png";
                    filePath = fSelf ? "file://" + Constant.USER_FOLDER_PATH + "userImage.png" : filePath;

                    Picasso.with(GuideInfoActivity.this).load(Uri.parse(filePath)).into(userImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // Last fallback when neither the network image nor the cached file can
                            // be loaded.
                            Picasso.with(GuideInfoActivity.this).load(R.drawable.icon).into(userImage);
                        }
                    });
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            Picasso.with(this).load(userImageString).into(imageTarget);
        }
    }
}
