/*
 * Runs a camera screen that shows the live preview of one device camera under an overlay image
 * taken from the ARObject in the "data" extra. The user can pinch-scale the overlay, press and
 * hold to drag it, and swap it for another image, while the object's voice file loops, and can
 * save composite shots of camera plus overlay. onCreate checks the extra, builds the views through
 * setBackground and setupCameraView, and hands the SurfaceHolder callbacks to this class, so
 * surfaceCreated and surfaceChanged open, size and start the camera and surfaceDestroyed releases
 * it. A capture goes through takeWindowPhoto, which copies surface and window pixels on API 26 and
 * later, or through takePhoto and jpegPictureCallback; both pass two bitmaps to
 * ScreenShotArCombineAsynctask and then save the result. Fields such as myCamera, previewing,
 * isAutoFocusing and takenImageComplete are shared by the main thread, an autofocus Timer thread,
 * a preview thread and PixelCopy callback threads.
 */
package com.lorrelin.v2.ar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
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
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.ar.core.ArCoreApk;
import com.lorrelin.R;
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
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.lorrelin.view.CustomDragShadowBuilder;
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
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own SurfaceHolder.Callback, registered in onCreate, so the preview surface's
 * creation, change and destruction drive opening, configuring and releasing the camera.
 */
public class ARReader extends ImmersiveActivity implements SurfaceHolder.Callback{
    private final String TAG = "ARReader";
    /**
     * viewCover is made visible by finishActivity just before finish; uiFrame holds the on-screen
     * controls and is hidden during a window capture so they stay out of the copied pixels.
     */
    View viewCover, shotFrame, uiFrame;
    /**
     * arCameraFrame contains the preview area and, after setupCameraView, the inflated
     * arResultFrame that holds the movable overlay; its size is set once by adjustSurfaceViewSize,
     * and its drawing cache is the overlay layer in the takePhoto path.
     */
    FrameLayout arCameraFrame, arResultFrame;
    SurfaceView arCameraSurfaceView;
    /**
     * The open camera, or null before initialCamera, after surfaceDestroyed and between release
     * and reopen in switchCamera; the autofocus timer and click handlers check it for null before
     * use.
     */
    Camera myCamera;
    /**
     * Id of the camera in use, as returned by findCameraId; it starts as the first back-facing
     * camera, switchCamera replaces it, and the JPEG callback mirrors the photo when it equals 1.
     */
    int mCameraId;
    ImageView arResultImageView, arCameraResetBtn, resultPreviewImg, swapBtn;
    CircleImageView arCameraAlbumBtn;
    View arCoreSwitchBtn, arCoreSwitchFrame, swapIcon, swapScroll;
    LinearLayout arResultNextButton, swapList;
    /**
     * Deserialized from the "data" extra; onCreate finishes early unless it is non-null with at
     * least one result image, so later methods read arObject.id and resultImages without further
     * checks.
     */
    ARObject arObject;
    /**
     * Created with the activity on the main thread, so every runnable posted to it and every
     * MyObserver.onChange it delivers runs on the UI thread.
     */
    Handler handler = new Handler();

    //sound
    MediaPlayer mediaPlayer;
    /**
     * Built in initialARSound from the AR folder path plus the voice's file name and extension.
     */
    String voicePath;

    //gif
    GifImageView gifImageView;
    ImageView arCameraShotBtn, switchCameraButton;
    /**
     * The resolver also serves the MediaStore queries and inserts for saved shots; myObserver is
     * registered in onCreate and unregistered in onDestroy.
     */
    ContentResolver contentResolver;
    MyObserver myObserver;

    /**
     * URI of the last saved shot, set after a successful save in either capture path and read when
     * the flying preview thumbnail is shown.
     */
    Uri targetUri;
    /**
     * Holds the combined bitmap in the takePhoto path until the save task reports back, after
     * which it is recycled and cleared.
     */
    Bitmap targetBmp;

    /**
     * Set true once a preview is started on the preview thread, in switchCamera or after a
     * capture, and false when preview stops; surfaceChange stops a running preview before
     * restarting it.
     */
    boolean previewing = false;
    SurfaceHolder previewSurfaceHolder;
    ShutterCallback shutterCallback;
    PictureCallback rawPictureCallback, jpegPictureCallback;
    /**
     * cache is a snapshot of arCameraFrame's drawing cache, and surface is the decoded camera JPEG
     * rotated and stretched to cache's exact size; the two are the layers combined in the
     * takePhoto path.
     */
    Bitmap cache, surface;
    Dialog customDialog;
    /**
     * Guards takePhoto so only one capture runs: cleared just before takePicture and set again
     * when the combine task calls back, whether or not it produced a bitmap.
     */
    Boolean takenImageComplete = true;
    /**
     * Set while an autoFocus request is outstanding, so timer ticks skip instead of stacking
     * requests; the focus callback, a missing camera or a thrown exception clears it. It is
     * written from the Timer thread, click handlers and the camera callback.
     */
    boolean isAutoFocusing = false;
    /**
     * Cumulative pinch scale of the overlay, kept within 0.5 to 2.0 by ScaleListener and reset to
     * 1 by resetArScale.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * True while a delayed press check is queued, so a second ACTION_DOWN within those 50 ms
     * queues no further check.
     */
    boolean dragHandle = false;
    /**
     * True from ACTION_DRAG_STARTED until the drop or the drag's end; while set, touch events are
     * not fed to the scale detector.
     */
    boolean dragging = false;
    /**
     * Latest pointer position in the overlay's own coordinates, updated on ACTION_DOWN and
     * ACTION_MOVE; the delayed press check compares it with the position saved at ACTION_DOWN.
     */
    double touchX, touchY;
    float lastRotation = 0;
    /**
     * Second-resolution timestamp of the last ACTION_DOWN, cleared on ACTION_UP; the delayed check
     * starts a drag only if it still equals the value captured at that press.
     */
    String touchTime;
    /**
     * imgUriList and ivList run in parallel: entry i of each is the same result image, and
     * updateImageSwap uses that one index for both the overlay and the highlighted thumbnail.
     */
    ArrayList<Uri> imgUriList;
    ArrayList<ImageView> ivList;
    /**
     * Replaced by each startAutoFocus call after the previous one is cancelled; a cancelled
     * java.util.Timer cannot take new tasks, so a fresh one is created each time.
     */
    Timer autofocusTimer;
    /**
     * Set on the first showCameraView call so the voice starts only once, and checked by onResume
     * so sound resumes only after it has started.
     */
    boolean soundPlay = false;
    boolean isDestroyed;
    /**
     * Only surfaceCreated receives the initializer; initialCamera starts false. surfaceCreated
     * lets adjustSurfaceViewSize apply layout sizes on its first call only, and surfaceChange
     * reopens the camera only while initialCamera is true.
     */
    boolean initialCamera, surfaceCreated = true;
    /**
     * showCameraView is false while the ShowcaseView tutorial is up and decides whether
     * initialCamera schedules the overlay; takePhoto refuses to run while uiInAnimation is true.
     */
    boolean showCameraView = false, uiInAnimation = false;
    int finalRotate = -1;

