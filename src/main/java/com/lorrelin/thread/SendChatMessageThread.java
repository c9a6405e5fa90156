/*
 * Sends one chat message to another user by posting form data with a Volley StringRequest from a
 * worker thread. It then reports "success" or "fail" through a static Handler to the last
 * registered callback. A reply counts as success when its body contains the text "success"
 * anywhere. A missing signed-in user, a network error or an exception while building the request
 * all report "fail".
 */
package com.lorrelin.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendChatMessageThread {
    private static final String TAG = "SendChatMessageThread";

    public static ArrayList<NameValuePair> updateParams;
    /**
     * Shared by every call, so a newer send replaces the callback that earlier sends report to.
     */
    public static SendChatMessageMethod method;
    public static ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * userId is the recipient and goes into the URL path; the sender id comes from
     * StaticVarRestore.userO.
     */
    public static void createSendMessageThread(final Context con, SendChatMessageMethod dothing, final long userId, final String nickname, final int chatViewId, final String message, final String currentTimeString) {
        method = dothing;
        Thread createChatMessage = new Thread(new Runnable() {
            public void run() {
                try {
                    // Without a signed-in user nothing is sent and "fail" is posted at once.
                    if (StaticVarRestore.userO != null) {
                        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
                        postParams.add(new BasicNameValuePair("own_user_id", Long.toString(StaticVarRestore.userO.getUserId())));
                        postParams.add(new BasicNameValuePair("message", message));
                        postParams.add(new BasicNameValuePair("time", currentTimeString));

                        String currentUrl = "https://api.example/api/user/" + userId + "/message";

                        // The encoded params become the raw body through getBody, encoded with the
                        // platform default charset.
                        final String postData = ApiConnection.convertPostData(postParams);
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, currentUrl, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // This is a substring test, so {"status":"success"} or any body
                                // that mentions the word passes, and a body without it reports
                                // "fail".
                                if (response.contains("success")) {
                                    Message nullMsg = handler.obtainMessage(1, "success");
                                    handler.sendMessage(nullMsg);
                                } else {
                                    Message nullMsg = handler.obtainMessage(1, "fail");
                                    handler.sendMessage(nullMsg);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Message nullMsg = handler.obtainMessage(1, "fail");
                                handler.sendMessage(nullMsg);
                            }
                        }) {
                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                return postData.getBytes();
                            }
                        };
                        // The worker thread ends after enqueueing, and the result arrives later
                        // through one of the two listeners.
                        MySingleton.getInstance(con).addToRequestQueue(stringRequest);
                    } else {
                        Message nullMsg = handler.obtainMessage(1, "fail");
                        handler.sendMessage(nullMsg);
                    }
                } catch (Exception e) {
                    // Any exception while building or queueing the request is logged and reported
                    // as "fail".
                    Log.e(TAG, e.toString());
                    Message nullMsg = handler.obtainMessage(1, "fail");
                    handler.sendMessage(nullMsg);
                }
            }
        });
        createChatMessage.start();
    }

    public static void createReceiveMessageThread(final Context con, SendChatMessageMethod dothing, final long userId, final String nickname, final int chatViewId, final String message, final String currentTimeString, final String imageBase64String) {

    }

    /**
     * Runs on the Looper of the thread that first loaded this class and forwards the result
     * string. method must be non-null by the time a result arrives, since it is called directly.
     */
    static Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String resultString = (String) msg.obj;
            Log.i(TAG, resultString);
            if (resultString.equals("success")) {
                method.doAfterSendChatMessageFinish("success");
            } else {
                method.doAfterSendChatMessageFinish("fail");
            }
        }
    };

    static Handler handler2 = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String resultString = (String) msg.obj;
            Log.i(TAG, resultString);
            if (resultString.equals("success")) {
                method.doAfterSendChatMessageFinish("success");
            } else {
                method.doAfterSendChatMessageFinish("fail");
            }
        }
    };

    public interface SendChatMessageMethod {
        void doAfterSendChatMessageFinish(String message);
    }
}
