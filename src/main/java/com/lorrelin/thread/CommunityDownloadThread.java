/*
 * Wraps several Volley requests, each started from a short-lived thread that only builds the
 * request and adds it to the shared queue from MySingleton. Results reach the caller through small
 * callback interfaces: the unread notification count as an int, another user's profile as a
 * UserObject, and raw chat JSON as a String. Notification status uploads get no callback. Some
 * callbacks run on a fresh thread spawned inside the response listener and others run directly in
 * the listener, so callers cannot rely on one particular thread. Each static Thread field only
 * holds the most recently started thread of its kind.
 */
package com.lorrelin.thread;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.UserObject;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommunityDownloadThread {
    static String TAG = "CommunityDownloadThread";

    static Thread getUpdateCount;
    static Thread getUserInfo;
    static Thread chatMsg;
    static Thread uploadNotificationStatus;

    /**
     * Posts postDataO as a JSON body to url. The response is only logged and errors are ignored,
     * so the caller gets no completion signal.
     */
    public static void uploadNotificationStatusThread(final Context mContext, final String url, final JSONObject postDataO) {
        uploadNotificationStatus = new Thread(new Runnable() {
            public void run() {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }
                ) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // getBytes() without arguments encodes with the platform default charset.
                        return postDataO.toString().getBytes();
                    }
                };
                MySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
            }
        });
        uploadNotificationStatus.start();
    }

    /**
     * Asks for the current user's unread notification count and passes it to afterDownloadMethod
     * only when the reply's RtnCode is "S". Any other code, a parse error or a network error
     * produces no callback at all.
     */
    public static void updateCountDownloadThread(final Context mContext, final updateCountDownloadMethod afterDownloadMethod) {
        getUpdateCount = new Thread(new Runnable() {
            public void run() {
                ArrayList<NameValuePair> getParams = new ArrayList<NameValuePair>();
                // Without a signed-in user the request still goes out, with user_id "-1".
                long currentUserId = -1;
                if (StaticVarRestore.userO != null) {
                    currentUserId = StaticVarRestore.userO.getUserId();
                }
                getParams.add(new BasicNameValuePair("user_id", Long.toString(currentUserId)));
                getParams.add(new BasicNameValuePair("lang", LocationUtils.getSystemLocale()));

                String urlString = "https://api.example/mApi/user/notifications/status";

                String currentUrl = ApiConnection.addGetDataToUrl(urlString, getParams);
                // A GET with a null body; the user id and locale travel in the URL built by
                // ApiConnection.addGetDataToUrl.
                JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, currentUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseO) {
                        // Parsing and the callback run on their own thread, so afterDownload is
                        // called off the listener thread.
                        Thread afterUpdateCountDownloadThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Example: {"RtnCode":"S","RtnData":{"unread_count":3}} yields
                                    // afterDownload(3), while a reply missing RtnData throws and
                                    // is only logged.
                                    if ("S".equals(responseO.getString("RtnCode"))) {
                                        JSONObject rtnDataO = responseO.getJSONObject("RtnData");
                                        int unreadCount = rtnDataO.getInt("unread_count");
                                        if (afterDownloadMethod != null) {
                                            afterDownloadMethod.afterDownload(unreadCount);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("Community: UPDATE_COUNT", e.toString());
                                }
                            }
                        });
                        afterUpdateCountDownloadThread.start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
                MySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
            }
        });
        getUpdateCount.start();
    }

    /**
     * Loads the profile of userId and sends the viewer's id as own_user_id, which is -1 when no
     * one is signed in. Each path ends with one afterDownload call: a UserObject when the reply
     * parses, null otherwise.
     */
    public static void getUserInfoThread(final Context mContext, final long userId, final userInfoDownloadMethod afterDownloadMethod) {
        getUserInfo = new Thread(new Runnable() {
            public void run() {
                // A zero or negative id skips the network and returns null right away on the
                // worker thread.
                if (userId > 0) {
                    String userIdString = Long.toString(userId);
                    ArrayList<NameValuePair> getParams = new ArrayList<NameValuePair>();
                    long currentUserId = -1;
                    if (StaticVarRestore.userO != null) {
                        currentUserId = StaticVarRestore.userO.getUserId();
                    }
                    getParams.add(new BasicNameValuePair("own_user_id", Long.toString(currentUserId)));

                    String urlString = "https://api.example/api/user/" + userIdString + "/information";

                    String currentUrl = ApiConnection.addGetDataToUrl(urlString, getParams);

                    JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, currentUrl, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject infoJSO) {
                            // Stays null if any of the six fields is missing or has the wrong
                            // type, so a partial reply still reaches the callback as null.
                            UserObject userO = null;
                            try {
                                String nickname = infoJSO.getString("user_nickname");
                                String profileImage = infoJSO.getString("user_image");
                                int auth = infoJSO.getInt("user_auth");
                                int followedCount = infoJSO.getInt("follow_num");
                                int guideLikedCount = infoJSO.getInt("guide_recommend_num");
                                int guideCount = infoJSO.getInt("guide_create_num");

                                userO = new UserObject(userId, nickname, followedCount, guideCount, profileImage, auth, guideLikedCount);
                            } catch (Exception e) {
                                Log.e("CommunityList: INFO", e.toString());
                            }
                            // Called directly in the listener, unlike the count and chat
                            // callbacks, which hop to a new thread. afterDownloadMethod must be
                            // non-null on this path, the error path and the invalid-id path.
                            afterDownloadMethod.afterDownload(userO);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            afterDownloadMethod.afterDownload(null);
                        }
                    });
                    MySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
                } else {
                    afterDownloadMethod.afterDownload(null);
                }
            }
        });
        getUserInfo.start();
    }

    /**
     * Fetches url as a raw string and hands it over unparsed. A successful reply is delivered on a
     * new thread, while a network error calls afterDownload(null) directly in the error listener.
     */
    public static void getChatMsgThread(final Context context, final String url, final commListDownloadMethod afterDownload) {
        chatMsg = new Thread(new Runnable() {
            public void run() {
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        Thread afterCommListDownloadThread = new Thread(new Runnable() {
                            public void run() {
                                afterDownload.afterDownload(jsonString);
                            }
                        });
                        afterCommListDownloadThread.start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        afterDownload.afterDownload(null);
                    }
                });
                MySingleton.getInstance(context).addToRequestQueue(stringRequest);
            }
        });
        chatMsg.start();
    }

    public interface commListDownloadMethod {
        void afterDownload(String message);
    }

    public interface userInfoDownloadMethod {
        void afterDownload(UserObject userObject);
    }

    /**
     * Receives the value of RtnData.unread_count. It is never called when the request or parsing
     * fails.
     */
    public interface updateCountDownloadMethod {
        void afterDownload(int count);
    }
}
