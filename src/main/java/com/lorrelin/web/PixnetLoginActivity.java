package com.lorrelin.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrelin.R;
import com.lorrelin.parent.ImmersiveActivity;

/**
 * The PIXNET OAuth page ("url", toolbar "title"). When the page hands over the account through
 * the "myhandler" bridge, the screen finishes with RESULT_OK and pixnet_id, user_name, email and
 * profile_pic, as RegisterActivity and AccountInformationActivity read them.
 */
public class PixnetLoginActivity extends ImmersiveActivity {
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
        webView.addJavascriptInterface(new JavaScriptHandler(), "myhandler");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            finishActivity();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            finishActivity();
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    public class JavaScriptHandler {
        @JavascriptInterface
        public void getPixnetId(String pixnetId, String name, String profile_pic, String email) {
            Intent data = new Intent();
            data.putExtra("pixnet_id", pixnetId);
            data.putExtra("user_name", name);
            data.putExtra("email", email);
            data.putExtra("profile_pic", profile_pic);
            setResult(RESULT_OK, data);
            runOnUiThread(new Runnable() {
                public void run() {
                    finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void sendFail() {
            runOnUiThread(new Runnable() {
                public void run() {
                    finishActivity();
                }
            });
        }
    }
}
