/*
 * Runs an ARCore augmented-image scene for one stage spot. It loads the stage's reference image
 * into the AR fragment and waits for camera tracking, then shows the spot's result image over the
 * detected picture: a still image, a frame sequence, a GIF, or a user-swappable set. Per-frame
 * work happens in onUpdateFrame, which hides the cover, shows a one-time tutorial, starts a
 * timeout that offers switching to the non-ARCore mode, and attaches the node when an image is
 * first tracked. The shutter copies the scene view's pixels on a background thread and saves them
 * through MediaStore or as a file, then refreshes the album thumbnail. A ContentObserver keeps
 * that thumbnail current, and a local broadcast receiver lets other components open the
 * mode-switch dialog.
 */
package com.lorrelin.arcore.augmentedimage.augmentedimage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Frame;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.DpToMetersViewSizer;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.lorrelin.R;
import com.lorrelin.bitmap.ARShowcaseDrawer;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.ARActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds UI references, mode flags and two timers shared by the UI thread, Sceneform's update
 * callback and Timer threads; onPause pauses the timers through flags, and onDestroy cancels the
 * animation timer.
 */
public class SceneArActivity extends ImmersiveActivity {

    /**
     * Shows the newest saved shot for this spot; updateAlbumThumb switches it between that image
     * and a placeholder background, and tapping it opens the gallery for the spot.
     */
    CircleImageView arCameraAlbumBtn;
    View arCameraTutorialBtn, arSwapIcon;
    View arCoreSwitchBtn, arCoreSwitchFrame;
    View shotBtn, closeBtn;
    /**
     * renderImageView is the ImageView inside the Sceneform ViewRenderable and is assigned only
     * when loadRenderable's build completes, so it stays null until an image is first detected.
     */
    ImageView renderImageView, swapBtn, resultPreviewImg;
    HorizontalScrollView swapScroll;
    LinearLayout swapList;
    /**
     * Thumbnail views for MODE_SWAP, added in result-image order, so a view's position in the list
     * equals its image index.
     */
    ArrayList<ImageView> ivList;
    /**
     * Stage looked up from StaticVarRestore.gamePlayO by the spot key in the intent; when it is
     * null, loadARInfo finishes the activity.
     */
    StagePlayObject mStage;
    ShowcaseView showcaseView;
    Dialog customDialog;
    TextView scanHint;
    /**
     * One node reused for every detected image; created in onCreate and recreated in onUpdateFrame
     * if it is null.
     */
    AugmentedImageNode augmentedImageNode;
    View progressRelative;

