/*
 * Writes an ad visit record to SQLite on a worker thread, stamped with the current local time and
 * the signed-in user's id. The ad id goes through execute(), while the callback and visit type are
 * fixed in the task's constructor. A callback then receives "success" on the UI thread.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBSaveAdVisitRecordAsynctask {
    public static final String TAG = "DBSaveAdVisitRecordAsynctask";
    public static ProgressDialog progressDialog;

    static CreateTempDataTask dlTask;
    static DBUpdateGameRecordMethod dldothing;
    static String result;
    static Context context;
    static String type;

    public interface DBUpdateGameRecordMethod {
        void afterDBUpdateGameRecord(String result);
    }

    /**
     * Starts the write immediately, so constructing the object records one visit.
     */
    public DBSaveAdVisitRecordAsynctask(Context con,
                                        DBUpdateGameRecordMethod dothing,
                                        int adId, String type) {
        dldothing = dothing;
        context = con;
        // type and dothing are handed to the task itself, and adId goes through execute, so each
        // stays with this task.
        this.type = type;
        dlTask = new CreateTempDataTask(dothing, type);
        dlTask.execute(adId);
    }

    static class CreateTempDataTask extends AsyncTask<Integer, Integer, String> {
        private final DBUpdateGameRecordMethod taskDothing;
        private final String taskType;

        CreateTempDataTask(DBUpdateGameRecordMethod dothing, String type) {
            taskDothing = dothing;
            taskType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {

            // Formats the current time as year-month-day hour:minute:second in the device's
            // default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = simpleDateFormat.format(new Date());

            // Stays -1 if no user object is available even after the reload below.
            long currentUserId = -1;
            if (StaticVarRestore.userO != null) {
                currentUserId = StaticVarRestore.userO.getUserId();
            } else {
                // Reloads token data, and userO is checked again afterwards before its id is read.
                CallDBSQLMethod.getUserTokenData(context);
                if (StaticVarRestore.userO != null)
                    currentUserId = StaticVarRestore.userO.getUserId();
            }

            // The user id is narrowed to int, and the visit is recorded even when it is still -1.
            CallDBSQLMethod.addAdVisitRecord(context, arg0[0], (int) currentUserId, currentTime, taskType);

            // Returned regardless of the insert's outcome.
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {

            taskDothing.afterDBUpdateGameRecord(result);
            super.onPostExecute(result);
        }
    }
}
