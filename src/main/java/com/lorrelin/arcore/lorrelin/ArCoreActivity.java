/*
 * Shows an image from the current game stage as a panel floating in an ARCore scene and lets the
 * user photograph the scene. onCreate checks device support, inflates the layout and wires buttons
 * in initialViews. loadARInfo then finds the stage in the static game state by the spot_key_id
 * extra, builds a ViewRenderable and, depending on the stage's AR type, shows a fixed image,
 * cycles frames on a timer, plays an animated image through Glide or offers a row of thumbnails to
 * swap between. The per-frame listener onUpdateFrame places the panel one meter ahead once the
 * renderable exists, and re-anchors it when anchor tracking is lost or a reload is asked for.
 * takePhoto copies the scene pixels on a worker thread, saves them through MediaStore or to a file
 * path, and refreshes the album button, which a MediaStore content observer also refreshes
 * whenever external images change.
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
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields below hold views found in initialViews and loadARInfo, and state shared between the
 * UI thread, the animation timer thread and the Sceneform update listener.
 */
public class ArCoreActivity extends ImmersiveActivity {

    private static final String TAG = "ArCoreActivity";
    /**
     * Compared with the parsed GL ES version string in checkIsSupportedDeviceOrFinish: "3.2"
     * parses to 3.2 and passes, "2.0" fails.
     */
    private static final double MIN_OPENGL_VERSION = 3.0;

    /**
     * Found by id in onCreate; its scene view supplies the frames and its transformation system
     * backs the placed node.
     */
    private ArCoreFragment arFragment;
    /**
     * Assigned on the main thread when the ViewRenderable build completes; until then
     * onUpdateFrame does not place the node.
     */
    private ViewRenderable popRenderable;

    //event
    View closeBtn,shotBtn, progressRelative,reloadBtn, arCoreSwitchFrame, arCoreSwitchBtn;
    ImageView renderImageView,resultPreviewImg;
    ImageView swapBtn;
    LinearLayout swapList;
    HorizontalScrollView swapScroll;
    View arSwapIcon;
    CircleImageView arCameraAlbumBtn;
    /**
     * Swap thumbnails, added in the same order as result images "0" to imageCount-1, so a list
     * position equals an image index.
     */
    ArrayList<ImageView> ivList;
    /**
     * The mode-switch dialog; opening a new one first dismisses any that is still shown.
     */
    Dialog customDialog;
    /**
     * Read from the intent extra, -1 when it is missing, and passed on when switching to the
     * normal AR screen.
     */
    int spotKeyId;

    //camera
    Uri targetUri;

    //tools
    private boolean IS_GIF = false;
    /**
     * Created once in onUpdateFrame. Re-anchoring keeps this node and its AnchorNode parent and
     * swaps only the Anchor.
     */
    TransformableNode mNode;
    AnchorNode anchorNode;

    //universal
    private View viewCover;

