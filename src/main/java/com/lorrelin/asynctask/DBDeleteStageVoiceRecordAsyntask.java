/*
 * Deletes one stage's voiceRecord.mp3 from the temp image folder while a non-cancelable progress
 * dialog is shown, then reports "success" to the callback on the main thread.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.R;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.utility.Constant;

public class DBDeleteStageVoiceRecordAsyntask {

	public static final String TAG = "DBDeleteStageVoiceRecordAsyntask";
	
	static Context context;
	static DBDeleteStageVoiceRecordMethod dldothing;
	static String result;
	static DBDeleteGameDataTask dlTask;

	public static ProgressDialog progressDialog;

	public DBDeleteStageVoiceRecordAsyntask(Context con , DBDeleteStageVoiceRecordMethod dothing, int stageKeyId) {
		dldothing = dothing;
		context = con;
		
		dlTask = new DBDeleteGameDataTask();
		dlTask.execute(stageKeyId);
	}
	
	public interface DBDeleteStageVoiceRecordMethod {
		
		public void afterDBDeleteStageVoiceRecord(String result);
		
	} 
	
	static class DBDeleteGameDataTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {

			// The dialog is kept in the public static field, so a later task replaces the
			// reference.
			progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setContentView(R.layout.view_progress);

			super.onPreExecute();
		}

        /**
         * The stage key is placed in the path. For example, key 45 deletes TEMP_IMAGE_FOLDER_PATH
         * + "45/voiceRecord.mp3". "success" is returned whatever the deletion outcome.
         */
        protected String doInBackground(Integer... stageId) {

        	String filePath = Constant.TEMP_IMAGE_FOLDER_PATH+  stageId[0] + "/";
			FilesFolderDelete.deleteFileDirectory(filePath + "voiceRecord.mp3");
        	
        	return "success";
        }
        
        @Override
        protected void onPostExecute(String result) {

			dldothing.afterDBDeleteStageVoiceRecord(result);
			super.onPostExecute(result);
        }
    } 
}
