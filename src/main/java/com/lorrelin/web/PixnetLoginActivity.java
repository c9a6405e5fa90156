package com.lorrelin.web;

import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * The PIXNET OAuth page ("url", toolbar "title"). When the page hands over the account through
 * the "myhandler" bridge, the screen finishes with RESULT_OK and pixnet_id, user_name, email and
 * profile_pic, as RegisterActivity and AccountInformationActivity read them.
 */
public class PixnetLoginActivity extends GameWebActivity {

    @Override
    protected Object bridge() {
        return new JavaScriptHandler();
    }

    @Override
    protected String pageUrl(String url) {
        return url;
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
