/*
 * Shows a full-screen overlay that swaps between a tappable conversation bubble, a short navigator
 * message, a stage information card, an mdse card and a sliding background notice, plus an audio
 * player for a stage's voice track. setTextContent and setSmallTextContent fill the bubble and end
 * by calling setDialogShow, whose type code decides which panels are visible. setStageInformation
 * and applyStageInformation fill the stage card, which appears only when a caller passes type 1.
 * The constructor must run first: it inflates the layout, binds every view and replaces the static
 * navigator selector in StaticVarRestore, which later calls read alongside
 * StaticVarRestore.gamePlayO. Audio state lives in shared fields (mp, sb, play, pause, mPosition,
 * end, sbPressed), driven by runnables posted to one Handler. Play, pause, stop and video clicks
 * are logged on background threads into a local database table.
 */
package com.lorrelin.object;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lorrelin.R;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.settings.NavigatorSelector;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.WebViewActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A FrameLayout that adds the inflated layout as its first child in the constructor and, on
 * demand, a TutorialImageView on top. Panels are shown or hidden by visibility rather than added
 * or removed, except the stage picture strip, which is rebuilt for each stage.
 */
public class ConversationDialog extends FrameLayout {

    public boolean preview;
    /**
     * Confirmation dialog built on each tap of the background notice; kept in a field so its "no"
     * handler can dismiss it.
     */
    Dialog bgNoticeDialog;
    /**
     * Stage currently announced by the background notice, or null when none is up;
     * setBackgroundNotice compares spot key ids against it so the same spot is not announced
     * twice.
     */
    StagePlayObject bgStage;
    public String buttonText;
    public View.OnClickListener onEnterClick;
    public View.OnClickListener onSkipClick;
    /**
     * Stage currently shown in the info card, set by setStageInformation and set to null by a
     * type-2 close. The audio log runnables skip logging once it is null, and setBackgroundNotice
     * shows nothing while it is null.
     */
    public StagePlayObject mStage;

    private String TAG = "ConversationDialog";

    /**
     * Callback run once a conversation or the tutorial has been tapped through to its end.
     */
    public interface DialogFinishMethod {
        void afterDialogFinish();
    }

    /**
     * Index of the conversation entry shown in the bubble; reset to 0 by setTextContent and
     * advanced by each tap.
     */
    int textCount = 0;
    /**
     * Side of the current speaker: 0 draws the right portrait with the cloud background, 1 the
     * left portrait with the left square; it flips whenever the speaker id changes.
     */
    int dialogDirection = 0;
    public boolean isSoundPlaying = false;

    /**
     * Callback fired from the type-2 branch of setDialogShow, that is on every full close, once
     * setAndOpenInformation has registered it.
     */
    public interface OnDialogCloseListener {
        void onDialogClose();
    }

    Context context;
    TutorialImageView tutorialView;
    /**
     * Orientation captured once in the constructor; a later rotation does not change the stage
     * card background or the tutorial view built with it.
     */
    int orientation;

    /**
     * Root of the inflated layout; every findViewById lookup goes through it, including the player
     * controls bound later in initialSpotMediaPlayer.
     */
    View v;

    FrameLayout basedFrame;

    /**
     * 產生相關動畫的shadow區域。
     */
    LinearLayout shadowLinear;

    /**
     * photo background
     */
    FrameLayout photoBgFrame;

    /**
     * small text dialog
     */
    ImageView smallTextDialog;

    /**
     * left person image
     */
    ImageView leftPersonImage;

    /**
     * stage info dialog
     */
    RelativeLayout stageInfoDialog;
    LinearLayout stageInfoDialogLinear;
    LinearLayout mdseDialog;
    LinearLayout mdseInfoDialogLinear;
    TextView mdseName;
    TextView mdseIntro;
    TextView mdseInfoTitle;
    ScrollView mdseIntroScroll;
    CircleImageView mdseCloseImg;
    ImageView mdseCloseImage;
    ImageView mdseImage;
    TextView mdsePrice;
    LinearLayout mdseBuyButton;
    LinearLayout mdseLeaveButton;
    TextView mdseBuyButtonText;
    TextView mdseLeaveButtonText;
    LinearLayout mdsePlayingButton;
    TextView mdsePlayingButtonText;
    ImageView mdsePlayingButtonImg;

    /**
     * text dialog
     */
    LinearLayout textDialog;
    LinearLayout textDialogFrame;
    TextView textContent;

    TextView stageName;
    TextView stageIntro;
    ScrollView stageIntroScroll;
    LinearLayout stageImgLinear;
    CircleImageView stageDialogCloseImage;
    ImageView stageCloseImage;
    TextView textSpeakerName;

    /**
     * Background notice parts: the banner, its picture, the expand arrow, a backdrop and the stage
     * name text.
     */
    View bgNotice;
    ImageView bgNoticeImage;
    ImageView bgNoticeIcon;
    View bgNoticeBg;
    TextView bgNoticeText;

    /**
     * Action buttons on the stage card; setStageInformation enables or disables each one per stage
     * through its listener, text colour and dark or light icon.
     */
    View arButton;
    TextView arButtonText;
    ImageView arButtonImg;

    View soundPlayButton;
    TextView soundPlayButtonText;
    ImageView soundPlayButtonImg;

    View shareButton;
    TextView shareButtonText;
    ImageView shareButtonImg;

    View linkButton;
    TextView linkButtonText;
    ImageView linkButtonImg;

    LinearLayout adInfoDialogLinear;
    TextView adName;
    TextView adIntro;
    ScrollView adIntroScroll;
    ImageView adImage;
    CircleImageView adDialogCloseImage;
    ImageView adCloseImage;
    LinearLayout adEnterButton;
    TextView adEnterButtonText;
    ImageView adEnterButtonImage;

    /**
     * Holds the seek bar and the play, pause and close buttons; the sound button toggles its
     * visibility.
     */
    View playerFrame;

    /**
     * right person image
     */
    CircleImageView rightPersonImage;

    /**
     * Type code of the last setDialogShow call: 0 text bubble, 1 stage card, 2 close, 3 small
     * text, 4 blank, 5 mdse card.
     */
    public int showType;
    /**
     * True only while the type-3 small text bubble is showing; every other type clears it.
     */
    boolean isSmallTextOpen = false;

    /**
     * Image views created for the current stage's pictures, kept so onConversationDialogDestroyed
     * can clear their bitmaps.
     */
    ArrayList<ImageView> ivList;

    /**
     * Navigator image URIs from the selector; index 0 is used for the idle, small text and mdse
     * states and index 1 for the stage card.
     */
    String[] navigator = null;

    /**
     * Whether the right-hand portrait and its photo frame take part; when false, every access to
     * rightPersonImage and photoBgFrame is skipped.
     */
    boolean showNavigator = true;
    boolean answerOn = false;
    boolean indoorDirectionMode = false;
    boolean outdoorGpsDirectionMode = false;
    /**
     * Set while a message opened by setAndOpenInformation is up; cleared when the tutorial's
     * finish handler runs.
     */
    boolean alertOn = false;
    /**
     * Set by applyStageInformation so the next setStageInformation keeps the running MediaPlayer
     * and initialSpotMediaPlayer resumes it instead of creating a new one; initialSpotMediaPlayer
     * resets it.
     */
    boolean voiceResume = false;
    boolean changeApply = false;

    /**
     * Image views whose bitmaps unbindDrawables recycles; filled in the constructor and in
     * setNavigatorImage.
     */
    ArrayList<ImageView> recycleImageViewList;
    /**
     * Listener stored by setAndOpenInformation. It is not cleared after it runs, so it fires on
     * every later type-2 close until it is replaced.
     */
    OnDialogCloseListener onClose;

    /**
     * Inflates the layout, binds each view, sets the fixed backgrounds and wires the default close
     * handlers; tutorialShow adds the tutorial overlay on top at once.
     */
    public ConversationDialog(final Context context, final boolean tutorialShow) {
        super(context);

        this.context = context;
        // Read once here; used for the stage card background below and passed to any tutorial
        // view.
        orientation = context.getResources().getConfiguration().orientation;

        indoorDirectionMode = false;

        recycleImageViewList = new ArrayList<>();

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.layout_conversation_dialog, null);

