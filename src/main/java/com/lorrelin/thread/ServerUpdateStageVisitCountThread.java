/*
 * Uploads tracking records kept in the local database to the server in one background pass: spot
 * visit counts, ad visit counts, guide delete records, spot preview counts, puzzle records, survey
 * answers, guide playback behavior and guide/spot browse records. startOnPauseUpdateThread queues
 * one task on a single-worker executor, so calls made close together run one after another. Each
 * section reads its rows through CallDBSQLMethod, builds a JSON body and enqueues a Volley POST
 * through MySingleton. Local rows are cleared or marked only inside a success callback, so a
 * failed request leaves them for the next pass. Each section has its own try block, so an
 * exception in one is logged and the following sections still run.
 */
package com.lorrelin.thread;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.GuideSpotRecord;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUpdateStageVisitCountThread {
	private static final String TAG = "UpdateSpotVisitCount";
	Context context;
	/**
	 * One worker thread, so queued upload passes never overlap and run in the order they were
	 * submitted.
	 */
	ExecutorService threadManager = Executors.newFixedThreadPool(1);
	
	public ServerUpdateStageVisitCountThread(Context con){
		context = con;
	}
	
	public void startOnPauseUpdateThread(final long userId){
		// The Thread object is used only as a Runnable: the executor's worker calls its run
		// method, and the Thread itself is never started.
		threadManager.submit(new Thread(new Runnable() {
			@Override
			public void run() {
				long postId = userId;
				// When no positive id is passed, the id comes from StaticVarRestore.tempUserId,
				// read right after getUserTokenData; if it is still not positive, every section
				// guarded by postId > 0 is skipped, while the puzzle, survey and browse-record
				// sections still run.
				if(postId <= 0){
					CallDBSQLMethod.getUserTokenData(context);
					postId = StaticVarRestore.tempUserId;
				}
				//---上傳先前未送出的本機紀錄---
				//---景點停留時間---
				if(postId > 0){
					try{
						// A null result means there is nothing to send, and no request is built.
						final JSONObject obj = CallDBSQLMethod.getStageVisitCountData(context, postId);
						if(obj!=null){
							StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/api/guide/spots/visit_count", 
									new Response.Listener<String>() {
					    		@Override
					    		public void onResponse(String response) {
					    			// Only an exact "success" body deletes the local rows; any
					    			// other reply, or a network error reaching the empty error
					    			// listener, keeps them for the next pass.
					    			if(response.equals("success")){
					    				Log.i(TAG, "deleteVisitCount");
					    				CallDBSQLMethod.DeleteDBStageVisitData(context);
					    			}
					    		}
					    	}, 
					    	new Response.ErrorListener() {
					    		@Override
					    		public void onErrorResponse(VolleyError error) {
					    		}
					    	})
				        {
				           @Override
				           public byte[] getBody() throws AuthFailureError {
				        	   // The JSON text is sent as bytes in the platform default charset,
				        	   // which is UTF-8 on Android.
				        	   return obj.toString().getBytes();
				           }
				           @Override 
				     	   public String getBodyContentType() {
				     		   // Overridden because StringRequest otherwise labels its body as
				     		   // form-encoded, and this body is JSON.
				     		   return "application/json";
				     	   }
				        };
				        // Enqueueing returns at once, so the task moves on to the next section
				        // without waiting; the callbacks run later on Volley's delivery thread.
				        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
						}
					}catch(Exception e){
						Log.e(TAG, e.toString());
					}
				}
				//---廣告停留時間---
				if(postId > 0){
					try{
						// Same pattern as the spot visit counts: send the stored ad counts and
						// delete them only on an exact "success" reply.
						final JSONObject obj = CallDBSQLMethod.getAdVisitCountData(context, postId);
						if(obj!=null){
							StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/api/ad/visit_count", 
									new Response.Listener<String>() {
					    		@Override
					    		public void onResponse(String response) {
					    			if(response.equals("success")){
					    				Log.i(TAG, "deleteAdVisitCount");
					    				CallDBSQLMethod.DeleteDBAdVisitData(context);
					    			}
					    		}
					    	}, 
					    	new Response.ErrorListener() {
					    		@Override
					    		public void onErrorResponse(VolleyError error) {
					    		}
					    	})
				        {
				           @Override
				           public byte[] getBody() throws AuthFailureError {
				        	   return obj.toString().getBytes();
				           }
				           @Override 
				     	   public String getBodyContentType() {
				     		   return "application/json";
				     	   }
				        };
				        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
						}
					}catch(Exception e){
						Log.e(TAG, e.toString());
					}
				}
				//---咕嚕刪除紀錄---
				if(postId > 0){
					try{
						// Same pattern for locally recorded guide deletions, removed from the
						// database only on an exact "success" reply.
						final JSONObject obj = CallDBSQLMethod.getGuideDeleteRecordData(context, postId);
						if(obj!=null){
							StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/api/guide/delete_record", 
									new Response.Listener<String>() {
					    		@Override
					    		public void onResponse(String response) {
					    			if(response.equals("success")){
					    				Log.i(TAG, "deleteGuideDeleteRecord");
					    				CallDBSQLMethod.DeleteDBGuideDeleteRecordData(context);
					    			}
					    		}
					    	}, 
					    	new Response.ErrorListener() {
					    		@Override
					    		public void onErrorResponse(VolleyError error) {
					    		}
					    	})
				        {
				           @Override
				           public byte[] getBody() throws AuthFailureError {
				        	   return obj.toString().getBytes();
				           }
				           @Override 
				     	   public String getBodyContentType() {
				     		   return "application/json";
				     	   }
				        };
				        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
						}
					}catch(Exception e){
						Log.e(TAG, e.toString());
					}
				}
				//---景點預覽人數---
				if(postId > 0){
					try{
						// Same pattern for spot preview counts, deleted only on an exact "success"
						// reply.
						final JSONObject obj = CallDBSQLMethod.getSpotPreviewCountData(context, postId);
						if(obj!=null){
							StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/api/guide/spots/preview_count", 
									new Response.Listener<String>() {
					    		@Override
					    		public void onResponse(String response) {
					    			if(response.equals("success")){
					    				Log.i(TAG, "deleteSpotPreviewCount");
					    				CallDBSQLMethod.DeleteDBSpotPreviewData(context);
					    			}
					    		}
					    	}, 
					    	new Response.ErrorListener() {
					    		@Override
					    		public void onErrorResponse(VolleyError error) {
					    		}
					    	})
				        {
				           @Override
				           public byte[] getBody() throws AuthFailureError {
				        	   return obj.toString().getBytes();
				           }
				           @Override 
				     	   public String getBodyContentType() {
				     		   return "application/json";
				     	   }
				        };
				        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
						}
					}catch(Exception e){
						Log.e(TAG, e.toString());
					}
				}
				//---問答紀錄---
				try{
					// Unlike the sections above, this one is not guarded by postId and always
					// passes -1 as the id.
					final JSONObject obj = CallDBSQLMethod.getPuzzleRecordData(context, -1);
					if(obj!=null){
						StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/api/puzzle/record/update", 
								new Response.Listener<String>() {
				    		@Override
				    		public void onResponse(String response) {
				    			if(response.equals("success")){
				    				Log.i(TAG, "deletePuzzleRecord");
				    				// Clears the whole puzzle_record_data table, not only the rows
				    				// that went into this request.
				    				CallDBSQLMethod.clearTableData(context, "puzzle_record_data");
				    			}
				    		}
				    	}, 
				    	new Response.ErrorListener() {
				    		@Override
				    		public void onErrorResponse(VolleyError error) {
				    		}
				    	})
			        {
			           @Override
			           public byte[] getBody() throws AuthFailureError {
			        	   return obj.toString().getBytes();
			           }
			           @Override 
			     	   public String getBodyContentType() {
			     		   return "application/json";
			     	   }
			        };
			        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
					}
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				//---問卷紀錄---
				try{
					// Each stored answer is a JSON string parsed into an object; one string that
					// does not parse throws and skips the entire survey upload. A non-null empty
					// list still sends {"data_array": []}.
					final ArrayList<String> answers = CallDBSQLMethod.getSurveyAnswerData(context);
					if(answers!=null){
						JSONArray jsonAry = new JSONArray();
						for (Iterator<String> it = answers.iterator(); it.hasNext();) {
							jsonAry.put(new JSONObject(it.next().toString()));
						}
						final JSONObject obj = new JSONObject();
						obj.put("data_array", jsonAry);
						StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/api/survey/send", 
								new Response.Listener<String>() {
					    		@Override
					    		public void onResponse(String response) {
					    			try{
						    			JSONObject obj = new JSONObject(response);
						    			// This endpoint replies with JSON, and success means
						    			// RtnCode "S"; a reply that is not JSON or has no RtnCode
						    			// ends in the catch, and the answers stay stored.
						    			if("S".equals(obj.getString("RtnCode"))){
						    				Log.i(TAG, "deleteSurveyRecord");
						    				CallDBSQLMethod.clearTableData(context, "survey_answer_data");
						    			}
					    			}catch(JSONException e){
					    			}
					    		}
					    	}, 
					    	new Response.ErrorListener() {
					    		@Override
					    		public void onErrorResponse(VolleyError error) {
					    		}
					    	})
				        {
				           @Override
				           public byte[] getBody() throws AuthFailureError {
				        	   return obj.toString().getBytes();
				           }
				           @Override 
				     	   public String getBodyContentType() {
				     		   return "application/json";
				     	   }
				        };
				        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
					}
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				//---咕嚕觀賞行為---
				if(postId > 0){
					try{
						final JSONArray userBehaviorAry = CallDBSQLMethod.getUserGuideBehaviorRecordData(context);
						if(userBehaviorAry!=null){
							JSONArray jsonAry = new JSONArray();
							JSONObject startObj = null;
							// Rows are paired in order. Example: PLAY at spot 5, 10:00:00, then
							// STOP at spot 5, 10:01:30 gives one voice_play of 90 seconds starting
							// at 10:00:00. A STOP for a different spot is dropped and the PLAY
							// keeps waiting, a second PLAY replaces the first, and any other type
							// is copied through as it is.
							for(int i=0;i<userBehaviorAry.length();i++){
								JSONObject userBehavior = userBehaviorAry.getJSONObject(i);
								String type = userBehavior.getString("type");
								String time = userBehavior.getString("time");
								int guide_id = userBehavior.getInt("guide_id");
								// For a paired STOP, guide_id still comes from the STOP row, while
								// spot_key_id is reread from the PLAY row, which the pairing check
								// has already shown to be the same value.
								int spot_key_id = userBehavior.getInt("spot_key_id");
								if("PLAY".equals(type)){
									startObj = userBehavior;
								}else if("STOP".equals(type)){
									// a STOP paired with the preceding PLAY of the same spot becomes one voice_play entry
									if(startObj!=null && startObj.getInt("spot_key_id")==userBehavior.getInt("spot_key_id")){
										// Both times have to match yyyy-MM-dd HH:mm:ss; a
										// ParseException reaches the outer catch and cancels the
										// whole behavior upload for this pass.
										SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String start = startObj.getString("time");
										spot_key_id = startObj.getInt("spot_key_id");
										String stop = userBehavior.getString("time");
										java.util.Date startDate = timeFormat.parse(start);
										java.util.Date stopDate = timeFormat.parse(stop);
										JSONObject getUserBehavior = new JSONObject();
										// The difference is in milliseconds, and integer division
										// truncates it to whole seconds: 90999 ms gives 90.
										int TimeSecond = (int) ((stopDate.getTime() - startDate.getTime()) / 1000);

										getUserBehavior.put("user_id", postId);
										getUserBehavior.put("guide_id", guide_id);
										getUserBehavior.put("spot_key_id", spot_key_id);
										getUserBehavior.put("type", "voice_play");
										getUserBehavior.put("time_period", TimeSecond);
										getUserBehavior.put("time", start);
										getUserBehavior.put("client_os", InfoUtils.getClientOS());
										jsonAry.put(getUserBehavior);
										startObj = null;
									}
								}else{
									JSONObject getUserBehavior = new JSONObject();
									getUserBehavior.put("user_id", postId);
									getUserBehavior.put("guide_id", guide_id);
									getUserBehavior.put("spot_key_id", spot_key_id);
									getUserBehavior.put("type", type);
									getUserBehavior.put("time", time);
									getUserBehavior.put("client_os", InfoUtils.getClientOS());
									jsonAry.put(getUserBehavior);
								}
							}
							// Nothing is sent when every row was a waiting PLAY or a dropped STOP,
							// so the table is left untouched in that case.
							if(jsonAry.length() > 0){
								final JSONObject obj = new JSONObject();
								obj.put("data_array", jsonAry);
								// A last PLAY still waiting for its STOP is written back after the
								// clear, so the later STOP can pair with it.
								final JSONObject pendingPlay = startObj;
								// JsonObjectRequest serializes obj as its JSON body itself, so no
								// getBody or content-type override is needed here.
								JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example/api/user/guide/behavior/record/upload", 
										obj, 
										new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										try{
							    			// getString throws when RtnCode is missing; the catch
							    			// below then leaves the table as it is.
							    			if("S".equals(response.getString("RtnCode"))){
							    				Log.i(TAG, "deleteUserGuideBehaviorRecord");
							    				// This clears the whole table, including unpaired
							    				// rows that were never uploaded, and then restores
							    				// the waiting PLAY.
							    				CallDBSQLMethod.clearTableData(context, "user_behavior_record_data");
							    				// pendingPlay was captured when the request was
							    				// built, so this restores the PLAY that was waiting
							    				// at upload time.
							    				if(pendingPlay != null){
							    					ContentValues cv = new ContentValues();
							    					cv.put("guide_id", pendingPlay.getInt("guide_id"));
							    					cv.put("spot_key_id", pendingPlay.getInt("spot_key_id"));
							    					cv.put("type", "PLAY");
							    					cv.put("time", pendingPlay.getString("time"));
							    					CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
							    				}
							    			}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
									}
								});
								MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
							}
						}
					}catch(Exception e){
						Log.e(TAG, e.toString());
					}
				}
				//---咕嚕&景點瀏覽紀錄---
				try {
					final ArrayList<GuideSpotRecord> guideSpotRecordAry = CallDBSQLMethod.getGuideSpotRecordData(context);
					// A null or empty list sends nothing.
					if(guideSpotRecordAry!=null && guideSpotRecordAry.size()>0){
						JSONObject obj = new JSONObject();
						JSONArray jsonAry = new JSONArray();
						// Each record carries its own user_id, so this section does not use postId
						// and runs even when no user id was found.
						for(GuideSpotRecord gsr: guideSpotRecordAry){
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("guide_id", gsr.getGuideId());
							jsonObj.put("spot_key_id", gsr.getSpotKeyId());
							jsonObj.put("user_id", gsr.getUserId());
							jsonObj.put("time", gsr.getTime());
							jsonObj.put("client_os", gsr.getClientOS());
							jsonAry.put(jsonObj);
						}
						obj.put("data_array", jsonAry);
						JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example/api/user/guide/spot/record/upload", 
								obj, 
								new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try{
					    			if("S".equals(response.getString("RtnCode"))){
					    				Log.i(TAG, "updateGuideSpotRecord");
					    				// Uploaded records are marked with status 1 instead of
					    				// being deleted, and only the ids in the list sent are
					    				// updated, so rows added after the query are left
					    				// unmarked.
					    				for(GuideSpotRecord gsr: guideSpotRecordAry){
											ContentValues cv = new ContentValues();
											cv.put("status", 1);
											CallDBSQLMethod.UpdateDataBaseData(context, cv, "guide_spot_record", "id = '"+gsr.getId()+"'");
										}
					    			}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
						MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}));
	}
	
}
