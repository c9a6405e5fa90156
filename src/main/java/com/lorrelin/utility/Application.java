/*
 * Sets up process-wide services when the app starts: Firebase, the folder paths in Constant, a
 * Picasso singleton with a large memory cache and address rewriting, and a default uncaught
 * exception handler. Crashes are recorded to Crashlytics with the stored user id. On Android O and
 * later they are then passed to the previous default handler, while on older versions the process
 * exits with status 1.
 */
package com.lorrelin.utility;

import android.net.Uri;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrelin.network.MySingleton;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Application extends MultiDexApplication{
	@Override
	public void onCreate() {
		super.onCreate();
		// FirebaseInitProvider does this on a device; hosts that run no providers need it here
		FirebaseApp.initializeApp(this);
		Constant.initialFolderPath(this);
		// The memory cache holds at most 50000000 bytes, about 48 MB.
		// Web addresses go through the server address setting, as the network layer's do.
		Picasso picasso = new Picasso.Builder(this).memoryCache(new LruCache(50000000)).downloader(new UrlConnectionDownloader(this) {
			@Override
			protected HttpURLConnection openConnection(Uri path) throws IOException {
				return super.openConnection(Uri.parse(MySingleton.rewriteUrl(path.toString())));
			}
		}).build();
		// Picasso lets the singleton be set only once and throws IllegalStateException after that.
		// The exception is ignored, so the first instance stays in use.
		try {
			Picasso.setSingletonInstance(picasso);
		} catch (IllegalStateException e) {

		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The previous handler is captured before it is replaced, so the new handler can pass
			// the crash on after recording it.
			final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(final Thread t, final Throwable e) {
					handleUncaughtException(false,e);
					defaultHandler.uncaughtException(t, e);
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(handler);
		} else {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					handleUncaughtException(true,ex);
				}
			});
		}

	}


	public void handleUncaughtException(Boolean doSystemExit,Throwable ex) {
		ex.printStackTrace();
		String userId;
		// Loads user token data before tempUserId is read; a value of zero or less is reported as
		// NoUser.
		CallDBSQLMethod.getUserTokenData(this);
		if(StaticVarRestore.tempUserId > 0) {
			userId = Long.toString(StaticVarRestore.tempUserId);
		}else{
			userId = "NoUser";
		}
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setUserId(userId);

		// Non-fatal（非致命性的錯誤）
		crashlytics.recordException(ex);
		// Only the pre-O path asks to exit, because no earlier handler is called there to end the
		// process.
		if(doSystemExit) {
			System.exit(1);
		}
	}
}
