/*
 * Builds a tabbed event screen inside a FrameLayout: one tag button and one scrolling panel per
 * activity, each panel holding the rule text, a prize button and a grid of stamp images. Stamps
 * start greyed, and checkStampStatus swaps in the real image for each finished stamp, which
 * re-runs checkStampCollections to enable or disable that activity's prize button. tagList,
 * panelList, prizeButtonList and stampImgList are parallel lists indexed by activity position, and
 * an ImageView tag of "grayed" marks a stamp as not collected. A prize tap either opens a clue
 * dialog or, after confirmation, posts a lottery request off the main thread, shows the returned
 * prize and records the exchange in the database.
 */
package com.lorrelin.object;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.PuzzleDialog;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EventView  extends FrameLayout {

	public final String TAG = "EventView";
	Context mContext;
	View eventView;
	/**
	 * Selects the clue title instead of the event title, and decides how a stamp with showStamp of
	 * -1 is hidden.
	 */
	boolean puzzle;
	View.OnClickListener onEventViewClose;
	ArrayList<Button> tagList;
	ArrayList<ScrollView> panelList;
	ArrayList<Button> prizeButtonList;
	/**
	 * One inner list per activity, holding that activity's stamp ImageViews in stamp-list order,
	 * so [activity][stamp] lines up with the activity's getStampList().
	 */
	ArrayList<ArrayList<ImageView>> stampImgList;
	/**
	 * Every sticker created in the constructor, kept so their bitmaps can be recycled together.
	 */
	ArrayList<ImageView> recycleImageViewList;
	ArrayList<ActivityObject> activityList;
	ProgressDialog prizeProgress;
	Dialog prizeDialog;
	Dialog inputDialog;
	Target stampTarget;
	/**
	 * Set on the first prize tap and cleared by cancel, error, response or missing user, so
	 * repeated taps cannot open several dialogs or send several requests.
	 */
	boolean isPrizeClicked =false;
	AutoResizeTextView eventName;

	@SuppressWarnings("deprecation")
	@SuppressLint({ "InflateParams", "NewApi" })
	public EventView(final Context mContext, final ArrayList<ActivityObject> mActivityList, OnClickListener onEventViewClose, boolean show, int orientation, boolean mPuzzle) {
		super(mContext);

		this.mContext = mContext;
		this.onEventViewClose = onEventViewClose;
		puzzle = mPuzzle;
		recycleImageViewList = new ArrayList<ImageView>();
		activityList = mActivityList;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		eventView = inflater.inflate(R.layout.view_event, null);
		View titlePanel = eventView.findViewById(R.id.eventTitle);
		titlePanel.setBackgroundColor(getResources().getColor(R.color.light_green2));

		View titleOption = titlePanel.findViewById(R.id.title_option_area);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) titleOption.getLayoutParams();
		// Widens the option area of the shared title layout to weight 15 relative to its siblings.
		llp.weight = 15;
		titleOption.setLayoutParams(llp);

		LinearLayout lorrelinIcon = (LinearLayout)titlePanel.findViewById(R.id.title_lorrelin_icon);
		lorrelinIcon.setBackgroundResource(R.drawable.on_light_green_btn_press);
		lorrelinIcon.setOnClickListener(onEventViewClose);
		eventName = (AutoResizeTextView) titlePanel.findViewById(R.id.title_text);
		eventName.setText(R.string.event_tag);
		if(puzzle)
			eventName.setText(R.string.clue_tag);
		final LinearLayout llEventTag = (LinearLayout)eventView.findViewById(R.id.event_tag_linear);		
		tagList = new ArrayList<Button>();

		final LinearLayout llPanel = (LinearLayout)eventView.findViewById(R.id.event_panel_linear);		
		panelList = new ArrayList<ScrollView>();
		stampImgList = new ArrayList<ArrayList<ImageView>>();
		prizeButtonList = new ArrayList<Button>();
		for(final ActivityObject actO:mActivityList){
			final Button tagButton = new Button(mContext);
			tagButton.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			// 15 dp converted to pixels for the device density, used as left and right padding on
			// each tab.
			int titlepadding =(int) BitmapUtils.convertDpToPixel(mContext, 15);
			tagButton.setPadding(titlepadding, 0, titlepadding, 0);
			tagButton.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			tagButton.setGravity(android.view.Gravity.CENTER);
			tagButton.setTextColor(mContext.getResources().getColor(R.color.gray11));
			tagButton.setText(actO.getName());
			setOnTagClickListener(mContext, tagButton, mActivityList.indexOf(actO));
			llEventTag.addView(tagButton);
			tagList.add(tagButton);

			final ScrollView panel = (ScrollView) inflater.inflate(R.layout.event_panel, null);
			panel.setScrollbarFadingEnabled(true);		
			final TextView tvRule = (TextView) panel.findViewById(R.id.event_des_rule);
			tvRule.setText(actO.getDesRule()+"\n"+actO.getDesPrize());
			final TextView tvNotice = (TextView) panel.findViewById(R.id.event_des_notice);
			tvNotice.setText(actO.getDesNotice());
			final Button button = (Button)panel.findViewById(R.id.event_prize_button);
			button.setLayoutParams(new LinearLayout.LayoutParams(
					0,StaticVarRestore.screenHeight*75/960,10.0f));	
			final int actType = actO.getType();
			// Every prize button starts disabled; checkStampCollections enables it once enough
			// stamps are collected.
			button.setEnabled(false);
			button.setClickable(false);
			// Clue activities (type 2), and every activity in prize debug mode, are treated as
			// never exchanged, so they always get a click listener and can be reopened.
			if(Constant.prizeDebug || actType == 2) 
				actO.setPrizeExchanged(false);
			// An exchanged prize gets the reward artwork and no listener, so it stays disabled for
			// good.
			if(actO.getPrizeExchanged()) {
				button.setBackgroundDrawable(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.button_reward_on)));
				button.setText(R.string.prize_exchanged);
			} else {
				button.setOnClickListener( new View.OnClickListener() {	
					/*Show the prize dialog under "show or click" situation*/
					@Override
					public void onClick(final View v) {
						// Ignores the tap while an earlier prize flow is still open.
						if(!isPrizeClicked) {
							isPrizeClicked = true;
							if(actType==2){
								Bitmap offlineImage =null;
								// The offline image is decoded only when a URI exists; otherwise a
								// null bitmap is passed to the clue dialog.
								if(actO.getOfflineImage()!=null)
									offlineImage = GetRecyclableBitmap.img_catch(mContext, Uri.parse(actO.getOfflineImage()));
								if(prizeDialog!=null&&prizeDialog.isShowing())
									prizeDialog.dismiss();
								prizeDialog = PuzzleDialog.PuzzleClueDialog(mContext,
										actO.getOfflineTitle(),
										actO.getOfflineDescription(),
										offlineImage,
										actO.getOfflineImage(),
										mContext.getString(R.string.close));
								prizeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										isPrizeClicked = false;
									}
								});
								prizeDialog.show();
							}else{
								// Confirmation dialog: the first callback starts the lottery
								// request, the second just closes the dialog and clears
								// isPrizeClicked.
								prizeDialog = SystemDialog.systemPrizeNoticeDialog(
										mContext, 
										mContext.getString(R.string.prize_warning),
										mContext.getString(R.string.prize_warning_tip),
										new SystemDialog.SystemDialogMethod() {
									/*Implement the method of system dialog click*/
									@Override
									public void systemDialogOnClick() {
										if(prizeDialog!=null && prizeDialog.isShowing()){
											prizeDialog.dismiss();
										}
										// The progress dialog is created once and reused; its
										// content view is set after show, and it is made
										// non-cancelable so the user waits for the result.
										if(prizeProgress==null)
											prizeProgress = new ProgressDialog(mContext,R.style.PgDialogStyle);
										prizeProgress.show();
										prizeProgress.setContentView(R.layout.view_loading_progressbar);
										prizeProgress.setCancelable(false);
										final String mUrl = "https://stampapp.example/api/activity/"+actO.getId()+"/lottery";
										// Connectivity and the database user lookup run on a
										// worker thread; anything touching widgets afterwards is
										// posted back through getHandler().
										new Thread(new Runnable() {
											@Override
											public void run() {
												if (!NetworkUtils.checkConnectivityStatus(mContext)){  
													isPrizeClicked = false;
													if(prizeProgress.isShowing())
														prizeProgress.cancel();
													getHandler().post(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, R.string.network_message, Toast.LENGTH_LONG).show();
														}
													});
												} else {
													ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
													// Loads the stored user when none is cached; if
													// there is still no user, no request is sent and
													// only the click flag is reset.
													if(StaticVarRestore.userO==null)
														CallDBSQLMethod.getUserTokenData(mContext);	
													if(StaticVarRestore.userO!=null){
														post.add(new BasicNameValuePair("user_id",  Long.toString(StaticVarRestore.userO.getUserId())));
														final String postData = ApiConnection.convertPostData(post);		
														// Volley POST to the activity's lottery endpoint;
														// the form body is the user_id pair encoded by
														// convertPostData and returned from getBody.
														StringRequest sr = new StringRequest(Request.Method.POST,
																mUrl,
																new Response.Listener<String>() {
																	@Override
																	public void onResponse(final String response) {
																		// JSON parsing runs on a further thread, and the
																		// dialog and button changes are posted back to the
																		// view's handler.
																		new Thread(new Runnable() {
																			public void run() {
																				try {
																					// If the progress dialog is no longer showing, the
																					// response is dropped and only the flag is reset.
																					if(prizeProgress.isShowing()){
																						JSONObject json=new JSONObject(response);
																						final String prizeDes = json.getString("prize_description");
																						final String prizeImgUrl = json.getString("prize_image");
																						getHandler().post(new Runnable() {
																							@Override
																							public void run() {
																								prizeProgress.cancel();
																								if(prizeDialog!=null && prizeDialog.isShowing()){
																									prizeDialog.dismiss();
																								}
																								// A prize_image value containing "null_string"
																								// selects a text-only notice dialog; any other value
																								// selects the prize dialog with that image URL.
																								if(!prizeImgUrl.contains("null_string"))
																									prizeDialog = SystemDialog.systemPrizeDialog(
																											mContext,
																											mContext.getString(R.string.congratulation), 
																											prizeDes, 
																											prizeImgUrl);
																								else
																									prizeDialog = SystemDialog.systemPrizeNoticeDialog(
																											mContext, 
																											null,
																											prizeDes,  
																											null,
																											null,
																											false);
																								if(prizeDialog!=null)
																									prizeDialog.show();

																								// Records the exchange in three places: the global
																								// game list at the same activity position, the local
																								// ActivityObject, and the activity row's
																								// activity_prize column in the database.
																								new Thread(new Runnable() {
																									@Override
																									public void run() {
																										ContentValues cv = new ContentValues();
																										cv.put("activity_prize", 1);
																										StaticVarRestore.gamePlayO.getActivityList().get(activityList.indexOf(actO)).setPrizeExchanged(true);
																										actO.setPrizeExchanged(true);
																										CallDBSQLMethod.UpdateDataBaseData(mContext, cv, "activity", "activity_id = "+actO.getId());
																									}
																								}).start();

																								// v is the button that was tapped, so the panel's
																								// own prize button switches to the exchanged look
																								// and stays disabled.
																								v.setBackgroundDrawable(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.button_reward_on)));
																								((Button)v).setText(R.string.prize_exchanged);
																								v.setEnabled(false);
																								v.setClickable(false);
																							}});
																						// Cleared right after posting, before the posted UI
																						// work has run.
																						isPrizeClicked = false;
																					} else {
																						isPrizeClicked = false;
																					}
																				} catch (JSONException e) {
																					Log.e(TAG,"Return prize information failed.");
																					isPrizeClicked = false;
																					prizeProgress.cancel();
																					getHandler().post(new Runnable() {
																						@Override
																						public void run() {
																							Toast.makeText(mContext, R.string.network_message, Toast.LENGTH_LONG).show();
																						}
																					});
																				}	
																			}	
																		}).start();
																	}},
																	new Response.ErrorListener() {
															@Override
															public void onErrorResponse(VolleyError error) {
																// Volley delivers errors on the main thread, so the
																// toast is shown directly without posting.
																Log.e(TAG,"Return prize information failed.");
																isPrizeClicked = false;
																prizeProgress.cancel();
																Toast.makeText(mContext, R.string.network_message, Toast.LENGTH_LONG).show();
															}
														}){
															@Override
															public byte[] getBody() throws AuthFailureError {
																// Sends the encoded form string as bytes in the
																// platform default charset.
																return 	postData.getBytes();
															}
														};
														MySingleton.getInstance(mContext).addToRequestQueue(sr);
													} else {
														isPrizeClicked = false;
													}
												}		
											}
										}).start();
									}},new SystemDialog.SystemDialogMethod() {
										/*Implement the method of system dialog click*/
										@Override
										public void systemDialogOnClick() {
											if(prizeDialog!=null && prizeDialog.isShowing()){
												prizeDialog.dismiss();
											}
											isPrizeClicked = false;											
										}}, true);
								// Backing out of the confirmation dialog also clears the flag so
								// the button works again.
								prizeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										isPrizeClicked = false;
									}});
								if(prizeDialog!=null && prizeDialog.isShowing()){
									prizeDialog.dismiss();
								}
								prizeDialog.show();
							}
						}
					}});
			}
			// Clue activities reuse the prize button as a clue button with its own label and
			// background.
			if(actType==2){
				button.setText(R.string.clue_btn);
				button.setBackgroundResource(R.drawable.on_award_button_click);
			}
			prizeButtonList.add(button);

			final LinearLayout llSticker = (LinearLayout) panel.findViewById(R.id.stickerPanel);
			final ArrayList<ImageView> stampList = new ArrayList<ImageView>();
			int padding = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
			if(actO.getStampList()!=null){
				for(final StampObject stampO:actO.getStampList()){						
					// Each sticker starts greyed; only checkStampStatus later marks collected
					// ones.
					final ImageView sticker = setupSticker(mContext, mActivityList.indexOf(actO), actO.getStampList().indexOf(stampO));
					sticker.setOnClickListener(new View.OnClickListener() {	
						/*Open the collected stamp image in the image pager*/
						@Override
						public void onClick(View v) {	
							if(Constant.prizeDebug)
								Toast.makeText(mContext, stampO.getStampCode(), Toast.LENGTH_SHORT).show();
							// Greyed stickers do nothing; a collected one opens the image pager
							// with a one-element array holding its image URI.
							if(!sticker.getTag().equals("grayed")){
								Intent intent = new Intent(mContext, ImagePagerActivity.class);
								intent.putExtra("type", 6);
								String[] img = new String[1];
								img[0] = stampO.getImageUri();
								intent.putExtra("img", img);
								intent.putExtra("selected",0);
								mContext.startActivity(intent);								
							}
						}
					});
					recycleImageViewList.add(sticker);
					RelativeLayout.LayoutParams stickerRL = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,StaticVarRestore.screenWidth/2);
					stickerRL.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

					sticker.setAdjustViewBounds(true);
					sticker.setPadding(padding, padding, padding, padding);
					sticker.setLayoutParams(stickerRL);
					stampList.add(sticker);

					// Portrait lays stickers out two per row: each time the count reaches an even
					// number, a row is built from the last two. With 5 stamps, rows form at counts
					// 2 and 4, and the fifth, being last with an odd count, gets a row of itself
					// plus an empty cell.
					if(orientation == Configuration.ORIENTATION_PORTRAIT) {
						if(stampList.size()!=0 && stampList.size()%2 == 0){
							LinearLayout linearStamp = new LinearLayout(mContext);
							linearStamp.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));		
							linearStamp.setOrientation(LinearLayout.HORIZONTAL);
							addStampView(mContext, stampList, linearStamp, 0);
							addStampView(mContext, stampList, linearStamp, 1);
							llSticker.addView(linearStamp);
						} else if ( actO.getStampList().indexOf(stampO) == actO.getStampList().size()-1) {
							LinearLayout linearStamp = new LinearLayout(mContext);
							if (stampList.size()%2 == 1) {
								// Index 1 picks stampList.get(size - 1), the last sticker, alone
								// on its row.
								addStampView(mContext, stampList, linearStamp, 1);
								addEmptyStampView(mContext, linearStamp);
							}
							llSticker.addView(linearStamp);
						}
					} else { //Landscape
						// Landscape uses three per row. With 5 stamps, a full row forms at count
						// 3; at count 5, 5 % 3 == 2, so stamps 4 and 5 share the last row with one
						// empty cell.
						if(stampList.size()!=0 && stampList.size()%3 == 0) {
							LinearLayout linearStamp = new LinearLayout(mContext);
							linearStamp.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));		
							linearStamp.setOrientation(LinearLayout.HORIZONTAL);
							addLandStampView(mContext, stampList, linearStamp, 0);
							addLandStampView(mContext, stampList, linearStamp, 1);
							addLandStampView(mContext, stampList, linearStamp, 2);
							llSticker.addView(linearStamp);
						} else if ( actO.getStampList().indexOf(stampO) == actO.getStampList().size()-1) {
							LinearLayout linearStamp = new LinearLayout(mContext);
							if (stampList.size()%3 == 1) {
								// Index 2 picks stampList.get(size - 1), the single leftover
								// sticker, followed by two empty cells to keep column widths
								// equal.
								addLandStampView(mContext, stampList, linearStamp, 2);
								addEmptyStampView(mContext, linearStamp);
								addEmptyStampView(mContext, linearStamp);
							} else if (stampList.size()%3 == 2) {
								addLandStampView(mContext, stampList, linearStamp, 1);
								addLandStampView(mContext, stampList, linearStamp, 2);
								addEmptyStampView(mContext, linearStamp);
							}
							llSticker.addView(linearStamp);
						}
					}

				}
			}
			// Every activity gets an entry, empty when it has no stamp list, because the prize
			// checks index stampImgList by activity position.
			stampImgList.add(stampList);
			panelList.add(panel);			
			llPanel.addView(panel);				
		}	

		// Stamps are evaluated only after stampImgList has an entry for every activity, because
		// checkStampCollections indexes it by activity position.
		addView(eventView);
		checkStampStatus(activityList,mContext);
		if(show)
			showEventView(mContext);
		else
			hideEventView(mContext);
		// Runs the prize check even for activities with no finished stamps, so a prize needing no
		// stamps gets its button enabled.
		for(int i = 0;i<activityList.size();i++){
			if(activityList.get(i).getPrizeExchanged() == false)
				checkStampCollections(i);
		}
	}

	/**
	 * Wraps one of the last two stickers in an equal-weight cell: i = 0 takes stampList.get(size -
	 * 2), i = 1 takes stampList.get(size - 1).
	 */
	private void addStampView(Context mContext, ArrayList<ImageView>stampList, LinearLayout linearStamp, int i) {
		int padding = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
		RelativeLayout relativeStamp = new RelativeLayout(mContext);		 
		relativeStamp.setLayoutParams(new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT,1));
		relativeStamp.addView(stampList.get(stampList.size()-(2-i)));
		linearStamp.setGravity(Gravity.CENTER);
		linearStamp.addView(relativeStamp);
	}
	
	/**
	 * Same as addStampView for three columns: i of 0, 1 or 2 takes stampList.get(size - 3 + i).
	 */
	private void addLandStampView(Context mContext, ArrayList<ImageView>stampList, LinearLayout linearStamp,int i) {
		int padding = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
		RelativeLayout relativeStamp = new RelativeLayout(mContext);		 
		relativeStamp.setLayoutParams(new LinearLayout.LayoutParams(
				0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
		relativeStamp.addView(stampList.get(stampList.size()-(3-i)));
		linearStamp.setGravity(Gravity.CENTER);
		linearStamp.addView(relativeStamp);
	}

	/**
	 * Adds a weighted empty cell so a short last row keeps the same column widths as full rows.
	 */
	private void addEmptyStampView(Context mContext, LinearLayout linearStamp) {
		int padding = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
		RelativeLayout relativeStamp = new RelativeLayout(mContext);		 
		relativeStamp.setLayoutParams(new LinearLayout.LayoutParams(
				0,ViewGroup.LayoutParams.WRAP_CONTENT,1));		
		linearStamp.addView(relativeStamp);				
	}

	/**
	 * Loads the stamp image (passing 250 as the size argument) or the default image, then greys
	 * it. check is false because stampImgList has no entry for this activity until the constructor
	 * loop finishes.
	 */
	private ImageView setupSticker(final Context mContext,final int actIndex, int position) {	
		final ImageView stampImage = new ImageView(mContext);
		setStickersSize(stampImage);
		final String imgUri = activityList.get(actIndex).getStampList().get(position).getImageUri();
		Bitmap thumbnail = BitmapUtils.getBitmapWithTypeCheck(mContext,imgUri, 250);
		if(thumbnail != null)
			stampImage.setImageBitmap(thumbnail);
		else {
			stampImage.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_default));
		}
		setStampGreyBitmap(stampImage, actIndex,false);
		// The tag is set again here because setStampGreyBitmap leaves it unchanged when the view
		// has no drawable.
		stampImage.setTag("grayed");
		return stampImage;
	}

	/**
	 * Replaces activityList with the given list and, for each finished stamp, shows its real
	 * image, which also re-runs the prize check. It never greys a stamp again, and it assumes
	 * stampImgList has the same activities and stamp counts in the same order.
	 */
	public void checkStampStatus(ArrayList<ActivityObject> gActivityList, Context mContext){
		activityList = gActivityList;
		for(final ActivityObject actO:activityList){
			if(actO.getStampList()!=null){
				for(int i=0;i<actO.getStampList().size();i++){
					if(actO.getStampList().get(i).getFinish()){
						setStampNormalBitmap(mContext,stampImgList.get(activityList.indexOf(actO)).get(i),actO.getStampList().get(i).getImageUri(), activityList.indexOf(actO));
					}
				}
			}
		}
	}

	/**
	 * Finds the stamp by activity and stamp id, optionally shows the view, selects its tab, then
	 * highlights it. The stamp's finish state is not changed here.
	 */
	public void triggerStampStatusChange(int ACT_ID,int STAMP_ID, final Context mContext, boolean show){
		boolean found = false;
		for(final ActivityObject actO:activityList){
			if(ACT_ID != actO.getId()) continue;
			for(int j=0;j<actO.getStampList().size();j++){
				if(STAMP_ID != actO.getStampList().get(j).getId()) continue;
				if(show)
					showEventView(mContext);	
				final int fActIndex = activityList.indexOf(actO), fIndex = j;
				onTagButtonClick(mContext, fActIndex);
				// The 500 ms delay gives the newly shown panel time to be laid out, so the row's
				// top and bottom are real values.
				postDelayed(new Runnable() {
					public void run() {
						//WAIT FOR VIEW IS READY
						int viewTop = ((View) stampImgList.get(fActIndex).get(fIndex).getParent().getParent()).getTop();
						int viewBottom = ((View) stampImgList.get(fActIndex).get(fIndex).getParent().getParent()).getBottom();
						int toolbarHeight = StaticVarRestore.screenHeight*5/18;
						final ScrollView svView = panelList.get(fActIndex);
						// Scrolls to the row's midpoint: a row spanning 600 to 900 gives
						// scrollTo(0, 750).
						svView.scrollTo(0, (viewTop+viewBottom)/2);
						Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
						anim.setRepeatMode(Animation.REVERSE);
						// A 200 ms fade-in repeated 5 more times, reversing each time, makes the
						// sticker blink.
						anim.setRepeatCount(5);
						anim.setDuration(200);
						stampImgList.get(fActIndex).get(fIndex).startAnimation(anim);
					}}, 500);
				found = true;
				break;
			}
			if(found)
				break;
		}
	}

	/**
	 * Hides an uncollected stamp: a showStamp of -1 falls back to 0 in puzzle mode and 1
	 * otherwise; 0 shows the unknown placeholder, and any other value shows a grey copy of the
	 * current bitmap. check decides whether the prize button is re-evaluated.
	 */
	private void setStampGreyBitmap(final ImageView stampImgView, final int actIndex, boolean check){
		if(stampImgView!=null){
			int showType = activityList.get(actIndex).getShowStamp();
			if(showType==-1)
				if(puzzle) showType = 0;
				else showType = 1;
			if(showType==0){
				stampImgView.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_item_unknow) );
				stampImgView.setTag("grayed");
				if(check)
					checkStampCollections(actIndex);
			} else {
				// The current drawable is assumed to be a BitmapDrawable; with no drawable,
				// nothing changes, not even the tag.
				BitmapDrawable thumbnail = (BitmapDrawable) stampImgView.getDrawable();
				if (thumbnail != null) {
					stampImgView.setImageBitmap(BitmapUtils.convertGreyImg(thumbnail.getBitmap()));
					stampImgView.setTag("grayed");
					if(check) {
						checkStampCollections(actIndex);
					}
				}
			}
		}
	}

	/**
	 * Shows the stamp's real image, or the default when loading fails, and clears the tag, which
	 * is how the stamp counts as collected.
	 */
	private void setStampNormalBitmap(Context mContext, ImageView stampImgView, String imgUri, int actIndex){
		Bitmap thumbnail = BitmapUtils.getBitmapWithTypeCheck(mContext,imgUri, 250);
		if(thumbnail != null)
			stampImgView.setImageBitmap(thumbnail);
		else {
			stampImgView.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_default));
		}
		stampImgView.setTag("");
		checkStampCollections(actIndex);
	}
	/*Check whether the the stamp collected count meet the requirement to enble prize button or not*/
	private void checkStampCollections(int actIndex){
		// Runs for unexchanged activities and for every clue activity. A non-negative collect
		// count that differs from the stamp total needs at least that many collected: 6 stamps
		// with a count of 4 enable the button at 4 collected. A negative count, or one equal to
		// the total, needs every stamp collected, and an empty stamp list then enables the button.
		if(!activityList.get(actIndex).getPrizeExchanged()||activityList.get(actIndex).getType()==2){
			boolean check = false;
			int stampCollectCount = activityList.get(actIndex).getStampCollectCount();
			if(stampCollectCount>=0&&stampCollectCount!=stampImgList.get(actIndex).size()){
				int countImg=0;
				for(ImageView imgView:stampImgList.get(actIndex))
					if(!imgView.getTag().equals("grayed")) countImg++;
				if(countImg>=stampCollectCount)
					check = true;
			}else{
				check = true;
				for(ImageView imgView:stampImgList.get(actIndex))
					if(imgView.getTag().equals("grayed")) check = false;
			}
			if(check) {
				prizeButtonList.get(actIndex).setClickable(true);
				prizeButtonList.get(actIndex).setEnabled(true);
			}else {
				prizeButtonList.get(actIndex).setClickable(false);
				prizeButtonList.get(actIndex).setEnabled(false);
			}
		}
	}

	//Set the size of the Stamp Image
	private void setStickersSize(View mStampImage) {
		// A square 13/27 of the screen width: 1080 px wide gives 1080*13/27 = 520 px, slightly
		// under half so two fit per row with padding.
		int mWidth = StaticVarRestore.screenWidth*13/27;
		RelativeLayout.LayoutParams mStickerRP = new RelativeLayout.LayoutParams(
				mWidth,mWidth);
		mStickerRP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mStampImage.setLayoutParams(mStickerRP);
	}

	private void setOnTagClickListener(final Context con, final Button mButtonTag,
			final int position) {

		mButtonTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTagButtonClick(con, position);
			}
		});

	}

	/**
	 * Shows only the panel at position, scrolled to its top, and colours only that tab's text
	 * green. A position with no panel hides them all.
	 */
	private void onTagButtonClick(final Context con,final int position) {
		for(ScrollView panel : panelList){
			if(panelList.indexOf(panel) == position) {
				panel.setScrollY(0);
				panel.setVisibility(View.VISIBLE);
			} else {
				panel.setVisibility(View.GONE);
			}
		}
		for(Button btn : tagList) {
			if(tagList.indexOf(btn) == position)
				btn.setTextColor(con.getResources().getColor(R.color.light_green2));
			else
				btn.setTextColor(con.getResources().getColor(R.color.gray11));
		}
	}

	/**
	 * Resets every panel's scroll and always opens on the first tab.
	 */
	public void showEventView(Context mContext){
		if(eventView!=null) {
			for(ScrollView panel : panelList) {
				panel.setScrollY(0);
			}
			onTagButtonClick(mContext, 0);
			eventView.setVisibility(View.VISIBLE);
		}
	}

	public void hideEventView(Context mContext){
		if(eventView!=null)
			eventView.setVisibility(View.GONE);
	}

	/**
	 * True only when the inflated layout exists and is VISIBLE; GONE and INVISIBLE both count as
	 * hidden.
	 */
	public boolean isEventViewShowing(){
		if(eventView==null) return false;
		else if(eventView.getVisibility()==View.VISIBLE) return true;
		else return false;
	}		

	/**
	 * Recycles the bitmap behind every sticker and clears the images; afterwards those ImageViews
	 * cannot draw the recycled bitmaps again.
	 */
	private void unbindDrawables(){

		if(recycleImageViewList!=null)
			for(ImageView iv:recycleImageViewList){
				Drawable drawable = iv.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					if (bitmapDrawable!=null) {
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if(bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						}
					}
				}
				iv.setImageBitmap(null);	
				iv = null;
				drawable = null;
			}
	}
	/**
	 * Walks the view tree depth-first, detaching background drawable callbacks before removing
	 * each group's children; an exception from removeAllViews is ignored.
	 */
	private void unbindDrawables(View view) {

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try{
				((ViewGroup) view).removeAllViews();
			}catch(Exception e){

			}
		}
	}

	/* interface for input the activity value */
	public interface OnInputConfirm{
		/**
		 * Receives the id of the confirmed input.
		 */
		void onConfirm(int id);
	}

	/**
	 * Marks the matching unfinished stamp finished and refreshes all stamps from the global
	 * activity list, which also becomes this view's activityList. Nothing happens when the global
	 * list is null or empty, or when the stamp is already finished.
	 */
	private void checkActivityStatus(int ACT_ID,int STAMP_ID, Context mContext) {		
		if(StaticVarRestore.gamePlayO.getActivityList()!=null){
			if(StaticVarRestore.gamePlayO.getActivityList().size()>0) {
				for(final ActivityObject actO:activityList){					
					if(actO.getId()==(ACT_ID))
						if(actO.getStampList()!=null) {
							for(StampObject stampO:actO.getStampList()) { 
								if(stampO.getId()==(STAMP_ID) && !stampO.getFinish()) {
									stampO.setFinish(true);
									checkStampStatus(StaticVarRestore.gamePlayO.getActivityList(),mContext);
								}
							}
						}
				}
			}
		}
	}	
	//It will be call when the activity is destroyed
	public void onEventDestroyed(){
	}
}
