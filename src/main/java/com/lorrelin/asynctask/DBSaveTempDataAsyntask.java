/*
 * Saves the game being edited, held in StaticVarRestore.gameO, into local temporary tables off the
 * main thread and reports "success" or "fail" to a callback. The constructor stores its arguments
 * and starts a SaveTempDataTask at once, passing the stage list position and the current view.
 * tempDataType picks what the task writes: one stage with its step (0), the game header (1) or the
 * stage order (2). The context is static and shared by every instance, while type and mCurrentView
 * belong to the instance that started the task.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

public class DBSaveTempDataAsyntask {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBSaveTempDataAsyntask";
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static SaveTempDataTask dlTask;
    static String result;
    
    /**
     * This is static, so every instance shares it. Each task keeps the callback that was set when
     * it was created and reports to that one.
     */
    static SaveGameTempDataMethod dldothing;
    public interface SaveGameTempDataMethod {
    	abstract void afterSaveTempData(String result);
    }
    
    int mCurrentStageListPosition = -1;
    int mCurrentView = -1;
    int type = 0;
	/**
	 * Starts the save at once, so callers only need to construct this. When tempDataType is 0,
	 * currentStageListPosition must be a valid index into gameO's stage list, because the task
	 * reads that stage with get.
	 */
	public DBSaveTempDataAsyntask(Context con, SaveGameTempDataMethod dothing, int currentStageListPosition, int currentView, int tempDataType) {
		dldothing = dothing;
		context = con;
		mCurrentStageListPosition = currentStageListPosition;
        mCurrentView = currentView;
        type = tempDataType;
		dlTask = new SaveTempDataTask();
		dlTask.execute(mCurrentStageListPosition, mCurrentView);
	}

	/**
	 * This is an inner class, not a static one, so each task reads the type and mCurrentView of
	 * the instance that created it.
	 */
	public class SaveTempDataTask extends AsyncTask<Integer, Integer, String> {
		private final SaveGameTempDataMethod mDothing = dldothing;
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * arg[0] is the stage list position and arg[1] the current view. Exceptions thrown here
         * are not caught, so a bad index or a null URI ends the task without the callback ever
         * being called.
         */
        protected String doInBackground(Integer... arg) {
        	switch (type) {
            	case 0: // stage temp data
	        		ContentValues mInitialValues = ContentValuesParser.stageTempDataParser(context, (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageId()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageLong()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageLat()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageOriX()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageOriY()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageOriZ()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getRecognitionSceneUri().toString()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getRecognitionResultUri().toString()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getResultText()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentCheck()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentType()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageName()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageIntro()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageImageUri().toString()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageRecognitionCheck()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageVoiceCheck()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageVoiceUri()));
	        		// Updates only the row whose stage_id equals this stage's id.
	        		CallDBSQLMethod.UpdateDataBaseData(context, mInitialValues, "temp_game_stage_data", "stage_id = " + (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageId()));
                    
	                // Content temp data is written only when the stage has both recognition and
	                // content turned on; otherwise only the stage row above is saved.
	                if (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageRecognitionCheck() && StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentCheck())  {
	                	ContentValues mContentInitialValues = ContentValuesParser.stageContentTempDataParser(context, (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentType()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentText()), (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentOneImageUri().toString()));
	                	CallDBSQLMethod.insertTempContentTypeData(context, (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageId()), mContentInitialValues, StaticVarRestore.gameO.getStageList().get(arg[0]).getStageContentType());
	                }

            		// View 1 is stored as step 2, and any other view is stored as it is: view 1
            		// saves step 2, view 3 saves step 3.
            		int step = arg[1];
                    if (step == 1) {
                    	step = 2;
                    }
                    
	                ContentValues values = ContentValuesParser.updateGameStepParser(context, step, (StaticVarRestore.gameO.getStageList().get(arg[0]).getStageId()));
	        		CallDBSQLMethod.UpdateDataBaseData(context, values, "temp_game_data", "");
                    
	            	return "success";
	            case 1: // game temp data
	        		// Unlike case 0, the current view goes into the game row itself rather than
	        		// through a step update.
	        		ContentValues gameValues = ContentValuesParser.gameTempDataParser(context, StaticVarRestore.gameO.getGameName(), StaticVarRestore.gameO.getGameIntro(), StaticVarRestore.gameO.getGameImgUri().toString(), mCurrentView, StaticVarRestore.gameO.getGameType(), StaticVarRestore.gameO.getGameLanguage(), StaticVarRestore.gameO.getPublicity());
	        		CallDBSQLMethod.UpdateDataBaseData(context, gameValues, "temp_game_data", "");
	            	return "success";
            	case 2: // stage order
            		CallDBSQLMethod.saveStageDataOrder(context);
	            	return "success";
        	}
        	
	        // Reached only for a type other than 0, 1 or 2, and nothing is written.
	        return "fail";
        }
		@Override
		protected void onPostExecute(String result) {
	        mDothing.afterSaveTempData(result) ;
	        super.onPostExecute(result);
	    }
	}
}
