/*
 * Static sound manager that plays short effects from a SoundPool and one background track from a
 * MediaPlayer. Effects are found by raw resource id in soundMap or by file path in soundPathMap,
 * and each map holds the sample id that load returned. init must run first: it stores the Context
 * that loading and music creation use, and it preloads four raw effects. Every play call checks
 * soundSt, and music starts only while musicSt is true. stopMusic releases the track and clears
 * the stored context.
 */
package com.lorrelin.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.lorrelin.R;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {

    private static boolean musicSt = true;

    private static boolean soundSt = true;

    private static SoundPool soundPool;

    private static Map<Integer, Integer> soundMap;

    private static Map<String, Integer> soundPathMap;

    private static MediaPlayer music;

    public static Context soundContext;

    public static void init(Context c) {
        soundContext = c;
        initSound();
    }

    /**
     * 初始化SoundPool对象
     */
    private static void initSound() {
        // Releasing the old pool before replacing it frees the samples it loaded when init runs a
        // second time.
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to 20 streams can play at once.
        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
        soundMap = new HashMap<>();
        // The key is the raw resource id and the value is the sample id, so callers play with the
        // resource id they already know.
        soundMap.put(R.raw.notification_gps_trigger , soundPool.load(soundContext, R.raw.notification_gps_trigger, 1));
        soundMap.put(R.raw.location_hint, soundPool.load(soundContext, R.raw.location_hint, 1));
        soundMap.put(R.raw.answer_correct, soundPool.load(soundContext, R.raw.answer_correct, 1));
        soundMap.put(R.raw.answer_wrong, soundPool.load(soundContext, R.raw.answer_wrong, 1));
    }

    /**
     * 添加音效
     * @param id sound id
     */
    public static void addSound(int id) {
        int soundId ;
        // This branch runs when init never ran. It creates the pool and map here with a 10-stream
        // limit.
        if (soundPool == null || soundMap == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
            soundMap = new HashMap<>();
        }
        soundId = soundPool.load(soundContext, id, 1);
        soundMap.put(id, soundId);
    }

    /**
     * 添加音效
     * @param pathName sound path name
     */
    public static void addSound(String pathName) {
        int soundId ;
        if (soundPool == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        }
        // Path keys go in their own map, so String and int lookups never share entries.
        if (soundPathMap == null) {
            soundPathMap = new HashMap<>();
        }
        soundId = soundPool.load(pathName, 1);
        soundPathMap.put(pathName, soundId);
    }

    /**
     * create can return null or throw. In both cases music stays null, and startMusic and
     * setMusicSt then skip it.
     */
    private static void initMusic(int id) {
        music = null;
        try {
            music = MediaPlayer.create(soundContext, id);
        } catch (Exception ignored) {
        }
        if (music != null) {
            music.setLooping(true);
        }
    }

    /**
     * 播放自有顯示資源音效
     * @param id resource id of raw dir
     */
    public static void playSound(int id) {
        if(!soundSt)
            return;
        if (soundMap != null && soundPool != null) {
            Integer i = soundMap.get(id);
            // Entries with no mapping, or with a stored id of -1, are skipped without playing.
            if (i != null && -1 != i) {
                // Both channels play at 0.99 volume with priority 1. Loop 0 plays the sample once
                // and rate 1.0 is normal speed.
                soundPool.play(i, 0.99f, 0.99f, 1, 0, 1.0f);
            }
        }
    }

    /**
     * Loop -1 repeats until the returned stream id is passed to stopSound. The method returns -1
     * when sound is off or the sample is missing, so check the result before using it.
     */
    public static int playSoundLoop(int id) {
        if(!soundSt)
            return -1;
        if (soundMap != null && soundPool != null) {
            Integer i = soundMap.get(id);
            if (i != null && -1 != i) {
                return soundPool.play(i, 0.99f, 0.99f, 1, -1, 1.0f);
            }
        }
        return -1;
    }

    public static void playSound(String path) {
        if(!soundSt)
            return;
        if (soundPathMap != null && soundPool != null) {
            Integer i = soundPathMap.get(path);
            if (i != null && -1 != i) {
                soundPool.play(i, 0.99f, 0.99f, 1, 0, 1.0f);
            }
        }
    }

    public static int playSoundLoop(String path) {
        if(!soundSt)
            return -1;
        if (soundPathMap != null && soundPool != null) {
            Integer i = soundPathMap.get(path);
            if (i != null && -1 != i) {
                return soundPool.play(i, 0.99f, 0.99f, 1, -1, 1.0f);
            }
        }
        return -1;
    }

    /**
     * 停止音效的播放
     * @param id stream id
     */
    public static void stopSound(int id) {
        // stopSound, pauseSound and resumeSound take the stream id returned by a play call, not
        // the resource id.
        if (soundPool != null) {
            soundPool.stop(id);
        }
    }

    public static void pauseSound(int id) {
        if (soundPool != null) {
            soundPool.pause(id);
        }
    }

    public static void resumeSound(int id) {
        if (soundPool != null) {
            soundPool.resume(id);
        }
    }

    public static void pauseMusic() {
        try {
            // An exception from isPlaying or pause is swallowed, so pausing a broken player is a
            // no-op.
            if (music != null && music.isPlaying()) {
                music.pause();
            }
        }catch (Exception ignored){

        }
    }

    public static void startMusic() {
        if (musicSt && music != null)
            music.start();
    }

    /**
     * The current player is released before a new one is made, so only one track is ever held.
     */
    public static void changeAndPlayMusic(int id) {
        if (music != null) {
            music.release();
        }
        initMusic(id);
        startMusic();
    }

    public static boolean isMusicSt() {
        return musicSt;
    }

    /**
     * The new state applies at once to an existing track as well as to later startMusic calls.
     */
    public static void setMusicSt(boolean isSt) {
        musicSt = isSt;
        if (music == null) {
            return;
        }
        if (isSt) {
            music.start();
        } else {
            music.pause();
        }
    }



    public static boolean isSoundSt() {
        return soundSt;
    }

    /**
     * This gates only later play calls; streams that are already playing keep going.
     */
    public static void setSoundSt(boolean soundSt) {
        SoundPlayer.soundSt = soundSt;
    }



    /**
     * 释放音乐资源
     */
    public static void stopMusic() {
        // Setting music to null after release makes later music calls skip it.
        if (music != null) {
            music.stop();
            music.release();
            music = null;
        }
        soundContext = null;
    }


    public static SoundPool getSoundPool() {
        return soundPool;
    }

    public static void boom() {
    }

}
