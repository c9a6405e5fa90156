/*
 * Adds a user to, or removes a user from, the local friend list on a background thread and reports
 * a Boolean to the callback on the main thread. The constructor stores its arguments in static
 * fields and starts the task. The task copies them into its own final fields when it is built, so
 * a later call cannot alter a running task's values. An add inserts into friend_list only if no
 * existing friend shares the user id. A remove returns whatever the delete call returns, and an
 * unknown type returns false.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.UserObject;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBFriendListFunction {

	public static final int FUNCTION_ADD = 1;
	public static final int FUNCTION_REMOVE = 0;
	
	public static final String TAG = "DBFriendListFunctionData";

	static Context context;
	/**
	 * Starts at -1, which hits the default branch and returns false.
	 */
	static int functionType = -1;
	static FunctionMethod dldothing;
	static String result;
	static UserObject user;
	static GetUserListDataTask functionTask;

	public static ProgressDialog progressDialog;

	public DBFriendListFunction(Context con, int functionType, final UserObject friend, FunctionMethod dothing) {
		
		dldothing = dothing;
		context = con;
		DBFriendListFunction.functionType = functionType;
		user = friend;

		functionTask = new GetUserListDataTask();
		functionTask.execute();
	}

	public interface FunctionMethod {

		void afterGetList(Boolean result);
	}

	static class GetUserListDataTask extends AsyncTask<Void, Integer, Boolean> {

		private final Context context = DBFriendListFunction.context;
		private final int functionType = DBFriendListFunction.functionType;
		private final FunctionMethod dldothing = DBFriendListFunction.dldothing;
		private final UserObject user = DBFriendListFunction.user;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			switch (functionType) {

				case FUNCTION_ADD:

					ArrayList<UserObject> friends = CallDBSQLMethod.getFriendList(context, -1);
					
					boolean haveList = friends != null && friends.size() > 0;			
					// A null or empty friend list holds no duplicate, so the user is inserted.
					if (haveList == false) {
						
						CallDBSQLMethod.InsertDataBaseData(context, "friend_list", ContentValuesParser.communityInsertUserFriendParser(context, user));
						return true;
					} else {
						
						// Example: with friend ids 2 and 9, adding user 9 returns false and
						// inserts nothing, while adding user 4 inserts a row and returns true.
						boolean canAdd = false;

						if (friends != null) {
							
							canAdd = true;
							for (UserObject d : friends) {
								
								if (d.getUserId() == user.getUserId()) {
									
									canAdd = false;
									break;
								}
							}
						}

						if (canAdd) {

							CallDBSQLMethod.InsertDataBaseData(context, "friend_list", ContentValuesParser.communityInsertUserFriendParser(context, user));
							return true;
						} else {
							
							return false;
						}
					}
					
				case FUNCTION_REMOVE:
					// The result of the friend delete for this user id is returned as is.
					return CallDBSQLMethod.deleteDBFriendData(context, user.getUserId());

				default:
					return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the main thread with the outcome of the add or remove.
			dldothing.afterGetList(result);
			super.onPostExecute(result);
		}
	}
}
