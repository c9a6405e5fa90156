/*
 * Shows the solving notes of the current game's puzzle items as swipeable pages, with a spinner of
 * stage names kept in step with the pager. onCreate binds the views, then loadData reads the
 * shared game state in StaticVarRestore.gamePlayO. It builds two index-aligned lists: the items
 * for PagerAdapter and their stage names for SpinnerAdapter. Moving the pager selects the matching
 * spinner row, and choosing a row moves the pager. Each page is either a WebView inside a
 * SwipeRefreshLayout that renders the item's HTML, or a centred notice that the note is locked;
 * with no qualifying items, only the noNote view appears.
 */
package com.lorrelin.playgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorrelin.R;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class SolvingContentActivity extends ImmersiveActivity {
    Toolbar mToolbar;
    TextView toolbarTitle;
    ExtendedViewPager imagePager;
    ScrollingPagerIndicator indicator;
    Spinner itemId;

    /**
     * Index-aligned: entry i of displayList is the stage name of entry i of itemList, so pager
     * page i and spinner row i refer to the same item.
     */
    ArrayList<PuzzleItem> itemList;
    ArrayList<String> displayList;

    /**
     * Puzzle type read in loadData; it decides both which items are listed and whether
     * PagerAdapter treats each page as unlocked.
     */
    int type;
    View noNote;
    ImageView leftSideImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solving_content);
        initBackground();
        loadData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Binds the views and sets their images; it must run before loadData, which fills the pager,
     * indicator, spinner and noNote view found here.
     */
    private void initBackground() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.solving_content);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imagePager = findViewById(R.id.view_pager);
        // The notebook image is the pager background; pages show it through the transparent
        // WebView colour set in instantiateItem.
        imagePager.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_bg_notebook01)));
        indicator = findViewById(R.id.indicator);
        itemId = findViewById(R.id.itemId);
        noNote = findViewById(R.id.noNote);
        leftSideImage = findViewById(R.id.leftSideImage);
        leftSideImage.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_notebook_leftside));
    }

    /**
     * Builds itemList and displayList from the game state and wires both adapters. hasContent
     * stays false when there is no game state, no puzzle, no items, or no item that passes the
     * type filter, and then only noNote is shown.
     */
    private void loadData() {
        boolean hasContent = false;
        /**取得本地資料*/
        int position = 0;
        // -1 means no spot key was passed; unless a stage has key -1, position then stays 0 and
        // the first page opens.
        int spotkey = -1;
        if (StaticVarRestore.gamePlayO != null) {
            if (getIntent() != null) {
                if (getIntent().hasExtra("spot_key_id")) {
                    spotkey = getIntent().getIntExtra("spot_key_id", -1);
                }
            }
            Puzzle puzzle = StaticVarRestore.gamePlayO.getPuzzle();
            if (puzzle != null) {
                type = puzzle.getType();
                ArrayList<PuzzleItem> items = puzzle.getItems();
                if (items != null && items.size() > 0) {
                    itemList = new ArrayList<PuzzleItem>();
                    displayList = new ArrayList<>();
                    GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
                    for (PuzzleItem puzzleItem : items) {
                        if (puzzleItem != null) {
                            // Items whose stage is not found are skipped, so itemList can be
                            // shorter than items and page indexes need not match the puzzle's own
                            // item order.
                            StagePlayObject stagePlayO = gamePlayO.getStageByKeyId(puzzleItem.getSpotKeyId());
                            if (stagePlayO == null) {
                                continue;
                            }
                            // Type 0 lists only stages that are finished with getTmAnswerStatus
                            // false. Example: with stages A finished, B unfinished and C finished,
                            // and the spot key of C passed in, the lists become [A, C] and
                            // position becomes 1.
                            if (type == 0 && (stagePlayO.getStageFinish() && !stagePlayO.getTmAnswerStatus() ) ) {
                                itemList.add(puzzleItem);
                                displayList.add(stagePlayO.getStageName());
                                if (stagePlayO.getSpotKeyId() == spotkey) {
                                    // The entry just added is the last one, so its own index is
                                    // selected even if two stages share a name.
                                    position = displayList.size() - 1;
                                }

                            }
                            // Type 1 lists every found stage; whether its note is readable is
                            // decided per page in PagerAdapter.instantiateItem.
                            if (type == 1) {
                                itemList.add(puzzleItem);
                                displayList.add(stagePlayO.getStageName());
                                if (stagePlayO.getSpotKeyId() == spotkey) {
                                    position = displayList.size() - 1;
                                }
                            }
                        }
                    }
                    if (itemList.size() > 0) {
                        hasContent = true;
                    }
                }
            }
        }

        /**有資料才顯示*/
        if (hasContent) {
            PagerAdapter pagerAdapter = new PagerAdapter(this, itemList);
            // Keeps every page alive so swiping back does not rebuild its WebView; for a single
            // item, ViewPager raises the value 0 to its minimum of 1.
            imagePager.setOffscreenPageLimit(itemList.size() - 1);
            imagePager.setAdapter(pagerAdapter);
            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                @Override
                public void onPageSelected(int position) { }

                // Syncs on scroll state changes rather than in onPageSelected; selecting the row
                // that is already shown does not fire onItemSelected again, so the two listeners
                // do not loop.
                @Override
                public void onPageScrollStateChanged(int state) {
                    int it = imagePager.getCurrentItem();
                    itemId.setSelection(it);
                }
            });
            indicator.attachToPager(imagePager);

            SpinnerAdapter spinnerAdapter = new SpinnerAdapter(displayList);
            itemId.setAdapter(spinnerAdapter);
            // Attached before the setSelection call below, so that call moves the pager to the
            // page of the passed spot key.
            itemId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // 依選單值改變PageItem
                    imagePager.setCurrentItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            /**選單值從上個頁面帶來*/
            itemId.setSelection(position);
        } else {
            // Shown alone when no item qualified; the pager then has no adapter.
            noNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one page per item on demand. refreshable is cleared once a page scrolls away from its
     * top. mOnScrollChangedListener is overwritten by each new page, so it holds only the listener
     * of the page built last, while each listener stays added to its own page's observer.
     */
    class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        Context mContext;
        private ArrayList<PuzzleItem> items;

        boolean refreshable = true;
        boolean refreshReady = true;

        ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

        public PagerAdapter(Context con, ArrayList<PuzzleItem> items) {
            this.items = items;
            this.mContext = con;
        }

        /**
         * items is the non-empty itemList passed in by loadData, so the page count equals its
         * size.
         */
        @Override
        public int getCount() {
            if (this.items != null) {
                return this.items.size();
            } else {
                return -1;
            }
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            PuzzleItem p_item = items.get(position);//當前第幾項拼圖
            // Uses the same lookup by spot key as loadData, whose list holds only items whose
            // stage was found.
            StagePlayObject playObject = StaticVarRestore.gamePlayO.getStageByKeyId(p_item.getSpotKeyId());//根據當前拼圖id 取得關卡遊玩狀態

            // Type 0 pages are unlocked outright because loadData already kept only finished,
            // unanswered stages. Type 1 applies the same test here, so locked items still get a
            // page with a notice.
            boolean isUnlock = Boolean.FALSE;
            if (type == 0) {
                isUnlock = Boolean.TRUE;
            } else {
                if (playObject.getStageFinish() && !playObject.getTmAnswerStatus()) {
                    isUnlock = Boolean.TRUE;
                }
            }
            if (isUnlock) {
                // Page tree: a SwipeRefreshLayout holding a RelativeLayout holding the WebView;
                // the outer layout is what gets added and returned.
                final SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(mContext);
                final WebView mWebView = new WebView(mContext);

                mWebView.setVerticalScrollBarEnabled(false);
                mWebView.setHorizontalScrollBarEnabled(false);

                mWebView.setWebChromeClient(new WebChromeClient());
                // Every end of a load, successful or failed, stops the refresh spinner and
                // re-enables the pull gesture that onRefresh turned off.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String webUrl, Bitmap favicon) {
                        super.onPageStarted(view, webUrl, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Load callbacks can arrive after the activity starts finishing; the
                        // layout is then left alone.
                        if( isFinishing() ){
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }


                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }

                    // Deprecated form, used by devices before API 23; it ends the refresh the same
                    // way.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // The super call cancels the load, so an SSL error leaves the page
                        // unloaded and only resets the refresh state.
                        super.onReceivedSslError(view, handler, error);
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }

                    // Each link is handed to another app through ACTION_VIEW, and returning true
                    // keeps the WebView on the note; when no app can open it, the exception is
                    // dropped and nothing happens.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                        }
                        return true;
                    }
                });
                mWebView.getSettings().setJavaScriptEnabled(true);

                // Pinch zoom without on-screen zoom buttons, and wide content first shown zoomed
                // out to fit.
                mWebView.getSettings().setSupportZoom(true);
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setDisplayZoomControls(false);
                mWebView.getSettings().setLoadWithOverviewMode(true);

                final RelativeLayout rlSwipeLayout = new RelativeLayout(mContext);
                rlSwipeLayout.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Transparent so the pager's notebook background shows behind the text.
                mWebView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.zxing_transparent));
                swipeRefreshLayout.addView(rlSwipeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Null or empty content loads nothing and disables the pull gesture here; no
                // refresh listener is set, so a later pull triggers no reload.
                if (items.get(position).getSolvingContent() != null && items.get(position).getSolvingContent().length() > 0) {
                    mWebView.loadDataWithBaseURL(null, items.get(position).getSolvingContent(), "text/html", "utf-8", null);
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Refreshing re-renders the same HTML string; the pull stays disabled
                            // until a load callback above re-enables it.
                            swipeRefreshLayout.setRefreshing(true);
                            swipeRefreshLayout.setEnabled(false);
                            mWebView.loadDataWithBaseURL(null, items.get(position).getSolvingContent(), "text/html", "utf-8", null);
                        }
                    });

                } else {
                    swipeRefreshLayout.setEnabled(false);
                }

                /**滾動監聽設置false*/
                mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Once the note is scrolled away from its top, pulling down must scroll
                        // the note instead of refreshing, so the gesture is disabled; the touch
                        // listener below turns it back on.
                        if (mWebView.getScrollY() != 0) {
                            swipeRefreshLayout.setEnabled(false);
                            refreshable = false;
                        }
                    }
                };

                swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
                mWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        // Re-enables refreshing only when a finger lifts while the note is back at
                        // its top; returning false lets the WebView still handle the touch for
                        // scrolling and zoom.
                        if (action == MotionEvent.ACTION_UP) {
                            if (mWebView.getScrollY() == 0) {
                                swipeRefreshLayout.setEnabled(true);
                            }
                        }
                        return false;
                    }
                });
                // The layout itself is the page key, which isViewFromObject matches by identity.
                container.addView(swipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return swipeRefreshLayout;
            } else {
                // Locked page: a centred notice instead of the note, added and returned the same
                // way.
                TextView tv = new TextView(mContext);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(18);
                tv.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
                tv.setText(R.string.puzzle_note_not_unlock);
                container.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return tv;
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Rows of stage names for the spinner. The closed spinner shows white text through getView and
     * the open list grey text through getDropDownView; both reuse rows through the ViewHolder
     * stored as the view tag.
     */
    class SpinnerAdapter extends BaseAdapter {
        private ArrayList<String> mList;
        private LayoutInflater mInflater;
        int selected = 0;

        public SpinnerAdapter(ArrayList<String> list) {
            mList = list;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<String> getList() {
            return mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        public void setSelected(int p) {
            selected = p;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the listeners in loadData use positions only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // A new row gets a holder tagged onto it, and a recycled row takes its holder back
            // from the tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.solving_content_spinner_adapter, null);
                holder = new ViewHolder(view, mList.get(position));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (holder != null) {
                holder.updateView(mList.get(position), false);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) { // 顯示選單的時候會呼叫這個方法
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.solving_content_spinner_adapter, null);
                holder = new ViewHolder(view, mList.get(position));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (holder != null) {
                holder.updateView(mList.get(position), true);
            }
            return view;
        }

        /**
         * Caches the row's text view. updateView replaces the text set in the constructor on every
         * bind, since a recycled row may have shown another name.
         */
        private class ViewHolder {
            View view;
            TextView nameTextView;

            public ViewHolder(View v, String t) {
                this.view = v;

                nameTextView = view.findViewById(R.id.popGameSpinnerItemText);
                nameTextView.setGravity(Gravity.CENTER);
                nameTextView.setText(t);
            }

            public void updateView(String n, boolean dropDown) {
                nameTextView.setText(n);
                // Grey in the open list, white on the closed spinner.
                if (dropDown) {
                    nameTextView.setTextColor(ContextCompat.getColor(SolvingContentActivity.this, R.color.gray14));
                } else {
                    nameTextView.setTextColor(ContextCompat.getColor(SolvingContentActivity.this, R.color.white));
                }
            }
        }
    }

}