        basedFrame = (FrameLayout) v.findViewById(R.id.conversationDialog);
        shadowLinear = (LinearLayout) v.findViewById(R.id.conversationDialogShadow);
        // Tapping the dimmed shade closes whatever dialog is open with type 2 and resets the photo
        // frame background. It then hides the shade itself even when no dialog was open.
        shadowLinear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (showNavigator) {
                    if (getDialogShowStatus()) {
                        setDialogShow(true, 2);
                        photoBgFrame.setBackgroundResource(R.drawable.photo_bg_off);
                    }
                }
                view.setVisibility(View.GONE);
            }
        });

        photoBgFrame = (FrameLayout) v.findViewById(R.id.photoBgFrame);
        if (showNavigator)
            photoBgFrame.setBackgroundResource(R.drawable.photo_bg_off);

        smallTextDialog = (ImageView) v.findViewById(R.id.smallTextDialog);
        recycleImageViewList.add(smallTextDialog);

        leftPersonImage = (ImageView) v.findViewById(R.id.leftPersonImage);
        recycleImageViewList.add(leftPersonImage);

        stageInfoDialog = (RelativeLayout) v.findViewById(R.id.stageInfoDialog);
        stageInfoDialogLinear = (LinearLayout) v.findViewById(R.id.stageInfoDialogLinear);
        // Portrait and landscape use different cloud backgrounds for the stage card, and the
        // choice is fixed at construction.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            stageInfoDialogLinear.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context, R.drawable.chat_cloud_bg_v)));
        } else {
            stageInfoDialogLinear.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context, R.drawable.chat_cloud02_bg_with_picbg)));
        }
        mdseDialog = (LinearLayout) v.findViewById(R.id.mdseInfoDialog);
        mdseInfoDialogLinear = (LinearLayout) v.findViewById(R.id.mdseInfoDialogLinear);
        mdseInfoDialogLinear.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context, R.drawable.chat_cloud02_bg_with_picbg)));
        mdseName = (TextView) v.findViewById(R.id.mdseName);
        mdseIntro = (TextView) v.findViewById(R.id.mdseIntro);
        mdseIntroScroll = (ScrollView) v.findViewById(R.id.mdseIntroScroll);
        mdseIntroScroll.scrollTo(0, 0);
        mdseImage = (ImageView) v.findViewById(R.id.mdseImage);
        mdseCloseImg = (CircleImageView) v.findViewById(R.id.mdseDialogCloseImage);
        mdseCloseImage = (ImageView) v.findViewById(R.id.mdseCloseImage);
        mdseCloseImage.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.guide_return));
        recycleImageViewList.add(mdseCloseImg);
        recycleImageViewList.add(mdseImage);
        mdsePrice = (TextView) v.findViewById(R.id.mdsePrice);
        mdseBuyButton = (LinearLayout) v.findViewById(R.id.mdseBuyingButton);
        mdseLeaveButton = (LinearLayout) v.findViewById(R.id.mdseLeaveButton);
        mdseBuyButtonText = (TextView) v.findViewById(R.id.mdseBuyingButtonText);
        mdseLeaveButtonText = (TextView) v.findViewById(R.id.mdseLeaveButtonText);
        mdsePlayingButton = (LinearLayout) v.findViewById(R.id.mdseSoundButton);
        mdsePlayingButtonText = (TextView) v.findViewById(R.id.mdseSoundButtonText);
        mdsePlayingButtonImg = (ImageView) v.findViewById(R.id.mdseSoundButtonImg);
        recycleImageViewList.add(mdsePlayingButtonImg);

        textDialog = (LinearLayout) v.findViewById(R.id.textDialog);
        textDialogFrame = (LinearLayout) v.findViewById(R.id.textDialogFrame);
        textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context, R.drawable.image_dialog_cloud_bg)));
        textContent = (TextView) v.findViewById(R.id.textContent);

        stageName = (TextView) v.findViewById(R.id.stageName);
        stageIntro = (TextView) v.findViewById(R.id.stageIntro);
        stageIntroScroll = (ScrollView) v.findViewById(R.id.stageIntroScroll);
        stageIntroScroll.scrollTo(0, 0);
        stageImgLinear = (LinearLayout) v.findViewById(R.id.stageImgLinear);
        stageDialogCloseImage = (CircleImageView) v.findViewById(R.id.stageDialogCloseImage);
        stageCloseImage = (ImageView) v.findViewById(R.id.stageCloseImage);
        stageCloseImage.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.guide_return));
        recycleImageViewList.add(stageDialogCloseImage);
        // Default close handler for the stage card; setStageInformation later replaces it with the
        // caller's onSkipClick.
        stageDialogCloseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDialogShow(false, 2);
                shadowLinear.setVisibility(View.GONE);
            }
        });
        textSpeakerName = (TextView) v.findViewById(R.id.textSpeakerName);

        bgNotice = v.findViewById(R.id.bgNotice);
        bgNoticeImage = (ImageView) v.findViewById(R.id.bgNoticeImg);
        bgNoticeIcon = (ImageView) v.findViewById(R.id.bgNoticeIcon);
        bgNoticeBg = v.findViewById(R.id.bgNoticeBg);
        bgNoticeText = (TextView) v.findViewById(R.id.bgNoticeText);

        arButton = v.findViewById(R.id.arButton);
        arButtonText = (TextView) v.findViewById(R.id.arButtonText);
        arButtonImg = (ImageView) v.findViewById(R.id.arButtonImg);
        soundPlayButton = v.findViewById(R.id.stagePlayingButton);
        soundPlayButtonText = (TextView) v.findViewById(R.id.stagePlayingButtonText);
        soundPlayButtonImg = (ImageView) v.findViewById(R.id.stagePlayingButtonImg);
        shareButton = v.findViewById(R.id.shareButton);
        shareButtonText = (TextView) v.findViewById(R.id.shareButtonText);
        shareButtonImg = (ImageView) v.findViewById(R.id.shareButtonImg);
        linkButton = v.findViewById(R.id.linkButton);
        linkButtonText = (TextView) v.findViewById(R.id.linkButtonText);
        linkButtonImg = (ImageView) v.findViewById(R.id.linkButtonImg);
        recycleImageViewList.add(soundPlayButtonImg);

        // Replaces the shared selector in StaticVarRestore, so every other reader of mNavSelector
        // sees this new instance from here on.
        StaticVarRestore.mNavSelector = new NavigatorSelector(context);
        // showNavigator still holds its initial true here, so setNavigatorImage runs and
        // rightPersonImage is bound even if setNavigatorShow(false) is called later.
        if (showNavigator) {
            setNavigatorImage();
        }

        adInfoDialogLinear = (LinearLayout) v.findViewById(R.id.adInfoDialogLinear);
        adName = (TextView) v.findViewById(R.id.adName);
        adIntro = (TextView) v.findViewById(R.id.adIntro);
        adIntroScroll = (ScrollView) v.findViewById(R.id.adIntroScroll);
        adImage = (ImageView) v.findViewById(R.id.adImage);
        adDialogCloseImage = (CircleImageView) v.findViewById(R.id.adDialogCloseImage);
        adDialogCloseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDialogShow(false, 2);
                shadowLinear.setVisibility(View.GONE);
            }
        });
        adCloseImage = (ImageView) v.findViewById(R.id.adCloseImage);
        adEnterButton = (LinearLayout) v.findViewById(R.id.adEnterButton);
        adEnterButtonText = (TextView) v.findViewById(R.id.adEnterButtonText);
        adEnterButtonImage = (ImageView) v.findViewById(R.id.adEnterButtonImage);

        playerFrame = v.findViewById(R.id.playerFrame);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);

        addView(v);

        // Built after addView(v) so the tutorial overlay sits above the dialog layout.
        if (tutorialShow)
            initialTutorialView(true, null);

    }

    /**
     * Only hides the photo frame when disabling. Enabling again does not make the frame visible;
     * that is left to setDialogShow.
     */
    public void setNavigatorShow(boolean show) {
        this.showNavigator = show;
        if (!showNavigator)
            photoBgFrame.setVisibility(View.GONE);
    }

    /**
     * Binds the right portrait, makes a tap on it reopen the tutorial, and loads a round image
     * into the portrait and both close buttons.
     */
    public void setNavigatorImage() {
        rightPersonImage = (CircleImageView) v.findViewById(R.id.profile_image);
        recycleImageViewList.add(rightPersonImage);

        rightPersonImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initialTutorialView(true, null);
            }
        });

        navigator = StaticVarRestore.mNavSelector.getNavigator();

        // With navigator index 0, the user's own picture is used unless its URI contains the
        // marker string, in which case the first navigator image is used. Any other index always
        // uses the first navigator image.
        if (StaticVarRestore.mNavSelector.currentNavIndex == 0) {
            if (StaticVarRestore.gamePlayO.getUserImageUri().contains("null_string")) {
                BitmapUtils.setRoundBitmapDrawableByUri(rightPersonImage, context, navigator[0]);
                BitmapUtils.setRoundBitmapDrawableByUri(stageDialogCloseImage, context, navigator[0]);
                BitmapUtils.setRoundBitmapDrawableByUri(mdseCloseImg, context, navigator[0]);
            } else {
                BitmapUtils.setRoundBitmapDrawableByUri(rightPersonImage, context, StaticVarRestore.gamePlayO.getUserImageUri());
                BitmapUtils.setRoundBitmapDrawableByUri(stageDialogCloseImage, context, StaticVarRestore.gamePlayO.getUserImageUri());
                BitmapUtils.setRoundBitmapDrawableByUri(mdseCloseImg, context, StaticVarRestore.gamePlayO.getUserImageUri());
            }
        } else {
            BitmapUtils.setRoundBitmapDrawableByUri(rightPersonImage, context, navigator[0]);
            BitmapUtils.setRoundBitmapDrawableByUri(stageDialogCloseImage, context, navigator[0]);
            BitmapUtils.setRoundBitmapDrawableByUri(mdseCloseImg, context, navigator[0]);
        }
    }

    /**
     * Creates the tutorial overlay on the first call, passing show so it may start visible; later
     * calls only reshow it when show is true. The click handler is built only on the first call,
     * so that call's onFinish is the one kept and later onFinish arguments are ignored.
     */
    public void initialTutorialView(final boolean show, final DialogFinishMethod onFinish) {
        if (tutorialView == null) {
            tutorialView = new TutorialImageView(context, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the tutorial clears the alert flag, hides the tutorial and runs the
                    // first caller's finish callback, if there is one.
                    alertOn = false;
                    tutorialView.hideTutorialView();
                    if (onFinish != null)
                        onFinish.afterDialogFinish();
                }
            }, orientation, show, false);
            addView(tutorialView);
        } else {
            if (show) {
                tutorialView.showTutorialView();
            }
        }
    }

    /**
     * False when no tutorial view has been created yet.
     */
    public boolean isTutorialViewShowing() {
        return tutorialView != null ? tutorialView.isTutorialViewShowing() : false;
    }

    public void hideTutorialView() {
        if (tutorialView != null) {
            tutorialView.hideTutorialView();
        }
    }

    /**
     * Closes every dialog through type 2, which also stops audio and clears the current stage,
     * then resets the frame background and hides the shade.
     */
    public void closeTutorial() {
        setDialogShow(true, 2);
        if (showNavigator)
            photoBgFrame.setBackgroundResource(R.drawable.photo_bg_off);
        shadowLinear.setVisibility(View.GONE);
    }

    /**
     * Indoor and outdoor direction modes exclude each other: setting either clears the other, and
     * openTutorial checks outdoor first.
     */
    public void setIndoorDirectionMode(boolean boo) {
        this.indoorDirectionMode = boo;
        this.outdoorGpsDirectionMode = false;
    }

    public void setOutdoorGpsDirectionMode(boolean boo) {
        this.outdoorGpsDirectionMode = boo;
        this.indoorDirectionMode = false;
    }

    /**
     * Picks the hint text from the active direction mode, then shows the shade so a tap outside
     * closes the bubble.
     */
    public void openTutorial() {
        if (outdoorGpsDirectionMode) {
            setSmallTextContent(context.getString(R.string.outdoor_gps_direction_mode_tutorial));
        } else if (indoorDirectionMode) {
            setSmallTextContent(context.getString(R.string.indoor_direction_mode_tutorial));
        } else {
            setSmallTextContent(context.getString(R.string.search_place));
        }

        // When the game step equals the stage count (for example step 5 with 5 stages) and a
        // conversation exists at that index, its first line replaces the mode hint.
        // setSmallTextContent then runs twice, and the second text is the one shown.
        if (StaticVarRestore.gamePlayO.getGameStep() == StaticVarRestore.gamePlayO.getStageList().size())
            if (StaticVarRestore.gamePlayO.getConversationArray(StaticVarRestore.gamePlayO.getStageList().size(), 0
            ) != null)
                setSmallTextContent(StaticVarRestore.gamePlayO.getConversationArray(StaticVarRestore.gamePlayO
                        .getStageList().size(), 0
                ).get(0).conversation);

        shadowLinear.setVisibility(View.VISIBLE);
    }

    /**
     * Shows an informational line as a small text bubble and registers onClose. That callback runs
     * when the bubble or the shade is tapped, since both close through type 2.
     */
    public void setAndOpenInformation(String information, OnDialogCloseListener onClose) {
        alertOn = true;
        setSmallTextContent(information);
        shadowLinear.setVisibility(View.VISIBLE);
        this.onClose = onClose;
    }

    /**
     * Applies only when the navigator is enabled, and changes the whole photo frame, not just the
     * portrait.
     */
    public void setRightPersonImageVisibility(int Visibility) {
        if (showNavigator) {
            if (photoBgFrame != null)
                photoBgFrame.setVisibility(Visibility);
        }
    }

    /**
     * Returns the photo frame that holds the portrait, not the portrait view itself.
     */
    public FrameLayout getRightPersonImage() {
        return photoBgFrame;
    }

    /**
     * Shows a list of conversation entries one tap at a time. A non-null list must hold at least
     * one entry; a null list changes nothing. fun runs when the last entry is tapped, after the
     * bubble has closed.
     */
    public void setTextContent(final ArrayList<ConversationObject> conversationArray, final DialogFinishMethod fun) {

        if (conversationArray != null) {
            textCount = 0;
            dialogDirection = 0;

            // Entry id 9 marks a line with no speaker: no name, no portrait and the square
            // background. It also forces direction 1, so the next named speaker flips to the right
            // side.
            if (conversationArray.get(0).id != 9) {

                textSpeakerName.setText(conversationArray.get(0).name);
                textSpeakerName.setVisibility(View.VISIBLE);

                // The first entry always uses the right portrait, whatever side later entries
                // take.
                if (showNavigator)
                    rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(conversationArray.get(0).imageUri.toString())));
                textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,
                        R.drawable.image_dialog_cloud_bg)));

            } else {

                textSpeakerName.setText(null);
                textSpeakerName.setVisibility(View.GONE);

                if (showNavigator)
                    rightPersonImage.setImageBitmap(null);
                textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,
                        R.drawable.chat_square)));

                dialogDirection = 1;
            }

            textContent.setText(conversationArray.get(0).conversation);
            // The handler reads textCount and dialogDirection from fields. A later setTextContent
            // resets them and installs a new handler for its own list.
            textDialogFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While entries remain, a tap advances; a tap at the last index (size - 1)
                    // closes the bubble and runs fun. For a 3-entry list, taps 1 and 2 show
                    // entries 1 and 2, and tap 3 closes.
                    if (textCount < conversationArray.size() - 1) {

                        // Speaker id of the entry being left, compared with the next entry's id to
                        // decide whether to switch sides.
                        int preId = conversationArray.get(textCount).id;

                        textCount++;

                        if (conversationArray.get(textCount).id != 9) {

                            // Worked example with ids 3, 3, 5, 9, 3. Entry 0 is on the right
                            // (direction 0). Entry 1 has the same id and stays right. Entry 2, id
                            // 5, flips to the left. Entry 3, id 9, is nameless and forces 1. Entry
                            // 4, id 3, differs from 9, flips 1 to 0 and shows on the right.
                            if (preId != conversationArray.get(textCount).id) {

                                if (dialogDirection == 0) {
                                    dialogDirection = 1;
                                } else {
                                    dialogDirection = 0;
                                }

                            }

                            if (dialogDirection == 0) { //右邊

                                textSpeakerName.setText(conversationArray.get(textCount).name);
                                textSpeakerName.setVisibility(View.VISIBLE);

                                if (showNavigator)
                                    rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(conversationArray.get(textCount).imageUri.toString())));

                                textContent.setText(conversationArray.get(textCount).conversation);
                                textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.image_dialog_cloud_bg)));

                                if (showNavigator)
                                    rightPersonImage.setVisibility(View.VISIBLE);
                                leftPersonImage.setVisibility(View.GONE);

                            } else { // dialogDirection == 1 左邊

                                textSpeakerName.setText(conversationArray.get(textCount).name);
                                textSpeakerName.setVisibility(View.VISIBLE);
                                // The left portrait is loaded from the entry even when the
                                // navigator is hidden; only the right portrait depends on
                                // showNavigator.
                                leftPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(conversationArray.get(textCount).imageUri.toString())));

                                textContent.setText(conversationArray.get(textCount).conversation);
                                textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.chat_square_left)));

                                leftPersonImage.setVisibility(View.VISIBLE);
                                if (showNavigator)
                                    rightPersonImage.setVisibility(View.GONE);

                            }
                        } else { //no name mode

                            // The name is still set although its label is hidden.
                            textSpeakerName.setText(conversationArray.get(textCount).name);
                            textSpeakerName.setVisibility(GONE);

                            textContent.setText(conversationArray.get(textCount).conversation);
                            textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.chat_square)));

                            leftPersonImage.setVisibility(View.GONE);
                            if (showNavigator) {
                                rightPersonImage.setVisibility(View.GONE);
                            }
                            dialogDirection = 1;

                        }
                    } else {
                        // fun is called without a null check, so callers must pass a callback.
                        Log.i(TAG, "textDialogFinish");
                        setDialogShow(false, 2);
                        fun.afterDialogFinish();
                    }
                }
            });
            // Type 0 shows the text bubble and hides the stage card, the mdse card and the small
            // text panel.
            setDialogShow(true, 0);
        }
    }

    public void closeShadowLinear() {
        if (shadowLinear != null)
            shadowLinear.setVisibility(View.GONE);
    }

    /**
     * Stops the current voice track through checkAndStopVoicePlaying; the player is stopped, not
     * released.
     */
    public void stopVoice() {
        checkAndStopVoicePlaying();
    }

    /**
     * Drops the previous stage's video tiles and pictures before the strip is refilled for a new
     * stage.
     */
    private void resetStageImageView() {
        stageImgLinear.removeAllViews();
    }

    /**
     * Set by setMp; when true, a resumed player opens the player frame once and the flag is then
     * cleared.
     */
    boolean playerShow = false;
    /**
     * When true, updatesb returns without rescheduling itself, which ends progress polling.
     */
    boolean oriChange = false;

    /**
     * Sound type codes for updateSoundPlaying; only SOUND_TYPE_SPOT turns the sound button blue.
     */
    final int SOUND_TYPE_SPOT = 0;
    /**
     * True while a finger is down on the seek bar, so the poller does not move the thumb under it.
     */
    boolean sbPressed = false;
    final int SOUND_TYPE_MDSE = 1;

    /**
     * 設定景點資訊Dialog上窗格中的所有鈕紐。
     *
     * @param mStage      景點info
     * @param onSkipClick 對關閉按鈕設定onCLick事件
     * @param onEnterClick 對AR按鈕設定onCLick事件
     */
    public void setStageInformation(final StagePlayObject mStage, OnClickListener onSkipClick, OnClickListener onEnterClick,
                                    String buttonText, boolean preview) {
        // Clearing the notice first hides any background notice and resets bgStage before the card
        // takes a new stage.
        setBackgroundNotice(null, null);
        this.mStage = mStage;
        this.onSkipClick = onSkipClick;
        this.onEnterClick = onEnterClick;
        this.buttonText = buttonText;

        this.preview = preview;

        resetStageImageView();

        stageName.setText(mStage.getStageName());
        String text = mStage.getStageIntro();
        stageIntro.setText(text);
        stageIntroScroll.scrollTo(0, 0);
        boolean stageVoiceCheck;
        stageVoiceCheck = mStage.getStageVoiceCheck();
        int spotImageCount = mStage.getSpotImageCount();
        // A negative picture count is treated as zero.
        if (spotImageCount < 0) {
            spotImageCount = 0;
        }
        ArrayList<String> arr = new ArrayList<>();
        // With two or more pictures, every file name from "0" to count - 1 is listed without a
        // check; a count of 3 gives "0", "1", "2". With zero or one, file "0" is decoded once, and
        // if that yields no bitmap the stage's default image URI is used instead.
        if (spotImageCount > 1) {
            for (int i = 0; i < spotImageCount; i++) {
                Uri path = mStage.getStageImageUriByFileName(Integer.toString(i));
                arr.add(path.toString());
            }
        } else {
            Uri path = mStage.getStageImageUriByFileName(Integer.toString(0));
            if (GetRecyclableBitmap.img_catch(context, Uri.parse(path.toString())) != null)
                arr.add(mStage.getStageImageUriByFileName(Integer.toString(0)).toString());
            else
                arr.add(mStage.getStageImageUri(context).toString());
        }

        // Array copy of the URI list, handed to the full-screen pager and shared by every picture
        // click handler.
        final String urlArr[] = new String[arr.size()];
        arr.toArray(urlArr);

        // A non-empty sign language video id adds a tile ahead of the pictures that opens the
        // video in the web view activity.
        if (mStage.getSignLanguageVideo() != null && mStage.getSignLanguageVideo().length() > 0) {
            View videoParentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_video_with_title, null);

            // Tile side is 21/54 of the screen width in integer math, multiplying first: a 1080 px
            // wide screen gives 1080 * 21 / 54 = 420 px. The video tiles and every picture use the
            // same size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(StaticVarRestore.screenWidth * 21
                    / 54, StaticVarRestore.screenWidth * 21 / 54);
            params.setMargins(5, 5, 5, 5);
            videoParentView.setLayoutParams(params);

            stageImgLinear.addView(videoParentView);

            TextView videoTitle = (TextView) videoParentView.findViewById(R.id.videoTitle);
            videoTitle.setText(R.string.sign_language);
            videoTitle.setVisibility(View.VISIBLE);

            ImageView videoPreview = (ImageView) videoParentView.findViewById(R.id.videoPreview);
            videoPreview.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_signlanguage_default));
            videoPreview.setFocusable(false);
            videoPreview.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(context, WebViewActivity.class);
                        i.putExtra("spot_video_id", mStage.getSignLanguageVideo());
                        i.putExtra("type", "video");
                        i.putExtra("title", context.getString(R.string.sign_language));
                        context.startActivity(i);

                        // Starting a video pauses the voice track and resets the play, pause and
                        // sound buttons, so the audio is not left running underneath.
                        if (mp != null && mp.isPlaying()) {
                            mp.pause();
                            soundPlayButtonImg.clearAnimation();
                            pause.setVisibility(View.GONE);
                            play.setVisibility(View.VISIBLE);
                            updateSoundPlaying(false, SOUND_TYPE_SPOT);
                        }

                        // The click is recorded on a background thread so the database insert
                        // stays off the UI thread; each row carries the guide id, spot key id, a
                        // local timestamp and an event type.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues cv = new ContentValues();
                                cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                cv.put("spot_key_id", mStage.getSpotKeyId());
                                cv.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                cv.put("type", "sign_language_video_click");
                                CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                            }
                        }).start();

                    } catch (Exception e) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The catch casts context to Activity, so the card must be built
                                // with an Activity context for this toast path to work.
                                Toast.makeText(context, R.string.no_youtube_app, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }

        // Spot video mode 1 opens the main video at once in landscape and also suppresses voice
        // auto-play in initialSpotMediaPlayer.
        final boolean playVideo = mStage.getSpotVideoMode() == 1;
        if (mStage.getVideoId() != null && mStage.getVideoId().length() > 0) {
            View videoParentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_video_with_title, null);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(StaticVarRestore.screenWidth * 21 / 54,
                    StaticVarRestore.screenWidth * 21 / 54);
            params2.setMargins(5, 5, 5, 5);
            videoParentView.setLayoutParams(params2);

            stageImgLinear.addView(videoParentView);

            ImageView videoPreview = (ImageView) videoParentView.findViewById(R.id.videoPreview);
            Bitmap bm = GetRecyclableBitmap.img_catch(context, mStage.getVideoPreviewImgUri());

            // If the preview bitmap cannot be decoded, the tile keeps the image its layout
            // defines.
            if (bm != null)
                videoPreview.setImageBitmap(bm);
            videoPreview.setFocusable(false);
            videoPreview.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openVideo(playVideo);
                }
            });

            // The auto-open happens inside setStageInformation itself, before the rest of the card
            // has been configured.
            if (playVideo) {
                openVideo(true);
            }
        }

        // The link button is active only for a non-empty extra link; otherwise its listener is
        // removed and it is drawn in the lighter gray with the light icon.
        final String spotExtraLink = mStage.getSpotExtraLink();
        if (spotExtraLink != null && spotExtraLink.length() > 0) {
            linkButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WebViewActivity.class);
                    i.putExtra("spot_video_id", spotExtraLink);
                    i.putExtra("title", context.getString(R.string.extra_link));
                    context.startActivity(i);

                }
            });
            linkButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray6));
            Glide.with(context).load(R.drawable.icon_spot_link_dark).dontAnimate().into(linkButtonImg);
        } else {
            linkButton.setOnClickListener(null);
            linkButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray11));
            Glide.with(context).load(R.drawable.icon_spot_link_light).dontAnimate().into(linkButtonImg);
        }

        // A fresh list for each stage; the old views were already removed by resetStageImageView.
        ivList = new ArrayList<>();

        int picIndex = 0;
        for (String url : arr) {

            // Final copy of the index, so each click opens the pager at its own picture.
            final int fPicIndex = picIndex;
            ImageView picView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    StaticVarRestore.screenWidth * 21 / 54,
                    StaticVarRestore.screenWidth * 21 / 54);
            params.setMargins(5, 5, 5, 5);
            picView.setLayoutParams(params);
            picView.setBackgroundColor(getResources().getColor(R.color.black));

            stageImgLinear.addView(picView);

            // Invalidating before loading drops any cached image for this URI, so the file is read
            // again.
            Picasso.with(context).invalidate(Uri.parse(url));
            Picasso.with(context).load(Uri.parse(url)).noFade().into(picView);

            picView.setFocusable(false);
            picView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("img", urlArr);
                    intent.putExtra("selected", fPicIndex);
                    context.startActivity(intent);
                }
            });
            ivList.add(picView);
            picIndex++;

        }

        // Replaces the default close handler set in the constructor; from now on, onSkipClick
        // decides what closing the card does.
        stageDialogCloseImage.setOnClickListener(onSkipClick);

        // Sharing is always enabled. The message joins localized hints, the game name, the stage
        // name, the app name and a share link built from the stage's game id and spot key id.
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String deepLinkUrl = "https://guide-share.example/guide/" + mStage.getGameId() + "/preview?spot_key_id=" + mStage.getSpotKeyId();

                String message = context.getString(R.string.share_spot_hint_1) + " " + StaticVarRestore.gamePlayO.getGameName() + " " +
                        context.getString(R.string.share_spot_hint_2) + " " + mStage.getStageName() + " " + "\n-" + context.getString(R.string.from) + " " + context.getString(R.string.app_name_ch_en) + "\n\n" + deepLinkUrl;

                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                context.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_game)));
            }
        });

        shareButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray6));
        Glide.with(context).load(R.drawable.icon_spot_share_dark).dontAnimate().into(shareButtonImg);

        // The AR button gets onEnterClick only when the stage supports recognition.
        if (mStage.getStageRecognitionCheck()) {
            arButton.setOnClickListener(onEnterClick);
            arButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray6));
            Glide.with(context).load(R.drawable.icon_spot_ar_dark).dontAnimate().into(arButtonImg);
        } else {
            arButton.setOnClickListener(null);
            arButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray11));
            Glide.with(context).load(R.drawable.icon_spot_ar_light).dontAnimate().into(arButtonImg);
        }

        // Unless a resume was requested, the old player is stopped and released before a new one
        // may be created, so this view holds at most one MediaPlayer.
        if (!voiceResume && mp != null) {
            mp.stop();
            soundPlayButtonImg.clearAnimation();
            mp.release();
            mp = null;
        }
        // For every stage, resumed or not, the player frame starts hidden and the sound button
        // neutral.
        playerFrame.setVisibility(View.GONE);
        updateSoundPlaying(false, SOUND_TYPE_SPOT);

        // Without a voice track, the sound button is disabled and no player is created. With one,
        // the button toggles the player frame and initialSpotMediaPlayer binds the controls.
        if (stageVoiceCheck) {
            soundPlayButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {

                    if (playerFrame.getVisibility() != View.VISIBLE) {
                        playerFrame.setVisibility(View.VISIBLE);
                    } else {
                        playerFrame.setVisibility(View.GONE);
                    }
                }
            });

            soundPlayButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray6));
            Glide.with(context).load(R.drawable.icon_spot_audio_dark).dontAnimate().into(soundPlayButtonImg);

            initialSpotMediaPlayer(mStage, playVideo);

        } else {
            soundPlayButton.setOnClickListener(null);
            soundPlayButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray11));
            Glide.with(context).load(R.drawable.icon_spot_audio_light).dontAnimate().into(soundPlayButtonImg);
        }

        // Cleared again after the card is filled, so the next setBackgroundNotice treats any other
        // spot as new.
        bgStage = null;

    }

    /**
     * Opens the stage's main video in the web view activity, in landscape when defaultLandscape is
     * true, pauses any voice playback and logs a video_click row; a failure shows a network toast.
     */
    private void openVideo(boolean defaultLandscape) {
        try {
            Intent i = new Intent(context, WebViewActivity.class);
            i.putExtra("spot_video_id", mStage.getVideoId());
            i.putExtra("type", "video");
            i.putExtra("use_landscape", defaultLandscape);
            i.putExtra("title", context.getString(R.string.play_video));
            context.startActivity(i);

            if (mp != null && mp
                    .isPlaying()) {
                mp.pause();
                soundPlayButtonImg.clearAnimation();
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                updateSoundPlaying(false, SOUND_TYPE_SPOT);
            }

            // The key is captured before the thread starts because a type-2 close sets mStage to
            // null.
            final int spotKeyId = mStage.getSpotKeyId();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                    cv.put("spot_key_id", spotKeyId);
                    cv.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    cv.put("type", "video_click");
                    CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                }
            }).start();
        } catch (Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.network_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Slides in a banner for a stage other than the one on the card; a null stage removes the
     * banner and forgets bgStage.
     */
    public void setBackgroundNotice(final StagePlayObject mStage, final SystemDialog.SystemDialogMethod runStage) {
        if (mStage == null) {
            bgNotice.setVisibility(View.GONE);
            bgNotice.clearAnimation();
            bgNotice.setOnClickListener(null);
            bgNotice.setVisibility(View.GONE);
            bgStage = null;
            return;
        }

        // flag is set only when a stage card is loaded and the candidate is a different spot. If
        // the banner is hidden, it is shown unless bgStage already is that spot. If it is visible,
        // it is replaced only when bgStage is a different spot, so a visible banner with a null
        // bgStage is left alone.
        boolean flag = false;

        if (this.mStage != null && this.mStage.getSpotKeyId() != mStage.getSpotKeyId()) {
            if (bgNotice.getVisibility() != VISIBLE) {
                if (bgStage == null || bgStage.getSpotKeyId() != mStage.getSpotKeyId()) {
                    flag = true;
                }
            } else {
                if (bgStage != null && bgStage.getSpotKeyId() != mStage.getSpotKeyId()) {
                    flag = true;
                }
            }
        }

        if (flag) {

            boolean isFinish = mStage.getStageFinish();
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean isChecked = NotificationSettings.getBooleanPreferenceSettings(
                    context, mPreferences, "detect_finished_spot", false);
            // Finished spots are announced only when the detect_finished_spot preference is on,
            // and that preference defaults to off.
            if (isFinish && !isChecked)
                return;

            bgNoticeText.setText(mStage.getStageName());

            // Tapping the banner asks for confirmation: yes runs runStage, no dismisses the
            // dialog.
            bgNotice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bgNoticeDialog = SystemDialog.getDefaultDialogForm1(
                            context, mStage.getStageName(), context.getString(R.string.spot_bg_notice), context.getString(R.string.yes), R.color.blue,
                            new SystemDialog.SystemDialogMethod() {

                                @Override
                                public void systemDialogOnClick() {
                                    if (runStage != null)
                                        runStage.systemDialogOnClick();
                                }
                            }, context.getString(R.string.no), new SystemDialog.SystemDialogMethod() {

                                @Override
                                public void systemDialogOnClick() {
                                    bgNoticeDialog.dismiss();
                                }

                            });

                    // Each tap builds a new dialog into the same field and shows it only if it is
                    // not already showing.
                    if (bgNoticeDialog != null && !bgNoticeDialog.isShowing())
                        bgNoticeDialog.show();
                }
            });

            Picasso.with(context).load(mStage.getStageImageUriByFileName("0")).into(bgNoticeImage);

            // Slide distance for the banner: 125 dp converted to pixels once per call and shared
            // by all three animations.
            final int dp = (int) BitmapUtils.convertDpToPixel(context, 125);

            // The arrow toggles the banner between open and collapsed. Collapsing slides it right
            // by dp over 350 ms, then hides the image, backdrop and text so only the icon remains.
            // Expanding shows them first and slides the banner in from dp to 0.
            bgNoticeIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (bgNoticeImage.getVisibility() == VISIBLE) {
                        TranslateAnimation animation = new TranslateAnimation(0, dp, 0, 0);
                        animation.setDuration(350);
                        animation.setFillAfter(true);
                        bgNotice.startAnimation(animation);

                        // The delay equals the animation duration, so the views are hidden just as
                        // the slide ends and the cleared animation does not snap them back.
                        bgNotice.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bgNotice.clearAnimation();
                                bgNoticeImage.setVisibility(View.GONE);
                                bgNoticeBg.setVisibility(View.GONE);
                                bgNoticeText.setVisibility(View.GONE);
                                bgNoticeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.left_expand_white));
                            }
                        }, 350);

                    } else {
                        bgNoticeImage.setVisibility(View.VISIBLE);
                        bgNoticeBg.setVisibility(View.VISIBLE);
                        bgNoticeText.setVisibility(View.VISIBLE);
                        bgNoticeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.right_expand_white));
                        TranslateAnimation animation = new TranslateAnimation(dp, 0, 0, 0);
                        animation.setDuration(350);
                        animation.setFillAfter(true);
                        bgNotice.startAnimation(animation);
                    }
                }
            });

            // A new notice always starts expanded and slides in from the right.
            bgNoticeImage.setVisibility(View.VISIBLE);
            bgNoticeBg.setVisibility(View.VISIBLE);
            bgNoticeText.setVisibility(View.VISIBLE);
            bgNoticeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.right_expand_white));
            bgNotice.setVisibility(
                    View.VISIBLE);

            TranslateAnimation animation = new TranslateAnimation(dp, 0, 0, 0);
            animation.setDuration(350);
            animation.setFillAfter(
                    true);
            bgNotice.startAnimation(animation);
            // Remembered so the same spot is not announced again while it is current.
            bgStage = mStage;

        }

    }

    /**
     * 更換景點資訊的dialog內容。包括景點名稱與介紹、景點圖片、景點video等。
     *
     * @param mStage      景點info
     * @param onSkipClick 對關閉按鈕設定onCLick事件
     * @param onEnterClick 對AR按鈕設定onCLick事件
     */
    public void applyStageInformation(final StagePlayObject mStage, OnClickListener onSkipClick, OnClickListener onEnterClick,
                                      String buttonText, boolean preview, final boolean showVideo) {

        // A running player is kept only when the new stage also has a voice track; otherwise
        // setStageInformation releases it.
        if (mp != null && mStage.getStageVoiceCheck())
            voiceResume = true;

        // initialSpotMediaPlayer clears changeApply again on its resume path.
        changeApply = true;

        setStageInformation(mStage, onSkipClick, onEnterClick,
                buttonText, preview);
    }

    /**
     * True when the conversation bubble, the stage card or the mdse card is visible; the small
     * text bubble counts too, since it reuses textDialog.
     */
    public boolean getDialogShowStatus() {

        if (textDialog.getVisibility() == VISIBLE
                || stageInfoDialog.getVisibility() == VISIBLE
                || mdseDialog.getVisibility() == VISIBLE)
            return true;
        else
            return false;

    }

    /**
     * Central switch for panel visibility. Types 0, 1 and 5 honour show, while types 2, 3 and 4
     * ignore it. Type 2 is the full close: it fires onClose, resets the bubble backgrounds and
     * portrait, stops audio and clears mStage and bgStage.
     */
    public void setDialogShow(boolean show, int type) {
        showType = type;
        switch (type) {
            case 0:
                isSmallTextOpen = false;
                if (show) {
                    textDialog.setVisibility(VISIBLE);
                    stageInfoDialog.setVisibility(View.GONE);
                    smallTextDialog.setVisibility(View.GONE);
                    mdseDialog.setVisibility(GONE);
                    if (showNavigator) {
                        rightPersonImage.setVisibility(View.VISIBLE);
                        photoBgFrame.setVisibility(View.VISIBLE);
                    }
                } else {
                    textDialog.setVisibility(GONE);
                }
                break;
            case 1:
                isSmallTextOpen = false;
                if (show) {
                    stageInfoDialog.setVisibility(VISIBLE);
                    if (showNavigator) {
                        // The stage card shows the second navigator image, or the user's own
                        // picture under index 0 when one is set.
                        if (StaticVarRestore.mNavSelector.currentNavIndex == 0) {
                            if (StaticVarRestore.gamePlayO.getUserImageUri().contains("null_string")) {
                                rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[1])));
                            } else {
                                rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,
                                        Uri.parse(StaticVarRestore.gamePlayO.getUserImageUri())));
                            }
                        } else {
                            rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[1])));
                        }
                    }
                    if (showNavigator) {
                        rightPersonImage.setVisibility(View.VISIBLE);
                        photoBgFrame.setVisibility(View.VISIBLE);
                    }
                    smallTextDialog.setVisibility(View.GONE);
                    leftPersonImage.setVisibility(View.GONE);
                    mdseDialog.setVisibility(GONE);
                    textDialog.setVisibility(GONE);
                    // The stage and mdse cards turn the shade on, so a tap outside them closes
                    // through the shade handler.
                    shadowLinear.setVisibility(View.VISIBLE);
                } else {
                    stageInfoDialog.setVisibility(GONE);
                    shadowLinear.setVisibility(View.GONE);
                }
                stageName.setSelected(true);
                break;
            case 2:
                // onClose runs before anything is reset, so it still sees the panels as they were.
                if(onClose!=null)
                    onClose.onDialogClose();
                isSmallTextOpen = false;
                textDialog.setVisibility(View.GONE);
                stageInfoDialog.setVisibility(View.GONE);
                mdseDialog.setVisibility(GONE);
                if (showNavigator) {
                    if (StaticVarRestore.mNavSelector.currentNavIndex == 0) {
                        if (StaticVarRestore.gamePlayO.getUserImageUri().contains("null_string")) {
                            rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[0])));
                        } else {
                            rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,
                                    Uri.parse(StaticVarRestore.gamePlayO.getUserImageUri())));
                        }
                    } else {
                        rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[0])));
                    }
                }
                if (showNavigator) {
                    rightPersonImage.setVisibility(View.VISIBLE);
                    photoBgFrame.setVisibility(View.VISIBLE);
                }
                textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.image_dialog_cloud_bg)));
                smallTextDialog.setImageDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.option_button_off)));
                leftPersonImage.setVisibility(View.GONE);

                // Audio stops before mStage is cleared, so the STOP row still gets the stage's
                // ids.
                stopVoice();
                closeShadowLinear();

                mStage = null;
                bgStage = null;

                break;
            // Type 3 is the small text bubble: the same textDialog, with the option button drawn
            // on and the first navigator image.
            case 3:
                isSmallTextOpen = true;
                textDialog.setVisibility(View.VISIBLE);
                stageInfoDialog.setVisibility(View.GONE);
                mdseDialog.setVisibility(GONE);
                smallTextDialog.setImageDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.option_button_on)));
                if (showNavigator) {
                    if (StaticVarRestore.mNavSelector.currentNavIndex == 0) {
                        if (StaticVarRestore.gamePlayO.getUserImageUri().contains("null_string")) {
                            rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[0])));
                        } else {
                            rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,
                                    Uri.parse(StaticVarRestore.gamePlayO.getUserImageUri())));
                        }
                    } else {
                        rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[0])));
                    }
                }
                if (showNavigator) {
                    rightPersonImage.setVisibility(View.VISIBLE);
                    photoBgFrame.setVisibility(View.VISIBLE);
                }
                break;
            // Type 4 hides every panel and the portrait but leaves the shade and audio untouched.
            case 4: //空白
                isSmallTextOpen = false;
                textDialog.setVisibility(GONE);
                stageInfoDialog.setVisibility(GONE);
                mdseDialog.setVisibility(GONE);
                if (showNavigator) {
                    rightPersonImage.setVisibility(GONE);
                    photoBgFrame.setVisibility(GONE);
                }
                smallTextDialog.setVisibility(View.GONE);
                leftPersonImage.setVisibility(View.GONE);
                break;
            // Type 5 mirrors type 1 for the mdse card, except that it uses the first navigator
            // image.
            case 5:
                isSmallTextOpen = false;
                if (show) {
                    mdseDialog.setVisibility(VISIBLE);
                    if (showNavigator) {
                        if (StaticVarRestore.mNavSelector.currentNavIndex == 0) {
                            if (StaticVarRestore.gamePlayO.getUserImageUri().contains("null_string")) {
                                rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[0])));
                            } else {
                                rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,
                                        Uri.parse(StaticVarRestore.gamePlayO.getUserImageUri())));
                            }
                        } else {
                            rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,Uri.parse(navigator[0])));
                        }
                    }
                    if (showNavigator) {
                        rightPersonImage.setVisibility(View.VISIBLE);
                        photoBgFrame.setVisibility(View.VISIBLE);
                    }
                    smallTextDialog.setVisibility(View.GONE);
                    leftPersonImage.setVisibility(View.GONE);
                    stageInfoDialog.setVisibility(GONE);
                    textDialog.setVisibility(GONE);
                    shadowLinear.setVisibility(View.VISIBLE);
                } else {
                    mdseDialog.setVisibility(GONE);
                    shadowLinear.setVisibility(View.GONE);
                }
                mdseName.setSelected(true);
                break;
        }
        // Runs after every type: when the game id equals 1, the portrait is replaced by a fixed
        // drawable, overriding the branch above.
        if (showNavigator) {
            if (StaticVarRestore.gamePlayO.getGameId() == 1) {
                rightPersonImage.setImageBitmap(GetRecyclableBitmap.img_catch(context,R.drawable.popkid));
            }
        }
    }

    /**
     * The speaker label shows the user's name under navigator index 0 and the selected navigator's
     * name otherwise.
     */
    public void setSmallTextContent(String text) {
        if (StaticVarRestore.mNavSelector.currentNavIndex == 0) {
            textSpeakerName.setText(StaticVarRestore.gamePlayO.getUserName());
        } else {
            textSpeakerName.setText(StaticVarRestore.mNavSelector.getNavigatorName());
        }

        textContent.setText(text);
        textDialogFrame.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(context,R.drawable.image_dialog_cloud_bg)));

        // Replaces any conversation handler, so a tap now closes everything with type 2 instead of
        // advancing entries.
        textDialogFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDialogShow(true, 2);
                shadowLinear.setVisibility(View.GONE);
            }
        });
        // The frame background switches to its "on" state here; only the shade handler and
        // closeTutorial set it back to "off".
        setDialogShow(true, 3);
        if (showNavigator)
            photoBgFrame.setBackgroundResource(R.drawable.photo_bg_on);
    }

    public boolean checkIsSmallTextDialogOpen() {
        return isSmallTextOpen;
    }

    /**
     * Stops, without releasing, any player and resets the play and pause buttons; a STOP row is
     * logged only while a stage is set. There is no isPlaying check, so a paused or already
     * stopped player is stopped and logged again.
     */
    public void checkAndStopVoicePlaying() {
        if (mp != null) {
            mp.stop();
            if (soundPlayButtonImg != null)
                soundPlayButtonImg.clearAnimation();
            if (pause != null)
                pause.setVisibility(View.GONE);
            if (play != null)
                play.setVisibility(View.VISIBLE);

            if (mStage != null) {
                final int spotKeyId = mStage.getSpotKeyId();
                final int guideId = mStage.getGameId();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        ContentValues cv = new ContentValues();
                        cv.put("guide_id", guideId);
                        cv.put("spot_key_id", spotKeyId);
                        cv.put("type", "STOP");
                        cv.put("time", currentTime);
                        CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                    }
                }).start();
            }
        }
    }

    /**
     * Always resets the sound button to the dark icon and gray text first, then turns it blue only
     * for spot audio that is playing.
     */
    public void updateSoundPlaying(boolean isPlaying, int type) {

        if (soundPlayButtonImg != null && soundPlayButtonText != null) {
            Glide.with(context).load(R.drawable.icon_spot_audio_dark).dontAnimate().into(soundPlayButtonImg);
            soundPlayButtonText.setTextColor(ContextCompat.getColor(context, R.color.gray6));
        }

        if (isPlaying && type == SOUND_TYPE_SPOT) {
            if (soundPlayButtonImg != null)
                Glide.with(context).load(R.drawable.icon_spot_audio_blue).dontAnimate().into(soundPlayButtonImg);
            if (soundPlayButtonText != null)
                soundPlayButtonText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        }

    }

    /**
     * Single voice player shared by the controls, the poller and the video handlers; null when the
     * stage has no voice track or creation failed.
     */
    MediaPlayer mp;
    SeekBar sb;
    /**
     * Bound on each initialSpotMediaPlayer call and null until the first stage with a voice track,
     * which is why checkAndStopVoicePlaying checks them.
     */
    Button play, pause, close;
    TextView totalTime, currentTime, mediaName;
    /**
     * Track length in milliseconds, also used as the seek bar maximum.
     */
    int Duration;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that built this
     * view.
     */
    Handler handler = new Handler();

    /**
     * run VOICE
     */

    private View.OnClickListener playlis = new View.OnClickListener() {
        // Starts playback through the handler and swaps the play button for pause.
        public void onClick(View view) {
            handler.post(start);
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Starts the player, restarts progress polling, animates the sound button and logs a PLAY row;
     * it does nothing when the player is null.
     */
    Runnable start = new Runnable() {
        @Override
        public void run() {
            if (mp != null) {
                mp.start();
                handler.post(updatesb);
                updateSoundPlaying(true, SOUND_TYPE_SPOT);
                // The scale loop is cleared on pause, stop and completion, and when a video opens.
                AnimationTools.startScaleDownLoopAnimation(soundPlayButtonImg);
                if (mStage != null) {

                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            ContentValues cv = new ContentValues();
                            cv.put("guide_id", guideId);
                            cv.put("spot_key_id", spotKeyId);
                            cv.put("type", "PLAY");
                            cv.put("time", currentTime);
                            CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Set when the user releases the seek bar exactly at the track's end. While it is set, the
     * poller stops moving the thumb; completion clears it.
     */
    boolean end = false;
    /**
     * Seek target waiting to be shown, or -1 for none; the next poll shows it once instead of the
     * player's position.
     */
    int mPosition = -1;
    /**
     * run time
     */

    Runnable updatesb = new Runnable() {
        // Moves the seek bar to the player position every 300 ms. It stops rescheduling once the
        // player is null or paused or oriChange is set, so start must post it again after each
        // resume.
        @Override
        public void run() {
            if (oriChange || mp == null) {
                return;
            }

            if (!mp.isPlaying()) {
                return;
            }

            // The update is skipped while the thumb is held or after a seek to the end, but
            // polling continues.
            if (!sbPressed && !end) {

                if (mPosition >= 0) {
                    sb.setProgress(mPosition);
                    mPosition = -1;
                } else {
                    mp.getCurrentPosition();
                    sb.setProgress(mp.getCurrentPosition());
                }
            }

            handler.postDelayed(updatesb, 300);
        }
    };

    /**
     * pause VOICE
     */
    private View.OnClickListener pauselis = new View.OnClickListener() {
        // Pauses, stops the button animation, restores the play button and logs a STOP row;
        // polling ends on its own because the player is no longer playing.
        public void onClick(View view) {

            if (mp != null) {

                mp.pause();
                soundPlayButtonImg.clearAnimation();
                updateSoundPlaying(false, SOUND_TYPE_SPOT);
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);

                if (mStage != null) {

                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            ContentValues cv = new ContentValues();
                            cv.put("guide_id", guideId);
                            cv.put("spot_key_id", spotKeyId);
                            cv.put("type", "STOP");
                            cv.put("time", currentTime);
                            CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Listener for time
     */
    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {

        // Fires for both user and programmatic changes, so the elapsed label follows both.
        // Progress is in milliseconds and is formatted as mm:ss: 125000 ms gives 2 minutes and 125
        // - 120 = 5 seconds, shown as 02:05.
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            String ELAPSED_TIME_FORMAT = "%02d:%02d";
            String elapsedTime = String.format(ELAPSED_TIME_FORMAT,
                    TimeUnit.MILLISECONDS.toMinutes((long) progress),
                    TimeUnit.MILLISECONDS.toSeconds((long) progress)
                            - TimeUnit.MINUTES
                            .toSeconds(TimeUnit.MILLISECONDS
                                    .toMinutes((long) progress)));

            currentTime.setText(elapsedTime);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mp != null) {

                int pgs = seekBar.getProgress();
                Log.e("ReleaseSeekBar", Integer.toString(pgs));
                // For a 180000 ms track, releasing at 180000 sets end, while releasing at 179999
                // does not.
                end = (pgs == mp.getDuration());
                // Stored so the next poll shows the released position rather than a position read
                // while the asynchronous seek is still pending.
                mPosition = pgs;
                mp.seekTo(seekBar.getProgress());
            }
        }
    };

    /**
     * Listener for INTRO(mp3) source end----ACTION:反灰按鈕
     */
    private MediaPlayer.OnCompletionListener compLis = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The mp parameter shadows the field. Rewinds to 0, resets the bar, the buttons and
            // any pending seek, clears end and logs a STOP row; the player can be started again
            // from the beginning.
            if (mp != null) {
                mp.seekTo(0);
                if (sb != null)
                    sb.setProgress(0);
                soundPlayButtonImg.clearAnimation();

                updateSoundPlaying(false, SOUND_TYPE_SPOT);
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                mPosition = -1;

                if (end)
                    end = false;
                if (mStage != null) {
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            ContentValues cv = new ContentValues();
                            cv.put("guide_id", guideId);
                            cv.put("spot_key_id", spotKeyId);
                            cv.put("type", "STOP");
                            cv.put("time", currentTime);
                            CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Hands in an existing player from outside; playerShow makes the next resume open the player
     * frame.
     */
    public void setMp(MediaPlayer Mp, boolean playerShow) {
        mp = Mp;
        this.playerShow = playerShow;
    }

    /**
     * Binds the player controls for a stage. On the resume path, the existing player keeps its
     * position and playing state and the controls are rebuilt around it. Otherwise a new player is
     * created from the stage's voice URI and may start on its own.
     */
    public void initialSpotMediaPlayer(StagePlayObject mSpot, boolean videoPlay) {

        // Clears an end flag left from the previous track so it cannot block polling for this one.
        end = false;

        play = (Button) v.findViewById(R.id.play);
        pause = (Button) v.findViewById(R.id.pause);
        close = (Button) v.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playerFrame != null)
                    playerFrame.setVisibility(View.GONE);
            }
        });

        play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);

        sbPressed = false;
        sb = (SeekBar) v.findViewById(R.id.sb);
        // Returning false lets the SeekBar still handle the touch; the flag only tells the poller
        // to leave the thumb alone.
        sb.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sbPressed = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sbPressed = false;
                }

                return false;
            }
        });
        currentTime = (TextView) v.findViewById(R.id.currentTime);
        totalTime = (TextView) v.findViewById(R.id.totalTime);
        mediaName = (TextView) v.findViewById(R.id.mediaName);
        mediaName.setText(mSpot.getStageName());

        if (voiceResume) {
            voiceResume = false;

            if (mp != null) {
                // state is true when the player is paused. A playing player is posted to start
                // again so that polling, the animation and the blue button resume.
                boolean state = !mp.isPlaying();
                int mMediaPosition = mp.getCurrentPosition();
                play.setOnClickListener(playlis);
                pause.setOnClickListener(pauselis);
                sb.setOnSeekBarChangeListener(sbLis);

                Duration = mp.getDuration();// 獲取歌曲總時間
                sb.setMax(Duration);// seekBar最大值

                sb.setProgress(mMediaPosition);
                mp.setOnCompletionListener(compLis);

                // Both labels use the same mm:ss split as the seek listener; for example, 245000
                // ms gives 04:05.
                String totaltime = String.format("%02d:%02d", TimeUnit.MILLISECONDS
                                .toMinutes((long) Duration),
                        TimeUnit.MILLISECONDS.toSeconds((long) Duration)
                                - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) Duration)));

                String currenttime = String.format("%02d:%02d", TimeUnit.MILLISECONDS
                                .toMinutes((long) mMediaPosition),
                        TimeUnit.MILLISECONDS.toSeconds((long) mMediaPosition)
                                - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) mMediaPosition)));

                currentTime.setText(currenttime);
                totalTime.setText(totaltime);

                if (!state) {
                    handler.post(start);
                    play.setVisibility(View.GONE);
                    pause.setVisibility(View.VISIBLE);
                } else {
                    play.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.GONE);
                }
                // playerShow is consumed here, so the frame opens only on the first resume after
                // setMp.
                if (playerShow) {
                    playerFrame.setVisibility(View.VISIBLE);
                    playerShow = false;
                }

                if (changeApply) {
                    changeApply = false;
                }
            }

        } else {

            // MediaPlayer.create returns null when the source cannot be prepared; in that case no
            // listeners are set and the play button does nothing.
            mp = MediaPlayer.create(context, Uri.parse(mSpot.getStageVoiceUri()));
            if (mp != null) {

                play.setOnClickListener(playlis);
                pause.setOnClickListener(pauselis);
                sb.setOnSeekBarChangeListener(sbLis);

                Duration = mp.getDuration();// 獲取歌曲總時間
                sb.setMax(Duration);// seekBar最大值

                long processValue = 0;
                sb.setProgress((int) processValue);
                mp.setOnCompletionListener(compLis);

                String totaltime = String.format("%02d:%02d", TimeUnit.MILLISECONDS
                                .toMinutes((long) Duration),
                        TimeUnit.MILLISECONDS.toSeconds((long) Duration)
                                - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) Duration)));

                String currenttime = String
                        .format("%02d:%02d", TimeUnit.MILLISECONDS
                                        .toMinutes(processValue),
                                TimeUnit.MILLISECONDS.toSeconds(processValue)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes(processValue)));

                currentTime.setText(currenttime);
                totalTime.setText(totaltime);

                // Voice auto-play is skipped when the video opened automatically; otherwise it
                // follows the auto_play preference, which defaults to on.
                if (!videoPlay) {
                    SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    if (NotificationSettings.getBooleanPreferenceSettings(context, mPreferences, "auto_play", true)) {
                        handler.post(start);
                        play.setVisibility(View.GONE);
                        pause.setVisibility(View.VISIBLE);
                    }
                }

            }

        }
    }

    /**
     * Releases the player, clears the stage picture bitmaps, removes the strip's views and tears
     * down the tutorial. mp is null afterwards, so a later setStageInformation creates a new
     * player.
     */
    public void onConversationDialogDestroyed() {
        if (mp != null) {
            mp.stop();
            soundPlayButtonImg.clearAnimation();
            mp.release();
            mp = null;
        }

        if (ivList != null)
            for (ImageView iv : ivList)
                if (iv != null)
                    iv.setImageBitmap(null);

        if (stageImgLinear != null) {
            stageImgLinear.removeAllViews();
        }

        if (tutorialView != null)
            tutorialView.onTutorialViewDestroyed();
    }


    /**
     * Recycles the bitmap of each tracked image view and then clears the view, so those bitmaps
     * must not be shown anywhere else afterwards.
     */
    private void unbindDrawables() {

        if (recycleImageViewList != null)
            for (ImageView ivRecycle : recycleImageViewList) {
                Drawable drawable = ivRecycle.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                    if (b != null) {
                        b.recycle();
                    }
                }
                ivRecycle.setImageBitmap(null);
            }
    }

    /**
     * Walks the tree depth-first, detaching each background drawable's callback and emptying each
     * ViewGroup after its children have been handled.
     */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // Any failure from removeAllViews is swallowed, such as the
            // UnsupportedOperationException an AdapterView throws, so the walk over the rest of
            // the tree continues.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
            }
        }
    }

}
