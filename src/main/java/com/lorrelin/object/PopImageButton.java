/*
 * Builds a horizontal row that pairs a text button with a fixed-width image on its right, and can
 * show or hide a check mark for a finished step. The button takes the weight-1 share of the width
 * and the image keeps its natural width. The check-mark view is created on first use and reused
 * afterwards. The isFinished flag keeps that view from being added twice.
 */
package com.lorrelin.object;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrelin.R;

public class PopImageButton extends LinearLayout {

	Button popButton;
	ImageView popImage;
	private boolean isFinished = false;
	ImageView finishImage;

	public PopImageButton(Context context, String title, View.OnClickListener buttonOnClick) {
		super(context);

        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewContainer = li.inflate(R.layout.pop_button, null);
		popButton = (Button) viewContainer.findViewById(R.id.popButton);
		popButton.setOnClickListener(buttonOnClick);
		popButton.setText(title);

		// A zero width with weight 1 makes the button take all width left over after the weight-0
		// image is measured.
		LinearLayout.LayoutParams layoutParams = 
						new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
		popButton.setLayoutParams(layoutParams);
        popImage = new ImageView(context);
        popImage.setImageResource(R.drawable.right_fb_button);

        layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        layoutParams.weight = 0.0f;
        popImage.setLayoutParams(layoutParams);
        
        setBackgroundResource(R.drawable.right_ui_button);
        addView(popButton);
        addView(popImage);
	}
	
	public void setClick(boolean isClick){
		popButton.setClickable(isClick);
	}

	public void onStepFinished(Context context){
        // The mark is built once, on the first call, and later calls reuse the same view, so its
        // layout params are set only here.
        if (finishImage==null){
        	finishImage = new ImageView(context);
        	finishImage.setImageResource(R.drawable.ok_mark);
        	
            // the gravity pins the mark to the top right of its slot
            LayoutParams layoutParams = 
    				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
            finishImage.setLayoutParams(layoutParams);    	
        } 
        // Without this guard a second call would add the same child again, which a ViewGroup
        // refuses because the view already has a parent.
        if (isFinished==false){
	        addView(finishImage);
	        isFinished = true;
        }

	}
	public boolean getFinishStatus(){
		return isFinished ;
	}
	
	public void onStepNotFinished() {
		// If the mark was never created it cannot be attached, so the flag is already false and
		// nothing needs to change.
		if (finishImage != null) {
			removeView(finishImage);
			isFinished = false;
		}
	}
	/**
	 * TextView.setTextSize(float) takes scaled pixels, so true gives 25 sp and false gives 20 sp.
	 */
	public void setPopButtonShowTop(boolean isScreen){
		if (isScreen == true){
			popButton.setTextSize(25);
		}else{
			popButton.setTextSize(20);
		}
		
	}


}
