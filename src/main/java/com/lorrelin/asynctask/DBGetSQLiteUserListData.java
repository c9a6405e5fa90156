/*
 * Loads either the follow list or the friend list from SQLite on a worker thread and returns it
 * through a callback. The constructor copies the context, list type, batch and callback into the
 * task's own fields before execute, and the task reads only those fields. The static copies also
 * written by the constructor are not read by the task. The list type picks the query: LIST_FOLLOW
 * (0) or LIST_FRIEND (1).
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrelin.object.UserObject;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBGetSQLiteUserListData {
    public static final String TAG = "DBGetSQLiteUserListData";
    public static ProgressDialog progressDialog;

    static GetUserListDataTask dlTask;
    static GetListDataMethod dldothing;
    static String result;
    static Context context;
    static int batch;

    public interface GetListDataMethod {
        void afterGetList(ArrayList<UserObject> result);
    }

    public static final int LIST_FOLLOW = 0;
    public static final int LIST_FRIEND = 1;
    static int listType = -1;

    /**
     * listType should be LIST_FOLLOW or LIST_FRIEND; any other value makes the callback receive
     * null.
     */
    public DBGetSQLiteUserListData(Context con,int listType, int batch, GetListDataMethod dothing) {
        dldothing = dothing;
        context = con;
        this.listType = listType;
        this.batch = batch;
        dlTask = new GetUserListDataTask();
        // These fields must be set before execute(), since doInBackground and onPostExecute read
        // them.
        dlTask.taskContext = con;
        dlTask.taskListType = listType;
        dlTask.taskBatch = batch;
        dlTask.taskDothing = dothing;
        dlTask.execute();
    }

    static class GetUserListDataTask extends AsyncTask<Void, Integer, ArrayList<UserObject>> {
        private Context taskContext;
        private int taskListType = -1;
        private int taskBatch;
        private GetListDataMethod taskDothing;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<UserObject> doInBackground(Void... arg0) {
            // The list type, context and batch read here are the ones given to this task.
            switch (taskListType) {
                // Example: listType 0 with batch 2 calls getFollowList(context, 2).
                case LIST_FOLLOW:
                    return CallDBSQLMethod.getFollowList(taskContext, taskBatch);
                case LIST_FRIEND:
                    // Only the friend branch logs the list size, and only when the list is
                    // non-null.
                    ArrayList<UserObject> userOs =  CallDBSQLMethod.getFriendList(taskContext, taskBatch);
                    if(userOs!=null){
                        Log.d(TAG,Integer.toString(userOs.size()));
                    }
                    return userOs;
            }
            // Reached for any list type other than 0 or 1.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UserObject> result) {
            // Uses the callback held by this task rather than the static one.
            taskDothing.afterGetList(result);
            super.onPostExecute(result);
        }
    }

}
