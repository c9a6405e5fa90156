package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdView (play-services-ads, an ad service, not on the class path).
 * It stays an empty view: the stand-in service has no ads, so every loadAd is answered, on the main
 * thread, with onAdFailedToLoad (code 3, no fill) and never with onAdLoaded. After destroy() it
 * answers nothing; while paused, the answer waits for resume().
 */
public class AdView extends FrameLayout {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    private boolean paused;
    private boolean destroyed;
    private boolean answerPending;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            if (paused) {
                answerPending = true;
                return;
            }
            if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show."));
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        if (!destroyed) handler.post(answer);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (answerPending) {
            answerPending = false;
            handler.post(answer);
        }
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(answer);
        adListener = null;
        removeAllViews();
    }
}
