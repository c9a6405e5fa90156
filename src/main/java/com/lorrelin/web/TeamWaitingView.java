/*
 * Shows a waiting page in a WebView loaded from the "spot_video_id" extra and lets that page drive
 * the screen through the JavaScript bridge registered as "myhandler". Through the bridge the page
 * can close the screen, store a team result in the local database and return it as the activity
 * result, open the solving notes, and play or pause a voice clip taken from the current puzzle in
 * StaticVarRestore.gamePlayO. The "cancel" extra decides whether the user may leave: when it is
 * false, back does nothing and the up button opens SolvingContentActivity instead. The MediaPlayer
 * follows the activity lifecycle, pausing in onPause, resuming in onResume and being released in
 * onDestroy.
 */
package com.lorrelin.web;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrelin.R;
import com.lorrelin.asynctask.GetGamePlayDataAsyntask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.SolvingContentActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

/**
 * 等待隊友夥伴腳本
 */

public class TeamWaitingView extends ImmersiveActivity {

    Toolbar mToolbar;
    /**
     * Kept so onDestroy can dismiss the task's dialog if the screen goes away while game data is
     * still loading.
     */
    GetGamePlayDataAsyntask gamePlayDataAsycntask;
    WebView webView;
    View progressBar, noVideo, refresh;
    ImageView rtBtn;
    String url;
    TextView toolbarTitle;
    /**
     * Created lazily by playVoice, stays null until the page asks for sound, and is set back to
     * null after release in onDestroy.
     */
    MediaPlayer mp;
    /**
     * cancel true lets the user leave. isPause is set only by pauseVoice, so resumeVoice restarts
     * only a clip this class paused, never one that was not started or has ended.
     */
    boolean cancel = false, isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_waiting);
        initBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Continues a clip that onPause stopped. It does nothing if no clip exists or none was
        // paused.
        resumeVoice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVoice();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When leaving is not allowed, the up arrow opens the notes screen on top instead of
        // closing. The indicator swapped in initBackground shows this. super is still called in
        // both cases.
        if (cancel)
            finishActivity();
        else {
            startActivity(new Intent(this, SolvingContentActivity.class));
        }

        return super.onSupportNavigateUp();
    }

    //背景初始值設置
    private void initBackground() {
        //get the custom actionbar
        mToolbar = findViewById(R.id.toolbar);
        // Cleared so only the custom toolbar_title view shows a title.
        mToolbar.setTitle(""); //set the title

        toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.team_wait); //set custom title

        //toolbar button
        setSupportActionBar(mToolbar); //必須設為ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        noVideo = findViewById(R.id.noVideo);
        refresh = findViewById(R.id.refresh);
        refresh.setVisibility(View.GONE);

        rtBtn = mToolbar.findViewById(R.id.rtBtn);
        rtBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_refresh_full));
        rtBtn.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webview);

        // If "spot_video_id" is absent, url stays null. URLUtil.isValidUrl rejects null, so the
        // noVideo view is shown instead of a load.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("spot_video_id"))
                url = getIntent().getStringExtra("spot_video_id");

            if (intent.hasExtra("title"))  //影片標題
                toolbarTitle.setText(intent.getStringExtra("title"));

            if (intent.hasExtra("cancel"))  //是否讓人可以離開
                cancel = intent.getBooleanExtra("cancel", false);
        }

        // A locked page replaces the back arrow with a notebook icon, matching the up button's
        // behaviour of opening the notes.
        if (!cancel) {
            //lock user don't allow to leave the page and set the back icon
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_notebook_white);
        }


        // The same string as url. Because it is never reassigned, the anonymous refresh listener
        // can capture it.
        String html = url;
        //webview setting
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        WebClientClass wcc = new WebClientClass(progressBar, html);
        webView.setWebViewClient(wcc);

        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);

        try {
            // The page's scripts reach the handler under this name, for example by calling
            // myhandler.displayResult(name, score, time).
            webView.addJavascriptInterface(new JavaScriptHandler(this), "myhandler");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (URLUtil.isValidUrl(url)) { //判斷網址的合法性
            //載入url
            webView.loadUrl(html);
        } else
            noVideo.setVisibility(View.VISIBLE);


        rtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is repeated on each tap, and noVideo is hidden first so an earlier
                // failure message does not stay over a reload.
                if (URLUtil.isValidUrl(url)) {
                    noVideo.setVisibility(View.GONE);
                    webView.loadUrl(html);
                } else
                    noVideo.setVisibility(View.VISIBLE);
            }
        });
    }

    //限制按鈕
    @Override
    public void onBackPressed() {
        // When leaving is not allowed the press is swallowed entirely, because super.onBackPressed
        // is never reached.
        if (cancel)
            finishActivity();
    }

    //關閉頁面
    private void finishActivity() {
        //利用gamePlayO判斷遊戲是否剛啟動
        if (StaticVarRestore.gamePlayO == null) {
            // Falls back to -1 when no "currentGuide" has been stored.
            int guideId = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentGuide", -1);
            // The screen closes only when the task's callback reports exactly "success". Any other
            // message leaves the activity open.
            gamePlayDataAsycntask = new GetGamePlayDataAsyntask(this,
                    guideId, new GetGamePlayDataAsyntask.GetGamePlayDataMethod() {
                @Override
                public void afterGetGamePlayData(String message) {
                    if (message.equals("success")) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            });
        } else {
            // When game data already exists, the WebView is destroyed before finishing.
            // overridePendingTransition(0, 0) removes the exit animation.
            if (webView != null)
                webView.destroy();
            finish();
            overridePendingTransition(0, 0);
        }
    }

    public String getHTML(String videoId) {
        return "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 100%;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/"
                + videoId
                + "?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1&fs=0\" frameborder=\"0\" allowfullscreen autobuffer controls onclick=\"this.play()\">\n</iframe>\n";
    }

    /**
     * 播放夥伴對話聲音
     */
    public void playVoice() {

        // The first call builds the player. Later calls only resume a clip that was paused. Each
        // link to the voice is checked: gamePlayO, then its puzzle, then a non-empty ending voice
        // string. Any gap returns without creating a player.
        if (mp == null) {

            if (StaticVarRestore.gamePlayO == null) return;
            if (StaticVarRestore.gamePlayO.getPuzzle() == null) return;

            String endingVoice = StaticVarRestore.gamePlayO.getPuzzle().getEndingVoice();
            if (endingVoice == null) return;
            if (endingVoice.length() <= 0) return;

            // MediaPlayer.create returns null when the source cannot be prepared, which is why the
            // start below is guarded.
            mp = MediaPlayer.create(this, Uri.parse(endingVoice));

            // Sound is not started on a screen that is already finishing, but the player stays in
            // mp so onDestroy still releases it.
            if (!isFinishing()) {
                if (mp != null) {
                    mp.start();
                    isPause = false;
                }
            }
        } else {
            resumeVoice();
        }
    }

    /**
     * 繼續播放夥伴對話聲音
     */
    public void resumeVoice() {
        if (mp != null && isPause) {
            mp.start();
            isPause = false;
        }
    }

    /**
     * 暫停播放夥伴對話聲音
     */
    public void pauseVoice() {
        // Only a playing clip is marked paused, so a clip that has completed is not restarted on
        // resume.
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            isPause = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the loading dialog before the window is torn down keeps it from outliving the
        // activity.
        if (gamePlayDataAsycntask != null)
            gamePlayDataAsycntask.dismissDialog();

        super.onDestroy();

        // stop and release free the native player. Clearing mp lets a later playVoice build a new
        // one.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    //改writpage的頁面跳轉工具跳轉方式
    public class WebClientClass extends WebViewClient {

        View ProgressBar = null;
        String videoId;

        WebClientClass(View progressBar, String videoId) {
            this.ProgressBar = progressBar;
            this.videoId = videoId;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            ProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once the activity is finishing, its views are left untouched.
            if (isFinishing()) return;
            ProgressBar.setVisibility(View.GONE);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each non-empty link is opened with ACTION_VIEW in whatever app handles it. A
            // failure, such as no app for the scheme, is only printed. Returning true in every
            // case means this WebView never navigates away from the waiting page.
            if (url != null && url.length() > 0) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    //webview與APP溝通類別，必須加@JavascriptInterface，server端才可以呼叫以下method
    public class JavaScriptHandler {

        Context context;

        public JavaScriptHandler(Context con) {
            this.context = con;
        }

        @JavascriptInterface
        public void finishActivity() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TeamWaitingView.this.finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void sendFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void sendSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TeamWaitingView.this.finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void displayResult(String teamName, String teamScore, String teamTime) {

            // puzzle_finish is stored as 1 to mark the puzzle done, next to the team name, score
            // and time the page sent.
            ContentValues values = new ContentValues();
            values.put("team_name", teamName);
            values.put("team_score", teamScore);
            values.put("team_time", teamTime);
            values.put("puzzle_finish", 1);

            // The database changes happen only when game data is loaded. Rows in puzzle_data are
            // updated for the current game id, and puzzle_record_data is cleared for the current
            // puzzle. The update call receives a bare condition, while the clear call receives one
            // beginning with WHERE.
            if (StaticVarRestore.gamePlayO != null) {
                //成功完成遊戲，將資料庫中的資料更新
                CallDBSQLMethod.UpdateDataBaseData
                        (TeamWaitingView.this, values, "puzzle_data",
                                " guide_id = " + StaticVarRestore.gamePlayO.getGameId());
                //成功完成遊戲，將puzzle record 資料庫中的資料清空
                CallDBSQLMethod.clearTableData
                        (TeamWaitingView.this, "puzzle_record_data",
                                " WHERE puzzle_id = " + StaticVarRestore.gamePlayO.getPuzzle().getId());
            }

            // The result is set before finishActivity runs, so the caller receives name,
            // user_score and time whether the screen closes at once or after game data reloads.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("name", teamName);
            resultIntent.putExtra("user_score", teamScore);
            resultIntent.putExtra("time", teamTime);
            setResult(RESULT_OK, resultIntent);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TeamWaitingView.this.finishActivity();
                }
            });
        }

        // 打開遊戲攻略
        @JavascriptInterface
        public void openPuzzleNote() {
            // Opens the notes screen on top, leaving this page running underneath.
            startActivity(new Intent(context, SolvingContentActivity.class));
        }

        @JavascriptInterface
        public void playVoice() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TeamWaitingView.this.playVoice();
                }
            });
        }

        @JavascriptInterface
        public void stopVoice() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pauses rather than stops, so a later playVoice from the page resumes from
                    // the same position.
                    TeamWaitingView.this.pauseVoice();
                }
            });
        }
    }
}
