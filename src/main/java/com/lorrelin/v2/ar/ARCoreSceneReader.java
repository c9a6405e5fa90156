/*
 * Runs an ARCore augmented-image session through Sceneform: the scene images in the ARObject
 * passed as the "data" extra become tracking targets, and when one is recognised a flat view
 * showing a result image is pinned onto it. onCreate checks device support, inflates the views,
 * reads the extra and registers onUpdateFrame; the first time the camera tracks, it shows the
 * tutorial or the scene hint, starts a countdown and then attaches the node once an image is
 * tracked. The node's size callback leads to loadRenderable, which builds the view and shows the
 * first result image, after which thumbnails swap the picture via updateImageSwap. Shared flags
 * (showCameraView, soundPlay, timeoutStart/Stop/Pause) link the frame loop, the tutorial overlays,
 * the one-second timer thread and the looping sound, while takePhoto saves screenshots that the
 * album button and a MediaStore observer keep showing.
 */
package com.lorrelin.v2.ar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
import com.lorrelin.arcore.augmentedimage.augmentedimage.AugmentedImageNode;
import com.lorrelin.bitmap.ARShowcaseDrawer;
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
import java.io.Serializable;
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

public class ARCoreSceneReader extends ImmersiveActivity{
    private static final String TAG = ARCoreSceneReader.class.getSimpleName();
    /**
     * Lower bound for the OpenGL ES version string parsed in checkIsSupportedDeviceOrFinish.
     */
    private static final double MIN_OPENGL_VERSION = 3.0;

    /**
     * Supplies the ArSceneView and receives the scene image URIs through setImageFiles, so it must
     * be looked up before loadARInfo runs.
     */
    private ARCoreSceneFragment arFragment;
    /**
     * One node shared by every tracked image: built in initialNode, added to the scene on first
     * detection and removed from the scene in onDestroy.
     */
    AugmentedImageNode augmentedImageNode;
    /**
     * Set only inside loadRenderable's async callback, so it is still null when setImage is first
     * called for a new image.
     */
    private ViewRenderable popRenderable;

    View closeBtn, shotBtn;
    View progressRelative;
    View arCoreSwitchBtn,arCoreSwitchFrame;
    private View viewCover;
    /**
     * renderImageView is the ImageView inside the view renderable; updateImageSwap does nothing
     * until loadRenderable has set it.
     */
    ImageView swapBtn,renderImageView;
    LinearLayout swapList;
    /**
     * Thumbnails in the same order as imgUriList, so a thumbnail's position is also the index of
     * the result image it selects.
     */
    ArrayList<ImageView> ivList;
    HorizontalScrollView swapScroll;
    View arSwapIcon;

    private boolean IS_GIF = false;
    /**
     * showCameraView is false while the tutorial is up and makes onUpdateFrame return early;
     * soundPlay records that the first detection started the sound so onResume can resume it;
     * timeoutPause stops the timer from counting while an overlay is shown or the activity is
     * paused.
     */
    boolean showCameraView =false,soundPlay=false,timeoutStart = false,timeoutStop = false,timeoutPause = false;//timeoutStart:開始倒數,//timeoutStop:有影像時停止倒數
    /**
     * Seconds of unpaused scanning counted by the timer task; the switch hint fires once it passes
     * 10, and it is never reset.
     */
    int timer = 0;
    boolean nodeInitial = false;
    boolean reload = false;

    ARObject arObject;
    /**
     * Result image URIs; index 0 is the one shown when the renderable first appears.
     */
    ArrayList<Uri> imgUriList;
    String voicePath;

    MediaPlayer mediaPlayer;

    Dialog customDialog;

    ShowcaseView showcaseView;
    TextView scanHint;
    Timer timeoutTimer;
    CircleImageView arCameraAlbumBtn;
    View arCameraTutorialBtn;
    ImageView resultPreviewImg;
    ContentResolver contentResolver;
    /**
     * Watches MediaStore images so the album thumbnail refreshes whenever the stored shots change.
     */
    MyObserver myObserver;
    /**
     * URI of the latest screenshot; written on the PixelCopy thread and read in the UI runnables
     * posted after it.
     */
    Uri targetUri;
    /**
     * Tracked images that already have the node attached; it keeps each frame from attaching
     * again, and a STOPPED state removes the key so the image can be attached again on
     * re-detection.
     */
    private final Map<AugmentedImage,AugmentedImageNode> augmentedImageMap = new HashMap<>();
    float degree = 0;

