/*
 * Shows the signed-in user's purchased items as grouped rows, split into a redemption tab for
 * "guide" items and a ticket tab for "ticket" items, with an optional filter by guide id. onCreate
 * checks the shared user record, builds the views in setBackground, then calls initialOrderList.
 * That method runs DownloadTicketDataThread, reads the purchased items from the local database on
 * a worker thread, groups tickets by merchandise item id, builds the guide filter list and gives
 * row maps to a TicketGroupAdapter on the UI thread. Tabs, the filter dialog, the options menu and
 * intent extras all lead to updateTab and updateIdFilter, which filter the adapter and then switch
 * between the list and the empty view. A redemption dialog posts an entered share code and, when
 * it succeeds, reloads the list from a replaced intent.
 */
package com.lorrelin.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.adapter.CustomListAdapter;
import com.lorrelin.adapter.TicketGroupAdapter;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.DownloadTicketDataThread;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * showProgressDialog, closeProgressDialog and hideSoftKeyboard are not defined here and are
 * inherited from ImmersiveActivity.
 */
public class TicketGroupListActivity extends ImmersiveActivity {

    Toolbar mToolbar;
    ListView orderListView; // Order List View

    /**
     * Holds the guide filter dialog built by buildMenu so that its item click listener can cancel
     * it once a choice is applied.
     */
    AlertDialog settingsAlertDialog;
    /**
     * Kept in a field so that a prompt already showing can be cancelled before a new one replaces
     * it, and so that onStop can cancel it.
     */
    Dialog registerDialog;
    /**
     * Rebuilt on every initialCodeRedemptionDialog call; the success branch cancels it before
     * showing the result dialog.
     */
    Dialog codeRedemptionDialog;
    /**
     * Settings prompt shown after a denied permission; any previous instance is dismissed before a
     * new one is created.
     */
    Dialog permissionDialog;

    /**
     * Empty-state container that updateListVisibility shows in place of the list; noItemText
     * receives the message for the current tab.
     */
    View noItems;
    View redeemText;
    TextView noItemText;

    /**
     * The selected tab label is coloured blue and the other gray by updateTab.
     */
    TextView redemptionTab;
    TextView ticketTab;

    TextView toolbarTitle;
    RelativeLayout progress;
    ImageView guideFilter;
    ImageView onCodeUseClick;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Maps a permission request code to the action to run once it is granted, so that
     * onRequestPermissionsResult can run it later; only code 1 is used here.
     */
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    /**
     * Replaced on every load and null until the first load finishes, which is why updateTab and
     * updateIdFilter check it first.
     */
    TicketGroupAdapter groupAdapter;
    /**
     * Filter choices: entry 0 is always (-1, all types), followed by one entry per distinct guide
     * id in the order the items list them.
     */
    ArrayList<IntegerStringPair> guideMap;

