/*
 * Lists guides flagged for visually impaired users, and opening one starts EBTDownload with the
 * guide's id. loadListInfo shows the loading state and passes fixed filters to submitSearch.
 * submitSearch builds a GET URL on a background thread and queues a Volley JSON request on the
 * shared queue. It then parses the reply on another worker thread and reports "success", "fail" or
 * "error", together with the parsed list, through SearchListener. The listener switches back to
 * the UI thread to show either the list or a warning with a retry button that repeats the whole
 * load.
 */
package com.lorrelin.talkback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EBTHomeList extends ImmersiveActivity {
	final String TAG = "EBTHomeList";
	
	ListView listView;
	View dataLoading, dataWarning, dataProgress,dataRetry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ebt_homelist);
		initialViews();
		loadListInfo();
		
		View root = findViewById(R.id.basedRelative);
		// Runs once, right after inflation, so list rows created later by the adapter are not
		// reached by this pass.
		setViewAndChildrenAccessibility(root);
	}
	
	
	private void setViewAndChildrenAccessibility(View v) {
		// Marks the view, then descends depth-first into every child of any ViewGroup, so the
		// whole tree under root is visited.
		v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				setViewAndChildrenAccessibility(child);
			}
		}
	}
	
	
	private void initialViews(){
		listView = (ListView) findViewById(R.id.listView);
		dataLoading = findViewById(R.id.dataLoading);
		dataWarning = findViewById(R.id.dataWarning);
		dataProgress = findViewById(R.id.dataProgress);
		dataRetry = findViewById(R.id.retryBtn);
		dataRetry.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
                // try to search again
            	loadListInfo();			
            }  
        }); 
	}
	
	
	private void loadListInfo(){
		// Hides the list and shows the loading panel with its spinner; a retry goes through the
		// same reset.
		listView.setVisibility(View.GONE);
		dataLoading.setVisibility(View.VISIBLE);
		dataProgress.setVisibility(View.VISIBLE);
		dataWarning.setVisibility(View.GONE);
		
		final ArrayList<NameValuePair> tempList = new ArrayList<NameValuePair>();
		tempList.add(new BasicNameValuePair("list_type", "all"));
		tempList.add(new BasicNameValuePair("region", "all"));
		tempList.add(new BasicNameValuePair("language", "0"));
		tempList.add(new BasicNameValuePair("order_filter", "recommend"));
		

		// Always requests page 0 with all types, all regions, language 0 and recommended order.
		submitSearch(tempList, 0, new SearchListener() {
			@Override
			public void onSearchResult(final String result, final ArrayList<ArGame> list) {
				// The success path calls the listener from a worker thread, so every view change
				// is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On "fail" or "error" the list is null, so the adapter is built only on
						// "success".
						if("success".equals(result)){
							// update list
							dataLoading.setVisibility(View.GONE);
							final HomeListAdapter adapter = new HomeListAdapter(EBTHomeList.this, list);
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									final ArGame game = adapter.getItem(position);
									if(game != null){
										Intent intent = new Intent(EBTHomeList.this, EBTDownload.class);
										intent.putExtra("id", game.id);
										startActivity(intent);
									}
								}
							});
							listView.setVisibility(View.VISIBLE);
						}
						else{
							dataProgress.setVisibility(View.GONE);
							dataWarning.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					}
				});	
			}
		});		
	}
	
	
	public interface SearchListener{
		public void onSearchResult(final String result, final ArrayList<ArGame> list);
	}
	
	
	private void submitSearch(final ArrayList<NameValuePair> originalData, final int batch, final SearchListener searchListener){

		new Thread(new Runnable(){
			@Override
			public void run() {     	   
				// restore the stored user data when no user id is cached
				if(StaticVarRestore.tempUserId == -1)
					CallDBSQLMethod.getUserTokenData(EBTHomeList.this);
				
				final ArrayList<NameValuePair> tempList = new ArrayList<NameValuePair>();
				long user_id = -1;
				
				if(StaticVarRestore.userO != null)
					user_id = StaticVarRestore.userO.getUserId();
				
				// The first pair carries the endpoint address rather than a query parameter.
				tempList.add(new BasicNameValuePair("url", "https://guide-service.example/api/guide/list"));
				tempList.add(new BasicNameValuePair("user_id", Long.toString(user_id)));
				tempList.add(new BasicNameValuePair("batch", Integer.toString(batch)));
				tempList.add(new BasicNameValuePair("for_visually_impaired", "1"));
				
				// The caller's filters follow the four fixed pairs. With the filters from
				// loadListInfo the list holds 8 pairs; the endpoint is then removed, leaving 7
				// query parameters.
				tempList.addAll(originalData);
				
				final String url = tempList.get(0).getValue();
				tempList.remove(0);
				// addGetDataToUrl builds the GET address from the endpoint and the remaining
				// pairs.
				final String sendUrl = ApiConnection.addGetDataToUrl(url, tempList);
				
				JsonObjectRequest jObjRequest = new JsonObjectRequest(Request.Method.GET, sendUrl, null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(final JSONObject response) {
								// Parsing runs on its own thread because each item loads a bitmap
								// and reads many JSON fields.
								new Thread(new Runnable(){
									@Override
									public void run() {
										ArrayList<ArGame> list = new ArrayList<ArGame>();
										
										String result = "";
										
										try {				
											// Only RtnCode "S" counts as success; any other code
											// yields "fail" with a null list.
											if ("S".equals(response.getString("RtnCode"))){
												
												 // get all objects from the json
												result = "success";
												
												JSONArray jArray = response.getJSONArray("RtnData");

												for(int i = 0; i < jArray.length(); i++) {
													
													 // get a guide object from the json
													JSONObject c = jArray.getJSONObject(i);
													
													String image = c.getString("guide_image");
													int id = c.getInt("guide_id");
													String name = c.getString("guide_name");
													// Every guide gets the same placeholder drawable,
													// and the image address strings are kept in the
													// object.
													Bitmap guideImage = GetRecyclableBitmap.img_catch(EBTHomeList.this, R.drawable.loading_icon);
													int rankAverage = c.getInt("guide_type");
													int rankCount = c.getInt("guide_rank_count");
													double guideRank = c.getDouble("guide_rank");
													String cityName = c.getString("guide_update_time");
													String city = c.getString("city_name");
													String cityNameEng = c.getString("city_name_eng");
													String cityNameJp = c.getString("city_name_jp");
													String guide_small_image = c.getString("guide_small_image");
													String guide_medium_image = c.getString("guide_medium_image");
													long user_id = c.getLong("user_id");
													long guide_price = c.getLong("guide_price");
													int guide_indoor_or_outdoor = c.getInt("guide_indoor_or_outdoor");
													String guide_mode = c.getString("guide_mode");
													double guide_index_gps_lat = c.getDouble("guide_index_gps_lat");
													double guide_index_gps_long = c.getDouble("guide_index_gps_long");
													
													int guide_puzzle_difficulty = c.getInt("guide_puzzle_difficulty");
													
													// distance is the only optional key and defaults to
													// 0. Any other missing key throws, which discards
													// the whole list and reports "error".
													int distance = 0;
													if(c.has("distance"))
														distance = c.getInt("distance");
													
													String guide_price_text = c.getString("guide_price_text");
													
													
													// The constructor is positional; slots this list has
													// no data for get null or -1, and the owner is a
													// UserObject holding only the user id.
													ArGame game = new ArGame(id, guideImage, name, null, image, guideRank, rankAverage, rankCount, null, null, cityName, city, cityNameEng, cityNameJp, -1, -1, -1, -1, guide_small_image, guide_medium_image, -1, guide_price, false, new UserObject(user_id, null, null, -1, -1, -1),
															null, guide_indoor_or_outdoor, null, null, null, null, guide_mode, guide_index_gps_lat, guide_index_gps_long, null, null,  null, guide_puzzle_difficulty);
													
													game.setDistance(distance);
													game.setPriceDisplay(guide_price_text);
													
													list.add(game);
												}
											}
											else{
												result = "fail"; 
												list = null;
											}
										}catch (Exception e) {
											Log.e("GUIDE_LIST", e.toString());
											list = null;
											result = "error"; 
										}
							 
										// A null listener is allowed, and the parsed result is
										// then dropped.
										if(searchListener != null)
											searchListener.onSearchResult(result, list);
									}
								}).start();	
							}
						}, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {		
								// Network or HTTP failures report "error" with a null list, the
								// same as a parse failure.
								if(searchListener != null)
									searchListener.onSearchResult("error", null);					 			
							}
						});    									
						// The request goes onto the shared singleton queue, which runs it and
						// calls one of the two listeners.
						MySingleton.getInstance(EBTHomeList.this).addToRequestQueue(jObjRequest);      	   			 
			}
		}).start();		
	}	
	
	/**
	 * Adapter over the parsed guides. Item ids are guide ids, and each row shows only the guide's
	 * name.
	 */
	class  HomeListAdapter extends BaseAdapter {
		
		private ArrayList<ArGame> mList;
		private Context mContext;
		private LayoutInflater mInflater;

		public HomeListAdapter(final Context context, final ArrayList<ArGame> list) {
			mContext = context;
			mList = list;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// mList must not be null; the adapter is only built on the success path, where the
			// list always exists, although it may be empty.
			return mList.size();
		}

		@Override
		public ArGame getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mList.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their ViewHolder is kept in the view's tag, so recycled
			// rows only get their text replaced.
			if(convertView == null){
			      convertView = mInflater.inflate(R.layout.item_ebt_home_list, null);
			      holder= new ViewHolder(convertView);
			      convertView.setTag(holder);
			}else
				holder = (ViewHolder) convertView.getTag();
			
			if(holder != null)
				holder.updateView(mList.get(position));
			
			return convertView;
		}
		
		private class ViewHolder{
			public View view;
			public TextView name;
			
			public ViewHolder(final View v){
				view = v;
				name = (TextView) v.findViewById(R.id.name);
			}
			
			public void updateView(final ArGame game){
				name.setText(game.name);
			}
			
		}
	}	
}