    /**
     * Built while the activity is constructed, so it is bound to the main looper; observer
     * callbacks and the delayed preview runnables therefore run on the UI thread.
     */
    Handler handler =new Handler();

     @Override
     protected void onCreate( Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // The observer is registered before the support check, and onDestroy unregisters it
         // without a condition, so both stay paired even when the activity finishes right away.
         if(contentResolver==null){
             contentResolver=getContentResolver();
         }
         if(myObserver==null) {
             myObserver = new MyObserver(handler);
         }
         // notifyForDescendants is true, so a change to any single image row under the external
         // images URI also triggers the observer.
         contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);

         // On an unsupported device this finishes before setContentView, so viewCover is still
         // null and finishActivity only calls finish.
         if (!checkIsSupportedDeviceOrFinish(this)) {
             finishActivity();
             return;
         }

         setContentView(R.layout.activity_scene_reader);

         // Keep screen on.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

         setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

         arFragment = (ARCoreSceneFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);

         // initialViews sets viewCover and scanHint, which onUpdateFrame reads; loadARInfo may
         // finish and return early, and initialNode then builds the node from arFragment.
         initialViews();
         loadARInfo();
         initialNode();
    }

    @Override
    protected void onResume() {
         super.onResume();

         // Re-reads the newest saved shot so the album button reflects files that changed while
         // this activity was in the background.
         updateAlbumThumb();
         timeoutPause=false;
         // Sound resumes only if the first detection has already started it; before any image is
         // found it stays silent.
         if(soundPlay){
             resumeSound();
         }
    }

    @Override
    protected void onPause() {
         super.onPause();
         // Pausing stops the timer task from counting seconds while the activity is not in the
         // foreground.
         timeoutPause=true;
         pauseSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the node from the scene before both references are cleared.
        if(arFragment!=null&&augmentedImageNode!=null) {
            arFragment.getArSceneView().getScene().removeChild(augmentedImageNode);
        }
        arFragment=null;
        augmentedImageNode=null;
        contentResolver.unregisterContentObserver(myObserver);
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
        }
        // Stops and releases the player; afterwards the player cannot be started again.
        stopAllSound();
    }



    /**
     * Raises the cover view when the layout exists, then finishes; it is used for every early exit
     * and for the switch to the other reader.
     */
    private void finishActivity() {
        if(viewCover!=null){
            viewCover.setVisibility(View.VISIBLE);
        }
        finish();
    }

    private void initialViews() {
        viewCover=findViewById(R.id.viewCover);
        scanHint=findViewById(R.id.scanHint);

        shotBtn = findViewById(R.id.arCameraShotBtn);//AR景象截圖
        shotBtn.setOnClickListener(button -> takePhoto());

        closeBtn = findViewById(R.id.arResultNextButton);
        closeBtn.setOnClickListener(view -> finish());

        progressRelative = findViewById(R.id.progressRelative);


        arCoreSwitchFrame = findViewById(R.id.arCoreSwitchFrame);
        arCoreSwitchFrame.setVisibility(View.VISIBLE);
        arCoreSwitchBtn = findViewById(R.id.arCoreSwitchBtn);
        arCoreSwitchBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(customDialog!=null){
                    customDialog.dismiss();
                }
                // Any open dialog is dismissed first so only one is shown; confirming opens
                // ARReader with the same ARObject under "data" and closes this activity.
                customDialog = SystemDialog.getDefaultDialogForm1(ARCoreSceneReader.this,getString( R.string.ar_switch_title), getString(R.string.ar_switch_to_normal_hint),getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        Intent intobj = new Intent(ARCoreSceneReader.this, ARReader.class);
                        intobj.putExtra("data", arObject);
                        startActivity(intobj);
                        finishActivity();
                    }
                }, getString(R.string.cancel), null);
                showFullScreenDialog(customDialog);
            }
        });

        //ar相簿縮圖按鈕
        arCameraAlbumBtn = (CircleImageView) findViewById(R.id.arCameraAlbumBtn);
        arCameraAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intobj = new Intent(ARCoreSceneReader.this, ARGalleryActivity.class);
                // The gallery receives only the ARObject id, which it uses to pick this object's
                // shots.
                intobj.putExtra("ar_id", arObject.id);
                startActivity(intobj);
                overridePendingTransition(0, 0);
            }
        });
        //讀取縮圖
        updateAlbumThumb();
        //點擊截圖預覽
        resultPreviewImg = (ImageView) findViewById(R.id.resultPreviewImg);


        arCameraTutorialBtn = findViewById(R.id.arCameraTutorialBtn);//教學按鈕
        arCameraTutorialBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showShowcaseView();
            }
        });
        // Lets the user reopen the tutorial at any time; showShowcaseView then pauses the
        // countdown again.
        arCameraTutorialBtn.setVisibility(View.VISIBLE);//顯示教學按鈕
    }


     /**
     * 教學第一次未勾選
      * @return 是否勾選
     */
    private boolean showcaseCheck(){
        // Returns true once the tutorial has been hidden at least once, because onShowcaseViewHide
        // stores this flag; the false default makes the first tracking session show it.
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return manager.getBoolean("showcase_check_arcore_augmented_image", false);
    }

     /**
      * 注意事項教學
      */
    private void showShowcaseView(){
        // Clearing showCameraView makes onUpdateFrame return before image handling until the
        // tutorial is hidden.
        showCameraView=false;
        // Hides any earlier showcase so at most one overlay is on screen.
        if(showcaseView!=null){
            showcaseView.hide();
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button button = (Button) inflater.inflate(R.layout.view_showcase_end_button,null);
        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.scanHint,this))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseDrawer(new ARShowcaseDrawer(getResources(), 0))
                .setContentTitle(R.string.arcore_augmented_showcase_title)
                .setContentText(R.string.arcore_augmented_showcase_content)
                .replaceEndButton(button)
                .blockAllTouches()
                .build();

        // The end button is 120 by 40 dp, turned into pixels for the layout params.
        int buttonWidth = (int)BitmapUtils.convertDpToPixel(this,120);
        int buttonHeight = (int)BitmapUtils.convertDpToPixel(this,40);
        RelativeLayout.LayoutParams endButtonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        //button靠螢幕下方置中
        endButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        endButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        //設定邊距
        int distanceMargin = Float.valueOf(getResources().getDisplayMetrics().density*120f).intValue();
        endButtonParams.setMargins(distanceMargin, distanceMargin,distanceMargin, distanceMargin);

        showcaseView.setButtonPosition(endButtonParams);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);//設定文字置中
        showcaseView.setHideOnTouchOutside(true);

        showcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                // Hiding the tutorial re-enables frame processing, swaps in the object's scene
                // hint when it is non-empty, stores the seen flag and lets the countdown run
                // again.
                showCameraView=true;
                if(arObject!=null){
                    String sceneHint = arObject.sceneHint;
                    if(sceneHint!=null&&sceneHint.length()>0){
                        scanHint.setText(sceneHint);
                    }
                }

                SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = manager.edit();
                editor.putBoolean("showcase_check_arcore_augmented_image", true);
                editor.apply();

                timeoutPause=false;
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
        // Sets the text position before show so the title and detail are placed as soon as the
        // overlay appears.
        showcaseView.forceTextPosition(1);
        showcaseView.show();
        timeoutPause=true;
    }


     /**
      * Shown on the UI thread by the timer task after more than 10 unpaused seconds without a
      * detection; it points at the switch control that opens ARReader.
      */
     private void showSwitchShowcaseView(){
         if(showcaseView!=null){
             showcaseView.hide();
         }
         showcaseView = new ShowcaseView.Builder(this)
                 .setTarget(new ViewTarget(R.id.arCoreSwitchFrame,this))
                 .setStyle(R.style.CustomShowcaseTheme)
                 .setShowcaseDrawer(new ARShowcaseDrawer(getResources(), 153))
                 .setContentTitle(R.string.arcore_augmented_timeout_title)
                 .setContentText(R.string.ar_switch_to_normal_hint)
                 .replaceEndButton(R.layout.view_showcase_end_button)
                 .blockAllTouches()
                 .build();

         int buttonWidth = (int)BitmapUtils.convertDpToPixel(this,120);
         int buttonHeight = (int)BitmapUtils.convertDpToPixel(this,40);
         RelativeLayout.LayoutParams endButtonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
         //button置中
         endButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
         //設定邊距
         int distanceMargin = Float.valueOf(getResources().getDisplayMetrics().density*35f).intValue();
         endButtonParams.setMargins(distanceMargin, distanceMargin,distanceMargin, distanceMargin);

         showcaseView.setButtonPosition(endButtonParams);
         showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
         showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);//設定文字置中
         // The end button only hides the overlay; showCameraView stays true, so scanning goes on
         // underneath.
         showcaseView.overrideButtonClick(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 showcaseView.hide();
             }
         });
         showcaseView.show();
         timeoutPause=true;
    }


    /**
     * 讀取暫存資料
     * @return 檔案
     */
    private ArrayList<GalleryObject> loadImageFiles() {
        ArrayList<GalleryObject> result = null;
        if(arObject!=null) {
            final int id = arObject.id;
            final String fileName = "ar" + id;
            List<File> list = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
            // A missing folder listing returns null, which updateAlbumThumb treats the same as an
            // empty list.
            if (list == null) {
                return null;
            }

            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // Sorts by descending modification time using the sign of the long difference
                    // instead of casting it to int, which could overflow.
                    long diff = file1.lastModified() - file2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }
            });

            result = new ArrayList<>();
            for (File file : list) {
                String fName = file.getName();
                String[] arr = fName.split("_");
                if (arr[0] != null) {
                    if (arr[0].equals(fileName)) {
                        GalleryObject item = new GalleryObject(id, "file://" + file.getPath());
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * From Android Q on, looks up the shots through the content resolver with the same "ar" plus
     * id prefix; returns null when no ARObject is loaded.
     */
    private ArrayList<GalleryObject> loadImageFilesByCR() {
        ArrayList<GalleryObject> result = null;
        if(arObject!=null){
            final int id = arObject.id;
            final String fileName = "ar" + id;
            result = FilesReader.getARDCIMImages(this,contentResolver,id,fileName);
        }
        return result;
    }

    /**
     * 更新暫存圖
     */
    final void updateAlbumThumb() {
        if (arCameraAlbumBtn != null) {
            ArrayList<GalleryObject> list = null;
            // This branch mirrors takePhoto. From Q on, shots are written through MediaStore under
            // DCIM/Lorrelin; before Q they are written to SCREENSHOT_FOLDER_PATH.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                list = loadImageFilesByCR();
            }else{
                list = loadImageFiles();
            }
            // Shows the first list entry (the newest, for the pre-Q list sorted above) at a 100 dp
            // width; a height of 0 tells Picasso to keep the aspect ratio, and an empty list
            // restores the placeholder background.
            if (list != null && list.size() > 0) {
                int dimension=(int)BitmapUtils.convertDpToPixel(this,100);
                Picasso.with(this).load(Uri.parse(list.get(0).getFilePath())).noFade().resize(dimension,0).into(arCameraAlbumBtn);
                arCameraAlbumBtn.setBackground(null);
            } else {
                arCameraAlbumBtn.setImageBitmap(null);
                arCameraAlbumBtn.setBackgroundResource(R.drawable.on_ar_album_click);
            }
        }
    }

    /**
     * 檢查資料
     */
    private void loadARInfo() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("data")) {
                Serializable object = getIntent().getSerializableExtra("data");
                this.arObject = (ARObject) object;
            }
        }
        if (this.arObject == null || (this.arObject.resultImages == null || this.arObject.resultImages.size() == 0)) {
            finishActivity();
            return;
        }

        // Prepares the looping sound now, but it starts only at the first detection.
        initialARSound();

        //設置對應的檔名URI
        Uri[] imgUris = null;
        try{
            if (this.arObject.sceneImages != null && this.arObject.sceneImages.size()>0) {
                imgUris = new Uri[this.arObject.sceneImages.size()];
                for(int i=0;i<this.arObject.sceneImages.size();i++){
                    ARImage image = this.arObject.sceneImages.get(i);
                    // Each scene image maps to AR_FOLDER_PATH plus fileName.extension as a file
                    // URI, in the same order as sceneImages.
                    Uri uri = Uri.parse("file://" + Constant.AR_FOLDER_PATH + image.fileName+"."+image.extension);
                    imgUris[i] = uri;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }


        // imgUris stays null when sceneImages is null or empty, which ends the activity.
        if (imgUris == null) {
            finishActivity();
            return;
        }
        arFragment.setImageFiles(imgUris);

        swapBtn = (ImageView) findViewById(R.id.arSwapBtn);
        // Disabled until loadRenderable has a view to swap images into.
        swapBtn.setEnabled(false);
        swapList = (LinearLayout) findViewById(R.id.swapList);
        swapScroll = (HorizontalScrollView) findViewById(R.id.swapScroll);
        arSwapIcon = findViewById(R.id.arSwapIcon);

        //滑動圖片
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

        //設置對應的檔名
        this.imgUriList = new ArrayList<>();
        for (ARImage image : this.arObject.resultImages) {
            Uri uri = Uri.parse("file://" + Constant.AR_FOLDER_PATH + image.fileName+"."+image.extension);
            this.imgUriList.add(uri);
        }
        //縮圖放入LinearLayout
        ivList = new ArrayList<>();
        int index = 0;
        for (Uri uri : this.imgUriList) {
            //清空暫存記憶體
            GetRecyclableBitmap.cleanTempImage(uri);
            //縮圖
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) BitmapUtils.convertDpToPixel(this,70), (int) BitmapUtils.convertDpToPixel(this,70));
            int margin = (int) BitmapUtils.convertDpToPixel(this,5);
            params.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setPadding(margin,margin,margin,margin);
            imageView.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch( ARCoreSceneReader.this, R.drawable.image_roundedrect_white_bg)));//圖片邊框

            swapList.addView(imageView);
            // Disk and memory caching are both off, so every load decodes the file on disk afresh.
            Glide.with(getApplicationContext()).load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
            imageView.setFocusable(false);
            ivList.add(imageView);

            // Captures this thumbnail's position, which also indexes imgUriList and ivList.
            final int fPicIndex = index;//ImageView須設為final
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateImageSwap(fPicIndex);
                }
            });
            index++;
        }

        ARCoreSceneReader registerResourcesRef = ARCoreSceneReader.this;
        // Registered last, so an early return above leaves frame processing off for invalid data.
        arFragment.getArSceneView().getScene().addOnUpdateListener(updateFrameEvent -> registerResourcesRef.onUpdateFrame(updateFrameEvent));
    }

    /**
     * 讀取位置
     * @param img 圖片
     * @param node 點
     */
    private void loadRenderable(final AugmentedImage img,final Node node){
        double extentZ = img.getExtentZ();
        double extentX = img.getExtentX();
        // True when X is the longer extent, which makes the Z extent the short side that sets both
        // the scale and the fixed 100 dp dimension.
        final boolean tempSwapMeter;//供RenderableThread使用
        double meter;
        if(img.getExtentX()>=img.getExtentZ()){
            tempSwapMeter = true;
            meter = extentZ;
        }else{
            tempSwapMeter = false;
            meter = extentX;
        }
        DpToMetersViewSizer viewSizer = new DpToMetersViewSizer((int) (105/(meter)));

        // The build finishes asynchronously; the callback shows result image 0, reveals and
        // enables the swap controls and sets the renderable on the node given by the size
        // listener.
        ViewRenderable.builder().setView(this, R.layout.arcore_image).setSizer(viewSizer).build().thenAccept(viewRenderable -> {
            renderImageView = (ImageView) viewRenderable.getView();
            int viewMeters = (int) BitmapUtils.convertDpToPixel(this,100);
            int x = viewMeters;
            int y = (int)(viewMeters*extentZ/extentX);
            if(tempSwapMeter){
                x = (int)(viewMeters*extentX/extentZ);
                y = viewMeters;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(x,y);
            renderImageView.setLayoutParams(params);
            // Works only because renderImageView was assigned just above.
            updateImageSwap(0);
            swapBtn.setEnabled(true);
            swapBtn.setVisibility(View.VISIBLE);
            swapScroll.setVisibility(View.VISIBLE);
            arSwapIcon.setVisibility(View.VISIBLE);

            popRenderable = viewRenderable;
            popRenderable.setShadowCaster(false);
            popRenderable.setShadowReceiver(false);
            node.setRenderable(popRenderable);
        });
    }


    /**
     * 更新圖片
     * @param currentIndex 現在索引
     */
    private void updateImageSwap(int currentIndex) {
        if(this.imgUriList!=null&&this.renderImageView!=null){
            final Uri imageUri = this.imgUriList.get(currentIndex);
            //更新資料
            ARCoreSceneReader.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getApplicationContext()).load(imageUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(renderImageView);
                    if(ivList!=null){
                        for(ImageView imageView : ivList){
                            // Compares each thumbnail's position with currentIndex, relying on
                            // ivList sharing imgUriList's order.
                            if(ivList.indexOf(imageView)==currentIndex){
                                imageView.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch( ARCoreSceneReader.this, R.drawable.image_roundedrect_white_selected)));
                            }else{
                                imageView.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch( ARCoreSceneReader.this, R.drawable.image_roundedrect_white_bg)));
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * 準備聲音
     */
    private void initialARSound(){
        if(this.arObject!=null&&this.arObject.arVoice!=null){
            Uri uri = Uri.parse(Constant.AR_FOLDER_PATH + this.arObject.arVoice.fileName+"."+this.arObject.arVoice.extension);
            this.voicePath = Constant.AR_FOLDER_PATH + arObject.arVoice.fileName+"."+this.arObject.arVoice.extension;
            mediaPlayer=MediaPlayer.create(this, uri);
            if(mediaPlayer!=null){
                mediaPlayer.setLooping(true);
            }
        }
    }

    /**
     * 暫停聲音
     */
    private void pauseSound(){
        // The same three guards appear in every sound method, so objects without a voice are
        // silent without errors.
        if(this.arObject!=null&&this.arObject.arVoice!=null&&mediaPlayer!=null){
            mediaPlayer.pause();
        }
    }

    /**
     * 停止所有聲音
     */
    private void stopAllSound(){
        if(this.arObject!=null&&this.arObject.arVoice!=null&&mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    /**
     * 播放聲音
     */
    private void playSound(){
        if(this.arObject!=null&&this.arObject.arVoice!=null&&mediaPlayer!=null){
            mediaPlayer.start();
        }
    }

    private void resumeSound(){
        if(this.arObject!=null&&this.arObject.arVoice!=null&&mediaPlayer!=null){
            mediaPlayer.start();
        }
    }

    /**
     * 計時器開始
     */
    private void startTimeoutTimer(){
        // Set before scheduling so onUpdateFrame never starts a second timer.
        timeoutStart=true;
        timeoutTimer = new Timer();
        // Runs immediately and then once a second; each unpaused tick adds one, so the 11th
        // counted tick, about 10 s after the first, posts the switch hint and cancels the task.
        timeoutTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                if(ARCoreSceneReader.this.isFinishing()){
                    cancel();
                }
                // timeoutStop is set when an image is first attached, which ends the countdown.
                if(timeoutStop){
                    cancel();
                }
                if(!timeoutPause){
                    timer++;
                    if(timer>10){
                        ARCoreSceneReader.this.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                showSwitchShowcaseView();
                            }
                        });
                        cancel();
                    }
                }
            }
        },0,1000L);
    }

    /**
     * 準備資料
     */
    private void initialNode(){
        augmentedImageNode = new AugmentedImageNode(this,arFragment);
    }

    /**
     * 每幀更新
     * @param frameTime 時間
     */
    private void onUpdateFrame(FrameTime frameTime) {
         Frame frame = arFragment.getArSceneView().getArFrame();
         if(frame!=null){
             if(frame.getCamera().getTrackingState() == TrackingState.TRACKING){
                 // viewCover serves as a first-time marker: once it is GONE this block is skipped
                 // on every later frame.
                 if(viewCover.getVisibility() == View.VISIBLE){
                     viewCover.setVisibility(View.GONE);
                     scanHint.setVisibility(View.VISIBLE);
                     if(!showcaseCheck()){//未勾選
                         showShowcaseView();
                     }else{
                         showCameraView=true;
                         if(arObject!=null){
                             String sceneHint = arObject.sceneHint;
                             if(sceneHint!=null&&sceneHint.length()>0){
                                 scanHint.setText(sceneHint);
                             }
                         }
                     }
                 }

                 // Nothing below runs while the tutorial is showing.
                 if(!showCameraView)return;

                 if(!timeoutStart)startTimeoutTimer();

                // Returns only the augmented images whose state changed in this frame, not all of
                // them.
                Collection<AugmentedImage> augmentedImages = frame.getUpdatedTrackables(AugmentedImage.class);

                for(final AugmentedImage augmentedImage : augmentedImages){
                    switch(augmentedImage.getTrackingState()){
                        case TRACKING:
                            // Rebuilds the node if it has been cleared.
                            if(augmentedImageNode==null){
                                initialNode();
                            }
                            // The map check makes this run once per detection rather than on every
                            // tracking update.
                            if(augmentedImageNode!=null&&!augmentedImageMap.containsKey(augmentedImage)){
                                timeoutStop=true;
                                scanHint.setVisibility(View.GONE);
                                // popRenderable may still be null here; the size listener calls
                                // loadRenderable with the node sized for this image, which then
                                // sets the renderable.
                                augmentedImageNode.setImage(augmentedImage,popRenderable,new AugmentedImageNode.SizeListener(){
                                    @Override
                                    public void onSizeObtain(Node node) {
                                        loadRenderable(augmentedImage,node);
                                    }
                                });
                                augmentedImageMap.put(augmentedImage,augmentedImageNode);
                                arFragment.getArSceneView().getScene().addChild(augmentedImageNode);

                                // Sound starts once, on the first detection; later restarts go
                                // through onResume.
                                if(!soundPlay){
                                    soundPlay=true;
                                    playSound();
                                }
                            }
                            break;
                        case PAUSED:
                            int index = augmentedImage.getIndex();
                            break;
                        case STOPPED:
                            // Forgetting the image lets a later TRACKING state attach the node
                            // again.
                            augmentedImageMap.remove(augmentedImage);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns false and displays an error message if Sceneform can not run, true if Sceneform can run
     * on this device.
     *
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

        if (Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later");
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * 截圖後儲存檔案
     */
    private void takePhoto() {
         progressRelative.setVisibility(View.VISIBLE);
        // Names follow "ar" plus id, an underscore and a 14-digit local timestamp plus ".jpg"; for
        // id 7 the part before the underscore is "ar7", which loadImageFiles matches.
        final String filename = generateFilename();
        final String filenameWithoutPath = generateFilenameWithoutPath();
        ArSceneView view = arFragment.getArSceneView();//取出ar鏡頭畫面

        // The bitmap matches the scene view's current pixel size, which PixelCopy needs for a full
        // copy.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);//創建一個Bitmap;android提供的用來存放數據的一種特定的格式

        // The PixelCopy callback runs on this thread's looper, so saving stays off the UI thread
        // while view changes go through runOnUiThread.
        final HandlerThread handlerThread = new HandlerThread("PixelCopier");//非同步/背景執行線程
        handlerThread.start();

        PixelCopy.request(view, bitmap, (copyResult) -> {
            if (copyResult == PixelCopy.SUCCESS) {//成功

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.d(TAG, "Picture saved");//圖片已儲存
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME,filenameWithoutPath);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Lorrelin/");
                        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        saveBitmapToDisk(bitmap,uri);//儲存圖片
                        targetUri =uri;
                    } catch (Exception e) {//拍攝失敗
                        this.runOnUiThread(() -> {
                            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
                            progressRelative.setVisibility(View.GONE);
                        });
                        handlerThread.quitSafely();
                        // This early return skips the shared cleanup below, so the catch hides the
                        // progress view and quits the thread itself.
                        return;
                    }
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();
                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARCoreSceneReader.this, targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);//截圖縮圖動畫
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    resultPreviewImg.clearAnimation();
                                    //縮圖更新跳動動畫
                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            },300);
                        }
                    });
                } else {
                    try {
                        saveBitmapToDisk(bitmap, filename);
                    } catch (IOException e) {
                        Toast toast = Toast.makeText(this, e.toString(), Toast.LENGTH_LONG);
                        toast.show();
                        ARCoreSceneReader.this.runOnUiThread(() -> progressRelative.setVisibility(View.GONE));
                        handlerThread.quitSafely();
                        return;
                    }
                    Uri u = Uri.parse("file://" + filename);
                    targetUri = u;

                    Log.d(TAG, "Picture saved");//圖片已儲存
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAlbumThumb();
                            resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(ARCoreSceneReader.this, targetUri));
                            resultPreviewImg.setVisibility(View.VISIBLE);
                            moveViewToScreenCorner(resultPreviewImg);//截圖縮圖動畫
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resultPreviewImg.setVisibility(View.GONE);
                                    resultPreviewImg.clearAnimation();
                                    //縮圖更新跳動動畫
                                    AnimationTools.startScaleUpAnimation(arCameraAlbumBtn);
                                }
                            },300);
                        }
                    });
                    // Create the intent to request the media scan
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, u);
                    // Broadcast the intent to the media scanner
                    sendBroadcast(scanIntent);
                }
            } else {
                // A failed copy shows a toast and falls through to the shared cleanup, which hides
                // the progress view and quits the thread.
                Toast toast = Toast.makeText(this,R.string.error_msg,Toast.LENGTH_LONG);
                toast.show();
            }

            // 圖片儲存完畢後,允許重新
            ARCoreSceneReader.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressRelative.setVisibility(View.GONE);
                }
            });

            // quitSafely lets the thread end once this callback returns; each path through the
            // callback quits it once.
            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));
    }


    /**
     * Moves the view from its screen position by the distance to the bottom-right corner while
     * shrinking it to nothing; for a 1080 px wide screen and a view at x 200 the shift is 880 px.
     * fillAfter keeps the end state until takePhoto's delayed runnable clears the animation.
     */
    final void moveViewToScreenCorner(final View view) {
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int[] viewCoords = new int[2];
        view.getLocationOnScreen(viewCoords);
        int xEnd = display.widthPixels - viewCoords[0];
        int yEnd = display.heightPixels - viewCoords[1];

        AnimationSet as = new AnimationSet(true);
        as.setFillAfter(true);
        as.setDuration(300);
        as.setInterpolator(new LinearInterpolator());
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xEnd, 0, yEnd);
        as.addAnimation(translateAnimation);
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 0.0f,
                1.0f, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.87f,
                Animation.RELATIVE_TO_PARENT, 0.87f);
        scaleAnimation.setDuration(100);
        as.addAnimation(scaleAnimation);
        view.startAnimation(as);
    }

    /**
     * 產生檔案名稱+路徑
     * @return 檔案名稱
     */
    private String generateFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String dateStr = sdf.format(date);
        return Constant.SCREENSHOT_FOLDER_PATH + "ar"+ arObject.id+"_" + dateStr + ".jpg";
    }

    /**
     * 產生檔案名稱,不含路徑
     * @return 檔案名稱
     */
    private String generateFilenameWithoutPath(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String dateStr = sdf.format(date);
        return "ar"+ arObject.id+"_" + dateStr + ".jpg";
    }

    /**
     * 存文件
     * @param bitmap
     * @param filename
     * @throws IOException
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
     * 儲存至磁碟
     * @param bitmap
     * @param targetUri
     * @throws IOException
     */
    private void saveBitmapToDisk(Bitmap bitmap, Uri targetUri) throws IOException {
        // Writes a quality-100 JPEG to the stream opened for the inserted MediaStore row; the
        // try-with-resources block closes it.
        try (OutputStream out = contentResolver.openOutputStream(targetUri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
            out.flush();
        }
    }

    /**
     * Both onChange overloads end in updateAlbumThumb; the handler passed in is on the main
     * looper, so the view updates run on the UI thread.
     */
    class MyObserver extends ContentObserver{
        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange( boolean selfChange) {
            this.onChange(selfChange,null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateAlbumThumb();
        }
    }
}
