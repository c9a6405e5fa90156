/*
 * Shows one zoomable schedule image at a time, with a row of text tabs for switching between the
 * entries passed in the launching intent. onCreate binds the toolbar and progress view, then
 * loadData reads the extras, builds one tab per ScheduleObject and selects tab 0. onTagClicked
 * handles every selection: it restyles the tabs, and when the tab changed it starts a Picasso load
 * whose callbacks compare their request number with loadIndex, so only the newest request can
 * replace the image.
 */
package com.lorrelin.v2.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.TouchImageView;
import com.lorrelin.object.ScheduleObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class ScheduleActivity extends ImmersiveActivity {

    Toolbar mToolbar;
    TextView toolbarTitle;

    HorizontalScrollView tabScroll;
    LinearLayout tabLinear;
    ArrayList<TextView> tabList;

    TouchImageView scheduleImg;
    RelativeLayout scheduleFrame;
    View progress;

    int guideId = -1;
    ArrayList<ScheduleObject> scheduleList;
    /**
     * Chooses the image source in onTagClicked: true loads getImageUrl, false loads the parsed
     * getImageUri; defaults to true when the extra is absent.
     */
    boolean dataStatus = true;

    /**
     * Index of the tab whose image was last requested; starting at -1 means the first
     * onTagClicked(0) always starts a load.
     */
    int currentIndex = -1;
    /**
     * Counter of load requests; each load takes the next value, and its callbacks act only while
     * their number still equals this field.
     */
    int loadIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);

        initialViews();
        // Must follow initialViews, because the first selection uses the progress view bound
        // there.
        loadData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void initialViews(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.notify_game);

        scheduleFrame = (RelativeLayout) findViewById(R.id.scheduleFrame);

        progress = findViewById(R.id.progress);
    }

    private void loadData(){
        Intent intent = getIntent();
        // Without an intent or a guide_id extra the screen closes before any tab is built.
        if(intent != null && intent.hasExtra("guide_id")) {
            this.guideId = intent.getIntExtra("guide_id", -1);
            // The data extra is cast unchecked to a list of ScheduleObject; its order sets the
            // order of the tabs.
            this.scheduleList = (ArrayList<ScheduleObject>) intent.getSerializableExtra("data");
            this.dataStatus = intent.getBooleanExtra("status", true);

            initialScheduleView();
        } else finish();
    }

    private void initialScheduleView(){

        tabScroll = (HorizontalScrollView) findViewById(R.id.tabScroll);
        tabLinear = (LinearLayout) findViewById(R.id.tabLinear);
        tabList = new ArrayList<>();

        scheduleImg = (TouchImageView) findViewById(R.id.scheduleImg);

        // Tabs are appended in list order, so a tab's position in tabList equals its entry's
        // position in scheduleList and serves as an index into both.
        for (ScheduleObject object : scheduleList) {
            TextView btn = new TextView(this);
            btn.setGravity(Gravity.CENTER);
            btn.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            btn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            btn.setSingleLine();
            btn.setMarqueeRepeatLimit(-1);
            btn.setFocusable(true);
            btn.setHorizontallyScrolling(true);
            btn.setFocusableInTouchMode(true);
            btn.setPadding(20, 0, 20, 0);
            btn.requestFocus();
            btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            btn.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.comm_button_bg_short_off)));
            btn.setText(object.getName());
            btn.setFocusable(false);
            btn.setFocusableInTouchMode(false);
            tabList.add(btn);
            // The index is the tab's position just after adding it, e.g. 0 for the first entry and
            // 2 for the third.
            setTagOnClickListener(tabList.get(tabList.size() - 1), tabList.size() - 1);

            tabLinear.addView(tabList.get(tabList.size() - 1));
        }
        // Posted so the scroll back to the left edge runs after the new tabs have been added and
        // laid out.
        tabScroll.post(new Runnable() {
            @Override
            public void run() {
                tabScroll.scrollTo(0, 0);
            }
        });

        onTagClicked(0);
    }

    private void setTagOnClickListener(TextView btn, final int index) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onTagClicked compares and updates currentIndex itself, so it must run first;
                // setting currentIndex before it would make every click look like a repeat and
                // skip the load.
                onTagClicked(index);
                currentIndex = index;
            }
        });
    }

    private void onTagClicked(final int id) {
        if(scheduleImg != null) {
            scheduleImg.resetZoom();
            scheduleImg.requestLayout();
            scheduleImg.invalidate();
        }

        // All tabs are reset to the unselected look here; the chosen tab is restyled at the end,
        // after any load is started.
        for(TextView view : tabList){
            view.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.comm_button_bg_short_off)));
            view.setTextColor(getResources().getColor(R.color.gray));
        }

        // Re-selecting the current tab skips the reload and only resets the zoom and refreshes the
        // tab styles.
        if(currentIndex != id) {
            currentIndex = id;

            if(progress != null) progress.setVisibility(View.VISIBLE);

            // Only the newest load request may update the image
            final int fIndex = ++loadIndex;

            // Example: opening loads tab 0 with fIndex 0; tapping tab 2 raises loadIndex to 1, so
            // if tab 0's bitmap arrives afterwards its callback sees 0 != 1 and leaves the image
            // and progress view alone.
            if (dataStatus) {
                String imgUrl = scheduleList.get(id).getImageUrl();
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        if(isFinishing()) return;
                        if(fIndex != loadIndex) return;

                        // A null bitmap shows the toast and leaves the progress view visible.
                        if (bitmap != null) {
                            if(scheduleImg != null) scheduleImg.setImageBitmap(bitmap);

                            if(progress != null) progress.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        if(isFinishing()) return;
                        if(fIndex != loadIndex) return;

                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                };
                // Picasso keeps only a weak reference to a Target, so storing it as the view's tag
                // keeps it reachable until the load ends; the next load replaces the tag.
                scheduleImg.setTag(target);
                // The placeholder goes to onPrepareLoad, which ignores it, so the previous image
                // stays on screen while the new one loads.
                Picasso.with(this).load(imgUrl).placeholder(R.drawable.image_default).noFade().into(target);
            } else {
                Uri uri = Uri.parse(scheduleList.get(id).getImageUri());
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        if(isFinishing()) return;
                        if(fIndex != loadIndex) return;

                        // Unlike the URL branch, a null bitmap here is ignored without a toast.
                        if (bitmap != null) {
                            if(scheduleImg != null) scheduleImg.setImageBitmap(bitmap);
                            if(progress != null) progress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        if(isFinishing()) return;
                        if(fIndex != loadIndex) return;

                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                };
                scheduleImg.setTag(target);
                Picasso.with(this).load(uri).placeholder(R.drawable.image_default).noFade().into(target);
            }
        }

        // The selected style is applied on every call, so the chosen tab is highlighted even when
        // no load was started.
        tabList.get(id).setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.comm_button_bg_short_on)));
        tabList.get(id).setTextColor(getResources().getColor(R.color.orange));

    }

}
