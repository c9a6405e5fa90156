package com.lorrelin.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lorrelin.file.FilesMkdir;

/**
 * Writes a picture of a guide draft into the stage's temp folder on a background thread and
 * reports its "file://" path, or "error".
 */
public class TempDataFilesMkdirAsyntask {
	public static final String TAG = "TempDataFilesMkdirAsyntask";

	static Context context;
	static FilesMkdirMethod dldothing;
	static FilesMkdirTask dlTask;

	public TempDataFilesMkdirAsyntask(Context con, FilesMkdirMethod dothing, int stageId, Bitmap bmp, String imageName) {
		dldothing = dothing;
		context = con;
		dlTask = new FilesMkdirTask(dothing);
		dlTask.execute(stageId, bmp, imageName);
	}

	public interface FilesMkdirMethod {
		void afterFilesMkdir(String result);
	}

	static class FilesMkdirTask extends AsyncTask<Object, Integer, String> {
		private final FilesMkdirMethod method;

		FilesMkdirTask(FilesMkdirMethod method) {
			this.method = method;
		}

		@Override
		protected String doInBackground(Object... arg) {
			// arg[0] is the stage id, arg[1] the bitmap and arg[2] the file name.
			return FilesMkdir.mkdirsTempDataFolder((Integer) arg[0], (Bitmap) arg[1], (String) arg[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			method.afterFilesMkdir(result);
			super.onPostExecute(result);
		}
	}
}
