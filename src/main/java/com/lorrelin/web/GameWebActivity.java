/*
 * Shows a web page in a WebView with JavaScript on and a "myhandler" bridge whose call closes the
 * screen. onCreate sets up the toolbar, loads the address built by pageUrl and hides the spinner
 * when a page finishes; subclasses swap the bridge and the address by overriding bridge() and
 * pageUrl(). Leaving goes through finishActivity, which destroys the WebView and finishes with no
 * animation.
 */
package com.lorrelin.web;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrelin.R;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.parent.ImmersiveActivity;

/**
 * A puzzle's team, score or rank page ("url") for guide "guide_id", opened with the player's
 * "user_token" and the app language, under the toolbar title "title".
 */
public class GameWebActivity extends ImmersiveActivity {
    WebView webView;
    View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra("title"));
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before loadUrl, so the first page can already call it under
        // this name.
        webView.addJavascriptInterface(bridge(), "myhandler");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no url the screen closes at once; the return keeps loadUrl from running after the
        // WebView was destroyed.
        if (url == null) {
            finishActivity();
            return;
        }
        webView.loadUrl(pageUrl(url));
    }

    /** The page's "myhandler" bridge. */
    protected Object bridge() {
        return new JavaScriptHandler();
    }

    /** The address loaded: url with the player's token, the guide and the app language. */
    protected String pageUrl(String url) {
        // A missing token is sent empty, as the other puzzle pages do.
        String token = getIntent().getStringExtra("user_token");
        // For a url whose path is /puzzle/team/leaderboard, token "tok" and guide 105, the result
        // keeps that path and adds user_token=tok, guide_id=105 and language; with no guide_id
        // extra, -1 is sent.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("user_token", token != null ? token : "")
                .appendQueryParameter("guide_id", Integer.toString(getIntent().getIntExtra("guide_id", -1)))
                .appendQueryParameter("language", LocationUtils.getSystemLocale()).build().toString();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the screen the same way back does when there is no page history.
        finishActivity();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history; only at its first page does it close the
        // screen.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            finishActivity();
    }

    void finishActivity() {
        // The WebView is destroyed before finish so it stops loading and running scripts.
        if (webView != null)
            webView.destroy();
        finish();
        // 0, 0 turns off the closing animation.
        overridePendingTransition(0, 0);
    }

    public class JavaScriptHandler {
        @JavascriptInterface
        public void finishActivity() {
            // Bridge methods are called on a WebView thread, not the UI thread, so the finish is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    GameWebActivity.this.finishActivity();
                }
            });
        }
    }
}
