/*
 * Shows a panel of tabs, one per schedule entry, above a zoomable image of the selected entry's
 * schedule. The constructor builds every tab from a private copy of the list, selects the first
 * tab and then hides the panel, so callers must call showScheduleView to display it. Tab clicks
 * and showScheduleView both go through onTagClicked. It restyles all tabs and loads the image from
 * the local URI, falling back to the remote URL. It uses currentIndex to skip reloading the image
 * already shown.
 */
package com.lorrelin.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ScheduleView extends FrameLayout {

    Handler handler = new Handler();

    /**
     * Index of the tab whose image was last requested; -1 means none, so the constructor's first
     * onTagClicked(0) always loads an image.
     */
    int currentIndex = -1;

    Context mContext;
    View schedulePanel, scheduleTitle;
    AutoResizeTextView scheduleName;
    LinearLayout scheduleClose;
    ArrayList<ScheduleObject> scheduleList;
    HorizontalScrollView tabScroll;
    LinearLayout tabLinear;
    ArrayList<TextView> tabList;
    TouchImageView scheduleImg;

    @SuppressLint("ClickableViewAccessibility")
    public ScheduleView(Context context, String scheduleTitleTxt,
                        ArrayList<ScheduleObject> scheduleListArr) {
        super(context);

        mContext = context;
        // The list is copied so later changes to the caller's list cannot shift the indices fixed
        // into the tab listeners.
        scheduleList = new ArrayList<ScheduleObject>(scheduleListArr);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        schedulePanel = inflater.inflate(R.layout.view_schedule_panel, null);
        scheduleTitle = schedulePanel.findViewById(R.id.scheduleTitle);
        scheduleName = (AutoResizeTextView) scheduleTitle.findViewById(R.id.title_text);
        scheduleName.setText(scheduleTitleTxt);

        scheduleClose = (LinearLayout) scheduleTitle.findViewById(R.id.title_lorrelin_icon);
        scheduleClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideScheduleView();
            }
        });

        tabScroll = (HorizontalScrollView) schedulePanel.findViewById(R.id.tabScroll);
        tabLinear = (LinearLayout) schedulePanel.findViewById(R.id.tabLinear);
        tabList = new ArrayList<TextView>();

        scheduleImg = (TouchImageView) schedulePanel.findViewById(R.id.scheduleImg);

        for (ScheduleObject scheduleObj : scheduleList) {
            TextView txt = new TextView(context);
            txt.setGravity(Gravity.CENTER);
            txt.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            txt.setSingleLine();
            // A repeat limit of -1 scrolls the marquee without end for names too long for the tab.
            txt.setMarqueeRepeatLimit(-1);
            txt.setFocusable(true);
            txt.setHorizontallyScrolling(true);
            txt.setFocusableInTouchMode(true);
            txt.setPadding(20, 0, 20, 0);
            txt.requestFocus();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            txt.setLayoutParams(params);
            setBackgroundBitmapResource(txt, R.drawable.comm_button_bg_short_off);
            txt.setText(scheduleObj.getName());
            txt.setFocusable(false);
            txt.setFocusableInTouchMode(false);
            tabList.add(txt);
            // The tab just added sits at tabList.size() - 1, which equals this schedule's index in
            // scheduleList, so a click on it selects the matching image; e.g. the third schedule's
            // tab gets id 2.
            setTagOnClickListener(tabList.get(tabList.size() - 1), tabList.size() - 1);

            tabLinear.addView(tabList.get(tabList.size() - 1));
        }

        // Requires at least one schedule, since tab 0 is selected with no check.
        onTagClicked(0);

        addView(schedulePanel);

        // The panel starts hidden even though tab 0 is already selected and its image requested.
        hideScheduleView();
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundBitmapResource(View view, int resource) {
        // Each call wraps a newly fetched bitmap in a new drawable; onTagClicked calls this once
        // per tab plus once more for the selected one.
        view.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, resource)));
    }

    private void setTagOnClickListener(TextView tabView, final int id) {
        tabView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onTagClicked(id);
                currentIndex = id;
            }
        });
    }

    /**
     * Resets the image zoom and paints every tab as unselected before highlighting tabList.get(id)
     * in orange, so only one tab looks selected; id must be a valid index into both tabList and
     * scheduleList.
     */
    public void onTagClicked(final int id) {
        if (scheduleImg != null) {
            scheduleImg.resetZoom();
            scheduleImg.requestLayout();
            scheduleImg.invalidate();
        }

        for (TextView tabView : tabList) {
            setBackgroundBitmapResource(tabView, R.drawable.comm_button_bg_short_off);
            tabView.setTextColor(getResources().getColor(R.color.gray));
        }

        // Choosing the current tab again keeps the loaded image; e.g. tab 2 followed by tab 2 only
        // resets the zoom and restyles the tabs.
        if (currentIndex != id) {
            currentIndex = id;
            // The local image URI is tried first with NetworkPolicy.OFFLINE, which stops Picasso
            // from fetching over the network; if that fails, onError loads the remote URL for the
            // same id.
            Picasso.with(mContext).
                    load(Uri.parse(this.scheduleList.get(id).getImageUri()))
                    .networkPolicy(NetworkPolicy.OFFLINE).noFade()
                    .into(this.scheduleImg, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Picasso.with(mContext)
                                    .load(ScheduleView.this.scheduleList.get(id).getImageUrl()).noFade()
                                    .into(ScheduleView.this.scheduleImg);
                        }
                    });
        }

        setBackgroundBitmapResource(tabList.get(id), R.drawable.comm_button_bg_short_on);
        tabList.get(id).setTextColor(getResources().getColor(R.color.orange));
    }

    public void resetScroll() {
        if (tabScroll != null)
            tabScroll.smoothScrollTo(0, 0);
    }

    public void hideScheduleView() {
        if (schedulePanel != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(mContext,
                    android.R.anim.fade_out);
            schedulePanel.setAnimation(fadeOut);
            schedulePanel.animate();
            // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
            schedulePanel.setVisibility(GONE);
        }
    }

    public void showScheduleView() {
        // Does nothing while already visible; otherwise reopening returns to tab 0, loading its
        // image again only if another tab was last selected.
        if (schedulePanel != null && !isScheduleViewShowing()) {
            onTagClicked(0);
            Animation fadeIn = AnimationUtils.loadAnimation(mContext,
                    android.R.anim.fade_in);
            schedulePanel.setAnimation(fadeIn);
            schedulePanel.animate();
            schedulePanel.setVisibility(VISIBLE);
            tabList.get(0).requestFocus();
        }
    }

    public boolean isScheduleViewShowing() {
        if (schedulePanel == null)
            return false;

        // Both INVISIBLE and GONE count as not showing.
        return (schedulePanel.getVisibility() == View.VISIBLE) ? true : false;
    }

}
