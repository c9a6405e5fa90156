/*
 * Shows the signed-in user's chat list, fetched page by page through DBGetUserChatListAsynctask
 * and drawn by a ChatListAdapter. onCreate binds the views and starts the first load. A local
 * "update_chat_list" broadcast reloads the list from page 0 and swaps in the new data. The static
 * getChatListDataBatch appends the next page. The ListView, adapter, page counter and in-flight
 * flag are static, so they are shared by every instance and by that static method, and onDestroy
 * clears them only when they still belong to the instance being destroyed.
 */
package com.lorrelin.social;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.adapter.ChatListAdapter;
import com.lorrelin.asynctask.DBGetUserChatListAsynctask;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ChatObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.v2.guide.HomePageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatListActivity extends ImmersiveActivity {
	
	final String TAG = "ChatListActivity";
	
	/**
	 * Static so getChatListDataBatch, which has no activity instance, can reach the current list
	 * and adapter.
	 */
	static ListView chatListView; 
	static ChatListAdapter mAdapter;
	View titleLayout;
	LinearLayout titleLorrelinIcon;
	TextView titleText;
	LinearLayout progressLinear;
	LinearLayout noChatListLinear;
	/**
	 * Number of pages loaded so far; it is also passed to the task as the index of the next page
	 * to fetch.
	 */
	static int chatListBatch;
	/**
	 * True while a paged load is running and for one second after it returns, blocking overlapping
	 * page requests.
	 */
	static boolean isBatch;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);

		// The adapter is static and may still hold a previous instance's list, so it is dropped
		// before this instance loads its own.
		if(mAdapter != null)
			mAdapter = null;
		
	    initialBackground();
	    getChatListData();
	    
	    chatListBatch = 0;
	    isBatch = false;
	    
	    // The receiver is unregistered in onDestroy; without that, broadcasts would keep reaching
	    // a finished activity.
	    LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, new IntentFilter("update_chat_list"));
	}

    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	runOnUiThread(new Runnable() {
    			@Override
     	        public void run() {
        			updateChatList();
    			}
        	});
        }
    };
	
    
    
    public void initialBackground(){
    	titleLayout  = findViewById(R.id.title_view);
    	
		titleLorrelinIcon = (LinearLayout)findViewById(R.id.title_lorrelin_icon);
		titleLorrelinIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		titleText  = (TextView) titleLayout.findViewById(R.id.title_text);
		titleText.setText(R.string.chat_message);
		
		progressLinear = (LinearLayout) findViewById(R.id.chatListProgressLinear);
		noChatListLinear = (LinearLayout) findViewById(R.id.noChatListLinear);
    }
    
    

    
    
	// open the home page first when this activity is the root of its task
	private void backAction(){
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks(1) returns only the front task, whose base activity is the root of the
        // current back stack.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        
        if (taskInfo.get(0).baseActivity.equals(this.getComponentName())){
            Intent i = new Intent(this, HomePageActivity.class);
            startActivity(i); 
        }
	    
		finish();
	}
	
	@Override
	public void onBackPressed() {
		backAction();
	}

	@Override
	protected void onDestroy(){
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
		}catch(Exception e){
			
		}
		
		// Another instance may have replaced the static references since this one was created;
		// comparing with this layout's ListView keeps a newer instance's list and adapter alive.
		if(chatListView != null && chatListView == findViewById(R.id.chatListView)){
			chatListView = null;
			mAdapter = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

		
	public static void getChatListDataBatch(final Context mContext){
		// Loads only when an adapter exists, the adapter's isBatch accepts the current page count,
		// and no other page load is pending.
		if(mAdapter != null && mAdapter.isBatch(chatListBatch) && !isBatch){
			isBatch = true;
			new DBGetUserChatListAsynctask(mContext, new DBGetUserChatListAsynctask.DBGetUserChatListMethod(){
				@Override
				public void afterDBGetUserChatList(final ArrayList<ChatObject> result) {
					if(result != null){
						chatListBatch++;
						
						if(mAdapter != null){
							mAdapter.combineList(result);
							mAdapter.notifyDataSetChanged();
						}
					}
					
					// The flag is released one second after the result arrives, even when the
					// result is null, and the timer cancels itself. For example, with 1 page
					// loaded, a call fetches page 1, the counter becomes 2, and calls within the
					// next second are ignored.
					final Timer time = new Timer();
					TimerTask t = new TimerTask() {
					@Override
					  public void run() {
					           time.cancel();
					           isBatch = false;				           
					  }
					};

					time.schedule(t, 1000);
				}
			}, chatListBatch);
		}
	}

	
	public void getChatListData(){
		// Shows the spinner and hides the empty-state view; the callback hides the spinner and
		// shows the empty view if the result is null.
		progressLinear.setVisibility(View.VISIBLE);
		chatListView = (ListView) findViewById(R.id.chatListView);
		noChatListLinear.setVisibility(View.GONE);
		
		chatListBatch = 0;
		
		new DBGetUserChatListAsynctask(ChatListActivity.this, new DBGetUserChatListAsynctask.DBGetUserChatListMethod(){
			@Override
			public void afterDBGetUserChatList(final ArrayList<ChatObject> result) {
				if(result != null){
					chatListBatch++;

					// Each full load builds a new adapter. setAdapter(null) detaches the old one
					// before the new one is attached.
					mAdapter = new ChatListAdapter(ChatListActivity.this, result);
					chatListView.setAdapter(null);	
					chatListView.setAdapter(mAdapter);
					chatListView.setDivider(null);
						
					chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Clears the tapped chat's update status and redraws before opening
							// ChatActivity with that contact's id, name and image.
							mAdapter.getList().get(position).setUpdateStatus(0);
							mAdapter.notifyDataSetChanged();
							
							Intent mIntent = new Intent(ChatListActivity.this, ChatActivity.class);
							mIntent.putExtra("user_id", mAdapter.getList().get(position).getId());
							mIntent.putExtra("user_name", mAdapter.getList().get(position).getName());
							mIntent.putExtra("user_image", mAdapter.getList().get(position).getUserImageUri());
							startActivity(mIntent);
							
							// The chat opens even when there is no connectivity; the toast is only
							// shown on top of it.
							if(!NetworkUtils.checkConnectivityStatus(ChatListActivity.this))
								Toast.makeText(ChatListActivity.this, R.string.no_new_game, Toast.LENGTH_SHORT).show();						
						}
					});
					
					mAdapter.notifyDataSetChanged();
				} else 
					noChatListLinear.setVisibility(View.VISIBLE);
				
				progressLinear.setVisibility(View.GONE);
			}
		}, chatListBatch);	
	}
	
	
	public void updateChatList(){
		// A refresh restarts from batch 0 and replaces the adapter's list rather than appending to
		// it. If no adapter exists yet, the first page is loaded again to build one.
		chatListBatch = 0;

		new DBGetUserChatListAsynctask(ChatListActivity.this, new DBGetUserChatListAsynctask.DBGetUserChatListMethod(){
			@Override
			public void afterDBGetUserChatList(final ArrayList<ChatObject> result) {
				if(result != null){
					chatListBatch++;

					// getChatListData loads page 0 again and builds the adapter in its own
					// callback, so this branch may skip the setList below.
					if(mAdapter == null)
						getChatListData();
					if(mAdapter != null){
						try{
							mAdapter.setList(result);
							mAdapter.notifyDataSetChanged();
						}catch(Exception e){
							// A failure while replacing the list is only logged, and the old rows
							// stay on screen.
							Log.e(TAG, e.toString());	
						}
					}

				} else 
					noChatListLinear.setVisibility(View.VISIBLE);
				
				progressLinear.setVisibility(View.GONE);
			}
		}, chatListBatch);	
	}	

}
