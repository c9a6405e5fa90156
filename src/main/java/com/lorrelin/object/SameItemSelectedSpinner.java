package com.lorrelin.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.lorrelin.R;

/**
 * Spinner that also notifies its listener when the current item is chosen again, and adds
 * state_spinner to its drawable state while setSpinner(true) is in effect.
 */
public class SameItemSelectedSpinner extends Spinner {

	private static final int[] STATE_SPINNER = { R.attr.state_spinner };

	private boolean mIsSpinner = false;

	public SameItemSelectedSpinner(Context context) {
		super(context);
	}

	public SameItemSelectedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SameItemSelectedSpinner(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSpinner(boolean spinner) {
		mIsSpinner = spinner;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {

		// One extra slot is reserved so state_spinner can be merged into the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mIsSpinner) {
			mergeDrawableStates(drawableState, STATE_SPINNER);
		}
		return drawableState;
	}

	@Override
	public void setSelection(int position, boolean animate) {
		// Compared before the super call, because that call changes the selected position.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected && getOnItemSelectedListener() != null) {
			// Spinner does not call the OnItemSelectedListener if the same item
			// is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position) {
		// Same reselection handling as the two-argument overload.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected && getOnItemSelectedListener() != null) {
			// Spinner does not call the OnItemSelectedListener if the same item
			// is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}
	}

}
