/*
 * Lets the signed-in user view and edit a profile: nickname, status text, gender, birthday and
 * picture, with the identity level shown read-only. On create, the activity checks the cached user
 * in StaticVarRestore. getUserInfoViewsById then fetches the account through getAccountInfo, falls
 * back to the local database, and fills the views through initialUserInformation. The gender and
 * date dialogs write straight into the shared accountUserObject, and the save button copies the
 * text fields into it before sending it. A picture change goes through a storage permission
 * request, the system picker and onActivityResult, which uploads the image and redraws the icon.
 */
package com.lorrelin.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
import com.lorrelin.thread.UpdateUserImageThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the UI thread and worker threads. accountUserObject is
 * set by the loaders and then edited in place by the dialogs and the save button, so a save sends
 * whatever those controls last stored in it.
 */
public class PersonalInformationActivity extends ImmersiveActivity
{
    /**
     * Log tag used only when parsing the account reply throws.
     */
    final String TAG = "PersonalInformation";
    RelativeLayout progressRelative;
    Toolbar mToolbar;
    TextView toolbarTitle;
    TextView textBtn;
    CircleImageView userIcon;
    EditText userName;
    EditText statusMessage;
    TextView userGender;
    TextView userBirthYear;
    AlertDialog chooseDialog;
    TextView identityText;
    AccountUserObject accountUserObject;
    /**
     * Worker thread that only builds and queues the account request; it is reassigned on every
     * load.
     */
    Thread getAccountInfo;
    DatePickerDialog datePickerDialog;
    /**
     * Birthday parts used to seed the date picker. mMonth is 1-based here, unlike Calendar and
     * DatePickerDialog, so it is reduced by one when the dialog is built.
     */
    private int mYear;
    private int mMonth;
    private int mDate;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * looper and may touch views.
     */
    Handler handler = new Handler();
    /**
     * Shown when the cached user is not valid yet; kept in a field so onDestroy can cancel it.
     */
    Dialog registerDialog;
    /**
     * Holds the latest message dialog; each new one cancels the previous one so they do not stack.
     */
    Dialog systemDialog;
    /**
     * Maps a permission request code to the action to run once it is granted;
     * onRequestPermissionsResult looks the code up here. Only code 1 is ever stored.
     */
    HashMap<Integer,PermissionUtils.PermissionListener> permissionListenerHashMap;
    Dialog permissionDialog;
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds it strongly. Without it
     * the target could be garbage collected before the image arrives, and the icon would never be
     * set.
     */
    Target imageTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);

        // The cached user can be missing, for example after the process was restarted. This reload
        // is expected to fill StaticVarRestore.userO, and the next check finishes the screen if it
        // is still null.
        if(StaticVarRestore.userO == null){
            CallDBSQLMethod.getUserTokenData(PersonalInformationActivity.this);
        }

        if(StaticVarRestore.userO != null){
            // An account whose isValid is 0 cannot use this screen: both dialog callbacks close
            // it.
            if(StaticVarRestore.userO.getIsValid() == 0){

                if(registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }
                registerDialog = SystemDialog.registerCheckDialog(PersonalInformationActivity.this, null, new SystemDialog.SystemDialogMethod()
                {
                    @Override
                    public void systemDialogOnClick()
                    {
                        finishActivity();
                    }
                }, new SystemDialog.SystemDialogMethod()
                {
                    @Override
                    public void systemDialogOnClick()
                    {
                        finishActivity();
                    }
                });
                if(registerDialog != null)
                    registerDialog.show();
            }else{
                // Views must be bound before getUserInfoViewsById runs, because it touches
                // progressRelative and textBtn at once.
                initialBackground();
                getUserInfoViewsById(StaticVarRestore.userO == null?-1:StaticVarRestore.userO.getUserId());
            }
        }else{
            finishActivity();
        }

    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finishActivity();
        // finishActivity runs before the superclass result is returned, so the screen closes
        // whatever that result is.
        return super.onSupportNavigateUp();
    }

    private void finishActivity(){
        // The keyboard is hidden before finishing so it does not stay open over the previous
        // screen; the zero animation ids turn off the closing transition.
        hideSoftKeyboard();
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // cancelled before super.onDestroy.
        if(registerDialog != null && registerDialog.isShowing()) {
            registerDialog.cancel();
        }
        super.onDestroy();
    }


    /**
     * Binds the toolbar and the editable views and attaches the gender and birthday pickers. It
     * loads no data, so both pickers ignore clicks until accountUserObject is set.
     */
    public void initialBackground(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.personal_information);
        textBtn = (TextView)findViewById(R.id.textBtn);
        progressRelative = (RelativeLayout) findViewById(R.id.progressRelative);
        userName = (EditText)findViewById(R.id.account_info_user_name);
        statusMessage = (EditText)findViewById(R.id.account_info_user_status);
        userGender = (TextView) findViewById(R.id.account_info_gender);
        userGender.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Index 0 is the "choose" placeholder, so list index equals stored gender plus
                // one: -1 (unset) checks index 0, 0 checks female and 1 checks male.
                final String[] fUserGender = {getString(R.string.choose),getString(R.string.female),getString(R.string.male)};
                // Before the account has loaded there is nothing to edit, so the click does
                // nothing.
                if(accountUserObject == null){
                    return;
                }
                int checkItem = accountUserObject.getGender() + 1;

                // The dialog is built on a Holo light, no-action-bar theme wrapper rather than the
                // activity theme.
                ContextThemeWrapper ctw = new ContextThemeWrapper( PersonalInformationActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar );
                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                builder.setSingleChoiceItems(fUserGender, checkItem, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        userGender.setText(fUserGender[i]);
                        // Maps the index back: picking male (i = 2) stores 1, and picking the
                        // placeholder (i = 0) stores -1. The value stays in memory until the save
                        // button sends it.
                        accountUserObject.setGender(i - 1);
                        dialogInterface.cancel();
                    }
                });
                chooseDialog = builder.create();
                chooseDialog.show();
            }
        });
        userBirthYear = (TextView) findViewById(R.id.account_info_birth_year);
        userBirthYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });
    }

    /**
     * Fills the views from userAccount, which comes from either the server or the local database.
     * A null account only clears the icon and leaves the text fields as they were.
     */
    public void initialUserInformation(final AccountUserObject userAccount){
        userIcon = (CircleImageView) findViewById(R.id.account_info_user_icon);
        // Clears the picture shown before this load. The click handler starts the permission and
        // picker flow.
        userIcon.setImageBitmap(null);

        userIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                doPickPhotoFromGallery();
            }
        });

        updateUserIconView(userAccount);
        identityText = (TextView) findViewById(R.id.account_info_identity_text);
        if(userAccount != null){

            if(userAccount.getUserName() != null){
                userName.setText(userAccount.getUserName());
            }

            // The string "null_string" is treated as no status, so the field is left as it was.
            if(userAccount.getStatusMessage() != null && !userAccount.getStatusMessage().equals("null_string")){
                statusMessage.setText(userAccount.getStatusMessage());
            }
            // Any negative gender shows the placeholder; 0 shows female, and every other
            // non-negative value shows male.
            if(userAccount.getGender() >= 0){
                userGender.setText(getString(userAccount.getGender() == 0?R.string.female:R.string.male));
            }else{
                userGender.setText(R.string.choose);
            }
            String birthday = userAccount.getBirthday();
            if (birthday != null)
            {
                // Stored birthdays use dashes and are shown with slashes, so YYYY-MM-DD is shown
                // as YYYY/MM/DD. Anything that does not split into exactly three parts shows the
                // placeholder.
                String[] birthArray = birthday.split("-");
                if (birthArray != null && birthArray.length == 3)
                {
                    birthday = birthArray[0] + "/" + birthArray[1] + "/" + birthArray[2];
                    userBirthYear.setText(birthday);
                } else
                {
                    userBirthYear.setText(R.string.choose);
                }
            }else{
                userBirthYear.setText(R.string.choose);
            }

            // Identity codes map 0 to guest, 1 to official, 2 to traveler and 4 to admin; 3 and
            // every other value fall back to guest.
            switch (userAccount.getIdentity()){
                case 0:{
                    identityText.setText(R.string.identity_guest);
                    break;
                }
                case 1:{
                    identityText.setText(R.string.identity_official);
                    break;
                }
                case 2:{
                    identityText.setText(R.string.identity_traveler);
                    break;
                }
                case 4:{
                    identityText.setText(R.string.identity_admin);
                    break;
                }
                default:{
                    identityText.setText(R.string.identity_guest);
                    break;
                }
            }
        }

    }

    /**
     * Reads the account kept in the local database. The answer arrives through getUserDataMethod,
     * and the created task object is not kept.
     */
    public void getUserDataFromDb(DBGetUserAccountDataAsynctask.GetUserDataMethod getUserDataMethod){
        DBGetUserAccountDataAsynctask dbGetUserAccountData = new DBGetUserAccountDataAsynctask(this,getUserDataMethod);
    }

    /**
     * Loads the account for userId and wires textBtn. Fallbacks run in this order: the server
     * reply; if that yields null, the local database copy; if that is null too, a reload button
     * that repeats this whole call with the id then held in StaticVarRestore.
     */
    public void getUserInfoViewsById(final long userId)
    {
        // -1 means no user id is known. The token check runs first, and any result other than
        // "fail" that yields a known user id triggers another load.
        if(userId != -1){
            // The spinner stays visible until one of the callbacks below hides it.
            progressRelative.setVisibility(View.VISIBLE);
            // Both pairs become query parameters of the GET request built in getAccountInfo.
            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("user_id", Long.toString(userId)));
            postData.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));
            getAccountInfo(postData, new AccountInfoListener() {
                @Override
                public void onObtained(final AccountUserObject result) {
                    // A non-null result only arrives from the parsing thread, so the database
                    // write can run here and the view work is handed to runOnUiThread.
                    if(result != null){
                        accountUserObject = result;
                        // Stores the fresh server copy locally, so the database fallback shows
                        // current data next time.
                        updateDatabaseAccountData();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressRelative.setVisibility(View.GONE);
                                initialUserInformation(result);
                                textBtn.setText(getString(R.string.save));
                                textBtn.setVisibility(View.VISIBLE);
                                // The save handler is attached only after data has loaded, so it
                                // always has an accountUserObject to write into.
                                textBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        hideSoftKeyboard();
                                        // A nickname is required; the status may be empty. Gender
                                        // and birthday need no copying, because their dialogs
                                        // already wrote them into accountUserObject.
                                        if(userName.getText() != null && userName.getText().length() > 0){
                                            accountUserObject.setUserName(userName.getText().toString());
                                            if(statusMessage.getText() != null)
                                                accountUserObject.setStatusMessage(statusMessage.getText().toString());

                                            showProgressDialog();
                                            // The object sent is the same instance the dialogs
                                            // edit, so gender or birthday changes not yet saved go
                                            // along with it.
                                            UpdateUserDataThread.updateUserData(PersonalInformationActivity.this, new UpdateUserDataThread.UpdateUserDataMethod()
                                            {
                                                @Override
                                                public void doAfterUpdateFinish(String result)
                                                {
                                                    // Only the exact string "success" counts. A null or
                                                    // any other result closes the progress dialog and
                                                    // shows the network message.
                                                    if(result != null && result.equals("success")){
                                                        // The database write runs on a new thread, then the
                                                        // token check reloads the cached user. Only when
                                                        // that check reports back are the progress dialog
                                                        // closed, the drawer told to refresh and RESULT_OK
                                                        // set for the caller.
                                                        new Thread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run() {
                                                                updateDatabaseAccountData();
                                                                DBCheckGetUserTokenAsynctask dbCheckGetUserToken = new DBCheckGetUserTokenAsynctask(PersonalInformationActivity.this, new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod()
                                                                {
                                                                    @Override
                                                                    public void afterCheckGetUserToken(String result)
                                                                    {
                                                                        closeProgressDialog();
                                                                        LocalBroadcastManager.getInstance(PersonalInformationActivity.this).sendBroadcast(new Intent("update_drawer"));
                                                                        setResult(RESULT_OK);

                                                                        Toast.makeText(getApplicationContext(),R.string.success, Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        }).start();
                                                    }else{
                                                        closeProgressDialog();
                                                        Toast.makeText(getApplicationContext(),R.string.network_message, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            },accountUserObject);
                                        }else{
                                            // The previous message dialog is cancelled first, so
                                            // repeated taps on an empty nickname do not stack
                                            // dialogs.
                                            if(systemDialog != null){
                                                systemDialog.cancel();
                                            }

                                            systemDialog = SystemDialog.getDefaultDialogForm1(PersonalInformationActivity.this, getString(R.string.system_message),getString(R.string.nickname_not_filled),getString(R.string.confirm),R.color.blue,null,null,null);
                                            systemDialog.show();
                                        }
                                    }
                                });

                            }
                        });

                    }else{
                        // The server gave nothing usable, so the stored copy is shown instead. It
                        // can be edited and saved the same way, and the save still goes to the
                        // server.
                        getUserDataFromDb(new DBGetUserAccountDataAsynctask.GetUserDataMethod()
                        {
                            @Override
                            public void afterGetUserAccountData(AccountUserObject result)
                            {
                                if(result != null){
                                    accountUserObject = result;
                                    // The view updates go through handler, so they run on the main
                                    // looper whichever thread delivers this callback.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressRelative.setVisibility(View.GONE);
                                            initialUserInformation(accountUserObject);
                                            textBtn.setText(getString(R.string.save));
                                            textBtn.setVisibility(View.VISIBLE);
                                            textBtn.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    hideSoftKeyboard();
                                                    if(userName.getText() != null && userName.getText().length() > 0){
                                                        accountUserObject.setUserName(userName.getText().toString());
                                                        if(statusMessage.getText() != null)
                                                            accountUserObject.setStatusMessage(statusMessage.getText().toString());

                                                        showProgressDialog();
                                                        UpdateUserDataThread.updateUserData(PersonalInformationActivity.this, new UpdateUserDataThread.UpdateUserDataMethod()
                                                        {
                                                            @Override
                                                            public void doAfterUpdateFinish(String result)
                                                            {
                                                                if(result != null && result.equals("success")){
                                                                    new Thread(new Runnable()
                                                                    {
                                                                        @Override
                                                                        public void run() {
                                                                            updateDatabaseAccountData();
                                                                            DBCheckGetUserTokenAsynctask dbCheckGetUserToken = new DBCheckGetUserTokenAsynctask(PersonalInformationActivity.this, new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod()
                                                                            {
                                                                                @Override
                                                                                public void afterCheckGetUserToken(String result)
                                                                                {
                                                                                    closeProgressDialog();
                                                                                    LocalBroadcastManager.getInstance(PersonalInformationActivity.this).sendBroadcast(new Intent("update_drawer"));
                                                                                    setResult(RESULT_OK);

                                                                                    Toast.makeText(getApplicationContext(),R.string.success, Toast.LENGTH_LONG).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    }).start();
                                                                }else{
                                                                    closeProgressDialog();
                                                                    Toast.makeText(getApplicationContext(),R.string.network_message, Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        },accountUserObject);
                                                    }else{
                                                        if(systemDialog != null){
                                                            systemDialog.cancel();
                                                        }

                                                        systemDialog = SystemDialog.getDefaultDialogForm1(PersonalInformationActivity.this, getString(R.string.system_message),getString(R.string.nickname_not_filled),getString(R.string.confirm),R.color.blue,null,null,null);
                                                        systemDialog.show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    // No copy is available anywhere: the spinner hides and textBtn
                                    // becomes a reload button.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressRelative.setVisibility(View.GONE);
                                            Toast.makeText(getApplicationContext(),R.string.network_message, Toast.LENGTH_LONG).show();

                                            textBtn.setText(getString(R.string.reload));
                                            textBtn.setVisibility(View.VISIBLE);
                                            textBtn.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    // The id is read again at click time, since the
                                                    // cached user may have been restored after the
                                                    // failure.
                                                    long userId = StaticVarRestore.userO == null?-1:StaticVarRestore.userO.getUserId();
                                                    getUserInfoViewsById(userId);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }else{

            DBCheckGetUserTokenAsynctask dbCheckGetUserToken = new DBCheckGetUserTokenAsynctask(PersonalInformationActivity.this, new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod()
            {

                @Override
                public void afterCheckGetUserToken(final String result)
                {

                    // The answer is handled on the main looper because it either changes textBtn
                    // or starts a load that touches the views.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The id is read after the check, since the check is what may have
                            // filled StaticVarRestore.userO.
                            long newUserId = StaticVarRestore.userO == null?-1:StaticVarRestore.userO.getUserId();
                            if(!"fail".equals(result) && newUserId != -1){
                                getUserInfoViewsById(newUserId);
                            }else{
                                // On this path progressRelative was never made visible, so only
                                // the button needs changing.
                                Toast.makeText(getApplicationContext(),R.string.network_message, Toast.LENGTH_LONG).show();

                                textBtn.setText(getString(R.string.reload));
                                textBtn.setVisibility(View.VISIBLE);
                                textBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        long userId = StaticVarRestore.userO == null?-1:StaticVarRestore.userO.getUserId();
                                        getUserInfoViewsById(userId);
                                    }
                                });
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Receives the parsed account, or null on every failure: an unknown return code, a missing
     * key, an unreadable reply or a transport error.
     */
    interface AccountInfoListener{
        void onObtained(AccountUserObject result);
    }

    /**
     * Builds the GET URL from parameters on a new thread and queues a Volley request on the shared
     * MySingleton queue. The call returns at once, and the answer comes only through
     * accountInfoListener.
     */
    private void getAccountInfo(final ArrayList<NameValuePair> parameters,final AccountInfoListener accountInfoListener)
    {
        getAccountInfo = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The name-value pairs are appended to the endpoint as GET data.
                String url = ApiConnection.addGetDataToUrl("https://app-backend.example/api/user/account/info",parameters);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                        null,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                // Volley delivers responses on the main thread by default, so
                                // parsing moves to another thread; the listener therefore runs off
                                // the main thread for every reply that reaches it here.
                                final JSONObject jsonData = response;
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            if (jsonData != null)
                                            {
                                                // RtnCode "S" is the only success; "F1", "E" and any
                                                // other code give null. getString and getInt throw
                                                // when a key is missing, and the catch below turns
                                                // that into null as well.
                                                String rtn_code = jsonData.getString("RtnCode");
                                                switch (rtn_code)
                                                {
                                                    case "S": {
                                                        JSONObject rtnData = jsonData.getJSONObject("RtnData");
                                                        String user_name = rtnData.getString("user_name");
                                                        String user_nickname = rtnData.getString("user_nickname");
                                                        String user_intro = rtnData.getString("user_intro");
                                                        String user_birth = rtnData.getString("user_birth");
                                                        String email = rtnData.getString("email");
                                                        int user_auth = rtnData.getInt("user_auth");
                                                        int user_gender = rtnData.getInt("user_gender");
                                                        String facebook_id = rtnData.getString("fb_id");
                                                        String google_id = rtnData.getString("google_id");
                                                        String pixnet_id = rtnData.getString("pixnet_id");
                                                        boolean email_receive = false;
                                                        // isNull is true for a missing key or a JSON null,
                                                        // and both mean false. Only the number 1 means true,
                                                        // so 0 or 2 both give false.
                                                        if(!rtnData.isNull("user_information_email_receive")){
                                                            email_receive = rtnData.getInt("user_information_email_receive") == 1;
                                                        }else{
                                                            email_receive = false;
                                                        }


                                                        String account = rtnData.getString("account");
                                                        String user_image = rtnData.getString("user_image");

                                                        AccountUserObject userAccount = new AccountUserObject(account, user_name, user_nickname, user_intro,user_birth,email,user_gender,user_auth,facebook_id,google_id,pixnet_id,email_receive,user_image);
                                                        // The listener runs inside the try, so an exception
                                                        // thrown from onObtained is caught too, and the
                                                        // listener is then called a second time with null.
                                                        accountInfoListener.onObtained(userAccount);

                                                        break;
                                                    }

                                                    case "F1": {
                                                        accountInfoListener.onObtained(null);
                                                        break;
                                                    }

                                                    case "E": {
                                                        accountInfoListener.onObtained(null);
                                                        break;
                                                    }
                                                    default: {
                                                        accountInfoListener.onObtained(null);
                                                        break;
                                                    }
                                                }

                                            }else{
                                                accountInfoListener.onObtained(null);
                                            }
                                        } catch (Exception e)
                                        {
                                            Log.d(TAG,e.toString());
                                            accountInfoListener.onObtained(null);
                                        }
                                    }
                                }).start();

                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Timeouts, HTTP errors and a missing network all end here with
                                // null, delivered on Volley's response thread, which is the main
                                // thread by default.
                                accountInfoListener.onObtained(null);
                            }
                        });
                MySingleton.getInstance(PersonalInformationActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        });
        getAccountInfo.start();
    }


    /**
     * Loads the account's image URL into userIcon. On success the URL, Constant.USER_FOLDER_PATH
     * and "userImage.png" are handed to FilesMkdir on a background thread; on failure the file at
     * that path, then the bundled icon, are tried.
     */
    private void updateUserIconView(AccountUserObject userAccount)
    {
        // A null account does nothing, so the icon stays as initialUserInformation cleared it.
        if(userAccount != null){

            final String picUrl = userAccount.getImageUrl();
            imageTarget = (new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if(bitmap != null){
                        // Bitmap callbacks run on the main thread, so the view is set directly and
                        // only the file work is moved to a new thread.
                        userIcon.setImageBitmap(bitmap);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FilesMkdir.mkdirsImageUrlPathFile(PersonalInformationActivity.this,picUrl, Constant.USER_FOLDER_PATH,"userImage.png");
                            }
                        }).start();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    // Fallback order: the local file built from Constant.USER_FOLDER_PATH plus
                    // "userImage.png", then, if that fails as well, R.drawable.icon.
                    String path = "file://"+Constant.USER_FOLDER_PATH+"userImage.png";
                    Picasso.with(PersonalInformationActivity.this).load(Uri.parse(path)).into(userIcon, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(PersonalInformationActivity.this).load(R.drawable.icon).into(userIcon);
                        }
                    });
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            Picasso.with(this).load(picUrl).into(imageTarget);
        }
    }



    /**
     * Asks for storage read and write permission under request code 1, storing the follow-up
     * action in permissionListenerHashMap so onRequestPermissionsResult can run it. Once
     * permission is granted, the system picker is opened.
     */
    public void doPickPhotoFromGallery()
    {
        // The map is created lazily; a listener stored earlier under code 1 is replaced by the
        // newest one.
        if(permissionListenerHashMap == null){
            permissionListenerHashMap = new HashMap<>();
        }

        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Before picking, the drawer is told to refresh and the current icon is reloaded
                // from the account URL.
                LocalBroadcastManager localBroadcastManagerDrawer = LocalBroadcastManager.getInstance(PersonalInformationActivity.this);
                localBroadcastManagerDrawer.sendBroadcast(new Intent("update_drawer"));
                updateUserIconView(accountUserObject);
                // With no connection the picker is not opened, since onActivityResult uploads the
                // chosen image at once.
                if (NetworkUtils.checkConnectivityStatus(PersonalInformationActivity.this))
                {
                    try
                    {
                        Intent choosePhoto = new Intent(Intent.ACTION_PICK);
                        choosePhoto.setType("image/*");
                        // Request code 1 is the case onActivityResult handles. When no app can
                        // handle the pick, the exception is only printed.
                        startActivityForResult(choosePhoto, 1);
                    } catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    Toast.makeText(PersonalInformationActivity.this, getString(R.string.network_message), Toast.LENGTH_SHORT).show();
                }
            }
        };

        permissionListenerHashMap.put(1,permissionListener);
        // The profile-picture message is passed as the explanation text, and the same listener is
        // handed over directly as well as being stored in the map.
        PermissionUtils.requestPermission(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                getString(R.string.permission_request_profile_pic),
                1, permissionListener);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only code 1 has a message; for any other code the refusal dialog gets null as its text.
        final String fRefuseMsg = requestCode == 1 ? getString(R.string.permission_request_profile_pic) : null;

        // Shown when a permission was refused: offers a shortcut to the app settings
        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The earlier refusal dialog is dismissed first, so repeated refusals show one
                // dialog.
                if(permissionDialog != null){
                    permissionDialog.dismiss();
                }

                permissionDialog = SystemDialog.getDefaultDialogForm1(PersonalInformationActivity.this,getString(R.string.helpful_tips), fRefuseMsg, getString(R.string.permission_setting),R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        // Open the specific App Info page:
                        Intent intent = new Intent();
                        // Opens this app's own details page in system settings, where the
                        // permission can be switched on by hand.
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }, getString(R.string.cancel),null);
                if(permissionDialog != null)
                    permissionDialog.show();
            }
        };


        // The request counts as granted only when no entry is PERMISSION_DENIED. An empty array,
        // which Android sends when the request is interrupted, is treated as a refusal.
        if (grantResults.length > 0) {
            boolean isGranted = true;
            for(int permResult : grantResults){
                if(permResult == PackageManager.PERMISSION_DENIED){
                    isGranted = false;
                    break;
                }
            }

            if(isGranted){
                // The granted action must have been stored under requestCode; when the map was
                // never created, the result is ignored.
                if(permissionListenerHashMap == null){
                    return;
                }
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else {
                permissionListener.onPermissionGranted();
            }
        }else{
            permissionListener.onPermissionGranted();
        }

    }

    /**
     * Handles the picker result for code 1: UpdateUserImageThread uploads the chosen image URI,
     * and on "success" the icon is redrawn from the new URL. Other codes and cancelled picks only
     * reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK)
                {
                    Uri uri = data.getData();
                    UpdateUserImageThread.createNewThread(PersonalInformationActivity.this, new UpdateUserImageThread.UploadUserImageMethod()
                    {
                        @Override
                        public void doAfterUploadUserImageFinish(String result)
                        {
                            // result is compared by calling equals on itself, so the upload
                            // callback must pass a non-null string.
                            if (result.equals("success"))
                            {
                                // A tempUserId of -1 triggers a reload of the cached user before
                                // its image URL is read below.
                                if(StaticVarRestore.tempUserId == -1){
                                    CallDBSQLMethod.getUserTokenData(PersonalInformationActivity.this);
                                }

                                // The new URL comes from the cached user, so it is copied only
                                // when StaticVarRestore.userO exists; otherwise the icon reloads
                                // the old URL.
                                UserObject userObject = StaticVarRestore.userO;
                                if(userObject != null)
                                    accountUserObject.setImageUrl(userObject.getUserImage());

                                updateUserIconView(accountUserObject);
                                LocalBroadcastManager localBroadcastManagerDrawer = LocalBroadcastManager.getInstance(PersonalInformationActivity.this);
                                localBroadcastManagerDrawer.sendBroadcast(new Intent("update_drawer"));
                                // RESULT_OK tells the calling screen that profile data changed.
                                setResult(RESULT_OK);
                            } else
                            {
                                Toast.makeText(PersonalInformationActivity.this,R.string.network_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    },uri);
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a date picker seeded with the stored birthday, or with today when none is stored. The
     * chosen date is written to userBirthYear and accountUserObject, and it is sent only when the
     * user saves.
     */
    public void showDatePickerDialog() {
        Calendar c = Calendar.getInstance();
        // mYear 0 marks "no stored birthday" for the check further down.
        mYear = 0;
        mMonth = 1;
        mDate = 1;

        if(datePickerDialog != null)
            datePickerDialog.dismiss();

        // Before the account loads there is nothing to seed from or store into, so the call stops
        // after dismissing the old dialog.
        if(accountUserObject == null)
            return;
        String birthday = accountUserObject.getBirthday();
        if (birthday != null)
        {
            String[] birthArray = birthday.split("-");
            // Each part must be numeric, since Integer.valueOf throws on anything else. Parts "Y",
            // "M" and "D" give mYear Y, mMonth M and mDate D.
            if (birthArray != null && birthArray.length == 3)
            {
                mYear = Integer.valueOf(birthArray[0]);
                mMonth = Integer.valueOf(birthArray[1]);
                mDate = Integer.valueOf(birthArray[2]);
            }
        }

        c = Calendar.getInstance();
        int nowYear = c.get(Calendar.YEAR);
        int nowMonth = c.get(Calendar.MONTH);
        int nowDay = c.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is 0-based, so one is added to match the 1-based mMonth.
        if (mYear == 0)
        {
            mYear = nowYear;
            mMonth = nowMonth + 1;
            mDate = nowDay;
        }
        // Selectable range: from 100 years ago up to today
        long nowDateMaxTime = c.getTimeInMillis();
        // The minimum keeps today's month and day and moves back 100 years: if today is day D of
        // month M in year Y, the earliest choice is day D of month M in year Y - 100.
        c.set(Calendar.YEAR, nowYear - 100);
        c.set(Calendar.MONTH, nowMonth);
        c.set(Calendar.DAY_OF_MONTH, nowDay);
        long nowDateMinTime = c.getTimeInMillis();

        // The dialog expects a 0-based month, hence mMonth - 1.
        DatePickerDialog dialog = new DatePickerDialog(PersonalInformationActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String mYearString = Integer.toString(year);
                // month arrives 0-based and is shifted to 1-based before padding.
                String mMonthString = Integer.toString(month + 1);
                String mDateString = Integer.toString(dayOfMonth);
                // Zero padding gives fixed widths: year 5 becomes "0005", month index 2 becomes
                // "03", and day 7 becomes "07".
                while (mYearString.length() < 4)
                {
                    mYearString = "0" + mYearString;
                }
                while (mMonthString.length() < 2)
                {
                    mMonthString = "0" + mMonthString;
                }
                while (mDateString.length() < 2)
                {
                    mDateString = "0" + mDateString;
                }

                // Slashes are used for display and dashes for storage, the same forms that
                // initialUserInformation and this method split on.
                String dateNow = mYearString + "/" + mMonthString + "/" + mDateString;
                userBirthYear.setText(dateNow);
                dateNow = mYearString + "-" + mMonthString + "-" + mDateString;
                accountUserObject.setBirthday(dateNow);
            }
        }, mYear, mMonth - 1, mDate);

        dialog.getDatePicker().setMaxDate(nowDateMaxTime);
        dialog.getDatePicker().setMinDate(nowDateMinTime);
        dialog.show();
        // The dialog buttons exist only after show(), so their colours are set afterwards; before
        // that, getButton returns null.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue));
        dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.blue));

    }

    /**
     * Copies accountUserObject into the local "user_data" table with a null selection argument,
     * then reloads the cached user so StaticVarRestore matches the stored row. accountUserObject
     * is read without a null check, so it must be set before this runs.
     */
    public void updateDatabaseAccountData(){
        ContentValues values = new ContentValues();
        values.put("user_name",accountUserObject.getRealName());
        values.put("user_nickname",accountUserObject.getUserName());
        values.put("user_intro",accountUserObject.getStatusMessage());
        values.put("user_gender",accountUserObject.getGender());
        values.put("user_birth",accountUserObject.getBirthday());
        values.put("user_auth",accountUserObject.getIdentity());
        values.put("fb_id",accountUserObject.getFacebookId());
        values.put("email",accountUserObject.getEmail());
        // The boolean flag is stored as 1 or 0, the same form the server reply uses.
        values.put("user_information_email_receive",accountUserObject.getEmailReceive()?1:0);
        values.put("account",accountUserObject.getAccount());
        values.put("user_image",accountUserObject.getImageUrl());
        CallDBSQLMethod.UpdateDataBaseData(PersonalInformationActivity.this,values,"user_data",null);
        // The reload comes after the update, so the cached user reflects the values just written.
        CallDBSQLMethod.getUserTokenData(PersonalInformationActivity.this);
    }
}
