/*
 * Clears the update status of one user's chat list row in the local database on a background
 * thread, and nothing is reported back. The constructor starts the task at once and passes the
 * user id through the task's constructor. Each task therefore keeps the id it was given, even
 * though every new instance overwrites the static userId.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;

public class DBUpdateChatListStatus {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBCheckGameDataStatusAsyntask";
	
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static GetMyDownloadListTask dlTask;
    static String result;
    
    static long userId;
    
	public DBUpdateChatListStatus(Context con, long userId) {
		context = con;
		this.userId = userId;
		dlTask = new GetMyDownloadListTask(userId);
		dlTask.execute();
	}

	static class GetMyDownloadListTask extends AsyncTask<Integer, Integer, Void> {
        private final long userId;

        GetMyDownloadListTask(long userId) {
            this.userId = userId;
        }

        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        protected Void doInBackground(Integer... arg) {
        	// The row is changed only if a chat_list entry exists for this user. No row is
        	// created, so an unknown user id leaves the table as it was.
        	if (CallDBSQLMethod.checkChatListUserIdExist(context, userId)) {
        		ContentValues value = new ContentValues();
            	// Writes 0 to update_status for every row whose user_id matches.
            	value.put("update_status", 0);
        		CallDBSQLMethod.UpdateDataBaseData(context, value, "chat_list", "user_id = " + userId);
        	}
			
            return null;
        }
        
		@Override
		protected void onPostExecute(Void result) {
	        super.onPostExecute(null);
	    }
	}
}
