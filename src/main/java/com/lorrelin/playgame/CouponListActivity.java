/*
 * Shows the coupons available for the current game guide as a list and opens a detail screen for a
 * chosen coupon. onCreate binds the views and calls loadData, which shows the loading overlay and
 * sends a Volley GET through getCouponList. The response is parsed on a worker thread into
 * CouponObject items, and every view change is posted back with runOnUiThread. The resulting list
 * becomes both the couponList field and the CouponAdapter's data, so adapter positions index
 * couponList directly. A local broadcast with action update_coupon_list, or the retry button,
 * repeats the whole load.
 */
package com.lorrelin.playgame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.lorrelin.R;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.CouponObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListActivity extends ImmersiveActivity {
    private static final String TAG = "CouponListActivity";

    Toolbar mToolbar;
    TextView toolbarTitle;

    ListView couponListView;

    View dataLoading;
    TextView dataMessage;
    View dataProgress;
    View dataWarning;
    View dataRetry;

    /**
     * Replaced as a whole on the UI thread by each successful non-empty load; the adapter holds
     * this same list, so openCoupon can index it with a row position.
     */
    ArrayList<CouponObject> couponList;

    boolean create = false;
    //receiver
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Any local broadcast with action update_coupon_list reloads from the server and builds a
        // new adapter, so rows are never patched one by one.
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_list);

        initialViews();
        // Views must be bound first, because loadData changes the overlay views at once.
        loadData();

        //register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("update_coupon_list"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the manager keeps no reference to this
        // activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the default up handling runs, so pressing up always
        // leaves this screen.
        finish();
        return super.onSupportNavigateUp();
    }

    private void initialViews() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        // getSupportActionBar returns the toolbar only after the setSupportActionBar call above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.coupon_tag);

        couponListView = findViewById(R.id.couponListView);

        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
        // Retry reruns the same loadData path, which hides the warning and shows the spinner
        // again.
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        dataMessage = findViewById(R.id.dataMessage);
    }

    private void loadData() {
        // Reads the game id from the shared StaticVarRestore.gamePlayO, so that object must be set
        // before this activity loads data.
        int mGuideId = StaticVarRestore.gamePlayO.getGameId();

        // Loading state: the overlay and spinner are shown and any earlier warning is hidden; the
        // response handlers later replace this state.
        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        getCouponList(mGuideId);
    }

    private void getCouponList(final int guideId) {
        UserObject userO = getUserObject();
        String userToken = "";
        // When getUserObject returns null, the request is still sent, with an empty user_token.
        if(userO != null) {
            userToken = userO.getUserToken();
        }

        ArrayList<NameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("user_token", userToken));
        param.add(new BasicNameValuePair("guide_id", Integer.toString(guideId)));
        String url = "https://api.app-backend.example/api/guide/coupon/list";
        // The two pairs go to ApiConnection.addGetDataToUrl, and the URL it returns is the one
        // requested.
        url = ApiConnection.addGetDataToUrl(url, param);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject Jobject) {
                // Parsing runs on a new thread. Runnables posted with runOnUiThread run in the
                // order they were posted, so the spinner-hiding runnable at the end always comes
                // after the list, empty or error runnable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        try {
                            // success becomes true only when RtnCode is S and every item parses. A
                            // missing key or wrong type in any one item throws and discards the
                            // whole list.
                            if("S".equals(Jobject.getString("RtnCode"))) {
                                final ArrayList<CouponObject> newList = new ArrayList<>();

                                JSONArray couponArray = Jobject.getJSONArray("RtnData");
                                for (int i = 0; i < couponArray.length(); i++) {
                                    JSONObject jobject = couponArray.getJSONObject(i);

                                    String token = jobject.getString("token");
                                    String name = jobject.getString("name");
                                    String image = jobject.getString("image");
                                    // remain_count becomes the coupon amount; the adapter treats a
                                    // negative value as having no limit.
                                    int amount = jobject.getInt("remain_count");
                                    String enddate = jobject.getString("end_time");
                                    int canredeem = jobject.getInt("can_redeem");
                                    CouponObject newCoupon = new CouponObject(token, guideId, name, image, amount, enddate, canredeem);
                                    newList.add(newCoupon);
                                }

                                // A valid but empty RtnData array shows the no-data message in the
                                // overlay instead of a list, and it still counts as success.
                                if(newList.size() > 0) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            couponList = newList;
                                            CouponAdapter couponAdapter = new CouponAdapter(couponList);
                                            couponListView.setAdapter(couponAdapter);

                                            // Hiding the whole overlay uncovers the list;
                                            // dataProgress is hidden by the last runnable.
                                            dataLoading.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dataMessage.setText(R.string.coupon_no_data);
                                            dataWarning.setVisibility(View.VISIBLE);
                                            dataProgress.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                success = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A non-S RtnCode or a JSON error both end here, showing the network
                        // message with the retry button.
                        if(!success) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dataMessage.setText(R.string.network_message);
                                    dataWarning.setVisibility(View.VISIBLE);
                                    dataProgress.setVisibility(View.GONE);
                                }
                            });
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                dataProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request sets the same warning state as a bad response, so retry covers
                // both.
                dataMessage.setText(R.string.network_message);
                dataWarning.setVisibility(View.VISIBLE);
                dataProgress.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        MySingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * The position comes from the adapter row, which matches couponList because the adapter was
     * built on that same list. A null element opens nothing.
     */
    private void openCoupon(int position){
        CouponObject actCoupon = couponList.get(position);
        if(actCoupon != null){
            Intent openCoupon = new Intent(this, CouponInfoActivity.class);
            openCoupon.putExtra("coupon", actCoupon);
            startActivity(openCoupon);
        }
    }

    /**
     * Binds CouponObject rows to view_coupon_list_item. Rows are disabled as list items, so the
     * only tap target in a row is its redeem view.
     */
    class CouponAdapter extends BaseAdapter {
        private LayoutInflater inflator;
        List<CouponObject> displayList;
        /**
         * A separate copy of the items taken at construction; displayList keeps the caller's list
         * itself.
         */
        ArrayList<CouponObject> originalList;

        CouponAdapter(List<CouponObject> itemList) {
            inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            displayList = itemList;
            originalList = new ArrayList<>();
            originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public CouponObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        /**
         * Replaces both lists the same way the constructor does; callers must call
         * notifyDataSetChanged themselves for the rows to redraw.
         */
        public void setList(ArrayList<CouponObject> itemList) {
            displayList = itemList;
            originalList = new ArrayList<>();
            originalList.addAll(itemList);
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every row means the ListView itself dispatches no item clicks.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            MainListHolder holder;
            // Views are inflated once per recycled row; the holder, stored as the row's tag, saves
            // repeated findViewById calls when the row is rebound.
            if (convertView == null) {
                holder = new MainListHolder();

                convertView = inflator.inflate(R.layout.view_coupon_list_item, null);
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                holder.amount = convertView.findViewById(R.id.amount);
                holder.date = convertView.findViewById(R.id.date);
                holder.redeem = convertView.findViewById(R.id.redeem);
                holder.redeemBtnText = convertView.findViewById(R.id.redeemBtnText);
                convertView.setTag(holder);
            } else {
                holder = (MainListHolder)convertView.getTag();
            }

            CouponObject actCoupon = displayList.get(position);

            //set image
            if (actCoupon.getImageUrl() != null && actCoupon.getImageUrl().length() > 0) {
                Glide.with(CouponListActivity.this).load(actCoupon.getImageUrl()).into(holder.image);
            } else {
                holder.image.setImageBitmap(null);
            }

            //set name
            holder.name.setText(actCoupon.getName());

            //set amount
            if (actCoupon.getAmount() >= 0) {
                holder.amount.setText(getString(R.string.coupon_redeem_amount_left) + " " +
                        actCoupon.getAmount() + " " + getString(R.string.coupon_redeem_amount_unit));
            } else {
                holder.amount.setText(R.string.coupon_redeem_no_amount_limit);
            }

            //set date
            if (actCoupon.getExpireDate().length() > 0) {
                holder.date.setText(getString(R.string.coupon_redeem_expire) + " " + actCoupon.getExpireDate());
            } else {
                holder.date.setText(R.string.coupon_redeem_no_expire_limit);
            }

            //redeem
            holder.redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCoupon(position);
                }
            });

            //set button background color
            if(actCoupon.getCanRedeem() == 1){
                holder.redeemBtnText.setBackgroundColor(ContextCompat.getColor(CouponListActivity.this, R.color.blue));
            } else if(actCoupon.getCanRedeem() == 0){
                holder.redeemBtnText.setBackgroundColor(ContextCompat.getColor(CouponListActivity.this, R.color.gray11));
            }

            return convertView;
        }

        class MainListHolder {
            ImageView image;
            TextView name;
            TextView amount;
            TextView date;
            View redeem;
            TextView redeemBtnText;
        }
    }
}
