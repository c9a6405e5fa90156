/*
 * Runs the app's start-up screen. It shows a welcome cover, can move the external .Lorrelin folder
 * into the app folder, checks for a required app update and for new type tables, then signs the
 * user in and opens the home screen. Control moves through chained callbacks: onResume starts the
 * file move or resumeAction, resumeAction runs the version check, then checkDataUpdate, then
 * getDatabaseTypeList, which leads to loginActions and executeTokenLogin. A valid stored token
 * opens the home screen directly; otherwise onSkipLoginClick gets a guest account, stores it in
 * the user_data table and passes the response to getNewUserData. Work runs on plain threads and
 * Volley callbacks, with UI changes sent back through runOnUiThread or postHandler, and the leave
 * flag set on back press stops the token and sign-in callbacks from opening the next screen.
 */
package com.lorrelin.entrance;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBCheckGetUserTokenAsynctask;
import com.lorrelin.asynctask.DBGetGameSpinnerDataAsyntask;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.file.FilesMove;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.talkback.EBTHomeList;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.HomePageActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ImmersiveActivity {
    public final String TAG = "LoginActivity";

    /**
     * Dialog for the "open settings" prompt shown after a refused permission;
     * onRequestPermissionsResult dismisses the one already held before replacing it, so only one
     * is on screen.
     */
    Dialog permissionDialog;

    /**
     * Static flag that is true between onStart and onStop, so code outside this class can tell
     * whether the start-up screen is visible.
     */
    public static boolean activityRunning;

    /**
     * Each field holds the latest worker thread started by checkApkUpdate or checkDataUpdate.
     */
    Thread checkApk;
    Thread checkDataUpdate;

    /**
     * Views looked up in setBackground; progressBarView stays visible until a cover image has
     * loaded or a cover download begins.
     */
    LinearLayout lorreLinLogoView;

    View progressBarView;
    ImageView loadingImageView;

    /**
     * Starts at -1; getNewUserData picks its error toast from this value and shows one only for 0
     * or 1.
     */
    int currentView = -1;

    /**
     * Thread that moves the external folder into the app folder; started by moveFiles once storage
     * permission is granted.
     */
    Thread moveThread;

    /**
     * Set in onCreate and cleared in executeTokenLogin, so loginActions starts the token login at
     * most once per activity instance even if the type list is loaded again.
     */
    private boolean isTokenLoginStart = false;
    private boolean isGettingUserData = false;

    /**
     * True until the first onResume, so the start-up chain runs once; the no-network dialog sets
     * it back to true so that returning from settings runs the chain again.
     */
    private boolean isOnCreate = true;

    boolean isBackAvailable = false;

    /**
     * Kept as a field because Picasso holds Target objects only weakly, so a local one could be
     * collected before the download ends; it also receives the version and URL before each load so
     * it can store them with the saved image.
     */
    MyTarget myTarget = new MyTarget();
    /**
     * Maps a request code to the listener to run once all permissions asked under that code are
     * granted; created lazily in moveFiles.
     */
    HashMap<Integer, PermissionListener> permissionListenerHashMap;

    /**
     * Set by backAction; callbacks that arrive after the user pressed back check it and skip
     * opening the next screen.
     */
    boolean leave = false;

    /**
     * The forced-update or no-network dialog, kept so an existing one can be dismissed before
     * another is shown.
     */
    Dialog customDialog;

    /**
     * Created with the activity on the main thread, so Runnables posted to it from worker threads
     * run on the main thread.
     */
    Handler postHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        BitmapUtils.getGridItemSize(this);

        // Clears the user cached in static state, so the version check and sign-in build the user
        // again from the database or the server.
        StaticVarRestore.userO = null;

        leave = false;

        // When the launcher starts the app while its task already exists, this instance would sit
        // on top of that task; finishing it brings the existing task back instead of running a
        // second start-up flow.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w(TAG, "Activity is not the root.  Finishing Activity.");
                finish();
                return;    // Activity creation failed, no need to further initialize.
            }
        }

        isBackAvailable = false;
        // Arms loginActions so the token login can run once the type list is ready.
        isTokenLoginStart = true;

        /**設置背景*/
        setBackground();


        BitmapUtils.getGridItemSize(this);
        // Later readers expect a non-null list even if loading the type list fails;
        // getDatabaseTypeList replaces it on success.
        if (StaticVarRestore.typeList == null) {
            StaticVarRestore.typeList = new ArrayList<>();
        }
    }

    /**
     * Returns true only when the move has not yet been recorded as done and the external .Lorrelin
     * folder exists; once the preference flag is set it returns false without touching storage.
     */
    private boolean checkFiles() {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("target_29_file_space_transfer_record", false)) {
            return false;
        } else {
            boolean isFilesExist = FilesMkdir.checkFileExist(Environment.getExternalStorageDirectory() + "/.Lorrelin/");
            return isFilesExist;
        }
    }

    /**
     * Asks for storage permission under request code 1 and, once granted, moves the external
     * folder into Constant.FOLDER_PATH on a worker thread while the loginMsg text shows percent
     * progress. moveFilesListener.onMoved runs on that worker thread after success and after any
     * exception, so start-up continues either way; the caller switches to the UI thread itself.
     */
    private void moveFiles(final MoveFilesListener moveFilesListener) {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                final TextView loginMsg = findViewById(R.id.loginMsg);
                // Shows 0% at once so the message is visible before the first progress callback.
                loginMsg.setText(getString(R.string.android_update_handle_hint) + "0%");
                loginMsg.setVisibility(View.VISIBLE);
                moveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String storagePath = Environment.getExternalStorageDirectory() + "/.Lorrelin/";
                        final String appSpecialPath = Constant.FOLDER_PATH;
                        try {
                            Log.e("MOVE", "START");
                            // The total size is read before moving so progress can be shown as a
                            // share of it.
                            final long fileSize = FilesMove.dirSize(new File(storagePath));

                            FilesMove.moveDirectory(new File(storagePath), new File(appSpecialPath), new FilesMove.ProgressListener() {
                                long totalCounter = 0;
                                DecimalFormat formatter = new DecimalFormat("#0");

                                @Override
                                public void onProgress(int writeCounter) {
                                    totalCounter += writeCounter;
                                    // Percent is bytes so far divided by one hundredth of the
                                    // total, rounded by the "#0" pattern; for example 500,000 of
                                    // 2,000,000 bytes gives 500000 / 20000 = 25, shown as "25%".
                                    final String progressString = formatter.format(((double) totalCounter / ((double) fileSize / 100)));
                                    // onProgress runs on the move thread, so the text view is
                                    // updated through the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loginMsg.setText(getString(R.string.android_update_handle_hint) + progressString + "%");
                                        }
                                    });
                                }
                            });
                            //紀錄搬移完成
                            SharedPreferences preferences =
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            // The flag is written before the external folder is deleted, so
                            // checkFiles returns false from now on even if deletion stops partway.
                            editor.putBoolean("target_29_file_space_transfer_record", true);
                            editor.apply();
                            Log.e("DELETE", "START");
                            // Deletion happens only after the move returned; an exception during
                            // the move skips it and leaves the external files in place.
                            FilesFolderDelete.deleteDirectory(new File(storagePath));
                            Log.e("MOVE & DELETE", "COMPLETE");
                            moveFilesListener.onMoved();
                        } catch (final Exception e) {
                            e.printStackTrace();
                            moveFilesListener.onMoved();
                        }
                    }
                });
                moveThread.start();
            }
        };
        if (permissionListenerHashMap == null) {
            permissionListenerHashMap = new HashMap<>();
        }
        // Registered before asking so onRequestPermissionsResult can find it under the same code.
        permissionListenerHashMap.put(1, permissionListener);
        requestPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, getString(R.string.android_update_handle_permission), 1, permissionListener);
    }

    /**
     * If any permission is missing, shows a non-cancelable explanation dialog whose confirm button
     * starts the system request with requestCode, and the answer arrives in
     * onRequestPermissionsResult. If all are already granted, the listener runs at once on the
     * calling thread and no dialog appears.
     */
    public void requestPermission(final Activity activity, final String[] permissions, final String msg, final int requestCode, final PermissionListener permissionListener) {
        if (!PermissionUtils.isPermissionGranted(activity, permissions)) {
            Dialog permissionDialog = SystemDialog.getDefaultDialogForm1(activity, activity.getString(R.string.helpful_tips), msg, activity.getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }, null, null);
            permissionDialog.setCancelable(false);
            if (permissionDialog != null) {
                permissionDialog.show();
            }
        } else {
            if (permissionListener != null) {
                permissionListener.onPermissionGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String fRefuseMsg = null;
        switch (requestCode) {
            // Only request code 1 has a refusal message; any other code leaves it null.
            case 1:
                fRefuseMsg = getString(R.string.android_update_handle_permission);
                break;
        }
        final String fGetRefuseMsg = fRefuseMsg;
        // The PermissionUtils listener type serves here only as a holder for showing the settings
        // dialog; it is called directly below, not by a permission grant.
        PermissionUtils.PermissionListener jumpToSettingListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
                permissionDialog = SystemDialog.getDefaultDialogForm1(LoginActivity.this, getString(R.string.helpful_tips), fGetRefuseMsg, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this app's own details page, where the user can grant the
                        // permissions by hand.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }, getString(R.string.cancel), new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        LoginActivity.this.finish();
                    }});
                if (permissionDialog != null) {
                    permissionDialog.show();
                }
            }
        };
        boolean isAllGranted = true;
        if (grantResults.length > 0) {
            // 判斷是否所有的權限都已經授權了
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                // 如果所有的權限都授權了
                if (permissionListenerHashMap == null) {
                    return;
                }
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else {
                jumpToSettingListener.onPermissionGranted();
            }
        } else {
            jumpToSettingListener.onPermissionGranted();
        }
    }


    /**
     * Callback stored per request code and run when all requested permissions are granted, either
     * right away in requestPermission or later from onRequestPermissionsResult.
     */
    public interface PermissionListener {
        void onPermissionGranted();
    }

    @Override
    protected void onStart() {
        LoginActivity.activityRunning = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        LoginActivity.activityRunning = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a hint to the runtime, which may ignore it.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 設置背景
     */
    private void setBackground() {
        final int fWelcome;
        int locale = LocationUtils.getCurrentLocale();
        // Code 1 selects the drawable named welcome_screen_en, code 3 selects welcome_screen_jp,
        // and any other value the default drawable.
        if (locale == 1) {
            fWelcome = R.drawable.welcome_screen_en;
        } else if (locale == 3) {
            fWelcome = R.drawable.welcome_screen_jp;
        } else {
            fWelcome = R.drawable.welcome_screen_default;
        }

        lorreLinLogoView = (LinearLayout) findViewById(R.id.lorreLinLogoView);
        progressBarView = findViewById(R.id.progressBarView);
        loadingImageView = (ImageView) findViewById(R.id.loadingImageView);

        /**Load welcome image*/
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String coverSwitch = preferences.getString("cover_switch", null);
        if (coverSwitch != null && coverSwitch.equals("S")) {
            // The local file is read without Picasso caching so a cover just replaced on disk is
            // not served from memory; width is 85% of the screen and height 0 keeps the aspect
            // ratio, so a 1080 px screen gives 1080 * 85 / 100 = 918 px.
            Picasso.with(this)
                    .load(Uri.parse("file://" + Constant.APP_IMAGE_FOLDER_PATH + "Lorrelin_app_cover.png"))
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .resize((StaticVarRestore.screenWidth * 85) / 100, 0)
                    .noFade()
                    .skipMemoryCache()
                    .into(loadingImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBarView.setVisibility(View.GONE);
                            /**執行動畫*/
                            Animation makeFadeIn = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_in);
                            makeFadeIn.setDuration(1500L);
                            loadingImageView.startAnimation(makeFadeIn);
                        }

                        @Override
                        public void onError() {
                            Picasso.with(LoginActivity.this).load(fWelcome).resize((StaticVarRestore.screenWidth * 85) / 100, 0).noFade().into(loadingImageView);
                            SharedPreferences preferences =
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            int version = preferences.getInt("cover_version", -1);
                            String url = preferences.getString("cover_url", null);
                            String coverSwitch = preferences.getString("cover_switch", null);
                            if (coverSwitch != null && coverSwitch.equals("S") && url != null && version >= 0) {
                                myTarget.setData(version, url);
                                Picasso.with(LoginActivity.this)
                                        .load(url)
                                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                                        .resize((StaticVarRestore.screenWidth * 85) / 100, 0)
                                        .noFade()
                                        .skipMemoryCache()
                                        .into(myTarget);
                            }
                        }
                    });
        } else {
            // No saved cover is switched on, so only the built-in image is shown; the server check
            // below can still switch one on.
            Picasso.with(this).load(fWelcome).resize((StaticVarRestore.screenWidth * 85) / 100, 0).noFade().into(loadingImageView);
        }

        /**update welcome image*/
        JsonObjectRequest coverImageGet = new JsonObjectRequest
                (Request.Method.GET, "https://api.app-service.example/api/appCoverImage", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Skips the check when the activity is already closing.
                        if (!isFinishing()) {
                            // Preferences and parsing are handled off the main thread; the Picasso
                            // load is sent back to the UI thread because into must be called
                            // there.
                            Thread logoChangeCheckThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SharedPreferences preferences =
                                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        final int localVersion = preferences.getInt("cover_version", -1);
                                        String resultCode = response.getString("resultCode");
                                        // getInt and getString throw JSONException for a missing
                                        // key, which the catch below absorbs, leaving the current
                                        // cover unchanged.
                                        final int version = response.getInt("version");
                                        final String coverUrl = response.getString("url");
                                        if (resultCode != null && coverUrl != null) {
                                            if (resultCode.equals("S")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Downloads only a newer cover; with no stored
                                                        // version localVersion is -1, so any server version
                                                        // of 0 or more, for example 3, counts as newer.
                                                        if (version > localVersion) {
                                                            myTarget.setData(version, coverUrl);
                                                            Picasso.with(LoginActivity.this)
                                                                    .load(coverUrl)
                                                                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                                                                    .resize((StaticVarRestore.screenWidth * 85) / 100, 0)
                                                                    .noFade()
                                                                    .placeholder(fWelcome)
                                                                    .resize((StaticVarRestore.screenWidth * 85) / 100, 0)
                                                                    .noFade()
                                                                    .skipMemoryCache()
                                                                    .into(myTarget);
                                                        }
                                                    }
                                                });
                                            } else if (resultCode.equals("F")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("cover_switch", "F");
                                                editor.apply();
                                                FilesFolderDelete.deleteDirectory(new File(Constant.APP_IMAGE_FOLDER_PATH));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            logoChangeCheckThread.start();
                        }
                    }
                }, new Response.ErrorListener() {
                    // A network error leaves the current cover and the stored preferences as they
                    // are.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        MySingleton.getInstance(this).addToRequestQueue(coverImageGet);
    }

    /**
     * 略過登入
     */
    public void onSkipLoginClick() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("login_type", "login_skip");
            jsonObject.put("client_os", InfoUtils.getClientOS());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, "https://api.app-service.example/api/user/sign", jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The response is handled on a new thread because it may download the user
                        // image and write to the database.
                        Thread userInfoThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String imagePath;
                                try {
                                    if (response.getString("result").equals("success")) {

                                        final String user_image = response.getString("user_image");

                                        imagePath = Constant.USER_FOLDER_PATH + "userImage.png";
                                        if (!FilesMkdir.checkFileExist(imagePath)) {
                                            if (NetworkUtils.checkConnectivityStatus(LoginActivity.this)) {
                                                imagePath = FilesMkdir.mkdirsImageUrlPathFile(LoginActivity.this, user_image,
                                                        Constant.USER_FOLDER_PATH, "userImage.png");

                                            }
                                        } else {
                                            imagePath = "file://" + imagePath;
                                        }


                                        ContentValues userValue = new ContentValues();
                                        userValue.put("user_token", response.getString("user_token"));
                                        userValue.put("user_name", response.getString("user_name"));
                                        userValue.put("user_intro", response.getString("user_intro"));
                                        userValue.put("user_image_uri", imagePath);
                                        // A new user row starts with gap_version 0.
                                        userValue.put("gap_version", 0);

                                        userValue.put("user_image", user_image);
                                        userValue.put("email", response.getString("email"));
                                        userValue.put("user_nickname", response.getString("user_nickname"));
                                        userValue.put("user_gender", response.getInt("user_gender"));
                                        userValue.put("user_birth", response.getString("user_birth"));
                                        userValue.put("user_auth", response.getString("user_auth"));
                                        userValue.put("account", response.getString("account"));
                                        userValue.put("fb_id", response.getString("fb_id"));
                                        userValue.put("google_id", response.getString("google_id"));
                                        userValue.put("pixnet_id", response.getString("pixnet_id"));
                                        // Stored as 1 only when the field is present, not null and
                                        // equal to 1; a missing, null or other value stores 0.
                                        userValue.put("user_information_email_receive", (response.isNull("user_information_email_receive") || response.getInt("user_information_email_receive") != 1) ? 0 : 1);
                                        userValue.put("is_valid", 0);
                                        CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "user_data", userValue);

                                        // Runs on this worker thread; the navigation inside it
                                        // goes through postHandler, which runs on the main thread.
                                        getNewUserData(response.toString());
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LoginActivity.this, getString(R.string.error_msg), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }


                                } catch (final Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LoginActivity.this, getString(R.string.network_message), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // Cleared on every path through the thread: success, non-success
                                // result or exception.
                                isGettingUserData = false;
                            }
                        });
                        userInfoThread.start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LoginActivity.this, getString(R.string.network_message), Toast.LENGTH_LONG).show();
                        isGettingUserData = false;
                    }
                });
        MySingleton.getInstance(LoginActivity.this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    private void backAction() {
        // Set before finishing so callbacks still in flight see it and do not start another
        // activity.
        leave = true;
        finish();
    }

    @Override
    protected void onResume() {

        if (isOnCreate) {
            isOnCreate = false;
            boolean isFileExist = checkFiles();
            if (isFileExist) {
                moveFiles(new MoveFilesListener() {
                    @Override
                    public void onMoved() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resumeAction();
                            }
                        });
                    }
                });
            } else {
                resumeAction();
            }
        }
        super.onResume();
    }

    /**
     * With a connection, runs the version check; a result with RtnCode "F" shows a dialog that
     * opens the returned URL and finishes, and the chain stops there. Any other result, including
     * null from a failed request, continues with checkDataUpdate and then getDatabaseTypeList
     * whatever the update result. Without a connection it goes straight to the local type list.
     */
    private void resumeAction() {
        if (NetworkUtils.checkConnectivityStatus(LoginActivity.this)) {

            checkApkUpdate(new DataMatchingMethod() {
                @Override
                public void onDataResponse(final String result) {

                    Thread checkDataThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isUpdate = false;
                            try {
                                // A null result from a failed request makes this constructor
                                // throw; the catch logs it and isUpdate stays false, so start-up
                                // continues.
                                final JSONObject jsonObject = new JSONObject(result);
                                String rtnCode = jsonObject.getString("RtnCode");
                                // "S" means no update is needed, so nothing is shown.
                                if ("S".equals(rtnCode)) {
                                } else if ("F".equals(rtnCode)) {
                                    isUpdate = true;
                                    JSONObject rtnData = jsonObject.getJSONObject("RtnData");
                                    final String message = rtnData.getString("message");
                                    final String url = rtnData.getString("url");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog has only a confirm button, which opens
                                            // the update URL and closes this screen.
                                            customDialog = SystemDialog.getDefaultDialogForm1(LoginActivity.this, LoginActivity.this.getString(R.string.notice), message, LoginActivity.this.getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                @Override
                                                public void systemDialogOnClick() {
                                                    Uri uri = Uri.parse(url);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    LoginActivity.this.startActivity(intent);
                                                    LoginActivity.this.finish();
                                                }
                                            }, null, null);
                                            customDialog.setCancelable(false);
                                            if (customDialog != null) {
                                                customDialog.show();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                            if (!isUpdate) {
                                checkDataUpdate(new DataMatchingMethod() {
                                    @Override
                                    public void onDataResponse(final String result) {
                                        // The result string is not checked, so the local type list
                                        // is read after both "success" and "fail".
                                        getDatabaseTypeList();
                                    }
                                });
                            }
                        }
                    });
                    checkDataThread.start();
                }
            });
        } else {
            getDatabaseTypeList();
        }
    }

    /**
     * 資料更新
     */
    private void checkDataUpdate(final DataMatchingMethod dataMatchingMethod) {
        checkDataUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // With no stored version row the request goes out without version parameters.
                    JSONObject jsonObject = CallDBSQLMethod.getUpdateVersion(LoginActivity.this);
                    if (jsonObject != null) {
                        nameValuePairs.add(new BasicNameValuePair("language_version_id", jsonObject.getString("language_version_id")));
                        // The stored game_type_version_id value is sent under the name
                        // guide_type_version_id.
                        nameValuePairs.add(new BasicNameValuePair("guide_type_version_id", jsonObject.getString("game_type_version_id")));
                    }
                    String checkUpdate = ApiConnection.addGetDataToUrl("https://api.app-service.example/api/update_list/new", nameValuePairs);
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                            (Request.Method.GET, checkUpdate, null, new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(final JSONObject response) {
                                            Thread checkNewUpdate = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    boolean dataCorrect = false;
                                                    try {
                                                        try {
                                                            // A value that reads as exactly the four characters
                                                            // null means no new list, and the existing table is
                                                            // kept.
                                                            if (response.getString("language_type").contains("null") && response.getString("language_type").length() == 4) {

                                                            } else {
                                                                JSONArray language_type;

                                                                language_type = response.getJSONArray("language_type");

                                                                // The table is emptied before inserting, so the
                                                                // returned list replaces the old rows instead of
                                                                // merging with them.
                                                                CallDBSQLMethod.clearTableData(LoginActivity.this, "language_type");
                                                                for (int i = 0; i < language_type.length(); i++) {
                                                                    ContentValues languageValue = ContentValuesParser.languageTypeDataParser(
                                                                            LoginActivity.this,
                                                                            language_type.getJSONObject(i));

                                                                    if (!CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "language_type", languageValue)) {
                                                                        dataMatchingMethod.onDataResponse("fail");
                                                                    }
                                                                }
                                                            }

                                                        } catch (Exception e) {
                                                        }
                                                        // Each list has its own catch, so a bad language
                                                        // list does not stop the type list or the version
                                                        // row from being processed.
                                                        try {
                                                            if (response.getString("guide_type").contains("null") && response.getString("guide_type").length() == 4) {

                                                            } else {
                                                                JSONArray guide_type = response.getJSONArray("guide_type");
                                                                CallDBSQLMethod.clearTableData(LoginActivity.this, "game_type");
                                                                for (int i = 0; i < guide_type.length(); i++) {
                                                                    ContentValues contentValues = ContentValuesParser.gameTypeDataParser(
                                                                            LoginActivity.this,
                                                                            guide_type.getJSONObject(i));

                                                                    if (!CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "game_type", contentValues)) {
                                                                        dataMatchingMethod.onDataResponse("fail");
                                                                    }
                                                                }
                                                            }

                                                        } catch (Exception e) {
                                                        }

                                                        // The version row takes version_id, -1 in the second
                                                        // position, and the two table versions returned by
                                                        // the server.
                                                        ContentValues contentValues = ContentValuesParser.updateDataParser(LoginActivity.this,
                                                                response.getInt("version_id"),
                                                                -1, response.getInt("language_version_id"), response.getInt("guide_type_version_id"));
                                                        // Updates the version row when one exists, otherwise
                                                        // inserts it.
                                                        if (CallDBSQLMethod.checkUpdateVersionExist(LoginActivity.this)) {
                                                            if (!CallDBSQLMethod.UpdateDataBaseData(LoginActivity.this, contentValues, "update_version", null)) {
                                                                dataMatchingMethod.onDataResponse("fail");
                                                            }
                                                        } else {
                                                            if (!CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "update_version", contentValues)) {
                                                                dataMatchingMethod.onDataResponse("fail");
                                                            }
                                                        }
                                                        // Reached only when the version fields parsed;
                                                        // insert failures above have already reported "fail"
                                                        // but do not change this flag.
                                                        dataCorrect = true;
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        dataMatchingMethod.onDataResponse("fail");
                                                    }

                                                    if (dataCorrect) {
                                                        dataMatchingMethod.onDataResponse("success");
                                                    } else {
                                                        dataMatchingMethod.onDataResponse("fail");
                                                    }
                                                }
                                            });
                                            checkNewUpdate.start();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dataMatchingMethod.onDataResponse("fail");
                                        }
                                    }

                            );

                    MySingleton.getInstance(LoginActivity.this).addToRequestQueue(jsonObjectRequest);


                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    dataMatchingMethod.onDataResponse("fail");
                }
            }
        });
        checkDataUpdate.start();
    }

    /**版本檢查*/
    private void checkApkUpdate(final DataMatchingMethod dataMatchingMethod) {
        checkApk = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    long userId = StaticVarRestore.tempUserId;
                    // With no cached user id or no loaded user object, the token data is read from
                    // the database and StaticVarRestore.tempUserId is read again afterwards.
                    if (userId <= 0 || StaticVarRestore.userO == null) {
                        CallDBSQLMethod.getUserTokenData(LoginActivity.this);
                        userId = StaticVarRestore.tempUserId;
                    }
                    // Zero or negative ids are sent as -1.
                    if (userId <= 0) {
                        userId = -1;
                    }
                    nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                    // is_valid is sent only when a user object is available.
                    if (StaticVarRestore.userO != null) {
                        nameValuePairs.add(new BasicNameValuePair("is_valid", Integer.toString(StaticVarRestore.userO.getIsValid())));
                    }
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    nameValuePairs.add(new BasicNameValuePair("version", Integer.toString(versionCode)));
                    String systemLanguage = LocationUtils.getSystemLocale();
                    nameValuePairs.add(new BasicNameValuePair("lang", systemLanguage));
                    nameValuePairs.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                    String checkUpdateUrl = ApiConnection.addGetDataToUrl("https://api.app-service.example/api/app/version/check", nameValuePairs);
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, checkUpdateUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String responseString) {
                                    if (dataMatchingMethod != null) {
                                        dataMatchingMethod.onDataResponse(responseString);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (dataMatchingMethod != null) {
                                dataMatchingMethod.onDataResponse(null);
                            }
                        }
                    });
                    MySingleton.getInstance(LoginActivity.this).addToRequestQueue(stringRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        checkApk.start();
    }

    /**
     * 類型表
     */
    public void getDatabaseTypeList() {
        new DBGetGameSpinnerDataAsyntask(LoginActivity.this, new DBGetGameSpinnerDataAsyntask.DBGetGameSpinnerDataMethod() {
            @Override
            public void afterDBCheckGameDataStatus(JSONObject result) {
                try {
                    // The "game_type" entry must hold an ArrayList; it replaces the empty list set
                    // in onCreate.
                    StaticVarRestore.typeList = (ArrayList) result.get("game_type");
                    loginActions();
                } catch (JSONException e) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (customDialog != null) {
                                    customDialog.dismiss();
                                }
                                //無網路連線調整網路設定
                                customDialog = SystemDialog.getDefaultDialogForm1(LoginActivity.this, getString(R.string.helpful_tips), getString(R.string.network_message), getString(R.string.GoNetworkSettings), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                            @Override
                                            public void systemDialogOnClick() {
                                                Intent settingsIntent = new Intent(
                                                        Settings.ACTION_WIRELESS_SETTINGS);
                                                LoginActivity.this.startActivity(settingsIntent);
                                                // Makes the next onResume, after returning from
                                                // settings, run the whole start-up chain again.
                                                isOnCreate = true;
                                            }
                                        },
                                        getString(R.string.no),
                                        new SystemDialog.SystemDialogMethod() {
                                            @Override
                                            public void systemDialogOnClick() {
                                                LoginActivity.this.finish();
                                            }
                                        });
                                customDialog.setCancelable(false);
                                if (customDialog != null) {
                                    customDialog.show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 依據用戶點選的頁面執行動作
     */
    public void loginActions() {
        if (isTokenLoginStart) {
            this.executeTokenLogin();
        }
    }

    /**
     * After millis milliseconds on the main thread, starts intent, optionally closes the progress
     * dialog, and finishes this activity so back does not return to the start-up screen.
     */
    private void proceedActivity(final Intent intent, final boolean closeDialog, int millis) {
        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.startActivity(intent);
                if (closeDialog) {
                    closeProgressDialog();
                }
                LoginActivity.this.finish();
            }
        }, millis);
    }

    /**
     * 執行Token登入獲取使用者資料
     */
    private void executeTokenLogin() {

        isBackAvailable = false;
        // Cleared before the check starts, so loginActions cannot start a second one.
        isTokenLoginStart = false;
        //驗證使用者Token,若驗證正確再跳頁面
        new DBCheckGetUserTokenAsynctask(LoginActivity.this, new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod() {
            @Override
            public void afterCheckGetUserToken(String flag) {
                if (!leave) {
                    // Only the exact string "fail" counts as a failed token check.
                    if (!flag.equals("fail")) {
                        //已經執行過登入成功
                        Intent intent = new Intent(LoginActivity.this, HomePageActivity.class);
                        if (isExploreByTouchEnabled()) {
                            intent = new Intent(LoginActivity.this, EBTHomeList.class);
                        }
                        // This path and getNewUserData set the same action on the home screen
                        // intent.
                        intent.setAction("com.lorrelin.intent.login_menu_entrance");
                        proceedActivity(intent, false, 200);

                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Removes the cached user folder, which holds userImage.png;
                                    // this runs in parallel with the delayed guest sign-in below.
                                    FilesFolderDelete.delete(Constant.USER_FOLDER_PATH);
                                } catch (Exception e) {
                                    Log.d(TAG, e.toString());
                                }
                            }
                        }).start();
                        isBackAvailable = true;
                        postHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //使用略過登入
                                onSkipLoginClick();
                            }
                        }, 200);
                    }
                }
            }
        });
    }

    /**
     * Parses the sign-in response into a UserObject, stores it in StaticVarRestore.userO with its
     * user id, and opens the home screen with no delay unless the user has left. The three
     * external id fields are optional and become null when absent; every other field read here is
     * required, and a missing one lands in the catch, which shows a toast chosen by currentView.
     */
    public void getNewUserData(String responseString) {
        try {
            JSONObject responseJson = new JSONObject(responseString);
            UserObject userO;

            String fb_id = responseJson.has("fb_id") ? responseJson.getString("fb_id") : null;
            String google_id = responseJson.has("google_id") ? responseJson.getString("google_id") : null;
            String pixnet_id = responseJson.has("pixnet_id") ? responseJson.getString("pixnet_id") : null;
            // The image URI always points at userImage.png in the user folder, whatever path was
            // stored in the database.
            userO = new UserObject(responseJson.getString("account"), responseJson.getString("user_token"), responseJson.getString("user_nickname"), 0, fb_id, google_id, pixnet_id, responseJson.getInt("user_traveler_status"), "file://" + Constant.USER_FOLDER_PATH + "userImage.png", responseJson.getString("user_image"), responseJson.getInt("user_auth"), responseJson.getInt("guide_create_num"), responseJson.getInt("guide_recommend_num"), responseJson.getString("user_intro"), responseJson.getInt("is_valid"), this);
            StaticVarRestore.userO = userO;
            userO.setUserId(responseJson.getLong("user_id"));

            if (!leave) {
                Intent intent = new Intent(this, HomePageActivity.class);
                if (isExploreByTouchEnabled()) {
                    intent = new Intent(this, EBTHomeList.class);
                }
                intent.setAction("com.lorrelin.intent.login_menu_entrance");
                // A delay of 0 still posts to the main thread, which this method needs when called
                // from the worker thread in onSkipLoginClick.
                proceedActivity(intent, false, 0);
                Log.i(TAG, responseJson.getString("user_name"));
            }
        } catch (Exception e) {
            if (!leave) {
                switch (currentView) {
                    case 0:
                        Toast.makeText(this, getString(R.string.account_password_error), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(this, getString(R.string.duplicate_account), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;

                }
            }
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns true when every element of subset is found in superset through contains; an empty
     * subset gives true, and the first missing element returns false at once.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String item : subset) {
            if (!superset.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Receives downloaded cover bitmaps, shows them with a fade-in, saves them as
     * Lorrelin_app_cover.png in the app image folder and records version, URL and cover_switch
     * "S", so the next launch loads the saved file. setData must be called before each load so the
     * stored version matches the image.
     */
    class MyTarget implements Target {

        /**
         * Stays -1 until setData is called.
         */
        int version = -1;
        String url = null;

        public void setData(int version, String url) {
            this.version = version;
            this.url = url;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Picasso delivers Target callbacks on the main thread, so views can be changed
            // directly.
            progressBarView.setVisibility(View.GONE);
            loadingImageView.setImageBitmap(bitmap);
            /**執行動畫*/
            Animation makeFadeIn = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_in);
            makeFadeIn.setDuration(1500L);
            loadingImageView.startAnimation(makeFadeIn);
            // The file is written before the preferences, so cover_switch "S" is recorded only
            // after the save step has run.
            FilesMkdir.mkdirsImagePathFile(bitmap, Constant.APP_IMAGE_FOLDER_PATH, "Lorrelin_app_cover.png", -1);
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("cover_version", version);
            editor.putString("cover_url", url);
            editor.putString("cover_switch", "S");
            editor.apply();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Hides the spinner as soon as a download starts; the image already shown stays
            // visible meanwhile.
            progressBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Called once after the file move ends, on the move thread, whether the move succeeded or
     * failed.
     */
    interface MoveFilesListener {
        void onMoved();
    }

}
