/*
 * Drives the sign-in screen, with account login, account sign-up and three third-party sync flows
 * (Facebook, Google and the pixnet sync type), across three frames that are swapped by visibility.
 * Each flow posts a JSON body to the server through the MySingleton Volley queue. A success reply
 * is handled on a worker thread, which stores the profile image and writes a user_data row. The UI
 * thread then either shows an error or calls getNewUserData, which rebuilds
 * StaticVarRestore.userO, broadcasts "update_drawer", returns the user id with RESULT_OK and
 * finishes. Login and sign-up first pass callReCAPTCHA, and onActivityResult routes request codes
 * 101, 102 and the rest to the Google, pixnet and Facebook handlers.
 */
package com.lorrelin.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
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
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.web.PixnetLoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ImmersiveActivity {

    /**
     * Log tag shared by every Log call and error path in this activity.
     */
    final String TAG = "RegisterActivity";

    /**
     * Clickable views. entryFrame, loginFrame and signUpFrame are the three screens; backAction
     * and the link handlers move between them by toggling only their visibility.
     */
    View entryFrame, accLoginButton, accSignUpButton, fbSyncBtn, googleSyncBtn, pixnetSyncBtn
            , backButton, loginBackButton, signUpBackButton;
    ImageView loginIconView, accSignupIconView, logoImage;
    TextView eulaTextLogin, eulaTextSignUp, loginSignUpHint, forgetPassword
            , logoDescription;
    View loginFrame;
    View signUpFrame;

    /**
     * Input fields watched by TextWatchers; their content decides whether the login and sign-up
     * buttons are enabled, and executeAccountLogin and executeAccountSync read them when building
     * request bodies.
     */
    TextInputEditText loginEmailEdit, loginPasswordEdit, signupPasswordEdit, signupRePasswordEdit
            , signupEmailEdit;
    /**
     * Wrappers that show the per-field error text set by the watchers and by the server result
     * handlers, for example duplicate_account on the sign-up email.
     */
    TextInputLayout loginEmailEditLayout, loginPasswordEditLayout, signupPasswordEditLayout
            , signupRePasswordEditLayout, signupEmailEditLayout;
    Button accRegisterBtn;

    /**
     * Created in onCreate before the Facebook callback is registered; onActivityResult forwards
     * unknown request codes to it so that the login result reaches that callback.
     */
    CallbackManager callbackManager;
    /**
     * Built from options that request the email scope; sendGoogleSignInRequest takes its sign-in
     * intent from it.
     */
    GoogleSignInClient mGoogleSignInClient;

    /**
     * Continuation passed to callReCAPTCHA. In the code shown it is only ever called with true,
     * after the verification server reports success, so failures never reach it.
     */
    interface ReCAPTCHAListener {
        void onResponse(boolean success);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialises the Facebook SDK before super.onCreate and before LoginManager and
        // CallbackManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        callbackManager = CallbackManager.Factory.create();

        // The Facebook login started by initialFBLogin ends here once onActivityResult hands the
        // result to callbackManager. On success it fetches the user's profile through the Graph
        // API and then syncs it with the server.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login");
                        // The token is kept final so that the nested Graph callback can send it to
                        // the server as facebook_login_token.
                        final AccessToken accessToken = loginResult.getAccessToken();
                        // Graph "me" request. The fields it returns (id, name, email and a large
                        // picture) are set in the Bundle below, before executeAsync.
                        GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject user,
                                                            GraphResponse response) {

                                        // A null user means the Graph call gave no profile; the
                                        // else branch shows facebook_error and closes the dialog.
                                        if (user != null) {
                                            JSONObject params = new JSONObject();
                                            try {
                                                String email = user.optString("email");
                                                String name = user.optString("name");
                                                String fbId = user.optString("id");
                                                // -1 is sent as user_id when no stored user can be
                                                // loaded.
                                                long userId = -1;

                                                // Tries to fill StaticVarRestore.userO from the
                                                // local database before it is read. If it stays
                                                // null, the -1 default is kept.
                                                if (StaticVarRestore.userO == null) {
                                                    CallDBSQLMethod.getUserTokenData(RegisterActivity.this);
                                                }

                                                if (StaticVarRestore.userO != null)
                                                    userId = StaticVarRestore.userO.getUserId();

                                                // The picture URL sits at picture.data.url because
                                                // the request asked for picture.type(large).
                                                String image = user.optJSONObject("picture")
                                                        .getJSONObject("data").getString("url");
                                                // send access token to server
                                                params.put("user_id", userId);
                                                params.put("facebook_id", fbId);
                                                params.put("facebook_login_token",
                                                        accessToken.getToken());
                                                params.put("user_name", name);
                                                params.put("profile_pic", image);
                                                params.put("email", email);
                                                params.put("sync_type", "facebook");
                                                params.put("client_os", InfoUtils.getClientOS());

                                                // The dialog opened here is closed by each response,
                                                // error and exception branch below.
                                                showProgressDialog();
                                                JsonObjectRequest request = new JsonObjectRequest(
                                                        Request.Method.POST,
                                                        "https://app.example/api/user/sync",
                                                        params,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(final JSONObject jsonObject) {
                                                                // Moves response handling off the Volley delivery
                                                                // thread, because this block may download the
                                                                // profile image and write to the database; results
                                                                // reach the UI through runOnUiThread.
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            String result = jsonObject.getString("result");

                                                                            // Persist only for "success", or for one of the
                                                                            // three "fail_*_exist" results when the stored user
                                                                            // is not valid (isValid != 1). Example:
                                                                            // "fail_google_exist" with isValid 0 is saved and
                                                                            // rewritten to "success". With isValid 1 it skips
                                                                            // saving and keeps its value. If userO is null here,
                                                                            // the dereference throws and the catch below shows
                                                                            // error_msg.
                                                                            if (!(result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                                                    && !(result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                                                    && !(result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                                                    && (result.equals("success")
                                                                                    || result.equals("fail_facebook_exist")
                                                                                    || result.equals("fail_google_exist")
                                                                                    || result.equals("fail_pixnet_exist"))) {
                                                                                // image_url is the remote address from the reply.
                                                                                // temp_image_url starts as the local path of the
                                                                                // cached userImage.png.
                                                                                String image_url = jsonObject.getString("user_image");
                                                                                String temp_image_url = Constant.USER_FOLDER_PATH + "userImage.png";
                                                                                // 檢查 連接網路後 是否 有人的照片
                                                                                if (!FilesMkdir.checkFileExist(temp_image_url)) {
                                                                                    if (NetworkUtils.checkConnectivityStatus(RegisterActivity.this)) {
                                                                                        temp_image_url = FilesMkdir.mkdirsImageUrlPathFile(RegisterActivity.this, image_url, Constant.USER_FOLDER_PATH, "userImage.png");
                                                                                    }
                                                                                } else {
                                                                                    temp_image_url = "file://" + temp_image_url;
                                                                                }

                                                                                // Builds the user_data row from the reply. Each
                                                                                // getString or getInt throws if its key is missing,
                                                                                // which sends control to the catch and the error_msg
                                                                                // toast.
                                                                                ContentValues values = new ContentValues();
                                                                                values.put("user_token", jsonObject.getString("user_token"));
                                                                                values.put("user_name", jsonObject.getString("user_name"));
                                                                                values.put("user_intro", jsonObject.getString("user_intro"));
                                                                                values.put("user_image_uri", temp_image_url);
                                                                                // gap_version is reset to 0 on every sync write.
                                                                                values.put("gap_version", 0);
                                                                                values.put("user_image", image_url);
                                                                                values.put("email", jsonObject.getString("email"));
                                                                                values.put("user_nickname", jsonObject.getString("user_nickname"));
                                                                                values.put("user_gender", jsonObject.getInt("user_gender"));
                                                                                values.put("user_birth", jsonObject.getString("user_birth"));
                                                                                values.put("user_auth", jsonObject.getString("user_auth"));
                                                                                values.put("account", jsonObject.getString("account"));
                                                                                values.put("fb_id", jsonObject.getString("fb_id"));
                                                                                values.put("google_id", jsonObject.getString("google_id"));
                                                                                values.put("pixnet_id", jsonObject.getString("pixnet_id"));
                                                                                // Normalised to 0 or 1: a JSON null or any value
                                                                                // other than 1 (for example 2) becomes 0, and only 1
                                                                                // stays 1.
                                                                                values.put("user_information_email_receive", (jsonObject.isNull("user_information_email_receive") || jsonObject.getInt("user_information_email_receive") != 1 ? 0 : 1));
                                                                                values.put("is_valid", jsonObject.getInt("is_valid"));

                                                                                CallDBSQLMethod.UpdateDataBaseData(RegisterActivity.this, values, "user_data", null);

                                                                                // After a save, the outcome is treated as "success",
                                                                                // so the UI branch below goes on to getNewUserData.
                                                                                result = "success";
                                                                            }

                                                                            final String fResult = result;
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // UI dispatch on the final result. Any string not
                                                                                    // matched here, including "success" and the skipped
                                                                                    // "fail_google_exist" and "fail_pixnet_exist" cases,
                                                                                    // reaches getNewUserData, which shows
                                                                                    // network_message if the reply lacks the profile
                                                                                    // fields.
                                                                                    if (fResult.equals("fail_column")) {
                                                                                        // 欄位設定錯誤 - Fail
                                                                                        Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                                                    } else if (fResult.equals("fail_facebook_exist")) {
                                                                                        // already exist fail
                                                                                        Toast.makeText(getApplicationContext(), R.string.facebook_duplicate, Toast.LENGTH_LONG).show();
                                                                                    } else if (fResult.equals("fail_account_exist")) {
                                                                                        // already exist fail
                                                                                        Toast.makeText(getApplicationContext(), R.string.duplicate_account, Toast.LENGTH_LONG).show();
                                                                                    } else {
                                                                                        // Passes the whole reply as text; getNewUserData
                                                                                        // reparses it and builds the in-memory user from it.
                                                                                        getNewUserData(jsonObject.toString());
                                                                                    }

                                                                                    closeProgressDialog();
                                                                                }
                                                                            });
                                                                        } catch (final Exception e) {
                                                                            // Catches JSON, file and database failures from the
                                                                            // worker thread and reports them on the UI thread.
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // 錯誤訊息

                                                                                    Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();

                                                                                    closeProgressDialog();
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }).start();
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // Volley transport or HTTP error: shows
                                                                // network_message and closes the dialog opened
                                                                // before the request.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // 網路連接錯誤訊息
                                                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();

                                                                        closeProgressDialog();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                );
                                                // Queues the POST on the shared request queue.
                                                // Delivery happens later through the listeners
                                                // above.
                                                MySingleton.getInstance(RegisterActivity.this)
                                                        .addToRequestQueue(request);
                                            } catch (JSONException e) {
                                                // Reached if building the request body fails; no
                                                // request is queued in that case.
                                                Log.e(TAG, e.toString());
                                                Toast.makeText(RegisterActivity.this, getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
                                                closeProgressDialog();
                                            }
                                        } else {
                                            Toast.makeText(RegisterActivity.this, getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
                                            closeProgressDialog();
                                        }
                                    }
                                });
                        // Limits the Graph reply to the fields read in onCompleted; the picture
                        // size here decides the shape read at picture.data.url.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,picture.type(large)");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    // The user backed out of the Facebook dialog: the dialog is closed and no
                    // message is shown.
                    @Override
                    public void onCancel() {
                        closeProgressDialog();
                    }

                    // Logs the SDK error, closes the dialog and reports it as a network problem.
                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, exception.getMessage());
                        closeProgressDialog();

                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                    }
                });

        // Get Google API Client
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Client built from options that request the user's email; it supplies the intent started
        // by sendGoogleSignInRequest.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Must run after setContentView, because it looks up every view in activity_register.
        initialBackground();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finds all views and installs their listeners. Only entryFrame is made visible here; the
     * login and sign-up frames are shown by the register button and the sign-up hint.
     */
    public void initialBackground() {
        entryFrame = findViewById(R.id.entryFrame);
        entryFrame.setVisibility(View.VISIBLE);

        signUpFrame = findViewById(R.id.signUpFrame);
        loginFrame = findViewById(R.id.loginFrame);

        eulaTextLogin = findViewById(R.id.login_eula_link_login);
        // Builds the login legal text from five string parts joined by spaces, with parts 2 and 4
        // made clickable. Example: if part 1 is 10 characters, appending " " gives 11, and an
        // 8-character part 2 makes 19. The span then covers offsets 11 to 19.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.login_eula_link_1));
        stringBuilder.append(" ");

        String text = getString(R.string.login_eula_link_2);
        stringBuilder.append(text);
        // The span covers just the text appended last: from length minus text length up to length.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RegisterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/eula")));
            }
        }, stringBuilder.length() - text.length(), stringBuilder.length(), 0);

        // The spaces and parts 3 and 5 are appended after a span is set, so they stay outside the
        // clickable range.
        stringBuilder.append(" ");
        stringBuilder.append(getString(R.string.login_eula_link_3));
        stringBuilder.append(" ");

        text = getString(R.string.login_eula_link_4);
        stringBuilder.append(text);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RegisterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")));
            }
        }, stringBuilder.length() - text.length(), stringBuilder.length(), 0);

        stringBuilder.append(getString(R.string.login_eula_link_5));

        // LinkMovementMethod lets the ClickableSpans receive taps; without it the links render but
        // do nothing.
        eulaTextLogin.setMovementMethod(LinkMovementMethod.getInstance());
        eulaTextLogin.setText(stringBuilder, TextView.BufferType.SPANNABLE);

        loginIconView = findViewById(R.id.loginIconView);
        loginIconView.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_login_lorrelin_logo02));

        loginEmailEdit = findViewById(R.id.loginEmailEditText);
        loginEmailEditLayout = findViewById(R.id.loginEmailEditLayout);
        // Each edit clears the server-set error on the email field and rechecks whether the login
        // button may be enabled.
        loginEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loginEmailEditLayout.setError(null);
                checkLoginDataComplete();
            }
        });

        loginPasswordEdit = findViewById(R.id.loginPasswordEditText);
        loginPasswordEditLayout = findViewById(R.id.loginPasswordEditLayout);
        // Same for the password field, so an error set by a failed login disappears as soon as the
        // user retypes.
        loginPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loginPasswordEditLayout.setError(null);
                checkLoginDataComplete();
            }
        });

        accLoginButton = findViewById(R.id.loginButton);
        accLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login runs only after reCAPTCHA verification succeeds. On failure callReCAPTCHA
                // shows its own toast and this listener is not called.
                RegisterActivity.this.callReCAPTCHA(new ReCAPTCHAListener() {
                    @Override
                    public void onResponse(boolean success) {
                        if (success) {
                            RegisterActivity.this.executeAccountLogin();
                        }
                    }
                });
            }
        });

        loginSignUpHint = findViewById(R.id.login_sign_up_link);
        // The hint string is HTML-formatted, so it is rendered through Html.fromHtml; a tap
        // switches from the login frame to the sign-up frame.
        loginSignUpHint.setText(Html.fromHtml(getString(R.string.login_sign_up_hint)));
        loginSignUpHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpFrame.setVisibility(View.VISIBLE);
                loginFrame.setVisibility(View.GONE);
            }
        });

        forgetPassword = findViewById(R.id.forget_password);
        forgetPassword.setText(Html.fromHtml(getString(R.string.forget_password)));
        // Opens the password reset page in an external browser through ACTION_VIEW.
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/PasswordForget")));
            }
        });

        loginBackButton = findViewById(R.id.loginBackButton);
        // All three back buttons share backAction with onBackPressed, so each frame steps back the
        // same way.
        loginBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        signUpBackButton = findViewById(R.id.signUpBackButton);
        signUpBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        logoDescription = findViewById(R.id.logoDescription);
        logoImage = findViewById(R.id.logoImage);
        logoImage.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_login_lorrelin_logo01));

        fbSyncBtn = findViewById(R.id.fbLoginButton);
        // Starts the Facebook login; its result returns through onActivityResult and the callback
        // registered in onCreate.
        fbSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.initialFBLogin();
            }
        });

        googleSyncBtn = findViewById(R.id.googleLoginButton);
        // Starts the Google sign-in activity with request code 101.
        googleSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.sendGoogleSignInRequest();
            }
        });

        pixnetSyncBtn = findViewById(R.id.pixnetLoginButton);
        // Opens PixnetLoginActivity with request code 102.
        pixnetSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialPixnetLogin();
            }
        });

        accSignupIconView = findViewById(R.id.accSignupIconView);
        accSignupIconView.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_login_lorrelin_logo02));

        eulaTextSignUp = findViewById(R.id.sign_up_eula_link);
        eulaTextSignUp.setText(Html.fromHtml(getString(R.string.login_eula_link)));
        // The sign-up legal text is built the same way as the login one, from its own five
        // sign_up_eula_link parts, with parts 2 and 4 clickable.
        SpannableStringBuilder stringBuilderSignUp = new SpannableStringBuilder(getString(R.string.sign_up_eula_link_1));
        stringBuilderSignUp.append(" ");

        String textSignUp = getString(R.string.sign_up_eula_link_2);
        stringBuilderSignUp.append(textSignUp);

        stringBuilderSignUp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RegisterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/eula")));
            }
        }, stringBuilderSignUp.length() - textSignUp.length(), stringBuilderSignUp.length(), 0);

        stringBuilderSignUp.append(" ");
        stringBuilderSignUp.append(getString(R.string.sign_up_eula_link_3));
        stringBuilderSignUp.append(" ");

        textSignUp = getString(R.string.sign_up_eula_link_4);
        stringBuilderSignUp.append(textSignUp);

        stringBuilderSignUp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RegisterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")));
            }
        }, stringBuilderSignUp.length() - textSignUp.length(), stringBuilderSignUp.length(), 0);

        stringBuilderSignUp.append(getString(R.string.sign_up_eula_link_5));

        // Without this movement method the two spans would not respond to taps.
        eulaTextSignUp.setMovementMethod(LinkMovementMethod.getInstance());
        eulaTextSignUp.setText(stringBuilderSignUp, TextView.BufferType.SPANNABLE);

        signupEmailEditLayout = findViewById(R.id.signupEmailEditLayout);

        accSignUpButton = findViewById(R.id.signUpButton);
        // Sign-up also goes through reCAPTCHA first, then executeAccountSync sends the account
        // sync request.
        accSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.callReCAPTCHA(new ReCAPTCHAListener() {
                    @Override
                    public void onResponse(boolean success) {
                        if (success) {
                            RegisterActivity.this.executeAccountSync();
                        }
                    }
                });
            }
        });

        signupPasswordEdit = findViewById(R.id.signupPasswordEditText);
        signupPasswordEditLayout = findViewById(R.id.signupPasswordEditLayout);
        signupRePasswordEdit = findViewById(R.id.signupRePasswordEditText);
        signupRePasswordEditLayout = findViewById(R.id.signupRePasswordEditLayout);
        signupEmailEdit = findViewById(R.id.signupEmailEditText);

        // A password edit rechecks the confirmation field: an empty confirmation clears its error,
        // otherwise a mismatch shows password_not_match. It also clears any server error on the
        // password field itself.
        signupPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                signupPasswordEditLayout.setError(null);
                if (signupRePasswordEdit.getText().toString() != null) {
                    if (signupRePasswordEdit.getText().toString().length() > 0) {
                        if (signupRePasswordEdit.getText().toString().equals(signupPasswordEdit.getText().toString())) {
                            signupRePasswordEditLayout.setError(null);
                        } else {
                            signupRePasswordEditLayout.setError(getString(R.string.password_not_match));
                        }
                    } else
                        signupRePasswordEditLayout.setError(null);
                } else
                    signupRePasswordEditLayout.setError(null);


                checkSignUpDataComplete();
            }
        });

        signupRePasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the password watcher, this one flags a mismatch even when the
                // confirmation is empty while the password is not. Example: password "abc" with an
                // empty confirmation shows password_not_match.
                if (signupPasswordEdit.getText().toString().equals(signupRePasswordEdit.getText().toString())) {
                    signupRePasswordEditLayout.setError(null);
                } else {
                    signupRePasswordEditLayout.setError(getString(R.string.password_not_match));
                }

                checkSignUpDataComplete();
            }
        });

        signupEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text that fails the TextUtils email check gets the signUpEmail error;
                // empty text clears the error.
                if (signupEmailEdit.getText().toString() != null) {
                    if (signupEmailEdit.getText().toString().length() > 0) {
                        if (TextUtils.isEditTextContentEmailExist(signupEmailEdit)) {
                            signupEmailEditLayout.setError(null);
                        } else {
                            signupEmailEditLayout.setError(getString(R.string.signUpEmail));
                        }
                    } else
                        signupEmailEditLayout.setError(null);
                }

                checkSignUpDataComplete();
            }
        });

        accRegisterBtn = findViewById(R.id.accRegisterBtn);
        // Moves from the entry frame to the login frame. From there the sign-up hint leads on to
        // the sign-up frame.
        accRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginFrame.setVisibility(View.VISIBLE);
                entryFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Enables sign-up only when both password fields have content, the email passes
     * isEditTextContentNoSpaceExist, both passwords are equal and the email passes the email
     * check. Example: "abc" and "abd" keep the button disabled even with a valid email.
     */
    public void checkSignUpDataComplete() {
        if (TextUtils.isEditTextContentExist(signupPasswordEdit) && TextUtils.isEditTextContentExist(signupRePasswordEdit)
                && TextUtils.isEditTextContentNoSpaceExist(signupEmailEdit)) {
            if (signupPasswordEdit.getText().toString().equals(signupRePasswordEdit.getText().toString())
                    && TextUtils.isEditTextContentEmailExist(signupEmailEdit))
                accSignUpButton.setEnabled(true);
            else
                accSignUpButton.setEnabled(false);
        } else
            accSignUpButton.setEnabled(false);
    }

    public void checkLoginDataComplete() {
        // Login needs only non-empty email and password; format is judged by the server's
        // fail_account or fail_password result.
        if (TextUtils.isEditTextContentExist(loginEmailEdit) && TextUtils.isEditTextContentExist(loginPasswordEdit))
            accLoginButton.setEnabled(true);
        else
            accLoginButton.setEnabled(false);
    }

    /**
     * Routes the system back key through the same frame logic as the on-screen back buttons.
     */
    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Steps back one frame: sign-up returns to login (the frame it was opened from), login returns
     * to entry, and entry finishes the activity.
     */
    private void backAction() {
        // Hides the keyboard first so it does not stay over the frame that becomes visible.
        hideSoftKeyboard();

        if (signUpFrame.getVisibility() == View.VISIBLE) {
            signUpFrame.setVisibility(View.GONE);
            loginFrame.setVisibility(View.VISIBLE);
        } else if (loginFrame.getVisibility() == View.VISIBLE) {
            loginFrame.setVisibility(View.GONE);
            entryFrame.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    /**
     * Registers an email account by posting email and password with sync_type "account" to the
     * sync endpoint. The reply is handled like the third-party syncs, except that errors are shown
     * on the sign-up fields.
     */
    private void executeAccountSync() {
        JSONObject params = new JSONObject();
        try {
            // Precondition: StaticVarRestore.userO must be non-null once this load has run,
            // because its user id is read directly below without the -1 fallback used by the other
            // flows.
            if (StaticVarRestore.userO == null) {
                CallDBSQLMethod.getUserTokenData(this);
            }

            params.put("user_id", StaticVarRestore.userO.getUserId());
            String email = "";
            if (signupEmailEdit != null && signupEmailEdit.getText() != null)
                email = signupEmailEdit.getText().toString();

            // The password comes from the confirmation field. The sign-up button is enabled only
            // when it equals the first password field.
            String password = "";
            if (signupRePasswordEdit != null && signupRePasswordEdit.getText() != null)
                password = signupRePasswordEdit.getText().toString();

            params.put("email", email);
            params.put("password", password);
            params.put("sync_type", "account");
            params.put("client_os", InfoUtils.getClientOS());
            showProgressDialog();

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://app.example/api/user/sync",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject jsonObject) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String result = jsonObject.getString("result");

                                        // Same save gate as the Facebook handler: "success" is
                                        // saved, and a "fail_*_exist" result is saved only when
                                        // the stored user is not valid; after a save the result
                                        // becomes "success".
                                        if (!(result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                && !(result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                && !(result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                                && (result.equals("success")
                                                || result.equals("fail_facebook_exist")
                                                || result.equals("fail_google_exist")
                                                || result.equals("fail_pixnet_exist"))) {
                                            String image_url = jsonObject.getString("user_image");
                                            String temp_image_url = Constant.USER_FOLDER_PATH + "userImage.png";
                                            // 檢查 連接網路後 是否 有人的照片
                                            if (!FilesMkdir.checkFileExist(temp_image_url)) {
                                                if (NetworkUtils.checkConnectivityStatus(RegisterActivity.this)) {
                                                    temp_image_url = FilesMkdir.mkdirsImageUrlPathFile(RegisterActivity.this, image_url, Constant.USER_FOLDER_PATH, "userImage.png");
                                                }
                                            } else {
                                                temp_image_url = "file://" + temp_image_url;
                                            }

                                            ContentValues values = new ContentValues();
                                            values.put("user_token", jsonObject.getString("user_token"));
                                            values.put("user_name", jsonObject.getString("user_name"));
                                            values.put("user_intro", jsonObject.getString("user_intro"));
                                            values.put("user_image_uri", temp_image_url);
                                            values.put("gap_version", 0);
                                            values.put("user_image", image_url);
                                            values.put("email", jsonObject.getString("email"));
                                            values.put("user_nickname", jsonObject.getString("user_nickname"));
                                            values.put("user_gender", jsonObject.getInt("user_gender"));
                                            values.put("user_birth", jsonObject.getString("user_birth"));
                                            values.put("user_auth", jsonObject.getString("user_auth"));
                                            values.put("account", jsonObject.getString("account"));
                                            values.put("fb_id", jsonObject.getString("fb_id"));
                                            values.put("google_id", jsonObject.getString("google_id"));
                                            values.put("pixnet_id", jsonObject.getString("pixnet_id"));
                                            values.put("user_information_email_receive", (jsonObject.isNull("user_information_email_receive") || jsonObject.getInt("user_information_email_receive") != 1 ? 0 : 1));
                                            values.put("is_valid", jsonObject.getInt("is_valid"));

                                            CallDBSQLMethod.UpdateDataBaseData(RegisterActivity.this, values, "user_data", null);

                                            result = "success";
                                        }

                                        final String fResult = result;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Account sign-up errors are shown inline:
                                                // duplicate_account under the email field, and
                                                // password_not_valid under both password fields for
                                                // "fail_value_invalid". Other results go to
                                                // getNewUserData.
                                                if (fResult.equals("fail_column")) {
                                                    // 欄位設定錯誤 - Fail
                                                    Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                                } else if (fResult.equals("fail_account_exist")) {
                                                    // already exist fail
                                                    signupEmailEditLayout.setError(getString(R.string.duplicate_account));
                                                } else if (fResult.equals("fail_value_invalid")) {
                                                    signupPasswordEditLayout.setError(getString(R.string.password_not_valid));
                                                    signupRePasswordEditLayout.setError(getString(R.string.password_not_valid));
                                                } else {
                                                    getNewUserData(jsonObject.toString());
                                                }

                                                closeProgressDialog();
                                            }
                                        });
                                    } catch (final Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 錯誤訊息

                                                Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();

                                                closeProgressDialog();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 網路連接錯誤訊息
                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();

                                    closeProgressDialog();
                                }
                            });
                        }
                    }
            );
            MySingleton.getInstance(this).addToRequestQueue(request);
        } catch (JSONException e) {
            // Reached if building the JSON body throws; no request is sent, and the dialog is
            // closed even though it may not have been shown yet.
            Log.e(TAG, e.toString());
            Toast.makeText(this, getString(R.string.network_message), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
    }

    /**
     * Logs in with email and password against the login endpoint. This reply carries its outcome
     * under "result2" rather than "result", and only "success" writes the user_data row.
     */
    public void executeAccountLogin() {
        JSONObject params = new JSONObject();
        try {
            String email = "";
            if (loginEmailEdit != null && loginEmailEdit.getText() != null)
                email = loginEmailEdit.getText().toString();

            String password = "";
            if (loginPasswordEdit != null && loginPasswordEdit.getText() != null)
                password = loginPasswordEdit.getText().toString();

            params.put("user_account", email);
            params.put("login_type", "account");
            params.put("user_password", password);
            params.put("client_os", InfoUtils.getClientOS());
            showProgressDialog();

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://app.example/api/user/login",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject jsonObject) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A missing "result2" key throws, which goes to the catch
                                        // and the network_message toast.
                                        String result2 = jsonObject.getString("result2");

                                        final String fResult;
                                        // Credential failures pass through unchanged, so the UI
                                        // can mark the matching field.
                                        if (result2.equals("fail_account")) {
                                            fResult = result2;
                                        } else if (result2.equals("fail_password")) {
                                            fResult = result2;
                                        } else {
                                            if (result2.equals("success")) {
                                                String image_url = jsonObject.getString("user_image");
                                                String temp_image_url = Constant.USER_FOLDER_PATH + "userImage.png";
                                                // 檢查 連接網路後 是否 有人的照片
                                                if (!FilesMkdir.checkFileExist(temp_image_url)) {
                                                    if (NetworkUtils.checkConnectivityStatus(RegisterActivity.this)) {
                                                        temp_image_url = FilesMkdir.mkdirsImageUrlPathFile(RegisterActivity.this, image_url, Constant.USER_FOLDER_PATH, "userImage.png");
                                                    }
                                                } else {
                                                    temp_image_url = "file://" + temp_image_url;
                                                }

                                                ContentValues values = new ContentValues();
                                                values.put("user_token", jsonObject.getString("user_token"));
                                                values.put("user_name", jsonObject.getString("user_name"));
                                                values.put("user_intro", jsonObject.getString("user_intro"));
                                                values.put("user_image_uri", temp_image_url);
                                                values.put("gap_version", 0);
                                                values.put("user_image", image_url);
                                                values.put("email", jsonObject.getString("email"));
                                                values.put("user_nickname", jsonObject.getString("user_nickname"));
                                                values.put("user_gender", jsonObject.getInt("user_gender"));
                                                values.put("user_birth", jsonObject.getString("user_birth"));
                                                // Here user_auth is stored as an integer, while the
                                                // sync handlers store its string form.
                                                values.put("user_auth", jsonObject.getInt("user_auth"));
                                                values.put("account", jsonObject.getString("account"));
                                                values.put("fb_id", jsonObject.getString("fb_id"));
                                                values.put("google_id", jsonObject.getString("google_id"));
                                                values.put("pixnet_id", jsonObject.getString("pixnet_id"));
                                                values.put("user_information_email_receive", (jsonObject.isNull("user_information_email_receive") || jsonObject.getInt("user_information_email_receive") != 1 ? 0 : 1));
                                                // is_valid is normalised to 0 or 1 the same way as
                                                // user_information_email_receive; a null or any
                                                // value other than 1 becomes 0.
                                                values.put("is_valid", (jsonObject.isNull("is_valid") || jsonObject.getInt("is_valid") != 1 ? 0 : 1));

                                                CallDBSQLMethod.UpdateDataBaseData(RegisterActivity.this, values, "user_data", null);

                                                fResult = "success";
                                            } else
                                                fResult = result2;
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // "fail" shows NoNetwork, while fail_account and
                                                // fail_password set errors on the matching input.
                                                // The TextWatchers clear those errors on the next
                                                // edit.
                                                if (fResult.equals("fail")) {
                                                    // network fail
                                                    Toast.makeText(RegisterActivity.this, getString(R.string.NoNetwork), Toast.LENGTH_LONG).show();
                                                } else if (fResult.equals("fail_account")) {
                                                    // email fail
                                                    loginEmailEditLayout.setError(getString(R.string.login_account_error));
                                                } else if (fResult.equals("fail_password")) {
                                                    // password fail
                                                    loginPasswordEditLayout.setError(getString(R.string.login_password_error));
                                                } else {
                                                    getNewUserData(jsonObject.toString());
                                                }

                                                closeProgressDialog();
                                            }
                                        });
                                    } catch (final Exception e) {
                                        // Logs the worker-thread failure before reporting it on
                                        // the UI thread.
                                        Log.e(TAG, e.toString());

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(RegisterActivity.this, getString(R.string.network_message), Toast.LENGTH_SHORT).show();
                                                closeProgressDialog();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RegisterActivity.this, getString(R.string.network_message), Toast.LENGTH_SHORT).show();
                                    closeProgressDialog();
                                }
                            });
                        }
                    }
            );
            MySingleton.getInstance(this).addToRequestQueue(request);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            Toast.makeText(this, getString(R.string.network_message), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
    }

    private void initialFBLogin() {
        // Asks only for the email read permission. The result comes back through onActivityResult,
        // whose default branch hands it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(RegisterActivity.this, Arrays.asList("email"));
    }

    /**
     * Opens the in-app page for the pixnet login with a back-button title and the OAuth start
     * address. Request code 102 sends its result to handlePixnetLoginResult.
     */
    private void initialPixnetLogin() {
        Intent intent = new Intent(RegisterActivity.this, PixnetLoginActivity.class);
        intent.putExtra("title", getString(R.string.backward));
        intent.putExtra("url", "https://app.example/pixnet/login/oauth");
        startActivityForResult(intent, 102);
    }

    /**
     * Accepts the reply only if all four extras (pixnet_id, user_name, email and profile_pic) are
     * present; one missing extra shows network_message. A null intent is ignored without any
     * message.
     */
    private void handlePixnetLoginResult(Intent dataIntent) {
        if (dataIntent != null) {

            try {
                boolean isSucceed = true;
                String pixnetId = null, userName = null, email = null, pic = null;

                if (dataIntent.hasExtra("pixnet_id")) {
                    pixnetId = dataIntent.getStringExtra("pixnet_id");
                } else {
                    isSucceed = false;
                }

                if (dataIntent.hasExtra("user_name")) {
                    userName = dataIntent.getStringExtra("user_name");
                } else {
                    isSucceed = false;
                }

                if (dataIntent.hasExtra("email")) {
                    email = dataIntent.getStringExtra("email");
                } else {
                    isSucceed = false;
                }

                if (dataIntent.hasExtra("profile_pic")) {
                    pic = dataIntent.getStringExtra("profile_pic");
                } else {
                    isSucceed = false;
                }

                if (isSucceed) {
                    handlePixnetLogin(pixnetId, userName, email, pic);
                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this.getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the pixnet identity with sync_type "pixnet" and the stored user id, or -1 if none can
     * be loaded.
     */
    private void handlePixnetLogin(String pixnetId, String userName, String email, String pic) {
        JSONObject params = new JSONObject();
        try {
            long userId = -1;
            if (StaticVarRestore.userO == null) {
                CallDBSQLMethod.getUserTokenData(this);
            }

            if (StaticVarRestore.userO != null)
                userId = StaticVarRestore.userO.getUserId();

            params.put("user_id", userId);
            params.put("pixnet_id", pixnetId);
            params.put("user_name", userName);
            params.put("email", email);
            params.put("profile_pic", pic);
            params.put("sync_type", "pixnet");
            params.put("client_os", InfoUtils.getClientOS());
        } catch (JSONException e) {
            // A JSON error is only logged, and the request below is still sent with whatever
            // fields were put before the failure.
            Log.e(TAG, e.toString());
        }

        showProgressDialog();
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://app.example/api/user/sync",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = jsonObject.getString("result");

                                    // Same save gate as the other sync handlers: "success", or a
                                    // "fail_*_exist" result while the stored user is not valid, is
                                    // saved and treated as "success".
                                    if (!(result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && (result.equals("success")
                                            || result.equals("fail_facebook_exist")
                                            || result.equals("fail_google_exist")
                                            || result.equals("fail_pixnet_exist"))) {
                                        String image_url = jsonObject.getString("user_image");
                                        String temp_image_url = Constant.USER_FOLDER_PATH + "userImage.png";
                                        // 檢查 連接網路後 是否 有人的照片
                                        if (!FilesMkdir.checkFileExist(temp_image_url)) {
                                            if (NetworkUtils.checkConnectivityStatus(RegisterActivity.this)) {
                                                temp_image_url = FilesMkdir.mkdirsImageUrlPathFile(RegisterActivity.this, image_url, Constant.USER_FOLDER_PATH, "userImage.png");
                                            }
                                        } else {
                                            temp_image_url = "file://" + temp_image_url;
                                        }

                                        ContentValues values = new ContentValues();
                                        values.put("user_token", jsonObject.getString("user_token"));
                                        values.put("user_name", jsonObject.getString("user_name"));
                                        values.put("user_intro", jsonObject.getString("user_intro"));
                                        values.put("user_image_uri", temp_image_url);
                                        values.put("gap_version", 0);
                                        values.put("user_image", image_url);
                                        values.put("email", jsonObject.getString("email"));
                                        values.put("user_nickname", jsonObject.getString("user_nickname"));
                                        values.put("user_gender", jsonObject.getInt("user_gender"));
                                        values.put("user_birth", jsonObject.getString("user_birth"));
                                        values.put("user_auth", jsonObject.getString("user_auth"));
                                        values.put("account", jsonObject.getString("account"));
                                        values.put("fb_id", jsonObject.getString("fb_id"));
                                        values.put("google_id", jsonObject.getString("google_id"));
                                        values.put("pixnet_id", jsonObject.getString("pixnet_id"));
                                        values.put("user_information_email_receive", (jsonObject.isNull("user_information_email_receive") || jsonObject.getInt("user_information_email_receive") != 1 ? 0 : 1));
                                        values.put("is_valid", jsonObject.getInt("is_valid"));

                                        CallDBSQLMethod.UpdateDataBaseData(RegisterActivity.this, values, "user_data", null);

                                        result = "success";
                                    }

                                    final String fResult = result;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The pixnet flow shows pixnet_duplicate for its own
                                            // exist result; the Facebook and Google exist results
                                            // are not matched here and go to getNewUserData.
                                            if (fResult.equals("fail_column")) {
                                                // 欄位設定錯誤 - Fail
                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                            } else if (fResult.equals("fail_pixnet_exist")) {
                                                // already exist fail
                                                Toast.makeText(getApplicationContext(), R.string.pixnet_duplicate, Toast.LENGTH_LONG).show();
                                            } else if (fResult.equals("fail_account_exist")) {
                                                // already exist fail
                                                Toast.makeText(getApplicationContext(), R.string.duplicate_account, Toast.LENGTH_LONG).show();
                                            } else {
                                                getNewUserData(jsonObject.toString());
                                            }

                                            closeProgressDialog();
                                        }
                                    });
                                } catch (final Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 錯誤訊息

                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();

                                            closeProgressDialog();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 網路連接錯誤訊息
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();

                                closeProgressDialog();
                            }
                        });
                    }
                }
        );
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Launches the Google account picker. Request code 101 sends the result to handleSignInResult
     * through onActivityResult.
     */
    private void sendGoogleSignInRequest() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 101);
    }

    /**
     * getResult throws ApiException when sign-in failed. A user cancel (SIGN_IN_CANCELLED) is only
     * logged; other codes also show network_message.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            handleGoogleLogin(account);
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Toast.makeText(this.getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the Google account id, name, email and photo URL with sync_type "google". As in the
     * pixnet flow, a JSON error is only logged and the request is still sent.
     */
    private void handleGoogleLogin(GoogleSignInAccount account) {
        JSONObject params = new JSONObject();
        try {
            long userId = -1;

            if (StaticVarRestore.userO == null) {
                CallDBSQLMethod.getUserTokenData(this);
            }

            if (StaticVarRestore.userO != null)
                userId = StaticVarRestore.userO.getUserId();

            params.put("user_id", userId);
            params.put("google_id", account.getId());
            params.put("user_name", account.getDisplayName());
            params.put("email", account.getEmail());
            params.put("profile_pic", account.getPhotoUrl());
            params.put("sync_type", "google");
            params.put("client_os", InfoUtils.getClientOS());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        showProgressDialog();
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://app.example/api/user/sync",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = jsonObject.getString("result");

                                    // Same save gate as the other sync handlers, based on the
                                    // "result" key and the stored user's validity flag.
                                    if (!(result.equals("fail_facebook_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(result.equals("fail_google_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && !(result.equals("fail_pixnet_exist") && StaticVarRestore.userO.getIsValid() == 1)
                                            && (result.equals("success")
                                            || result.equals("fail_facebook_exist")
                                            || result.equals("fail_google_exist")
                                            || result.equals("fail_pixnet_exist"))) {
                                        String image_url = jsonObject.getString("user_image");
                                        String temp_image_url = Constant.USER_FOLDER_PATH + "userImage.png";
                                        // 檢查 連接網路後 是否 有人的照片
                                        if (!FilesMkdir.checkFileExist(temp_image_url)) {
                                            if (NetworkUtils.checkConnectivityStatus(RegisterActivity.this)) {
                                                temp_image_url = FilesMkdir.mkdirsImageUrlPathFile(RegisterActivity.this, image_url, Constant.USER_FOLDER_PATH, "userImage.png");
                                            }
                                        } else {
                                            temp_image_url = "file://" + temp_image_url;
                                        }

                                        ContentValues values = new ContentValues();
                                        values.put("user_token", jsonObject.getString("user_token"));
                                        values.put("user_name", jsonObject.getString("user_name"));
                                        values.put("user_intro", jsonObject.getString("user_intro"));
                                        values.put("user_image_uri", temp_image_url);
                                        values.put("gap_version", 0);
                                        values.put("user_image", image_url);
                                        values.put("email", jsonObject.getString("email"));
                                        values.put("user_nickname", jsonObject.getString("user_nickname"));
                                        values.put("user_gender", jsonObject.getInt("user_gender"));
                                        values.put("user_birth", jsonObject.getString("user_birth"));
                                        values.put("user_auth", jsonObject.getString("user_auth"));
                                        values.put("account", jsonObject.getString("account"));
                                        values.put("fb_id", jsonObject.getString("fb_id"));
                                        values.put("google_id", jsonObject.getString("google_id"));
                                        values.put("pixnet_id", jsonObject.getString("pixnet_id"));
                                        values.put("user_information_email_receive", (jsonObject.isNull("user_information_email_receive") || jsonObject.getInt("user_information_email_receive") != 1 ? 0 : 1));
                                        values.put("is_valid", jsonObject.getInt("is_valid"));

                                        CallDBSQLMethod.UpdateDataBaseData(RegisterActivity.this, values, "user_data", null);

                                        result = "success";
                                    }

                                    final String fResult = result;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Google-specific duplicate message for
                                            // "fail_google_exist"; account duplicates use
                                            // duplicate_account. Everything else goes to
                                            // getNewUserData.
                                            if (fResult.equals("fail_column")) {
                                                // 欄位設定錯誤 - Fail
                                                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_LONG).show();
                                            } else if (fResult.equals("fail_google_exist")) {
                                                // already exist fail
                                                Toast.makeText(getApplicationContext(), R.string.google_duplicate, Toast.LENGTH_LONG).show();
                                            } else if (fResult.equals("fail_account_exist")) {
                                                // already exist fail
                                                Toast.makeText(getApplicationContext(), R.string.duplicate_account, Toast.LENGTH_LONG).show();
                                            } else {
                                                getNewUserData(jsonObject.toString());
                                            }

                                            closeProgressDialog();
                                        }
                                    });
                                } catch (final Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 錯誤訊息

                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();

                                            closeProgressDialog();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 網路連接錯誤訊息
                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();

                                closeProgressDialog();
                            }
                        });
                    }
                }
        );
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code: 101 is Google sign-in, 102 is the pixnet login activity,
        // and any other code goes to the Facebook CallbackManager.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == 101) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == 102) {
            // The pixnet reply is read only when the activity returned RESULT_OK; a cancel is
            // ignored without a message.
            if (resultCode == Activity.RESULT_OK) {
                handlePixnetLoginResult(data);
            }
        } else {
            // Without this forwarding, the FacebookCallback registered in onCreate would never
            // fire.
            if (callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns a successful server reply into the in-memory user and closes the screen. The three
     * social ids are optional, but every other field read here is required. A missing one throws,
     * shows network_message and leaves the activity open.
     */
    public void getNewUserData(String jsonResult) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);

            String facebookId = null;
            if (jsonObject.has("fb_id")) {
                facebookId = jsonObject.getString("fb_id");
            }

            String googleId = null;
            if (jsonObject.has("google_id")) {
                googleId = jsonObject.getString("google_id");
            }

            String pixnetId = null;
            if (jsonObject.has("pixnet_id")) {
                pixnetId = jsonObject.getString("pixnet_id");
            }

            StaticVarRestore.userO = new UserObject(
                    jsonObject.getString("account"),
                    jsonObject.getString("user_token"),
                    jsonObject.getString("user_nickname"),
                    0,
                    facebookId,
                    googleId,
                    pixnetId,
                    jsonObject.getInt("user_traveler_status"),
                    "file://" + Constant.USER_FOLDER_PATH + "userImage.png",
                    jsonObject.getString("user_image"),
                    jsonObject.getInt("user_auth"),
                    jsonObject.getInt("guide_create_num"),
                    jsonObject.getInt("guide_recommend_num"),
                    jsonObject.getString("user_intro"),
                    jsonObject.getInt("is_valid"),
                    this
            );
            // The server's user_id is set after construction. The "id" extra in the result Intent
            // below reads it back through getUserObject().
            StaticVarRestore.userO.setUserId(jsonObject.getLong("user_id"));

            String name = jsonObject.getString("user_name");

            Log.i(TAG, name);

            Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();

            // Deletes the directory at Constant.USER_FOLDER_PATH, the same folder where the
            // handlers above check for and save userImage.png.
            FilesFolderDelete.deleteDirectory(new File(Constant.USER_FOLDER_PATH));

            // CleanTempImage
            if (StaticVarRestore.userO.getUserImageUri() != null)
                GetRecyclableBitmap.cleanTempImage(Uri.parse(StaticVarRestore.userO.getUserImageUri()));

            // Both the local URI and the remote image URL are passed to cleanTempImage, and each
            // call is skipped when its value is null.
            if (StaticVarRestore.userO.getUserImage() != null)
                GetRecyclableBitmap.cleanTempImage(StaticVarRestore.userO.getUserImage());

            // Local broadcast so that in-process receivers registered for "update_drawer" can
            // refresh with the new user.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_drawer"));

            sendUserToken();

            Intent intent = new Intent();
            // The caller receives the new user id under "id" together with RESULT_OK.
            intent.putExtra("id", getUserObject().getUserId());
            setResult(Activity.RESULT_OK, intent);

            finish();
        } catch (Exception e) {
            Log.e(TAG, e.toString());

            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs in two steps. SafetyNet first obtains a reCAPTCHA token for the site key, then that
     * token and the secret are posted as a form to the verification server, whose "success" flag
     * decides the outcome. Only success calls the listener, on the main thread through Volley. An
     * empty token does nothing and shows no message.
     */
    private void callReCAPTCHA(final ReCAPTCHAListener reCAPTCHAListener) {
        // 取得reCAPTCHA response, token
        SafetyNet.getClient(this)
                .verifyWithRecaptcha(getString(R.string.recaptcha_site_key))
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                        String userResponseToken = response.getTokenResult();

                        if (!userResponseToken.isEmpty()) {
                            // 驗證 reCAPTCHA response, token
                            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair("secret", getString(R.string.recaptcha_secret_key)));
                            nameValuePairs.add(new BasicNameValuePair("response", userResponseToken));

                            final String postData = ApiConnection.convertPostData(nameValuePairs);

                            // Google 的驗證伺服器
                            StringRequest recaptchaRequest = new StringRequest(Request.Method.POST, "https://www.google.com/recaptcha/api/siteverify", new Response.Listener<String>() {
                                // A false "success" or an unparsable reply shows the fail toast
                                // and does not call the listener.
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean success = jsonObject.getBoolean("success");

                                        if (success) {
                                            reCAPTCHAListener.onResponse(true);
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                }
                            }) {
                                // Sends the form-encoded pairs as the raw body. getBytes uses the
                                // platform default charset, which is UTF-8 on Android and matches
                                // the declared content type.
                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    return postData.getBytes();
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/x-www-form-urlencoded; charset=utf-8";
                                }
                            };

                            MySingleton.getInstance(RegisterActivity.this).addToRequestQueue(recaptchaRequest);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // SafetyNet could not produce a token. An ApiException logs its status
                        // code name, other errors log their message, and both show the fail toast
                        // without calling the listener.
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service. Refer to the status code to
                            // handle the error appropriately.
                            ApiException apiException = (ApiException) e;
                            int statusCode = apiException.getStatusCode();
                            Log.d(TAG, "Error: " + CommonStatusCodes
                                    .getStatusCodeString(statusCode));
                            Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                        } else {
                            // A different, unknown type of error occurred.
                            Log.d(TAG, "Error: " + e.getMessage());
                            Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
