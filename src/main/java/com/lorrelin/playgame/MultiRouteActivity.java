/*
 * Drives one branching route choice inside a game guide. It reads the current game from
 * StaticVarRestore, asks the server for the team route status, and fills the image, text and
 * option list from the result. A leader picks a row and confirms it with a POST, while a member
 * can only wait and re-query. Once a route detail id is known, saveRouteDetailSelection writes it
 * to the local tables and the in-memory game. It then marks the next stage for detection or
 * records the guide as finished, sets the activity result and shows the result panel.
 * multipleRouteObject, mGame, multi and choiceDialog are shared across these steps, and
 * loadRouteData must fill the first two before any status callback draws the screen.
 */
package com.lorrelin.playgame;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.PuzzleDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.MultipleRouteDetailObject;
import com.lorrelin.object.MultipleRouteObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.v2.guide.ReportActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiRouteActivity extends ImmersiveActivity{

    /**
     * While this stays true, back and up only close an open route list and never finish the
     * screen.
     */
    boolean backPrevent = true;

    /**
     * Taken from the current game in loadRouteData. displayRouteChoicePick and
     * saveRouteDetailSelection both read it, so it must be set before either of them runs.
     */
    MultipleRouteObject multipleRouteObject;
    /**
     * Holds StaticVarRestore.gamePlayO as it was at load time. Its game id is sent to the server
     * as guide_id.
     */
    GamePlayObject mGame;

    ImageView imageView;
    TextView contentView;
    ListView listView;
    TextView chooseHintView;
    TextView selectionView;
    View selectListFrame;
    View listCloseBtn;

    ImageView optionBtn;
    View mMenuPopupLayout;
    PopupWindow mMenuPopupWindow;

    ImageView storyIcon;
    View storyBtn;

    MaterialButton actionBtn;
    MaterialButton actionLockBtn;

    TextView resultSelection;
    View selectResultFrame;
    MaterialButton resultContinueBtn;
    TextView resultHintView;

    View retryFrame;
    TextView retryMsg;
    View retryBtn;
    /**
     * Holds at most one wait or confirm dialog at a time. Any earlier dialog is dismissed before a
     * new one is assigned, so two never stack.
     */
    Dialog choiceDialog;

    /**
     * Set from the server's is_team flag (1 means true). It picks team or single wording for both
     * the choose hint and the result hint.
     */
    boolean multi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before loadRouteData because the status callbacks write straight into
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_route);

        initialViews();

        loadRouteData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // backAction runs first. The return value still comes from the superclass, whatever
        // backAction decided.
        backAction();
        return super.onSupportNavigateUp();
    }

    /**
     * super is not called, so system back does nothing beyond what backAction allows.
     */
    @Override public void onBackPressed() {
        backAction();
    }

    /**
     * An open route list is closed first and consumes the back press. Only when no list is showing
     * and backPrevent is false does the screen finish.
     */
    private void backAction(){
        if(selectListFrame.getVisibility() == View.VISIBLE){
            selectListFrame.setVisibility(View.GONE);
        }
        else if(!backPrevent){
            finish();
        }
    }

    private void initialViews(){

        imageView = findViewById(R.id.image);
        // Called before StaticVarRestore.screenWidth is read on the next line.
        BitmapUtils.getGridItemSize(this);
        // The cover image is made 3:4 of the screen width; for example, a width of 1080 gives
        // 1080*3/4 = 810 pixels.
        int imageHeight = StaticVarRestore.screenWidth*3/4;
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        // The height is written into the view's existing LinearLayout params object.
        lParams.height = imageHeight;

        contentView = findViewById(R.id.content);
        listView = findViewById(R.id.listView);

        chooseHintView = findViewById(R.id.chooseHintView);
        selectionView = findViewById(R.id.selectionView);
        // Tapping the current selection text opens the overlay that holds the route list.
        selectionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectListFrame.setVisibility(View.VISIBLE);
            }
        });
        selectListFrame = findViewById(R.id.selectListFrame);
        listCloseBtn = findViewById(R.id.listCloseBtn);
        listCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectListFrame.setVisibility(View.GONE);
            }
        });

        optionBtn = findViewById(R.id.optionBtn);
        optionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getLocationOnScreen fills location with the button's top-left x and y in screen
                // pixels. These become the popup's anchor.
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                //Anchor point on screen
                Point anchorPoint = new Point();
                anchorPoint.x = location[0];
                anchorPoint.y = location[1];
                showMenuPopup(MultiRouteActivity.this, anchorPoint);
            }
        });

        storyIcon = findViewById(R.id.storyIcon);
        Glide.with(this).load(R.drawable.icon_bottom_story_dark).into(storyIcon);
        storyBtn = findViewById(R.id.storyBtn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent detailIntent = new Intent(MultiRouteActivity.this, JournalActivity.class);
                startActivity(detailIntent);
            }
        });

        actionBtn = findViewById(R.id.actionBtn);
        actionLockBtn = findViewById(R.id.actionLockBtn);

        resultSelection = findViewById(R.id.resultSelection);
        selectResultFrame = findViewById(R.id.selectResultFrame);
        resultContinueBtn = findViewById(R.id.resultContinueBtn);
        resultHintView = findViewById(R.id.resultHintView);
        retryFrame = findViewById(R.id.retryFrame);
        retryMsg = findViewById(R.id.retryMsg);
        retryBtn = findViewById(R.id.retryBtn);
        // Retry goes through loadRouteData again, so it re-reads the static game before asking the
        // server once more.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadRouteData();
            }
        });
    }

    /**
     * Shows the route menu just below the anchor point. The popup is built once on first use;
     * later calls only show the stored window again at the new position.
     */
    private void showMenuPopup(final Context context, Point p) {
        int OFFSET_X = 0;
        // The vertical offset is 21 dp converted to pixels, so the menu opens that far below the
        // top of the option button. No horizontal offset is applied.
        int OFFSET_Y = (int)BitmapUtils.convertDpToPixel(context, 21);

        // Both the window and its layout must exist to reuse them; otherwise the full build below
        // runs.
        if (mMenuPopupWindow != null && mMenuPopupLayout != null) {
            mMenuPopupWindow.showAtLocation(
                    mMenuPopupLayout,
                    Gravity.NO_GRAVITY,
                    p.x + OFFSET_X,
                    p.y + OFFSET_Y
            );
            return;
        }

        LayoutInflater layoutInflater
                = (LayoutInflater)context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, since it becomes the popup's content view.
        mMenuPopupLayout = layoutInflater.inflate(R.layout.view_menu_route, null);

        View reportMenu = mMenuPopupLayout.findViewById(R.id.menu_report);
        setMenuItemClick(reportMenu);
        View leaveMenu = mMenuPopupLayout.findViewById(R.id.menu_leave);
        setMenuItemClick(leaveMenu);

        mMenuPopupWindow = new PopupWindow(context);
        mMenuPopupWindow.setContentView(mMenuPopupLayout);
        mMenuPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mMenuPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mMenuPopupWindow.setFocusable(true);
        // A background is set together with focusability so that touches outside the popup can
        // dismiss it.
        mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mMenuPopupWindow.showAtLocation(
                mMenuPopupLayout,
                Gravity.NO_GRAVITY,
                p.x + OFFSET_X,
                p.y + OFFSET_Y
        );
    }

    /**
     * Both menu rows share this handler and branch on the clicked view's id. Leave ends the screen
     * with RESULT_LEAVE; report opens ReportActivity for the current guide.
     */
    private void setMenuItemClick(final View menuItem){

        menuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int id = menuItem.getId();
                if(id == R.id.menu_leave){
                    // The caller gets RESULT_LEAVE when the player leaves the route screen from
                    // the menu.
                    setResult(Constant.RESULT_LEAVE);
                    finish();
                }
                else if(id == R.id.menu_report){
                    // The report screen needs the game id. If getGamePlayObject delivers null,
                    // nothing is opened.
                    getGamePlayObject(new GamePlayObjectListener() {
                        @Override
                        public void onGameLoaded(GamePlayObject gamePlayObject) {
                            if(gamePlayObject == null){
                                return;
                            }
                            Intent i = new Intent(MultiRouteActivity.this, ReportActivity.class);
                            i.putExtra("guide_id", gamePlayObject.getGameId());
                            startActivity(i);
                        }
                    });
                }

                // Runs for either menu row, so the popup is dismissed even after the leave branch
                // has called finish.
                mMenuPopupWindow.dismiss();
            }
        });
    }

    /**
     * Starts, or restarts, the screen from StaticVarRestore.gamePlayO. mGame is overwritten before
     * the null check, so a missing game also clears it. A missing game or a missing route returns
     * silently: no request is sent and the retry frame is not shown.
     */
    private void loadRouteData(){

        GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
        mGame = gamePlayO;
        if(gamePlayO == null){
            return;
        }

        multipleRouteObject = gamePlayO.getMultipleRoute();

        if(multipleRouteObject == null){
            return;
        }

        //Load the route status from server
        loadMultiRouteStatus(mGame.getGameId(), multipleRouteObject.getId());
    }

    /**
     * Receives the parsed server reply, or null when the request failed with a VolleyError.
     */
    interface RouteStatusListener{
        void onStatusUpdate(JSONObject rtn);
    }

    /**
     * First load of the route status. F1 (no route chosen yet) and S (a route already decided)
     * draw the choice screen. E, F2, a null reply or any JSON error leave the retry frame visible
     * with a message.
     */
    public void loadMultiRouteStatus(final int guideId, String multiRouteId){

        getMultiRouteStatus(guideId, multiRouteId, new RouteStatusListener() {
            @Override
            public void onStatusUpdate(JSONObject rtn) {

                // Closes the progress dialog that getMultiRouteStatus opened, on every outcome.
                closeProgressDialog();

                // This text is shown if the reply is null or lacks RtnCode or RtnMessage.
                String msg = getString(R.string.network_message);
                boolean keepGoing = false;

                if(rtn != null) {
                    try {
                        String code = rtn.getString("RtnCode");
                        // The message is read before the code branches. A JSON error later, for
                        // example in the F1 parsing, still shows the server's message instead of
                        // the network default.
                        msg = rtn.getString("RtnMessage");

                        if ("E".equals(code)) {
                            //Error response, follow how message displayed
                        }
                        else if("F1".equals(code)){

                            JSONObject data = rtn.getJSONObject("RtnData");
                            JSONObject status = data.getJSONObject("status");
                            // Server flags arrive as integers; only 1 counts as true.
                            boolean isLeader = status.getInt("is_leader") == 1;
                            multi = status.getInt("is_team") == 1;
                            if (multi) {
                                chooseHintView.setText(R.string.team_route_choose_hint);
                            } else {
                                chooseHintView.setText(R.string.single_route_choose_hint);
                            }
                            // F1 carries no chosen route, so the list is drawn with no selected
                            // row.
                            displayRouteChoicePick(isLeader);
                            keepGoing = true;
                        }
                        else if ("F2".equals(code)) {
                            //Do nothing, keep retry button show
                        }
                        else if ("S".equals(code)) {
                            //Get current calculated result
                            JSONObject RtnData = rtn.getJSONObject("RtnData");
                            JSONObject status = RtnData.getJSONObject("status");
                            boolean isLeader = status.getInt("is_leader") == 1;
                            multi = status.getInt("is_team") == 1;
                            if (multi) {
                                chooseHintView.setText(R.string.team_route_choose_hint);
                            } else {
                                chooseHintView.setText(R.string.single_route_choose_hint);
                            }
                            JSONObject routeObj = RtnData.getJSONObject("route");
                            String detailId = routeObj.getString("route_detail_id");
                            // S carries the decided route_detail_id, which is passed on so the
                            // matching row shows as selected.
                            displayRouteChoicePick(isLeader, detailId);
                            keepGoing = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached for E, F2, a null reply or a parse failure. The retry button then calls
                // loadRouteData to try again.
                if(!keepGoing){

                    retryMsg.setText(msg);
                    retryFrame.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same parsing as loadMultiRouteStatus but without the retry frame. Failures change nothing on
     * screen apart from closing the progress dialog.
     */
    public void updateMultiRouteStatus(final int guideId, String multiRouteId){

        getMultiRouteStatus(guideId, multiRouteId, new RouteStatusListener() {
            @Override
            public void onStatusUpdate(JSONObject rtn) {

                closeProgressDialog();

                String msg = getString(R.string.network_message);

                if(rtn != null) {
                    try {
                        String code = rtn.getString("RtnCode");
                        msg = rtn.getString("RtnMessage");

                        if ("E".equals(code)) {
                            //Error response, follow how message displayed
                        }
                        else if("F1".equals(code)){

                            JSONObject data = rtn.getJSONObject("RtnData");
                            JSONObject status = data.getJSONObject("status");
                            boolean isLeader = status.getInt("is_leader") == 1;
                            multi = status.getInt("is_team") == 1;
                            if (multi) {
                                chooseHintView.setText(R.string.team_route_choose_hint);
                            } else {
                                chooseHintView.setText(R.string.single_route_choose_hint);
                            }
                            displayRouteChoicePick(isLeader);
                        }
                        else if ("F2".equals(code)) {
                            //Do nothing
                        }
                        else if ("S".equals(code)) {
                            //Get current calculated result
                            JSONObject RtnData = rtn.getJSONObject("RtnData");
                            JSONObject status = RtnData.getJSONObject("status");
                            boolean isLeader = status.getInt("is_leader") == 1;
                            multi = status.getInt("is_team") == 1;
                            if (multi) {
                                chooseHintView.setText(R.string.team_route_choose_hint);
                            } else {
                                chooseHintView.setText(R.string.single_route_choose_hint);
                            }
                            JSONObject routeObj = RtnData.getJSONObject("route");
                            String detailId = routeObj.getString("route_detail_id");
                            displayRouteChoicePick(isLeader, detailId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The route list overlay opens after every reply, including failed ones.
                selectListFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Member re-check of the team result. F1 means the leader has not chosen yet, so a wait dialog
     * replaces any current dialog. S saves the decided route. E, F2, a null reply or a parse
     * failure show the message as a toast.
     */
    public void updateMultiRouteResult(final int guideId, String multiRouteId){

        getMultiRouteStatus(guideId, multiRouteId, new RouteStatusListener() {
            @Override
            public void onStatusUpdate(JSONObject rtn) {

                closeProgressDialog();

                String msg = getString(R.string.network_message);
                boolean keepGoing = false;

                if(rtn != null) {
                    try {
                        String code = rtn.getString("RtnCode");
                        msg = rtn.getString("RtnMessage");

                        if ("E".equals(code)) {
                            //Error response, follow how message displayed
                        }
                        else if("F1".equals(code)){

                            if (choiceDialog != null) {
                                choiceDialog.dismiss();
                            }
                            // The wait dialog is given no click callback.
                            choiceDialog = PuzzleDialog.PuzzleRouteWaitDialog(MultiRouteActivity.this, null);
                            if (choiceDialog != null) {
                                choiceDialog.show();
                            }
                            keepGoing = true;
                        }
                        else if ("F2".equals(code)) {
                            //Do nothing, message is shown
                        }
                        else if ("S".equals(code)) {
                            JSONObject rtnData = rtn.getJSONObject("RtnData");
                            JSONObject route = rtnData.getJSONObject("route");
                            String routeDetailId = route.getString("route_detail_id");

                            Thread selectTimeThread = null;
                            // saveRouteDetailSelection writes to the database, so it runs on a new
                            // thread. Its own view updates go through runOnUiThread.
                            selectTimeThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    saveRouteDetailSelection(routeDetailId);
                                }
                            });
                            selectTimeThread.start();
                            keepGoing = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(!keepGoing){
                    // The toast shows the server's RtnMessage when one was parsed, and the network
                    // text otherwise.
                    customToast(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shared GET for the three status flows. It opens the progress dialog and hides the retry
     * frame, then builds and queues the request on a worker thread. Each outcome calls the
     * listener once, with the JSON reply or with null on error, and each listener closes the
     * dialog.
     */
    public void getMultiRouteStatus(final int guideId, String multiRouteId, final RouteStatusListener routeStatusListener) {

        showProgressDialog();
        // Hidden before the request so a previous failure message does not linger while the new
        // request runs.
        retryFrame.setVisibility(View.GONE);

        Thread selectTimeThread = null;
        selectTimeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // When no user object is available, user_id is sent as -1.
                UserObject u = getUserObject();
                long userId = -1;
                if(u != null) {
                    userId = u.getUserId();
                }

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                nameValuePairs.add(new BasicNameValuePair("guide_id", Integer.toString(guideId)));
                nameValuePairs.add(new BasicNameValuePair("route_id", multiRouteId));


                String url = "https://game-server.example/api/puzzle/team/route/status";
                // The three pairs are appended to the URL as GET query parameters; this request
                // has no body.
                String dataStr = ApiConnection.addGetDataToUrl(url, nameValuePairs);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.GET, dataStr, null, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                // The listener always gets the reply unfiltered; each caller
                                // interprets RtnCode itself.
                                routeStatusListener.onStatusUpdate(response);
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // A null reply tells the listener the request failed; no error
                                // details are passed on.
                                routeStatusListener.onStatusUpdate(null);
                            }
                        }
                        );

                MySingleton.getInstance(MultiRouteActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        });
        selectTimeThread.start();
    }

    /**
     * Draws the choice screen with no row selected.
     */
    private void displayRouteChoicePick(boolean isLeader){
        displayRouteChoicePick(isLeader, null);
    }

    /**
     * Fills the image, text, hint and route list. It wires the list and action button differently
     * for a leader and a member. selectedDetailId is the server-decided route detail id, or null
     * when nothing is decided yet.
     */
    private void displayRouteChoicePick(boolean isLeader, String selectedDetailId){

        Uri filepath = multipleRouteObject.getImageFilepath();

        if(filepath != null) {
            // The cover image is tappable only when a file path exists. The default cover set in
            // the else branch gets no click handler here.
            Glide.with(this).load(filepath).into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent photoIntent = new Intent(MultiRouteActivity.this,
                            ImagePagerActivity.class);

                    photoIntent.putExtra("type", 0);
                    photoIntent.putExtra("img", new String[]{filepath.toString()});
                    photoIntent.putExtra("selected", 0);
                    startActivity(photoIntent);
                }
            });
        }
        else{
            Glide.with(this).load(R.drawable.image_choice_cover_default).into(imageView);
        }

        contentView.setText(multipleRouteObject.getContent());

        final ArrayList<MultipleRouteDetailObject> list = multipleRouteObject.getRouteList();

        // Finds the row whose id matches selectedDetailId. For example, with rows A, B, C and B's
        // id, seq becomes 1 and name becomes B's name. With a null id no row matches, so seq stays
        // -1 and name stays null.
        String name = null;
        int seq = -1;
        for(MultipleRouteDetailObject rObj : list){
            if(rObj.getId().equals(selectedDetailId)){
                seq = list.indexOf(rObj);
                name = rObj.getName();
                break;
            }
        }

        // A member always sees the member hint, even when a route is already decided. A leader
        // sees the decided name, or the leader hint when there is none.
        if(!isLeader){
            //display member selection hint
            selectionView.setText(R.string.member_route_selection_hint);
        }
        else if(name == null){
            //display leader selection hint
            selectionView.setText(R.string.leader_route_selection_hint);
        }
        else{
            selectionView.setText(name);
        }

        // seq becomes the adapter's selection, so a decided route shows as picked and -1 shows no
        // pick.
        final RouteListAdapter routeListAdapter = new RouteListAdapter(this, list, isLeader, seq);
        listView.setAdapter(routeListAdapter);

        // Rows cannot be picked by a member. A tap only explains whether the leader has chosen
        // yet.
        if(!isLeader){
            //Only show selected result
            //members only get a hint when clicking on the route ListView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(routeListAdapter.getSelection() == -1){
                        //No Selected yet
                        Toast.makeText(getApplicationContext(),
                                R.string.member_route_selection_alert, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        //Just notice that selection is already done
                        Toast.makeText(getApplicationContext(),
                                R.string.member_route_selection_done_alert, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            //Considering the OnItemClickListener
            //1. OnItemClickListener is set when user is leader.
            //2. Route section responds to click on ListView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //Adapter, row to display picked result
                    routeListAdapter.setSelection(position);
                    // The selection text takes the tapped row's name at once, before anything is
                    // confirmed on the server.
                    selectionView.setText(list.get(position).getName());
                    selectListFrame.setVisibility(View.GONE);

                    // setSelection has just stored a row position, and this toggle decides whether
                    // confirm is shown.
                    if(routeListAdapter.getSelection() == -1){
                        //No Selected yet
                        actionBtn.setVisibility(View.GONE);
                        actionLockBtn.setVisibility(View.VISIBLE);
                    }
                    else{
                        //Selection made, enable confirm
                        actionBtn.setVisibility(View.VISIBLE);
                        actionLockBtn.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Runs after setAdapter so the sizing works with the list's new adapter.
        BitmapUtils.setListViewHeightBasedOnChildren(listView);

        //Set action button after server response on route choosing
        //Enable user choose route if nothing selected
        //If already selected, jump to guide
        if(isLeader){
            //Leader available to ONLY selection mode
            actionBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The selection is read when the confirm button is clicked, so the last tapped
                    // row is the one sent.
                    final int position = routeListAdapter.getSelection();

                    //Confirm the chosen route
                    if(choiceDialog != null){
                        choiceDialog.dismiss();
                    }
                    // Confirming opens a dialog first. Only its click callback builds the request
                    // and calls doRouteSelect.
                    choiceDialog = PuzzleDialog.PuzzleRoutePickDialog(MultiRouteActivity.this, new PuzzleDialog.DialogMethod() {
                        @Override
                        public void dialogOnClick() {

                            // id goes out as route_detail_id. The route_detail field takes the
                            // detail's getRoute value, not its display name.
                            String id = list.get(position).getId();
                            String name = list.get(position).getRoute();
                            try {
                                JSONObject params = new JSONObject();

                                UserObject u = getUserObject();
                                long userId = -1;
                                if(u != null) {
                                    userId = u.getUserId();
                                }

                                params.put("user_id", userId);
                                params.put("guide_id", mGame.getGameId());
                                params.put("route_id", multipleRouteObject.getId());
                                params.put("route_detail_id", id);
                                params.put("route_detail", name);
                                // The device locale is sent as lang alongside the choice.
                                params.put("lang", LocationUtils.getSystemLocale());
                                doRouteSelect(params);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    if(choiceDialog != null){
                        choiceDialog.show();
                    }
                }
            });

            actionBtn.setText(R.string.route_confirm);
            actionLockBtn.setText(R.string.route_confirm);

            // With a server-decided route (seq not -1) the leader can confirm at once. Otherwise
            // only the locked button shows until a row is tapped.
            if(routeListAdapter.getSelection() == -1){
                //No Selected yet
                actionBtn.setVisibility(View.GONE);
                actionLockBtn.setVisibility(View.VISIBLE);
            }
            else{
                //Selection made, enable confirm
                actionBtn.setVisibility(View.VISIBLE);
                actionLockBtn.setVisibility(View.GONE);
            }
        }
        else{
            //Member can only refresh waiting state
            //Or, if already selected, jump to guide
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    // For a member, -1 means no decided route is known yet, so continue asks the
                    // server again. Any other value means the decided route is already known.
                    int position = routeListAdapter.getSelection();

                    if(position == -1){
                        //If not selected yet
                        updateMultiRouteResult(mGame.getGameId(), multipleRouteObject.getId());
                    }
                    else{
                        //If already selected, jump to guide

                        String routeDetailId = list.get(position).getId();
                        // This call runs on the click's thread; saveRouteDetailSelection posts its
                        // view changes through runOnUiThread.
                        saveRouteDetailSelection(routeDetailId);
                    }
                }
            });

            // The member's continue button is always visible and never shows the locked variant.
            actionBtn.setText(R.string.continue_string);
            actionBtn.setVisibility(View.VISIBLE);
            actionLockBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the leader's choice as a JSON body. The reply is parsed on another new thread. S1
     * (calculated) and S2 (already done) both save the returned route_detail_id and suppress the
     * toast. F2 reloads the status through loadRouteData. E, F1, F3 and parse errors end with a
     * toast of the server message.
     */
    public void doRouteSelect(final JSONObject params){

        showProgressDialog();

        Thread selectTimeThread;
        selectTimeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String url = "https://game-server.example/api/puzzle/team/route/choose";

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {

                                // The progress dialog is closed before the reply is parsed, so it
                                // is gone even if parsing fails.
                                closeProgressDialog();

                                // Parsing moves to a new thread because the S1 and S2 paths call
                                // saveRouteDetailSelection, which writes to the database. The
                                // toast below is posted back with runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg;
                                        boolean cancelShow = false;

                                        msg = getString(R.string.network_message);

                                        try {
                                            String code = response.getString("RtnCode");
                                            msg = response.getString("RtnMessage");

                                            if ("E".equals(code)) {
                                                //Error response, follow how message displayed
                                            }
                                            else if ("F1".equals(code)) {
                                                //Not done yet, message is shown
                                            }
                                            else if ("F2".equals(code)) {
                                                // F2 restarts the whole flow from the static game,
                                                // refreshing status and list.
                                                loadRouteData();
                                            }
                                            else if ("F3".equals(code)){

                                            }
                                            else if ("S1".equals(code)) {
                                                //IF RtnCode:
                                                //S1 route calculated, result in RtnData->route_detail_id
                                                JSONObject RtnData = response.getJSONObject("RtnData");
                                                //Save result to route
                                                String routeDetailId = RtnData.getString("route_detail_id");
                                                // cancelShow stays true only after a successful save
                                                // path, so the result panel replaces the toast.
                                                saveRouteDetailSelection(routeDetailId);
                                                cancelShow = true;
                                            }
                                            else if ("S2".equals(code)) {
                                                //IF RtnCode:
                                                //S2 already done
                                                JSONObject RtnData = response.getJSONObject("RtnData");
                                                //Get result in RtnData->route_detail_id
                                                String routeDetailId = RtnData.getString("route_detail_id");
                                                saveRouteDetailSelection(routeDetailId);
                                                cancelShow = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Reached for E, F1, F3 or any JSONException. msg is the
                                        // server text if RtnMessage was read, and the network
                                        // default otherwise.
                                        if (!cancelShow) {
                                            final String finalMessage = msg;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    customToast(getApplicationContext(), finalMessage, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                closeProgressDialog();
                                // Transport failures skip JSON parsing and show only the fixed
                                // network message.
                                customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            }
                        });


                MySingleton.getInstance(MultiRouteActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        });
        selectTimeThread.start();
    }

    /**
     * Commits a decided route detail id. It updates the guide_multiple_route row and the in-memory
     * game, then finds the next stage on the selected route. That stage is marked for detection,
     * or a finish_guide record is inserted when there is none. Finally it sets RESULT_OK with
     * spot_key_id and shows the result panel. It can run on a worker thread, so all view changes
     * are posted to the UI thread.
     */
    private void saveRouteDetailSelection(String multipleRouteId){

        // A null id makes no change at all and sets no result.
        if(multipleRouteId == null){
            return;
        }

        //Save choice result to user data
        ContentValues value = new ContentValues();
        value.put("status", 1);
        value.put("multiple_route_id", multipleRouteId);
        // Only the row whose id equals the current route object's id is updated, with status 1 and
        // the chosen detail id.
        String CONDITION_FILTER = "id = " + multipleRouteObject.getId();
        CallDBSQLMethod.UpdateDataBaseData(MultiRouteActivity.this, value, "guide_multiple_route", CONDITION_FILTER);

        // The in-memory route gets the same status and id as the database row, then
        // updateMultiRoute is called on the game.
        StaticVarRestore.gamePlayO.getMultipleRoute().setStatus(1);
        StaticVarRestore.gamePlayO.getMultipleRoute().setMultipleRouteId(multipleRouteId);
        StaticVarRestore.gamePlayO.updateMultiRoute();
        // If the id matches no detail of the route, the method stops here, after the database and
        // in-memory updates. No result is set and no panel is shown.
        final MultipleRouteDetailObject routeDetailObject = StaticVarRestore.gamePlayO.getMultipleRoute().getRouteById(multipleRouteId);
        if(routeDetailObject == null){
            return;
        }
        int spotKeyId = StaticVarRestore.gamePlayO.getMultipleRoute().getSpotKeyId();
        // A list of spot key ids in route order. The stage after the current spot key id is the
        // next one to detect.
        ArrayList<Integer> selectedRoute = StaticVarRestore.gamePlayO.getMultipleRoute().getSelectedRoute().getRouteList();

        int keyId = -1;
        StagePlayObject sObj = null;
        // For example, with selectedRoute [3, 7, 9] and spotKeyId 7, index is 1 and 3 > 2, so
        // keyId becomes 9. With spotKeyId 9, index is 2 and 3 > 3 fails, so there is no next
        // stage. If spotKeyId is absent, index is -1, so any non-empty list yields its first
        // element.
        int index = selectedRoute.indexOf(spotKeyId);
        if(selectedRoute.size() > index + 1){
            /* Stage for detection */
            keyId = selectedRoute.get(index + 1);
            sObj = StaticVarRestore.gamePlayO.getStageByKeyId(keyId);
        }
        // A next stage exists only if its key id resolves to a stage object. If the lookup returns
        // null, the guide is recorded as finished even though keyId was set.
        if(sObj != null){

            //set stage with spot key id = keyId true value
            sObj.setForDetection(true);

            // The stage is marked for detection both in memory and in the user_game_stage_record
            // row for this game and spot.
            ContentValues v = new ContentValues();
            v.put("stage_for_detection", 1);
            CallDBSQLMethod.UpdateDataBaseData(MultiRouteActivity.this, v, "user_game_stage_record", "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + sObj.getSpotKeyId());
        }

        else{
            //No next stage: record the guide as finished
            ContentValues record = new ContentValues();
            record.put("puzzle_id", StaticVarRestore.gamePlayO.getPuzzle().getId());
            record.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
            // The user id comes from the static user. If that is null, the stored token data is
            // loaded and the static user checked again, and -1 is kept if it is still null.
            long uid = -1;
            if(StaticVarRestore.userO != null) {
                uid = StaticVarRestore.userO.getUserId();
            }
            else{
                CallDBSQLMethod.getUserTokenData(MultiRouteActivity.this);
                if(StaticVarRestore.userO != null) {
                    uid= StaticVarRestore.userO.getUserId();
                }
            }
            record.put("user_id", uid);
            // The time uses the device's default time zone, formatted as yyyy-MM-dd HH:mm:ss.
            record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                    format(new Date()));
            record.put("type", "finish_guide");
            record.put("app_local_token", TextUtils.getAppLocalToken());
            CallDBSQLMethod.InsertDataBaseData(MultiRouteActivity.this,
                    "puzzle_record_data", record);
        }

        // spot_key_id is the next stage's key id, or -1 when no next stage was found on the route.
        // When the key id was found but had no stage object, it still carries that key id.
        Intent in = new Intent();
        int spotId = keyId;
        in.putExtra("spot_key_id", spotId);
        setResult(RESULT_OK, in);

        // The result panel replaces the choice screen. Continue only finishes, and the caller then
        // gets the RESULT_OK intent set above.
        MultiRouteActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(multi){
                    resultHintView.setText(R.string.team_route_choose_result);
                }
                else{
                    resultHintView.setText(R.string.single_route_choose_result);
                }
                resultSelection.setText(routeDetailObject.getName());
                resultContinueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                selectResultFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * List adapter for the route details. selection holds the picked row, or -1 for none. Row
     * style depends on whether a row is picked and whether the viewer is the leader.
     */
    class RouteListAdapter extends BaseAdapter {
        private Context mContext;
        final ArrayList<MultipleRouteDetailObject> items;
        private LayoutInflater layoutInflater;
        boolean isLeader;
        /**
         * -1 means no row is picked. Values from 0 up index into items.
         */
        int selection = -1;

        /**
         * hasPick is the leader flag; selectIndex is the initial pick, and -1 means none.
         */
        public RouteListAdapter(Context c, ArrayList<MultipleRouteDetailObject> list, boolean hasPick, int selectIndex) {

            mContext = c;
            this.layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
            isLeader = hasPick;
            selection = selectIndex;
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself rather than the detail object. Callers read the list
         * directly instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Stores the new pick and refreshes all rows so the old pick loses its picked style.
         */
        public void setSelection(int position){
            selection = position;
            this.notifyDataSetChanged();
        }
        public int getSelection(){
            return selection;
        }

        /**
         * Views are recycled through the holder kept in the view's tag. Every style is set again
         * on each call, so a reused row never keeps an old look.
         */
        public View getView(final int position, View view, ViewGroup parent) {

            MainListHolder holder;
            if (view == null) {
                holder = new MainListHolder();

                view = layoutInflater.inflate(R.layout.view_route_list_item, null);
                holder.name = view.findViewById(R.id.routeName);
                view.setTag(holder);
            } else {
                holder = (MainListHolder) view.getTag();
            }

            if(holder.name != null){
                holder.name.setText(items.get(position).getName());
            }

            int buttonResource = R.drawable.button_game_choice_locked;
            int textColorResource = R.color.gray;

            // For example, for a member with selection 1, row 1 gets the clicked style and gray14
            // text, and rows 0 and 2 stay locked and gray. For a leader, every unpicked row uses
            // the normal style instead.
            if(selection == position){
                //Picked item
                buttonResource = R.drawable.button_game_choice_clicked;
                textColorResource = R.color.gray14;
            }
            else if(isLeader){
                //Available for the leader to pick
                buttonResource = R.drawable.button_game_choice_normal;
                textColorResource = R.color.gray14;
            }

            holder.name.setBackgroundResource(buttonResource);
            holder.name.setTextColor(ContextCompat.getColor(mContext, textColorResource));

            return view;
        }

        class MainListHolder {
            private TextView name;
        }
    }
}
