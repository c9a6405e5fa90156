package com.lorrelin.v2.guide;

import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.lorrelin.R;
import com.lorrelin.asynctask.GetGamePlayDataAsyntask;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.CommentObject;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Guide detail screen with an audio player, download progress and cancel receivers, a banner ad
 * and the options menu. Guide and player state live in fields shared by the handler callbacks.
 */
public class GuideInfoActivity extends ImmersiveActivity {

    Menu menu;

    final String TAG = "GuideInfoActivity";

    boolean end = false;

    Toolbar mToolbar;

    ImageView guideCoverAd;
    View divAd;
    ExtendedViewPager imagePager;
    ScrollingPagerIndicator indicator;
    boolean isOnPause = false;
    TextView guideName, guideAuthor, guideViews, guideIntro, guideIntroExpand, guideEstimateTime;
    View guidePuzzleDifficulty;
    ImageView difficultyIcon1, difficultyIcon2, difficultyIcon3, difficultyIcon4, difficultyIcon5;
    TextView difficultyMessage;
    View authorFrame;
    CircleImageView authorImage;
    ScrollView scrollView;
    Target imageTarget;
    RelativeLayout basedFrame;
    View bottomShadow;
    LinearLayout buttonBar;

    //for Ad banner
    FrameLayout adBannerFrame;
    AdView adBannerView;

    //主要活動元件
    View eventBtn, rankBtn, purchaseManagementBtn, reservationBtn, shopBtn, surveyBtn, redeemBtn, previewBtn, navigateBtn;
    //圖示
    ImageView eventBtnImg, rankBtnImg, purchaseManagementBtnImg, reservationBtnImg, shopBtnImg, redeemBtnImg, previewBtnImg, navigateBtnImg, surveyBtnImg;

    Thread getGuideInfo;

    //rate bar
    ImageView rateStar1, rateStar2, rateStar3, rateStar4, rateStar5;
    TextView rateTimes;
    Thread updateFavorite;

    //使用者個人評論區
    View commentRateBar;
    ImageView commentStar1, commentStar2, commentStar3, commentStar4, commentStar5;
    CircleImageView commentUserImage;
    TextView commentDate, commentName, commentMessage;

    //使用者回覆文字
    TextView replyName, replyDate, replyContent;

    //guide user評論區
    View commentFrame, comment1;
    TextView comment1Name, comment1Date, comment1Content;
    ImageView comment1Star1, comment1Star2, comment1Star3, comment1Star4, comment1Star5;
    CircleImageView comment1Image;

    CircleImageView comment2Image;
    TextView comment2Name, comment2Date, comment2Content;
    ImageView comment2Star1, comment2Star2, comment2Star3, comment2Star4, comment2Star5;
    CircleImageView comment3Image;
    TextView comment3Name, comment3Date, comment3Content;
    ImageView comment3Star1, comment3Star2, comment3Star3, comment3Star4, comment3Star5;

    View comment2, comment3;

    //評論回復
    View replyView, replyView1, replyView2, replyView3;
    TextView replyName1, replyDate1, replyContent1;
    TextView replyName2, replyDate2, replyContent2;
    TextView replyName3, replyDate3, replyContent3;

    View shareFrame, likeFrame;
    RelativeLayout recommendFrame;
    ImageView shareIcon, likeIcon, recommendIcon;
    TextView likeCountText, recommendText;

    //dialog
    Dialog codeRedemptionDialog, permissionDialog, gpsCheckDialog, customDialog, registerDialog;

    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    boolean hasGuide;
    ArGame guideInfo;
    final int REQUEST_COMMENT = 0;

    //loading data
    View dataProgress;
    //讀取容器
    View dataLoading;
    //資料讀取異常容器
    View dataWarning, dataRetry;
    Button close;

    MaterialButton downloadBtn;
    View downloadCancelBtn;
    //藍芽
    BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();

    //旅遊秘笈介紹
    View introScroll;
    TextView introName;
    TextView introText;

    //個人評語
    TextView userCommentExpand;
    CommentObject userComment;

    //是否可跳轉個人評語
    boolean jumpToSelfComment;
    //是否可跳轉攻略作者評語區
    boolean jumpToGuideComment;

    //連接意義表
    final int RTN_CONNECT_ERROR = 0;
    final int RTN_DATA_ERROR = 1;
    final int RTN_SUCCESS = 2;
    final int RTN_DATA_PRIVATE = 3;



    ChipGroup chipGroup;
    ScrollingPagerIndicator spIndicator;
    ExtendedViewPager spImagePager;

    Thread downloadComment;

