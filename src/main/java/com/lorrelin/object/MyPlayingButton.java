/*
 * Button that exposes two custom drawable states, playing and locked, so a state-list background
 * can style it. setRecordPlaying and setEnabled update the flags and call refreshDrawableState.
 * That makes the framework call onCreateDrawableState again and merge in whichever states are set.
 */
package com.lorrelin.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorrelin.R;

public class MyPlayingButton extends Button {
	private static final int[] STATE_PLAYING = { R.attr.state_playing };
	private static final int[] STATE_LOCKED = { R.attr.state_locked };
	private boolean isPlaying = false;
	private boolean isLocked = false;

	public MyPlayingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyPlayingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyPlayingButton(Context context) {
		super(context);
	}

	public void setRecordPlaying(boolean isWorking)
	{
		this.isPlaying = isWorking;
		refreshDrawableState();
	}
	
	public boolean isPlaying()
	{
		return this.isPlaying;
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
		if (isPlaying) {
			mergeDrawableStates(drawableState, STATE_PLAYING);
		}

		if (isLocked) {
			mergeDrawableStates(drawableState, STATE_LOCKED);
		}

		return drawableState;
	}
}
