/*
 * Shows a live camera preview with a stage's recognition-result image laid over it, lets the
 * player pinch-scale and drag that overlay, and captures the combined picture as a screenshot
 * named after the stage's key id. onCreate finds the stage in StaticVarRestore.gamePlayO from the
 * spot_key_id extra, picks the layout and requested orientation from the stage's AR orientation,
 * and wires the views. The SurfaceHolder callbacks then open, size and start the camera, and
 * showCameraView() reveals the overlay one second after the first camera setup. The overlay holds
 * one image, a timer-driven frame sequence, a GIF or a swappable image list, chosen by arType.
 * Captures use PixelCopy on API 26 and above and Camera.takePicture combined with a drawing-cache
 * copy below that, and both refresh the album thumbnail, which a MediaStore observer also
 * refreshes; myCamera, previewing, targetBmp and targetUri are shared by the UI thread, timer
 * threads and a preview thread.
 */
package com.lorrelin.playgame;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.ar.core.ArCoreApk;
import com.lorrelin.R;
import com.lorrelin.arcore.augmentedimage.augmentedimage.SceneArActivity;
import com.lorrelin.arcore.lorrelin.ArCoreActivity;
import com.lorrelin.asynctask.ScreenShotArCombineAsynctask;
import com.lorrelin.asynctask.ScreenShotFilesMkdirAsynctask;
import com.lorrelin.bitmap.ARShowcaseDrawer;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetBitmapFromUrl;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.lorrelin.view.CustomDragShadowBuilder;
import com.lorrelin.view.RotationListenerHelper;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * As the SurfaceHolder callback, surfaceCreated opens the camera, surfaceChanged restarts the
 * preview (reopening the camera when a rotation asked for it), and surfaceDestroyed stops
 * autofocus and releases the camera, so the camera lives only as long as the preview surface.
 */
public class ARActivity extends GameContentParent implements SurfaceHolder.Callback {
    private final String TAG = "ARActivity";

    SurfaceHolder previewSurfaceHolder;
    
    TextView instructionText;

    CircleImageView arCameraAlbumBtn;
    ImageView arCameraShotBtn;
    ImageView arCameraResetBtn;
    ImageView switchCameraButton;
    LinearLayout arResultNextButton;

    ImageView cameraWaitImageView;

    View viewCover;

    View shotFrame;
    View uiFrame;
    View statsBoard;
    TextView xVal, yVal, zVal;
    FrameLayout arCameraFrame;
    SurfaceView arCameraSurfaceView;
    FrameLayout arResultFrame;
    ImageView arResultImageView;
    LinearLayout swapList;
    ImageView swapBtn;
    View swapScroll;
    View swapIcon;
    View instructionBar;

    ImageView resultPreviewImg;
    ImageView resultPreviewCancel;
    ImageView resultPreviewConfirm;
    RelativeLayout resultPreview;

