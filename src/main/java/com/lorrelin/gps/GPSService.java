/*
 * Runs a foreground Android service that listens to both the GPS and network location providers
 * and publishes the player's position to the game screens every 1.5 seconds. The two listeners
 * only store the latest fix in fields. A single-thread scheduled tick reads the GPS fix under the
 * service lock, and for some modes falls back to the network fix when GPS reads zero. It then
 * picks a branch by the static service_type, matches the position against stages, map markers or a
 * place destination, and sends the result with the coordinates as a local broadcast; some branches
 * also move a marker in a map WebView through a main-thread handler. A GPS fix not renewed during
 * a tick is zeroed, so zero coordinates mean "no recent fix" throughout.
 */
package com.lorrelin.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.creategame.CreateFrame;
import com.lorrelin.map.FreePuzzleMap;
import com.lorrelin.map.GpsFreePuzzleMap;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.map.GpsPuzzleMap;
import com.lorrelin.map.OnlinePuzzleMap;
import com.lorrelin.map.TreasureMixMap;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.StageObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCPlaceObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.talkback.EBTEntry;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GPSService extends Service {

	public static final String TAG = "GPSService";
	//debug用參數----------------------------------------
	//debugIndex 為模擬目前當前的關卡順序，
	//改成-1 就回到正常模式
	public static int debugIndex = -1;
	//---------------------------------------------------

	public static LocationManager lm;
	/**
	 * These are static so the same instances passed to requestLocationUpdates are still reachable
	 * in onDestroy, which must hand removeUpdates the exact registered listener objects.
	 */
	public static MyGpsLocationListener mGpsLocationListener;
	public static MyInternetLocationListener mInternetLocationListener;
	Intent intent;
	Bundle data;
	public static boolean gps_open = true;
	/**
	 * These hold the latest GPS (g) and network (i) fixes, with zero meaning no fix. The GPS
	 * values are read and written only inside synchronized(GPSService.this); the network values
	 * are written without a lock.
	 */
	private Double gLongitude = 0., iLongitude = 0.;
	private Double gLatitude = 0., iLatitude = 0.;
	private Float gAltitude = 0f, iAltitude = 0f;
	/**
	 * This counts accepted GPS fixes. The tick copies it along with the position, and at the end
	 * of the tick it clears the GPS position only if the count has not moved, so a fix that
	 * arrives mid-tick is kept for the next tick.
	 */
	private int gFixCount = 0;
 	public static Double temp_longitude, temp_latitude; // send filter use
	public static Float temp_altitude; // send filter use

	/**
	 * This counts ticks since the executor started. Reporting begins once it passes 2, which is
	 * the third tick, 1500 + 2 × 1500 = 4500 ms after the executor is scheduled.
	 */
	int waitTime = 0;
	/**
	 * These are false when the last requestLocationUpdates call for that provider threw;
	 * checkProviderStatus retries on each tick until a call succeeds.
	 */
	boolean gpsAvailable = true;
	boolean networkAvailable = true;
	/**
	 * This is sent as provider_check: true when the tick reports the GPS fix, false when it fell
	 * back to the network fix.
	 */
	boolean gpsOrNetwork = false;

	/**
	 * When true, the next tick of the FROM_LINEAR_PUZZLE, FROM_GPS_FREE_PUZZLE or FROM_GPS_GUIDE
	 * branch sends one dirFilter broadcast and sets the flag back to false.
	 */
	public static boolean updateDir = false;
	/**
	 * The handler is created while the service is constructed, which Android does on the main
	 * thread, so it posts to the main looper. runOnUiThread depends on this because WebView calls
	 * must run on the UI thread, while ticks run on the executor thread.
	 */
	Handler handler = new Handler();
	private void runOnUiThread(Runnable runnable){
		handler.post(runnable);
	}
	// Service Behavior Control
	ScheduledExecutorService ses;
	/**
	 * This guards the one-time setup in onStartCommand, so repeated start requests do not register
	 * the listeners or create another executor.
	 */
	boolean startLocation;

	// Service Type
	public static int service_type;

	/**
	 * These are the values of the SERVICE_SOURCE extra that startForegroundWithNotification maps
	 * to notification targets; the tick compares service_type against the same numbers.
	 */
	public static final int FROM_EBT_HOME = 0;
	public static final int FROM_MIX_GUIDE = 1;
	public static final int FROM_LINEAR_PUZZLE = 2;
	public static final int FROM_FREE_PUZZLE = 3;
	public static final int FROM_GPS_LINEAR_PUZZLE = 4;
	public static final int FROM_GPS_FREE_PUZZLE = 5;
	public static final int FROM_GPS_GUIDE = 6;

	public static final String SERVICE_SOURCE = "service_source";
	@Override
	public void onCreate() {
		super.onCreate();
		startLocation = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * 在新api中 startForeground須加上channelId
	 */
	private Notification getNotification(Class useActivity, String type)
	{
		Notification.Builder builder = null;
		String intent_text = "";
		String intent_head = "";
		// Only the "Puzzle" type gets the game-in-progress title and the puzzle tip; every other
		// type gets the guide texts.
		if("Puzzle".equals(type))
		{
			intent_head = getString(R.string.game_in_progress);
			intent_text = getString(R.string.resume_tips_puzzle);
		}
		else {
			intent_text = getString(R.string.resume_tips);
			intent_head = getString(R.string.guide_in_progress);
		}

		NotificationManager manager = (NotificationManager) GPSService.this.getSystemService(NOTIFICATION_SERVICE);
		// Android 8.0 and above require a channel. Creating a channel with an id that already
		// exists adds no second channel, so this runs on every start.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.guide_in_progress); // set channel id & name

			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel("ch_map_bg_ongoing", channelName, importance);

			// A null sound keeps the ongoing notification silent each time it is posted again.
			channel.setSound(null, null);

			manager.createNotificationChannel(channel);

			builder = new Notification.Builder(GPSService.this);
			builder = builder.setContentTitle(intent_head)
					.setContentText(intent_text)
					.setSmallIcon(R.drawable.app_icon_white)
					.setLargeIcon(GetRecyclableBitmap.img_catch(GPSService.this, R.drawable.p_logo_rgb_color_tylpe01))
					.setChannelId("ch_map_bg_ongoing");

		}
		else{
			builder = new Notification.Builder(GPSService.this);
			builder = builder.setContentTitle(intent_head)
					.setContentText(intent_text)
					.setSmallIcon(R.drawable.app_icon_white)
					.setLargeIcon(GetRecyclableBitmap.img_catch(GPSService.this, R.drawable.p_logo_rgb_color_tylpe01));
		}

		// SINGLE_TOP together with CLEAR_TOP brings a running instance of the target activity
		// forward and removes the activities above it, instead of stacking a new copy.
		Intent intent = new Intent(this, useActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so a tap
		// opens the activity chosen for this start.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setOngoing(true);
		builder.setAutoCancel(true);
		Notification notification = builder.build();

		return notification;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is stored first because startForegroundWithNotification reads the SERVICE_SOURCE
		// extra from this field, and it runs on every start so the notification follows the latest
		// source.
		this.intent = intent;
		startForegroundWithNotification();
		if (!startLocation) {
			startLocation = true;
			// instantiate location listener
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			mGpsLocationListener = new MyGpsLocationListener();
			mInternetLocationListener = new MyInternetLocationListener();

			// requestLocationUpdates throws when location permission is missing or the provider
			// does not exist. Recording the failure lets checkProviderStatus retry it from the
			// tick.
			try{
				// This is called on the main thread without a looper argument, so the callbacks
				// arrive on the main looper. An interval of 1000 ms and a distance of 0 m ask for
				// an update every second whether or not the device moves.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGpsLocationListener);
				gpsAvailable = true;
			}catch (Exception e){
				Log.e(TAG, "Gps Provider Error: " + e.toString());
				gpsAvailable = false;
			}

			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mInternetLocationListener);
				networkAvailable = true;
			}catch (Exception e){
				Log.e(TAG, "Network Provider Error: " + e.toString());
				networkAvailable = false;
			}

			// Zero is the no-fix value the tick tests for, so reporting starts from no fix.
			gLongitude = 0.;
			gLatitude = 0.;
			iLongitude = 0.;
			iLatitude = 0.;
			// The tick executor is created only here, behind startLocation, so each service
			// instance has one executor.
			sendHttpRequest();
		}

		// The default return value is START_STICKY, so the system may restart a killed service
		// with a null intent, which then takes the default notification branch.
		return super.onStartCommand(intent, flags, startId);
	}

	private void startForegroundWithNotification()
	{
		// Below Android 8.0 the service is never moved to the foreground and no notification is
		// posted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String type = "";
			int source = -1;
			Class useActivity;
			if(intent != null)
				source = intent.getIntExtra(SERVICE_SOURCE, -1);
			// An intent without the extra, or a null intent, gives -1 and takes the default
			// branch.
			switch (source)
			{
				case FROM_EBT_HOME:
					type = "Guide";
					useActivity = EBTEntry.class;
					break;
				case FROM_MIX_GUIDE:
					type = "Guide";
					useActivity = TreasureMixMap.class;
					break;
				case FROM_LINEAR_PUZZLE:
					type = "Puzzle";
					useActivity = OnlinePuzzleMap.class;
					break;
				case FROM_FREE_PUZZLE:
					type = "Puzzle";
					useActivity = FreePuzzleMap.class;
					break;
				case FROM_GPS_LINEAR_PUZZLE:
					type = "Puzzle";
					useActivity = GpsPuzzleMap.class;
					break;
				case FROM_GPS_FREE_PUZZLE:
					type = "Puzzle";
					useActivity = GpsFreePuzzleMap.class;
					break;
				case FROM_GPS_GUIDE:
					type = "Guide";
					useActivity = GpsMapActivity.class;
					break;
				default:
					useActivity = getApplicationContext().getClass();
					type = "Guide";
			}
			// Reusing one id makes each repeated startForeground call replace the same notification.
			startForeground(Constant.NOTIFICATION_ID_MAP_GPS, getNotification(useActivity, type));
			Log.e("startForeground", "startForeground");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These remove the same listener instances that were registered in onStartCommand or
		// checkProviderStatus.
		lm.removeUpdates(mGpsLocationListener);
		lm.removeUpdates(mInternetLocationListener);
		// ses is null if onStartCommand never reached sendHttpRequest. shutdownNow stops future
		// ticks and tries to interrupt a tick that is running.
		if(ses != null && !ses.isShutdown()){
			ses.shutdownNow();
		}
	}

	/**
	 * This runs on the executor thread, which has no Looper, so each call passes the main looper
	 * explicitly; without it, requestLocationUpdates would throw. A provider that registered
	 * successfully is never registered again.
	 */
	private void checkProviderStatus(){
		if(!gpsAvailable){
			try{
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGpsLocationListener, Looper.getMainLooper());
				gpsAvailable = true;
			}catch (Exception e){
				Log.e(TAG, "Gps Provider Error: " + e.toString());
				gpsAvailable = false;
			}
		}
		if(!networkAvailable){
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mInternetLocationListener, Looper.getMainLooper());
				networkAvailable = true;
			}catch (Exception e){
				Log.e(TAG, "Network Provider Error: " + e.toString());
				networkAvailable = false;
			}
		}
	}
	/**
	 * This is a scratch range in degrees shared by the three nearest-match methods, each of which
	 * resets it to 0.0002 before scanning.
	 */
	double distanceAdjust = 0.;
	private void sendHttpRequest() {
        // A single thread runs the ticks one at a time, first after 1500 ms and then every 1500
        // ms. With scheduleAtFixedRate, any exception that escapes run cancels all later ticks.
        ses = Executors.newScheduledThreadPool(1);
        ses.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

				//定時檢查，註冊失敗的 provider 重新註冊
				checkProviderStatus();
				waitTime++;
                // start reporting after the first few ticks
                if (waitTime > 2) {

                    temp_longitude = 0.;
                    temp_latitude = 0.;
                    temp_altitude = 0f;


                    // This debug jump puts the GPS position on the stage at debugIndex for one
                    // tick and resets debugIndex to -1. Unless a real fix arrives during the tick,
                    // the reset at the end of the tick zeroes that position again.
                    if (Constant.gpsDebug && debugIndex != -1) {

                        StagePlayObject sO = StaticVarRestore.gamePlayO.getStageList().get(debugIndex);
                        gLongitude = sO.getGpsLong();
                        gLatitude = sO.getGpsLat();
                        debugIndex = -1;
                    }
                    int readFixCount;
                    // The snapshot is taken under the same lock the GPS listener uses, so the
                    // longitude, latitude, altitude and fix count all come from one fix.
                    synchronized (GPSService.this) {
                        temp_longitude = gLongitude;
                        temp_latitude = gLatitude;
                        temp_altitude = gAltitude;
                        readFixCount = gFixCount;
                    }

					gpsOrNetwork = true;

					//如果是線性偵測的地圖且Gps 失效就要改成用 internet 的值去偵測比較合理
					if ((service_type == FROM_LINEAR_PUZZLE
							|| service_type == FROM_GPS_LINEAR_PUZZLE
							|| service_type == FROM_GPS_FREE_PUZZLE
							|| service_type == FROM_GPS_GUIDE)
							&& temp_longitude == 0 && temp_latitude == 0) {
						// This is the network fallback. For any other service_type, including 1
						// and 3 tested below, a zero GPS position is reported as 0, 0.
						temp_longitude = iLongitude;
						temp_latitude = iLatitude;
						temp_altitude = iAltitude;
						gpsOrNetwork = false;
					}

                    // There is one bundle per tick. Because service_type holds a single value and
                    // the branches test distinct numbers, at most one branch below fills and sends
                    // it.
                    data = new Bundle();
					data.putBoolean("provider_check", gpsOrNetwork);
                    // The literal 1 equals FROM_MIX_GUIDE. This branch sends myFilter with the
                    // position, the altitude and the checkStageGPS verdict.
                    if (service_type == 1) {
                            intent = new Intent("myFilter");
                            data.putDouble("Long", temp_longitude);
                            data.putDouble("Lat", temp_latitude);
                            data.putFloat("alt", temp_altitude);
                            data.putString("result", checkStageGPS());
                            intent.putExtra("data", data);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                    // 3 is the place mini-game (GameContentPlaceActivity), which waits for the
                    // player to reach its place.
                    if (service_type == 3) {
                            // Unlike myFilter, this broadcast carries no altitude; its result is
                            // the checkPlaceGPS verdict.
                            intent = new Intent(Constant.GAME_CONTENT_FILTER);
                            data.putDouble("Long", temp_longitude);
                            data.putDouble("Lat", temp_latitude);
                            data.putString("result", checkPlaceGPS());
                            intent.putExtra("data", data);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                    // The result is the marker id from getGpsMarkerNum, or -1 when no eligible
                    // marker is within range.
                    if (service_type == FROM_GPS_LINEAR_PUZZLE) {

						// This debug override reports the first stage's coordinates instead of the
						// real fix. It also writes gLongitude and gLatitude, which the reset at
						// the end of the tick zeroes unless a new fix arrived.
						if(Constant.gpsPlayGameFirstStageDebug) {
							gLongitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLong();
							gLatitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLat();
							temp_longitude = gLongitude;
							temp_latitude = gLatitude;
						}
                        intent = new Intent("stageFilter");
                        data.putInt("result", getGpsMarkerNum());
                        data.putDouble("Long", temp_longitude);
                        data.putDouble("Lat", temp_latitude);
                        intent.putExtra("data", data);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
					if (service_type == FROM_LINEAR_PUZZLE) {
						if(Constant.gpsPlayGameFirstStageDebug) {
							gLongitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLong();
							gLatitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLat();
							temp_longitude = gLongitude;
							temp_latitude = gLatitude;
						}

						// Latitude comes first in the markMove call, and the doubles use Java's
						// default formatting: latitude 25.0330 and longitude 121.5654 give
						// markMove(25.033,121.5654).
						String MarkMoveURL = "javascript:markMove(" + temp_latitude + "," + temp_longitude + ")";
						// The script is queued only once GpsMapActivity reports its WebView ready;
						// loadUrl then runs later on the main thread with the captured string.
						if(GpsMapActivity.webviewReady){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GpsMapActivity.googleMapWebView.loadUrl(MarkMoveURL);
								}
							});
						}
						intent = new Intent("stageFilter");
						// The result here is the nearest in-range stage's spot key id, not its
						// list index, or -1 when no stage is in range.
						data.putInt("result", getGpsSpotKeyId());
						data.putDouble("Long", temp_longitude);
						data.putDouble("Lat", temp_latitude);
						intent.putExtra("data", data);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						if(updateDir)
						{
							updateDir = false;
							if(service_type == FROM_LINEAR_PUZZLE) {
								Intent dirIntent = new Intent("dirFilter");
								Bundle dirData = new Bundle();
								dirData.putDouble("Lat", temp_latitude);
								dirData.putDouble("Long", temp_longitude);
								dirIntent.putExtra("data", dirData);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dirIntent);
							}
						}

					}
					if (service_type == FROM_GPS_FREE_PUZZLE) {
						if(Constant.gpsPlayGameFirstStageDebug) {
							gLongitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLong();
							gLatitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLat();
							temp_longitude = gLongitude;
							temp_latitude = gLatitude;
						}

						String MarkMoveURL = "javascript:markMove(" + temp_latitude + "," + temp_longitude + ")";
						// This branch drives GpsPuzzleMap's WebView, while the FROM_GPS_GUIDE
						// branch below drives GpsFreePuzzleMap's.
						if(GpsPuzzleMap.webviewReady){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GpsPuzzleMap.googleMapWebView.loadUrl(MarkMoveURL);
								}
							});
						}
						intent = new Intent("stageFilter");
						// The result is the index of the nearest in-range stage in the stage list,
						// or -1.
						data.putInt("result", getGpsFindingStageNum());
						data.putDouble("Long", temp_longitude);
						data.putDouble("Lat", temp_latitude);
						intent.putExtra("data", data);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						if(updateDir)
						{
							updateDir = false;
							if(service_type == FROM_GPS_FREE_PUZZLE) {
								Intent dirIntent = new Intent("dirFilter");
								Bundle dirData = new Bundle();
								dirData.putDouble("Lat", temp_latitude);
								dirData.putDouble("Long", temp_longitude);
								dirIntent.putExtra("data", dirData);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dirIntent);
							}
						}
					}
					if (service_type == FROM_GPS_GUIDE) {
						if(Constant.gpsPlayGameFirstStageDebug) {
							gLongitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLong();
							gLatitude = StaticVarRestore.gamePlayO.getStageList().get(0).getGpsLat();
							temp_longitude = gLongitude;
							temp_latitude = gLatitude;
						}

						String MarkMoveURL = "javascript:markMove(" + temp_latitude + "," + temp_longitude + ")";
						if(GpsFreePuzzleMap.webviewReady){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GpsFreePuzzleMap.googleMapWebView.loadUrl(MarkMoveURL);
								}
							});
						}
						intent = new Intent("stageFilter");
						data.putInt("result", getGpsFindingStageNum());
						data.putDouble("Long", temp_longitude);
						data.putDouble("Lat", temp_latitude);
						intent.putExtra("data", data);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						if(updateDir)
						{
							updateDir = false;
							if(service_type == FROM_GPS_GUIDE) {
								Intent dirIntent = new Intent("dirFilter");
								Bundle dirData = new Bundle();
								dirData.putDouble("Lat", temp_latitude);
								dirData.putDouble("Long", temp_longitude);
								dirIntent.putExtra("data", dirData);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dirIntent);
							}
						}
					}
                    // clear the GPS fix so the next tick can detect a missing update
                    synchronized (GPSService.this) {
                        // The position is cleared only when no fix came in during this tick.
                        // Altitude is left unchanged, and the network values are never cleared, so
                        // the fallback reports the last network fix however old it is.
                        if (gFixCount == readFixCount) {
                            gLongitude = 0.;
                            gLatitude = 0.;
                        }
                    }
                }
 		    }
        }, 1500, 1500, TimeUnit.MILLISECONDS);// 以这个频率进行调度
	}

	//use new gps strategy, always find nearest stage
	private int getGpsFindingStageNum() {
		ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
		double distance = -1;
		int position = -1;
		double lon_damp = 0;
		double lat_damp = 0;
		// A stage with a positive detect range replaces the range, and the replacement carries
		// over. A stage without its own range is tested against the last positive range before it
		// in the list, or 0.0002 when there is none.
		distanceAdjust = 0.0002;
		for (StagePlayObject sO : stageList) {
			double lon_dis = Math.abs(temp_longitude - sO.getGpsLong());
			double lat_dis = Math.abs(temp_latitude - sO.getGpsLat());
			if(sO.getGpsDetectRange() > 0)
				distanceAdjust = sO.getGpsDetectRange();
			// This is a square box in degrees on each axis. 0.0002 degrees of latitude is about 22
			// m, while a degree of longitude shrinks with latitude, so at latitude 25 the
			// east-west side is about 20 m.
			if (lon_dis < distanceAdjust && lat_dis < distanceAdjust) {
				// Both damping terms are 0, so this is plain Euclidean distance in degrees:
				// offsets of 0.0001 and 0.0001 give about 0.000141.
				double tempDistance = Math.sqrt(
						((lon_dis / (1 - lon_damp)) * (lon_dis / (1 - lon_damp))) + ((lat_dis / (1 - lat_damp)) * (lat_dis / (1 - lat_damp))));
				// The strict less-than keeps the earlier stage on ties. The method returns -1 when
				// the list is empty or no stage is in range.
				if (distance == -1 || tempDistance < distance) {
					position = stageList.indexOf(sO);
					distance = tempDistance;
				}
			}
		}
		return position;
	}

	/**
	 * This runs the same scan and range carry-over as getGpsFindingStageNum, but returns the
	 * winning stage's spot key id.
	 */
	private int getGpsSpotKeyId() {
		ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
		double distance = -1;
		int keyId = -1;
		double lon_damp = 0;
		double lat_damp = 0;
		distanceAdjust = 0.0002;
		for (StagePlayObject sO : stageList) {
			double lon_dis = Math.abs(temp_longitude - sO.getGpsLong());
			double lat_dis = Math.abs(temp_latitude - sO.getGpsLat());
			if(sO.getGpsDetectRange() > 0)
				distanceAdjust = sO.getGpsDetectRange();
			if (lon_dis < distanceAdjust && lat_dis < distanceAdjust) {
				double tempDistance = Math.sqrt(
						((lon_dis / (1 - lon_damp)) * (lon_dis / (1 - lon_damp))) + ((lat_dis / (1 - lat_damp)) * (lat_dis / (1 - lat_damp))));
				if (distance == -1 || tempDistance < distance) {
					distance = tempDistance;
					keyId = sO.getSpotKeyId();
				}
			}
		}
		return keyId;
	}

	/**
	 * This scans every marker on every map and returns the id of the nearest in-range marker whose
	 * detect type is 1, or -1 when there is none.
	 */
	private int getGpsMarkerNum() {
		distanceAdjust = 0.0002;
		ArrayList<MapObject> maplist = StaticVarRestore.gamePlayO.getMapArray();
		int markerId = -1;
		double distance = -1;
		double lon_damp = 0;
		double lat_damp = 0;


		if (maplist != null) {
			for (MapObject mO : StaticVarRestore.gamePlayO.getMapArray()) {
				for (MapMarkerObject mMO : mO.getMapMarkerList()) {

					if (mMO.getMarkerDetectType() == 1) {

						// In puzzle mode, a marker tied to a stage in memory is used only when
						// that stage is flagged for detection. A marker with no stage in memory is
						// skipped when the database holds stage data for it, so it is used only
						// when no stage exists for it anywhere.
						if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {

							//以pgs來做解謎的方式，marker屬於stage_data_base的還是要進行裝置偵測,沒有再資料裡的，直接使用gps執行
							StagePlayObject sO = StaticVarRestore.gamePlayO.getStageByMarkerId(mMO.getMarkerId());
							if (sO != null) {
								if(!sO.getForDetection())
									continue;
							} else {

								if (CallDBSQLMethod.getStageDataByMarker(this, mMO.getMarkerId()) != null)
									continue;
							}

						}


						double lon_dis = Math.abs(temp_longitude - mMO.getMarkerGpsLong());
						double lat_dis = Math.abs(temp_latitude - mMO.getMarkerGpsLat());
						// As with stages, a positive marker range replaces distanceAdjust for this
						// marker and for every later marker in the scan.
						if(mMO.getMarkerGpsRange() > 0)
							distanceAdjust = mMO.getMarkerGpsRange();
						if (lon_dis < distanceAdjust && lat_dis < distanceAdjust) {

							double tempDistance = Math.sqrt(
									((lon_dis / (1 - lon_damp)) * (lon_dis / (1 - lon_damp))) + ((lat_dis / (1 - lat_damp)) * (lat_dis / (1 - lat_damp))));


							if (distance == -1 || tempDistance < distance) {
								markerId = mMO.getMarkerId();
								distance = tempDistance;
							}

						}
					}
				}
			}
		}

		return markerId;
	}

	private String checkStageGPS() {
		// The result defaults to "success", so a position near no stage also returns "success".
		String case_response = "success";
		// With gpsDebug on, the check is skipped and every tick reports "success".
		if (Constant.gpsDebug) {
		} else {
			if (StaticVarRestore.gameO != null)
				if (StaticVarRestore.gameO.getStageList().size() > 0) {
					for (int i = 0; i < StaticVarRestore.gameO.getStageList().size(); i++) {
						// Stage coordinates are strings that are parsed on every tick. A string
						// Double.valueOf cannot parse throws NumberFormatException, which escapes
						// the tick.
						double lon_dis = Math.abs(temp_longitude - Double.valueOf(StaticVarRestore.gameO.getStageList().get(i).getStageLong()));
						double lat_dis = Math.abs(temp_latitude - Double.valueOf(StaticVarRestore.gameO.getStageList().get(i).getStageLat()));

						if (lon_dis < 0.0002 && lat_dis < 0.0002) {
							// Only the first stage in range decides: being near stage 2 while
							// CreateFrame.currentStageListPosition is 1 gives "fail", and being
							// near stage 1 gives "success".
							if (i != CreateFrame.currentStageListPosition) {
								case_response = "fail";
								break;
							} else
								case_response = "success";
						}
						//既然有match到就跳出
						if (lon_dis < 0.0002 && lat_dis < 0.0002) {

							break;
						}

					}
				}
		}
		return case_response;
	}

	/**
	 * "success" when the position is within 0.0002 degrees of the place the current stage's place
	 * mini-game sends the player to, else "fail".
	 */
	private String checkPlaceGPS() {
		// gamePlayO.getCurrentStage() is used as a list index and looked up on every tick, so a
		// change of current stage moves the destination on the next tick.
		GCPlaceObject place = StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).getContentMove();
		if (Math.abs(temp_longitude - place.getDestinationGpsLong()) < 0.0002 && Math.abs(temp_latitude - place.getDestinationGpsLat()) < 0.0002)
			return "success";
		return "fail";
	}

	/**
	 * This listener stores each accepted GPS fix under the service lock and increments gFixCount,
	 * so the tick can tell fresh fixes from stale ones.
	 */
	private class MyGpsLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// get lng and lat
			if (location != null) {

				// Fixes from a mock provider are dropped unless Constant.antiCheatDebug is on.
				if (Constant.antiCheatDebug || !location.isFromMockProvider()) {
					synchronized (GPSService.this) {
						gLongitude = location.getLongitude();
						gLatitude = location.getLatitude();
						gAltitude = (float) location.getAltitude();
						gFixCount++;
					}
				}

			}

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

	}

	/**
	 * This listener keeps the latest network fix for the tick's fallback. Unlike the GPS listener,
	 * it writes without the lock, keeps no fix count, and drops mock fixes under the same
	 * antiCheatDebug rule.
	 */
	private class MyInternetLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// get lng and lat
			if (location != null) {

				if (Constant.antiCheatDebug || !location.isFromMockProvider()) {
					iLongitude = location.getLongitude();
					iLatitude = location.getLatitude();
					iAltitude = (float) location.getAltitude();
				}

			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

	}

	/**
	 * This reads distance_adjust from the default shared preferences and keeps the value only
	 * within 0 to 20: 7 stays 7, while 25 or -3 become 0.
	 */
	public int getDistanceAdjust() {
		int distance_key = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("distance_adjust", 0);
		return distance_key <= 20 && distance_key >= 0 ? distance_key : 0;
	}
}
