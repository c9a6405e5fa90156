package com.lorrelin.map;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapDecoderFile;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.ActivityObject;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.StampObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.playgame.CouponListActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.zxing.ScannerActivity;
import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerEventListener;
import com.qozix.tileview.paths.DrawablePath;
import java.util.ArrayList;
import java.util.HashMap;

public class TreasureMixMap extends BeaconActivity implements SensorEventListener
{
	public static boolean isStageFinish;
	FrameLayout basedFrame;
	RelativeLayout basedRelative;
	TextView clueCountText;
	DrawablePath directionPath;
	EventView eventView;
	ExhibitorsView mExhibitorsView;
	SearchView mSearchView;
	ArrayList<ImageView> markerList;
	HashMap<ImageView, Integer> markerMap;
	View menu;
	View onQrScannerClick;
	View onUserLocationClick;
	View search;
	View sideTagCoupon;
	View sideTagEvent;
	View sideTagExhibitor;
	ConversationDialog talkDialog;
	TileView tileView;
	RelativeLayout tileViewRelative;
	TextView title;
	View titleFrame;
	View uiFrame;
	boolean repeatDetectFinishedSpot;
	boolean mapSwitchStart;
	boolean otherActivity;
	boolean onPause;
	int clueCount;
	boolean markerClicked;
	private MarkerEventListener markerEventListener;

	Vibrator vib;

