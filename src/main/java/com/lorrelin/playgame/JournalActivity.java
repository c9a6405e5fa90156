/*
 * Builds the story journal for the current game as a timeline list: an optional game opening entry
 * from the puzzle database, then the before and after story entries of each stage's puzzle item in
 * stage id order, then an optional game ending entry. Entries that are not yet unlocked are drawn
 * as locked rows. Tapping an unlocked stage entry fills a story board overlay that is inflated on
 * first use and reused after that. Tapping the opening entry, or an unlocked ending entry, starts
 * TeamWaitingView with an online story URL. Back first hides the overlay if it is visible, and
 * otherwise finishes the activity.
 */
package com.lorrelin.playgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.commit451.nativestackblur.NativeStackBlur;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.TeamWaitingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JournalActivity extends ImmersiveActivity {

    Toolbar mToolbar;
    TextView toolbarTitle;

    /**
     * Set from StaticVarRestore.gamePlayO at the start of loadJournalData; generateOpenJournal and
     * generateEndJournal read it, so they must run after that assignment.
     */
    GamePlayObject mGame;

    RelativeLayout basedRelative, basedFrame;
    ListView journalListView;
    View noJournalView;

    ImageView loadingIcon;

    // popup view
    View storyBoard;
    /**
     * These overlay views stay null until showStoryBoard inflates the board the first time, which
     * is why backAction checks storyBoard for null.
     */
    View storyImageFrame;
    ScrollView storyScroll;
    ImageView storyImage, storyImageBlur, storyImageCover;
    TextView storyTitle, storyContent;
    Button storyBtn;
    ImageView tutorialBtn;
    View bottomDiv, storyBtnBar, storyClose;
    /**
     * Kept in a field so showStoryBoard can remove the previous scroll listener before it adds a
     * new one for the next story.
     */
    ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);

        // Must run before loadJournalData, which uses journalListView and noJournalView bound
        // here.
        initBackground();

        loadJournalData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        backAction();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key is handled entirely by backAction.
        backAction();
    }

    private void backAction() {
        // When the story overlay is open, back only closes it and resets the toolbar text to the
        // all-stories title.
        if (storyBoard != null && storyBoard.getVisibility() == View.VISIBLE) {
            storyBoard.setVisibility(View.GONE);
            toolbarTitle.setText(R.string.puzzle_story_all);
        } else {
            finish();
        }
    }


    //************************************************************************
    // init ui
    //************************************************************************
    private void initBackground() {
        basedRelative = findViewById(R.id.basedRelative);
        basedRelative.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this,
                R.drawable.image_bg_storylist)));

        basedFrame = findViewById(R.id.basedFrame);

        // header
        mToolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is cleared so that only the custom toolbar_title TextView shows
        // text.
        mToolbar.setTitle("");
        toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.puzzle_story_all);
        setSupportActionBar(mToolbar);
        // The Up arrow enabled here is routed to onSupportNavigateUp, which goes through
        // backAction.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        journalListView = findViewById(R.id.journalListView);
        noJournalView = findViewById(R.id.noJournalView);

        loadingIcon = findViewById(R.id.loadingIcon);
        loadingIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_storylist_boringman));
    }

    private void loadJournalData() {
        // With no game, the method returns before any adapter is set, so neither the list nor the
        // empty view changes visibility.
        mGame = StaticVarRestore.gamePlayO;
        if (mGame == null)
            return;

        // prepare journal data
        ArrayList<Journal> journalList = new ArrayList<>();

        // Both headers are built up front; each queries the puzzle database and returns null when
        // its title and message are both empty.
        Journal openHeader = generateOpenJournal();
        Journal endHeader = generateEndJournal();
        if (openHeader != null)
            journalList.add(openHeader);

        // The stages are copied so that sorting does not reorder the game's own list; the
        // comparator sorts by ascending stage id, for example ids 3, 1, 2 become 1, 2, 3.
        ArrayList<StagePlayObject> sortList = new ArrayList<>(mGame.getStageList());
        // sort stages by id
        Collections.sort(sortList, new Comparator<StagePlayObject>() {
            @Override
            public int compare(StagePlayObject lhs, StagePlayObject rhs) {
                return (lhs.getStageId() - rhs.getStageId());
            }
        });

        // parse puzzle and generate data
        ArrayList<PuzzleItem> itemList = new ArrayList<>();
        Puzzle puzzle = mGame.getPuzzle();
        // A missing puzzle also returns before the adapter is set, so even an opening entry built
        // above is not shown.
        if (puzzle == null)
            return;

        // Stages whose spot key has no puzzle item are skipped, so the items keep the sorted stage
        // order.
        for (StagePlayObject obj: sortList) {
            PuzzleItem item = puzzle.getItemBySpot(obj.getSpotKeyId());
            if (item != null) {
                itemList.add(item);
            }
        }

        // Records whether the loop stopped at a locked entry, which keeps the ending entry out of
        // the list.
        boolean breakForLoop = false;
        for (PuzzleItem item: itemList) {
            StagePlayObject oStage = mGame.getStageByKeyId(item.getSpotKeyId());
            if (oStage != null) {
                // stageShow unlocks the before entry. The after entry needs the stage to be
                // finished with getTmAnswerStatus false. For puzzle type 1, the before entry also
                // needs the stage to be finished.
                boolean stageShow = oStage.getIsShowing();
                boolean stageFinish = (oStage.getStageFinish() && !oStage.getTmAnswerStatus());
                if (puzzle.getType() == 1) {
                    stageShow = (oStage.getIsShowing() && oStage.getStageFinish());
                }
                boolean hasBeforeStoryContent = false;
                boolean hasAfterStoryContent = false;

                // detect have content
                if (item.getStoryBeforeContent() != null && item.getStoryBeforeContent().length() > 0) {
                    hasBeforeStoryContent = true;
                }
                if (item.getStoryAfterContent() != null && item.getStoryAfterContent().length() > 0) {
                    hasAfterStoryContent = true;
                }

                // have data
                if (hasBeforeStoryContent) {
                    Uri imageUri = Uri.parse(item.getStoryBeforeImage("0"));
                    String journalTitle = item.getStoryBeforeTitle();
                    String journalContent = item.getStoryBeforeContent();
                    String spotName = getString(R.string.journal_spot_opening);
                    // The stage label is the one-based stage number padded to two digits plus the
                    // stage name, for example id 4 gives "05 name" and id 12 gives "13 name". Type
                    // 1 puzzles use the name alone.
                    String tmpStageName = Integer.toString(oStage.getStageId() + 1);
                    if (tmpStageName != null && tmpStageName.length() == 1)
                        tmpStageName = "0" + tmpStageName;
                    tmpStageName += " " + oStage.getStageName();

                    if (puzzle.getType() == 1) {
                        tmpStageName = oStage.getStageName();
                    }

                    // In this constructor, the second argument becomes tagTitle and the third
                    // becomes spotName, so the row tag shows the opening label and spotName holds
                    // the stage label.
                    Journal tmp = new Journal(imageUri, spotName, tmpStageName, journalTitle, journalContent, stageShow);
                    journalList.add(tmp);
                }
                // only allow show open content
                if (puzzle.getType() == 0 && !stageShow && hasBeforeStoryContent) {
                    breakForLoop = true;
                    break;
                }

                // have data
                if (hasAfterStoryContent) {
                    Uri imageUri = Uri.parse(item.getStoryAfterImage("0"));
                    String journalTitle = item.getStoryAfterTitle();
                    String journalContent = item.getStoryAfterContent();
                    String spotName = getString(R.string.journal_spot_ending);
                    String tmpStageName = Integer.toString(oStage.getStageId() + 1);
                    if (tmpStageName != null && tmpStageName.length() == 1)
                        tmpStageName = "0" + tmpStageName;
                    tmpStageName += " " + oStage.getStageName();

                    if (puzzle.getType() == 1) {
                        tmpStageName = oStage.getStageName();
                    }

                    // The after entry is unlocked by stageFinish rather than stageShow.
                    Journal tmp = new Journal(imageUri, spotName, tmpStageName, journalTitle, journalContent, stageFinish);
                    journalList.add(tmp);
                }
                // only allow show done answer activity content
                if (puzzle.getType() == 0 && !stageFinish && hasAfterStoryContent) {
                    breakForLoop = true;
                    break;
                }
            }
        }

        // The ending entry is added only when every stage item was walked without an early stop.
        if (!breakForLoop && endHeader != null) {
            journalList.add(endHeader);
        }

        // An opening entry alone is enough to show the list instead of the empty view.
        if (journalList.size() > 0) {
            final JournalAdapter journalAdapter = new JournalAdapter(this, journalList);
            journalListView.setAdapter(journalAdapter);
            journalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The opening entry always opens the online story. A locked ending entry falls
                    // through to showJournal, which ignores locked entries, as it does for locked
                    // stage entries.
                    Journal nowJournal = journalAdapter.getItem(position);
                    if (nowJournal != null) {
                        if (nowJournal.isOpening) {
                            showOpenJournal();
                        } else if (nowJournal.isEnding && nowJournal.status) {
                            showEndingJournal();
                        } else {
                            showJournal(journalAdapter.getItem(position));
                        }
                    }
                }
            });

            journalListView.setVisibility(View.VISIBLE);
            noJournalView.setVisibility(View.GONE);
        } else {
            journalListView.setVisibility(View.GONE);
            noJournalView.setVisibility(View.VISIBLE);
        }
    }

    private void showOpenJournal() {
        showOnlineJournal("beginning", getString(R.string.journal_game_opening));
    }

    private void showEndingJournal() {
        showOnlineJournal("ending", getString(R.string.journal_game_ending));
    }

    /**
     * Builds the story URL from the type, the game id (-1 when no game is set) and the system
     * locale. It passes the URL to TeamWaitingView in the "spot_video_id" extra. The early return
     * skips the toast on success, and any exception while building or starting falls through to
     * it.
     */
    private void showOnlineJournal(String type, String title) {
        try {
            int guideId = -1;
            if (StaticVarRestore.gamePlayO != null)
                guideId = StaticVarRestore.gamePlayO.getGameId();

            String url = "https://storyhost.example/puzzle/story?type=" + type + "&guide_id=" + guideId + "&language=" +
                    LocationUtils.getSystemLocale();

            Intent intent = new Intent(this, TeamWaitingView.class);
            intent.putExtra("spot_video_id", url);
            intent.putExtra("title", title);
            intent.putExtra("cancel", true);
            startActivity(intent);
            return;
        } catch (Exception e) {
            // do nothing
        }

        // show load error
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns null when there is no game or puzzle, or when both the title and message are empty.
     * Status comes from getPuzzleNew() == 1. The title and message are stripped of HTML so the
     * list shows plain text. The image is a URL string, so useImageUrl is set and spotName is left
     * null.
     */
    private Journal generateOpenJournal() {
        if (mGame == null)
            return null;
        // This reads the puzzle from the database by game id instead of using mGame.getPuzzle().
        Puzzle puzzle = CallDBSQLMethod.getPuzzleData(mGame.getGameId());
        if (puzzle == null)
            return null;
        String open_img = puzzle.getBeginImg();
        String open_title = puzzle.getBeginTitle();
        String open_msg = puzzle.getBeginMsg();
        if (checkNull(open_title) && checkNull(open_msg))
            return null;

        boolean tmpFinish = puzzle.getPuzzleNew() == 1 ? true: false;
        if (open_title != null)
            open_title = stripHtml(open_title);
        if (open_msg != null)
            open_msg = stripHtml(open_msg);
        Journal tmp = new Journal(open_img, getString(R.string.journal_game_opening), open_title, open_msg, tmpFinish);
        tmp.setUseImageUrl(true);
        tmp.setOpening(true);
        return tmp;
    }

    /**
     * Mirrors generateOpenJournal, with the end fields and status taken from getPuzzleFinish() ==
     * 1; the ending flag selects the third timeline icon and the online ending story.
     */
    private Journal generateEndJournal() {
        if (mGame == null)
            return null;
        Puzzle puzzle = CallDBSQLMethod.getPuzzleData(mGame.getGameId());
        if (puzzle == null)
            return null;
        String end_img = puzzle.getEndImg();
        String end_title = puzzle.getEndTitle();
        String end_msg = puzzle.getEndMsg();
        if (checkNull(end_title) && checkNull(end_msg))
            return null;

        boolean tmpFinish = puzzle.getPuzzleFinish() == 1 ? true: false;
        if (end_title != null)
            end_title = stripHtml(end_title);
        if (end_msg != null)
            end_msg = stripHtml(end_msg);
        Journal tmp = new Journal(end_img, getString(R.string.journal_game_ending), end_title, end_msg, tmpFinish);
        tmp.setUseImageUrl(true);
        tmp.setEnding(true);
        return tmp;
    }

    /**
     * Parses the markup with Html.fromHtml and keeps only the text, so "<b>Hi</b> there" becomes
     * "Hi there". API 24 and later use the legacy mode flag, and older versions use the
     * single-argument overload.
     */
    public String stripHtml(String html) {
        String rs = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rs = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            rs = Html.fromHtml(html).toString();
        }

        return rs;
    }

    /**
     * Treats null and the empty string alike as missing.
     */
    private boolean checkNull(String checkContent) {
        if (checkContent == null || checkContent.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Callbacks fired after the board becomes visible and after it is dismissed by its button or
     * close view.
     */
    private interface StoryBoardListener {
        public void onShow();
        public void onHide();
    }

    /**
     * Fills and shows the story overlay. If both images are given, the sdcard Uri wins because it
     * is loaded last. onClose is a string resource id for the button text, or -1 for the default
     * close text.
     */
    private void showStoryBoard(String title, String content, String assetsImage, Uri sdcardImage, int onClose, final StoryBoardListener listener) {
        // The board is inflated and attached to basedRelative only once; later calls reuse the
        // same views.
        if (storyBoard == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            storyBoard = inflater.inflate(R.layout.layout_story_board, null);
            basedRelative.addView(storyBoard);
            storyScroll = storyBoard.findViewById(R.id.storyScroll);
            storyImage = storyBoard.findViewById(R.id.storyImage);
            storyImageFrame = storyBoard.findViewById(R.id.storyImageFrame);
            storyImageBlur = storyBoard.findViewById(R.id.storyImageBlur);
            storyImageCover = storyBoard.findViewById(R.id.storyImageCover);
            storyTitle = storyBoard.findViewById(R.id.storyTitle);
            storyContent = storyBoard.findViewById(R.id.storyContent);
            storyBtn = storyBoard.findViewById(R.id.storyBtn);
            bottomDiv = storyBoard.findViewById(R.id.bottomDiv);
            storyBtnBar = storyBoard.findViewById(R.id.storyBtnBar);
            storyClose = storyBoard.findViewById(R.id.storyClose);
        }

        // Without this removal, each show would add another scroll listener to the same
        // ScrollView.
        if (onScrollChangedListener != null) {
            storyScroll.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            onScrollChangedListener = null;
        }

        Bitmap image = null;
        if (assetsImage != null) {
            image = GetRecyclableBitmap.img_catch(this, assetsImage);
        }
        if (sdcardImage != null) {
            image = GetRecyclableBitmap.img_catch(this, sdcardImage);
        }
        if (image != null) {
            storyImage.setImageBitmap(image);
            storyImageCover.setImageBitmap(image);
            // A blurred copy of the image with radius 15 sits over the image at alpha 0 and fades
            // in as the text scrolls up.
            storyImageBlur.setImageBitmap(NativeStackBlur.process(image, 15));

            storyImageFrame.setVisibility(View.VISIBLE);
            storyImageCover.setVisibility(View.INVISIBLE);
            storyImageBlur.setVisibility(View.VISIBLE);

            storyImageFrame.setAlpha(1.0f);
            storyImageBlur.setAlpha(0.0f);

            onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Here move works out to scrollY. Example: with an image measured 400 px tall,
                    // finalMove is 360; scrollY 90 gives blur alpha 0.25 and frame alpha 0.75, and
                    // scrollY 360 or more gives blur 1 and frame 0.
                    int scrollY = storyScroll.getScrollY();
                    int finalMove = storyImage.getMeasuredHeight() * 9 / 10;
                    int remindMove = finalMove - scrollY;
                    float move = finalMove - remindMove;

                    float blurAlpha = move / ((float) finalMove);
                    if (blurAlpha > 1.0f)
                        blurAlpha = 1.0f;
                    storyImageBlur.setAlpha(blurAlpha);
                    float frameAlpha = ((float) remindMove) / ((float) finalMove);
                    if (frameAlpha < 0.0f)
                        frameAlpha = 0.0f;
                    if (frameAlpha > 1.0f)
                        frameAlpha = 1.0f;
                    storyImageFrame.setAlpha(frameAlpha);
                }
            };
            storyScroll.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        } else {
            // With no image, the bitmaps are cleared and the whole image area is hidden so the
            // text starts at the top.
            storyImage.setImageBitmap(null);
            storyImageCover.setImageBitmap(null);
            storyImageFrame.setVisibility(View.GONE);
            storyImageCover.setVisibility(View.GONE);
            storyImageBlur.setVisibility(View.GONE);
        }

        storyTitle.setText(title);
        storyContent.setText(content);

        // The button and the close view share this handler, which hides the board and then
        // notifies the listener.
        View.OnClickListener cancelContent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storyBoard.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onHide();
                }
            }
        };
        storyBtn.setOnClickListener(cancelContent);
        storyClose.setOnClickListener(cancelContent);

        // Both branches show the button bar and hide the close view; only the button text differs.
        if (onClose != -1) {
            storyBtn.setText(onClose);
            storyBtnBar.setVisibility(View.VISIBLE);
            storyClose.setVisibility(View.GONE);
            bottomDiv.setVisibility(View.VISIBLE);
        } else {
            storyBtn.setText(R.string.close);
            storyBtnBar.setVisibility(View.VISIBLE);
            storyClose.setVisibility(View.GONE);
            bottomDiv.setVisibility(View.VISIBLE);
        }

        // Reset so that a reused board opens at the top rather than at the previous story's scroll
        // position.
        storyScroll.scrollTo(0, 0);

        storyBoard.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * Ignores locked entries. Entries with useImageUrl pass their image string as the asset image,
     * and the others pass their Uri as the sdcard image. It uses the default close text and no
     * listener.
     */
    private void showJournal(final Journal nowJournal) {
        if (!nowJournal.status)
            return;

        final String journalTitle = nowJournal.journalTitle;
        final String journalContent = nowJournal.journalContent;
        final String image = nowJournal.image;
        final Uri imageUri = nowJournal.imageUri;

        String showAssetImage = null;
        Uri showUriImage = imageUri;
        if (nowJournal.useImageUrl) {
            showAssetImage = image;
            showUriImage = null;
        }

        showStoryBoard(journalTitle, journalContent, showAssetImage, showUriImage,
                - 1, null);
    }


    /**
     * Adapter over the journal list. displayList is the list passed in, not a copy, while
     * originalList is a separate copy.
     */
    class JournalAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflator;
        List<Journal> displayList;
        ArrayList<Journal> originalList;

        JournalAdapter(Context context, List<Journal> itemData) {
            this.mContext = context;
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            displayList = itemData;
            originalList = new ArrayList<Journal>();
            originalList.addAll(itemData);
        }

        public int getCount() {
            return displayList.size();
        }

        public Journal getItem(int position) {
            return displayList.get(position);
        }

        public void setList(ArrayList<Journal> itemData) {
            this.displayList = itemData;
            originalList = new ArrayList<Journal>();
            originalList.addAll(itemData);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view holder pattern: a new row is inflated only when convertView is null, and
         * recycled rows take their holder from the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View gv = convertView;
            MainListHolder mainHolder = null;
            if (convertView == null) {

                mainHolder = new MainListHolder();
                gv = inflator.inflate(R.layout.view_journal_list, null);

                mainHolder.icon = gv.findViewById(R.id.icon);
                mainHolder.image = gv.findViewById(R.id.image);
                mainHolder.name = gv.findViewById(R.id.name);
                mainHolder.spotName = gv.findViewById(R.id.spotName);
                mainHolder.title = gv.findViewById(R.id.title);
                mainHolder.intro = gv.findViewById(R.id.intro);
                mainHolder.readMore = gv.findViewById(R.id.readMoreFrame);
                mainHolder.dataFrame = gv.findViewById(R.id.dataFrame);
                mainHolder.emptyFrame = gv.findViewById(R.id.dataEmptyFrame);

                gv.setTag(mainHolder);
            } else {
                mainHolder = (MainListHolder) gv.getTag();
            }

            // For unlocked rows, the photo is loaded from the URL or Uri, resized to 90 dp wide
            // with height 0 so Picasso keeps the aspect ratio. A missing image loads the default
            // drawable, and every path loads into the ImageView so a recycled row's earlier
            // request is replaced.
            if (displayList.get(position).status) {
                // set photo
                if (displayList.get(position).useImageUrl) {
                    String image = displayList.get(position).image;
                    if (image != null && image.length() > 0) {
                        Picasso.with(mContext)
                                .load(image)
                                .resize((int) BitmapUtils.convertDpToPixel(mContext, 90), 0)
                                .placeholder(R.drawable.image_storyphoto_default)
                                .into(mainHolder.image);
                    } else {
                        Picasso.with(mContext)
                                .load(R.drawable.image_storyphoto_default)
                                .noFade()
                                .into(mainHolder.image);
                    }
                } else {
                    Uri imageUri = displayList.get(position).imageUri;
                    if (imageUri != null) {
                        Picasso.with(mContext)
                                .load(imageUri)
                                .resize((int) BitmapUtils.convertDpToPixel(mContext, 90), 0)
                                .placeholder(R.drawable.image_storyphoto_default)
                                .into(mainHolder.image);
                    } else {
                        Picasso.with(mContext)
                                .load(R.drawable.image_storyphoto_default)
                                .noFade()
                                .into(mainHolder.image);
                    }
                }
                mainHolder.name.setText(displayList.get(position).journalTitle);
                mainHolder.spotName.setText(displayList.get(position).spotName);
                mainHolder.intro.setText(displayList.get(position).journalContent);
                mainHolder.dataFrame.setVisibility(View.VISIBLE);
                mainHolder.emptyFrame.setVisibility(View.GONE);
            } else {
                // Locked rows show the lock image and clear the texts so a recycled row keeps none
                // of an earlier entry's content.
                Picasso.with(mContext)
                        .load(R.drawable.image_storyphoto_lock)
                        .noFade()
                        .into(mainHolder.image);
                mainHolder.name.setText(null);
                mainHolder.spotName.setText(null);
                mainHolder.intro.setText(null);
                mainHolder.dataFrame.setVisibility(View.GONE);
                mainHolder.emptyFrame.setVisibility(View.VISIBLE);
            }
            // The tag title is set for locked and unlocked rows alike.
            mainHolder.title.setText(displayList.get(position).tagTitle);

            // The first timeline icon marks the opening entry, the third the ending entry, and the
            // second every stage entry.
            int doIconSrc = R.drawable.image_storylist_timeline02;
            if (displayList.get(position).isOpening)
                doIconSrc = R.drawable.image_storylist_timeline01;
            else if (displayList.get(position).isEnding)
                doIconSrc = R.drawable.image_storylist_timeline03;
            mainHolder.icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, doIconSrc));

            return gv;
        }

        /**
         * Holds the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        class MainListHolder {
            private ImageView icon, image;
            private TextView title, name, spotName, intro;
            private View readMore, dataFrame, emptyFrame;
        }
    }

    /**
     * One timeline row. status means unlocked. Stage entries use the Uri constructor, which also
     * sets spotName; the opening and ending entries use the String constructor with an image URL
     * and set their flags through the setters.
     */
    class Journal {
        boolean status;

        // is use image url
        boolean useImageUrl = false;

        // data
        boolean isOpening = false;
        boolean isEnding = false;
        String image, tagTitle, journalTitle, journalContent;
        Uri imageUri;

        // spotName only using for story
        String spotName;

        Journal(Uri image, String tagTitle, String spotName, String journalTitle, String journalContent, boolean status) {
            this.imageUri = image;
            this.tagTitle = tagTitle;
            this.spotName = spotName;
            this.journalTitle = journalTitle;
            this.journalContent = journalContent;
            this.status = status;
        }

        Journal(String image, String tagTitle, String journalTitle, String journalContent, boolean status) {
            this.image = image;
            this.tagTitle = tagTitle;
            this.journalTitle = journalTitle;
            this.journalContent = journalContent;
            this.status = status;
        }

        public void setUseImageUrl(boolean useImageUrl) {
            this.useImageUrl = useImageUrl;
        }

        public void setOpening(boolean opening) {
            isOpening = opening;
        }

        public void setEnding(boolean ending) {
            isEnding = ending;
        }
    }
}
