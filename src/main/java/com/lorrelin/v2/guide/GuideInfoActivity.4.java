package com.lorrelin.v2.guide;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetScheduleEventList;
import com.lorrelin.asynctask.DBSaveAdVisitRecordAsynctask;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.payment.TicketGroupListActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.DownloadAllGameStageDataThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.web.GameWebActivity;
import com.lorrelin.web.WebViewActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Detail screen for one ArGame guide or puzzle. It shows the guide's media, its tags, its function
 * links and its download state.
 */
public class GuideInfoActivity extends ImmersiveActivity {

    TextView guideName;
    TextView guideAuthor;
    CircleImageView authorImage;
    ExtendedViewPager imagePager;
    ScrollingPagerIndicator indicator;
    View bottomShadow;

    View authorFrame;

    TextView guideIntro;
    TextView guideIntroExpand;

    ImageView rateStar1;
    ImageView rateStar2;
    ImageView rateStar3;
    ImageView rateStar4;
    ImageView rateStar5;
    TextView rateTimes;

    TextView guideViews;

    ChipGroup chipGroup;

    LinearLayout buttonBar;

    View guidePuzzleDifficulty;
    ImageView difficultyIcon1;
    ImageView difficultyIcon2;
    ImageView difficultyIcon3;
    ImageView difficultyIcon4;
    ImageView difficultyIcon5;
    TextView difficultyMessage;

    TextView guideEstimateTime;

    View navigateBtn;
    View previewBtn;
    View eventBtn;
    View rankBtn;
    View shopBtn;
    View redeemBtn;
    View surveyBtn;
    View reservationBtn;
    View purchaseManagementBtn;

    ImageView guideCoverAd;
    View divAd;

    CircleImageView commentUserImage;

    View likeFrame;
    View shareFrame;

    MaterialButton downloadBtn;
    View downloadCancelBtn;
    TextView likeCountText;

    RelativeLayout recommendFrame;
    ImageView recommendIcon;
    TextView recommendText;

    ArGame guideInfo;
    boolean first;
    boolean action;

    Thread downloadComment;

    Dialog customDialog;
    Dialog registerDialog;

    /**
     * Fills the guide detail screen from guideInfo, and finishes the screen when guideInfo is
     * null. isNetwork chooses between remote images and local files. dataChange controls whether
     * the pager and ads are rebuilt.
     */
    private void loadData(boolean isNetwork, boolean dataChange) {
        if (guideInfo == null) {
            finishActivity();
        } else {
            // If the views are not bound yet, this pass only calls initialViews. Nothing below
            // runs on this call.
            if (guideAuthor == null) {
                initialViews();
            } else {
                guideName.setText(guideInfo.name);
                guideAuthor.setText(guideInfo.author);
                authorFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // guideInfo is checked again at click time because the field can be
                        // replaced after this listener is attached. Without a userObj the tap does
                        // nothing.
                        if (guideInfo != null && guideInfo.userObj != null) {
                            Intent userIntent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                            userIntent.putExtra("id", guideInfo.userObj.getUserId());
                            startActivity(userIntent);
                            // Passing 0, 0 turns off the transition animation into the user page.
                            overridePendingTransition(0, 0);
                        }
                    }
                });

                String uerIconUrl = null;
                if (guideInfo.userObj != null) {
                    uerIconUrl = guideInfo.userObj.getUserImage();
                }
                // A null or empty avatar URL hides the author image instead of showing a blank
                // circle.
                if (uerIconUrl != null && uerIconUrl.length() > 0) {
                    Picasso.with(this).load(uerIconUrl).noFade().into(authorImage);
                    authorImage.setVisibility(View.VISIBLE);
                } else {
                    authorImage.setVisibility(View.GONE);
                }

