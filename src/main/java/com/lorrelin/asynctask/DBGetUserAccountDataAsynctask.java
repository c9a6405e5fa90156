/*
 * Reads the account user record from SQLite on a worker thread and passes it to the caller's
 * GetUserDataMethod on the UI thread. The constructor keeps the callback and context in static
 * fields and starts the task straight away.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.AccountUserObject;
import com.lorrelin.sqlite.CallDBSQLMethod;

public class DBGetUserAccountDataAsynctask {
    public static final String TAG = "DBGetUserAccountDataAsynctask";
    public static ProgressDialog progressDialog;

    static CheckTempDataTask dlTask;
    static GetUserDataMethod dldothing;
    static String result;
    static Context context;

    /**
     * A new task per instance is required, since an AsyncTask can be executed only once.
     */
    public DBGetUserAccountDataAsynctask(Context con, GetUserDataMethod dothing) {
        dldothing = dothing;
        context = con;
        dlTask = new CheckTempDataTask();
        dlTask.execute();
    }

    public interface GetUserDataMethod{
        void afterGetUserAccountData(AccountUserObject aUserO);
    }
    static class CheckTempDataTask extends AsyncTask<Void, String, AccountUserObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AccountUserObject doInBackground(Void... arg0) {
            // Runs in the background; the object is returned without further processing.
            return CallDBSQLMethod.getUserAccountData(context);
        }

        @Override
        protected void onPostExecute(AccountUserObject result) {
            // Delivered on the UI thread exactly as the query produced it.
            dldothing.afterGetUserAccountData(result);
            super.onPostExecute(result);
        }
    }
}
