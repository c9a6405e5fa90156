/*
 * Runs a timed shake game in which accelerometer jolts move a boat toward a target. onCreate loads
 * the stage's boat object, sets the images, registers the sensor, and draws the starting distance
 * and time. onResume re-registers the sensor and starts a one-second Timer, and onPause removes
 * both. Each strong z-axis change flips the boat image, adds 10 to shakeDistance, enlarges the
 * target every 100 units, and refreshes the distance gauge. The timer task ends the stage when
 * time runs out or the distance reaches targetDistance, and either way the stage is marked
 * finished and the activity closes.
 */
package com.lorrelin.playgame;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCRowingBoatObject;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 搖搖小舟遊戲實作
 */
public class GameContentRowingBoatActivity extends GameContentParent implements SensorEventListener{

	private String TAG="GameContentRowingBoatActivity";

	ImageView boat,target,distanceScale;
	TextView time;
	FrameLayout contentFrame;
	/**
	 * Alternates the boat between its two images. It starts false, so the first shake shows image
	 * 2.
	 */
	boolean isShakeImageRight;

	/**
	 * Tick period in milliseconds. With elapsed starting at 30000, a full game is 30 ticks.
	 */
	long INTERVAL = 1000; //每隔多少毫秒執行一次timer
	static final long TIMEOUT = 0; //倒數結束時的剩餘時間，單位毫秒
	/**
	 * Remaining time in milliseconds. It is not reset in onPause or onResume, so a resumed game
	 * continues from where the countdown stopped.
	 */
	long elapsed = 30000;

	int targetDistance = 1000; //目標距離
	int shakeDistance = 0;     //搖動的距離

	/**
	 * Placeholder sizes used until onWindowFocusChanged measures the real frame.
	 */
	int targetFrameWidth=100;
	int targetFrameHeight=100;
	/**
	 * Counts the zoom steps taken; the next enlargement happens when shakeDistance equals
	 * zoomInCount * 100.
	 */
	int zoomInCount;
	boolean firstFocusChanged;

	//進入該GameActivity時，從目前關卡取得本物件
	GCRowingBoatObject rowingBoatObject;
	Timer timer;

