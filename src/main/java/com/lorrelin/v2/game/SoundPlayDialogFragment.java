/*
 * Plays one stage's voice clip in a bottom sheet, with play and pause buttons, a seek bar and
 * elapsed and total time labels, and writes each start and stop as a row in a local behaviour
 * table. The stage must be set through newInstance before the sheet is shown; onCreateView then
 * builds the player, wires the listeners and may start playback at once. Playback and the seek bar
 * refresh run as Runnables posted to one shared Handler. Each logged event runs on its own new
 * thread. The flags sbPressed and end, and the pending position mPosition, coordinate the seek bar
 * between touches, seeks and the periodic refresh.
 */
package com.lorrelin.v2.game;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrelin.R;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SoundPlayDialogFragment extends BottomSheetDialogFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; the posted Runnables touch
     * views, so that must be the UI thread.
     */
    Handler handler = new Handler();
    SeekBar sb;
    Button play;
    Button pause;
    StagePlayObject mStage;
    MediaPlayer mp;
    TextView currentTime;
    TextView totalTime;
    TextView mediaName;
    /**
     * True from ACTION_DOWN to ACTION_UP on the seek bar, so the refresh loop does not move the
     * thumb under the user's finger.
     */
    boolean sbPressed = false;


    private View.OnClickListener playlis = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            handler.post(start);
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Starts the player, begins the seek bar refresh loop and logs a PLAY row; does nothing if the
     * player could not be created.
     */
    Runnable start= new Runnable() {
        @Override
        public void run() {
            if(mp!=null){
                mp.start();
                handler.post(updatesb);

                if (mStage != null) {
                    // The ids are read here and copied into finals, so the worker thread never
                    // reads mStage itself.
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();

                    Thread mThread = new Thread( new Runnable() {
                        @Override
                        public void run() {
                            // get current date time
                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String currentTime = s.format(new Date());

                            // insert data to sqlite
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("guide_id", guideId);
                            contentValues.put("spot_key_id", spotKeyId);
                            contentValues.put("type", "PLAY");
                            contentValues.put("time", currentTime);

                            // getContext() is evaluated when the worker thread runs, not when it
                            // is created.
                            CallDBSQLMethod.InsertDataBaseData(getContext(), "user_behavior_record_data", contentValues);
                        }
                    });
                    mThread.start();
                }
            }
        }
    };

    /**
     * Set only when a drag is released exactly at the track's duration; while set, the refresh
     * loop leaves the thumb alone until completion clears it.
     */
    boolean end = false;
    /**
     * -1 means no seek is pending; otherwise it holds the last seek target, shown once in place of
     * the player's reported position on the next tick, then reset to -1.
     */
    int mPosition = -1;
    /**
     * Track length in milliseconds, also used as the seek bar's maximum.
     */
    int Duration;
    Runnable updatesb = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself: once the player is paused, stopped or finished, isPlaying() is
            // false and nothing is reposted until start posts it again.
            if(mp != null && mp.isPlaying()) {
                if (!sbPressed && !end) {
                    if(mPosition >= 0) {
                        sb.setProgress(mPosition);
                        mPosition = -1;
                    } else {
                        int nowTime = mp.getCurrentPosition();
                        sb.setProgress(mp.getCurrentPosition());
                    }
                }
                // Reposts itself, so the thumb is refreshed about every 300 ms during playback.
                handler.postDelayed(updatesb,300);
            }
        }
    };

    /**
     * Pauses and logs a STOP row; the refresh loop needs no removal because its isPlaying() check
     * fails on the next tick.
     */
    private View.OnClickListener pauselis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mp!=null){
                mp.pause();
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);

                if (mStage != null) {
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();

                    Thread mThread = new Thread( new Runnable() {
                        @Override
                        public void run() {
                            // get current date time
                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String currentTime = s.format(new Date());

                            // insert data to sqlite
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("guide_id", guideId);
                            contentValues.put("spot_key_id", spotKeyId);
                            contentValues.put("type", "STOP");
                            contentValues.put("time", currentTime);

                            CallDBSQLMethod.InsertDataBaseData(getContext(), "user_behavior_record_data", contentValues);
                        }
                    });
                    mThread.start();
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Formats milliseconds as minutes and leftover seconds, e.g. 125000 gives 2 minutes
            // and 125 - 120 = 5 seconds, "02:05"; minutes are not capped, so 3600000 gives
            // "60:00".
            String times =String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) progress),
                    TimeUnit.MILLISECONDS.toSeconds((long) progress)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) progress)));
            // Runs for user drags and for programmatic setProgress calls alike, so the label
            // follows both.
            currentTime.setText(times);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mp != null) {
                int progress = seekBar.getProgress();
                Log.e("ReleaseSeekBar", Integer.toString(progress ));
                // For example, with a duration of 180000, releasing at 180000 sets end, while
                // 179999 clears it.
                end = progress == mp.getDuration();
                mPosition = progress;
                // Seek bar progress and player position are both in milliseconds, so the value
                // passes through unchanged.
                mp.seekTo(seekBar.getProgress());
            }
        }
    };

    /**
     * On completion, rewinds, resets the seek bar and buttons, clears the pending seek and end
     * flag, and logs a STOP row as pausing does.
     */
    private MediaPlayer.OnCompletionListener compLis = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer pmp) {
            if(pmp != null) {
                // Rewinding here means the next start plays from the beginning.
                pmp.seekTo(0);
                if(sb != null){
                    sb.setProgress(0);
                }
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                mPosition = -1;

                if(end)end = false;
                if (mStage != null) {
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();

                    Thread mThread = new Thread( new Runnable() {
                        @Override
                        public void run() {
                            // get current date time
                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String currentTime = s.format(new Date());

                            // insert data to sqlite
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("guide_id", guideId);
                            contentValues.put("spot_key_id", spotKeyId);
                            contentValues.put("type", "STOP");
                            contentValues.put("time", currentTime);

                            CallDBSQLMethod.InsertDataBaseData(getContext(), "user_behavior_record_data", contentValues);
                        }
                    });
                    mThread.start();
                }
            }
        }
    };

    /**
     * The stage is kept only in a field, not in the arguments Bundle, so a fragment recreated by
     * the system has no stage; onCreateView closes it in that case.
     */
    public static SoundPlayDialogFragment newInstance(final StagePlayObject _stage) {
        SoundPlayDialogFragment mFragment = new SoundPlayDialogFragment();
        mFragment.setData(_stage);
        return mFragment;
    }

    public void setData(final StagePlayObject _stage) {
        mStage = _stage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_sound_play_sheet, container, false);

        v.findViewById(R.id.sheetsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // A sheet that the system rebuilt, after rotation or a restore, has no stage, so it closes.
        if (mStage == null) {
            dismissAllowingStateLoss();
            return v;
        }
        // Passing false lets the auto_play preference decide whether playback starts straight
        // away.
        initialSpotMediaPlayer(v, mStage, false);

        return v;
    }

    @Override
    public void onDestroy() {

        // stop the existing voice playing first
        checkAndStopVoicePlaying();

        // Runs after checkAndStopVoicePlaying, which needs mp still set to stop it and log the
        // STOP row; the player is only released afterwards.
        if (mp != null) {
            mp.stop();
            mp.release();
            // Clearing the field turns the Runnables and listeners into no-ops if they fire after
            // destruction.
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * Resets the flags and buttons, binds the views and creates a player from the stage's voice
     * URI; when bInterruptVoice is true auto-play is skipped. If MediaPlayer.create returns null,
     * no listeners are attached and the time labels are left as laid out.
     */
    public void initialSpotMediaPlayer(View v, StagePlayObject mSpot, boolean bInterruptVoice) {
        end = false;
        play = (Button) v.findViewById(R.id.play);
        pause = (Button) v.findViewById(R.id.pause);
        play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
        sbPressed = false;
        sb = (SeekBar) v.findViewById(R.id.sb);
        sb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    sbPressed = true;
                } else if(event.getAction() == MotionEvent.ACTION_UP ){
                    sbPressed = false;
                }
                // Returning false leaves the event to the SeekBar, so dragging still works.
                return false;
            }
        });
        currentTime = (TextView)v.findViewById(R.id.currentTime);
        totalTime = (TextView)v.findViewById(R.id.totalTime);
        mediaName = (TextView)v.findViewById(R.id.mediaName);
        mediaName.setText(mSpot.getStageName());
        // set up android voice file
        mp = MediaPlayer.create(getContext(), Uri.parse(mSpot.getStageVoiceUri()));

        // media player created successfully
        if (mp != null) {
            play.setOnClickListener(playlis);
            pause.setOnClickListener(pauselis);
            sb.setOnSeekBarChangeListener(sbLis);
            Duration = mp.getDuration();
            // The seek bar's range equals the track length in milliseconds, e.g. a 180000 ms clip
            // gives a max of 180000.
            sb.setMax(Duration);
            sb.setProgress(0);
            mp.setOnCompletionListener(compLis);

            String tottime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) Duration),
                    TimeUnit.MILLISECONDS.toSeconds((long) Duration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) Duration)));
            // Formats zero the same way as the total, giving "00:00".
            String currtime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) 0),
                    TimeUnit.MILLISECONDS.toSeconds((long) 0)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) 0)));
            currentTime.setText(currtime);
            totalTime.setText(tottime);


            if(!bInterruptVoice){
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                // The last argument passed for "auto_play" is true.
                boolean autoPlay = NotificationSettings.getBooleanPreferenceSettings(getContext(), sharedPref, "auto_play", true);

                if(autoPlay) {
                    // Same steps as the play button: post start and swap the buttons.
                    handler.post(start);
                    play.setVisibility(View.GONE);
                    pause.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stops the player, shows the play button again and logs a STOP row; the button checks guard
     * calls made before the views are bound. Does nothing when no player exists.
     */
    public void checkAndStopVoicePlaying() {
        if(mp != null){
            mp.stop();

            if (pause != null)
                pause.setVisibility(View.GONE);
            if (play != null)
                play.setVisibility(View.VISIBLE);

            if (mStage != null) {
                final int spotKeyId = mStage.getSpotKeyId();
                final int guideId = mStage.getGameId();

                Thread mThread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // get current date time
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentTime = s.format(new Date());

                        // insert data to sqlite
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("guide_id", guideId);
                        contentValues.put("spot_key_id", spotKeyId);
                        contentValues.put("type", "STOP");
                        contentValues.put("time", currentTime);

                        CallDBSQLMethod.InsertDataBaseData(getContext(), "user_behavior_record_data", contentValues);
                    }
                });
                mThread.start();
            }
        }
    }
}
