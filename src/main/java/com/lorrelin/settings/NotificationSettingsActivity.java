/*
 * Shows and edits a user's push and chat notification preferences, which are loaded from and saved
 * to a remote API. On creation the views are found and wired first, then a GET request on a worker
 * thread fills settingsMap with nine integer flags, and the screen is redrawn from that map on the
 * UI thread. After that, each switch, check item and interval choice writes its new value back
 * into settingsMap, but only once the map exists. The toolbar save button POSTs user_id plus the
 * values held in the map. Both network paths report back through SettingListener with the strings
 * "success", "fail" or "error".
 */
package com.lorrelin.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Runs full-screen through ImmersiveActivity and uses its showProgressDialog and
 * closeProgressDialog around the save request.
 */
public class NotificationSettingsActivity extends ImmersiveActivity {
    Toolbar mToolbar;
    TextView toolbarTitle, toolbarTextBtn;
    View normalNotificationSwitchFrame, messageNotificationSwitchFrame, notificationTimeFrame, notificationFrameOn, notificationFrameOff, messageFrameOn, messageFrameOff;
    TextView notificationTimeValue;
    Switch notificationSwitch, messageSwitch;
    CheckedTextView guideCommentCTV, guideCreateCTV, commentReplyCTV, userFollowCTV, notificationSoundCTV, chatSoundCTV;
    View dataLoading, dataWarning, dataProgress, dataRetry;

    /**
     * The worker threads are kept in fields but are never joined or interrupted here; each start
     * overwrites the previous reference.
     */
    Thread getNotificationSettings, postNotificationSettings;
    /**
     * Holds the loaded setting values keyed by the API field names, with 0 for off and non-zero
     * for on, except notifications_time, which holds hours. It stays null until a load succeeds,
     * and every UI listener checks for null, so changes made before that are shown but not saved.
     */
    HashMap<String, Integer> settingsMap;

