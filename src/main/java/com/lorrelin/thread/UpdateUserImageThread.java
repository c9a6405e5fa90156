/*
 * Uploads a new profile picture on a background thread and reports "success" or "fail" to a
 * callback the caller supplies. createNewThread stores the callback in the static method field.
 * The thread saves the picked image as the local icon file, uploads it for the current user, and
 * on success writes the user row with a timestamped image address before reloading user data. The
 * static handler then reads the message text and calls whatever callback is stored at that moment,
 * so a second call made before the first finishes receives both results.
 */
package com.lorrelin.thread;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.UploadToServer;
import com.lorrelin.object.UserObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class UpdateUserImageThread{
	private final static String TAG = "UpdateUserImageThread";

	public static ArrayList<NameValuePair> updateParams;

	public static UploadUserImageMethod method;
	
	public interface UploadUserImageMethod{
		public void doAfterUploadUserImageFinish(String result);
	}
	
	public static void createNewThread(final Context con ,UploadUserImageMethod dothing,final Uri imageUri) {
		method = dothing;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String message = "fail";
				try {
					if(StaticVarRestore.userO != null) {
						// The local icon file is written before the upload, and
						// uploadUserImageFile receives only the context and the user id.
						FilesMkdir.mkdirsUserLocalIconFile(GetRecyclableBitmap.img_catch(con, imageUri));
					}
					String result = UploadToServer.uploadUserImageFile(con , StaticVarRestore.userO.getUserId());
					// This is a substring match, so any server reply containing "success" counts.
					// Any other reply, or any exception below, sends "fail".
					if (result.contains("success")) {
						long unixTime = System.currentTimeMillis();
						UserObject userO = StaticVarRestore.userO;
						// gap_version takes the friend list data version read from the database.
						int dbVersion = CallDBSQLMethod.getDBFriendListDataVersion(con);
						ContentValues tempValue = new ContentValues();
						tempValue.put("user_token", userO.getUserToken());
						tempValue.put("user_name", userO.getUserName());
						tempValue.put("user_intro", userO.getUserIntro());
						tempValue.put("user_image_uri", userO.getUserImageUri());
						// the timestamp query forces image caches to reload the new picture
						String finalUserImageName = "https://storage.example/user/" + userO.getUserId()+"/user_"+ userO.getUserId() +".jpg"+"?" +unixTime;
						tempValue.put("user_image", finalUserImageName);
						tempValue.put("gap_version", dbVersion);
						CallDBSQLMethod.UpdateDataBaseData(con, tempValue,"user_data",null);
						// The in-memory user keeps the address without the timestamp query, while
						// the database row keeps the timestamped one.
						finalUserImageName = "https://storage.example/user/" + userO.getUserId()+"/user_"+ userO.getUserId() +".jpg";
						StaticVarRestore.userO.setUserImage(finalUserImageName);
						CallDBSQLMethod.getUserTokenData(con);
						// The handler never reads the what value 1; only the object text decides
						// the argument passed to the callback.
						Message msg = handler.obtainMessage(1, "success");
						handler.sendMessage(msg);
					}
					else{
						Message msg = handler.obtainMessage(1, message);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					Message msg = handler.obtainMessage(1, message);
					handler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			Log.i(TAG,result);
			if(result.equals("success")){
				method.doAfterUploadUserImageFinish("success");
			}else{
				method.doAfterUploadUserImageFinish("fail");
			}

		}
	};
}
