/*
 * Resets one game's saved progress on a background thread and reports "success" or "fail" to the
 * caller's callback on the main thread. The constructor stores the context, callback and progress
 * flag in static fields and starts the task at once. The task copies these into its own final
 * fields when it is created. For a game whose mode is "puzzle", the task first deletes screenshot
 * files tied to the game or to its stages. Then, for every game, it resets rows in the stage
 * record, activity, spot record, game, puzzle, event and route tables.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.file.FilesReader;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.object.Puzzle;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBDeleteGameRecordAsyntask {

	public static final String TAG = "DBDeleteGameDataAsyntask";
	
	static Context context;
	static DBDeleteGameRecordMethod dldothing;
	static String result;
	static DBDeleteGameDataTask dlTask;
	static boolean showProgress;

	public static ProgressDialog progressDialog;

	public DBDeleteGameRecordAsyntask(Context con , DBDeleteGameRecordMethod dothing, int gameId) {
		dldothing = dothing;
		context = con;
		showProgress = true;
		
		// The static fields must be assigned before this line, because the task's field
		// initializers read them when the task is constructed.
		dlTask = new DBDeleteGameDataTask();
		dlTask.execute(gameId);
	}
	
	/**
	 * Passing false for hasProgress skips the progress dialog; the other constructor always passes
	 * true.
	 */
	public DBDeleteGameRecordAsyntask(Context con, DBDeleteGameRecordMethod dothing, int gameId, boolean hasProgress) {
		dldothing = dothing;
		context = con;
		showProgress = hasProgress;
		
		dlTask = new DBDeleteGameDataTask();
		dlTask.execute(gameId);
	}
	
	/**
	 * Receives "success" or "fail" on the main thread once every reset step has run.
	 */
	public interface DBDeleteGameRecordMethod {
		
		public void afterDBDeleteGameRecord(String result);
		
	} 
	
	static class DBDeleteGameDataTask extends AsyncTask<Integer, Integer, String> {

		// Values captured when this task is created, so a later reset cannot replace them.
		final Context context = DBDeleteGameRecordAsyntask.context;
		final DBDeleteGameRecordMethod dldothing = DBDeleteGameRecordAsyntask.dldothing;
		final boolean showProgress = DBDeleteGameRecordAsyntask.showProgress;

		@Override
		protected void onPreExecute() {

			if (showProgress) {
				
				progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
				progressDialog.show();
				// Not cancelable, so the dialog cannot be dismissed with the back button while the
				// reset runs.
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.view_progress);
			}

			super.onPreExecute();
		}
		
        protected String doInBackground(Integer... gameId) {

        	boolean afterUpdateThis = false;
        	
        	// If no game is found, or its mode is not "puzzle", file deletion is skipped, but all
        	// table resets below still run.
        	ArGame gameData = CallDBSQLMethod.getDownloadGuide(context, gameId[0]);
        	if(gameData != null && "puzzle".equals(gameData.mode)) {
        		
        		ArrayList<StagePlayObject> spots = CallDBSQLMethod.getStageListData(gameId[0], context);
				File folder = new File(Constant.SCREENSHOT_FOLDER_INNER_PATH);
				
				List<File> fileList = FilesReader.getListFiles(folder);
				// A null listing becomes an empty list, so both matching loops simply do nothing.
				if (fileList == null) {
					
					fileList = new ArrayList<>();
				}
				
				//刪除個人遊戲相片
				ArrayList<GalleryObject> allDelete = new ArrayList<>();
				for (File f : fileList) {
					
					// The first underscore-separated part of a file name names its owner, and it
					// must match as a whole. For game 7, "G7_a.png" gives "G7" and matches, while
					// "G70_a.png" gives "G70" and does not.
					String[] galleryDataStr = f.getName().split("_");
					if (galleryDataStr[0] != null) {
						
						//個人遊戲
						String gameDataStr = "G" + gameId[0];
						if (gameDataStr.equals(galleryDataStr[0])) {
							
							GalleryObject gallery = new GalleryObject(gameId[0], 0, "file://" + f.getPath());
							allDelete.add(gallery);
						}
					}
				}
				
				// Stage screenshots are matched by the spot key id written in decimal. For
				// example, spot key 12 matches "12_x.png". The game files above start with "G", so
				// they never match here.
				for (StagePlayObject stagePlayObject : spots) {
					
					int spotKeyId = stagePlayObject.getSpotKeyId();
					String stageKeyIdStr = Integer.toString(spotKeyId);
					for (File f : fileList) {
						
						//排除個人遊戲相片
						String[] galleryDataStr = f.getName().split("_");
						if (galleryDataStr[0] != null && galleryDataStr[0].equals(stageKeyIdStr)) {
							
							GalleryObject gallery = new GalleryObject(spotKeyId,
									"file://" + f.getPath());
							allDelete.add(gallery);
						}
					}
				}
					
				//刪除本機相片
				if (allDelete.size() > 0) {
					
					for (GalleryObject delete : allDelete) {
						
						// deleteInnerImage catches its own exceptions, so one failed file does not
						// stop the remaining deletions.
						deleteInnerImage(context, Uri.parse(delete.getFilePath()));
					}
				}
        	}
        	
        	ContentValues gameStatusValue = ContentValuesParser.gameRecordDeleteParser(context);
        	// Only this update's outcome decides the returned "success" or "fail"; the results of
        	// the later updates are ignored.
        	afterUpdateThis = CallDBSQLMethod.UpdateDataBaseData(context, gameStatusValue, "user_game_stage_record", "game_id = " + gameId[0]);
        	
        	ContentValues activityValue = ContentValuesParser.gameActRecordDeleteParser(context);
        	CallDBSQLMethod.UpdateDataBaseData(context, activityValue, "activity", "guide_id = " + gameId[0]);
        	
			// The condition is passed with its own leading " WHERE" keyword, unlike the update
			// calls, which take a bare condition.
			CallDBSQLMethod.clearTableData(context, "guide_spot_record", " WHERE guide_id = " + gameId[0]);
        	
        	ContentValues guideValue = new ContentValues();
        	guideValue.put("guide_new",0);
			CallDBSQLMethod.UpdateDataBaseData(context, guideValue, "game_data", "game_id = " + gameId[0]);

			// Puzzle rows are reset only when puzzle data exists for this game. Item answer counts
			// are keyed by the puzzle's own id, not by the game id.
			Puzzle puzzle = CallDBSQLMethod.getPuzzleData(gameId[0]);
			if(puzzle != null){
				CallDBSQLMethod.clearTableData(context, "puzzle_record_data", " where guide_id = " + gameId[0]);
				ContentValues puzzleData = new ContentValues();
				puzzleData.put("puzzle_new", 0);//拼圖破關標記
				puzzleData.put("puzzle_finish", 0);
				puzzleData.put("puzzle_team_reset", 1);//拼圖重置
				CallDBSQLMethod.UpdateDataBaseData(context, puzzleData, "puzzle_data", "guide_id = " + gameId[0]);

				ContentValues puzzleItemData = new ContentValues();
				puzzleItemData.put("answer_count", 0);//拼圖答題紀錄
				CallDBSQLMethod.UpdateDataBaseData(context, puzzleItemData, "puzzle_item_data", "puzzle_id = " + puzzle.getId());
			}
			ContentValues updateData = new ContentValues();
			updateData.put("is_finish", 0);
			updateData.put("time", "");
			CallDBSQLMethod.UpdateDataBaseData(context, updateData, "guide_event_data", "guide_id = " + gameId[0]);

			ContentValues updateRouteData = new ContentValues();
			updateRouteData.put("multiple_route_id", 0);
			updateRouteData.put("status", 0);
			CallDBSQLMethod.UpdateDataBaseData(context, updateRouteData, "guide_multiple_route", "guide_id = " + gameId[0]);
        	
        	return afterUpdateThis ? "success" : "fail";
        }
        
        @Override
        protected void onPostExecute(String result) {

			dldothing.afterDBDeleteGameRecord(result);
			super.onPostExecute(result);
        }
    } 
	
	/**
	 * Deletes the screenshot whose name is taken from the URI, then asks the media scanner to
	 * rescan that path in two ways. It also sends a local "update_gallery" broadcast so that
	 * listeners refresh. Any exception is printed and swallowed.
	 */
	private static void deleteInnerImage(Context context, Uri imageUri) {
		
		try {
			// 刪除相片
			if (imageUri != null) {
				
				FilesFolderDelete.deleteFileDirectory(Constant.SCREENSHOT_FOLDER_INNER_PATH + getFileName(context, imageUri));
				
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				MediaScannerConnection.scanFile(context, new String[] { imageUri.getPath() },
					null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							
							if (path != null){
								
								Log.d("scan complete", path);
							}
						}
				});
				
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_gallery"));
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public static String getFileName(Context context, Uri uri) {

		String result = null;
		if (uri.getScheme().equals("content")) {

			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			// The finally block closes the cursor even if reading the column throws.
			try {
				if (cursor != null && cursor.moveToFirst()) {

					result = cursor.getString(cursor .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				}
			} finally {

				if (cursor != null) {

					cursor.close();
				}
			}
		}
		if (result == null) {

			result = uri.getPath();
			int cut = result.lastIndexOf('/');

			if (cut != -1) {

				result = result.substring(cut + 1);
			}
		}
		return result;
	}
}