    private AugmentedImageFragment arFragment;
    /**
     * Set only in loadARInfo when the stage type is MODE_GIF; loadRenderable reads it to load the
     * animation with Glide instead of a bitmap.
     */
    private boolean IS_GIF = false;
    /**
     * Lets other components request the mode-switch dialog through a local broadcast with action
     * "ar_mode_receiver"; it is registered in onResume and unregistered in onPause, so it only
     * reacts while this screen is in the foreground.
     */
    BroadcastReceiver modeReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            // Passing true makes the dialog non-cancelable and turns its cancel button into
            // closing this activity.
            callArModeSwitch(true);
        }
    };

    /**
     * Gate for detection work in onUpdateFrame: false while the tutorial showcase is up, true once
     * it is dismissed or was already seen before.
     */
    boolean showCameraView = false;
    /**
     * Values compared with the stage's getSpotArType() result in loadARInfo and loadRenderable to
     * choose how the result image is shown.
     */
    final int MODE_NORMAL = 0, MODE_ANIMATION = 1, MODE_GIF = 3, MODE_SWAP = 4;
    int arType = MODE_NORMAL;//AR圖片類型(MODE_*)
    /**
     * imageCount is the number of result images for the spot; imageIndex is the next frame the
     * animation timer shows, cycling from 0 to imageCount - 1.
     */
    int imageCount = 0, imageIndex = 0;

    /**
     * Scan-timeout flags: timeoutStart keeps onUpdateFrame from starting a second timer,
     * timeoutStop makes the timer cancel after a detection, and timeoutPause freezes the count
     * while a showcase is shown or the activity is paused.
     */
    boolean timeoutStart = false, timeoutStop = false, timeoutPause = false;
    Timer timeoutTimer;
    Timer animationTimer;
    /**
     * volatile because the animation Timer thread reads it while onPause and onResume write it on
     * the UI thread.
     */
    volatile boolean animationPaused = false;
    /**
     * Seconds of unpaused scanning counted by the timeout timer; the switch hint appears once it
     * exceeds 10.
     */
    int timer = 0;

    /**
     * Key from the intent extra "spot_key_id", -1 when absent; also passed on to ARActivity when
     * switching modes.
     */
    int spotKeyId;
    boolean nodeInitial = false;
    boolean reload = false;
    // Augmented images that already have the node attached to the scene.
    private final Map<AugmentedImage, AugmentedImageNode> augmentedImageMap = new HashMap<>();

    private static final String TAG = "SceneArActivity";
    /**
     * Compared with the device's parsed OpenGL ES version in checkIsSupportedDeviceOrFinish.
     */
    private static final double MIN_OPENGL_VERSION = 3.0;
    /**
     * Last renderable built by loadRenderable; onUpdateFrame passes it to
     * augmentedImageNode.setImage, and it is still null before the first build completes.
     */
    private ViewRenderable popRenderable;
    /**
     * Covering view whose visibility also works as a one-shot marker: onUpdateFrame treats VISIBLE
     * as "first tracking frame not yet handled" and hides it then.
     */
    private View viewCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The resolver and observer are created and registered before the support check because
        // onDestroy unregisters them without a null check, and finishing inside onCreate still
        // leads to onDestroy. The registration covers all external images and their descendants,
        // so a shot saved anywhere, including through MediaStore by this screen, refreshes the
        // album thumbnail.
        if (contentResolver == null) {
            contentResolver = getContentResolver();
        }
        if (myObserver == null) {
            myObserver = new MyObserver(handler);
        }

        //默认这个uri监听所有图片的变化，根据实际情况
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);

        // The check only shows a toast on an unsupported device; finishing happens here, and
        // returning skips the layout and AR setup below.
        if (!checkIsSupportedDeviceOrFinish(this)) {
            finishActivity();
            return;
        }

        setContentView(R.layout.activity_scene_ar);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

        // The fragment must be found before loadARInfo, which sets its reference image file and
        // registers the scene update listener, and before initialNode, which binds the node to it.
        arFragment = (AugmentedImageFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);

        initialViews();

        // Reads the stage and mode from the intent and game data, builds the swap thumbnails, and
        // registers onUpdateFrame; it finishes the activity when the stage cannot be resolved.
        loadARInfo();

        initialNode();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Refreshes the thumbnail because shots may have changed while the gallery screen was
        // open, and clears both pause flags so the timeout and animation count again.
        updateAlbumThumb();
        timeoutPause = false;
        animationPaused = false;

        LocalBroadcastManager.getInstance(this).registerReceiver((modeReceiver), new IntentFilter("ar_mode_receiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timers keep running while the activity is paused; these flags make each tick return
        // early instead.
        timeoutPause = true;
        animationPaused = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(modeReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the node from the scene before dropping the references; the animation timer is
        // cancelled here in addition to stopping itself once isFinishing is true.
        if (arFragment != null && this.augmentedImageNode != null) {
            arFragment.getArSceneView().getScene().removeChild(this.augmentedImageNode);
        }
        this.arFragment = null;
        this.augmentedImageNode = null;

        if (animationTimer != null) {
            animationTimer.cancel();
        }
        // Pairs with the registration at the start of onCreate.
        contentResolver.unregisterContentObserver(myObserver);
    }


    /**
     * REMEMBER View(R.id.viewCover) Must Be Set Visible!
     */
    private void finishActivity() {
        // viewCover is still null when finishing happens before initialViews, as on an unsupported
        // device, hence the check.
        if (viewCover != null) {
            viewCover.setVisibility(View.VISIBLE);
        }
        finish();
    }

    private void initialViews() {
        viewCover = findViewById(R.id.viewCover);
        scanHint = findViewById(R.id.scanHint);
        shotBtn = findViewById(R.id.arCameraShotBtn);
        // Captures the current AR scene, including the rendered image, through takePhoto.
        shotBtn.setOnClickListener((View v) -> {
            takePhoto();
        });
        closeBtn = findViewById(R.id.arResultNextButton);
        // Finishes directly, without making the cover visible as finishActivity does.
        closeBtn.setOnClickListener((View v) -> {
            finish();
        });

        progressRelative = findViewById(R.id.progressRelative);

        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);
        // The mode-switch frame is always shown here; tapping its button opens the dialog in its
        // cancelable form.
        arCoreSwitchFrame.setVisibility(View.VISIBLE);
        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callArModeSwitch(false);
            }
        });

        arCameraAlbumBtn = findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SceneArActivity.this, ARGalleryActivity.class);
                // mStage is read at click time, so the gallery receives the spot key of the stage
                // resolved in loadARInfo.
                intent.putExtra("spot_key_id", mStage.getSpotKeyId());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        // This first call runs before loadARInfo sets mStage, so the loaders return null and the
        // placeholder is shown until a later refresh such as onResume.
        updateAlbumThumb();

        resultPreviewImg = findViewById(R.id.resultPreviewImg);

        arCameraTutorialBtn = findViewById(R.id.arCameraTutorialBtn);
        arCameraTutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShowcaseView();
            }
        });
        arCameraTutorialBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a dialog offering to leave this ARCore screen for ARActivity. With true the dialog
     * cannot be dismissed and its cancel button closes this activity; with false it is cancelable
     * and null is passed as the cancel handler. Confirming starts ARActivity with the spot key and
     * finishes this one.
     */
    private void callArModeSwitch(boolean canceledOnTouchOutside) {
        SystemDialog.SystemDialogMethod systemDialogMethod = null;
        if (canceledOnTouchOutside) {
            systemDialogMethod = new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    finishActivity();
                }
            };
        }

        // Dismisses any earlier dialog first, so repeated broadcasts or taps replace the dialog
        // instead of stacking a second one.
        if (customDialog != null) {
            customDialog.dismiss();
        }
        customDialog = SystemDialog.getDefaultDialogForm1(this, getString(R.string.ar_switch_title),
                getString(R.string.ar_switch_to_normal_hint),
                getString(R.string.confirm), R.color.blue,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        Intent intent = new Intent(SceneArActivity.this, ARActivity.class);
                        //判斷如果當前是在vertical直向螢幕狀態，則切換到ARActivity，請期進入後時在horizontal橫向螢幕狀態
                        if (SceneArActivity.this.getResources()
                                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Added only in portrait; ARActivity receives no orientation extra
                            // when this screen is already landscape.
                            intent.putExtra("orientation_reset", true);
                        }
                        intent.putExtra("spot_key_id", spotKeyId);
                        startActivity(intent);
                        // Uses finishActivity so the cover is shown while this screen closes.
                        finishActivity();
                    }
                }, getString(R.string.cancel), systemDialogMethod);
        if (canceledOnTouchOutside) {
            customDialog.setCancelable(false);
        } else {
            customDialog.setCancelable(true);
        }
        showFullScreenDialog(customDialog);
    }

    /**
     * True once the tutorial showcase has been hidden at least once; the preference is written in
     * onShowcaseViewHide.
     */
    private boolean showcaseCheck() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showcase_check_arcore_augmented_image", false);
    }

    private void showShowcaseView() {
        // Shows the scanning tutorial aimed at the scan hint, blocking all touches and pausing the
        // timeout until it is hidden; hiding it stores the preference, fills in the stage hint and
        // enables detection. It runs on the first tracking frame when never seen, and from the
        // tutorial button.
        showCameraView = false;

        // Only one showcase exists at a time, so an earlier tutorial or switch hint is hidden
        // first.
        if (showcaseView != null) {
            showcaseView.hide();
        }

        // replace default button
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button button = (Button) inflater.inflate(R.layout.view_showcase_end_button, null);

        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.scanHint, this))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseDrawer(new ARShowcaseDrawer(getResources(), Color.TRANSPARENT))
                .setContentTitle(R.string.arcore_augmented_showcase_title)
                .setContentText(R.string.arcore_augmented_showcase_content)
                .replaceEndButton(button)
                .blockAllTouches()
                .build();

        // End button is 120 x 40 dp at the bottom centre; the margins are 120 dp converted with
        // display density, e.g. 360 px at density 3.0.
        int width = (int) BitmapUtils.convertDpToPixel(this, 120);
        int height = (int) BitmapUtils.convertDpToPixel(this, 40);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(width, height);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final float scale = getResources().getDisplayMetrics().density;
        int margin = Float.valueOf(120 * scale).intValue();
        lps.setMargins(margin, margin, margin, margin);
        showcaseView.setButtonPosition(lps);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setHideOnTouchOutside(true);
        showcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                showCameraView = true;
                if (mStage != null) {
                    String hint = mStage.getARCoreAugmentedHint();
                    // A null or empty hint keeps the layout's default hint text.
                    if (hint != null && hint.length() > 0) {
                        scanHint.setText(hint);
                    }
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putBoolean("showcase_check_arcore_augmented_image", true); // Storing boolean - true/false
                editor.apply(); // commit changes

                timeoutPause = false;
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
            }
        });
        showcaseView.forceTextPosition(1);
        showcaseView.show();

        // Cleared only in onShowcaseViewHide, so time spent on the tutorial does not count toward
        // the scan timeout.
        timeoutPause = true;
    }

    /**
     * Shown by the timeout timer when scanning finds nothing in time: it highlights the
     * mode-switch frame and explains switching, and its end button only hides the showcase.
     */
    private void showSwitchShowcaseView() {
        if (showcaseView != null) {
            showcaseView.hide();
        }

        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.arCoreSwitchFrame, this))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseDrawer(new ARShowcaseDrawer(getResources(), 153))
                .setContentTitle(R.string.arcore_augmented_timeout_title)
                .setContentText(R.string.ar_switch_to_normal_hint)
                .replaceEndButton(R.layout.view_showcase_end_button)
                .blockAllTouches()
                .build();

        int width = (int) BitmapUtils.convertDpToPixel(this, 120);
        int height = (int) BitmapUtils.convertDpToPixel(this, 40);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(width, height);
        // Button centred in the parent with 35 dp margins, e.g. 105 px at density 3.0.
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        final float scale = getResources().getDisplayMetrics().density;
        int margin = Float.valueOf(35 * scale).intValue();
        lps.setMargins(margin, margin, margin, margin);
        showcaseView.setButtonPosition(lps);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcaseView.hide();
            }
        });
        showcaseView.show();

        timeoutPause = true;
    }

    //取得同一spot及過去所有照片
    private ArrayList<GalleryObject> loadImageFiles() {

        if (mStage == null || StaticVarRestore.gamePlayO == null) {
            return null;
        }

        //儲存相簿資料的集合
        ArrayList<GalleryObject> galleryList = null;

        int spotKeyId = mStage.getSpotKeyId();

        String keyId = Integer.toString(spotKeyId);

        List<File> listFile = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
        if (listFile == null) {
            return null;
        }

        // Sorts by lastModified descending so index 0 is the newest shot, which updateAlbumThumb
        // shows; returning the sign of the long difference avoids the overflow that casting it to
        // int could cause.
        Collections.sort(listFile, new Comparator<File>() {
            public int compare(File f1, File f2) {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

        });

        galleryList = new ArrayList<>();

        for (File file : listFile) {
            // Matches the text before the first underscore, where generateFilename puts the spot
            // key: key 12 accepts "12_<timestamp>.jpg" but not "123_<timestamp>.jpg".
            String[] fileNames = file.getName().split("_");
            if (fileNames[0] != null && fileNames[0].equals(keyId)) {
                galleryList.add(new GalleryObject(spotKeyId, "file://" + file.getPath()));
            }
        }
        return galleryList;


    }

    /**
     * Same as loadImageFiles but lists the inner screenshot folder, which puzzle mode uses for its
     * shots.
     */
    private ArrayList<GalleryObject> loadImageFilesInner() {

        if (mStage == null || StaticVarRestore.gamePlayO == null) {
            return null;
        }

        //儲存相簿資料的集合
        ArrayList<GalleryObject> galleryList = null;

        int spotKeyId = mStage.getSpotKeyId();

        String keyId = Integer.toString(spotKeyId);

        List<File> listFile = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_INNER_PATH));
        if (listFile == null) {
            return null;
        }

        Collections.sort(listFile, new Comparator<File>() {
            public int compare(File f1, File f2) {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

        });

        galleryList = new ArrayList<>();

        for (File file : listFile) {
            String[] fileNames = file.getName().split("_");
            if (fileNames[0] != null && fileNames[0].equals(keyId)) {
                galleryList.add(new GalleryObject(spotKeyId, "file://" + file.getPath()));
            }
        }
        return galleryList;


    }

    /**
     * Used on Android Q and later outside puzzle mode: asks FilesReader to query this spot's
     * images through MediaStore instead of listing a folder.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR() {

        if (mStage == null || StaticVarRestore.gamePlayO == null) {
            return null;
        }

        //儲存相簿資料的集合
        ArrayList<GalleryObject> galleryList = null;

        int spotKeyId = mStage.getSpotKeyId();

        String keyId = Integer.toString(spotKeyId);
        galleryList = FilesReader.getStageDCIMImages(this, contentResolver, spotKeyId, keyId, false);

        return galleryList;
    }

    /**
     * contentResolver and myObserver are created at the start of onCreate; handler is created with
     * the activity on the main thread, so observer callbacks run on that thread and may touch
     * views.
     */
    ContentResolver contentResolver;
    MyObserver myObserver;
    Handler handler = new Handler();

    /**
     * Refreshes the album thumbnail whenever MediaStore reports an image change; the one-argument
     * onChange forwards to the two-argument form so both callbacks behave the same.
     */
    class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateAlbumThumb();
        }
    }

    /**
     * Chooses the shot source by mode and API level: puzzle mode reads the inner folder, API 29
     * and later query MediaStore, and older devices read the external folder. Does nothing before
     * the views are bound or without game data.
     */
    final void updateAlbumThumb() {
        if (arCameraAlbumBtn != null && StaticVarRestore.gamePlayO != null) {
            ArrayList<GalleryObject> listArray = null;
            if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
                listArray = loadImageFilesInner();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listArray = loadImageFilesByCR();
            } else {
                listArray = loadImageFiles();
            }
            if (listArray != null && listArray.size() > 0) {

                // Picasso loads the newest entry scaled to 100 dp wide, with height 0 keeping the
                // aspect ratio; clearing the background removes the placeholder.
                Picasso.with(SceneArActivity.this)
                        .load(Uri.parse(listArray.get(0).getFilePath()))
                        .noFade()
                        .resize((int) BitmapUtils.convertDpToPixel(this, 100), 0)
                        .into(arCameraAlbumBtn);
                arCameraAlbumBtn.setBackground(null);

            } else {
                // No shots for this spot: clears the image and shows the placeholder background.
                arCameraAlbumBtn.setImageBitmap(null);
                arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
            }
        }
    }

    /**
     * Reads the spot key from the intent, resolves the stage, points the fragment at the stage's
     * reference image, and prepares mode-specific state: a frame timer for MODE_ANIMATION, the GIF
     * flag, or the swap thumbnails. It ends by registering onUpdateFrame on the scene.
     */
    private void loadARInfo() {
        if (StaticVarRestore.gamePlayO == null) {
            finishActivity();
        }

        if (getIntent() == null) {
            finishActivity();
        }

        if (!getIntent().hasExtra("spot_key_id")) {
            finishActivity();
        }

        mStage = null;

        this.spotKeyId = getIntent().getIntExtra("spot_key_id", -1);

        if (StaticVarRestore.gamePlayO != null) {
            this.mStage = StaticVarRestore.gamePlayO.getStageByKeyId(this.spotKeyId);
        }

        // A missing stage returns here, before any fragment setup or listener registration.
        if (mStage == null) {
            finishActivity();
            return;
        }

        // The image ARCore detects is the stage file named "0".
        arFragment.setImageFile(mStage.getARCoreAugmentedPathByFileName("0"));

        arType = this.mStage.getSpotArType();

        imageCount = mStage.getSpotRecognitionResultImageCount();

        // After a 200 ms delay and then every 250 ms, the timer thread loads frame imageIndex for
        // display on the UI thread and advances the index with wrap-around: with imageCount 3 the
        // frames go 0, 1, 2, 0. Ticks return early while animationPaused is set, and nothing is
        // drawn until renderImageView exists.
        if (arType == MODE_ANIMATION) {
            animationTimer = new Timer();
            animationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (animationPaused) {
                        return;
                    }
                    if (!isFinishing()) {
                        // The URI is resolved on the timer thread and captured before the index
                        // advances, so the posted runnable draws this tick's frame.
                        final Uri imageUri = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName(Integer.toString(imageIndex));

                        runOnUiThread(new Runnable() {    // UI thread
                            @Override
                            public void run() {
                                if (renderImageView != null) {
                                    renderImageView.setImageBitmap(GetRecyclableBitmap.img_catch(SceneArActivity.this, imageUri));
                                }
                            }
                        });

                        // The wrap test also keeps the index at 0 when imageCount is 0 or 1.
                        if (imageIndex + 1 >= imageCount) {
                            imageIndex = 0;
                        } else {
                            imageIndex++;
                        }
                    } else {
                        // The timer stops itself once the activity is finishing; onDestroy also
                        // cancels it.
                        cancel();
                    }
                }
            }, 200, 250);
        } else if (arType == MODE_GIF) {
            IS_GIF = true;
        } else if (arType == MODE_SWAP) {
            // The swap button starts disabled; loadRenderable enables and shows it once an image
            // is detected and the first picture is in place.
            swapBtn = findViewById(R.id.arSwapBtn);
            swapBtn.setEnabled(false);
            swapList = findViewById(R.id.swapList);
            swapScroll = findViewById(R.id.swapScroll);
            arSwapIcon = findViewById(R.id.arSwapIcon);

            // The list starts expanded, so the button shows the close icon; each tap toggles the
            // list and the swap icon together.
            swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
            swapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (swapScroll != null) {
                        if (swapScroll.getVisibility() != View.VISIBLE) {
                            swapScroll.setVisibility(View.VISIBLE);
                            arSwapIcon.setVisibility(View.VISIBLE);
                            swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
                        } else {
                            swapScroll.setVisibility(View.GONE);
                            arSwapIcon.setVisibility(View.GONE);
                            swapBtn.setImageResource(R.drawable.on_button_ar_list_open_click);
                        }
                    }
                }
            });
            // Collects the URIs of result images "0" to imageCount - 1.
            ArrayList<Uri> uriList = new ArrayList<>();
            for (int i = 0; i < imageCount; i++) {
                final Uri imageUri = mStage.getRecognitionResultUriByFileName(Integer.toString(i));
                uriList.add(imageUri);
            }

            int picIndex = 0;
            ivList = new ArrayList<>();
            for (final Uri imageUri : uriList) {
                ImageView imageView = new ImageView(this);
                // Each thumbnail is 70 x 70 dp with 5 dp margin and padding over a white rounded
                // background, which updateImageSwap swaps for the selected version.
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams((int) BitmapUtils.convertDpToPixel(this, 70), (int) BitmapUtils.convertDpToPixel(this, 70));
                int imagePadding = (int) BitmapUtils.convertDpToPixel(this, 5);
                lParams.setMargins(imagePadding, imagePadding, imagePadding, imagePadding);
                imageView.setLayoutParams(lParams);
                imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

                imageView.setBackground(new BitmapDrawable(this.getResources(), GetRecyclableBitmap.img_catch(SceneArActivity.this, R.drawable.image_roundedrect_white_bg)));
                swapList.addView(imageView);

                imageView.setImageBitmap(GetRecyclableBitmap.img_catch(SceneArActivity.this, imageUri));
                imageView.setFocusable(false);
                ivList.add(imageView);

                // Copies the loop counter into a final local so each thumbnail's listener selects
                // its own image index.
                final int fPicIndex = picIndex;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateImageSwap(mStage, fPicIndex);
                    }
                });

                picIndex++;
            }
        }

        // Registered last; onUpdateFrame reads arFragment, viewCover, scanHint and mStage, which
        // are all set by this point.
        arFragment.getArSceneView().getScene().addOnUpdateListener(frameTime -> onUpdateFrame(frameTime));

    }

    /**
     * Builds a ViewRenderable from R.layout.arcore_image, sizes it from the detected image's
     * physical extents, fills its ImageView for the current mode, and sets it on the node. The
     * build is asynchronous, so everything inside thenAccept runs only when it completes.
     */
    private void loadRenderable(AugmentedImage augmentedImage, Node node) {

        // width takes the Z extent and height the X extent, both in meters as ARCore reports them;
        // the image counts as landscape unless the X extent is the smaller one.
        double width = augmentedImage.getExtentZ();
        double height = augmentedImage.getExtentX();
        boolean isLandscape = true;
        // shorter extent of the image, used for sizing the view
        double shortSide = width;
        // Example: extentX 0.3 and extentZ 0.2 is not smaller, so shortSide stays 0.2 and
        // isLandscape stays true.
        if (augmentedImage.getExtentX() < augmentedImage.getExtentZ()) {
            shortSide = height;
            isLandscape = false;
        }

        // Base dp size of the image shown in the AR scene
        int viewerDpiInnerWidth = 105;

        // The sizer takes dp per meter: 105 / 0.2 gives 525, so the short side of a 0.2 m image
        // spans 105 dp in the scene.
        DpToMetersViewSizer viewSize = new DpToMetersViewSizer((int) (viewerDpiInnerWidth / shortSide));

        // Copied into a new local because isLandscape is reassigned and lambdas only capture
        // effectively final variables.
        boolean finalIsLandscape = isLandscape;

        if (IS_GIF) {

//            打造顯示 圖片的控件
            ViewRenderable.builder()
                    .setView(this, R.layout.arcore_image)
                    .setSizer(viewSize)
                    .build()
                    .thenAccept(renderable -> {
                        // The GIF URI is looked up when the build completes, from the stage for
                        // spotKeyId.
                        String gifUrl = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionAnimUri();

                        renderImageView = (ImageView) renderable.getView();
                        // The ImageView takes the image's aspect ratio with 100 dp on the fixed
                        // side: for width 0.2 and height 0.3 at density 1, dpiHeight = 100 * 0.2 /
                        // 0.3 = 66 and dpiWidth = 100 * 0.3 / 0.2 = 150, and landscape then sets
                        // the height to 100, giving 150 x 100 px.
                        int baseDpImageWidth = (int) BitmapUtils.convertDpToPixel(this, 100);
                        int baseDpImageHeight = (int) BitmapUtils.convertDpToPixel(this, 100);
                        int dpiHeight = (int) (baseDpImageWidth * width / height);
                        int dpiWidth = (int) (baseDpImageWidth * height / width);

                        if (finalIsLandscape) {
                            dpiHeight = baseDpImageHeight;
                        } else {
                            dpiWidth = baseDpImageWidth;
                        }
                        LinearLayout.LayoutParams lpms = new LinearLayout.LayoutParams(dpiWidth, dpiHeight);
                        renderImageView.setLayoutParams(lpms);
                        // Glide decodes at original size in ARGB_8888 and fits it centred; using
                        // the application context ties the request to the app's lifetime instead
                        // of this activity's.
                        Glide.with(getApplicationContext())
                                .load(Uri.parse(gifUrl))
                                .apply(new RequestOptions()
                                        .fitCenter()
                                        .format(DecodeFormat.PREFER_ARGB_8888)
                                        .override(Target.SIZE_ORIGINAL))
                                .into(renderImageView);

                        popRenderable = renderable;

                        // Shadows are turned off for the flat image panel.
                        popRenderable.setShadowCaster(false);
                        popRenderable.setShadowReceiver(false);

                        // The node shows nothing until this renderable is set.
                        node.setRenderable(popRenderable);
                    });
        } else {
            //         打造顯示 圖片的控件
            ViewRenderable.builder()
                    .setView(this, R.layout.arcore_image)
                    .setSizer(viewSize)
                    .build()
                    .thenAccept(renderable -> {
                        renderImageView = (ImageView) renderable.getView();

                        int baseDpImageWidth = (int) BitmapUtils.convertDpToPixel(this, 100);
                        int baseDpImageHeight = (int) BitmapUtils.convertDpToPixel(this, 100);
                        // Same aspect-ratio sizing as the GIF branch.
                        int dpiHeight = (int) (baseDpImageWidth * width / height);
                        int dpiWidth = (int) (baseDpImageWidth * height / width);

                        if (finalIsLandscape) {
                            dpiHeight = baseDpImageHeight;
                        } else {
                            dpiWidth = baseDpImageWidth;
                        }
                        LinearLayout.LayoutParams lpms = new LinearLayout.LayoutParams(dpiWidth, dpiHeight);
                        renderImageView.setLayoutParams(lpms);
                        // MODE_NORMAL shows result image "0"; MODE_SWAP starts on index 0 and
                        // reveals the swap controls; MODE_ANIMATION sets nothing here because the
                        // animation timer fills renderImageView on its next tick.
                        if (arType == MODE_NORMAL) {
                            Bitmap imageBitmap = GetRecyclableBitmap.img_catch(SceneArActivity.this, StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName("0"));
                            renderImageView.setImageBitmap(imageBitmap);
                        } else if (arType == MODE_SWAP) {
                            updateImageSwap(mStage, 0);
                            swapBtn.setEnabled(true);
                            swapBtn.setVisibility(View.VISIBLE);
                            swapScroll.setVisibility(View.VISIBLE);
                            arSwapIcon.setVisibility(View.VISIBLE);
                        }

                        popRenderable = renderable;

                        popRenderable.setShadowCaster(false);
                        popRenderable.setShadowReceiver(false);

                        node.setRenderable(popRenderable);
                    });
        }

    }

    /**
     * Shows result image index in the AR view and highlights the matching thumbnail; the parameter
     * shadows the field of the same name. Before renderImageView exists it returns at once, so
     * thumbnail taps before detection do nothing.
     */
    private void updateImageSwap(StagePlayObject mStage, int index) {
        if (mStage == null || renderImageView == null) {
            return;
        }

        final Uri imageUri = mStage.getRecognitionResultUriByFileName(Integer.toString(index));

        final int fIndex = index;
        // Posted to the UI thread, so the method can be called from any thread.
        runOnUiThread(new Runnable() {    // UI thread
            @Override
            public void run() {
                renderImageView.setImageBitmap(GetRecyclableBitmap.img_catch(SceneArActivity.this, imageUri));
                if (ivList != null) {
                    for (ImageView iv : ivList) {
                        // Only the view at position index gets the selected background; every
                        // other thumbnail is reset to the plain one.
                        if (ivList.indexOf(iv) == fIndex) {
                            iv.setBackground(new BitmapDrawable(SceneArActivity.this.getResources(), GetRecyclableBitmap.img_catch(SceneArActivity.this, R.drawable.image_roundedrect_white_selected)));
                        } else {
                            iv.setBackground(new BitmapDrawable(SceneArActivity.this.getResources(), GetRecyclableBitmap.img_catch(SceneArActivity.this, R.drawable.image_roundedrect_white_bg)));
                        }
                    }
                }
            }
        });
    }

    /**
     * Counts unpaused seconds of scanning after tracking starts and, if nothing is detected first,
     * shows the mode-switch hint on the tick that pushes timer past 10, then cancels itself.
     * timeoutStart is set first so onUpdateFrame starts only one timer.
     */
    private void startTimeoutTimer() {
        timeoutStart = true;
        timeoutTimer = new Timer();
        // Starts at once and ticks every 1000 ms: without pauses the tick at 0 s makes timer 1 and
        // the tick at 10 s makes it 11, which triggers the hint.
        timeoutTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (isFinishing()) {
                    cancel();
                }

                // Set by onUpdateFrame on the first detection, which stops further ticks.
                if (timeoutStop) {
                    cancel();
                }

                //When dialog show
                if (timeoutPause) {
                    return;
                }

                timer++;

                if (timer > 10) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Showcase views must be built on the UI thread, not the timer thread.
                            showSwitchShowcaseView();
                        }
                    });
                    cancel();
                }
            }
        }, 0, 1000);
    }

    /**
     * Creates the shared node bound to arFragment; it joins the scene only when onUpdateFrame sees
     * a tracked image.
     */
    private void initialNode() {
        augmentedImageNode = new AugmentedImageNode(this, arFragment);
    }

    /**
     * Called by Sceneform each frame: waits for camera tracking, handles the first tracking frame
     * (cover off, hint on, tutorial or hint text), waits until the tutorial is done, starts the
     * timeout once, then attaches the node to each newly tracked image.
     */
    private void onUpdateFrame(FrameTime frameTime) {
        Frame frame = arFragment.getArSceneView().getArFrame();

        // If there is no frame then don't process anything.
        if (frame == null) {
            return;
        }

        if (frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
            // The cover's visibility makes this block run once, since later frames find it already
            // GONE.
            if (viewCover.getVisibility() == View.VISIBLE) {
                viewCover.setVisibility(View.GONE);
                scanHint.setVisibility(View.VISIBLE);
                // On the first run the tutorial keeps showCameraView false until it is dismissed;
                // otherwise detection starts at once with the stage's hint text.
                if (!showcaseCheck()) {
                    showShowcaseView();
                } else {
                    showCameraView = true;
                    if (mStage != null) {
                        String hint = mStage.getARCoreAugmentedHint();
                        if (hint != null && hint.length() > 0) {
                            scanHint.setText(hint);
                        }
                    }
                }
            }

            if (!showCameraView) {
                return;
            }

            if (!timeoutStart) {
                startTimeoutTimer();
            }

            // Only trackables whose state changed in this frame are reported.
            Collection<AugmentedImage> updatedAugmentedImages =
                    frame.getUpdatedTrackables(AugmentedImage.class);

            for (AugmentedImage augmentedImage : updatedAugmentedImages) {
                switch (augmentedImage.getTrackingState()) {
                    case PAUSED:
                        int index = augmentedImage.getIndex();
                        break;

                    case TRACKING:
                        // Recreated whenever the shared node is null.
                        if (augmentedImageNode == null) {
                            initialNode();
                        }

                        // The map makes the attachment happen once per AugmentedImage until that
                        // image stops; the first detection also stops the timeout and hides the
                        // scan hint.
                        if (augmentedImageNode != null && !augmentedImageMap.containsKey(augmentedImage)) {
                            timeoutStop = true;
                            scanHint.setVisibility(View.GONE);
                            // The size listener builds the renderable for the node it receives;
                            // popRenderable is still null on the first detection because
                            // loadRenderable has not run yet.
                            augmentedImageNode.setImage(augmentedImage, popRenderable, new AugmentedImageNode.SizeListener() {
                                @Override
                                public void onSizeObtain(Node node) {
                                    loadRenderable(augmentedImage, node);
                                }
                            });

                            augmentedImageMap.put(augmentedImage, augmentedImageNode);
                            arFragment.getArSceneView().getScene().addChild(augmentedImageNode);
                        }

                        break;

                    // Removing a stopped image lets a later TRACKING update for the same object
                    // attach the node again.
                    case STOPPED:
                        augmentedImageMap.remove(augmentedImage);
                        break;
                }
            }
        }
    }

    /**
     * Returns false with an error toast on Android versions before N or when the device's OpenGL
     * ES version is below 3.0. It does not finish the activity itself; onCreate does that.
     */
    public static boolean checkIsSupportedDeviceOrFinish(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(TAG, "Sceneform requires Android N or later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        String openGlVersionString =
                ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                        .getDeviceConfigurationInfo()
                        .getGlEsVersion();
        // getGlEsVersion returns text such as "3.2", parsed to 3.2 for the comparison.
        if (Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Set on each MediaStore save; the UI runnable in takePhoto reads this field, since the local
     * of the same name only exists inside the try block.
     */
    Uri targetUri = null;

    /**
     * Copies the scene view, rendered image included, with PixelCopy on a dedicated HandlerThread,
     * saves it, then on the UI thread refreshes the thumbnail and plays a preview animation toward
     * the album button. Every path through the callback hides the progress overlay and quits the
     * handler thread.
     */
    private void takePhoto() {
        progressRelative.setVisibility(View.VISIBLE);

        final String filename = generateFilename();
        final String filenameWithoutPath = generateFilenameWithoutPath();
        // generateFilename gives a full path in the folder chosen by mode;
        // generateFilenameWithoutPath gives the bare name MediaStore needs. The bitmap below
        // matches the view's current size in pixels.
        ArSceneView view = arFragment.getArSceneView();

        // Create a bitmap the size of the scene view.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Create a handler thread to offload the processing of the image.
        final HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        // Make the request to copy.
        PixelCopy.request(view, bitmap, (copyResult) -> {
            // This callback runs on the PixelCopier thread, so all view work is posted with
            // runOnUiThread.
            if (copyResult == PixelCopy.SUCCESS) {
                // On Q and later, outside puzzle mode, the shot goes through MediaStore into
                // DCIM/Lorrelin/; otherwise it is written as a file under the screenshot folders.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
                    Log.d(TAG, "Picture saved");

                    try {
                        // The insert creates the MediaStore entry under the DCIM subfolder;
                        // saveBitmapToDisk then writes JPEG bytes through the returned URI.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filenameWithoutPath);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Lorrelin/");

                        Uri targetUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        this.saveBitmapToDisk(bitmap, targetUri);

                        // Stored in the field so the runnable below, which runs later on the UI
                        // thread, can load the saved image.
                        this.targetUri = targetUri;
                    } catch (Exception ex) {
                        Toast toast = Toast.makeText(this,
                                R.string.error_msg, Toast.LENGTH_LONG);
                        toast.show();
                        // This return skips the shared cleanup at the end, so the overlay is
                        // hidden and the thread quit here.
                        runOnUiThread(() -> progressRelative.setVisibility(View.GONE));
                        handlerThread.quitSafely();
                        return;
                    }

                    runOnUiThread(new Runnable() {    // UI thread
                        @Override
                        public void run() {
                            updateAlbumThumb();

                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(SceneArActivity.this, targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            // The preview slides from its layout position toward the bottom-right
                            // corner while shrinking; after 300 ms, the animation set's duration,
                            // it is hidden, its fill-after state cleared, and the album button
                            // plays its scale-up animation.
                            moveViewToScreenCorner(resultPreviewImg);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    resultPreviewImg.clearAnimation();
                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            }, 300);
                        }
                    });
                } else {
                    try {
                        // Writes to the path from generateFilename, creating the folder when it is
                        // missing.
                        this.saveBitmapToDisk(bitmap, filename);
                    } catch (IOException e) {
                        Toast toast = Toast.makeText(this, e.toString(),
                                Toast.LENGTH_LONG);
                        toast.show();
                        runOnUiThread(() -> progressRelative.setVisibility(View.GONE));
                        handlerThread.quitSafely();
                        return;
                    }

                    final String targetFileString = "file://" + filename;
                    final Uri fileUri = Uri.parse(targetFileString);
                    Log.d(TAG, "Picture saved");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();

                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(SceneArActivity.this, fileUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    resultPreviewImg.clearAnimation();
                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            }, 300);
                        }
                    });

                    // Asks the media scanner to index the new file so MediaStore and gallery apps
                    // can list it.
                    sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(targetFileString)));
                }
            } else {
                // PixelCopy failed: only an error toast, and the cleanup below still runs.
                Toast toast = Toast.makeText(this,
                        R.string.error_msg, Toast.LENGTH_LONG);
                toast.show();
            }

            runOnUiThread(new Runnable() {    // UI thread
                @Override
                public void run() {
                    progressRelative.setVisibility(View.GONE);
                }
            });
            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));
    }

    /**
     * Moves the view's top-left corner to the bottom-right screen corner: on a 1080 px wide screen
     * with the view at x 200, it translates 880 px right. The set runs 300 ms with a linear
     * interpolator and combines the slide with a shrink to zero around a pivot at 0.87 of the
     * parent's size; setFillAfter keeps the end state until clearAnimation is called.
     */
    final void moveViewToScreenCorner(final View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float targetMoveToX = (float) metrics.widthPixels - location[0];
        float targetMoveToY = (float) metrics.heightPixels - location[1];

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new LinearInterpolator());
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, targetMoveToX,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, targetMoveToY);
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 0f,
                1f, 0f,
                Animation.RELATIVE_TO_PARENT, 0.87f,
                Animation.RELATIVE_TO_PARENT, 0.87f
        );
        scaleAnimation.setDuration(100);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        view.startAnimation(animationSet);
    }


    /**
     * Builds "<spotKey>_<yyyyMMddHHmmss>.jpg" in the inner folder for puzzle mode and the external
     * folder otherwise; the key before the first underscore is what the loaders match. Two shots
     * taken in the same second get the same name.
     */
    private String generateFilename() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {

            return Constant.SCREENSHOT_FOLDER_INNER_PATH + mStage.getSpotKeyId() + "_" + date + ".jpg";

        } else {

            return Constant.SCREENSHOT_FOLDER_PATH + mStage.getSpotKeyId() + "_" + date + ".jpg";
        }
    }

    /**
     * Bare name with the same pattern, used as MediaStore's DISPLAY_NAME.
     */
    private String generateFilenameWithoutPath() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

        return mStage.getSpotKeyId() + "_" + date + ".jpg";
    }

    /**
     * Creates missing parent folders, encodes the bitmap as PNG into memory, then writes the bytes
     * to the file; an IOException is rethrown with the localized error message, which takePhoto
     * shows as a toast.
     */
    private void saveBitmapToDisk(Bitmap bitmap, String filename) throws IOException {
        File out = new File(filename);
        if (!out.getParentFile().exists()) {
            out.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(filename);
             ByteArrayOutputStream outputData = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputData);
            outputData.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException ex) {
            throw new IOException(this.getString(R.string.error_msg), ex);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the MediaStore URI; exceptions go up to
     * takePhoto, which shows an error toast.
     */
    private void saveBitmapToDisk(Bitmap bitmap, Uri targetUri) throws IOException {
        try (OutputStream outputStream = contentResolver.openOutputStream(targetUri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        }
    }

}
