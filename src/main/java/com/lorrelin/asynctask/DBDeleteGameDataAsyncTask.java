/*
 * The context, callback, task and dialog are static fields shared by every instance, and each new
 * instance replaces them. onPreExecute shows the dialog on the UI thread. doInBackground then
 * writes the deletion record before removing the files and data. onPostExecute passes the result
 * to the callback.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.R;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Deletes a downloaded guide behind a blocking progress dialog: records the deletion in
 * delete_guide_record_data (sent to the server later), removes the guide's images, package files
 * and stored data, and reports "success" or "fail". The caller dismisses progressDialog.
 */
public class DBDeleteGameDataAsyncTask {
	public static final String TAG = "DBDeleteGameDataAsyncTask";
	/**
	 * Public and static so the callback can dismiss it; it always holds the dialog of the most
	 * recently started task.
	 */
	public static ProgressDialog progressDialog;

	static Context context;
	static DBDeleteGameDataMethod dldothing;
	static DeleteGameDataTask dlTask;

	public DBDeleteGameDataAsyncTask(Context con, DBDeleteGameDataMethod dothing, int gameId) {
		dldothing = dothing;
		context = con;
		dlTask = new DeleteGameDataTask();
		dlTask.execute(gameId);
	}

	public interface DBDeleteGameDataMethod {
		void afterDBDeleteGameData(String status);
	}

	static class DeleteGameDataTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot leave while files and rows are being removed.
			progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setContentView(R.layout.view_progress);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... gameId) {
			ContentValues record = new ContentValues();
			record.put("guide_id", gameId[0]);
			// Read first, while the guide's stored data still exists; the final step deletes that
			// data.
			record.put("guide_download_id", CallDBSQLMethod.getGuideDownloadId(context, gameId[0]));
			record.put("delete_guide_record_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// Written before anything is removed, so the deletion is on record even if the later
			// steps leave things behind.
			CallDBSQLMethod.InsertDataBaseData(context, "delete_guide_record_data", record);

			FilesFolderDelete.delete(Constant.IMAGE_FOLDER_PATH + gameId[0]);
			FilesFolderDelete.deleteFileDirectory(Constant.DATA_FOLDER_PATH + "game_" + gameId[0] + ".pop");
			FilesFolderDelete.deleteFileDirectory(Constant.ZIP_FOLDER_PATH + "guide_" + gameId[0] + ".zip");

			// Only this call sets the result; the file removals above do not change it.
			return CallDBSQLMethod.DeleteGameData(context, gameId[0], true, false) ? "success" : "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			dldothing.afterDBDeleteGameData(result);
			super.onPostExecute(result);
		}
	}
}
