package com.lorrelin.bitmap;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.network.DownloadServerFile;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Small view animations used across the screens.
 */
public class AnimationTools {

    /**
     * Short bounce of a thumbnail that has just been updated: it grows by a fifth and settles back.
     */
    public static void startScaleUpAnimation(CircleImageView view) {
        if (view == null) return;
        ScaleAnimation scale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(150);
        scale.setRepeatCount(1);
        scale.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scale);
    }

    /**
     * Tap feedback: the view grows to scaleUp, shrinks to scaleDown and returns to its size,
     * around the pivot given as fractions of its width and height (0.5, 1 is the bottom centre).
     */
    public static void startScaleUpAnimation(View view, float scaleUp, float scaleDown, float pivotX, float pivotY) {
        if (view == null) return;
        view.setPivotX(view.getWidth() * pivotX);
        view.setPivotY(view.getHeight() * pivotY);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scaleUp, scaleDown, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scaleUp, scaleDown, 1f));
        animator.setDuration(400);
        animator.start();
    }

    /**
     * One pulse of a ring effect: the view spreads from a fifth of its size to one and a half times
     * while fading out, over duration milliseconds. Nothing runs once the activity is finishing.
     */
    public static void startScaleUpAnimation(View view, int duration, Activity activity) {
        if (view == null || (activity != null && activity.isFinishing())) return;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0.2f, 1.5f, 0.2f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(duration);
        view.startAnimation(set);
    }

    /**
     * Endless gentle pulse (shrinking to 85 % and back) for a playing sound button; stopped with
     * clearAnimation.
     */
    public static void startScaleDownLoopAnimation(ImageView view) {
        if (view == null) return;
        ScaleAnimation scale = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        scale.setRepeatCount(Animation.INFINITE);
        scale.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scale);
    }

    /**
     * Presses animView down while touchView is held and bounces it back on release. When
     * cancelDownload is set, a release inside the view cancels the download of guideId: the
     * running download is told to stop and "cancel_update" is broadcast with the guide id, as the
     * other cancel buttons do.
     */
    public static void setOnReleaseBounceDownEffect(final Activity activity, View touchView, final View animView,
                                                    final int guideId, final boolean cancelDownload) {
        if (touchView == null || animView == null) return;
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        animView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        return true;
                    case MotionEvent.ACTION_UP:
                        animView.animate().scaleX(1f).scaleY(1f).setDuration(300)
                                .setInterpolator(new OvershootInterpolator(3f)).start();
                        boolean inside = event.getX() >= 0 && event.getY() >= 0
                                && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
                        if (inside) {
                            v.performClick();
                            if (cancelDownload) {
                                DownloadServerFile.stopDownload = guideId;
                                Intent intent = new Intent("cancel_update");
                                intent.putExtra("guide_id", guideId);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        animView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        return true;
                }
                return false;
            }
        });
    }
}
