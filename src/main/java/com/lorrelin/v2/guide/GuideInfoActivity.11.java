package com.lorrelin.v2.guide;
import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.map.TreasureMap;
import com.lorrelin.map.TreasureMixMap;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.talkback.EBTEntry;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.OnlineGroupMatch;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Entry point for a fetched guide: the shown caller treats a non-null game as success and
 * otherwise reads returnCode (0 network failure, 1 missing, 3 not public, any other value no
 * result).
 */
public class GuideInfoActivity extends ImmersiveActivity {

    boolean first;
    Thread getGuideInfo;
    BluetoothAdapter mBLEAdapter;
    Dialog gpsCheckDialog, permissionDialog;
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    boolean inProcess;
    boolean end;

    public interface GuideInfoListener{
        void onDownloaded(int returnCode, ArGame game);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Stays null for request codes not listed here, so the refusal dialog would then open with
        // no message.
        String fRefuseMsg = null;
        switch (requestCode){
            case 1 :
                fRefuseMsg = getString(R.string.permission_request_guide);
                break;
            case 2 :
            case 3 :
                fRefuseMsg = getString(R.string.permission_request_download);
                break;
            case 4 :
                fRefuseMsg = getString(R.string.permission_request_guide_data);
                break;
            case 5 :
                // Code 5 is handled by neither a refusal dialog nor a registered listener; its
                // result is ignored here.
                return;
        }
        final String fRefuseMsgFinal = fRefuseMsg;

