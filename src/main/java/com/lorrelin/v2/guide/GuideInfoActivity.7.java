package com.lorrelin.v2.guide;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.CommentObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.ShopActivity;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideInfoActivity extends ImmersiveActivity {

    ArGame guideInfo;
    View likeFrame;
    ImageView likeIcon;
    TextView likeCountText;
    Thread updateFavorite;
    CommentObject userComment;
    Dialog registerDialog;
    boolean isTicketPurchaseProcessing;

    Handler handler;
    Runnable start;

    interface FavoriteHandler {
        void onUpdate(int fFavoriteCount);
    }

    // =============================================================================================
    // -------------------------- Update recommendation -------------------------------
    // =============================================================================================
    private void updateRecommend(final int fRecommend) {

        LikeFrameOnClickListener onClickListener = null;
        // fRecommend is 0 for not favourited and 1 for favourited. Any other value shows the "off"
        // icon with a listener that only warns.
        if (fRecommend == 0) {
            likeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_favorite_off));
            onClickListener = new LikeFrameOnClickListener(0, new FavoriteHandler() {
                @Override
                public void onUpdate(final int newCount) {

                    // onUpdate can be called from the worker thread (the catch in updateFavorite)
                    // as well as from Volley callbacks, so all view changes are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A negative count means the request failed. The icon and listener
                            // then stay in their current state, and only the network message is
                            // shown.
                            if (newCount >= 0) {
                                // A successful add flips the frame to the "on" state. This
                                // rebuilds the listener, so the next tap sends a removal.
                                updateRecommend(1);
                                if (guideInfo != null)
                                    guideInfo.favoriteCount = newCount;

                                // A count of 0 hides the label rather than showing "0".
                                if (newCount > 0) {
                                    likeCountText.setText(Integer.toString(newCount));
                                    likeCountText.setVisibility(View.VISIBLE);
                                } else {
                                    likeCountText.setVisibility(View.GONE);
                                }
                                Toast.makeText(GuideInfoActivity.this, R.string.add_favorite, Toast.LENGTH_LONG).show();
                                // Other screens listening for "update_user_info" refresh the
                                // user's data after the favourite list changes.
                                LocalBroadcastManager.getInstance(GuideInfoActivity.this).sendBroadcast(new Intent("update_user_info"));

                            } else
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            // The frame is re-enabled and the progress dialog closed on success
                            // and failure alike. Otherwise a failed request would leave the button
                            // dead.
                            likeFrame.setEnabled(true);
                            closeProgressDialog();
                        }
                    });
                }
            });
        } else if (fRecommend == 1) {
            likeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_favorite_on));
            onClickListener = new LikeFrameOnClickListener(1, new FavoriteHandler() {
                @Override
                public void onUpdate(final int newCount) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (newCount >= 0) {
                                // A successful removal flips the frame back to the "off" state.
                                // The next tap then sends an add again.
                                updateRecommend(0);
                                if (guideInfo != null)
                                    guideInfo.favoriteCount = newCount;

                                if (newCount > 0) {
                                    likeCountText.setText(Integer.toString(newCount));
                                    likeCountText.setVisibility(View.VISIBLE);
                                } else {
                                    likeCountText.setVisibility(View.GONE);
                                }
                                Toast.makeText(GuideInfoActivity.this, R.string.remove_favorite, Toast.LENGTH_LONG).show();
                                LocalBroadcastManager.getInstance(GuideInfoActivity.this).sendBroadcast(new Intent("update_user_info"));
                            } else
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            likeFrame.setEnabled(true);
                            closeProgressDialog();
                        }
                    });
                }
            });

        } else {
            likeIcon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_favorite_off));
            // Status -1 with no handler: onClick returns at the status check before any request,
            // so the null handler is never called.
            onClickListener = new LikeFrameOnClickListener(-1, null);
        }
        // The listener is replaced on every call, so the status it captured always matches the
        // icon just drawn.
        likeFrame.setOnClickListener(onClickListener);
        likeFrame.setAlpha(1.0F);
        likeFrame.setEnabled(true);
    }

    private class LikeFrameOnClickListener implements View.OnClickListener {

        int status;
        FavoriteHandler handler;

        LikeFrameOnClickListener(final int fStatus, final FavoriteHandler fHandler) {
            status = fStatus;
            handler = fHandler;
        }

        @Override
        public void onClick(View v) {

            // A negative status stops at the warning toast before the user check, so no request is
            // sent for that state.
            if (status < 0) {
                Toast.makeText(getApplicationContext(), R.string.recommend_warning, Toast.LENGTH_SHORT).show();
                return;
            } else if (!checkUserValidWithHint())
                return;

            // The frame stays disabled until the handler's UI runnable re-enables it. This keeps a
            // second tap from sending a duplicate toggle.
            likeFrame.setEnabled(false);
            showProgressDialog();

            // Toggle: currently off (0) sends "1", currently on (1) sends "0"
            updateFavorite(handler, Integer.toString(status == 0 ? 1 : 0));
        }
    }

    /**
     * Posts the favourite change for guideInfo.id from a new thread. fStatus is "1" to add and "0"
     * to remove. The result goes back only through fHandler, with -1 for any failure.
     */
    private void updateFavorite(final FavoriteHandler fHandler, final String fStatus) {

        // The field keeps only the most recent thread, since each call overwrites it.
        updateFavorite = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // -------- Set postdata ----------
                    ArrayList<NameValuePair> postData = new ArrayList<>();
                    UserObject userObject = getUserObject();
                    // With no user object, user_id is sent as -1.
                    long userId = -1;
                    if (userObject != null)
                        userId = userObject.getUserId();

                    postData.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                    // This dereferences guideInfo without the null check used in the callbacks. If
                    // guideInfo is null it throws, and the catch below reports -1.
                    postData.add(new BasicNameValuePair("guide_id", Integer.toString(guideInfo.id)));
                    postData.add(new BasicNameValuePair("status", fStatus));
                    // -------- convert to string --------
                    final String data = ApiConnection.convertPostData(postData);

                    // ========== Request to API ==========
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/api/user/guide/favorite/update",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        String RtnCode = jsonResponse.getString("RtnCode");
                                        // Only "S" counts as success. Any other code, a body that
                                        // is not JSON, or a missing "RtnData" or
                                        // "guide_favorite_count" ends in onUpdate(-1), so the
                                        // handler is called once on every path.
                                        if ("S".equals(RtnCode)) {
                                            JSONObject RtnData = jsonResponse.getJSONObject("RtnData");
                                            int favoriteCount = RtnData.getInt("guide_favorite_count");

                                            fHandler.onUpdate(favoriteCount);

                                        } else
                                            fHandler.onUpdate(-1);

                                    } catch (JSONException e) {
                                        fHandler.onUpdate(-1);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    fHandler.onUpdate(-1);
                                }
                            }
                    ) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            return data.getBytes();
                        }
                    };
                    MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

                } catch (Exception e) {
                    e.printStackTrace();
                    // This catch runs on the worker thread. The handler posts its view work to the
                    // UI thread itself.
                    fHandler.onUpdate(-1);
                }
            }
        });
        updateFavorite.start(); // execute thread
    }

    // =============================================================================================
    // -------------------------- Set shortclicklistener of comment  --------------------------------
    // =============================================================================================
    private void showCommentView() {

        // With no earlier comment, the comment screen gets rating 0 and a null content extra.
        int Rating = 0;
        String comment = null;
        if (userComment != null) {
            Rating = userComment.rating;
            comment = userComment.comment;
        }

        Intent commentView = new Intent(GuideInfoActivity.this, CommentActivity.class);
        commentView.putExtra("guide_id", guideInfo.id);
        commentView.putExtra("guide_comment_rank", Rating);
        commentView.putExtra("guide_comment_content", comment);

        // Request code 0 identifies the comment screen's result.
        startActivityForResult(commentView, 0);
    }

    // =============================================================================================
    // ----------------------------- Set Ticket purchase OnClick listener -----------------------
    // =============================================================================================
    private void setTicketPurchaseOnClickListener(final long guideId, final ArGame game, final View view, final boolean checkData) {

        // With checkData false, a tap first asks the server whether the guide can be downloaded.
        // With it true, a tap goes straight to the shop through onTicketPurchase.
        if (!checkData) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    final UserObject userO = getUserObject();
                    // With no user object, the tap does nothing: no dialog, no request.
                    if (userO != null) { // Check User object
                        if (userO.getIsValid() == 0) { // check user valid
                            // Any register dialog still showing is cancelled before a new one is
                            // built, so only one is on screen.
                            if (registerDialog != null && registerDialog.isShowing())
                                registerDialog.cancel();

                            registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null)
                                        registerDialog.cancel();
                                }
                            }, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null)
                                        registerDialog.cancel();
                                }
                            });
                            if (registerDialog != null)
                                registerDialog.show();
                        } else {
                            // The flag and the disabled view together block repeat taps. Both are
                            // cleared by the timer below, not by the request's response.
                            if (!isTicketPurchaseProcessing) {
                                isTicketPurchaseProcessing = true;
                                showProgressDialog();
                                view.setEnabled(false);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            ArrayList<NameValuePair> postData = new ArrayList<>();
                                            long user_id = -1;
                                            if (userO != null)
                                                user_id = userO.getUserId();
                                            else {
                                                CallDBSQLMethod.getUserTokenData(GuideInfoActivity.this);
                                                if (userO != null)
                                                    user_id = userO.getUserId();
                                            }
                                            postData.add(new BasicNameValuePair("user_id", Long.toString(user_id)));
                                            postData.add(new BasicNameValuePair("guide_id", Integer.toString(game.id)));
                                            postData.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));
                                            // -------- convert to string --------
                                            final String data = ApiConnection.convertPostData(postData);

                                            // ========== Request to Check Guide AR download ==========
                                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/api/guide/download/check",
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            try {
                                                                JSONObject jsonResponse = new JSONObject(response);
                                                                String RtnCode = jsonResponse.getString("RtnCode");
                                                                // "RtnMessage" is read for every code, so a response
                                                                // without it goes to the JSON catch even when the
                                                                // code is "S1". For "S2" it carries the share code
                                                                // sent to the transfer request.
                                                                final String RtnMsg = jsonResponse.getString("RtnMessage");
                                                                boolean showBuy = false;
                                                                boolean showShareCodeVerify = false;
                                                                // The progress dialog is closed before branching.
                                                                // Only the share-code confirm path opens it again.
                                                                closeProgressDialog();

                                                                // S1 means download now, S2 means a share code
                                                                // applies, and F1 means the guide must be bought.
                                                                // Any other code shows the generic error.
                                                                if ("S1".equals(RtnCode))// Can download AR
                                                                {
                                                                    executeGuideDownload(false);

                                                                } else if ("S2".equals(RtnCode)) // need share code
                                                                    showShareCodeVerify = true;
                                                                else if ("F1".equals(RtnCode)) // need to buy the guide
                                                                    showBuy = true;
                                                                else { // Another error
                                                                    Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                }

                                                                // The flags are set first and acted on after the
                                                                // code check. A single response therefore leads to
                                                                // exactly one of download, share-code dialog, shop
                                                                // or error toast.
                                                                if (showShareCodeVerify) {
                                                                    final Dialog shareCodeDialog = SystemDialog.getDefaultDialogForm2(GuideInfoActivity.this, getString(R.string.notice), getString(R.string.share_code_auto_hint),
                                                                            getString(R.string.cancel), null, getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                                                @Override
                                                                                public void systemDialogOnClick() {

                                                                                    // The dialog opens on the UI thread before the
                                                                                    // worker starts, and each response path below closes
                                                                                    // it.
                                                                                    showProgressDialog();

                                                                                    new Thread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {

                                                                                                // -------- Set postdata ----------
                                                                                                ArrayList<NameValuePair> postData = new ArrayList<>();
                                                                                                // With no user object, an empty token is sent.
                                                                                                String userToken = "";
                                                                                                if(userO != null)
                                                                                                    userToken = userO.getUserToken();

                                                                                                postData.add(new BasicNameValuePair("user_token", userToken));
                                                                                                postData.add(new BasicNameValuePair("share_code", RtnMsg));
                                                                                                postData.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));

                                                                                                // -------- convert to string --------
                                                                                                final String data = ApiConnection.convertPostData(postData);

                                                                                                // ========== Request to transfer purchased item by share code ==========
                                                                                                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/api/user/purchased_item/transfer",
                                                                                                        new Response.Listener<String>() {
                                                                                                            @Override
                                                                                                            public void onResponse(String response) {
                                                                                                                try {

                                                                                                                    JSONObject jsonResponse = new JSONObject(response);
                                                                                                                    String RtnCode = jsonResponse.getString("RtnCode");
                                                                                                                    closeProgressDialog();

                                                                                                                    // S1 (transferred) and F2 (no share code needed now)
                                                                                                                    // both go on to the download.
                                                                                                                    if ("S1".equals(RtnCode))// Success
                                                                                                                    {
                                                                                                                        //------- download Guide ar file -----------------------
                                                                                                                        executeGuideDownload(false);

                                                                                                                    } else if ("F1".equals(RtnCode)) // Share code invalid
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                                                                    else if ("F2".equals(RtnCode)) { // Not need share code now
                                                                                                                        executeGuideDownload(false);
                                                                                                                    } else if ("F3".equals(RtnCode)) // Not start yet
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                                                                    else if ("F4".equals(RtnCode)) // expired
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                                                                    else { // Another error
                                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                                                                    }

                                                                                                                } catch (JSONException e) {
                                                                                                                    e.printStackTrace();
                                                                                                                    closeProgressDialog();
                                                                                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                                }
                                                                                                            }
                                                                                                        },
                                                                                                        new Response.ErrorListener() {
                                                                                                            @Override
                                                                                                            public void onErrorResponse(VolleyError error) {

                                                                                                                closeProgressDialog();
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                            }
                                                                                                        }
                                                                                                ) {
                                                                                                    @Override
                                                                                                    public byte[] getBody() throws AuthFailureError {
                                                                                                        return data.getBytes();
                                                                                                    }
                                                                                                };
                                                                                                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

                                                                                            } catch (Exception ex) {
                                                                                                ex.printStackTrace();
                                                                                                // This catch runs on the worker thread, so the
                                                                                                // dialog and toast are moved to the UI thread.
                                                                                                runOnUiThread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {

                                                                                                        closeProgressDialog();
                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }
                                                                                    }).start();
                                                                                }
                                                                            });
                                                                    shareCodeDialog.show();

                                                                } else if (showBuy) // Need buy ar guide
                                                                {
                                                                    Intent shopIntent = new Intent(GuideInfoActivity.this, ShopActivity.class);
                                                                    // The shop gets the guideId argument as text under
                                                                    // "guide_id". Request code 3 marks its result.
                                                                    shopIntent.putExtra("guide_id", Long.toString(guideId));
                                                                    startActivityForResult(shopIntent, 3);
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                closeProgressDialog();
                                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {

                                                            closeProgressDialog();
                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();

                                                        }
                                                    }
                                            ) {
                                                @Override
                                                public byte[] getBody() throws AuthFailureError {
                                                    return data.getBytes();
                                                }
                                            };
                                            MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            closeProgressDialog();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        }
                                    }
                                }).start();

                                // ------------------- resume button ---------------------
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The flag is written from the Timer thread. The view is
                                        // re-enabled through handler because views may only be
                                        // touched on the UI thread.
                                        isTicketPurchaseProcessing = false;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                view.setEnabled(true);
                                            }
                                        });
                                    }
                                }, 1000); // 1000 ms to wait
                            }
                        }
                    }
                }
            });
        }
        else{
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    UserObject userO = getUserObject();
                    long userId = -1;
                    if (userO != null)
                        userId = userO.getUserId();
                    userId = userId < 0 ? StaticVarRestore.tempUserId : userId;

                    // The same 1000 ms guard as the server-check path, applied before going to the
                    // shop.
                    if(!isTicketPurchaseProcessing){
                        isTicketPurchaseProcessing = true;
                        view.setEnabled(false);

                        onTicketPurchase(guideId, game, userId);
                        // ------------------- resume button ---------------------
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isTicketPurchaseProcessing = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setEnabled(true);
                                    }
                                });
                            }
                        }, 1000); // 1000 ms to wait
                    }
                }
            });
        }
    }

    /**
     * Opens the shop for guideId only for a valid user. An invalid user (getIsValid() == 0) gets
     * the register dialog, and a null user gets nothing.
     */
    private void onTicketPurchase(final long guideId, final ArGame game, final long userId) {
        final UserObject userO = getUserObject();
        if (userO != null) { // Check User object
            if (userO.getIsValid() == 0) { // check user valid
                if (registerDialog != null && registerDialog.isShowing())
                    registerDialog.cancel();

                // Both buttons of the register dialog only cancel it. Any further step comes from
                // SystemDialog itself.
                registerDialog = SystemDialog.registerCheckDialog(this, null, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (registerDialog != null)
                            registerDialog.cancel();
                    }
                }, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (registerDialog != null)
                            registerDialog.cancel();
                    }
                });
                if (registerDialog != null)
                    registerDialog.show();
            } else {

                Intent shopIntent = new Intent(GuideInfoActivity.this, ShopActivity.class);
                shopIntent.putExtra("guide_id", Long.toString(guideId));
                // Request code 3 is shared with the shop opened after an "F1" check, so both
                // results return the same way.
                startActivityForResult(shopIntent, 3);
            }
        }
    }

}
