/*
 * Lets a user give a guide a one-to-five star rating and up to 300 characters of text, then posts
 * them to the server. onCreate builds the views and listeners, then loadData seeds the stars, the
 * text and a CommentObject from intent extras, then setupUI hooks keyboard hiding onto the view
 * tree. Star taps and text edits write into the shared userComment. The send button checks its
 * rating and getChange() result, and then either uploads through a Volley POST or just closes. A
 * successful upload returns RESULT_OK to the caller.
 */
package com.lorrelin.v2.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.CommentObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends ImmersiveActivity {
    final String TAG = "CommentActivity";
    Toolbar mToolbar;
    TextView textBtn, toolbarTitle, textLimit;
    ImageView star1, star2, star3, star4, star5;
    EditText textContent;
    /**
     * Created at the end of loadData, after the views exist. Every listener null-checks it because
     * setting the text during loadData fires the watcher before it is assigned.
     */
    CommentObject userComment;
    /**
     * Left at 0 when the intent has no guide_id extra; it is sent as guide_id in the upload body.
     */
    int guideId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // Order matters: loadData draws stars and sets text on views that initialViews looks up,
        // and setupUI needs the inflated layout to walk.
        initialViews();
        loadData();
        setupUI(findViewById(R.id.parent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up button, shown with the cancel icon, closes the screen without sending
        // anything.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Walks the view tree recursively from the given root and attaches a keyboard-hiding touch
     * listener to every view except EditText fields, so tapping outside the input dismisses the
     * keyboard. Returning false leaves the touch unconsumed, so each view's own click handling
     * still runs.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText))
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                setupUI(((ViewGroup) view).getChildAt(i));
    }

    private void initialViews() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.info_grade_text);
        textBtn = findViewById(R.id.textBtn);
        textBtn.setText(R.string.send);
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until loadData has created userComment. A rating of 0 means no
                // star was picked, so only a hint is shown and the screen stays open. With a
                // rating but getChange() false, the sent message is shown and the screen closes
                // without uploading.
                if (userComment == null) return;
                if (userComment.rating > 0) {
                    if (userComment.getChange()) uploadComment();
                    else {
                        (Toast.makeText(getApplicationContext(), R.string.comment_sent, Toast.LENGTH_LONG)).show();
                        finish();
                    }
                } else {
                    (Toast.makeText(getApplicationContext(), R.string.info_grade_no_comment_hint, Toast.LENGTH_LONG)).show();
                }
            }
        });
        textBtn.setVisibility(View.VISIBLE);
        star1 = findViewById(R.id.star1_comment);
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each star handler redraws the row first and then stores the same rating, so the
                // picture and userComment.rating stay in step.
                updateStars(1);
                if (userComment != null) userComment.setRating(1);
            }
        });
        star2 = findViewById(R.id.star2_comment);
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStars(2);
                if (userComment != null) userComment.setRating(2);
            }
        });
        star3 = findViewById(R.id.star3_comment);
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStars(3);
                if (userComment != null) userComment.setRating(3);
            }
        });
        star4 = findViewById(R.id.star4_comment);
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStars(4);
                if (userComment != null) userComment.setRating(4);
            }
        });
        star5 = findViewById(R.id.star5_comment);
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStars(5);
                if (userComment != null) userComment.setRating(5);
            }
        });
        textContent = findViewById(R.id.textContent);
        // The LengthFilter caps input at 300 characters, matching the counter below, so count can
        // reach 300 but never exceed it; at 300 the counter turns red.
        textContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        textContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // During loadData's setText this is still null, so the counter is not touched
                // here; loadData sets it directly instead.
                if (userComment != null) {
                    userComment.setComment(s.toString());
                    int count = s.toString().length();
                    textLimit.setText(count + "/300");
                    if (count >= 300)
                        textLimit.setTextColor(ContextCompat.getColor(CommentActivity.this, R.color.light_red));
                    else
                        textLimit.setTextColor(ContextCompat.getColor(CommentActivity.this, R.color.gray14));
                }
            }
        });
        // Found after the watcher is registered, which works because the watcher only reaches
        // textLimit once userComment exists, after this line has run.
        textLimit = findViewById(R.id.textLimit);
        textLimit.setText("0/300");
    }

    /**
     * Reads the optional extras: the rating from guide_comment_rank, and the text only when that
     * rating is non-zero. For example, rank 3 with content "Nice" turns stars 1 to 3 on, shows
     * "Nice" and sets the counter to "4/300". With no rank extra, rating stays 0 and comment stays
     * null.
     */
    private void loadData() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("guide_id"))
            guideId = intent.getIntExtra("guide_id", -1);
        int rating = 0;
        String comment = null;
        if (intent != null && intent.hasExtra("guide_comment_rank")) {
            rating = intent.getIntExtra("guide_comment_rank", 0);
            // Ranks outside 0 to 5 match no case in updateStars and leave the layout's star images
            // as they were.
            updateStars(rating);
            if (rating != 0) {
                if (intent != null && intent.hasExtra("guide_comment_content")) {
                    comment = intent.getStringExtra("guide_comment_content");
                    textContent.setText(comment);
                    if (comment != null) {
                        textLimit.setText(comment.length() + "/300");
                    }
                }
            }
        }
        // Fields are assigned directly rather than through the setters the listeners use, since
        // the watcher skipped the earlier setText.
        userComment = new CommentObject();
        userComment.rating = rating;
        userComment.comment = comment;
    }

    private void uploadComment() {
        if (StaticVarRestore.userO == null) CallDBSQLMethod.getUserTokenData(CommentActivity.this);
        long userId = StaticVarRestore.tempUserId;
        try {
            // The progress dialog opens before the body is built, and each exit path (server
            // reply, Volley error or thrown exception) closes it.
            showProgressDialog();
            // The body starts from userComment's own JSON, then adds the guide and user ids plus
            // device name, app version, client OS and OS version.
            final JSONObject data = userComment.parseToJSON();
            data.put("guide_id", guideId);
            data.put("user_id", userId);
            data.put("device_name", InfoUtils.getDeviceName());
            data.put("app_version", InfoUtils.getAppVersion(CommentActivity.this));
            data.put("client_os", InfoUtils.getClientOS());
            data.put("os_version", InfoUtils.getOSVersion());
            JsonObjectRequest uploadRequest = new JsonObjectRequest(Request.Method.POST, "https://guides.example/api/guide/comment/upload", data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    closeProgressDialog();
                    try {
                        String result = response.getString("RtnCode");
                        // Only RtnCode "S" counts as success. Any other code, or a reply without
                        // RtnCode, shows the network message and keeps the screen open so the user
                        // can send again.
                        if (result.equals("S")) {
                            setResult(RESULT_OK);
                            Toast.makeText(getApplicationContext(), R.string.comment_sent, Toast.LENGTH_LONG).show();
                            finish();
                        } else
                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                }
            });
            MySingleton.getInstance(CommentActivity.this).addToRequestQueue(uploadRequest);
        } catch (Exception e) {
            closeProgressDialog();
            Log.e("Comment Upload", e.toString());
            Toast.makeText(this, R.string.no_new_game, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns on the first rating stars and the rest off, loading each image through
     * GetRecyclableBitmap.img_catch. For example, 3 gives stars 1 to 3 on and stars 4 and 5 off,
     * and 0 turns all five off. Any other value matches no case and changes nothing.
     */
    private void updateStars(int rating) {
        switch (rating) {
            case 0:
                star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                break;
            case 1:
                star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                break;
            case 2:
                star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                break;
            case 3:
                star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                break;
            case 4:
                star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_off));
                break;
            case 5:
                star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentActivity.this, R.drawable.icon_star_blue_on));
                break;
        }
    }
}
