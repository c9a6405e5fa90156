/*
 * Plays one audio file through an inner MediaPlayer held in mp, although the class itself extends
 * MediaPlayer. The constructor sets music attributes and an error listener, then sets the source
 * and prepares. startPlay, pausePlay, resumePlay and stopPlay drive mp, and isPause keeps pause
 * and resume from repeating. Once stopPlay runs, directly or from an error, mp is null and every
 * control call does nothing.
 */
package com.lorrelin.utility;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public class MediaVoicePlayer extends MediaPlayer{
	private MediaPlayer mp = new MediaPlayer();

	private String TAG = "MVP";
	/**
	 * True only between pausePlay and the next resumePlay, startPlay or stopPlay.
	 */
	public boolean isPause = false;
	/**
	 * Prepares synchronously, blocking the calling thread until ready. After a setDataSource or
	 * prepare failure the player is released, so start and stop do nothing.
	 */
	public MediaVoicePlayer(String path,Context con) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes.Builder builder = new AudioAttributes.Builder();
			builder.setUsage(AudioAttributes.USAGE_MEDIA);
			builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
			AudioAttributes attributes = builder.build();
			mp.setAudioAttributes(attributes);
		}else {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String whatError = "";
				// Timeout, io, malformed and unsupported are read from extra, other causes from what. A
				// later match overrides an earlier one.
				if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
					whatError = "Load timed out";
				} else {
					whatError = "unknown error";

					if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
						whatError = "server died";
					}
					if (extra == MediaPlayer.MEDIA_ERROR_IO) {
						whatError = "io";
					}
					if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
						whatError = "malformed";
					}
					if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
						whatError = "playback";
					}
					if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
						whatError = "unsupported";
					}
				}
				Log.e(TAG, whatError);
				stopPlay();
				// Returning true marks the error as handled, so MediaPlayer does not call the
				// completion listener afterwards.
				return true;

			}
		});
		
		try {
			mp.setDataSource(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		try {
			mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
			mp = null;
			super.release();
		}
		
		
	}
	public void startPlay() {
		isPause = false;
		if(mp!=null) mp.start();
	}
	public void stopPlay(){
		isPause = false;
		if(mp!=null)
		{
		    mp.stop();
			mp.reset();
			mp.release();
			mp = null;
			// After release this instance cannot play again, and a new MediaVoicePlayer is needed.
			super.release();
		}
		
	}
	public void pausePlay() {
		if(mp!=null) {

			if (!isPause) {
				isPause = true;
				mp.pause();
				Log.e(TAG, "pause fin");
			}
		}

	}
	public void resumePlay() {
		if(mp!=null) {

			if (isPause) {
				isPause = false;
				mp.start();
			}
		}
	}
	public void setFinishHandler(OnCompletionListener dothing) {
		// Must be called before stopPlay, because afterwards mp is null and the listener is
		// dropped.
		if(mp!=null) mp.setOnCompletionListener(dothing);
	}
	
	@Override
	public boolean isPlaying()
	{
		if(mp != null)
		{
		    // Reports the inner player's state rather than the inherited one.
		    return mp.isPlaying();
		}else
		{
			return false;
		}
		
	}
	
}