    /**
     * Bound to the main looper because it is built with the activity; any message it receives
     * shows the next button, and showCameraView sends one, so the change lands after that method
     * returns.
     */
    private Handler ARCameraViewDelayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            arResultNextButton.setVisibility(View.VISIBLE);
            return false;
        }
    });

    ViewGroup.LayoutParams landscapeParams = null;

    /**
     * Each scale event multiplies the running factor and clamps it: 1.8 times a gesture step of
     * 1.25 gives 2.25, cut to 2.0, while 0.6 times 0.75 gives 0.45, raised to 0.5. The result is
     * applied to both axes of the overlay.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.0f));
            View arTargetView = arResultImageView;
            if (arTargetView != null){
                arTargetView.setScaleX(mScaleFactor);
                arTargetView.setScaleY(mScaleFactor);
                arTargetView.invalidate();
            }
            return true;
        }
    }

    /**
     * Order matters here: views must be bound by setBackground before the surface holder is read,
     * and setupCameraView needs arObject already checked, so the early finish comes before either.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentResolver == null)
            contentResolver = getContentResolver();
        if (myObserver == null) {
            myObserver = new MyObserver(handler);
        }

        // Registered before the arObject check, so an early finish still relies on onDestroy to
        // unregister it; notifyForDescendants is true, so a change to any row under the external
        // images URI triggers onChange.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                myObserver);
        // set the UI layout
        setContentView(R.layout.activity_ar);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        viewCover = findViewById(R.id.viewCover);

        // Starts with the first back-facing camera; the result is -1 when there is none.
        mCameraId = findCameraId(false);
        if (getIntent() != null && getIntent().hasExtra("data")){
            arObject = (ARObject) getIntent().getSerializableExtra("data");
        }

        if (arObject == null || arObject.resultImages == null || arObject.resultImages.size() == 0){
            finishActivity();
            return;
        }

        // Prepares the looping voice now; playback itself starts in showCameraView.
        initialARSound();

        BitmapUtils.getGridItemSize(this);

        setBackground(); // 設定底圖顯示背景

        targetBmp = null;
        // From here the holder's callbacks, implemented by this class, open the camera once the
        // surface exists.
        previewSurfaceHolder = arCameraSurfaceView.getHolder();
        previewSurfaceHolder.addCallback((SurfaceHolder.Callback) this);
        previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //takePhoto
        shutterCallback = new ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };
        // The raw callback, like the empty shutter callback above, does nothing; takePicture
        // receives them only to fill its arguments, and the JPEG callback does the work.
        rawPictureCallback = new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
        // Runs after takePicture delivers the JPEG: snapshots the frame holding the overlay,
        // decodes the photo near that snapshot's size, orients it like the on-screen preview and
        // hands both bitmaps to the combine task.
        jpegPictureCallback = new PictureCallback() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                targetBmp = null;

                arCameraFrame.setDrawingCacheEnabled(true);
                arCameraFrame.setDrawingCacheQuality(1048576);
                arCameraFrame.buildDrawingCache();
                // Copied while the cache is still enabled, because turning the cache off on the
                // next line releases the cached bitmap.
                cache = Bitmap.createBitmap(arCameraFrame.getDrawingCache());
                arCameraFrame.setDrawingCacheEnabled(false);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, which calculateInSampleSize uses
                // with the snapshot's width and height to choose a subsampling factor for the real
                // decode below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = GetBitmapFromUrl.calculateInSampleSize(options, cache.getWidth(), cache.getHeight());
                options.inJustDecodeBounds = false;
                surface = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                Matrix matrix = new Matrix();

                // initialCamera turns the display 90 degrees but the JPEG is not turned, so the
                // photo gets the same quarter turn; for camera id 1 it is turned a further 180
                // degrees and mirrored horizontally about its centre. A 1920x1080 decode becomes
                // 1080x1920 here.
                matrix.postRotate(90);
                if (mCameraId == 1){
                    matrix.postRotate(180);
                    matrix.postScale(-1, 1, surface.getWidth()/2, surface.getHeight()/2);
                }
                surface = Bitmap.createBitmap(surface, 0, 0, surface.getWidth(), surface.getHeight(), matrix, true);
                // Stretched without filtering to exactly the snapshot's size so the two layers
                // line up pixel for pixel in the combine task.
                surface = Bitmap.createScaledBitmap(surface,cache.getWidth(), cache.getHeight(), false);
                // The combine task receives the camera layer and the overlay layer; its callback
                // gets the merged bitmap or null.
                new ScreenShotArCombineAsynctask(ARReader.this, new ScreenShotArCombineAsynctask.FilesMkdirMethod() {
                    @Override
                    public void afterFilesMkdir(final Bitmap combinedBitmap) {
                        // Reset before the null check, so a combine that yields no bitmap still
                        // lets the next capture run.
                        takenImageComplete = true;
                        if (combinedBitmap != null){
                            targetBmp = combinedBitmap;
                            Matrix matrix = new Matrix();
                            final Bitmap mbmp = Bitmap.createBitmap(combinedBitmap, 0, 0,combinedBitmap.getWidth(),combinedBitmap.getHeight(),matrix,true);
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();

                            // Yields names such as "ar12_" followed by fourteen date-time digits
                            // for id 12; loadImageFiles later matches saved files by the part
                            // before the first underscore.
                            String targetFileName = "ar" + arObject.id + "_" + df.format(date);
                            new ScreenShotFilesMkdirAsynctask(ARReader.this, new ScreenShotFilesMkdirAsynctask.FilesMkdirMethod() {
                                @Override
                                public void afterFilesMkdir(final String filePath) {
                                    // The save task reports failure with the literal "error"; on
                                    // success the file name that getFileName takes from the
                                    // returned path is joined to the screenshot folder as a file
                                    // URI.
                                    if (!filePath.equals("error")){
                                        String targetUriPath = "file://" + Constant.SCREENSHOT_FOLDER_PATH + getFileName(Uri.parse(filePath));
                                        targetUri = Uri.parse(targetUriPath);
                                        Log.d(TAG, "Picture saved");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Refreshes the album thumbnail, shows the new shot
                                                // shrinking toward the bottom-right corner, and
                                                // after 300 ms hides it and plays the album button's
                                                // scale-up animation.
                                                updateAlbumThumb();
                                                resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARReader.this, targetUri));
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
                                    // Recycled once the save callback runs, whether or not the
                                    // save succeeded; the save task was handed mbmp rather than
                                    // this field.
                                    if (targetBmp != null) {
                                        targetBmp.recycle();
                                        targetBmp = null;
                                    }
                                }
                            }, mbmp, targetFileName, false);
                        }
                        // takePicture stops the preview, so it is restarted here, and the buttons
                        // disabled in takePhoto are enabled again.
                        if (myCamera != null)
                            myCamera.startPreview();
                        arCameraShotBtn.setEnabled(true);
                        arResultNextButton.setEnabled(true);
                    }
                }, surface, cache);
            }
        };

        // Builds the overlay views; the camera itself is opened later by surfaceCreated.
        setupCameraView();
    }

    /**
     * Moves the view by the distance from its on-screen top-left corner to the screen's
     * bottom-right corner while shrinking it to nothing around a point at 87 percent of its width
     * and height. For a 1080x1920 screen and a view at (100, 300) the translation is (980, 1620).
     * Fill-after keeps the end state until clearAnimation is called.
     */
    final void moveViewToScreenCorner(final View view){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = metrics.widthPixels - location[0],  y = metrics.heightPixels - location[1];
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(new TranslateAnimation(0, x, 0, y));

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f,
                0.0f, Animation.RELATIVE_TO_SELF, 0.87f,
                Animation.RELATIVE_TO_SELF, 0.87f);
        scaleAnimation.setDuration(100);
        animationSet.addAnimation(scaleAnimation);
        view.startAnimation(animationSet);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Shows the cover view before finishing so the screen is covered while the activity closes.
     */
    private void finishActivity(){
        if (viewCover != null)
            viewCover.setVisibility(View.VISIBLE);
        finish();
    }

    /**
     * The options menu exists only when Constant.arDebug is set; returning false leaves the
     * activity without a menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Constant.arDebug) {
            buildMenu(menu);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Item 0 closes the menu; items 1 to 3 set the overlay's alpha to 0.75, 0.8 or 0.85, and any
     * other id also gets 0.85.
     */
    private void buildMenu(Menu menu){
        menu.clear();
        menu.add(0, 0, 0,  "1." + getString(R.string.backward));
        menu.add(0, 1, 1, "2.Trans.75%");
        menu.add(0, 2, 2, "3.Trans.80%");
        menu.add(0, 3, 3, "4.Trans.85%");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception while handling a selection is swallowed and reported as not handled.
        try{
            if (item.getItemId() == 0){
                closeOptionsMenu();
                return true;
            }
            if (arResultImageView != null) {
                switch (item.getItemId()) {
                    case 1:
                        arResultImageView.setAlpha(0.75f);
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
        }catch (Exception ex){
            return false;
        }
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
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
     * Binds the preview surface and control buttons, wires their listeners, refreshes the album
     * thumbnail and decides whether the overlay appears once the camera opens or only after the
     * one-time tutorial.
     */
    private void setBackground(){
        shotFrame = findViewById(R.id.shotFrame);

        uiFrame = findViewById(R.id.uiFrame);

        arCameraFrame = findViewById(R.id.arCameraFrame);
        arCameraSurfaceView = findViewById(R.id.arCameraSurface);
        switchCameraButton = findViewById(R.id.arCameraSwitchBtn);
        switchCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });


        arCameraShotBtn = findViewById(R.id.arCameraShotBtn);
        arCameraShotBtn.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // On API 26 and later the progress dialog is shown, the controls are hidden and
                // the window copy runs 150 ms later, after that layout change can take effect;
                // earlier versions use the camera's picture callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showProgressDialog();
                    uiFrame.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            takeWindowPhoto();
                        }
                    }, 150);
                }else{
                    takePhoto();
                }


            }
        });
        // Undoes both the margins set by moveView and the pinch scale.
        arCameraResetBtn = findViewById(R.id.arCameraResetBtn);
        arCameraResetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetArMargin();
                resetArScale();
            }
        });

        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (customDialog != null)
                     customDialog.dismiss();
                 customDialog = SystemDialog.getDefaultDialogForm1(ARReader.this,
                         getString(R.string.ar_switch_title),
                         getString(R.string.ar_switch_to_pro_hint),
                         getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                             @Override
                             public void systemDialogOnClick() {
                                 if (arObject == null) return;
                                 // A sceneCheck of 1 selects ARCoreSceneReader; any other value
                                 // selects ARCoreReader.
                                 boolean sceneCheck = arObject.sceneCheck == 1;
                                 Intent intent = new Intent(ARReader.this, ARCoreReader.class);
                                 if (sceneCheck)
                                     intent = new Intent(ARReader.this, ARCoreSceneReader.class);
                                 ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(ARReader.this);
                                 // When ARCore is supported but missing or too old, only a hint is
                                 // shown; the chosen activity is started with the same arObject
                                 // either way and this one finishes.
                                 if (ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.equals(availability) ||
                                         ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.equals(availability)){
                                     Toast.makeText(getApplicationContext(), R.string.arcore_install_hint, Toast.LENGTH_LONG).show();
                                 }
                                 intent.putExtra("data", arObject);
                                 startActivity(intent);
                                 finishActivity();
                             }
                         }, getString(R.string.cancel),null);
                 showFullScreenDialog(customDialog);
             }
        });



        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);


        arCameraAlbumBtn = findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ARReader.this, ARGalleryActivity.class);
                intent.putExtra("ar_id", arObject.id);
                startActivity(intent);
                // Zero enter and exit animations make the switch to the gallery immediate.
                overridePendingTransition(0,0);
            }
        });
        updateAlbumThumb();


        // arcoreSupport comes from the parent class. With it the switch button is shown and, until
        // the tutorial has once been dismissed, showShowcaseView holds back the overlay; without
        // it the overlay is shown as soon as the camera opens.
        if (arcoreSupport){
            arCoreSwitchFrame.setVisibility(View.VISIBLE);
            if (!showcaseCheck())
                showShowcaseView();
            else
                showCameraView = true;
        }else{
            showCameraView = true;
        }

        resultPreviewImg = findViewById(R.id.resultPreviewImg);
    }

    /**
     * True once the tutorial's button has been pressed; the stored flag defaults to false.
     */
    private boolean showcaseCheck(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getBoolean("showcase_check_normal_ar_arcore", false);
    }

    /**
     * Blocks all touches and points at the switch frame. Its button is 120 by 40 dp, centred with
     * 35 dp margins on every side, for example 105 pixels at density 3. Pressing it hides the
     * tutorial, stores the flag, sets showCameraView and shows the overlay after a second.
     */
    private void showShowcaseView(){
        showCameraView = false;
        final ShowcaseView showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.arCoreSwitchFrame, this))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseDrawer(new ARShowcaseDrawer(getResources(), 153))
                .setContentTitle(R.string.ar_new_version)
                .setContentText(R.string.ar_switch_to_pro_hint)
                .replaceEndButton(R.layout.view_showcase_end_button)
                .blockAllTouches()
                .build();

        int buttonWidth = (int) BitmapUtils.convertDpToPixel(this, 120);
        int buttonHeight = (int) BitmapUtils.convertDpToPixel(this, 40);

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Truncates density times 35 to whole pixels, so 2.625 times 35 = 91.875 gives 91.
        int margin = ((Number) (getResources().getDisplayMetrics().density * 35)).intValue();
        lps.setMargins(margin, margin, margin, margin);
        showcaseView.setButtonPosition(lps);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        //For override button
        showcaseView.overrideButtonClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showcaseView.hide();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("showcase_check_normal_ar_arcore", true);
                editor.apply();
                showCameraView = true;
                showCameraViewDelay();
            }
        });
        showcaseView.show();
    }

    /**
     * Lists the screenshot folder newest first and keeps files whose name before the first
     * underscore equals "ar" plus the object's id: "ar12_x.jpg" matches id 12, but "ar123_x.jpg"
     * does not, since its prefix is "ar123". Returns null without arObject or a file list, and an
     * empty list when nothing matches.
     */
    private ArrayList<GalleryObject> loadImageFiles(){
        ArrayList<GalleryObject> galleryObjects = null;
        if (arObject == null) return galleryObjects;
        int id = arObject.id;
        String galleryFolderName = "ar" + id;

        File dirFile = new File(Constant.SCREENSHOT_FOLDER_PATH);
        List<File> finList = FilesReader.getListFiles(dirFile);
        if (finList == null) return galleryObjects;
        Collections.sort(finList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Takes the sign of the long difference instead of narrowing it to int, so a gap
                // of billions of milliseconds still orders correctly, with newer files first.
                long diff = o1.lastModified() - o2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0){
                    return 0;
                }else{
                    return 1;
                }
            }
        });
        galleryObjects = new ArrayList<>();

        for (File f:finList) {

            // split returns at least one element, so a name without an underscore is compared
            // whole.
            String[] fileNames = f.getName().split("_");

            if (fileNames[0] != null && fileNames[0].equals(galleryFolderName)) {
                GalleryObject galleryObject = new GalleryObject(id,
                        "file://" + f.getPath());
                galleryObjects.add(galleryObject);
            }
        }
        return galleryObjects;
    }

    /**
     * Android Q and later read saved shots through the content resolver helper rather than a
     * folder listing.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR(){
        ArrayList<GalleryObject> galleryObjects = null;
        if (arObject == null) return galleryObjects;
        int id = arObject.id;
        String galleryFolderName = "ar" + id;
        return FilesReader.getARDCIMImages(this, contentResolver, id, galleryFolderName);
    }

    /**
     * Picks the MediaStore or folder listing by API level and shows the first entry, resized to
     * 100 dp wide with height 0 so Picasso keeps its aspect ratio. With no shots the image is
     * cleared and the placeholder background restored.
     */
    final void updateAlbumThumb(){
        if (arCameraAlbumBtn != null) {
            ArrayList<GalleryObject> galleryObjects;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                galleryObjects = loadImageFilesByCR();
            } else {
                galleryObjects = loadImageFiles();
            }
            if (galleryObjects != null && galleryObjects.size() > 0) {
                Picasso.with(this)
                        .load(Uri.parse(galleryObjects.get(0).getFilePath()))
                        .noFade()
                        .resize((int) BitmapUtils.convertDpToPixel(this,100), 0)
                        .into(arCameraAlbumBtn);
                // The background is cleared so only the loaded thumbnail is drawn.
                arCameraAlbumBtn.setBackground(null);
            } else {
                arCameraAlbumBtn.setImageBitmap(null);
                arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
            }
        }

    }

    /**
     * Schedules an autofocus attempt one second after starting and every five seconds after, on
     * the Timer's own thread. A tick is skipped while a request is outstanding; the callback, a
     * null camera or an exception each clear the flag so the next tick can try again.
     */
    public void startAutoFocus(){
        if (autofocusTimer != null)
            autofocusTimer.cancel();

        isAutoFocusing = false;
        autofocusTimer = new Timer();
        autofocusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isAutoFocusing){
                    try{
                        isAutoFocusing = true;
                        if (myCamera != null)
                            myCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean b, Camera camera) {
                                    isAutoFocusing = false;
                                }
                            });
                        else
                            isAutoFocusing = false;
                    }catch (Exception ex){
                        Log.d(TAG, "AutoFocus failed: " + ex.toString());
                        isAutoFocusing = false; // Continue
                    }
                }
            }
        }, 1000, 5000);
    }

    /**
     * Cancels pending ticks; startAutoFocus builds a new Timer when focusing resumes.
     */
    public void stopAutoFocus(){
        if (autofocusTimer != null)
            autofocusTimer.cancel();
    }
    /**
     * Inflates the overlay layout without a parent, so arResultFrame is attached only at the end,
     * inside arCameraFrame, and stays hidden until showCameraView. It also fills the thumbnail
     * strip, selects the first image and installs the touch and drag listeners that scale and move
     * the overlay.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setupCameraView(){
        LayoutInflater inflater = getLayoutInflater();
        View arView = inflater.inflate(R.layout.view_ar_view, null);
        arResultFrame = arView.findViewById(R.id.arResultFrame);
        arResultFrame.setVisibility(View.GONE);
        arResultImageView = arView.findViewById(R.id.arResultView);
        // showCameraView later replaces this debug listener with an autofocus click listener.
        arResultImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constant.arDebug) {
                    openOptionsMenu();
                }
            }
        });
        arResultNextButton = findViewById(R.id.arResultNextButton);
        arResultNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // The strip starts open; the toggle flips the scroll view and its icon together and swaps
        // the button image to match.
        swapBtn = findViewById(R.id.arSwapBtn);
        swapBtn.setVisibility(View.VISIBLE);
       
        swapList = findViewById(R.id.swapList);
        swapScroll = findViewById(R.id.swapHScroll);
        swapScroll.setVisibility(View.VISIBLE);
        swapIcon = findViewById(R.id.arSwapIcon);
        swapIcon.setVisibility(View.VISIBLE);
        swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
        swapBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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
        imgUriList = new ArrayList<>();
        for (ARImage arImage: arObject.resultImages) {
            // For a result image named "cat" with extension "png" this gives a file URI for
            // "cat.png" inside the AR folder.
            Uri uri = Uri.parse("file://"+ Constant.AR_FOLDER_PATH + arImage.fileName + "." +arImage.extension);
            imgUriList.add(uri);
        }

        ivList = new ArrayList<>();

        int fPicIndex = 0;
        for(Uri imageUri:imgUriList){
            GetRecyclableBitmap.cleanTempImage(imageUri);
            ImageView imageView = new ImageView(this);
            // Each thumbnail is a 70 dp square with 5 dp margins and padding on a rounded white
            // background; Glide skips both caches, so a changed file is loaded afresh.
            LinearLayout.LayoutParams templayoutParams = new LinearLayout.LayoutParams((int) BitmapUtils.convertDpToPixel(this,70), (int) BitmapUtils.convertDpToPixel(this,70));
            int margin = (int) BitmapUtils.convertDpToPixel(this,5);
            templayoutParams.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(templayoutParams);
            imageView.setPadding(margin, margin,margin, margin);
            imageView.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARReader.this, R.drawable.image_roundedrect_white_bg)));
            swapList.addView(imageView);
            Glide.with(getApplicationContext())
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView);
            imageView.setFocusable(false);
            ivList.add(imageView);
            // The anonymous listener needs an effectively final copy of the loop counter; it
            // selects this thumbnail's index in imgUriList.
            int finalFPicIndex = fPicIndex;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateImageSwap(finalFPicIndex);
                }
            });
            fPicIndex++;
        }

        // Index 0 exists because onCreate finishes when resultImages is empty.
        updateImageSwap(0);

        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        // Feeds single-pointer events to the scale detector and hands two-pointer events wholly to
        // it, both only while no drag runs. ACTION_DOWN queues a 50 ms check that starts a drag
        // when the same press is still down on one pointer within 100 pixels on each axis;
        // ACTION_UP cancels it by clearing touchTime.
        final OnTouchListener touchListener = new OnTouchListener() {
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean onTouch(final View view, MotionEvent motionEvent) {
                    if (!dragging){
                        if (motionEvent.getPointerCount() == 1)
                            mScaleDetector.onTouchEvent(motionEvent);
                        else if (motionEvent.getPointerCount() == 2 )
                            return mScaleDetector.onTouchEvent(motionEvent);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date = new Date();
                        touchTime = df.format(date);
                        // These captured copies let the delayed check compare this press with
                        // whatever the fields hold 50 ms later.
                        final String fTouchTime = touchTime;
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        Log.e("touchX", "touchY");
                        final double fTouchX = touchX, fTouchY = touchY;
                        if (!dragHandle) {
                            dragHandle = true;
                            handler.postDelayed(new Runnable() {
                                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                                @Override
                                public void run() {
                                    dragHandle = false;
                                    if (touchTime == null)
                                        return;
                                    Log.e(fTouchTime, touchTime);
                                    // Starts the drag only for the same press: unchanged
                                    // touchTime, one pointer, and less than 100 pixels of movement
                                    // on each axis since ACTION_DOWN.
                                    if (fTouchTime.equals(touchTime) && motionEvent.getPointerCount() == 1 && Math.abs(fTouchX - touchX) < 100 && Math.abs(fTouchY - touchY) < 100){
                                        Log.e(Double.toString(touchX), Double.toString(touchY));
                                        double angle =  Math.toRadians(view.getRotation());
                                        int rotateWidth  = (int)(view.getWidth() * view.getScaleX());
                                        int rotateHeight  = (int)(view.getHeight() * view.getScaleY());

                                        // The shadow must hold the overlay's scaled, rotated
                                        // outline: a 200x100 view at scale 1.5 is 300x150, and at
                                        // 90 degrees its bounds become 150x300, at 0 degrees
                                        // 300x150.
                                        double sinValue = Math.abs(Math.sin(angle));
                                        double cosValue = Math.abs(Math.cos(angle));

                                        // 將它們全部轉型為 int
                                        final int width = (int)(rotateWidth * cosValue + rotateHeight * sinValue);
                                        final int height = (int)(rotateWidth * sinValue + rotateHeight * cosValue);

                                        ClipData data = ClipData.newPlainText("", "");
                                        View.DragShadowBuilder dragShadowBuilder = new CustomDragShadowBuilder(ARReader.this, view, touchX, touchY, (int)lastRotation) {
                                            @Override
                                            public void onProvideShadowMetrics(Point size, Point touch) {
                                                size.set(width ,height);
                                                // Maps the press point from view coordinates to
                                                // shadow coordinates in proportion; a press at (100,
                                                // 50) on a 200x100 view with a 300x150 shadow gives
                                                // (150, 75). Each touch value is truncated to int
                                                // before multiplying.
                                                touch.set((int) fTouchX * width / view.getWidth(), (int) fTouchY * height / view.getHeight());
                                            }

                                            @Override
                                            public void onDrawShadow(Canvas canvas) {
                                                // Scaling and rotating about the shadow's centre,
                                                // then shifting by half the size difference, draws
                                                // the view centred in the shadow as it appears on
                                                // screen.
                                                canvas.scale(view.getScaleX(), view.getScaleY(), width / 2, height / 2);
                                                canvas.rotate(view.getRotation(), width / 2, height / 2);
                                                canvas.translate((width - view.getWidth()) / 2, (height - view.getHeight()) / 2);
                                                super.onDrawShadow(canvas);
                                            }
                                        };
                                        try {
                                            view.startDrag(data, dragShadowBuilder, view, 0);
                                            // The original view is hidden while its shadow is
                                            // dragged. ACTION_UP or the drag's end shows it again.
                                            view.setVisibility(View.INVISIBLE);
                                            // The voice pauses during the drag and starts again on
                                            // ACTION_UP or at the drag's end.
                                            pauseSound();
                                        } catch (Surface.OutOfResourcesException ex) {
                                        }
                                    }
                                }
                            }, 50);
                        }
                        // Returning true for ACTION_DOWN keeps the later MOVE and UP events of
                        // this gesture coming to this listener.
                        return true;
                    }

                    else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                        // Keeps the position current for the pending press check.
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Shows the overlay again and clears touchTime so a pending check does
                        // nothing.
                        arResultImageView.setVisibility(View.VISIBLE);
                        touchTime = null;
                        resumeSound();
                    }
                    return false;
                }
        };

        // Installed on arResultFrame, so coordinates are in that frame; X and Y keep where the
        // drag began, and a drop offsets the overlay's margins by the distance moved.
        final OnDragListener dragListener = new OnDragListener() {
            double X, Y;
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch(event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // x,y is where you clicked
                        X = event.getX();
                        Y = event.getY();
                        dragging = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:        // Resume Sound Service
                        resumeSound();
                        dragging = false;
                        arResultImageView.setVisibility(View.VISIBLE);
                        break;
                    // A drop inside this frame moves the overlay. DRAG_ENDED, which follows every
                    // drag, resumes the sound, clears the flag and shows the overlay again.
                    case DragEvent.ACTION_DROP:
                        moveView(event.getX(), event.getY(), X, Y, v);
                        dragging = false;
                        break;
                    default:
                        break;
                }
                return true;
            }
        };

        arResultImageView.setOnTouchListener(touchListener);
        arResultFrame.setOnDragListener(dragListener);
        // Attaches the overlay frame inside arCameraFrame, whose drawing cache is the overlay
        // layer of a takePhoto capture.
        arCameraFrame.addView(arResultFrame);
    }

    /**
     * Sets both axes back to 1 and shows the overlay, which a drag may have left hidden.
     */
    private void resetArScale(){
        View arTargetView = arResultImageView;
        if (arTargetView != null) {
            mScaleFactor = 1.f;
            arTargetView.setScaleX(1);
            arTargetView.setScaleY(mScaleFactor);
            arTargetView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads the current margins, moves the overlay into the drop frame v and offsets those margins
     * by the drop point minus the drag start; width and height become the stored screen size. With
     * margins (0, 0), start (300, 400) and drop (350, 380) the new margins are (50, -20).
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void moveView(double pointX, double pointY, double X, double Y, View v){
        View arTargetView = arResultImageView;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arResultImageView.getLayoutParams();
        int MLeft = layoutParams.leftMargin, MTop = layoutParams.topMargin;
        if (arTargetView != null){
            int width = StaticVarRestore.screenWidth, height = StaticVarRestore.screenHeight;
            ViewGroup parent = (ViewGroup) arTargetView.getParent();
            // Removed from its current parent first, since a view can have only one parent.
            parent.removeView(arTargetView);
            ((FrameLayout) v).addView(arTargetView);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arTargetView.getLayoutParams();
            params.setMargins(MLeft + (int) (pointX-X), MTop + (int) (pointY - Y), 0, 0);
            params.width = width;
            params.height = height;
            arTargetView.setLayoutParams(params);
            arTargetView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Shows the image at index in the overlay, loaded by Glide without caching, and gives only
     * that index's thumbnail the selected background. The index must lie within imgUriList;
     * callers pass 0 or a thumbnail's own index.
     */
    private void updateImageSwap(final int index){
        if (imgUriList != null){
            final Uri imageUri = imgUriList.get(index);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getApplicationContext())
                            .load(imageUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(arResultImageView);
                    if (ivList != null) {
                        for (ImageView v : ivList) {
                            // indexOf finds each view's position by identity, since ImageView does
                            // not override equals.
                            if (ivList.indexOf(v) == index)
                                v.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARReader.this, R.drawable.image_roundedrect_white_selected)));
                            else
                                v.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARReader.this, R.drawable.image_roundedrect_white_bg)));
                        }
                    }
                }
            });

        }

    }

    /**
     * Looping playback of the object's voice file. The pause, stop, play and resume helpers all
     * check arVoice and mediaPlayer, which is null when the file could not be opened.
     */
    private void initialARSound(){
        // For a voice with fileName "rain" and extension "mp3" the path ends in "rain.mp3" inside
        // the AR folder; MediaPlayer.create returns an already prepared player, so start can
        // follow without prepare.
        if (arObject != null && arObject.arVoice != null) {
            voicePath = Constant.AR_FOLDER_PATH + arObject.arVoice.fileName + "." + arObject.arVoice.extension;
            mediaPlayer = MediaPlayer.create(this, Uri.parse(voicePath));
            // Looping makes the voice repeat until paused or stopped.
            if (mediaPlayer != null)
                mediaPlayer.setLooping(true);
        }
    }

    private void pauseSound(){
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void stopAllSound(){
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    private void playSound(){
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Same call as playSound; on a paused player start continues from the paused position.
     */
    private void resumeSound(){
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Delivers changes through the main-thread handler, so updateAlbumThumb can touch views
     * directly; the one-argument onChange forwards to the two-argument form so either path
     * refreshes.
     */
    class MyObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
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
     * Returns at once if the activity is finishing, since it is reached through delayed posts.
     * Otherwise it shows the shutter button, makes taps on the overlay and its frame request a
     * single focus, shows the next button through the delay handler, reveals the overlay and
     * starts the voice on the first call only.
     */
    private void showCameraView(){
        if (isFinishing()) return;

        arCameraShotBtn.setVisibility(View.VISIBLE);

        setAutofocusListener(arResultImageView);

        setAutofocusListener(arResultFrame);

        ARCameraViewDelayHandler.sendEmptyMessage(0);
        arResultFrame.setVisibility(View.VISIBLE);
        if (!soundPlay) {
            soundPlay = true;
            playSound();
        }
    }

    /**
     * Replaces any existing click listener on v with a single autoFocus request, clearing
     * isAutoFocusing in the callback, when no camera is open, or on an exception.
     */
    private void setAutofocusListener(View v){
        if (v != null){
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        isAutoFocusing = true;
                        if (myCamera != null)
                            myCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean b, Camera camera) {
                                    isAutoFocusing = false;
                                }
                            });
                        else
                            isAutoFocusing = false;
                    }catch (Exception ex){
                        Log.d(TAG, "AutoFocus failed: " + ex.toString());
                        isAutoFocusing = false; // Continue
                    }
                }
            });
        }
    }

    /**
     * Refreshes the thumbnail in case shots changed while away, and resumes the voice only if it
     * had started.
     */
    @Override
    protected void onResume() {
        BitmapUtils.hideNavigationBar(this);
        updateAlbumThumb();
        if (soundPlay)
            resumeSound();
        super.onResume();

    }

    @Override
    protected void onPause() {
        pauseSound();
        super.onPause();
    }

    /**
     * Removes the overlay views, unregisters the observer, and stops and releases the player; the
     * camera is released in surfaceDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        if (arCameraFrame != null){
            arCameraFrame.removeAllViews();
            arResultFrame = null;
        }
        if (arCameraSurfaceView != null){
            arCameraSurfaceView = null;
        }
        contentResolver.unregisterContentObserver(myObserver);
        stopAllSound();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * The new format and size are not used; surfaceChange restarts the preview with the sizes
     * chosen in initialCamera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               final int w, final int h) {
        surfaceChange();
    }
    /**
     * Stops a running preview and reopens the camera when initialCamera is true, then on a thread
     * named "preview_thread" attaches the holder, starts preview, sets previewing and starts the
     * autofocus timer. Any exception there, including one from a null camera, is only printed.
     */
    private void surfaceChange(){
        if (previewing && myCamera != null) {
            myCamera.stopPreview();
            previewing = false;
        }
        if (initialCamera){
            initialCamera = false;
            initialCamera();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    myCamera.setPreviewDisplay(previewSurfaceHolder);
                    myCamera.startPreview();
                    previewing = true;
                    startAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "preview_thread").start();
    }

    /**
     * SurfaceHolder calls this before the first surfaceChanged, so the camera is open and sized
     * before surfaceChange attaches the holder.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        initialCamera();
    }

    // 依指定的位置 (前鏡頭 / 後鏡頭) 取得 Camera ID
    private int findCameraId(final boolean front) {
        // Returns the first camera id whose facing matches the request, or -1 when none does; with
        // a back camera at 0 and a front camera at 1, findCameraId(true) is 1 and
        // findCameraId(false) is 0.
        int result = -1;

        // 偵測裝置支援的相機數量
        final int count = Camera.getNumberOfCameras();

        // 列舉所有相機，以找到符合要求的相機
        for (int i = 0; i < count; i++) {
            final Camera.CameraInfo info = new Camera.CameraInfo();

            // 取得這裡相機資訊
            Camera.getCameraInfo(i, info);

            if ((front) ? info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT :
                    info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // 找到符合要求的相機，保留相機 ID 然後離開迴圈
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Shows the overlay after one second on the main handler.
     */
    private void showCameraViewDelay(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCameraView();
            }
        }, 1000);
    }

    /**
     * Detaches the preview display before releasing; the IOException that setPreviewDisplay
     * declares is printed.
     */
    private void releaseCameraAndPreview() {
        try{
            if (myCamera != null) {
                myCamera.setPreviewDisplay(null);
                myCamera.release();
                myCamera = null;
            }
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Runs only with write-storage permission, otherwise it toasts and finishes. It reopens
     * mCameraId, fixes a 90 degree display orientation, picks a preview size for the screen's
     * aspect and a picture size matching that preview, then resizes the views and starts preview.
     * A RuntimeException, including one after a failed open leaves myCamera null, shows a
     * camera-unavailable message and finishes.
     */
    private void initialCamera(){
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    // 釋放 Camera 與 SurfaceView 資源
                    releaseCameraAndPreview();
                    // 重新開啟想要切換的相機
                    myCamera = Camera.open(mCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Camera.Parameters p = myCamera.getParameters();

                myCamera.setDisplayOrientation(90);
                int[] size = BitmapUtils.getRealSize(this);
                // For a 1080x2340 screen the target is 1080/2340, about 0.4615, compared with each
                // preview size's height over width; a 2340x1080 size matches exactly, while
                // 1920x1080 is off by about 0.101.
                Size tempSize = getBestAspectPreviewSize(90, size[0], size[1], myCamera.getParameters(), (float) size[0] / size[1]);
                // The picture size is picked for the chosen preview's width-to-height ratio, so
                // photo and preview share an aspect when a picture size allows it.
                Size pictureSize = getBestAspectPictureSize(90, tempSize.width, tempSize.height, myCamera.getParameters(), (float) tempSize.width / tempSize.height);
                p.setPictureSize(pictureSize.width, pictureSize.height);
                p.setPreviewSize(tempSize.width, tempSize.height);
                p.setAutoExposureLock(false);
                myCamera.setParameters(p);

                adjustSurfaceViewSize();
                myCamera.startPreview();
                // While the tutorial is up this is skipped, and the tutorial's button schedules
                // the overlay instead.
                if (showCameraView)
                    showCameraViewDelay();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.camera_permission_request, Toast.LENGTH_LONG).show();
                    }
                });
                finishActivity();
            }
        }catch (RuntimeException ex){
            ex.printStackTrace();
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
     * Sizes the preview views to fill the screen's long or short side while keeping the preview's
     * aspect. A 1920x1080 preview on a 1080x2340 screen has previewRatio 0.5625 above 0.4615, so
     * the view becomes 1080 wide by 1920 tall; a 2340x1080 preview on a 1080x1920 screen has the
     * lower ratio, so it is 1920 tall and 1080*1920/2340 = 886 wide.
     */
    private void adjustSurfaceViewSize() {
        final Camera.Size previewSize = myCamera.getParameters().getPreviewSize();
        // width becomes the preview's long side and height its short side; below, screenWidth
        // likewise becomes the screen's long side.
        int width = (previewSize.width > previewSize.height) ? previewSize.width : previewSize.height;
        int height = (previewSize.width > previewSize.height) ? previewSize.height : previewSize.width;

        int screenWidth = StaticVarRestore.screenWidth;
        int screenHeight = StaticVarRestore.screenHeight;
        if (screenWidth > screenHeight) {
            screenWidth = StaticVarRestore.screenWidth;
            screenHeight = StaticVarRestore.screenHeight;
        } else {
            screenWidth = StaticVarRestore.screenHeight;
            screenHeight = StaticVarRestore.screenWidth;
        }

        double previewRatio = (double)height / (double)width;
        double screenRatio = (double)screenHeight / (double)screenWidth;

        // Integer arithmetic, so both candidates truncate toward zero.
        int newHeight = ((Integer) (width * screenHeight / height)).intValue();
        int newWidth = ((Integer) (height * screenWidth / width)).intValue();
        if (previewRatio < screenRatio){
            height = screenWidth;
            width = newWidth;
        }else{
            height = newHeight;
            width = screenHeight;
        }
        // Applied on the first call only, so a later switchCamera keeps the first layout; both
        // views get the same centred parameters, -1 being RelativeLayout.TRUE.
        if (surfaceCreated) {
            surfaceCreated = false;
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(width, height);
            lps.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            arCameraSurfaceView.setLayoutParams(lps);
            arCameraFrame.setLayoutParams(lps);
        }
    }

    /**
     * Orders sizes by pixel count, so 1280x720 (921,600) sorts before 1920x1080 (2,073,600); equal
     * areas compare as equal.
     */
    private static class SizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            int left = lhs.width * lhs.height;
            int right = rhs.width * rhs.height;
            if (left < right) {
                return -1;
            } else if (left > right) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Uses exact double equality: 1280/720 and 1920/1080 round to the same double for 16:9 and so
     * match, while a size of any other ratio does not.
     */
    public static boolean checkRatioMatch(double ratio, List<Size> sizeList) {
        if (sizeList != null) {
            for (Size size : sizeList) {
                if ((double) size.width / size.height == ratio) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares each preview size's height over width with the target, which is width over height
     * unless the orientation is 0 or 180. Only sizes whose width-to-height ratio also exists among
     * picture sizes count. Strict less-than keeps the first of equal candidates, an exact match
     * ends the search, and null comes back if no size qualifies.
     */
    public static Size getBestAspectPreviewSize(int displayOrientation,
                                                int width,
                                                int height,
                                                Camera.Parameters parameters,
                                                double closeEnough) {
        double targetRatio = (double) width / height;
        if (displayOrientation == 0 || displayOrientation == 180) {
            targetRatio = (double) height / width;
        }
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        List<Size> pictureSizes = parameters.getSupportedPictureSizes();
        Size optimalSize = null;
        double minRatioDiff = Double.MAX_VALUE;

        for (Size size : sizes) {
            double ratio = (double) size.height / size.width;
            double ratioOld = (double) size.width / size.height;

            double ratioDiff = ratio - targetRatio;
            if (Math.abs(ratioDiff) < minRatioDiff
                    && checkRatioMatch(ratioOld, pictureSizes)) {
                optimalSize = size;
                minRatioDiff = Math.abs(ratioDiff);
            }

            if (minRatioDiff == 0) {
                break;
            }
        }
        return optimalSize;
    }

    /**
     * Sorts the supported picture sizes largest area first and keeps the one nearest the target
     * width over height, with less-or-equal letting a later, smaller size win ties; it stops at an
     * exact ratio no wider than the target. For a 1920x1080 target and sizes 4000x3000, 3840x2160
     * and 1920x1080, 3840x2160 matches but is too wide, so 1920x1080 is returned. An empty list
     * gives null.
     */
    public static Size getBestAspectPictureSize(int displayOrientation,
                                                int width,
                                                int height,
                                                Camera.Parameters parameters,
                                                double closeEnough) {
        double targetRatio = (double) width / height;
        List<Size> sizes = parameters.getSupportedPictureSizes();
        Size optimalSize = null;
        Collections.sort(sizes, Collections.<Size>reverseOrder(new SizeComparator()));
        double minRatioDiff = Double.MAX_VALUE;

        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double ratioDiff = ratio - targetRatio;

            if (Math.abs(ratioDiff) <= minRatioDiff) {
                optimalSize = size;
                minRatioDiff = Math.abs(ratioDiff);
            }
            if (optimalSize.width <= width && minRatioDiff == 0) {
                break;
            }
        }
        return optimalSize;
    }
//動畫做完要變回來
    private void resetArMargin(){
        // Restores zero margins and MATCH_PARENT, undoing the offsets and screen-size dimensions
        // that moveView sets.
        View arTargetView = arResultImageView;
        if (arTargetView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arTargetView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            arTargetView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Cancels the autofocus timer before releasing so no further ticks are scheduled;
     * surfaceCreated opens a camera again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopAutoFocus();
        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
        }
        myCamera = null;
        previewing = false;
    }

    /**
     * Stops and releases the current camera, then opens the first front-facing camera, or the
     * first back-facing one when the current id already is that front camera. It repeats
     * initialCamera's configuration, attaches the holder, starts preview and restarts autofocus; a
     * failed open shows a message and finishes. With a back camera at 0 and a front camera at 1,
     * id 0 becomes 1 and 1 becomes 0.
     */
    public void switchCamera() {
        if (myCamera == null) return;
        myCamera.stopPreview();
        //NB: if you don't release the current camera before switching, you app will crash
        myCamera.release();
        myCamera = null;
        previewing = false;
        int currentCameraId = mCameraId;
        Camera.getNumberOfCameras();
        if (currentCameraId == findCameraId(true)) {
            currentCameraId = findCameraId(false);
            try {
                releaseCameraAndPreview();
                // 重新開啟想要切換的相機
                myCamera = Camera.open(currentCameraId);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
                finishActivity();
                return;
            }
            Camera.Parameters p = myCamera.getParameters();

            myCamera.setDisplayOrientation(90);
            int[] size = BitmapUtils.getRealSize(this);
            Size tempSize = getBestAspectPreviewSize(90, size[0], size[1], myCamera.getParameters(), (float) size[0] / size[1]);
            Size pictureSize = getBestAspectPictureSize(90, tempSize.width, tempSize.height, myCamera.getParameters(), (float) tempSize.width / tempSize.height);
            p.setPictureSize(pictureSize.width, pictureSize.height);
            p.setPreviewSize(tempSize.width, tempSize.height);
            p.setAutoExposureLock(false);
            myCamera.setParameters(p);

            adjustSurfaceViewSize();
        } else {
            currentCameraId = findCameraId(true);
            try {
                releaseCameraAndPreview();
                // 重新開啟想要切換的相機
                myCamera = Camera.open(currentCameraId);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
                finishActivity();
                return;
            }
            Camera.Parameters p = myCamera.getParameters();

            myCamera.setDisplayOrientation(90);
            int[] size = BitmapUtils.getRealSize(this);
            Size tempSize = getBestAspectPreviewSize(90, size[0], size[1], myCamera.getParameters(), (float) size[0] / size[1]);
            Size pictureSize = getBestAspectPictureSize(90, tempSize.width, tempSize.height, myCamera.getParameters(), (float) tempSize.width / tempSize.height);
            p.setPictureSize(pictureSize.width, pictureSize.height);
            p.setPreviewSize(tempSize.width, tempSize.height);
            p.setAutoExposureLock(false);
            myCamera.setParameters(p);

            adjustSurfaceViewSize();
        }
        // Stored only after a successful open, so a failed switch leaves the previous id.
        mCameraId = currentCameraId;
        try {
            myCamera.setPreviewDisplay(previewSurfaceHolder);
            myCamera.startPreview();
            previewing = true;
            Message msg = new Message();
            msg.what = 0;
            startAutoFocus();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview, copies the surface view's pixels into bitmap, then copies the window
     * region covering the surface view into bitmap2, each copy calling back on its own
     * HandlerThread. When both succeed the combine task merges them and the result is saved
     * through MediaStore on Android Q and later, or to a file earlier. If either copy fails, the
     * controls return, preview restarts and takePhoto captures instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void takeWindowPhoto(){
        myCamera.stopPreview();
        previewing = false;
        // Full path and bare name are built separately; the file branch uses the path and the
        // MediaStore branch the name.
        String targetFileName = generateFilename();
        String targetFileNameOnly = generateFilenameWithoutPath();
        final Bitmap bitmap = Bitmap.createBitmap(arCameraSurfaceView.getWidth(),
                arCameraSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        // Request for the Surface copy.
        final HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();

        PixelCopy.request(arCameraSurfaceView, bitmap, (copyResult) -> {
            if (copyResult == PixelCopy.SUCCESS) {
                // After we have our first bitmap for SurfaceView, create a second one
                // to target on the Window.
                int[] paramList = new int[2];
                // The surface view's position in the window gives the rectangle for the second
                // copy.
                arCameraSurfaceView.getLocationInWindow(paramList);

                final Bitmap bitmap2 = Bitmap.createBitmap(arCameraSurfaceView.getWidth(),
                        arCameraSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);

                final HandlerThread handlerThread2 = new HandlerThread("PixelCopier2");
                handlerThread2.start();

                PixelCopy.request(getWindow(), new Rect(paramList[0], paramList[1],
                        paramList[0] + arCameraSurfaceView.getWidth(),
                        paramList[1] + arCameraSurfaceView.getHeight()),
                        bitmap2, (copyResult2) -> {
                            // PixelCopy calls back on handlerThread2, so saving and view work move
                            // to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (copyResult2 == PixelCopy.SUCCESS) {
                                        new ScreenShotArCombineAsynctask(ARReader.this, new ScreenShotArCombineAsynctask.FilesMkdirMethod() {
                                            @Override
                                            public void afterFilesMkdir(final Bitmap combinedBitmap) {
                                                //Register to system gallery
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    // Android Q and later: the image goes through
                                                    // MediaStore into DCIM/Lorrelin/ as a JPEG. If the
                                                    // insert or write throws, the error is shown and
                                                    // the UI and preview are restored.
                                                    Log.d(TAG, "Picture saved");
                                                    try {
                                                        ContentValues values = new ContentValues();
                                                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFileNameOnly);
                                                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                                                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Lorrelin/");
                                                        // The insert returns the new row's URI, which
                                                        // saveBitmapToDisk opens for writing and which
                                                        // becomes targetUri only after the write succeeds.
                                                        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                values);
                                                        saveBitmapToDisk(combinedBitmap, uri);
                                                        targetUri = uri;
                                                    }catch (Exception ex) {
                                                        Toast.makeText(ARReader.this, ex.toString(), Toast.LENGTH_LONG).show();
                                                        closeProgressDialog();
                                                        uiFrame.setVisibility(View.VISIBLE);
                                                        if (myCamera != null){
                                                            myCamera.startPreview();
                                                            previewing = true;
                                                        }
                                                        return;
                                                    }
                                                    // This branch does not call updateAlbumThumb itself.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARReader.this, targetUri));
                                                            resultPreviewImg.setVisibility(View.VISIBLE);
                                                            moveViewToScreenCorner(resultPreviewImg);

                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Skipped when the activity is closing during the
                                                                    // 300 ms wait.
                                                                    if (!isFinishing()) {
                                                                        resultPreviewImg.setVisibility(View.GONE);
                                                                        resultPreviewImg.clearAnimation();
                                                                        AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                                                        uiFrame.setVisibility(View.VISIBLE);
                                                                        if (myCamera != null){
                                                                            myCamera.startPreview();
                                                                            previewing = true;
                                                                        }
                                                                    }
                                                                }
                                                            }, 300);
                                                            closeProgressDialog();
                                                        }
                                                    });
                                                }
                                                //Register to system gallery
                                                else {
                                                    // The file branch writes only when the combine
                                                    // returned a bitmap; a write failure restores the
                                                    // controls and preview and stops there.
                                                    if (combinedBitmap != null) {
                                                        try {
                                                            saveBitmapToDisk(combinedBitmap, targetFileName);
                                                        } catch (IOException e) {
                                                            Toast.makeText(ARReader.this, e.toString(), Toast.LENGTH_LONG).show();
                                                            closeProgressDialog();
                                                            uiFrame.setVisibility(View.VISIBLE);
                                                            if (myCamera != null){
                                                                myCamera.startPreview();
                                                                previewing = true;
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    String targetUriPath = "file://" + targetFileName;
                                                    final Uri savedUri = Uri.parse(targetUriPath);
                                                    Log.d(TAG, "Picture saved");
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateAlbumThumb();
                                                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARReader.this, savedUri));
                                                            resultPreviewImg.setVisibility(View.VISIBLE);
                                                            moveViewToScreenCorner(resultPreviewImg);

                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!isFinishing()) {
                                                                        resultPreviewImg.setVisibility(View.GONE);
                                                                        resultPreviewImg.clearAnimation();
                                                                        AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                                                        uiFrame.setVisibility(View.VISIBLE);
                                                                        if (myCamera != null){
                                                                            myCamera.startPreview();
                                                                            previewing = true;
                                                                        }
                                                                    }
                                                                }
                                                            }, 300);
                                                            closeProgressDialog();
                                                        }
                                                    });

                                                    // Asks the media scanner to index the new file so it
                                                    // appears in the system gallery.
                                                    ARReader.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                            Uri.parse(targetUriPath)));
                                                }
                                            }
                                        }, bitmap, bitmap2);
                                    } else {
                                        closeProgressDialog();
                                        uiFrame.setVisibility(View.VISIBLE);
                                        myCamera.startPreview();
                                        previewing = true;
                                        takePhoto();
                                    }
                                }
                            });
                            // Quits after the UI work is posted; quitSafely still handles messages
                            // already due.
                            handlerThread2.quitSafely();
                        }, new Handler(handlerThread2.getLooper()));
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        uiFrame.setVisibility(View.VISIBLE);
                        myCamera.startPreview();
                        previewing = true;
                        takePhoto();
                    }
                });
            }
            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));
    }

    /**
     * Returns the screenshot folder path plus "ar", the object id, an underscore, fourteen
     * date-time digits and ".jpg"; the prefix is what loadImageFiles matches.
     */
    private String generateFilename() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());
        return Constant.SCREENSHOT_FOLDER_PATH +
                 "ar" + arObject.id + "_" + date + ".jpg";
    }

    private String generateFilenameWithoutPath() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());
        return  "ar" + arObject.id + "_" + date + ".jpg";
    }

    /**
     * Creates missing parent folders, compresses the bitmap into memory as PNG, where the quality
     * argument has no effect, and writes the bytes to the file. Both streams close on exit; an
     * IOException is rethrown with the localized error message and the caught exception as cause.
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
            throw new IOException(getString(R.string.error_msg), ex);
        }
    }

    /**
     * Writes a JPEG at quality 100 to the stream the resolver opens for uri and closes that stream
     * on exit.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void saveBitmapToDisk(Bitmap bitmap, Uri uri) throws IOException {
        try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        }
    }

    /**
     * Does nothing while a capture is running or uiInAnimation is set; otherwise it disables the
     * shutter and next buttons until jpegPictureCallback's combine finishes. takePicture calls the
     * shutter, raw and JPEG callbacks in that order.
     */
    final void takePhoto(){
        if (!uiInAnimation && takenImageComplete) {
            takenImageComplete = false;
            arCameraShotBtn.setEnabled(false);
            arResultNextButton.setEnabled(false);
            myCamera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
        }
    }

}
