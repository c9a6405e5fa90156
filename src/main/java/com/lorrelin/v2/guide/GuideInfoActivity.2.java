package com.lorrelin.v2.guide;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBDeleteGameDataAsyncTask;
import com.lorrelin.asynctask.DBDeleteGameRecordAsyntask;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideInfoActivity extends ImmersiveActivity{
    ArGame guideInfo;
    Dialog customDialog;
    View dataLoading;
    View dataProgress;
    View dataWarning;
    ExtendedViewPager imagePager;
    MaterialButton downloadBtn;
    int directSpot;
    boolean action;
    boolean jumpToGuideComment;
    boolean jumpToSelfComment;

    Handler handler;
    Runnable start;
    Thread getGuideInfo;
    Thread puzzleReset;

    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    /**
     * Local data arrives as (false, true). Server data arrives as (true, true) when no local copy
     * exists and (true, false) when one does.
     */
    public interface DataListener{
        void onLoaded(boolean shouldDownload, boolean hasImg);
    }

    public interface GuideInfoListener{
        void onDownloaded(int rtnCode, ArGame guideInfo);
    }

    /**
     * Shows the loading state and looks the intent's id up among downloaded guides. If it is
     * found, the stored copy is shown and refreshed when online; if not, it is fetched. With no id
     * extra, or an id below 0, nothing further runs and the loading view stays visible.
     */
    private void loadGuideFromIntent(final DataListener dataListener){

        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);

        imagePager.setVisibility(View.INVISIBLE);

        boolean hasDownloaded = false;
        boolean shouldDownload = true;

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("id")){

            int id = intent.getIntExtra("id", -1);
            if(id > -1){
                ArrayList<ArGame> arGameo = CallDBSQLMethod.getMyDownloadGameList(this, -1);
                if(arGameo != null){
                    for(ArGame arGame: arGameo){
                        // The first stored guide with a matching id is used.
                        if(arGame.id == id){
                            hasDownloaded = true;
                            guideInfo = arGame;
                            break;
                        }
                    }
                }

                // Connectivity only decides whether a guide that is already stored gets refreshed.
                // A guide not found locally is requested from the server whether or not the device
                // is online.
                shouldDownload = NetworkUtils.checkConnectivityStatus(this);

                if(!hasDownloaded){
                    // Without a local copy, the spot is only remembered in directSpot. With a
                    // local copy, the branch below starts it directly through startProceed.
                    if(intent.hasExtra("spot_key_id")){
                        directSpot = intent.getIntExtra("spot_key_id", -1);
                        // Extras are removed once read so that a later reload, such as the one
                        // after deleting the game, does not apply them a second time.
                        intent.removeExtra("spot_key_id");
                    }
                    getGuideInfoById(id, hasDownloaded, dataListener);
                }else{

                    // A guide found locally is reported at once with (false, true), before any
                    // server reply. If the later refresh succeeds, onLoaded runs a second time
                    // with (true, false), so loadData can run twice for one load.
                    dataListener.onLoaded(false, true);

                    if(shouldDownload){
                        getGuideInfoById(id, hasDownloaded, dataListener);
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                    }

                    if(intent.hasExtra("spot_key_id")){
                        int spotKeyId = intent.getIntExtra("spot_key_id", -1);
                        intent.removeExtra("spot_key_id");
                        startProceed(id,spotKeyId);
                    }
                }

                if(intent.hasExtra("actions")){
                    action = intent.getBooleanExtra("actions", false);
                    intent.removeExtra("actions");
                }

                if(intent.hasExtra("to_guide_comment")){
                    jumpToGuideComment = intent.getBooleanExtra("to_guide_comment", false);
                    intent.removeExtra("to_guide_comment");
                }

                if(intent.hasExtra("to_guide_self_comment")){
                    jumpToSelfComment = intent.getBooleanExtra("to_guide_self_comment", false);
                    intent.removeExtra("to_guide_self_comment");
                }
            }
        }
    }

    public void getGuideInfoById(final int targetId, final boolean hasDownloaded, final DataListener dataListener){
        ArrayList<NameValuePair> params = new ArrayList<>();
        UserObject userO = getUserObject();
        long userId = -1;
        // With no user object, -1 is sent as the user_id.
        if(userO != null) userId = userO.getUserId();
        params.add(new BasicNameValuePair("guide_id", Integer.toString(targetId)));
        params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        params.add(new BasicNameValuePair("mode", "view"));
        getGuideInfo(this, params, new GuideInfoListener() {
            @Override
            public void onDownloaded(final int rtnCode, final ArGame guideInfoT) {
                // The reply can arrive after the activity has started finishing. Skipping it then
                // avoids touching views and toasts of a closing screen.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 2 with a guide object is the only path that replaces guideInfo.
                            // When a local copy exists, every failure code keeps the local data
                            // and leaves the screen open. Codes 1 and 3 close the activity only
                            // when there is no local copy.
                            if(rtnCode == 2){
                                if(guideInfoT != null){
                                    guideInfo = guideInfoT;
                                    dataListener.onLoaded(true,!hasDownloaded);
                                }else{
                                    dataProgress.setVisibility(View.GONE);

                                    if(!hasDownloaded){
                                        dataWarning.setVisibility(View.VISIBLE);
                                    }
                                }
                            }else if(rtnCode == 0){
                                dataProgress.setVisibility(View.GONE);

                                if(!hasDownloaded){
                                    dataWarning.setVisibility(View.VISIBLE);
                                }
                            }else if(rtnCode == 1){
                                dataProgress.setVisibility(View.GONE);
                                if(!hasDownloaded){
                                    Toast.makeText(getApplicationContext(), R.string.guide_not_exist, Toast.LENGTH_LONG).show();
                                    finishActivity();
                                }
                            }else if(rtnCode == 3){
                                dataProgress.setVisibility(View.GONE);
                                if(!hasDownloaded){
                                    Toast.makeText(getApplicationContext(), R.string.guide_not_public, Toast.LENGTH_LONG).show();
                                    finishActivity();
                                }
                            }else{
                                dataProgress.setVisibility(View.GONE);
                                if(!hasDownloaded){
                                    dataWarning.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.deleteGame:
                customDialog = SystemDialog.getDefaultDialogForm2(this, getString(R.string.notice), getString(R.string.delete_game_warning), getString(R.string.cancel), null, getString(R.string.confirm), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {



                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                new DBDeleteGameDataAsyncTask(GuideInfoActivity.this, new DBDeleteGameDataAsyncTask.DBDeleteGameDataMethod() {
                                    @Override
                                    public void afterDBDeleteGameData(String result) {
                                        DBDeleteGameDataAsyncTask.progressDialog.dismiss();

                                        if(result.equals("success")){
                                            Toast.makeText(GuideInfoActivity.this, getString(R.string.delete_game_success), Toast.LENGTH_SHORT).show();

                                            // Broadcasts the deleted guide's id with update_status
                                            // 1 so that listening screens can update their guide
                                            // lists.
                                            Intent intent = new Intent("update_guide_list");
                                            // guideInfo must be set here, because the delete was
                                            // started with its id.
                                            intent.putExtra("guide_id", guideInfo.id);
                                            intent.putExtra("update_status", 1);
                                            LocalBroadcastManager.getInstance(GuideInfoActivity.this).sendBroadcast(intent);

                                            // The local data is now deleted, so this reload no
                                            // longer finds the id locally and fetches the guide
                                            // from the server. The consumed intent extras are not
                                            // applied again.
                                            loadGuideInfo();
                                        }
                                    }
                                }, guideInfo.id);

                            }
                        };

                        if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
                        // The listener is stored under the same request code 3 that is passed to
                        // requestPermission, so both calls must keep the same number.
                        permissionListenerHashMap.put(3, permissionListener);

                        PermissionUtils.requestPermission(GuideInfoActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, getString(R.string.permission_request_download), 3, permissionListener);

                    }
                });
                customDialog.show();
                return true;
            case R.id.deleteRecord:

                // Guides in puzzle mode need a password to reset. A null guideInfo or mode falls
                // through to the plain reset.
                if(guideInfo != null && guideInfo.mode != null && ("puzzle".equals(guideInfo.mode))){
                    showPuzzleResetDialog();
                }else{
                    showResetDialog();
                }

                return true;
            case R.id.qrDisplay:
                if(guideInfo != null){
                    String imgUrlToBeInspected = "https://guides.example/guide/"+guideInfo.id+"/preview";

                    Intent intent = new Intent(this, ImagePagerActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("img", imgUrlToBeInspected);
                    intent.putExtra("selected", 0);
                    startActivity(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showResetDialog(){
        // The previous dialog is dismissed before its reference is overwritten. Otherwise it would
        // remain on screen with nothing left to close it.
        if(customDialog != null) customDialog.dismiss();
        customDialog = SystemDialog.getDefaultDialogForm2(this, getString(R.string.notice), getString(R.string.delete_record_warning), getString(R.string.cancel), null, getString(R.string.confirm), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() {
            @Override
            public void systemDialogOnClick() {
                callGuideRestart();
            }
        });
        customDialog.show();
    }

    private void callGuideRestart(){
        try{
            showProgressDialog();

            JSONObject userp = new JSONObject();
            String userToken = "";
            if(StaticVarRestore.userO != null){
                userToken = StaticVarRestore.userO.getUserToken();
            }else{
                //如果沒有取到userToken，要再去DB撈一遍
                CallDBSQLMethod.getUserTokenData(this);
                if(StaticVarRestore.userO != null) userToken = StaticVarRestore.userO.getUserToken();
            }
            userp.put("user_token", userToken);

            long guideId = -1;
            // With no guide loaded, -1 is sent as the guide_id.
            if(guideInfo != null) guideId = guideInfo.id;

            userp.put("guide_id", guideId);

            JsonObjectRequest jsonr = new JsonObjectRequest(Request.Method.POST, "https://guides.example/api/user/guide/restart", userp, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            closeProgressDialog();

                            // stays true unless the server confirmed the restart
                            boolean showError = true;
                            String message = getString(R.string.network_message);
                            try{
                                String rtnCode = response.getString("RtnCode");
                                // The local record is deleted only after the server answers "S".
                                // For any other code, the server's RtnMessage is shown. If parsing
                                // fails, the generic network message stays.
                                if("S".equals(rtnCode)){
                                    showError = false;
                                    new DBDeleteGameRecordAsyntask(GuideInfoActivity.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod() {
                                        @Override
                                        public void afterDBDeleteGameRecord(String result) {
                                            DBDeleteGameRecordAsyntask.progressDialog.dismiss();
                                            if(result.equals("success")){
                                                Toast.makeText(GuideInfoActivity.this, getString(R.string.clear_record_success), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }, guideInfo.id);
                                }else{
                                    message = response.getString("RtnMessage");
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            if(showError) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                }
            });

            MySingleton.getInstance(this).addToRequestQueue(jsonr);

        }catch(JSONException e){
            closeProgressDialog();
            e.printStackTrace();
        }
    }

    private void showPuzzleResetDialog(){
        if(customDialog != null) customDialog.dismiss();

        customDialog = SystemDialog.getDefaultInputDialog(this, getString(R.string.puzzle_reset_password_hint_title), getString(R.string.puzzle_reset_password_hint_content), null, null, null, new SystemDialog.SystemDialogInputMethod() {
            @Override
            public void systemDialogOnInput(String input) {
                // Null or empty input is ignored. No request is sent, and this code does not
                // dismiss the dialog.
                if(input != null && input.length() > 0){

                    if(customDialog != null) customDialog.dismiss();

                    showProgressDialog();
                    callPuzzleReset(new ResetListener() {
                        @Override
                        public void onReset(final String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    // a failed request delivers no response body
                                    if(result == null){
                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    try{
                                        JSONObject json = new JSONObject(result);
                                        String rtnCode = json.getString("RtnCode");
                                        if("S".equals(rtnCode)){
                                            //刪除成功
                                            new DBDeleteGameRecordAsyntask(GuideInfoActivity.this, new DBDeleteGameRecordAsyntask.DBDeleteGameRecordMethod() {
                                                @Override
                                                public void afterDBDeleteGameRecord(String result) {
                                                    DBDeleteGameRecordAsyntask.progressDialog.dismiss();
                                                    if(result.equals("success")){
                                                        Toast.makeText(GuideInfoActivity.this, getString(R.string.clear_record_success), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, guideInfo.id);
                                        }else if("F3".equals(rtnCode)){
                                            //密碼錯誤
                                            Toast.makeText(getApplicationContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                                        }else{
                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                        }
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }, input);
                }
            }
        });
        customDialog.show();
    }

    interface ResetListener{
        void onReset(String result);
    }

    private void callPuzzleReset(final ResetListener resetListener, final String password){
        // This runs on a separate thread because the token fallback reads the database. The
        // request itself is still handed to the shared queue.
        puzzleReset = new Thread(new Runnable() {
            @Override
            public void run() {

                String userToken = null;
                if(StaticVarRestore.userO != null){
                    userToken = StaticVarRestore.userO.getUserToken();
                }

                if(userToken == null){
                    //如果沒有取到userToken，要再去DB撈一遍
                    userToken = CallDBSQLMethod.getUserTokenData(GuideInfoActivity.this);
                }

                ArrayList<NameValuePair> arrayList = new ArrayList<>();
                arrayList.add(new BasicNameValuePair("guide_id", Long.toString(guideInfo.id)));
                arrayList.add(new BasicNameValuePair("user_token", userToken));
                arrayList.add(new BasicNameValuePair("code", password));

                final String postData = ApiConnection.convertPostData(arrayList);

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://guides.example/api/puzzle/user/progress/reset",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Success and failure both go through onReset. A null result marks
                                // a failed request, and the caller checks for it first.
                                if(resetListener != null) resetListener.onReset(response);

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(resetListener != null) resetListener.onReset(null);
                            }
                        }
                ){
                    // The form-encoded string is sent as the raw body, because Volley builds a
                    // request body only from getParams, which is not overridden here.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return postData.getBytes();
                    }
                };

                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);

            }
        });

        puzzleReset.start();
    }

    /**
     * If no guide is available when onLoaded runs, the progress spinner is replaced by the warning
     * view and loadData is not called.
     */
    private void loadGuideInfo(){
        loadGuideFromIntent(new DataListener() {
            @Override
            public void onLoaded(boolean shouldDownload, boolean hasImg) {
                if(guideInfo != null){
                    loadData(shouldDownload,hasImg);
                    dataLoading.setVisibility(View.GONE);
                }else{
                    dataProgress.setVisibility(View.GONE);
                    dataWarning.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void updateDownloadProgress(){
        // The update is posted to the handler so it can be requested from any thread. The progress
        // value is read when the runnable runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int progressInt = StaticVarRestore.downloadProgress;
                String updateText = progressInt+"%";
                // Below 80 the cancel label is shown, and from 80 the install label. For example,
                // 45 gives "45% | " followed by the cancel text, and 80 gives "80% | " followed by
                // the install text.
                if(progressInt < 80){
                    updateText += " | "+getString(R.string.download_cancel_status);
                }else{
                    updateText += " | "+getString(R.string.install_status);
                }
                downloadBtn.setText(updateText);
            }
        });
    }

}
