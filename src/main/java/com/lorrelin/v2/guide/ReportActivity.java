/*
 * Collects an email and a free-text issue report and posts them as JSON, together with device
 * details. onCreate builds the views in initialViews and then runs loadData, which writes to
 * toolbarTitle and so must come second. setupUI then hooks keyboard hiding across the layout. Text
 * watchers keep userEmail and userReport in step with the two fields. The send button checks them
 * and calls uploadReport, which sends a Volley POST and, on success, sets RESULT_OK and closes the
 * screen.
 */
package com.lorrelin.v2.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.network.MySingleton;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends ImmersiveActivity {
    final String TAG = "ReportActivity";
    Toolbar mToolbar;
    TextView toolbarTitle, textLimit, textBtn;
    EditText textEmail, textContent;
    String userEmail, userReport;
    /**
     * -1 means no guide, and in that case guide_id is left out of the request body.
     */
    int guideId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        initialViews();
        loadData();
        setupUI(findViewById(R.id.parent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Walks the view tree recursively and gives every view except EditTexts a touch listener that
     * hides the keyboard. Returning false lets the touch go on to the view's own handling, and
     * skipping EditTexts keeps the keyboard up when a field is tapped.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void initialViews() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.blue));
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.issue_report);
        textBtn =  findViewById(R.id.textBtn);
        textBtn.setText(R.string.send);
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-blank before the email format is checked on textEmail,
                // and each failure shows a different toast.
                if(fieldCheck(userEmail) && fieldCheck(userReport)){
                    if(TextUtils.isEditTextContentEmailExist(textEmail))
                        uploadReport();
                    else
                        customToast(getApplicationContext(), R.string.wrong_email, Toast.LENGTH_LONG).show();
                }else{
                    customToast(getApplicationContext(), R.string.report_field_check_hint, Toast.LENGTH_LONG).show();
                }
            }
        });
        textBtn.setVisibility(View.VISIBLE);

        textEmail = findViewById(R.id.textEmail);
        textEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        textEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                userEmail = s.toString();
            }
        });

        // The email watcher is added before this setText, so the stored account email also fills
        // userEmail without the user typing.
        String email = CallDBSQLMethod.getUserAccountData(this).getEmail();

        textEmail.setText(email);

        textContent = findViewById(R.id.textContent);
        textContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        textContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                userReport = s.toString();
                int count = s.toString().length();

                // textLimit is looked up further down, which works because no text is set on
                // textContent before that lookup.
                textLimit.setText(count+"/300");

                // The counter turns red once the 300-character cap set by the length filter is
                // reached.
                if(count>=300){
                    textLimit.setTextColor(ContextCompat.getColor(ReportActivity.this, R.color.light_red));

                }else
                    textLimit.setTextColor(ContextCompat.getColor(ReportActivity.this, R.color.gray14));
            }
        });

        textLimit = findViewById(R.id.textLimit);
        textLimit.setText("0/300");
    }

    private boolean fieldCheck(String data){
        // Null and whitespace-only strings both count as empty.
        return ((data != null) && (data.trim().length() > 0));
    }

    private void loadData(){
        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra("guide_id"))
                guideId = intent.getIntExtra("guide_id", -1);

            // A title extra overrides the default issue-report toolbar title.
            if(intent.hasExtra("title")) {
                String title = intent.getStringExtra("title");
                toolbarTitle.setText(title);
            }
        }
    }

    private void uploadReport(){
        // Reloads the user token data from the database when StaticVarRestore.userO is null,
        // before tempUserId is read.
        if(StaticVarRestore.userO == null)
            CallDBSQLMethod.getUserTokenData(this);

        long userId = StaticVarRestore.tempUserId;

        try {
            // The progress dialog is closed on every exit path: success or failure response,
            // network error, or exception while building the request.
            showProgressDialog();

            JSONObject jsBody = new JSONObject();

            if (guideId != -1)
                jsBody.put("guide_id", guideId);

            jsBody.put("user_id", userId);
            jsBody.put("user_email", userEmail);
            jsBody.put("content", userReport);
            jsBody.put("device_name", InfoUtils.getDeviceName());
            jsBody.put("app_version", InfoUtils.getAppVersion(this));
            jsBody.put("client_os", InfoUtils.getClientOS());
            jsBody.put("os_version", InfoUtils.getOSVersion());

            // Success is only an RtnCode of "S". Any other code, or a missing RtnCode, shows the
            // network message and leaves the screen open so the user can retry.
            JsonObjectRequest jsOR = new JsonObjectRequest(Request.Method.POST, "https://reports.example/api/report/add", jsBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    closeProgressDialog();
                    String code;
                    try {
                        code = response.getString("RtnCode");
                        if (code.equals("S")) {

                            setResult(Activity.RESULT_OK);
                            customToast(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                            finish();

                        } else {
                            customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                }
            });

            MySingleton.getInstance(this).addToRequestQueue(jsOR);
        }catch (Exception ex){
            closeProgressDialog();
            Log.e("Report Upload", ex.toString());
            customToast(this, R.string.network_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the package versionName, or an empty string if the package lookup fails.
     */
    public String getAppVersion() {
        String result = "";
        try {
            result = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Leaves out the manufacturer when the model already starts with it, using a case-sensitive
     * match. For example, manufacturer "google" with model "Pixel" gives "Google Pixel".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

    public String getOSVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Uppercases the first letter at the start of the string and after each whitespace, so
     * "samsung galaxy" becomes "Samsung Galaxy". Non-letters such as digits do not use up the
     * flag, and null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (android.text.TextUtils.isEmpty(s))
            return s;

        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder builder = new StringBuilder();

        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            builder.append(c);
        }

        return builder.toString();
    }
}
