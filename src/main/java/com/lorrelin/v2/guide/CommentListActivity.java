/*
 * Shows the comments left on one guide, fetched from a JSON endpoint 12 at a time, under a header
 * with the guide's name, average rating and rating count. onCreate sets up the views and calls
 * downloadComment(false) for the first page. Later, the adapter's row binding calls
 * downloadComment(true) to fetch further pages as the user scrolls near the end. The work spans
 * three threads: one worker builds and queues the Volley request, a second worker parses the
 * response into the shared commentList under its lock, and every view change is posted back to the
 * UI thread. The volatile flags batchEnable and batchRunning, shared by these threads, decide
 * whether another page may exist and keep follow-up requests from overlapping.
 */
package com.lorrelin.v2.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.CommentObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on ImmersiveActivity for getUserObject, whose result supplies the user_id query value of
 * each request.
 */
public class CommentListActivity extends ImmersiveActivity {

	final String TAG = "CommentListActivity";
	
	Toolbar mToolbar;
	TextView toolbarTitle;
	
	ListView commentListView;
	
	CommentListAdapter commentListAdapter;
	
	/**
	 * Grows as each page is appended. It is the lock object for every size read and every append,
	 * and the adapter works from copies of it rather than reading it directly.
	 */
	ArrayList<CommentObject> commentList;
	
	/**
	 * Set from the launching intent's guide_id extra on each downloadComment call; it stays 0 when
	 * the intent has no such extra.
	 */
	int guideId;
	
	/**
	 * batchEnable turns true only after a full page of 12 arrives, and it gates the
	 * scroll-triggered fetch in updateView. batchRunning is set while a follow-up page is loading,
	 * so further scroll triggers return early. Both are volatile because the UI thread and the
	 * worker threads read and write them.
	 */
	volatile boolean batchEnable = false, batchRunning = false;
	
	/**
	 * Holds the most recent request-building worker; each call replaces it.
	 */
	Thread downloadComment;
	
	/**
	 * Hidden once a response or an error has been handled, whether for the first load or for a
	 * later page.
	 */
	View dataProgress;
	TextView noComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		
		initialViews();
		
		commentList = new ArrayList<CommentObject>();
		
