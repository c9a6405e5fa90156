/*
 * Reads the schedule events for one game from SQLite in the background and delivers them to a
 * callback on the UI thread. The game id travels through execute() as the task's parameter, while
 * the context and callback are kept in static fields that the task reads when it runs.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.ScheduleObject;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBGetScheduleEventList {
    public static final String TAG = "DBGetScheduleEventList";
    public static ProgressDialog progressDialog;

    static GetScheduleEventListTask dlTask;
    static GetScheduleEventListMethod dldothing;
    static String result;
    static Context context;
    static int batch;

    public interface GetScheduleEventListMethod {
        void afterGetScheduleEventList(ArrayList<ScheduleObject> result);
    }

    /**
     * The constructor starts the task immediately, so building the object is enough to trigger the
     * query.
     */
    public DBGetScheduleEventList(Context con, int gameId, GetScheduleEventListMethod dothing) {
        dldothing = dothing;
        context = con;
        this.batch = batch;
        dlTask = new GetScheduleEventListTask();
        // gameId is boxed into the Integer varargs and read back as arg0[0].
        dlTask.execute(gameId);
    }

    static class GetScheduleEventListTask extends AsyncTask<Integer, Integer, ArrayList<ScheduleObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ScheduleObject> doInBackground(Integer... arg0) {
            // Runs on a worker thread; the game id is the first and only execute argument.
            return CallDBSQLMethod.getScheduleData(arg0[0], context, true, true);
        }

        @Override
        protected void onPostExecute(ArrayList<ScheduleObject> result) {
            dldothing.afterGetScheduleEventList(result);
            super.onPostExecute(result);
        }
    }
}
