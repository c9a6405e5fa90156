/*
 * Switches the loading layer of CouponInfoActivity to its warning state with the guide-not-exist
 * message and hides the spinner; it touches views, so it must run on the UI thread.
 */
package com.lorrelin.playgame;

import android.view.View;

import com.lorrelin.R;

class GuideNotExistRunnable implements Runnable {
    private final CouponInfoActivity activity;
    GuideNotExistRunnable(final CouponInfoActivity activity) { this.activity = activity; }
    @Override
    public void run() {
        activity.dataMessage.setText(R.string.guide_not_exist);
        activity.dataWarning.setVisibility(View.VISIBLE);
        activity.dataProgress.setVisibility(View.GONE);
    }
}
