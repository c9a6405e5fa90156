/*
 * Runs the account settings screen, where a signed-in user links Facebook, Google or Pixnet
 * identities, changes password and email, and switches the information-email preference. On create
 * it needs StaticVarRestore.userO: with no user it finishes, with an unvalidated user it shows a
 * register dialog, and otherwise it binds the views and loads account details by user id from the
 * server, falling back to the local SQLite copy. The three provider flows each post to one shared
 * sync endpoint. When the server accepts, they write the returned fields into the user_data table,
 * rebuild StaticVarRestore.userO with getNewUserData and refresh the sync buttons. Network replies
 * are parsed on extra worker threads and reach the views through runOnUiThread or the handler
 * field. The state shared across these paths is accountUserObject, StaticVarRestore.userO, the
 * reusable dialog fields and the firstCheck flag.
 */
package com.lorrelin.settings;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBCheckGetUserTokenAsynctask;
import com.lorrelin.asynctask.DBGetUserAccountDataAsynctask;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.AccountUserObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.UpdateUserDataThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.PixnetLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the account settings layout. Its behaviour depends on the global user in
 * StaticVarRestore.userO, which both guards entry and supplies the user id sent with every server
 * call.
 */
public class AccountInformationActivity extends ImmersiveActivity {

    /**
     * Log tag used by every Log call in this activity, including the failure logs of the sync and
     * account-info paths.
     */
    final String TAG = "AccountInformation";

    // parts
    Thread getAccountInfo;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * worker threads run on the UI thread. The DB-fallback path, the token-refresh path and the
     * email-update path all use it to touch views.
     */
    Handler handler = new Handler();

    /**
     * Toolbar and its title view are bound in initialBackground; the toolbar becomes the support
     * action bar so the up arrow routes to onSupportNavigateUp.
     */
    Toolbar mToolbar;
    TextView toolbarTitle;

    // sync buttons
    TextView fbSyncBtn, googleSyncBtn, pixnetSyncBtn;

    // Google and Facebook login
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Receives Facebook login results only when onActivityResult forwards them, which it does for
     * every request code other than the Google (101) and Pixnet (102) ones.
     */
    CallbackManager callbackManager;

    // account buttons
    TextView changePasswordBtn, savePasswordBtn, changeEmailBtn;

    // account parts
    EditText userEmail;
    /**
     * pwLinear holds the whole password section and is shown only when updateAccountIdentityUI
     * finds an account name. pwInsideLinear is the editable part that the change-password button
     * opens and closes.
     */
    RelativeLayout pwLinear, pwInsideLinear;
    /**
     * Old, new and confirmation password inputs; the save button requires all three to be
     * non-empty and the last two to be equal before anything is sent.
     */
    EditText pwOld, pwNew, pwNewConfirm;
    /**
     * Any change to this checkbox sends the preference to the server, except while firstCheck is
     * true, which is how programmatic setChecked calls are kept from causing an update.
     */
    CheckBox emailReceiveCheck;
    TextView passwordView;

    /**
     * Loading overlay, made visible when getUserInfoViewsById starts a server fetch and hidden
     * once either server or database data has been applied.
     */
    RelativeLayout progressRelative;
    /**
     * dialog is reused for the password and email confirmation prompts and is dismissed before
     * being replaced, so at most one of them is on screen. registerDialog is the
     * unvalidated-account prompt and is cancelled in onDestroy.
     */
    Dialog dialog, registerDialog;
    /**
     * True while initialUserInformation sets the checkbox from stored data; the change listener
     * ignores events during that window and only reacts to user taps once it is false again.
     */
    boolean firstCheck = true;

    /**
     * Account details from the server, or from SQLite when the server fails. It is set through
     * setAccountUserObject, changed in place by the email, preference and provider flows, and read
     * back by updateDatabaseAccountData.
     */
    AccountUserObject accountUserObject;

    // identity for account
    int ACCOUNT_IDENTITY = -1;
    final int ACCOUNT_ID_NONE = -1;
    final int ACCOUNT_ID_ACC = 0;

