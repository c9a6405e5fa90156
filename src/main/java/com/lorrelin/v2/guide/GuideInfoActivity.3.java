package com.lorrelin.v2.guide;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.lorrelin.R;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.CommentObject;
import com.lorrelin.parent.ImmersiveActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/*
 * Shows the details of a guide: its header, difficulty and rating widgets,
 * action buttons, comments and replies.
 */
public class GuideInfoActivity extends ImmersiveActivity {

    Toolbar mToolbar;

    //General Info
    RelativeLayout basedFrame;
    ScrollingPagerIndicator indicator;
    ExtendedViewPager imagePager;
    View bottomShadow;
    TextView guideName;
    View authorFrame;
    TextView guideAuthor;
    CircleImageView authorImage;
    TextView rateTimes;
    TextView guideViews;
    ChipGroup chipGroup;
    TextView guideEstimateTime;
    TextView guideIntro;
    TextView guideIntroExpand;

    //Top Button
    View eventBtn, rankBtn, shopBtn, navigateBtn, reservationBtn, surveyBtn, previewBtn, purchaseManagementBtn, redeemBtn;
    ImageView eventBtnImg, rankBtnImg, shopBtnImg, navigateBtnImg, reservationBtnImg, surveyBtnImg, previewBtnImg, purchaseManagementBtnImg, redeemBtnImg;

    //Puzzle Difficulty Bar
    View guidePuzzleDifficulty;
    ImageView difficultyIcon1, difficultyIcon2, difficultyIcon3, difficultyIcon4, difficultyIcon5;
    TextView difficultyMessage;

    //Rate Stars
    ImageView rateStar1, rateStar2, rateStar3, rateStar4, rateStar5;

    //Load Bar
    View dataLoading, dataWarning, dataProgress, dataRetry;

    //Comment Bar
    View commentFrame;
    CircleImageView commentUserImage;
    View commentRateBar;
    TextView commentMessage;
    TextView commentName;
    TextView commentDate;
    View replyView;
    TextView replyName;
    TextView replyContent;
    TextView replyDate;

    ImageView commentStar1, commentStar2, commentStar3, commentStar4, commentStar5;

    //Comment List
    TextView userCommentExpand;
    /**
     * There are exactly three fixed comment slots. Each one has its own image, name, date,
     * content, five stars and reply view, and the slot numbers line up across all of these fields.
     */
    View comment1, comment2, comment3;
    CircleImageView comment1Image, comment2Image, comment3Image;
    TextView comment1Name, comment2Name, comment3Name;
    TextView comment1Date, comment2Date, comment3Date;
    TextView comment1Content, comment2Content, comment3Content;
    /**
     * Star fields follow the pattern comment<slot>Star<n>, and the ids follow
     * star<n>_comment<slot>. The digit order is reversed between field and id.
     */
    ImageView comment1Star1, comment1Star2, comment1Star3, comment1Star4, comment1Star5;
    ImageView comment2Star1, comment2Star2, comment2Star3, comment2Star4, comment2Star5;
    ImageView comment3Star1, comment3Star2, comment3Star3, comment3Star4, comment3Star5;
    /**
     * Reply views 1 to 3 belong to comment slots 1 to 3 in the same order.
     */
    View replyView1, replyView2, replyView3;
    TextView replyName1, replyDate1, replyContent1;
    TextView replyName2, replyDate2, replyContent2;
    TextView replyName3, replyDate3, replyContent3;

    //Like Bar
    View likeFrame;
    ImageView likeIcon;
    TextView likeCountText;
    View shareFrame;
    ImageView shareIcon;

    //Navigation Bar
    MaterialButton downloadBtn;
    View downloadCancelBtn;
    LinearLayout buttonBar;

    //Ad
    View divAd;
    ImageView guideCoverAd;

    /**
     * Starts false, so the comment frame shows the "not available" toast unless userComment is
     * non-null.
     */
    boolean hasGuide = false;

    ScrollView scrollView;

    RelativeLayout recommendFrame;
    ImageView recommendIcon;
    TextView recommendText;

    /**
     * When non-null, this lets the comment frame open the comment view even while hasGuide is
     * false.
     */
    CommentObject userComment;

