/*
 * Shows a puzzle's result pictures over a live back-camera preview and saves the two together as
 * one photo. onCreate reads the puzzle id and the result_ar_check flag from the intent and takes
 * the puzzle from StaticVarRestore.gamePlayO. It then builds the controls and the thumbnail strip,
 * and only after that registers for surface callbacks, which open and release the camera. The
 * shared previewing flag gates the shutter. shoot copies the stopped preview on a helper thread
 * and returns to the UI thread through PhotoSaveRunnable. A MediaStore observer keeps the album
 * button's thumbnail current while the activity lives.
 */
package com.lorrelin.playgame;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.lorrelin.R;
import com.lorrelin.arcore.lorrelin.PuzzleArCoreActivity;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The puzzle-result picture over the camera, the plain-camera side of PuzzleArCoreActivity. The
 * puzzle's saved AR result images (result_ar_check) or the default game-cleared picture lie over
 * the camera preview, and the shutter saves preview and picture combined into the puzzle's album
 * as P&lt;puzzle id&gt;_&lt;time&gt;.jpg (PhotoSaveRunnable, FilesMkdirCallback).
 */
public class PuzzleARActivity extends ImmersiveActivity implements SurfaceHolder.Callback {
    private static final String TAG = "PuzzleARActivity";

    CircleImageView arCameraAlbumBtn;
    View uiFrame, viewCover;
    FrameLayout arCameraFrame;
    SurfaceView arCameraSurfaceView;
    ImageView arResultImageView, resultPreviewImg, swapBtn;
    LinearLayout swapList;
    View swapScroll, swapIcon;
    /**
     * Kept so a second tap on the switch button dismisses the earlier dialog before a new one is
     * built.
     */
    Dialog customDialog;

    /**
     * Null whenever the camera is not open; releaseCamera resets it, so callers check it before
     * use.
     */
    Camera myCamera;
    /**
     * True only between a successful startPreview and the next stopPreview or release; the shutter
     * is ignored while it is false.
     */
    boolean previewing = false;
    Uri targetUri;
    ContentResolver contentResolver;
    MyObserver myObserver;
    /**
     * Created on the UI thread with the activity, so MyObserver's onChange and the thumbnail
     * refresh run on the UI thread.
     */
    Handler handler = new Handler();

