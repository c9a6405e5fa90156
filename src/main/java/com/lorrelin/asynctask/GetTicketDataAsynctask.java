/*
 * Runs a background task that takes a ticket id and passes a TicketCheckObject to a callback on
 * the main thread. The constructor starts the task at once.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.TicketCheckObject;

public class GetTicketDataAsynctask {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBGetTicketData";
	
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static GetTicketDataTask dlTask;
    static String result;
    
    static GetTicketDataMethod dldothing;
    public interface GetTicketDataMethod {
    	abstract void afterGetData(TicketCheckObject result);
    }
    
	public GetTicketDataAsynctask(Context con, long arId, GetTicketDataMethod dothing) {
		dldothing = dothing;
		context = con;
		dlTask = new GetTicketDataTask();
		dlTask.execute(arId);
	}

	static class GetTicketDataTask extends AsyncTask<Long, Integer, TicketCheckObject> {
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected TicketCheckObject doInBackground(Long... arg) {
            return null;
        }
		@Override
		protected void onPostExecute(TicketCheckObject result) {
	        // The callback is read from the static field when the task finishes, so the newest
	        // instance's callback gets the result.
	        dldothing.afterGetData(result);
	        super.onPostExecute(result);
	    }
	}
}