	/**
	 * Previous accelerometer sample. While mInitialized is false, the first event only seeds these
	 * values.
	 */
	private float mLastX, mLastY, mLastZ;
	private boolean mInitialized;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	/**
	 * Per-axis change below 2.0 is treated as noise.
	 */
	private final float NOISE = (float) 2.0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_content_rowing_boat);
		setContentType(7);
		mInitialized = false;
		shakeDistance=0;
		zoomInCount=1;
		setBackground();
		initSensor();
		// Initial draw: distance 0 leaves 1000 remaining, which selects angry_000, and 30000 ms
		// shows "30".
		updateDistance(shakeDistance);
		updateTime(elapsed);
		firstFocusChanged=true;

		if(checkFirstTimeTutorial()){
			initialTutorial(
					new afterTutorialCloseMethod(){
						@Override
						public void runAfterClosingTutorial(){
							//執行教學後要執行的方法
						}
					},contentFrame
			);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void setBackground(){
		contentFrame=(FrameLayout)findViewById(R.id.contentFrame);
		time = (TextView) findViewById(R.id.time);
		distanceScale=(ImageView)findViewById(R.id.distanceScale);
		// These views must be found before initialGameContentObjectToView loads images into them.
		boat = (ImageView) findViewById(R.id.boat);
		target=(ImageView)findViewById(R.id.target);
		initialGameContentObjectToView();
	}

	/**
	 * 初始化GameContentObject並設置圖片
	 */
	public void initialGameContentObjectToView(){
		StagePlayObject stagePlayO=StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage());
		rowingBoatObject=stagePlayO.getContentBoat();
		//設置背景圖
		BitmapUtils.setBitmapDrawableByUri(boat,this,rowingBoatObject.getboatImage1());
		BitmapUtils.setBitmapDrawableByUri(target,this,rowingBoatObject.getTargetImage());
		BitmapUtils.setBitmapDrawableByUri(contentFrame,this,rowingBoatObject.getBackgroundImage());
	}

	/**
	 * Initialize Sensor Manager
	 */
	private void initSensor() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The listener is registered here and again in onResume.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * start count down timer
	 */
	private void startGameTimer() {
		// TimerTask runs on the Timer's background thread, so updateTime and stageFinish hand
		// their work to the UI thread.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// After the first tick elapsed is 29000 and the display shows "29".
				elapsed -= INTERVAL;
				updateTime(elapsed);
				// shakeDistance is written by the sensor callback on the main thread and read here
				// on the timer thread.
				if(elapsed <= TIMEOUT || shakeDistance >= targetDistance) {
					//finish this activity
					stageFinish();
					// Cancels only this task; the Timer itself is cancelled in finishGameTimer
					// when onPause runs.
					this.cancel();
				}
			}
		};
		timer = new Timer();
		// First run after a 1000 ms delay, then every 1000 ms. Each onResume builds a new Timer.
		timer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);
	}

	/**
	 *  將Timer關閉
	 */
	public void finishGameTimer(){
		if(timer!=null){
			timer.cancel();
		}
	}

	private void stageFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The success and timeout branches run the same steps, so the stage is marked
				// finished either way.
				if(shakeDistance>=targetDistance){
					GpsMapActivity.isStageFinish=true;
					if(ConversationUtils.checkConversation(GameContentRowingBoatActivity.this,
							StaticVarRestore.gamePlayO.getCurrentStage(),2)){
						//開始轉場
						ConversationUtils.startConversationActivity(GameContentRowingBoatActivity.this,StaticVarRestore.gamePlayO.getCurrentStage(),
								2,
								StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage())
										.getStageImageUri(GameContentRowingBoatActivity.this).toString());

					}
				}else{
					GpsMapActivity.isStageFinish=true;
					if(ConversationUtils.checkConversation(GameContentRowingBoatActivity.this,
							StaticVarRestore.gamePlayO.getCurrentStage(),2)){
						//開始轉場
						ConversationUtils.startConversationActivity(GameContentRowingBoatActivity.this,StaticVarRestore.gamePlayO.getCurrentStage(),
								2,
								StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage())
										.getStageImageUri(GameContentRowingBoatActivity.this).toString());

					}
				}
				// Closing the activity triggers onPause, which unregisters the sensor and cancels
				// the Timer.
				finish();
			}
		});
	}

	private void updateTime(final long remainTime) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Integer division truncates, so 29000 shows "29" and 500 shows "0".
				long temp = remainTime / 1000;
				time.setText(Long.toString(temp));
			}
		});
	}

	private void updateDistance(final int movingDistance) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Remaining distance is clamped at 0 and then banded: 900 or more shows angry_000,
				// 700–899 angry_025, 400–699 angry_050, 100–399 angry_075, and 0–99 angry_100. For
				// example, shakeDistance 350 leaves 650, which selects angry_050.
				int remainDistance = targetDistance - movingDistance;
				if(remainDistance < 0) {
					remainDistance = 0;
				}

				if(remainDistance >= 900) {
					distanceScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentRowingBoatActivity.this, R.drawable.angry_000));
				} else if(remainDistance >= 700) {
					distanceScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentRowingBoatActivity.this, R.drawable.angry_025));
				} else if(remainDistance >= 400) {
					distanceScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentRowingBoatActivity.this, R.drawable.angry_050));
				} else if(remainDistance >= 100) {
					distanceScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentRowingBoatActivity.this, R.drawable.angry_075));
				} else if(remainDistance >= 0) {
					distanceScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentRowingBoatActivity.this, R.drawable.angry_100));
				}
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		if (!mInitialized) {

			mLastX = x;
			mLastY = y;
			mLastZ = z;

			mInitialized = true;

		} else {

			// Absolute change since the previous event on each axis.
			float deltaX = Math.abs(mLastX - x);
			float deltaY = Math.abs(mLastY - y);
			float deltaZ = Math.abs(mLastZ - z);

			// Accelerometer Change value
			int accelX = 0, accelY = 0;

			if (deltaX < NOISE) accelX = -1;
			else if (deltaX == NOISE) accelX = 0;
			else accelX = 1;

			if (deltaY < NOISE) accelY = -1;
			else if (deltaY == NOISE) accelY = 0;
			else accelY = 1;

			if (deltaZ < NOISE) deltaZ = (float) 0.0;

			// The baseline moves to every sample, so each change is measured between consecutive
			// events. A z change above 5.0 counts as a shake; for example, 9.8 followed by 3.5
			// gives 6.3.
			mLastX = x;
			mLastY = y;
			mLastZ = z;

			// trigger shaking event !
			if(deltaZ > 5.0f) {
				if (isShakeImageRight) {
					BitmapUtils.setBitmapDrawableByUri(boat,this,rowingBoatObject.getboatImage1());
					isShakeImageRight = false;
				} else {
					BitmapUtils.setBitmapDrawableByUri(boat,this,rowingBoatObject.getboatImage2());
					isShakeImageRight = true;
				}
				// At 10 per shake, 100 shakes reach the 1000 target.
				shakeDistance +=10;

				// Steps of 10 always land exactly on multiples of 100, so equality works. With
				// targetFrameWidth 600, the first step gives 200 + 40*1 = 240 px and the second
				// 280 px. Once shakeDistance is clamped at 1000, the next threshold of 1100 is
				// never reached.
				if(shakeDistance == zoomInCount * 100) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							targetFrameWidth / 3 + targetFrameWidth / 15 * zoomInCount,targetFrameHeight / 3 + targetFrameHeight / 15 * zoomInCount);
					target.setLayoutParams(layoutParams);
					zoomInCount ++;
					Log.i(TAG, Integer.toString(zoomInCount));
					Log.i(TAG, Integer.toString(targetFrameHeight / 3 + targetFrameHeight / 30 * zoomInCount));
				}

				// Clamping keeps the gauge's remaining distance at no less than 0 and lets the
				// timer's >= check succeed.
				if(shakeDistance >= targetDistance) {
					shakeDistance = targetDistance;
				}

				updateDistance(shakeDistance);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs only on the first focus change, when the frame has real dimensions, unlike in
		// onCreate. For a 900x1500 frame this gives 600x1000, and the target becomes 200x333.
		if(firstFocusChanged==true){
			firstFocusChanged=false;
			targetFrameWidth=contentFrame.getWidth()/3*2;
			targetFrameHeight=contentFrame.getHeight()/3*2;
			target.getLayoutParams().width=targetFrameWidth/3;
			target.getLayoutParams().height=targetFrameHeight/3;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		// Paired with unregisterListener and finishGameTimer in onPause.
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_GAME);
		startGameTimer();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		finishGameTimer();
		super.onPause();
	}
}