    /**
     * Dialog labels, filled in initialBackground because getString needs the activity; index i of
     * intervalNames is the label for intervalValues[i].
     */
    String[] intervalNames;
    /**
     * Hour values sent to the server; choosing index 1 in the dialog stores the integer 24 under
     * notifications_time.
     */
    String[] intervalValues = {"12", "24"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initialBackground so its findViewById calls can find views, and
        // the views are wired before loading starts because the load callback writes to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        initialBackground();
        loadNotificationSettings();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing before calling super means the up arrow simply closes this screen, whatever
        // the parent navigation would do.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Single callback shared by load and save; the argument is "success" when the server replied
     * with RtnCode "S", "fail" for any other code, and "error" for a network or parse failure.
     */
    interface SettingListener {
        void onGetSettings(String result);
    }

    /**
     * Redraws the general notification section: 0 unchecks the switch, greys its frame and shows
     * the off panel, while any other value checks it, colours the frame blue and shows the on
     * panel. setChecked only notifies the listener when the state really changes, so calling this
     * from the switch listener does not loop.
     */
    private void updateNotificationAllowReceive(int isChecked) {
        if (isChecked == 0) {
            notificationSwitch.setChecked(false);
            normalNotificationSwitchFrame.setBackgroundColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.gray6));
            notificationFrameOff.setVisibility(View.VISIBLE);
            notificationFrameOn.setVisibility(View.GONE);
        } else {
            notificationSwitch.setChecked(true);
            normalNotificationSwitchFrame.setBackgroundColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.blue));
            notificationFrameOff.setVisibility(View.GONE);
            notificationFrameOn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same on/off redraw as the general section, but for the chat switch, its frame and the
     * message on and off panels.
     */
    private void updateMessageAllowReceive(int isChecked) {
        if (isChecked == 0) {
            messageSwitch.setChecked(false);
            messageNotificationSwitchFrame.setBackgroundColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.gray6));
            messageFrameOff.setVisibility(View.VISIBLE);
            messageFrameOn.setVisibility(View.GONE);
        } else {
            messageSwitch.setChecked(true);
            messageNotificationSwitchFrame.setBackgroundColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.blue));
            messageFrameOff.setVisibility(View.GONE);
            messageFrameOn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the hour count followed by the localised hour word, so "12" becomes "12 " plus
     * R.string.hour.
     */
    private void updateNotificationInterval(String hour) {
        notificationTimeValue.setText(hour + " " + getString(R.string.hour));
    }

    /**
     * Any non-zero value checks the item, and only 0 unchecks it, which matches how the server
     * flags are read.
     */
    private void updateCheckedTextView(int isChecked, CheckedTextView checkedTextView) {
        if (isChecked == 0) {
            checkedTextView.setChecked(false);
        } else {
            checkedTextView.setChecked(true);
        }
    }

    private void initialBackground() {
        // Built here rather than at field initialisation because getString needs the activity's
        // resources.
        intervalNames = new String[]{
            "12 " + getString(R.string.hour),
            "24 " + getString(R.string.hour)
        };
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.white));
        // Sets a theme on the toolbar's context after the toolbar has been inflated.
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle("");

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.option_menu_notification);

        toolbarTextBtn = findViewById(R.id.textBtn);
        toolbarTextBtn.setText(R.string.save);
        // Saving happens only on this button; individual toggles change settingsMap in memory and
        // send nothing.
        toolbarTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNotificationSettings();
            }
        });
        toolbarTextBtn.setVisibility(View.VISIBLE);

        normalNotificationSwitchFrame = findViewById(R.id.normalNotificationSwitchFrame);
        normalNotificationSwitchFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row flips the switch, and that flip reaches the switch's
                // change listener, which updates colours, panels and the map.
                notificationSwitch.setChecked(!notificationSwitch.isChecked());
            }
        });
        notificationSwitch = findViewById(R.id.normalNotificationSwitch);
        // This is the single place where the general switch state reaches settingsMap, whether it
        // changed by a tap, a row click or the redraw after loading.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNotificationAllowReceive(isChecked ? 1 : 0);
                if (settingsMap != null) {
                    settingsMap.put("notifications_allow_receive", isChecked ? 1 : 0);
                }
            }
        });

        messageNotificationSwitchFrame = findViewById(R.id.messageNotificationSwitchFrame);
        messageNotificationSwitchFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageSwitch.setChecked(!messageSwitch.isChecked());
            }
        });
        messageSwitch = findViewById(R.id.messageNotificationSwitch);
        // Mirrors the general switch and writes chat_allow_receive.
        messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMessageAllowReceive(isChecked ? 1 : 0);
                if (settingsMap != null) {
                    settingsMap.put("chat_allow_receive", isChecked ? 1 : 0);
                }
            }
        });

        notificationFrameOn = findViewById(R.id.notification_setting_frame_on);
        notificationFrameOff = findViewById(R.id.notification_setting_frame_off);

        messageFrameOn = findViewById(R.id.message_setting_frame_on);
        messageFrameOff = findViewById(R.id.message_setting_frame_off);

        notificationTimeFrame = findViewById(R.id.notification_interval_setting);
        notificationTimeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on a Holo light dialog theme wrapper instead of the activity
                // theme.
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(NotificationSettingsActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                AlertDialog.Builder builder =  new AlertDialog.Builder(contextThemeWrapper);
                builder.setTitle(R.string.option_noti_interval);
                builder.setItems(intervalNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the tapped row index, so it picks the matching entry from
                        // intervalValues, and the text shown is rebuilt from that value rather
                        // than taken from intervalNames.
                        updateNotificationInterval(intervalValues[which]);
                        if (settingsMap != null) {
                            // Stored as an Integer so the map keeps only numbers, the same as the
                            // values that come from the server.
                            settingsMap.put("notifications_time", Integer.valueOf(intervalValues[which]));
                        }
                    }
                });
                builder.show();
            } 
        });

        notificationTimeValue = findViewById(R.id.notification_interval_value);

        guideCommentCTV = findViewById(R.id.notification_new_comment_check);
        guideCommentCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle flips the check first, so isChecked already gives the new state; the
                // following call sets the same state again, and the map gets 1 or 0.
                guideCommentCTV.toggle();
                updateCheckedTextView(guideCommentCTV.isChecked() ? 1 : 0, guideCommentCTV);
                if (settingsMap != null) {
                    settingsMap.put("notifications_allow_type_guide_comment", guideCommentCTV.isChecked() ? 1 : 0);
                }
            }
        });

        guideCreateCTV = findViewById(R.id.notification_new_create_check);
        // Same toggle pattern as the item above, for the new guide flag.
        guideCreateCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideCreateCTV.toggle();
                updateCheckedTextView(guideCreateCTV.isChecked() ? 1 : 0, guideCreateCTV);
                if (settingsMap != null) {
                    settingsMap.put("notifications_allow_type_guide_create", guideCreateCTV.isChecked() ? 1 : 0);
                }
            }
        });

        commentReplyCTV = findViewById(R.id.notification_new_reply_check);
        // Same toggle pattern, for the comment reply flag.
        commentReplyCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentReplyCTV.toggle();
                updateCheckedTextView(commentReplyCTV.isChecked() ? 1 : 0, commentReplyCTV);
                if (settingsMap != null) {
                    settingsMap.put("notifications_allow_type_comment_reply", commentReplyCTV.isChecked() ? 1 : 0);
                }
            }
        });

        userFollowCTV = findViewById(R.id.notification_new_follow_check);
        // Same toggle pattern, for the user follow flag.
        userFollowCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userFollowCTV.toggle();
                updateCheckedTextView(userFollowCTV.isChecked() ? 1 : 0, userFollowCTV);
                if (settingsMap != null) {
                    settingsMap.put("notifications_allow_type_user_follow", userFollowCTV.isChecked() ? 1 : 0);
                }
            }
        });

        notificationSoundCTV = findViewById(R.id.notification_sound_check);
        // Same toggle pattern, for the general notification sound flag.
        notificationSoundCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSoundCTV.toggle();
                updateCheckedTextView(notificationSoundCTV.isChecked() ? 1 : 0, notificationSoundCTV);
                if (settingsMap != null) {
                    settingsMap.put("notifications_allow_sound", notificationSoundCTV.isChecked() ? 1 : 0);
                }
            }
        });
        chatSoundCTV = findViewById(R.id.message_sound_check);
        // Same toggle pattern, but under the chat_allow_sound key.
        chatSoundCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatSoundCTV.toggle();
                updateCheckedTextView(chatSoundCTV.isChecked() ? 1 : 0, chatSoundCTV);
                if (settingsMap != null) {
                    settingsMap.put("chat_allow_sound", chatSoundCTV.isChecked() ? 1 : 0);
                }
            }
        });

        dataLoading = findViewById(R.id.dataLoading);
        dataWarning = findViewById(R.id.dataWarning);
        dataProgress = findViewById(R.id.dataProgress);
        dataRetry = findViewById(R.id.retryBtn);
        // Retry runs the whole load again, which also resets the overlay to its progress state.
        dataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNotificationSettings();
            }
        });
    }

    /**
     * Covers the screen with the loading overlay and spinner, then fetches. On success every
     * control is redrawn from settingsMap and the overlay is removed. On any other result the
     * spinner is swapped for the warning with its retry button, and the overlay stays over the
     * controls.
     */
    private void loadNotificationSettings() {
        dataLoading.setVisibility(View.VISIBLE);
        dataProgress.setVisibility(View.VISIBLE);
        dataWarning.setVisibility(View.GONE);
        loadNotificationSettings(new SettingListener() {
            @Override
            public void onGetSettings(final String result) {
                // The listener is called from a worker thread, so all view updates are posted to
                // the UI thread here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.equals("success")) {
                            // Values are read only after "success", which the fetch reports only
                            // after putting all nine keys into the map.
                            int allowReceive = settingsMap.get("notifications_allow_receive");
                            // Redrawing the switch can fire its change listener, which writes the
                            // same value back into settingsMap.
                            updateNotificationAllowReceive(allowReceive);

                            int chatAllowReceive = settingsMap.get("chat_allow_receive");
                            updateMessageAllowReceive(chatAllowReceive);

                            int notificationTime = settingsMap.get("notifications_time");
                            // The stored hour integer goes back to text, so 24 is shown as "24"
                            // plus the hour word.
                            String notificationTimeStr = Integer.toString(notificationTime);
                            updateNotificationInterval(notificationTimeStr);

                            int guideComment = settingsMap.get("notifications_allow_type_guide_comment");
                            updateCheckedTextView(guideComment, guideCommentCTV);

                            int guideCreate = settingsMap.get("notifications_allow_type_guide_create");
                            updateCheckedTextView(guideCreate, guideCreateCTV);
                            
                            int commentReply = settingsMap.get("notifications_allow_type_comment_reply");
                            updateCheckedTextView(commentReply, commentReplyCTV);

                            int userFollow = settingsMap.get("notifications_allow_type_user_follow");
                            updateCheckedTextView(userFollow, userFollowCTV);

                            int notificationSound = settingsMap.get("notifications_allow_sound");
                            updateCheckedTextView(notificationSound, notificationSoundCTV);

                            int chatSound = settingsMap.get("chat_allow_sound");
                            updateCheckedTextView(chatSound, chatSoundCTV);

                            // Only the overlay is hidden on success; the progress view inside it
                            // is left visible, which is fine because its parent is gone.
                            dataLoading.setVisibility(View.GONE);
                        } else {
                            dataProgress.setVisibility(View.GONE);
                            dataWarning.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            
        });
    }

    /**
     * Finds the user id, then queues a GET for the settings through the shared request queue. The
     * response is parsed on a further thread, which builds a new settingsMap and calls the
     * listener, so the listener never runs on the UI thread here.
     */
    private void loadNotificationSettings(final SettingListener settingListener) {
        getNotificationSettings = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 is sent as the user id when no user can be found in memory or in the local
                // database.
                long userId = -1l;
                if (StaticVarRestore.userO != null) {
                    userId = StaticVarRestore.userO.getUserId();
                } else {
                    // Runs on this worker thread and is expected to fill StaticVarRestore.userO
                    // from stored data; the id is read only if that worked.
                    CallDBSQLMethod.getUserTokenData(NotificationSettingsActivity.this);
                    if (StaticVarRestore.userO != null) {
                        userId = StaticVarRestore.userO.getUserId();
                    }
                }

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                // With user id 42 the single query parameter is user_id=42.
                nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                
                // ApiConnection.addGetDataToUrl adds the user_id pair to the endpoint, and the
                // request has no body.
                String url = ApiConnection.addGetDataToUrl("https://app-server.example/mApi/user/notifications/setting", nameValuePairs);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // JSON parsing and the map build move off the response callback onto a new
                        // thread, which is why the listener has to post its UI work.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Written as "S".equals so a missing or null code counts as
                                    // "fail" instead of throwing.
                                    if ("S".equals(response.getString("RtnCode"))) {
                                        // A fresh map replaces any earlier one only after RtnCode
                                        // is "S", so a failed reload keeps earlier values; it is
                                        // assigned before the fields are read, so a parse error
                                        // midway can leave it partly filled.
                                        settingsMap = new HashMap<>();

                                        JSONObject userObj = response.getJSONObject("RtnData");

                                        // 一般推播開關
                                        int notifications_allow_receive = userObj.getInt("notifications_allow_receive");
                                        // 一般推播通知時間
                                        int notifications_time = userObj.getInt("notifications_time");
                                        // 教學推播：新留言
                                        int notifications_allow_type_guide_comment = userObj.getInt("notifications_allow_type_guide_comment");
                                        // 教學推播：新教學
                                        int notifications_allow_type_guide_create = userObj.getInt("notifications_allow_type_guide_create");
                                        // 一般推播：留言回覆
                                        int notifications_allow_type_comment_reply = userObj.getInt("notifications_allow_type_comment_reply");
                                        // 一般推播：有人追蹤你
                                        int notifications_allow_type_user_follow = userObj.getInt("notifications_allow_type_user_follow");
                                        // 一般推播：推播音效
                                        int notifications_allow_sound = userObj.getInt("notifications_allow_sound");
                                        // 訊息接收設定：訊息
                                        int chat_allow_receive = userObj.getInt("chat_allow_receive");
                                        // 訊息接收設定：音效
                                        int chat_allow_sound = userObj.getInt("chat_allow_sound");

                                        // Keys are the server's own field names, so the save
                                        // request can send them back unchanged.
                                        settingsMap.put("notifications_allow_receive", notifications_allow_receive);
                                        settingsMap.put("notifications_time", notifications_time);
                                        settingsMap.put("notifications_allow_type_guide_comment", notifications_allow_type_guide_comment);
                                        settingsMap.put("notifications_allow_type_guide_create", notifications_allow_type_guide_create);
                                        settingsMap.put("notifications_allow_type_comment_reply", notifications_allow_type_comment_reply);
                                        settingsMap.put("notifications_allow_type_user_follow", notifications_allow_type_user_follow);
                                        settingsMap.put("notifications_allow_sound", notifications_allow_sound);
                                        settingsMap.put("chat_allow_receive", chat_allow_receive);
                                        settingsMap.put("chat_allow_sound", chat_allow_sound);
                                        // Reported only after all nine puts, which is what lets
                                        // the UI side read every key.
                                        settingListener.onGetSettings("success");
                                    } else {
                                        settingListener.onGetSettings("fail");
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    // A missing field or bad JSON ends here, so getInt failures
                                    // show as "error", not "fail".
                                    settingListener.onGetSettings("error");
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures and HTTP errors reported by Volley are treated the
                        // same as parse errors.
                        settingListener.onGetSettings("error");
                    }
                });
                // The request is only queued here; it is sent and answered later, after this
                // thread has already ended.
                MySingleton.getInstance(NotificationSettingsActivity.this).addToRequestQueue(request);
            }
        });
        getNotificationSettings.start();
    }

    /**
     * Shows a progress dialog, then posts the settings. The dialog closes on every result; success
     * shows a toast and closes the screen, and any other result shows the network message and
     * leaves the edits in place so the user can try again.
     */
    private void updateNotificationSettings() {
        showProgressDialog();
        updateNotificationSettings(new SettingListener() {
            @Override
            public void onGetSettings(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        // "fail" and "error" are not told apart here, so a rejected save and a
                        // dropped connection show the same message.
                        if (result != null && result.equals("success")) {
                            Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            
        });
    }

    /**
     * Finds the user id the same way as the load, builds form pairs from settingsMap, and POSTs
     * them. The reply is parsed directly in the response callback, not on an extra thread, and the
     * result goes to the listener.
     */
    private void updateNotificationSettings(final SettingListener settingListener) {
        postNotificationSettings = new Thread(new Runnable() {
            @Override
            public void run() {
                long userId = -1l;
                if (StaticVarRestore.userO != null) {
                    userId = StaticVarRestore.userO.getUserId();
                } else {
                    CallDBSQLMethod.getUserTokenData(NotificationSettingsActivity.this);
                    if (StaticVarRestore.userO != null) {
                        userId = StaticVarRestore.userO.getUserId();
                    }
                }

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                // If no load has succeeded the map is null and only user_id is sent.
                if (settingsMap != null) {
                    // 一般推播開關
                    NameValuePair notifications_allow_receive = getSettingParams("notifications_allow_receive");
                    // 一般推播通知時間
                    NameValuePair notifications_time = getSettingParams("notifications_time");
                    // 教學推播：新留言
                    NameValuePair notifications_allow_type_guide_comment = getSettingParams("notifications_allow_type_guide_comment");
                    // 教學推播：新教學
                    NameValuePair notifications_allow_type_guide_create = getSettingParams("notifications_allow_type_guide_create");
                    // 一般推播：留言回覆
                    NameValuePair notifications_allow_type_comment_reply = getSettingParams("notifications_allow_type_comment_reply");
                    // 一般推播：有人追蹤你
                    NameValuePair notifications_allow_type_user_follow = getSettingParams("notifications_allow_type_user_follow");
                    // 一般推播：推播音效
                    NameValuePair notifications_allow_sound = getSettingParams("notifications_allow_sound");
                    // 訊息接收設定：訊息
                    NameValuePair chat_allow_receive = getSettingParams("chat_allow_receive");
                    // 訊息接收設定：音效
                    NameValuePair chat_allow_sound = getSettingParams("chat_allow_sound");

                    // The pairs are added in the same order the load reads them.
                    nameValuePairs.add(notifications_allow_receive);
                    nameValuePairs.add(notifications_time);
                    nameValuePairs.add(notifications_allow_type_guide_comment);
                    nameValuePairs.add(notifications_allow_type_guide_create);
                    nameValuePairs.add(notifications_allow_type_comment_reply);
                    nameValuePairs.add(notifications_allow_type_user_follow);
                    nameValuePairs.add(notifications_allow_sound);
                    nameValuePairs.add(chat_allow_receive);
                    nameValuePairs.add(chat_allow_sound);
                }
                // Encoded once, before the request is built, so the getBody override below reads a
                // final local; changes made after this point are not included.
                final String postData = ApiConnection.convertPostData(nameValuePairs);
                // The result follows only the RtnCode in the reply body, not the HTTP status.
                StringRequest request = new StringRequest(Request.Method.POST, "https://app-server.example/mApi/user/notifications/setting/update", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that is not valid JSON, or has no RtnCode, throws and is
                            // reported as "error".
                            JSONObject responseObj = new JSONObject(response);
                            if ("S".equals(responseObj.getString("RtnCode"))) {
                                settingListener.onGetSettings("success");
                            } else {
                                settingListener.onGetSettings("fail");
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            settingListener.onGetSettings("error");
                        }
                   }
                 }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        settingListener.onGetSettings("error");
                    }
                }) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return postData.getBytes();
                    }
                };
                MySingleton.getInstance(NotificationSettingsActivity.this).addToRequestQueue(request);
            }
        });
        postNotificationSettings.start();
    }

    /**
     * Turns one map entry into a form pair, so 1 under chat_allow_sound becomes
     * chat_allow_sound=1. It returns null when the map is null, the key is null, or the key is
     * missing.
     */
    private NameValuePair getSettingParams(String key) {
        NameValuePair nameValuePair = null;
        if (settingsMap != null && key != null) {
            if (settingsMap.containsKey(key)) {
                // Unboxing is done only after containsKey, so a missing key gives null rather than
                // reading a missing value.
                int val = settingsMap.get(key);
                nameValuePair = new BasicNameValuePair(key, Integer.toString(val));
            }
        }
        return nameValuePair;
    }
}
