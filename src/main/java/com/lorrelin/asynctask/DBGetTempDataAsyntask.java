/*
 * Loads temporary game-creation data into static variables on a worker thread while a modal
 * progress dialog is shown. The result of that load is stored in
 * CreateFrame.currentStageListPosition, and the callback then receives the string "success".
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.R;
import com.lorrelin.creategame.CreateFrame;
import com.lorrelin.sqlite.CallDBSQLMethod;

public class DBGetTempDataAsyntask {
    public static final String TAG = "DBGetTenpDataAsyntask";
    public static ProgressDialog progressDialog;

    static GetTempDataTask dlTask;
    static GetGameTempDataMethod dldothing;
    static String result;
    static Context context;

    public DBGetTempDataAsyntask(Context con, GetGameTempDataMethod dothing) {
        dldothing = dothing;
        context = con;
        dlTask = new GetTempDataTask();
        dlTask.execute();
    }

    public interface GetGameTempDataMethod {
        void afterGetTempData(String result);
    }

    static class GetTempDataTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, using the static context for the
            // dialog.
            progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
            progressDialog.show();
            progressDialog.setCancelable(false);
            // Set after show(), once the dialog has built its default content, so this layout
            // replaces it.
            progressDialog.setContentView(R.layout.view_progress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // The value returned by the load becomes the current stage list position.
            CreateFrame.currentStageListPosition = CallDBSQLMethod.putTempDataToStaticVar(context);
            // Returned in every case, so the callback always receives "success".
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            // The callback runs on the UI thread after the static data has been filled.
            dldothing.afterGetTempData(result);
            super.onPostExecute(result);
        }
    }
}
