/*
 * Opens a guide creation or editing page in a WebView and lets the page report back through the
 * "myhandler" JavaScript bridge. The page is loaded by POSTing the user token, type, guide id and
 * a csrf_token field to a fixed login endpoint. onCreate needs both the "type" and "guide_id"
 * extras; without them it goes straight to the leave dialog and builds no UI. Links inside the
 * page are followed only to https URLs on the endpoint's host, and only until a URL containing
 * "contentview" is reached. File inputs open a system picker under request code 101, and
 * onActivityResult passes the choice to whichever callback was stored. Leaving always goes through
 * a confirmation dialog, and createSuccess or editSuccess set RESULT_OK for the caller.
 */
package com.lorrelin.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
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
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.net.URLEncoder;

public class WebGuideActivity extends ImmersiveActivity {

    Toolbar mToolbar;
    WebView webView;
    View progressBar, noVideo, refresh;
    String type;
    long guideId;
    String url;
    TextView toolbarTitle;
    ImageView titleRefresh;
    Dialog customDialog;
    /**
     * Starts true and switches to false for good once a "contentview" URL is loaded. From then on
     * every link in the page is ignored.
     */
    boolean redirect = true;
    /**
     * Callback for the legacy openFileChooser path. afterLolipop holds the onShowFileChooser
     * callback. onActivityResult answers whichever one is set and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> afterLolipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        if (intent != null) {

            // Both extras are required. getLongExtra gives -1 when "guide_id" is not stored as a
            // long, which the check below treats like a missing id.
            if (intent.hasExtra("type") && intent.hasExtra("guide_id")) {
                type = intent.getStringExtra("type");
                guideId = intent.getLongExtra("guide_id", -1);
            }
        }

        // finishActivity only shows the leave dialog, so in this branch the WebView and toolbar
        // are never set up. The dialog's leave action tolerates a null webView.
        if (type == null || guideId == -1)
            finishActivity();
        else
            initBackground();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow asks for the same confirmation as back.
        finishActivity();

        return super.onSupportNavigateUp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //背景初始值設置
    private void initBackground() {
        //get the custom actionbar
        mToolbar = findViewById(R.id.toolbar);

        mToolbar.setTitle(""); //set the title
        mToolbar.setVisibility(View.VISIBLE);
        toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.start_create);

        //toolbar button
        setSupportActionBar(mToolbar); //必須設為ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        noVideo = findViewById(R.id.noVideo);
        refresh = findViewById(R.id.refresh);

        webView = findViewById(R.id.webview);

        titleRefresh = mToolbar.findViewById(R.id.rtBtn);
        titleRefresh.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_refresh_full));
        titleRefresh.setVisibility(View.VISIBLE);

        titleRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the current page load. The separate refresh view below instead rebuilds
                // and resends the login POST.
                if (webView != null)
                    webView.reload();
            }
        });

        url = "https://guide-service.example/api/user/loginWithToken";

        //webview setting
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        WebClientClass wcc = new WebClientClass(progressBar, url);
        webView.setWebViewClient(wcc);

        WebChromeClient chromeClient = new WebChromeClient() {

            //legacy file chooser callbacks
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // The picker is limited to images. The callback is stored and answered later in
                // onActivityResult.
                WebGuideActivity.this.startActivityForResult(Intent.createChooser(i, getString(R.string.choose)), 101);
                mUploadMessage = uploadMsg;
            }

            // Hands off to the two-argument variant. The capture hint is dropped.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                openFileChooser(uploadMsg, "");
            }

            //Starting from Android 5.0, this will be called instead
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true promises the WebView that the callback will be answered.
                // onActivityResult therefore passes null on cancel, so the page's file input can
                // be used again.
                afterLolipop = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, 101);
                return true;
            }
        };

        webView.setWebChromeClient(chromeClient);

        if (URLUtil.isValidUrl(url)) { //判斷網址的合法性
            try {
                webView.addJavascriptInterface(new JavaScriptHandler(this), "myhandler");
                // Builds a form-encoded body with every value URL-encoded as UTF-8; for example, a
                // type of "new guide" is sent as "new+guide". A null user object or token throws
                // inside the try, which is caught, and the page is then left unloaded.
                String postdata = "user_token=" + URLEncoder.encode(StaticVarRestore.userO.getUserToken(), "UTF-8") +
                        "&type=" + URLEncoder.encode(type, "UTF-8") +
                        "&guide_id=" + URLEncoder.encode(Long.toString(guideId), "UTF-8") +
                        "&csrf_token=" + URLEncoder.encode("CSRF_TOKEN_PLACEHOLDER", "UTF-8");
                webView.postUrl(url, postdata.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            noVideo.setVisibility(View.VISIBLE);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (URLUtil.isValidUrl(url)) {
                    noVideo.setVisibility(View.GONE);
                    try {
                        // Registers the bridge again and resends the same POST body as the first
                        // load.
                        webView.addJavascriptInterface(new WebGuideActivity.JavaScriptHandler(WebGuideActivity.this), "myhandler");
                        String postdata = "user_token=" + URLEncoder.encode(StaticVarRestore.userO.getUserToken(), "UTF-8") +
                                "&type=" + URLEncoder.encode(type, "UTF-8") +
                                "&guide_id=" + URLEncoder.encode(Long.toString(guideId), "UTF-8") +
                                "&csrf_token=" + URLEncoder.encode("CSRF_TOKEN_PLACEHOLDER", "UTF-8");
                        webView.postUrl(url, postdata.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    noVideo.setVisibility(View.VISIBLE);
            }
        });
    }

    //限制按鈕
    @Override
    public void onBackPressed() {

        boolean canBack = false;

        // Back first steps through the WebView's history. The leave dialog appears only when there
        // is no earlier page.
        if (webView != null && webView.canGoBack()) {
            canBack = true;
            webView.goBack();
        }

        if (!canBack)
            finishActivity();
    }

    //關閉web頁面
    private void finishActivity() {

        // An open dialog is dismissed before a new one is built, so repeated presses do not stack
        // dialogs.
        if (customDialog != null)
            customDialog.dismiss();

        // Only the leave button has an action: it destroys the WebView and finishes without
        // animation. The cancel button passes a null callback.
        customDialog = SystemDialog.systemMessageDialog(this,
                getString(R.string.helpful_tips),
                getString(R.string.leave_web_warning),
                getString(R.string.leave), R.color.red2, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (webView != null)
                            webView.destroy();
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }, getString(R.string.cancel), R.color.gray14, null);

        if (customDialog != null)
            customDialog.show();
    }

    public String getHTML(String videoId) {
        return "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 100%;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/"
                + videoId
                + "?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1&fs=0\" frameborder=\"0\" allowfullscreen autobuffer controls onclick=\"this.play()\">\n</iframe>\n";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 101 is the request code both file chooser paths use.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // A picker that returned no intent yields null.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

                // The legacy callback takes a single Uri. The newer one takes an array, which
                // FileChooserParams.parseResult builds from the returned intent.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                } else if (afterLolipop != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        afterLolipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                        afterLolipop = null;
                    }
                }
                // Cleared after use so a later pick cannot answer a stale callback.
                mUploadMessage = null;
            } else {
                // On cancel or failure, null is passed to the waiting callback so the page's file
                // input is released.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                } else if (afterLolipop != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        afterLolipop.onReceiveValue(null);
                        afterLolipop = null;
                    }
                }
                mUploadMessage = null;
            }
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
            // A link is loaded only if its scheme is https and its host matches the endpoint's
            // host, ignoring case. An http link to the same host, or an https link to another
            // host, is dropped.
            if (redirect) {
                Uri target = Uri.parse(url);
                Uri base = Uri.parse(WebGuideActivity.this.url);
                if (!"https".equalsIgnoreCase(target.getScheme()) || target.getHost() == null
                        || !target.getHost().equalsIgnoreCase(base.getHost()))
                    return true;
                view.loadUrl(url);
                // Matching is done on the lowercased URL, so "ContentView" also ends in-page
                // navigation.
                if (url.toLowerCase().contains("contentview"))
                    redirect = false;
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
                    WebGuideActivity.this.finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void createSuccess(String guideId) {

            // A numeric id above zero is returned as an int extra "guide_id", so "42" becomes 42.
            // A non-number throws and is caught, and zero or a negative value leaves the result
            // unchanged. The activity stays open.
            if (guideId == null) return;
            try {
                int id = Integer.valueOf(guideId);
                if (id > 0) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("guide_id", id);
                    setResult(RESULT_OK, resultIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void editSuccess() {
            // Marks the edit as done with no data. The screen still closes only when the user
            // leaves.
            setResult(RESULT_OK);
        }
    }
}