        // shown when a permission was refused: points the user to the app settings
        PermissionUtils.PermissionListener denial = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Dismissed first so that repeated refusals never stack a second dialog over the
                // first.
                if(permissionDialog != null){
                    permissionDialog.dismiss();
                }
                permissionDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this, getString(R.string.helpful_tips),
                        fRefuseMsgFinal, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent i=new Intent();
                                i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
        }, getString(R.string.cancel), null);
                if(permissionDialog != null){
                    permissionDialog.show();
                }
            }
        };

        // Grant only if every permission in the request was granted; one denial sends the whole
        // request to the refusal dialog.
        if(grantResults.length>0) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                if(permissionListenerHashMap == null){
                    return;
                }
                // Resumes the step registered under this request code by proceedActivity (1 for
                // location, 4 for storage).
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else{
                denial.onPermissionGranted();
            }
        }
        else{
            denial.onPermissionGranted();
        }
    }

    /**
     * Looks up a guide by id. When downloadHandle is set, it opens the guide with actions only if
     * it is not already downloaded; echoResult controls whether failures are toasted.
     */
    public void getGameInfoViewsById(final int gameId, final boolean downloadHandle, final boolean echoResult){
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        UserObject userObject = getUserObject();
        // No signed-in user is sent as user_id -1 rather than omitting the field.
        long userId = userObject != null ? userObject.getUserId() : -1;
        nameValuePairs.add(new BasicNameValuePair("guide_id", Integer.toString(gameId)));
        nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
        nameValuePairs.add(new BasicNameValuePair("mode", "view"));

        getGuideInfo(this, nameValuePairs, new GuideInfoListener() {
            @Override
            public void onDownloaded(int returnCode, final ArGame game) {
                final String message;
                // Read before switching to the UI thread, so the SQLite query stays off the main
                // thread. The list may be null, and that counts as nothing downloaded.
                final ArrayList<ArGame> sqLiteGameList = CallDBSQLMethod.getMyDownloadGameList(GuideInfoActivity.this, -1);

                if(game!=null) {
                    // A found guide gives no toast even when echoResult is set.
                    message = null;
                    //get the game in main thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (downloadHandle) {
                                boolean found = false;
                                if (sqLiteGameList != null) {
                                    for (ArGame gameObj : sqLiteGameList) {
                                        // Matched by id alone; an already-downloaded guide opens
                                        // nothing and shows no message.
                                        if (gameObj.id == game.id) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    getGameInfoViews(game, true);
                                }
                            } else {
                                getGameInfoViews(game);
                            }
                        }
                    });
                }
                else{
                    // Code 2 falls through to the generic no-result message, the same as any other
                    // unlisted value.
                    if (returnCode == 0) {
                        message = getString(R.string.network_message);
                    } else if (returnCode == 1) {
                        message = getString(R.string.guide_not_exist);
                    } else if (returnCode ==3){
                        message = getString(R.string.guide_not_public);
                    }
                    else {
                        message = getString(R.string.no_search_result);
                    }
                }
                if(echoResult && message != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reopens this same activity for the given guide id; the zero transition makes the swap appear
     * in place.
     */
    public void getGameInfoViews(ArGame game){
        Intent openGameIntent = new Intent(GuideInfoActivity.this, GuideInfoActivity.class);
        openGameIntent.putExtra("id" ,game.id);
        startActivity(openGameIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same as the public overload but also sets the "actions" extra to true.
     */
    private void getGameInfoViews(ArGame game, boolean action){
        Intent openGameIntent = new Intent(GuideInfoActivity.this, GuideInfoActivity.class);
        openGameIntent.putExtra("id" ,game.id);
        openGameIntent.putExtra("actions" ,true);
        startActivity(openGameIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Runs the launch chain for the current guide. Storage permission (code 4) comes first, then
     * location (code 1) unless guideType is 4, then the screen for guideType opens.
     */
    private void proceedActivity(boolean first){
        this.first = first;
        GamePlayObject mGame = StaticVarRestore.gamePlayO;
        // Without a restored game there is nothing to launch, so the busy flag is cleared to allow
        // another attempt.
        if(mGame == null){
            inProcess = false;
            return;
        }
        // Final copy so the nested listener can read the argument.
        final boolean fitst = first;
        final int guideType = mGame.getIndoor();
        final String mode = mGame.getMode();

        final PermissionUtils.PermissionListener downloadPermissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                final PermissionUtils.PermissionListener gpsBLEPermissionListener = new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if(fitst == true){
                            // Records on the first run that Bluetooth is the user's own setting;
                            // it is set to false below whenever this screen turns the adapter on
                            // itself.
                            StaticVarRestore.userBluetoothSwitch = true;
                        }
                        // True on API 24 (N) and later; only guideType 1 uses it, to skip the
                        // location check on older releases.
                        boolean overLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

                        UserObject userObject = getUserObject();
                        // Without a user, puzzle mode still starts matching, with an empty token.
                        String userToken = userObject != null ? userObject.getUserToken() : "";

                        // guideType selects the map screen to open; puzzle mode goes to online group matching
                        if(!"puzzle".equals(mode) && guideType != 0 && isExploreByTouchEnabled()){
                            Intent intent = new Intent(GuideInfoActivity.this, EBTEntry.class);
                            // FORWARD_RESULT passes the started screen's result back to whoever
                            // started this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                        } else {
                            switch (guideType){
                                case 0 :
                                    // The dialog only asks for a location source when both GPS and
                                    // network location are off. Its button then continues to the
                                    // same screen as the else branch.
                                    if (!LocationUtils.checkGpsStatus(getApplicationContext()) &&
                                            !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, GpsMapActivity.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        // Shown only if not already visible, though each pass
                                        // builds a new dialog and replaces the field.
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, GpsMapActivity.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                case 1 :
                                    if (overLollipop
                                            && !LocationUtils.checkGpsStatus(getApplicationContext())
                                            && !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                // Types 1 and 2 need Bluetooth and turn it on
                                                // directly; types 0, 3 and 4 leave it as is.
                                                if(!mBLEAdapter.isEnabled()){
                                                    StaticVarRestore.userBluetoothSwitch = false;
                                                    mBLEAdapter.enable();
                                                }
                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMap.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if(!mBLEAdapter.isEnabled()){
                                            StaticVarRestore.userBluetoothSwitch = false;
                                            mBLEAdapter.enable();
                                        }
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMap.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                case 2 :
                                    if (!LocationUtils.checkGpsStatus(getApplicationContext()) &&
                                            !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                if(!mBLEAdapter.isEnabled()){
                                                    StaticVarRestore.userBluetoothSwitch = false;
                                                    mBLEAdapter.enable();
                                                }

                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if(!mBLEAdapter.isEnabled()){
                                            StaticVarRestore.userBluetoothSwitch = false;
                                            mBLEAdapter.enable();
                                        }
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                case 3 :
                                    if (!LocationUtils.checkGpsStatus(getApplicationContext()) &&
                                            !LocationUtils.checkNetworkStatus(getApplicationContext())) {
                                        final String fUserToken = userToken;
                                        gpsCheckDialog = LocationUtils.locationSourceCheckDialog(GuideInfoActivity.this, new LocationUtils.GpsDialogMethod() {
                                            @Override
                                            public void onGpsDialogButtonClick() {
                                                if ("puzzle".equals(mode)) {
                                                    Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                                    i.putExtra("user_token", fUserToken);
                                                    i.putExtra("guide_id", mGame.getGameId());
                                                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(i);
                                                } else {
                                                    Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                                    treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                    startActivity(treaIntent);
                                                }
                                            }
                                        });
                                        if (!gpsCheckDialog.isShowing()) {
                                            gpsCheckDialog.show();
                                        }
                                    } else {
                                        if ("puzzle".equals(mode)) {
                                            Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                            i.putExtra("user_token", userToken);
                                            i.putExtra("guide_id", mGame.getGameId());
                                            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(i);
                                        } else {
                                            Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMixMap.class);
                                            treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(treaIntent);
                                        }
                                    }
                                    break;
                                // Type 4 skips both the location check and the location permission
                                // request.
                                case 4 :
                                    if ("puzzle".equals(mode)) {
                                        Intent i = new Intent(GuideInfoActivity.this, OnlineGroupMatch.class);
                                        i.putExtra("user_token", userToken);
                                        i.putExtra("guide_id", mGame.getGameId());
                                        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(i);
                                    } else {
                                        Intent treaIntent = new Intent(GuideInfoActivity.this, TreasureMap.class);
                                        treaIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(treaIntent);
                                    }
                                    break;
                                // Unknown guide types open nothing; inProcess is still cleared
                                // after the toast.
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.under_development, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                        inProcess = false;
                    }
                };
                // Type 4 needs no location, so the map step runs right away with no permission
                // request.
                if(guideType == 4){
                    gpsBLEPermissionListener.onPermissionGranted();
                } else {
                    if(permissionListenerHashMap == null){
                        permissionListenerHashMap = new HashMap<>();
                    }
                    // Registered under code 1 so onRequestPermissionsResult can resume this step
                    // after the system prompt.
                    permissionListenerHashMap.put(1, gpsBLEPermissionListener);
                    PermissionUtils.requestPermission(GuideInfoActivity.this, new String [] {Manifest.permission.ACCESS_FINE_LOCATION},getString(R.string.permission_request_guide), 1, gpsBLEPermissionListener);
                }
            }
        };

        if(permissionListenerHashMap == null){
            permissionListenerHashMap = new HashMap<>();
        }
        // Must match the request code passed below, or a granted result would find no listener for
        // it.
        permissionListenerHashMap.put(4, downloadPermissionListener);
        PermissionUtils.requestPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                getString(R.string.permission_request_guide_data), 4, downloadPermissionListener);
        // Cleared right after the requests are issued; the permission callbacks may still run
        // later.
        inProcess=false;
    }

    /**
     * Shows the guide intro and plays its voice track from a local mp3 cache, downloading it when
     * missing or when its URL changed. The progress dialog opened here is closed on every path.
     */
    public void initialUrlMediaPlayer(String gameName, final String name, final String intro, final String[] images, final String video, final String videoPreview
            , final String voiceUrl, final boolean autoPlay){
        showProgressDialog();
        // Reset on each call before any playback starts.
        end = false;
        if(voiceUrl != null && voiceUrl.length()>0) {
            final String fileName = gameName;
            // The cache file is named after the game. For example, a game named "Park" maps to
            // AUDIO_FOLDER_PATH + "Park.mp3", so two guides with the same name share one file.
            final String path = Constant.AUDIO_FOLDER_PATH+fileName+".mp3";
            boolean checkFileExist = FilesMkdir.checkFileExist(path);
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // the saved url differs from the current one when the audio has changed on the server
            String mapSave = sharedPreferences.getString("audio_"+fileName, null);
            // With no saved URL, an existing file is reused as is. With saved "u1" and a current
            // URL of "u2", it is downloaded again.
            boolean needReDownload = mapSave != null && !mapSave.equals(voiceUrl);
            if(checkFileExist && !needReDownload){
                startMediaPlay(name, intro, images, video, videoPreview, Uri.parse(path), autoPlay);
                closeProgressDialog();
            }
            else {
                executeFileDownload(new DataMatchingMethod() {
                    @Override
                    public void onDataResponse(String response) {
                        if("success".equals(response)) {
                            // Checked again because a successful response does not by itself
                            // guarantee the file was written.
                            boolean checkFileExist = FilesMkdir.checkFileExist(path);
                            if (checkFileExist) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Saved only after the file exists, so a failed download never
                                // marks the new URL as cached.
                                editor.putString("audio_" + fileName, voiceUrl);
                                editor.apply();
                                // If the download succeeds but no file is found, nothing plays and
                                // no message is shown; only the progress dialog closes.
                                startMediaPlay(name, intro, images, video, videoPreview, Uri.parse(path), autoPlay);
                            }
                        }
                        else{
                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                        }
                        closeProgressDialog();
                    }
                }, voiceUrl, path, Constant.AUDIO_FOLDER_PATH);
            }
        }
        else{
            // A null or empty voice URL still opens the player with a null audio Uri.
            startMediaPlay(name, intro, images, video, videoPreview, null, autoPlay);
            closeProgressDialog();
        }
    }
}
