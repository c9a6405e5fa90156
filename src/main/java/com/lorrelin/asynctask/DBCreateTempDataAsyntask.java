package com.lorrelin.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

/**
 * Creates the temp rows of a guide draft on a background thread. Type 1 starts a new draft: the
 * old draft (temp tables and temp images) is removed, then a game row and a row for
 * StaticVarRestore.stageO are made. Type 2 adds a row for StaticVarRestore.stageO to the draft.
 * Reports "success", or "fail" for any other type.
 */
public class DBCreateTempDataAsyntask {
	public static final String TAG = "DBCreateTempDataAsyntask";

	static Context context;
	static CreateGameTempDataMethod dldothing;
	static CreateTempDataTask dlTask;

	public DBCreateTempDataAsyntask(Context con, CreateGameTempDataMethod dothing, int type) {
		dldothing = dothing;
		context = con;
		dlTask = new CreateTempDataTask();
		dlTask.execute(type, StaticVarRestore.stageO.getStageId());
	}

	public interface CreateGameTempDataMethod {
		void afterCreateTempData(String result);
	}

	static class CreateTempDataTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... arg) {
			// arg[0] is the type and arg[1] the id of the stage to create.
			switch (arg[0]) {
				case 1:
					CallDBSQLMethod.clearTableData(context, "temp_game_data");
					CallDBSQLMethod.clearTableData(context, "temp_game_stage_data");
					CallDBSQLMethod.clearTableData(context, "temp_content_type_1");
					FilesFolderDelete.delete(Constant.TEMP_IMAGE_FOLDER_PATH);
					CallDBSQLMethod.createTempGameData(context);
					CallDBSQLMethod.createTempStageData(context, arg[1]);
					return "success";
				case 2:
					CallDBSQLMethod.createTempStageData(context, arg[1]);
					return "success";
			}
			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			dldothing.afterCreateTempData(result);
			super.onPostExecute(result);
		}
	}
}