    Puzzle mPuzzle;
    /**
     * -1 when the extra is missing; it is only passed on to the gallery and the ARCore activity.
     */
    int puzzleId;
    /**
     * Defaults to true, so a caller that omits the extra gets the saved AR results rather than the
     * default picture.
     */
    boolean arCheck = true;
    /**
     * Shares indices with ivList: thumbnail i shows imgUriList entry i when arCheck is set.
     */
    ArrayList<Uri> imgUriList = new ArrayList<>();
    ArrayList<ImageView> ivList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The observer is registered before the early finish below, because onDestroy unregisters
        // it without a check.
        contentResolver = getContentResolver();
        myObserver = new MyObserver(handler);
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);

        puzzleId = getIntent().getIntExtra("puzzle_id", -1);
        arCheck = getIntent().getBooleanExtra("result_ar_check", true);
        // The puzzle comes from static play state, not from the intent; without it there is
        // nothing to overlay, and the activity finishes before inflating any view.
        if (StaticVarRestore.gamePlayO != null) mPuzzle = StaticVarRestore.gamePlayO.getPuzzle();
        if (mPuzzle == null) {
            finish();
            return;
        }

        // Portrait is fixed because the camera is told to rotate its preview by 90 degrees in
        // surfaceCreated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Views must exist before loadResultImages fills swapList and arResultImageView. The
        // surface callback is added last, so the camera opens only once the UI is built.
        initialViews();
        loadResultImages();
        arCameraSurfaceView.getHolder().addCallback(this);
    }

    private void initialViews() {
        viewCover = findViewById(R.id.viewCover);
        uiFrame = findViewById(R.id.uiFrame);
        arCameraFrame = (FrameLayout) findViewById(R.id.arCameraFrame);
        arCameraSurfaceView = (SurfaceView) findViewById(R.id.arCameraSurface);
        resultPreviewImg = (ImageView) findViewById(R.id.resultPreviewImg);

        // The result picture fills the overlay frame, which is saved over the camera image.
        arResultImageView = new ImageView(this);
        // FIT_CENTER keeps the whole picture and its aspect; the uncovered parts stay transparent,
        // and the camera shows through in the saved photo.
        arResultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        arCameraFrame.addView(arResultImageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The overlay neither moves nor switches camera here.
        findViewById(R.id.arCameraSwitchBtn).setVisibility(View.GONE);
        findViewById(R.id.arCameraResetBtn).setVisibility(View.GONE);

        findViewById(R.id.arCameraShotBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shoot clears previewing at once, so repeated taps during a save, or taps before
                // the camera opens, do nothing.
                if (previewing) shoot();
            }
        });
        findViewById(R.id.arResultNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        findViewById(R.id.arCoreSwitchFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.arCoreSwitchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog != null) customDialog.dismiss();
                customDialog = SystemDialog.getDefaultDialogForm1(PuzzleARActivity.this, getString(R.string.ar_switch_title),
                        getString(R.string.ar_switch_to_pro_hint), getString(R.string.confirm), R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // Missing or outdated ARCore only adds a hint; the ARCore screen
                                // is still started with the same puzzle id and flag, and this one
                                // closes.
                                ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(PuzzleARActivity.this);
                                if (ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.equals(availability) || ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.equals(availability)) {
                                    Toast.makeText(getApplicationContext(), R.string.arcore_install_hint, Toast.LENGTH_LONG).show();
                                }
                                Intent intent = new Intent(PuzzleARActivity.this, PuzzleArCoreActivity.class);
                                intent.putExtra("puzzle_id", puzzleId);
                                intent.putExtra("result_ar_check", arCheck);
                                startActivity(intent);
                                finishActivity();
                            }
                        }, getString(R.string.cancel), null);
                showFullScreenDialog(customDialog);
            }
        });

        arCameraAlbumBtn = (CircleImageView) findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PuzzleARActivity.this, ARGalleryActivity.class);
                intent.putExtra("puzzle_id", puzzleId);
                startActivity(intent);
                // No transition animation. On return, onResume refreshes the thumbnail with any
                // photo taken or deleted there.
                overridePendingTransition(0, 0);
            }
        });
        updateAlbumThumb();

        swapScroll = findViewById(R.id.swapScroll);
        swapIcon = findViewById(R.id.arSwapIcon);
        swapList = (LinearLayout) findViewById(R.id.swapList);
        swapBtn = (ImageView) findViewById(R.id.arSwapBtn);
        // The strip starts open, so the button shows its close image.
        swapBtn.setVisibility(View.VISIBLE);
        swapScroll.setVisibility(View.VISIBLE);
        swapIcon.setVisibility(View.VISIBLE);
        swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
        swapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strip and icon are toggled together; the button image always offers the opposite
                // action.
                boolean show = swapScroll.getVisibility() != View.VISIBLE;
                swapScroll.setVisibility(show ? View.VISIBLE : View.GONE);
                swapIcon.setVisibility(show ? View.VISIBLE : View.GONE);
                swapBtn.setImageResource(show ? R.drawable.on_button_ar_list_close_click : R.drawable.on_button_ar_list_open_click);
            }
        });
    }

    /**
     * The puzzle's AR result images, sorted by file name, or the one default game-cleared picture,
     * as thumbnails in the swap strip; the first one is shown.
     */
    private void loadResultImages() {
        if (arCheck) {
            // When the listing returns null, imgUriList stays empty: no thumbnails are built and
            // the overlay stays blank.
            List<File> files = FilesReader.getListFiles(new File(mPuzzle.getResultARImagePath()));
            if (files != null) {
                File[] sorted = files.toArray(new File[0]);
                // Plain string order, so a file named 10.png sorts before 2.png.
                Arrays.sort(sorted, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return f1.getName().compareTo(f2.getName());
                    }
                });
                for (File file : sorted) imgUriList.add(Uri.parse("file://" + file.getPath()));
            }
        }
        // Without AR results there is a single thumbnail; resultImage ignores the index in that
        // case.
        int count = arCheck ? imgUriList.size() : 1;
        // Thumbnails are 70dp squares with a 5dp margin and a 5dp padding, converted to pixels for
        // this screen.
        int size = (int) BitmapUtils.convertDpToPixel(this, 70);
        int margin = (int) BitmapUtils.convertDpToPixel(this, 5);
        for (int i = 0; i < count; i++) {
            final int index = i;
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            iv.setLayoutParams(lp);
            iv.setPadding(margin, margin, margin, margin);
            // Each thumbnail decodes its own bitmap; updateImageSwap decodes the chosen one again
            // for the large view.
            iv.setImageBitmap(resultImage(i));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateImageSwap(index);
                }
            });
            swapList.addView(iv);
            ivList.add(iv);
        }
        // Guarded because an empty AR result list has nothing to select.
        if (count > 0) updateImageSwap(0);
    }

    private Bitmap resultImage(int index) {
        if (arCheck) return GetRecyclableBitmap.img_catch(this, imgUriList.get(index));
        return GetRecyclableBitmap.img_catch(this, R.drawable.image_arphoto_gamecleared_default_01);
    }

    private void updateImageSwap(int index) {
        arResultImageView.setImageBitmap(resultImage(index));
        for (ImageView iv : ivList) {
            // Each view is added to ivList once, so indexOf gives its position. The chosen one
            // gets the selected frame and the others the plain one, and every background is
            // rebuilt on each selection.
            int bg = ivList.indexOf(iv) == index ? R.drawable.image_roundedrect_white_selected : R.drawable.image_roundedrect_white_bg;
            iv.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, bg)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAlbumThumb();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        // The cover is shown first so the screen is hidden while the activity closes; it is null
        // only if the views were never inflated.
        if (viewCover != null) viewCover.setVisibility(View.VISIBLE);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers the case where the surface outlived the activity callbacks; releaseCamera
        // does nothing when no camera is held.
        releaseCamera();
        contentResolver.unregisterContentObserver(myObserver);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Frees any camera still held before opening it again, because a second open of a busy
            // camera fails.
            releaseCamera();
            // Opens the first back-facing camera; a device without one ends in the catch below.
            myCamera = Camera.open();
            // Rotates the preview by 90 degrees to match the fixed portrait orientation.
            myCamera.setDisplayOrientation(90);
            myCamera.setPreviewDisplay(holder);
            myCamera.startPreview();
            previewing = true;
        } catch (Exception e) {
            // No back camera, or the camera service refused it.
            Toast.makeText(getApplicationContext(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
            finishActivity();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to restart when the camera never opened, for instance after a failure in
        // surfaceCreated.
        if (myCamera == null) return;
        try {
            myCamera.stopPreview();
            myCamera.setPreviewDisplay(holder);
            myCamera.startPreview();
            previewing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface goes away when the activity leaves the screen. The camera is freed for other
        // apps and reopened by surfaceCreated on return.
        releaseCamera();
    }

    private void releaseCamera() {
        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
        // Cleared even when no camera is held, so the shutter stays off until the next successful
        // start.
        previewing = false;
    }

    /**
     * Copies the still camera frame and draws the overlay frame, then hands both to
     * PhotoSaveRunnable; a failed copy falls back to takePhoto there.
     */
    private void shoot() {
        showProgressDialog();
        // Hides the controls while saving; PhotoSaveRunnable or takePhoto's failure branch shows
        // them again.
        uiFrame.setVisibility(View.GONE);
        // The still frame is what PixelCopy reads, and clearing previewing blocks further taps
        // until the preview restarts.
        myCamera.stopPreview();
        previewing = false;

        // The name is made once, so the bare name and the full path refer to the same file.
        final String noPathFilename = generateFilenameWithoutPath();
        final String filename = Constant.SCREENSHOT_FOLDER_PATH + noPathFilename;
        // Drawn now, on the UI thread, so the overlay matches the moment of the tap and not when
        // the copy finishes.
        final Bitmap overlay = drawOverlay();
        int width = arCameraSurfaceView.getWidth(), height = arCameraSurfaceView.getHeight();
        // A zero-sized surface cannot back a bitmap. Status -1 and a null frame go straight to
        // PhotoSaveRunnable, which treats them as a failed copy.
        if (width == 0 || height == 0) {
            new PhotoSaveRunnable(this, -1, noPathFilename, filename, null, overlay).run();
            return;
        }
        final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // PixelCopy delivers its result on the given handler, so a short-lived thread is started
        // for it and quit once the result is handed back.
        final HandlerThread thread = new HandlerThread("PixelCopier");
        thread.start();
        PixelCopy.request(arCameraSurfaceView, frame, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                // Saving and UI updates need the UI thread, so the result is posted there with the
                // frame and the overlay.
                runOnUiThread(new PhotoSaveRunnable(PuzzleARActivity.this, copyResult, noPathFilename, filename, frame, overlay));
                thread.quitSafely();
            }
        }, new Handler(thread.getLooper()));
    }

    private Bitmap drawOverlay() {
        // At least 1 by 1 pixel, because createBitmap rejects zero sizes before the frame is laid
        // out.
        Bitmap overlay = Bitmap.createBitmap(Math.max(arCameraFrame.getWidth(), 1), Math.max(arCameraFrame.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Draws the frame's children, including arResultImageView, into the bitmap at their
        // laid-out sizes.
        arCameraFrame.draw(new Canvas(overlay));
        return overlay;
    }

    /**
     * Takes the picture with the camera itself; the JPEG, turned upright and sized to the overlay,
     * is saved with the overlay as a successful copy.
     */
    final void takePhoto() {
        // Without a camera, this only undoes the saving state that shoot set up.
        if (myCamera == null) {
            closeProgressDialog();
            uiFrame.setVisibility(View.VISIBLE);
            return;
        }
        // Repeated here so the saving state holds whichever path calls this method.
        showProgressDialog();
        uiFrame.setVisibility(View.GONE);
        myCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                previewing = false;
                Bitmap overlay = drawOverlay();
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // An undecodable JPEG restores the controls and the preview and saves nothing.
                if (picture == null) {
                    closeProgressDialog();
                    uiFrame.setVisibility(View.VISIBLE);
                    camera.startPreview();
                    previewing = true;
                    return;
                }
                Matrix matrix = new Matrix();
                // The sensor image comes out landscape; it is turned by the same 90 degrees as the
                // preview to stand upright.
                matrix.postRotate(90);
                picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                // Stretched to the overlay's exact size so the two line up pixel for pixel; for
                // example, a 1920x1080 JPEG becomes 1080x1920 and is then scaled to the frame's
                // size.
                picture = Bitmap.createScaledBitmap(picture, overlay.getWidth(), overlay.getHeight(), false);
                String noPathFilename = generateFilenameWithoutPath();
                // A fresh name, since time has passed since the tap. Status 0 is
                // PixelCopy.SUCCESS, so PhotoSaveRunnable saves the picture as if a copy had
                // worked.
                new PhotoSaveRunnable(PuzzleARActivity.this, 0, noPathFilename, Constant.SCREENSHOT_FOLDER_PATH + noPathFilename, picture, overlay).run();
            }
        });
    }

    private String generateFilename() {
        return Constant.SCREENSHOT_FOLDER_PATH + generateFilenameWithoutPath();
    }

    private String generateFilenameWithoutPath() {
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        // P, the puzzle id, an underscore and 14 digits down to the second; two shots in the same
        // second get the same name.
        return "P" + mPuzzle.getId() + "_" + date + ".jpg";
    }

    static void saveBitmapToFile(Activity activity, Bitmap bitmap, String filename) throws IOException {
        File out = new File(filename);
        // Creates missing parent folders first, because FileOutputStream does not create them.
        if (!out.getParentFile().exists()) out.getParentFile().mkdirs();
        try (FileOutputStream outputStream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (IOException ex) {
            // Failures in opening, compressing, flushing or closing come back with the localized
            // error message and the original cause attached.
            throw new IOException(activity.getString(R.string.error_msg), ex);
        }
    }

    static void saveBitmapToUri(Activity activity, Bitmap bitmap, Uri uri) throws IOException {
        // Writes to a content Uri, such as a MediaStore entry; errors reach the caller unchanged.
        try (OutputStream outputStream = activity.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        }
    }

    /**
     * The newest picture of this puzzle on the album button, or the button's own image when there
     * is none. From Android Q the pictures are in MediaStore, before in the screenshot folder.
     */
    final void updateAlbumThumb() {
        // Also reached from the observer, which can fire before the views exist or after an early
        // finish.
        if (arCameraAlbumBtn == null || mPuzzle == null) return;
        // Matches saved names up to their first underscore: P12_… counts for puzzle 12, P123_…
        // does not.
        String puzzleTag = "P" + mPuzzle.getId();
        ArrayList<GalleryObject> list = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list = FilesReader.getPuzzleDCIMImages(this, contentResolver, mPuzzle.getId(), puzzleTag);
        } else {
            List<File> files = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
            if (files != null) {
                // Newest first by modification time, so entry 0 is the latest shot.
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                list = new ArrayList<>();
                for (File file : files) {
                    // Only names whose part before the first underscore equals the tag are kept;
                    // other files in the folder are skipped.
                    if (file.getName().split("_")[0].equals(puzzleTag)) {
                        list.add(new GalleryObject(mPuzzle.getId(), "file://" + file.getPath()));
                    }
                }
            }
        }
        if (list != null && list.size() > 0) {
            // Width is 100dp, and height 0 lets Picasso keep the picture's aspect.
            Picasso.with(this).load(Uri.parse(list.get(0).getFilePath())).noFade()
                    .resize((int) BitmapUtils.convertDpToPixel(this, 100), 0).into(arCameraAlbumBtn);
            // The background is cleared so the photo shows alone; with no photo, the image is
            // cleared and the button's own drawable comes back.
            arCameraAlbumBtn.setBackground(null);
        } else {
            arCameraAlbumBtn.setImageBitmap(null);
            arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
        }
    }

    /**
     * Slides the view toward the bottom right corner while shrinking it; fillAfter keeps it there
     * until the caller clears the animation.
     */
    final void moveViewToScreenCorner(final View view) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // true shares the set's linear interpolator with both child animations.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new LinearInterpolator());
        // Moves by the distance from the view's top-left corner to the screen's bottom-right
        // corner.
        animationSet.addAnimation(new TranslateAnimation(0, dm.widthPixels - location[0], 0, dm.heightPixels - location[1]));
        // Shrinks to nothing about a point at 87% of the parent's width and height, near that
        // corner.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_PARENT, 0.87f, Animation.RELATIVE_TO_PARENT, 0.87f);
        scaleAnimation.setDuration(100);
        animationSet.addAnimation(scaleAnimation);
        view.startAnimation(animationSet);
    }

    /**
     * Fires on any change under the external images, including this screen's own saves, and
     * refreshes the album thumbnail.
     */
    class MyObserver extends ContentObserver {
        MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateAlbumThumb();
        }
    }
}
