/*
 * Builds an ad panel from an inflated layout: a title bar whose icon calls the close callback, and
 * a grid of shuffled ads whose column count follows the orientation. Tapping an ad stores a click
 * record through an async task and then opens the ad link. The adapter collects the ads that were
 * shown, and hideAdView turns that list into view records before clearing it, while showAdView
 * reshuffles and resets the list so each showing is counted by itself. On rotation a replacement
 * view is built with the same ads, callback and visibility.
 */
package com.lorrelin.object;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lorrelin.R;
import com.lorrelin.adapter.AdListViewAdapter;
import com.lorrelin.asynctask.DBSaveAdVisitRecordAsynctask;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.Collections;

public class InGuideAdView extends FrameLayout{
	public final String TAG = InGuideAdView.class.getSimpleName();
	
	View adView;
	ArrayList<AdObject> adList;
	GridView adGrid;
	/**
	 * Called when the title icon is tapped; may be null, in which case the tap does nothing.
	 */
	OnAdClose onAdViewClose;
	Context mContext;
	AdListViewAdapter adAdapter;
	
	public static interface OnAdClose{
		public abstract void onClose();
	}
	
	public InGuideAdView(final Context mContext, final ArrayList<AdObject> adList, final OnAdClose onAdViewClose, boolean inShow, int orientation) {
		super(mContext);
		this.mContext = mContext;
		this.onAdViewClose = onAdViewClose;
		this.adList = adList;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adView = inflater.inflate(R.layout.layout_in_guide_ad, null);
		
		// own title bar, so title and close button work in every orientation
		View adViewTitleRelativeLayout = adView.findViewById(R.id.adTitle);
		adViewTitleRelativeLayout.setBackgroundColor(getResources().getColor(R.color.light_green2));
		LinearLayout logIcon = (LinearLayout)adViewTitleRelativeLayout.findViewById(R.id.title_lorrelin_icon);
		logIcon.setBackgroundResource(R.drawable.on_light_green_btn_press);
		logIcon.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if( onAdViewClose != null ) onAdViewClose.onClose();
			}
		});
		AutoResizeTextView logTextView = (AutoResizeTextView)adViewTitleRelativeLayout.findViewById(R.id.title_text);
		logTextView.setText(R.string.coupon_tag);

		
		adGrid = (GridView) adView.findViewById(R.id.adGrid);
		adGrid.setScrollbarFadingEnabled(true);
		
		// Two columns in portrait, three in any other orientation.
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			adGrid.setNumColumns(2);
		}
		else {
			adGrid.setNumColumns(3);
		}
		// Spacing and margins scale with screen width: on a 1080-pixel screen the spacing is
		// 15*1080/960 = 16 and each margin 15*1080/540 = 30 pixels, after integer division.
		adGrid.setVerticalSpacing(15*StaticVarRestore.screenWidth/960);
		adGrid.setHorizontalSpacing(15*StaticVarRestore.screenWidth/960);
		LinearLayout.LayoutParams adGridLayoutParams = (LinearLayout.LayoutParams) adGrid.getLayoutParams();
		adGridLayoutParams.setMargins(15*StaticVarRestore.screenWidth/540,15*StaticVarRestore.screenWidth/540,15*StaticVarRestore.screenWidth/540,15*StaticVarRestore.screenWidth/540);
		adGrid.setLayoutParams(adGridLayoutParams);
		
		// The same list object is shuffled in place, so the caller's list order changes too.
		if ( this.adList != null ) Collections.shuffle(this.adList);
		
		if ( adList != null ){
			adAdapter = new AdListViewAdapter(mContext,adList,orientation);
			adGrid.setAdapter(adAdapter);
			adGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,final int position, long id) {
					// record the click, then open the ad link
					new DBSaveAdVisitRecordAsynctask(mContext, new DBSaveAdVisitRecordAsynctask.DBUpdateGameRecordMethod(){
						public void afterDBUpdateGameRecord(String statusCode) {
							try{
								// The link opens only from the task's callback, after the click
								// record step; if no app can handle the link, the exception is
								// swallowed and nothing opens.
								Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(adList.get(position).getLink()));
								mContext.startActivity(intent);
							} catch ( ActivityNotFoundException e ){

							}
						}
					}, adList.get(position).getId(), "click");
				}
			});
		}
		addView(adView);

		// Starting state goes through the same show and hide methods callers use, so shuffling and
		// record handling behave the same from the first frame.
		if ( inShow ){
			showAdView(mContext);
		} else {
			hideAdView(mContext);
		}
		
	}
	
	
	public void showAdView(Context mContext){
		if ( adView != null ){
			// Reshuffles on every show and clears the adapter's shown-ad records, so the next hide
			// reports only this showing.
			if ( adList != null ) Collections.shuffle(adList);
			if ( adAdapter != null ) {
				adAdapter.resetAdRecordList();
				adAdapter.notifyDataSetChanged();
			}
			adView.setVisibility(View.VISIBLE);
		}
	}
	
	// hides the view and stores a "view" record for every ad that was shown
	public void hideAdView(Context mContext){
		if ( adView != null ){
			adView.setVisibility(View.GONE);
			if ( adAdapter != null ){
				// Each recorded ad becomes one view record with the adapter's stored time; the
				// user id comes from StaticVarRestore.userO, loaded from the database when
				// missing, and falls back to -1 if it is still absent.
				ArrayList<AdObject> adRecordList = adAdapter.getAdRecordList();
				if ( adRecordList != null ){
					for ( AdObject adObj : adRecordList ){
						long userId = -1;
						if ( StaticVarRestore.userO != null ) {
							userId = StaticVarRestore.userO.getUserId();
						} else {
							CallDBSQLMethod.getUserTokenData( mContext );
							if ( StaticVarRestore.userO != null ) {
								userId = StaticVarRestore.userO.getUserId();
							}
						}
						CallDBSQLMethod.addAdVisitRecord( mContext, adObj.getId(), (int)userId,adObj.getRecordTime(),"view");
					}
					// Clearing after writing keeps the same views from being recorded again on the
					// next hide.
					adAdapter.resetAdRecordList();
				}
			}
		}
	}

	public boolean isAdViewShowing(){
		if ( adView == null ) {
			return false;
		} else {
			// False also when the layout was never inflated.
			return adView.getVisibility()==View.VISIBLE?true:false;
		}
	}
	
	public void onAdViewDestroyed(){
		// Walks the whole view tree so drawables no longer hold callbacks to these views and all
		// children are removed.
		unbindDrawables(this);
	}
	
	private void unbindDrawables(View view) {    
	    if (view.getBackground() != null) {    
	        view.getBackground().setCallback(null);    
	    }    
	    if (view instanceof ViewGroup) {    
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {    
	            unbindDrawables(((ViewGroup) view).getChildAt(i));    
	        }    
	        // AdapterView subclasses such as GridView throw on removeAllViews, so that error is
	        // ignored and the walk still finishes.
	        try {
	        	((ViewGroup) view).removeAllViews();    
	        } catch(Exception e) {
	        }
	    }    
	}
	
	// builds a new ad view for the new orientation, keeping its visibility
	public InGuideAdView applyOrientationChanged(int newOrientation) {
		boolean inShow = false;
		
		// A visible panel is hidden first so its view records are written before the replacement
		// takes over; the new view then starts shown.
		if(adView.getVisibility() == View.VISIBLE) {
			inShow = true;
			this.hideAdView(mContext);
		}
		
		// The caller must put the returned view in place of this one; this instance is only
		// hidden, not cleared.
		InGuideAdView inGuideAdView = new InGuideAdView(mContext, adList, onAdViewClose, inShow, newOrientation);
		return inGuideAdView;
	}
}
