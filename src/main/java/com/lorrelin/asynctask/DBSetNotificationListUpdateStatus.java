/*
 * Marks the update status of one notification in the local database on a background thread, with
 * no result and no callback. The constructor starts the task at once and sets the id on the task
 * before execute, so the task writes the id it was created with.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;

public class DBSetNotificationListUpdateStatus {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBSetNotificationListUpdateStatus";
	
	//--- 常数 ---------------------------------------------------------------
	public static final int LIST_FOLLOW = 0;
	
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static SetNotificationListUpdateTask dlTask;
    static String result;
    
    /**
     * This is static, so a newer instance overwrites the id. Each task keeps its own copy, taken
     * when the task was created.
     */
    static long notificationId;
    
	public DBSetNotificationListUpdateStatus(Context con, long notificationId) {
		context = con;
		this.notificationId = notificationId;
		dlTask = new SetNotificationListUpdateTask();
		dlTask.taskNotificationId = notificationId;
		dlTask.execute();
	}

	/**
	 * This is a static nested class, so it reaches only the shared static context. The id it
	 * writes comes from taskNotificationId, not from the static field.
	 */
	static class SetNotificationListUpdateTask extends AsyncTask<Void, Integer, Void> {
		long taskNotificationId;
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Runs off the main thread and uses whichever context the most recent instance stored.
         */
        protected Void doInBackground(Void... arg) {
			CallDBSQLMethod.updateDBNotificationUpdateStatusData(context, taskNotificationId);
			
            return null;
        }
        
		@Override
		protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	    }
	}
}
