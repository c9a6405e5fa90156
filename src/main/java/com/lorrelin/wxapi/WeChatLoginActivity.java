/*
 * Declares an empty activity that adds nothing to the platform Activity.
 */
package com.lorrelin.wxapi;

import android.app.Activity;

public class WeChatLoginActivity extends Activity
{

}
