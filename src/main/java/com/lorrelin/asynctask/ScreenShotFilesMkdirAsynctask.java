package com.lorrelin.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lorrelin.file.FilesMkdir;

/**
 * Saves a screenshot as a JPEG on a background thread, into SCREENSHOT_FOLDER_INNER_PATH when
 * inner is true and SCREENSHOT_FOLDER_PATH otherwise, and reports its "file://" path, or "error".
 */
public class ScreenShotFilesMkdirAsynctask {
	public static final String TAG = "ScreenShotFilesMkdirAsynctask";

	static Context context;
	static FilesMkdirMethod dldothing;
	static FilesMkdirTask dlTask;

	public ScreenShotFilesMkdirAsynctask(Context con, FilesMkdirMethod dothing, Bitmap bmp, String fileName, boolean inner) {
		dldothing = dothing;
		context = con;
		dlTask = new FilesMkdirTask();
		dlTask.execute(bmp, fileName, inner);
	}

	public interface FilesMkdirMethod {
		void afterFilesMkdir(String filePath);
	}

	static class FilesMkdirTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... arg) {
			return FilesMkdir.mkdirsScreenShotDataFolder((Bitmap) arg[0], (String) arg[1], (Boolean) arg[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			dldothing.afterFilesMkdir(result);
			super.onPostExecute(result);
		}
	}
}
