package com.lorrelin.v2.guide;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.CommentObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.user.UserInfoActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one guide's comment section: the signed-in user's own comment with its reply, up to three
 * comments from the guide's list, and a link to the full list. The data comes from the guide
 * comment list endpoint for guideInfo, and the view fields are filled only from the UI thread.
 */
public class GuideInfoActivity extends ImmersiveActivity {
    ArGame guideInfo;
    Thread downloadComment;
    Runnable start;
    View commentFrame, comment1, comment2, comment3, replyView, replyView1, replyView2, replyView3;
    TextView userCommentExpand, commentMessage, commentName, commentDate, replyName, replyDate, replyContent;
    TextView comment1Content, comment1Name, comment1Date, replyName1, replyDate1, replyContent1;
    TextView comment2Content, comment2Name, comment2Date, replyName2, replyDate2, replyContent2;
    TextView comment3Content, comment3Name, comment3Date, replyName3, replyDate3, replyContent3;
    ImageView commentStar1, commentStar2, commentStar3, commentStar4, commentStar5;
    ImageView comment1Star1, comment1Star2, comment1Star3, comment1Star4, comment1Star5;
    ImageView comment2Star1, comment2Star2, comment2Star3, comment2Star4, comment2Star5;
    ImageView comment3Star1, comment3Star2, comment3Star3, comment3Star4, comment3Star5;
    CircleImageView commentUserImage, comment1Image, comment2Image, comment3Image;
    CommentObject userComment;
    ScrollView scrollView;
    boolean jumpToGuideComment, jumpToSelfComment;

