/*
 * Shows one stage's name, intro and, when the stage has a voice file, a single play/pause button
 * for its audio, and logs each play and stop to a behaviour table. onCreate reads the key id from
 * the intent, looks the stage up in the shared StaticVarRestore.gamePlayO and finishes if none is
 * found; showSpot then fills the views and, for voiced stages, builds the MediaPlayer. The
 * voicePlay view toggles by swapping its click listener between playlis and pauselis, and pausing,
 * completion and onPause all put playlis back. Each PLAY or STOP row is written from a new
 * background thread with the stage's game id, spot key id and a formatted timestamp.
 */
package com.lorrelin.talkback;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EBTInfo extends ImmersiveActivity {
	/**
	 * Stage shown by this screen, set once in onCreate; every logging path skips the database
	 * write while it is null.
	 */
	StagePlayObject mStage;
	/**
	 * Player for the stage audio; stays null when the stage has no voice or MediaPlayer.create
	 * fails, and in that case no play listener is ever attached.
	 */
	MediaPlayer mp;
	int Duration;
	/**
	 * Created while the activity is built, so it posts to the main thread; playlis queues the
	 * start runnable on it.
	 */
	Handler handler = new Handler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ebt_info);
		
		Intent i = getIntent();
    	if(i != null){
    		// A missing extra yields -1, which is passed to the lookup as is; a null result closes
    		// the screen before any view is bound.
    		int spotKeyId = i.getIntExtra("spot_key_id", -1);
    		mStage = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
    		if(mStage == null){
    			finish();
    			return;
    		}
    		
    		Button exit = (Button)findViewById(R.id.leave);
    		exit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
    		});
    		
    		showSpot(mStage);
    	}
		
		// Runs even when the intent is null, after the views are filled.
		setViewAndChildrenAccessibility(findViewById(R.id.basedRelative));
	}
	
	/**
	 * Depth-first walk that marks the given view and every descendant as important for
	 * accessibility, so screen readers visit each one.
	 */
	private void setViewAndChildrenAccessibility(View _view){
		
		_view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		
		if(_view instanceof ViewGroup){
			ViewGroup group = (ViewGroup)_view;
			for(int i=0; i<group.getChildCount(); i++){
				View iv = group.getChildAt(i);
				
				setViewAndChildrenAccessibility(iv);
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pauses the audio and resets the button to play, so coming back needs
		// another tap to resume.
		stopVoice();
	}

	@Override
	protected void onDestroy() {
		// Nulling the field after release keeps later listener calls from touching a released
		// player.
		if(mp != null){
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	/**
	 * Called from onPause whenever a player exists; it pauses without checking whether audio was
	 * playing, so a STOP row is written on each pause of the activity.
	 */
	private void stopVoice() {
		if(mp != null){
			mp.pause();
			// Puts the play listener back so the next tap starts playback again.
			voicePlay.setOnClickListener(playlis);
			
			if(mStage != null){
				final int spotKeyId = mStage.getSpotKeyId();
				final int guideId = mStage.getGameId();

				// The database insert runs off the UI thread; the ids are read into finals first
				// because the anonymous Runnable captures them.
				new Thread(new Runnable(){
					@Override
					public void run() {
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//設置日期格式
						String date = df.format(new Date());// new Date()為獲取當前系統時間
						ContentValues con = new ContentValues();
						con.put("guide_id", guideId);
						con.put("spot_key_id", spotKeyId);
						con.put("type", "STOP");
						con.put("time", date);
						CallDBSQLMethod.InsertDataBaseData(EBTInfo.this, "user_behavior_record_data", con);
					}
		    		}).start();
				
				}
		}
	}

	/**
	 * voicePlay must be assigned here before initialSpotMediaPlayer runs, since that method
	 * attaches the play listener to it.
	 */
	private void showSpot(StagePlayObject mSpot) {
		TextView spotName = (TextView) findViewById(R.id.name);
		TextView spotContent = (TextView) findViewById(R.id.content);
		voicePlay = findViewById(R.id.voicePlay);
		TextView voiceTitle = (TextView) findViewById(R.id.voiceTitle);
		spotName.setText(mSpot.getStageName());
		spotContent.setText(mSpot.getStageIntro());
		if (mSpot.getStageVoiceCheck()) {
			voiceTitle.setText(R.string.has_audio_description);
			initialSpotMediaPlayer(mSpot);
			voicePlay.setVisibility(View.VISIBLE);
		} else {
			voiceTitle.setText(R.string.no_audio_description);
			// Without a voice file the button is disabled and removed from the layout, and mp
			// stays null.
			voicePlay.setEnabled(false);
			voicePlay.setVisibility(View.GONE);
		}
	}
	

	boolean end = false;
	public void initialSpotMediaPlayer(StagePlayObject mSpot) {
		end = false;
		// MediaPlayer.create prepares the player synchronously and returns null on failure; then
		// the button keeps no listener and tapping it does nothing.
		mp = MediaPlayer.create(this, Uri.parse(mSpot.getStageVoiceUri()));
		if (mp != null) {
			Duration = mp.getDuration();
			mp.setOnCompletionListener(compLis);
			voicePlay.setOnClickListener(playlis);
		} 
	}

	/**
	 * When the audio reaches its end, resets the button to play and logs STOP, the same row type a
	 * manual pause writes.
	 */
	private MediaPlayer.OnCompletionListener compLis = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != null) {
				voicePlay.setOnClickListener(playlis);
				if (end) {
					end = false;
				}
				
				if(mStage != null){
					final int spotKeyId = mStage.getSpotKeyId();
					final int guideId = mStage.getGameId();

					new Thread(new Runnable(){
						@Override
						public void run() {
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//設置日期格式
							String date = df.format(new Date());// new Date()為獲取當前系統時間
							ContentValues con = new ContentValues();
							con.put("guide_id", guideId);
							con.put("spot_key_id", spotKeyId);
							con.put("type", "STOP");
							con.put("time", date);
							CallDBSQLMethod.InsertDataBaseData(EBTInfo.this, "user_behavior_record_data", con);
						}
			    		}).start();
					
					}
			}
		}
	};
	


	View voicePlay;
	private View.OnClickListener playlis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The start runnable is only queued here, so the listener swap below happens first and
			// the next tap reaches pauselis.
			handler.post(start);
			voicePlay.setOnClickListener(pauselis);
		}
	};

	private View.OnClickListener pauselis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mp != null) {
				mp.pause();
				voicePlay.setOnClickListener(playlis);
				
				if(mStage != null){
					final int spotKeyId = mStage.getSpotKeyId();
					final int guideId = mStage.getGameId();

					new Thread(new Runnable(){
						@Override
						public void run() {
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//設置日期格式
							String date = df.format(new Date());// new Date()為獲取當前系統時間
							ContentValues con = new ContentValues();
							con.put("guide_id", guideId);
							con.put("spot_key_id", spotKeyId);
							con.put("type", "STOP");
							con.put("time", date);
							CallDBSQLMethod.InsertDataBaseData(EBTInfo.this, "user_behavior_record_data", con);
						}
			    		}).start();
					
					}
			}
		}
	};

	/**
	 * Starts playback, resuming from the paused position, or from the beginning after completion,
	 * and logs a PLAY row.
	 */
	Runnable start = new Runnable() {
		@Override
		public void run() {
			if (mp != null) {
				mp.start();
				
				if(mStage != null){
					final int spotKeyId = mStage.getSpotKeyId();
					final int guideId = mStage.getGameId();

					new Thread(new Runnable(){
						@Override
						public void run() {
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//設置日期格式
							String date = df.format(new Date());// new Date()為獲取當前系統時間
							ContentValues con = new ContentValues();
							con.put("guide_id", guideId);
							con.put("spot_key_id", spotKeyId);
							con.put("type", "PLAY");
							con.put("time", date);
							CallDBSQLMethod.InsertDataBaseData(EBTInfo.this, "user_behavior_record_data", con);
						}
			    		}).start();
					
					}
			}
		}
	};
}
