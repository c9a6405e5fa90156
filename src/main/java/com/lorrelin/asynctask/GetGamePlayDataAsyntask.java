/*
 * Loads all play data for one guide from the local database into StaticVarRestore.gamePlayO and
 * adjusts it for play, while a progress dialog that cannot be cancelled is shown. For indoor games
 * it removes stages whose map marker has no iBeacon and renumbers the rest. It then links each
 * activity stamp to its stage and copies the stage's finished state onto the stamp. The guide id
 * is saved as currentGuide in the default shared preferences, and the callback gets the string
 * returned by GetAllData, or "fail" if any step throws.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lorrelin.R;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class GetGamePlayDataAsyntask {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "GetGamePlayDataAsyntask";
	//--- 物件 ---------------------------------------------------------------
	ProgressDialog progressDialog;
	static Context context;
    static GetGameDataTask dlTask;
    static String result;
    
    static GetGamePlayDataMethod dldothing;
    public interface GetGamePlayDataMethod {
    	abstract void afterGetGamePlayData(String result);
    }
    
	public GetGamePlayDataAsyntask(Context con, int arId, GetGamePlayDataMethod dothing) {
		dldothing = dothing;
		context = con;
		// A new task starts only when none is running, but the callback is replaced either way, so
		// a running task reports to the newest caller.
		if ( dlTask == null || dlTask.getStatus() != AsyncTask.Status.RUNNING ) {
			dlTask = new GetGameDataTask();
			dlTask.execute(arId);
		}
	}

	/**
	 * This is an inner class, so the dialog it shows and dismisses is the progressDialog of the
	 * instance that started it.
	 */
	class GetGameDataTask extends AsyncTask<Integer, Integer, String> {
        @Override
		protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.view_progress);
            super.onPreExecute();
        }
        protected String doInBackground(Integer... arg) {
            String value = CallDBSQLMethod.GetAllData(context, arg[0]);
            
            try {
            	StaticVarRestore.gamePlayO.updateMultiRoute();
            	
            	if (StaticVarRestore.gamePlayO != null) {
            		// Indoor: drop stages whose marker has no iBeacon, then renumber the rest
            		if ( StaticVarRestore.gamePlayO.isIndoor() ) {
	            		ArrayList<Integer> remList = new ArrayList<Integer>();
	            		
	            		// A stage is marked for removal when its marker is found in a map and has
	            		// no iBeacon. A stage whose marker is in no map is kept.
	            		for (StagePlayObject stage : StaticVarRestore.gamePlayO.getStageList()) {
	            			int markerId = stage.getMarkerId();
	            			boolean isIndoor = false;
	            			indoor: for (MapObject map : StaticVarRestore.gamePlayO.getMapArray()) {
	            				for (MapMarkerObject marker : map.getMapMarkerList()) {
	            					if (markerId == marker.getMarkerId()) {
	            						if ( marker.getIbeaconObj() == null ) {
	            							remList.add(stage.getStageId());
	            						}
	            						isIndoor = true;
	            					}
	            					if (isIndoor) break indoor;
	            				}
	            				if (isIndoor) break indoor;
	            			}
	            		}
	            		
	            		// Stages are removed by id only after the scan, so the list is not changed
	            		// while it is being iterated. For each id, only the first matching stage
	            		// is removed.
	            		for (int stageId : remList) {
	            			for (int i = 0, size = StaticVarRestore.gamePlayO.getStageList().size(); i < size; i++) {
	            				if ( stageId == StaticVarRestore.gamePlayO.getStageList().get(i).getStageId() ) {
	            					StaticVarRestore.gamePlayO.getStageList().remove(i);
	            					break;
	            				}
	            			}
	            		}
	            		
	            		// Ids are reassigned from 0 in list order. For example, after the second
	            		// of three stages is removed, the other two become 0 and 1.
	            		int currentId = 0;
	            		for (StagePlayObject s : StaticVarRestore.gamePlayO.getStageList()) {
	            			s.setStageId(currentId++);
	            		}
            		}
	        	}
            	
            	if ( StaticVarRestore.gamePlayO != null
            			&& StaticVarRestore.gamePlayO.getActivityList() != null
            			&& StaticVarRestore.gamePlayO.getActivityList().size() > 0 ) {
            		for (ActivityObject activity : StaticVarRestore.gamePlayO.getActivityList()) {
            			if ( activity.getStampList() == null ) continue;
            			for (StampObject stamp : activity.getStampList()) {
            				// Only the first stage with a matching spot key id is linked to a
            				// given stamp.
            				for (StagePlayObject s : StaticVarRestore.gamePlayO.getStageList()) {
            					if ( stamp.getSpotKeyId() == s.getSpotKeyId() ) {
            						s.setActivityInfo(activity.getId(), stamp.getId());
            						// The puzzle check runs after the finish check, so in puzzle
            						// mode a stage with its answer status set always leaves the
            						// stamp unfinished.
            						if ( s.getStageFinish() ) stamp.setFinish(true);
            						String mode = StaticVarRestore.gamePlayO.getMode();
		                			if ( mode != null && mode.equals("puzzle") && s.getTmAnswerStatus() )
		                				stamp.setFinish(false);
            						break;
            					}
            				}
            			}
            		}
            	}
            	
	            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	            SharedPreferences.Editor spe = sp.edit();
	            // apply updates the in-memory preferences at once and writes them to disk in the
	            // background, so the value is in place before the callback runs.
	            spe.putInt("currentGuide", arg[0]);
	            spe.apply();
            
            } catch (Exception e) {
	        	value = "fail";
	        }

            return value;
        }
		@Override
		protected void onPostExecute(String result) {
			// progressDialog was created in onPreExecute, which runs on the main thread before
			// this method.
			progressDialog.dismiss();
	        dldothing.afterGetGamePlayData(result) ;
	        super.onPostExecute(result);
	    }
	}

	/**
	 * Dismisses the dialog only if it exists and is showing, so this can be called before the task
	 * starts or after it finishes.
	 */
	public void dismissDialog() {
        if (progressDialog!=null && progressDialog.isShowing()) {
     		progressDialog.dismiss();
     	}
    }
}
