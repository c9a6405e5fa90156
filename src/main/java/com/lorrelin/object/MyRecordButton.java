/*
 * Button that exposes two custom drawable states, record and locked, so a state-list background
 * can style it. setRecordWorking and setEnabled update the flags and call refreshDrawableState.
 * That makes the framework rebuild the state array through onCreateDrawableState.
 */
package com.lorrelin.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorrelin.R;

public class MyRecordButton extends Button {
	private static final int[] STATE_RECORD = { R.attr.state_record };
	private static final int[] STATE_LOCKED = { R.attr.state_locked };
	private boolean isWorking = false;
	private boolean isLocked = false;

	public MyRecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRecordButton(Context context) {
		super(context);
	}

	public void setRecordWorking(boolean isWorking)
	{
		this.isWorking = isWorking;
		refreshDrawableState();
	}
	
	public boolean isWorking()
	{
		return this.isWorking;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Locked is always the inverse of enabled, so disabling the button shows the locked state.
		this.isLocked = !enabled;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Add the state to the drawables state array
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		// The two extra slots requested above are what mergeDrawableStates fills here, one for
		// each custom state.
		if (isWorking) {
			mergeDrawableStates(drawableState, STATE_RECORD);
		}

		if (isLocked) {
			mergeDrawableStates(drawableState, STATE_LOCKED);
		}

		return drawableState;
	}
}
