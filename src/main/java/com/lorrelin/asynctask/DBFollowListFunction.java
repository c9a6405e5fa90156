/*
 * Adds a user to, or removes a user from, the local follow list on a background thread and gives a
 * Boolean result to the callback on the main thread. The constructor writes its arguments to
 * static fields and starts the task at once. The task copies them into final fields when it is
 * created, so a newer call does not change values an earlier task is using. FUNCTION_ADD inserts a
 * row only when no followed user has the same id. FUNCTION_REMOVE returns the delete call's
 * result, and any other type returns false.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.UserObject;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBFollowListFunction {

	public static final int FUNCTION_ADD = 1;
	public static final int FUNCTION_REMOVE = 0;
	
	public static final String TAG = "DBFollowListFunctionData";

	static Context context;
	/**
	 * The default -1 matches neither FUNCTION_ADD nor FUNCTION_REMOVE, so it falls to the default
	 * branch.
	 */
	static int functionType = -1;
	static FunctionMethod dldothing;
	static String result;
	static UserObject user;
	static GetUserListDataTask functionTask;

	public static ProgressDialog progressDialog;

	public DBFollowListFunction(Context con, int functionType, final UserObject friend, FunctionMethod dothing) {
		
		dldothing = dothing;
		context = con;
		DBFollowListFunction.functionType = functionType;
		user = friend;

		functionTask = new GetUserListDataTask();
		functionTask.execute();
	}

	public interface FunctionMethod {

		void afterGetList(Boolean result);
	}

	static class GetUserListDataTask extends AsyncTask<Void, Integer, Boolean> {

		private final Context context = DBFollowListFunction.context;
		private final int functionType = DBFollowListFunction.functionType;
		private final FunctionMethod dldothing = DBFollowListFunction.dldothing;
		private final UserObject user = DBFollowListFunction.user;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			switch (functionType) {

				case FUNCTION_ADD:

					ArrayList<UserObject> follows = CallDBSQLMethod.getFollowList(context, -1);
					
					boolean haveList = follows != null && follows.size() > 0;			
					// A null or empty follow list inserts the user and returns true.
					if (!haveList) {
						
						CallDBSQLMethod.InsertDataBaseData(context, "follow_list", ContentValuesParser.communityInsertUserFollowParser(context, user));
						return true;
					} else {
						
						// Duplicates are found by user id. For example, with followed ids 3 and 8,
						// user 8 gives false with no insert, and user 5 is inserted and gives
						// true.
						boolean canAdd = false;

						if (follows != null) {
							
							canAdd = true;
							for (UserObject d : follows) {
								
								if (d.getUserId() == user.getUserId()) {
									
									canAdd = false;
									break;
								}
							}
						}

						if (canAdd) {

							CallDBSQLMethod.InsertDataBaseData(context, "follow_list", ContentValuesParser.communityInsertUserFollowParser(context, user));
							return true;
						} else {
							
							return false;
						}
					}
					
				case FUNCTION_REMOVE:
					// true or false comes straight from the delete call for this user id.
					return CallDBSQLMethod.deleteDBFollowData(context, user.getUserId());

				default:
					return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The Boolean is delivered on the main thread, after the database work has finished.
			dldothing.afterGetList(result);
			super.onPostExecute(result);
		}
	}
}
