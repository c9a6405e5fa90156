/*
 * Updates the visit count of one stage of a guide in the local database off the main thread and
 * reports "success" to a callback.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;

public class DBUpdateStageVisitCountAsynctask {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBUpdateGameRecordAsyntask";
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static CreateTempDataTask dlTask;
    static String result;
    
    static DBUpdateStageVisitCountMethod dldothing;
    public interface DBUpdateStageVisitCountMethod {
    	abstract void afterDBUpdateStageVisitCount(String result);
    }
    
	public DBUpdateStageVisitCountAsynctask(Context con, DBUpdateStageVisitCountMethod dothing, int guideId, int stageId) {
		dldothing = dothing;
		context = con;
		dlTask = new CreateTempDataTask();
		dlTask.execute(guideId, stageId);
	}

	static class CreateTempDataTask extends AsyncTask<Integer, Integer, String> {
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * arg[0] is the guide id and arg[1] the stage id. "success" is returned whenever the
         * update call returns without throwing.
         */
        protected String doInBackground(Integer... arg) {
            CallDBSQLMethod.updateStageVisitCountRecord(context, arg[0], arg[1]);
            
            return "success";
        }
		@Override
		protected void onPostExecute(String result) {
	        // The callback is read from the static field when the task finishes. If another
	        // instance was created in the meantime, that newer instance's callback receives this
	        // result.
	        dldothing.afterDBUpdateStageVisitCount(result) ;
	        super.onPostExecute(result);
	    }
	}
}