    /**
     * Binds every field to its view in the layout and sets up the initial icons and click
     * handlers. The content view must already be set, or findViewById returns null and the first
     * setBackgroundResource or setImageBitmap call throws a NullPointerException.
     */
    private void initialViews() {
        //General Info
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar background is set before the toolbar becomes the action bar.
        mToolbar.setBackgroundResource(R.drawable.image_titlebar_bg_black);

        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // getSupportActionBar() only returns this toolbar after setSupportActionBar has run, so
        // these two lines must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        basedFrame = (RelativeLayout) findViewById(R.id.basedFrame);
        imagePager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);
        bottomShadow = findViewById(R.id.bottomShadow);
        guideName = (TextView) findViewById(R.id.guideName);
        authorFrame = findViewById(R.id.authorFrame);
        guideAuthor = (TextView) findViewById(R.id.guideAuthor);
        authorImage = findViewById(R.id.authorImage);
        rateTimes = (TextView) findViewById(R.id.rateTimes);
        guideViews = (TextView) findViewById(R.id.guideViews);
        chipGroup = (ChipGroup) findViewById(R.id.chipGroup);
        guideEstimateTime = (TextView) findViewById(R.id.guideEstimateTime);
        guidePuzzleDifficulty = findViewById(R.id.guidePuzzleDifficulty);
        difficultyIcon1 = (ImageView) findViewById(R.id.difficultyIcon1);
        difficultyIcon2 = (ImageView) findViewById(R.id.difficultyIcon2);
        difficultyIcon3 = (ImageView) findViewById(R.id.difficultyIcon3);
        difficultyIcon4 = (ImageView) findViewById(R.id.difficultyIcon4);
        difficultyIcon5 = (ImageView) findViewById(R.id.difficultyIcon5);
        // The field is difficultyMessage, but the id is puzzleDifficultyMsg.
        difficultyMessage = (TextView) findViewById(R.id.puzzleDifficultyMsg);
        guideIntro = (TextView) findViewById(R.id.guideIntro);
        guideIntroExpand = (TextView) findViewById(R.id.guideIntroExpand);