    /**
     * Fetches the comment list for guideInfo and fills the comment views. guideInfo must be set
     * before this is called, because its id is read on the worker thread. Each call starts a new
     * thread and a new request, and a later response overwrites the views filled by an earlier
     * one.
     */
    public void downloadComment() {

        // This thread only builds the URL and queues the request. The network work runs in the
        // Volley queue, and the response comes back in the listener below.
        downloadComment = new Thread(new Runnable() {
            @Override
            public void run() {
                UserObject userObj = getUserObject();
                // With no signed-in user, -1 is still sent as user_id, so the request always
                // carries both parameters.
                long userId = -1;
                if (userObj != null) {
                    userId = userObj.getUserId();
                }
                ArrayList<NameValuePair> dataBuilderList = new ArrayList<>();
                dataBuilderList.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                dataBuilderList.add(new BasicNameValuePair("guide_id", Long.toString(guideInfo.id)));
                String apiUrl = ApiConnection.addGetDataToUrl("https://app.example/api/guide/comment/list", dataBuilderList);
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Volley calls response listeners on the main thread. Parsing and
                                // the database write below are moved to a separate thread so they
                                // stay off it, and the view work goes back through runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // "-" is what the "more comments" label shows when the
                                        // response is not "S", when the guide object is null, or
                                        // when it has no rank count.
                                        String guideCount = "-";
                                        ArrayList<CommentObject> commentList = null;
                                        try {
                                            // Only RtnCode "S" is parsed. "E", "F1" and any other
                                            // code fall through and leave guideCount at "-" and
                                            // commentList at null. userComment and
                                            // StaticVarRestore.hasGuideComment then keep the
                                            // values from the previous call.
                                            String RtnCode = response.getString("RtnCode");
                                            if (!"E".equals(RtnCode)) {
                                                if (!"F1".equals(RtnCode)) {
                                                    if ("S".equals(RtnCode)) {
                                                        JSONObject jsonData = response.getJSONObject("RtnData");
                                                        JSONObject jsonGuide = null;
                                                        // getString turns a JSON null into the text "null".
                                                        // Comparing against it skips getJSONObject, which
                                                        // would throw on a null value and abort the whole
                                                        // parse.
                                                        if (!"null".equals(jsonData.getString("guide"))) {
                                                            jsonGuide = jsonData.getJSONObject("guide");
                                                        }
                                                        if (jsonGuide != null) {
                                                            if (jsonGuide.has("guide_rank_count")) {
                                                                guideCount = jsonGuide.getString("guide_rank_count");
                                                            }
                                                        }
                                                        // "self" is the signed-in user's own comment. When
                                                        // it is JSON null, userComment is cleared. The
                                                        // own-comment views are then left as they were,
                                                        // because the UI block below only runs for a
                                                        // non-null userComment.
                                                        if (!"null".equals(jsonData.getString("self"))) {
                                                            JSONObject jsSelf = jsonData.getJSONObject("self");
                                                            if (jsSelf != null) {
                                                                // The argument order must match the CommentObject
                                                                // constructor. The list parser below uses the same
                                                                // order, so change both together.
                                                                userComment = new CommentObject(jsSelf.getInt("guide_comment_rank"), jsSelf.getString("guide_comment_content"), jsSelf.getString("guide_comment_update_time"), jsSelf.getLong("user_id"), jsSelf.getString("user_nickname"), jsSelf.getString("user_image"), jsSelf.getString("guide_comment_reply_user_name"), jsSelf.getString("guide_comment_reply_update_time"), jsSelf.getString("guide_comment_reply_content"));
                                                                String userImage = jsSelf.getString("user_image");
                                                                // The stored user_data row gets the image the server
                                                                // returned, and it is written before
                                                                // getUserTokenData is called so that call sees the
                                                                // new value.
                                                                ContentValues cv = new ContentValues();
                                                                cv.put("user_image", userImage);
                                                                CallDBSQLMethod.UpdateDataBaseData(GuideInfoActivity.this, cv, "user_data", null);
                                                                CallDBSQLMethod.getUserTokenData(GuideInfoActivity.this);
                                                            }
                                                        }else{
                                                            userComment = null;
                                                        }
                                                        // The flag is true only for a comment with text and
                                                        // a rating of at least 1. A null comment or a rating
                                                        // of 0 or less counts as no comment.
                                                        if (userComment != null && userComment.comment != null && userComment.rating > 0) {
                                                            StaticVarRestore.hasGuideComment = true;
                                                        } else {
                                                            StaticVarRestore.hasGuideComment = false;
                                                        }
                                                        // An empty list is detected by its text form "[]".
                                                        // In that case commentList stays null, which sends
                                                        // the UI to the "no comment" branch rather than
                                                        // filling the slots.
                                                        if (!"[]".equals(jsonData.getString("list"))) {
                                                            JSONArray jsArray = jsonData.getJSONArray("list");
                                                            commentList = new ArrayList<>();
                                                            for (int i = 0; i < jsArray.length(); i++) {
                                                                // A list element that is not an object, or is
                                                                // missing a field, throws JSONException. The catch
                                                                // below then keeps the comments parsed so far, and
                                                                // any userComment or guideCount already set.
                                                                JSONObject js = jsArray.getJSONObject(i);
                                                                commentList.add(new CommentObject(js.getInt("guide_comment_rank"), js.getString("guide_comment_content"), js.getString("guide_comment_update_time"), js.getLong("user_id"), js.getString("user_nickname"), js.getString("user_image"), js.getString("guide_comment_reply_user_name"), js.getString("guide_comment_reply_update_time"), js.getString("guide_comment_reply_content")));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // commentList is assigned more than once, so the Runnable
                                        // cannot capture it. It is copied into a final local
                                        // first, and null stays null.
                                        ArrayList<CommentObject> bufferCommentList = null;
                                        if (commentList != null) {
                                            bufferCommentList = new ArrayList<>(commentList);
                                        }
                                        final ArrayList<CommentObject> cList = bufferCommentList;
                                        // guideCount is copied into a final local for the same
                                        // capture rule.
                                        final String fGuideCount = guideCount;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Own comment: star n is shown "on" when rank > n -
                                                // 1. For example, a rank of 3 turns stars 1 to 3 on
                                                // and 4 to 5 off. A rank of 0 or less turns all five
                                                // off, and a rank above 5 turns all five on.
                                                if (userComment != null) {
                                                    int rank = userComment.rating;
                                                    if (rank > 0) {
                                                        commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 1) {
                                                        commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 2) {
                                                        commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 3) {
                                                        commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    if (rank > 4) {
                                                        commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_on));
                                                    } else {
                                                        commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue_off));
                                                    }
                                                    // The comment text is set even when it is null or
                                                    // empty, unlike the name and date below, which are
                                                    // hidden when empty.
                                                    commentMessage.setText(userComment.comment);
                                                    if (userComment.userName != null && userComment.userName.length() > 0) {
                                                        commentName.setText(userComment.userName);
                                                        commentName.setVisibility(View.VISIBLE);
                                                    } else {
                                                        commentName.setVisibility(View.GONE);
                                                    }
                                                    // An empty date hides the view, so there is no blank
                                                    // gap under the name.
                                                    if (userComment.date != null && userComment.date.length() > 0) {
                                                        commentDate.setText(userComment.date);
                                                        commentDate.setVisibility(View.VISIBLE);
                                                    } else {
                                                        commentDate.setVisibility(View.GONE);
                                                    }
                                                    // The own comment's avatar comes from
                                                    // updateUserIconView rather than from
                                                    // userComment.userImage.
                                                    updateUserIconView(commentUserImage);
                                                    // The reply block shows only when the reply text is
                                                    // non-empty. The reply name and date are set without
                                                    // their own checks.
                                                    if (userComment.replyComment != null && userComment.replyComment.length() > 0) {
                                                        replyName.setText(userComment.replyName);
                                                        replyDate.setText(userComment.replyDate);
                                                        replyContent.setText(userComment.replyComment);
                                                        replyView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        replyView.setVisibility(View.GONE);
                                                    }
                                                }
                                                // The three slots are filled only when the list has
                                                // at least one comment. With no list, the slots keep
                                                // whatever they showed before, and only the label
                                                // below changes.
                                                if (cList != null && cList.size() > 0) {
                                                    // There are exactly three slots. Comments after
                                                    // index 2 are never shown here, and any slot without
                                                    // a comment is hidden.
                                                    for (int i = 0; i < 3; i++) {
                                                        // This is declared inside the loop, so each click
                                                        // listener captures the comment of its own slot.
                                                        CommentObject commentObj;
                                                        switch (i) {
                                                            case 0:
                                                                if (cList.size() > i) {
                                                                    commentObj = cList.get(i);
                                                                    if (commentObj != null) {

                                                                        // resize(300, 0) scales the photo to a width of 300
                                                                        // and lets Picasso derive the height from the aspect
                                                                        // ratio. The placeholder shows while it loads.
                                                                        if (commentObj.userImage != null && commentObj.userImage.length() > 0) {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(commentObj.userImage)
                                                                                    .resize(300, 0)
                                                                                    .placeholder(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment1Image);
                                                                        } else {
                                                                            // With no photo URL, the default drawable is loaded
                                                                            // into the same view. A slot reused on a later
                                                                            // refresh then does not keep the previous
                                                                            // commenter's photo.
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment1Image);
                                                                        }
                                                                        // The listener is replaced on every refresh, so a
                                                                        // tap opens the profile of the comment now in this
                                                                        // slot. The user id is passed as "id", and
                                                                        // overridePendingTransition(0, 0) switches screens
                                                                        // without animation.
                                                                        comment1Image.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                Intent intent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                                                                                intent.putExtra("id", commentObj.userId);
                                                                                startActivity(intent);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        });
                                                                        // The name and date are set as they come, even when
                                                                        // empty. Only the content view is hidden when it is
                                                                        // empty.
                                                                        comment1Name.setText(commentObj.userName);
                                                                        comment1Date.setText(commentObj.date);
                                                                        String comment = commentObj.comment;
                                                                        if (comment != null && comment.length() > 0) {
                                                                            comment1Content.setText(commentObj.comment);
                                                                            comment1Content.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            comment1Content.setVisibility(View.GONE);
                                                                        }
                                                                        // Slot stars all use the same image and show the
                                                                        // rating through alpha. Star 1 is always full, and
                                                                        // star n is full when rank > n - 1, otherwise 0.1.
                                                                        // For example, a rank of 3 gives 1, 1, 1, 0.1, 0.1,
                                                                        // and a rank of 0 still shows one full star.
                                                                        int rank = commentObj.rating;
                                                                        comment1Star1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment1Star1.setAlpha(1f);
                                                                        if (rank > 1) {
                                                                            comment1Star2.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star2.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 2) {
                                                                            comment1Star3.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star3.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 3) {
                                                                            comment1Star4.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star4.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 4) {
                                                                            comment1Star5.setAlpha(1f);
                                                                        } else {
                                                                            comment1Star5.setAlpha(0.1f);
                                                                        }
                                                                        // The slot is made visible only after its content is
                                                                        // filled, so a half-filled slot is never shown.
                                                                        comment1.setVisibility(View.VISIBLE);
                                                                        // The reply block follows the same rule as the own
                                                                        // comment: it is shown only for non-empty reply
                                                                        // text.
                                                                        if (commentObj.replyComment != null && commentObj.replyComment.length() > 0) {
                                                                            replyName1.setText(commentObj.replyName);
                                                                            replyDate1.setText(commentObj.replyDate);
                                                                            replyContent1.setText(commentObj.replyComment);
                                                                            replyView1.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            replyView1.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        comment1.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    comment1.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                            case 1:
                                                                // Same layout as slot 1, using the second comment
                                                                // and the comment2 views.
                                                                if (cList.size() > i) {
                                                                    commentObj = cList.get(i);
                                                                    if (commentObj != null) {

                                                                        if (commentObj.userImage != null && commentObj.userImage.length() > 0) {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(commentObj.userImage)
                                                                                    .resize(300, 0)
                                                                                    .placeholder(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment2Image);
                                                                        } else {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment2Image);
                                                                        }
                                                                        // As in slot 1, the listener captures this slot's
                                                                        // comment and opens that user's profile.
                                                                        comment2Image.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                Intent intent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                                                                                intent.putExtra("id", commentObj.userId);
                                                                                startActivity(intent);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        });
                                                                        comment2Name.setText(commentObj.userName);
                                                                        comment2Date.setText(commentObj.date);
                                                                        String comment = commentObj.comment;
                                                                        if (comment != null && comment.length() > 0) {
                                                                            comment2Content.setText(commentObj.comment);
                                                                            comment2Content.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            comment2Content.setVisibility(View.GONE);
                                                                        }
                                                                        // Same alpha rule as slot 1: star 1 is always full
                                                                        // and the others are 0.1 unless rank > n - 1.
                                                                        int rank = commentObj.rating;
                                                                        comment2Star1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment2Star1.setAlpha(1f);
                                                                        if (rank > 1) {
                                                                            comment2Star2.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star2.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 2) {
                                                                            comment2Star3.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star3.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 3) {
                                                                            comment2Star4.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star4.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 4) {
                                                                            comment2Star5.setAlpha(1f);
                                                                        } else {
                                                                            comment2Star5.setAlpha(0.1f);
                                                                        }
                                                                        comment2.setVisibility(View.VISIBLE);
                                                                        if (commentObj.replyComment != null && commentObj.replyComment.length() > 0) {
                                                                            replyName2.setText(commentObj.replyName);
                                                                            replyDate2.setText(commentObj.replyDate);
                                                                            replyContent2.setText(commentObj.replyComment);
                                                                            replyView2.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            replyView2.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        comment2.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    comment2.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                            case 2:
                                                                // Same layout as slot 1, using the third comment and
                                                                // the comment3 views.
                                                                if (cList.size() > i) {
                                                                    commentObj = cList.get(i);
                                                                    if (commentObj != null) {

                                                                        if (commentObj.userImage != null && commentObj.userImage.length() > 0) {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(commentObj.userImage)
                                                                                    .resize(300, 0)
                                                                                    .placeholder(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment3Image);
                                                                        } else {
                                                                            Picasso.with(GuideInfoActivity.this)
                                                                                    .load(R.drawable.default_man_photo_small)
                                                                                    .noFade()
                                                                                    .into(comment3Image);
                                                                        }
                                                                        // As in slot 1, the listener captures this slot's
                                                                        // comment and opens that user's profile.
                                                                        comment3Image.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                Intent intent = new Intent(GuideInfoActivity.this, UserInfoActivity.class);
                                                                                intent.putExtra("id", commentObj.userId);
                                                                                startActivity(intent);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        });
                                                                        comment3Name.setText(commentObj.userName);
                                                                        comment3Date.setText(commentObj.date);
                                                                        String comment = commentObj.comment;
                                                                        if (comment != null && comment.length() > 0) {
                                                                            comment3Content.setText(commentObj.comment);
                                                                            comment3Content.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            comment3Content.setVisibility(View.GONE);
                                                                        }
                                                                        // Same alpha rule as slot 1: star 1 is always full
                                                                        // and the others are 0.1 unless rank > n - 1.
                                                                        int rank = commentObj.rating;
                                                                        comment3Star1.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star2.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star3.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star4.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star5.setImageBitmap(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.icon_star_blue));
                                                                        comment3Star1.setAlpha(1f);
                                                                        if (rank > 1) {
                                                                            comment3Star2.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star2.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 2) {
                                                                            comment3Star3.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star3.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 3) {
                                                                            comment3Star4.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star4.setAlpha(0.1f);
                                                                        }
                                                                        if (rank > 4) {
                                                                            comment3Star5.setAlpha(1f);
                                                                        } else {
                                                                            comment3Star5.setAlpha(0.1f);
                                                                        }
                                                                        comment3.setVisibility(View.VISIBLE);
                                                                        if (commentObj.replyComment != null && commentObj.replyComment.length() > 0) {
                                                                            replyName3.setText(commentObj.replyName);
                                                                            replyDate3.setText(commentObj.replyDate);
                                                                            replyContent3.setText(commentObj.replyComment);
                                                                            replyView3.setVisibility(View.VISIBLE);
                                                                        } else {
                                                                            replyView3.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        comment3.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    comment3.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                        }
                                                    }

                                                    // The count comes from the guide object, not from
                                                    // the list size, so it can exceed the three comments
                                                    // shown. It reads "(-)" when no count came back.
                                                    userCommentExpand.setText(getString(R.string.more_comment) + "(" + fGuideCount + ")");
                                                    userCommentExpand.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(GuideInfoActivity.this, CommentListActivity.class);
                                                            // The full list is opened for the same guide, passed
                                                            // as "guide_id".
                                                            intent.putExtra("guide_id", guideInfo.id);
                                                            startActivity(intent);
                                                        }
                                                    });

                                                } else {
                                                    // With no comments, the listener is cleared, so
                                                    // tapping the label does nothing. The earlier slots
                                                    // are not hidden here.
                                                    userCommentExpand.setText(R.string.no_comment);
                                                    userCommentExpand.setOnClickListener(null);
                                                }
                                                // Each jump flag is cleared before its scroll is
                                                // posted, so it applies to one refresh only and
                                                // later refreshes do not scroll again.
                                                if (jumpToSelfComment) {
                                                    jumpToSelfComment = false;
                                                    // The 300 ms delay lets the visibility changes above
                                                    // go through layout before scrolling. Otherwise the
                                                    // target's position could still be stale. The
                                                    // isFinishing check skips the scroll if the screen
                                                    // is closing.
                                                    commentFrame.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!isFinishing()) {
                                                                scrollToView(scrollView, commentFrame);
                                                            }
                                                        }
                                                    }, 300);
                                                }
                                                // When both flags are set, both scrolls are posted
                                                // with the same delay, and this one runs second, so
                                                // the view ends at the "more comments" label.
                                                if (jumpToGuideComment) {
                                                    jumpToGuideComment = false;
                                                    userCommentExpand.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!isFinishing()) {
                                                                scrollToView(scrollView, userCommentExpand);
                                                            }
                                                        }
                                                    }, 300);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            // A failed request changes nothing on screen, and the flags and the
                            // previous views stay as they were.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(jsObjRequest);
            }
        });
        downloadComment.start();
    }
}
