package com.lorrelin.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.sqlite.CallDBSQLMethod;

/**
 * Looks up the local install state of a guide on a background thread: 0 not installed, 1
 * installed with the given version, 2 installed with another version (an update is available).
 */
public class DBCheckGameDataStatus {
	public static final String TAG = "DBCheckGameDataStatus";

	Context context;
	DBCheckGameDataStatusMethod dldothing;

	public DBCheckGameDataStatus(Context con, DBCheckGameDataStatusMethod dothing, int gameId, int version) {
		dldothing = dothing;
		context = con;
		new CheckGameDataStatusTask().execute(gameId, version);
	}

	public interface DBCheckGameDataStatusMethod {
		void afterDBCheckGameDataStatus(Integer status);
	}

	class CheckGameDataStatusTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... arg) {
			// arg[0] is the game id and arg[1] the version the server offers.
			if (!CallDBSQLMethod.CheckSQLiteGameId(context, arg[0])) {
				return 0;
			}
			return CallDBSQLMethod.CheckSQLiteGameVersion(context, arg[0], arg[1]) ? 1 : 2;
		}

		@Override
		protected void onPostExecute(Integer status) {
			dldothing.afterDBCheckGameDataStatus(status);
			super.onPostExecute(status);
		}
	}
}
