/*
 * Loads the language types and the game types for the current locale setting into one JSONObject
 * on a background thread. It then hands that object to the callback on the main thread. The object
 * is kept in the public static field obj, which each run replaces.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

import org.json.JSONObject;

public class DBGetGameSpinnerDataAsyntask {

	public static final String TAG = "GetGameSpinnerData";
	
	static Context context;
	static DBGetGameSpinnerDataMethod dldothing;
	static String result;
	static GetMyDownloadListTask dlTask;
	public static JSONObject obj;

	public static ProgressDialog progressDialog;

	public DBGetGameSpinnerDataAsyntask(Context con , DBGetGameSpinnerDataMethod dothing) {
		dldothing = dothing;
		context = con;

		dlTask = new GetMyDownloadListTask();
		dlTask.execute();
	}
	
	public interface DBGetGameSpinnerDataMethod  {
		
		 public void afterDBCheckGameDataStatus(JSONObject status);
		
	} 
	
	static class GetMyDownloadListTask extends AsyncTask<Integer, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

        protected JSONObject doInBackground(Integer... dataPosition) {
        	
        	try {
        		
        		ArrayList<String> language_types = CallDBSQLMethod.getLanguageType(context);
        		// The locale setting is converted to an Integer and used to choose which game
        		// types are returned.
        		ArrayList<IntegerStringPair> game_types = CallDBSQLMethod.getGameType(context, Integer.valueOf(LocationUtils.getLocaleSetting()));
        		
        		obj = new JSONObject();
        		obj.put("language_type", language_types);
        		obj.put("game_type", game_types);
        		
        	} catch (Exception e) {
        		
				Log.e(TAG, e.toString());
			}
        	
        	return obj;
        }
        
		@Override
        protected void onPostExecute(JSONObject result) {

			// The callback can receive null or a partly filled object when loading failed.
			dldothing.afterDBCheckGameDataStatus(result);
			super.onPostExecute(result);
        }
    } 
}