	private void initialVibrate()
	{
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	
	/**
	 * Marks the stage whose marker id matches a detected beacon as finished. Several stages may
	 * share one marker id: the loop does not break, so each match is processed, but the early
	 * return below stops at the first unfinished match that equals lastStage.
	 */
	public void triggerBeaconEventWithoutSequence(int markerId)
	{
		int curStage;
		if (StaticVarRestore.gamePlayO == null || StaticVarRestore.gamePlayO.getStageList() == null)
			return;// avoid null exception	
		for(StagePlayObject stage: StaticVarRestore.gamePlayO.getStageList() ){
			if (stage.getMarkerId() == markerId) {
				StaticVarRestore.gamePlayO.setCurrentStage(stage.getSpotKeyId());
				//check if the stage is finished
				if(stage.getStageFinish() && !repeatDetectFinishedSpot){
					// A finished stage only shows its dialog again when repeatDetectFinishedSpot
					// is set. Otherwise it skips the dialog but still runs the stamp check and the
					// finish notification below.
					curStage = 0;
				}else{
					curStage = 1;
				}
				//notify activities that might change their status		
				if(StaticVarRestore.gamePlayO.getActivityList() != null){
					checkActivityStatus(stage.getActivityId(), stage.getStampId());
				}
				//show related dialog info regarding a stage
				if(curStage == 1){
					//same stage as the last one: stop here
					if(stage.getSpotKeyId() == lastStage)
						return;
					
					//show talkDialog
					if(lastStage != stage.getSpotKeyId()){
						if(onPause){
							triggerBackgroundNotify();
						}
						callStageDialog(stage.getSpotKeyId(), 1, stage.getStageFinish());
						//update the marker image on the map
						if(!mapSwitchStart)
							setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
					}
					isStageFinish = true;
					// getCurrentStage() was set to this stage's spot key above, so this marks the
					// matched stage itself.
					StaticVarRestore.gamePlayO.getStageByKeyId(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
					// Reuses the result path with request code 1 and no Intent, so that handler
					// must accept a null data argument.
					this.onActivityResult(1, Activity.RESULT_OK, null);
				}else{
					isStageFinish = true;
					StaticVarRestore.gamePlayO.getStageByKeyId(StaticVarRestore.gamePlayO.getCurrentStage()).setStageFinish(true);
					this.onActivityResult(1, Activity.RESULT_OK, null);
				}
			}
		}
	}
	
	private void checkActivityStatus(int actId, int stampId){
		if(StaticVarRestore.gamePlayO.getActivityList() != null && StaticVarRestore.gamePlayO.getActivityList().size() > 0){
			for(ActivityObject act: StaticVarRestore.gamePlayO.getActivityList()){
				if(act.getId() == actId){
					if(act.getStampList() != null){
						for(StampObject stamp: act.getStampList()){
							if(stamp.getId() == stampId){
								// A stamp is only counted once: it is flagged finished before the
								// counter goes up, so detecting the same beacon again adds
								// nothing.
								if(!stamp.getFinish()){
									stamp.setFinish(true);
									if(eventView == null)
										initialEvent(false);
									eventView.checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(), this);
									// The counter, the label and the toast are changed inside a
									// Runnable posted with runOnUiThread, so the view update runs
									// on the UI thread whatever thread calls this.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											clueCount ++;
											showClueCount();
											customToast(getApplicationContext(), R.string.stamp_obtain, Toast.LENGTH_LONG).show();
											
										}
									});
								}
							}
						}
					}
				}
			}
		}
	}
	
	public void setMapMarkerComplete(final int spotKeyId){
		int markerIndex = -1; 
		boolean selected = false;
		boolean hasAR = false;
		for(ImageView tmpMarker: markerList){
			// markerMap.get returns an Integer that is unboxed for ==. Every ImageView in
			// markerList was put into markerMap by addMarker, so the lookup is never null for
			// these views.
			if(StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getMarkerId() == markerMap.get(tmpMarker)){
				//found matching marker and image
				markerIndex = markerList.indexOf(tmpMarker);
				// A selected marker gets the larger 44x66 dp "chosen" icon. Any other marker keeps
				// the 31x46 dp size used in addMarker.
				selected = StaticVarRestore.gamePlayO.getCurrentTargetMarkerId() == markerMap.get(tmpMarker);
				hasAR =  StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId).getStageRecognitionCheck();
				break;
			}
		}
		
		// If no marker shows this stage, the map is left unchanged.
		if(markerIndex >= 0){
			final boolean fSelected = selected;
			final int index = markerIndex;
			final boolean fHasAr = hasAR;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//got the target marker, modify its image
					if(fSelected){
						markerList.get(index).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 44), (int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 66), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_chosen_done_with_info_icon)));
					}else{
						int resId = fHasAr ? R.drawable.map_location_ar_done_icon: R.drawable.map_location_done_icon; 
						markerList.get(index).setImageBitmap(BitmapUtils.scaleBitmap((int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int)BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, resId)));
					}
				}
			});
		}
		

	}
	

	HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
	/**
	 * Rebuilds markerList and markerMap from scratch, one ImageView per map marker. A marker with
	 * no matching stage is still added, but with no image.
	 */
	public void addMarker(TileView tileView) {
		markerMap = new HashMap<ImageView, Integer>();
		markerList = new ArrayList<ImageView>();
		
		for(MapMarkerObject marker: StaticVarRestore.gamePlayO.getMap().getMapMarkerList()){

			ImageView tmpMarker = new ImageView(this);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46) );
			tmpMarker.setLayoutParams(layoutParams);

			for(StagePlayObject stage: StaticVarRestore.gamePlayO.getStageList()){
				stage.setIsShowing(true);
				if (stage.getMarkerId() == marker.getMarkerId()) {
					if(stage.getStageFinish()){
						if(stage.getStageRecognitionCheck()){
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_done_icon)));
						}else
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_done_icon)));
					}else{
						if(stage.getStageRecognitionCheck()){
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_ar_icon)));
						}else
							tmpMarker.setImageBitmap(BitmapUtils.scaleBitmap((int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 31), (int) BitmapUtils.convertDpToPixel(TreasureMixMap.this, 46), GetRecyclableBitmap.img_catch(TreasureMixMap.this, R.drawable.map_location_icon)));
					}
					break;
				}
			}

			markerList.add(tmpMarker);
			markerMap.put(tmpMarker, marker.getMarkerId());

			// The marker is placed with the anchor offsets from initialTileView, so its bottom
			// centre sits on (left, top).
			tileView.addMarker(markerList.get(markerList.size()-1), marker.getMarkerLeft(), marker.getMarkerTop());
		}

	}

	static int lastStage = -1;
	private void initialTileView(boolean isUserLocationClick) {
		tileView = new TileView(this);
		tileView.setSize((int) StaticVarRestore.gamePlayO.getMap().getMapWidth(),
				(int) StaticVarRestore.gamePlayO.getMap().getMapHeight());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tileView.setLayoutParams(layoutParams);
		tileView.setCacheEnabled(false);
		tileView.setTileDecoder(new BitmapDecoderFile());
		tileView.setDownsampleDecoder(new BitmapDecoderFile());
		String imageDir = "file://"+ Constant.IMAGE_FOLDER_PATH + StaticVarRestore.gamePlayO.getGameId() + Constant.MAP_LAYER_FOLDER_PATH + StaticVarRestore.gamePlayO.getMap().getMapId();
		// There are four detail levels, from full size down to one eighth. Each reads tiles from a
		// folder named after the level, and all share one downsample image. TileView fills in the
		// %col% and %row% placeholders.
		tileView.addDetailLevel(1f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "1000/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.addDetailLevel(0.5f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "500/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.addDetailLevel(0.25f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "250/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.addDetailLevel(0.125f, imageDir + Constant.MAP_CROP_FOLDER_PATH + "125/%col%_%row%.jpg", imageDir + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg");
		tileView.defineRelativeBounds(0, 0, 1, 1);
		tileView.setMarkerAnchorPoints(-0.5f, -1.0f);		
		tileView.addMarkerEventListener(markerEventListener);
		tileView.setScaleToFit(false);
		addMarker(tileView);
		
		//scale
		double scaleH = StaticVarRestore.gamePlayO.getMap().getMapWidth() / StaticVarRestore.screenWidth;
        double scaleV = StaticVarRestore.gamePlayO.getMap().getMapHeight() / StaticVarRestore.screenHeight;
        double mixScale = 1 / scaleH < 1 / scaleV ? 1 / scaleH : 1 / scaleV;
        double maxScaleLevel = mixScale;
        // A map smaller than the screen gives mixScale above 1. The minimum is then capped at 1,
        // which pins zoom to 1.
        double minScaleLevel = maxScaleLevel > 1 ? 1 : maxScaleLevel;
        tileView.setScaleLimits(minScaleLevel, 1);
        double overrideNEWScale = 0.0;
        
        // The start scale fills the screen along the axis that needs less shrinking. In the
        // example that is 2000/4000 = 0.5. It equals 1/min(scaleH, scaleV), so it is never below
        // the minimum limit.
        boolean useVertical = scaleH > scaleV;
        overrideNEWScale = useVertical ? StaticVarRestore.screenHeight / StaticVarRestore.gamePlayO.getMap().getMapHeight() :
            StaticVarRestore.screenWidth / StaticVarRestore.gamePlayO.getMap().getMapWidth();
        // The clamp to at most 1 keeps the start scale inside the upper limit passed to
        // setScaleLimits.
        if(overrideNEWScale < 0)overrideNEWScale = 0;if(overrideNEWScale > 1)overrideNEWScale = 1;
        tileView.setScale(overrideNEWScale);
        
        if(isUserLocationClick)
        	frameTo(0.0, 0.0);
		tileViewRelative.addView(tileView);

		tileView.addTileViewEventListener(new TileView.TileViewEventListener() {

			@Override
			public void onTap(int x, int y) {
				// The tap that follows a marker click is swallowed once and the flag is reset.
				if(markerClicked)
					markerClicked = false;
				else{
					// When a spot is targeted, a tap clears the selection and its direction path.
					// Only when nothing is targeted does a tap toggle the UI overlay.
					if(StaticVarRestore.gamePlayO.getCurrentTargetSpot() != -1){
						StaticVarRestore.gamePlayO.setCurrentTargetSpot(-1);
						updateSelectedMarker(false, -1);
						
						if(tileView != null && directionPath != null)tileView.removePath(directionPath);
						directionPath = null;
						
					}else{
						if(uiFrame.getVisibility() != View.VISIBLE)
							showUIFrame();
						else
							hideUIFrame();
					}
				}
			}
			@Override
			public void onRenderStart() {}
			@Override
			public void onRenderComplete() {}
			@Override
			public void onPinchStart(int x, int y)  {}
			@Override
			public void onPinch(int x, int y)  {}
			@Override
			public void onPinchComplete(int x, int y) {}
			@Override
			public void onFingerDown(int x, int y) {}
			@Override
			public void onFingerUp(int x, int y) {}
			@Override
			public void onDoubleTap(int x, int y) {}
			@Override
			public void onDrag(int x, int y) {}
			@Override
			public void onFlingComplete(int x, int y) {}
			@Override
			public void onFling(int startX, int startY, int endX, int endY) {}
			@Override
			public void onDetailLevelChanged() {}
			@Override
			public void onZoomStart(double scale) {}
			@Override
			public void onZoomComplete(double scale) {}
			@Override
			public void onScrollChanged(int x, int y) {}
			@Override
			public void onScaleChanged(double scale) {}
		});
	}


	/**
	 * The fade is attached before the visibility changes, so the 300 ms animation plays on the
	 * view while its visibility updates.
	 */
	private void hideUIFrame(){
		startFadeOutAnimation(uiFrame);
		uiFrame.setVisibility(View.INVISIBLE);
	}

	private void showUIFrame(){
		startFadeInAnimation(uiFrame);
		uiFrame.setVisibility(View.VISIBLE);
	}

	private void startFadeInAnimation(View view){
		Animation   mAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		mAnimation.setDuration(300);
		view.setAnimation(mAnimation);
		view.animate();
	}

	private void startFadeOutAnimation(View view){
		Animation   mAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		mAnimation.setDuration(300);
		view.setAnimation(mAnimation);
		view.animate();
	}

	private void initialViews(){
		basedFrame = (FrameLayout)findViewById(R.id.basedFrame);
		// Needs basedFrame to have a foreground drawable. The alpha starts at 0 so the foreground
		// is invisible.
		basedFrame.getForeground().setAlpha( 0);
		basedRelative = (RelativeLayout)findViewById(R.id.basedRelative);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		uiFrame = findViewById(R.id.uiFrame);

		menu = findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Point point =  new Point();
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				point.x = location[0];
				point.y = location[1];
				// Passes the on-screen position of the menu button so the popup can be placed
				// relative to it.
				showMenuPopup(TreasureMixMap.this, point);
			}
		});
		search = findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mSearchView == null)
					initialSearchView();
				else
					mSearchView.showSearchView();
			}
		});
		// The long-press options menu exists only when stage debugging is on.
		if(Constant.stageDebug ){
			search.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					openOptionsMenu();
					return true;
				}
			});
		}

		title = (TextView) findViewById(R.id.title);
		titleFrame = findViewById(R.id.titleFrame);
		titleFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initialMapFilter();
			}
		});

		tileViewRelative = (RelativeLayout) findViewById(R.id.tileViewRelative);

		onUserLocationClick = findViewById(R.id.onUserLocationClick);
		onUserLocationClick.setVisibility(View.GONE);
		onUserLocationClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//check if user is locating
				double gpsCoordinate[] = StaticVarRestore.gamePlayO.getCurrentUserGpsPosition();
				// A null position or a negative coordinate counts as not on the map. A marker id
				// of -1 means no beacon position.
				boolean hasGpsLocationOnMap =  gpsCoordinate == null || gpsCoordinate[0] < 0 || gpsCoordinate[1] < 0 ? false : true; 
				boolean hasBeaconLocationOnMap = StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1 ? true : false;
				
				boolean forceToCurrentUserLocation = hasGpsLocationOnMap || hasBeaconLocationOnMap;
				//check if user's current location is on the map
				if(forceToCurrentUserLocation){
					// The GPS position is preferred over the beacon marker when both exist.
					if(hasGpsLocationOnMap){//move to according to gps position
						centerToUserLocationByPosition();
					}else{//move to according to marker id
						centerToUserLocation();
					}
					
				}else {
					customToast(getApplicationContext(), R.string.location_not_available, Toast.LENGTH_SHORT).show();
				}
			}
		});

		onQrScannerClick = findViewById(R.id.onQRScanClick);
		onQrScannerClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {

					@Override
					public void onPermissionGranted() {
						// Set before the scanner launches. The result arrives with request code
						// 101.
						otherActivity = true;
						Intent scannerIntent = new Intent(TreasureMixMap.this, ScannerActivity.class);
						startActivityForResult(scannerIntent, 101);
					}
				};

				if(permissionListenerHashMap == null)
					permissionListenerHashMap = new HashMap<Integer, PermissionUtils.PermissionListener>();
				// The key 0 matches the request code passed to requestPermission. Each click
				// replaces the stored listener.
				permissionListenerHashMap.put(0, permissionListener);
				PermissionUtils.requestPermission(TreasureMixMap.this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_qr), 0, permissionListener);
			}
		});
		//setting side bar
		clueCountText = (TextView)findViewById(R.id.clueCount);
		// Each side tag is wired up and shown only when the game has the matching data.
		if(StaticVarRestore.gamePlayO.getHasGuideCoupon()){
			sideTagCoupon = findViewById(R.id.tileFirstSideTag);
			sideTagCoupon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					otherActivity = true;
					startActivity(new Intent(TreasureMixMap.this, CouponListActivity.class));
				}
			});
			sideTagCoupon.setVisibility(View.VISIBLE);
		}	
		if(StaticVarRestore.gamePlayO.getActivityList() != null){
			sideTagEvent = findViewById(R.id.tileSecondSideTag);
			sideTagEvent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(eventView == null)
						initialEvent(true);
					else
						eventView.showEventView(TreasureMixMap.this);

					if(talkDialog == null)
						initialPopViews();
					talkDialog.setRightPersonImageVisibility(View.INVISIBLE);
					// Opening the event view clears the unread stamp counter that
					// checkActivityStatus increments.
					clueCount = 0;
					showClueCount();
				}
			});
			sideTagEvent.setVisibility(View.VISIBLE);
		}
		if(StaticVarRestore.gamePlayO.getExhibitorList() != null){
			sideTagExhibitor = findViewById(R.id.tileThirdSideTag);
			sideTagExhibitor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mExhibitorsView == null)
						initialExhibitorsView();
					else
						mExhibitorsView.showExhibitorsView();

					if(talkDialog == null)
						initialPopViews();
					talkDialog.setRightPersonImageVisibility(View.INVISIBLE);
				}
			});
			sideTagExhibitor.setVisibility(View.VISIBLE);
		}
	}


}
