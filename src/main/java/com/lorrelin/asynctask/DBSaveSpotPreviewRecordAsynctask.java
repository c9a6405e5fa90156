/*
 * Records that the user previewed a game spot, written to SQLite on a worker thread with the
 * current local time. The game id travels through execute(), while the context and callback sit in
 * static fields read by the task. The record is written only when a user object is available,
 * directly or after reloading token data.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBSaveSpotPreviewRecordAsynctask {
    public static final String TAG = "DBSaveSpotPreviewRecordAsynctask";
    public static ProgressDialog progressDialog;

    static CreateTempDataTask dlTask;
    static DBUpdateGameRecordMethod dldothing;
    static String result;
    static Context context;

    public interface DBUpdateGameRecordMethod{
        void afterDBUpdateGameRecord(String result);
    }
    /**
     * Starts the write immediately, so each instance records one preview.
     */
    public DBSaveSpotPreviewRecordAsynctask(Context con,
                                            DBUpdateGameRecordMethod dothing,
                                            int gameId
                                            ){
        dldothing = dothing;
        context = con;
        dlTask = new CreateTempDataTask();
        dlTask.execute(gameId);
    }

    static class CreateTempDataTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {

            // Uses the pattern year-month-day hour:minute:second in the default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = simpleDateFormat.format(new Date());

            // When a user object is already loaded, it is used directly, with its id narrowed to
            // int.
            if(StaticVarRestore.userO!=null) {
                CallDBSQLMethod.addSpotPreviewRecord(context, arg0[0],
                        (int) StaticVarRestore.userO.getUserId(), currentTime);
            }else{
                // Reloads token data, then writes only if a user object is now present; otherwise
                // no record is written.
                CallDBSQLMethod.getUserTokenData(context);
                if(StaticVarRestore.userO!=null)
                    CallDBSQLMethod.addSpotPreviewRecord(context, arg0[0],
                            (int) StaticVarRestore.userO.getUserId(), currentTime);
            }


            // The callback receives "success" whether or not a record was written.
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            dldothing.afterDBUpdateGameRecord(result);
            super.onPostExecute(result);
        }
    }
}
