/*
 * Plays one clip at a time through a single static MediaPlayer. Each play call first stops and
 * releases the current player, so a new clip replaces the old one. pause, resume and isPlaying act
 * on the current player and do nothing when none exists.
 */
package com.lorrelin.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class SoundUtils {

	static MediaPlayer _player;

	public static void play(Context c, int rid) {
		stop();
		_player = MediaPlayer.create(c, rid);
		_player.start();
	}

	public static void play(Context c, Uri path, boolean repeat) {
		stop();
		_player = MediaPlayer.create(c, path);
		if (_player == null) return;
		_player.setLooping(repeat);
		_player.start();
	}

	public static void pause() {
		if (_player != null) {
			_player.pause();
		}
	}

	public static void resume() {
		if (_player != null) {
			_player.start();
		}
	}

	public static void stop() {
		if (_player != null) {
			_player.reset();
			_player.release();
			_player = null;
		}
	}

	public static boolean isPlaying() {
		if (_player != null) {
			return _player.isPlaying();
		}
		return false;
	}

}