    boolean first;
    MediaPlayer mp;
    SeekBar sb;
    TextView currentTime, totalTime;
    TextView mediaName;
    Button play, pause;
    int Duration;
    boolean inProcess = false;
    boolean sbPressed = false;
    boolean isPrepared = false;
    boolean adLoad;
    boolean isTicketPurchaseProcessing = false;
    ImmersiveActivity.DataMatchingMethod onAudioDownload;

    //尚待套用的拖曳位置，-1 表示無
    int mPosition = -1;

    /**
     * Playback starts through the handler rather than directly, so it runs on the main looper with
     * the progress loop. The buttons switch right away, even if mp is still null.
     */
    private View.OnClickListener playlis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(start);
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Every start also restarts the progress loop, because updatesb stops rescheduling itself once
     * playback stops.
     */
    Runnable start = new Runnable() {
        @Override
        public void run() {
            if(mp != null){
                mp.start();
                handler.post(updatesb);
            }
        }
    };

    //播放時每 300ms 更新進度條
    Runnable updatesb = new Runnable() {
        @Override
        public void run() {
            // The loop ends as soon as the player is null or not playing. Pausing, completion or a
            // null player all stop it without any explicit cancel.
            if(mp != null && mp.isPlaying()){
                // While the thumb is held or the release landed on the end, the bar is left alone
                // but the loop keeps running.
                if(!sbPressed && !end){
                    // A position saved on release is shown once and cleared, so the first tick
                    // after a seek shows where the user let go instead of the player's reading.
                    if(mPosition >= 0){
                        sb.setProgress(mPosition);
                        mPosition = -1;
                    }else{
                        mp.getCurrentPosition();
                        sb.setProgress(mp.getCurrentPosition());
                    }
                }
                // Rescheduled only inside the playing branch; 300 ms between updates.
                handler.postDelayed(updatesb, 300);
            }
        }
    };

