package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.R;
import com.lorrelin.sqlite.CallDBSQLMethod;

/**
 * Checks, behind a blocking progress dialog, whether a guide draft is saved in the temp tables and
 * reports "success" (a draft exists) or "fail". The caller dismisses progressDialog.
 */
public class DBCheckTempDataAsyntask {
	public static final String TAG = "DBCheckTempDataAsyntask";
	public static ProgressDialog progressDialog;

	static Context context;
	static CheckGameTempDataMethod dldothing;
	static CheckTempDataTask dlTask;

	public DBCheckTempDataAsyntask(Context con, CheckGameTempDataMethod dothing) {
		dldothing = dothing;
		context = con;
		dlTask = new CheckTempDataTask();
		dlTask.execute();
	}

	public interface CheckGameTempDataMethod {
		void afterCheckTempData(String result);
	}

	static class CheckTempDataTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setContentView(R.layout.view_progress);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return CallDBSQLMethod.checkTempData(context) ? "success" : "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			dldothing.afterCheckTempData(result);
			super.onPostExecute(result);
		}
	}
}
