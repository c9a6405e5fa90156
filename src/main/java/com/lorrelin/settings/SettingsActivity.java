/*
 * Builds the settings screen, a list of general options that gains a logout row only when a valid
 * user is stored. Tapping a row either opens another activity or opens a single-choice dialog that
 * writes to shared preferences. Logout is a chain of three steps: upload local guide spot records,
 * then upload puzzle records, then sign out. Both uploads run on worker threads, send their data
 * through the Volley request queue, and report back through a RecordListener that switches to the
 * UI thread. A failed upload offers retry or skip before the chain moves on, and the final step
 * clears the account state, sets the static logout flag and finishes with RESULT_OK.
 */
package com.lorrelin.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lorrelin.R;
import com.lorrelin.adapter.CustomListAdapter;
import com.lorrelin.adapter.SettingAdapter;
import com.lorrelin.asynctask.DBDeleteUserDataAsyntask;
import com.lorrelin.asynctask.DBGetGameSpinnerDataAsyntask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.GuideSpotRecord;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends ImmersiveActivity {

    /**
     * These are the map keys for each row built in initialGeneralSettings, one key for the title
     * and one for the description.
     */
    final String settingsTitle = "settings_title";
    final String settingsDescription = "settings_description";
    final String TAG = "SettingsActivity";

    Toolbar mToolbar;
    TextView toolbarTitle;

    ListView mListGeneral;

    /**
     * settingsDialog holds the logout confirmation and recordDialog holds the retry/skip prompt
     * for a failed upload. Each is dismissed before it is replaced, so at most one of each stays
     * on screen.
     */
    Dialog settingsDialog;
    Dialog recordDialog;

    /**
     * These two arrays run in parallel: index i of the titles matches index i of the descriptions.
     * The row position is also the switch case in the click listener, so their order must stay
     * language, notification, auto-play, finished spot, logout.
     */
    String[] mTitleGeneral;
    String[] mDescriptionGeneral;

    //init settings list
    ArrayList<HashMap<String, String>> settingsListGeneral;

    /**
     * The language, auto-play and finished-spot dialogs all share this field, and each new dialog
     * overwrites the reference. The onShow listeners read this field rather than their dialog
     * argument, so they style whichever dialog was assigned last.
     */
    AlertDialog settingsAlertDialog;

    /**
     * Being static, this flag can be read without an instance. onCreate resets it to false and
     * only the final step of doAccountLogOut sets it to true.
     */
    public static boolean logout;

    /**
     * The guide listener is built when the user confirms logout, and the puzzle listener is built
     * inside the guide listener's UI callback. The retry and skip buttons pass these fields back
     * into the upload methods, so a retry continues through the same branch logic.
     */
    RecordListener guideRecordListener;
    RecordListener puzzleRecordListener;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        // The Facebook SDK is initialised before anything else in the activity, ahead of the
        // LoginManager logout used at the end of the logout chain.
        FacebookSdk.sdkInitialize(getApplicationContext());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        StaticVarRestore.mNavSelector=null;

        // Resetting the flag on every creation means a logout from an earlier instance is not
        // reported again.
        logout = false;

        initialBackground();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish closes the screen, and the superclass result is still returned to the framework.
        finish();
        return super.onSupportNavigateUp();
    }

    public void initialBackground(){
        //init toolbar
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        // The built-in title is blanked because the toolbar_title TextView shows the screen title
        // instead.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // Enabling the up arrow routes taps to onSupportNavigateUp, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.settings_app);

        mListGeneral = (ListView) findViewById(R.id.settingListNormal);

        //initial setting list
        initialSettingsList();
    }

    public void initialSettingsList(){

        initialGeneralSettings();

    }

    private void initialGeneralSettings(){

        // The logout row appears only when userO exists and getIsValid() returns 1. Otherwise both
        // arrays have four entries, so position 4 never occurs and case 4 cannot be reached.
        if(StaticVarRestore.userO != null && StaticVarRestore.userO.getIsValid()==1) {
            mTitleGeneral = new String[]{getResources().getString(R.string.option_menu_language),
                    getResources().getString(R.string.option_menu_notification),
                    getResources().getString(R.string.auto_play_setting),
                    getResources().getString(R.string.option_menu_detect_finish_spot),
                    getResources().getString(R.string.option_menu_logout)};

            mDescriptionGeneral = new String[]{getResources().getString(R.string.option_menu_des_language),
                    getResources().getString(R.string.option_menu_des_notification),
                    getResources().getString(R.string.auto_play_setting_des),
                    getResources().getString(R.string.option_menu_detect_finish_spot_des),
                    getResources().getString(R.string.option_menu_des_logout)};
        }else{
            mTitleGeneral = new String[]{getResources().getString(R.string.option_menu_language),
                    getResources().getString(R.string.option_menu_notification),
                    getResources().getString(R.string.auto_play_setting),
                    getResources().getString(R.string.option_menu_detect_finish_spot)};

            mDescriptionGeneral = new String[]{getResources().getString(R.string.option_menu_des_language),
                    getResources().getString(R.string.option_menu_des_notification),
                    getResources().getString(R.string.auto_play_setting_des),
                    getResources().getString(R.string.option_menu_detect_finish_spot_des)};
        }

        // This builds one map per row, holding the title and description under the two key
        // constants. The adapter below is given the arrays directly.
        settingsListGeneral = new ArrayList<HashMap<String, String>>();

        for (int i = 0; i < mTitleGeneral.length; i++) {
            //Creating a HashMap for each setting
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(settingsTitle, mTitleGeneral[i]);
            hashMap.put(settingsDescription, mDescriptionGeneral[i]);
            //Inserting setting into the list
            settingsListGeneral.add(hashMap);
        }

        SettingAdapter adapter = new SettingAdapter(this,mTitleGeneral,mDescriptionGeneral);
        mListGeneral.setAdapter(adapter);

        // The three list dialogs share this Holo light, no-action-bar dialog theme.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        mListGeneral.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the title array order: 0 language, 1 notification screen, 2
                // auto-play, 3 finished-spot detection, 4 logout.
                switch (position){
                    case 0:
                        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
                        // The language index lives in the private "setting" preferences file, not
                        // in the default preferences. A value of -1 means it was never stored, so
                        // it is seeded from LocationUtils.getLocaleSetting() and saved, and later
                        // taps read the stored value.
                        int fIndex = prefs.getInt("language", -1);
                        if(fIndex == -1){
                            fIndex = Integer.valueOf(LocationUtils.getLocaleSetting());

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("language", fIndex);
                            editor.apply();
                        }

                        AlertDialog.Builder languageFilterSettings = new AlertDialog.Builder(contextThemeWrapper);
                        languageFilterSettings.setTitle(getString(R.string.option_menu_language));

                        //Create List View
                        final ListView languageListView = new ListView(SettingsActivity.this);
                        // A transparent selector suppresses the pressed-state highlight, so the
                        // adapter's preselected row is the only visible mark.
                        languageListView.setSelector(android.R.color.transparent);

                        //Add buttons
                        languageFilterSettings.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        //Set the view of the dialog to the ListView
                        languageFilterSettings.setView(languageListView);
                        // fIndex may be reassigned above, so a final copy is needed for the
                        // anonymous classes to capture it.
                        final int finalFIndex = fIndex;

                        //get language type from db
                        DBGetGameSpinnerDataAsyntask.DBGetGameSpinnerDataMethod dbGetGameSpinnerDataMethod = new DBGetGameSpinnerDataAsyntask.DBGetGameSpinnerDataMethod() {
                            @Override
                            public void afterDBCheckGameDataStatus(JSONObject jsonObject) {
                                try {
                                    // The "language_type" value must be an ArrayList of strings.
                                    // Any other type throws, the catch below only logs it, and no
                                    // dialog is shown.
                                    ArrayList<String> languageType= (ArrayList<String>) jsonObject.get("language_type");
                                    String[] languageFilterList = new String[languageType.size()];

                                    for(int i=0;i<languageType.size();i++)
                                        languageFilterList[i] = languageType.get(i);

                                    // finalFIndex is passed as the preselected row, so the
                                    // currently stored language appears marked.
                                    CustomListAdapter adapter = new CustomListAdapter(SettingsActivity.this, null, languageFilterList, finalFIndex, false);
                                    languageListView.setAdapter(adapter);
                                    languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // The filter is saved on every tap, even when the same
                                            // row is tapped. Only a different choice sets
                                            // RESULT_OK and finishes, so the caller is told to
                                            // reload only when something changed. Example: stored
                                            // index 1, tap row 2 → setLanguageFilter(…, 2),
                                            // RESULT_OK, activity finishes.
                                            LocationUtils.setLanguageFilter(SettingsActivity.this.getApplicationContext(), position);
                                            if (finalFIndex != position) {
                                                setResult(Activity.RESULT_OK);
                                                finish();
                                            }
                                            // Whichever branch was taken, the language dialog
                                            // itself is closed.
                                            settingsAlertDialog.cancel();
                                        }
                                    });

                                    settingsAlertDialog = languageFilterSettings.create();
                                    //Change the color of the dialog buttons once shown
                                    settingsAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            // The button colours are applied in onShow because
                                            // AlertDialog buttons exist only after the dialog is
                                            // shown.
                                            Button negativeButton = settingsAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                            Button positiveButton = settingsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            negativeButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray14));
                                            positiveButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray14));
                                        }
                                    });

                                    // This guard keeps the same dialog from being shown twice.
                                    if (!settingsAlertDialog.isShowing()) {
                                        settingsAlertDialog.show();
                                    }
                                }catch (Exception e){
                                    Log.e(TAG,"Language settgins error");
                                }
                            }
                        };

                        // Constructing the task with this activity and the callback is all the
                        // code does here. The dialog work continues in afterDBCheckGameDataStatus.
                        new DBGetGameSpinnerDataAsyntask(SettingsActivity.this, dbGetGameSpinnerDataMethod);
                        break;
                    case 1:
                        startActivity(new Intent(SettingsActivity.this, NotificationSettingsActivity.class));
                        // Passing 0, 0 disables the transition animation into the notification
                        // screen.
                        overridePendingTransition(0, 0);
                        break;
                    case 2:
                        SharedPreferences sharedPreferencesAutoPlay =
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The auto_play value is read from the default preferences, with true as
                        // the default when the key is absent.
                        boolean autoPlay = NotificationSettings.getBooleanPreferenceSettings(SettingsActivity.this,
                                sharedPreferencesAutoPlay, "auto_play", true);

                        // The list has one row, so index 0 marks that row as checked and -1 leaves
                        // nothing checked. Example: a fresh install has no auto_play key → true →
                        // idx 0 → the row shows checked.
                        int idx = autoPlay ? 0 : -1;

                        AlertDialog.Builder autoPlaySettings = new AlertDialog.Builder(contextThemeWrapper);
                        autoPlaySettings.setTitle(getString(R.string.auto_play_setting));

                        //Create List View
                        final ListView autoPlayListView = new ListView(SettingsActivity.this);
                        autoPlayListView.setSelector(android.R.color.transparent);

                        //Set the view of the dialog to the autoPlayListView
                        autoPlaySettings.setView(autoPlayListView);
                        String[] filterList = new String[]{getString(R.string.auto_play_checked)};
                        final CustomListAdapter autoPlayAdapter = new CustomListAdapter(SettingsActivity.this, null, filterList, idx, false);
                        autoPlayListView.setAdapter(autoPlayAdapter);
                        autoPlayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A tap only changes the adapter's selection and redraws it. The
                                // preference is written only by Confirm, so Cancel leaves the
                                // stored value unchanged.
                                autoPlayAdapter.setSelected();
                                autoPlayAdapter.notifyDataSetChanged();
                            }
                        });
                        autoPlaySettings.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SharedPreferences prefs =
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                // commit writes synchronously before the dialog closes, unlike the
                                // apply calls used elsewhere in this class.
                                editor.putBoolean("auto_play", autoPlayAdapter.getSelected());
                                editor.commit();
                                dialogInterface.dismiss();
                            }


                        });
                        autoPlaySettings.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        // Storing the new dialog here also redirects the onShow colour listeners
                        // of earlier dialogs to it.
                        settingsAlertDialog = autoPlaySettings.create();
                        //Change the color of the dialog buttons once shown
                        settingsAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button negativeButton = settingsAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                Button positiveButton = settingsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                negativeButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray14));
                                positiveButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.gray14));
                            }
                        });
                        if (!settingsAlertDialog.isShowing()) {
                            settingsAlertDialog.show();
                        }
                        break;
                    case 3:
                        SharedPreferences sharedPreferencesSpot =
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // detect_finished_spot defaults to false, so an absent key gives index -1
                        // and an unchecked row.
                        boolean detectFinishedSpot = NotificationSettings.getBooleanPreferenceSettings(SettingsActivity.this,
                                sharedPreferencesSpot, "detect_finished_spot", false);

                        int index = detectFinishedSpot ? 0 : -1;

                        AlertDialog.Builder detectFinishedSpotSettings = new AlertDialog.Builder(contextThemeWrapper);
                        detectFinishedSpotSettings.setTitle(getString(R.string.option_menu_detect_finish_spot));

                        //Create List View
                        final ListView detectFinishedSpotListView = new ListView(SettingsActivity.this);
                        detectFinishedSpotListView.setSelector(android.R.color.transparent);

                        //Set the view of the dialog to the detectFinishedSpotListView
                        detectFinishedSpotSettings.setView(detectFinishedSpotListView);
                        // The single row is labelled with the option's description string instead
                        // of a separate checked label.
                        String[] filterList2 = new String[]{getString(R.string.option_menu_detect_finish_spot_des)};
                        final CustomListAdapter detectFinishedSpotAdapter = new CustomListAdapter(SettingsActivity.this, null, filterList2, index, false);
                        detectFinishedSpotListView.setAdapter(detectFinishedSpotAdapter);
                        detectFinishedSpotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                detectFinishedSpotAdapter.setSelected();
                                detectFinishedSpotAdapter.notifyDataSetChanged();
                            }
                        });
                        detectFinishedSpotSettings.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SharedPreferences prefs =
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                // The adapter's current selection is persisted only on Confirm,
                                // using the same synchronous commit as auto-play.
                                editor.putBoolean("detect_finished_spot", detectFinishedSpotAdapter.getSelected());
                                editor.commit();
                                dialogInterface.dismiss();
                            }
                        });
                        detectFinishedSpotSettings.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        settingsAlertDialog = detectFinishedSpotSettings.create();
                        //Change the color of the dialog buttons once shown
                        settingsAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button negativeButton = settingsAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                Button positiveButton = settingsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                negativeButton.setTextColor(ContextCompat.getColor(SettingsActivity.this,R.color.gray14));
                                positiveButton.setTextColor(ContextCompat.getColor(SettingsActivity.this,R.color.gray14));
                            }
                        });
                        if (!settingsAlertDialog.isShowing()) {
                            settingsAlertDialog.show();
                        }
                        break;
                    case 4:

                        // Any earlier confirmation dialog is dismissed first, because the field is
                        // about to be overwritten.
                        if(settingsDialog != null)
                            settingsDialog.dismiss();

                        // This confirmation dialog uses the no/yes labels and the red colour, and
                        // only the yes callback starts the upload chain.
                        settingsDialog = SystemDialog.getDefaultDialogForm2(SettingsActivity.this, getString(R.string.option_menu_logout),
                                getString(R.string.option_menu_logout_warning), getString(R.string.no), null,
                                getString(R.string.yes), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() {
                                    @Override
                                    public void systemDialogOnClick() {

                                        // This listener is called after the guide upload, possibly
                                        // from a worker thread, so its work is posted to the UI
                                        // thread before it touches dialogs.
                                        guideRecordListener = new RecordListener() {
                                            @Override
                                            public void onRecordUpdate(boolean response) {
                                                SettingsActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // This closes the progress dialog that
                                                        // uploadGuideRecord opened before it started its
                                                        // thread.
                                                        closeProgressDialog();

                                                        // The puzzle listener is created before branching,
                                                        // so both the success path and the skip button can
                                                        // hand it to uploadPuzzleRecord.
                                                        puzzleRecordListener = new RecordListener() {
                                                            @Override
                                                            public void onRecordUpdate(boolean response) {
                                                                SettingsActivity.this.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        closeProgressDialog();

                                                                        // A successful puzzle upload goes straight to
                                                                        // logout. A failure shows a retry/skip prompt, where
                                                                        // skip logs out without uploading the puzzle
                                                                        // records.
                                                                        if (response) {
                                                                            doAccountLogOut();
                                                                        } else {
                                                                            if (recordDialog != null)
                                                                                recordDialog.dismiss();

                                                                            recordDialog = SystemDialog.getDefaultDialogForm1(SettingsActivity.this, getString(R.string.helpful_tips),
                                                                                    getString(R.string.logout_puzzle_record_warning), getString(R.string.retry),
                                                                                    R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                                                        @Override
                                                                                        public void systemDialogOnClick() {

                                                                                            // Retry reuses the same listener, so its result runs
                                                                                            // back through this same success/failure branch.
                                                                                            uploadPuzzleRecord(puzzleRecordListener);

                                                                                        }
                                                                                    }, getString(R.string.skip), new SystemDialog.SystemDialogMethod() {
                                                                                        @Override
                                                                                        public void systemDialogOnClick() {

                                                                                            doAccountLogOut();

                                                                                        }
                                                                                    });

                                                                            if (recordDialog != null)
                                                                                recordDialog.show();
                                                                        }


                                                                    }
                                                                });
                                                            }

                                                        };

                                                        // A successful guide upload moves on to the puzzle
                                                        // upload. On failure, retry repeats the guide upload
                                                        // and skip jumps to the puzzle upload, so each stage
                                                        // must succeed or be skipped before logout.
                                                        if (response) {

                                                            uploadPuzzleRecord(puzzleRecordListener);

                                                        } else {
                                                            if (recordDialog != null)
                                                                recordDialog.dismiss();

                                                            recordDialog = SystemDialog.getDefaultDialogForm1(SettingsActivity.this, getString(R.string.helpful_tips),
                                                                    getString(R.string.logout_guide_record_warning), getString(R.string.retry),
                                                                    R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                                        @Override
                                                                        public void systemDialogOnClick() {

                                                                            uploadGuideRecord(guideRecordListener);

                                                                        }
                                                                    }, getString(R.string.skip), new SystemDialog.SystemDialogMethod() {
                                                                        @Override
                                                                        public void systemDialogOnClick() {

                                                                            uploadPuzzleRecord(puzzleRecordListener);

                                                                        }
                                                                    });

                                                            if (recordDialog != null)
                                                                recordDialog.show();

                                                        }
                                                    }
                                                });
                                            }

                                        };

                                        // This call starts the chain. Every later step is driven
                                        // by the listener callbacks above.
                                        uploadGuideRecord(guideRecordListener);

                                    }
                                });

                        // show is guarded so a dialog that is already visible is not shown again.
                        if (!settingsDialog.isShowing()) {
                            settingsDialog.show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * The method opens a progress dialog and then reads guide spot records on a new thread. With
     * no records it reports success at once. Otherwise it POSTs them as a JSON array, and only
     * after an "S" reply does it mark each sent row with status 1 and report true. The listener is
     * called from a worker thread or from Volley's error callback, so callers must switch threads
     * themselves.
     */
    private void uploadGuideRecord(final RecordListener recordListener){

        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    // The database read runs on this worker thread, keeping it off the UI thread.
                    final ArrayList<GuideSpotRecord> list = CallDBSQLMethod.getGuideSpotRecordData(SettingsActivity.this);

                    // A null or empty list counts as success, so logout can proceed when there is
                    // nothing to send.
                    if(list != null && list.size()>0){

                        // Each record becomes one object with five fields inside "data_array".
                        // Example: three stored records → data_array of length 3.
                        JSONObject postData = new JSONObject();
                        JSONArray array = new JSONArray();

                        for(GuideSpotRecord r : list) {
                            JSONObject object = new JSONObject();

                            object.put("guide_id", r.getGuideId());
                            object.put("spot_key_id", r.getSpotKeyId());

                            object.put("user_id",r.getUserId());
                            object.put("time",r.getTime());
                            object.put("client_os",r.getClientOS());

                            array.put(object);
                        }

                        postData.put("data_array",array);

                        JsonObjectRequest updateGuideRecordRequest = new JsonObjectRequest(Request.Method.POST, "https://api.app.example/api/user/guide/spot/record/upload", postData,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(final JSONObject response) {

                                        //handle the response off the main thread
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean res=false;
                                                //Process success response
                                                try {
                                                    // Only an RtnCode of exactly "S" counts as success.
                                                    // A missing RtnCode throws, is caught, and leaves
                                                    // res false.
                                                    if ("S".equals(response.getString("RtnCode"))) {
                                                        Log.i(TAG, "updateGuideSpotRecord");

                                                        for(GuideSpotRecord r1 : list){
                                                            ContentValues newValues = new ContentValues();
                                                            newValues.put("status", 1);
                                                            // Rows are marked by id with status 1. Only the rows
                                                            // read before the request are touched, so records
                                                            // stored later keep their old status.
                                                            CallDBSQLMethod.UpdateDataBaseData(SettingsActivity.this,newValues,"guide_spot_record", "id = '" + r1.getId() + "'");
                                                        }

                                                        res=true;
                                                    }
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }

                                                // Every path of this handler ends with exactly one
                                                // listener call, true only after all the rows were
                                                // updated.
                                                recordListener.onRecordUpdate(res);
                                            }
                                        }).start();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or HTTP error reports false and leaves the rows
                                // unchanged.
                                recordListener.onRecordUpdate(false);
                            }
                        });

                        // Access the RequestQueue through your singleton class.
                        MySingleton.getInstance(SettingsActivity.this).addToRequestQueue(updateGuideRecordRequest);

                    }else{
                        recordListener.onRecordUpdate(true);
                    }
                }catch (Exception e){
                    // Any exception while reading or building the request is reported as failure.
                    Log.e(TAG, e.toString());
                    recordListener.onRecordUpdate(false);
                }
            }
        }).start();

    }

    /**
     * This follows the same pattern as uploadGuideRecord, with two differences. The request body
     * is the whole object returned by getPuzzleRecordData. A success reply clears the entire
     * puzzle_record_data table instead of flagging rows. A null object counts as nothing to send
     * and reports true.
     */
    private void uploadPuzzleRecord(final RecordListener recordListener){

        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final JSONObject obj = CallDBSQLMethod.getPuzzleRecordData(SettingsActivity.this,-1);

                    if(obj!=null){

                        StringRequest updatePuzzleRequest = new StringRequest(Request.Method.POST, "https://api.app.example/api/puzzle/record/update",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {

                                        //handle the response off the main thread
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean res=false;
                                                // The reply must equal "success" exactly, case
                                                // included. Any other body reports false and keeps
                                                // the table.
                                                if (response.equals("success")) {
                                                    Log.i(TAG,"deletePuzzleRecord");
                                                    //uploaded records are no longer kept locally
                                                    CallDBSQLMethod.clearTableData(SettingsActivity.this,"puzzle_record_data");
                                                    res=true;
                                                }
                                                recordListener.onRecordUpdate(res);
                                            }
                                        }).start();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                recordListener.onRecordUpdate(false);
                            }
                        }) {
                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                String requestBody = obj.toString();
                                return requestBody.getBytes();
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/json";
                            }
                        };

                        // Access the RequestQueue through your singleton class.
                        MySingleton.getInstance(SettingsActivity.this).addToRequestQueue(updatePuzzleRequest);

                    }else{
                        recordListener.onRecordUpdate(true);
                    }
                } catch (Exception e){
                    Log.e(TAG, e.toString());
                    recordListener.onRecordUpdate(false);
                }
            }
        }).start();

    }

    private void doAccountLogOut(){
        // Logout first signs out of Google. Only in the completion callback does it delete local
        // user data, then it runs the Facebook logout, clears caches and preferences, and
        // finishes.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(SettingsActivity.this, googleSignInOptions);
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(SettingsActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // This runs whether the Google sign-out succeeded or not, because the
                        // task's result is never checked.
                        new DBDeleteUserDataAsyntask(SettingsActivity.this,new DBDeleteUserDataAsyntask.DBDeleteUserTokenMethod() {
                            @Override
                            public void afterDeleteUserToken(String string) {
                                // The static flag is set only here, after the user data deletion
                                // has reported back.
                                logout = true;
                                LoginManager.getInstance().logOut();
                                // The progress dialog is a static field on the deletion task, and
                                // it is dismissed here once deletion is done.
                                DBDeleteUserDataAsyntask.progressDialog.dismiss();
                                //clean memory cache
                                GetRecyclableBitmap.cleanAllImage();
                                //clear default preferences
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                // Clearing the default preferences also removes auto_play and
                                // detect_finished_spot. The language index in the separate
                                // "setting" file is kept.
                                editor.clear();
                                editor.apply();

                                // RESULT_OK tells the caller that something changed, the same
                                // signal the language dialog uses.
                                setResult(Activity.RESULT_OK);
                                finish();


                            }
                        });

                    }
                });
    }

    /**
     * This returns the activity itself.
     */
    public Activity getActivity(){
        return this;
    }

    /**
     * A single callback serves both uploads. True means the upload succeeded or there was nothing
     * to upload. False means a network error, an unexpected reply or an exception.
     */
    interface RecordListener{
         void onRecordUpdate(boolean response);
    }

}