        // The field is buttonBar, but the id is buttonBarLinear.
        buttonBar = findViewById(R.id.buttonBarLinear);
        //Button
        eventBtn = findViewById(R.id.eventBtn);
        rankBtn = findViewById(R.id.rankBtn);
        shopBtn = findViewById(R.id.shopBtn);
        // The field is called navigate, but the layout ids are mapBtn and mapBtnImg; search by the
        // id when editing the layout.
        navigateBtn = findViewById(R.id.mapBtn);
        previewBtn = findViewById(R.id.previewBtn);
        purchaseManagementBtn = findViewById(R.id.purchaseManagementBtn);
        redeemBtn = findViewById(R.id.redeemBtn);
        // Of the top buttons, only redeem gets a click handler here. The other buttons are bound
        // but have no handler in this method.
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedemptionDialog();
            }
        });
        reservationBtn = findViewById(R.id.reservationBtn);
        surveyBtn = findViewById(R.id.surveyBtn);

        eventBtnImg = (ImageView) findViewById(R.id.eventBtnImg);
        eventBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_schedule));
        rankBtnImg = (ImageView) findViewById(R.id.rankBtnImg);
        rankBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_ranking));
        shopBtnImg = (ImageView) findViewById(R.id.shopBtnImg);
        shopBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_shop));
        navigateBtnImg = (ImageView) findViewById(R.id.mapBtnImg);
        navigateBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_navigation));
        previewBtnImg = (ImageView) findViewById(R.id.previewBtnImg);
        previewBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_preview));
        purchaseManagementBtnImg = (ImageView) findViewById(R.id.purchaseManagementBtnImg);
        purchaseManagementBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_ticket));
        redeemBtnImg = (ImageView) findViewById(R.id.redeemBtnImg);
        redeemBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_redeem));
        reservationBtnImg = (ImageView) findViewById(R.id.reservationBtnImg);
        reservationBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_reservation));
        surveyBtnImg = (ImageView) findViewById(R.id.surveyBtnImg);
        surveyBtnImg.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_intro_survey));

        rateStar1 = (ImageView) findViewById(R.id.star1_info);
        rateStar1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        // All five rating stars start at 10% opacity, so the bar looks empty until their alpha is
        // changed.
        rateStar1.setAlpha(0.1f);

        rateStar2 = (ImageView) findViewById(R.id.star2_info);
        rateStar2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar2.setAlpha(0.1f);

        rateStar3 = (ImageView) findViewById(R.id.star3_info);
        rateStar3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar3.setAlpha(0.1f);

        rateStar4 = (ImageView) findViewById(R.id.star4_info);
        rateStar4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar4.setAlpha(0.1f);

        rateStar5 = (ImageView) findViewById(R.id.star5_info);
        rateStar5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue));
        rateStar5.setAlpha(0.1f);

        //Load Bar
        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        // The layout id is retryBtn, but the field name is dataRetry.
        dataRetry = findViewById(R.id.retryBtn);
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs the whole guide load again; the loading, warning and progress views
                // bound above are not reset here.
                loadGuideInfo();
            }
        });

        commentFrame = findViewById(R.id.guideCommentFrame);
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A failed user check returns here with no toast and no comment view, so the user
                // check always comes before the guide and comment checks.
                if (!checkUserValidWithHint()) {
                    return;
                }

                // The comment view opens when hasGuide is true or the user already has a comment.
                // Since hasGuide starts false, only an existing userComment opens it until
                // hasGuide is set elsewhere.
                if (hasGuide || userComment != null) {
                    showCommentView();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.post_not_available, Toast.LENGTH_SHORT).show();
                }

            }
        };
        // One listener object serves the comment frame, so the user check and the guide check
        // apply to every tap on it.
        commentFrame.setOnClickListener(o);
        commentUserImage = (CircleImageView) findViewById(R.id.commentUserImage);
        commentRateBar = findViewById(R.id.commentRateBar);
        // The field is commentMessage, but the id is guideComment.
        commentMessage = (TextView) findViewById(R.id.guideComment);
        commentName = (TextView) findViewById(R.id.guideCommentName);
        commentDate = (TextView) findViewById(R.id.guideCommentDate);
        replyView = findViewById(R.id.replyView);
        replyName = (TextView) findViewById(R.id.replyName);
        replyContent = (TextView) findViewById(R.id.replyContent);
        replyDate = (TextView) findViewById(R.id.replyDate);

        commentStar1 = (ImageView) findViewById(R.id.star1_comment);
        // The user's own comment stars start with the "off" image, unlike the info stars, which
        // use the blue image at low alpha.
        commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar2 = (ImageView) findViewById(R.id.star2_comment);
        commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar3 = (ImageView) findViewById(R.id.star3_comment);
        commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar4 = (ImageView) findViewById(R.id.star4_comment);
        commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        commentStar5 = (ImageView) findViewById(R.id.star5_comment);
        commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_blue_off));

        //Comment List
        userCommentExpand = (TextView) findViewById(R.id.userCommentExpand);
        comment1 = findViewById(R.id.userComment1);
        comment2 = findViewById(R.id.userComment2);
        comment3 = findViewById(R.id.userComment3);
        comment1Image = (CircleImageView) findViewById(R.id.commentImage1);
        comment2Image = (CircleImageView) findViewById(R.id.commentImage2);
        comment3Image = (CircleImageView) findViewById(R.id.commentImage3);

        comment1Name = (TextView) findViewById(R.id.commentName1);
        comment2Name = (TextView) findViewById(R.id.commentName2);
        comment3Name = (TextView) findViewById(R.id.commentName3);
        comment1Date = (TextView) findViewById(R.id.commentDate1);
        comment2Date = (TextView) findViewById(R.id.commentDate2);
        comment3Date = (TextView) findViewById(R.id.commentDate3);
        comment1Content = (TextView) findViewById(R.id.commentContent1);
        comment2Content = (TextView) findViewById(R.id.commentContent2);
        comment3Content = (TextView) findViewById(R.id.commentContent3);

        comment1Star1 = (ImageView) findViewById(R.id.star1_comment1);
        comment1Star2 = (ImageView) findViewById(R.id.star2_comment1);
        comment1Star3 = (ImageView) findViewById(R.id.star3_comment1);
        comment1Star4 = (ImageView) findViewById(R.id.star4_comment1);
        comment1Star5 = (ImageView) findViewById(R.id.star5_comment1);
        comment2Star1 = (ImageView) findViewById(R.id.star1_comment2);
        comment2Star2 = (ImageView) findViewById(R.id.star2_comment2);
        comment2Star3 = (ImageView) findViewById(R.id.star3_comment2);
        comment2Star4 = (ImageView) findViewById(R.id.star4_comment2);
        comment2Star5 = (ImageView) findViewById(R.id.star5_comment2);
        comment3Star1 = (ImageView) findViewById(R.id.star1_comment3);
        comment3Star2 = (ImageView) findViewById(R.id.star2_comment3);
        comment3Star3 = (ImageView) findViewById(R.id.star3_comment3);
        comment3Star4 = (ImageView) findViewById(R.id.star4_comment3);
        comment3Star5 = (ImageView) findViewById(R.id.star5_comment3);

        replyView1 = findViewById(R.id.replyView1);
        replyName1 = (TextView) findViewById(R.id.replyName1);
        replyDate1 = (TextView) findViewById(R.id.replyDate1);
        replyContent1 = (TextView) findViewById(R.id.replyContent1);
        replyView2 = findViewById(R.id.replyView2);
        replyName2 = (TextView) findViewById(R.id.replyName2);
        replyDate2 = (TextView) findViewById(R.id.replyDate2);
        replyContent2 = (TextView) findViewById(R.id.replyContent2);

        replyView3 = findViewById(R.id.replyView3);
        replyName3 = (TextView) findViewById(R.id.replyName3);
        replyDate3 = (TextView) findViewById(R.id.replyDate3);
        replyContent3 = (TextView) findViewById(R.id.replyContent3);

        likeFrame = findViewById(R.id.likeFrame);
        likeIcon = (ImageView) findViewById(R.id.likeIcon);
        likeCountText = (TextView) findViewById(R.id.likeCount);
        shareFrame = findViewById(R.id.shareFrame);
        shareIcon = (ImageView) findViewById(R.id.shareIcon);
        // Only the share icon gets an image here. The like icon is left with whatever the layout
        // gives it.
        shareIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_share_grey));

        downloadBtn = (MaterialButton) findViewById(R.id.downloadBtn);
        downloadCancelBtn = findViewById(R.id.downloadCancelBtn);

        divAd = findViewById(R.id.divAd);
        guideCoverAd = (ImageView) findViewById(R.id.guideCoverAd);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        recommendFrame = (RelativeLayout) findViewById(R.id.recommendFrame);
        recommendIcon = (ImageView) findViewById(R.id.recommendIcon);
        recommendText = (TextView) findViewById(R.id.recommendText);
    }

}
