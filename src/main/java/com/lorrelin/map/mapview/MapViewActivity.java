/*
 * Turns accelerometer and magnetometer readings into a compass heading that rotates userFrame. The
 * listeners are registered in onResume and removed in onPause. Each sensor event smooths its own
 * reading into the matching vector field, then recomputes the heading from the latest values of
 * both. The heading in degrees is offset by the display rotation before it is applied.
 */
package com.lorrelin.map.mapview;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.lorrelin.R;
import com.lorrelin.parent.BeaconActivity;

public class MapViewActivity extends BeaconActivity implements SensorEventListener {

	SensorManager sensorManager;
	private Sensor aSensor;
	private Sensor mSensor;
	float[] accelerometerValues = new float[3];
	float[] magneticFieldValues = new float[3];
	/**
	 * Last nonzero heading in degrees; it starts at -999, outside the -180 to 180 range a heading
	 * takes.
	 */
	float formerValues = -999;
	float correction = 0f;

	final float ALPHA = 0.25f; // low-pass smoothing factor

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);

		initialViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerOrientationSensor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterOrientationSensor();
	}

	private void initialViews() {
	}

	public void registerOrientationSensor() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors report to the same onSensorChanged at the frequent SENSOR_DELAY_GAME rate.
		sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregisterOrientationSensor() {
		try {
			sensorManager.unregisterListener(this, aSensor);
			sensorManager.unregisterListener(this, mSensor);
		} catch (IllegalArgumentException e) {
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// The event array is cloned because the framework may reuse it, and the smoothed
			// values are written into the existing field array.
			this.magneticFieldValues = lowPass(event.values.clone(), magneticFieldValues);
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			this.accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
		}
		calculateOrientation();
	}

	public void calculateOrientation() {
		float[] values = new float[3];
		float[] R = new float[9];
		// Until both sensors have reported, one vector still holds its initial zeros. When
		// getRotationMatrix fails it leaves R all zeros, so the azimuth comes out 0 and the check
		// below skips the update.
		SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
		SensorManager.getOrientation(R, values);
		values[0] = (float) Math.toDegrees(values[0]);
		// An azimuth of exactly 0 is treated as no reading and leaves the rotation as it was.
		if (values[0] != 0) {
			formerValues = values[0];

			// Compass adjustment

			int angle = 0;
			int orientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

			// angle assign
			switch (orientation) {
			case Surface.ROTATION_90:
				angle = 90;
				break;
			case Surface.ROTATION_180:
				angle = -180;
				break;
			case Surface.ROTATION_270:
				angle = -90;
				break;
			default:
				angle = 0;
				break;
			}

			// compass Mode Rotation
			if (userFrame != null) {
				// Example: a heading of 30 with the display at ROTATION_90 sets 30 + correction +
				// 90, which is 120 while correction stays 0.
				userFrame.setRotation(formerValues + correction + angle);
			}

		}
	}

	protected float[] lowPass(float[] input, float[] output) {
		if (output == null) {
			return input;
		}
		for (int i = 0; i < input.length; i++) {
			// Moves each value a quarter of the way toward the new reading, so old 10 and new 20
			// give 12.5; the null branch never runs from onSensorChanged because both fields start
			// as arrays.
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

}
