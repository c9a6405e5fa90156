/*
 * Sends profile, email and password changes for the current user to the server, each from a newly
 * started thread, through Volley. All three read the user id from StaticVarRestore.userO and use
 * -1 when it is null, and they form-encode their parameters with ApiConnection.convertPostData.
 * updateUserData reports through a static Handler that reduces the outcome to "success" or "fail"
 * and passes it to the callback kept in the static field method. Because that field is shared, a
 * second call made before the first reply arrives replaces the callback that both replies reach.
 * The email and password updates call their own callbacks directly with the raw server body or
 * "fail".
 */
package com.lorrelin.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.AccountUserObject;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUserDataThread {
	private static final String TAG = "UpdateUserDataThread";
	/**
	 * Set on each updateUserData call and read by the handler when a reply arrives; only the most
	 * recent callback is kept.
	 */
	public static UpdateUserDataMethod method;
	public static ArrayList<NameValuePair> updateParams;
	
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj is always one of the two strings posted in this file, and anything other
			// than "success" is reported as "fail".
			String updateResult = (String)msg.obj;
			Log.i(TAG, updateResult);
			if(updateResult.equals("success"))
				method.doAfterUpdateFinish("success");
			else
				method.doAfterUpdateFinish("fail");
		};
	};
	
	/**
	 * Builds form parameters from user, posts them to the URL for the current user id, and reports
	 * through handler.
	 */
	public static void updateUserData(final Context con, UpdateUserDataMethod dothing, final AccountUserObject user){
		method = dothing;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					long userId = -1;
					if(StaticVarRestore.userO != null)
						userId = StaticVarRestore.userO.getUserId();
					
					//nickname
					if(user.getUserName()!=null && user.getUserName().length()>0){
						postParams.add(new BasicNameValuePair("user_nickname", user.getUserName()));
					}
					//intro
					if(user.getStatusMessage()!=null && user.getStatusMessage().length()>0){
						postParams.add(new BasicNameValuePair("user_intro", user.getStatusMessage()));
					}else{
						postParams.add(new BasicNameValuePair("user_intro", ""));
					}
					//gender
					String gender = "0";
					// Any negative gender is sent as "-1" (-3 becomes "-1"), and zero or more is
					// sent as it is (2 becomes "2"); the initial "0" is always overwritten.
					if(user.getGender() >=0){
						gender = Integer.toString(user.getGender());
					}else{
						gender = "-1";
					}
					postParams.add(new BasicNameValuePair("user_gender", gender));
					//user_information_email_receive
					String emailReceive = user.getEmailReceive()?"1":"0";
					postParams.add(new BasicNameValuePair("user_information_email_receive", emailReceive));
					//birthday
					String birthday = user.getBirthday();
					if(birthday!=null)
						postParams.add(new BasicNameValuePair("user_birth", birthday));
					else
						postParams.add(new BasicNameValuePair("user_birth", ""));
					
					// The user id goes in the path, so with no signed-in user this posts to
					// .../user/-1.
					String postUrl = "https://service.example/api/user/"+userId;
					final String postData = ApiConnection.convertPostData(postParams);
					
					StringRequest stringRequest = new StringRequest(Request.Method.POST, postUrl, 
							new Response.Listener<String>() {
			    		@Override
			    		public void onResponse(String response) {
			    			// Any body that contains "success" anywhere counts, not only an exact
			    			// match.
			    			if(response.contains("success")){
								Message message = handler.obtainMessage(1, "success");
								handler.sendMessage(message);
							}else{
			    				Message message = handler.obtainMessage(1, "fail");
			    				handler.sendMessage(message);
			    			}
			    		}
			    	}, 
			    	new Response.ErrorListener() {
			    		@Override
			    		public void onErrorResponse(VolleyError error) {
			    			Message message = handler.obtainMessage(1, "fail");
		    				handler.sendMessage(message);
			    		}
			    	})
			        {
			           @Override
			           public byte[] getBody() throws AuthFailureError {
			        	   // No content-type override here, so StringRequest's form-encoded
			        	   // default matches this body.
			        	   return postData.getBytes();
			           }
			        };
			        MySingleton.getInstance(con).addToRequestQueue(stringRequest);
				}catch(Exception e){
					// Building the request failed, so "fail" is still posted and the caller is
					// answered.
					Log.e(TAG, e.toString());
					Message message = handler.obtainMessage(1, "fail");
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	public interface UpdateUserDataMethod{
		public void doAfterUpdateFinish(String result);
	}
	
	public interface UserAccountUpdateMethod{
		public void afterUpdate(String result, String account);
	}
	
	public interface UserPasswordUpdateMethod{
		public void afterUpdate(String result);
	}

	/**
	 * The callback gets the raw response body, so the caller has to interpret it; the failure path
	 * in the catch runs on this worker thread, while Volley's listeners run on its delivery
	 * thread.
	 */
	public static void updateAccountData(final Context con, final UserAccountUpdateMethod dothing, final String account){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					long userId = -1;
					if(StaticVarRestore.userO != null)
						userId = StaticVarRestore.userO.getUserId();

					//email
					postParams.add(new BasicNameValuePair("email", account));
					// Here the user id travels in the body instead of the URL path.
					postParams.add(new BasicNameValuePair("user_id", Long.toString(userId)));
					postParams.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));
					
					String postUrl = "https://service.example/api/user/update/email";
					final String postData = ApiConnection.convertPostData(postParams);
					
					StringRequest stringRequest = new StringRequest(Request.Method.POST, postUrl, 
							new Response.Listener<String>() {
			    		@Override
			    		public void onResponse(String response) {
			    			dothing.afterUpdate(response, account);
			    		}
			    	}, 
			    	new Response.ErrorListener() {
			    		@Override
			    		public void onErrorResponse(VolleyError error) {
			    			dothing.afterUpdate("fail", account);
			    		}
			    	})
			        {
			           @Override
			           public byte[] getBody() throws AuthFailureError {
			        	   return postData.getBytes();
			           }
			        };
			        MySingleton.getInstance(con).addToRequestQueue(stringRequest);
				}catch(Exception e){
					Log.e("UPDATE_ACCOUNT", e.toString());
					dothing.afterUpdate("fail", account);
				}
			}
		}).start();
	}
	
	/**
	 * Posts the old and new password with the user id; the callback gets the raw body, or "fail"
	 * on a network error or an exception while building the request.
	 */
	public static void updatePasswordData(final Context con, final UserPasswordUpdateMethod dothing, final String passwordOld, final String passwordNew){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					long userId = -1;
					if(StaticVarRestore.userO != null)
						userId = StaticVarRestore.userO.getUserId();

					postParams.add(new BasicNameValuePair("user_id", Long.toString(userId)));
					postParams.add(new BasicNameValuePair("csrf_token", "YOUR_CSRF_TOKEN"));
					//password
					postParams.add(new BasicNameValuePair("old_password", passwordOld));
					postParams.add(new BasicNameValuePair("new_password", passwordNew));
					
					String postUrl = "https://service.example/api/user/update/password";
					final String postData = ApiConnection.convertPostData(postParams);
					
					StringRequest stringRequest = new StringRequest(Request.Method.POST, postUrl, 
			    		new Response.Listener<String>() {
			    		@Override
			    		public void onResponse(String response) {
			    			dothing.afterUpdate(response);
			    		}
			    	}, 
			    	new Response.ErrorListener() {
			    		@Override
			    		public void onErrorResponse(VolleyError error) {
			    			dothing.afterUpdate("fail");
			    		}
			    	})
			        {
			           @Override
			           public byte[] getBody() throws AuthFailureError {
			        	   return postData.getBytes();
			           }
			        };
			        MySingleton.getInstance(con).addToRequestQueue(stringRequest);
				}catch(Exception e){
					Log.e("UPDATE_PASSWORD", e.toString());
					dothing.afterUpdate("fail");
				}
			}
		}).start();
	}
}