    Dialog customDialog;

    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];

    Camera myCamera;
    GifImageView gv;

    /**
     * Touch state shared between the touch listener and its delayed drag check: touchX/touchY
     * follow the finger, touchPointerCount is the pointer count of the latest event, and touchTime
     * is the ACTION_DOWN timestamp, cleared to null on ACTION_UP.
     */
    double touchX, touchY;
    int touchPointerCount;
    String touchTime;

    /**
     * Becomes true once showCameraView() has revealed the overlay; the shot button does nothing
     * before that, and the delayed reveal checks it so the overlay is shown only once even when
     * the camera is reinitialised.
     */
    boolean recognizeSuccess = false;
    /**
     * True while the camera preview runs; surfaceChange, surfaceDestroyed, switchCamera and
     * takeWindowPhoto clear it, and preview starts set it again.
     */
    boolean previewing = false;

    /**
     * In the takePicture path, surface holds the decoded camera JPEG and cache the drawing-cache
     * copy of arCameraFrame; both are recycled once combined. targetBmp holds the last combined
     * shot and is recycled after saving, sharing or cancelling.
     */
    Bitmap surface, cache, targetBmp;
    Uri targetUri;

    StagePlayObject mStage;

    /**
     * The stage's X and Z orientation with bounds 30 degrees above and below, each wrapped back
     * into the range -180 to 180 by setBackground.
     */
    Double stageAngleX = 0.0, stageAngleZ = 0.0, stageAngleUpX = 0.0, stageAngleUpZ = 0.0, stageAngleLowX = 0.0, stageAngleLowZ = 0.0;

    /**
     * True only when the stage's AR move switch equals 1.
     */
    boolean moveSwitch = false;
    int arType;
    int imageCount;

    TextView controlMode;

    /**
     * Key of the stage taken from the intent; stays -1 when the extra is absent, in which case no
     * stage is found and the activity finishes.
     */
    int spotKeyId = -1;

    private RotationListenerHelper.rotationCallbackFn rotationCB;

    /**
     * Last rotation value that the rotation callback acted on; a repeated report of the same value
     * is ignored.
     */
    int lastRotationRecord = -1;
    boolean isSensorStart, onPause;

    View arCoreSwitchBtn, arCoreSwitchFrame;

    /**
     * Guards the takePicture path: cleared when a capture starts and set back in the combine
     * callback, so a second capture cannot start while the first is still being processed.
     */
    Boolean takenImageComplete = true;
    boolean isAutoFocusing = false, isArShowing;

    Camera.PictureCallback rawPictureCallback, jpegPictureCallback;
    Camera.ShutterCallback shutterCallback;
    /**
     * Written only by the display-rotation branch of getScreenOrientation.
     */
    int currentOrientation;
    /**
     * Index of the next frame in animation mode; the timer wraps it to 0 after imageCount - 1.
     */
    int imageIndex = 0;

    Timer autofocusTimer;

    /**
     * arType values read from the stage. Any other value, including 2, takes the MODE_NORMAL
     * branches in setupCameraView and showCameraView.
     */
    final int MODE_NORMAL = 0;
    final int MODE_ANIMATION = 1;
    final int MODE_GIF = 3;
    final int MODE_SWAP = 4;

    /**
     * Thumbnail views in swap mode, in the same order as the result image names 0, 1, 2, ..., so a
     * list index equals the image index.
     */
    ArrayList<ImageView> ivList;

    /**
     * dragHandle is true while a 50 ms drag check is pending, so only one check is queued at a
     * time; dragging is true from drag start to drop, and scale gestures are ignored while it
     * holds.
     */
    boolean dragHandle = false;
    boolean dragging = false;
    float lastRotation = 0.0f;

    /**
     * False while the first-time showcase is on screen; initialCamera schedules the overlay only
     * when it is true, and the showcase button sets it and schedules the overlay itself.
     */
    boolean showCameraView = false;
    boolean uiInAnimation = false;

    /**
     * The constructor only builds the rotation callback; onCreate registers it with
     * RotationListenerHelper.
     */
    public ARActivity() {
        rotationCB = new RotationListenerHelper.rotationCallbackFn() {
            @Override
            public void onRotationChanged(int lastRotation, int newRotation) {
                // The callback acts only when its previous-rotation value differs from the one
                // recorded, and flags the camera for reopening so the next surfaceChange applies
                // the new display orientation and sizes.
                if (lastRotationRecord != lastRotation) {
                    lastRotationRecord = lastRotation;
                    initialCamera = true;
                    // A direct flip between rotation values 1 and 3 calls surfaceChange here, so
                    // the camera is reopened at once with the flag just set; other changes leave
                    // the reopening to the next surfaceChanged callback.
                    if ((lastRotation == 1 && newRotation == 3) || (lastRotation == 3 && newRotation == 1)) {
                        surfaceChange();
                    }
                    // Puts the overlay back to scale 1 and zero margins so it fits the new layout
                    // instead of keeping an offset measured in the old one.
                    resetArScale();
                    resetArMargin();
                }
            }
        };
    }

    int imageShotIndex = -1;

    ContentResolver contentResolver;
    MyObserver myObserver;
    Handler handler = new Handler();
    String arOrientation;

    ContentObserver rotationObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onDestroy unregisters the observer through the same resolver.
        if( contentResolver == null ){
            contentResolver = getContentResolver();
        }

        if (myObserver == null) {
            myObserver = new MyObserver(handler);
        }
        // Registered with notifyForDescendants true, so a change to any image entry under external
        // MediaStore images refreshes the album thumbnail through MyObserver.
        contentResolver.registerContentObserver( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);

        // finish is only requested here and onCreate keeps running; with no game loaded mStage
        // stays null, so the setup branch below is skipped.
        if (StaticVarRestore.gamePlayO == null) {
            finishActivity();
        }

        // Starts on the first back-facing camera; findCameraId returns -1 when the device has
        // none.
        mCameraId = findCameraId(false);

        if (getIntent() != null && getIntent().hasExtra("spot_key_id")) {
            spotKeyId = getIntent().getIntExtra("spot_key_id", -1);

            if (StaticVarRestore.gamePlayO != null) {
                mStage = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
            }
        }

        // Without a stage there is nothing to overlay, so the activity finishes and only the
        // rotation listener below is registered.
        if (mStage == null) {
            finishActivity();
        } else {
            // A null orientation becomes "Portrait", and the default branch does the same for
            // unknown strings, so arOrientation always ends as one of three values;
            // getScreenOrientation and the layout choices depend on that.
            if ((arOrientation = mStage.getSpotArOrientation()) == null) {
                arOrientation = "Portrait";
            }

            switch (arOrientation) {
                case "Landscape":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case "ReversedLandscape":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case "Portrait":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    arOrientation = "Portrait";
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }

            // Portrait uses activity_ar; both landscape variants share activity_ar_land, so the
            // views looked up afterwards must exist in both layouts.
            if (arOrientation.equals("Portrait")) setContentView(R.layout.activity_ar);
            else setContentView(R.layout.activity_ar_land);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

            viewCover = findViewById(R.id.viewCover);

            // arType picks how the overlay is filled, and imageCount tells how many numbered
            // result images the stage has.
            arType = mStage.getSpotArType();
            imageCount = mStage.getSpotRecognitionResultImageCount();

            if (mStage.getSpotArMoveSwitch() == 1) moveSwitch = true;

            BitmapUtils.getGridItemSize(this);
            recognizeSuccess = false;

            // Must run before the surface holder is read below, because it assigns
            // arCameraSurfaceView along with every other view and button listener.
            setBackground();

            targetBmp = null;

            // Only registers the callback; the camera itself is opened in surfaceCreated once the
            // surface exists.
            previewSurfaceHolder = arCameraSurfaceView.getHolder();
            previewSurfaceHolder.addCallback(this);
            // This surface type is ignored on newer Android versions, where it is set
            // automatically when needed.
            previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // The shutter and raw callbacks are empty; takePicture receives them, and only the
            // JPEG callback does any work.
            shutterCallback = new Camera.ShutterCallback() {
                public void onShutter() {
                }
            };

            rawPictureCallback = new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                }
            };

            // Builds a shot from two layers: the overlay captured from arCameraFrame's drawing
            // cache and the camera JPEG, rotated and scaled to the same size, which
            // ScreenShotArCombineAsynctask then merges.
            jpegPictureCallback = new Camera.PictureCallback() {
                // Handles data for jpeg picture
                public void onPictureTaken(byte[] data, Camera camera) {
                    targetBmp = null;
                    // The frame's drawing cache holds the views drawn over the camera; the camera
                    // picture itself comes from data and is merged with it afterwards.
                    arCameraFrame.setDrawingCacheEnabled(true);
                    arCameraFrame.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    arCameraFrame.buildDrawingCache();
                    // Copied before the cache is disabled on the next line, because disabling the
                    // drawing cache releases the cache bitmap.
                    cache = Bitmap.createBitmap(arCameraFrame.getDrawingCache());
                    arCameraFrame.setDrawingCacheEnabled(false);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Two-pass decode: the first pass reads only the JPEG's bounds so
                    // GetBitmapFromUrl.calculateInSampleSize can pick a sample size aimed at the
                    // frame's size, and the second pass decodes the subsampled pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = GetBitmapFromUrl.calculateInSampleSize(options, cache.getWidth(), cache.getHeight());
                    options.inJustDecodeBounds = false;
                    surface = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // The rotation matches the preview orientation set in initialCamera: 90
                    // degrees in portrait (code 1), 90 - 90 = 0 in landscape (code 0), and 90 + 90
                    // = 180 in reversed landscape (code 8).
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    int degree = getScreenOrientation();
                    if (degree == 0) {
                        matrix.postRotate(-90);
                    } else if (degree == 8) {
                        matrix.postRotate(90);
                    }

                    // When mCameraId is 1, portrait adds another 180 degrees (270 in total) and
                    // the picture is mirrored horizontally about its centre.
                    if (mCameraId == 1){
                        if (degree == 1) {
                            matrix.postRotate(180);
                        }
                        matrix.postScale(-1, 1, surface.getWidth()/2, surface.getHeight()/2);
                    }

                    // Applies the combined rotation and mirror with filtering to get an upright
                    // picture.
                    surface = Bitmap.createBitmap(surface, 0, 0, surface.getWidth(), surface.getHeight(), matrix, true);

                    // Stretched to exactly the cache's size so the two layers line up pixel for
                    // pixel in the combine step; if the aspect ratios differ, the camera picture
                    // is distorted.
                    surface = Bitmap.createScaledBitmap(surface, cache.getWidth(), cache.getHeight(), false);
                    new ScreenShotArCombineAsynctask(ARActivity.this, new ScreenShotArCombineAsynctask.FilesMkdirMethod() {
                        @Override
                        public void afterFilesMkdir(Bitmap result) {
                            // Both inputs are recycled once the combine task is done with them,
                            // whether or not it produced a result.
                            if (surface != null) {
                                surface.recycle();
                                surface = null;
                            }
                            if (cache != null) {
                                cache.recycle();
                                cache = null;
                            }
                            // Reset even when result is null, so a failed combine does not block
                            // later captures.
                            takenImageComplete = true;
                            if (result != null) {
                                targetBmp = result;
                                Matrix matrix = new Matrix();
                                // The save task receives a bitmap made from targetBmp with an
                                // identity matrix, and targetBmp itself is recycled in the save
                                // callback.
                                final Bitmap bitmap = Bitmap.createBitmap(targetBmp, 0, 0, targetBmp.getWidth(), targetBmp.getHeight(), matrix, true);

                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                Date date = new java.util.Date();
                                // Name is the stage key, "_" and a yyyyMMddHHmmss timestamp; the
                                // album loaders match files by the part before the first "_", so
                                // the key must stay first.
                                String filename = mStage.getSpotKeyId() + "_" + dateFormat.format(date);
                                // check Mode
                                boolean isInner = StaticVarRestore.gamePlayO.getMode().equals("puzzle");

                                new ScreenShotFilesMkdirAsynctask(ARActivity.this, new ScreenShotFilesMkdirAsynctask.FilesMkdirMethod() {
                                    @Override
                                    public void afterFilesMkdir(String f) {
                                        // The save task reports failure with the string "error";
                                        // on success f names the saved file and only its last path
                                        // segment is used.
                                        if (!f.equals("error")) {
                                            // Both candidate URIs use the saved file name; puzzle
                                            // mode uses the inner folder and every other mode the
                                            // public screenshot folder, as the save task was told
                                            // through isInner.
                                            String path = "file://" + Constant.SCREENSHOT_FOLDER_PATH + getFileName(Uri.parse(f));
                                            String pathInner = "file://" + Constant.SCREENSHOT_FOLDER_INNER_PATH + getFileName(Uri.parse(f));

                                            String targetPath = isInner ? pathInner : path;

                                            targetUri = Uri.parse(targetPath);

                                            Log.d(TAG, "Picture saved");

                                            // View work is posted to the UI thread: refresh the
                                            // thumbnail, fly the preview to the corner, and after
                                            // 300 ms, the length of that animation, hide it and
                                            // bounce the album button.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateAlbumThumb();
                                                    resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARActivity.this, targetUri));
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
                                        }
                                        // Runs after both success and error, so targetBmp never
                                        // outlives the save in this path.
                                        if (targetBmp != null) {
                                            targetBmp.recycle();
                                            targetBmp = null;
                                        }
                                    }
                                }, bitmap, filename, isInner );
                            }

                            // Camera.takePicture stops the preview, so it is restarted here before
                            // the buttons are enabled again.
                            if (myCamera != null) {
                                myCamera.startPreview();
                            }
                            arCameraShotBtn.setEnabled(true);
                            arResultNextButton.setEnabled(true);
                        }
                    }, surface, cache);
                }
            };

            // Stays false until the first preview message reaches uiMessageHandler.
            isSensorStart = false;

            // keep scanning
            setInstructionText(R.string.play_arcamera_tip3);
            // setupCameraView sets the instruction text again, to play_arcamera_tip2, before the
            // preview starts.
            setupCameraView();
        }

        // Registered even when the activity is finishing because no stage was found.
        new RotationListenerHelper().listen(this, rotationCB);
    }

    /**
     * Animates a view from where it sits to the bottom-right corner of the display while shrinking
     * it to nothing. The translation is the display size minus the view's on-screen position; for
     * example, a view at (100, 400) on a 1080x1920 display moves by (980, 1520). Portrait moves on
     * both axes and scales about 0.87 of the parent; landscape moves only along x and scales
     * toward the parent's top-right. fillAfter keeps the end state until the caller clears the
     * animation.
     */
    final void moveViewToScreenCorner(final View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int px = displayMetrics.widthPixels - x;
        int py = displayMetrics.heightPixels - y;

        AnimationSet mAnimationset = new AnimationSet(true);
        mAnimationset.setFillAfter(true);
        mAnimationset.setDuration(300);
        mAnimationset.setInterpolator(new LinearInterpolator());

        if (arOrientation.equals("Portrait")) {
            TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, px, 0, py);
            mAnimationset.addAnimation(mTranslateAnimation);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1,0,1,0,Animation.RELATIVE_TO_PARENT, 0.87f, Animation.RELATIVE_TO_PARENT, 0.87f);
            scaleAnimation.setDuration(100);
            mAnimationset.addAnimation(scaleAnimation);
            view.startAnimation(mAnimationset);
        } else {
            TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, px, 0, 0);
            mAnimationset.addAnimation(mTranslateAnimation);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1,0,1,0,Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            scaleAnimation.setDuration(100);
            mAnimationset.addAnimation(scaleAnimation);
            view.startAnimation(mAnimationset);
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Shows viewCover first to hide the screen while the activity closes. When the intent carried
     * orientation_reset, portrait is requested again after finish is called.
     */
    private void finishActivity() {

        if (viewCover != null) {
            viewCover.setVisibility(View.VISIBLE);
        }

        finish();

        if (getIntent().hasExtra("orientation_reset")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only when Constant.arDebug is set; returning false keeps it hidden
        // otherwise.
        if (Constant.arDebug) {
            buildMenu(menu);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Item ids 0 to 3 match the cases in onOptionsItemSelected: 0 closes the menu and 1 to 3 set
     * the overlay opacity.
     */
    private void buildMenu(Menu menu) {
        menu.clear();
        //back button
        menu.add(0, 0, 0, "1." + getString(R.string.backward));
        menu.add(0, 1, 1, "2.Trans.75%");
        menu.add(0, 2, 2, "3.Trans.80%");
        menu.add(0, 3, 3, "4.Trans.85%");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 uses ALPHA (0.75), ids 2 and 3 use 0.8 and 0.85, and any other id falls back to
        // 0.85; any exception makes the method return false.
        try {
            if (item.getItemId() == 0) {
                closeOptionsMenu();
                return true;
            }
            if(arResultImageView != null){
                switch (item.getItemId()) {
                    case 1:
                        arResultImageView.setAlpha(ALPHA);
                        break;
                    case 2:
                        arResultImageView.setAlpha(0.8f);
                        break;
                    case 3:
                        arResultImageView.setAlpha(0.85f);
                        break;
                    default:
                        arResultImageView.setAlpha(0.85f);
                        break;
                }
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            return false;
        }
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Looks up the views, wires the buttons, decides whether the first-time showcase must be shown
     * before the overlay, and computes the stage's angle bounds; onCreate calls it before the
     * surface holder is read.
     */
    private void setBackground() {
        shotFrame = findViewById(R.id.shotFrame);
        uiFrame = findViewById(R.id.uiFrame);
        statsBoard = findViewById(R.id.statsBoard);
        xVal = (TextView) findViewById(R.id.xVal);
        yVal = (TextView) findViewById(R.id.yVal);
        zVal = (TextView) findViewById(R.id.zVal);
        arCameraFrame = (FrameLayout) findViewById(R.id.arCameraFrame);
        arCameraSurfaceView = (SurfaceView) findViewById(R.id.arCameraSurface);

        instructionBar = findViewById(R.id.instruction);
        instructionText = (TextView) findViewById(R.id.instructionText);
        cameraWaitImageView = (ImageView) findViewById(R.id.cameraWaitImageView);

        switchCameraButton = (ImageView) findViewById(R.id.arCameraSwitchBtn);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        controlMode = (TextView) findViewById(R.id.controlMode);
        controlMode.setText("Move");
        controlMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        arCameraShotBtn = (ImageView) findViewById(R.id.arCameraShotBtn);
        arCameraShotBtn.setOnClickListener(new View.OnClickListener() {
            // Works only once the overlay has been revealed. From API 26 the UI frame is hidden
            // and the copy waits 150 ms, so the window copy in takeWindowPhoto is taken after the
            // hidden buttons have left the screen; older versions capture through
            // Camera.takePicture.
            @Override
            public void onClick(View v) {
                if (recognizeSuccess) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        showProgressDialog();
                        uiFrame.setVisibility(View.GONE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                takeWindowPhoto();
                            }
                        }, 150);
                    } else {
                        // Same guard as takePhoto: no capture during a UI animation or while an
                        // earlier picture is still being combined.
                        if (!uiInAnimation && takenImageComplete) {
                            takenImageComplete = false;
                            arCameraShotBtn.setEnabled(false);
                            arResultNextButton.setEnabled(false);
                            myCamera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
                        }
                    }
                }
            }
        });

        arCameraResetBtn = (ImageView) findViewById(R.id.arCameraResetBtn);
        arCameraResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes both drag offsets and pinch scaling.
                resetArMargin();
                resetArScale();
            }
        });

        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any dialog still open is dismissed first, so only one switch dialog is ever on
                // screen.
                if (customDialog != null) {
                    customDialog.dismiss();
                }

                customDialog = SystemDialog.getDefaultDialogForm1(ARActivity.this, getString(R.string.ar_switch_title), getString(R.string.ar_switch_to_pro_hint),
                        getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                if (mStage == null) {
                                    return;
                                }

                                // Stages whose ARCore augmented check is 1 open SceneArActivity,
                                // and all others open ArCoreActivity.
                                boolean isAugmented = mStage.getARCoreAugmentedCheck() == 1;
                                Intent arCoreIntent = new Intent(ARActivity.this, ArCoreActivity.class);

                                if (isAugmented) {
                                    arCoreIntent = new Intent(ARActivity.this, SceneArActivity.class);
                                }

                                ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(ARActivity.this);

                                // When ARCore is missing or too old the player only gets a toast;
                                // the ARCore activity is still started.
                                if (ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.equals(availability) || ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.equals(availability)) {
                                    Toast.makeText(getApplicationContext(), R.string.arcore_install_hint, Toast.LENGTH_LONG).show();
                                }

                                // The extra is set only while this activity is in portrait;
                                // finishActivity reads the same extra from the intent it receives.
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    arCoreIntent.putExtra("orientation_reset", true);
                                }

                                arCoreIntent.putExtra("spot_key_id", spotKeyId);
                                startActivity(arCoreIntent);

                                // This activity finishes after the hand-off, so Back from the
                                // ARCore screen does not return here.
                                finishActivity();
                            }
                        }, getString(R.string.cancel), null);
                showFullScreenDialog(customDialog);
            }
        });
        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);

        arCameraAlbumBtn = (CircleImageView) findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the gallery for this stage only, with no transition animation.
                Intent albumIntent = new Intent(ARActivity.this, ARGalleryActivity.class);
                albumIntent.putExtra("spot_key_id", mStage.getSpotKeyId());
                startActivity(albumIntent);
                overridePendingTransition(0, 0);
            }
        });
        updateAlbumThumb();

        // show the first-time guide for the advanced AR switch
        if (arcoreSupport) {
            boolean isARCoreOpen = (mStage.getSpotARAdvancedSwitch() == 1);

            if (isARCoreOpen) {
                arCoreSwitchFrame.setVisibility(View.VISIBLE);
                // check show 1st tip
                if (!showcaseCheck()) {
                    showShowcaseView();
                } else {
                    showCameraView = true;
                }
            } else {
                showCameraView = true;
            }

        } else {
            showCameraView = true;
        }

        // Bounds are 30 degrees each side of the stage orientation, wrapped into -180 to 180; for
        // example X = 170 gives an upper bound of 200 - 360 = -160 and a lower bound of 140, and X
        // = -170 gives -140 and -200 + 360 = 160.
        stageAngleX = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getOrientationX();
        stageAngleZ = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getOrientationZ();
        stageAngleUpX = stageAngleX + 30;
        if (stageAngleUpX > 180) {
            stageAngleUpX = stageAngleUpX - 360;
        }
        stageAngleUpZ = stageAngleZ + 30;
        if (stageAngleUpZ > 180) {
            stageAngleUpZ = stageAngleUpZ - 360;
        }
        stageAngleLowX = stageAngleX - 30;
        if (stageAngleLowX < -180) {
            stageAngleLowX = stageAngleLowX + 360;
        }
        stageAngleLowZ = stageAngleZ - 30;
        if (stageAngleLowZ < -180) {
            stageAngleLowZ = stageAngleLowZ + 360;
        }

        resultPreview = (RelativeLayout) findViewById(R.id.resultPreview);
        resultPreviewImg = (ImageView) findViewById(R.id.resultPreviewImg);

        resultPreviewConfirm = (ImageView) findViewById(R.id.resultPreviewConfirm);
        resultPreviewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs both a shot bitmap and its URI.
                if( targetBmp == null || targetUri == null )return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                String folder = StaticVarRestore.gamePlayO.getMode().equals("puzzle") ? Constant.SCREENSHOT_FOLDER_INNER_PATH : Constant.SCREENSHOT_FOLDER_PATH;
                if (Build.VERSION.SDK_INT >= 24) {
                    // The file is looked up in the folder for the current mode by the name taken
                    // from targetUri.
                    String filepath = folder + getFileName(targetUri);
                    File captureFile = new File(filepath);
                    Uri realUri = FileProvider.getUriForFile(ARActivity.this, "com.lorrelin.provider", captureFile);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, realUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_game)));
                } else {
                    String filepath = "file://" + folder + getFileName(targetUri);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filepath));
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_game)));
                }
                // The bitmap is recycled once the chooser is started; the chooser works from the
                // file, not from the bitmap.
                targetBmp.recycle();
            }
        });
        resultPreviewCancel = (ImageView) findViewById(R.id.resultPreviewCancel);
        resultPreviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the preview and releases the shot's bitmap; the saved file stays on disk.
                resultPreview.setVisibility(View.GONE);
                if (targetBmp != null) {
                    targetBmp.recycle();
                }
            }
        });
    }


    /**
     * True once the player has dismissed the advanced-AR showcase; the button handler in
     * showShowcaseView stores it.
     */
    private boolean showcaseCheck() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return sharedPref.getBoolean("showcase_check_normal_ar_arcore", false);
    }

    /**
     * Shows a one-time showcase on the ARCore switch that blocks every touch; the overlay stays
     * hidden until its button is pressed.
     */
    private void showShowcaseView() {
        int margin = 35;
        showCameraView = false;

        final ShowcaseView showcaseViewView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.arCoreSwitchFrame, this))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseDrawer(new ARShowcaseDrawer(getResources(), 153))
                .setContentTitle(R.string.ar_new_version)
                .setContentText(R.string.ar_switch_to_pro_hint)
                .replaceEndButton(R.layout.view_showcase_end_button)
                .blockAllTouches()
                .build();

        // button size 120dp x 40dp
        final int width = (int) BitmapUtils.convertDpToPixel(this, 120);
        // The button is 120x40 dp, converted to pixels for the current screen density.
        final int height = (int) BitmapUtils.convertDpToPixel(this, 40);

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(width, height);
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Margin of 35 dp in pixels, for example 105 px at density 3.
        int margini = Float.valueOf(margin*metrics.density).intValue();
        lps.setMargins(margini, margini, margini, margini);
        showcaseViewView.setButtonPosition(lps);

        showcaseViewView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseViewView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);

        showcaseViewView.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is stored with apply, so the check survives restarts; then the
                // overlay is revealed through the same one-second delayed path initialCamera uses.
                showcaseViewView.hide();

                // remember that the showcase has been shown
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("showcase_check_normal_ar_arcore", true);
                editor.apply();

                showCameraView = true;
                showCameraView();
            }
        });

        showcaseViewView.show();
    }

    /**
     * Lists the public screenshot folder, newest file first, and keeps files whose name before the
     * first "_" equals the stage key. "12_x.jpg" matches key 12 while "120_x.jpg" does not,
     * because the whole token is compared. Returns null without a stage, a game or a file listing,
     * and an empty list when nothing matches.
     */
    private ArrayList<GalleryObject> loadImageFiles() {
        if ((mStage == null) || StaticVarRestore.gamePlayO == null) {
            return null;
        }

        int p_key_id = mStage.getSpotKeyId();
        String p_key_id_String = Integer.toString(p_key_id);
        List<File> imageFiles = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
        //  no image
        if (imageFiles == null) {
            return null;
        }

        Collections.sort(imageFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // descending order
                long diff = f1.lastModified() - f2.lastModified();
                return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
            }
        });

        ArrayList<GalleryObject> list = new ArrayList<>();
        for (File f : imageFiles) {
            String[] fspots = f.getName().split("_");
            String fDataBaseId = fspots[0];
            if (fDataBaseId != null && fDataBaseId.equals(p_key_id_String)) {
                list.add(new GalleryObject(p_key_id, "file://" + f.getPath()));
            }
        }
        return list;
    }


    /**
     * Same as loadImageFiles but reads the inner screenshot folder, which puzzle mode saves to.
     */
    private ArrayList<GalleryObject> loadImageFilesInner() {
        if ((mStage == null) || StaticVarRestore.gamePlayO == null) {
            return null;
        }

        int p_key_id = mStage.getSpotKeyId();
        String p_key_id_String = Integer.toString(p_key_id);
        List<File> imageFiles = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_INNER_PATH));
        //  no image
        if (imageFiles == null) {
            return null;
        }

        Collections.sort(imageFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // descending order
                long diff = f1.lastModified() - f2.lastModified();
                return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
            }
        });

        ArrayList<GalleryObject> list = new ArrayList<>();

        for (File f : imageFiles) {
            String[] fspots = f.getName().split("_");
            String fDataBaseId = fspots[0];
            if (fDataBaseId != null && fDataBaseId.equals(p_key_id_String)) {
                list.add(new GalleryObject(p_key_id, "file://" + f.getPath()));
            }
        }
        return list;
    }


    /**
     * Queries the stage's images through FilesReader.getStageDCIMImages and the content resolver
     * with isInnerFolder false; updateAlbumThumb uses it from Android Q for modes other than
     * puzzle.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR() {
        if ((mStage == null) || StaticVarRestore.gamePlayO == null) {
            return null;
        }

        int p_key_id = mStage.getSpotKeyId();
        String p_key_id_String = Integer.toString(p_key_id);
        boolean isInnerFolder = false;
        return FilesReader.getStageDCIMImages(this, contentResolver, p_key_id, p_key_id_String, isInnerFolder);
    }

    /**
     * Shows the first image of the stage's list on the album button, or the placeholder drawable
     * when there is none. Puzzle mode reads the inner folder; other modes use the content resolver
     * from Q and the public folder below it.
     */
    final void updateAlbumThumb() {
        // The observer is registered in onCreate before setBackground finds the button, and
        // onCreate can end early without finding it, so a change notification may arrive while the
        // button is still null.
        if (arCameraAlbumBtn == null) return;
        ArrayList<GalleryObject> list;
        boolean isInner = StaticVarRestore.gamePlayO.getMode().equals("puzzle");
        if (isInner) {
            list = loadImageFilesInner();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Use ContentResolver to check
                list = loadImageFilesByCR();
            } else {
                list = loadImageFiles();
            }
        }
        if (list != null && list.size() > 0) {
            // Picasso resizes to 100 dp wide with height 0, keeping the image's aspect ratio.
            int size = (int) BitmapUtils.convertDpToPixel(this, 100);
            Picasso.with(this).load(Uri.parse(list.get(0).getFilePath())).noFade().resize(size, 0).into(arCameraAlbumBtn);
            arCameraAlbumBtn.setBackground(null);
        } else {
            arCameraAlbumBtn.setImageBitmap(null);
            arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
        }
    }

    /**
     * Runs a Timer that asks for autofocus one second after starting and then every five seconds.
     * A tick is skipped while isAutoFocusing shows a focus in progress, and the flag is cleared in
     * the focus callback, when no camera is open, and when autoFocus throws, so one failure cannot
     * stop later ticks. Any earlier timer is cancelled first so two never run at once.
     */
    public void startAutoFocus() {
        if (autofocusTimer != null) {
            autofocusTimer.cancel();
        }
        isAutoFocusing = false;
        autofocusTimer = new Timer();
        autofocusTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (!isAutoFocusing ) {
                    try {
                        isAutoFocusing = true;
                        if( myCamera != null ){
                            myCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    isAutoFocusing = false;
                                }
                            });
                        }else{
                            isAutoFocusing = false;
                        }

                    } catch (Exception ex) {
                        Log.d(TAG, "AutoFocus failed: " + ex.toString());
                        isAutoFocusing = false;
                    }
                }
            }
        }, 1000, 5000);
    }

    /**
     * Cancels the running timer; startAutoFocus creates a new one.
     */
    public void stopAutoFocus() {
        if (autofocusTimer != null) {
            autofocusTimer.cancel();
        }
    }

    private void setInstructionText(int stringId) {
        instructionText.setText(stringId);
    }

    /**
     * Used both as the gain of lowPass and as the 75% opacity choice in the debug menu.
     */
    static final float ALPHA = 0.75f;

    /**
     * Exponential smoothing toward the input: output += 0.75 * (input - output) per element, so
     * from output 0 an input of 4 gives 3 and then 3.75. A null output returns the input array
     * itself. Both arrays must be at least as long as input.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Inflates the overlay frame, fills it according to arType, attaches the gesture and drag
     * listeners, and adds it to arCameraFrame hidden; showCameraView later makes it visible.
     */
    private void setupCameraView() {
        setInstructionText(R.string.play_arcamera_tip2);
        View arView = getLayoutInflater().inflate(R.layout.view_ar_view, null);

        arResultFrame = (FrameLayout) arView.findViewById(R.id.arResultFrame);
        arResultFrame.setVisibility(View.GONE);

        arResultImageView = (ImageView) arView.findViewById(R.id.arResultView);
        // Opens the debug menu on tap; showCameraView replaces this listener with a tap-to-focus
        // listener on the same view.
        arResultImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constant.arDebug) {
                    openOptionsMenu();
                }
            }
        });

        arResultNextButton = (LinearLayout) findViewById(R.id.arResultNextButton);
        arResultNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // Animation mode: each numbered result image goes through
        // GetRecyclableBitmap.cleanTempImage first, then a timer shows one image every 250 ms
        // after a 200 ms delay, cycling 0, 1, 2, 0, ... when imageCount is 3. The timer skips
        // frames while paused and cancels itself once the activity is destroyed.
        if (arType == MODE_ANIMATION) {
            for (int i = 0; i < imageCount; i++) {
                GetRecyclableBitmap.cleanTempImage(StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName(Integer.toString(i)));
            }
            // cycle through the result images as a frame animation
            new Timer().scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!isDestroyed) {
                        if (onPause) return;
                        // The URI is read on the timer thread and the decode runs on the UI
                        // thread, and the index moves on right away, so the Runnable must use the
                        // captured uri, not imageIndex.
                        final Uri uri = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName(Integer.toString(imageIndex));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                arResultImageView.setImageBitmap(GetRecyclableBitmap.img_catch(ARActivity.this, uri));
                            }
                        });
                        // With imageCount 0 or 1 the index stays 0, so image "0" is shown every
                        // time.
                        if (imageIndex + 1 >= imageCount) {
                            imageIndex = 0;
                        } else {
                            imageIndex++;
                        }
                    } else {
                        cancel();
                    }
                }
            }, 200, 250);

        } else if (arType == MODE_GIF) {
            // The GIF view is sized to the full screen dimensions stored in StaticVarRestore and
            // plays the stage's recognition animation URI.
            gv = (GifImageView) arView.findViewById(R.id.gv);

            ViewGroup.LayoutParams layoutParams = gv.getLayoutParams();
            layoutParams.width = StaticVarRestore.screenWidth;
            layoutParams.height = StaticVarRestore.screenHeight;
            gv.setLayoutParams(layoutParams);
            String gifPath = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionAnimUri();

            gv.setImageURI(Uri.parse(gifPath));

        } else if (arType == MODE_SWAP) {
            // Swap mode shows a thumbnail strip, horizontal in portrait and vertical in landscape,
            // with a button that opens and closes it; tapping a thumbnail loads that image into
            // the overlay.
            swapBtn = (ImageView) findViewById(R.id.arSwapBtn);
            swapBtn.setVisibility(View.VISIBLE);
            swapList = (LinearLayout) findViewById(R.id.swapList);
            if (arOrientation.equals("Portrait")) {
                swapScroll = findViewById(R.id.swapHScroll);
            } else {
                swapScroll = findViewById(R.id.swapScroll);
            }

            swapScroll.setVisibility(View.VISIBLE);
            swapIcon = findViewById(R.id.arSwapIcon);
            swapIcon.setVisibility(View.VISIBLE);
            swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
            swapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swapScroll != null) {
                        if (swapScroll.getVisibility() != View.VISIBLE) {
                            swapScroll.setVisibility(View.VISIBLE);
                            swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
                            swapIcon.setVisibility(View.VISIBLE);
                        } else {
                            swapScroll.setVisibility(View.GONE);
                            swapBtn.setImageResource(R.drawable.on_button_ar_list_open_click);
                            swapIcon.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Result images are named "0" to imageCount - 1, and the thumbnails are added in that
            // order so their list index matches the name.
            ArrayList<Uri> uriArray = new ArrayList<>();
            for (int i = 0; i < imageCount; i++) {
                Uri uri = mStage.getRecognitionResultUriByFileName(Integer.toString(i));
                uriArray.add(uri);
            }
            ivList = new ArrayList<>();
            int picIndex = 0;

            for (final Uri uri : uriArray) {

                GetRecyclableBitmap.cleanTempImage(uri);

                final ImageView iv = new ImageView(this);
                // Thumbnails are 70 dp squares with 5 dp margins and padding, so the white rounded
                // background shows as a border.
                int preSize = (int)BitmapUtils.convertDpToPixel(this,70);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(preSize,preSize);
                int margin = (int) BitmapUtils.convertDpToPixel(this, 5);
                lparams.setMargins(margin, margin, margin, margin);
                iv.setLayoutParams(lparams);
                iv.setPadding(margin, margin, margin, margin);
                // for customize Gradient background
                iv.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_roundedrect_white_bg)));
                swapList.addView(iv);

                Bitmap bitmap = GetRecyclableBitmap.img_catch(this, uri);
                iv.setImageBitmap(bitmap);

                iv.setFocusable(false);
                ivList.add(iv);

                // Each listener keeps a final copy of the loop index, so a tap selects the image
                // under that thumbnail.
                final int fPicIndex = picIndex;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateImageSwap(fPicIndex);
                    }
                });
                picIndex++;
            }
            // Starts with image 0 selected and highlighted.
            updateImageSwap(0);

        } else { // MODE_NORMAL and others
            // Normal mode and every unlisted arType show the single result image "0".
            Uri recognitionResultUri = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName("0");
            GetRecyclableBitmap.cleanTempImage(recognitionResultUri);
            Bitmap bitmap = GetRecyclableBitmap.img_catch(this, recognitionResultUri);
            arResultImageView.setImageBitmap(bitmap);
        }

        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // customize onTouchListener to determine if it has moved
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                touchPointerCount = motionEvent.getPointerCount();
                if (!dragging) {
                    if (motionEvent.getPointerCount() == 1) {
                        mScaleDetector.onTouchEvent(motionEvent);
                    } else if (motionEvent.getPointerCount() == 2) {
                        return mScaleDetector.onTouchEvent(motionEvent);
                    }
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new java.util.Date();
                    // touchTime has one-second resolution; the delayed check relies on ACTION_UP
                    // setting it to null to tell a lifted finger from one still held.
                    touchTime = dateFormat.format(date);

                    final String fTouchTime = touchTime;

                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    Log.e("touchX", "touchY");
                    final double fTouchX = touchX;
                    final double fTouchY = touchY;

                    // start a drag if the same touch is still held after 50 ms
                    if (!dragHandle) {
                        dragHandle = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dragHandle = false;
                                if (touchTime == null) {
                                    return;
                                }

                                Log.e(fTouchTime, touchTime);
                                if (fTouchTime.equals(touchTime) && touchPointerCount == 1) {

                                    // A drag starts only when the finger is still within 100 px of
                                    // where it went down, so a quick swipe does not lift the
                                    // overlay.
                                    if(Math.abs(fTouchX-touchX)<100 && Math.abs(fTouchY-touchY)<100){
                                        Log.e(Double.toString(touchX), Double.toString(touchY));
                                        // Size of the box around the scaled, rotated view: width =
                                        // |h sin a| + |w cos a| and height = |w sin a| + |h cos
                                        // a|. A scaled 200x100 view gives 200x100 at 0 degrees and
                                        // 100x200 at 90 degrees.
                                        double radians = Math.toRadians(view.getRotation());
                                        final int w = (int) (view.getWidth() * view.getScaleX());
                                        final int h = (int) (view.getHeight() * view.getScaleY());
                                        final int width = (int) (Math.abs(h * Math.sin(radians)) + Math.abs(w * Math.cos(radians)));
                                        final int height = (int) (Math.abs(w * Math.sin(radians)) + Math.abs(h * Math.cos(radians)));
                                        ClipData data = ClipData.newPlainText("", "");
                                        // The shadow is scaled and rotated about the box centre,
                                        // then shifted so the unrotated view sits centred in the
                                        // box, matching what the player sees.
                                        CustomDragShadowBuilder shadowBuilder = new CustomDragShadowBuilder(ARActivity.this, view, touchX, touchY, (int)lastRotation) {
                                            @Override
                                            public void onDrawShadow(Canvas canvas) {
                                                canvas.scale(view.getScaleX(), view.getScaleY(), width/2,height/2);
                                                canvas.rotate(view.getRotation(), width/2,height/2);
                                                canvas.translate((width - view.getWidth())/2, (height - view.getHeight())/2);
                                                super.onDrawShadow(canvas);
                                            }

                                            @Override
                                            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                                                shadowSize.set(width,height);
                                                // The touch point is scaled from view to box size;
                                                // touching (50, 20) on a 200x100 view whose box is
                                                // 100x200 gives (25, 40).
                                                shadowTouchPoint.set((int) fTouchX * width / view.getWidth(), (int) fTouchY * height / view.getHeight());
                                            }
                                        };
                                        try {
                                            // The view itself is passed as the drag's local state
                                            // and hidden while its shadow moves; if the drag
                                            // cannot get surface resources, the view stays
                                            // visible.
                                            view.startDrag(data, shadowBuilder, view, 0);
                                            view.setVisibility(View.INVISIBLE);
                                        } catch (Surface.OutOfResourcesException e) {}
                                    }
                                }
                            }
                        }, 50);
                    }
                    return false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Shows whichever view holds the overlay again, in case a drag hid it, and
                    // clears touchTime so a pending drag check stops.
                    View v = (arType == MODE_GIF) ? gv : arResultImageView;
                    v.setVisibility(View.VISIBLE);
                    touchTime = null;
                }

                return false;
            }
        };

        // Listens on arResultFrame: DRAG_STARTED records where the drag began and sets dragging;
        // DROP moves the overlay by the distance from that point to the drop point and clears
        // dragging. Returning true for every event keeps the frame receiving the drag's later
        // events.
        View.OnDragListener onDragListener = new View.OnDragListener() {
            double X;
            double Y;
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        moveView(event.getX(), event.getY(), X, Y, v);
                        dragging = false;
                        break;
                    case DragEvent.ACTION_DRAG_STARTED:
                        X = event.getX();
                        Y = event.getY();
                        dragging = true;
                        break;
                }
                return true;
            }
        };

        // GIF mode draws in gv and every other mode in arResultImageView, so touches go to
        // whichever holds the overlay.
        if (arType == MODE_GIF) {
            gv.setOnTouchListener(onTouchListener);
        } else {
            arResultImageView.setOnTouchListener(onTouchListener);
        }
        arResultFrame.setOnDragListener(onDragListener);
        arCameraFrame.addView(arResultFrame);
    }

    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.f;

    /**
     * Multiplies the running scale by each gesture step and clamps it to 0.5 to 2.0; for example
     * 1.8 times 1.25 gives 2.25, which is held at 2.0. The scale is applied to the overlay view on
     * both axes.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.0f));

            View v = (arType == MODE_GIF) ? gv : arResultImageView;
            if (v != null) {
                v.setScaleX(mScaleFactor);
                v.setScaleY(mScaleFactor);
                v.invalidate();
            }
            return true;
        }
    }

    /**
     * Sets the running scale back to 1 along with the view, so the next pinch starts from 1, and
     * shows the view in case a drag left it hidden.
     */
    private void resetArScale() {
        View v = (arType == MODE_GIF) ? gv : arResultImageView;
        if (v != null) {
            mScaleFactor = 1.0f;
            v.setScaleX(mScaleFactor);
            v.setScaleY(mScaleFactor);

            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the overlay by the drag offset: the new margin is the old margin plus drop minus
     * start, so left margin 10 with a drag from x 100 to 160 gives 70. The target is taken out of
     * its parent, added to the frame that got the drop, and sized to the screen, with width and
     * height swapped for the landscape codes 0 and 8.
     */
    private void moveView(double x, double y, double X, double Y, View v) {
        View arTarget = (arType == MODE_GIF) ? gv : arResultImageView;
        FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) arTarget.getLayoutParams();
        int leftMargin = lparams.leftMargin;
        int topMargin = lparams.topMargin;
        if (arTarget != null) {
            int width = StaticVarRestore.screenWidth;
            int height = StaticVarRestore.screenHeight;
            if (getScreenOrientation() == 0 || getScreenOrientation() == 8) {
                height = StaticVarRestore.screenWidth;
                width = StaticVarRestore.screenHeight;
            }

            ((ViewGroup) arTarget.getParent()).removeView(arTarget);
            ((FrameLayout) v).addView(arTarget);

            lparams = (FrameLayout.LayoutParams) arTarget.getLayoutParams();
            lparams.setMargins(leftMargin+(int) (x - X), topMargin+(int) (y - Y), 0, 0);
            lparams.width = width;
            lparams.height = height;
            arTarget.setLayoutParams(lparams);
            arTarget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads image index into the overlay and gives only the matching thumbnail the selected
     * background. The work is posted to the UI thread, so callers on any thread may use it.
     */
    private void updateImageSwap(final int index) {
        if (mStage != null) {
            final Uri uri = mStage.getRecognitionResultUriByFileName(Integer.toString(index));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = GetRecyclableBitmap.img_catch(ARActivity.this, uri);
                    arResultImageView.setImageBitmap(bitmap);
                    if (ivList != null) {
                        for (ImageView iv : ivList) {
                            if (ivList.indexOf(iv) == index) {
                                //for customize Gradient background
                                iv.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARActivity.this, R.drawable.image_roundedrect_white_selected)));
                            } else {
                                iv.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARActivity.this, R.drawable.image_roundedrect_white_bg)));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles any message the same way, the message content being unused: hides the instruction
     * bar and shows the Next button once the overlay is revealed.
     */
    private Handler ARCameraViewDelayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            instructionBar.setVisibility(View.GONE);
            arResultNextButton.setVisibility(View.VISIBLE);
            return false;
        }
    });

    /**
     * Shows the shot button, turns taps on the overlay and its frame into single autofocus
     * requests, makes the GIF visible in GIF mode, sends the message that swaps the instruction
     * bar for the Next button, and finally shows the overlay frame.
     */
    private void showCameraView(int gameSpotId) {
        if (isFinishing()) return;

        if (arType == MODE_ANIMATION) {
            arCameraShotBtn.setVisibility(View.VISIBLE);
            setAutofocusListener(arResultImageView);

        } else if (arType == MODE_GIF) {
            setAutofocusListener(gv);

            arCameraShotBtn.setVisibility(View.VISIBLE);
            gv.setVisibility(View.VISIBLE);

        } else if (arType == MODE_SWAP) {
            arCameraShotBtn.setVisibility(View.VISIBLE);
            setAutofocusListener(arResultImageView);

        } else {// MODE_NORMAL and others
            arCameraShotBtn.setVisibility(View.VISIBLE);
            setAutofocusListener(arResultImageView);
        }

        isArShowing = true;
        setAutofocusListener(arResultFrame);

        Message m = new Message();
        m.what = spotKeyId;
        ARCameraViewDelayHandler.sendEmptyMessage(m.what);

        arResultFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the view's click listener with one that asks for a single autofocus; isAutoFocusing
     * is set for the duration so the timer in startAutoFocus skips its tick, and it is cleared on
     * every path, including failure.
     */
    private void setAutofocusListener(View v) {
        if( v != null ){
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        isAutoFocusing = true;

                        if( myCamera != null ){
                            myCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    isAutoFocusing = false;
                                }
                            });
                        }else{
                            isAutoFocusing = false;
                        }

                    } catch (Exception ex) {
                        Log.d(TAG, "AutoFocus failed: " + ex.toString());

                        isAutoFocusing = false;
                    }
                }
            });
        }
    }


    @Override
    protected void onResume() {
        BitmapUtils.hideNavigationBar(this);
        // Refreshes the thumbnail because the gallery screen opened from here can change the
        // stage's images.
        updateAlbumThumb();
        // Clearing the flag lets the animation timer show frames again.
        onPause = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The animation timer keeps running but shows no frames while this is set.
        onPause = true;
        super.onPause();
    }

    boolean isDestroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lets the animation timer cancel itself on its next tick.
        isDestroyed = true;
        if (arCameraFrame != null) {
            arCameraFrame.removeAllViews();
            arResultFrame = null;
        }

        if (arCameraSurfaceView != null) {
            arCameraSurfaceView = null;
        }

        // contentResolver is set at the start of onCreate, so the observer registered there is
        // always unregistered here.
        contentResolver.unregisterContentObserver(myObserver);
    }


    /**
     * Set by the rotation callback; surfaceChange consumes it and reopens the camera before
     * restarting the preview.
     */
    boolean initialCamera = false;

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        surfaceChange();
    }

    /**
     * Stops any running preview, reopens the camera if a rotation asked for it, then sets the
     * surface and starts the preview on a separate "preview_thread". On success a message reaches
     * uiMessageHandler 500 ms later and the autofocus timer starts; any exception, including a
     * null camera, is printed and leaves the preview off.
     */
    private void surfaceChange() {
        if (previewing) {
            if( myCamera != null ){
                myCamera.stopPreview();
                previewing = false;
            }
        }
        if (initialCamera) {
            initialCamera = false;
            initialCamera();
        }
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    myCamera.setPreviewDisplay(previewSurfaceHolder);
                    myCamera.startPreview();
                    previewing = true;

                    Message m = new Message();
                    m.what = 0;
                    uiMessageHandler.sendMessageDelayed(m, 500);
                    startAutoFocus();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "preview_thread");
        mThread.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Opens and configures the camera as soon as the preview surface exists.
        initialCamera();
    }

    /**
     * Returns 1 for "Portrait", 0 for "Landscape" and 8 for "ReversedLandscape"; other codes in
     * this class compare against these values. For any other arOrientation the code comes from the
     * display rotation, read against the device's natural orientation, which is judged by whether
     * height exceeds width at rotations 0 and 180, and is also stored in currentOrientation.
     */
    private int getScreenOrientation() {
        if (arOrientation.equals("Portrait")) {
            return 1;
        } else if (arOrientation.equals("Landscape")) {
            return 0;
        } else if (arOrientation.equals("ReversedLandscape")) {
            return 8;
        }

        int rotation = (this.getWindowManager().getDefaultDisplay().getRotation());
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = 1;
                    break;
                case Surface.ROTATION_90:
                    orientation = 0;
                    break;
                case Surface.ROTATION_180:
                    orientation = 9;
                    break;
                case Surface.ROTATION_270:
                    orientation = 8;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " + "portrait.");
                    orientation = 1;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = 0;
                    break;
                case Surface.ROTATION_90:
                    orientation = 1;
                    break;
                case Surface.ROTATION_180:
                    orientation = 8;
                    break;
                case Surface.ROTATION_270:
                    orientation = 9;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " + "landscape.");
                    orientation = 0;
                    break;
            }
        }

        currentOrientation = orientation;
        return orientation;

    }

    int mCameraId = 0;

    /**
     * Returns the index of the first camera facing the requested way, or -1 if none does; the
     * constructor takes the back camera and switchCamera compares against the front one.
     */
    private int findCameraId(final boolean front) {
        int cameraId = -1;
        //Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (front ? info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT : info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Reveals the overlay one second later, unless by then the activity is gone or the overlay is
     * already shown; recognizeSuccess then blocks repeats when initialCamera runs again after a
     * rotation.
     */
    private void showCameraView() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed && !isFinishing() && !recognizeSuccess) {
                    int spotKeyId = StaticVarRestore.gamePlayO.getCurrentStage();
                    showCameraView(spotKeyId);
                    recognizeSuccess = true;
                }
            }
        }, 1000);
    }

    /**
     * When this function returns, the camera is released.
     */

    private void releaseCameraAndPreview() {
        // The preview is detached before release; myCamera becomes null so a later open starts
        // fresh.
        try {
            if( myCamera != null ){
            /*
             * Release the camera so that it can be used by other applications.
             */

                myCamera.setPreviewDisplay(null);
                myCamera.release();
                myCamera = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens mCameraId and sets display orientation (90 in portrait, 0 in landscape, 180 in
     * reversed landscape), preview and picture sizes, then resizes the surface and starts the
     * preview. The permission checked is external-storage write; without it the player gets a
     * toast and the activity finishes. If Camera.open fails, myCamera stays null and the next call
     * throws a RuntimeException, which the outer catch turns into a toast and finish.
     */
    private void initialCamera() {
        try {
            if ( ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    /*
                     * If there was already a Camera instance in this example, we need
                     * to release it in order to unlock the hardware, otherwise we will
                     * not be able to grab a 2nd Camera instance from the system.
                     */
                    releaseCameraAndPreview();
                    myCamera = Camera.open(mCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Camera.Parameters p = myCamera.getParameters();

                int degree = getScreenOrientation();
                int previewDegree = 90;

                if (degree == 0) {
                    previewDegree = 0;
                } else if (degree == 8) {
                    previewDegree = 180;
                }

                myCamera.setDisplayOrientation(previewDegree);

                int[] validPhoneSize = BitmapUtils.getRealSize(ARActivity.this);
                // The preview size is matched to the real screen ratio and must have a picture
                // size of the same ratio; the picture size is then matched to the chosen preview's
                // ratio, so preview and shot frame the same view.
                Camera.Size bestPreviewSize = getBestAspectPreviewSize(previewDegree, // should use display orientation
                        validPhoneSize[0], validPhoneSize[1],
                        myCamera.getParameters(), ((float) validPhoneSize[0]) / validPhoneSize[1]);

                Camera.Size bestPictureSize = getBestAspectPictureSize(previewDegree,
                        bestPreviewSize.width, bestPreviewSize.height,
                        myCamera.getParameters(), ((float) bestPreviewSize.width) / bestPreviewSize.height);

                p.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                p.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                p.setAutoExposureLock(false);

                myCamera.setParameters(p);
                adjustSurfaceViewSize();
                myCamera.startPreview();

                // The overlay is scheduled only when no first-time showcase is waiting; otherwise
                // the showcase button schedules it.
                if (showCameraView) {
                    showCameraView();
                }

            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),R.string.camera_permission_request, Toast.LENGTH_LONG).show();
                    }
                });

                finishActivity();
            }

        } catch (RuntimeException e) {
            // needed to catch "Fail to connect to camera service"
            e.printStackTrace();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
                }
            });

            finishActivity();
        }
    }

    /**
     * Makes adjustSurfaceViewSize change the layout only on its first call; later camera setups
     * keep the first size.
     */
    boolean surfaceCreated = true;

    /**
     * Sizes the preview to fit inside the screen with the preview's aspect ratio. If the preview
     * is less elongated than the screen, its short side fills the screen's short side; otherwise
     * its long side fills the screen's long side. For example, a 1920x1080 preview on a 1080x2340
     * screen gives 1080 by 1920, and a 2340x1080 preview on a 1080x1920 screen gives 886 by 1920.
     */
    private void adjustSurfaceViewSize() {
        Camera.Size size = myCamera.getParameters().getPreviewSize();
        double w = size.width;
        double h = size.height;
        int textureViewWidth = (int) (w > h ? w : h);
        int textureViewHeight = (int) (w > h ? h : w);
        int screenWidth = StaticVarRestore.screenWidth;
        int screenHeight = StaticVarRestore.screenHeight;

        int screenWidMax = screenWidth > screenHeight ? screenWidth : screenHeight;
        int screenHeiMax = screenWidth > screenHeight ? screenHeight : screenWidth;

        double previewRatio = (double) textureViewHeight / (double) textureViewWidth;
        double screenRatio = (double) screenHeiMax / (double) screenWidMax;

        int height = screenHeiMax;
        int width = textureViewWidth * screenHeiMax / textureViewHeight;

        if (previewRatio < screenRatio) {
            height = textureViewHeight * screenWidMax / textureViewWidth;
            width = screenWidMax;
        }
        if (surfaceCreated) {
            surfaceCreated = false;
            // In portrait the width gets the short side and the height the long side; in landscape
            // it is the other way round.
            RelativeLayout.LayoutParams layoutParams = arOrientation.equals("Portrait")
                    ? new RelativeLayout.LayoutParams(height, width) : new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            arCameraSurfaceView.setLayoutParams(layoutParams);
            arCameraFrame.setLayoutParams(layoutParams);
        }
    }

    /**
     * Exact comparison is reliable for equal fractions: 1920/1080 and 1280/720 are both 16/9 and
     * divide to the same double. Returns false for a null or empty list.
     */
    public static boolean checkRatioMatch(double w_val, List<Camera.Size> list) {
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                Camera.Size s = list.get(j);
                double ratio = (double) s.width / s.height;
                if (ratio == w_val) {
                    return true;
                }
            }
        }
        return false;
    }


    // Picks the preview size closest to the screen ratio that also has
    // a picture size with the same ratio.
    public static Camera.Size getBestAspectPreviewSize(
            int displayOrientation,
            int width, int height,
            Camera.Parameters parameters, double closeEnough) {
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // The target is the screen's width-to-height ratio, inverted at display orientations 0 and
        // 180; preview sizes are compared as height over width. For a 1080x2340 screen at 90
        // degrees the target is about 0.4615, so a 2340x1080 preview matches exactly and the loop
        // stops, while 1920x1080, at 0.5625, would be kept only if nothing closer qualifies.
        double targetRatio = (double) width / height;
        if (displayOrientation == 0 || displayOrientation == 180) {
            targetRatio = (double) height / width;
        }

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        for (Camera.Size size : supportedPreviewSizes) {
            double previewRatio = (double) size.height / size.width;
            double pictureRatio = (double) size.width / size.height;

            // The strict less-than keeps the first of equally close sizes. Only sizes with a
            // matching picture ratio qualify, so the result is null when none does.
            if (Math.abs(previewRatio - targetRatio) < minDiff && checkRatioMatch(pictureRatio, supportedPictureSizes)) {
                optimalSize = size;
                minDiff = Math.abs(previewRatio - targetRatio);
            }

            if (minDiff == 0) {
                break;
            }
        }

        return optimalSize;
    }

    // Compares sizes by area; used in reverse to sort from the largest.
    private static class SizeComparator implements Comparator<Camera.Size> {
        /**
         * Compares by pixel area; sizes of equal area compare as equal.
         */
        public int compare(Camera.Size a, Camera.Size b) {
            if( a.width * a.height < b.width * b.height){
                return -1;
            }else if( a.width * a.height > b.width * b.height){
                return 1;
            }else {
                return 0;
            }
        }
    }

    /**
     * Walks the picture sizes from largest to smallest area and keeps the one closest to the
     * preview's width-to-height ratio. The less-or-equal test lets a later, smaller size of equal
     * closeness replace an earlier one, and the loop stops at the first exact ratio no wider than
     * the preview. With a 1920x1080 preview and sizes 4000x3000, 4000x2250 and 1920x1080,
     * 4000x2250 matches exactly but is too wide, and 1920x1080 is returned.
     */
    public static Camera.Size getBestAspectPictureSize(
            int displayOrientation,
            int width, int height,
            Camera.Parameters parameters, double closeEnough) {
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        double targetRatio = (double) width / height;
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        // The sort reorders the list returned by the parameters object.
        Collections.sort(supportedPictureSizes, Collections.reverseOrder(new SizeComparator()));
        for (Camera.Size size : supportedPictureSizes) {
            double r = (double) size.width / size.height;
            Log.e("PIC_RATIO", Double.toString(r));

            if (Math.abs(r - targetRatio) <= minDiff) {
                optimalSize = size;
                minDiff = Math.abs(r - targetRatio);
            }

            if (optimalSize.width <= width && minDiff == 0) {
                break;
            }
        }

        return optimalSize;
    }


    /**
     * Undoes moveView: zero margins and MATCH_PARENT on both axes put the overlay back over the
     * whole frame.
     */
    private void resetArMargin() {
        View v = (arType == MODE_GIF) ? gv : arResultImageView;

        if (v != null) {
            FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) v.getLayoutParams();
            lparams.setMargins(0, 0, 0, 0);
            lparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(lparams);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Autofocus stops first so its timer does not call a camera that is being released;
        // surfaceCreated opens a new one.
        stopAutoFocus();

        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
        previewing = false;
    }

    /**
     * Created on the UI thread, so the message posted from preview_thread changes views on that
     * thread: hide the waiting image, show tip1, and mark the preview as started.
     */
    Handler uiMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                cameraWaitImageView.setVisibility(View.GONE);
                setInstructionText(R.string.play_arcamera_tip1);

                isSensorStart = true;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * This toggles between the first front and the first back camera, with the same size setup as
     * initialCamera, then restarts preview and autofocus. It does nothing when no camera is open
     * or there is no front camera.
     */
    public void switchCamera() {
        if( myCamera != null && findCameraId(true) != -1 ){
            myCamera.stopPreview();
            //NB: if you don't release the current camera before switching, you app will crash

            myCamera.release();
            myCamera = null;
            previewing = false;

            Camera.getNumberOfCameras();

            //Create a new Camera with the updated id
            if (mCameraId == findCameraId(true)) {
                mCameraId = findCameraId(false);
                try {
                    releaseCameraAndPreview();
                    myCamera = Camera.open(mCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Camera.Parameters p = myCamera.getParameters();

                int degree = getScreenOrientation();
                int previewDegree = 90;
                if (degree == 0) {
                    previewDegree = 0;
                } else if (degree == 8) {
                    previewDegree = 180;
                }

                myCamera.setDisplayOrientation(previewDegree);

                int[] validPhoneSize = BitmapUtils.getRealSize(ARActivity.this);
                Camera.Size bestPreviewSize = getBestAspectPreviewSize(previewDegree, // should use display orientation
                        validPhoneSize[0], validPhoneSize[1],
                        myCamera.getParameters(), ((float) validPhoneSize[0]) / validPhoneSize[1]);

                Camera.Size bestPictureSize = getBestAspectPictureSize(previewDegree,
                        bestPreviewSize.width, bestPreviewSize.height,
                        myCamera.getParameters(), ((float) bestPreviewSize.width) / bestPreviewSize.height);
                p.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                p.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                p.setAutoExposureLock(false);

                myCamera.setParameters(p);
                adjustSurfaceViewSize();

            } else {
                mCameraId = findCameraId(true);
                try {
                    releaseCameraAndPreview();
                    myCamera = Camera.open(mCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Camera.Parameters p = myCamera.getParameters();

                int degree = getScreenOrientation();
                int previewDegree = 90;
                if (degree == 0) {
                    previewDegree = 0;
                } else if (degree == 8) {
                    previewDegree = 180;
                }

                myCamera.setDisplayOrientation(previewDegree);
                int[] validPhoneSize = BitmapUtils.getRealSize(ARActivity.this);
                Camera.Size bestPreviewSize = getBestAspectPreviewSize(previewDegree, // should use display orientation
                        validPhoneSize[0], validPhoneSize[1],
                        myCamera.getParameters(), ((float) validPhoneSize[0]) / validPhoneSize[1]);

                Camera.Size bestPictureSize = getBestAspectPictureSize(previewDegree,
                        bestPreviewSize.width, bestPreviewSize.height,
                        myCamera.getParameters(), ((float) bestPreviewSize.width) / bestPreviewSize.height);

                p.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                p.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                p.setAutoExposureLock(false);

                myCamera.setParameters(p);
                adjustSurfaceViewSize();

            }
            // The preview restarts here directly, with the same 500 ms message and autofocus as
            // surfaceChange; the overlay is not rescheduled because it is already shown.
            try {
                myCamera.setPreviewDisplay(previewSurfaceHolder);
                myCamera.startPreview();
                previewing = true;

                Message m = new Message();
                m.what = 0;
                uiMessageHandler.sendMessageDelayed(m, 500);
                startAutoFocus();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies the camera surface, then the window area over it, and saves the result to disk.
     */
    private void takeWindowPhoto() {
        // Stopping the preview freezes the camera frame so both copies show the same moment.
        if (myCamera != null) myCamera.stopPreview();
        previewing = false;

        final String filename = generateFilename();
        final String filenameForUri = generateFilenameWithoutPath();

        // The SurfaceView's camera pixels are copied first on a dedicated HandlerThread; only if
        // that works is the window area over the surface copied, on a second thread, to pick up
        // the overlay. Each thread is quit after its callback.
        final Bitmap arBitmap = Bitmap.createBitmap(arCameraSurfaceView.getWidth(), arCameraSurfaceView.getHeight(),
                Bitmap.Config.ARGB_8888);
        final HandlerThread arThread = new HandlerThread("PixelCopier");
        arThread.start();
        PixelCopy.request(arCameraSurfaceView, arBitmap, (arResult) -> {
            if (arResult == PixelCopy.SUCCESS) {
                final int[] viewLocation = new int[2];
                arCameraSurfaceView.getLocationInWindow(viewLocation);
                final Bitmap bitmap = Bitmap.createBitmap(arCameraSurfaceView.getWidth(), arCameraSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                final HandlerThread thread = new HandlerThread("PixelCopier");
                thread.start();
                PixelCopy.request(
                        getWindow(),
                        new Rect(viewLocation[0], viewLocation[1],
                                viewLocation[0] + arCameraSurfaceView.getWidth(),
                                viewLocation[1] + arCameraSurfaceView.getHeight()),
                        bitmap,
                        (result) -> {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Result handling runs on the UI thread because it changes
                                    // views and the camera.
                                    if (result == PixelCopy.SUCCESS) {

                                        // From Android Q the file is written through the content
                                        // resolver as JPEG; earlier versions write it directly as
                                        // PNG. Both use the same ".jpg" path.
                                        boolean isDifferent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                                        // The window copy is drawn over the camera copy, which
                                        // shows through where the window leaves the surface open.
                                        new Canvas(arBitmap).drawBitmap(bitmap, 0, 0, null);
                                        try {
                                            if (isDifferent) saveBitmapToDisk(arBitmap, Uri.parse("file:///" + filename));
                                            else saveBitmapToDisk(arBitmap, filename);
                                        // targetBmp holds the combined copy so the share and cancel
                                        // buttons can act on it.
                                        targetBmp = arBitmap;
                                        targetUri = Uri.parse("file:///" + filename);
                                        Log.d(TAG, "Photo saved: " + filenameForUri);
                                        updateAlbumThumb();

                                        resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARActivity.this, targetUri));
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
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                "Failed " + result, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                    // Runs after success and failure alike: closes the progress
                                    // dialog, shows the UI again, restarts the preview and enables
                                    // the buttons.
                                    closeProgressDialog();
                                    uiFrame.setVisibility(View.VISIBLE);
                                    if (myCamera != null) {
                                        myCamera.startPreview();
                                    }
                                    arCameraShotBtn.setEnabled(true);
                                    arResultNextButton.setEnabled(true);
                                }
                            });
                            thread.quitSafely();
                        },
                        new Handler(thread.getLooper()));
            } else {
                // A failed camera copy skips the window copy, but the dialog, UI and preview are
                // still restored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Failed to copyPixels", Toast.LENGTH_LONG);
                        toast.show();
                        closeProgressDialog();
                        uiFrame.setVisibility(View.VISIBLE);
                        if (myCamera != null) {
                            myCamera.startPreview();
                        }
                    }
                });
            }
            arThread.quitSafely();
        }, new Handler(arThread.getLooper()));
    }

    /**
     * Builds the full save path: the inner folder in puzzle mode, otherwise the public folder,
     * then "<key>_<yyyyMMddHHmmss>.jpg", the pattern the album loaders match by key.
     */
    private String generateFilename() {
        String filePath;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new java.util.Date();
        String filename = dateFormat.format(date);

        // Check Mode
        boolean isMade = StaticVarRestore.gamePlayO.getMode().equals("puzzle");
        if (isMade) {
            filePath = Constant.SCREENSHOT_FOLDER_INNER_PATH + mStage.getSpotKeyId() + "_" + filename + ".jpg";
        } else {
            filePath = Constant.SCREENSHOT_FOLDER_PATH + mStage.getSpotKeyId() + "_" + filename + ".jpg";
        }
        return filePath;
    }

    /**
     * Same name as generateFilename without the folder; takeWindowPhoto only logs it.
     */
    private String generateFilenameWithoutPath() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new java.util.Date();
        String dateFormatString = dateFormat.format(date);
        return mStage.getSpotKeyId() + "_" + dateFormatString + ".jpg";
    }

    /**
     * Writes the bitmap to the given path as PNG data.
     */
    private void saveBitmapToDisk(Bitmap bitmap, String filename) throws IOException {
        // Missing parent folders are created first, since the output stream cannot create them.
        File out = new File(filename);
        if (!out.getParentFile().exists()) {
            out.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(filename);
             ByteArrayOutputStream outputData = new ByteArrayOutputStream()) {
            // The PNG is built in memory and then written in one step; PNG is lossless, so the
            // quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputData);
            outputData.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException ex) {
            // Any write failure is rethrown with the app's error message, keeping the original as
            // cause.
            throw new IOException(getString(R.string.error_msg), ex);
        }
    }

    // writes the bitmap as JPEG at quality 100 through the content resolver
    private void saveBitmapToDisk(Bitmap bitmap, Uri uri) throws IOException {
        // Parent folders come from the URI path; ContentResolver.openOutputStream also accepts
        // file URIs, which takeWindowPhoto passes.
        File out = new File(uri.getPath());
        if (!out.getParentFile().exists()) {
            out.getParentFile().mkdirs();
        }
        try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        }
    }

    /**
     * Takes a picture with the camera unless a capture is already running.
     */
    final void takePhoto() {
        // Same steps as the pre-26 branch of the shot button; the flag and the disabled buttons
        // are restored in the combine callback.
        if (!uiInAnimation && takenImageComplete) {
            takenImageComplete = false;
            arCameraShotBtn.setEnabled(false);
            arResultNextButton.setEnabled(false);
            myCamera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
        }
    }

    /**
     * Calls updateAlbumThumb on every MediaStore image change, on the thread of the handler given
     * in onCreate, which is the UI thread.
     */
    class MyObserver extends ContentObserver {
        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards to the two-argument one, so both kinds of
            // notification take the same path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateAlbumThumb();
        }
    }

}