		// Must come after commentList is created, because the worker thread locks on that list and
		// reads its size.
		downloadComment(false);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Closes the screen when the toolbar's up button, drawn as a cancel icon, is pressed.
		finish();
		return super.onSupportNavigateUp();
	}

	private void initialViews(){
		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
		mToolbar.setTitle("");
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);
		
		toolbarTitle = findViewById(R.id.toolbar_title);
		toolbarTitle.setText(R.string.rate_comment);
		
		dataProgress = findViewById(R.id.dataProgress);
		commentListView = findViewById(R.id.commentListView);
		noComment = findViewById(R.id.noComment);
	}
	
	/**
	 * Fetches the next page, whose index is the number of comments already loaded divided by 12.
	 * With doBatch false, it builds the adapter and header, and it shows an error or empty message
	 * when needed. With doBatch true, it only refreshes the adapter, ignores failures without
	 * telling the user, and returns at once if another follow-up page is still loading.
	 */
	public void downloadComment(final boolean doBatch){
		if(doBatch){
			if(batchRunning){
				return;
			}
			// Cleared again at the end of response handling or in the error listener. Only
			// follow-up calls set or check this flag, so the first load never waits on it.
			batchRunning = true;
		}
		
		Intent intent = getIntent();
		if(intent != null && intent.hasExtra("guide_id")){
			guideId = intent.getIntExtra("guide_id", -1);
		}
		
		downloadComment = new Thread(new Runnable() {

			@Override
			public void run() {
				UserObject user = getUserObject();
				// -1 is sent when getUserObject returns null.
				long userId = user != null ? user.getUserId() : -1l;
				int batch;
				// Locked because the parsing thread of an earlier response may still be appending.
				// For example, 24 loaded comments give batch 2, which asks for the third page.
				synchronized(commentList){
					batch = commentList.size() / 12;
				}
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
				nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(guideId)));
				nameValuePairs.add(new BasicNameValuePair("batch", Integer.toString(batch)));
				
				// addGetDataToUrl puts the three pairs on the URL; the request is a GET with no
				// body.
				String finalUrl = ApiConnection.addGetDataToUrl("https://comments.example/api/guide/comment/list", nameValuePairs);
				JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
		                finalUrl,
		                null,
		                new Response.Listener<JSONObject>() {

		                    @Override
		                    public void onResponse(JSONObject response) {

		                    	final JSONObject finalResponse = response;
		                    	// Parsing runs on its own thread, so the JSON work does not hold
		                    	// up the response callback. Every view change below goes through
		                    	// runOnUiThread.
		                    	new Thread(new Runnable(){
									@Override
									public void run() {
					                	boolean success = true;
					            		try {
					            			JSONObject dataObject = finalResponse;
					            			String rtnCode = dataObject.getString("RtnCode");
					            			
					            			// E and F1 count as failures, and so does any code
					            			// other than S (see the last else).
					            			if("E".equals(rtnCode) || "F1".equals(rtnCode)){
					            				success = false;
					            			}else if("S".equals(rtnCode)){
					            				JSONObject dataListObject = dataObject.getJSONObject("RtnData");

					            				String text = "", name = "-", count = "-";
												double rating = 0.0;
												
												JSONObject guideObject = null;
					            				
					            				// getString gives the text "null" when the guide
					            				// field is JSON null. In that case the header keeps
					            				// its defaults "-", 0.0 and "-".
					            				boolean nullValue = "null".equals(dataListObject.getString("guide"));
					            				if(!nullValue){
					            					guideObject = dataListObject.getJSONObject("guide");
						            				
						            				if(guideObject != null){
						            					// Each header value falls back to its default when
						            					// its key is absent. guide_rank_count is read as
						            					// text and shown as it comes.
						            					name = guideObject.has("guide_name") ? guideObject.getString("guide_name") : "-";
						            					rating = guideObject.has("guide_rank") ? guideObject.getDouble("guide_rank") : 0.0;
						                				count = guideObject.has("guide_rank_count") ? guideObject.getString("guide_rank_count") : "-";
						            				}				            					
					            				}
					            				
					            				// Reading the list as a string first lets an empty
					            				// JSON array show up as "[]". An empty page ends
					            				// paging and adds nothing.
					            				text = dataListObject.getString("list");
					            				if("[]".equals(text)){
					            					batchEnable = false;
					            				}else{
						            				JSONArray dataArray = dataListObject.getJSONArray("list");
						            				// Appends happen under the lock, so size reads on
						            				// other threads and the adapter's copy never see the
						            				// list part-way through this loop.
						            				synchronized(commentList){
						            				
						            				for(int i=0;i<dataArray.length();i++){
						            					JSONObject dataObj = dataArray.getJSONObject(i);
						            					// Every field is required. A missing one throws
						            					// JSONException, which marks the whole response as
						            					// failed, while items appended before it stay in
						            					// commentList.
						            					int rank = dataObj.getInt("guide_comment_rank");
						            					String comment = dataObj.getString("guide_comment_content");
						            					String date = dataObj.getString("guide_comment_update_time");
						            					long commentUserId = dataObj.getLong("user_id");
						            					String commentUserName = dataObj.getString("user_nickname");
						            					String commentUserImage = dataObj.getString("user_image");
						            					String reply = dataObj.getString("guide_comment_reply_user_name");
						            					String replyDate = dataObj.getString("guide_comment_reply_update_time");
						            					String replyComment = dataObj.getString("guide_comment_reply_content");

						            					// After the loop, batchEnable is recomputed. From
						            					// batch 0, 12 new items give a size of 12: 12 % 12
						            					// == 0 and 1 > 0, so paging stays on. 7 items give a
						            					// size of 7 and turn paging off.
						            					commentList.add(new CommentObject(rank, comment, date, commentUserId, commentUserName, commentUserImage, reply, replyDate, replyComment));
						            				}
						            				
						            				// another batch may follow only if this one came back full
						            				batchEnable = (commentList.size() % 12 == 0 && commentList.size() / 12 > batch);
						            				}
					            				}
					            				
					            				// Copied into final locals so the UI runnable can
					            				// capture them.
					            				final String fGuideName = name;
					            				final double fGuideRate = rating;
					            				final String fGuideRateTimes = count;
												runOnUiThread(new Runnable(){
			
													@Override
													public void run() {
														// Comments from earlier pages also count, so an
														// empty follow-up page still takes the non-empty
														// branch.
														if(commentList != null && commentList.size() > 0){
															// A follow-up page swaps a fresh copy of commentList
															// into the existing adapter. The header is built
															// only once, on the first load.
															if(doBatch){
																if(commentListAdapter != null){
																	commentListAdapter.updateList(commentList);
																	commentListAdapter.notifyDataSetChanged();
																}
															}else{
																// The adapter copies commentList here, so later
																// appends stay hidden until updateList runs.
																commentListAdapter = new CommentListAdapter(CommentListActivity.this, commentList);
																commentListView.setAdapter(commentListAdapter);
																
																LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
																View header = inflater.inflate(R.layout.header_comment, null);
																
																TextView guideName = header.findViewById(R.id.guideName);
																TextView guideRate = header.findViewById(R.id.guideRate);
																TextView rateTimes = header.findViewById(R.id.rateTimes);
																
																ImageView star1 = header.findViewById(R.id.star1);
																star1.setImageBitmap(GetRecyclableBitmap.img_catch(CommentListActivity.this, R.drawable.icon_star_blue));
																ImageView star2 = header.findViewById(R.id.star2);
																star2.setImageBitmap(GetRecyclableBitmap.img_catch(CommentListActivity.this, R.drawable.icon_star_blue));
																ImageView star3 = header.findViewById(R.id.star3);
																star3.setImageBitmap(GetRecyclableBitmap.img_catch(CommentListActivity.this, R.drawable.icon_star_blue));
																ImageView star4 = header.findViewById(R.id.star4);
																star4.setImageBitmap(GetRecyclableBitmap.img_catch(CommentListActivity.this, R.drawable.icon_star_blue));
																ImageView star5 = header.findViewById(R.id.star5);
																star5.setImageBitmap(GetRecyclableBitmap.img_catch(CommentListActivity.this, R.drawable.icon_star_blue));												
																
																guideName.setText(fGuideName);
																guideRate.setText(Double.toString(fGuideRate));
																rateTimes.setText(fGuideRateTimes + " " +getString(R.string.comment_count));
												            	
												            	// Counts half stars, two to a star. A rating of 3.7
												            	// gives 7. The values 7, 5 and 3 give three full
												            	// stars, 1 gives a fourth star at alpha 0.5, and -1
												            	// leaves the fifth faint at 0.1.
												            	int iGuideRate = (int)( fGuideRate / 0.5 );
												            	for(int i=0;i<5;i++){
												            		float alpha = iGuideRate >= 2 ? 1.0f : iGuideRate > 0 ? 0.5f : 0.1f;
												            		switch(i){
												            			case 0:star1.setAlpha(alpha);break;
												            			case 1:star2.setAlpha(alpha);break;
												            			case 2:star3.setAlpha(alpha);break;
												            			case 3:star4.setAlpha(alpha);break;
												            			case 4:star5.setAlpha(alpha);break;
												            		}
												            		iGuideRate -= 2;
												            	}
																
																// Added after setAdapter. The header sits above the
																// rows and is not counted in the adapter's
																// positions.
																commentListView.addHeaderView(header);
																
																noComment.setVisibility(View.GONE);
																commentListView.setVisibility(View.VISIBLE);
															}
														}else{
															// An empty follow-up page leaves the screen as it
															// is.
															if(!doBatch){
																noComment.setText(R.string.no_comment);
																noComment.setVisibility(View.VISIBLE);
																commentListView.setVisibility(View.GONE);
															}
														}
													}});
					            			}else{
					            				// Any unrecognised RtnCode counts as a failure.
					            				success = false;
					            			}
					            			
					            		} catch (JSONException e) {
					            			e.printStackTrace();
					            			success = false;
					            		}
					            		
					            		final boolean finalSuccess = success;
					            		// Posted after the success runnable above, so it runs
					            		// after it on the UI thread. It hides the spinner in every
					            		// case and shows the network message only when the first
					            		// load failed.
					            		runOnUiThread(new Runnable(){

											@Override
											public void run() {
												if(!doBatch && !finalSuccess){
													noComment.setText(R.string.network_message);
													noComment.setVisibility(View.VISIBLE);
													commentListView.setVisibility(View.GONE);
												}
												dataProgress.setVisibility(View.GONE);
											}});
					            		
					            		// Clearing the flag only after parsing finishes lets the
					            		// next scroll trigger request another page.
					            		if(doBatch && batchRunning){
					            			batchRunning = false;
					            		}
									}					    			
				                }).start();
		                    }
		                }, new Response.ErrorListener() {

		                    @Override
		                    public void onErrorResponse(VolleyError error) {
		                    	// A failed follow-up page only frees batchRunning. batchEnable and
		                    	// the list size are unchanged, so a later scroll requests the same
		                    	// page again.
		                    	dataProgress.setVisibility(View.GONE);
		                    	if(doBatch){
		                    		if(batchRunning){
		                    			batchRunning = false;
		                    		}
		                    	}else{
		                    		noComment.setText(R.string.network_message);
		                    		noComment.setVisibility(View.VISIBLE);
		                    		commentListView.setVisibility(View.GONE);
		                    	}
		                    }
		                });
		        
		        // The outer worker ends here; the result arrives through the two listeners above.
		        MySingleton.getInstance(CommentListActivity.this).addToRequestQueue(jsonRequest);
			}});
		downloadComment.start();
	}
	
	
	/**
	 * Serves rows from mListDisplay, its own copy of the activity's commentList taken under that
	 * list's lock, so background appends never change the row count the ListView is using. New
	 * rows appear only after updateList followed by notifyDataSetChanged.
	 */
	class CommentListAdapter extends BaseAdapter {
		private ArrayList<CommentObject> mList;
		public ArrayList<CommentObject> mListDisplay;
		int size = 0;
		private Context mContext;
		private LayoutInflater mInflater;

		public CommentListAdapter(Context context, ArrayList<CommentObject> list) {      
			super();
			this.mContext = context;
			this.mList = list;
			synchronized(mList){
				this.mListDisplay = new ArrayList<CommentObject>(mList);
			}
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	      
		@Override
		public int getCount() {
			return this.mListDisplay.size();
		}
	
		@Override
		public Object getItem(int position) {
			return mListDisplay.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
	
		/**
		 * Takes a new copy under the list's lock, just as the constructor does.
		 */
		public void updateList(ArrayList<CommentObject> mList){
			this.mList = mList;
			synchronized(mList){
				this.mListDisplay = new ArrayList<CommentObject>(mList);
			}
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent){
			// A new row builds a ViewHolder, which already binds the item, and updateView then
			// binds it again. A recycled row reuses the holder stored in its tag. Only updateView
			// can trigger the next page fetch.
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_comment_item, null);
				vh = new ViewHolder(convertView, mListDisplay.get(position));
				convertView.setTag(vh);
		     } else {
		         vh = (ViewHolder) convertView.getTag();
		     }
			
		     if (vh != null) {
		    	   vh.updateView(mListDisplay.get(position), position);
		     }
			
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows take no selection or item clicks; only the avatar responds, through its own
			// listener.
			return false;
		}
		
		/**
		 * Keeps one row's child views. The rating, userName, date and comment fields mirror the
		 * last item bound to the row.
		 */
		private class ViewHolder {
			
			View view;
			int rating;
			String userName, date, comment;

			CircleImageView commentImage;
			
			TextView commentName;
			TextView commentDate;
			TextView commentContent;
			
			ImageView commentStar1;
			ImageView commentStar2;
			ImageView commentStar3;
			ImageView commentStar4;
			ImageView commentStar5;
			
			View replyView;
			TextView replyName;
			TextView replyDate;
			TextView replyContent;
			
			public ViewHolder(View v, final CommentObject commentObject) {
				view = v;
				
				this.rating = commentObject.rating;
				this.userName = commentObject.userName;
				this.date = commentObject.date;
				this.comment = commentObject.comment;
				
				commentImage = view.findViewById(R.id.commentImage);
				
				commentName = view.findViewById(R.id.commentName);
				commentDate = view.findViewById(R.id.commentDate);
				commentContent = view.findViewById(R.id.commentContent);
				
				commentStar1 = view.findViewById(R.id.star1_comment);
				commentStar2 = view.findViewById(R.id.star2_comment);
				commentStar3 = view.findViewById(R.id.star3_comment);
				commentStar4 = view.findViewById(R.id.star4_comment);
				commentStar5 = view.findViewById(R.id.star5_comment);
				
				replyView = view.findViewById(R.id.replyView);
				replyName = view.findViewById(R.id.replyName);
				replyDate = view.findViewById(R.id.replyDate);
				replyContent = view.findViewById(R.id.replyContent);
				
				// A missing or empty image URL loads the default photo. Otherwise the image is
				// scaled to 300 px wide with its proportions kept, and the default photo shows
				// while it loads.
				if(commentObject.userImage != null && commentObject.userImage.length() > 0){
					Picasso.with(mContext).load(commentObject.userImage).resize(300, 0).placeholder(R.drawable.default_man_photo_small).noFade().into(commentImage);
				}else{
					Picasso.with(mContext).load(R.drawable.default_man_photo_small).noFade().into(commentImage);
				}
				commentImage.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CommentListActivity.this, UserInfoActivity.class);
						// Opens that commenter's profile, with their user id as the id extra and
						// no transition animation.
						intent.putExtra("id", commentObject.userId);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}});
				commentName.setText(commentObject.userName);
				commentDate.setText(commentObject.date);
				
				// An empty or null comment hides the text view, so a rating-only entry shows just
				// the name, date and stars.
				String comment = commentObject.comment;
				if(comment != null && comment.length() > 0){
					commentContent.setText(commentObject.comment);
					commentContent.setVisibility(View.VISIBLE);					
				}else{
					commentContent.setVisibility(View.GONE);
				}
				
				int rate = commentObject.rating;
				
				commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				
				// Star one is always full, even for a rating of 0. Star n is full when the rating
				// is above n-1: a rating of 3 lights three stars and dims the last two to 0.1.
				commentStar1.setAlpha(1.0f);
				if(rate > 1){
					commentStar2.setAlpha(1.0f);
				}else{
					commentStar2.setAlpha(0.1f);
				}
				if(rate > 2){
					commentStar3.setAlpha(1.0f);
				}else{
					commentStar3.setAlpha(0.1f);
				}
				if(rate > 3){
					commentStar4.setAlpha(1.0f);
				}else{
					commentStar4.setAlpha(0.1f);
				}
				if(rate > 4){
					commentStar5.setAlpha(1.0f);
				}else{
					commentStar5.setAlpha(0.1f);
				}
				
				// The reply block shows only when there is reply text; a reply name or date alone
				// is not shown.
				if(commentObject.replyComment != null && commentObject.replyComment.length() > 0){
					replyName.setText(commentObject.replyName);
					replyDate.setText(commentObject.replyDate);
					replyContent.setText(commentObject.replyComment);
					replyView.setVisibility(View.VISIBLE);
				}else{
					replyView.setVisibility(View.GONE);
				}
			}
	
			/**
			 * Rebinds the row with the same steps as the constructor and also drives paging. The
			 * new click listener captures this call's commentObject, replacing the listener set
			 * for the row's earlier item.
			 */
			public void updateView(final CommentObject commentObject, final int position) {
				this.rating = commentObject.rating;
				this.userName = commentObject.userName;
				this.date = commentObject.date;
				this.comment = commentObject.comment;
				
				if(commentObject.userImage != null && commentObject.userImage.length() > 0){
					Picasso.with(mContext).load(commentObject.userImage).resize(300, 0).placeholder(R.drawable.default_man_photo_small).noFade().into(commentImage);
				}else{
					Picasso.with(mContext).load(R.drawable.default_man_photo_small).noFade().into(commentImage);
				}
				commentImage.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CommentListActivity.this, UserInfoActivity.class);
						intent.putExtra("id", commentObject.userId);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}});
				commentName.setText(commentObject.userName);
				commentDate.setText(commentObject.date);
				
				String comment = commentObject.comment;
				if(comment != null && comment.length() > 0){
					commentContent.setText(commentObject.comment);
					commentContent.setVisibility(View.VISIBLE);					
				}else{
					commentContent.setVisibility(View.GONE);
				}
				
				int rate = commentObject.rating;
				
				commentStar1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				commentStar5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
				
				commentStar1.setAlpha(1.0f);
				if(rate > 1){
					commentStar2.setAlpha(1.0f);
				}else{
					commentStar2.setAlpha(0.1f);
				}
				if(rate > 2){
					commentStar3.setAlpha(1.0f);
				}else{
					commentStar3.setAlpha(0.1f);
				}
				if(rate > 3){
					commentStar4.setAlpha(1.0f);
				}else{
					commentStar4.setAlpha(0.1f);
				}
				if(rate > 4){
					commentStar5.setAlpha(1.0f);
				}else{
					commentStar5.setAlpha(0.1f);
				}
				
				if(commentObject.replyComment != null && commentObject.replyComment.length() > 0){
					replyName.setText(commentObject.replyName);
					replyDate.setText(commentObject.replyDate);
					replyContent.setText(commentObject.replyComment);
					replyView.setVisibility(View.VISIBLE);
				}else{
					replyView.setVisibility(View.GONE);
				}
				
				// load the next batch when nearing the end of the list
				if(batchEnable){
					// With 12 rows shown, positions 6 to 11 each call downloadComment(true). The
					// batchRunning check there allows only one request at a time, and batchEnable
					// turns false once a short or empty page arrives.
					if(position >= (mListDisplay.size() - 6)){
						downloadComment(true);
					}
				}
			}		
		}
	}
}
