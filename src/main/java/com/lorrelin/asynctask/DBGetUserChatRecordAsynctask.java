/*
 * Reads one conversation's chat messages from SQLite in the background and passes them to a
 * callback. Each GetMyDownloadListTask receives its context, callback, user id and batch through
 * its constructor and reads only those, so it is unaffected by later changes to the static fields.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.ChatObject;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBGetUserChatRecordAsynctask {
    public static final String TAG = "DBCheckGameDataStatusAsyntask";
    public static ProgressDialog progressDialog;

    static GetMyDownloadListTask dlTask;
    static DBGetUserChatRecordMethod dldothing;
    static String result;
    static Context context;
    /**
     * userId and batch are static and hold the most recent request; each task keeps its own copy
     * of the conversation it reads.
     */
    static private long userId;
    static private String userName;
    static private int batch;

    /**
     * Starts the query immediately after recording the request in the static fields.
     */
    public DBGetUserChatRecordAsynctask(Context con,DBGetUserChatRecordMethod dothing,
                                        long userId, int batch) {
        dldothing = dothing;
        context = con;
        this.userId = userId;
        this.batch  = batch;
        // The arguments are passed to the task directly, so what it reads is fixed before
        // execute().
        dlTask = new GetMyDownloadListTask(con, dothing, userId, batch);
        dlTask.execute();
    }

    public interface DBGetUserChatRecordMethod {
        void afterDBGetUserChatRecord(ArrayList<ChatObject> result);
    }


    static class GetMyDownloadListTask extends AsyncTask<Integer, Integer, ArrayList<ChatObject>> {
        private final Context taskContext;
        private final DBGetUserChatRecordMethod taskDothing;
        private final long taskUserId;
        private final int taskBatch;

        /**
         * All four values are final, set once here before the task can run.
         */
        GetMyDownloadListTask(Context con, DBGetUserChatRecordMethod dothing, long userId, int batch) {
            taskContext = con;
            taskDothing = dothing;
            taskUserId = userId;
            taskBatch = batch;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ChatObject> doInBackground(Integer... arg0) {
            // Runs on a worker thread and selects the messages for taskUserId in the given batch.
            return CallDBSQLMethod.getDBUserChatData(taskContext, taskUserId, taskBatch);

        }

        @Override
        protected void onPostExecute(ArrayList<ChatObject> result) {
            // Runs on the UI thread with this task's own callback.
            taskDothing.afterDBGetUserChatRecord(result);
            super.onPostExecute(result);
        }
    }
}
