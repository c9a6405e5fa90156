/*
 * Shows one coupon's details and lets the user redeem it with a code. The launching Intent carries
 * a CouponObject under "coupon"; onCreate binds the views and calls loadData, which shows the
 * loading layer and has getCouponInfo send a Volley GET with the user token and the coupon token.
 * A response whose RtnCode is "S" is parsed off the main thread into a new CouponObject, which
 * displayCouponInfo renders on the UI thread; any other outcome shows a warning with a retry
 * button that reruns loadData. When can_redeem is 1, the redeem button opens a dialog whose
 * confirm button passes the typed code through InputListener to doCouponRedeem, which POSTs it and
 * shows a result dialog; closing that dialog after S, F2, F3 or F4 reloads the coupon.
 */
package com.lorrelin.playgame;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.CouponObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponInfoActivity extends ImmersiveActivity {
    private static final String TAG = "CouponInfoActivity";
    View backButton;
    ScrollView scrollView;
    ImageView image, storeImage;
    TextView name, storeName, expireDate, amount, intro,
            redeemInstruction, notice, storeContact, redeemBtnText;
    View redeemBtn;
    /**
     * Each is replaced with a new Dialog every time one is built. The redeem click handler
     * dismisses the old redeemDialog first, and the redeem response handler dismisses whichever
     * redeemDialog is current.
     */
    Dialog redeemDialog, resultDialog;

    //Layout
    View dataLoading, dataWarning, dataProgress, dataRetry;
    /**
     * These loading-layer views and dataMessage are package-private, so GuideNotExistRunnable can
     * set them from outside the class.
     */
    TextView dataMessage;

    /**
     * initialViews must run before loadData, because loadData and the request callbacks use the
     * views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_info);

        initialViews();
        loadData();
    }

    private void initialViews () {
        image = (ImageView) findViewById(R.id.image);
        storeImage = (ImageView) findViewById(R.id.storeImage);
        name = (TextView) findViewById(R.id.name);
        storeName = (TextView) findViewById(R.id.storeName);
        expireDate = (TextView) findViewById(R.id.expireDate);
        amount = (TextView) findViewById(R.id.amount);
        intro = (TextView) findViewById(R.id.intro);
        redeemInstruction = (TextView) findViewById(R.id.redeemInstruction);
        notice = (TextView) findViewById(R.id.notice);
        storeContact = (TextView) findViewById(R.id.storeContact);
        redeemBtn = findViewById(R.id.redeemBtn);
        redeemBtnText = (TextView) findViewById(R.id.redeemBtnText);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // The image height is set to StaticVarRestore.screenWidth, which is read right after
        // BitmapUtils.getGridItemSize(this). For example, a screenWidth of 1080 makes the image
        // box 1080 tall, as tall as the screen is wide.
        BitmapUtils.getGridItemSize(this);
        LinearLayout.LayoutParams imageParam = (LinearLayout.LayoutParams) image.getLayoutParams();
        imageParam.height = StaticVarRestore.screenWidth;

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> finish());

        //Layout
        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
        // Retry just reruns loadData, which puts the spinner back and hides the warning before the
        // new request.
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        dataMessage = (TextView) findViewById(R.id.dataMessage);
    }

    /**
     * The coupon is read from the Intent on every call. So the first load, a retry and a reload
     * after a redeem result all fetch by the token the screen was launched with, not by the token
     * from the last response. A missing extra closes the screen instead of sending a request.
     */
    private void loadData () {
        CouponObject couponObject = (CouponObject) getIntent().getSerializableExtra("coupon");
        if (couponObject == null) {
            finish();
        } else {
            // Reset the loading layer to its spinner state, which clears a warning left by an
            // earlier failed attempt.
            dataLoading.setVisibility(View.VISIBLE);
            dataProgress.setVisibility(View.VISIBLE);
            dataWarning.setVisibility(View.GONE);

            // Return to the top, so a reload after redeeming shows the refreshed coupon from its
            // start.
            scrollView.scrollTo(0,0);
            getCouponInfo(couponObject.getToken());
        }
    }

    private void getCouponInfo (final String token) {
        // With no user object the request still goes out, with an empty user_token.
        UserObject userObject = getUserObject();
        String userToken = "";
        if (userObject != null) {
            userToken = userObject.getUserToken();
        }
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_token", userToken));
        params.add(new BasicNameValuePair("token", token));
        // Both values are sent as GET query parameters, built into the address by
        // ApiConnection.addGetDataToUrl.
        String url = ApiConnection.addGetDataToUrl("https://coupons.example/api/guide/coupon/info", params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Parsing runs on a separate thread, so each view change below is posted
                        // back with runOnUiThread; views may only be touched on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean isSuccess = false;
                                // A missing or mistyped key throws JSONException and leaves
                                // isSuccess false. An RtnCode other than "S" does the same, so
                                // both end in the warning layer.
                                try {
                                    String rtnCode = response.getString("RtnCode");
                                    if ("S".equals(rtnCode)) {
                                        JSONObject RtnData = response.getJSONObject("RtnData");
                                        final String token = RtnData.getString("token");
                                        int guideId = RtnData.getInt("guide_id");
                                        String name = RtnData.getString("name");
                                        String imageUrl = RtnData.getString("image");
                                        String storeName = RtnData.getString("store_name");
                                        String storeImageUrl = RtnData.getString("store_image");
                                        // remain_count becomes the amount; displayCouponInfo
                                        // treats a negative value as no limit.
                                        int amount = RtnData.getInt("remain_count");
                                        String intro = RtnData.getString("intro");
                                        String expireDate = RtnData.getString("end_time");
                                        String redeemInstruction = RtnData.getString("redeem_description");
                                        String notice = RtnData.getString("notice");
                                        String storeContact = RtnData.getString("store_intro");
                                        // can_redeem picks the redeem button state in
                                        // displayCouponInfo: 0 is disabled, 1 is enabled, and
                                        // anything else is grey with no click handler.
                                        int canRedeem = RtnData.getInt("can_redeem");
                                        String redeemText = RtnData.getString("redeem_text");
                                        final CouponObject couponObject = new CouponObject(token, guideId, name,imageUrl,
                                                storeName, storeImageUrl, amount, intro, expireDate, redeemInstruction,
                                                notice, storeContact, canRedeem, redeemText);

                                        // The loading layer is hidden in the same UI task, after
                                        // the views are filled, so it uncovers a page that is
                                        // already filled in.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                displayCouponInfo(couponObject);
                                                dataLoading.setVisibility(View.GONE);
                                            }
                                        });
                                        // isSuccess is set once the display is posted, which keeps
                                        // the failure branch below from also running.
                                        isSuccess = true;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // On failure, the spinner is swapped for the network message and
                                // retry button inside the loading layer, which is still visible.
                                if (!isSuccess) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dataMessage.setText(R.string.network_message);
                                            dataWarning.setVisibility(View.VISIBLE);
                                            dataProgress.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                //Close loading indicator
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on both paths, so the spinner is hidden whether the
                                        // coupon was displayed or the warning appeared.
                                        dataProgress.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley delivers this callback on the main thread, so the views are changed
                // directly here.
                dataMessage.setText(R.string.network_message);
                dataWarning.setVisibility(View.VISIBLE);
                dataProgress.setVisibility(View.GONE);
            }
        });
        // The request goes on the shared queue from MySingleton; its listeners fire later, after
        // getCouponInfo has returned.
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Must run on the UI thread. It fills every field from the coupon the server returned, and it
     * rewires the image click and the redeem button on each call, so a reload replaces the earlier
     * handlers.
     */
    private void displayCouponInfo (final CouponObject couponObject) {

        // Only a non-empty image URL makes the image visible and tappable. A tap opens
        // ImagePagerActivity with a one-element array, selected index 0 and type 1.
        if (couponObject.getImageUrl() != null && couponObject.getImageUrl().length() > 0) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CouponInfoActivity.this, ImagePagerActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("img", new String[] {couponObject.getImageUrl()});
                    intent.putExtra("selected", 0);
                    startActivity(intent);
                }
            });
            Glide.with(this).load(couponObject.getImageUrl()).into(image);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
        name.setText(couponObject.getName());
        // A null or empty store image URL falls back to the default logo drawable.
        if (couponObject.getStoreImageUrl() != null && couponObject.getStoreImageUrl().length() > 0) {
            Glide.with(this).load(couponObject.getStoreImageUrl()).into(storeImage);
        } else {
            Glide.with(this).load(R.drawable.image_discountsale_logo_default).into(storeImage);
        }
        storeName.setText(couponObject.getStoreName());
        // An empty end_time shows the no-expire-limit text; otherwise the expire label, one space
        // and the raw end_time string are joined.
        if (couponObject.getExpireDate().length() > 0) {
            expireDate.setText(getString(R.string.coupon_redeem_expire) + " " + couponObject.getExpireDate());
        } else {
            expireDate.setText(R.string.coupon_redeem_no_expire_limit);
        }
        // Zero and above print the count: for example, 5 gives the amount-left label, " 5 " and
        // the unit label. A negative value such as -1 prints the no-amount-limit text instead.
        if (couponObject.getAmount() >= 0) {
            amount.setText(getString(R.string.coupon_redeem_amount_left) + " " + couponObject.getAmount() + " " + getString(R.string.coupon_redeem_amount_unit));
        } else {
            amount.setText(R.string.coupon_redeem_no_amount_limit);
        }
        intro.setText(couponObject.getIntro());
        redeemInstruction.setText(couponObject.getRedeemInstruction());
        notice.setText(couponObject.getNotice());
        storeContact.setText(couponObject.getStoreContact());

        redeemBtnText.setText(couponObject.getRedeemText());
        // Only the value 1 gives a blue, enabled button with a handler. A 0 greys and disables the
        // button; any other value greys it and removes the handler, but leaves its enabled state
        // as it was.
        switch (couponObject.getCanRedeem()) {
            case 0:
                redeemBtnText.setBackgroundColor(ContextCompat.getColor(this, R.color.gray11));
                redeemBtn.setEnabled(false);
                redeemBtn.setOnClickListener(null);
                break;
            case 1:
                redeemBtnText.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
                redeemBtn.setEnabled(true);
                redeemBtn.setOnClickListener(v -> {
                    // The old dialog is dismissed and a fresh one built on every tap, so no
                    // earlier dialog stays on screen with stale input.
                    if (redeemDialog != null) {
                        redeemDialog.dismiss();
                    }
                    // The listener captures the coupon from the server response, so its token is
                    // the one doCouponRedeem sends.
                    InputListener listener = new RedeemInputListener(this, couponObject);
                    initialRedeemDialog(listener);
                    if (redeemDialog != null) {
                        redeemDialog.show();
                    }
                });
                break;
            default:
                redeemBtnText.setBackgroundColor(ContextCompat.getColor(this, R.color.gray11));
                redeemBtn.setOnClickListener(null);
                break;
        }
    }

    /**
     * Builds redeemDialog without showing it; the caller shows it. The confirm button starts grey
     * and disabled, and is enabled only while the input holds text.
     */
    private void initialRedeemDialog (final InputListener inputListener) {
        redeemDialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.view_coupon_redeem_dialog, null);
        final EditText input = (EditText) dialog.findViewById(R.id.inputEdit);
        final TextView positiveBtnText = (TextView) dialog.findViewById(R.id.positiveBtnText);
        final View positiveBtn = dialog.findViewById(R.id.positiveBtn);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here; it stays open until the response handler in
                // doCouponRedeem closes it.
                hideDialogSoftKeyboard(redeemDialog);

                // The text is passed on as typed, so input made only of spaces still counts as
                // non-empty and is sent.
                if (inputListener != null && input.getText() != null) {
                    inputListener.onInput(input.getText().toString());
                }
            }
        });
        positiveBtnText.setBackgroundColor(ContextCompat.getColor(this, R.color.gray11));
        positiveBtn.setEnabled(false);
        View negativeBtn = dialog.findViewById(R.id.negativeBtn);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemDialog.cancel();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A length above zero makes the confirm button blue and enabled; clearing the
                // field turns it grey and disabled again.
                if (s != null && s.toString().length() > 0) {
                    positiveBtn.setEnabled(true);
                    positiveBtnText.setBackgroundColor(ContextCompat.getColor(CouponInfoActivity.this, R.color.blue));
                } else {
                    positiveBtn.setEnabled(false);
                    positiveBtnText.setBackgroundColor(ContextCompat.getColor(CouponInfoActivity.this, R.color.gray11));
                }
            }
        });
        // requestWindowFeature has to come before setContentView, because Android requires window
        // features to be requested before content is added.
        redeemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        redeemDialog.setContentView(dialog);
        // A transparent window background lets the inflated layout's own shape show, instead of
        // the default dialog frame.
        redeemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Package-private, so RedeemInputListener can call it. It opens the progress dialog first, and
     * each path below closes it again: a recognised code, an unknown code, a network error or an
     * exception.
     */
    final void doCouponRedeem (final String token, final String redeemCode) {
        try {
            showProgressDialog();
            UserObject userObject = getUserObject();
            String userToken = "";
            if (userObject != null) {
                userToken = userObject.getUserToken();
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_token", userToken);
            jsonBody.put("token", token);
            jsonBody.put("redeem_code", redeemCode);
            // The lang value comes from LocationUtils.getSystemLocale and is sent in the JSON body
            // with the user token, the coupon token and the typed code.
            jsonBody.put("lang", LocationUtils.getSystemLocale());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://coupons.example/api/guide/coupon/redeem", jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Here isSuccess means the server answered with a recognised RtnCode,
                            // not that the coupon was redeemed; F1 to F4 set it too.
                            boolean isSuccess = false;
                            try {
                                String rtnCode = response.getString("RtnCode");
                                String rtnMessage = response.getString("RtnMessage");
                                // S broadcasts "update_coupon_list" locally and then shows a
                                // success dialog whose close reloads the coupon. F1 shows a
                                // failure without reloading; F2, F3 and F4 show a failure and
                                // reload on close. Each recognised code dismisses the input dialog
                                // first.
                                switch (rtnCode) {
                                    case "S":
                                        LocalBroadcastManager.getInstance(CouponInfoActivity.this).sendBroadcast(new Intent("update_coupon_list"));
                                        if (redeemDialog != null) {
                                            redeemDialog.dismiss();
                                        }
                                        showResultDialog(getString(R.string.redeem_success), rtnMessage, R.color.blue, new ResultDialogListener() {
                                            @Override
                                            public void onResultClose() {
                                                loadData();
                                            }
                                        });
                                        isSuccess = true;
                                        break;
                                    case "F1":
                                        if (redeemDialog != null) {
                                            redeemDialog.dismiss();
                                        }
                                        showResultDialog(getString(R.string.redeem_fail), rtnMessage, R.color.default_dialog_red, null);
                                        isSuccess = true;
                                        break;
                                    case "F2":
                                        if (redeemDialog != null) {
                                            redeemDialog.dismiss();
                                        }
                                        showResultDialog(getString(R.string.redeem_fail), rtnMessage, R.color.default_dialog_red, new ResultDialogListener() {
                                            @Override
                                            public void onResultClose() {
                                                loadData();
                                            }
                                        });
                                        isSuccess = true;
                                        break;
                                    case "F3":
                                        if (redeemDialog != null) {
                                            redeemDialog.dismiss();
                                        }
                                        showResultDialog(getString(R.string.redeem_fail), rtnMessage, R.color.default_dialog_red, new ResultDialogListener() {
                                            @Override
                                            public void onResultClose() {
                                                loadData();
                                            }
                                        });
                                        isSuccess = true;
                                        break;
                                    case "F4":
                                        if (redeemDialog != null) {
                                            redeemDialog.dismiss();
                                        }
                                        showResultDialog(getString(R.string.redeem_fail), rtnMessage, R.color.default_dialog_red, new ResultDialogListener() {
                                            @Override
                                            public void onResultClose() {
                                                loadData();
                                            }
                                        });
                                        isSuccess = true;
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An unrecognised RtnCode or a missing RtnMessage ends here with a
                            // toast. The redeem dialog stays open, so the code can be sent again.
                            if (!isSuccess) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            closeProgressDialog();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A Volley error closes the progress dialog and shows the network toast, and
                    // the redeem dialog stays open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            MySingleton.getInstance(this).addToRequestQueue(request);
        } catch(Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeProgressDialog();
                    customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Builds and shows a one-button dialog: the left frame of the shared layout is hidden, and the
     * right button takes buttonColorId. A click dismisses the dialog and then runs
     * resultDialogListener if one was given; with null it only closes.
     */
    private void showResultDialog (String title, String message, int buttonColorId, final ResultDialogListener resultDialogListener) {
        resultDialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.view_default_dialog_form_1, null);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(title);
        TextView contentText = (TextView) dialog.findViewById(R.id.content);
        contentText.setText(message);
        TextView rightBtnText = (TextView) dialog.findViewById(R.id.rightBtnText);
        rightBtnText.setBackgroundColor(ContextCompat.getColor(this, buttonColorId));
        rightBtnText.setText(R.string.confirm);
        View rightBtn = dialog.findViewById(R.id.rightBtn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                if (resultDialogListener != null) {
                    resultDialogListener.onResultClose();
                }
            }
        });
        dialog.findViewById(R.id.leftFrame).setVisibility(View.GONE);
        resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resultDialog.setContentView(dialog);
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();
    }

    /**
     * Receives the redeem dialog's typed text when its confirm button is pressed.
     */
    interface InputListener {
        void onInput(String input);
    }

    /**
     * Runs after the result dialog has been closed with its button.
     */
    interface ResultDialogListener {
        void onResultClose();
    }
}
