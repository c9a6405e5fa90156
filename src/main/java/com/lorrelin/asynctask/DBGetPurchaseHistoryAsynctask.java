/*
 * Reads the stored purchase history as a list of Long values on a worker thread and delivers it to
 * the caller's callback on the UI thread. Construction saves the callback and context in static
 * fields and immediately executes a new GetPurchaseListDataTask.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBGetPurchaseHistoryAsynctask {
    public static final String TAG = "DBGetPurchaseHistoryAsynctask";
    public static ProgressDialog progressDialog;

    static GetPurchaseListDataTask dlTask;
    static GetListDataMethod dldothing;
    static String result;
    static Context context;

    public DBGetPurchaseHistoryAsynctask(Context con, GetListDataMethod dothing) {
        dldothing = dothing;
        context = con;
        dlTask = new GetPurchaseListDataTask();
        dlTask.execute();
    }

    public interface GetListDataMethod {
        void afterGetList(ArrayList<Long> resultData);
    }

    static class GetPurchaseListDataTask extends AsyncTask<Void, Long, ArrayList<Long>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Long> doInBackground(Void... arg0) {
            // Runs off the UI thread; the task reads the context from the static field set by the
            // constructor.
            return CallDBSQLMethod.getDBPurchaseHistoryData(context);
        }

        @Override
        protected void onPostExecute(ArrayList<Long> result) {
            // The list reaches the callback exactly as the query returned it.
            dldothing.afterGetList(result);
            super.onPostExecute(result);
        }
    }
}