    /**
     * Becomes true after a load attempt finishes, whether it succeeded or not; tab and filter
     * clicks are ignored until then.
     */
    boolean dataReady = false;
    /**
     * 0 is the redemption tab and 1 is the ticket tab; updateListVisibility reads it to pick the
     * empty message, and a refresh re-applies it.
     */
    int currentIndex = 0;
    /**
     * Load modes for initialOrderList: FROM_INTENT applies the activity intent's extras, and
     * KEEP_CURRENT re-applies the current tab and filter.
     */
    final int FROM_INTENT = 0;
    final int KEEP_CURRENT = 1;
    /**
     * -1 means no guide filter, which matches the "all types" entry of guideMap.
     */
    long filterId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_ticket_check_list);

        dataReady = false;

        // Only registered users may use this screen
        if (StaticVarRestore.userO != null) {
            // A value of 0 marks an unregistered user; both buttons of the prompt finish the
            // activity, so such a user never reaches the list.
            if (StaticVarRestore.userO.getIsValid() == 0) {
                // Cancels a prompt that is already showing before its reference is overwritten.
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }
                registerDialog = SystemDialog.registerCheckDialog(this
                        , null
                        , new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                finish();
                            }
                        }
                        , new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                finish();
                            }
                        });

                if (registerDialog != null) {
                    registerDialog.show();
                }

            } else {
                // setBackground must run first because initialOrderList uses progress and
                // swipeRefreshLayout, which only it assigns.
                setBackground();

                initialOrderList(FROM_INTENT);
            }
        } else {
            // With no user record the screen closes at once.
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A positive guideDirectId closes this screen each time it returns to the foreground.
        if (StaticVarRestore.guideDirectId > 0) {
            finish();
        }
    }

    /**
     * Builds a single-choice dialog from the guide list, with labels in list order and the row
     * whose id equals filterId preselected. For example, when filterId is -1, row 0 ("all types")
     * is highlighted; when no entry matches, selected stays -1.
     */
    private void buildMenu(final ArrayList<IntegerStringPair> map) {
        if (map != null) {
            int selected = -1;

            for (IntegerStringPair p : map) {
                // Compares the entry's int id with the long filterId, so -1 matches the "all
                // types" entry.
                if (p.getInteger() == filterId) {
                    selected = map.indexOf(p);
                    break;
                }
            }

            // Copies the labels out in the same order, so the clicked index i maps back to
            // map.get(i).
            String[] filteredGuides = new String[map.size()];

            for (int i = 0; i < map.size(); ++i) {
                filteredGuides[i] = map.get(i).getString();
            }

            // Wraps the context in the Holo light dialog theme for the dialog only.
            Context context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(getString(R.string.sort_by_game_guide));

            ListView listView = new ListView(this);
            alert.setView(listView);

            CustomListAdapter typeAdapter = new CustomListAdapter(this, null, filteredGuides, selected, false);

            listView.setAdapter(typeAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Applies the chosen guide filter first; the title update and the dialog
                    // cancel follow.
                    updateIdFilter(map.get(i).getInteger());

                    String guideName = map.get(i).getString();

                    // Names longer than 10 characters keep their first 10 characters plus "...",
                    // so a 14-character name is shown as 13 characters.
                    if (guideName != null && guideName.length() > 10) {
                        guideName = guideName.substring(0, 10) + "...";
                    }

                    toolbarTitle.setText(getString(R.string.purchase_management) + " - " + guideName);
                    settingsAlertDialog.cancel();
                }
            });

            // Showing Alert Message
            settingsAlertDialog = alert.create();

            if (!settingsAlertDialog.isShowing())
                settingsAlertDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow is passed to the superclass; every other menu item is treated as a guide
        // choice.
        if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            try {
                // The item id is used as the guide id and the title as the guide name; id -1
                // clears the filter.
                int guideId = item.getItemId();
                String guideName = item.getTitle().toString();

                if (guideName != null && guideName.length() > 10) {
                    guideName = guideName.substring(0, 10) + "...";
                }

                if (guideId == -1) {
                    updateIdFilter(-1);
                    toolbarTitle.setText(getString(R.string.purchase_management) + " - " + guideName);
                } else {
                    updateIdFilter(guideId);
                    toolbarTitle.setText(getString(R.string.purchase_management) + " - " + guideName);
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // Set up all components
    private void setBackground() {
        // Set up toolbar
        mToolbar = findViewById(R.id.toolbar);
        // The default title is cleared because the text is shown in the separate toolbarTitle
        // view.
        mToolbar.setTitle("");

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = findViewById(R.id.toolbar_title);
        // The initial "all types" title matches the initial filterId of -1.
        toolbarTitle.setText(getString(R.string.purchase_management) + " - " + getString(R.string.all_type));

        orderListView = findViewById(R.id.orderList);
        orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Enables pull-to-refresh only when the first row is at position 0 with its top
                // edge at 0, so a downward drag in the middle of the list scrolls instead of
                // reloading.
                if (orderListView != null && orderListView.getChildAt(0) != null) {
                    swipeRefreshLayout.setEnabled(orderListView.getFirstVisiblePosition() == 0 &&
                            orderListView.getChildAt(0).getTop() == 0);
                }
            }
        });

        redemptionTab = findViewById(R.id.redemptionTab);
        redemptionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until the first load has finished.
                if (dataReady) {
                    // Tab 0 filters to "guide" items; the ticket tab below uses index 1 and
                    // "ticket".
                    updateTab(0);
                }
            }
        });

        ticketTab = findViewById(R.id.ticketTab);
        ticketTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataReady) {
                    updateTab(1);
                }
            }
        });

        noItems = findViewById(R.id.noItems);

        noItemText = findViewById(R.id.noItemText);

        redeemText = findViewById(R.id.redemptionText);
        // Both this text and the onCodeUseClick icon open the same redemption flow.
        redeemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedemptionDialog();
            }
        });

        progress = findViewById(R.id.ticketGroupProgress);

        guideFilter = findViewById(R.id.rtBtn);
        // The icon bitmap is loaded through GetRecyclableBitmap instead of being set from the
        // resource directly.
        guideFilter.setImageBitmap(GetRecyclableBitmap.img_catch(TicketGroupListActivity.this,R.drawable.filter));
        guideFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataReady) {
                    // guideMap is built by the load; buildMenu does nothing if the load produced
                    // no list.
                    buildMenu(guideMap);
                }
            }
        });

        onCodeUseClick = findViewById(R.id.onCodeUseClick);
        onCodeUseClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedemptionDialog();
            }
        });
        // The icon starts hidden, and nothing in this class shows it again.
        onCodeUseClick.setVisibility(View.GONE);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads the data but keeps the current tab and guide filter.
                initialOrderList(KEEP_CURRENT);
            }
        });
    }

    /**
     * Uses the same registration check as onCreate, but here the prompt's buttons only close the
     * prompt and leave the screen open; with no user record nothing happens.
     */
    private void showRedemptionDialog() {
        // Only registered users may redeem codes
        if (StaticVarRestore.userO != null) {
            if (StaticVarRestore.userO.getIsValid() == 0) {
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }
                registerDialog = SystemDialog.registerCheckDialog(this
                        , null
                        , new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                if (registerDialog != null) {
                                    registerDialog.cancel();
                                }
                            }
                        }
                        , new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                if (registerDialog != null) {
                                    registerDialog.cancel();
                                }
                            }
                        });

                if (registerDialog != null) {
                    registerDialog.show();
                }

            } else {
                // A registered user gets the input dialog shown at once, with no code filled in.
                initialCodeRedemptionDialog(true, null);
            }
        }
    }

    /**
     * shouldShow decides whether the dialog is displayed now; sharedCode is passed as the dialog's
     * initial input.
     */
    private void initialCodeRedemptionDialog(boolean shouldShow, String sharedCode) {
        codeRedemptionDialog = SystemDialog.getDefaultInputDialog(TicketGroupListActivity.this
                , getString(R.string.redemption_code)
                , getString(R.string.redeem_dialog_hint)
                , sharedCode
                , getString(R.string.redeem_input_hint)
                , getString(R.string.redeem)
                , new SystemDialog.SystemDialogInputMethod() {
                    @Override
                    public void systemDialogOnInput(final String input) {
                        // Empty or null input is ignored and the dialog stays open.
                        if (input != null && input.length() > 0) {
                            showProgressDialog();

                            // The request is built off the UI thread. Volley delivers the reply on
                            // the main thread, so it is parsed on another new thread, and UI
                            // changes are posted back with runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String LangString = LocationUtils.getSystemLocale();

                                        final String postDataString;

                                        ArrayList<NameValuePair> params = new ArrayList<>();
                                        // Form fields: the user token, the entered code, a csrf
                                        // token and the system locale language.
                                        params.add(new BasicNameValuePair("user_token", StaticVarRestore.userO.getUserToken()));
                                        params.add(new BasicNameValuePair("share_code", input));
                                        params.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));
                                        params.add(new BasicNameValuePair("lang", LangString));
                                        // Encodes the pairs into the body string that getBody
                                        // returns below.
                                        postDataString = ApiConnection.convertPostData(params);

                                        StringRequest stringRequest = new StringRequest(Request.Method.POST
                                                , "https://shop.example/api/user/purchased_item/transfer"
                                                , new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(final String result) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The reply must hold RtnCode, RtnMessage and an
                                                            // RtnData object with name, type and guide_id. If
                                                            // any of them is missing, a JSONException is thrown
                                                            // and the network-error toast is shown instead of
                                                            // the server message.
                                                            JSONObject json = new JSONObject(result);

                                                            final String RtnCode = json.getString("RtnCode");
                                                            final String RtnMessage = json.getString("RtnMessage");
                                                            JSONObject dataObj = json.getJSONObject("RtnData");
                                                            final String dataObjName = dataObj.getString("name");
                                                            final String type = dataObj.getString("type");
                                                            // The value is discarded; reading it only makes its
                                                            // absence throw.
                                                            dataObj.getString("guide_id");

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    closeProgressDialog();

                                                                    // "S1" is the only code handled as success.
                                                                    if ("S1".equals(RtnCode)) {
                                                                        // Closes the input dialog before the result dialog
                                                                        // appears.
                                                                        codeRedemptionDialog.cancel();

                                                                        // For example, a redeemed item named "City Pass"
                                                                        // gives redeem_msg + " City Pass!".
                                                                        String warningMsg = getString(R.string.redeem_msg)
                                                                                + " " + dataObjName + "!";

                                                                        Dialog dialog = SystemDialog.getDefaultDialogForm1(TicketGroupListActivity.this
                                                                                , getString(R.string.redeem_success)
                                                                                , warningMsg
                                                                                , getString(R.string.confirm)
                                                                                , R.color.blue
                                                                                , new SystemDialog.SystemDialogMethod() {
                                                                                    @Override
                                                                                    public void systemDialogOnClick() {
                                                                                        // On confirm, the activity intent is replaced and
                                                                                        // the list reloads in FROM_INTENT mode. A ticket
                                                                                        // sets the tab extra so the ticket tab opens. A
                                                                                        // guide uses an empty intent, so the redemption tab
                                                                                        // shows and any earlier guide filter extra is gone.
                                                                                        // Other types do nothing.
                                                                                        if ("ticket".equals(type)) {
                                                                                            Intent intent = new Intent();
                                                                                            intent.putExtra("tab", "ticket");

                                                                                            setIntent(intent);

                                                                                            initialOrderList(FROM_INTENT);
                                                                                        } else if ("guide".equals(type)) {
                                                                                            Intent intent = new Intent();

                                                                                            setIntent(intent);

                                                                                            initialOrderList(FROM_INTENT);
                                                                                        }
                                                                                    }
                                                                                }
                                                                                , null
                                                                                , null);

                                                                        // Not cancelable, so the only way out is the confirm
                                                                        // button, which triggers the reload.
                                                                        dialog.setCancelable(false);
                                                                        dialog.show();
                                                                    } else {
                                                                        // On a failure code the server message is shown and
                                                                        // the input dialog stays open for another try.
                                                                        Toast.makeText(TicketGroupListActivity.this, RtnMessage, Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();

                                                            closeProgressDialog();

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }
                                                , new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Any Volley error, whether network or HTTP status,
                                                // closes the spinner and shows the generic network
                                                // message.
                                                closeProgressDialog();

                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        }) {
                                            @Override
                                            public byte[] getBody() throws AuthFailureError {
                                                // Sends the encoded form string as the body, using
                                                // the platform default charset.
                                                return postDataString.getBytes();
                                            }
                                        };

                                        // Queued on the shared Volley queue held by MySingleton.
                                        MySingleton.getInstance(TicketGroupListActivity.this).addToRequestQueue(stringRequest);
                                    } catch (Exception e) {
                                        // Covers failures while building the request, such as a
                                        // missing user token, before anything is queued.
                                        e.printStackTrace();

                                        closeProgressDialog();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                });

        // Hides the soft keyboard whenever the input dialog is cancelled, either by the user or by
        // the success branch.
        codeRedemptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                hideSoftKeyboard();
            }
        });

        if (shouldShow && codeRedemptionDialog != null) {
            codeRedemptionDialog.show();
        }
    }

    /**
     * Stores the index, recolours the tabs and asks the adapter to filter by type. The list is
     * shown when filterShowingList returns false and the empty view when it returns true. An index
     * other than 0 or 1 only changes currentIndex.
     */
    private void updateTab(int index) {
        currentIndex = index;

        switch(index) {
            case 0:
                ticketTab.setTextColor(ContextCompat.getColor(TicketGroupListActivity.this, R.color.gray14));
                redemptionTab.setTextColor(ContextCompat.getColor(TicketGroupListActivity.this, R.color.blue));
                if (groupAdapter != null) {
                    updateListVisibility(!groupAdapter.filterShowingList("guide"));
                } else {
                    // With no adapter yet, the empty view for the new tab is shown.
                    updateListVisibility(false);
                }
                break;
            case 1:
                ticketTab.setTextColor(ContextCompat.getColor(TicketGroupListActivity.this, R.color.blue));
                redemptionTab.setTextColor(ContextCompat.getColor(TicketGroupListActivity.this, R.color.gray14));
                if (groupAdapter != null) {
                    updateListVisibility(!groupAdapter.filterShowingList("ticket"));
                } else {
                    updateListVisibility(false);
                }
                break;
        }
    }

    /**
     * Shows both spinners, runs the download, then rebuilds the list from the database on a worker
     * thread. status then decides whether intent extras or the current tab and filter are applied.
     */
    private void initialOrderList(final int status) {
        progress.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);

        DownloadTicketDataThread.downloadTicketData(TicketGroupListActivity.this, new DownloadTicketDataThread.DownloadTicketDataMethod() {
            @Override
            public void onDownloadTicketDataFinish(String result) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the stored items with -1 as the guide argument; guide filtering
                        // happens later in the adapter.
                        ArrayList<PurchasedItem> items = CallDBSQLMethod.getPurchasedItemDataByGuide(TicketGroupListActivity.this,-1);

                        if (items != null) {
                            // Tickets of the same merchandise item share a group; other items stay alone
                            ArrayList<ArrayList<PurchasedItem>> tickets = new ArrayList<>();

                            for (PurchasedItem pi : items) {
                                boolean addNewTicket = true;

                                for (ArrayList<PurchasedItem> list : tickets) {
                                    // An item joins an existing group only if that group's first
                                    // item is a ticket with the same merchandise item id. For
                                    // example, ticket A, ticket A, guide G, guide G, ticket B give
                                    // the groups [A,A], [G], [G], [B].
                                    if (list != null && list.size() > 0 &&
                                            list.get(0) != null && list.get(0).getType().equals("ticket") &&
                                            list.get(0).getMerchandiseItemId().equals(pi.getMerchandiseItemId()) &&
                                            list.get(0).getType().equals(pi.getType())) {
                                        list.add(pi);
                                        addNewTicket = false;
                                        break;
                                    }
                                }

                                if (addNewTicket) {
                                    ArrayList<PurchasedItem> tempList = new ArrayList<>();

                                    tempList.add(pi);

                                    tickets.add(tempList);
                                }
                            }

                            // A fresh list each load, so guides that no longer have items drop out
                            // of the filter.
                            guideMap = new ArrayList<>();
                            guideMap.add(new IntegerStringPair(-1, getString(R.string.all_type)));

                            for (PurchasedItem pi : items) {
                                int exist = -1;

                                for (IntegerStringPair p : guideMap) {
                                    // Guide ids are compared as ints, and the first item seen
                                    // gives the name. For example, items with guides 5, 5 and 7
                                    // give [(-1, all), (5, …), (7, …)].
                                    if (p.getInteger() == (int) pi.getGuideId()) {
                                        exist = guideMap.indexOf(p);
                                        break;
                                    }
                                }

                                if (exist < 0) {
                                    guideMap.add(new IntegerStringPair((int) pi.getGuideId(), pi.getGuideName()));
                                }
                            }

                            // One string map per group, the row form that TicketGroupAdapter
                            // receives.
                            final List<Map<String, String>> fGroups = new ArrayList<>();

                            for (ArrayList<PurchasedItem> list : tickets) {
                                int usableCount = 0;
                                int guideCount = 0;

                                for (PurchasedItem p : list) {
                                    // count is the group size, usable_count counts items whose
                                    // isUsed is 0, and guide_count sums getCount. For example,
                                    // three tickets with one used and a count of 1 each give count
                                    // 3, usable 2 and guide_count 3.
                                    if (p.getIsUsed() == 0) {
                                        usableCount++;
                                    }

                                    guideCount += p.getCount();
                                }

                                Map<String, String> item = new HashMap<>();
                                // All other fields, including id, come from the group's first
                                // item.
                                item.put("id", Long.toString(list.get(0).getPurchasedItemId()));
                                item.put("name", list.get(0).getName());
                                item.put("type", list.get(0).getType());
                                item.put("image", list.get(0).getImage());
                                item.put("imageMerchant", list.get(0).getImageMerchant());
                                item.put("count", Integer.toString(list.size()));
                                item.put("usable_count", Integer.toString(usableCount));
                                item.put("guide_count", Integer.toString(guideCount));
                                item.put("date", list.get(0).getExpireTime());
                                item.put("guide_id", Long.toString(list.get(0).getGuideId()));
                                item.put("expired", Boolean.toString(list.get(0).isExpire()));
                                item.put("merchandise_item_id", list.get(0).getMerchandiseItemId());
                                item.put("guide_name", list.get(0).getGuideName());

                                fGroups.add(item);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A new adapter replaces the old one; the status branch below
                                    // re-applies the tab and filter to it.
                                    groupAdapter = new TicketGroupAdapter(TicketGroupListActivity.this, fGroups);
                                    orderListView.setAdapter(groupAdapter);
                                    orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            // Rows are the maps built in fGroups, so the cast
                                            // matches what the adapter was given.
                                            final Map<String, String> item = (Map<String, String>) groupAdapter.getItem(i);

                                            final String type = item.get("type");

                                            // Ticket rows need the storage permissions under
                                            // request code 1 before TicketCheckActivity opens.
                                            if ("ticket".equals(type)) {
                                                final PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener() {
                                                    @Override
                                                    public void onPermissionGranted() {
                                                        // Sends the local "update_drawer" broadcast, then
                                                        // opens the ticket screen with the group's
                                                        // merchandise item id and name in a "data" bundle.
                                                        LocalBroadcastManager
                                                                .getInstance(TicketGroupListActivity.this)
                                                                .sendBroadcast(new Intent("update_drawer"));

                                                        Intent intent = new Intent(TicketGroupListActivity.this, TicketCheckActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("merchandise_item_id", item.get("merchandise_item_id"));
                                                        bundle.putString("name", item.get("name"));
                                                        intent.putExtra("data", bundle);
                                                        startActivity(intent);
                                                    }
                                                };

                                                if (permissionListenerHashMap == null) {
                                                    permissionListenerHashMap = new HashMap<>();
                                                }

                                                // Stored under code 1 so that
                                                // onRequestPermissionsResult can run the same action
                                                // after the user grants the request.
                                                permissionListenerHashMap.put(1, listener);

                                                PermissionUtils.requestPermission(TicketGroupListActivity.this
                                                        , new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"}
                                                        , getString(R.string.permission_request_guide_data)
                                                        , 1
                                                        , listener
                                                );
                                            } else if ("guide".equals(type)) {
                                                // Guide rows open GuideCheckActivity with the first
                                                // item's purchased item id and the guide name.
                                                Intent intent = new Intent(TicketGroupListActivity.this, GuideCheckActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("id", item.get("id"));
                                                bundle.putString("name", item.get("guide_name"));
                                                intent.putExtra("data", bundle);
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                    progress.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);

                                    // The filter button is shown only after items were read.
                                    guideFilter.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // No items at all: the spinners stop and the empty view is shown.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);

                                    updateListVisibility(false);
                                }
                            });
                        }

                        // A "fail" download result shows the empty view and a network toast. It is
                        // posted after the list update, so it runs after it and hides any list
                        // built from stored items.
                        if (result != null && result.equals("fail")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);

                                    updateListVisibility(false);

                                    Toast.makeText(TicketGroupListActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Set whatever the outcome, so the tabs and filter respond even after a
                        // failed load.
                        dataReady = true;

                        // Starts on the redemption tab, then applies a guide filter from the
                        // "data" bundle, and switches to the ticket tab if the "tab" extra is
                        // "ticket".
                        if (status == FROM_INTENT) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTab(0);

                                    Intent intent = getIntent();

                                    if (intent != null) {
                                        if (intent.hasExtra("data")) {
                                            Bundle bundle = intent.getBundleExtra("data");

                                            if (bundle != null) {
                                                if (bundle.containsKey("guide_id")) {
                                                    long guideId = bundle.getLong("guide_id", -1);
                                                    String guideName = bundle.getString("guide_name");

                                                    // A missing or non-positive guide_id leaves the
                                                    // filter and title unchanged.
                                                    if (guideId > 0) {
                                                        filterId = guideId;
                                                        updateIdFilter(guideId);

                                                        if (guideName != null && guideName.length() > 10) {
                                                            guideName = guideName.substring(0, 10) + "...";
                                                        }

                                                        toolbarTitle.setText(getString(R.string.purchase_management) + " - " + guideName);
                                                    }
                                                }
                                            }
                                        }

                                        if (intent.hasExtra("tab")) {
                                            String tabName = intent.getStringExtra("tab");

                                            if ("ticket".equals(tabName)) {
                                                updateTab(1);
                                            }
                                        }
                                    }
                                }
                            });
                        } else if (status == KEEP_CURRENT) {
                            // Re-applies the stored guide filter to the new adapter before
                            // restoring the tab, so both hold after a refresh.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (filterId != -1) {
                                        updateIdFilter(filterId);
                                    }

                                    updateTab(currentIndex);
                                }
                            });
                        }
                    }
                }).start();
            }
        }, StaticVarRestore.tempUserId, -1, false);
    }

    /**
     * A negative id clears the adapter filter with null; any other id is passed as its decimal
     * string, so 12 becomes "12". With no adapter nothing happens and filterId is left unchanged.
     */
    private void updateIdFilter(long guideId) {
        if (groupAdapter != null) {
            if (guideId < 0) {
                filterId = guideId;
                updateListVisibility(!groupAdapter.filterId(null));
            } else {
                filterId = guideId;
                updateListVisibility(!groupAdapter.filterId(Long.toString(guideId)));
            }
        }
    }

    /**
     * Always posts to the UI thread, so it can be called from the worker thread in
     * initialOrderList as well as from click handlers.
     */
    private void updateListVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (orderListView != null) {
                        orderListView.setVisibility(View.VISIBLE);
                    }

                    // Clears the empty message while the list is visible.
                    noItemText.setText(null);
                    noItems.setVisibility(View.GONE);
                } else {
                    if (orderListView != null) {
                        orderListView.setVisibility(View.GONE);
                    }

                    // The empty message follows the current tab; for any other index the text is
                    // left as it was.
                    if (currentIndex == 0) {
                        noItemText.setText(R.string.no_redemption_item);
                    } else if (currentIndex == 1) {
                        noItemText.setText(R.string.no_ticket_item);
                    }

                    noItems.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 has a refusal message; for any other code the settings prompt is
        // shown with a null message.
        String fRefuseMsg = null;
        switch (requestCode) {
            case 1:
                fRefuseMsg = getString(R.string.permission_request_guide_data);
                break;
        }

        final String finRefuseMsg = fRefuseMsg;

        // Despite its name, this listener shows the prompt that links to the app's system settings
        // page after a refusal.
        final PermissionUtils.PermissionListener permissionListenerButton = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if(permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                permissionDialog = SystemDialog.getDefaultDialogForm1(TicketGroupListActivity.this
                        , getString(R.string.helpful_tips)
                        , finRefuseMsg
                        , getString(R.string.permission_setting)
                        , R.color.blue
                        , new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI naming this app opens its own details page in
                                // system settings.
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }
                        , getString(R.string.cancel)
                        , null);

                if(permissionDialog != null) {
                    permissionDialog.show();
                }
            }
        };

        // An empty result array, which Android returns when the request is interrupted, is treated
        // the same as a denial.
        if (grantResults.length > 0) {
            boolean allGranted = true;

            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }

            // Runs the stored action only when every permission was granted; if no actions were
            // stored, nothing happens.
            if (allGranted) {
                if (permissionListenerHashMap == null) {
                    return;
                }

                PermissionUtils.PermissionListener permissionListener = permissionListenerHashMap.get(requestCode);
                permissionListener.onPermissionGranted();
            } else {
                permissionListenerButton.onPermissionGranted();
            }
        } else {
            permissionListenerButton.onPermissionGranted();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels a showing register prompt when the activity stops being visible.
        if (registerDialog != null && registerDialog.isShowing()) {
            registerDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
