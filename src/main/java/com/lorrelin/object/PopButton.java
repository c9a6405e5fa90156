/*
 * Builds a framed button in one of two layouts chosen by type, and marks it finished by overlaying
 * a check image. Type 1 adds the inflated button straight into the frame. Type 0 stacks the button
 * above an image in a vertical LinearLayout and makes the whole frame clickable with the same
 * listener. onStepFinished and onStepNotFinished add and remove the check image and keep
 * isFinished in step.
 */
package com.lorrelin.object;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrelin.R;

public class PopButton extends FrameLayout {
	Button popButton;
	ImageView popImage;
	ImageView finishImage;
	LinearLayout linear;
	private boolean isFinished = false;
	/**
	 * Any type other than 0 or 1 adds no child and leaves popButton null, so setClick and
	 * setPopButtonShowTop need type 0 or 1.
	 */
	public PopButton(Context context, String name, View.OnClickListener popButtonClick, int type) {
		
		super(context);
		
		// type 1: plain button, type 0: button with Facebook image below
		if(type == 1)
		{
			this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));	/** Set this width and height */
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View popButtonLayout = inflater.inflate(R.layout.pop_button, null);
	        popButton = (Button) popButtonLayout.findViewById(R.id.popButton);														/** Get button */	
	        popButton.setText(name);
	        popButton.setOnClickListener(popButtonClick);
	        
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	        
	        layoutParams.weight = 1.0f;
	        layoutParams.gravity = Gravity.CENTER;
        	
	        popButton.setLayoutParams(layoutParams);	
	        
			this.setBackgroundResource(R.drawable.right_ui_button);															/** Set button background */
			
	        this.addView(popButton);
		
		}
		else if(type == 0)
		{
			this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));  						/** Set this width and height */
			
			linear = new LinearLayout(context);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			linear.setLayoutParams(lparams);
			linear.setOrientation(LinearLayout.VERTICAL);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		 
	        View popButtonLayout = inflater.inflate(R.layout.pop_button, null);
	        popButton = (Button) popButtonLayout.findViewById(R.id.popButton);														/** Get button */
	        popButton.setText(name);
	        
	        // Height 0 with weight 1 on both children splits the vertical space evenly between the
	        // button and the image.
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
	        params.weight = 1.0f;
	        popButton.setLayoutParams(params);
	        popButton.setOnClickListener(popButtonClick);
	        
	        popImage = new ImageView(context);
	        popImage.setImageResource(R.drawable.right_fb_button);
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			layoutParams.weight = 1.0f;
			layoutParams.setMargins(0, 0, 0, 5);
			popImage.setLayoutParams(layoutParams);					
			
			this.setBackgroundResource(R.drawable.right_ui_button);					
			
			linear.addView(popButton);
			linear.addView(popImage);
			
			// Taps on the image or the background also reach popButtonClick, not only taps on the
			// button.
			this.setClickable(true);
			this.setOnClickListener(popButtonClick);
				
			this.addView(linear);
		}
	}
	
	public void setClick(boolean clickable)
	{
		// Affects only the inner button; in type 0 the frame keeps its own click listener.
		popButton.setClickable(clickable);
	}
	
	/**
	 * The check image is created once and reused. The isFinished guard stops it from being added a
	 * second time, which would throw because it already has a parent.
	 */
	public void onStepFinished(Context context){
    	if (finishImage == null){	    		
    		finishImage = new ImageView(context);
    		finishImage.setImageResource(R.drawable.ok_mark);
    		// Right and top gravity place the check in the frame's top-right corner, over the
    		// button.
    		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
    		finishImage.setLayoutParams(params);
    	}
    	if (!isFinished){
    		this.addView(finishImage);
    		isFinished = true;
    	}
    }
    
    public boolean getFinishStatus()
    {
    	return isFinished;
    }

    public void onStepNotFinished(){
    	// Does nothing before the first onStepFinished, because the image does not exist yet.
    	if (finishImage != null){    		
    		this.removeView(finishImage);
    		isFinished = false;
    	}
    }
    
    public void setPopButtonShowTop(boolean isTop)
    {
    	// Only the text colour changes: green_blue when isTop, gray2 otherwise.
    	if(isTop)
    		popButton.setTextColor(getResources().getColor(R.color.green_blue));
    	else
    		popButton.setTextColor(getResources().getColor(R.color.gray2));
    }
    
}
