/*
 * Builds an overlay that shows a tutorial picture. The constructor inflates the panel and wires
 * its close button to the given listener. Only when StaticVarRestore.gamePlayO is set does it add
 * a zoomable image, picked by locale and the puzzle flag and loaded with Picasso. showTutorialView
 * and hideTutorialView toggle the panel's visibility, and closeTutorial replays the close click.
 * onTutorialViewDestroyed walks the view tree to detach drawable callbacks and drop child views.
 */
package com.lorrelin.object;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrelin.R;
import com.lorrelin.bitmap.FitTouchImageView;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

public class TutorialImageView extends FrameLayout{
	Context mContext;
	View tutorialPanel;
	ImageView tutorialClose;
	FitTouchImageView touchImageView;
	RelativeLayout imageFrame;
	boolean puzzle;
	View.OnClickListener onTutorialClose;
	/**
	 * The orientation argument is not read; isShow sets the starting visibility after the panel
	 * has been added.
	 */
	public TutorialImageView(Context context, final View.OnClickListener onTutorialClose, int orientation, boolean isShow, boolean puzzle) {
		super(context);

		mContext = context;
		this.onTutorialClose = onTutorialClose;
		this.puzzle = puzzle;
		tutorialPanel = ((LayoutInflater) mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_tutorial_image, null);

		tutorialClose = (ImageView)tutorialPanel.findViewById(R.id.tutorialClose);
		tutorialClose.setOnClickListener(onTutorialClose);
		imageFrame = (RelativeLayout)tutorialPanel.findViewById(R.id.imageFrame);

		if(StaticVarRestore.gamePlayO != null) {
			touchImageView = new FitTouchImageView(mContext);
			touchImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Starts the image unscrolled at its top-left corner before the picture is loaded into
			// it.
			touchImageView.scrollTo(0, 0);
			touchImageView.setTag("img_tutorial");



			int locale = LocationUtils.getCurrentLocale();
			int resource =  R.drawable.image_tutorial_guide_android_en;
			// locale 0 uses the Taiwan images, every other locale the English ones
			if (locale == 0) {
				if (puzzle){
					resource = R.drawable.image_tutorial_puzzle_android_tw;
				} else {
					resource = R.drawable.image_tutorial_guide_android_tw;
				}
			} else {
				if (puzzle){
					resource = R.drawable.image_tutorial_puzzle_android_en;
				} else {
					resource = R.drawable.image_tutorial_guide_android_en;
				}
			}

			Picasso.with(mContext)
					.load(resource)
					.into(touchImageView);


			imageFrame.addView(touchImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		addView(tutorialPanel);
		if(isShow)
			showTutorialView();
		else
			hideTutorialView();
	}
	public void hideTutorialView() {
		if(tutorialPanel!=null)
			tutorialPanel.setVisibility(View.GONE);
	}
	public void closeTutorial() {
		if(onTutorialClose != null) {
			// Calls the listener directly with the close button as the source view, the same view
			// a tap on that button would pass.
			onTutorialClose.onClick(tutorialClose);
		}
	}
	public void showTutorialView() {
		if(tutorialPanel!=null){
			if(touchImageView!= null) {
				// Posting queues the zoom reset on the UI thread instead of running it inside this
				// call, so it runs after the panel is made visible below.
				touchImageView.post(new Runnable() {
					@Override
					public void run() {
						touchImageView.resetZoom();
						touchImageView.requestLayout();
						touchImageView.invalidate();
					}
				});
			}


			tutorialPanel.setVisibility(View.VISIBLE);
		}
	}
	public boolean isTutorialViewShowing() {
		if(tutorialPanel==null)
			return false;

		return tutorialPanel.getVisibility() == View.VISIBLE;
	}

	public void onTutorialViewDestroyed() {
		unbindDrawables(findViewById(R.id.layoutTutorialView));
		System.gc();
	}

	/**
	 * Recurses depth-first, clearing each background's callback so the drawable no longer refers
	 * to the view, then empties each group. Any exception from removeAllViews is ignored.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
			}

		}
	}
}
