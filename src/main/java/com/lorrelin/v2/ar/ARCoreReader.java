/*
 * Shows the result images of an ARObject received in the intent extra "data" on a Sceneform view
 * renderable placed one metre in front of the camera. It also plays the object's looping voice,
 * saves screenshots of the AR scene and keeps an album thumbnail button current. onCreate checks
 * device support and then runs initialViews and loadARInfo. loadARInfo builds the thumbnail strip
 * and the renderable and registers onUpdateFrame, which places the node on the first tracked frame
 * after the renderable exists and re-anchors it on tracking loss or reload. takePhoto copies the
 * scene pixels on a worker thread, saves them through MediaStore on Q and later or to a file path
 * before Q, then refreshes the thumbnail and animates a preview on the UI thread. The flags
 * nodeInitial, reload and soundPlay and the parallel lists imgUriList and ivList are shared
 * between these paths.
 */
package com.lorrelin.v2.ar;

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
import android.media.MediaPlayer;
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
import android.view.WindowManager;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
import com.lorrelin.arcore.lorrelin.ArCoreFragment;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ARCoreReader extends ImmersiveActivity {

    /**
     * Compared with the parsed GL ES version string in checkIsSupportedDeviceOrFinish; for example
     * "3.2" passes and "2.0" fails.
     */
    private static final double MIN_OPENGL_VERSION = 3.0;

    private static final String TAG = ARCoreReader.class.getSimpleName();

    private ArCoreFragment arFragment;

    /**
     * Stays null until the asynchronous ViewRenderable build completes, and onUpdateFrame will not
     * create the node while it is null.
     */
    private ViewRenderable popRenderable;

    /**
     * Holds one file URI per result image, in the same order as the thumbnails in ivList, so a
     * thumbnail's position is also the index passed to updateImageSwap.
     */
    ArrayList<Uri> imgUriList;
    ArrayList<ImageView> ivList;

    View shotBtn, closeBtn, reloadBtn, progressRelative;
    View arCoreSwitchBtn, arCoreSwitchFrame, arSwapIcon;
    private View viewCover;

    /**
     * Read from the "data" extra in loadARInfo; the activity finishes when it is missing or has no
     * result images. Its id prefixes screenshot names and filters the album, and the whole object
     * is forwarded to ARReader.
     */
    ARObject arObject;

    //voice
    MediaPlayer mediaPlayer;
    /**
     * Built from AR_FOLDER_PATH plus the voice file name and extension, the same layout used for
     * the image URIs.
     */
    String voicePath;

    /**
     * Receives the local "ar_mode_receiver" broadcast only while resumed. It opens the switch
     * dialog in the form where cancelling also finishes this activity.
     */
    BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callArModeSwitch(true);
        }
    };

    /**
     * Becomes true only when the node is first placed and playback starts, so onResume restarts
     * audio only after the image has appeared once.
     */
    boolean soundPlay = false;

    AnchorNode anchorNode;
    TransformableNode mNode;
    ImageView renderImageView;

    /**
     * Created during activity construction on the main thread, so the observer callbacks and the
     * delayed preview hide posted here run on the UI thread.
     */
    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //content resolver for file
        if (contentResolver == null) {
            contentResolver = getContentResolver();
        }

        if (myObserver == null) {
            //Fire up an observer to detect MediaStore changes
            myObserver = new MyObserver(handler);
        }

        //Register for changes
        contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);

        /*
         * CHECK DEVICE IS SUPPORT AR OR NOT
         * */
        if (!checkIsSupportedDeviceOrFinish(this)) {
            // finish() does not return from onCreate, so setup stops here on an unsupported
            // device.
            finishActivity();
            return;
        }

        // The layout must be set before the fragment lookup below and before initialViews, which
        // look up views by id.
        setContentView(R.layout.activity_pop_ar_scene);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);


        arFragment = (ArCoreFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);

        BitmapUtils.getGridItemSize(this);

        // initialViews runs before loadARInfo because loadARInfo relies on views and on arFragment
        // already being bound.
        initialViews();

        loadARInfo();

    }

    @Override
    protected void onResume() {
        super.onResume();

        //update gallery image
        updateAlbumThumb();

        if (soundPlay) {
            resumeSound();
        }

        // Paired with the unregister in onPause, so the mode switch dialog can only be triggered
        // while this activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(modeReceiver,
                new IntentFilter("ar_mode_receiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Needs no guard here because pauseSound does nothing when there is no voice or no player.
        pauseSound();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(modeReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Stop listening for media store changes.
        contentResolver.unregisterContentObserver(myObserver);

        // Stops and releases the player and clears the field, so any later sound call becomes a
        // no-op.
        stopAllSound();

    }

    /**
     * Makes viewCover visible when the views are already bound, then finishes. On the
     * unsupported-device path in onCreate, viewCover is still null because initialViews has not
     * run yet.
     */
    private void finishActivity() {
        if (viewCover != null) {
            viewCover.setVisibility(View.VISIBLE);
        }

        finish();
    }

    private void initialViews() {

        viewCover = findViewById(R.id.viewCover);

        shotBtn = findViewById(R.id.arCameraShotBtn);
        shotBtn.setOnClickListener((view) -> takePhoto());

        closeBtn = findViewById(R.id.arResultNextButton);
        closeBtn.setOnClickListener((view) -> finish());

        reloadBtn = findViewById(R.id.arCameraSwitchBtn);
        // Only sets the flag; the next tracked frame in onUpdateFrame detaches the current anchor
        // and re-anchors one metre in front of the camera.
        reloadBtn.setOnClickListener((view) -> reload = true);
        reloadBtn.setVisibility(View.VISIBLE);

        progressRelative = findViewById(R.id.progressRelative);

        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);
        arCoreSwitchFrame.setVisibility(View.VISIBLE);

        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callArModeSwitch(false);
            }
        });

        // Opens the gallery for this AR id with the transition animation turned off. It reads
        // arObject.id, which loadARInfo has filled in by the time a click can happen.
        arCameraAlbumBtn = findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ARCoreReader.this, ARGalleryActivity.class);
                intent.putExtra("ar_id", arObject.id);
                startActivity(intent);

                overridePendingTransition(0, 0);
            }
        });

        // At this point arObject has not been loaded yet, so both loaders return null and the
        // button gets its default drawable; onResume fills in the real thumbnail afterwards.
        updateAlbumThumb();

        resultPreviewImg = findViewById(R.id.resultPreviewImg);


    }

    /**
     * FOR ARCORE MODE SWITCH BUTTON DIALOG
     */
    Dialog customDialog;

    /**
     * With isFinish true (from the broadcast) the dialog cannot be cancelled and its cancel button
     * finishes the activity. With false (from the switch button) cancel has no callback and the
     * dialog can be cancelled. Confirm in either case opens ARReader with the same arObject and
     * finishes this activity.
     */
    private void callArModeSwitch(boolean isFinish) {

        SystemDialog.SystemDialogMethod systemDialogMethod = null;

        if (isFinish) {
            systemDialogMethod = new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    finishActivity();
                }
            };
        }

        // Dismissing the earlier dialog first keeps at most one switch dialog on screen when the
        // button and the broadcast both fire.
        if (customDialog != null) {
            customDialog.dismiss();
        }

        customDialog = SystemDialog.getDefaultDialogForm1(ARCoreReader.this, getString(R.string.ar_switch_title),
                getString(R.string.ar_switch_to_normal_hint),
                getString(R.string.confirm),
                R.color.blue,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {

                        Intent intent = new Intent(ARCoreReader.this, ARReader.class);
                        intent.putExtra("data", arObject);
                        startActivity(intent);

                        finishActivity();
                    }
                },
                getString(R.string.cancel),
                systemDialogMethod);

        if (isFinish) {
            customDialog.setCancelable(false);
        } else {
            customDialog.setCancelable(true);
        }

        showFullScreenDialog(customDialog);

    }

    /**
     * Before Q, the album is read directly from the screenshot folder: the files are sorted newest
     * first and kept when the text before the first underscore equals "ar" plus the id. With id 7,
     * "ar7_x.jpg" is kept and "ar70_x.jpg" is not. Returns null when arObject or the folder
     * listing is null, and an empty list when nothing matches.
     */
    private ArrayList<GalleryObject> loadImageFiles() {
        ArrayList<GalleryObject> dataArray = null;
        if (arObject != null) {

            int arId = arObject.id;

            File targetFile = new File(Constant.SCREENSHOT_FOLDER_PATH);

            String headString = "ar" + arId;

            List<File> arFile = FilesReader.getListFiles(targetFile);
            if (arFile == null) {
                return dataArray;
            }

            //Sort file name as late modify
            Collections.sort(arFile, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    // Returns only the sign of the long difference, so newer files sort first
                    // without narrowing a large millisecond gap to int.
                    long diff = object1.lastModified() - object2.lastModified();
                    if (diff > 0) {
                        return -1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            dataArray = new ArrayList<GalleryObject>();
            for (File currentFile : arFile) {
                String fileName = currentFile.getName();

                String[] name = fileName.split("_");

                if (name[0] != null && name[0].equals(headString)) {

                    dataArray.add(new GalleryObject(arId, "file://" + currentFile.getPath()));

                }
            }
        }

        return dataArray;
    }

    /**
     * On Q and later, the album comes from the MediaStore through the content resolver, using the
     * same "ar"+id prefix that generateFilenameWithoutPath writes. Returns null when arObject is
     * not loaded.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR() {
        ArrayList<GalleryObject> dataArray = null;
        if (arObject != null) {

            int arId = arObject.id;

            String headString = "ar" + arId;

            //get from media
            return FilesReader.getARDCIMImages(this, contentResolver, arId, headString);
        }

        return dataArray;
    }

    /**
     * Does nothing until the album button is bound. Otherwise it loads the first entry of the list
     * into the button at 100dp width, where a height of 0 tells Picasso to keep the aspect ratio.
     * With no entries it clears the image and falls back to the default album drawable.
     */
    final void updateAlbumThumb() {

        if (arCameraAlbumBtn != null) {

            ArrayList<GalleryObject> dataArray = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                dataArray = loadImageFilesByCR();


            } else {

                dataArray = loadImageFiles();
            }

            if (dataArray != null && dataArray.size() > 0) {

                Picasso.with(this).load(Uri.parse(dataArray.get(0).getFilePath())).noFade()
                        .resize((int) BitmapUtils.convertDpToPixel(this, 100),0)
                        .into(arCameraAlbumBtn);

                // Removes the default background so it does not show around the loaded thumbnail.
                arCameraAlbumBtn.setBackground(null);

            } else {

                arCameraAlbumBtn.setImageBitmap(null);

                arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);

            }

        }
    }

    /**
     * RESULT SWAP PART
     */
    ImageView swapBtn;
    HorizontalScrollView swapScroll;
    LinearLayout swapList;

    private void loadARInfo() {

        if (getIntent() != null && getIntent().hasExtra("data")) {

            arObject = (ARObject) getIntent().getSerializableExtra("data");

        }

        // Finishing here also stops the renderable and the frame listener from being set up, so
        // the later code can assume at least one image and a non-null arObject.
        if (arObject == null || arObject.resultImages == null || arObject.resultImages.size() == 0) {

            finishActivity();

            return;

        }

        //sound initial
        initialARSound();

        //swap initial
        swapBtn = findViewById(R.id.arSwapBtn);
        swapBtn.setVisibility(View.VISIBLE);
        // Stays disabled until the renderable has been built, because image swapping needs
        // renderImageView.
        swapBtn.setEnabled(false);

        swapList = findViewById(R.id.swapList);

        swapScroll = findViewById(R.id.swapScroll);
        swapScroll.setVisibility(View.VISIBLE);

        arSwapIcon = findViewById(R.id.arSwapIcon);
        arSwapIcon.setVisibility(View.VISIBLE);

        swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);

        // Toggles the thumbnail strip and its icon together and switches the button drawable
        // between its open and close states.
        swapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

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

        //prepare uri data
        imgUriList = new ArrayList<>();

        for (ARImage arImage : arObject.resultImages) {

            Uri u = Uri.parse("file://" + Constant.AR_FOLDER_PATH + arImage.fileName + "." + arImage.extension);

            imgUriList.add(u);

        }

        //menu pic build

        ivList = new ArrayList<>();

        int picIndex = 0;

        for (Uri uri : imgUriList) {

            GetRecyclableBitmap.cleanTempImage(uri);

            ImageView imgView = new ImageView(this);

            // Each thumbnail is a 70dp square with a 5dp margin and 5dp padding, so the rounded
            // background frame shows around the image.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) BitmapUtils.convertDpToPixel(this, 70)
                    , (int) BitmapUtils.convertDpToPixel(this, 70));
            int margin = (int) BitmapUtils.convertDpToPixel(this, 5);
            layoutParams.setMargins(margin, margin, margin, margin);

            imgView.setLayoutParams(layoutParams);
            imgView.setPadding(margin, margin, margin, margin);

            imgView.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_roundedrect_white_bg)));

            swapList.addView(imgView);

            // Disk and memory caches are both bypassed, so each load reads the current file from
            // storage.
            Glide.with(getApplicationContext()).load(uri).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(imgView);

            imgView.setFocusable(false);

            //build list set
            ivList.add(imgView);

            // A final copy of the running position lets the click listener select the same index
            // in imgUriList and ivList.
            final int fPicIndex = picIndex;

            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    updateImageSwap(fPicIndex);

                }
            });

            picIndex += 1;
        }

        /*
         * BUILD RENDERER
         * AND FILL FIRST PICTURE TO ANCHORNODE
         * */
        ViewRenderable.builder()
                .setView(this, R.layout.arcore_image)
                .build()
                .thenAccept(popRenderable -> {

                    renderImageView = (ImageView) popRenderable.getView();

                    updateImageSwap(0);

                    swapBtn.setEnabled(true);


                    popRenderable.setShadowCaster(false);
                    popRenderable.setShadowReceiver(false);

                    this.popRenderable = popRenderable;

                });

        // Runs onUpdateFrame once per scene update, and it keeps running for the activity's
        // lifetime.
        arFragment.getArSceneView().getScene().addOnUpdateListener(this::onUpdateFrame);

    }

    /**
     * Does nothing until both the URI list and the renderable's ImageView exist. index must be
     * inside imgUriList: taps pass only valid positions, and 0 is valid because loadARInfo
     * requires at least one image.
     */
    private void updateImageSwap(final int index) {


        if (imgUriList != null && renderImageView != null) {

            final Uri imageUri = imgUriList.get(index);

            // Posting to the UI thread lets this run from the renderable build callback as well as
            // from click handlers, since Glide and the view backgrounds must be touched on the
            // main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Glide.with(getApplicationContext()).load(imageUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(renderImageView);


                    if (ivList != null) {

                        for (ImageView iv : ivList) {

                            // The ImageViews in ivList are distinct objects, so indexOf returns
                            // each one's position; the view at index gets the selected frame and
                            // every other view gets the plain one.
                            if (ivList.indexOf(iv) == index) {

                                iv.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARCoreReader.this, R.drawable.image_roundedrect_white_selected)));

                            } else {

                                iv.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(ARCoreReader.this, R.drawable.image_roundedrect_white_bg)));

                            }

                        }

                    }

                }
            });

        }

    }

    /**
     * Runs only when the object has a voice. MediaPlayer.create returns null when the file cannot
     * be prepared, and every sound helper then does nothing because of its null guard.
     */
    private void initialARSound() {

        if (arObject != null && arObject.arVoice != null) {

            voicePath = Constant.AR_FOLDER_PATH + arObject.arVoice.fileName + "." + arObject.arVoice.extension;

            mediaPlayer = MediaPlayer.create(this, Uri.parse(voicePath));
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
            }
        }
    }

    /**
     * Leaves the player prepared at its current position, so resumeSound can continue from there.
     */
    private void pauseSound() {
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void stopAllSound() {
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Called once, when the node is first placed.
     */
    private void playSound() {
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Same call as playSound but used from onResume, which only reaches it after soundPlay is set.
     */
    private void resumeSound() {
        if (arObject != null && arObject.arVoice != null && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }


    /**
     * nodeInitial marks that the anchor and node exist; reload is set by the reload button and
     * cleared once it has been handled.
     */
    boolean nodeInitial = false;
    boolean reload = false;
    float degree = 0; //先不旋轉

    /**
     * Does nothing until a frame exists and the camera is tracking. The first tracked frame after
     * the renderable exists creates the node, and later frames only move the anchor.
     */
    private void onUpdateFrame(FrameTime frameTimes) {

        Frame frame = arFragment.getArSceneView().getArFrame();

        if (frame == null) {
            return;
        }

        if (frame.getCamera().getTrackingState() == TrackingState.TRACKING) {

            // The first tracked frame after the renderable is built creates the anchor and the
            // node, and later frames only re-anchor.
            if (!nodeInitial && popRenderable != null) {

                Session session = arFragment.getArSession();
                if (session != null) {

                    //BUILD ANCHOR
                    Pose buffer = frame.getCamera().getPose()
                            .compose(Pose.makeTranslation(0, 0, -1f).extractTranslation());
                    Anchor anchor = session.createAnchor(buffer);

                    anchorNode = new AnchorNode(anchor);
                    anchorNode.setParent(arFragment.getArSceneView().getScene());

                    //BUILD IMAGE
                    mNode = new TransformableNode(arFragment.getTransformationSystem());
                    mNode.setParent(anchorNode);
                    // Drag and twist gestures are turned off, so the node stays where it was
                    // anchored with the rotation set below.
                    mNode.getTranslationController().setEnabled(false);
                    mNode.getRotationController().setEnabled(false);

                    degree = 0;
                    // Rotates about the local z axis by degree + 90, which is 90 degrees while
                    // degree is 0.
                    mNode.setLocalRotation(Quaternion.axisAngle(new Vector3(0f, 0f, 1f), degree + 90));

                    mNode.setRenderable(popRenderable);

                    nodeInitial = true;
                    // Clearing reload here stops a press made before placement from re-anchoring
                    // on the very next frame.
                    reload = false;

                    // The soundPlay check keeps playback from being started more than once.
                    if (!soundPlay) {
                        soundPlay = true;
                        playSound();
                    }

                }

            } else if (anchorNode != null && (anchorNode.getAnchor().getTrackingState() != TrackingState.TRACKING
                    && frame.getCamera().getTrackingState() == TrackingState.TRACKING
                    || reload)) {

                //RE-ANCHOR WHEN TRACKING IS LOST OR USER RELOADS
                anchorNode.getAnchor().detach();

                Session session = arFragment.getArSession();
                if (session != null) {

                    //BUILD ANCHOR
                    Pose buffer = frame.getCamera().getPose()
                            .compose(Pose.makeTranslation(0, 0, -1f).extractTranslation());

                    Anchor anchor = session.createAnchor(buffer);

                    anchorNode.setAnchor(anchor);

                }

                // Cleared even when no session was available, so one press causes at most one
                // re-anchor attempt.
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
        String openGlVersionString =
                ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                        .getDeviceConfigurationInfo()
                        .getGlEsVersion();
        // The GL ES version string is parsed as a decimal, for example "3.1" becomes 3.1 and
        // passes the 3.0 minimum.
        if (Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    ImageView resultPreviewImg;
    CircleImageView arCameraAlbumBtn;
    ContentResolver contentResolver;


    private void takePhoto() {

        // The progress overlay stays visible until one of the completion paths below hides it.
        progressRelative.setVisibility(View.VISIBLE);

        // Both names are computed at tap time from the same "ar"+id prefix that the album loaders
        // filter on; the first is for the pre-Q file path and the second is the MediaStore display
        // name.
        final String screenfilePath = generateFilename();
        final String screenfilePath2 = generateFilenameWithoutPath();

        ArSceneView view = arFragment.getArSceneView();

        // Create a bitmap the size of the scene view.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Create a handler thread to offload the processing of the image.
        final HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        // Make the request to copy.
        PixelCopy.request(view, bitmap, (copyResult) -> {

            if (copyResult == PixelCopy.SUCCESS) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.d(TAG, "Picture saved");

                    try {
                        // Inserts a JPEG row into the shared images collection under
                        // DCIM/Lorrelin/ and then writes the bitmap through the returned URI.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, screenfilePath2);
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/Lorrelin/");

                        Uri uri = contentResolver
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        saveBitmapToDisk(bitmap, uri);
                        // Set on the worker thread and read by the UI runnable posted just after,
                        // which is what makes the preview show the new screenshot.
                        targetUri = uri;
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ARCoreReader.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                progressRelative.setVisibility(View.GONE);
                            }
                        });
                        handlerThread.quitSafely();
                        return;
                    }

                    //Refresh the album thumbnail and animate the preview
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updateAlbumThumb();

                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARCoreReader.this, targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);

                            // The 300 ms delay matches the animation set's duration. The preview
                            // is then hidden, its fill-after transform is cleared and the album
                            // button plays its scale-up.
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
                    // Save the bitmap.
                    try {
                        // Before Q the bitmap is written straight to the screenshot folder path
                        // generated at tap time.
                        saveBitmapToDisk(bitmap, screenfilePath);
                    } catch (IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ARCoreReader.this, e.toString(), Toast.LENGTH_LONG).show();
                                progressRelative.setVisibility(View.GONE);
                            }
                        });
                        handlerThread.quitSafely();
                        return;
                    }

                    String filePath2 = "file://" + screenfilePath;

                    targetUri = Uri.parse(filePath2);

                    Log.d(TAG, "Picture saved");

                    //Refresh the album thumbnail and animate the preview
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updateAlbumThumb();

                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARCoreReader.this, targetUri));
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

                    // The media scanner broadcast adds the file to the MediaStore, which in turn
                    // can fire myObserver and refresh the thumbnail again.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse(filePath2)));

                }
            } else {
                // Copy failure only shows the error, then falls through to hide the progress
                // overlay.
                Toast.makeText(ARCoreReader.this, R.string.error_msg, Toast.LENGTH_LONG).show();
            }

            // Reached after a failed copy and after both successful saves; the two save-error
            // paths hide the overlay themselves and return early.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressRelative.setVisibility(View.GONE);
                }
            });

            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));

    }

    /**
     * Moves the view's top-left by the distance to the bottom-right screen corner while shrinking
     * it to nothing around a point at 87% of the parent, over 300 ms, and keeps the end state. For
     * example, on a 1080x1920 screen a view at (100, 200) is moved by (980, 1720).
     */
    final void moveViewToScreenCorner(final View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int offsetX = displayMetrics.widthPixels;
        final int offsetY = displayMetrics.heightPixels;

        int[] displayCoordinates = new int[2];

        view.getLocationOnScreen(displayCoordinates);

        int width = offsetX - displayCoordinates[0];
        int height = offsetY - displayCoordinates[1];

        AnimationSet animSet = new AnimationSet(true);

        animSet.setFillAfter(true);
        animSet.setDuration(300);
        animSet.setInterpolator(new LinearInterpolator());

        Animation translate = new TranslateAnimation(0, width, 0, height);
        animSet.addAnimation(translate);
        Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_PARENT, 0.87f, Animation.RELATIVE_TO_PARENT, 0.87f);
        scale.setDuration(100);
        animSet.addAnimation(scale);

        view.startAnimation(animSet);
    }


    private String generateFilename() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());
        // With id 7 this gives SCREENSHOT_FOLDER_PATH + "ar7_" + a yyyyMMddHHmmss timestamp +
        // ".jpg", which loadImageFiles recognises by its "ar7" prefix.
        return Constant.SCREENSHOT_FOLDER_PATH + "ar" + arObject.id + "_" + date + ".jpg";
    }

    private String generateFilenameWithoutPath() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());
        // Same name without the folder, used as the MediaStore DISPLAY_NAME on Q and later.
        return "ar" + arObject.id + "_" + date + ".jpg";
    }

    private void saveBitmapToDisk(Bitmap bitmap, String filename) throws IOException {

        File out = new File(filename);
        // Creates missing parent folders first, so the first screenshot can be written into a
        // folder that does not yet exist.
        if (!out.getParentFile().exists()) {
            out.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(filename);
             ByteArrayOutputStream outputData = new ByteArrayOutputStream()) {
            // Compresses into memory before writing to the file. For PNG the quality value of 100
            // has no effect because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputData);
            outputData.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException ex) {
            // Rewraps the failure with the localized error message as its text, which takePhoto
            // then shows in a toast through e.toString().
            throw new IOException(getString(R.string.error_msg), ex);
        }
    }

    private void saveBitmapToDisk(Bitmap bitmap, Uri fileUri) throws IOException {

        // try-with-resources closes the resolver stream even when compression throws; a failure
        // here reaches takePhoto's catch block.
        try (OutputStream fos = contentResolver.openOutputStream(fileUri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        }

    }

    /**
     * Holds the most recently saved screenshot, as a MediaStore URI on Q and later or a file URI
     * before Q, for the preview.
     */
    Uri targetUri;
    MyObserver myObserver;


    /**
     * Refreshes the album thumbnail whenever the media store changes.
     */
    class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        /**
         * The one-argument callback forwards to the two-argument one with a null URI, so both
         * kinds of change notification refresh the thumbnail the same way on the handler's main
         * thread.
         */
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateAlbumThumb();
        }
    }

}
