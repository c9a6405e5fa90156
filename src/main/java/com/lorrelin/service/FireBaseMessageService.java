/*
 * Receives Firebase Cloud Messaging callbacks and turns them into a server token upload, unread
 * flags, local broadcasts and system notifications. A refreshed token goes to sendUserToken, which
 * posts it with a device id from getUniqueID through the request queue held by MySingleton. Data
 * messages are routed by their action value: chat messages pass through handleMessage and
 * receiveChatMessage to the six-argument startNotification, and user notifications pass through
 * handleNotification to the four-argument startNotification. Both paths read the logged-in user
 * from StaticVarRestore.userO, and the chat path also reads ChatActivity.targetUserId to skip
 * notifying about a conversation already on screen. Each path posts under its own fixed
 * notification id, so a newer notification of one kind replaces the one already shown.
 */
package com.lorrelin.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBCheckGetUserTokenAsynctask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.social.ChatActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.v2.guide.HomePageActivity;
import com.lorrelin.v2.social.Notification;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMessageService extends FirebaseMessagingService {
    final String TAG = "FireBaseMessageService";

    public FireBaseMessageService() {
    }

    /**
     * Firebase calls this when the registration token changes; a null token is ignored, and any
     * other token is uploaded so the backend can address this device.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        if (s == null) {
            return;
        }
        Log.d(TAG, "Refreshed token");
        sendUserToken(s);
    }

    /**
     * Uploads the token from a new thread. The user id comes from the loaded user, or from
     * StaticVarRestore.tempUserId when none is loaded. The same device id fills both device_id and
     * new_device_id, and the server response is only logged.
     */
    public void sendUserToken(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long userId = StaticVarRestore.userO != null ? StaticVarRestore.userO.getUserId() : StaticVarRestore.tempUserId;
                // The device id falls back from the serial to the wlan0 MAC to this user id; see
                // getUniqueID.
                String deviceId = getUniqueID(Long.toString(userId));
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                nameValuePairs.add(new BasicNameValuePair("device_token", token));
                nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
                nameValuePairs.add(new BasicNameValuePair("new_device_id", deviceId));
                nameValuePairs.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                // The body is built once from the pairs, outside the request, so getBody below can
                // return it unchanged.
                final String postData = ApiConnection.convertPostData(nameValuePairs);
                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST,
                        "https://api.example/api/fcm/mobile_device",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("Token Update", response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }
                ) {
                    // Overrides the body so the request sends postData instead of Volley's params
                    // map; String.getBytes() encodes with the platform default charset.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return postData.getBytes();
                    }
                };
                // Hands the request to the queue held by MySingleton; the thread ends right after
                // queuing.
                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
            }
        }).start();
    }

    /**
     * Picks a device identifier in this order: Build.SERIAL unless it is null or the literal
     * "unknown", then the wlan0 MAC, then the passed id. Example: a serial of "unknown", no wlan0
     * interface and id "42" give "42".
     */
    public String getUniqueID(String id) {
        String serialNumber = getSerialNumber();
        if (serialNumber != null && !"unknown".equals(serialNumber))
            return serialNumber;
        String macAddress = getWifiMAC();
        if (macAddress != null)
            return macAddress;
        return id;
    }

    /**
     * Any exception becomes null, so getUniqueID moves on to the MAC address.
     */
    public String getSerialNumber() {
        try {
            return android.os.Build.SERIAL;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans the network interfaces for one named wlan0, ignoring case, and formats its hardware
     * address as upper-case hex pairs joined by colons; bytes 0x0A and 0x1B give "0A:1B". It
     * returns null when there is no such interface, no hardware address, or any exception.
     */
    public String getWifiMAC() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }
                    // Drops the trailing colon the loop leaves; an empty address skips this and
                    // returns an empty string.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception e1) {
        }
        return null;
    }

    /**
     * Acts only on messages with a data payload; a message whose data map is empty does nothing
     * here. The whole map is wrapped as JSON and routed on its action value, unknown actions are
     * ignored, and any exception is printed and swallowed.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        try {
            if (message.getData().size() > 0) {
                Map<String, String> data = message.getData();
                JSONObject jsonObject = new JSONObject(data);
                if (data.containsKey("action")) {
                    // Chat message: sound is on only for the exact string "1" in the sound field.
                    if (data.get("action").equals("com.lorrelin.MESSAGE_STATUS")) {
                        String sound = data.get("sound");
                        boolean soundSwitch = false;
                        if (sound != null && "1".equals(sound)) {
                            soundSwitch = true;
                        }
                        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        // Always writes 1, whatever the number of messages, before broadcasting
                        // update_social_status.
                        sp.putInt("message_unread_count", 1);
                        sp.apply();
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("update_social_status"));
                        // This intent is not broadcast; it only carries the data map, as a JSON
                        // string under "data", into handleMessage, which reads it back from that
                        // extra.
                        Intent intent = new Intent("com.lorrelin.MESSAGE_RECEIVER");
                        intent.putExtra("data", jsonObject.toString());
                        handleMessage(getApplicationContext(), intent, soundSwitch);
                    }
                    // User notifications use the same "1" sound rule and pass the whole map as a
                    // JSON string to handleNotification.
                    if (data.get("action").equals("com.lorrelin.USER_NOTIFICATIONS")) {
                        String sound = data.get("sound");
                        boolean soundSwitch = false;
                        if (sound != null && "1".equals(sound)) {
                            soundSwitch = true;
                        }
                        handleNotification(getApplicationContext(), jsonObject.toString(), soundSwitch);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the map's "data" entry to hold JSON with has_new, new_count and new_content_message.
     * Something is shown only when has_new is 1 and new_count is above 0. Example: has_new 1 with
     * new_count 3 gives one summary notification with new_content_message, while new_count 1
     * builds a Notification from new_content. Any missing field throws JSONException, which is
     * printed and ends the call.
     */
    private void handleNotification(final Context con, String notification, boolean soundSwitch) {
        try {
            JSONObject jsonObject = new JSONObject(notification);
            // The "data" value is read as a string and parsed again, so it may arrive as a
            // JSON-encoded string.
            JSONObject data = new JSONObject(jsonObject.getString("data"));
            int hasNew = data.getInt("has_new");
            int newCount = data.getInt("new_count");
            String newContentMessage = data.getString("new_content_message");
            if (hasNew == 1 && newCount > 0) {
                SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(con).edit();
                // Sets the unread flag to 1 and sends the local broadcasts update_social_status
                // and download_update_count for any registered receivers.
                sp.putInt("notification_unread_count", 1);
                sp.apply();
                LocalBroadcastManager.getInstance(con).sendBroadcast(new Intent("update_social_status"));
                LocalBroadcastManager.getInstance(con).sendBroadcast(new Intent("download_update_count"));
                // A single new item requires every field of new_content; any missing one throws
                // before a notification is shown.
                if (newCount == 1) {
                    JSONObject newContent = data.getJSONObject("new_content");
                    int id = newContent.getInt("id");
                    long userId = newContent.getLong("user_id");
                    String type = newContent.getString("type");
                    String content = newContent.getString("content");
                    String leftImage = newContent.getString("left_image");
                    String rightImage = newContent.getString("right_image");
                    String clickType = newContent.getString("click_type");
                    int targetGuideId = newContent.getInt("target_guide_id");
                    long targetUserId = newContent.getLong("target_user_id");
                    String time = newContent.getString("time");
                    int readStatus = newContent.getInt("read_status");
                    // The constructor order differs from the read order: time comes before
                    // targetGuideId and targetUserId.
                    startSingleUpdateNotification(con, new Notification(
                            id, userId, type, content, leftImage, rightImage,
                            clickType, time, targetGuideId, targetUserId, readStatus),
                            newContentMessage, soundSwitch);
                } else {
                    startMultiUpdateNotification(con, newContentMessage, soundSwitch);
                }
            } else {
                Log.d(TAG, "no general notification update");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an intent to HomePageActivity that carries the click type and the Notification
     * object, then shows it with the message text as the body. A null message or any exception
     * only logs.
     */
    private void startSingleUpdateNotification(final Context context, final Notification data, final String action, boolean soundSwitch) {
        try {
            Intent intent = new Intent(context, HomePageActivity.class);
            // startNotification sets these same flags again on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notification_pending_id", data.getClickType());
            intent.putExtra("notification_data", data);
            if (action != null) {
                startNotification(context, action, intent, soundSwitch);
            } else {
                Log.e(TAG, "start single notification failed");
            }
        } catch (Exception e) {
            Log.e(TAG, "start single notification failed");
        }
    }

    /**
     * With no intent, startNotification falls back to opening HomePageActivity with
     * "to_social_list" as the pending id.
     */
    private void startMultiUpdateNotification(final Context context, final String action, boolean soundSwitch) {
        startNotification(context, action, null, soundSwitch);
    }

    /**
     * Shows the general notification, titled with the app name. On Android O and later the sound
     * choice selects one of two channels, which are created again on each call; before O the sound
     * is set on the builder itself. A null message shows nothing.
     */
    private void startNotification(final Context context, final String notificationMessage, Intent intent, boolean soundSwitch) {
        if (notificationMessage != null) {
            Log.d(TAG, "start general notification");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification.Builder mBuilder = new android.app.Notification.Builder(context);
            mBuilder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(notificationMessage)
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setLargeIcon(GetRecyclableBitmap.img_catch(context, R.drawable.p_logo_rgb_color_tylpe01));
            // Channels need API 26. Creating a channel whose id already exists does not change its
            // sound, so sound and silence each get their own channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID;
                String CHANNEL_NAME = context.getString(R.string.notification);
                if (soundSwitch) {
                    CHANNEL_ID = "ch_notification_sound";
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    // The sound URI is the same one used before O and by the chat notifications,
                    // so every sounded notification plays the same sound.
                    mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131623945"), null);
                    notificationManager.createNotificationChannel(mChannel);
                } else {
                    CHANNEL_ID = "ch_notification_no_sound";
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                    mChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(mChannel);
                }
                mBuilder.setChannelId(CHANNEL_ID);
            } else {
                if (soundSwitch) {
                    mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131623945"));
                } else {
                    mBuilder.setSound(null);
                }
            }
            // Multi-item case: the default target is HomePageActivity with "to_social_list" as the
            // pending id.
            if (intent == null) {
                intent = new Intent(context, HomePageActivity.class);
                intent.putExtra("notification_pending_id", "to_social_list");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the
            // same intent identity, so only the newest extras are delivered when the user taps.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            android.app.Notification notification = mBuilder.build();
            // Blue light, one second on and one second off. FLAG_SHOW_LIGHTS turns the light on,
            // and FLAG_AUTO_CANCEL removes the notification once it is tapped.
            notification.ledOffMS = 1000;
            notification.ledOnMS = 1000;
            notification.ledARGB = Color.BLUE;
            notification.flags = notification.flags | android.app.Notification.FLAG_AUTO_CANCEL;
            notification.flags = notification.flags | android.app.Notification.FLAG_SHOW_LIGHTS;
            notificationManager.notify(Constant.NOTIFICATION_ID_GENERAL_RECEIVE, notification);
        }
    }

    /**
     * Reads the JSON from the intent's "data" extra and requires fcm, text, userId, userImage,
     * userName and time; if any is missing it only logs. With no user loaded in StaticVarRestore,
     * it creates a DBCheckGetUserTokenAsynctask whose callback delivers the message only if a user
     * is present by then.
     */
    private void handleMessage(final Context con, Intent intent, final boolean soundSwitch) {
        try {
            String data = intent.getStringExtra("data");
            if (TextUtils.isValidJSONObject(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // isNull is also true for absent keys, so each check covers both presence and a
                // non-null value.
                if (!jsonObject.isNull("fcm") && !jsonObject.isNull("text") && !jsonObject.isNull("userId") && !jsonObject.isNull("userImage") && !jsonObject.isNull("userName") && !jsonObject.isNull("time")) {
                    final String message = jsonObject.getString("text");
                    final String userId = jsonObject.getString("userId");
                    final String userImage = jsonObject.getString("userImage");
                    final String userName = jsonObject.getString("userName");
                    final String time = jsonObject.getString("time");

                    if (StaticVarRestore.userO != null) {
                        receiveChatMessage(con, userId, userName, message, time, userImage, soundSwitch);
                    } else {
                        new DBCheckGetUserTokenAsynctask(
                                con,
                                new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod() {
                                    @Override
                                    public void afterCheckGetUserToken(String token) {
                                        if (StaticVarRestore.userO != null) {
                                            receiveChatMessage(con, userId, userName, message, time, userImage, soundSwitch);
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    Log.d(TAG, "lack data for chat receive");
                }
            } else {
                Log.d(TAG, "no valid json for chat receive");
            }
        } catch (Exception e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * Ignores a message whose sender id equals the current user's id. Otherwise it broadcasts
     * update_chat_icon and update_chat_list, then notifies unless ChatActivity is on top and
     * already showing this sender. Requires StaticVarRestore.userO to be non-null, and a
     * non-numeric userId throws NumberFormatException.
     */
    private void receiveChatMessage(final Context con, final String userId, final String userName, final String message, final String time, final String userImage, boolean soundSwitch) {
        if (Integer.valueOf(userId) != StaticVarRestore.userO.getUserId()) {
            ActivityManager mActivityManager = (ActivityManager) con.getSystemService(ACTIVITY_SERVICE);
            // This is the class name of the top activity in the most recent task, checked below
            // against ChatActivity.
            String yourRunningActivityName = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();
            try {
                Intent intent = new Intent("update_chat_icon");
                // The image path is USER_FOLDER_PATH plus user_<id>_image.png, so id 42 gives
                // user_42_image.png. The notification below gets the same URI.
                intent.putExtra("user_image_uri", "file://" + Constant.USER_FOLDER_PATH + "user_" + userId + "_image.png");
                intent.putExtra("user_id", Long.valueOf(userId));
                LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                Intent updateListIntent = new Intent("update_chat_list");
                // The list update carries update_chat_list_self set to 0 for any receivers of
                // update_chat_list.
                updateListIntent.putExtra("update_chat_list_self", 0);
                LocalBroadcastManager.getInstance(con).sendBroadcast(updateListIntent);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            // Skip the notification when the chat with this sender is already open
            if (yourRunningActivityName.contains(ChatActivity.class.getName())) {
                if (Long.valueOf(userId) != ChatActivity.targetUserId) {
                    startNotification(con, userName, message, userId, "file://" + Constant.USER_FOLDER_PATH + "user_" + userId + "_image.png", soundSwitch);
                }
            } else {
                startNotification(con, userName, message, userId, "file://" + Constant.USER_FOLDER_PATH + "user_" + userId + "_image.png", soundSwitch);
            }
            Log.d(TAG, "sendSuccess");
        } else {
            Log.d(TAG, "sendFail");
        }
    }

    /**
     * Shows a chat notification titled with the sender name followed by the send_message string;
     * tapping it opens ChatActivity with the sender's id, name and image URI. On O and later it
     * posts to the ch_message_sound or ch_message_no_sound channel. target must parse as a long,
     * or Long.valueOf throws.
     */
    public void startNotification(final Context con, final String title, final String message, final String target, String userImageUri, boolean soundSwitch) {
        Log.d(TAG, "start chat notification");
        NotificationManager mNotifyManager = (NotificationManager) con.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID;
            String CHANNEL_NAME = con.getString(R.string.message);
            if (soundSwitch) {
                CHANNEL_ID = "ch_message_sound";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(Uri.parse("android.resource://" + con.getPackageName() + "/2131623945"), null);
                mNotifyManager.createNotificationChannel(mChannel);
            } else {
                CHANNEL_ID = "ch_message_no_sound";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                mChannel.setSound(null, null);
                mNotifyManager.createNotificationChannel(mChannel);
            }
            android.app.Notification.Builder mBuilder = new android.app.Notification.Builder(con);
            mBuilder.setChannelId(CHANNEL_ID);
            mBuilder.setContentTitle(title + " " + con.getString(R.string.send_message))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setLargeIcon(GetRecyclableBitmap.img_catch(con, R.drawable.p_logo_rgb_color_tylpe01))
                    .setChannelId(CHANNEL_ID);
            Intent intent = new Intent(con, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("user_id", Long.valueOf(target));
            intent.putExtra("user_name", title);
            intent.putExtra("user_image", userImageUri);
            // The same cancel-current rule applies, so tapping always opens the chat with the
            // latest sender.
            PendingIntent pendingIntent = PendingIntent.getActivity(con, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            android.app.Notification notification = mBuilder.build();
            notification.ledOffMS = 1000;
            notification.ledOnMS = 1000;
            notification.ledARGB = Color.BLUE;
            notification.flags = notification.flags | android.app.Notification.FLAG_AUTO_CANCEL;
            notification.flags = notification.flags | android.app.Notification.FLAG_SHOW_LIGHTS;
            // Fixed id: a new chat message replaces the one shown instead of stacking beside it.
            mNotifyManager.notify(Constant.NOTIFICATION_ID_MESSAGE_RECEIVE, notification);
        } else {
            // Before O there are no channels, so the NotificationCompat builder sets the sound on
            // each notification.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(con);
            mBuilder.setContentTitle(title + " " + con.getString(R.string.send_message))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setLargeIcon(GetRecyclableBitmap.img_catch(con, R.drawable.p_logo_rgb_color_tylpe01));
            if (soundSwitch) {
                mBuilder.setSound(Uri.parse("android.resource://" + con.getPackageName() + "/2131623945"));
            } else {
                mBuilder.setSound(null);
            }
            Intent intent = new Intent(con, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("user_id", Long.valueOf(target));
            intent.putExtra("user_name", title);
            intent.putExtra("user_image", userImageUri);
            PendingIntent pendingIntent = PendingIntent.getActivity(con, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            android.app.Notification notification = mBuilder.build();
            notification.ledOffMS = 1000;
            notification.ledOnMS = 1000;
            notification.ledARGB = Color.BLUE;
            notification.flags = notification.flags | android.app.Notification.FLAG_AUTO_CANCEL;
            notification.flags = notification.flags | android.app.Notification.FLAG_SHOW_LIGHTS;
            mNotifyManager.notify(Constant.NOTIFICATION_ID_MESSAGE_RECEIVE, notification);
        }
    }
}
