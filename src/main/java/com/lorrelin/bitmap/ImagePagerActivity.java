/*
 * Reads the intent into two parallel lists, images and fallbacks, whose entries share an index
 * with the pager's pages, and closes at once when there is nothing to show. initialViews then
 * wires the close and optional edit buttons, the index label and the pager. The pager's adapter
 * builds one TouchImageView per page and loads it through Picasso. Each page view is tagged with
 * its position so that selecting a page can find it and reset its zoom. Back, the close button and
 * empty input all leave through finishActivity.
 */
package com.lorrelin.bitmap;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrelin.R;
import com.lorrelin.object.AdObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.EditImageActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager of zoomable images, opened on page "selected". "type" says what "img" holds:
 * 0 local paths, 3 local URIs and 6 stamp images (String[]), 1 remote URLs (String[]), 2 ads
 * (ArrayList of AdObject, the stored copy first and the address as fallback) and 4 one address
 * (String). With "edit_image" the shown image can be drawn on in EditImageActivity (for
 * "spot_key_id"); with "orientation_reset" portrait is requested again on leaving.
 */
public class ImagePagerActivity extends ImmersiveActivity {
    ExtendedViewPager mViewPager;
    TextView indexText;
    /**
     * What each page loads, and what it loads instead when that fails (null for none).
     */
    ArrayList<String> images = new ArrayList<>();
    ArrayList<String> fallbacks = new ArrayList<>();
    /**
     * True for types 0, 3 and 6, whose images are on the device; instantiateItem then keeps
     * Picasso from caching them in memory.
     */
    boolean local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", 0);
        local = type == 0 || type == 3 || type == 6;
        if (type == 2) {
            ArrayList<?> ads = (ArrayList<?>) intent.getSerializableExtra("img");
            if (ads != null) {
                for (Object ad : ads) {
                    images.add(((AdObject) ad).getImageUri());
                    fallbacks.add(((AdObject) ad).getImageUrl());
                }
            }
        } else if (type == 4) {
            String img = intent.getStringExtra("img");
            if (img != null) {
                images.add(img);
                fallbacks.add(null);
            }
        } else {
            // Every other type, 1 included, reads a String array; each entry gets a null fallback
            // so both lists keep the same length.
            String[] img = intent.getStringArrayExtra("img");
            if (img != null) {
                for (String s : img) {
                    images.add(s);
                    fallbacks.add(null);
                }
            }
        }
        // Returning here skips initialViews, so no views are bound when the list is empty.
        if (images.isEmpty()) {
            finishActivity();
            return;
        }
        initialViews(intent.getIntExtra("selected", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the navigation bar is hidden again each time the screen comes
        // to the front.
        BitmapUtils.hideNavigationBar(this);
    }

    @Override
    public void onBackPressed() {
        // Back takes the same exit as the close button, without a window animation and with
        // portrait restored when asked.
        finishActivity();
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(0, 0);
        // As in ARActivity: screens that lock portrait ask for it back.
        if (getIntent().getBooleanExtra("orientation_reset", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initialViews(int selected) {
        indexText = findViewById(R.id.imagePagerIndex);
        findViewById(R.id.imagePagerClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        View editBtn = findViewById(R.id.imagePagerEdit);
        // The button keeps its layout visibility unless edit_image is true; a press sends the
        // current page's image, the spot key id and, when a game is loaded, its id to
        // EditImageActivity in one Bundle under "data".
        if (getIntent().getBooleanExtra("edit_image", false)) {
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("image", images.get(mViewPager.getCurrentItem()));
                    data.putInt("spot_key_id", getIntent().getIntExtra("spot_key_id", 0));
                    if (StaticVarRestore.gamePlayO != null)
                        data.putLong("guide_id", StaticVarRestore.gamePlayO.getGameId());
                    Intent intent = new Intent(ImagePagerActivity.this, EditImageActivity.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                }
            });
        }
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new TouchImageAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
                // Found by the tag set in instantiateItem; it can be missing when that page has
                // not been built.
                TouchImageView v = mViewPager.findViewWithTag("img_" + position);
                if (v != null)
                    v.resetZoom();
            }
        });
        // Only an index inside the list moves the pager, so 0 or an out-of-range value opens on
        // page 0; selected 3 with two images stays on page 0.
        if (selected > 0 && selected < images.size())
            mViewPager.setCurrentItem(selected);
        // The label is set here as well, so it shows before any page change; three images opened
        // on page 1 show 2/3.
        showIndex(mViewPager.getCurrentItem());
    }

    private void showIndex(int position) {
        indexText.setText((position + 1) + "/" + images.size());
        indexText.setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
    }

    class TouchImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final TouchImageView img = new TouchImageView(container.getContext(), new TouchImageView.ScaleChangeListener() {
                @Override
                public void onScaleChanged(boolean isScaleChanged) {
                }
            });
            img.setTag("img_" + position);
            final String fallback = fallbacks.get(position);
            // Local files may be replaced under the same name, so they skip the memory cache.
            Uri uri = Uri.parse(images.get(position));
            // Text with no scheme is a plain path and is loaded as a File; anything else goes to
            // Picasso as a Uri.
            RequestCreator request = uri.getScheme() == null
                    ? Picasso.with(ImagePagerActivity.this).load(new File(images.get(position)))
                    : Picasso.with(ImagePagerActivity.this).load(uri);
            if (local)
                request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            // On failure a non-empty fallback is loaded into the same view; pages without one are
            // left as they are.
            request.placeholder(R.drawable.loading_icon).noFade().into(img, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    if (fallback != null && fallback.length() > 0)
                        Picasso.with(ImagePagerActivity.this).load(fallback).noFade().into(img);
                }
            });
            // The view fills the page and is also the page key, which isViewFromObject compares by
            // identity.
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The removed view is discarded; a page scrolled back into range is built and loaded
            // again by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
