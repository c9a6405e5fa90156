/*
 * Declares an empty activity that adds nothing to the platform Activity.
 */
package com.lorrelin.wxapi;

import android.app.Activity;

public class WXEntryActivity extends Activity
{

}
