/*
 * Shows a list of prebuilt item views inside a LinearLayout and highlights one of them. The
 * constructor empties the container, appends every view with its list index as its id, and resets
 * all highlights. setViewClickBackground later turns the chosen item's frame and number image on.
 * getViewId maps a view id back to its index, which works because addScrollView assigned those
 * ids. The last view always ends with the add-item frame background.
 */
package com.lorrelin.creategame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrelin.R;

import java.util.ArrayList;

public class GameReviewAdapter {

	ArrayList <View> mViewList;
	private Context mContext;
	LinearLayout mScrollView;

	public GameReviewAdapter(Context con, ArrayList <View> viewList, LinearLayout scrollView) {
		this.mContext = con;
		this.mViewList = viewList;
		this.mScrollView = scrollView;
		// Old children are removed first so that repeated construction does not stack copies,
		// because a view that still has a parent cannot be added again.
		deleteScrollView();
		addScrollView();
		setAllViewClickBackgroundClear();
	}

	public int getCount() {

		return mViewList.size();
	}

	public void setViewClickBackground(int currentOrder) {

		for(int i = 0; i < mViewList.size(); i++) {
			FrameLayout imageFrame = (FrameLayout)mViewList.get(i).findViewById(R.id.gameReviewFrame);
			// For example, with three views and currentOrder 1, view 1 gets the on frame and views
			// 0 and 2 the off frame, while an index outside the list leaves all of them off.
			if(i == currentOrder) {

				imageFrame.setBackgroundResource(R.drawable.stage_bg_on);
			} else {
				imageFrame.setBackgroundResource(R.drawable.stage_bg_off);
			}
		}
		for(int i = 0; i < mViewList.size(); i++) {
			ImageView imageFrame = (ImageView)mViewList.get(i).findViewById(R.id.orderImage);
			if(i == currentOrder) {
				imageFrame.setBackgroundResource(R.drawable.stage_number_on);
			} else {
				imageFrame.setBackgroundResource(R.drawable.stage_number_off);
			}
		}

		// This runs after the loops, so the final view's frame shows the add background even when
		// it is the selected one, and the list must hold at least one view.
		FrameLayout imageFrame = (FrameLayout)mViewList.get(mViewList.size() - 1).findViewById(R.id.gameReviewFrame);
		imageFrame.setBackgroundResource(R.drawable.game_review_add_click);
	}

	public void setAllViewClickBackgroundClear() {
		for(int i = 0; i < mViewList.size(); i++) {
			FrameLayout imageFrame = (FrameLayout)mViewList.get(i).findViewById(R.id.gameReviewFrame);
			imageFrame.setBackgroundResource(R.drawable.stage_bg_off);
		}
		for(int i = 0; i < mViewList.size(); i++) {
			ImageView imageFrame = (ImageView)mViewList.get(i).findViewById(R.id.orderImage);
			imageFrame.setBackgroundResource(R.drawable.stage_number_off);
		}

		FrameLayout imageFrame = (FrameLayout)mViewList.get(mViewList.size() - 1).findViewById(R.id.gameReviewFrame);
		imageFrame.setBackgroundResource(R.drawable.game_review_add_click);
	}

	public void addScrollView() {

		for(int num = 0; num < mViewList.size(); num++) {

			View dupleView = mViewList.get(num);
			dupleView.setId(num);
			dupleView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT));
			mScrollView.addView(dupleView);
		}
	}

	public void deleteScrollView() {
		mScrollView.removeAllViews();
	}

	public int getViewId(int viewId, Context con) {

		for(int num = 0; num < mViewList.size(); num++) {
			if(mViewList.get(num).getId() == viewId) {
				return num;
			}
		}
		return -1;
	}
}
