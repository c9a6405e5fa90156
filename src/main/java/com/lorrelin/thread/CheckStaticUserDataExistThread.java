/*
 * Checks on a worker thread whether user data is available, either already held in
 * StaticVarRestore.userO or as a user token stored in the database. The result goes to the last
 * registered callback as "success" or "fail". The worker never calls the callback itself; it posts
 * a message with what=1, and the static handler forwards the message's obj string.
 */
package com.lorrelin.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CheckStaticUserDataExistThread {
    private static final String TAG = "CheckStaticUserDataExistThread";

    public static ArrayList<NameValuePair> updateParams;
    public static CheckStaticUserDataExistMethod method;

    //Check static params
    public static void checkDataThread(final Context con, CheckStaticUserDataExistMethod dothing) {
        // The callback is kept in a static field, so a second call made before the first result
        // arrives replaces it, and both results then go to the newer callback.
        method = dothing;

        Thread checkThread = new Thread(new Runnable() {
           public void run() {
               try {
                   if (StaticVarRestore.userO == null) {
                       String userToken = CallDBSQLMethod.getUserTokenData(con);
                       // A null token makes equals throw, and the catch below turns that into
                       // "fail" as well.
                       if (userToken.equals("fail")) {
                           Message nullMsg = handler.obtainMessage(1, "fail");
                           handler.sendMessage(nullMsg);
                       } else {
                           Message nullMsg = handler.obtainMessage(1, "success");
                           handler.sendMessage(nullMsg);
                       }
                   } else {
                       Message nullMsg = handler.obtainMessage(1, "success");
                       handler.sendMessage(nullMsg);
                   }
               }catch (Exception e) {
                   Log.e(TAG, e.toString());
                   Message nullMsg = handler.obtainMessage(1, "fail");
                   handler.sendMessage(nullMsg);
               }
           }
        });
        checkThread.start();
    }

    /**
     * The handler is created at class initialization, so handleMessage runs on the Looper of the
     * thread that first loaded this class. Each message carries "success" or "fail", and it is
     * dropped when no callback is set.
     */
    static Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String resultString = (String) msg.obj;
            Log.i(TAG, resultString);
            if (resultString.equals("success")) {
                if (method != null) {
                    method.doAfterCheckStaticUserDataExistFinish("success");
                }
            } else {
                if (method != null) {
                    method.doAfterCheckStaticUserDataExistFinish("fail");
                }
            }
        }
    };

    public interface CheckStaticUserDataExistMethod {
        void doAfterCheckStaticUserDataExistFinish(String message);
    }
}
