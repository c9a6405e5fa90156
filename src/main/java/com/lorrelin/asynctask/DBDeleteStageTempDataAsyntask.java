/*
 * Deletes temporary stage data on a background thread and hands "success" or "fail" to the
 * callback on the main thread. The value -1 clears the three temp tables and the whole temp image
 * folder. Any other value is read as a position in StaticVarRestore.gameO's stage list. The stage
 * id found there is then used to delete that stage's created data and its image subfolder.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.object.StageObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

public class DBDeleteStageTempDataAsyntask {

	public static final String TAG = "DBDeleteTempDataAsyntask";
	
	static Context context;
	static DeleteTempStageDataMethod dldothing;
	static String result;
	static CheckTempDataTask dlTask;

	public static ProgressDialog progressDialog;

	/**
	 * The value passed as stageId reaches doInBackground, where it is used as a list position, not
	 * as an id.
	 */
	public DBDeleteStageTempDataAsyntask(Context con , DeleteTempStageDataMethod dothing, int stageId) {
		dldothing = dothing;
		context = con;
		
		dlTask = new CheckTempDataTask();
		dlTask.execute(stageId);
	}

	public interface DeleteTempStageDataMethod {
		
		public void afterDeleteTempStageData(String result);
		
	} 
	
	static class CheckTempDataTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

        protected String doInBackground(Integer... stagePosition) {

        	//if -1, delete all temp data
        	if(stagePosition[0] == -1) {
        		
        		// 刪除 temp
         		CallDBSQLMethod.clearTableData(context,"temp_game_data");
    			CallDBSQLMethod.clearTableData(context,"temp_game_stage_data");
    			CallDBSQLMethod.clearTableData(context,"temp_content_type_1");
    			
    			FilesFolderDelete.delete(Constant.TEMP_IMAGE_FOLDER_PATH);
        	} else {
        		
        		// Needs gameO to be loaded and the position to be a valid index. For example,
        		// position 2 picks the third stage; if its id is 45, the folder
        		// TEMP_IMAGE_FOLDER_PATH + "45/" is deleted.
        		int stageId = StaticVarRestore.gameO.getStageList().get(stagePosition[0]).getStageId();
        		
        		boolean afterDeleteTemp = CallDBSQLMethod.DeleteCreatedStageData(context, stageId);
        		// If the database delete fails, the image folder is left in place and "fail" is
        		// returned.
        		if(!afterDeleteTemp)
        			return "fail";
        		
        		//刪除舊資料
        		FilesFolderDelete.delete(Constant.TEMP_IMAGE_FOLDER_PATH + stageId + "/");
        	}
        	
        	return "success";
        }
        
        @Override
        protected void onPostExecute(String result) {

			dldothing.afterDeleteTempStageData(result);
			super.onPostExecute(result);
        }
    } 
}
