/*
 * Downloads the user's purchased items, rewrites the purchased_item_data table with them, saves
 * each item's QR image through FilesMkdir, and reports "success" or "fail" through a static
 * Handler. A second entry point reads the stored items for one guide back out of the database.
 * Every download call takes a new sequence number from currentIndex, and later steps compare
 * against it, so a call that is no longer the latest stops at its next check without parsing,
 * writing or reporting. A 10-second Timer races the request, and whichever of timeout and
 * completion acts first under the class lock decides the message sent.
 */
package com.lorrelin.thread;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTicketDataThread {
    private static final String TAG = "DownloadTicketData";

    public static ArrayList<NameValuePair> updateParams;
    /**
     * Static, so each download call replaces the callback that earlier, still-running calls would
     * report to.
     */
    public static DownloadTicketDataMethod method;
    public static ReadTicketDataMethod method2;
    /**
     * Sequence number of the latest downloadTicketData call. It starts at -1 so the first call
     * gets index 0. The outer checks read it without the lock, and volatile makes those reads see
     * the newest value.
     */
    public static volatile int currentIndex = -1;

    /**
     * Both flags are reset by each new call under the class lock. timeout is set only by the
     * timer, and complete by whichever result path sends a message first.
     */
    static volatile boolean timeout;
    static volatile boolean complete;

    //Download ticket static params and store them into DB
    public static void downloadTicketData(final Context con, DownloadTicketDataMethod dothing, final long currentTicketId, final long guideId, final boolean checkTimeout) {
        method = dothing;
        final int index;
        // The reset and increment happen together under the lock. A timer or result path of an
        // older call checks its index under the same lock, so it sees either the full old state or
        // a newer index and stops.
        synchronized (DownloadTicketDataThread.class) {
            timeout = false;
            complete = false;
            index = ++currentIndex;
        }

        Thread download = new Thread(new Runnable() {
           public void run() {
               // Example: if call A (index 0) and call B (index 1) are both made before A's thread
               // runs, A does nothing here, with no timer and no message. Only B proceeds.
               if (index == currentIndex) {
                   final Timer timeoutTimer = new Timer();
                   timeoutTimer.schedule(new TimerTask() {
                       public void run() {
                           // Cancelling the Timer ends its background thread after this single
                           // run.
                           timeoutTimer.cancel();
                           synchronized (DownloadTicketDataThread.class) {
                               if (index == currentIndex) {
                                   // With checkTimeout false the flag is still set, but nothing is
                                   // sent here. The later result is still delivered, because the
                                   // result paths send whenever either timeout or checkTimeout is
                                   // false.
                                   if (!complete) {
                                       timeout = true;
                                       Log.e(TAG, "Ticket data download timeout");
                                       Message nullMsg = handler.obtainMessage(1, "fail");
                                       if (checkTimeout) {
                                           handler.sendMessage(nullMsg);
                                       }
                                   } else {
                                       // This is TimerTask.cancel on this task, not the Timer,
                                       // which was already cancelled above.
                                       cancel();
                                   }
                               }
                           }
                       }
                   }, 10000);

                   try {
                       String userToken = null;
                       // Prefers the token of the in-memory user and falls back to the one stored
                       // in the database.
                       if (StaticVarRestore.userO != null) {
                           userToken = StaticVarRestore.userO.getUserToken();
                       }
                       if (userToken == null) {
                           userToken = CallDBSQLMethod.getUserTokenData(con);
                       }

                       // If neither source yields a token, nothing is sent and no result path
                       // runs. Only the timer can then report, and only when checkTimeout is true.
                       if (userToken != null) {
                           ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                           params.add(new BasicNameValuePair("user_token", userToken));
                           params.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                           // Encoded once with ApiConnection.convertPostData and returned as the
                           // raw body by getBody below.
                           final String postData = ApiConnection.convertPostData(params);

                           String currentUrl = "https://api.example/api/user/purchased_item";
                           StringRequest stringRequest = new StringRequest(Request.Method.POST, currentUrl, new Response.Listener<String>() {
                               @Override
                               public void onResponse(String jsonString) {
                                   // JSON parsing and the database writes run on a separate thread
                                   // rather than inside the Volley listener.
                                   Thread convertDataThread = new Thread(new Runnable() {
                                       public void run() {
                                           try {
                                               // A call superseded while its request was in flight
                                               // stops here without touching the table or sending a
                                               // message.
                                               if (index == currentIndex) {
                                                   JSONArray resultJArray = new JSONArray(jsonString);

                                                   //Parsing data
                                                   ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
                                                   // Keys are fresh Long[] objects holding {itemId,
                                                   // guideId}. Arrays hash by identity, so every item
                                                   // gets its own entry even when ids repeat.
                                                   final HashMap<Long[], String> urlMap = new HashMap<Long[], String>();
                                                   for (int j = 0; j < resultJArray.length(); j++) {
                                                       JSONObject currentJSO = resultJArray.getJSONObject(j);
                                                       long itemId = currentJSO.getLong("id");

                                                       String serialNumber = currentJSO.getString("serial_number");
                                                       String shareCode = currentJSO.getString("share_code");
                                                       String itemName = currentJSO.getString("name");
                                                       String description = currentJSO.getString("description");
                                                       long userId = currentJSO.getLong("user_id");
                                                       String preUserId = currentJSO.getString("pre_user_id");
                                                       String orderId = currentJSO.getString("order_id");
                                                       String orderItemId = currentJSO.getString("order_item_id");
                                                       String merchandiseId = currentJSO.getString("merchandise_id");
                                                       String merchandiseItemId = currentJSO.getString("merchandise_item_id");
                                                       String createdTime = currentJSO.getString("created_time");
                                                       String startTime = currentJSO.getString("start_time");
                                                       String expireTime = currentJSO.getString("expire_time");
                                                       String checkTime = currentJSO.getString("check_time");
                                                       String type = currentJSO.getString("type");
                                                       long originalGuideId = currentJSO.getLong("guide_id");
                                                       String qrcodeImage = currentJSO.getString("qrcode_image");
                                                       String guideMediumImage = currentJSO.getString("guide_medium_image");
                                                       String transferTime = currentJSO.getString("transfer_time");
                                                       int isUsed = currentJSO.getInt("is_used");
                                                       int count = currentJSO.getInt("count");
                                                       String guideName = currentJSO.getString("guide_name");
                                                       String image = currentJSO.getString("image");

                                                       // Items whose qrcodeImage contains "null_string" are
                                                       // skipped entirely: they get no image download and
                                                       // no table row.
                                                       if (qrcodeImage != null && !qrcodeImage.contains("null_string")) {
                                                           Long[] tempLongA = new Long[]{itemId, originalGuideId};
                                                           urlMap.put(tempLongA, qrcodeImage);
                                                           cvList.add(ContentValuesParser.purchasedItemDataParser(con, itemId, serialNumber, shareCode, itemName, description, userId, preUserId, orderId, orderItemId, merchandiseId, merchandiseItemId, createdTime, startTime, expireTime, checkTime, type, originalGuideId, qrcodeImage, transferTime, isUsed, count, guideMediumImage, guideName, image));
                                                       }
                                                   }
                                                   // Images are saved on another thread. It runs
                                                   // alongside the table rewrite below, and "success"
                                                   // is sent without waiting for it.
                                                   if (urlMap.size() > 0) {
                                                       Thread mkdirQrTicketsThread = new Thread(new Runnable() {
                                                           public void run() {
                                                               for (HashMap.Entry<Long[], String> entry : urlMap.entrySet()) {
                                                                   FilesMkdir.mkdirsQrTicketImageFile(con, entry.getValue(), entry.getKey()[1], entry.getKey()[0]);
                                                               }
                                                           }
                                                       });
                                                       mkdirQrTicketsThread.start();
                                                   }

                                                   // Rows are deleted before insertion, so an empty
                                                   // reply array leaves the table, or that guide's part
                                                   // of it, empty. For example, guideId 12 deletes only
                                                   // the rows matching WHERE guide_id = 12.
                                                   if (guideId == -1) {
                                                       CallDBSQLMethod.clearTableData(con, "purchased_item_data");
                                                   } else {
                                                       CallDBSQLMethod.clearTableData(con, "purchased_item_data", " WHERE guide_id = " + guideId);
                                                   }
                                                   if (cvList.size() > 0) {
                                                       for (ContentValues currentCV : cvList) {
                                                           // The flags depend on position: the first of several
                                                           // rows passes (true, false), the last (false, true)
                                                           // and rows between (false, false). A single row uses
                                                           // the overload without flags, so three rows give
                                                           // (true,false), (false,false), (false,true).
                                                           if (cvList.indexOf(currentCV) == 0) {
                                                               if (cvList.size() == 1) {
                                                                   CallDBSQLMethod.InsertDataBaseData(con, "purchased_item_data", currentCV);
                                                               } else {
                                                                   CallDBSQLMethod.InsertDataBaseData(con, "purchased_item_data", currentCV, true, false);
                                                               }
                                                           } else if (cvList.indexOf(currentCV) == (cvList.size() - 1)) {
                                                               CallDBSQLMethod.InsertDataBaseData(con, "purchased_item_data", currentCV, false, true);
                                                           } else {
                                                               CallDBSQLMethod.InsertDataBaseData(con, "purchased_item_data", currentCV, false, false);
                                                           }
                                                       }
                                                   }

                                                   // The table is written even after the timeout fired;
                                                   // only the message depends on the flags. Example:
                                                   // with checkTimeout true and a reply after 12 s, the
                                                   // timer sends "fail" at 10 s and this block then
                                                   // sends nothing.
                                                   synchronized (DownloadTicketDataThread.class) {
                                                       if (index == currentIndex) {
                                                           if (!timeout || !checkTimeout) {
                                                               complete = true;
                                                               Message nullMsg = handler.obtainMessage(1, "success");
                                                               handler.sendMessage(nullMsg);
                                                           }
                                                       }
                                                   }
                                               }
                                           } catch (JSONException exceptParse) {
                                               // A parse failure reports "fail" unless a timeout
                                               // "fail" has already been sent for this call.
                                               synchronized (DownloadTicketDataThread.class) {
                                                   if (index == currentIndex) {
                                                       if (!timeout || !checkTimeout) {
                                                           complete = true;
                                                           Log.e(TAG, exceptParse.toString());
                                                           Message nullMsg = handler.obtainMessage(1, "fail");
                                                           handler.sendMessage(nullMsg);
                                                       }
                                                   }
                                               }
                                           }
                                       }
                                   });
                                   convertDataThread.start();
                               }
                           }, new Response.ErrorListener() {
                               @Override
                               public void onErrorResponse(VolleyError error) {
                                   // Network errors follow the same rule as parse errors: one
                                   // "fail", unless the timeout already reported for this call.
                                   synchronized (DownloadTicketDataThread.class) {
                                       if (index == currentIndex) {
                                           if (!timeout || !checkTimeout) {
                                               complete = true;
                                               Message nullMsg = handler.obtainMessage(1, "fail");
                                               handler.sendMessage(nullMsg);
                                           }
                                       }
                                   }
                               }
                           }) {
                               @Override
                               public byte[] getBody() throws AuthFailureError {
                                   return postData.getBytes();
                               }
                           };

                           MySingleton.getInstance(con).addToRequestQueue(stringRequest);
                       }
                   } catch (Exception exceptBefore) {
                       // Catches failures before the request is queued, such as the token lookup
                       // throwing, and applies the same reporting rule as the other failure paths.
                       synchronized (DownloadTicketDataThread.class) {
                           if (index == currentIndex) {
                               if (!timeout || !checkTimeout) {
                                   complete = true;
                                   Log.e(TAG, exceptBefore.toString());
                                   Message nullMsg = handler.obtainMessage(1, "fail");
                                   handler.sendMessage(nullMsg);
                               }
                           }
                       }
                   }
               }
           }
        });
        download.start();
    }

    //Call method after get ticket static params
    static Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String resultString = (String) msg.obj;
            Log.i(TAG, resultString);
            if (method != null) {
                if (resultString.equals("success")) {
                    method.onDownloadTicketDataFinish("success");
                } else {
                    method.onDownloadTicketDataFinish("fail");
                }
            }
        }
    };

    /**
     * Reads the stored items for guideId on a new thread and calls method2 directly from that
     * thread, not through the handler. A read error and a null result both reach the callback as
     * null.
     */
    public static void getTicketDataFromDB(final Context con, ReadTicketDataMethod dothing, final long guideId) {
        // Static like method, so overlapping reads report to the latest callback.
        method2 = dothing;

        Thread getData = new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<PurchasedItem> purchasedTicketData = CallDBSQLMethod.getPurchasedItemDataByGuide(con, guideId);
                    if (method2 != null) {
                        if (purchasedTicketData == null) {
                            method2.onReadTicketDataFinish(null);
                        } else {
                            method2.onReadTicketDataFinish(purchasedTicketData);
                        }
                    }
                } catch (Exception exceptBefore) {
                    Log.e(TAG, exceptBefore.toString());
                    if (method2 != null) {
                        method2.onReadTicketDataFinish(null);
                    }
                }
            }
        });
        getData.start();
    }

    public interface DownloadTicketDataMethod {
        void onDownloadTicketDataFinish(String message);
    }

    public interface ReadTicketDataMethod {
        void onReadTicketDataFinish(ArrayList<PurchasedItem> purchasedTicketData);
    }
}
