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
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.asynctask.DBDeleteGameDataAsyncTask;
import com.lorrelin.asynctask.DBDeleteGameRecordAsyntask;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.UserObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.google.android.material.chip.Chip;
import com.lorrelin.asynctask.DBGetScheduleEventList;
import com.lorrelin.asynctask.DBSaveAdVisitRecordAsynctask;
import com.lorrelin.bitmap.AnimationTools;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.payment.TicketGroupListActivity;
import com.lorrelin.thread.DownloadAllGameStageDataThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.web.GameWebActivity;
import com.lorrelin.web.WebViewActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONTokener;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewParent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.web.ShopActivity;
import java.util.Timer;
import java.util.TimerTask;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Build;
import com.lorrelin.asynctask.DBCheckGameDataStatus;
import com.lorrelin.object.GuideSpotRecord;
import android.content.DialogInterface;
import com.lorrelin.utility.TextUtils;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.map.TreasureMixMap;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.talkback.EBTEntry;
import com.lorrelin.web.OnlineGroupMatch;
import android.os.AsyncTask;
import android.view.MotionEvent;
import androidx.viewpager.widget.PagerAdapter;
import com.squareup.picasso.MemoryPolicy;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
    /**
     * Strong reference for the Picasso target used in updateUserIconView.
     */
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

    /**
     * Replaced on every getGuideInfo call; only the latest thread is referenced.
     */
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
    /**
     * There are exactly three fixed comment slots. Each one has its own image, name, date,
     * content, five stars and reply view, and the slot numbers line up across all of these fields.
     */
    View commentFrame, comment1;
    TextView comment1Name, comment1Date, comment1Content;
    /**
     * Star fields follow the pattern comment<slot>Star<n>, and the ids follow
     * star<n>_comment<slot>. The digit order is reversed between field and id.
     */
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
    /**
     * Reply views 1 to 3 belong to comment slots 1 to 3 in the same order.
     */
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

    /**
     * Starts false, so the comment frame shows the "not available" toast unless userComment is
     * non-null.
     */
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
    /**
     * When non-null, this lets the comment frame open the comment view even while hasGuide is
     * false.
     */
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
    /**
     * Blocks re-entry into startProceed. Every failure path clears it, and the sync branch clears
     * it before restarting.
     */
    boolean inProcess = false;
    boolean sbPressed = false;
    boolean isPrepared = false;
    /**
     * Holds whether the banner has been requested; reset only when a load fails.
     */
    boolean adLoad;
    /**
     * Set on a paid-download tap and cleared by a timer one second later, whatever the response.
     */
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
                                    if(guideInfo != null && guideInfo.id == guideID){
                                        downloadBtn.setText(R.string.download_cancel_status);

                                        // The button is restored after 500 ms. The id is checked
                                        // again because the shown guide may change during the
                                        // delay.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(guideInfo != null && guideInfo.id == guideID){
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
    /**
     * A spot to open directly on the next launch. Each launch consumes it and resets it to -1.
     */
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
        if(mp != null){
            mp.release();
            mp = null;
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

    /**
     * Local data arrives as (false, true). Server data arrives as (true, true) when no local copy
     * exists and (true, false) when one does.
     */
    public interface DataListener{
        void onLoaded(boolean shouldDownload, boolean hasImg);

        /**
         * The server request failed or was refused; the download button uses it to come back.
         */
        default void onFailed(){}
    }

    /**
     * Shows the loading state and looks the intent's id up among downloaded guides. If it is
     * found, the stored copy is shown and refreshed when online; if not, it is fetched. With no id
     * extra, or an id below 0, nothing further runs and the loading view stays visible.
     */
    private void loadGuideFromIntent(final DataListener dataListener){

        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        imagePager.setVisibility(View.INVISIBLE);

        boolean hasDownloaded = false;
        boolean shouldDownload = true;

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("id")){

            int id = intent.getIntExtra("id", -1);
            if(id > -1){
                ArrayList<ArGame> arGameo = CallDBSQLMethod.getMyDownloadGameList(this, -1);
                if(arGameo != null){
                    for(ArGame arGame: arGameo){
                        // The first stored guide with a matching id is used.
                        if(arGame.id == id){
                            hasDownloaded = true;
                            guideInfo = arGame;
                            break;
                        }
                    }
                }

                // Connectivity only decides whether a guide that is already stored gets refreshed.
                // A guide not found locally is requested from the server whether or not the device
                // is online.
                shouldDownload = NetworkUtils.checkConnectivityStatus(this);

                if(!hasDownloaded){
                    // Without a local copy, the spot is only remembered in directSpot. With a
                    // local copy, the branch below starts it directly through startProceed.
                    if(intent.hasExtra("spot_key_id")){
                        directSpot = intent.getIntExtra("spot_key_id", -1);
                        // Extras are removed once read so that a later reload, such as the one
                        // after deleting the game, does not apply them a second time.
                        intent.removeExtra("spot_key_id");
                    }
                    getGuideInfoById(id, hasDownloaded, dataListener);
                }else{

                    // A guide found locally is reported at once with (false, true), before any
                    // server reply. If the later refresh succeeds, onLoaded runs a second time
                    // with (true, false), so loadData can run twice for one load.
                    dataListener.onLoaded(false, true);

                    if(shouldDownload){
                        getGuideInfoById(id, hasDownloaded, dataListener);
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }

                    if(intent.hasExtra("spot_key_id")){
                        int spotKeyId = intent.getIntExtra("spot_key_id", -1);
                        intent.removeExtra("spot_key_id");
                        startProceed(id,spotKeyId);
                    }
                }

                if(intent.hasExtra("actions")){
                    action = intent.getBooleanExtra("actions", false);
                    intent.removeExtra("actions");
                }

                if(intent.hasExtra("to_guide_comment")){
                    jumpToGuideComment = intent.getBooleanExtra("to_guide_comment", false);
                    intent.removeExtra("to_guide_comment");
                }

                if(intent.hasExtra("to_guide_self_comment")){
                    jumpToSelfComment = intent.getBooleanExtra("to_guide_self_comment", false);
                    intent.removeExtra("to_guide_self_comment");
                }
            }
        }
    }

    public void getGuideInfoById(final int targetId, final boolean hasDownloaded, final DataListener dataListener){
        ArrayList<NameValuePair> params = new ArrayList<>();
        UserObject userO = getUserObject();
        long userId = -1;
        // With no user object, -1 is sent as the user_id.
        if(userO != null) userId = userO.getUserId();
        params.add(new BasicNameValuePair("guide_id", Integer.toString(targetId)));
        params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        params.add(new BasicNameValuePair("mode", "view"));
        getGuideInfo(this, params, new GuideInfoListener() {
            @Override
            public void onDownloaded(final int rtnCode, final ArGame guideInfoT) {
                // The reply can arrive after the activity has started finishing. Skipping it then
                // avoids touching views and toasts of a closing screen.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 2 with a guide object is the only path that replaces guideInfo.
                            // When a local copy exists, every failure code keeps the local data
                            // and leaves the screen open. Codes 1 and 3 close the activity only
                            // when there is no local copy.
                            if(rtnCode == 2){
                                if(guideInfoT != null){
                                    guideInfo = guideInfoT;
                                    dataListener.onLoaded(true,!hasDownloaded);
                                }else{
                                    dataProgress.setVisibility(View.GONE);

                                    if(!hasDownloaded){
                                        dataWarning.setVisibility(View.VISIBLE);
                                    }
                                }
                            }else if(rtnCode == 0){
                                dataProgress.setVisibility(View.GONE);

                                if(!hasDownloaded){
                                    dataWarning.setVisibility(View.VISIBLE);
                                }
                            }else if(rtnCode == 1){
                                dataProgress.setVisibility(View.GONE);
                                if(!hasDownloaded){
                                    Toast.makeText(getApplicationContext(), R.string.guide_not_exist, Toast.LENGTH_LONG).show();
                                    finishActivity();
                                }
                            }else if(rtnCode == 3){
                                dataProgress.setVisibility(View.GONE);
                                if(!hasDownloaded){
                                    Toast.makeText(getApplicationContext(), R.string.guide_not_public, Toast.LENGTH_LONG).show();
                                    finishActivity();
                                }
                            }else{
                                dataProgress.setVisibility(View.GONE);
                                if(!hasDownloaded){
                                    dataWarning.setVisibility(View.VISIBLE);
                                }
                            }
                            if(rtnCode != 2 || guideInfoT == null){
                                dataListener.onFailed();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.deleteGame:
                customDialog = SystemDialog.getDefaultDialogForm2(this, getString(R.string.notice), getString(R.string.delete_game_warning), getString(R.string.cancel), null, getString(R.string.confirm), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {



                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                new DBDeleteGameDataAsyncTask(GuideInfoActivity.this, new DBDeleteGameDataAsyncTask.DBDeleteGameDataMethod() {
                                    @Override
                                    public void afterDBDeleteGameData(String result) {
                                        DBDeleteGameDataAsyncTask.progressDialog.dismiss();

                                        if(result.equals("success")){
                                            Toast.makeText(GuideInfoActivity.this, getString(R.string.delete_game_success), Toast.LENGTH_SHORT).show();

                                            // Broadcasts the deleted guide's id with update_status
                                            // 1 so that listening screens can update their guide
                                            // lists.
                                            Intent intent = new Intent("update_guide_list");
                                            // guideInfo must be set here, because the delete was
                                            // started with its id.
                                            intent.putExtra("guide_id", guideInfo.id);
                                            intent.putExtra("update_status", 1);
                                            LocalBroadcastManager.getInstance(GuideInfoActivity.this).sendBroadcast(intent);

                                            // The local data is now deleted, so this reload no
                                            // longer finds the id locally and fetches the guide
                                            // from the server. The consumed intent extras are not
                                            // applied again.
                                            loadGuideInfo();
                                        }
                                    }
                                }, guideInfo.id);

                            }
                        };

                        if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
                        // The listener is stored under the same request code 3 that is passed to
                        // requestPermission, so both calls must keep the same number.
                        permissionListenerHashMap.put(3, permissionListener);

                        PermissionUtils.requestPermission(GuideInfoActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, getString(R.string.permission_request_download), 3, permissionListener);

                    }
                });
                customDialog.show();
                return true;
            case R.id.deleteRecord:

                // Guides in puzzle mode need a password to reset. A null guideInfo or mode falls
                // through to the plain reset.
                if(guideInfo != null && guideInfo.mode != null && ("puzzle".equals(guideInfo.mode))){
                    showPuzzleResetDialog();
                }else{
                    showResetDialog();
                }

                return true;
            case R.id.qrDisplay:
                if(guideInfo != null){
                    String imgUrlToBeInspected = "https://guides.example/guide/"+guideInfo.id+"/preview";

                    Intent intent = new Intent(this, ImagePagerActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("img", imgUrlToBeInspected);
                    intent.putExtra("selected", 0);
                    startActivity(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showResetDialog(){
        // The previous dialog is dismissed before its reference is overwritten. Otherwise it would
        // remain on screen with nothing left to close it.
        if(customDialog != null) customDialog.dismiss();
        customDialog = SystemDialog.getDefaultDialogForm2(this, getString(R.string.notice), getString(R.string.delete_record_warning), getString(R.string.cancel), null, getString(R.string.confirm), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() {
            @Override
            public void systemDialogOnClick() {
                callGuideRestart();
            }
        });
        customDialog.show();
    }

    private void callGuideRestart(){
        try{
            showProgressDialog();

            JSONObject userp = new JSONObject();
            String userToken = "";
            if(StaticVarRestore.userO != null){
                userToken = StaticVarRestore.userO.getUserToken();
            }else{
                //如果沒有取到userToken，要再去DB撈一遍
                CallDBSQLMethod.getUserTokenData(this);
                if(StaticVarRestore.userO != null) userToken = StaticVarRestore.userO.getUserToken();
            }
            userp.put("user_token", userToken);

            long guideId = -1;
            // With no guide loaded, -1 is sent as the guide_id.
            if(guideInfo != null) guideId = guideInfo.id;

            userp.put("guide_id", guideId);

            JsonObjectRequest jsonr = new JsonObjectRequest(Request.Method.POST, "https://guides.example/api/user/guide/restart", userp, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            closeProgressDialog();

                            // stays true unless the server confirmed the restart
                            boolean showError = true;
                            String message = getString(R.string.network_message);
                            try{
                                String rtnCode = response.getString("RtnCode");
                                // The local record is deleted only after the server answers "S".
                                // For any other code, the server's RtnMessage is shown. If parsing
                                // fails, the generic network message stays.
                                if("S".equals(rtnCode)){
                                    showError = false;
                                    new DBDeleteGameRecordAsyntask(GuideInfoActivity.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod() {
                                        @Override
                                        public void afterDBDeleteGameRecord(String result) {
                                            DBDeleteGameRecordAsyntask.progressDialog.dismiss();
                                            if(result.equals("success")){
                                                Toast.makeText(GuideInfoActivity.this, getString(R.string.clear_record_success), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }, guideInfo.id);
                                }else{
                                    message = response.getString("RtnMessage");
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            if(showError) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                }
            });

            MySingleton.getInstance(this).addToRequestQueue(jsonr);

        }catch(JSONException e){
            closeProgressDialog();
            e.printStackTrace();
        }
    }

    private void showPuzzleResetDialog(){
        if(customDialog != null) customDialog.dismiss();

        customDialog = SystemDialog.getDefaultInputDialog(this, getString(R.string.puzzle_reset_password_hint_title), getString(R.string.puzzle_reset_password_hint_content), null, null, null, new SystemDialog.SystemDialogInputMethod() {
            @Override
            public void systemDialogOnInput(String input) {
                // Null or empty input is ignored. No request is sent, and this code does not
                // dismiss the dialog.
                if(input != null && input.length() > 0){

                    if(customDialog != null) customDialog.dismiss();

                    showProgressDialog();
                    callPuzzleReset(new ResetListener() {
                        @Override
                        public void onReset(final String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    // a failed request delivers no response body
                                    if(result == null){
                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    try{
                                        JSONObject json = new JSONObject(result);
                                        String rtnCode = json.getString("RtnCode");
                                        if("S".equals(rtnCode)){
                                            //刪除成功
                                            new DBDeleteGameRecordAsyntask(GuideInfoActivity.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod() {
                                                @Override
                                                public void afterDBDeleteGameRecord(String result) {
                                                    DBDeleteGameRecordAsyntask.progressDialog.dismiss();
                                                    if(result.equals("success")){
                                                        Toast.makeText(GuideInfoActivity.this, getString(R.string.clear_record_success), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, guideInfo.id);
                                        }else if("F3".equals(rtnCode)){
                                            //密碼錯誤
                                            Toast.makeText(getApplicationContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                                        }else{
                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                        }
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }, input);
                }
            }
        });
        customDialog.show();
    }

    interface ResetListener{
        void onReset(String result);
    }

    private void callPuzzleReset(final ResetListener resetListener, final String password){
        // This runs on a separate thread because the token fallback reads the database. The
        // request itself is still handed to the shared queue.
        puzzleReset = new Thread(new Runnable() {
            @Override
            public void run() {

                String userToken = null;
                if(StaticVarRestore.userO != null){
                    userToken = StaticVarRestore.userO.getUserToken();
                }

                if(userToken == null){
                    //如果沒有取到userToken，要再去DB撈一遍
                    userToken = CallDBSQLMethod.getUserTokenData(GuideInfoActivity.this);
                }

                ArrayList<NameValuePair> arrayList = new ArrayList<>();
                arrayList.add(new BasicNameValuePair("guide_id", Long.toString(guideInfo.id)));
                arrayList.add(new BasicNameValuePair("user_token", userToken));
                arrayList.add(new BasicNameValuePair("code", password));

                final String postData = ApiConnection.convertPostData(arrayList);

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://guides.example/api/puzzle/user/progress/reset",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Success and failure both go through onReset. A null result marks
                                // a failed request, and the caller checks for it first.
                                if(resetListener != null) resetListener.onReset(response);

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(resetListener != null) resetListener.onReset(null);
                            }
                        }
                ){
                    // The form-encoded string is sent as the raw body, because Volley builds a
                    // request body only from getParams, which is not overridden here.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return postData.getBytes();
                    }
                };

                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

            }
        });

        puzzleReset.start();
    }

    /**
     * If no guide is available when onLoaded runs, the progress spinner is replaced by the warning
     * view and loadData is not called.
     */
    private void loadGuideInfo(){
        loadGuideFromIntent(new DataListener() {
            @Override
            public void onLoaded(boolean shouldDownload, boolean hasImg) {
                if(guideInfo != null){
                    loadData(shouldDownload,hasImg);
                    dataLoading.setVisibility(View.GONE);
                }else{
                    dataProgress.setVisibility(View.GONE);
                    dataWarning.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void updateDownloadProgress(){
        // The update is posted to the handler so it can be requested from any thread. The progress
        // value is read when the runnable runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int progressInt = StaticVarRestore.downloadProgress;
                String updateText = progressInt+"%";
                // Below 80 the cancel label is shown, and from 80 the install label. For example,
                // 45 gives "45% | " followed by the cancel text, and 80 gives "80% | " followed by
                // the install text.
                if(progressInt < 80){
                    updateText += " | "+getString(R.string.download_cancel_status);
                }else{
                    updateText += " | "+getString(R.string.install_status);
                }
                downloadBtn.setText(updateText);
            }
        });
    }

    /*
     * Shows the details of a guide: its header, difficulty and rating widgets,
     * action buttons, comments and replies.
     */

    /**
     * Binds every field to its view in the layout and sets up the initial icons and click
     * handlers. The content view must already be set, or findViewById returns null and the first
     * setBackgroundResource or setImageBitmap call throws a NullPointerException.
     */
    private void initialViews() {
        //General Info
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar background is set before the toolbar becomes the action bar.
        mToolbar.setBackgroundResource(R.drawable.image_titlebar_bg_black);

        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // getSupportActionBar() only returns this toolbar after setSupportActionBar has run, so
        // these two lines must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        basedFrame = (RelativeLayout) findViewById(R.id.basedFrame);
        imagePager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);
        bottomShadow = findViewById(R.id.bottomShadow);
        guideName = (TextView) findViewById(R.id.guideName);
        authorFrame = findViewById(R.id.authorFrame);
        guideAuthor = (TextView) findViewById(R.id.guideAuthor);
        authorImage = findViewById(R.id.authorImage);
        rateTimes = (TextView) findViewById(R.id.rateTimes);
        guideViews = (TextView) findViewById(R.id.guideViews);
        chipGroup = (ChipGroup) findViewById(R.id.chipGroup);
        guideEstimateTime = (TextView) findViewById(R.id.guideEstimateTime);
        guidePuzzleDifficulty = findViewById(R.id.guidePuzzleDifficulty);
        difficultyIcon1 = (ImageView) findViewById(R.id.difficultyIcon1);
        difficultyIcon2 = (ImageView) findViewById(R.id.difficultyIcon2);
        difficultyIcon3 = (ImageView) findViewById(R.id.difficultyIcon3);
        difficultyIcon4 = (ImageView) findViewById(R.id.difficultyIcon4);
        difficultyIcon5 = (ImageView) findViewById(R.id.difficultyIcon5);
        // The field is difficultyMessage, but the id is puzzleDifficultyMsg.
        difficultyMessage = (TextView) findViewById(R.id.puzzleDifficultyMsg);
        guideIntro = (TextView) findViewById(R.id.guideIntro);
        guideIntroExpand = (TextView) findViewById(R.id.guideIntroExpand);

        // The field is buttonBar, but the id is buttonBarLinear.
        buttonBar = findViewById(R.id.buttonBarLinear);
        //Button
        eventBtn = findViewById(R.id.eventBtn);
        rankBtn = findViewById(R.id.rankBtn);
        shopBtn = findViewById(R.id.shopBtn);
        // The field is called navigate, but the layout ids are mapBtn and mapBtnImg; search by the
        // id when editing the layout.
        navigateBtn = findViewById(R.id.mapBtn);
        previewBtn = findViewById(R.id.previewBtn);
        purchaseManagementBtn = findViewById(R.id.purchaseManagementBtn);
        redeemBtn = findViewById(R.id.redeemBtn);
        // Of the top buttons, only redeem gets a click handler here. The other buttons are bound
        // but have no handler in this method.
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedemptionDialog();
            }
        });
        reservationBtn = findViewById(R.id.reservationBtn);
        surveyBtn = findViewById(R.id.surveyBtn);

        eventBtnImg = (ImageView) findViewById(R.id.eventBtnImg);
        eventBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_schedule));
        rankBtnImg = (ImageView) findViewById(R.id.rankBtnImg);
        rankBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_ranking));
        shopBtnImg = (ImageView) findViewById(R.id.shopBtnImg);
        shopBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_shop));
        navigateBtnImg = (ImageView) findViewById(R.id.mapBtnImg);
        navigateBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_navigation));
        previewBtnImg = (ImageView) findViewById(R.id.previewBtnImg);
        previewBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_preview));
        purchaseManagementBtnImg = (ImageView) findViewById(R.id.purchaseManagementBtnImg);
        purchaseManagementBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_ticket));
        redeemBtnImg = (ImageView) findViewById(R.id.redeemBtnImg);
        redeemBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_redeem));
        reservationBtnImg = (ImageView) findViewById(R.id.reservationBtnImg);
        reservationBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_reservation));
        surveyBtnImg = (ImageView) findViewById(R.id.surveyBtnImg);
        surveyBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_survey));

        rateStar1 = (ImageView) findViewById(R.id.star1_info);
        rateStar1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        // All five rating stars start at 10% opacity, so the bar looks empty until their alpha is
        // changed.
        rateStar1.setAlpha(0.1f);

        rateStar2 = (ImageView) findViewById(R.id.star2_info);
        rateStar2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar2.setAlpha(0.1f);

        rateStar3 = (ImageView) findViewById(R.id.star3_info);
        rateStar3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar3.setAlpha(0.1f);

        rateStar4 = (ImageView) findViewById(R.id.star4_info);
        rateStar4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar4.setAlpha(0.1f);

        rateStar5 = (ImageView) findViewById(R.id.star5_info);
        rateStar5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar5.setAlpha(0.1f);

        //Load Bar
        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        // The layout id is retryBtn, but the field name is dataRetry.
        dataRetry = findViewById(R.id.retryBtn);
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs the whole guide load again; the loading, warning and progress views
                // bound above are not reset here.
                loadGuideInfo();
            }
        });

        commentFrame = findViewById(R.id.guideCommentFrame);
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A failed user check returns here with no toast and no comment view, so the user
                // check always comes before the guide and comment checks.
                if (!checkUserValidWithHint()) {
                    return;
                }

                // The comment view opens when hasGuide is true or the user already has a comment.
                // Since hasGuide starts false, only an existing userComment opens it until
                // hasGuide is set elsewhere.
                if (hasGuide || userComment != null) {
                    showCommentView();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.post_not_available, Toast.LENGTH_SHORT).show();
                }

            }
        };
        // One listener object serves the comment frame, so the user check and the guide check
        // apply to every tap on it.
        commentFrame.setOnClickListener(o);
        commentUserImage = (CircleImageView) findViewById(R.id.commentUserImage);
        commentRateBar = findViewById(R.id.commentRateBar);
        // The field is commentMessage, but the id is guideComment.
        commentMessage = (TextView) findViewById(R.id.guideComment);
        commentName = (TextView) findViewById(R.id.guideCommentName);
        commentDate = (TextView) findViewById(R.id.guideCommentDate);
        replyView = findViewById(R.id.replyView);
        replyName = (TextView) findViewById(R.id.replyName);
        replyContent = (TextView) findViewById(R.id.replyContent);
        replyDate = (TextView) findViewById(R.id.replyDate);

        commentStar1 = (ImageView) findViewById(R.id.star1_comment);
        // The user's own comment stars start with the "off" image, unlike the info stars, which
        // use the blue image at low alpha.
        commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar2 = (ImageView) findViewById(R.id.star2_comment);
        commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar3 = (ImageView) findViewById(R.id.star3_comment);
        commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar4 = (ImageView) findViewById(R.id.star4_comment);
        commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar5 = (ImageView) findViewById(R.id.star5_comment);
        commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        //Comment List
        userCommentExpand = (TextView) findViewById(R.id.userCommentExpand);
        comment1 = findViewById(R.id.userComment1);
        comment2 = findViewById(R.id.userComment2);
        comment3 = findViewById(R.id.userComment3);
        comment1Image = (CircleImageView) findViewById(R.id.commentImage1);
        comment2Image = (CircleImageView) findViewById(R.id.commentImage2);
        comment3Image = (CircleImageView) findViewById(R.id.commentImage3);

        comment1Name = (TextView) findViewById(R.id.commentName1);
        comment2Name = (TextView) findViewById(R.id.commentName2);
        comment3Name = (TextView) findViewById(R.id.commentName3);
        comment1Date = (TextView) findViewById(R.id.commentDate1);
        comment2Date = (TextView) findViewById(R.id.commentDate2);
        comment3Date = (TextView) findViewById(R.id.commentDate3);
        comment1Content = (TextView) findViewById(R.id.commentContent1);
        comment2Content = (TextView) findViewById(R.id.commentContent2);
        comment3Content = (TextView) findViewById(R.id.commentContent3);

        comment1Star1 = (ImageView) findViewById(R.id.star1_comment1);
        comment1Star2 = (ImageView) findViewById(R.id.star2_comment1);
        comment1Star3 = (ImageView) findViewById(R.id.star3_comment1);
        comment1Star4 = (ImageView) findViewById(R.id.star4_comment1);
        comment1Star5 = (ImageView) findViewById(R.id.star5_comment1);
        comment2Star1 = (ImageView) findViewById(R.id.star1_comment2);
        comment2Star2 = (ImageView) findViewById(R.id.star2_comment2);
        comment2Star3 = (ImageView) findViewById(R.id.star3_comment2);
        comment2Star4 = (ImageView) findViewById(R.id.star4_comment2);
        comment2Star5 = (ImageView) findViewById(R.id.star5_comment2);
        comment3Star1 = (ImageView) findViewById(R.id.star1_comment3);
        comment3Star2 = (ImageView) findViewById(R.id.star2_comment3);
        comment3Star3 = (ImageView) findViewById(R.id.star3_comment3);
        comment3Star4 = (ImageView) findViewById(R.id.star4_comment3);
        comment3Star5 = (ImageView) findViewById(R.id.star5_comment3);

        replyView1 = findViewById(R.id.replyView1);
        replyName1 = (TextView) findViewById(R.id.replyName1);
        replyDate1 = (TextView) findViewById(R.id.replyDate1);
        replyContent1 = (TextView) findViewById(R.id.replyContent1);
        replyView2 = findViewById(R.id.replyView2);
        replyName2 = (TextView) findViewById(R.id.replyName2);
        replyDate2 = (TextView) findViewById(R.id.replyDate2);
        replyContent2 = (TextView) findViewById(R.id.replyContent2);

        replyView3 = findViewById(R.id.replyView3);
        replyName3 = (TextView) findViewById(R.id.replyName3);
        replyDate3 = (TextView) findViewById(R.id.replyDate3);
        replyContent3 = (TextView) findViewById(R.id.replyContent3);

        likeFrame = findViewById(R.id.likeFrame);
        likeIcon = (ImageView) findViewById(R.id.likeIcon);
        likeCountText = (TextView) findViewById(R.id.likeCount);
        shareFrame = findViewById(R.id.shareFrame);
        shareIcon = (ImageView) findViewById(R.id.shareIcon);
        // Only the share icon gets an image here. The like icon is left with whatever the layout
        // gives it.
        shareIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_share_grey));

        downloadBtn = (MaterialButton) findViewById(R.id.downloadBtn);
        downloadCancelBtn = findViewById(R.id.downloadCancelBtn);

        divAd = findViewById(R.id.divAd);
        guideCoverAd = (ImageView) findViewById(R.id.guideCoverAd);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        recommendFrame = (RelativeLayout) findViewById(R.id.recommendFrame);
        recommendIcon = (ImageView) findViewById(R.id.recommendIcon);
        recommendText = (TextView) findViewById(R.id.recommendText);
    }

    /*
     * Detail screen for one ArGame guide or puzzle. It shows the guide's media, its tags, its function
     * links and its download state.
     */

    /**
     * Fills the guide detail screen from guideInfo, and finishes the screen when guideInfo is
     * null. isNetwork chooses between remote images and local files. dataChange controls whether
     * the pager and ads are rebuilt.
     */
    private void loadData(boolean isNetwork, boolean dataChange) {
        if (guideInfo == null) {
            finishActivity();
        } else {
            // If the views are not bound yet, this pass only calls initialViews. Nothing below
            // runs on this call.
            if (guideAuthor == null) {
                initialViews();
            } else {
                guideName.setText(guideInfo.name);
                guideAuthor.setText(guideInfo.author);
                authorFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // guideInfo is checked again at click time because the field can be
                        // replaced after this listener is attached. Without a userObj the tap does
                        // nothing.
                        if (guideInfo != null && guideInfo.userObj != null) {
                            Intent userIntent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                            userIntent.putExtra("id", guideInfo.userObj.getUserId());
                            startActivity(userIntent);
                            // Passing 0, 0 turns off the transition animation into the user page.
                            overridePendingTransition(0, 0);
                        }
                    }
                });

                String uerIconUrl = null;
                if (guideInfo.userObj != null) {
                    uerIconUrl = guideInfo.userObj.getUserImage();
                }
                // A null or empty avatar URL hides the author image instead of showing a blank
                // circle.
                if (uerIconUrl != null && uerIconUrl.length() > 0) {
                    Picasso.with(this).load(uerIconUrl).noFade().into(authorImage);
                    authorImage.setVisibility(View.VISIBLE);
                } else {
                    authorImage.setVisibility(View.GONE);
                }

                guideIntro.setText(guideInfo.description);
                guideIntroExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guideInfo != null) {
                            Intent msgIntent = new Intent(GuideInfoActivity.this, GuideDescriptionActivity.class);
                            msgIntent.putExtra("title", getString(R.string.info_game_intro));
                            msgIntent.putExtra("message", guideInfo.description);
                            msgIntent.putExtra("name", guideInfo.name);
                            Bundle b = new Bundle();
                            b.putString("guide_update_time", guideInfo.date);
                            b.putInt("guide_language", guideInfo.language);
                            b.putString("guide_zip_size", guideInfo.zipSize);
                            // The nickname is null when the guide has no userObj.
                            b.putString("user_nickname", guideInfo.userObj != null ? guideInfo.userObj.getUserName() : null);
                            b.putInt("guide_indoor_or_outdoor", guideInfo.isIndoor);
                            b.putBoolean("guide_spot_voice_check", guideInfo.hasSound);
                            msgIntent.putExtra("data", b);
                            startActivity(msgIntent);
                        }
                    }
                });

                // Converts the rating into half-star units, truncating. For example, 3.7 stars
                // gives 7.4, which becomes 7 units. Stars 1 to 3 are drawn at full alpha, star 4
                // at half alpha and star 5 at 0.1. A rating of zero or below dims all five stars.
                int rStar = (int) (guideInfo.stars / 0.5);
                float alpha;
                for (int star = 0; star < 5; star++) {
                    if (rStar >= 2) {
                        alpha = 1.0f;
                    } else if (rStar > 0) {
                        alpha = 0.5f;
                    } else {
                        alpha = 0.1f;
                    }
                    switch (star) {
                        case 0:
                            rateStar1.setAlpha(alpha);
                            break;
                        case 1:
                            rateStar2.setAlpha(alpha);
                            break;
                        case 2:
                            rateStar3.setAlpha(alpha);
                            break;
                        case 3:
                            rateStar4.setAlpha(alpha);
                            break;
                        case 4:
                            rateStar5.setAlpha(alpha);
                            break;
                    }
                    // Each star uses up two half units, so a leftover single unit lands on exactly
                    // one half-alpha star.
                    rStar = rStar - 2;
                }
                rateTimes.setText("(" + guideInfo.gradeTimes + ")");

                // A negative view count is shown as "0".
                String viewsStr =
                        guideInfo.viewTimes >= 0
                                ? Integer.toString(guideInfo.viewTimes)
                                : "0";
                String viewsTimes = viewsStr + " " + getString(R.string.info_view_times);
                guideViews.setText(viewsTimes);

                // The chips are cleared first so that reloading does not add duplicates.
                chipGroup.removeAllViews();
                LayoutInflater chipInflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final String cityName;
                // Locale code 0 selects city, code 3 selects cityJp, and every other code selects
                // cityEng.
                int curLoc = LocationUtils.getCurrentLocale();
                if(curLoc == 0) {
                    cityName = guideInfo.city;
                } else if(curLoc == 3) {
                    cityName = guideInfo.cityJp;
                } else {
                    cityName = guideInfo.cityEng;
                }

                // The city chip is always added first and in blue, ahead of the hashtag chips.
                Chip chip =  (Chip) chipInflater.inflate(R.layout.view_keyword_button, null);
                chip.setChipStrokeColorResource(R.color.blue);
                chip.setTextColor(ContextCompat.getColor(this, R.color.blue));
                chip.setText(cityName);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GuideInfoActivity.this, SearchActivity.class);
                        intent.putExtra("search_query", cityName);
                        intent.putExtra("search_type", guideInfo.mode);
                        startActivity(intent);
                    }
                });
                chipGroup.addView(chip);

                String[] tags = guideInfo.hashTags;
                if (tags != null && tags.length > 0) {
                    for (final String tag: tags) {
                        chip = (Chip) chipInflater.inflate(R.layout.view_keyword_button, null);
                        chip.setText(tag);
                        chip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GuideInfoActivity.this, SearchActivity.class);
                                intent.putExtra("search_query", tag);
                                intent.putExtra("search_type", guideInfo.mode);
                                startActivity(intent);
                            }
                        });
                        chipGroup.addView(chip);
                    }
                }

                // The bar is cleared on every pass. An empty or absent functionLink leaves it
                // empty.
                buttonBar.removeAllViews();
                String functionLinkString = guideInfo.functionLink;
                if (functionLinkString != null && functionLinkString.length() > 0) {
                    try {
                        // Every function button is a fixed 72dp wide and fills the bar's height.
                        int buttonWidth = (int) BitmapUtils.convertDpToPixel(this,72);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Each entry must have name, icon and link. A missing key throws, which
                        // stops the loop. Buttons added before the bad entry stay in the bar.
                        JSONArray fLinkArray = new JSONArray(functionLinkString);
                        View button;
                        ImageView image;
                        TextView title;
                        JSONObject linkObj;
                        String name;
                        String icon;
                        for (int i = 0; i < fLinkArray.length(); i++) {
                            linkObj = fLinkArray.getJSONObject(i);
                            name = linkObj.getString("name");
                            icon = linkObj.getString("icon");
                            final String link = linkObj.getString("link");
                            button = chipInflater.inflate(R.layout.view_function_link, null);
                            image = button.findViewById(R.id.image);
                            title = button.findViewById(R.id.btnText);
                            Picasso.with(this).load(icon).noFade().into(image);
                            title.setText(name);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // If no app can handle the link, the tap silently does
                                        // nothing.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {

                                    }
                                }
                            });
                            button.setLayoutParams(params);
                            buttonBar.addView(button);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Difficulty appears only for puzzle mode with a positive value. All five icons
                // are reset to gray first, so a reload with a lower level leaves no stale red. The
                // number of red icons equals the level, capped at 5. For example, 3 gives three
                // red and two gray with the "normal" label.
                if ("puzzle".equals(guideInfo.mode)
                        && guideInfo.puzzleDifficulty > 0) {
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_gray));
                    if (guideInfo.puzzleDifficulty >= 5) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_very_hard) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 4) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_hard) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 3) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_normal) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 2) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_easy) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    } else if (guideInfo.puzzleDifficulty >= 1) {
                        difficultyMessage.setText("(" + getString(R.string.difficulty_very_easy) + ")");
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_difficulty_red));
                    }
                    guidePuzzleDifficulty.setVisibility(View.VISIBLE);
                } else {
                    guidePuzzleDifficulty.setVisibility(View.GONE);
                }

                // A guide with estimateHour "1" and estimateMinute "30" yields "1 <hour> 30
                // <minute>". With hours only, the text keeps a trailing space.
                String stringEstimateTime = "";
                if (guideInfo.estimateHour != null
                        && guideInfo.estimateHour.length() > 0) {
                    stringEstimateTime += guideInfo.estimateHour + " " + getString(R.string.hour) + " ";
                }
                if (guideInfo.estimateMinute != null
                        && guideInfo.estimateMinute.length() > 0) {
                    stringEstimateTime += guideInfo.estimateMinute + " " + getString(R.string.minute);
                }

                // The label prefix is added only for guide and puzzle modes. Any other mode shows
                // the bare time.
                if (stringEstimateTime.length() > 0) {
                    if ("guide".equals(guideInfo.mode)) {
                        stringEstimateTime = getString(R.string.estimate_guide_time) + " " + stringEstimateTime;
                    }
                    if ("puzzle".equals(guideInfo.mode)) {
                        stringEstimateTime = getString(R.string.estimate_game_time) + " " + stringEstimateTime;
                    }
                    guideEstimateTime.setText(stringEstimateTime);
                    guideEstimateTime.setVisibility(View.VISIBLE);
                } else {
                    guideEstimateTime.setVisibility(View.GONE);
                }

                navigateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any dialog still open is dismissed before the field is replaced, so only
                        // one navigation prompt is ever showing.
                        if (customDialog != null && customDialog.isShowing()) {
                            customDialog.dismiss();
                        }
                        customDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this, getString(R.string.map_navitage),
                                getString(R.string.map_navitage_hint), getString(R.string.yes), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                    @Override
                                    public void systemDialogOnClick() {
                                        if (guideInfo != null) {
                                            // The coordinates are passed to viewOnMap as
                                            // Double.toString text.
                                            String guideLatStr = Double.toString(guideInfo.guideLat);
                                            String guideLngStr = Double.toString(guideInfo.guideLng);
                                            startActivity(viewOnMap(guideLatStr, guideLngStr, guideInfo.name));
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, getString(R.string.no), null);
                        if (customDialog != null) {
                            customDialog.show();
                        }
                    }
                });
                navigateBtn.setVisibility(View.VISIBLE);

                if (guideInfo.hasSpotPreview) {
                    previewBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The preview media key is the guide id prefixed with "sp_".
                            initialUrlMediaPlayer(
                                    "sp_" + guideInfo.id,
                                    guideInfo.spName,
                                    guideInfo.spIntro,
                                    guideInfo.spImages,
                                    guideInfo.spVideo,
                                    guideInfo.spVideoPreview,
                                    guideInfo.spVoice,
                                    true);
                        }
                    });
                    previewBtn.setVisibility(View.VISIBLE);
                } else {
                    previewBtn.setVisibility(View.GONE);
                }

                // A schedule list already on the guide is used directly and opens with status
                // true. Otherwise the list is loaded asynchronously and opens with status false.
                // The button's visibility is decided only when that callback runs.
                if (guideInfo.scheduleList != null && guideInfo.scheduleList.size() > 0) {
                    eventBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GuideInfoActivity.this, ScheduleActivity.class);
                            intent.putExtra("guide_id", guideInfo.id);
                            intent.putExtra("data", guideInfo.scheduleList);
                            intent.putExtra("status", true);
                            startActivity(intent);
                        }
                    });
                    eventBtn.setVisibility(View.VISIBLE);
                } else {
                    new DBGetScheduleEventList(this, guideInfo.id, new DBGetScheduleEventList.GetScheduleEventListMethod() {
                        @Override
                        public void afterGetScheduleEventList(final ArrayList<ScheduleObject> result) {
                            if (result != null && result.size() > 0) {
                                eventBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(GuideInfoActivity.this, ScheduleActivity.class);
                                        intent.putExtra("guide_id", guideInfo.id);
                                        intent.putExtra("data", result);
                                        intent.putExtra("status", false);
                                        startActivity(intent);
                                    }
                                });
                                eventBtn.setVisibility(View.VISIBLE);
                            } else {
                                eventBtn.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                if ("puzzle".equals(guideInfo.mode)) {
                    rankBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // When no user is stored, an empty token is sent to the
                                // leaderboard page.
                                String userToken =
                                        StaticVarRestore.userO != null ?
                                                StaticVarRestore.userO.getUserToken()
                                                : "";
                                Intent intent = new Intent(GuideInfoActivity.this, GameWebActivity.class);
                                intent.putExtra("guide_id", guideInfo.id);
                                intent.putExtra("user_token", userToken);
                                intent.putExtra("title", getString(R.string.rank_tag));
                                intent.putExtra("url", "https://app.example/puzzle/team/leaderboard");
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    rankBtn.setVisibility(View.VISIBLE);
                } else {
                    rankBtn.setVisibility(View.GONE);
                }

                // The shop listener is cleared when there is no merchandise, so a reload cannot
                // leave an old handler behind.
                if(guideInfo.hasMerch > 0) {
                    redeemBtn.setVisibility(View.VISIBLE);
                    setTicketPurchaseOnClickListener(guideInfo.id, guideInfo, shopBtn, true);
                    shopBtn.setVisibility(View.VISIBLE);
                } else {
                    shopBtn.setOnClickListener(null);
                    shopBtn.setVisibility(View.GONE);
                    redeemBtn.setVisibility(View.GONE);
                }

                if (guideInfo.hasTicket > 0) {
                    purchaseManagementBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no user object, a tap does nothing. A user whose isValid is 0
                            // gets the register prompt instead of the ticket list.
                            UserObject userObj = getUserObject();
                            if (userObj != null) {
                                if (userObj.getIsValid() == 0) {
                                    // An earlier prompt is cancelled before the field is
                                    // overwritten, so the old dialog is not left showing.
                                    if (registerDialog != null && registerDialog.isShowing()) {
                                        registerDialog.cancel();
                                    }
                                    registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null,
                                            new SystemDialog.SystemDialogMethod() {
                                                // Both prompt buttons only cancel the dialog.
                                                @Override
                                                public void systemDialogOnClick() {
                                                    if (registerDialog != null) {
                                                        registerDialog.cancel();
                                                    }
                                                }
                                            }, new SystemDialog.SystemDialogMethod() {
                                                @Override
                                                public void systemDialogOnClick() {
                                                    if (registerDialog != null) {
                                                        registerDialog.cancel();
                                                    }
                                                }
                                            });
                                    if (registerDialog != null) {
                                        registerDialog.show();
                                    }
                                } else {
                                    Intent intent = new Intent(GuideInfoActivity.this, TicketGroupListActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("guide_id", guideInfo.id);
                                    bundle.putString("guide_name", guideInfo.name);
                                    intent.putExtra("data", bundle);
                                    intent.putExtra("tab", "ticket");
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                    purchaseManagementBtn.setVisibility(View.VISIBLE);
                } else {
                    purchaseManagementBtn.setOnClickListener(null);
                    purchaseManagementBtn.setVisibility(View.GONE);
                }

                // The reservation value is handed to the web view under the "spot_video_id" extra.
                final String guideReservation = guideInfo.guideReservation;
                if (guideReservation != null && guideReservation.length() > 0) {
                    reservationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(GuideInfoActivity.this, WebViewActivity.class);
                                intent.putExtra("title", getString(R.string.reservation));
                                intent.putExtra("spot_video_id", guideReservation);
                                intent.putExtra("back_handle", false);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {

                            }
                        }
                    });
                    reservationBtn.setVisibility(View.VISIBLE);
                } else {
                    reservationBtn.setOnClickListener(null);
                    reservationBtn.setVisibility(View.GONE);
                }

                // Despite the variable name, this holds guideSurveys. The button shows only when
                // the text parses as a non-empty JSON array. The tokener check rejects a JSON
                // object or a plain value, and malformed JSON hides the button through the catch.
                String purchaseList = guideInfo.guideSurveys;
                boolean hasSurvey = false;
                try {
                    if (purchaseList != null && new JSONTokener(purchaseList).nextValue() instanceof JSONArray
                            && new JSONArray(purchaseList).length() > 0) {
                        hasSurvey = true;
                        surveyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GuideInfoActivity.this, SurveyListActivity.class);
                                intent.putExtra("guide_id", guideInfo.id);
                                startActivity(intent);
                            }
                        });
                    }
                    if (!hasSurvey) {
                        surveyBtn.setOnClickListener(null);
                        surveyBtn.setVisibility(View.GONE);
                    } else {
                        surveyBtn.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    surveyBtn.setOnClickListener(null);
                    surveyBtn.setVisibility(View.GONE);
                }

                // Only a data change rebuilds the image pager, the comment avatar and the cover
                // ad. Everything else on this screen is refreshed on every call.
                if (dataChange) {

                    // A non-null adPreviewList, even an empty one, selects the ad pager over the
                    // plain image pager.
                    boolean hasAds = guideInfo.adPreviewList != null;
                    boolean hasCoverAds = guideInfo.adCoverList != null;

                    if (!hasAds) {
                        if (isNetwork) {
                            String[] imageRes = null;
                            // When displayImgUrl is null, no adapter is set and the pager keeps
                            // whatever it showed before. An empty string shows only the cover URL.
                            // Otherwise the comma list follows the cover. For example,
                            // "a.jpg,b.jpg" gives [url, a.jpg, b.jpg].
                            if (guideInfo.displayImgUrl != null) {
                                if ("".equals(guideInfo.displayImgUrl)) {
                                    imageRes = new String[]{guideInfo.url};
                                } else {
                                    String[] stageImages = guideInfo.displayImgUrl.split(",");
                                    int arrayLength = stageImages.length + 1;
                                    imageRes = new String[arrayLength];
                                    imageRes[0] = guideInfo.url;
                                    for (int i = 0; i < stageImages.length; i++) {
                                        imageRes[i + 1] = stageImages[i];
                                    }
                                }
                                if (imageRes != null && imageRes.length > 0) {
                                    imagePager.setAdapter(new ImagePagerAdapter(this, imageRes, isNetwork));
                                    indicator.attachToPager(imagePager);
                                    imagePager.setVisibility(View.VISIBLE);
                                    bottomShadow.setVisibility(View.VISIBLE);
                                    indicator.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // In offline mode the cover is read from the guide's local folder.
                            // Stage images come from the database unless displayImgUrl is exactly
                            // "". A null displayImgUrl still passes this test, so the database is
                            // queried.
                            String[] imageRes = new String[]{"file://" + Constant.IMAGE_FOLDER_PATH + guideInfo.id + "/guideImage.jpg"};
                            ArrayList<String> imgResList = new ArrayList<String>();
                            imgResList.add(imageRes[0]);
                            if (!"".equals(guideInfo.displayImgUrl)) {
                                ArrayList<StagePlayObject> spList = CallDBSQLMethod.getStageListData(guideInfo.id, this);
                                if (spList != null && spList.size() > 0) {
                                    for (StagePlayObject spData : spList) {
                                        // Only image index 0 of each stage is added, one page per
                                        // stage, in database order.
                                        imgResList.add(spData.getStageImageUriByFileName(Integer.toString(0)).toString());
                                    }
                                }
                            }
                            int tempLen = imgResList.size();
                            imageRes = new String[tempLen];
                            imgResList.toArray(imageRes);
                            if (imageRes != null && imageRes.length > 0) {
                                imagePager.setAdapter(new ImagePagerAdapter(this, imageRes, isNetwork));
                                indicator.attachToPager(imagePager);
                                imagePager.setVisibility(View.VISIBLE);
                                bottomShadow.setVisibility(View.VISIBLE);
                                indicator.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // ads cover
                        String urlCover = guideInfo.url;
                        String resCover = "file://" + Constant.IMAGE_FOLDER_PATH + guideInfo.id + "/guideImage.jpg";
                        ArrayList<AdObject> adList = new ArrayList<AdObject>();
                        AdObject adObject = new AdObject(urlCover, resCover);
                        adList.add(adObject);
                        if (guideInfo.adPreviewList.size() > 0) {
                            // The shuffle reorders guideInfo's own list in place, so the ad order
                            // changes on each data reload. The guide cover always stays at page 0.
                            Collections.shuffle(guideInfo.adPreviewList);
                            adList.addAll(guideInfo.adPreviewList);
                        }
                        imagePager.setAdapter(new AdImagePagerAdapter(this, adList));
                        indicator.attachToPager(imagePager);
                        imagePager.setVisibility(View.VISIBLE);
                        bottomShadow.setVisibility(View.VISIBLE);
                        indicator.setVisibility(View.VISIBLE);
                    }
                    imagePager.setVisibility(View.VISIBLE);

                    updateUserIconView(commentUserImage);

                    // initial ads
                    if (hasCoverAds) {
                        if (guideInfo.adCoverList != null && guideInfo.adCoverList.size() > 0) {
                            // Only the first cover ad is ever shown or clicked.
                            final ArrayList<AdObject> coverList = guideInfo.adCoverList;
                            try {
                                guideCoverAd.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.loading_icon02));
                                try {
                                    // The cached local ad file is tried first with an offline-only
                                    // policy. onError then falls back to the remote image URL.
                                    String strUri = "file://" + Constant.IMAGE_FOLDER_PATH + guideInfo.id + "/ad/" + "ad_" + coverList.get(0).getId() + ".jpg";
                                    Picasso.with(this)
                                            .load(strUri)
                                            .networkPolicy(NetworkPolicy.OFFLINE)
                                            .placeholder(R.drawable.loading_icon02)
                                            .noFade()
                                            .into(guideCoverAd, new Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError() {
                                                    Picasso.with(GuideInfoActivity.this)
                                                            .load(coverList.get(0).getImageUrl())
                                                            .placeholder(R.drawable.loading_icon02)
                                                            .noFade()
                                                            .into(guideCoverAd);
                                                }
                                            });
                                } catch (Exception e) {
                                    Log.d("GuideInfoActivity", "Cancel guide left cover ad display");
                                }
                                guideCoverAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click is recorded by the database task first. The ad
                                        // link opens only from its callback.
                                        new DBSaveAdVisitRecordAsynctask(GuideInfoActivity.this, new DBSaveAdVisitRecordAsynctask.DBUpdateGameRecordMethod() {
                                            @Override
                                            public void afterDBUpdateGameRecord(String result) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coverList.get(0).getLink()));
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException ex) {

                                                }
                                            }
                                        }, coverList.get(0).getId(), "click");
                                    }
                                });
                                guideCoverAd.setVisibility(View.VISIBLE);
                                divAd.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Log.d("GuideInfoActivity", "no cover ad");
                                guideCoverAd.setVisibility(View.GONE);
                                divAd.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The like frame is disabled on every load.
                likeFrame.setEnabled(false);

                shareFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushShareAction(guideInfo.id, guideInfo.name, guideInfo.description);
                    }
                });

                setDownloadBtnColor(R.color.light_orange2);

                AnimationTools.setOnReleaseBounceDownEffect(GuideInfoActivity.this, downloadCancelBtn, downloadCancelBtn, guideInfo.id, true);

                // The download thread is kept in a static field and created lazily, so every
                // screen shares the same queue.
                if (StaticVarRestore.downloadService == null) {
                    StaticVarRestore.downloadService = new DownloadAllGameStageDataThread(this);
                }
                if(StaticVarRestore.downloadService != null) {
                    if(StaticVarRestore.downloadService.gameDownloadQueue != null) {
                        boolean downloadNotReload = false;
                        // This looks for this guide in the shared download queue. Status 1 shows
                        // the percentage with cancel, and status 0 shows the waiting text. Any
                        // other status keeps the install text, which is set only on the first
                        // load. A match skips updateButtonBackground.
                        for(GameDownloadObject webO: StaticVarRestore.downloadService.gameDownloadQueue) {
                            if(webO.getGameId() == guideInfo.id) {
                                // The install label is set only on the first load, so a reload
                                // does not overwrite the progress text.
                                if(first) {
                                    downloadBtn.setText(R.string.install_status);
                                }
                                setDownloadBtnColor(R.color.light_orange2);
                                switch (webO.getDownloadStatus()) {
                                    case 1:
                                        downloadBtn.setEnabled(false);
                                        downloadCancelBtn.setVisibility(View.VISIBLE);
                                        downloadBtn.setText(webO.getDownloadPerProgress() + "% | " + getString(R.string.download_cancel_status));
                                        break;
                                    case 0:
                                        downloadBtn.setText(R.string.download_status);
                                        downloadBtn.setEnabled(false);
                                        downloadCancelBtn.setVisibility(View.VISIBLE);
                                        break;
                                }
                                downloadNotReload = true;
                                break;
                            }
                        }
                        if(!downloadNotReload) {
                            updateButtonBackground(first, guideInfo, null);
                        }
                    } else {
                        updateButtonBackground(first, guideInfo, null);
                    }
                } else {
                    updateButtonBackground(first, guideInfo, null);
                }

                // A like count of zero or less hides the counter.
                if (guideInfo.favoriteCount > 0) {
                    likeCountText.setText(Integer.toString(guideInfo.favoriteCount));
                    likeCountText.setVisibility(View.VISIBLE);
                } else {
                    likeCountText.setVisibility(View.GONE);
                }
                updateRecommend(guideInfo.favorite);

                downloadComment();
                // Banner ads load only in network mode and when noAd is not 1.
                if (isNetwork && guideInfo.noAd != 1) {
                    initialBannerAds();
                }

                //recommend information
                if (guideInfo.recommendLabel > 0) {
                    recommendIcon.setImageBitmap(
                            GetRecyclableBitmap.img_catch(this, R.drawable.icon_recommend_blue));
                    recommendText.setText(
                            "puzzle".equals(guideInfo.mode)
                                    ? R.string.home_recommend_game
                                    : R.string.home_recommend_guide);
                    recommendFrame.setVisibility(View.VISIBLE);
                }

                // The action flag is one-shot. It is cleared before acting so a later reload
                // cannot start the download again. A paid guide goes to guideObtain only when
                // hasPurchased is 1, and an unpurchased paid guide does nothing here. A free guide
                // starts its download directly.
                if (action) {
                    action = false;
                    if(guideInfo.price > 0) {
                        if (guideInfo.hasPurchased == 1) {
                            guideObtain(downloadBtn, guideInfo);
                        }
                    } else {
                        executeGuideDownload(false);
                    }
                }
            }
        }
    }

    /**
     * Builds the banner at most once while a load is pending or done; a failed load clears the
     * flag so a later call can retry.
     */
    private void initialBannerAds() {
        if (adLoad) {
            return;
        }

        adLoad = true;

        final RelativeLayout adFrame = (RelativeLayout) findViewById(R.id.adFrame);
        adBannerFrame = (FrameLayout) findViewById(R.id.adBannerFrame);
        // Posted so the work runs on the UI thread after the frame is attached.
        adBannerFrame.post(new Runnable() {
            @Override
            public void run() {
                // Banner spans the screen minus 30dp; e.g. a 1080 px screen at density 3 gives
                // 1080 − 90 = 990 px.
                int bannerWidth = StaticVarRestore.screenWidth - (int) BitmapUtils.convertDpToPixel(GuideInfoActivity.this, 30);

                adBannerView = new AdView(GuideInfoActivity.this);
                adBannerView.setAdUnitId(getString(R.string.admob_unit_id_guide_info_banner));
                // Clears any earlier AdView so the frame never holds two banners.
                adBannerFrame.removeAllViews();
                adBannerFrame.addView(adBannerView);
                adBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The outer ad frame stays hidden until an ad actually loads, and is not
                        // touched once the activity is finishing.
                        if (!isFinishing() && adFrame != null) {
                            adFrame.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e(Integer.toString(loadAdError.getCode()), loadAdError.getMessage());
                        adLoad = false;
                    }
                });

                AdSize adSize = getAdSize(bannerWidth);
                adBannerView.setAdSize(adSize);
                AdRequest adRequest = new AdRequest.Builder().build();
                adBannerView.loadAd(adRequest);
            }
        });
    }

    /**
     * Converts a pixel width to dp for an adaptive anchored banner; e.g. 990 px at density 3 gives
     * 330 dp. A width of 0 falls back to the full display width.
     */
    private AdSize getAdSize(final int refWidth) {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = refWidth;

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * flow values: 0 error, 1 and 3 for the F1 and F2 replies, 2 success with a non-null ArGame.
     */
    public interface GuideInfoListener {
        void onDownloaded(int flow, ArGame arGame);
    }

    /**
     * Scrolls so the view sits about a third of the scroll view's height below the top; e.g. a
     * view at y 1200 in a 900 px tall ScrollView scrolls to 900.
     */
    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        Point childOffset = new Point();
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);

        int height = scrollViewParent.getHeight();
        scrollViewParent.smoothScrollTo(0, childOffset.y - height / 3);
    }

    /**
     * Sums left and top offsets while walking up the parent chain until it reaches the scroll
     * view. The view must lie inside that ScrollView; otherwise the walk reaches a parent that is
     * not a ViewGroup and the cast throws.
     */
    private void getDeepChildOffset(final ViewGroup parent, final ViewParent child, final View descendant, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) child;
        accumulatedOffset.x += descendant.getLeft();
        accumulatedOffset.y += descendant.getTop();

        if (parentGroup.equals(parent))
            return;

        getDeepChildOffset(parent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Builds a geo URI that centres on the point and labels it; e.g. "25.03", "121.56", "Tour"
     * gives geo:25.03,121.56?q=25.03,121.56(Tour).
     */
    public Intent viewOnMap(String lat, String lng, String gameName) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        String uri = String.format("geo:%s,%s?q=%s,%s(%s)", lat, lng, lat, lng, gameName);
        Uri gmmIntentUri = Uri.parse(uri);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        return mapIntent;
    }

    public void pushShareAction(long game_id, String game_name, String game_intro) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String tmp_url = "https://guides.example/guide/" + game_id + "/preview";
        // Intros longer than 20 characters are cut to 20 plus "...", so a 25-character intro
        // becomes 23 characters. A null intro is concatenated as the text null.
        if (game_intro != null && game_intro.length() > 20) {
            game_intro = game_intro.substring(0, 20) + "...";
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, game_name + "\n" + game_intro + "\n" + tmp_url + "\n-" + getString(R.string.from) + " " + getString(R.string.app_name_ch_en));
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_game)));
    }

    /**
     * -1 means no type and returns null without scanning; the first matching id wins and no match
     * also returns null.
     */
    public String getTypeName(int typeId, ArrayList<IntegerStringPair> gameTypeArray) {
        if (typeId == -1) {
            return null;
        }

        for (IntegerStringPair tmp_object : gameTypeArray) {
            if (tmp_object.getInteger() == typeId) {
                return tmp_object.getString();
            }
        }
        return null;
    }

    /**
     * Starts a background thread that queues a GET request for one guide and reports through the
     * listener with a flow code: 0 for error or unknown reply, 1 for F1, 3 for F2 and 2 with the
     * parsed ArGame on success.
     */
    public void getGuideInfo(final Context context, final ArrayList<NameValuePair> pairs, final GuideInfoListener listener) {
        getGuideInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // Appends to the caller's list, so reusing the same list for a second call adds
                // another client_os pair.
                pairs.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                String tmp_url = ApiConnection.addGetDataToUrl("https://guides.example/api/guide/info", pairs);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, tmp_url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Parse the response on a worker thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing RtnCode throws into the outer catch, which reports
                                    // flow 0.
                                    String rtnCode = response.getString("RtnCode");
                                    // These three callbacks run on the parsing thread, while the
                                    // success and fallback paths post to the UI thread.
                                    if ("E".equals(rtnCode)) {
                                        listener.onDownloaded(0, null);
                                    } else if ("F1".equals(rtnCode)) {
                                        listener.onDownloaded(1, null);
                                    } else if ("F2".equals(rtnCode)) {
                                        listener.onDownloaded(3, null);
                                    } else if ("S".equals(rtnCode)) {
                                        // Every required field below uses a throwing getter, so
                                        // one missing or mistyped key aborts the whole parse and
                                        // reports flow 0.
                                        JSONObject tmp_obj = response.getJSONObject("RtnData");

                                        String guide_image = tmp_obj.getString("guide_image");
                                        final int guide_id = tmp_obj.getInt("guide_id");

                                        String guide_name = tmp_obj.getString("guide_name");
                                        String guide_intro = tmp_obj.getString("guide_intro");
                                        Bitmap loadingIcon = GetRecyclableBitmap.img_catch(context, R.drawable.loading_icon);

                                        int guide_type = tmp_obj.getInt("guide_type");

                                        int guide_rank_count = tmp_obj.getInt("guide_rank_count");
                                        String guide_spot_image_list = tmp_obj.getString("guide_spot_image_list");
                                        String user_name = tmp_obj.getString("user_nickname");

                                        double guide_rank = tmp_obj.getDouble("guide_rank");
                                        String guide_last_update_time = tmp_obj.getString("guide_update_time");
                                        String guide_region = tmp_obj.getString("city_name");
                                        String guide_region_eng = tmp_obj.getString("city_name_eng");
                                        String guide_region_jp = tmp_obj.getString("city_name_jp");
                                        int guide_version = tmp_obj.getInt("guide_version");

                                        int guide_zip_version = tmp_obj.getInt("guide_zip_version");
                                        int guide_pop_version = tmp_obj.getInt("guide_pop_version");
                                        int guide_view_count = tmp_obj.getInt("guide_view_count");

                                        String guide_small_image = tmp_obj.getString("guide_small_image");
                                        String guide_medium_image = tmp_obj.getString("guide_medium_image");

                                        long user_id = tmp_obj.getLong("user_id");
                                        String user_image = tmp_obj.getString("user_image");

                                        int is_publicity = tmp_obj.getInt("guide_publicity");
                                        long price = tmp_obj.getLong("guide_price");

                                        int is_purchased = 0;

                                        // is_purchased is only read for priced guides; a free
                                        // guide keeps 0 even if the server sends the key.
                                        if (price > 0) {
                                            is_purchased = tmp_obj.getInt("is_purchased");

                                            // A confirmed purchase is also recorded on the current
                                            // user, when one exists.
                                            if (is_purchased == 1) {
                                                UserObject mUserObject = getUserObject();
                                                if (mUserObject != null) {
                                                    mUserObject.addOwnedGuide(guide_id, context);
                                                }
                                            }
                                        }

                                        boolean is_spot_voice = tmp_obj.getInt("guide_spot_voice_check") == 1;
                                        int is_indoor = tmp_obj.getInt("guide_indoor_or_outdoor");

                                        int has_merch = 0;
                                        int has_ticket = 0;

                                        String ad_base = null;
                                        String ad_preview = null;
                                        // The advertisement block is optional; without it both ad
                                        // fields stay null.
                                        try {
                                            JSONObject ad_object = tmp_obj.getJSONObject("advertisement");
                                            ad_preview = ad_object.getString("preview");
                                            ad_base = ad_object.getString("cover");
                                        } catch (Exception e) {
                                            Log.d("GuideInfoActivity", "No Ad");
                                        }

                                        // has_merchandise and has_ticket are optional and default
                                        // to 0 when absent or not an integer.
                                        try {
                                            has_merch = tmp_obj.getInt("has_merchandise");
                                        } catch (Exception e) {

                                        }

                                        try {
                                            has_ticket = tmp_obj.getInt("has_ticket");
                                        } catch (Exception e) {

                                        }

                                        String zip_link = tmp_obj.getString("guide_zip");
                                        String popLink = tmp_obj.getString("guide_pop_url");
                                        String qrCode = tmp_obj.getString("guide_qrcode");
                                        String guide_mode = tmp_obj.getString("guide_mode");
                                        double guide_index_gps_lat = tmp_obj.getDouble("guide_index_gps_lat");
                                        double guide_index_gps_long = tmp_obj.getDouble("guide_index_gps_long");

                                        String guide_zip_size = tmp_obj.getString("guide_zip_size");

                                        int isFavorite = tmp_obj.getInt("is_favorite");
                                        int favoriteCount = tmp_obj.getInt("guide_favorite_count");

                                        String estimatedTimeHour = tmp_obj.getString("guide_estimated_time_hour");
                                        String estimatedTimeMinute = tmp_obj.getString("guide_estimated_time_minute");
                                        int puzzleDifficulty = tmp_obj.getInt("guide_puzzle_difficulty");
                                        int language = tmp_obj.getInt("guide_language");

                                        String guideReservation = tmp_obj.getString("guide_reservation");
                                        String guideSurvey = tmp_obj.getString("survey");
                                        ArrayList<ScheduleObject> scheduleList = new ArrayList<>();
                                        JSONArray scheduleArray = tmp_obj.getJSONArray("schedule");
                                        // Each schedule entry is tied to this guide's id; any
                                        // entry missing a field fails the whole response.
                                        for (int i = 0; i < scheduleArray.length(); i++) {
                                            JSONObject scheduleObject = scheduleArray.getJSONObject(i);
                                            int scheduleId = scheduleObject.getInt("schedule_id");
                                            String title = scheduleObject.getString("schedule_name");
                                            String description = scheduleObject.getString("schedule_description");
                                            String image = scheduleObject.getString("schedule_image");
                                            scheduleList.add(new ScheduleObject(scheduleId, title, description, image, guide_id, null));
                                        }

                                        String hashtags = tmp_obj.getString("guide_hashtag");
                                        String functionLink = tmp_obj.getString("function_link");
                                        int noAd = tmp_obj.getInt("guide_no_ad");

                                        int recommendLabel = tmp_obj.getInt("guide_recommend_label");
                                        String priceText = tmp_obj.getString("guide_price_text");

                                        final ArGame arGame = new ArGame(guide_id, loadingIcon, guide_name, guide_intro, guide_image, guide_rank, guide_type, guide_rank_count, guide_spot_image_list, user_name, guide_last_update_time, guide_region, guide_region_eng, guide_region_jp, guide_version, guide_zip_version, guide_pop_version, guide_view_count, guide_small_image, guide_medium_image, is_publicity, price, is_spot_voice, new UserObject(user_id, user_image, user_name, -1, -1, -1), null, is_indoor, ad_preview, ad_base, zip_link, popLink, guide_mode, guide_index_gps_lat, guide_index_gps_long, guide_zip_size,
                                                estimatedTimeHour, estimatedTimeMinute, puzzleDifficulty);

                                        arGame.setHasPurchased(is_purchased);
                                        arGame.setHasMerch(has_merch);
                                        arGame.setQRCode(qrCode);
                                        arGame.setHasTicket(has_ticket);
                                        arGame.setFavorite(isFavorite);
                                        arGame.setFavoriteCount(favoriteCount);
                                        arGame.setLanguage(language);
                                        arGame.setGuideSurveys(guideSurvey);
                                        // Store surveys
                                        updateSurvey(guideSurvey);
                                        arGame.setGuideReservation(guideReservation);
                                        // An empty schedule array leaves the ArGame's own default
                                        // schedule list untouched.
                                        if(scheduleList.size() > 0) arGame.setScheduleList(scheduleList);
                                        arGame.setHashTags(hashtags);
                                        arGame.setFunctionLink(functionLink);
                                        arGame.setNoAd(noAd);
                                        arGame.setRecommendLabel(recommendLabel);
                                        arGame.setPriceDisplay(priceText);

                                        JSONArray spotPreviewArray = tmp_obj.getJSONArray("spot_preview");
                                        // Only the first spot preview is used; an empty array
                                        // leaves the preview unset.
                                        if (spotPreviewArray.length() > 0) {
                                            JSONObject spotPreview = spotPreviewArray.getJSONObject(0);
                                            String title = spotPreview.getString("name");
                                            String image_array_string = spotPreview.getString("image_array");
                                            // image_array arrives as a string holding JSON, so it
                                            // is parsed a second time.
                                            JSONArray image_array = new JSONArray(image_array_string);
                                            String tmpTitle = spotPreview.getString("intro");
                                            String voice = spotPreview.getString("voice");
                                            String[] tmp_images = new String[image_array.length()];
                                            for (int i = 0; i < image_array.length(); i++) {
                                                String url = image_array.getString(i);
                                                tmp_images[i] = url;
                                            }
                                            String video = spotPreview.getString("video_url");
                                            String video_thumb = spotPreview.getString("video_thumbnail");
                                            arGame.setSpotPreview(title, tmpTitle, tmp_images, voice, video, video_thumb);
                                        }

                                        // The local copy is refreshed only for guides already
                                        // downloaded, matched by game_id; other guides are not
                                        // written.
                                        if (CallDBSQLMethod.getDownloadGuide(context, guide_id) != null) {
                                            ContentValues tmp_value = new ContentValues();
                                            tmp_value.put("user_id", user_id);
                                            tmp_value.put("user_name", user_name);

                                            tmp_value.put("game_name", guide_name);
                                            tmp_value.put("game_img", guide_image);
                                            tmp_value.put("game_intro", guide_intro);
                                            tmp_value.put("publicity", is_publicity);
                                            tmp_value.put("game_region", guide_region);
                                            tmp_value.put("game_region_eng", guide_region_eng);
                                            tmp_value.put("game_region_jp", guide_region_jp);
                                            tmp_value.put("game_small_img", guide_small_image);
                                            tmp_value.put("game_medium_img", guide_medium_image);

                                            tmp_value.put("game_stage_image", guide_spot_image_list);
                                            // The database keeps the raw integer, while the ArGame
                                            // holds it as a boolean (1 means true).
                                            tmp_value.put("game_stage_voice_check", tmp_obj.getInt("guide_spot_voice_check"));

                                            tmp_value.put("game_indoor_or_outdoor", is_indoor);

                                            tmp_value.put("guide_mode", guide_mode);

                                            tmp_value.put("guide_index_gps_lat", guide_index_gps_lat);
                                            tmp_value.put("guide_index_gps_long", guide_index_gps_long);

                                            tmp_value.put("guide_zip_size", guide_zip_size);

                                            tmp_value.put("guide_estimated_time_hour", estimatedTimeHour);
                                            tmp_value.put("guide_estimated_time_minute", estimatedTimeMinute);
                                            tmp_value.put("guide_puzzle_difficulty", puzzleDifficulty);

                                            tmp_value.put("guide_rank", guide_rank);
                                            tmp_value.put("guide_rank_count", guide_rank_count);
                                            tmp_value.put("game_type", guide_type);

                                            tmp_value.put("guide_hashtag", hashtags);
                                            tmp_value.put("guide_no_ad", noAd);
                                            tmp_value.put("guide_recommend_label", recommendLabel);

                                            CallDBSQLMethod.UpdateDataBaseData(context, tmp_value, "game_data", "game_id = " + guide_id);
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs before the listener so the menu is rebuilt
                                                // for the newly loaded guide.
                                                invalidateOptionsMenu();
                                                listener.onDownloaded(2, arGame);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onDownloaded(0, null);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    Log.d("GuideInfoActivity", e.toString());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onDownloaded(0, null);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP error maps to the same flow 0 as a failed parse.
                        listener.onDownloaded(0, null);
                    }
                });
                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(request);
            }
        });
        getGuideInfo.start();
    }

    private void updateSurvey(final String surveyString) {
        // A null or empty string leaves existing survey rows in place.
        if (surveyString == null || surveyString.length() == 0) {
            return;
        }

        try {
            // The table is cleared before inserting; a malformed entry part way through leaves
            // only the rows inserted before it.
            CallDBSQLMethod.clearTableData(this, "survey_data");
            JSONArray surveyArray = new JSONArray(surveyString);
            for (int i = 0; i < surveyArray.length(); i++) {
                JSONObject surveyObj = surveyArray.getJSONObject(i);
                int id = surveyObj.getInt("id");
                int guideId = surveyObj.getInt("guide_id");

                ContentValues tmp_values = new ContentValues();
                tmp_values.put("id", id);
                tmp_values.put("guide_id", guideId);
                // The full JSON object is stored so fields beyond id and guide_id stay available.
                tmp_values.put("data", surveyObj.toString());

                CallDBSQLMethod.InsertDataBaseData(this, "survey_data", tmp_values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current user's picture, caching it to a local file on success and falling back to
     * that file and then the app icon on failure.
     */
    private void updateUserIconView(final ImageView userImage) {
        final UserObject userInfo = getUserObject();
        if (userImage != null && userInfo != null) {
            String userImageString = userInfo.getUserImage();
            // The signed-in user's picture is stored under a fixed file name, while other users'
            // pictures are keyed by their id.
            final boolean fSelf = userInfo.getUserId() == StaticVarRestore.tempUserId;

            // Held in a field because Picasso keeps only a weak reference to a Target, and an
            // unreferenced target can be collected before the image arrives.
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        userImage.setImageBitmap(bitmap);
                        // Saving the file is done off the UI thread; the bitmap is already shown
                        // at this point.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String filename = "user_" + userInfo.getUserId() + "_image.png";
                                filename = fSelf ? "userImage.png" : filename;
                                FilesMkdir.mkdirsImageUrlPathFile(GuideInfoActivity.this, userInfo.getUserImage(), Constant.USER_FOLDER_PATH, filename);
                            }
                        }).start();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // Must build the same path the success branch writes to, or the cached copy is
                    // never found.
                    String filePath = "file://" + Constant.USER_FOLDER_PATH + "user_" + userInfo.getUserId() + "_image.png";
                    filePath = fSelf ? "file://" + Constant.USER_FOLDER_PATH + "userImage.png" : filePath;

                    Picasso.with(GuideInfoActivity.this).load(Uri.parse(filePath)).into(userImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // Last fallback when neither the network image nor the cached file can
                            // be loaded.
                            Picasso.with(GuideInfoActivity.this).load(R.drawable.icon).into(userImage);
                        }
                    });
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            Picasso.with(this).load(userImageString).into(imageTarget);
        }
    }

    /*
     * Shows one guide's comment section: the signed-in user's own comment with its reply, up to three
     * comments from the guide's list, and a link to the full list. The data comes from the guide
     * comment list endpoint for guideInfo, and the view fields are filled only from the UI thread.
     */

    /**
     * Fetches the comment list for guideInfo and fills the comment views. guideInfo must be set
     * before this is called, because its id is read on the worker thread. Each call starts a new
     * thread and a new request, and a later response overwrites the views filled by an earlier
     * one.
     */
    public void downloadComment() {

        // This thread only builds the URL and queues the request. The network work runs in the
        // Volley queue, and the response comes back in the listener below.
        downloadComment = new Thread(new Runnable() {
            @Override
            public void run() {
                UserObject userObj = getUserObject();
                // With no signed-in user, -1 is still sent as user_id, so the request always
                // carries both parameters.
                long userId = -1;
                if (userObj != null) {
                    userId = userObj.getUserId();
                }
                ArrayList<NameValuePair> dataBuilderList = new ArrayList<>();
                dataBuilderList.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                dataBuilderList.add(new BasicNameValuePair("guide_id", Long.toString(guideInfo.id)));
                String apiUrl = ApiConnection.addGetDataToUrl("https://app.example/api/guide/comment/list", dataBuilderList);
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Volley calls response listeners on the main thread. Parsing and
                                // the database write below are moved to a separate thread so they
                                // stay off it, and the view work goes back through runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // "-" is what the "more comments" label shows when the
                                        // response is not "S", when the guide object is null, or
                                        // when it has no rank count.
                                        String guideCount = "-";
                                        ArrayList<CommentObject> commentList = null;
                                        try {
                                            // Only RtnCode "S" is parsed. "E", "F1" and any other
                                            // code fall through and leave guideCount at "-" and
                                            // commentList at null. userComment and
                                            // StaticVarRestore.hasGuideComment then keep the
                                            // values from the previous call.
                                            String RtnCode = response.getString("RtnCode");
                                            if (!"E".equals(RtnCode)) {
                                                if (!"F1".equals(RtnCode)) {
                                                    if ("S".equals(RtnCode)) {
                                                        JSONObject jsonData = response.getJSONObject("RtnData");
                                                        JSONObject jsonGuide = null;
                                                        // getString turns a JSON null into the text "null".
                                                        // Comparing against it skips getJSONObject, which
                                                        // would throw on a null value and abort the whole
                                                        // parse.
                                                        if (!"null".equals(jsonData.getString("guide"))) {
                                                            jsonGuide = jsonData.getJSONObject("guide");
                                                        }
                                                        if (jsonGuide != null) {
                                                            if (jsonGuide.has("guide_rank_count")) {
                                                                guideCount = jsonGuide.getString("guide_rank_count");
                                                            }
                                                        }
                                                        // "self" is the signed-in user's own comment. When
                                                        // it is JSON null, userComment is cleared. The
                                                        // own-comment views are then left as they were,
                                                        // because the UI block below only runs for a
                                                        // non-null userComment.
                                                        if (!"null".equals(jsonData.getString("self"))) {
                                                            JSONObject jsSelf = jsonData.getJSONObject("self");
                                                            if (jsSelf != null) {
                                                                // The argument order must match the CommentObject
                                                                // constructor. The list parser below uses the same
                                                                // order, so change both together.
                                                                userComment = new CommentObject(jsSelf.getInt("guide_comment_rank"), jsSelf.getString("guide_comment_content"), jsSelf.getString("guide_comment_update_time"), jsSelf.getLong("user_id"), jsSelf.getString("user_nickname"), jsSelf.getString("user_image"), jsSelf.getString("guide_comment_reply_user_name"), jsSelf.getString("guide_comment_reply_update_time"), jsSelf.getString("guide_comment_reply_content"));
                                                                String userImage = jsSelf.getString("user_image");
                                                                // The stored user_data row gets the image the server
                                                                // returned, and it is written before
                                                                // getUserTokenData is called so that call sees the
                                                                // new value.
                                                                ContentValues cv = new ContentValues();
                                                                cv.put("user_image", userImage);
                                                                CallDBSQLMethod.UpdateDataBaseData(GuideInfoActivity.this, cv, "user_data", null);
                                                                CallDBSQLMethod.getUserTokenData(GuideInfoActivity.this);
                                                            }
                                                        }else{
                                                            userComment = null;
                                                        }
                                                        // The flag is true only for a comment with text and
                                                        // a rating of at least 1. A null comment or a rating
                                                        // of 0 or less counts as no comment.
                                                        if (userComment != null && userComment.comment != null && userComment.rating > 0) {
                                                            StaticVarRestore.hasGuideComment = true;
                                                        } else {
                                                            StaticVarRestore.hasGuideComment = false;
                                                        }
                                                        // An empty list is detected by its text form "[]".
                                                        // In that case commentList stays null, which sends
                                                        // the UI to the "no comment" branch rather than
                                                        // filling the slots.
                                                        if (!"[]".equals(jsonData.getString("list"))) {
                                                            JSONArray jsArray = jsonData.getJSONArray("list");
                                                            commentList = new ArrayList<>();
                                                            for (int i = 0; i < jsArray.length(); i++) {
                                                                // A list element that is not an object, or is
                                                                // missing a field, throws JSONException. The catch
                                                                // below then keeps the comments parsed so far, and
                                                                // any userComment or guideCount already set.
                                                                JSONObject js = jsArray.getJSONObject(i);
                                                                commentList.add(new CommentObject(js.getInt("guide_comment_rank"), js.getString("guide_comment_content"), js.getString("guide_comment_update_time"), js.getLong("user_id"), js.getString("user_nickname"), js.getString("user_image"), js.getString("guide_comment_reply_user_name"), js.getString("guide_comment_reply_update_time"), js.getString("guide_comment_reply_content")));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // commentList is assigned more than once, so the Runnable
                                        // cannot capture it. It is copied into a final local
                                        // first, and null stays null.
                                        ArrayList<CommentObject> bufferCommentList = null;
                                        if (commentList != null) {
                                            bufferCommentList = new ArrayList<>(commentList);
                                        }
                                        final ArrayList<CommentObject> cList = bufferCommentList;
                                        // guideCount is copied into a final local for the same
                                        // capture rule.
                                        final String fGuideCount = guideCount;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Own comment: star n is shown "on" when rank > n -
                                                // 1. For example, a rank of 3 turns stars 1 to 3 on
                                                // and 4 to 5 off. A rank of 0 or less turns all five
                                                // off, and a rank above 5 turns all five on.
                                                if (userComment != null) {
                                                    int rank = userComment.rating;
                                                    if (rank > 0) {
                                                        commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 1) {
                                                        commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 2) {
                                                        commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 3) {
                                                        commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 4) {
                                                        commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    // The comment text is set even when it is null or
                                                    // empty, unlike the name and date below, which are
                                                    // hidden when empty.
                                                    commentMessage.setText(userComment.comment);
                                                    if (userComment.userName != null && userComment.userName.length() > 0) {
                                                        commentName.setText(userComment.userName);
                                                        commentName.setVisibility(View.VISIBLE);
                                                    } else {
                                                        commentName.setVisibility(View.GONE);
                                                    }
                                                    // An empty date hides the view, so there is no blank
                                                    // gap under the name.
                                                    if (userComment.date != null && userComment.date.length() > 0) {
                                                        commentDate.setText(userComment.date);
                                                        commentDate.setVisibility(View.VISIBLE);
                                                    } else {
                                                        commentDate.setVisibility(View.GONE);
                                                    }
                                                    // The own comment's avatar comes from
                                                    // updateUserIconView rather than from
                                                    // userComment.userImage.
                                                    updateUserIconView(commentUserImage);
                                                    // The reply block shows only when the reply text is
                                                    // non-empty. The reply name and date are set without
                                                    // their own checks.
                                                    if (userComment.replyComment != null && userComment.replyComment.length() > 0) {
                                                        replyName.setText(userComment.replyName);
                                                        replyDate.setText(userComment.replyDate);
                                                        replyContent.setText(userComment.replyComment);
                                                        replyView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        replyView.setVisibility(View.GONE);
                                                    }
                                                }
                                                // The three slots are filled only when the list has
                                                // at least one comment. With no list, the slots keep
                                                // whatever they showed before, and only the label
                                                // below changes.
                                                if (cList != null && cList.size() > 0) {
                                                    // There are exactly three slots. Comments after
                                                    // index 2 are never shown here, and any slot without
                                                    // a comment is hidden.
                                                    for (int i = 0; i < 3; i++) {
                                                        // This is declared inside the loop, so each click
                                                        // listener captures the comment of its own slot.
                                                        CommentObject commentObj;
                                                        switch (i) {
                                                            case 0:
                                                                if (cList.size() > i) {
                                                                    commentObj = cList.get(i);
                                                                    if (commentObj != null) {

                                                                        // resize(300, 0) scales the photo to a width of 300
                                                                        // and lets Picasso derive the height from the aspect
                                                                        // ratio. The placeholder shows while it loads.
                                                                        if (commentObj.userImage != null && commentObj.userImage.length() > 0) {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(commentObj.userImage)
                                                                                    .resize(300, 0)
                                                                                    .placeholder(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment1Image);
                                                                        } else {
                                                                            // With no photo URL, the default drawable is loaded
                                                                            // into the same view. A slot reused on a later
                                                                            // refresh then does not keep the previous
                                                                            // commenter's photo.
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment1Image);
                                                                        }
                                                                        // The listener is replaced on every refresh, so a
                                                                        // tap opens the profile of the comment now in this
                                                                        // slot. The user id is passed as "id", and
                                                                        // overridePendingTransition(0, 0) switches screens
                                                                        // without animation.
                                                                        comment1Image.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                Intent intent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                                                                                intent.putExtra("id", commentObj.userId);
                                                                                startActivity(intent);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        });
                                                                        // The name and date are set as they come, even when
                                                                        // empty. Only the content view is hidden when it is
                                                                        // empty.
                                                                        comment1Name.setText(commentObj.userName);
                                                                        comment1Date.setText(commentObj.date);
                                                                        String comment = commentObj.comment;
                                                                        if (comment != null && comment.length() > 0) {
                                                                            comment1Content.setText(commentObj.comment);
                                                                            comment1Content.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            comment1Content.setVisibility(View.GONE);
                                                                        }
                                                                        // Slot stars all use the same image and show the
                                                                        // rating through alpha. Star 1 is always full, and
                                                                        // star n is full when rank > n - 1, otherwise 0.1.
                                                                        // For example, a rank of 3 gives 1, 1, 1, 0.1, 0.1,
                                                                        // and a rank of 0 still shows one full star.
                                                                        int rank = commentObj.rating;
                                                                        comment1Star1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star1.setAlpha(1f);
                                                                        if (rank > 1) {
                                                                            comment1Star2.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star2.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 2) {
                                                                            comment1Star3.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star3.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 3) {
                                                                            comment1Star4.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star4.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 4) {
                                                                            comment1Star5.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star5.setAlpha(0.1f);
                                                                        }
                                                                        // The slot is made visible only after its content is
                                                                        // filled, so a half-filled slot is never shown.
                                                                        comment1.setVisibility(View.VISIBLE);
                                                                        // The reply block follows the same rule as the own
                                                                        // comment: it is shown only for non-empty reply
                                                                        // text.
                                                                        if (commentObj.replyComment != null && commentObj.replyComment.length() > 0) {
                                                                            replyName1.setText(commentObj.replyName);
                                                                            replyDate1.setText(commentObj.replyDate);
                                                                            replyContent1.setText(commentObj.replyComment);
                                                                            replyView1.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            replyView1.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        comment1.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    comment1.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                            case 1:
                                                                // Same layout as slot 1, using the second comment
                                                                // and the comment2 views.
                                                                if (cList.size() > i) {
                                                                    commentObj = cList.get(i);
                                                                    if (commentObj != null) {

                                                                        if (commentObj.userImage != null && commentObj.userImage.length() > 0) {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(commentObj.userImage)
                                                                                    .resize(300, 0)
                                                                                    .placeholder(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment2Image);
                                                                        } else {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment2Image);
                                                                        }
                                                                        // As in slot 1, the listener captures this slot's
                                                                        // comment and opens that user's profile.
                                                                        comment2Image.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                Intent intent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                                                                                intent.putExtra("id", commentObj.userId);
                                                                                startActivity(intent);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        });
                                                                        comment2Name.setText(commentObj.userName);
                                                                        comment2Date.setText(commentObj.date);
                                                                        String comment = commentObj.comment;
                                                                        if (comment != null && comment.length() > 0) {
                                                                            comment2Content.setText(commentObj.comment);
                                                                            comment2Content.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            comment2Content.setVisibility(View.GONE);
                                                                        }
                                                                        // Same alpha rule as slot 1: star 1 is always full
                                                                        // and the others are 0.1 unless rank > n - 1.
                                                                        int rank = commentObj.rating;
                                                                        comment2Star1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star1.setAlpha(1f);
                                                                        if (rank > 1) {
                                                                            comment2Star2.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star2.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 2) {
                                                                            comment2Star3.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star3.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 3) {
                                                                            comment2Star4.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star4.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 4) {
                                                                            comment2Star5.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star5.setAlpha(0.1f);
                                                                        }
                                                                        comment2.setVisibility(View.VISIBLE);
                                                                        if (commentObj.replyComment != null && commentObj.replyComment.length() > 0) {
                                                                            replyName2.setText(commentObj.replyName);
                                                                            replyDate2.setText(commentObj.replyDate);
                                                                            replyContent2.setText(commentObj.replyComment);
                                                                            replyView2.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            replyView2.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        comment2.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    comment2.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                            case 2:
                                                                // Same layout as slot 1, using the third comment and
                                                                // the comment3 views.
                                                                if (cList.size() > i) {
                                                                    commentObj = cList.get(i);
                                                                    if (commentObj != null) {

                                                                        if (commentObj.userImage != null && commentObj.userImage.length() > 0) {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(commentObj.userImage)
                                                                                    .resize(300, 0)
                                                                                    .placeholder(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment3Image);
                                                                        } else {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment3Image);
                                                                        }
                                                                        // As in slot 1, the listener captures this slot's
                                                                        // comment and opens that user's profile.
                                                                        comment3Image.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                Intent intent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                                                                                intent.putExtra("id", commentObj.userId);
                                                                                startActivity(intent);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        });
                                                                        comment3Name.setText(commentObj.userName);
                                                                        comment3Date.setText(commentObj.date);
                                                                        String comment = commentObj.comment;
                                                                        if (comment != null && comment.length() > 0) {
                                                                            comment3Content.setText(commentObj.comment);
                                                                            comment3Content.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            comment3Content.setVisibility(View.GONE);
                                                                        }
                                                                        // Same alpha rule as slot 1: star 1 is always full
                                                                        // and the others are 0.1 unless rank > n - 1.
                                                                        int rank = commentObj.rating;
                                                                        comment3Star1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star1.setAlpha(1f);
                                                                        if (rank > 1) {
                                                                            comment3Star2.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star2.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 2) {
                                                                            comment3Star3.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star3.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 3) {
                                                                            comment3Star4.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star4.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 4) {
                                                                            comment3Star5.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star5.setAlpha(0.1f);
                                                                        }
                                                                        comment3.setVisibility(View.VISIBLE);
                                                                        if (commentObj.replyComment != null && commentObj.replyComment.length() > 0) {
                                                                            replyName3.setText(commentObj.replyName);
                                                                            replyDate3.setText(commentObj.replyDate);
                                                                            replyContent3.setText(commentObj.replyComment);
                                                                            replyView3.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            replyView3.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        comment3.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    comment3.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                        }
                                                    }

                                                    // The count comes from the guide object, not from
                                                    // the list size, so it can exceed the three comments
                                                    // shown. It reads "(-)" when no count came back.
                                                    userCommentExpand.setText(getString(R.string.more_comment) + "(" + fGuideCount + ")");
                                                    userCommentExpand.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(GuideInfoActivity.this, CommentListActivity.class);
                                                            // The full list is opened for the same guide, passed
                                                            // as "guide_id".
                                                            intent.putExtra("guide_id", guideInfo.id);
                                                            startActivity(intent);
                                                        }
                                                    });

                                                } else {
                                                    // With no comments, the listener is cleared, so
                                                    // tapping the label does nothing. The earlier slots
                                                    // are not hidden here.
                                                    userCommentExpand.setText(R.string.no_comment);
                                                    userCommentExpand.setOnClickListener(null);
                                                }
                                                // Each jump flag is cleared before its scroll is
                                                // posted, so it applies to one refresh only and
                                                // later refreshes do not scroll again.
                                                if (jumpToSelfComment) {
                                                    jumpToSelfComment = false;
                                                    // The 300 ms delay lets the visibility changes above
                                                    // go through layout before scrolling. Otherwise the
                                                    // target's position could still be stale. The
                                                    // isFinishing check skips the scroll if the screen
                                                    // is closing.
                                                    commentFrame.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!isFinishing()) {
                                                                scrollToView(scrollView, commentFrame);
                                                            }
                                                        }
                                                    }, 300);
                                                }
                                                // When both flags are set, both scrolls are posted
                                                // with the same delay, and this one runs second, so
                                                // the view ends at the "more comments" label.
                                                if (jumpToGuideComment) {
                                                    jumpToGuideComment = false;
                                                    userCommentExpand.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!isFinishing()) {
                                                                scrollToView(scrollView, userCommentExpand);
                                                            }
                                                        }
                                                    }, 300);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            // A failed request changes nothing on screen, and the flags and the
                            // previous views stay as they were.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(jsObjRequest);
            }
        });
        downloadComment.start();
    }

    interface FavoriteHandler {
        void onUpdate(int fFavoriteCount);
    }

    // =============================================================================================
    // -------------------------- Update recommendation -------------------------------
    // =============================================================================================
    private void updateRecommend(final int fRecommend) {

        LikeFrameOnClickListener onClickListener = null;
        // fRecommend is 0 for not favourited and 1 for favourited. Any other value shows the "off"
        // icon with a listener that only warns.
        if (fRecommend == 0) {
            likeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_favorite_off));
            onClickListener = new LikeFrameOnClickListener(0, new FavoriteHandler() {
                @Override
                public void onUpdate(final int newCount) {

                    // onUpdate can be called from the worker thread (the catch in updateFavorite)
                    // as well as from Volley callbacks, so all view changes are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A negative count means the request failed. The icon and listener
                            // then stay in their current state, and only the network message is
                            // shown.
                            if (newCount >= 0) {
                                // A successful add flips the frame to the "on" state. This
                                // rebuilds the listener, so the next tap sends a removal.
                                updateRecommend(1);
                                if (guideInfo != null)
                                    guideInfo.favoriteCount = newCount;

                                // A count of 0 hides the label rather than showing "0".
                                if (newCount > 0) {
                                    likeCountText.setText(Integer.toString(newCount));
                                    likeCountText.setVisibility(View.VISIBLE);
                                } else {
                                    likeCountText.setVisibility(View.GONE);
                                }
                                Toast.makeText(GuideInfoActivity.this, R.string.add_favorite, Toast.LENGTH_LONG).show();
                                // Other screens listening for "update_user_info" refresh the
                                // user's data after the favourite list changes.
                                LocalBroadcastManager.getInstance(GuideInfoActivity.this).sendBroadcast(new Intent("update_user_info"));

                            } else
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            // The frame is re-enabled and the progress dialog closed on success
                            // and failure alike. Otherwise a failed request would leave the button
                            // dead.
                            likeFrame.setEnabled(true);
                            closeProgressDialog();
                        }
                    });
                }
            });
        } else if (fRecommend == 1) {
            likeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_favorite_on));
            onClickListener = new LikeFrameOnClickListener(1, new FavoriteHandler() {
                @Override
                public void onUpdate(final int newCount) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (newCount >= 0) {
                                // A successful removal flips the frame back to the "off" state.
                                // The next tap then sends an add again.
                                updateRecommend(0);
                                if (guideInfo != null)
                                    guideInfo.favoriteCount = newCount;

                                if (newCount > 0) {
                                    likeCountText.setText(Integer.toString(newCount));
                                    likeCountText.setVisibility(View.VISIBLE);
                                } else {
                                    likeCountText.setVisibility(View.GONE);
                                }
                                Toast.makeText(GuideInfoActivity.this, R.string.remove_favorite, Toast.LENGTH_LONG).show();
                                LocalBroadcastManager.getInstance(GuideInfoActivity.this).sendBroadcast(new Intent("update_user_info"));
                            } else
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            likeFrame.setEnabled(true);
                            closeProgressDialog();
                        }
                    });
                }
            });

        } else {
            likeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_favorite_off));
            // Status -1 with no handler: onClick returns at the status check before any request,
            // so the null handler is never called.
            onClickListener = new LikeFrameOnClickListener(-1, null);
        }
        // The listener is replaced on every call, so the status it captured always matches the
        // icon just drawn.
        likeFrame.setOnClickListener(onClickListener);
        likeFrame.setAlpha(1.0F);
        likeFrame.setEnabled(true);
    }

    private class LikeFrameOnClickListener implements View.OnClickListener {

        int status;
        FavoriteHandler handler;

        LikeFrameOnClickListener(final int fStatus, final FavoriteHandler fHandler) {
            status = fStatus;
            handler = fHandler;
        }

        @Override
        public void onClick(View v) {

            // A negative status stops at the warning toast before the user check, so no request is
            // sent for that state.
            if (status < 0) {
                Toast.makeText(getApplicationContext(), R.string.recommend_warning, Toast.LENGTH_SHORT).show();
                return;
            } else if (!checkUserValidWithHint())
                return;

            // The frame stays disabled until the handler's UI runnable re-enables it. This keeps a
            // second tap from sending a duplicate toggle.
            likeFrame.setEnabled(false);
            showProgressDialog();

            // Toggle: currently off (0) sends "1", currently on (1) sends "0"
            updateFavorite(handler, Integer.toString(status == 0 ? 1 : 0));
        }
    }

    /**
     * Posts the favourite change for guideInfo.id from a new thread. fStatus is "1" to add and "0"
     * to remove. The result goes back only through fHandler, with -1 for any failure.
     */
    private void updateFavorite(final FavoriteHandler fHandler, final String fStatus) {

        // The field keeps only the most recent thread, since each call overwrites it.
        updateFavorite = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // -------- Set postdata ----------
                    ArrayList<NameValuePair> postData = new ArrayList<>();
                    UserObject userObject = getUserObject();
                    // With no user object, user_id is sent as -1.
                    long userId = -1;
                    if (userObject != null)
                        userId = userObject.getUserId();

                    postData.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                    // This dereferences guideInfo without the null check used in the callbacks. If
                    // guideInfo is null it throws, and the catch below reports -1.
                    postData.add(new BasicNameValuePair("guide_id", Integer.toString(guideInfo.id)));
                    postData.add(new BasicNameValuePair("status", fStatus));
                    // -------- convert to string --------
                    final String data = ApiConnection.convertPostData(postData);

                    // ========== Request to API ==========
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/api/user/guide/favorite/update",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        String RtnCode = jsonResponse.getString("RtnCode");
                                        // Only "S" counts as success. Any other code, a body that
                                        // is not JSON, or a missing "RtnData" or
                                        // "guide_favorite_count" ends in onUpdate(-1), so the
                                        // handler is called once on every path.
                                        if ("S".equals(RtnCode)) {
                                            JSONObject RtnData = jsonResponse.getJSONObject("RtnData");
                                            int favoriteCount = RtnData.getInt("guide_favorite_count");

                                            fHandler.onUpdate(favoriteCount);

                                        } else
                                            fHandler.onUpdate(-1);

                                    } catch (JSONException e) {
                                        fHandler.onUpdate(-1);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    fHandler.onUpdate(-1);
                                }
                            }
                    ) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            return data.getBytes();
                        }
                    };
                    MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

                } catch (Exception e) {
                    e.printStackTrace();
                    // This catch runs on the worker thread. The handler posts its view work to the
                    // UI thread itself.
                    fHandler.onUpdate(-1);
                }
            }
        });
        updateFavorite.start(); // execute thread
    }

    // =============================================================================================
    // -------------------------- Set shortclicklistener of comment  --------------------------------
    // =============================================================================================
    private void showCommentView() {

        // With no earlier comment, the comment screen gets rating 0 and a null content extra.
        int Rating = 0;
        String comment = null;
        if (userComment != null) {
            Rating = userComment.rating;
            comment = userComment.comment;
        }

        Intent commentView = new Intent(GuideInfoActivity.this, CommentActivity.class);
        commentView.putExtra("guide_id", guideInfo.id);
        commentView.putExtra("guide_comment_rank", Rating);
        commentView.putExtra("guide_comment_content", comment);

        // Request code 0 identifies the comment screen's result.
        startActivityForResult(commentView, 0);
    }

    // =============================================================================================
    // ----------------------------- Set Ticket purchase OnClick listener -----------------------
    // =============================================================================================
    private void setTicketPurchaseOnClickListener(final long guideId, final ArGame game, final View view, final boolean checkData) {

        // With checkData false, a tap first asks the server whether the guide can be downloaded.
        // With it true, a tap goes straight to the shop through onTicketPurchase.
        if (!checkData) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    final UserObject userO = getUserObject();
                    // With no user object, the tap does nothing: no dialog, no request.
                    if (userO != null) { // Check User object
                        if (userO.getIsValid() == 0) { // check user valid
                            // Any register dialog still showing is cancelled before a new one is
                            // built, so only one is on screen.
                            if (registerDialog != null && registerDialog.isShowing())
                                registerDialog.cancel();

                            registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null)
                                        registerDialog.cancel();
                                }
                            }, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null)
                                        registerDialog.cancel();
                                }
                            });
                            if (registerDialog != null)
                                registerDialog.show();
                        } else {
                            // The flag and the disabled view together block repeat taps. Both are
                            // cleared by the timer below, not by the request's response.
                            if (!isTicketPurchaseProcessing) {
                                isTicketPurchaseProcessing = true;
                                showProgressDialog();
                                view.setEnabled(false);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            ArrayList<NameValuePair> postData = new ArrayList<>();
                                            long user_id = -1;
                                            if (userO != null)
                                                user_id = userO.getUserId();
                                            else {
                                                CallDBSQLMethod.getUserTokenData(GuideInfoActivity.this);
                                                if (userO != null)
                                                    user_id = userO.getUserId();
                                            }
                                            postData.add(new BasicNameValuePair("user_id", Long.toString(user_id)));
                                            postData.add(new BasicNameValuePair("guide_id", Integer.toString(game.id)));
                                            postData.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));
                                            // -------- convert to string --------
                                            final String data = ApiConnection.convertPostData(postData);

                                            // ========== Request to Check Guide AR download ==========
                                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/api/guide/download/check",
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            try {
                                                                JSONObject jsonResponse = new JSONObject(response);
                                                                String RtnCode = jsonResponse.getString("RtnCode");
                                                                // "RtnMessage" is read for every code, so a response
                                                                // without it goes to the JSON catch even when the
                                                                // code is "S1". For "S2" it carries the share code
                                                                // sent to the transfer request.
                                                                final String RtnMsg = jsonResponse.getString("RtnMessage");
                                                                boolean showBuy = false;
                                                                boolean showShareCodeVerify = false;
                                                                // The progress dialog is closed before branching.
                                                                // Only the share-code confirm path opens it again.
                                                                closeProgressDialog();

                                                                // S1 means download now, S2 means a share code
                                                                // applies, and F1 means the guide must be bought.
                                                                // Any other code shows the generic error.
                                                                if ("S1".equals(RtnCode))// Can download AR
                                                                {
                                                                    executeGuideDownload(false);

                                                                } else if ("S2".equals(RtnCode)) // need share code
                                                                    showShareCodeVerify = true;
                                                                else if ("F1".equals(RtnCode)) // need to buy the guide
                                                                    showBuy = true;
                                                                else { // Another error
                                                                    Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                }

                                                                // The flags are set first and acted on after the
                                                                // code check. A single response therefore leads to
                                                                // exactly one of download, share-code dialog, shop
                                                                // or error toast.
                                                                if (showShareCodeVerify) {
                                                                    final Dialog shareCodeDialog = SystemDialog.getDefaultDialogForm2(GuideInfoActivity.this, getString(R.string.notice), getString(R.string.share_code_auto_hint),
                                                                            getString(R.string.cancel), null, getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                                                @Override
                                                                                public void systemDialogOnClick() {

                                                                                    // The dialog opens on the UI thread before the
                                                                                    // worker starts, and each response path below closes
                                                                                    // it.
                                                                                    showProgressDialog();

                                                                                    new Thread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {

                                                                                                // -------- Set postdata ----------
                                                                                                ArrayList<NameValuePair> postData = new ArrayList<>();
                                                                                                // With no user object, an empty token is sent.
                                                                                                String userToken = "";
                                                                                                if(userO != null)
                                                                                                    userToken = userO.getUserToken();

                                                                                                postData.add(new BasicNameValuePair("user_token", userToken));
                                                                                                postData.add(new BasicNameValuePair("share_code", RtnMsg));
                                                                                                postData.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));

                                                                                                // -------- convert to string --------
                                                                                                final String data = ApiConnection.convertPostData(postData);

                                                                                                // ========== Request to transfer purchased item by share code ==========
                                                                                                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/api/user/purchased_item/transfer",
                                                                                                        new Response.Listener<String>() {
                                                                                                            @Override
                                                                                                            public void onResponse(String response) {
                                                                                                                try {

                                                                                                                    JSONObject jsonResponse = new JSONObject(response);
                                                                                                                    String RtnCode = jsonResponse.getString("RtnCode");
                                                                                                                    closeProgressDialog();

                                                                                                                    // S1 (transferred) and F2 (no share code needed now)
                                                                                                                    // both go on to the download.
                                                                                                                    if ("S1".equals(RtnCode))// Success
                                                                                                                    {
                                                                                                                        //------- download Guide ar file -----------------------
                                                                                                                        executeGuideDownload(false);

                                                                                                                    } else if ("F1".equals(RtnCode)) // Share code invalid
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                                                                    else if ("F2".equals(RtnCode)) { // Not need share code now
                                                                                                                        executeGuideDownload(false);
                                                                                                                    } else if ("F3".equals(RtnCode)) // Not start yet
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                                                                    else if ("F4".equals(RtnCode)) // expired
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                                                                    else { // Another error
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                                                                    }

                                                                                                                } catch (JSONException e) {
                                                                                                                    e.printStackTrace();
                                                                                                                    closeProgressDialog();
                                                                                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                                }
                                                                                                            }
                                                                                                        },
                                                                                                        new Response.ErrorListener() {
                                                                                                            @Override
                                                                                                            public void onErrorResponse(VolleyError error) {

                                                                                                                closeProgressDialog();
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                            }
                                                                                                        }
                                                                                                ) {
                                                                                                    @Override
                                                                                                    public byte[] getBody() throws AuthFailureError {
                                                                                                        return data.getBytes();
                                                                                                    }
                                                                                                };
                                                                                                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

                                                                                            } catch (Exception ex) {
                                                                                                ex.printStackTrace();
                                                                                                // This catch runs on the worker thread, so the
                                                                                                // dialog and toast are moved to the UI thread.
                                                                                                runOnUiThread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {

                                                                                                        closeProgressDialog();
                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }
                                                                                    }).start();
                                                                                }
                                                                            });
                                                                    shareCodeDialog.show();

                                                                } else if (showBuy) // Need buy ar guide
                                                                {
                                                                    Intent shopIntent = new Intent(GuideInfoActivity.this, ShopActivity.class);
                                                                    // The shop gets the guideId argument as text under
                                                                    // "guide_id". Request code 3 marks its result.
                                                                    shopIntent.putExtra("guide_id", Long.toString(guideId));
                                                                    startActivityForResult(shopIntent, Constant.REQUEST_WEB_SHOP);
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                closeProgressDialog();
                                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {

                                                            closeProgressDialog();
                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();

                                                        }
                                                    }
                                            ) {
                                                @Override
                                                public byte[] getBody() throws AuthFailureError {
                                                    return data.getBytes();
                                                }
                                            };
                                            MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            closeProgressDialog();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        }
                                    }
                                }).start();

                                // ------------------- resume button ---------------------
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The flag is written from the Timer thread. The view is
                                        // re-enabled through handler because views may only be
                                        // touched on the UI thread.
                                        isTicketPurchaseProcessing = false;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                view.setEnabled(true);
                                            }
                                        });
                                    }
                                }, 1000); // 1000 ms to wait
                            }
                        }
                    }
                }
            });
        }
        else{
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    UserObject userO = getUserObject();
                    long userId = -1;
                    if (userO != null)
                        userId = userO.getUserId();
                    userId = userId < 0 ? StaticVarRestore.tempUserId : userId;

                    // The same 1000 ms guard as the server-check path, applied before going to the
                    // shop.
                    if(!isTicketPurchaseProcessing){
                        isTicketPurchaseProcessing = true;
                        view.setEnabled(false);

                        onTicketPurchase(guideId, game, userId);
                        // ------------------- resume button ---------------------
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isTicketPurchaseProcessing = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setEnabled(true);
                                    }
                                });
                            }
                        }, 1000); // 1000 ms to wait
                    }
                }
            });
        }
    }

    /**
     * Opens the shop for guideId only for a valid user. An invalid user (getIsValid() == 0) gets
     * the register dialog, and a null user gets nothing.
     */
    private void onTicketPurchase(final long guideId, final ArGame game, final long userId) {
        final UserObject userO = getUserObject();
        if (userO != null) { // Check User object
            if (userO.getIsValid() == 0) { // check user valid
                if (registerDialog != null && registerDialog.isShowing())
                    registerDialog.cancel();

                // Both buttons of the register dialog only cancel it. Any further step comes from
                // SystemDialog itself.
                registerDialog = SystemDialog.registerCheckDialog(this, null, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (registerDialog != null)
                            registerDialog.cancel();
                    }
                }, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (registerDialog != null)
                            registerDialog.cancel();
                    }
                });
                if (registerDialog != null)
                    registerDialog.show();
            } else {

                Intent shopIntent = new Intent(GuideInfoActivity.this, ShopActivity.class);
                shopIntent.putExtra("guide_id", Long.toString(guideId));
                // Request code 3 is shared with the shop opened after an "F1" check, so both
                // results return the same way.
                startActivityForResult(shopIntent, Constant.REQUEST_WEB_SHOP);
            }
        }
    }

	/*
	 * Shows one guide and drives its download, purchase, play and update buttons.
	 */

	/**
	 * Puzzle guides need a valid user before download. Storage permission is requested, and the
	 * download starts only once it is granted.
	 */
	private void executeGuideDownload(final boolean update) {
		ArGame game = guideInfo;
		if (game == null)
			return;

		if ("puzzle".equals(game.mode)) {
			if (!checkUserValidWithHint())
				return;
		}

		PermissionUtils.PermissionListener mPermissionListener = new PermissionUtils.PermissionListener() {
			@Override
			public void onPermissionGranted() {
				// Disabled while downloading. handleDownloadFinish re-enables it on success,
				// failure or cancel, and onFailed below when the guide can't be refreshed first.
				downloadBtn.setEnabled(false);
				downloadCancelBtn.setVisibility(View.VISIBLE);
				downloadBtn.setText(R.string.download_status);
				setDownloadBtnColor(R.color.light_orange2);
				getGuideInfoById(game.id, hasGuide, new DataListener() {
					@Override
					public void onFailed() {
						// As after a failed download, the button comes back for another try.
						downloadBtn.setText(R.string.download_fail_status);
						updateButtonBackground(false, game, null);
						downloadBtn.setEnabled(true);
						downloadCancelBtn.setVisibility(View.GONE);
					}

					@Override
					public void onLoaded(boolean getErrorFromAcquiringData, boolean isLoading) {
						// Reads guideInfo as it stands when loading finishes, not the game
						// captured before the request.
						ArGame gameObject = guideInfo;
						final ArGame gameInfo = gameObject;

						// 通知
						StaticVarRestore.downloadNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						StaticVarRestore.downloadNotificationBuilder = new Notification.Builder(GuideInfoActivity.this);

						StaticVarRestore.downloadNotificationBuilder
								.setContentTitle(gameInfo.name)
								.setContentText(getString(R.string.download_status))
								.setSmallIcon(R.drawable.app_icon_white)
								.setLargeIcon(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.p_logo_rgb_color_tylpe01));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							String channelId = "my_channel_01";
							String channelName = getString(R.string.notification);
							int importance = NotificationManager.IMPORTANCE_DEFAULT;
							NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
							// A null sound keeps repeated progress updates silent. Once a channel
							// with this id exists, later changes to its sound or importance here
							// have no effect.
							mChannel.setSound(null, null);
							StaticVarRestore.downloadNotificationManager.createNotificationChannel(mChannel);
							StaticVarRestore.downloadNotificationBuilder.setChannelId(channelId);
						}

						Intent downloadActivityIntent = new Intent(GuideInfoActivity.this, HomePageActivity.class);
						// Reuses an existing HomePageActivity on top of the task and clears
						// anything above it, instead of stacking a new copy.
						downloadActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						downloadActivityIntent.putExtra("notification_pending_id", 0);
						downloadActivityIntent.putExtra("game_id", gameInfo.id);
						downloadActivityIntent.putExtra("game_name", gameInfo.name);
						downloadActivityIntent.putExtra("game_intro", gameInfo.description);
						downloadActivityIntent.putExtra("game_medium_img", gameInfo.url);
						downloadActivityIntent.putExtra("guide_user_name", gameInfo.author);
						downloadActivityIntent.putExtra("game_avg_rank", gameInfo.stars);
						downloadActivityIntent.putExtra("game_update_time", gameInfo.date);
						downloadActivityIntent.putExtra("game_type", gameInfo.type);
						downloadActivityIntent.putExtra("game_stage_image", gameInfo.displayImgUrl);
						downloadActivityIntent.putExtra("game_region", gameInfo.city);
						downloadActivityIntent.putExtra("game_region_eng", gameInfo.cityEng);
						downloadActivityIntent.putExtra("guide_user_id", gameInfo.userObj.getUserId());
						downloadActivityIntent.putExtra("game_version", gameInfo.version);
						downloadActivityIntent.putExtra("guide_zip_version", gameInfo.zipVersion);
						downloadActivityIntent.putExtra("guide_pop_version", gameInfo.popVersion);
						downloadActivityIntent.putExtra("game_download_num", gameInfo.viewTimes);
						downloadActivityIntent.putExtra("game_rank_count", gameInfo.gradeTimes);
						downloadActivityIntent.putExtra("publicity", gameInfo.privacy);
						downloadActivityIntent.putExtra("game_small_img", gameInfo.url);
						downloadActivityIntent.putExtra("guide_user_image_url", gameInfo.userObj.getUserImage());
						downloadActivityIntent.putExtra("guide_user_auth", gameInfo.userObj.getUserIdentity());
						downloadActivityIntent.putExtra("guide_game_create_num", gameInfo.userObj.getGuideNum());
						downloadActivityIntent.putExtra("guide_game_recommend_num", gameInfo.userObj.getFavoriteNum());
						downloadActivityIntent.putExtra("game_stage_voice_check", gameInfo.hasSound);
						downloadActivityIntent.putExtra("game_relation_array", gameInfo.relationGuideArray);
						downloadActivityIntent.putExtra("game_indoor_or_outdoor", gameInfo.isIndoor);
						downloadActivityIntent.putExtra("ad_preview", gameInfo.parsePreviewAdListToJson());
						downloadActivityIntent.putExtra("ad_cover", gameInfo.parseCoverAdListToJson());
						downloadActivityIntent.putExtra("guide_zip", gameInfo.guideZipUrl);
						downloadActivityIntent.putExtra("guide_pop_url", gameInfo.guidePopUrl);

						if (update) {
							downloadActivityIntent.putExtra("notification_pending_id", 0);
						}
						// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending
						// intent with the same code, so tapping the notification opens the extras
						// of the latest download only.
						PendingIntent resultPendingIntent = PendingIntent.getActivity(GuideInfoActivity.this, 0, downloadActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						StaticVarRestore.downloadNotificationBuilder.setContentIntent(resultPendingIntent);

						//通知不會被滑掉
						StaticVarRestore.downloadNotificationBuilder.setOngoing(true);

						// The download thread is shared through a static field. It is created once
						// and reused by later downloads.
						if (StaticVarRestore.downloadService == null)
							StaticVarRestore.downloadService = new DownloadAllGameStageDataThread(GuideInfoActivity.this);
						StaticVarRestore.downloadService.createNewThread(StaticVarRestore.downloadNotificationBuilder, GuideInfoActivity.this, gameObject, null, 0, update);
					}
				});
			}
		};

		if (permissionListenerHashMap == null)
			permissionListenerHashMap = new HashMap<>();

		// The listener is stored under request code 2, the same code passed to requestPermission
		// below, so the permission result can be routed back to it. Both must stay in step.
		permissionListenerHashMap.put(2, mPermissionListener);
		PermissionUtils.requestPermission(GuideInfoActivity.this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,},
				getString(R.string.permission_request_download), 2, mPermissionListener);
	}

	public interface doAfterUpdateButtonBg {
		void afterUpdate();
	}

	private void updateButtonBackground(final boolean update_from_download, final ArGame game, final doAfterUpdateButtonBg afterUpdate) {
		// Results for a guide other than the one shown are ignored.
		if (game.id != guideInfo.id) {
			return;
		}

		final UserObject userObj = getUserObject();
		boolean owned = false;
		if (userObj != null) {
			owned = userObj.isGuideOwned(game.id);
		}

		boolean finalOwned = owned;
		new DBCheckGameDataStatus(GuideInfoActivity.this, new DBCheckGameDataStatus.DBCheckGameDataStatusMethod() {
			@Override
			public void afterDBCheckGameDataStatus(Integer gameDataStatus) {
				// 0 offers purchase or download, 1 play, 2 update. Any other status just clears
				// hasGuide.
				switch (gameDataStatus) {
					case 0:
						hasGuide = false;
						// A paid guide that is neither owned nor purchased gets the ticket button.
						// When called after a download, the button is left as it is.
						if ((game.price > 0L) && !finalOwned && (game.hasPurchased == 0)) {
							if (!update_from_download) {
								setTicketPurchaseOnClickListener(game.id, game, downloadBtn, false);
								// 尚未售票
								downloadBtn.setText(game.priceDisplay);
								setDownloadBtnColor(R.color.light_orange2);
							}
						} else {
							setDownloadButtonOnClickListener(game);
						}
						break;
					case 1:
						hasGuide = true;
						setPlayGameButtonOnClickListener(game);
						break;
					case 2:
						hasGuide = true;
						setUpdateGameButtonOnClickListener(game);
						break;
					default:
						hasGuide = false;
						break;
				}
				// Rebuilds the options menu after hasGuide may have changed.
				invalidateOptionsMenu();

				if (afterUpdate != null) {
					afterUpdate.afterUpdate();
				}
			}
		}, game.id, game.version);
	}

	public void setDownloadButtonOnClickListener(ArGame gameObject) {
		downloadBtn.setText(R.string.download_game);
		setDownloadBtnColor(R.color.light_orange2);
		setDownloadBtnOnClickListener(gameObject);
	}

	private void handleDownloadFinish(final GameDownloadObject resultObject) {
		final ArGame game = guideInfo;
		if (isFinishing() || game == null) {
			return;
		}
		if (resultObject == null) {
			return;
		}
		// Posted so the button changes run on the handler's looper, not on the caller's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 2 is success, 3 failure, 4 cancel.
				if (resultObject.getDownloadStatus() == 2) {
					if (guideInfo.id == game.id) {
						updateButtonBackground(false, game, null);
						downloadBtn.setEnabled(true);
						downloadCancelBtn.setVisibility(View.GONE);
						// -1 means no spot to open. The spot is cleared even while paused, so it
						// is used at most once.
						if (directSpot != -1) {
							if (!isOnPause) {
								//進入頁面後直接進入那個點位的內容
								startProceed(game.id, directSpot);
							}
							directSpot = -1;
						}
					}

					if (game.id == guideInfo.id) {
						loadGuideInfo();
					}
				} else if (resultObject.getDownloadStatus() == 3) {
					if (guideInfo.id == game.id) {
						downloadBtn.setText(R.string.download_fail_status);
						updateButtonBackground(false, game, null);
						downloadBtn.setEnabled(true);
						downloadCancelBtn.setVisibility(View.GONE);
					}
				} else if (resultObject.getDownloadStatus() == 4) {
					if (guideInfo.id == game.id) {
						downloadBtn.setText(R.string.download_cancel_status);

						// The cancel text stays visible for 500 ms before the button resets. The
						// id is checked again because the shown guide may change during the delay.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (guideInfo.id == game.id) {
									downloadBtn.setEnabled(true);
									downloadCancelBtn.setVisibility(View.GONE);
									updateButtonBackground(false, guideInfo, null);
								}
							}
						}, 500L);
					}
				}
			}
		});
	}

    /*
     * Info screen for one guide. A single button acts as download, update or play depending on which
     * listener was last attached.
     */

    //===== Customized Class =====//
    interface RecordListener {
        /**
         * uploadGuideRecord calls this from a worker thread on success and from the Volley error
         * callback otherwise. Implementations must post any view work with runOnUiThread.
         */
        void onRecordLoaded(boolean success);
    }

    //---------- Inner Method ----------//

    public void setDownloadBtnOnClickListener(final ArGame game) {
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A price of zero or below skips the user and purchase checks and downloads
                // directly.
                if (game.price > 0) {
                    final UserObject userO = getUserObject();
                    // With no stored user, a tap on a paid guide does nothing.
                    if (userO != null) {
                        // An unvalidated user gets the registration prompt instead of the purchase
                        // check.
                        if (userO.getIsValid() == 0) {
                            // The previous dialog is cancelled so that only one is ever showing
                            // and the field always refers to the visible one.
                            if (registerDialog != null && registerDialog.isShowing()) {
                                registerDialog.cancel();
                            }

                            // Both buttons only close the dialog; neither starts registration
                            // here.
                            registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null) {
                                        registerDialog.cancel();
                                    }
                                }
                            }, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null) {
                                        registerDialog.cancel();
                                    }
                                }
                            });

                            if (registerDialog != null) {
                                registerDialog.show();
                            }
                        } else {
                            // Ignores repeat taps while the lock is held.
                            if (!isTicketPurchaseProcessing) {
                                isTicketPurchaseProcessing = true;
                                showProgressDialog();

                                // The request is built off the UI thread. The Volley callbacks
                                // then touch views directly, relying on Volley delivering them on
                                // the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ArrayList<NameValuePair> outParams = new ArrayList<>();
                                            final long userId = (userO != null) ? userO.getUserId() : -1;
                                            outParams.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                            outParams.add(new BasicNameValuePair("guide_id", Integer.toString(game.id)));
                                            outParams.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                            final String postData = ApiConnection.convertPostData(outParams);

                                            // Check result codes: S1 downloads at once, S2 offers
                                            // to redeem a share code, F1 opens the shop, and
                                            // anything else shows the generic error.
                                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://guide-api.example/api/guide/download/check", new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        boolean isNavigateToShopPage = false;
                                                        boolean isTransferShareCode = false;
                                                        JSONObject jsonO = new JSONObject(response);
                                                        // getString throws if either key is missing. The
                                                        // catch below then shows the network message instead
                                                        // of the error message.
                                                        final String rtnCode = jsonO.getString("RtnCode");
                                                        final String rtnMsg = jsonO.getString("RtnMessage");

                                                        // The progress dialog is closed before branching, so
                                                        // every outcome, including the dialog and shop
                                                        // navigation, starts with it gone.
                                                        closeProgressDialog();
                                                        if ("S1".equals(rtnCode)) {
                                                            executeGuideDownload(false);
                                                        } else if ("S2".equals(rtnCode)) {
                                                            // On S2, RtnMessage carries the share code that the
                                                            // transfer request sends back as share_code.
                                                            isTransferShareCode = true;
                                                        } else if ("F1".equals(rtnCode)) {
                                                            isNavigateToShopPage = true;
                                                        } else {
                                                            Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                        }

                                                        // The flags defer the dialog and the shop navigation
                                                        // until after the code has been classified and
                                                        // progress closed.
                                                        if (isTransferShareCode) {
                                                            // Only the confirm button acts; the cancel button
                                                            // has no handler and just closes the dialog.
                                                            SystemDialog.getDefaultDialogForm2(GuideInfoActivity.this
                                                                    , getString(R.string.notice)
                                                                    , getString(R.string.share_code_auto_hint)
                                                                    , getString(R.string.cancel)
                                                                    , null
                                                                    , getString(R.string.confirm)
                                                                    , R.color.blue
                                                                    , new SystemDialog.SystemDialogMethod() {
                                                                        @Override
                                                                        public void systemDialogOnClick() {
                                                                            showProgressDialog();
                                                                            new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        ArrayList<NameValuePair> outParams = new ArrayList<>();
                                                                                        final String userToken = (userO != null) ? userO.getUserToken() : "";
                                                                                        outParams.add(new BasicNameValuePair("user_token", userToken));
                                                                                        // rtnMsg comes from the check response above, not
                                                                                        // from user input.
                                                                                        outParams.add(new BasicNameValuePair("share_code", rtnMsg));
                                                                                        outParams.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                                                                        final String transferPostData = ApiConnection.convertPostData(outParams);

                                                                                        StringRequest transferRequest = new StringRequest(Request.Method.POST
                                                                                                , "https://guide-api.example/api/user/purchased_item/transfer"
                                                                                                , new Response.Listener<String>() {
                                                                                                    @Override
                                                                                                    public void onResponse(String response) {
                                                                                                        try {
                                                                                                            JSONObject jsonO = new JSONObject(response);
                                                                                                            final String rtnCode = jsonO.getString("RtnCode");

                                                                                                            closeProgressDialog();
                                                                                                            // S1 and F2 both start the download. F1, F3 and F4
                                                                                                            // each show their own message, and any other code
                                                                                                            // shows the generic error.
                                                                                                            if ("S1".equals(rtnCode)) {
                                                                                                                //Start Download Guide File
                                                                                                                executeGuideDownload(false);
                                                                                                            } else if ("F1".equals(rtnCode)) {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                                                            } else if ("F2".equals(rtnCode)) {
                                                                                                                executeGuideDownload(false);
                                                                                                            } else if ("F3".equals(rtnCode)) {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                                                            } else if ("F4".equals(rtnCode)) {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                                                            } else {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                                                            }
                                                                                                        } catch (JSONException e) {
                                                                                                            e.printStackTrace();
                                                                                                            closeProgressDialog();
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    }
                                                                                                }, new Response.ErrorListener() {
                                                                                                    @Override
                                                                                                    public void onErrorResponse(VolleyError error) {
                                                                                                        closeProgressDialog();
                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                    }
                                                                                                }) {
                                                                                            @Override
                                                                                            public byte[] getBody() throws AuthFailureError {
                                                                                                // Sends the prepared string as the raw body.
                                                                                                // String.getBytes uses the platform charset, which
                                                                                                // is UTF-8 on Android.
                                                                                                return transferPostData.getBytes();
                                                                                            }
                                                                                        };

                                                                                        MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(transferRequest);
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                        // This catch runs on the worker thread, so the
                                                                                        // dialog and toast are posted to the UI thread.
                                                                                        runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                closeProgressDialog();
                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            }).start();
                                                                        }
                                                                    }).show();
                                                        } else {
                                                            if (isNavigateToShopPage) {
                                                                Intent intent = new Intent(GuideInfoActivity.this, ShopActivity.class);
                                                                // The int id is sent as a String extra, so the
                                                                // receiver must read it with getStringExtra.
                                                                intent.putExtra("guide_id", Long.toString(game.id));
                                                                // Request code 3 identifies the return from the shop
                                                                // in onActivityResult.
                                                                startActivityForResult(intent, Constant.REQUEST_WEB_SHOP);
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        closeProgressDialog();
                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    closeProgressDialog();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }) {
                                                @Override
                                                public byte[] getBody() throws AuthFailureError {
                                                    return postData.getBytes();
                                                }
                                            };

                                            MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            closeProgressDialog();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();

                                // Release the purchase lock after one second
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The flag only throttles taps to one per second. It is
                                        // not tied to the check request finishing, so a tap after
                                        // one second sends another check even if the first is
                                        // still in flight.
                                        isTicketPurchaseProcessing = false;
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else {
                    // Free guides start the download without contacting the server.
                    executeGuideDownload(false);
                }
            }
        });
    }

    /**
     * Only the label changes here. setPlayButtonOnClickListener reads it back to choose the update
     * prompt.
     */
    public void setUpdateGameButtonOnClickListener(ArGame game) {
        downloadBtn.setText(R.string.update_game);
        setPlayButtonOnClickListener(game);
    }

    public void setPlayGameButtonOnClickListener(ArGame game) {
        downloadBtn.setText(R.string.play_game);
        // The play state also recolours the button; the update state keeps its current colour.
        setDownloadBtnColor(R.color.blue);
        setPlayButtonOnClickListener(game);
    }

    public void setPlayButtonOnClickListener(final ArGame game) {
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as the state flag: only text containing the update
                // label opens the update prompt. Any other label goes straight to play, so the
                // update path depends on setUpdateGameButtonOnClickListener having set that text.
                if (downloadBtn.getText().toString().contains(getString(R.string.update_game))) {
                    // Closes any earlier prompt so repeated taps do not stack dialogs.
                    if (customDialog != null && customDialog.isShowing()) {
                        customDialog.dismiss();
                    }

                    customDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this, null, getString(R.string.update_found), getString(R.string.update_game), R.color.blue, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            // Update passes true; every other call in this class passes false.
                            executeGuideDownload(true);
                        }
                    }, getString(R.string.skip), new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            // Skip launches the installed version. The pending spot is passed once
                            // and then cleared, so it applies to a single launch only.
                            startProceed(game.id, directSpot);
                            directSpot = -1;
                        }
                    });

                    if (customDialog != null && !customDialog.isShowing()) {
                        customDialog.show();
                    }
                } else {
                    startProceed(game.id, directSpot);
                    // Safe to reset right away because startProceed captured the value as a final
                    // parameter.
                    directSpot = -1;
                }
            }
        });
    }

    /**
     * Loads play data for the game. In guide mode with guide_new 0, it uploads pending spot
     * records, fetches records, marks the guide as synced and runs again; otherwise it proceeds to
     * the activity.
     */
    private void startProceed(final int gameId, final int directSpotKeyId){
        if (!inProcess) {
            inProcess = true;
            gamePlayDataAsyntask = new GetGamePlayDataAsyntask(GuideInfoActivity.this, gameId, new GetGamePlayDataAsyntask.GetGamePlayDataMethod() {
                @Override
                public void afterGetGamePlayData(String settingData) {
                    // Set Direct Spot if Direct Spot is exist
                    if (settingData.equals("success")) {
                        if (StaticVarRestore.gamePlayO != null) {
                            // directSpotKeyId is -1 when no spot is pending.
                            StaticVarRestore.gamePlayO.setDirectSpotKeyId(directSpotKeyId);
                        }

                        if (StaticVarRestore.gamePlayO.getMode().equals("guide") && StaticVarRestore.gamePlayO.getGuideNew() == 0) {
                            // Local records are uploaded before the records are fetched, so the
                            // fetch includes them.
                            uploadGuideRecord(new RecordListener() {
                                @Override
                                public void onRecordLoaded(final boolean success) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Closes the progress dialog opened by
                                            // uploadGuideRecord.
                                            closeProgressDialog();

                                            if (success) {
                                                getGuideRecord(new RecordListener() {
                                                    @Override
                                                    public void onRecordLoaded(final boolean success) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                closeProgressDialog();
                                                            }
                                                        });

                                                        // Cleared before the restart below. Otherwise the
                                                        // inProcess guard at the top of startProceed would
                                                        // silently drop the second pass.
                                                        inProcess = false;
                                                        if (success) {
                                                            ContentValues contentV = new ContentValues();
                                                            contentV.put("guide_new", 1);
                                                            // Stores guide_new = 1 for this game in game_data.
                                                            // The restart below expects the reloaded play data
                                                            // to carry that value; if it does not, the sync
                                                            // branch runs again.
                                                            CallDBSQLMethod.UpdateDataBaseData(GuideInfoActivity.this, contentV, "game_data", "game_id = " + gameId);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Runs the whole sequence again from the start, so
                                                                    // play data is loaded afresh before proceedActivity
                                                                    // is reached.
                                                                    startProceed(gameId, directSpotKeyId);
                                                                }
                                                            });
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } else {
                                                // The upload failed: release the guard so the user
                                                // can tap again.
                                                inProcess = false;
                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            proceedActivity(true);
                        }
                    } else {
                        Toast.makeText(GuideInfoActivity.this, getString(R.string.game_data_error), Toast.LENGTH_LONG).show();
                        inProcess = false;
                    }
                }
            });
        }
    }

    /**
     * Shows progress, reads pending spot records off the UI thread and posts them as one JSON
     * batch. The caller closes the progress dialog.
     */
    private void uploadGuideRecord(RecordListener recordListener) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<GuideSpotRecord> list = CallDBSQLMethod.getGuideSpotRecordData(GuideInfoActivity.this);
                // A null or empty record list counts as success and sends no request, so the
                // caller moves on to fetching records.
                if (list != null && list.size() > 0) {
                    try {
                        JSONObject param = new JSONObject();
                        final JSONArray array = new JSONArray();
                        for (GuideSpotRecord record : list) {
                            JSONObject object = new JSONObject();
                            object.put("guide_id", record.getGuideId());
                            object.put("spot_key_id", record.getSpotKeyId());
                            object.put("user_id", record.getUserId());
                            object.put("time", record.getTime());
                            object.put("client_os", record.getClientOS());
                            array.put(object);
                        }
                        param.put("data_array", array);

                        // Body shape: {"data_array":[{guide_id, spot_key_id, user_id, time,
                        // client_os}, ...]}. For example, three stored records give an array of
                        // three objects.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://guide-api.example/api/user/guide/spot/record/upload", param, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // Per-record database updates are moved off the thread that
                                // delivers the response.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = false;
                                        try {
                                            final String RtnCode = response.getString("RtnCode");

                                            // The upload endpoint reports success with "S", unlike
                                            // the "S1" used by the check and transfer endpoints.
                                            // Records are marked one by one, so an exception
                                            // partway leaves some marked with status 1 and the
                                            // result false.
                                            if ("S".equals(RtnCode)) {
                                                Log.i("GuideInfoActivity", "updateGuideSpotRecord");

                                                for (GuideSpotRecord record : list) {
                                                    ContentValues contentV = new ContentValues();
                                                    contentV.put("status", 1);
                                                    // The row id is quoted as a string literal in the
                                                    // where clause.
                                                    CallDBSQLMethod.UpdateDataBaseData(GuideInfoActivity.this, contentV, "guide_spot_record", "id = '" + record.getId() + "'");
                                                }

                                                result = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Reached exactly once on the success path, even when
                                        // parsing or a database update throws. In that case result
                                        // stays false.
                                        recordListener.onRecordLoaded(result);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Runs on the main thread, unlike the success path.
                                recordListener.onRecordLoaded(false);
                            }
                        });
                        MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(jsonObjectRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A failure while building the JSON is reported as an upload failure.
                        recordListener.onRecordLoaded(false);
                    }
                } else {
                    recordListener.onRecordLoaded(true);
                }
            }
        }).start();
    }

    private void getGuideRecord(final RecordListener recordListener){
        showProgressDialog();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UserObject userO = getUserObject();
                String userAuthToken = "";
                if (userO != null) {
                    userAuthToken = userO.getUserToken();
                }

                ArrayList<NameValuePair> data = new ArrayList<>();
                data.add(new BasicNameValuePair("user_token", userAuthToken));
                data.add(new BasicNameValuePair("guide_id", Integer.toString(guideInfo.id)));
                String url = "https://app-server.example/api/user/guide/record";
                url = ApiConnection.addGetDataToUrl(url, data);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        boolean isUserRecord = false;
                                        try {
                                            if ("S".equals(response.getString("RtnCode"))) {
                                                CallDBSQLMethod.clearGameStepRecord(GuideInfoActivity.this, guideInfo.id);
                                                CallDBSQLMethod.clearTableData(GuideInfoActivity.this, "guide_spot_record", " WHERE guide_id = " + guideInfo.id);

                                                JSONArray userRecords = response.getJSONArray("RtnData");
                                                for (int k = 0; k < userRecords.length(); k++) {
                                                    JSONObject userRecord = userRecords.getJSONObject(k);
                                                    int spotKeyId = userRecord.getInt("spot_key_id");
                                                    int userId = userRecord.getInt("user_id");

                                                    CallDBSQLMethod.updateGameStepRecord(GuideInfoActivity.this, guideInfo.id, spotKeyId);

                                                    ContentValues c = new ContentValues();
                                                    c.put("id", TextUtils.getAppLocalToken());
                                                    c.put("user_id", userId);
                                                    c.put("guide_id", guideInfo.id);
                                                    c.put("spot_key_id", spotKeyId);
                                                    c.put("client_os", InfoUtils.getClientOS());
                                                    CallDBSQLMethod.InsertDataBaseData(GuideInfoActivity.this, "guide_spot_record", c);
                                                }
                                                isUserRecord = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        recordListener.onRecordLoaded(isUserRecord);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        recordListener.onRecordLoaded(false);
                    }
                }
                );
                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        });
        thread.start();
    }

    private void guideObtain(final View view, final ArGame game) {
        final UserObject userO = getUserObject();

        if (userO != null) {
            if (userO.getIsValid() == 0) {
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }

                registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (registerDialog != null) registerDialog.cancel();
                    }
                }, new SystemDialog.SystemDialogMethod() {
                                                          @Override
                                                          public void systemDialogOnClick() {
                                                              if (registerDialog != null) registerDialog.cancel();
                                                          }
                                                      }

                );
                if (registerDialog != null) {
                    registerDialog.show();
                }
            } else {
                if (!isTicketPurchaseProcessing) {
                    isTicketPurchaseProcessing = true;

                    showProgressDialog();
                    view.setEnabled(false);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                                long userId = -1;
                                if (userO != null) {
                                    userId = userO.getUserId();
                                }
                                data.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                data.add(new BasicNameValuePair("guide_id", Integer.toString(game.id)));
                                data.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));

                                final String postData = ApiConnection.convertPostData(data);
                                StringRequest postRequest = new StringRequest(Request.Method.POST, "https://app-server.example/api/guide/download/check",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject j = new JSONObject(response);
                                                    final String resultCode = j.getString("RtnCode");
                                                    final String msg = j.getString("RtnMessage");
                                                    closeProgressDialog();
                                                    boolean isPromptShareCodeRedeemDialog = false;
                                                    if ("S1".equals(resultCode)) {
                                                        // 執行下載
                                                        executeGuideDownload(false);
                                                    } else if ("S2".equals(resultCode)) {
                                                        isPromptShareCodeRedeemDialog = true;
                                                    } else if ("F1".equals(resultCode)) {
                                                        // Do Nothing
                                                    } else {
                                                        Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                    }

                                                    if (isPromptShareCodeRedeemDialog) {
                                                        SystemDialog.getDefaultDialogForm2(GuideInfoActivity.this,
                                                                getString(R.string.notice),
                                                                getString(R.string.share_code_auto_hint),
                                                                getString(R.string.cancel), null,
                                                                getString(R.string.confirm), R.color.blue,
                                                                new SystemDialog.SystemDialogMethod() {
                                                                    @Override
                                                                    public void systemDialogOnClick() {
                                                                        showProgressDialog();
                                                                        Thread thread = new Thread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    ArrayList<NameValuePair> data = new ArrayList<>();
                                                                                    String userAuthToken = "";
                                                                                    if (userO != null) {
                                                                                        userAuthToken = userO.getUserToken();
                                                                                    }
                                                                                    data.add(new BasicNameValuePair("user_token", userAuthToken));
                                                                                    data.add(new BasicNameValuePair("share_code", msg));
                                                                                    data.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                                                                    final String postData = ApiConnection.convertPostData(data);

                                                                                    StringRequest shareCodeRequest = new StringRequest(Request.Method.POST, "https://app-server.example/api/user/purchased_item/transfer",
                                                                                            new Response.Listener<String>() {
                                                                                                @Override
                                                                                                public void onResponse(String response) {
                                                                                                    try {
                                                                                                        JSONObject j = new JSONObject(response);
                                                                                                        final String resultCode = j.getString("RtnCode");
                                                                                                        closeProgressDialog();
                                                                                                        if ("S1".equals(resultCode)) {
                                                                                                            // 執行下載
                                                                                                            executeGuideDownload(false);
                                                                                                        } else if ("F1".equals(resultCode)) {
                                                                                                            // 無效分享碼
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                                                        } else if ("F2".equals(resultCode)) {
                                                                                                            // 執行下載
                                                                                                            executeGuideDownload(false);
                                                                                                        } else if ("F3".equals(resultCode)) {
                                                                                                            // 分享碼未開始
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                                                        } else if ("F4".equals(resultCode)) {
                                                                                                            // 分享碼已過期
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                                                        } else {
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    } catch (JSONException e) {
                                                                                                        e.printStackTrace();
                                                                                                        closeProgressDialog();
                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                    }

                                                                                                }
                                                                                            }, new Response.ErrorListener() {
                                                                                        @Override
                                                                                        public void onErrorResponse(VolleyError error) {
                                                                                            closeProgressDialog();
                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }) {
                                                                                        @Override
                                                                                        public byte[] getBody() throws AuthFailureError {
                                                                                            return postData.getBytes();
                                                                                        }
                                                                                    };
                                                                                    MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(shareCodeRequest);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            closeProgressDialog();
                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        });
                                                                        thread.start();
                                                                    }
                                                                }).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    closeProgressDialog();
                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        closeProgressDialog();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }) {
                                    @Override
                                    public byte[] getBody() throws AuthFailureError {
                                        return postData.getBytes();
                                    }
                                };
                                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(postRequest);
                            } catch (Exception e) {
                                e.printStackTrace();
                                closeProgressDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isTicketPurchaseProcessing = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                }
                            });
                        }
                    }, 1000);
                }
            }
        }

    }

    private void showRedemptionDialog() {
        final UserObject userO = StaticVarRestore.userO;

        if (userO != null) {
            if (userO.getIsValid() == 0) {
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }

                registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                                                                      @Override
                                                                      public void systemDialogOnClick() {
                                                                          if (registerDialog != null) registerDialog.cancel();
                                                                      }
                                                                  }, new SystemDialog.SystemDialogMethod() {
                                                                      @Override
                                                                      public void systemDialogOnClick() {
                                                                          if (registerDialog != null) registerDialog.cancel();
                                                                      }
                                                                  }

                );
                if (registerDialog != null) {
                    registerDialog.show();
                }
            } else {
                initialCodeRedemptionDialog(true, null);
            }
        }
    }

    private void initialCodeRedemptionDialog(boolean show, String codeWord) {
        codeRedemptionDialog = SystemDialog.getDefaultInputDialog(GuideInfoActivity.this, getString(R.string.redemption_code),
                getString(R.string.redeem_dialog_hint), codeWord, getString(R.string.redeem_input_hint),
                getString(R.string.redeem), new SystemDialog.SystemDialogInputMethod() {
                    @Override
                    public void systemDialogOnInput(final String input) {
                        if (input != null && input.length() > 0) {
                            showProgressDialog();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String locale = LocationUtils.getSystemLocale();

                                        ArrayList<NameValuePair> data = new ArrayList<>();
                                        data.add(new BasicNameValuePair("user_token", StaticVarRestore.userO.getUserToken()));
                                        data.add(new BasicNameValuePair("share_code", input));
                                        data.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                        data.add(new BasicNameValuePair("lang", locale));
                                        final String postData = ApiConnection.convertPostData(data);
                                        StringRequest postRequest = new StringRequest(Request.Method.POST,
                                                "https://app-server.example/api/user/purchased_item/transfer",
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            JSONObject j = new JSONObject(response);
                                                            final String resultCode = j.getString("RtnCode");
                                                            final String msg = j.getString("RtnMessage");
                                                            JSONObject jObject = j.getJSONObject("RtnData");

                                                            final String itemName = jObject.getString("name");
                                                            final String type = jObject.getString("type");
                                                            final String guideId = jObject.getString("guide_id");
                                                            closeProgressDialog();
                                                            if ("S1".equals(resultCode)) {
                                                                codeRedemptionDialog.cancel();
                                                                String successMsg = getString(R.string.redeem_msg) + " " + itemName + "!";
                                                                Dialog defaultDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this,
                                                                        getString(R.string.redeem_success), successMsg,
                                                                        getString(R.string.check), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                                            @Override
                                                                            public void systemDialogOnClick() {
                                                                                if ("ticket".equals(type)) {
                                                                                    Intent intent = new Intent(GuideInfoActivity.this, TicketGroupListActivity.class);
                                                                                    intent.putExtra("tab", "ticket");
                                                                                    startActivity(intent);
                                                                                    overridePendingTransition(0, 0);
                                                                                } else if ("guide".equals(type)) {
                                                                                    Intent intent = new Intent(GuideInfoActivity.this, GuideInfoActivity.class);
                                                                                    intent.putExtra("id", Integer.valueOf(guideId));
                                                                                    startActivity(intent);
                                                                                    overridePendingTransition(0, 0);
                                                                                }
                                                                            }
                                                                        }, getString(R.string.close), new SystemDialog.SystemDialogMethod() {
                                                                            @Override
                                                                            public void systemDialogOnClick() {
                                                                                loadGuideInfo();
                                                                            }
                                                                        });

                                                                defaultDialog.setCancelable(false);
                                                                defaultDialog.show();
                                                            } else {
                                                                Toast.makeText(GuideInfoActivity.this, msg, Toast.LENGTH_LONG).show();

                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            closeProgressDialog();
                                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                        }

                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                closeProgressDialog();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }) {
                                            @Override
                                            public byte[] getBody() throws AuthFailureError {
                                                return postData.getBytes();
                                            }
                                        };
                                        MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(postRequest);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeProgressDialog();
                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                    }
                });
        codeRedemptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideSoftKeyboard();
            }
        });

        if (show && codeRedemptionDialog != null) codeRedemptionDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadGuideInfo();
        }
    }

    /*
     * Entry point for a fetched guide: the shown caller treats a non-null game as success and
     * otherwise reads returnCode (0 network failure, 1 missing, 3 not public, any other value no
     * result).
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Stays null for request codes not listed here, so the refusal dialog would then open with
        // no message.
        String fRefuseMsg = null;
        switch (requestCode){
            case 1 :
                fRefuseMsg = getString(R.string.permission_request_guide);
                break;
            case 2 :
            case 3 :
                fRefuseMsg = getString(R.string.permission_request_download);
                break;
            case 4 :
                fRefuseMsg = getString(R.string.permission_request_guide_data);
                break;
            case 5 :
                // Code 5 is handled by neither a refusal dialog nor a registered listener; its
                // result is ignored here.
                return;
        }
        final String fRefuseMsgFinal = fRefuseMsg;

        // shown when a permission was refused: points the user to the app settings
        PermissionUtils.PermissionListener denial = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Dismissed first so that repeated refusals never stack a second dialog over the
                // first.
                if(permissionDialog != null){
                    permissionDialog.dismiss();
                }
                permissionDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this, getString(R.string.helpful_tips),
                        fRefuseMsgFinal, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent i=new Intent();
                                i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
        }, getString(R.string.cancel), null);
                if(permissionDialog != null){
                    permissionDialog.show();
                }
            }
        };

        // Grant only if every permission in the request was granted; one denial sends the whole
        // request to the refusal dialog.
        if(grantResults.length>0) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                if(permissionListenerHashMap == null){
                    return;
                }
                // Resumes the step registered under this request code by proceedActivity (1 for
                // location, 4 for storage).
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else{
                denial.onPermissionGranted();
            }
        }
        else{
            denial.onPermissionGranted();
        }
    }

    /**
     * Looks up a guide by id. When downloadHandle is set, it opens the guide with actions only if
     * it is not already downloaded; echoResult controls whether failures are toasted.
     */
    public void getGameInfoViewsById(final int gameId, final boolean downloadHandle, final boolean echoResult){
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        UserObject userObject = getUserObject();
        // No signed-in user is sent as user_id -1 rather than omitting the field.
        long userId = userObject != null ? userObject.getUserId() : -1;
        nameValuePairs.add(new BasicNameValuePair("guide_id", Integer.toString(gameId)));
        nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        nameValuePairs.add(new BasicNameValuePair("mode", "view"));

        getGuideInfo(this, nameValuePairs, new GuideInfoListener() {
            @Override
            public void onDownloaded(int returnCode, final ArGame game) {
                final String message;
                // Read before switching to the UI thread, so the SQLite query stays off the main
                // thread. The list may be null, and that counts as nothing downloaded.
                final ArrayList<ArGame> sqLiteGameList = CallDBSQLMethod.getMyDownloadGameList(GuideInfoActivity.this, -1);

                if(game!=null) {
                    // A found guide gives no toast even when echoResult is set.
                    message = null;
                    //get the game in main thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (downloadHandle) {
                                boolean found = false;
                                if (sqLiteGameList != null) {
                                    for (ArGame gameObj : sqLiteGameList) {
                                        // Matched by id alone; an already-downloaded guide opens
                                        // nothing and shows no message.
                                        if (gameObj.id == game.id) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    getGameInfoViews(game, true);
                                }
                            } else {
                                getGameInfoViews(game);
                            }
                        }
                    });
                }
                else{
                    // Code 2 falls through to the generic no-result message, the same as any other
                    // unlisted value.
                    if (returnCode == 0) {
                        message = getString(R.string.network_message);
                    } else if (returnCode == 1) {
                        message = getString(R.string.guide_not_exist);
                    } else if (returnCode ==3){
                        message = getString(R.string.guide_not_public);
                    }
                    else {
                        message = getString(R.string.no_search_result);
                    }
                }
                if(echoResult && message != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reopens this same activity for the given guide id; the zero transition makes the swap appear
     * in place.
     */
    public void getGameInfoViews(ArGame game){
        Intent openGameIntent = new Intent(GuideInfoActivity.this, GuideInfoActivity.class);
        openGameIntent.putExtra("id" ,game.id);
        startActivity(openGameIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same as the public overload but also sets the "actions" extra to true.
     */
    private void getGameInfoViews(ArGame game, boolean action){
        Intent openGameIntent = new Intent(GuideInfoActivity.this, GuideInfoActivity.class);
        openGameIntent.putExtra("id" ,game.id);
        openGameIntent.putExtra("actions" ,true);
        startActivity(openGameIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Runs the launch chain for the current guide. Storage permission (code 4) comes first, then
     * location (code 1) unless guideType is 4, then the screen for guideType opens.
     */
    private void proceedActivity(boolean first){
        this.first = first;
        GamePlayObject mGame = StaticVarRestore.gamePlayO;
        // Without a restored game there is nothing to launch, so the busy flag is cleared to allow
        // another attempt.
        if(mGame == null){
            inProcess = false;
            return;
        }
        // Final copy so the nested listener can read the argument.
        final boolean fitst = first;
        final int guideType = mGame.getIndoor();
        final String mode = mGame.getMode();

        final PermissionUtils.PermissionListener downloadPermissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                final PermissionUtils.PermissionListener gpsBLEPermissionListener = new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if(fitst == true){
                            // Records on the first run that Bluetooth is the user's own setting;
                            // it is set to false below whenever this screen turns the adapter on
                            // itself.
                            StaticVarRestore.userBluetoothSwitch = true;
                        }
                        // True on API 24 (N) and later; only guideType 1 uses it, to skip the
                        // location check on older releases.
                        boolean overLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

                        UserObject userObject = getUserObject();
                        // Without a user, puzzle mode still starts matching, with an empty token.
                        String userToken = userObject != null ? userObject.getUserToken() : "";

                        // guideType selects the map screen to open; puzzle mode goes to online group matching
                        if(!"puzzle".equals(mode) && guideType != 0 && isExploreByTouchEnabled()){
                            Intent intent = new Intent(GuideInfoActivity.this, EBTEntry.class);
                            // FORWARD_RESULT passes the started screen's result back to whoever
                            // started this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                        } else {
                            switch (guideType){
                                case 0 :
                                    // The dialog only asks for a location source when both GPS and
                                    // network location are off. Its button then continues to the
                                    // same screen as the else branch.
                                    if (!LocationUtils.checkGpsStatus(getApplicationContext()) &&
                                            !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, GpsMapActivity.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        // Shown only if not already visible, though each pass
                                        // builds a new dialog and replaces the field.
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, GpsMapActivity.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                case 1 :
                                    if (overLollipop
                                            && !LocationUtils.checkGpsStatus(getApplicationContext())
                                            && !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                // Types 1 and 2 need Bluetooth and turn it on
                                                // directly; types 0, 3 and 4 leave it as is.
                                                if(!mBLEAdapter.isEnabled()){
                                                    StaticVarRestore.userBluetoothSwitch = false;
                                                    mBLEAdapter.enable();
                                                }
                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if(!mBLEAdapter.isEnabled()){
                                            StaticVarRestore.userBluetoothSwitch = false;
                                            mBLEAdapter.enable();
                                        }
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                case 2 :
                                    if (!LocationUtils.checkGpsStatus(getApplicationContext()) &&
                                            !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                if(!mBLEAdapter.isEnabled()){
                                                    StaticVarRestore.userBluetoothSwitch = false;
                                                    mBLEAdapter.enable();
                                                }

                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if(!mBLEAdapter.isEnabled()){
                                            StaticVarRestore.userBluetoothSwitch = false;
                                            mBLEAdapter.enable();
                                        }
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                case 3 :
                                    if (!LocationUtils.checkGpsStatus(getApplicationContext()) &&
                                            !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                // Type 4 skips both the location check and the location permission
                                // request.
                                case 4 :
                                    if ("puzzle".equals(mode)) {
                                        Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                        i.putExtra("user_token", userToken);
                                        i.putExtra("guide_id", mGame.getGameId());
                                        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(i);
                                    } else {
                                        Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                        treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(treaIntent);
                                    }
                                    break;
                                // Unknown guide types open nothing; inProcess is still cleared
                                // after the toast.
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.under_development, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                        inProcess = false;
                    }
                };
                // Type 4 needs no location, so the map step runs right away with no permission
                // request.
                if(guideType == 4){
                    gpsBLEPermissionListener.onPermissionGranted();
                } else {
                    if(permissionListenerHashMap == null){
                        permissionListenerHashMap = new HashMap<>();
                    }
                    // Registered under code 1 so onRequestPermissionsResult can resume this step
                    // after the system prompt.
                    permissionListenerHashMap.put(1, gpsBLEPermissionListener);
                    PermissionUtils.requestPermission(GuideInfoActivity.this, new String [] {Manifest.permission.ACCESS_FINE_LOCATION},getString(R.string.permission_request_guide), 1, gpsBLEPermissionListener);
                }
            }
        };

        if(permissionListenerHashMap == null){
            permissionListenerHashMap = new HashMap<>();
        }
        // Must match the request code passed below, or a granted result would find no listener for
        // it.
        permissionListenerHashMap.put(4, downloadPermissionListener);
        PermissionUtils.requestPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                getString(R.string.permission_request_guide_data), 4, downloadPermissionListener);
        // Cleared right after the requests are issued; the permission callbacks may still run
        // later.
        inProcess=false;
    }

    /**
     * Shows the guide intro and plays its voice track from a local mp3 cache, downloading it when
     * missing or when its URL changed. The progress dialog opened here is closed on every path.
     */
    public void initialUrlMediaPlayer(String gameName, final String name, final String intro, final String[] images, final String video, final String videoPreview
            , final String voiceUrl, final boolean autoPlay){
        showProgressDialog();
        // Reset on each call before any playback starts.
        end = false;
        if(voiceUrl != null && voiceUrl.length()>0) {
            final String fileName = gameName;
            // The cache file is named after the game. For example, a game named "Park" maps to
            // AUDIO_FOLDER_PATH + "Park.mp3", so two guides with the same name share one file.
            final String path = Constant.AUDIO_FOLDER_PATH+fileName+".mp3";
            boolean checkFileExist = FilesMkdir.checkFileExist(path);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // the saved url differs from the current one when the audio has changed on the server
            String mapSave = sharedPreferences.getString("audio_"+fileName, null);
            // With no saved URL, an existing file is reused as is. With saved "u1" and a current
            // URL of "u2", it is downloaded again.
            boolean needReDownload = mapSave != null && !mapSave.equals(voiceUrl);
            if(checkFileExist && !needReDownload){
                startMediaPlay(name, intro, images, video, videoPreview, Uri.parse(path), autoPlay);
                closeProgressDialog();
            }
            else {
                executeFileDownload(new DataMatchingMethod() {
                    @Override
                    public void onDataResponse(String response) {
                        if("success".equals(response)) {
                            // Checked again because a successful response does not by itself
                            // guarantee the file was written.
                            boolean checkFileExist = FilesMkdir.checkFileExist(path);
                            if (checkFileExist) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Saved only after the file exists, so a failed download never
                                // marks the new URL as cached.
                                editor.putString("audio_" + fileName, voiceUrl);
                                editor.apply();
                                // If the download succeeds but no file is found, nothing plays and
                                // no message is shown; only the progress dialog closes.
                                startMediaPlay(name, intro, images, video, videoPreview, Uri.parse(path), autoPlay);
                            }
                        }
                        else{
                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                        }
                        closeProgressDialog();
                    }
                }, voiceUrl, path, Constant.AUDIO_FOLDER_PATH);
            }
        }
        else{
            // A null or empty voice URL still opens the player with a null audio Uri.
            startMediaPlay(name, intro, images, video, videoPreview, null, autoPlay);
            closeProgressDialog();
        }
    }

    /**
     * Shows the guide player for one item. The player view is inflated once and reused, so later
     * calls only rebind its content. Does nothing once the activity is finishing.
     */
    private void startMediaPlay(final String name, final String intro, final String[] images, final String video, final String video_icon, final Uri mp3, final boolean autoPlay) {
        if (!GuideInfoActivity.this.isFinishing()) {
            // Cleared before any new player exists, so nothing treats a previous player as ready
            // for this item.
            isPrepared = false;
            if (voicePlayer == null) {
                voicePlayer = getLayoutInflater().inflate(R.layout.view_player_frame, null);
                basedFrame.addView(voicePlayer);

                close = voicePlayer.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pauses rather than releases, so the player and its position stay for the
                        // next time the view is shown.
                        if (null != mp) mp.pause();
                        voicePlayer.setVisibility(View.GONE);
                    }
                });

                // Changing the params in place works because the view was just added and has not
                // been laid out yet.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voicePlayer.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            }

            introName = voicePlayer.findViewById(R.id.nameText);
            introName.setText(name);

            introScroll = voicePlayer.findViewById(R.id.introScroll);
            introText = voicePlayer.findViewById(R.id.introText);
            if (null != intro && intro.length() > 0) {
                introText.setText(intro);
                // The view is reused, so a new intro starts at the top instead of at the last
                // scroll position.
                introScroll.scrollTo(0, 0);
                introScroll.setVisibility(View.VISIBLE);
            } else {
                introScroll.setVisibility(View.GONE);
            }
            spImagePager = voicePlayer.findViewById(R.id.playerImage);
            if (null != video && video.length() > 0) {
                // the video preview goes first, followed by the images
                String[] images_video = new String[images.length + 1];
                images_video[0] = video_icon;
                for (int i = 0; i < images.length; i++) {
                    images_video[i + 1] = images[i];
                }
                spImagePager.setAdapter(new ImagePagerAdapter(GuideInfoActivity.this, images_video, true, video));
            } else {
                spImagePager.setAdapter(new ImagePagerAdapter(GuideInfoActivity.this, images, true));
            }

            spIndicator = voicePlayer.findViewById(R.id.indicator);
            // Attached after the adapter is set, so the indicator follows the new pager content.
            spIndicator.attachToPager(spImagePager);

            voiceFrame = voicePlayer.findViewById(R.id.voiceFrame);

            // Without audio the intro gets 250dp and the voice controls are hidden. With audio it
            // shrinks to 175dp.
            if (null == mp3) {
                int allSpace = (int) BitmapUtils.convertDpToPixel(GuideInfoActivity.this, 250);
                RelativeLayout.LayoutParams scrollParam = (RelativeLayout.LayoutParams) introScroll.getLayoutParams();
                scrollParam.height = allSpace;
                voiceFrame.setVisibility(View.GONE);
            } else {
                int allSpace = (int) BitmapUtils.convertDpToPixel(GuideInfoActivity.this, 175);
                RelativeLayout.LayoutParams scrollParam = (RelativeLayout.LayoutParams) introScroll.getLayoutParams();
                scrollParam.height = allSpace;

                play = (Button) voicePlayer.findViewById(R.id.play);
                pause = (Button) voicePlayer.findViewById(R.id.pause);

                sb = (SeekBar) voicePlayer.findViewById(R.id.sb);
                // Tracks whether a finger is on the seek bar. Returning false lets the SeekBar
                // still handle the touch.
                sb.setOnTouchListener(new View.OnTouchListener() {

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
                currentTime = (TextView) voicePlayer.findViewById(R.id.currentTime);
                totalTime = (TextView) voicePlayer.findViewById(R.id.totalTime);
                mediaName = (TextView) voicePlayer.findViewById(R.id.mediaName);
                mediaName.setText(R.string.voice_guide);

                // The previous spot's player is released before a new one is made.
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
                // prepare() blocks until the source is ready, so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mp = new MediaPlayer();
                        // The listener is set before prepare() so it is in place when preparation
                        // completes.
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mediaPlayer) {
                                isPrepared = true;
                                if ((!GuideInfoActivity.this.isFinishing()) && isPrepared) {
                                    // Play, pause and seek listeners are attached only here, so
                                    // the controls do nothing until the duration is known.
                                    play.setOnClickListener(playlis);
                                    pause.setOnClickListener(pauselis);
                                    sb.setOnSeekBarChangeListener(sbLis);

                                    Duration = mp.getDuration(); // 獲取歌曲總時間
                                    sb.setMax(Duration);
                                    mp.setOnCompletionListener(compLis);
                                    // Example: 125000 ms gives 2 minutes and 125 - 120 = 5
                                    // seconds, shown as "02:05".
                                    final String total = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(Duration), TimeUnit.MILLISECONDS
                                            .toSeconds(Duration)
                                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                            .toMinutes(Duration)));
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            totalTime.setText(total);
                                            voiceFrame.setVisibility(View.VISIBLE);
                                            if (autoPlay) {
                                                // Autoplay posts the start runnable and swaps the
                                                // buttons so pause is the one showing.
                                                handler.post(start);
                                                play.setVisibility(View.GONE);
                                                pause.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // If the source cannot be set or prepared, the exception is only printed.
                        // onPrepared never runs and the controls stay without listeners.
                        try {
                            mp.setDataSource(GuideInfoActivity.this, mp3);
                            mp.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
            voicePlayer.setVisibility(View.VISIBLE);
        }
    }

    private void setDownloadBtnColor(int color) {
    }

    /**
     * Pages for a list of image strings. With the video constructor, position 0 is the video
     * preview tile.
     */
    class ImagePagerAdapter extends PagerAdapter {
        Context mContext;
        boolean isUrl;
        boolean hasVideo = false;
        private String[] images;
        private String videoUrl;
        int iconSize;

        /**
         * No video here, so hasVideo stays false and iconSize is never needed.
         */
        public ImagePagerAdapter(Context con, String[] pics, boolean url) {
            this.images = pics;
            mContext = con;
            isUrl = url;
        }


        public ImagePagerAdapter(Context con, String[] pics, boolean url, String video) {
            this.images = pics;
            videoUrl = video;
            hasVideo = true;
            mContext = con;
            isUrl = url;
            iconSize = (int) BitmapUtils.convertDpToPixel(con, 60);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.black));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The video tile uses a plain black placeholder instead of the loading icon.
            int placeholderResource = (hasVideo && position == 0) ? R.color.black : R.drawable.loading_icon02;
            if (null != images[position] && images[position].length() > 0) {
                if (isUrl) {

                    // A height of 0 lets Picasso keep the aspect ratio at a width of 400dp.
                    Picasso.with(mContext).load(images[position]).resize((int) BitmapUtils.convertDpToPixel(mContext, 400), 0).placeholder(placeholderResource).noFade().into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked again at click time because the adapter holds a reference to
                            // the array, not a copy.
                            if (null != images[position] && images[position].length() > 0) {
                                Intent intent = new Intent(mContext, ImagePagerActivity.class);
                                // Type 1 is sent with the URL array. The local path below sends 3,
                                // and the ad pager sends 2 with its list.
                                intent.putExtra("type", 1);
                                intent.putExtra("img", images);
                                intent.putExtra("selected", position);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // Local URIs are neither read from nor written to Picasso's memory cache.
                    Picasso.with(mContext).load(Uri.parse(images[position])).resize((int) BitmapUtils.convertDpToPixel(mContext, 400), 0).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(placeholderResource).noFade().into(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != images[position] && images[position].length() > 0) {
                                Intent intent = new Intent(mContext, ImagePagerActivity.class);
                                intent.putExtra("type", 3);
                                intent.putExtra("img", images);
                                intent.putExtra("selected", position);
                                startActivity(intent);
                            }
                        }
                    });
                }
            } else {
                // A null or empty entry shows only the placeholder and cannot be clicked.
                Picasso.with(mContext).load(placeholderResource).noFade().into(imageView);
                imageView.setOnClickListener(null);
            }

            if (hasVideo && position == 0) {

                // video preview: dimmed image with a centered play icon
                RelativeLayout frame = new RelativeLayout(mContext);
                frame.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                View view = new View(mContext);
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.p10_black_transparent));
                frame.addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                ImageView iconView = new ImageView(mContext);
                iconView.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_videoplay));
                frame.addView(iconView, iconSize, iconSize);
                ((RelativeLayout.LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // Replaces the gallery listener set above, so the preview tile opens the video
                // instead.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(GuideInfoActivity.this, WebViewActivity.class);
                            intent.putExtra("spot_video_id", videoUrl);
                            intent.putExtra("type", "video");
                            intent.putExtra("back_handle", false);
                            intent.putExtra("title", getString(R.string.play_video));
                            startActivity(intent);

                            // mp is only created on the audio path, where play and pause are also
                            // bound. The guide audio is paused while the video opens.
                            if (null != mp && mp.isPlaying()) {
                                mp.pause();
                                pause.setVisibility(View.GONE);
                                play.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Returns the wrapper, so isViewFromObject matches the view actually added to the
                // container.
                container.addView(frame, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                return frame;
            } else {
                container.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                return imageView;
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned from instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The callback is kept in a field and read when the task ends. A later call replaces it, so
     * overlapping downloads all report to the newest callback.
     */
    private void executeFileDownload(DataMatchingMethod onAudioDownload, String url, String filePath, String dir) {
        this.onAudioDownload = onAudioDownload;
        new DownloadFile().execute(url, filePath, dir);
    }

    private class DownloadFile extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            String src;
            try {

                File dir = new File(sUrl[2]);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                // Each limit is 5 seconds, one for connecting and one for each read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();

                File dataPath = new File(sUrl[1]);
                FileOutputStream outputStream = new FileOutputStream(dataPath);
                InputStream inputStream = connection.getInputStream();
                byte[] bytes = new byte[4096];
                int byteCount;
                // read() returns -1 at end of stream. It never returns 0 with this non-empty
                // buffer, so > 0 ends the loop only at the end.
                while ((byteCount = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, byteCount);
                }
                outputStream.close();
                inputStream.close();
                connection.disconnect();
                src = "success";
            } catch (Exception e) {
                e.printStackTrace();
                // drop the partially written file
                File temp = new File(sUrl[1]);
                // A "fail" result never leaves a truncated file at the target path.
                if (temp.exists()) temp.delete();
                src = "fail";
            }

            return src;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A null callback means the result is dropped.
            if (null != onAudioDownload) {
                onAudioDownload.onDataResponse(result);
            }
            super.onPostExecute(result);
        }
    }

    interface ApiCallBack {
        void onCallBack(String data);
    }

    /**
     * Pages for ads. A null entry gets the default image and cannot be clicked.
     */
    class AdImagePagerAdapter extends PagerAdapter {
        private ArrayList<AdObject> list;
        Context mContext;

        public AdImagePagerAdapter(Context con, ArrayList<AdObject> list) {
            this.list = list;
            mContext = con;
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.black));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final AdObject mAd = list.get(position);
            if (null != mAd) {
                String pic_url = mAd.getImageUri();
                // Tries the local URI first without caching. Height is 500 raw pixels, and width
                // keeps the aspect ratio.
                Picasso.with(mContext).load(Uri.parse(pic_url)).resize(0, 500).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.loading_icon02).noFade().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // fall back to the remote image when the local one fails
                        Picasso.with(mContext).load(mAd.getImageUrl()).resize(0, 500).placeholder(R.drawable.loading_icon02).noFade().into(imageView);
                    }
                });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        intent.putExtra("type", 2);
                        // An ArrayList goes through the Serializable overload, so AdObject must be
                        // serializable when the intent is sent.
                        intent.putExtra("img", list);
                        intent.putExtra("selected", position);
                        startActivity(intent);
                    }
                });
            } else {
                Picasso.with(mContext).load(R.drawable.image_default).noFade().into(imageView);
                imageView.setOnClickListener(null);
            }
            container.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            return imageView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