    /**
     * Registered only between onResume and onPause. A local broadcast with action ar_mode_receiver
     * opens the mode switch dialog in its non-cancelable form, whose cancel button also closes
     * this activity.
     */
    BroadcastReceiver modeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            callArModeSwitch(true);
        }
    };

    /**
     * Values of the stage's AR type as read in loadARInfo. A type that matches none of them gets
     * the plain renderable and no image is assigned to it.
     */
    final int MODE_NORMAL = 0;
    final int MODE_ANIMATION = 1;
    final int MODE_GIF = 3;
    final int MODE_SWAP = 4;

    int arType = MODE_NORMAL;
    int imageCount = 0;
    /**
     * Advanced only on the timer thread and wrapped back to 0 at imageCount.
     */
    int imageIndex = 0;
    Timer animeTimer;
    /**
     * Written on the UI thread in onResume and onPause and read on the timer thread, hence
     * volatile. While it is true the timer keeps ticking but skips frames without advancing
     * imageIndex.
     */
    volatile boolean animePaused = false;

    StagePlayObject mStage;
    boolean nodeInitial = false;
    /**
     * Set by the reload button and cleared by the next tracked frame that handles it in
     * onUpdateFrame.
     */
    boolean reload = false;

    /**
     * Notified of any change under external images, including this activity's own MediaStore
     * inserts.
     */
    MyObserver alterOb;
    ContentResolver cr;

    float degree = 0F;

    /**
     * Created during field initialization on the main thread, so its posts run on the UI thread;
     * it is also the observer's callback handler.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(cr == null){
            cr = getContentResolver();
        }
        if(alterOb == null){
            alterOb = new MyObserver(handler);
        }
        // The observer is registered before the support check, so onDestroy can unregister it even
        // when the activity ends early.
        cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, alterOb);
        // ARCore requires OpenGL ES 3.0 later
        if (!checkIsSupportedDeviceOrFinish(this)) {
            finishActivity();
            return;
        }

        setContentView(R.layout.activity_pop_ar_scene);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

        // The layout must contain the fragment with id ux_fragment; loadARInfo attaches the frame
        // listener to its scene.
        arFragment = (ArCoreFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);

        initialViews();

        loadARInfo();   //assign resource here

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the thumbnail each time the activity returns, for example from the gallery
        // screen, so newly saved or deleted photos show up.
        updateAlbumThumb();
        animePaused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(modeReceiver,new IntentFilter("ar_mode_receiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The animation timer keeps running while paused; its ticks return early until onResume
        // clears the flag.
        animePaused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(modeReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // animeTimer exists only in animation mode, so the null check covers every other mode.
        if(animeTimer != null){
            animeTimer.cancel();
        }
        cr.unregisterContentObserver(alterOb);
    }

    /**
     * Shows the cover view before finishing, which hides the AR scene while the activity closes.
     */
    private void finishActivity(){
        if(viewCover != null){
            viewCover.setVisibility(View.VISIBLE);
        }
        this.finish();
    }

    /**
     * Must run after setContentView. Click handlers set up here read mStage, which loadARInfo
     * assigns afterwards, before any click can happen.
     */
    private void initialViews(){
        viewCover = findViewById(R.id.viewCover);
        shotBtn = findViewById(R.id.arCameraShotBtn);
        shotBtn.setOnClickListener((view) -> takePhoto());
        closeBtn = findViewById(R.id.arResultNextButton);
        // Finishes directly, without showing the cover view.
        closeBtn.setOnClickListener((view) -> ArCoreActivity.this.finish());
        reloadBtn = findViewById(R.id.arCameraSwitchBtn);
        // Only raises the flag; onUpdateFrame moves the anchor on the next tracked frame.
        reloadBtn.setOnClickListener((view) -> {
            reload = true;
        });
        reloadBtn.setVisibility(View.VISIBLE);
        progressRelative = findViewById(R.id.progressRelative);
        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);

        arCoreSwitchFrame.setVisibility(View.VISIBLE);
        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button path opens a cancelable dialog whose cancel callback is null, so
                // cancelling just closes the dialog.
                callArModeSwitch(false);
            }
        });

        arCameraAlbumBtn = (CircleImageView)findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArCoreActivity.this, ARGalleryActivity.class);
                intent.putExtra("spot_key_id",mStage.getSpotKeyId());
                startActivity(intent);
                overridePendingTransition(0,0);
            }
        });
        // mStage is still null at this point, so every image loader returns null and the button
        // shows its default background until onResume refreshes it.
        updateAlbumThumb();
        resultPreviewImg = (ImageView)findViewById(R.id.resultPreviewImg);
    }

    /**
     * With hasPermission true (the broadcast path) the dialog cannot be cancelled and its cancel
     * button finishes this activity. With false it is cancelable and cancel only closes it.
     * Confirming starts the normal AR activity for the same spot and finishes this one.
     */
    private void callArModeSwitch(boolean hasPermission){
        SystemDialog.SystemDialogMethod systemDialog_back = null;
        if(hasPermission){
            systemDialog_back = new SystemDialog.SystemDialogMethod(){
                @Override
                public void systemDialogOnClick() {
                    finishActivity();
                }
            };
        }

        if(customDialog != null){
            customDialog.dismiss();
        }
        customDialog = SystemDialog.getDefaultDialogForm1(ArCoreActivity.this,getString(R.string.ar_switch_title),getString(R.string.ar_switch_to_normal_hint),getString(R.string.confirm),R.color.blue,new SystemDialog.SystemDialogMethod(){
            @Override
            public void systemDialogOnClick() {
                Intent intent = new Intent(ArCoreActivity.this,ARActivity.class);
                // orientation_reset is added only when the current orientation is portrait.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    intent.putExtra("orientation_reset",true);
                }
                intent.putExtra("spot_key_id",spotKeyId);
                startActivity(intent);
                finishActivity();
            }
        },getString(R.string.cancel),systemDialog_back);
        if(hasPermission){
            customDialog.setCancelable(false);
        }else{
            customDialog.setCancelable(true);
        }
        showFullScreenDialog(customDialog);
    }

    /**
     * Lists the shared screenshot folder newest first and keeps files whose name, up to the first
     * underscore, equals the spot key id, which is the form generateFilename writes. For spot 12,
     * "12_x.jpg" matches and "123_x.jpg" does not. Returns null when stage or game state is
     * missing or the listing is null, and an empty list when nothing matches.
     */
    private ArrayList<GalleryObject> loadImageFiles(){
        if(mStage != null && StaticVarRestore.gamePlayO != null){

            int id = mStage.getSpotKeyId();

            String fileName = Integer.toString(id);
            File root = new File(Constant.SCREENSHOT_FOLDER_PATH);
            List<File> snapShotFiles = FilesReader.getListFiles(root);
            if(snapShotFiles == null){
                return null;
            }
            // Orders by last-modified time descending, so index 0 is the newest file. Turning the
            // long difference into -1, 0 or 1 avoids casting it to int, where large gaps could
            // flip the sign.
            Collections.sort(snapShotFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    long diff = o1.lastModified() - o2.lastModified();
                    if(diff>0)
                        return -1;
                    else if(diff==0)
                        return 0;
                    else
                        return 1;
                }
            });
            ArrayList<GalleryObject> allImages = new ArrayList<>();
            for(File file : snapShotFiles) {

                String name = file.getName();
                // split always yields at least one element, so prf[0] is the whole name when there
                // is no underscore.
                String[] prf = name.split("_");

                if(prf[0]!=null&&prf[0].equals(fileName)){

                    allImages.add(new GalleryObject(id,"file://"+file.getPath()));

                }
            }
            return allImages;
        }else{
            return null;
        }
    }

    /**
     * Same filtering and ordering as loadImageFiles, but over the inner screenshot folder that
     * puzzle mode saves into.
     */
    private ArrayList<GalleryObject> loadImageFilesInner(){

        if(mStage != null && StaticVarRestore.gamePlayO != null){
            int id = mStage.getSpotKeyId();
            String fileName = Integer.toString(id);

            File root = new File(Constant.SCREENSHOT_FOLDER_INNER_PATH);
            List<File> snapShotFiles = FilesReader.getListFiles(root);

            if(snapShotFiles == null){
                return null;
            }
            Collections.sort(snapShotFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    long diff = o1.lastModified() - o2.lastModified();
                    if(diff>0)
                        return -1;
                    else if(diff==0)
                        return 0;
                    else
                        return 1;
                }
            });
            ArrayList<GalleryObject> allImages = new ArrayList<>();
            for(File file : snapShotFiles) {

                String name = file.getName();
                String[] prf = name.split("_");

                if(prf[0]!=null&&prf[0].equals(fileName)){

                    allImages.add(new GalleryObject(id,"file://"+file.getPath()));

                }
            }
            return allImages;
        }else{
            return null;
        }


    }

    /**
     * Used on API 29 and later outside puzzle mode, where takePhoto saves through MediaStore;
     * FilesReader runs the query with the spot id as the name prefix.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR(){

        if(mStage != null && StaticVarRestore.gamePlayO != null){
            int id = mStage.getSpotKeyId();
            String fileName = Integer.toString(id);

            return FilesReader.getStageDCIMImages(this,cr,id,fileName,false);

        }else{
            return null;
        }
    }

    /**
     * Chooses the source that matches where takePhoto saves: the inner folder in puzzle mode,
     * MediaStore on API 29 and later, the shared folder otherwise. Shows the newest image, index 0
     * after sorting, at 100dp width with a height of 0 so Picasso keeps the aspect ratio; with no
     * images it clears the bitmap and restores the default background.
     */
    final void updateAlbumThumb(){

        if(arCameraAlbumBtn != null && StaticVarRestore.gamePlayO != null){
            ArrayList<GalleryObject> allImages;
            if(StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
                allImages = loadImageFilesInner();
            }else{
                if(Build.VERSION.SDK_INT >= 29){
                    allImages = loadImageFilesByCR();
                }else{
                    allImages = loadImageFiles();
                }
            }

            if(allImages != null && allImages.size() > 0){
                Picasso.with(ArCoreActivity.this)
                        .load(Uri.parse(allImages.get(0).getFilePath()))
                        .noFade()
                        .resize((int)BitmapUtils.convertDpToPixel(this,100),0)
                        .into(arCameraAlbumBtn);
                // The background is removed so only the loaded thumbnail shows inside the circle.
                arCameraAlbumBtn.setBackground(null);
            }else{
                arCameraAlbumBtn.setImageBitmap(null);
                arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
            }
        }
    }

    private void loadARInfo(){

        if(StaticVarRestore.gamePlayO == null){
            finishActivity();
        }
        if(getIntent() == null){
            finishActivity();
        }
        if(!getIntent().hasExtra("spot_key_id")){
            finishActivity();
        }

        mStage = null;
        // Falls back to -1 when the extra is missing.
        spotKeyId = getIntent().getIntExtra("spot_key_id",-1);
        if(StaticVarRestore.gamePlayO != null){
            mStage = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
        }
        if(mStage == null){
            finishActivity();
        }else{
            arType = mStage.getSpotArType();
            // Number of result images named "0" to imageCount-1, used by the animation and swap
            // modes.
            imageCount = mStage.getSpotRecognitionResultImageCount();

            if(arType == MODE_ANIMATION){  //animation
                animeTimer = new Timer();
                // After 200 ms, one frame every 250 ms cycles through result images "0" to
                // imageCount-1. With imageCount 4 that is 0,1,2,3,0, one full cycle per second.
                // The timer cancels itself once the activity is finishing; onDestroy also cancels it.
                animeTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if(animePaused){
                            return;
                        }
                        if(!isFinishing()){
                            // Looks the stage up again in the static state on every tick and
                            // resolves the file named by the current index; the bitmap is set via
                            // runOnUiThread because this runs on the Timer thread.
                            final Uri tempThumbUri = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName(Integer.toString(imageIndex));
                            runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    if(renderImageView != null){
                                        renderImageView.setImageBitmap(GetRecyclableBitmap.img_catch(ArCoreActivity.this,tempThumbUri));
                                    }
                                }
                            });

                            // The URI for this tick was captured before the increment, so the
                            // posted runnable still shows the previous index's image.
                            imageIndex++;
                            if(imageIndex >= imageCount){
                                imageIndex = 0;
                            }
                        }else{
                            this.cancel();
                        }
                    }
                },200,250);
            }else if(arType == MODE_GIF){ //gif
                // GIF mode only raises this flag, which selects the Glide path below.
                IS_GIF = true;
            }else if(arType == MODE_SWAP){ //swap
                swapBtn = (ImageView)findViewById(R.id.arSwapBtn);
                swapBtn.setVisibility(View.VISIBLE);
                // Stays disabled until the renderable exists and the first image is shown, so
                // updateImageSwap has a renderImageView to draw into.
                swapBtn.setEnabled(false);
                swapList = (LinearLayout)findViewById(R.id.swapList);
                swapScroll = (HorizontalScrollView)findViewById(R.id.swapScroll);
                swapScroll.setVisibility(View.VISIBLE);
                arSwapIcon = findViewById(R.id.arSwapIcon);
                arSwapIcon.setVisibility(View.VISIBLE);
                swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
                // Toggles the thumbnail row and its icon together and swaps the button image
                // between its open and close states.
                swapBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(swapScroll != null){
                            if(swapScroll.getVisibility() == View.VISIBLE){
                                swapScroll.setVisibility(View.GONE);
                                arSwapIcon.setVisibility(View.GONE);
                                swapBtn.setImageResource(R.drawable.on_button_ar_list_open_click);
                            }else{
                                swapScroll.setVisibility(View.VISIBLE);
                                arSwapIcon.setVisibility(View.VISIBLE);
                                swapBtn.setImageResource(R.drawable.on_button_ar_list_close_click);
                            }
                        }
                    }
                });
                // Builds URIs for result images "0" to imageCount-1; with imageCount 3 that is
                // "0", "1" and "2".
                final ArrayList<Uri> tempImageUris = new ArrayList<>();
                for(int i = 0 ; i < imageCount ; i++){
                    tempImageUris.add(mStage.getRecognitionResultUriByFileName(Integer.toString(i)));
                }
                ivList = new ArrayList<>();
                int picIndex = 0;
                // Each thumbnail is a 70dp square with a 5dp margin and padding on a rounded white
                // background; fPicIndex captures its index for the click handler.
                for(final Uri tempImageUri : tempImageUris){
                    final int fPicIndex = picIndex;
                    ImageView iv = new ImageView(this);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int)BitmapUtils.convertDpToPixel(this,70),(int)BitmapUtils.convertDpToPixel(this,70));
                    int imageMargin = (int)BitmapUtils.convertDpToPixel(this,5);
                    imageParams.setMargins(imageMargin,imageMargin,imageMargin,imageMargin);
                    iv.setLayoutParams(imageParams);
                    iv.setPadding(imageMargin,imageMargin,imageMargin,imageMargin);
                    iv.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(this,R.drawable.image_roundedrect_white_bg)));
                    swapList.addView(iv);
                    iv.setImageBitmap(GetRecyclableBitmap.img_catch(this,tempImageUri));
                    iv.setFocusable(false);
                    ivList.add(iv);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateImageSwap(mStage, fPicIndex);
                        }
                    });
                    picIndex++;
                }
            }

            if(IS_GIF){
                ViewRenderable.builder().setView(this,R.layout.arcore_image)
                        .build()
                        .thenAccept(
                                renderable -> {
                                    // Glide loads the stage's animation URI into the renderable's
                                    // ImageView using the application context, so the request
                                    // follows the application lifecycle, not this activity's.
                                    final String animUri = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionAnimUri();
                                    renderImageView = (ImageView)renderable.getView();
                                    Glide.with(getApplicationContext())
                                            .load(Uri.parse(animUri))
                                            .into(renderImageView);

                                    popRenderable = renderable;
                                    // Shadows are turned off for the flat image panel.
                                    popRenderable.setShadowCaster(false);
                                    popRenderable.setShadowReceiver(false);
                                });
            }else{
                ViewRenderable.builder().setView(this,R.layout.arcore_image)
                        .build()
                        .thenAccept(
                                renderable -> {
                                    renderImageView = (ImageView)renderable.getView();
                                    // Normal mode always shows result image "0".
                                    if(arType == MODE_NORMAL){ //normal
                                        final Uri tempUri = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getRecognitionResultUriByFileName("0");
                                        Bitmap tempBitmap = GetRecyclableBitmap.img_catch(this,tempUri);
                                        renderImageView.setImageBitmap(tempBitmap);
                                    }else if(arType == MODE_SWAP){ //swap
                                        // Swap mode starts on image 0 and only now enables the
                                        // toggle button.
                                        updateImageSwap(mStage,0);
                                        swapBtn.setEnabled(true);
                                    }

                                    popRenderable = renderable;
                                    popRenderable.setShadowCaster(false);
                                    popRenderable.setShadowReceiver(false);
                                });
            }

            // The frame listener waits to place the node until the renderable has finished
            // building, so popRenderable is set when setRenderable runs.
            arFragment.getArSceneView().getScene().addOnUpdateListener(this::onUpdateFrame);
        }
    }



    /**
     * Shows result image index on the AR panel and gives the matching thumbnail the selected
     * background while resetting all others. Does nothing until renderImageView exists.
     * runOnUiThread runs the work at once when called on the UI thread, as it is from thumbnail
     * clicks and the renderable callback.
     */
    private void updateImageSwap(StagePlayObject mStage, int index){
        if(mStage != null && renderImageView != null){
            final Uri tempThumbUri = mStage.getRecognitionResultUriByFileName(Integer.toString(index));
            final int fPicIndex = index;
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    renderImageView.setImageBitmap(GetRecyclableBitmap.img_catch(ArCoreActivity.this,tempThumbUri));
                    if(ivList != null){
                        for(ImageView iv : ivList){
                            // indexOf gives the list position, which equals the image index
                            // because thumbnails were added in index order.
                            int ivPicIndex = ivList.indexOf(iv);
                            if(ivPicIndex == fPicIndex){
                                iv.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(ArCoreActivity.this,R.drawable.image_roundedrect_white_selected)));
                            }else{
                                iv.setBackground(new BitmapDrawable(getResources(),GetRecyclableBitmap.img_catch(ArCoreActivity.this,R.drawable.image_roundedrect_white_bg)));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by the Sceneform scene on each frame update; it returns early until the camera is
     * tracking.
     */
    private void onUpdateFrame(FrameTime frameTime) {
        Frame frame = arFragment.getArSceneView().getArFrame();

        // If there is no frame or ARCore is not tracking yet, just return.
        if (frame == null ||
                frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
            return;
        }

        // Place the node once, one meter in front of the camera; afterwards re-anchor it
        // when tracking of the anchor is lost or a reload was requested.
        if (!nodeInitial) {
            Session session = arFragment.getArSession();
            if(session != null && popRenderable != null){
                // Composing the camera pose with a pure translation of -1 on z gives an anchor
                // with the camera's orientation, placed 1 m along the camera's forward (-z) axis.
                Anchor anchor3 = session.createAnchor(
                        frame.getCamera().getPose().compose(Pose.makeTranslation(0, 0, -1f).extractTranslation())
                );
                anchorNode = new AnchorNode(anchor3);
                anchorNode.setParent(arFragment.getArSceneView().getScene());
                mNode = new TransformableNode(arFragment.getTransformationSystem());
                mNode.setParent(anchorNode);
                // Drag and twist gestures are turned off so the panel stays where it is anchored.
                mNode.getTranslationController().setEnabled(false);
                mNode.getRotationController().setEnabled(false);
                final float pDegree = 0f;

                degree = pDegree;
                // degree is 0, so the panel turns 90 degrees about its local z axis.
                mNode.setLocalRotation(Quaternion.axisAngle(new Vector3(0f, 0f, 1f), degree+90));
                mNode.setRenderable(popRenderable);
                // This is set only when a session and the renderable existed; otherwise, placement
                // is retried on the next tracked frame.
                nodeInitial = true;
                reload = false;
            }
        }else if(anchorNode != null){
            // Re-anchors when the camera tracks but the anchor does not, or when reload was
            // requested; the old anchor is detached first and the same AnchorNode and child node
            // are kept.
            if ((anchorNode.getAnchor().getTrackingState() != TrackingState.TRACKING
                    && frame.getCamera().getTrackingState() == TrackingState.TRACKING)
                    ||
                    reload) {
                anchorNode.getAnchor().detach();
                Session session = arFragment.getArSession();
                if(session != null){
                    Anchor anchor2 = session.createAnchor(
                            frame.getCamera().getPose().compose(Pose.makeTranslation(0, 0, -1f).extractTranslation())
                    );
                    anchorNode.setAnchor(anchor2);
                }
                reload = false;
            }
        }

    }

    /**
     * Returns false and displays an error message if Sceneform can not run, true if Sceneform can run
     * on this device.
     * <p>
     * <p>Sceneform requires Android N on the device as well as OpenGL 3.0 capabilities.
     */
    public static boolean checkIsSupportedDeviceOrFinish(final Activity activity) {
        // Only reports support; onCreate is the caller that finishes the activity on false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(TAG, "Sceneform requires Android N or later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        String openGlVersionString =
                ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                        .getDeviceConfigurationInfo()
                        .getGlEsVersion();
        // getGlEsVersion returns a version string such as "3.0", which is parsed as a double and
        // compared numerically.
        if (Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Takes a photo of the AR scene and saves it.
     * imageName is generated based on the current time.
     */
    private void takePhoto() {

        // The progress overlay stays until the copy callback hides it; every path through that
        // callback, including both save failures and a failed copy, hides it.
        progressRelative.setVisibility(View.VISIBLE);
        final String filename;
        // The display name is used for the MediaStore insert and the full path for the file
        // branch; both are built from the current time to the second.
        final String filenameWithoutPath = generateFilenameWithoutPath();

        filename = generateFilename();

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

                // On API 29 and above outside puzzle mode, the photo goes through MediaStore into
                // DCIM/Lorrelin/ as a JPEG, which is where loadImageFilesByCR looks.
                if(Build.VERSION.SDK_INT >= 29 && !StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
                    //save image
                    Log.d(TAG,"Picture saved");
                    Uri saveResult = null;
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME,filenameWithoutPath);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE,"image/jpeg");
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,"DCIM/Lorrelin/");
                        // insert creates the MediaStore row and returns its content URI, into
                        // which the JPEG is then written; targetUri is updated only after the
                        // write succeeds.
                        saveResult = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
                        saveBitmapToDisk(bitmap,saveResult);
                        targetUri = saveResult;
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
                        runOnUiThread(() -> progressRelative.setVisibility(View.GONE));
                        handlerThread.quitSafely();
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();
                            // Decodes the saved image for the preview and slides it toward the
                            // bottom-right corner; 300 ms later it is hidden and the album button
                            // plays a scale-up animation.
                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ArCoreActivity.this,targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);
                            //anime handler
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    resultPreviewImg.clearAnimation();
                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            },300);
                        }
                    });
                }else{

                    try {
                        // Writes to the path from generateFilename, creating its parent folders if
                        // needed.
                        saveBitmapToDisk(bitmap, filename);
                    } catch (IOException e) {
                        Toast toast = Toast.makeText(this, e.toString(),
                                Toast.LENGTH_LONG);
                        toast.show();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressRelative.setVisibility(View.GONE);
                            }
                        });
                        handlerThread.quitSafely();
                        return;
                    }
                    String uriString = "file://" + filename;
                    targetUri = Uri.parse(uriString);
                    Log.d(TAG,"Picture saved");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();
                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ArCoreActivity.this,targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);
                            //anime handler
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    resultPreviewImg.clearAnimation();
                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            },300);
                        }
                    });

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uriString));
                    // The system media scanner receives this intent and indexes the saved file.
                    sendBroadcast(mediaScanIntent);
                }
            } else {
                // The copy failed, so nothing is saved and targetUri is left unchanged.
                Toast toast = Toast.makeText(this,
                        R.string.error_msg, Toast.LENGTH_LONG);
                toast.show();
            }
            //close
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
     * Moves the view from its on-screen top-left toward the screen's bottom-right corner while
     * scaling it to zero around a pivot at 0.87 of the parent's size. For a 1080x1920 display and
     * a view at (200, 600), the translation is (880, 1320). setFillAfter keeps the end state until
     * the caller's clearAnimation.
     */
    final void moveViewToScreenCorner(final View view){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;

        int coors[] = new int[2];
        view.getLocationOnScreen(coors);

        TranslateAnimation nextTranslate = new TranslateAnimation(0,w-coors[0],0,h-coors[1]);

        AnimationSet as = new AnimationSet(true);
        as.setFillAfter(true);
        as.setDuration(300);
        as.setInterpolator(new LinearInterpolator());
        as.addAnimation(nextTranslate);

        ScaleAnimation sa = new ScaleAnimation(1F, 0F, 1F, 0F, Animation.RELATIVE_TO_PARENT, 0.87F, Animation.RELATIVE_TO_PARENT, 0.87F);
        sa.setDuration(100);
        as.addAnimation(sa);

        view.startAnimation(as);
    }

    /**
     * Generates a filename used to save the image.
     */
    private String generateFilename() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());

        if(StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
            return Constant.SCREENSHOT_FOLDER_INNER_PATH + mStage.getSpotKeyId() + "_" + date + ".jpg";
        }

        return Constant.SCREENSHOT_FOLDER_PATH + mStage.getSpotKeyId() + "_" + date + ".jpg";
    }

    /**
     * Same name as generateFilename without a folder, used as the MediaStore display name.
     */
    private String generateFilenameWithoutPath() {
        String date =
                new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).format(new Date());

        return mStage.getSpotKeyId() + "_" + date + ".jpg";
    }

    /**
     * Saves the image as a png to the given file path.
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
            // Wraps any write failure with the localized error message, which takePhoto shows in a
            // toast.
            throw new IOException(getString(R.string.error_msg), ex);
        }
    }

    /**
     * Saves the image to Android Q above
     */
    private void saveBitmapToDisk(Bitmap bitmap, Uri fileUri) throws IOException {
        try (OutputStream fos = cr.openOutputStream(fileUri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        }
    }

    /**
     * Both onChange overloads end in updateAlbumThumb. Callbacks arrive on the handler passed in,
     * the main-thread handler here, so the thumbnail view can be updated directly.
     */
    class MyObserver extends ContentObserver{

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
}