    /**
     * The order matters: the Facebook SDK is initialised before super.onCreate, and the Facebook
     * callback and Google client are ready before any view is bound. The final branch decides
     * whether the screen loads at all.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create facebook sdk instance
        FacebookSdk.sdkInitialize(getApplicationContext());

        // set content view
        super.onCreate(savedInstanceState);
        // Inflated before any findViewById in initialBackground; the views stay unbound for
        // unvalidated users, who only see the register dialog.
        setContentView(R.layout.activity_account_information);

        // Initialize Facebook callbackManager
        callbackManager = CallbackManager.Factory.create();

        // Registered once per activity instance. The callback below fires only after
        // onActivityResult hands the login result to callbackManager, and that login is started by
        // initialFBLogin.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On a successful login the Graph "me" request below fetches the profile
                        // fields, and its callback builds the sync body and posts it.
                        Log.d("Success", "Login");

                        // This access token both authorises the Graph request and is sent to the
                        // server as facebook_login_token.
                        AccessToken accessToken = loginResult.getAccessToken();
                        // newMeRequest asks for the logged-in user's own profile; the fields it
                        // returns are limited by the parameters bundle set after this call.
                        GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A null object means the Graph call produced no profile,
                                        // so the else branch shows the Facebook error toast and
                                        // closes any progress dialog instead of syncing.
                                        if (object != null) {
                                            JSONObject json = new JSONObject();
                                            String json_profile_pic;
                                            String facebook_email;
                                            String user_name;
                                            String facebook_id;
                                            long user_id;

                                            try {
                                                // optString returns an empty string rather than
                                                // throwing when a key is absent, so a profile
                                                // without an email still syncs with an empty email
                                                // field.
                                                facebook_email = object.optString("email");
                                                user_name = object.optString("name");
                                                facebook_id = object.optString("id");

                                                // When the global user has been cleared, it is
                                                // reloaded from the database first. If it is still
                                                // null afterwards, user_id is sent as -1.
                                                if (StaticVarRestore.userO == null) {
                                                    CallDBSQLMethod.getUserTokenData(AccountInformationActivity.this);
                                                }
                                                if (StaticVarRestore.userO != null) {
                                                    user_id = StaticVarRestore.userO.getUserId();
                                                } else {
                                                    user_id = -1;
                                                }

                                                // Reads picture.data.url, which exists because the
                                                // fields parameter requests picture.type(large); a
                                                // missing data or url key raises JSONException and
                                                // lands in the catch below.
                                                json_profile_pic = object.optJSONObject("picture").getJSONObject("data").getString("url");

                                                // Request body for the sync endpoint: the local user
                                                // id, the Facebook identity and token, the profile
                                                // name, picture and email, the provider tag and the
                                                // client OS string.
                                                json.put("user_id", user_id);
                                                json.put("facebook_id", facebook_id);
                                                json.put("facebook_login_token", accessToken.getToken());
                                                // The Facebook id is stored on accountUserObject
                                                // right away, before the server answers, so it holds
                                                // the id whatever the sync result turns out to be.
                                                accountUserObject.setFacebookId(facebook_id);
                                                json.put("user_name", user_name);
                                                json.put("profile_pic", json_profile_pic); // facebook大圖
                                                json.put("email", facebook_email);
                                                // The Google and Pixnet flows post to this same
                                                // endpoint; sync_type is the field that tells this
                                                // Facebook body apart from theirs.
                                                json.put("sync_type", "facebook");
                                                json.put("client_os", InfoUtils.getClientOS());

                                                // Shown before the request is queued. Every later
                                                // outcome (success, a known failure, a parse
                                                // exception or a Volley error) calls
                                                // closeProgressDialog.
                                                showProgressDialog();

                                                // POST with the JSON body above. The listener gets
                                                // the parsed JSON reply and the error listener gets
                                                // transport or HTTP failures.
                                                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                                                        "https://app.example/api/user/sync",
                                                        json,
                                                        new Response.Listener<JSONObject>() {

                                                            @Override
                                                            public void onResponse(final JSONObject response) {
                                                                // run a new thread
                                                                Thread setDataThread = new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            // getString throws if "result" is missing, which
                                                                            // sends control to the catch and its generic error
                                                                            // toast.
                                                                            String json_result = response.getString("result");
                                                                            // Stores the reply when the result is "success", or
                                                                            // when it is one of the three fail_*_exist values
                                                                            // and the current user's is_valid is not 1. Example:
                                                                            // "fail_facebook_exist" with is_valid 0 is stored
                                                                            // and later reported as success; with is_valid 1 the
                                                                            // block is skipped and the duplicate toast shows.
                                                                            // StaticVarRestore.userO must be non-null here, or
                                                                            // the exception path runs.
                                                                            if (!(json_result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                                                    && !(json_result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                                                    && !(json_result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                                                    && (json_result.equals("success")
                                                                                    || json_result.equals("fail_facebook_exist")
                                                                                    || json_result.equals("fail_google_exist")
                                                                                    || json_result.equals("fail_pixnet_exist"))
                                                                            ) {
                                                                                // Remote image URL from the reply. It is stored in
                                                                                // user_image and, when no local copy exists, used as
                                                                                // the download source.
                                                                                String jsonUserImage = response.getString("user_image");
                                                                                // Fixed local file name for the profile picture
                                                                                // under USER_FOLDER_PATH; all three sync flows and
                                                                                // getNewUserData use the same name.
                                                                                String user_image_Uri = Constant.USER_FOLDER_PATH + "userImage.png";

                                                                                // 如果使用者大頭貼沒有存在手機內
                                                                                if (!FilesMkdir.checkFileExist(user_image_Uri)) {
                                                                                    // 如果有網路連線
                                                                                    if (NetworkUtils.checkConnectivityStatus(AccountInformationActivity.this)) {
                                                                                        // 初始化路徑
                                                                                        user_image_Uri = FilesMkdir.mkdirsImageUrlPathFile(AccountInformationActivity.this, jsonUserImage, Constant.USER_FOLDER_PATH, "userImage.png");
                                                                                    }
                                                                                } else {
                                                                                    user_image_Uri = "file://" + user_image_Uri;
                                                                                }

                                                                                // Mirrors the server's view of the user into the
                                                                                // user_data row; each getString or getInt throws on
                                                                                // a missing key, so a partial reply stores nothing
                                                                                // and shows the error toast.
                                                                                ContentValues cv = new ContentValues();
                                                                                cv.put("user_token", response.getString("user_token"));
                                                                                cv.put("user_name", response.getString("user_name"));
                                                                                cv.put("user_intro", response.getString("user_intro"));
                                                                                cv.put("user_image_uri", user_image_Uri);
                                                                                // Set to 0 on every successful sync, whatever the
                                                                                // reply holds.
                                                                                cv.put("gap_version", 0);
                                                                                cv.put("user_image", jsonUserImage);
                                                                                cv.put("email", response.getString("email"));
                                                                                cv.put("user_nickname", response.getString("user_nickname"));
                                                                                cv.put("user_gender", response.getInt("user_gender"));
                                                                                cv.put("user_birth", response.getString("user_birth"));
                                                                                cv.put("user_auth", response.getString("user_auth"));
                                                                                cv.put("account", response.getString("account"));
                                                                                cv.put("fb_id", response.getString("fb_id"));
                                                                                cv.put("google_id", response.getString("google_id"));
                                                                                cv.put("pixnet_id", response.getString("pixnet_id"));
                                                                                // Normalises the preference to 0 or 1: null or any
                                                                                // value other than 1 becomes 0, so a reply of 2 is
                                                                                // stored as 0 and a reply of 1 as 1.
                                                                                cv.put("user_information_email_receive", (response.isNull("user_information_email_receive") || response.getInt("user_information_email_receive") != 1) ? 0 : 1);
                                                                                cv.put("is_valid", response.getInt("is_valid"));

                                                                                // Writes the values into the user_data table; the
                                                                                // reply's user_token is saved here too, so later
                                                                                // launches use the token returned by the sync.
                                                                                CallDBSQLMethod.UpdateDataBaseData(AccountInformationActivity.this, cv, "user_data", null); // 更新user data
                                                                                // Once the data is stored, a tolerated fail_*_exist
                                                                                // result is treated as success, so the UI step
                                                                                // rebuilds the global user instead of showing a
                                                                                // duplicate message.
                                                                                json_result = "success";
                                                                            }

                                                                            // Copied into an effectively final local so the UI
                                                                            // runnable can capture it; json_result itself is
                                                                            // reassigned above.
                                                                            String final_json_result = json_result;
                                                                            // Toasts, getNewUserData and the button refresh
                                                                            // touch views, so they run on the UI thread.
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Maps known failures to messages. Any other result,
                                                                                    // including the rewritten "success", goes to the
                                                                                    // final branch.
                                                                                    if (final_json_result.equals("fail_column")) {
                                                                                        Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                                                    } else if (final_json_result.equals("fail_facebook_exist")) {
                                                                                        Toast.makeText(getApplicationContext(), getString(R.string.facebook_duplicate), Toast.LENGTH_LONG).show();
                                                                                    } else if (final_json_result.equals("fail_account_exist")) {
                                                                                        Toast.makeText(getApplicationContext(), getString(R.string.duplicate_account), Toast.LENGTH_LONG).show();
                                                                                    } else {
                                                                                        // getNewUserData replaces StaticVarRestore.userO
                                                                                        // from the raw reply and must run before
                                                                                        // updateSyncUI, which reads the provider ids from
                                                                                        // that object; reversing them would show the old
                                                                                        // link state.
                                                                                        getNewUserData(response.toString());
                                                                                        updateSyncUI();
                                                                                    }
                                                                                    // Runs after every branch, so the progress dialog
                                                                                    // closes on both success and known failures.
                                                                                    closeProgressDialog();
                                                                                }
                                                                            });
                                                                        } catch (Exception e) {
                                                                            // Any exception in the block above, such as a
                                                                            // missing reply key or a null global user, ends here
                                                                            // with the generic error toast.
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    Toast.makeText(getApplicationContext(), getString(R.string.error_msg), Toast.LENGTH_LONG).show();
                                                                                    closeProgressDialog();
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                                // Starting the thread returns at once, so the Volley
                                                                // callback finishes while the parsing and storing go
                                                                // on in the background.
                                                                setDataThread.start(); // thread start
                                                            }
                                                        }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // Transport and HTTP errors only show the network
                                                        // message; nothing is written and the buttons keep
                                                        // their previous state.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(getApplicationContext(), getString(R.string.network_message), Toast.LENGTH_LONG).show();
                                                                closeProgressDialog();
                                                            }
                                                        });
                                                    }
                                                });
                                                // Queued on the shared request queue from
                                                // MySingleton; the same queue serves the other sync
                                                // flows and the account-info GET.
                                                MySingleton.getInstance(AccountInformationActivity.this).addToRequestQueue(jsonObjReq);
                                            } catch (JSONException e) {
                                                // Raised while reading the Graph profile or building
                                                // the body; no request has been queued, and the
                                                // Facebook error toast is shown.
                                                Log.e(TAG, e.toString());
                                                Toast.makeText(AccountInformationActivity.this, getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
                                                closeProgressDialog();
                                            }
                                        } else {
                                            Toast.makeText(AccountInformationActivity.this, getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
                                            closeProgressDialog();
                                        }
                                    }
                                });
                        // Limits the Graph reply to id, name, email and a large picture, which are
                        // exactly the keys read in the callback above.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,picture.type(large)");
                        request.setParameters(parameters);
                        // Sends the Graph request without blocking; the sync starts only from its
                        // onCompleted callback.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // The user backed out of the Facebook login; no message is shown and the
                        // progress dialog is closed.
                        closeProgressDialog();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // The exception message is logged, and a generic network message is shown.
                        Log.e(TAG, error.getMessage());
                        closeProgressDialog();
                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                    }
                });

        // Set Google Login Option
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // [END configure_signin]

        // [START build_client]
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // [END build_client]

        if (StaticVarRestore.userO != null) {
            // An unvalidated account (is_valid 0) is not shown the settings; it gets a register
            // prompt whose two actions both close this screen.
            if (StaticVarRestore.userO.getIsValid() == 0) {                                                                      // check if the current user account has validated or not
                // Clears any earlier register dialog before a new one is assigned, so the field
                // never loses track of a dialog that is still showing.
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }
                // The second argument is passed as null; the two SystemDialogMethod callbacks both
                // call finishActivity, so every choice leaves the screen.
                registerDialog = SystemDialog.registerCheckDialog(AccountInformationActivity.this, null,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                finishActivity();
                            }
                        }, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                finishActivity();
                            }
                        });
                // A null return from registerCheckDialog is tolerated; nothing is shown and the
                // activity stays open without bound views.
                if (registerDialog != null) {
                    registerDialog.show();
                }
            } else {
                // Must come before getUserInfoViewsById, because that call shows progressRelative
                // and its callbacks use the views bound here.
                initialBackground(); // 初始化背景
                long user_id;
                if (StaticVarRestore.userO != null) {
                    user_id = StaticVarRestore.userO.getUserId();
                } else {
                    user_id = -1;
                }
                // get user information
                getUserInfoViewsById(user_id);
            }
        } else {
            // Without a global user there is nothing to edit, so the screen closes at once.
            finishActivity();
        }
    }

    @Override
    public boolean onSupportNavigateUp(){ // toolbar back
        finishActivity();
        return super.onSupportNavigateUp();
    }

    /**
     * Hides the soft keyboard before finishing, so an open keyboard is not left over the previous
     * screen.
     */
    private void finishActivity() {
        hideSoftKeyboard(); // hide soft keyboard
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels a showing register dialog before teardown, so its window does not outlive the
        // activity.
        if (registerDialog != null && registerDialog.isShowing()) {
            registerDialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * Binds every view and listener and then sets the sync buttons from the global user. It runs
     * only for validated users, before the first account fetch.
     */
    public void initialBackground() {
        // toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here and the up arrow can be enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // support back button in toolbar

        // toolbar title
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.account_setting);

        // change account button
        changeEmailBtn = (TextView) findViewById(R.id.change_account_btn);
        // progressRelative
        progressRelative = findViewById(R.id.progressRelative);

        // Facebook connect button
        fbSyncBtn = (TextView) findViewById(R.id.fbConnectButton);
        // Starts the Facebook login; the reply comes back through onActivityResult and
        // callbackManager into the callback registered in onCreate.
        fbSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialFBLogin();
            }
        });

        // Google connect button
        googleSyncBtn = (TextView) findViewById(R.id.googleConnectButton);
        // Opens the Google sign-in activity under request code 101; the result is handled in
        // handleSignInResult.
        googleSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGoogleSignInRequest();
            }
        });

        // Pixnet connect button
        pixnetSyncBtn = (TextView) findViewById(R.id.pixnetConnectButton);
        // Opens the Pixnet login web activity under request code 102; the extras it returns go to
        // handlePixnetLoginResult.
        pixnetSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialPixnetLogin();
            }
        });

        // user email
        userEmail = (EditText) findViewById(R.id.account_info_email);

        // password views
        pwLinear = (RelativeLayout) findViewById(R.id.passwordLinear);
        pwInsideLinear = (RelativeLayout) findViewById(R.id.pwInsideLinear);
        pwOld = (EditText) findViewById(R.id.account_pw_old);
        pwNew = (EditText) findViewById(R.id.account_pw_new);
        pwNewConfirm = (EditText) findViewById(R.id.account_pw_new_confirm);
        passwordView = (TextView) findViewById(R.id.passwordView);

        // change password button
        changePasswordBtn = (TextView) findViewById(R.id.change_password_btn);
        // Toggles the editable password fields; the button label switches between cancel and edit
        // to match.
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pwInsideLinear
                if (pwInsideLinear.getVisibility() != View.VISIBLE) {
                    // Opening the fields only changes visibility; any text typed earlier is kept.
                    pwInsideLinear.setVisibility(View.VISIBLE);
                    changePasswordBtn.setText(R.string.cancel);
                }else{
                    // Closing hides the fields and the keyboard but does not clear what was typed.
                    pwInsideLinear.setVisibility(View.GONE);
                    changePasswordBtn.setText(R.string.edit_game);
                    hideSoftKeyboard(); // hide soft keyboard
                }
            }
        });

        // receive information
        emailReceiveCheck = (CheckBox) findViewById(R.id.receiving_information_check);

        // save password buttom
        savePasswordBtn = (TextView) findViewById(R.id.save_password_btn);
        savePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopProcessing marks an empty field; newPasswordNotMatch is only evaluated once
                // all three fields have text.
                boolean stopProcessing = false;
                boolean newPasswordNotMatch = false;
                // check old password field
                if (pwOld.getText() == null || pwOld.getText().toString().length() <= 0 ||
                        // check new password field
                        pwNew.getText() == null || pwNew.getText().toString().length() <= 0 ||
                        // check confirm password field
                        pwNewConfirm.getText() == null || pwNewConfirm.getText().toString().length() <= 0) {
                    // getText is null or empty for at least one of the three inputs. Example: old
                    // "a", new "" and confirm "b" gives stopProcessing true, so the match check is
                    // skipped.
                    stopProcessing = true;
                } else {
                    // Compares the new and confirmation strings exactly, so "abc" and "abc " count
                    // as different.
                    if (!pwNew.getText().toString().equals(pwNewConfirm.getText().toString())) {
                        newPasswordNotMatch = true;
                    }
                }

                // Empty fields are reported before a mismatch, and only input that passes both
                // checks reaches the confirmation dialog.
                if (stopProcessing) {
                    Toast.makeText(getApplicationContext(), R.string.password_error, Toast.LENGTH_SHORT).show();
                } else if (newPasswordNotMatch) {
                    Toast.makeText(getApplicationContext(), R.string.new_password_not_match, Toast.LENGTH_SHORT).show();
                } else {
                    // set dialog
                    if (dialog != null) {
                        // Closes any earlier confirmation, since the field is about to point at a
                        // new dialog.
                        dialog.dismiss();
                    }
                    // The password change is sent only from the yes callback; the no callback does
                    // nothing and leaves the fields as they are.
                    dialog = SystemDialog.getDefaultDialogForm1(AccountInformationActivity.this,
                            getString(R.string.helpful_tips),
                            getString(R.string.change_password_hint),
                            getString(R.string.yes),
                            R.color.blue,
                            new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    // The progress dialog opens before the update; afterUpdate
                                    // closes it first, whatever the result.
                                    showProgressDialog();
                                    // Sends the old and new passwords as read when yes is tapped;
                                    // the result string is mapped to a message below.
                                    UpdateUserDataThread.updatePasswordData(AccountInformationActivity.this, new UpdateUserDataThread.UserPasswordUpdateMethod() {
                                        @Override
                                        public void afterUpdate(String result) {
                                            closeProgressDialog();
                                            // Known failures are an unknown column, a wrong old
                                            // password and an invalid new password; anything not
                                            // listed falls to the generic fail toast.
                                            if (result.equals("fail_column")) {
                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                            } else if (result.equals("fail_not_match")) {
                                                Toast.makeText(getApplicationContext(), R.string.old_password_not_match, Toast.LENGTH_LONG).show();
                                            } else if (result.equals("fail_value_invalid")) {
                                                Toast.makeText(getApplicationContext(), R.string.password_not_valid, Toast.LENGTH_LONG).show();
                                            } else if (result.equals("success")) {
                                                // clear all the words
                                                pwOld.setText("");
                                                // On success the three fields are cleared, the
                                                // section collapses and the button label goes back
                                                // to edit, the same as a manual cancel.
                                                pwNew.setText("");
                                                pwNewConfirm.setText("");
                                                Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                                                pwInsideLinear.setVisibility(View.GONE);
                                                changePasswordBtn.setText(R.string.edit_game);
                                            } else {
                                                // Any unlisted result string is treated as a
                                                // failure.
                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, pwOld.getText().toString(), pwNew.getText().toString());
                                }
                            },
                            getString(R.string.no),
                            new SystemDialog.SystemDialogMethod() {
                                // The no choice only closes the dialog.
                                @Override
                                public void systemDialogOnClick() {
                                }
                            });
                    // A null return from the dialog factory is tolerated; the press then does
                    // nothing visible.
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        });

        // update buttons here
        updateSyncUI();


        // check or uncheck if receiving email
        emailReceiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Fires for user taps and for setChecked calls; the guard below tells them apart.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ignores the call while initialUserInformation is setting the box, and before any
                // account data exists.
                if (!firstCheck && accountUserObject != null) {
                    // The flag is set on the shared object before sending, because updateUserData
                    // takes the whole object as its payload.
                    accountUserObject.setEmailReceive(b);

                    showProgressDialog();
                    UpdateUserDataThread.updateUserData(AccountInformationActivity.this,
                            new UpdateUserDataThread.UpdateUserDataMethod() {
                                @Override
                                public void doAfterUpdateFinish(String result) {
                                    closeProgressDialog();
                                    // On success a worker thread saves the object to SQLite,
                                    // refreshes the global user and reloads the screen from the
                                    // server.
                                    if (result != null && result.equals("success")) {
                                        // thread
                                        Thread updateDataThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs off the UI thread; it needs accountUserObject
                                                // and StaticVarRestore.userO to be non-null.
                                                updateDatabaseAccountData();
                                                // Refreshes the global user data; the callback then
                                                // reloads account details using the refreshed user
                                                // id, or -1 when the global user is gone.
                                                new DBCheckGetUserTokenAsynctask(AccountInformationActivity.this, new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod() {
                                                    @Override
                                                    public void afterCheckGetUserToken(String result) {
                                                        long user_id;
                                                        if (StaticVarRestore.userO != null) {
                                                            user_id = StaticVarRestore.userO.getUserId();
                                                        } else {
                                                            user_id = -1;
                                                        }

                                                        // update ui
                                                        getUserInfoViewsById(user_id);
                                                    }
                                                });
                                            }
                                        });

                                        updateDataThread.start();
                                    } else {
                                        // On failure the screen is reloaded from the server, so
                                        // the checkbox goes back to the stored preference instead
                                        // of keeping the unsent state.
                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();

                                        long user_id;
                                        if (StaticVarRestore.userO != null) {
                                            user_id = StaticVarRestore.userO.getUserId();
                                        } else {
                                            user_id = -1;
                                        }

                                        // update ui
                                        getUserInfoViewsById(user_id);
                                    }
                                }
                            }, accountUserObject);
                }
            }
        });
    }

    /**
     * Every assignment of accountUserObject goes through here so the password section's visibility
     * always follows the new data.
     */
    private void setAccountUserObject(AccountUserObject accountUserObject) {
        this.accountUserObject = accountUserObject;
        updateAccountIdentityUI();  // update ui based on account or third party
    }

    /**
     * Each provider button shows "complete" and is disabled when the global user has an id for
     * that provider, and shows "sync" and is enabled otherwise. A null global user enables all
     * three.
     */
    private void updateSyncUI() {
        if (StaticVarRestore.userO != null && idNotNull(StaticVarRestore.userO.getFbId())) {
            fbSyncBtn.setText(R.string.complete_sync);
            fbSyncBtn.setEnabled(false);
        } else {
            fbSyncBtn.setText(R.string.do_sync);
            fbSyncBtn.setEnabled(true);
        }

        if (StaticVarRestore.userO != null && idNotNull(StaticVarRestore.userO.getGoogleId())) {
            googleSyncBtn.setText(R.string.complete_sync);
            googleSyncBtn.setEnabled(false);
        } else {
            googleSyncBtn.setText(R.string.do_sync);
            googleSyncBtn.setEnabled(true);
        }
        if (StaticVarRestore.userO != null && idNotNull(StaticVarRestore.userO.getPixnetId())) {
            pixnetSyncBtn.setText(R.string.complete_sync);
            pixnetSyncBtn.setEnabled(false);
        } else {
            pixnetSyncBtn.setText(R.string.do_sync);
            pixnetSyncBtn.setEnabled(true);
        }
    }

    /**
     * True only for a non-null, non-empty id. Example: null gives false, "" gives false and "123"
     * gives true.
     */
    private boolean idNotNull(String id) {
        return id != null && id.length() > 0;
    }

    /**
     * Works out the identity from the current object, then applies it on the UI thread, because it
     * is also called from worker threads through setAccountUserObject.
     */
    private void updateAccountIdentityUI() {
        if (accountUserObject != null) {
            // An account counts as password-based only when its account string is non-null and
            // non-empty; a provider-only user gets ACCOUNT_ID_NONE.
            boolean accountSyncFlag = (accountUserObject.getAccount() != null && accountUserObject.getAccount().length() > 0);
            if (accountSyncFlag) {
                ACCOUNT_IDENTITY = ACCOUNT_ID_ACC;
            } else {
                ACCOUNT_IDENTITY = ACCOUNT_ID_NONE;
            }
        }

        // A null accountUserObject leaves ACCOUNT_IDENTITY as it was, and the visibility below
        // still follows that earlier value.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // switch to different identity
                switch (ACCOUNT_IDENTITY) {
                    case ACCOUNT_ID_ACC: // account login
                        pwLinear.setVisibility(View.VISIBLE);
                        break;

                    case ACCOUNT_ID_NONE: // No identity
                    default:
                        pwLinear.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Fills the email field and the preference checkbox from the given object; a null object
     * leaves the views untouched.
     */
    public void initialUserInformation(AccountUserObject userO) {
        //設定使用者各欄位資料
        if (userO != null) {
            // The email is shown only when the account string is non-null.
            if (userO.getAccount() != null) {
                userEmail.setText(userO.getEmail());
            }
            // set receiver check
            firstCheck = true;
            emailReceiveCheck.setChecked(userO.getEmailReceive());
            firstCheck = false;
        }
    }

    /**
     * The task receives this activity and the callback at construction; nothing else is called on
     * it here.
     */
    public void getUserDataFromDb(DBGetUserAccountDataAsynctask.GetUserDataMethod getUserDataMethod) {
        new DBGetUserAccountDataAsynctask(this, getUserDataMethod);
    }

    /**
     * A valid id fetches account details from the server, falling back to SQLite when the fetch
     * fails. An id of -1 first reloads the global user from the database and then calls this
     * method again with the real id.
     */
    public void getUserInfoViewsById(long user_id) {
        // -1 is the sentinel used throughout the file for "no user id".
        if (user_id != -1) {
            progressRelative.setVisibility(View.VISIBLE);
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The user id goes into the query as a string; getAccountInfo appends these pairs to
            // the request URL.
            nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(user_id)));
            // A csrf_token pair with a fixed value is sent alongside user_id in the same query.
            nameValuePairs.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
            // get account info api
            getAccountInfo(nameValuePairs, new AccountInfoListener() {
                @Override
                public void onObtained(final AccountUserObject userO) {
                    // if the api returns result
                    if (userO != null) {
                        // onObtained runs on a worker thread, so the object is stored and written
                        // to SQLite here, and only the view work is handed to the UI thread.
                        setAccountUserObject(userO); // set the accountUserObject
                        // Saves the fresh server data locally, so the database fallback later
                        // shows the last state fetched.
                        updateDatabaseAccountData(); // update database
                        // set data to ui
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // dismiss dialog
                                progressRelative.setVisibility(View.GONE);
                                updateAccountIdentityUI();

                                initialUserInformation(userO);

                                // The email button has no listener until account data has loaded,
                                // so taps before that do nothing.
                                changeEmailBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The email must be non-empty and contain "@". Example:
                                        // "name" is rejected as a wrong email, and "" as an empty
                                        // one.
                                        if (userEmail != null && userEmail.getText() != null && userEmail.getText().toString().length() > 0) {
                                            if (userEmail.getText().toString().contains("@")) {
                                                // set dialog
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                // The confirmation message quotes the new email on a
                                                // second line, so the user sees exactly what will be
                                                // sent.
                                                dialog = SystemDialog.getDefaultDialogForm1(AccountInformationActivity.this,
                                                        getString(R.string.helpful_tips),
                                                        getString(R.string.change_email_hint) + "\n\"" + userEmail.getText().toString() + "\"",
                                                        getString(R.string.yes),
                                                        R.color.blue,
                                                        new SystemDialog.SystemDialogMethod() {
                                                            @Override
                                                            public void systemDialogOnClick() {
                                                                // The same checks run again when yes is tapped,
                                                                // before anything is sent.
                                                                if (userEmail != null && userEmail.getText() != null && userEmail.getText().toString().length() > 0) {
                                                                    if (userEmail.getText().toString().contains("@")) {
                                                                        showProgressDialog();
                                                                        // Sends the new email as read when yes is tapped;
                                                                        // the callback also returns the email as the server
                                                                        // accepted it.
                                                                        UpdateUserDataThread.updateAccountData(AccountInformationActivity.this, new UpdateUserDataThread.UserAccountUpdateMethod() {
                                                                            @Override
                                                                            public void afterUpdate(String result, String new_email) {
                                                                                // An unknown-column or duplicate-email failure shows
                                                                                // its own message and closes the progress dialog;
                                                                                // the stored email is not changed.
                                                                                if (result.equals("fail_column")) {
                                                                                    Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                                                    closeProgressDialog();
                                                                                } else if (result.equals("fail_email_exist")) {
                                                                                    Toast.makeText(getApplicationContext(), R.string.duplicate_email, Toast.LENGTH_LONG).show();
                                                                                    closeProgressDialog();
                                                                                } else if (result.equals("success")) {
                                                                                    // Keeps the email the server returned and then
                                                                                    // writes it to SQLite on a worker thread.
                                                                                    accountUserObject.setEmail(new_email);
                                                                                    // thread
                                                                                    Thread updateDataThread = new Thread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {

                                                                                            ContentValues dbValues = new ContentValues();
                                                                                            dbValues.put("email", accountUserObject.getEmail());

                                                                                            // save the new email to sqlite
                                                                                            CallDBSQLMethod.UpdateDataBaseData(AccountInformationActivity.this,
                                                                                                    dbValues,
                                                                                                    "user_data",
                                                                                                    null);

                                                                                            // The success toast and the closing of the progress
                                                                                            // dialog are posted through the handler, because
                                                                                            // this runnable is on a background thread.
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                                                                                                    closeProgressDialog();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    });

                                                                                    updateDataThread.start();
                                                                                } else {
                                                                                    // Any other result string counts as a failure.
                                                                                    Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                                                    closeProgressDialog();
                                                                                }
                                                                            }
                                                                        }, userEmail.getText().toString());
                                                                    } else {
                                                                        Toast.makeText(getApplicationContext(), R.string.wrong_email, Toast.LENGTH_LONG).show();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), R.string.empty_email, Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        },
                                                        getString(R.string.no),
                                                        new SystemDialog.SystemDialogMethod() {
                                                            @Override
                                                            public void systemDialogOnClick() {
                                                            }
                                                        });
                                                if (dialog != null) {
                                                    dialog.show();
                                                }
                                            } else {
                                                // Fails the "@" test before any dialog is shown.
                                                Toast.makeText(getApplicationContext(), R.string.wrong_email, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // The email field is empty or missing.
                                            Toast.makeText(getApplicationContext(), R.string.empty_email, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // get data from database
                        getUserDataFromDb(new DBGetUserAccountDataAsynctask.GetUserDataMethod() {
                            // Server data was unavailable, so the last stored copy from SQLite is
                            // used instead.
                            @Override
                            public void afterGetUserAccountData(final AccountUserObject dbUserObject) {
                                // A stored row exists: it becomes the current object and the
                                // screen is filled from it.
                                if (dbUserObject != null) {
                                    // Updates the identity UI too, so the password section also
                                    // reflects the stored account string.
                                    setAccountUserObject(dbUserObject); // set the accountUserObject

                                    // View work is posted to the handler, so it runs on the UI
                                    // thread whatever thread this callback arrives on.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // dismiss dialog
                                            progressRelative.setVisibility(View.GONE);
                                            // Reads the object through the field, which
                                            // setAccountUserObject has just set to dbUserObject.
                                            initialUserInformation(AccountInformationActivity.this.accountUserObject);
                                            // Same email-change flow as the server path, armed
                                            // only once the stored data is on screen.
                                            changeEmailBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Same empty and "@" checks as in the server path.
                                                    if (userEmail != null && userEmail.getText() != null && userEmail.getText().toString().length() > 0) {
                                                        if (userEmail.getText().toString().contains("@")) {
                                                            // set dialog
                                                            if (dialog != null) {
                                                                dialog.dismiss();
                                                            }
                                                            // A confirmation dialog quoting the typed email
                                                            // replaces any earlier dialog.
                                                            dialog = SystemDialog.getDefaultDialogForm1(AccountInformationActivity.this,
                                                                    getString(R.string.helpful_tips),
                                                                    getString(R.string.change_email_hint) + "\n\"" + userEmail.getText().toString() + "\"",
                                                                    getString(R.string.yes),
                                                                    R.color.blue,
                                                                    new SystemDialog.SystemDialogMethod() {
                                                                        @Override
                                                                        public void systemDialogOnClick() {
                                                                            // The input is checked again when yes is tapped.
                                                                            if (userEmail != null && userEmail.getText() != null && userEmail.getText().toString().length() > 0) {
                                                                                if (userEmail.getText().toString().contains("@")) {
                                                                                    showProgressDialog();
                                                                                    // Sends the email update; the callback maps the
                                                                                    // result strings as in the server path.
                                                                                    UpdateUserDataThread.updateAccountData(AccountInformationActivity.this, new UpdateUserDataThread.UserAccountUpdateMethod() {
                                                                                        @Override
                                                                                        public void afterUpdate(String result, String new_email) {
                                                                                            // An unknown-column or duplicate-email result keeps
                                                                                            // the old email.
                                                                                            if (result.equals("fail_column")) {
                                                                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                                                                closeProgressDialog();
                                                                                            } else if (result.equals("fail_email_exist")) {
                                                                                                Toast.makeText(getApplicationContext(), R.string.duplicate_email, Toast.LENGTH_LONG).show();
                                                                                                closeProgressDialog();
                                                                                            } else if (result.equals("success")) {
                                                                                                // Keeps the email the server accepted and then saves
                                                                                                // it on a worker thread.
                                                                                                accountUserObject.setEmail(new_email);
                                                                                                // thread
                                                                                                Thread updateDataThread = new Thread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {

                                                                                                        ContentValues dbValues = new ContentValues();
                                                                                                        dbValues.put("email", accountUserObject.getEmail());

                                                                                                        // save the new email to sqlite
                                                                                                        CallDBSQLMethod.UpdateDataBaseData(AccountInformationActivity.this,
                                                                                                                dbValues,
                                                                                                                "user_data",
                                                                                                                null);

                                                                                                        // Posted through the handler so the toast and dialog
                                                                                                        // closing run on the UI thread.
                                                                                                        handler.post(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                                                                                                                closeProgressDialog();
                                                                                                            }
                                                                                                        });
                                                                                                    }
                                                                                                });

                                                                                                updateDataThread.start();
                                                                                            } else {
                                                                                                // Any other result is reported as a failure.
                                                                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                                                                closeProgressDialog();
                                                                                            }
                                                                                        }
                                                                                    }, userEmail.getText().toString());
                                                                                } else {
                                                                                    // The typed text has no "@".
                                                                                    Toast.makeText(getApplicationContext(), R.string.wrong_email, Toast.LENGTH_LONG).show();
                                                                                }
                                                                            } else {
                                                                                // The email field is empty.
                                                                                Toast.makeText(getApplicationContext(), R.string.empty_email, Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    },
                                                                    getString(R.string.no),
                                                                    new SystemDialog.SystemDialogMethod() {
                                                                        @Override
                                                                        public void systemDialogOnClick() {
                                                                        }
                                                                    });
                                                            if (dialog != null) {
                                                                dialog.show();
                                                            }
                                                        } else {
                                                            // Rejected before any dialog is shown, for lacking
                                                            // "@".
                                                            Toast.makeText(getApplicationContext(), R.string.wrong_email, Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        // Empty input is reported without a dialog.
                                                        Toast.makeText(getApplicationContext(), R.string.empty_email, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    });


                                } else {
                                    // Neither the server nor the database has account data, so the
                                    // overlay is hidden, the network message shown and the screen
                                    // closed.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressRelative.setVisibility(View.GONE);
                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            finishActivity();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // get user data token
            new DBCheckGetUserTokenAsynctask(AccountInformationActivity.this, new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod() {
                // Runs once the global user has been reloaded from the database; the handler moves
                // the check and the retry onto the UI thread.
                @Override
                public void afterCheckGetUserToken(final String result) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Retries only with a real id: the result must not be "fail", the
                            // global user must exist and its id must not be -1. This keeps the
                            // retry from looping back into this branch.
                            if (!"fail".equals(result) && StaticVarRestore.userO != null && StaticVarRestore.userO.getUserId() != -1) {
                                getUserInfoViewsById(StaticVarRestore.userO.getUserId());
                            } else {
                                // unknown error
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                // No usable user could be restored, so the screen closes after a
                                // network message.
                                finishActivity();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Delivers either a parsed account object or null; the caller treats null as "fall back to the
     * database".
     */
    interface AccountInfoListener {
        void onObtained(AccountUserObject userObject);
    }

    /**
     * A thread is started only to queue the GET. The reply is parsed on another new thread, and
     * the error path calls the listener straight from the Volley callback, so onObtained must not
     * assume which thread it runs on.
     */
    private void getAccountInfo(final ArrayList<NameValuePair> nameValuePairs, final AccountInfoListener accountInfoListener) {
        getAccountInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // Base URL for the account info GET, before the query pairs are added.
                String url = "https://app.example/api/user/account/info";
                // Adds the name-value pairs to the URL as GET data; the request below has no body.
                url = ApiConnection.addGetDataToUrl(url, nameValuePairs);

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                        url,
                        null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        // run a new thread
                        Thread setDataThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // RtnCode decides the outcome: only "S" is parsed, and "E",
                                    // "F1" or any other code gives null.
                                    String rtnCode = response.getString("RtnCode");

                                    // "E" and "F1" are handled the same as an unknown code; they
                                    // are listed on their own but lead to the same null result.
                                    if ("E".equals(rtnCode)) {
                                        accountInfoListener.onObtained(null);
                                    } else if ("F1".equals(rtnCode)) {
                                        accountInfoListener.onObtained(null);
                                    } else if ("S".equals(rtnCode)) {
                                        // success
                                        JSONObject rtnDataObj = response.getJSONObject("RtnData");

                                        // account id
                                        String account = rtnDataObj.getString("account");

                                        // name
                                        String name = rtnDataObj.getString("user_name");
                                        // nickname
                                        String nickname = rtnDataObj.getString("user_nickname");
                                        // status message
                                        String statusMessage = rtnDataObj.getString("user_intro");
                                        // birth
                                        String birthday = rtnDataObj.getString("user_birth");

                                        // email
                                        String email = rtnDataObj.getString("email");
                                        // identity
                                        int identity = rtnDataObj.getInt("user_auth");
                                        // gender
                                        int gender = rtnDataObj.getInt("user_gender");

                                        // facebook id
                                        String facebookId = rtnDataObj.getString("fb_id");
                                        // google id
                                        String googleId = rtnDataObj.getString("google_id");
                                        // pixnet id
                                        String pixnetId = rtnDataObj.getString("pixnet_id");

                                        // receiving information email
                                        boolean receiveEmail = (!rtnDataObj.isNull("user_information_email_receive") && rtnDataObj.getInt("user_information_email_receive") == 1);

                                        // user image
                                        String userImage = rtnDataObj.getString("user_image");

                                        //建立Account使用者物件
                                        AccountUserObject accountUserObject = new AccountUserObject(
                                                account,
                                                name,
                                                nickname,
                                                statusMessage,
                                                birthday,
                                                email,
                                                gender,
                                                identity,
                                                facebookId,
                                                googleId,
                                                pixnetId,
                                                receiveEmail,
                                                userImage
                                        );

                                        // Each field comes from RtnData. The preference is true
                                        // only when it is present and equals 1, so null or 0 gives
                                        // false.
                                        accountInfoListener.onObtained(accountUserObject);
                                    } else {
                                        // Any code other than S, E or F1 also counts as a failure.
                                        accountInfoListener.onObtained(null);
                                    }
                                } catch (Exception e) {
                                    // Any missing key or wrong type in the reply is logged and
                                    // reported as null, which sends the caller to the database.
                                    Log.d(TAG, e.toString());
                                    accountInfoListener.onObtained(null);
                                }
                            }
                        });
                        setDataThread.start(); // thread start
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP errors are reported as null as well, with nothing
                        // logged.
                        accountInfoListener.onObtained(null);
                    }
                });

                // Queued on the shared MySingleton queue; the worker thread that queued it ends
                // right after this call.
                MySingleton.getInstance(AccountInformationActivity.this).addToRequestQueue(jsonObjReq);
            }
        });
        // Starts the thread that builds and queues the request.
        getAccountInfo.start();
    }

    /**
     * Copies accountUserObject into the user_data row. Both that object and StaticVarRestore.userO
     * must be non-null, or this throws.
     */
    public void updateDatabaseAccountData() {
        ContentValues dbValues = new ContentValues();
        // The getter names cross over with the column names: getRealName fills user_name and
        // getUserName fills user_nickname.
        dbValues.put("user_name", accountUserObject.getRealName());
        dbValues.put("user_nickname", accountUserObject.getUserName());
        dbValues.put("user_intro", accountUserObject.getStatusMessage());
        dbValues.put("user_gender", accountUserObject.getGender());
        dbValues.put("user_birth", accountUserObject.getBirthday());
        dbValues.put("user_auth", accountUserObject.getIdentity());
        dbValues.put("fb_id", accountUserObject.getFacebookId());
        dbValues.put("google_id", accountUserObject.getGoogleId());
        dbValues.put("pixnet_id", accountUserObject.getPixnetId());
        dbValues.put("email", accountUserObject.getEmail());
        // The boolean preference is stored as 1 for true and 0 for false, matching the encoding
        // read back from the server.
        dbValues.put("user_information_email_receive", (accountUserObject.getEmailReceive()) ? 1 : 0);
        dbValues.put("account", accountUserObject.getAccount());
        // is_valid is not part of the account object, so it is taken from the global user.
        dbValues.put("is_valid", StaticVarRestore.userO.getIsValid());

        // save the account data to sqlite
        CallDBSQLMethod.UpdateDataBaseData(AccountInformationActivity.this, dbValues, "user_data", null);
    }

    // [START] FB connect
    private void initialFBLogin() {
        // Asks only for the email read permission. The result returns through onActivityResult and
        // callbackManager to the registered callback.
        LoginManager.getInstance().logInWithReadPermissions(AccountInformationActivity.this, Arrays.asList("email"));
    }
    // [END] FB connect

    // [START] Pixnet connect
    private void initialPixnetLogin() {
        // Opens the in-app web login for Pixnet; success is reported back through the result
        // intent's extras.
        Intent intent = new Intent(AccountInformationActivity.this, PixnetLoginActivity.class);
        // The title extra is the localized "backward" string shown by the web activity.
        intent.putExtra("title", getString(R.string.backward)); // pixnet login web view
        intent.putExtra("url", "https://app.example/pixnet/login/oauth");
        // Request code 102 is how onActivityResult tells this result apart from the Google (101)
        // and Facebook ones.
        startActivityForResult(intent, 102);
    }

    /**
     * All four extras must be present before the sync is sent; a null intent is ignored silently.
     */
    private void handlePixnetLoginResult(Intent data) {
        if (data != null) {
            try {
                // Each missing extra clears this flag. Example: an intent with pixnet_id,
                // user_name and email but no profile_pic sends nothing and shows the network
                // message.
                boolean doLogin = true;
                String pixnet_id = null, email = null, user_name = null, profile_pic = null;

                // pixnet_id
                if (data.hasExtra("pixnet_id")) {
                    pixnet_id = data.getStringExtra("pixnet_id");
                } else {
                    doLogin = false;
                }

                // user_name
                if (data.hasExtra("user_name")) {
                    user_name = data.getStringExtra("user_name");
                } else {
                    doLogin = false;
                }

                // email
                if (data.hasExtra("email")) {
                    email = data.getStringExtra("email");
                } else {
                    doLogin = false;
                }

                // profile_pic
                if (data.hasExtra("profile_pic")) {
                    profile_pic = data.getStringExtra("profile_pic");
                } else {
                    doLogin = false;
                }

                // Only a complete set of extras reaches the sync request; otherwise the user gets
                // a generic message.
                if (doLogin) {
                    handlePixnetLogin(pixnet_id, user_name, email, profile_pic);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any exception while reading the extras ends with the same network message as
                // missing extras.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Builds the Pixnet sync body, posts it to the shared sync endpoint and handles the reply in
     * the same way as the Facebook flow.
     */
    private void handlePixnetLogin(String pixnet_id, String user_name, String email, String profile_pic) {
        JSONObject json = new JSONObject();
        long user_id;

        try {
            // Reloads the global user from the database when it is missing; user_id falls back to
            // -1 if it is still null.
            if (StaticVarRestore.userO == null) {
                CallDBSQLMethod.getUserTokenData(AccountInformationActivity.this);
            }

            if (StaticVarRestore.userO != null) {
                user_id = StaticVarRestore.userO.getUserId();
            } else {
                user_id = -1;
            }
            // Body fields match the other flows apart from pixnet_id and sync_type "pixnet".
            // Unlike the Facebook flow, no access token is sent.
            json.put("user_id", user_id);
            json.put("pixnet_id", pixnet_id);
            json.put("user_name", user_name);
            json.put("email", email);
            json.put("profile_pic", profile_pic);
            json.put("sync_type", "pixnet");
            json.put("client_os", InfoUtils.getClientOS());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // Opened before queuing; each reply path below closes it.
        showProgressDialog();

        // Same endpoint and POST method as the other two sync flows.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://app.example/api/user/sync",
                json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        // run a new thread
                        Thread setDataThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String json_result = response.getString("result");
                                    // Same acceptance rule as the Facebook flow: "success", or a
                                    // fail_*_exist result when the user's is_valid is not 1.
                                    if (!(json_result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(json_result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(json_result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && (json_result.equals("success")
                                            || json_result.equals("fail_facebook_exist")
                                            || json_result.equals("fail_google_exist")
                                            || json_result.equals("fail_pixnet_exist"))
                                    ) {
                                        // Remote image URL, saved as user_image and used for the
                                        // download when no local copy exists.
                                        String jsonUserImage = response.getString("user_image");
                                        String user_image_Uri = Constant.USER_FOLDER_PATH + "userImage.png";

                                        // 如果使用者大頭貼沒有存在手機內
                                        if (!FilesMkdir.checkFileExist(user_image_Uri)) {
                                            // 如果有網路連線
                                            if (NetworkUtils.checkConnectivityStatus(AccountInformationActivity.this)) {
                                                // 初始化路徑
                                                user_image_Uri = FilesMkdir.mkdirsImageUrlPathFile(AccountInformationActivity.this, jsonUserImage, Constant.USER_FOLDER_PATH, "userImage.png");
                                            }
                                        } else {
                                            user_image_Uri = "file://" + user_image_Uri;
                                        }

                                        // Same user_data column set as the other sync flows.
                                        ContentValues cv = new ContentValues();
                                        cv.put("user_token", response.getString("user_token"));
                                        cv.put("user_name", response.getString("user_name"));
                                        cv.put("user_intro", response.getString("user_intro"));
                                        cv.put("user_image_uri", user_image_Uri);
                                        cv.put("gap_version", 0);
                                        cv.put("user_image", jsonUserImage);
                                        cv.put("email", response.getString("email"));
                                        cv.put("user_nickname", response.getString("user_nickname"));
                                        cv.put("user_gender", response.getInt("user_gender"));
                                        cv.put("user_birth", response.getString("user_birth"));
                                        cv.put("user_auth", response.getString("user_auth"));
                                        cv.put("account", response.getString("account"));
                                        cv.put("fb_id", response.getString("fb_id"));
                                        cv.put("google_id", response.getString("google_id"));
                                        cv.put("pixnet_id", response.getString("pixnet_id"));
                                        // A null value or any value other than 1 is stored as 0.
                                        cv.put("user_information_email_receive", (response.isNull("user_information_email_receive") || response.getInt("user_information_email_receive") != 1) ? 0 : 1);
                                        cv.put("is_valid", response.getInt("is_valid"));

                                        // Stores the server's user row, including the returned
                                        // user_token.
                                        CallDBSQLMethod.UpdateDataBaseData(AccountInformationActivity.this, cv, "user_data", null); // 更新user data
                                        // A stored reply is reported as success from here on.
                                        json_result = "success";
                                    }

                                    String final_json_result = json_result;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Pixnet flow shows pixnet_duplicate where the
                                            // Facebook flow shows facebook_duplicate.
                                            if (final_json_result.equals("fail_column")) {
                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                            } else if (final_json_result.equals("fail_pixnet_exist")) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.pixnet_duplicate), Toast.LENGTH_LONG).show();
                                            } else if (final_json_result.equals("fail_account_exist")) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.duplicate_account), Toast.LENGTH_LONG).show();
                                            } else {
                                                // Rebuilds the global user from the reply before the
                                                // buttons read the new provider ids.
                                                getNewUserData(response.toString());
                                                updateSyncUI();
                                            }
                                            closeProgressDialog();
                                        }
                                    });
                                } catch (Exception e) {
                                    // A missing reply key or a null global user leads here.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.error_msg), Toast.LENGTH_LONG).show();
                                            closeProgressDialog();
                                        }
                                    });
                                }
                            }
                        });
                        setDataThread.start(); // thread start
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A Volley error leaves the local data unchanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.network_message), Toast.LENGTH_LONG).show();
                        closeProgressDialog();
                    }
                });
            }
        });

        // Queued on the shared request queue.
        MySingleton.getInstance(AccountInformationActivity.this).addToRequestQueue(jsonObjReq);
    }
    // [END] Pixnet connect

    // [START] Google Login
    private void sendGoogleSignInRequest() {
        // The sign-in intent comes from the client built in onCreate, which requests the email
        // scope; 101 marks the result for onActivityResult.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 101);
    }

    /**
     * Unwraps the finished sign-in task; a success goes on to the sync request, a failure to the
     * status-code check.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // The account carries the id, display name, email and photo used in the sync body.
            handleGoogleLogin(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // Status code 12501 is logged without a toast; every other failure code also shows the
            // network message.
            if (e.getStatusCode() != 12501) {
                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the Google sync body, posts it and handles the reply in the same way as the other two
     * providers.
     */
    private void handleGoogleLogin(GoogleSignInAccount account) {
        JSONObject json = new JSONObject();
        long user_id;

        try {
            // Reloads the global user from the database when it is missing; -1 is sent if it stays
            // null.
            if (StaticVarRestore.userO == null) {
                CallDBSQLMethod.getUserTokenData(AccountInformationActivity.this);
            }

            if (StaticVarRestore.userO != null) {
                user_id = StaticVarRestore.userO.getUserId();
            } else {
                user_id = -1;
            }

            json.put("user_id", user_id);
            json.put("google_id", account.getId());
            json.put("user_name", account.getDisplayName());
            json.put("email", account.getEmail());
            // getPhotoUrl can return null, and org.json's put with a null value removes the key,
            // so profile_pic is then absent from the body.
            json.put("profile_pic", account.getPhotoUrl());
            json.put("sync_type", "google");
            json.put("client_os", InfoUtils.getClientOS());

            // The Google id is stored on accountUserObject right away, before the server answers.
            accountUserObject.setGoogleId(account.getId());
        } catch (JSONException e) {
            // Errors while building the body are only logged, and the request is sent anyway.
            Log.e(TAG, e.toString());
        }

        // Opened here and closed by every reply path below.
        showProgressDialog();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://app.example/api/user/sync",
                json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        // run a new thread
                        Thread setDataThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String json_result = response.getString("result");
                                    // Same acceptance rule as the other flows, which needs a
                                    // non-null global user to read is_valid.
                                    if (!(json_result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(json_result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(json_result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && (json_result.equals("success")
                                            || json_result.equals("fail_facebook_exist")
                                            || json_result.equals("fail_google_exist")
                                            || json_result.equals("fail_pixnet_exist"))
                                    ) {
                                        String jsonUserImage = response.getString("user_image");
                                        String user_image_Uri = Constant.USER_FOLDER_PATH + "userImage.png";

                                        // 如果使用者大頭貼沒有存在手機內
                                        if (!FilesMkdir.checkFileExist(user_image_Uri)) {
                                            // 如果有網路連線
                                            if (NetworkUtils.checkConnectivityStatus(AccountInformationActivity.this)) {
                                                // 初始化路徑
                                                user_image_Uri = FilesMkdir.mkdirsImageUrlPathFile(AccountInformationActivity.this, jsonUserImage, Constant.USER_FOLDER_PATH, "userImage.png");
                                            }
                                        } else {
                                            user_image_Uri = "file://" + user_image_Uri;
                                        }

                                        ContentValues cv = new ContentValues();
                                        cv.put("user_token", response.getString("user_token"));
                                        cv.put("user_name", response.getString("user_name"));
                                        cv.put("user_intro", response.getString("user_intro"));
                                        cv.put("user_image_uri", user_image_Uri);
                                        cv.put("gap_version", 0);
                                        cv.put("user_image", jsonUserImage);
                                        cv.put("email", response.getString("email"));
                                        cv.put("user_nickname", response.getString("user_nickname"));
                                        cv.put("user_gender", response.getInt("user_gender"));
                                        cv.put("user_birth", response.getString("user_birth"));
                                        cv.put("user_auth", response.getString("user_auth"));
                                        cv.put("account", response.getString("account"));
                                        cv.put("fb_id", response.getString("fb_id"));
                                        cv.put("google_id", response.getString("google_id"));
                                        cv.put("pixnet_id", response.getString("pixnet_id"));
                                        // Same 0/1 normalisation of the email preference as the
                                        // other sync flows.
                                        cv.put("user_information_email_receive", (response.isNull("user_information_email_receive") || response.getInt("user_information_email_receive") != 1) ? 0 : 1);
                                        cv.put("is_valid", response.getInt("is_valid"));
                                        // Writes the returned user row, including its new token,
                                        // into user_data.
                                        CallDBSQLMethod.UpdateDataBaseData(AccountInformationActivity.this, cv, "user_data", null); // 更新user data
                                        // The stored reply counts as success from here on.
                                        json_result = "success";
                                    }

                                    String final_json_result = json_result;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Google flow shows google_duplicate; other known
                                            // failures share the messages used by the other flows.
                                            if (final_json_result.equals("fail_column")) {
                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                            } else if (final_json_result.equals("fail_google_exist")) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.google_duplicate), Toast.LENGTH_LONG).show();
                                            } else if (final_json_result.equals("fail_account_exist")) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.duplicate_account), Toast.LENGTH_LONG).show();
                                            } else {
                                                // Rebuilds the global user first so updateSyncUI
                                                // sees the new Google id.
                                                getNewUserData(response.toString());
                                                updateSyncUI();
                                            }
                                            closeProgressDialog();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Parse failures show the generic error and close the progress
                                    // dialog.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.error_msg), Toast.LENGTH_LONG).show();
                                            closeProgressDialog();
                                        }
                                    });
                                }
                            }
                        });
                        setDataThread.start(); // thread start
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure leaves local data and buttons unchanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.network_message), Toast.LENGTH_LONG).show();
                        closeProgressDialog();
                    }
                });
            }
        });

        // Added to the shared queue.
        MySingleton.getInstance(AccountInformationActivity.this).addToRequestQueue(jsonObjReq);
    }
    // [END] Google Login

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes results by request code: 101 goes to Google, 102 to Pixnet only on RESULT_OK, and
        // any other code to the Facebook callback manager.
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 101) {
            // [START] Google Login Request
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            // Handled as soon as the result arrives, with no listener attached to the task.
            handleSignInResult(task);
            // [END] Google Login Request
        } else if (requestCode == 102) {
            // A cancelled or failed Pixnet web login returns a code other than RESULT_OK and is
            // ignored silently.
            if (resultCode == RESULT_OK) {
                handlePixnetLoginResult(intent);
            }
        } else {
            // Guarded against a null manager; in practice onCreate always sets it before any
            // result can arrive.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Replaces StaticVarRestore.userO with a user built from a sync reply and shows a success or
     * fail toast; it runs on the UI thread after the reply has been stored.
     */
    public void getNewUserData(String json) {
        try {
            JSONObject jsonRootObject = new JSONObject(json);

            //string facebook id
            String fb_id = null;
            // An absent provider key leaves that id null, so updateSyncUI then offers to sync that
            // provider.
            if (jsonRootObject.has("fb_id")) {
                fb_id = jsonRootObject.getString("fb_id");
            }

            String google_id = null;
            if (jsonRootObject.has("google_id")) {
                google_id = jsonRootObject.getString("google_id");
            }

            String pixnet_id = null;
            if (jsonRootObject.has("pixnet_id")) {
                pixnet_id = jsonRootObject.getString("pixnet_id");
            }

            StaticVarRestore.userO = new UserObject(
                jsonRootObject.getString("account"),
                jsonRootObject.getString("user_token"),
                jsonRootObject.getString("user_nickname"),
                0,
                fb_id,
                google_id,
                pixnet_id,
                jsonRootObject.getInt("user_traveler_status"),
                "file://" + Constant.USER_FOLDER_PATH + "userImage.png",
                jsonRootObject.getString("user_image"),
                jsonRootObject.getInt("user_auth"),
                jsonRootObject.getInt("guide_create_num"),
                jsonRootObject.getInt("guide_recommend_num"),
                jsonRootObject.getString("user_intro"),
                jsonRootObject.getInt("is_valid"),
                this
            );

            // The user id is set after construction; if this read fails, the global user has
            // already been replaced and keeps the constructor's values only.
            StaticVarRestore.userO.setUserId(jsonRootObject.getLong("user_id"));
            // Logs the returned user_name; a missing key throws here, after the new global user is
            // already in place.
            Log.i(TAG, jsonRootObject.getString("user_name"));
            // The success toast is shown only after every read above has succeeded.
            Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // An exception thrown while reading the constructor arguments leaves the previous
            // global user in place; the fail toast is shown either way.
            Log.e(TAG, e.toString());
            Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
        }
    }
}
