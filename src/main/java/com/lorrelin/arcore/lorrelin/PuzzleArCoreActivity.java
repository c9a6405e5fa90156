/*
 * Shows saved puzzle result images on a floating panel in an ARCore scene, and lets the user
 * switch images, capture the AR view to the photo album, and switch back to the non-AR puzzle
 * screen. onCreate registers a MediaStore observer, checks device support, and then builds the
 * views. loadARInfo fills a thumbnail strip, builds a ViewRenderable asynchronously and hooks
 * onUpdateFrame into every scene update. onUpdateFrame anchors a node about one metre in front of
 * the camera once tracking starts and the renderable exists, and re-anchors it on request or when
 * its anchor stops tracking. takePhoto copies the scene's pixels on a worker thread, saves them
 * through MediaStore on Android Q and later or to a file before that, then refreshes the album
 * thumbnail.
 */
package com.lorrelin.arcore.lorrelin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.TransformableNode;
import com.lorrelin.R;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.PuzzleARActivity;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PuzzleArCoreActivity extends ImmersiveActivity {
    private static final String TAG = PuzzleArCoreActivity.class.getSimpleName();
    /**
     * Compared against the parsed OpenGL ES version string in checkIsSupportedDeviceOrFinish.
     */
    private static final double MIN_OPENGL_VERSION = 3.0;

    private ArCoreFragment arFragment;
    /**
     * Holds the anchor that onUpdateFrame creates and later swaps. It stays null until the first
     * frame with tracking and a built renderable.
     */
    AnchorNode anchorNode;
    /**
     * Child of anchorNode that carries popRenderable. It is rotated a quarter turn about its local
     * Z axis when created.
     */
    TransformableNode mNode;
    /**
     * Filled only in the ViewRenderable future callback. onUpdateFrame does not place a node while
     * this is null.
     */
    private ViewRenderable popRenderable;

    Uri targetUri;
    private boolean IS_GIF = false;
    private View viewCover;
    View shotBtn, closeBtn, reloadBtn, progressRelative, arSwapIcon;

    boolean arCheck = true; //true為查看已存的AR結果圖，false直接給同一張game cleared圖

    CircleImageView arCameraAlbumBtn;
    Dialog customDialog;
    ImageView swapBtn, resultPreviewImg, renderImageView;
    LinearLayout swapList;
    HorizontalScrollView swapScroll;
    ArrayList<Uri> imgUriList;
    ArrayList<Integer> imgResList;
    ArrayList<ImageView> ivList;

    ContentResolver contentResolver;
    MyObserver myObserver;
    Puzzle mPuzzle;
    int puzzleId;

    /**
     * Local broadcast with action "ar_mode_receiver" opens the mode-switch dialog in its
     * non-cancelable form. It is only registered between onResume and onPause, so it fires only
     * while this screen is in the foreground.
     */
    BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent args) {
            callArModeSwitch(true);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observer of external images, used to refresh the album thumb
        if (contentResolver == null) {
            contentResolver = getContentResolver();
        }
        if (myObserver == null) {
            myObserver = new MyObserver(handler);
        }

        // Registration happens before the device check, so the unregister in onDestroy always has
        // a matching registration, even when the activity finishes early.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);

        // show error & finish activity if device not meet requirements
        if (!checkIsSupportedDeviceOrFinish(this)) {
            // Returning here skips setContentView, so viewCover is still null and finishActivity
            // just finishes.
            finishActivity();
            return;
        }

        setContentView(R.layout.activity_pop_ar_scene);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

        // The fragment must be found before loadARInfo, which reads its scene view and session.
        arFragment = (ArCoreFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);

        initialViews();

        // Runs after initialViews, so the album button exists. mPuzzle is only set in here, so the
        // earlier album refresh in initialViews finds no images.
        loadARInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // update latest Album thumb
        updateAlbumThumb();

        // Paired with the unregister in onPause. A second register without an unregister would not
        // be balanced by that single call.
        LocalBroadcastManager.getInstance(this).registerReceiver(modeReceiver, new IntentFilter("ar_mode_receiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(modeReceiver);
    }

    /**
     * Releases the MediaStore observer registered in onCreate. Without this, the observer would
     * keep calling updateAlbumThumb on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release resource
        contentResolver.unregisterContentObserver(myObserver);
    }

    /**
     * Shows the cover view before finishing, so the AR scene is hidden while the activity closes.
     */
    private void finishActivity() {
        if (viewCover != null) viewCover.setVisibility(View.VISIBLE);
        finish();
    }

    private void initialViews() {
        viewCover = findViewById(R.id.viewCover);

        shotBtn = findViewById(R.id.arCameraShotBtn);
        shotBtn.setOnClickListener(view -> takePhoto());

        closeBtn = findViewById(R.id.arResultNextButton);
        closeBtn.setOnClickListener(view -> finish());

        reloadBtn = findViewById(R.id.arCameraSwitchBtn);
        // The click only raises a flag. The next tracked frame in onUpdateFrame detaches the
        // anchor, places a new one in front of the camera, and clears the flag.
        reloadBtn.setOnClickListener(view -> reload = true);
        reloadBtn.setVisibility(View.VISIBLE);

        progressRelative = findViewById(R.id.progressRelative);

        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);
        arCoreSwitchFrame.setVisibility(View.VISIBLE);
        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false gives a cancelable dialog whose cancel button only closes it.
                callArModeSwitch(false);
            }
        });

        arCameraAlbumBtn = findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the gallery for the current puzzle id with no transition animation.
                Intent intent = new Intent(PuzzleArCoreActivity.this, ARGalleryActivity.class);
                intent.putExtra("puzzle_id", puzzleId);
                startActivity(intent);
                overridePendingTransition(0,0);
            }
        });
        // At this point mPuzzle is still null, so both loaders return null and the placeholder
        // background is shown. onResume refreshes the thumbnail again later.
        updateAlbumThumb();

        resultPreviewImg = findViewById(R.id.resultPreviewImg);
    }

    View arCoreSwitchBtn;
    View arCoreSwitchFrame;

    /**
     * Shows a confirm dialog for moving to the non-AR puzzle screen. With backToMap true,
     * cancelling also finishes this activity and the dialog cannot be dismissed by back or an
     * outside tap. With false, cancel has no callback and the dialog is cancelable.
     */
    private void callArModeSwitch(boolean backToMap) {
        SystemDialog.SystemDialogMethod method = null;
        if (backToMap) {
            method = new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    finishActivity();
                }
            };
        }
        // Dismisses any dialog already shown, so repeated broadcasts or clicks do not stack
        // dialogs.
        if (customDialog != null) customDialog.dismiss();
        customDialog = SystemDialog.getDefaultDialogForm1(PuzzleArCoreActivity.this, getString(R.string.ar_switch_title), getString(R.string.ar_switch_to_normal_hint), getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
            @Override
            public void systemDialogOnClick() {
                // Forwards both the puzzle id and the current arCheck mode, so the next screen
                // shows the same image source, then closes this one.
                Intent intent = new Intent(PuzzleArCoreActivity.this, PuzzleARActivity.class);
                intent.putExtra("puzzle_id", puzzleId);
                intent.putExtra("result_ar_check", arCheck);
                startActivity(intent);
                finishActivity();
            }
        }, getString(R.string.cancel), method);

        if (backToMap) customDialog.setCancelable(false);
        else customDialog.setCancelable(true);

        showFullScreenDialog(customDialog);
    }

    //Handler for the observer of External Content URI
    Handler handler = new Handler();

    /**
     * The handler passed in is created with the activity, on the main thread. As a result onChange
     * runs there, and updateAlbumThumb can touch views directly.
     */
    class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older single-argument callback into the two-argument form, so both entry
            // points refresh the thumbnail.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            updateAlbumThumb();
        }
    }

    /**
     * Pre-Q album source. It lists the screenshot folder newest first and keeps files whose name
     * starts with "P<puzzle id>" before the first underscore. It returns null when the puzzle or
     * game state is missing or the folder listing is null, and an empty list when nothing matches.
     */
    private ArrayList<GalleryObject> loadImageFiles() {
        if (mPuzzle != null && StaticVarRestore.gamePlayO != null) {
            int puzzleId = mPuzzle.getId();
            String puzzleTag = "P" + puzzleId;
            List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
            if (fileList == null) return null;
            //descending latest date order
            Collections.sort(fileList, (file1, file2) ->{
                // Sorts newest first. For example, file1 modified at 2000 and file2 at 1000 gives
                // diff 1000, so the comparator returns -1 and file1 comes first.
                long diff = file1.lastModified() - file2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            });
            ArrayList<GalleryObject> galleryDataList = new ArrayList<>();
            for (File file : fileList) {
                // For puzzle 12 the tag is "P12". "P12_x.jpg" splits to a first part of "P12" and
                // matches. "P120_x.jpg" gives "P120" and is skipped. A name with no underscore is
                // compared as a whole.
                String[] data = file.getName().split("_");
                if (data[0] != null && data[0].equals(puzzleTag)) {
                    galleryDataList.add(new GalleryObject(puzzleId, "file://" + file.getPath()));
                }
            }
            return galleryDataList;
        }
        return null;
    }

    /**
     * Q-and-later album source, which queries images through the content resolver for this puzzle
     * id and tag. It returns null under the same missing-state conditions as loadImageFiles.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR() {
        if (mPuzzle != null && StaticVarRestore.gamePlayO != null) {
            int puzzleId = mPuzzle.getId();
            String puzzleTag = "P" + puzzleId;
            return FilesReader.getPuzzleDCIMImages(this, contentResolver, puzzleId, puzzleTag);
        }
        return null;
    }

    //Update Album button
    final void updateAlbumThumb() {
        // Runs from onCreate, onResume, the MediaStore observer and after each capture. It does
        // nothing until the album button exists. The first list entry becomes the thumbnail, which
        // is the newest file in the pre-Q path.
        if (arCameraAlbumBtn != null) {
            ArrayList<GalleryObject> ImageAlbumList = null;
            // Android Q and later use the MediaStore query instead of scanning the folder,
            // matching takePhoto, which saves through MediaStore on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageAlbumList = loadImageFilesByCR();
            } else {
                ImageAlbumList = loadImageFiles();
            }
            if (ImageAlbumList != null && ImageAlbumList.size() > 0) {
                // A target height of 0 lets Picasso keep the aspect ratio at 100 dp width. The
                // placeholder background is removed once an image is loaded.
                Picasso.with(this)
                        .load(Uri.parse(ImageAlbumList.get(0).getFilePath()))
                        .noFade()
                        .resize((int) BitmapUtils.convertDpToPixel(this, 100), 0)
                        .into(arCameraAlbumBtn);
                arCameraAlbumBtn.setBackground(null);
            } else {
                // No images: clears any earlier thumbnail and falls back to the drawable
                // background.
                arCameraAlbumBtn.setImageBitmap(null);
                arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
            }
        }
    }

    /**
     * Checks the game state and intent, then builds the image-switch strip, starts building the AR
     * panel, and registers the per-frame update listener. The intent is read through getIntent,
     * with puzzle_id required and result_ar_check optional.
     */
    private void loadARInfo() {
        if (StaticVarRestore.gamePlayO == null) {
            finishActivity();
        }
        if (getIntent() == null) {
            finishActivity();
        }

        if (!getIntent().hasExtra("puzzle_id")) {
            finishActivity();
        }

        mPuzzle = null;
        // Falls back to -1 when the extra is absent. The id is passed on to the gallery and
        // mode-switch screens, while the displayed puzzle comes from the game state.
        puzzleId = getIntent().getIntExtra("puzzle_id", -1);
        if (StaticVarRestore.gamePlayO != null) {
            mPuzzle = StaticVarRestore.gamePlayO.getPuzzle();
        }

        if (mPuzzle == null) {
            finishActivity();
        } else {

            if (getIntent().hasExtra("result_ar_check")) {
                // When the extra is missing, arCheck keeps its field default of true.
                arCheck = getIntent().getBooleanExtra("result_ar_check", true);
            }

            //initial swap btn
            swapBtn = findViewById(R.id.arSwapBtn);
            swapBtn.setVisibility(View.VISIBLE);
            swapBtn.setEnabled(false);
            swapList = findViewById(R.id.swapList);
            swapScroll = findViewById(R.id.swapScroll);
            swapScroll.setVisibility(View.VISIBLE);
            arSwapIcon = findViewById(R.id.arSwapIcon);
            arSwapIcon.setVisibility(View.VISIBLE);
            // The strip starts open, so the button shows its close icon. Each click toggles the
            // strip and the swap icon together and swaps the button image.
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

            // Saved-results mode builds one thumbnail per file in the result folder, in name
            // order. Otherwise a single bundled image is used.
            if (arCheck) {
                imgUriList = new ArrayList<>();
                List<File> filesList = loadARResultFiles();
                // A null listing returns before the renderable is built and before the frame
                // listener is added, so no AR panel is placed in that case.
                if (filesList == null) return;

                for (File file : filesList) {
                    Uri uri = Uri.parse("file://" + file.getPath());
                    imgUriList.add(uri);
                }

                //images swap list
                int size = 0;
                ivList = new ArrayList<>();
                for (Uri imgUri : imgUriList) {
                    // Captures the loop position, so each thumbnail's click selects its own entry
                    // in imgUriList.
                    final int fPicIndex = size;
                    ImageView iv = new ImageView(PuzzleArCoreActivity.this);
                    // Each thumbnail is a 70 dp square with 5 dp margins and 5 dp padding. The
                    // padding keeps the rounded background visible as a frame around the image.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)BitmapUtils.convertDpToPixel(this, 70), (int)BitmapUtils.convertDpToPixel(this, 70));
                    int marginParamsValue = (int) BitmapUtils.convertDpToPixel(this, 5);
                    layoutParams.setMargins(marginParamsValue, marginParamsValue, marginParamsValue, marginParamsValue);
                    iv.setLayoutParams(layoutParams);
                    iv.setPadding(marginParamsValue, marginParamsValue, marginParamsValue, marginParamsValue);

                    Drawable d = new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_roundedrect_white_bg));
                    iv.setBackground(d);
                    swapList.addView(iv);
                    iv.setImageBitmap(GetRecyclableBitmap.img_catch(this, imgUri));
                    iv.setFocusable(false);
                    ivList.add(iv);

                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateImageSwap(fPicIndex);
                        }
                    });
                    size++;
                }
            } else {
                //TODO 應改為從遊戲結束後，判斷狀態為cleared還是failed，獲取圖片，目前給同一張
                imgResList = new ArrayList<>();
                // Only one entry exists, so index 0, the only index used at startup, is valid.
                imgResList.add(R.drawable.image_arphoto_gamecleared_default_01);

                //images swap list
                int size = 0;
                ivList = new ArrayList<>();
                for (Integer i : imgResList) {
                    final int res = i;
                    final int fPicIndex = size;
                    ImageView iv = new ImageView(PuzzleArCoreActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)BitmapUtils.convertDpToPixel(this, 70), (int)BitmapUtils.convertDpToPixel(this, 70));
                    int marginParamsValue = (int) BitmapUtils.convertDpToPixel(this, 5);
                    layoutParams.setMargins(marginParamsValue, marginParamsValue, marginParamsValue, marginParamsValue);
                    iv.setLayoutParams(layoutParams);
                    iv.setBackgroundColor(getResources().getColor(R.color.gray_transparent));
                    swapList.addView(iv);
                    iv.setImageBitmap(GetRecyclableBitmap.img_catch(this, res));
                    iv.setFocusable(false);
                    ivList.add(iv);

                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateImageSwap(fPicIndex);
                        }
                    });
                    size++;
                }
            }

            // Get the renderable of the scene
            ViewRenderable.builder()
                    .setView(this, R.layout.arcore_image)
                    .build()
                    .thenAccept(popRenderable -> {
                        // The panel's view is an ImageView from the arcore_image layout.
                        // updateImageSwap draws the chosen image into it.
                        renderImageView = (ImageView) popRenderable.getView();

                        // show the first image
                        updateImageSwap(0);
                        // The swap button is disabled until here, because renderImageView is only
                        // assigned in this callback.
                        swapBtn.setEnabled(true);

                        this.popRenderable = popRenderable;
                        this.popRenderable.setShadowCaster(false);
                        this.popRenderable.setShadowReceiver(false);
                    });

            // Create an ARCore frame data listener when updating
            PuzzleArCoreActivity context = this;
            // Called on every scene update. onUpdateFrame returns early until tracking, the
            // renderable and the session are all available.
            arFragment.getArSceneView().getScene().addOnUpdateListener(frameTime -> {
                context.onUpdateFrame(frameTime);
            });
        }
    }

    /**
     * Lists the puzzle's result AR image folder and sorts it by file name. It returns null when
     * the puzzle or game state is missing or the listing is null. An empty list is returned as is.
     */
    private List<File> loadARResultFiles() {
        List<File> files = null;
        if (mPuzzle != null && StaticVarRestore.gamePlayO != null) {
            String filePath = mPuzzle.getResultARImagePath();
            files = FilesReader.getListFiles(new File(filePath));
            if (files != null && files.size() > 0) {
                File[] filesArr = files.toArray(new File[files.size()]);
                Arrays.sort(filesArr, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        // Lexical order. For example, "b.png" sorts after "a.png", and "10.png"
                        // sorts before "9.png".
                        return object1.getName().compareTo(object2.getName());
                    }
                });
                files = new ArrayList<>(Arrays.asList(filesArr));
            }
        }

        return files;
    }

    /**
     * Set once the first node is placed. After that, onUpdateFrame only re-anchors and never
     * creates another node.
     */
    boolean nodeInitial = false;
    boolean reload = false;
    /**
     * Base angle for the node's Z-axis rotation, which is applied as degree + 90.
     */
    float degree = 0.0f;

    /**
     * Shows the image at index on the AR panel and marks its thumbnail with the selected
     * background while resetting all others. The work is posted to the UI thread because it
     * changes views and is also called from the renderable's future callback.
     */
    private void updateImageSwap(final int index) {
        if (arCheck) {
            if (imgUriList != null && index < imgUriList.size()) {
                Uri imgUri = imgUriList.get(index);
                Runnable thread = new Runnable() {
                    @Override
                    public void run() {
                        renderImageView.setImageBitmap(GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, imgUri));
                        if (ivList != null) {
                            for (ImageView iv : ivList) {
                                // Matches each view by its position in ivList, which was built in
                                // the same order as the image lists, so positions line up with
                                // index.
                                if (ivList.indexOf(iv) == index) {
                                    Drawable d = new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, R.drawable.image_roundedrect_white_selected));
                                    iv.setBackground(d);
                                } else {
                                    Drawable d = new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, R.drawable.image_roundedrect_white_bg));
                                    iv.setBackground(d);
                                }
                            }
                        }
                    }
                };
                runOnUiThread(thread);
            }
        } else {
            if (imgResList != null) {
                // This path reads imgResList with the given index. In this mode the list holds a
                // single entry.
                int imgRes = imgResList.get(index);
                Runnable thread = new Runnable() {
                    @Override
                    public void run() {
                        renderImageView.setImageBitmap(GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, imgRes));
                        if (ivList != null) {
                            for (ImageView iv : ivList) {
                                if (ivList.indexOf(iv) == index) {
                                    Drawable d = new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, R.drawable.image_roundedrect_white_selected));
                                    iv.setBackground(d);
                                } else {
                                    Drawable d = new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, R.drawable.image_roundedrect_white_bg));
                                    iv.setBackground(d);
                                }
                            }
                        }
                    }
                };
                runOnUiThread(thread);
            }
        }
    }

    // Process every frame data
    private void onUpdateFrame(FrameTime frameTime) {
        // Returns early when there is no frame or the camera is not tracking, so anchors are only
        // created from a tracked camera pose.
        Frame frame = arFragment.getArSceneView().getArFrame();
        if (frame == null) return;
        if (frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
            return;
        }

        // Place the node 1m in front of the camera once tracking starts
        if (!nodeInitial) {
            // The renderable is built asynchronously, so node placement waits for it and retries
            // on a later frame.
            if (popRenderable == null) {
                return;
            }
            Session session = arFragment.getArSession();
            if (session == null) {
                return;
            }
            // Pose.makeTranslation(0, 0, -1) is one metre along the camera's viewing axis, because
            // ARCore cameras look down -Z. The anchor keeps the camera's orientation at that
            // moment.
            Anchor anchor =
                    session.createAnchor(
                            frame.getCamera()
                                    .getPose()
                                    .compose(Pose.makeTranslation(0, 0, -1f).extractTranslation()));

            anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(arFragment.getArSceneView().getScene());

            mNode = new TransformableNode(arFragment.getTransformationSystem());
            mNode.setParent(anchorNode);
            // Drag-to-move and twist-to-rotate are turned off. Only the controllers named here are
            // disabled.
            mNode.getTranslationController().setEnabled(false);
            mNode.getRotationController().setEnabled(false);
            degree = 0f;
            // With degree 0 this is a 90 degree turn of the panel about the Z axis.
            mNode.setLocalRotation(Quaternion.axisAngle(new Vector3(0, 0, 1), degree + 90f));

            mNode.setRenderable(popRenderable);
            // Clears any reload requested before the first placement, because the node was just
            // placed at the current camera pose.
            nodeInitial = true;
            reload = false;
        } else {
            // Re-anchor when the anchor lost tracking or a reload was requested
            if (anchorNode != null && ((anchorNode.getAnchor().getTrackingState() != TrackingState.TRACKING && frame.getCamera().getTrackingState() == TrackingState.TRACKING) || reload)) {
                // The old anchor is detached before it is replaced, so the session stops tracking
                // it. The existing node moves with the AnchorNode to the new anchor.
                anchorNode.getAnchor().detach();

                Session session = arFragment.getArSession();
                if (session != null) {
                    Anchor anchor = session.createAnchor(frame.getCamera().getPose().compose(Pose.makeTranslation(0, 0, -1).extractTranslation()));

                    anchorNode.setAnchor(anchor);
                }

                // Cleared even when no session was available, so a reload request is dropped
                // rather than retried.
                reload = false;
            }
        }
    }

    /**
     * Returns false and displays an error message if Sceneform can not run, true if Sceneform can run
     * on this device.
     *
     * <p>Sceneform requires Android N on the device as well as OpenGL 3.0 capabilities.
     */
    public static boolean checkIsSupportedDeviceOrFinish(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(TAG, "Sceneform requires Android N or later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        // The GL ES version string is parsed as a number. For example, "3.2" gives 3.2 and passes,
        // while "2.0" fails. This method only returns false; the caller is the one that finishes
        // the activity.
        String openGlVersionString =
                ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                        .getDeviceConfigurationInfo()
                        .getGlEsVersion();
        if (Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * Captures the AR scene view into a bitmap and saves it as a gallery image named P<puzzle
     * id>_<timestamp>.jpg. Both file names are generated before the asynchronous copy starts.
     */
    private void takePhoto() {

        progressRelative.setVisibility(View.VISIBLE);

        final String filename = generateFilename();
        final String filename2 = generateFilenameWithoutPath();

        ArSceneView view = arFragment.getArSceneView();

        // Create a bitmap the size of the scene view.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Create a handler thread to offload the processing of the image.
        final HandlerThread handlerThread = new HandlerThread("PixelCopier");
        // The PixelCopy result callback runs on this thread's looper, keeping compression and disk
        // writes off the UI thread. The thread is quit on every exit path of the callback.
        handlerThread.start();
        // Make the request to copy.
        PixelCopy.request(view, bitmap, (copyResult) -> {
            // Android Q and later insert a MediaStore row and write through the returned URI.
            // Earlier versions write a file under the screenshot folder and then ask the media
            // scanner to index it.
            if (copyResult == PixelCopy.SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.d(TAG, "Picture saved");
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename2); // save image filename
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); //save image format
                        String relativeLocation = "DCIM/Lorrelin/"; //save image memory path(System album folder)
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);

                        // The resulting URI may refer to a pending row until the data is written
                        // by saveBitmapToDisk.
                        Uri picUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // Get external store address
                        saveBitmapToDisk(bitmap, picUri);
                        // Set only after a successful write, so the preview below reads the new
                        // image.
                        targetUri = picUri;


                    } catch (Exception e) {
                        // Any exception from the insert or the write ends up here. The progress
                        // overlay is hidden and the thread quit before returning, because the
                        // shared cleanup at the end of the callback is skipped.
                        Toast.makeText(PuzzleArCoreActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                        runOnUiThread(() -> progressRelative.setVisibility(View.GONE));
                        handlerThread.quitSafely();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();

                            // Shows the new capture and animates it toward the bottom-right
                            // corner, suggesting it flying into the album button.
                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    // clearAnimation is needed because the animation set uses
                                    // fillAfter. Otherwise the view would stay in its shrunk,
                                    // moved state the next time it is shown.
                                    resultPreviewImg.clearAnimation();

                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            }, 300);
                        }
                    });
                } else {
                    try {
                        // The error message shown on failure is the wrapped IOException text built
                        // in saveBitmapToDisk.
                        saveBitmapToDisk(bitmap, filename);
                    } catch (IOException e) {
                        Toast toast = Toast.makeText(PuzzleArCoreActivity.this, e.toString(),
                                Toast.LENGTH_LONG);
                        toast.show();
                        runOnUiThread(() -> progressRelative.setVisibility(View.GONE));
                        handlerThread.quitSafely();
                        return;
                    }

                    String url = "file://" + filename;
                    targetUri = Uri.parse(url);

                    Log.d(TAG, "Picture saved");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();

                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(PuzzleArCoreActivity.this, targetUri));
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

                    //rescan Photo to let your picture appear in the system Album.
                    Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaIntent.setData(Uri.parse(url));
                    // Lets the system index the new file so it appears in the album, and so the
                    // MediaStore observer can refresh the thumbnail.
                    sendBroadcast(mediaIntent);
                }
            } else {
                // A failed copy saves nothing and leaves targetUri unchanged.
                Toast toast = Toast.makeText(PuzzleArCoreActivity.this,
                        R.string.error_msg, Toast.LENGTH_LONG);
                toast.show();
            }

            // Shared cleanup for the success and copy-failure paths: hide the progress overlay and
            // then quit the copy thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressRelative.setVisibility(View.GONE);
                }
            });
            // Close the thread after finishing processing
            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));
    }

    /**
     * Move the view to the bottom right corner
     */
    final void moveViewToScreenCorner(final View view)
    {
        // Uses the full display size in pixels to work out how far the view must travel to reach
        // the bottom-right corner.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Offset from the view's position to the bottom right corner of the screen
        int[] dstLocation = new int[2];
        view.getLocationOnScreen(dstLocation);
        // The offsets are distances from the view's top-left to the screen corner. For example, on
        // a 1080x1920 screen with the view at (200, 400), it moves by 880 and 1520 pixels.
        int parentX = dm.widthPixels - dstLocation[0];
        int parentY = dm.heightPixels - dstLocation[1];

        // View animation
        AnimationSet animationSet = new AnimationSet(true);
        // Keeps the end state after the animation. takePhoto clears the animation when it hides
        // the view 300 ms later.
        animationSet.setFillAfter(true);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new LinearInterpolator());

        // TranslateAnimation
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0, parentX,
                0, parentY);
        animationSet.addAnimation(translateAnimation);

        // ScaleAnimation
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 0.0f,
                1.0f, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.87f,
                Animation.RELATIVE_TO_PARENT, 0.87f);
        // The scale shrinks to zero around a pivot at 87% of the parent's width and height, so the
        // view collapses toward the lower-right area.
        scaleAnimation.setDuration(100);
        animationSet.addAnimation(scaleAnimation);

        view.startAnimation(animationSet);
    }

    // Generate the full screenshot file path
    private String generateFilename() {
        // The timestamp has one-second resolution, for example fourteen digits in
        // year-month-day-hour-minute-second order.
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());
        // Full path used by the pre-Q save. The P<id>_ prefix is what loadImageFiles matches on.
        return Constant.SCREENSHOT_FOLDER_PATH + "P" + mPuzzle.getId() + "_" + date + ".jpg";
    }

    // Generate screenshot filenames without full path
    private String generateFilenameWithoutPath() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());
        // Display name for the MediaStore insert. It uses the same P<id>_ prefix as the pre-Q file
        // name.
        return "P" + mPuzzle.getId() + "_" + date + ".jpg";
    }

    // Save the bitmap to the file "filename"
    private void saveBitmapToDisk(Bitmap bitmap, String filename) throws IOException {

        // Creates the screenshot folder on first use, so the stream below can open the file.
        File out = new File(filename);
        if (!out.getParentFile().exists()) {
            out.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(filename);
             ByteArrayOutputStream outputData = new ByteArrayOutputStream()) {
                // The bitmap is compressed into memory first and then written to the file in one
                // call. The try-with-resources closes both streams.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputData);
                outputData.writeTo(outputStream);
                outputStream.flush();
        } catch (IOException ex) {
            // Wraps the failure with the localized error message as its text, which takePhoto
            // shows through e.toString().
            throw new IOException(PuzzleArCoreActivity.this.getString(R.string.error_msg), ex);
        }
    }

    private void saveBitmapToDisk(Bitmap bitmap, Uri target) throws IOException {

        // Writes straight into the MediaStore item. Exceptions from the stream propagate to
        // takePhoto's catch.
        try (OutputStream imageout = contentResolver.openOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageout);
            imageout.flush();
        }
    }
}
