/*
 * Shows the shop web page in a WebView built at runtime, adding guide, user token and language
 * arguments to the shop link, and lets page scripts call native code through a JavaScript
 * interface named "myhandler". The page reports its coupon state through updateCouponStatus, which
 * sets up the title button. That button opens a coupon dialog. A typed code or a camera scan goes
 * to checkCouponValid, which queues a POST from a background thread and passes the reply to an
 * ApiCallBack. The url field is shared: the WebViewClient overwrites it on each followed link, and
 * the refresh button reloads from it.
 */
package com.lorrelin.web;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.AutoResizeTextView;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.zxing.CouponScan;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShopActivity extends ImmersiveActivity {
    /**
     * Serves as the first page loaded and as the reference whose scheme and host decide, in
     * isShopPage, which pages count as shop pages.
     */
    private static final String SHOP_URL = "https://shop.example/merchandise/sell/list";
    WebView webView;
    Dialog permissionDialog;
    /**
     * guideId is set only from the "guide_id" extra; shopArgs encodes it and setDiscountBtn parses
     * it as an int. url holds the link most recently loaded through the WebViewClient.
     */
    String guideId, url;
    View titleLayout, refresh, progressBar, noVideo;
    LinearLayout titleLorrelinIcon;
    TextView titleTextBtn;
    /**
     * Camera-permission continuations keyed by request code; onRequestPermissionsResult looks them
     * up after the system prompt. Only key 0 is ever stored.
     */
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    /**
     * Each checkCouponValid call starts a new thread and replaces this reference with it.
     */
    Thread couponCheck;
    String discountUrl = "";

    /**
     * The coupon dialog currently on screen; a new click cancels it before building another, and a
     * successful typed-code check cancels it.
     */
    Dialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_added_webview);

        // All view and WebView setup happens here, once per creation.
        initBackground();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the title bar, builds the WebView into videoFrame, installs the page and script
     * clients and the JavaScript bridge, then loads the shop link with its arguments or shows
     * noVideo.
     */
    private void initBackground() {
        titleLayout = findViewById(R.id.webTitle);
        AutoResizeTextView titleText = (AutoResizeTextView)titleLayout.findViewById(R.id.title_text);
        titleText.setText(R.string.shop);
        titleLorrelinIcon = (LinearLayout) titleLayout.findViewById(R.id.title_lorrelin_icon);
        titleLorrelinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishActivity destroys the WebView before finishing, so leaving through the
                // title icon releases the page.
                finishActivity();
            }});
        //右上角
        titleTextBtn = titleLayout.findViewById(R.id.uploadTextView);
        // Only the colour is set here; setDiscountBtn later sets the text, listener and visibility
        // once the page reports its coupon state.
        titleTextBtn.setTextColor(ContextCompat.getColor(this, R.color.white));

        progressBar = findViewById(R.id.progressBar);
        noVideo = findViewById(R.id.noVideo);
        refresh = findViewById(R.id.refresh);

        // The Holo light dialog theme wrapper is shared by the WebView and the script dialogs
        // below, so those dialogs take that theme.
        final Context contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        // Created in code rather than from the layout, then added to videoFrame with MATCH_PARENT
        // on both axes so it fills that frame.
        webView = new WebView(contextThemeWrapper);

        RelativeLayout.LayoutParams wvParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(wvParam);
        RelativeLayout videoFrame = (RelativeLayout) findViewById(R.id.videoFrame);
        videoFrame.addView(webView);

        Intent intent = getIntent();
        if(intent != null) {
            // The value stored here is replaced a few lines below, so this extra does not decide
            // which page loads.
            if (intent.hasExtra("spot_video_id"))
                url = getIntent().getStringExtra("spot_video_id");
            if (intent.hasExtra("title"))
                titleText.setText(intent.getStringExtra("title"));
            if (intent.hasExtra("guide_id"))
                guideId = getIntent().getStringExtra("guide_id");
        }
        // Set unconditionally after the extras are read, so the first page is always SHOP_URL.
        url = SHOP_URL;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 启动javascript脚本的支持，这个方法是设置 WebView 是否使用 JS ，默认为 false
        webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件

        // The WebClientClass constructor writes this same value back into the activity's url
        // field.
        WebClientClass webViewClient = new WebClientClass(progressBar, url);
        webView.setWebViewClient(webViewClient);

        // Replaces the page's alert, confirm and beforeunload prompts with native dialogs. Each
        // handler returns true, so the WebView shows nothing of its own and waits for the JsResult
        // to be resolved.
        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public  boolean onJsAlert(WebView view , String url, String message,  final JsResult result){
                AlertDialog.Builder b = new AlertDialog.Builder(contextThemeWrapper);
                b.setTitle(R.string.notice);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // Not cancelable, so back or an outside touch cannot close the dialog. The
                // JsResult is resolved only through the button, which releases the script waiting
                // on the alert.
                b.setCancelable(false);
                b.create().show();

                return true;
            }

            @Override
            public  boolean onJsConfirm(WebView view , String url, String message,  JsResult result){
                AlertDialog.Builder b = new AlertDialog.Builder(contextThemeWrapper);
                b.setTitle(R.string.notice);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                b.setCancelable(false);
                b.create().show();

                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view , String url, String message,  JsResult result){
                AlertDialog.Builder b = new AlertDialog.Builder(contextThemeWrapper);
                b.setTitle(R.string.notice);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                b.setCancelable(false);
                b.create().show();

                return true;
            }
        };
        webView.setWebChromeClient(wcc);

        // Allows scripts to open windows without a user gesture. DOM storage gives the page
        // localStorage and sessionStorage.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The page reaches JavaScriptHandler as window.myhandler. Only its @JavascriptInterface
        // methods are callable from script.
        webView.addJavascriptInterface(new JavaScriptHandler(this), "myhandler");

        if(URLUtil.isValidUrl(url))
        {
            // Example: with guide_id "12" and locale setting 1, the page requested is SHOP_URL
            // followed by "?guide_id=12&user_token=<encoded token>&language=en".
            try {
                // guideId comes only from the "guide_id" extra. If that extra is absent, or the
                // locale setting is not numeric, shopArgs throws; the catch below then shows noVideo.
                webView.loadUrl(url + "?" + shopArgs());
            } catch (Exception e)
            {
                e.printStackTrace();
                // A failure to build the arguments leaves the WebView empty and shows the noVideo
                // view instead.
                noVideo.setVisibility(View.VISIBLE);
            }

        }else
            noVideo.setVisibility(View.VISIBLE);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Refresh reloads the last link followed in shouldOverrideUrlLoading. A shop page
                    // gets guide_id, user_token and language after its own query; another host gets none.
                    String args = shopArgs();
                    // Example: a shop link ending in "list?page=2" becomes
                    // "list?page=2&guide_id=…", and one with no query gets "?" before the
                    // arguments instead.
                    if (isShopPage(url))
                        webView.loadUrl(url + (Uri.parse(url).getQuery() == null ? "?" : "&") + args);
                    else
                        webView.loadUrl(url);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Hidden after every refresh attempt, including one where building the arguments
                // threw.
                noVideo.setVisibility(View.GONE);
            }
        });
    }

    /** The shop's arguments: guide_id, user_token and language. */
    private String shopArgs() throws java.io.UnsupportedEncodingException {
        // URLEncoder form-encodes each value, so spaces become "+". A null guideId or a null user
        // token makes encode throw a NullPointerException, which both callers catch as Exception.
        return "guide_id=" + URLEncoder.encode(guideId, "UTF-8") +
                "&user_token=" + URLEncoder.encode(StaticVarRestore.userO.getUserToken(), "UTF-8") +
                "&language=" + URLEncoder.encode(languageParam(), "UTF-8");
    }

    /** Locale setting 1 maps to "en", 3 to "jp", and anything else to "tw". */
    private String languageParam() {
        // A non-numeric setting throws NumberFormatException, which propagates up through
        // shopArgs. Example: setting "2" gives "tw".
        int settingValue = Integer.valueOf(LocationUtils.getLocaleSetting());
        if(settingValue == 1)
            return "en";
        if(settingValue == 3)
            return "jp";
        return "tw";
    }

    /**
     * isValid true means the page reports no coupon yet: the button is enabled and reads
     * get_coupon. False disables it and shows has_coupon. Both cases use white text.
     */
    private void setDiscountBtn(boolean isValid){
        // Parsed before any view changes, so a non-numeric guideId throws NumberFormatException
        // before the button is touched. The int is captured by the request and scan callbacks
        // below.
        int g_id = Integer.valueOf(this.guideId);
        titleTextBtn.setEnabled(isValid);

        if(isValid){
            titleTextBtn.setText(R.string.get_coupon);
            titleTextBtn.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.white));
        }else{
            titleTextBtn.setText(R.string.has_coupon);
            titleTextBtn.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.white));
        }

        // Each click builds a new coupon dialog with two callbacks. One checks a typed code and
        // the other starts a camera scan.
        titleTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customDialog != null) customDialog.cancel();
                customDialog = SystemDialog.SystemCouponDialog(
                        ShopActivity.this,
                        new SystemDialog.SystemDialogInputMethod() {
                            @Override
                            public void systemDialogOnInput(String content) {
                                // An empty or null entry sends no request and leaves the dialog
                                // open.
                                if (content != null && content.length() > 0) {
                                    // The callback closes this progress dialog first, whatever the
                                    // outcome.
                                    showProgressDialog();
                                    checkCouponValid(content, g_id, new ApiCallBack() {
                                        @Override
                                        public void onCallBack(String result) {
                                            closeProgressDialog();

                                            try {
                                                // A request error delivers null, and parsing null
                                                // fails. That failure lands in the catch, which
                                                // shows network_message.
                                                JSONObject obj = new JSONObject(result);
                                                // Only RtnCode "S" counts as accepted; any other
                                                // code shows invalid_coupon.
                                                if (obj.getString("RtnCode").equals("S")) {
                                                    JSONObject data = obj.getJSONObject("RtnData");
                                                    // The values are discarded, but both getters throw
                                                    // when the field is absent. An "S" reply without id
                                                    // or coupon_code therefore goes to the catch instead
                                                    // of the success path.
                                                    data.getInt("id");
                                                    data.getString("coupon_code");

                                                    ShopActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // WebView and dialog calls must run on the UI
                                                            // thread. setWebCouponStatus is a function on the
                                                            // page that lets it update its own coupon display.
                                                            customDialog.cancel();
                                                            if (webView != null)
                                                                webView.evaluateJavascript("javascript:setWebCouponStatus()", null);

                                                        }
                                                    });
                                                } else {
                                                    ShopActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), R.string.invalid_coupon, Toast.LENGTH_SHORT).show();

                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ShopActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();

                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // Holds the scan launch until camera access is granted. It is
                                // stored under key 0 so onRequestPermissionsResult can run it
                                // after the system prompt.
                                PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // ZXing's IntentIntegrator starts CouponScan as the
                                        // capture screen. It reads QR codes only, passes guide_id,
                                        // locks the orientation and has no beep; the result comes
                                        // back in onActivityResult.
                                        IntentIntegrator scanIntegrator = new IntentIntegrator(ShopActivity.this);
                                        scanIntegrator.setCaptureActivity(CouponScan.class);
                                        scanIntegrator.addExtra("guide_id", g_id);
                                        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                                        scanIntegrator.setOrientationLocked(true);
                                        scanIntegrator.setBeepEnabled(false);
                                        scanIntegrator.initiateScan();
                                    }
                                };

                                if(permissionListenerHashMap == null)
                                    permissionListenerHashMap = new HashMap<>();
                                permissionListenerHashMap.put(0, permissionListener);

                                // Request code 0 matches both the map key above and the case in
                                // onRequestPermissionsResult.
                                PermissionUtils.requestPermission(ShopActivity.this, new String[]{Manifest.permission.CAMERA},
                                        getString(R.string.permission_request_camera_qr), 0, permissionListener);
                            }
                        }
                );
                if (customDialog != null) customDialog.show();
            }
        });
        titleTextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a form POST with coupon_code, guide_id and user_id on a new thread and adds it to the
     * shared Volley queue. The callback receives the response body, or null from the error
     * listener.
     */
    private void checkCouponValid(final String code, final long g_id, final ApiCallBack apiCallBack){
        couponCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                UserObject userObject = getUserObject();
                // Sent as -1 when getUserObject returns null.
                long userId = -1;
                if(userObject != null)
                    userId = userObject.getUserId();

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("coupon_code", code));
                params.add(new BasicNameValuePair("guide_id", Long.toString(g_id)));
                params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                // The string built from these pairs becomes the request body through getBody
                // below.
                final String postData = ApiConnection.convertPostData(params);
                StringRequest couponRequest = new StringRequest(Request.Method.POST, "https://shop.example/api/merchandise/coupon/check",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if(apiCallBack != null)
                                    apiCallBack.onCallBack(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(apiCallBack != null)
                                    apiCallBack.onCallBack(null);
                            }
                        }) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // String.getBytes with no argument encodes with the platform's default
                        // charset.
                        return postData.getBytes();
                    }
                };

                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(ShopActivity.this).addToRequestQueue(couponRequest);

            }
        });
        couponCheck.start();
    }

    /**
     * result is the raw response body, or null when the request failed.
     */
    public interface ApiCallBack
    {
        void onCallBack(String result);
    }

    /**
     * Shows the progress view while a page loads, keeps every followed link inside this WebView
     * and records it in the activity's url for the refresh button.
     */
    public class WebClientClass extends WebViewClient
    {
        View ProgressBar = null;

        WebClientClass(View progressView, String url) {
            ProgressBar = progressView;
            // Writes the enclosing activity's url field; the class keeps no URL of its own.
            ShopActivity.this.url = url;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            ProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Skips touching views once the activity is closing.
            if(isFinishing())
                return;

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
            // Links to any host stay in this WebView. Returning true after loading the link itself
            // stops the WebView from also handling the navigation. The stored link is what refresh
            // reloads, with arguments added only for shop hosts.
            ShopActivity.this.url = url;
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first. When there is nothing to go back to, or no
        // WebView, the activity closes with no transition animation.
        boolean processed = false;
        if(webView != null) {
            processed = true;
            if (webView.canGoBack()) webView.goBack();
            else processed = false;
        }

        if(!processed) {
            finishActivity();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Checks the page currently shown; false when the WebView or its URL is null.
     */
    private boolean isShopPage() {
        return webView != null && isShopPage(webView.getUrl());
    }

    /**
     * Compares scheme exactly and host without regard to case; path and query are ignored. Any
     * https page on SHOP_URL's host counts, while the same host over http does not, and neither
     * does a URL with no scheme, because its null scheme never equals.
     */
    private boolean isShopPage(String current) {
        if (current == null)
            return false;
        Uri page = Uri.parse(current);
        Uri shop = Uri.parse(SHOP_URL);
        return shop.getScheme().equals(page.getScheme())
                && shop.getHost().equalsIgnoreCase(page.getHost());
    }

    private void finishActivity()
    {
        // Destroyed before finish so the page and its scripts stop along with the activity.
        if(webView != null)
            webView.destroy();

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns markup for a borderless iframe that fills its container and embeds the video player
     * for videoId, with autoplay on and the fullscreen button off through fs=0.
     */
    public String getHTML(String videoId) {
        // Using the IFrame player
        String html = "<iframe class=\"youtube-player\" "
                + "style=\"border: 0; width: 100%; height: 100%;"
                +"padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" "
                + "src=\"http://www.youtube.com/embed/"
                + videoId
                + "?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1"
                + "&fs=0\" frameborder=\"0\" "
                + "allowfullscreen autobuffer controls onclick=\"this.play()\">\n"
                +"</iframe>\n";

        return html;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // parseActivityResult returns null for request codes that are not scan requests. Together
        // with the result-code check, this means only CouponScan's result is handled here.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null && resultCode == Constant.COUPON_SCAN_RESULT) {
            boolean success = true;

            if(intent != null){
                // The bundle "data" must hold a positive guide_id and a coupon_code. Any missing
                // piece sets success to false, which shows no_search_result.
                Bundle b = intent.getBundleExtra("data");
                if(b != null){
                    int guide_id = b.getInt("guide_id");
                    final String coupon_code = b.getString("coupon_code");
                    if(guide_id > 0 && coupon_code != null) {
                        // Unlike the typed path, no progress dialog is shown. Acceptance shows
                        // has_coupon and runs setWebCouponStatus, while a parse failure shows
                        // error_msg.
                        checkCouponValid(coupon_code, guide_id, new ApiCallBack() {
                            @Override
                            public void onCallBack(String result) {
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    if(obj.getString("RtnCode").equals("S")){
                                        JSONObject data = obj.getJSONObject("RtnData");
                                        data.getInt("id");
                                        data.getString("coupon_code");

                                        ShopActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.has_coupon, Toast.LENGTH_SHORT).show();
                                                if(webView != null)
                                                    webView.evaluateJavascript("javascript:setWebCouponStatus()", null);

                                            }
                                        });
                                    }else
                                    {
                                        ShopActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.invalid_coupon, Toast.LENGTH_SHORT).show();

                                            }
                                        });
                                    }
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                    ShopActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            }
                        });

                    }else
                        success = false;
                }else
                    success = false;
            }else
                success = false;

            if(!success)
                Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        String fRefuseMsg = null;
        switch (requestCode) {
            case 0: {
                fRefuseMsg = getString(R.string.permission_request_camera_qr);
                break;
            }
        }

        final String finalFRefuseMsg = fRefuseMsg;
        // This listener is the refusal path. It replaces any open permissionDialog with one whose
        // button opens this app's page in the system settings.
        PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if(permissionDialog != null)
                    permissionDialog.dismiss();

                permissionDialog =  SystemDialog.getDefaultDialogForm1(
                        ShopActivity.this,
                        getString(R.string.helpful_tips),
                        finalFRefuseMsg,
                        getString(R.string.permission_setting),
                        R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        },
                        getString(R.string.cancel), null);

                if(permissionDialog != null)
                    permissionDialog.show();

            }
        };

        // An empty grantResults counts as a refusal. If any entry is denied, the settings dialog
        // opens and the stored continuation is skipped. When all are granted, the continuation
        // stored for the code runs, so code 0 launches the scanner.
        if (grantResults.length > 0) {
            for (int permissionResult : grantResults) {

                // a refused permission leads to the settings dialog
                if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    listener.onPermissionGranted();
                    return;
                }
            }

            if(permissionListenerHashMap == null)
                return;

            PermissionUtils.PermissionListener permissionListener = permissionListenerHashMap.get(requestCode);
            permissionListener.onPermissionGranted();

        } else {
            listener.onPermissionGranted();
        }

    }

    /**
     * The page calls these methods on a WebView background thread, so each one posts its work to
     * the UI thread. Each check first confirms the current page is on the shop's scheme and host,
     * and ignores the call otherwise.
     */
    public class JavaScriptHandler {
        Context context;

        public JavaScriptHandler(Context con){
            this.context = con;
        }

        /**
         * Closes the activity when the page asks and the page shown is a shop page.
         */
        @JavascriptInterface
        public void finishActivity() {
            ShopActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isShopPage())
                        return;
                    ShopActivity.this.finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void sendFail(){
            ShopActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @JavascriptInterface
        public void sendSuccess(){
            ShopActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isShopPage())
                        return;
                    // Inside this handler the call resolves to JavaScriptHandler's own
                    // finishActivity. That method posts another UI task, repeats the shop-page
                    // check and then closes the activity.
                    finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void updateCouponStatus(final String hasCoupon) {
            ShopActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isShopPage())
                        return;
                    // "1" means a coupon is already held, so the button is disabled. Any other
                    // value, including null, enables it for claiming.
                    if(hasCoupon != null && "1".equals(hasCoupon)){
                        setDiscountBtn(false);
                    }else{
                        setDiscountBtn(true);
                    }
                }
            });
        }


    }

}
