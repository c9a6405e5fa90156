/*
 * Wipes the user's local data on a background thread while a non-cancelable progress dialog is
 * shown. It clears every database table and then deletes the app folder, but only when both
 * storage permissions are granted. The callback always receives "success" on the main thread.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.ActivityCompat;

import com.lorrelin.R;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;

public class DBDeleteUserDataAsyntask {


	public static final String TAG = "DBDeleteUserDataAsyntask";
	
	static Context context;
	static DBDeleteUserTokenMethod dldothing;
	static String result;
	static DBDeleteGameDataTask dlTask;

	public static ProgressDialog progressDialog;

	public DBDeleteUserDataAsyntask(Context con , DBDeleteUserTokenMethod dothing) {
		dldothing = dothing;
		context = con;

		dlTask = new DBDeleteGameDataTask();
		// Runs with no arguments; doInBackground never reads its parameter.
		dlTask.execute();
	}

	public interface DBDeleteUserTokenMethod {
		
		public void afterDeleteUserToken(String result);
		
	} 
	
	static class DBDeleteGameDataTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setContentView(R.layout.view_progress);

			super.onPreExecute();
		}

        protected String doInBackground(Integer... stageId) {

			// Tables are cleared before the permission check, so they are emptied even when the
			// folder is kept.
			CallDBSQLMethod.clearAllTableData(context);

			String permission1 = android.Manifest.permission.READ_EXTERNAL_STORAGE;
			String permission2 = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// only remove the app folder when storage access is granted
			boolean isNext = true;
			String[] permissions = new String[]{permission1, permission2};
			for (String s : permissions) {
				// checkSelfPermission returns PERMISSION_GRANTED, which is 0, so any other value
				// means this permission is missing and ends the check early.
				if(ActivityCompat.checkSelfPermission(context, s) != 0) {
					isNext = false;
					break;
				}
			}

			if (isNext) {
				FilesFolderDelete.delete(Constant.FOLDER_PATH);
			}

			return "success";
        }
        
        @Override
        protected void onPostExecute(String result) {

			dldothing.afterDeleteUserToken(result);
			super.onPostExecute(result);
        }
    } 
}