                guideIntro.setText(guideInfo.description);
                guideIntroExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guideInfo != null) {
                            Intent msgIntent = new Intent(GuideInfoActivity.this, GuideDescriptionActivity.class);
                            msgIntent.putExtra("title", getString(R.string.info_game_intro));
                            msgIntent.putExtra("message", guideInfo.description);
                            msgIntent.putExtra("name", guideInfo.name);
                            Bundle b = new Bundle();
                            b.putString("guide_update_time", guideInfo.date);
                            b.putInt("guide_language", guideInfo.language);
                            b.putString("guide_zip_size", guideInfo.zipSize);
                            // The nickname is null when the guide has no userObj.
                            b.putString("user_nickname", guideInfo.userObj != null ? guideInfo.userObj.getUserName() : null);
                            b.putInt("guide_indoor_or_outdoor", guideInfo.isIndoor);
                            b.putBoolean("guide_spot_voice_check", guideInfo.hasSound);
                            msgIntent.putExtra("data", b);
                            startActivity(msgIntent);
                        }
                    }
                });

                // Converts the rating into half-star units, truncating. For example, 3.7 stars
                // gives 7.4, which becomes 7 units. Stars 1 to 3 are drawn at full alpha, star 4
                // at half alpha and star 5 at 0.1. A rating of zero or below dims all five stars.
                int rStar = (int) (guideInfo.stars / 0.5);
                float alpha;
                for (int star = 0; star < 5; star++) {
                    if (rStar >= 2) {
                        alpha = 1.0f;
                    } else if (rStar > 0) {
                        alpha = 0.5f;
                    } else {
                        alpha = 0.1f;
                    }
                    switch (star) {
                        case 0:
                            rateStar1.setAlpha(alpha);
                            break;
                        case 1:
                            rateStar2.setAlpha(alpha);
                            break;
                        case 2:
                            rateStar3.setAlpha(alpha);
                            break;
                        case 3:
                            rateStar4.setAlpha(alpha);
                            break;
                        case 4:
                            rateStar5.setAlpha(alpha);
                            break;
                    }
                    // Each star uses up two half units, so a leftover single unit lands on exactly
                    // one half-alpha star.
                    rStar = rStar - 2;
                }
                rateTimes.setText("(" + guideInfo.gradeTimes + ")");

                // A negative view count is shown as "0".
                String viewsStr =
                        guideInfo.viewTimes >= 0
                                ? Integer.toString(guideInfo.viewTimes)
                                : "0";
                String viewsTimes = viewsStr + " " + getString(R.string.info_view_times);
                guideViews.setText(viewsTimes);

                // The chips are cleared first so that reloading does not add duplicates.
                chipGroup.removeAllViews();
                LayoutInflater chipInflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final String cityName;
                // Locale code 0 selects city, code 3 selects cityJp, and every other code selects
                // cityEng.
                int curLoc = LocationUtils.getCurrentLocale();
                if(curLoc == 0) {
                    cityName = guideInfo.city;
                } else if(curLoc == 3) {
                    cityName = guideInfo.cityJp;
                } else {
                    cityName = guideInfo.cityEng;
                }

                // The city chip is always added first and in blue, ahead of the hashtag chips.
                Chip chip =  (Chip) chipInflater.inflate(R.layout.view_keyword_button, null);
                chip.setChipStrokeColorResource(R.color.blue);
                chip.setTextColor(ContextCompat.getColor(this, R.color.blue));
                chip.setText(cityName);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GuideInfoActivity.this, SearchActivity.class);
                        intent.putExtra("search_query", cityName);
                        intent.putExtra("search_type", guideInfo.mode);
                        startActivity(intent);
                    }
                });
                chipGroup.addView(chip);

                String[] tags = guideInfo.hashTags;
                if (tags != null && tags.length > 0) {
                    for (final String tag: tags) {
                        chip = (Chip) chipInflater.inflate(R.layout.view_keyword_button, null);
                        chip.setText(tag);
                        chip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GuideInfoActivity.this, SearchActivity.class);
                                intent.putExtra("search_query", tag);
                                intent.putExtra("search_type", guideInfo.mode);
                                startActivity(intent);
                            }
                        });
                        chipGroup.addView(chip);
                    }
                }

                // The bar is cleared on every pass. An empty or absent functionLink leaves it
                // empty.
                buttonBar.removeAllViews();
                String functionLinkString = guideInfo.functionLink;
                if (functionLinkString != null && functionLinkString.length() > 0) {
                    try {
                        // Every function button is a fixed 72dp wide and fills the bar's height.
                        int buttonWidth = (int) BitmapUtils.convertDpToPixel(this,72);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Each entry must have name, icon and link. A missing key throws, which
                        // stops the loop. Buttons added before the bad entry stay in the bar.
                        JSONArray fLinkArray = new JSONArray(functionLinkString);
                        View button;
                        ImageView image;
                        TextView title;
                        JSONObject linkObj;
                        String name;
                        String icon;
                        for (int i = 0; i < fLinkArray.length(); i++) {
                            linkObj = fLinkArray.getJSONObject(i);
                            name = linkObj.getString("name");
                            icon = linkObj.getString("icon");
                            final String link = linkObj.getString("link");
                            button = chipInflater.inflate(R.layout.view_function_link, null);
                            image = button.findViewById(R.id.image);
                            title = button.findViewById(R.id.btnText);
                            Picasso.with(this).load(icon).noFade().into(image);
                            title.setText(name);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // If no app can handle the link, the tap silently does
                                        // nothing.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {

                                    }
                                }
                            });
                            button.setLayoutParams(params);
                            buttonBar.addView(button);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Difficulty appears only for puzzle mode with a positive value. All five icons
                // are reset to gray first, so a reload with a lower level leaves no stale red. The
                // number of red icons equals the level, capped at 5. For example, 3 gives three
                // red and two gray with the "normal" label.
                if ("puzzle".equals(guideInfo.mode)
                        && guideInfo.puzzleDifficulty > 0) {
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    if (guideInfo.puzzleDifficulty >= 5) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_very_hard) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 4) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_hard) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 3) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_normal) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 2) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_easy) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 1) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_very_easy) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    }
                    guidePuzzleDifficulty.setVisibility(View.VISIBLE);
                } else {
                    guidePuzzleDifficulty.setVisibility(View.GONE);
                }

                // A guide with estimateHour "1" and estimateMinute "30" yields "1 <hour> 30
                // <minute>". With hours only, the text keeps a trailing space.
                String stringEstimateTime = "";
                if (guideInfo.estimateHour != null
                        && guideInfo.estimateHour.length() > 0) {
                    stringEstimateTime += guideInfo.estimateHour + " " + getString(R.string.hour) + " ";
                }
                if (guideInfo.estimateMinute != null
                        && guideInfo.estimateMinute.length() > 0) {
                    stringEstimateTime += guideInfo.estimateMinute + " " + getString(R.string.minute);
                }

                // The label prefix is added only for guide and puzzle modes. Any other mode shows
                // the bare time.
                if (stringEstimateTime.length() > 0) {
                    if ("guide".equals(guideInfo.mode)) {
                        stringEstimateTime = getString(R.string.estimate_guide_time) + " " + stringEstimateTime;
                    }
                    if ("puzzle".equals(guideInfo.mode)) {
                        stringEstimateTime = getString(R.string.estimate_game_time) + " " + stringEstimateTime;
                    }
                    guideEstimateTime.setText(stringEstimateTime);
                    guideEstimateTime.setVisibility(View.VISIBLE);
                } else {
                    guideEstimateTime.setVisibility(View.GONE);
                }

                navigateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any dialog still open is dismissed before the field is replaced, so only
                        // one navigation prompt is ever showing.
                        if (customDialog != null && customDialog.isShowing()) {
                            customDialog.dismiss();
                        }
                        customDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this, getString(R.string.map_navitage),
                                getString(R.string.map_navitage_hint), getString(R.string.yes), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                    @Override
                                    public void systemDialogOnClick() {
                                        if (guideInfo != null) {
                                            // The coordinates are passed to viewOnMap as
                                            // Double.toString text.
                                            String guideLatStr = Double.toString(guideInfo.guideLat);
                                            String guideLngStr = Double.toString(guideInfo.guideLng);
                                            startActivity(viewOnMap(guideLatStr, guideLngStr, guideInfo.name));
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, getString(R.string.no), null);
                        if (customDialog != null) {
                            customDialog.show();
                        }
                    }
                });
                navigateBtn.setVisibility(View.VISIBLE);

                if (guideInfo.hasSpotPreview) {
                    previewBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The preview media key is the guide id prefixed with "sp_".
                            initialUrlMediaPlayer(
                                    "sp_" + guideInfo.id,
                                    guideInfo.spName,
                                    guideInfo.spIntro,
                                    guideInfo.spImages,
                                    guideInfo.spVideo,
                                    guideInfo.spVideoPreview,
                                    guideInfo.spVoice,
                                    true);
                        }
                    });
                    previewBtn.setVisibility(View.VISIBLE);
                } else {
                    previewBtn.setVisibility(View.GONE);
                }

                // A schedule list already on the guide is used directly and opens with status
                // true. Otherwise the list is loaded asynchronously and opens with status false.
                // The button's visibility is decided only when that callback runs.
                if (guideInfo.scheduleList != null && guideInfo.scheduleList.size() > 0) {
                    eventBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GuideInfoActivity.this, ScheduleActivity.class);
                            intent.putExtra("guide_id", guideInfo.id);
                            intent.putExtra("data", guideInfo.scheduleList);
                            intent.putExtra("status", true);
                            startActivity(intent);
                        }
                    });
                    eventBtn.setVisibility(View.VISIBLE);
                } else {
                    new DBGetScheduleEventList(this, guideInfo.id, new DBGetScheduleEventList.GetScheduleEventListMethod() {
                        @Override
                        public void afterGetScheduleEventList(final ArrayList<ScheduleObject> result) {
                            if (result != null && result.size() > 0) {
                                eventBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(GuideInfoActivity.this, ScheduleActivity.class);
                                        intent.putExtra("guide_id", guideInfo.id);
                                        intent.putExtra("data", result);
                                        intent.putExtra("status", false);
                                        startActivity(intent);
                                    }
                                });
                                eventBtn.setVisibility(View.VISIBLE);
                            } else {
                                eventBtn.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                if ("puzzle".equals(guideInfo.mode)) {
                    rankBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // When no user is stored, an empty token is sent to the
                                // leaderboard page.
                                String userToken =
                                        StaticVarRestore.userO != null ?
                                                StaticVarRestore.userO.getUserToken()
                                                : "";
                                Intent intent = new Intent(GuideInfoActivity.this, GameWebActivity.class);
                                intent.putExtra("guide_id", guideInfo.id);
                                intent.putExtra("user_token", userToken);
                                intent.putExtra("title", getString(R.string.rank_tag));
                                intent.putExtra("url", "https://app.example/puzzle/team/leaderboard");
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    rankBtn.setVisibility(View.VISIBLE);
                } else {
                    rankBtn.setVisibility(View.GONE);
                }

                // The shop listener is cleared when there is no merchandise, so a reload cannot
                // leave an old handler behind.
                if(guideInfo.hasMerch > 0) {
                    redeemBtn.setVisibility(View.VISIBLE);
                    setTicketPurchaseOnClickListener(guideInfo.id, guideInfo, shopBtn, true);
                    shopBtn.setVisibility(View.VISIBLE);
                } else {
                    shopBtn.setOnClickListener(null);
                    shopBtn.setVisibility(View.GONE);
                    redeemBtn.setVisibility(View.GONE);
                }

                if (guideInfo.hasTicket > 0) {
                    purchaseManagementBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no user object, a tap does nothing. A user whose isValid is 0
                            // gets the register prompt instead of the ticket list.
                            UserObject userObj = getUserObject();
                            if (userObj != null) {
                                if (userObj.getIsValid() == 0) {
                                    // An earlier prompt is cancelled before the field is
                                    // overwritten, so the old dialog is not left showing.
                                    if (registerDialog != null && registerDialog.isShowing()) {
                                        registerDialog.cancel();
                                    }
                                    registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null,
                                            new SystemDialog.SystemDialogMethod() {
                                                // Both prompt buttons only cancel the dialog.
                                                @Override
                                                public void systemDialogOnClick() {
                                                    if (registerDialog != null) {
                                                        registerDialog.cancel();
                                                    }
                                                }
                                            }, new SystemDialog.SystemDialogMethod() {
                                                @Override
                                                public void systemDialogOnClick() {
                                                    if (registerDialog != null) {
                                                        registerDialog.cancel();
                                                    }
                                                }
                                            });
                                    if (registerDialog != null) {
                                        registerDialog.show();
                                    }
                                } else {
                                    Intent intent = new Intent(GuideInfoActivity.this, TicketGroupListActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("guide_id", guideInfo.id);
                                    bundle.putString("guide_name", guideInfo.name);
                                    intent.putExtra("data", bundle);
                                    intent.putExtra("tab", "ticket");
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                    purchaseManagementBtn.setVisibility(View.VISIBLE);
                } else {
                    purchaseManagementBtn.setOnClickListener(null);
                    purchaseManagementBtn.setVisibility(View.GONE);
                }

                // The reservation value is handed to the web view under the "spot_video_id" extra.
                final String guideReservation = guideInfo.guideReservation;
                if (guideReservation != null && guideReservation.length() > 0) {
                    reservationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(GuideInfoActivity.this, WebViewActivity.class);
                                intent.putExtra("title", getString(R.string.reservation));
                                intent.putExtra("spot_video_id", guideReservation);
                                intent.putExtra("back_handle", false);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {

                            }
                        }
                    });
                    reservationBtn.setVisibility(View.VISIBLE);
                } else {
                    reservationBtn.setOnClickListener(null);
                    reservationBtn.setVisibility(View.GONE);
                }

                // Despite the variable name, this holds guideSurveys. The button shows only when
                // the text parses as a non-empty JSON array. The tokener check rejects a JSON
                // object or a plain value, and malformed JSON hides the button through the catch.
                String purchaseList = guideInfo.guideSurveys;
                boolean hasSurvey = false;
                try {
                    if (purchaseList != null && new JSONTokener(purchaseList).nextValue() instanceof JSONArray
                            && new JSONArray(purchaseList).length() > 0) {
                        hasSurvey = true;
                        surveyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GuideInfoActivity.this, SurveyListActivity.class);
                                intent.putExtra("guide_id", guideInfo.id);
                                startActivity(intent);
                            }
                        });
                    }
                    if (!hasSurvey) {
                        surveyBtn.setOnClickListener(null);
                        surveyBtn.setVisibility(View.GONE);
                    } else {
                        surveyBtn.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    surveyBtn.setOnClickListener(null);
                    surveyBtn.setVisibility(View.GONE);
                }

                // Only a data change rebuilds the image pager, the comment avatar and the cover
                // ad. Everything else on this screen is refreshed on every call.
                if (dataChange) {

                    // A non-null adPreviewList, even an empty one, selects the ad pager over the
                    // plain image pager.
                    boolean hasAds = guideInfo.adPreviewList != null;
                    boolean hasCoverAds = guideInfo.adCoverList != null;

                    if (!hasAds) {
                        if (isNetwork) {
                            String[] imageRes = null;
                            // When displayImgUrl is null, no adapter is set and the pager keeps
                            // whatever it showed before. An empty string shows only the cover URL.
                            // Otherwise the comma list follows the cover. For example,
                            // "a.jpg,b.jpg" gives [url, a.jpg, b.jpg].
                            if (guideInfo.displayImgUrl != null) {
                                if ("".equals(guideInfo.displayImgUrl)) {
                                    imageRes = new String[]{guideInfo.url};
                                } else {
                                    String[] stageImages = guideInfo.displayImgUrl.split(",");
                                    int arrayLength = stageImages.length + 1;
                                    imageRes = new String[arrayLength];
                                    imageRes[0] = guideInfo.url;
                                    for (int i = 0; i < stageImages.length; i++) {
                                        imageRes[i + 1] = stageImages[i];
                                    }
                                }
                                if (imageRes != null && imageRes.length > 0) {
                                    imagePager.setAdapter(new ImagePagerAdapter(this, imageRes, isNetwork));
                                    indicator.attachToPager(imagePager);
                                    imagePager.setVisibility(View.VISIBLE);
                                    bottomShadow.setVisibility(View.VISIBLE);
                                    indicator.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // In offline mode the cover is read from the guide's local folder.
                            // Stage images come from the database unless displayImgUrl is exactly
                            // "". A null displayImgUrl still passes this test, so the database is
                            // queried.
                            String[] imageRes = new String[]{"file://" + Constant.IMAGE_FOLDER_PATH + guideInfo.id + "/guideImage.jpg"};
                            ArrayList<String> imgResList = new ArrayList<String>();
                            imgResList.add(imageRes[0]);
                            if (!"".equals(guideInfo.displayImgUrl)) {
                                ArrayList<StagePlayObject> spList = CallDBSQLMethod.getStageListData(guideInfo.id, this);
                                if (spList != null && spList.size() > 0) {
                                    for (StagePlayObject spData : spList) {
                                        // Only image index 0 of each stage is added, one page per
                                        // stage, in database order.
                                        imgResList.add(spData.getStageImageUriByFileName(Integer.toString(0)).toString());
                                    }
                                }
                            }
                            int tempLen = imgResList.size();
                            imageRes = new String[tempLen];
                            imgResList.toArray(imageRes);
                            if (imageRes != null && imageRes.length > 0) {
                                imagePager.setAdapter(new ImagePagerAdapter(this, imageRes, isNetwork));
                                indicator.attachToPager(imagePager);
                                imagePager.setVisibility(View.VISIBLE);
                                bottomShadow.setVisibility(View.VISIBLE);
                                indicator.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // ads cover
                        String urlCover = guideInfo.url;
                        String resCover = "file://" + Constant.IMAGE_FOLDER_PATH + guideInfo.id + "/guideImage.jpg";
                        ArrayList<AdObject> adList = new ArrayList<AdObject>();
                        AdObject adObject = new AdObject(urlCover, resCover);
                        adList.add(adObject);
                        if (guideInfo.adPreviewList.size() > 0) {
                            // The shuffle reorders guideInfo's own list in place, so the ad order
                            // changes on each data reload. The guide cover always stays at page 0.
                            Collections.shuffle(guideInfo.adPreviewList);
                            adList.addAll(guideInfo.adPreviewList);
                        }
                        imagePager.setAdapter(new AdImagePagerAdapter(this, adList));
                        indicator.attachToPager(imagePager);
                        imagePager.setVisibility(View.VISIBLE);
                        bottomShadow.setVisibility(View.VISIBLE);
                        indicator.setVisibility(View.VISIBLE);
                    }
                    imagePager.setVisibility(View.VISIBLE);

                    updateUserIconView(commentUserImage);

                    // initial ads
                    if (hasCoverAds) {
                        if (guideInfo.adCoverList != null && guideInfo.adCoverList.size() > 0) {
                            // Only the first cover ad is ever shown or clicked.
                            final ArrayList<AdObject> coverList = guideInfo.adCoverList;
                            try {
                                guideCoverAd.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.loading_icon02));
                                try {
                                    // The cached local ad file is tried first with an offline-only
                                    // policy. onError then falls back to the remote image URL.
                                    String strUri = "file://" + Constant.IMAGE_FOLDER_PATH + guideInfo.id + "/ad/" + "ad_" + coverList.get(0).getId() + ".jpg";
                                    Picasso.with(this)
                                            .load(strUri)
                                            .networkPolicy(NetworkPolicy.OFFLINE)
                                            .placeholder(R.drawable.loading_icon02)
                                            .noFade()
                                            .into(guideCoverAd, new Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError() {
                                                    Picasso.with(GuideInfoActivity.this)
                                                            .load(coverList.get(0).getImageUrl())
                                                            .placeholder(R.drawable.loading_icon02)
                                                            .noFade()
                                                            .into(guideCoverAd);
                                                }
                                            });
                                } catch (Exception e) {
                                    Log.d("GuideInfoActivity", "Cancel guide left cover ad display");
                                }
                                guideCoverAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click is recorded by the database task first. The ad
                                        // link opens only from its callback.
                                        new DBSaveAdVisitRecordAsynctask(GuideInfoActivity.this, new DBSaveAdVisitRecordAsynctask.DBUpdateGameRecordMethod() {
                                            @Override
                                            public void afterDBUpdateGameRecord(String result) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coverList.get(0).getLink()));
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException ex) {

                                                }
                                            }
                                        }, coverList.get(0).getId(), "click");
                                    }
                                });
                                guideCoverAd.setVisibility(View.VISIBLE);
                                divAd.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Log.d("GuideInfoActivity", "no cover ad");
                                guideCoverAd.setVisibility(View.GONE);
                                divAd.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The like frame is disabled on every load.
                likeFrame.setEnabled(false);

                shareFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushShareAction(guideInfo.id, guideInfo.name, guideInfo.description);
                    }
                });

                setDownloadBtnColor(R.color.light_orange2);

                AnimationTools.setOnReleaseBounceDownEffect(GuideInfoActivity.this, downloadCancelBtn, downloadCancelBtn, guideInfo.id, true);

                // The download thread is kept in a static field and created lazily, so every
                // screen shares the same queue.
                if (StaticVarRestore.downloadService == null) {
                    StaticVarRestore.downloadService = new DownloadAllGameStageDataThread(this);
                }
                if(StaticVarRestore.downloadService != null) {
                    if(StaticVarRestore.downloadService.gameDownloadQueue != null) {
                        boolean downloadNotReload = false;
                        // This looks for this guide in the shared download queue. Status 1 shows
                        // the percentage with cancel, and status 0 shows the waiting text. Any
                        // other status keeps the install text, which is set only on the first
                        // load. A match skips updateButtonBackground.
                        for(GameDownloadObject webO: StaticVarRestore.downloadService.gameDownloadQueue) {
                            if(webO.getGameId() == guideInfo.id) {
                                // The install label is set only on the first load, so a reload
                                // does not overwrite the progress text.
                                if(first) {
                                    downloadBtn.setText(R.string.install_status);
                                }
                                setDownloadBtnColor(R.color.light_orange2);
                                switch (webO.getDownloadStatus()) {
                                    case 1:
                                        downloadBtn.setEnabled(false);
                                        downloadCancelBtn.setVisibility(View.VISIBLE);
                                        downloadBtn.setText(webO.getDownloadPerProgress() + "% | " + getString(R.string.download_cancel_status));
                                        break;
                                    case 0:
                                        downloadBtn.setText(R.string.download_status);
                                        downloadBtn.setEnabled(false);
                                        downloadCancelBtn.setVisibility(View.VISIBLE);
                                        break;
                                }
                                downloadNotReload = true;
                                break;
                            }
                        }
                        if(!downloadNotReload) {
                            updateButtonBackground(first, guideInfo, null);
                        }
                    } else {
                        updateButtonBackground(first, guideInfo, null);
                    }
                } else {
                    updateButtonBackground(first, guideInfo, null);
                }

                // A like count of zero or less hides the counter.
                if (guideInfo.favoriteCount > 0) {
                    likeCountText.setText(Integer.toString(guideInfo.favoriteCount));
                    likeCountText.setVisibility(View.VISIBLE);
                } else {
                    likeCountText.setVisibility(View.GONE);
                }
                updateRecommend(guideInfo.favorite);

                downloadComment();
                // Banner ads load only in network mode and when noAd is not 1.
                if (isNetwork && guideInfo.noAd != 1) {
                    initialBannerAds();
                }

                //recommend information
                if (guideInfo.recommendLabel > 0) {
                    recommendIcon.setImageBitmap(
                            GetRecyclableBitmap.img_catch(this, R.drawable.icon_recommend_blue));
                    recommendText.setText(
                            "puzzle".equals(guideInfo.mode)
                                    ? R.string.home_recommend_game
                                    : R.string.home_recommend_guide);
                    recommendFrame.setVisibility(View.VISIBLE);
                }

                // The action flag is one-shot. It is cleared before acting so a later reload
                // cannot start the download again. A paid guide goes to guideObtain only when
                // hasPurchased is 1, and an unpurchased paid guide does nothing here. A free guide
                // starts its download directly.
                if (action) {
                    action = false;
                    if(guideInfo.price > 0) {
                        if (guideInfo.hasPurchased == 1) {
                            guideObtain(downloadBtn, guideInfo);
                        }
                    } else {
                        executeGuideDownload(false);
                    }
                }
            }
        }
    }
}
