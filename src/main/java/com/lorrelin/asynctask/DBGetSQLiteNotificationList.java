/*
 * Fetches the stored notification list from SQLite in the background and passes it to a
 * caller-supplied GetListDataMethod on the UI thread. The constructor records the callback and
 * context in static fields and then executes a new GetUserListDataTask, which reads them in
 * doInBackground and onPostExecute.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.NotificationObject;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBGetSQLiteNotificationList {
    public static final String TAG = "DBGetSQLiteNotificationListData";
    public static ProgressDialog progressDialog;

    static GetUserListDataTask dlTask;
    static GetListDataMethod dldothing;
    static String result;
    static Context context;
    static int batch;

    public interface GetListDataMethod {
        void afterGetList(ArrayList<NotificationObject> resultData);
    }

    public static final int LIST_FOLLOW = 0;
    static int listType = -1;

    /**
     * Takes no batch or list type, so every call runs the same full notification query; the task
     * starts inside the constructor.
     */
    public DBGetSQLiteNotificationList(Context con, GetListDataMethod dothing) {
        dldothing = dothing;
        context = con;
        dlTask = new GetUserListDataTask();
        dlTask.execute();

    }


    static class GetUserListDataTask extends AsyncTask<Void, Integer, ArrayList<NotificationObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<NotificationObject> doInBackground(Void... arg0) {
            // Executes on a background thread, keeping the database read off the UI thread.
            return CallDBSQLMethod.getNotificationList(context);
        }

        @Override
        protected void onPostExecute(ArrayList<NotificationObject> result) {
            // Called on the UI thread; the result is forwarded unchanged to the stored callback.
            dldothing.afterGetList(result);
            super.onPostExecute(result);
        }
    }

}
