package com.lorrelin.utility;

import android.view.View;

/**
 * A tap within 500 ms of the previous tap fires onDoubleClick. Every tap resets the timer, so
 * three fast taps give single, double, double.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

	// The time in which the second tap should be done in order to qualify as
	// a double click
	private static final long DOUBLE_CLICK_TIME_DELTA = 500;//milliseconds

	long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long clickTime = System.currentTimeMillis();
		if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
			onDoubleClick(v);
		}
		else
			onSingleClick(v);
		lastClickTime = clickTime;
	}

	public abstract void onSingleClick(View v);
	public abstract void onDoubleClick(View v);
}