    private View.OnClickListener pauselis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mp != null){
                mp.pause();
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The text shows minutes and leftover seconds, e.g. 125000 ms gives 2 min and 125 -
            // 120 = 5 s, so "02:05". Minutes are not capped at 59: 3725000 ms gives "62:05".
            long l = progress;
            String s = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(l),
                    TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
            currentTime.setText(s);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(mp != null){
                int progress = seekBar.getProgress();
                Log.e("ReleaseSeekBar", Integer.toString(progress));
                // The end flag is set only when the release is exactly at the duration. It keeps
                // the progress loop off the bar until completion clears it.
                end = progress == mp.getDuration();
                // Saved before seekTo so the next progress tick shows this value.
                mPosition = progress;
                mp.seekTo(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
    };

    private MediaPlayer.OnCompletionListener compLis = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if(mediaPlayer != null){
                // On completion the player rewinds and the bar, pending seek and end flag are all
                // reset, so the next play starts from 0.
                mediaPlayer.seekTo(0);
                if(sb != null){
                    sb.setProgress(0);
                }
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                mPosition = -1;
                if(end){
                    end = false;
                }
            }
        }
    };

    View voiceFrame;
    View voicePlayer;

    //broadcast
    //通知畫面更新進度
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts for the guide now shown are handled. An update_status of 0 that also
            // carries the download object ends the download. No update_status means a progress
            // refresh, and any other status is ignored.
            if(intent.hasExtra("guide_id")){
                int guide_id = intent.getIntExtra("guide_id", -1);
                if(guide_id != -1){
                    //進度更改
                    //若攻略顯示為目前更新數值
                    if(guideInfo != null && guideInfo.id == guide_id){
                        //若攻略下載結束
                        if(intent.hasExtra("update_status")){
                            int update_status = intent.getIntExtra("update_status", -1);
                            if(update_status == 0){
                                //傳值
                                if (intent.hasExtra("guide_download_data_id")) {
                                    GameDownloadObject resultObject = (GameDownloadObject) intent.getSerializableExtra("guide_download_data_id");
                                    handleDownloadFinish(resultObject);
                                }
                            }
                        }else{
                            updateDownloadProgress();
                        }
                    }
                }
            }
        }
    };

    //取消排隊中的下載
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.hasExtra("guide_id")){
                int guideID = intent.getIntExtra("guide_id", -1);
                if(guideID > -1){
                    if(guideID > -1 &&
                            StaticVarRestore.downloadService != null &&
                            StaticVarRestore.downloadService.gameDownloadQueue != null){
                        // The loop runs over a copy, so removing an entry from the live queue
                        // inside it does not disturb the iteration.
                        ArrayList<GameDownloadObject> tempArray = new ArrayList<>(StaticVarRestore.downloadService.gameDownloadQueue);
                        for(GameDownloadObject gdO : tempArray){
                            // Only the first queue entry for this guide is examined. An entry
                            // already downloading is left as is.
                            if(gdO.getGameId() == guideID){
                                //尚未開始下載
                                if(gdO.getDownloadStatus() == 0){
                                    StaticVarRestore.downloadService.gameDownloadQueue.remove(gdO);

                                    // The button changes only if the cancelled guide is the one on
                                    // screen.
                                    if(guideInfo.id == guideID){
                                        downloadBtn.setText(R.string.download_cancel_status);

                                        // The button is restored after 500 ms. The id is checked
                                        // again because the shown guide may change during the
                                        // delay.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(guideInfo.id == guideID){
                                                    downloadBtn.setEnabled(true);
                                                    downloadCancelBtn.setVisibility(View.GONE);
                                                    updateButtonBackground(false, guideInfo, null);
                                                }
                                            }
                                        }, 500);

                                        Toast.makeText(getApplicationContext(), R.string.download_cancel_msg, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                //已開始下載，不動作
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    boolean action = false;

    //需要特定定位的或面
    int directSpot = -1;

    Thread puzzleReset;
    Handler handler = new Handler();

    GetGamePlayDataAsyntask gamePlayDataAsyntask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_info);

        // The completion callback is empty; nothing here waits for ads to be ready.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Devices listed here get test ads instead of live ones.
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList("E2FF8DFF2EB1CD794C7D6DE97B935E13")).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        //決定圖片大小
        BitmapUtils.getGridItemSize(this);

        //初始化物件
        initialViews();

        //讀取攻略資訊
        loadGuideInfo();

        // Both receivers are registered here and unregistered in onDestroy. Each unregister sits
        // in its own try, so a failure in the first still lets the second run.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("download_progress_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("cancel_update"));
    }

    @Override
    protected void onResume() {
        isOnPause = false;
        super.onResume();
        // guideDirectId is a one-shot request. It is reset to -1 on both paths, and the guide is
        // reloaded only when it differs from the one shown.
        if(StaticVarRestore.guideDirectId > 0){
            if(guideInfo == null || StaticVarRestore.guideDirectId != guideInfo.id){
                getGameInfoViewsById((int)StaticVarRestore.guideDirectId, false, true);
                StaticVarRestore.guideDirectId = -1;
            }else{
                StaticVarRestore.guideDirectId = -1;
            }
        }

        // The flag is cleared before reloading, so it triggers only one reload.
        if(StaticVarRestore.updateGuideInfoView){
            StaticVarRestore.updateGuideInfoView = false;
            loadGuideInfo();
        }
        if(adBannerView != null){
            adBannerView.resume();
        }
    }
    @Override
    protected void onPause() {
        isOnPause = true;
        super.onPause();
        if(adBannerView != null){
            adBannerView.pause();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the task's dialog so it does not outlive the activity.
        if(gamePlayDataAsyntask != null){
            gamePlayDataAsyntask.dismissDialog();
        }

        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        }catch (Exception e){

        }
        if(adBannerView != null){
            adBannerView.destroy();
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes the visible audio player and pauses playback. Only a back press with
        // the player hidden leaves the screen.
        if(voicePlayer != null && voicePlayer.getVisibility() == View.VISIBLE){
            if(mp != null){
                mp.pause();
            }
            voicePlayer.setVisibility(View.GONE);
        }else{
            finishActivity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the new intent before the guide is
        // reloaded.
        setIntent(intent);

        loadGuideInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished here before the default up handling runs.
        finishActivity();
        return super.onSupportNavigateUp();
    }

    private void finishActivity(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Reads the top task. If this activity is at its base, nothing lies beneath it, so the
        // home page is started before finishing.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if(taskInfo.get(0).baseActivity.equals(GuideInfoActivity.this.getComponentName())){
            //起始為本Activity
            Intent intent = new Intent(GuideInfoActivity.this, HomePageActivity.class);
            startActivity(intent);
        }
        finish();
        // Zero transition resources turn off the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guide_info, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Keeps the menu so it can be reached outside the menu callbacks.
        this.menu = menu;

        MenuItem deleteGuideItem = menu.findItem(R.id.deleteRecord);
        MenuItem deleteGameItem = menu.findItem(R.id.deleteGame);

        // Both delete entries are shown only while hasGuide is true and hidden otherwise.
        if(hasGuide){
            deleteGuideItem.setVisible(true);
            deleteGameItem.setVisible(true);
        }else{
            deleteGuideItem.setVisible(false);
            deleteGameItem.setVisible(false);
        }

        return true;
    }

}
