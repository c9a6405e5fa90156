/*
 * Records a player's visit to a guide spot in the local database off the main thread and reports
 * "success" or "fail" to the callback given to the constructor. The constructor passes guideId,
 * stageId, spotKeyId, markerId, saveVisitRecord and battery to the task in that order, so arg[0]
 * to arg[5] follow that order. The callback and type go through the task's constructor, so each
 * task reports to its own caller even after newer instances overwrite the static fields.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.ArGame;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBUpdateGameRecordAsyntask {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBUpdateGameRecordAsyntask";
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static CreateTempDataTask dlTask;
    static String type;
    static String result;
    
    static DBUpdateGameRecordMethod dldothing;
    public interface DBUpdateGameRecordMethod {
    	abstract void afterDBUpdateGameRecord(String result);
    }
    
	public DBUpdateGameRecordAsyntask(Context con, DBUpdateGameRecordMethod dothing, int guideId, int stageId, int spotKeyId, int markerId, int saveVisitRecord, int battery, String type) {
		dldothing = dothing;
		context = con;
		this.type = type;
		dlTask = new CreateTempDataTask(dothing, type);
		dlTask.execute(guideId, stageId, spotKeyId, markerId, saveVisitRecord, battery);
	}

	static class CreateTempDataTask extends AsyncTask<Integer, Integer, String> {
        private final DBUpdateGameRecordMethod taskCallback;
        private final String taskType;
        CreateTempDataTask(DBUpdateGameRecordMethod taskCallback, String taskType) {
            this.taskCallback = taskCallback;
            this.taskType = taskType;
        }
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(Integer... arg) {
            // One timestamp, in the device's default time zone, is shared by the visit record and
            // the guide spot record, so both carry the same time.
            final String visitTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        	// If no user is loaded, the token data is read once. If userO is still null after
        	// that, userId stays -1 and the records are written with -1.
        	if (StaticVarRestore.userO == null) CallDBSQLMethod.getUserTokenData(context);
	        
        	int userId = -1;
	        if (StaticVarRestore.userO != null) userId = (int)StaticVarRestore.userO.getUserId();
        	
        	try {
	        	// A visit record is added only when saveVisitRecord is 1. The step record below is
	        	// updated whatever that value is.
	        	if (arg[4] == 1) {
	            	CallDBSQLMethod.addSpotVisitRecord(context, arg[0], arg[1], arg[2], userId, visitTime, arg[3], arg[5], taskType);
	        	}
	        	CallDBSQLMethod.updateGameStepRecord(context, arg[0], arg[2]);
        	
	        	// This check runs before the insert below, so a spot already recorded for this
	        	// user is not recorded a second time.
	        	boolean isVisited = CallDBSQLMethod.getGuideSpotRecordData(context, arg[2], userId) != null;
	        	
        		ArGame game = CallDBSQLMethod.getDownloadGuide(context, arg[0]);
	            // The guide spot record is written only for a downloaded guide whose mode is
	            // "guide" and whose spot has no record yet for this user.
	            if (game != null && !isVisited && game.mode.equals("guide")) {
	            	ContentValues value = new ContentValues();
	            	value.put("id", TextUtils.getAppLocalToken());
	            	value.put("user_id", userId);
	            	value.put("guide_id", arg[0]);
	            	value.put("spot_key_id", arg[2]);
	            	value.put("time", visitTime);
	            	value.put("client_os", InfoUtils.getClientOS());
	            	CallDBSQLMethod.InsertDataBaseData(context, "guide_spot_record", value);
	            }
        	} catch (Exception e) {
        		// Anything written before the exception stays written; "fail" only means the
        		// sequence did not finish.
        		return "fail";
        	}
            // The callback gets "success" only when every step above completes.
            return "success";
        }
		@Override
		protected void onPostExecute(String result) {
	        taskCallback.afterDBUpdateGameRecord(result) ;
	        super.onPostExecute(result);
	    }
	}
}
