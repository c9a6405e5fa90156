package com.lorrelin.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;

/**
 * Token login from the local database: loads the stored user into StaticVarRestore.userO on a
 * background thread and reports its user token, or "fail" when no user is stored.
 */
public class DBCheckGetUserTokenAsynctask {
	public static final String TAG = "DBCheckGetUserTokenAsynctask";

	Context context;
	CheckGetUserTokenMethod dldothing;

	public DBCheckGetUserTokenAsynctask(Context con, CheckGetUserTokenMethod dothing) {
		dldothing = dothing;
		context = con;
		new CheckGetUserTokenTask().execute();
	}

	public interface CheckGetUserTokenMethod {
		void afterCheckGetUserToken(String result);
	}

	class CheckGetUserTokenTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String token = CallDBSQLMethod.getUserTokenData(context);
			// A stored row without a token counts as no user.
			return token == null ? "fail" : token;
		}

		@Override
		protected void onPostExecute(String result) {
			dldothing.afterCheckGetUserToken(result);
			super.onPostExecute(result);
		}
	}
}
