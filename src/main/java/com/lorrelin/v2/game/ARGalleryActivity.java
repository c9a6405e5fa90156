/*
 * Shows a grid of saved screenshots for one of four sources chosen by the launching intent: the
 * whole current game, a single stage, a puzzle, or an AR item. The user can open, multi-select and
 * delete them. onCreate registers a media-store observer and a local "update_gallery" receiver,
 * builds the views, then loadData picks the source, creates the recycler adapter and calls the
 * matching loader. Each loader rebuilds galleryList either from a media-store query on API 29 and
 * above, or by listing a screenshot folder and keeping files whose name prefix before the first
 * underscore matches a tag. Deletions broadcast "update_gallery"; that broadcast and media-store
 * changes both rerun the loader chosen by which of mPuzzle, mStage/mGuide or arId is set, then
 * refresh the selection toolbar.
 */
package com.lorrelin.v2.game;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.ImagePreviewActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.GridSpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ARGalleryActivity extends ImmersiveActivity {
    /**
     * Created with no Looper argument during activity construction, so it binds to the main thread
     * and MyObserver callbacks that touch views run there.
     */
    Handler handler = new Handler();
    ContentResolver contentResolver;
    MyObserver myObserver;
    /**
     * Set true only when the intent carries a "title" extra; it gates the tutorial button and the
     * first-run tutorial.
     */
    boolean isGame = false;
    FrameLayout basedFrame;
    Toolbar mToolbar;
    /**
     * blackBack is the toolbar's default navigation icon, captured once; whiteBack is a
     * white-tinted copy built lazily the first time selection mode is entered.
     */
    Drawable blackBack, whiteBack;
    TextView toolbarTitle, titleDelete;
    ImageView titleTutorial;
    View filterFrame;
    TextView filterName, recyclerNoDataMsg;
    RecyclerView recyclerView;
    NestedScrollView nestedScrollView;
    ExtendedFloatingActionButton addBtn;
    GalleryRecyclerAdapter recyclerAdapter;
    View mPopupLayout;
    PopupWindow mPopupWindow;
    ArrayList<GalleryObject> galleryList;
    Dialog customDialog;
    /**
     * Optional overrides from the intent for the toolbar title and the empty-list message; when
     * null the layout and string defaults stay.
     */
    String alterTitle, alterEmptyMessage;
    /**
     * Position in the filter popup list of the last chosen entry, -1 before any pick; position 0
     * is always the "all" entry, so the first tap on "all" still reloads even though loadData
     * already showed all.
     */
    int currentFilterIndex = -1;

    /**
     * mStage, mGuide, mPuzzle and arId together pick the data source; refresh code checks them in
     * the order mPuzzle, then mStage or mGuide, then arId > -1.
     */
    StagePlayObject mStage;
    GamePlayObject mGuide;
    Puzzle mPuzzle;
    int arId = -1;
    /**
     * Mirrors whether the adapter's selection list is non-null; updateSelection is the only place
     * that changes it.
     */
    boolean inSelectionMode = false;
    /**
     * Reloads after local "update_gallery" broadcasts, which each delete method sends, using the
     * same source order as MyObserver.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPuzzle != null) loadPuzzleImageFiles();
            else if (mStage != null || mGuide != null) loadStageImageFiles(filterAll);
            else if (arId > -1) loadARImageFiles();
            // Recomputes selection mode and the "(selected/total)" title against the freshly
            // loaded list, because the item count may have changed.
            if (inSelectionMode) updateSelection();
        }
    };
    /**
     * Last filterAll value passed to loadStageImageFiles; refreshes reuse it so a reload keeps the
     * current filter, and openImage reads it to choose "filter_all".
     */
    boolean filterAll = false;

    Dialog tutorialDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ar_gallery);
        // Observes the whole external images collection with descendants included, so inserts or
        // deletes of single image URIs also trigger MyObserver; it is unregistered in onDestroy.
        if (null == contentResolver) contentResolver = getContentResolver();
        if (myObserver == null) myObserver = new MyObserver(handler);
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, myObserver);
        // alterTitle must be read before initialViews, which applies it to the toolbar title.
        if (getIntent().hasExtra("title")) {
            alterTitle = getIntent().getStringExtra("title");
            isGame = true;
        }
        if (getIntent().hasExtra("message"))
            alterEmptyMessage = getIntent().getStringExtra("message");

        // Views must exist before loadData, because every loader writes to recyclerView,
        // recyclerNoDataMsg, filterName and addBtn.
        initialViews();
        // loadData runs synchronously on the main thread between showing and closing the progress
        // dialog.
        showProgressDialog();
        loadData();
        closeProgressDialog();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("update_gallery"));

        // In game mode the tutorial is shown once; the "note_tutorial" flag is written after
        // showing so later launches skip it, while the toolbar button can still reopen it.
        if (isGame) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean tutorial = preferences.getBoolean("note_tutorial", false);
            if (!tutorial) {
                showTutorial();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("note_tutorial", true);
                editor.apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so any exception from the broadcast manager does not stop the
        // observer from being unregistered below.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            //nothing
        }
        contentResolver.unregisterContentObserver(myObserver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Shares the back logic, so the toolbar up arrow clears a selection instead of leaving
        // while items are selected.
        backAction();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Back leaves the screen only outside selection mode; inside it, the selection is cleared and
     * updateSelection recomputes the mode from the adapter.
     */
    private void backAction() {
        if (!inSelectionMode) finishActivity();
        else {
            recyclerAdapter.clearSelection();
            updateSelection();
        }
    }

    private void finishActivity() {
        finish();
        // Passing 0,0 disables the exit animation.
        overridePendingTransition(0, 0);
    }

    private void initialViews() {
        //  based frame
        basedFrame = findViewById(R.id.basedFrame);
        // The base frame's foreground is used as a dim overlay: alpha 0 hides it, showFilterPopup
        // sets 128 and the popup's dismiss listener restores 0.
        int foregroundAlphaColor = 0;
        basedFrame.getForeground().setAlpha(foregroundAlphaColor);

        //  toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // The theme is applied to the toolbar's context before it becomes the support action bar,
        // so the up arrow picks it up.
        mToolbar.getContext().setTheme(R.style.ToolbarThemeGray);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read after enabling home-as-up so the toolbar already holds the navigation icon;
        // updateSelection restores it when leaving selection mode.
        blackBack = mToolbar.getNavigationIcon();

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.gray14));
        toolbarTitle.setText(R.string.gallery);
        if (alterTitle != null) toolbarTitle.setText(alterTitle);
        titleTutorial = findViewById(R.id.rtBtn);
        titleTutorial.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_appbar_questionmark_black));
        titleTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorial();
            }
        });
        // The tutorial button is made visible only in game mode; otherwise it keeps its layout
        // visibility.
        if (isGame) titleTutorial.setVisibility(View.VISIBLE);
        titleDelete = findViewById(R.id.textBtn);
        titleDelete.setText(R.string.review_delete_stage);
        titleDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computed on each tap: when the game is in "puzzle" mode and the source is a
                // stage or the whole game, the images live in the inner screenshot folder and go
                // through deleteInnerImage; otherwise API 29 and above delete through the content
                // resolver and older versions delete the file.
                boolean isPuzzleStage = (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getMode().equals("puzzle") && (mStage != null || mGuide != null));
                // Any earlier confirmation dialog is dismissed before the reference is replaced,
                // so dialogs do not stack.
                if (customDialog != null) customDialog.dismiss();
                customDialog = SystemDialog.getDefaultDialogForm2(ARGalleryActivity.this, null, getString(R.string.ar_photo_delete_hint)
                        , getString(R.string.no), null, getString(R.string.yes), R.color.default_dialog_red
                        , new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // Each deleted item sends its own "update_gallery" broadcast; the
                                // list is rebuilt by the receiver rather than edited here.
                                ArrayList<GalleryObject> selectionList = recyclerAdapter.getSelectionList();
                                if (selectionList != null) {
                                    for (GalleryObject galleryObject : selectionList) {
                                        if (isPuzzleStage)
                                            deleteInnerImage(Uri.parse(galleryObject.getFilePath()));
                                        else {
                                            // On API 29 and above the stored path is parsed as a
                                            // media-store URI and removed through the resolver
                                            // instead of through the file system.
                                            if (Build.VERSION.SDK_INT >= 29)
                                                deleteImageByCR(Uri.parse(galleryObject.getFilePath()));
                                            else deleteImage(Uri.parse(galleryObject.getFilePath()));
                                        }
                                    }
                                }
                            }
                        });
                // The dialog is shown only if it was built and is not already showing.
                if (customDialog != null && !customDialog.isShowing()) customDialog.show();
            }
        });

        //  recyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerNoDataMsg = findViewById(R.id.recyclerNoDataMsg);
        // Replaces the default empty-list text when the intent supplied a message.
        if (alterEmptyMessage != null) recyclerNoDataMsg.setText(alterEmptyMessage);

        //  filter selector
        filterFrame = findViewById(R.id.filterFrame);
        // Tapping the filter row opens the stage filter popup anchored to this row.
        filterFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initialFilter();
            }
        });
        filterName = findViewById(R.id.filterName);

        nestedScrollView = findViewById(R.id.nestedScrollView);
        addBtn = findViewById(R.id.addBtn);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down collapses the add button to its icon and scrolling up expands it;
                // an unchanged scroll position leaves it as is.
                if (scrollY > oldScrollY) addBtn.shrink();  //scroll to bottom
                else if (scrollY < oldScrollY) addBtn.extend();  //scroll to up
            }
        });
    }

    private void showTutorial() {
        // Any open tutorial is dismissed first so repeated taps on the question mark do not stack
        // dialogs.
        if (tutorialDialog != null) tutorialDialog.dismiss();
        tutorialDialog = SystemDialog.systemTutorialDialog
                (this, R.drawable.image_tips_notes, getString(R.string.note_tutorial), null);
        if (tutorialDialog != null) tutorialDialog.show();
    }

    /**
     * Converts the filter row's on-screen position into a Point that showFilterPopup offsets to
     * place the popup under the row.
     */
    private void initialFilter() {
        //get location to view displayed
        int[] location = new int[2];
        filterFrame.getLocationOnScreen(location);
        //init mapFilter Size and get it position
        Point mapFilterPosition = new Point();
        mapFilterPosition.x = location[0];
        mapFilterPosition.y = location[1];
        showFilterPopup(ARGalleryActivity.this, mapFilterPosition);
    }

    /**
     * filterId -1 means every stage of the game; any other value selects the stage whose spot key
     * id matches and reloads only its images.
     */
    private void updateFilter(int filterId) {
        // Without a current game there is nothing to filter, so the screen is left unchanged.
        if (StaticVarRestore.gamePlayO == null) return;
        ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
        if (stageList != null) {
            if (filterId != -1) {
                //search filter(name)
                mStage = null;
                for (StagePlayObject stage : stageList) {
                    if (stage != null && stage.getSpotKeyId() == filterId) {
                        mStage = stage;
                        break;
                    }
                }
                if (mStage != null) {
                    filterName.setText(mStage.getStageName());
                    // Passing false makes loadStageImageFiles keep only files tagged with mStage's
                    // spot key id.
                    loadStageImageFiles(false);
                    // The add button is wired and shown only in puzzle mode; for a single stage it
                    // opens the editor with that stage's spot key id.
                    if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
                        addBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ARGalleryActivity.this, EditImageActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("spot_key_id", mStage.getSpotKeyId());
                                intent.putExtra("data", bundle);
                                startActivity(intent);
                            }
                        });
                        addBtn.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                //search filter(all)
                filterName.setText(R.string.map_filter_all);
                // mStage is not cleared here; loadStageImageFiles ignores its tag when filterAll
                // is true and also stores true for later refreshes.
                loadStageImageFiles(true);
                if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ARGalleryActivity.this, EditImageActivity.class);
                            Bundle bundle = new Bundle();
                            // For the "all" filter the editor is opened with the game id instead
                            // of a stage id.
                            bundle.putLong("guide_id", StaticVarRestore.gamePlayO.getGameId());
                            intent.putExtra("data", bundle);
                            startActivity(intent);
                        }
                    });
                    addBtn.setVisibility(View.VISIBLE);
                }
            }
            // The filter row is shown whenever the game has a stage list and hidden when the list
            // is null.
            filterFrame.setVisibility(View.VISIBLE);
        } else filterFrame.setVisibility(View.GONE);
    }

    private void showFilterPopup(final Context context, Point mapFilterPosition) {
        // filter_top_margin (10dp) is added to the x position and filter_bottom_margin (44dp) to
        // the y position of the anchor row.
        int filter_top_margin = (int) BitmapUtils.convertDpToPixel(context, 10);
        int filter_bottom_margin = (int) BitmapUtils.convertDpToPixel(context, 44);

        // The popup is built on first use and then only reshown, so its stage list is fixed at
        // first build.
        if (mPopupWindow != null && mPopupLayout != null) {
            mPopupWindow.showAtLocation(mPopupLayout, Gravity.NO_GRAVITY, mapFilterPosition.x + filter_top_margin, mapFilterPosition.y + filter_bottom_margin);
        } else {
            ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
            final ArrayList<StagePlayObject> list = new ArrayList<>();
            for (StagePlayObject stage : stageList) {
                // In puzzle mode only stages reporting getIsShowing are listed; in other modes
                // every stage is.
                if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
                    if (stage.getIsShowing())
                        list.add(stage);  //puzzle mode lists only shown stages
                } else list.add(stage);
            }
            LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPopupLayout = mLayoutInflater.inflate(R.layout.view_map_popup, null);
            ListView listView = mPopupLayout.findViewById(R.id.listView);
            // A synthetic entry with spot key id -1 goes at position 0; for stages with ids 5 and
            // 7 the list becomes [all(-1), 5, 7], and tapping position 2 calls updateFilter(7).
            list.add(0, new StagePlayObject(-1, getString(R.string.map_filter_all)));   //add filter all
            FilterListAdapter listAdapter = new FilterListAdapter(context, list);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the already active position only closes the popup without reloading.
                    if (currentFilterIndex != position) {
                        StagePlayObject stage = list.get(position);
                        if (stage != null) updateFilter(stage.getSpotKeyId());
                        currentFilterIndex = position;
                    }
                    mPopupWindow.dismiss();
                }
            });
            // Width is the stored screen width minus 20dp; height wraps the list.
            int size_width = StaticVarRestore.screenWidth - (int) BitmapUtils.convertDpToPixel(context, 20);
            int size_height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mPopupWindow = new PopupWindow(context);
            mPopupWindow.setContentView(mPopupLayout);
            mPopupWindow.setWidth(size_width);
            mPopupWindow.setHeight(size_height);
            // Focusable so the popup takes input focus, such as the back key, while open.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Removes the dim overlay when the popup closes by any path.
                    basedFrame.getForeground().setAlpha(0);
                }
            });
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.showAtLocation(mPopupLayout, Gravity.NO_GRAVITY, mapFilterPosition.x + filter_top_margin, mapFilterPosition.y + filter_bottom_margin);
        }
        // Dims the base frame to 128 of 255 alpha whether the popup was just built or reshown.
        basedFrame.getForeground().setAlpha(128);
    }

    /**
     * Adapter for the filter popup that shows each stage's name; the click listener reads stages
     * from the same list by position.
     */
    class FilterListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private Context mContext;
        final ArrayList<StagePlayObject> items;

        public FilterListAdapter(Context c, ArrayList<StagePlayObject> list) {
            mContext = c;
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position rather than the stage; callers use list.get(position) to reach the
         * stage.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView with a holder kept in its tag, so the name TextView is looked up only
         * when a row view is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MainListHolder holder;
            View view = convertView;
            if (view == null) {
                holder = new MainListHolder();
                view = layoutInflater.inflate(R.layout.view_map_list_item, null);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else holder = (MainListHolder) view.getTag();
            if (holder.name != null) holder.name.setText(items.get(position).getStageName());
            return view;
        }

        class MainListHolder {
            private TextView name;
        }
    }

    /**
     * Deletes the file of the same name in the screenshot folder, asks the media scanner to rescan
     * the URI, then broadcasts "update_gallery"; any exception is printed and swallowed, and the
     * broadcast is then skipped.
     */
    private void deleteImage(Uri photoUri) {
        if (photoUri != null) {
            try {
                String photoName = getFileName(photoUri);
                FilesFolderDelete.deleteFileDirectory(Constant.SCREENSHOT_FOLDER_PATH + photoName);
                //get the file scanned after deleted
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                MediaScannerConnection.scanFile(this, new String[]{photoUri.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if (path != null) Log.d("scan complete", path);
                    }
                });
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_gallery"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as deleteImage but for the inner screenshot folder, scanning by the URI's path
     * instead of its string form.
     */
    private void deleteInnerImage(Uri photoUri) {
        if (photoUri != null) {
            try {
                String photoName = getFileName(photoUri);
                FilesFolderDelete.deleteFileDirectory(Constant.SCREENSHOT_FOLDER_INNER_PATH + photoName);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                MediaScannerConnection.scanFile(this, new String[]{photoUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if (path != null) Log.d("scan complete", path);
                    }
                });
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_gallery"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deleting through the resolver changes the media store, which can also fire MyObserver, while
     * the local broadcast triggers the receiver; both end in the same reload.
     */
    private void deleteImageByCR(Uri photoUri) {
        if (photoUri != null) {
            try {
                contentResolver.delete(photoUri, null, null);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_gallery"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first extra found, in the order guide_id, spot_key_id, puzzle_id, ar_id, chooses
     * the source. The four branches build the same three-column grid and adapter and differ only
     * in their final loading call; if no source resolves, the screen closes.
     */
    private void loadData() {
        boolean showGame = false;
        if (getIntent() != null) {
            if (getIntent().hasExtra("guide_id")) {
                showGame = true;
                // The whole game is the source; mGuide only needs to be non-null so refreshes pick
                // loadStageImageFiles.
                mGuide = StaticVarRestore.gamePlayO;
            } else if (getIntent().hasExtra("spot_key_id")) {
                // If no stage has this spot key id, mStage stays null and the chain below falls
                // through to finishActivity.
                int mapId = getIntent().getIntExtra("spot_key_id", -1);
                if (StaticVarRestore.gamePlayO != null) {
                    for (StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()) {
                        if (stage.getSpotKeyId() == mapId) {
                            mStage = stage;
                            break;
                        }
                    }
                }
            } else if (getIntent().hasExtra("puzzle_id")) {
                int puzzleId = getIntent().getIntExtra("puzzle_id", -1);
                // The puzzle is taken from the current game; without a current game mPuzzle stays
                // null and the screen closes.
                if (StaticVarRestore.gamePlayO != null)
                    mPuzzle = StaticVarRestore.gamePlayO.getPuzzle();
            } else if (getIntent().hasExtra("ar_id"))
                arId = getIntent().getIntExtra("ar_id", -1);
        }

        if (showGame) {
            galleryList = new ArrayList<>();
            // Three columns with 2dp spacing converted to pixels for the item decoration.
            int spanCount = 3; // 3 columns
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            int spacing = (int) BitmapUtils.convertDpToPixel(this, 2);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, spacing, false));
            recyclerAdapter = new GalleryRecyclerAdapter(galleryList, this, new GalleryRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(GalleryObject galleryObject) {
                    // A tap opens the preview, or toggles the item when in selection mode; a long
                    // press always toggles, which is how selection mode begins.
                    if (!inSelectionMode) openImage(galleryObject);
                    else imageSelection(galleryObject);
                }
            }, new GalleryRecyclerAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(GalleryObject galleryObject) {
                    imageSelection(galleryObject);
                }
            }, null);
            // Stable ids let RecyclerView keep item identity across the notifyDataSetChanged calls
            // made by the loaders and by imageSelection.
            recyclerAdapter.setHasStableIds(true);
            recyclerView.setAdapter(recyclerAdapter);
            // Starts with the "all" filter, which loads every stage's images and sets filterAll to
            // true.
            updateFilter(-1);
        } else if (mStage != null) {
            galleryList = new ArrayList<>();
            int spanCount = 3; // 3 columns
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            int spacing = (int) BitmapUtils.convertDpToPixel(this, 2);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, spacing, false));
            recyclerAdapter = new GalleryRecyclerAdapter(galleryList, this, new GalleryRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(GalleryObject galleryObject) {
                    if (!inSelectionMode) openImage(galleryObject);
                    else imageSelection(galleryObject);
                }
            }, new GalleryRecyclerAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(GalleryObject galleryObject) {
                    imageSelection(galleryObject);
                }
            }, null);
            recyclerAdapter.setHasStableIds(true);
            recyclerView.setAdapter(recyclerAdapter);
            // Starts filtered to the stage given in the intent and shows its name in the filter
            // row.
            updateFilter(mStage.getSpotKeyId());
        } else if (mPuzzle != null) {
            invalidateOptionsMenu();
            galleryList = new ArrayList<>();
            int spanCount = 3; // 3 columns
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            int spacing = (int) BitmapUtils.convertDpToPixel(this, 2);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, spacing, false));
            recyclerAdapter = new GalleryRecyclerAdapter(galleryList, this, new GalleryRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(GalleryObject galleryObject) {
                    if (!inSelectionMode) openImage(galleryObject);
                    else imageSelection(galleryObject);
                }
            }, new GalleryRecyclerAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(GalleryObject galleryObject) {
                    imageSelection(galleryObject);
                }
            }, null);
            recyclerAdapter.setHasStableIds(true);
            recyclerView.setAdapter(recyclerAdapter);
            // Puzzle and AR sources skip updateFilter, so the filter row keeps its layout
            // visibility and the add button is not wired.
            loadPuzzleImageFiles();
        } else if (arId > -1) {
            invalidateOptionsMenu();
            galleryList = new ArrayList<>();
            int spanCount = 3; // 3 columns
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            int spacing = (int) BitmapUtils.convertDpToPixel(this, 2);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, spacing, false));
            recyclerAdapter = new GalleryRecyclerAdapter(galleryList, this, new GalleryRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(GalleryObject galleryObject) {
                    if (!inSelectionMode) openImage(galleryObject);
                    else imageSelection(galleryObject);
                }
            }, new GalleryRecyclerAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(GalleryObject galleryObject) {
                    imageSelection(galleryObject);
                }
            }, null);
            recyclerAdapter.setHasStableIds(true);
            recyclerView.setAdapter(recyclerAdapter);
            loadARImageFiles();
        } else finishActivity();
    }

    /**
     * Walks galleryList to find the tapped item's index, which is 0 if no match is found, then
     * opens the preview with that index plus a dirFilter and id describing the current source.
     */
    private void openImage(GalleryObject item) {
        if (item != null && galleryList != null) {
            String[] photoUrls = new String[galleryList.size()];
            int selected = 0;
            for (int i = 0; i < galleryList.size(); i++) {
                GalleryObject galleryObject = galleryList.get(i);
                photoUrls[i] = galleryObject.getFilePath();
                // For a tap on the third grid cell the loop sets selected to 2, which becomes the
                // "selected" extra.
                if (item.getFilePath() == galleryObject.getFilePath()) selected = i;
            }
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            Bundle bundle = new Bundle();
            // Checked in the order AR, puzzle, all stages, single stage; only AR and puzzle
            // sources set "share".
            if (arId > -1) {
                bundle.putBoolean("share", true);
                bundle.putString("dirFilter", "filter_ar");
                bundle.putInt("id", arId);
            } else if (mPuzzle != null) {
                bundle.putBoolean("share", true);
                bundle.putString("dirFilter", "filter_puzzle");
                bundle.putInt("id", mPuzzle.getId());
            } else if (filterAll) {
                bundle.putString("dirFilter", "filter_all");
            } else {
                bundle.putString("dirFilter", "filter_spot");
                bundle.putInt("id", mStage.getSpotKeyId());
            }
            bundle.putInt("selected", selected);
            intent.putExtra("data", bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Flips the item's flag, recomputes selection mode from the adapter, then redraws every cell
     * so check marks update.
     */
    private void imageSelection(GalleryObject item) {
        if (item != null) {
            item.setSelected(!item.isSelected());
            updateSelection();
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Selection mode is on exactly when the adapter returns a non-null selection list; view
     * holders are kept from recycling while selecting.
     */
    private void updateSelection() {
        ArrayList<GalleryObject> selectionList = recyclerAdapter.getSelectionList();
        inSelectionMode = (selectionList != null);
        recyclerAdapter.setHolderRecyclable(!inSelectionMode);
        if (inSelectionMode) {
            //  toolbar ui
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gray14));
            // The tinted white back arrow is built once and cached in whiteBack.
            if (whiteBack == null) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.WHITE);
                whiteBack = drawable;
            }
            mToolbar.setNavigationIcon(whiteBack);
            toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.white));
            // Shows the select string followed by counts, for example 2 of 9 items gives "(2/9)"
            // after it.
            toolbarTitle.setText(getString(R.string.select) + "(" + selectionList.size() + "/" + recyclerAdapter.getItemCount() + ")");
            titleDelete.setVisibility(View.VISIBLE);
            if (isGame) titleTutorial.setVisibility(View.GONE);
        } else {
            //  toolbar ui
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            mToolbar.setNavigationIcon(blackBack);
            toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.gray14));
            toolbarTitle.setText(R.string.gallery);
            // Leaving selection mode restores the white toolbar, black arrow and the intent's
            // title if one was given.
            if (alterTitle != null) toolbarTitle.setText(alterTitle);
            titleDelete.setVisibility(View.GONE);
            if (isGame) titleTutorial.setVisibility(View.VISIBLE);
        }
        // Asks the menu to rebuild after the toolbar change.
        invalidateOptionsMenu();
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // The cursor is closed in finally so a failed read does not leak it.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Rebuilds galleryList for a stage or for all stages, newest first. A file's tag is the part
     * of its name before the first underscore, and for a single stage the tag must equal mStage's
     * spot key id. The filterAll argument shadows the field and is stored into it at the end.
     */
    private void loadStageImageFiles(boolean filterAll) {
        if (StaticVarRestore.gamePlayO != null) {
            // Defaults of -1 and "-1" stay when mStage is null, which only matters when filterAll
            // is false.
            int id = -1;
            String tag = Integer.toString(id);
            if (mStage != null) {
                id = mStage.getSpotKeyId();
                tag = Integer.toString(id);
            }
            // Puzzle-mode games keep their images in the inner folder on every API level.
            if(StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
                List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_INNER_PATH));
                if (fileList == null) fileList = new ArrayList<>();
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        // Returns -1 when the first file is newer, so the newest file sorts first.
                        return (object1.lastModified() - object2.lastModified()) > 0 ? -1 : (object1.lastModified() == object2.lastModified()) ? 0 : 1;    //last modified in descending order
                    }
                });
                ArrayList<GalleryObject> list = new ArrayList<>();
                for (File item : fileList) {
                    String[] fileName = item.getName().split("_");
                    if (fileName[0] != null) {
                        if (filterAll) {
                            // A numeric tag such as "12" from "12_x.jpg" is kept only if the game
                            // has a stage with spot key id 12.
                            if (fileName[0].matches("-?\\d+")) {
                                StagePlayObject checkObj = StaticVarRestore.gamePlayO.getStageByKeyId(Integer.valueOf(fileName[0]));
                                if (checkObj != null) {
                                    GalleryObject galleryObject = new GalleryObject(Integer.valueOf(fileName[0]), "file://" + item.getPath());
                                    list.add(galleryObject);
                                }
                            } else if (("G" + StaticVarRestore.gamePlayO.getGameId()).equals(fileName[0])) {
                                GalleryObject galleryObject = new GalleryObject(StaticVarRestore.gamePlayO.getGameId(), 0, "file://" + item.getPath());
                                list.add(galleryObject);
                            }
                        } else {
                            // In single-stage mode a file "12_x.jpg" is kept only when mStage's
                            // spot key id is 12.
                            if (fileName[0].equals(tag)) {
                                GalleryObject galleryObject = new GalleryObject(id, "file://" + item.getPath());
                                list.add(galleryObject);
                            }
                        }
                    }
                }
                galleryList = list;
            } else {
                if (Build.VERSION.SDK_INT >= 29) {
                    // On API 29 and above the list comes from a FilesReader media-store query
                    // given the same id, tag and filterAll; a null result becomes an empty list.
                    ArrayList<GalleryObject> list = FilesReader.getStageDCIMImages(this, contentResolver, id, tag, filterAll);
                    if (list == null) list = new ArrayList<>();
                    galleryList = list;
                } else {
                    List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
                    if (fileList == null) fileList = new ArrayList<>();
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File object1, File object2) {
                            return (object1.lastModified() - object2.lastModified()) > 0 ? -1 : (object1.lastModified() == object2.lastModified()) ? 0 : 1;    //last modified in descending order
                        }
                    });
                    ArrayList<GalleryObject> list = new ArrayList<>();
                    for (File item : fileList) {
                        String[] fileName = item.getName().split("_");
                        if (fileName[0] != null) {
                            if (filterAll) {
                                // This folder path has no "G" game entries; only numeric tags
                                // matching a stage are kept.
                                if (fileName[0].matches("-?\\d+")) {
                                    StagePlayObject checkObj = StaticVarRestore.gamePlayO.getStageByKeyId(Integer.valueOf(fileName[0]));
                                    if (checkObj != null) {
                                        GalleryObject galleryObject = new GalleryObject(Integer.valueOf(fileName[0]), "file://" + item.getPath());
                                        list.add(galleryObject);
                                    }
                                }
                            } else {
                                if (fileName[0].equals(tag)) {
                                    GalleryObject galleryObject = new GalleryObject(id, "file://" + item.getPath());
                                    list.add(galleryObject);
                                }
                            }
                        }
                    }
                    galleryList = list;
                }
            }
            // The new list is handed to the adapter, then the empty message is toggled and the
            // grid scrolls back to the top.
            recyclerAdapter.setData(galleryList);
            recyclerAdapter.notifyDataSetChanged();
            if (galleryList == null || galleryList.size() == 0) recyclerNoDataMsg.setVisibility(View.VISIBLE);
            else recyclerNoDataMsg.setVisibility(View.GONE);
            if (recyclerAdapter.getItemCount() > 0) recyclerView.smoothScrollToPosition(0);

            // Stored so refreshes and openImage reuse the same filter.
            this.filterAll = filterAll;
        }
    }

    /**
     * Loads images tagged "P" plus the puzzle id, for example "P4_x.jpg" for puzzle 4, newest
     * first.
     */
    private void loadPuzzleImageFiles() {
        if (mPuzzle != null && StaticVarRestore.gamePlayO != null) {
            int id = mPuzzle.getId();
            String tag = "P" + id;
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29 and above the media-store query replaces folder listing; a null result
                // becomes an empty list.
                ArrayList<GalleryObject> list = FilesReader.getPuzzleDCIMImages(this, contentResolver, id, tag);
                if (list == null) list = new ArrayList<>();
                galleryList = list;
            } else {
                List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
                if (fileList == null) fileList = new ArrayList<>();
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return (object1.lastModified() - object2.lastModified()) > 0 ? -1 : (object1.lastModified() == object2.lastModified()) ? 0 : 1;    //last modified in descending order
                    }
                });
                ArrayList<GalleryObject> list = new ArrayList<>();
                for (File item : fileList) {
                    String[] fileName = item.getName().split("_");
                    if (fileName[0] != null) {
                        if (fileName[0].equals(tag)) {
                            GalleryObject galleryObject = new GalleryObject(id, "file://" + item.getPath());
                            list.add(galleryObject);
                        }
                    }
                }
                galleryList = list;
            }
            // Same display steps as the stage loader: adapter data, empty message, scroll to top.
            recyclerAdapter.setData(galleryList);
            recyclerAdapter.notifyDataSetChanged();
            if (galleryList == null || galleryList.size() == 0) recyclerNoDataMsg.setVisibility(View.VISIBLE);
            else recyclerNoDataMsg.setVisibility(View.GONE);
            if (recyclerAdapter.getItemCount() > 0) recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Loads images tagged "ar" plus arId, for example "ar3_x.jpg" for id 3, newest first.
     */
    private void loadARImageFiles() {
        if (arId > -1) {
            String tag = "ar" + arId;
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29 and above a FilesReader media-store query returns the list; null
                // becomes an empty list.
                ArrayList<GalleryObject> list = FilesReader.getARDCIMImages(this, contentResolver, arId, tag);
                if (list == null) list = new ArrayList<>();
                galleryList = list;
            } else {
                List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
                if (fileList == null) fileList = new ArrayList<>();
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return (object1.lastModified() - object2.lastModified()) > 0 ? -1 : (object1.lastModified() == object2.lastModified()) ? 0 : 1;    //last modified in descending order
                    }
                });
                ArrayList<GalleryObject> list = new ArrayList<>();
                for (File item : fileList) {
                    String[] fileName = item.getName().split("_");
                    if (fileName[0] != null) {
                        if (fileName[0].equals(tag)) {
                            GalleryObject galleryObject = new GalleryObject(arId, "file://" + item.getPath());
                            list.add(galleryObject);
                        }
                    }
                }
                galleryList = list;
            }
            // Same display steps as the other loaders: adapter data, empty message, scroll to top.
            recyclerAdapter.setData(galleryList);
            recyclerAdapter.notifyDataSetChanged();
            if (galleryList == null || galleryList.size() == 0) recyclerNoDataMsg.setVisibility(View.VISIBLE);
            else recyclerNoDataMsg.setVisibility(View.GONE);
            if (recyclerAdapter.getItemCount() > 0) recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Reacts to media-store image changes by reloading the current source; callbacks run on the
     * Handler passed in, which is the main thread here.
     */
    class MyObserver extends ContentObserver {
        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so both callback variants share one reload path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Same source order and selection refresh as the "update_gallery" receiver.
            if (mPuzzle != null) loadPuzzleImageFiles();
            else if (mStage != null || mGuide != null) loadStageImageFiles(filterAll);
            else if (arId > -1) loadARImageFiles();
            if (inSelectionMode) updateSelection();
        }
    }
}
