/*
 * Shows one game event, taken from the shared game object in StaticVarRestore and picked by the
 * "event_id" intent extra, either at once or after a notice panel. onCreate looks up the views,
 * then loadEventData chooses between displayEventNotice and displayEventContent. The notice's
 * positive button leads on to displayEventContent, which starts optional music, shows text, image
 * or gif, and schedules the control frame. displayTextContent then reveals the text and wires the
 * back and detail buttons. The steps share one MediaPlayer field, the handler and the backPrevent
 * and controlFrameProcessing flags, and onDestroy cancels pending callbacks and releases the
 * player.
 */
package com.lorrelin.playgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import de.hdodenhof.circleimageview.CircleImageView;

public class EventPlayActivity extends ImmersiveActivity {

    //Player
    MediaPlayer _player;
    /**
     * Puts the sound toggle back to its play icon when the track ends, so the next tap on the
     * toggle resumes playback.
     */
    MediaPlayer.OnCompletionListener _onCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            soundControlIconView.setImageResource(R.drawable.on_bg_voice_play_click);
        }
    };
    /**
     * Releases any earlier player first, so only one exists at a time. MediaPlayer.create returns
     * null when the source cannot be prepared; the method then returns with _player still null,
     * and every other player method treats null as nothing playing.
     */
    public void play(Context context, Uri filepath, boolean repeat) {
        stop();
        _player = MediaPlayer.create(context, filepath);
        if (_player == null) return;
        _player.setOnCompletionListener(_onCompletion);
        _player.setLooping(repeat);
        _player.start();
    }
    /**
     * Does nothing when no player exists, for example when the event has no music or create
     * failed.
     */
    public void pause() {
        if (_player != null) {
            _player.pause();
        }
    }
    /**
     * Calls start on the paused player, which continues from the paused position rather than
     * restarting.
     */
    public void resume() {
        if (_player != null) {
            _player.start();
        }
    }
    /**
     * Reset and release free the native player, and the field is set to null so that play and the
     * toggle checks later see no player.
     */
    public void stop() {
        if (_player != null) {
            _player.reset();
            _player.release();
            _player = null;
        }
    }
    /**
     * Returns false when there is no player, so the sound toggle then takes its resume branch,
     * which is also a no-op.
     */
    public boolean isPlaying() {
        if (_player != null) {
            return _player.isPlaying();
        } else {
            return false;
        }
    }

    //Data
    GamePlayObject mGame;

    //Views
    View backButton;
    View contentFrame;
    TextView contentTextView;
    View guideEventView;
    View controlFrame;
    View soundControl;
    ImageView guideEventImageView;
    ImageView soundControlIconView;
    View guideEventContinueButton;
    View eventNoticeView;
    View textFrame;
    View detailButton;
    View detailButtonFrame;

    //Intents
    boolean noticeSkip;

    //State
    boolean backPrevent = true;

    //Animation
    Animation fadeIn;
    Animation fadeOut;

    //Handler
    Handler handler = new Handler();
    /**
     * Starts true, so taps on the image or control frame do nothing until a delayed runnable
     * clears it after a fade; only those 500 ms runnables ever set it to false.
     */
    boolean controlFrameProcessing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the translucent style applies when the
        // window is created.
        setTheme(R.style.Theme_MaterialComponents_Translucent);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_play);

        // The view fields must be filled before loadEventData, because both display paths use them
        // right away.
        initialViews();

        loadEventData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes only when backPrevent is false, the same rule as the hardware back key.
        backAction();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored until displayTextContent has cleared backPrevent.
        backAction();
    }

    private void backAction() {
        if (!backPrevent) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending fade and flag runnable so none of them touches views after
        // destruction, then releases the player.
        handler.removeCallbacksAndMessages(null);
        stop();
        super.onDestroy();
    }

    /**
     * Most views are looked up inside guideEventView, while eventNoticeView is taken from the
     * activity's whole layout.
     */
    private void initialViews() {
        guideEventView = findViewById(R.id.guideEventView);
        controlFrame = guideEventView.findViewById(R.id.controlFrame);
        soundControl = guideEventView.findViewById(R.id.soundControl);
        soundControlIconView = (ImageView) guideEventView.findViewById(R.id.soundControlIconView);
        guideEventImageView = (ImageView) guideEventView.findViewById(R.id.eventImageView);
        guideEventContinueButton = guideEventView.findViewById(R.id.eventContinueButton);
        eventNoticeView = findViewById(R.id.eventNoticeView);
        contentFrame = guideEventView.findViewById(R.id.contentFrame);
        textFrame = guideEventView.findViewById(R.id.textFrame);
        contentTextView = (TextView) guideEventView.findViewById(R.id.contentTextView);
        backButton = guideEventView.findViewById(R.id.backButton);
        detailButton = guideEventView.findViewById(R.id.detailButton);
        detailButtonFrame = guideEventView.findViewById(R.id.detailButtonFrame);
    }

    /**
     * If there is no game object or no event matches the id, it returns early, and neither the
     * notice nor the event content is shown.
     */
    private void loadEventData() {
        mGame = StaticVarRestore.gamePlayO;
        if (mGame == null) return;

        String eventId = "";
        if (getIntent() != null && getIntent().hasExtra("event_id")) {
            eventId = getIntent().getStringExtra("event_id");
        }
        EventObject mEvent = mGame.getEventById(eventId);
        if (mEvent == null) return;

        // noticeSkip both bypasses the notice and later hides the detail button in
        // displayTextContent.
        noticeSkip = false;
        if (getIntent() != null && getIntent().hasExtra("event_notice_skip")) {
            noticeSkip = getIntent().getBooleanExtra("event_notice_skip", false);
        }

        boolean showDialog = mEvent.getShowDialog();

        // Example: with showDialog true and no skip extra, the notice appears first; if either the
        // skip flag is true or showDialog is false, the content is shown at once.
        if (noticeSkip || !showDialog) {
            //直接顯示事件內容
            displayEventContent(mEvent);
        } else {
            //先提示新事件，並且從中進入事件
            displayEventNotice(mEvent);
        }
    }

    /**
     * The dialog background and icon bitmaps come from GetRecyclableBitmap. The positive button is
     * the only way from the notice into the event content.
     */
    private void displayEventNotice(final EventObject event) {
        View view = eventNoticeView;

        view.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_game_dialog_red_01)));

        CircleImageView icon = view.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(getResources(), GetRecyclableBitmap.img_catch(this, R.drawable.image_circle_red_bg)));
        icon.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_dialog_event));

        TextView contentTextView = view.findViewById(R.id.sysMsgContent);
        contentTextView.setText(R.string.new_event_encounter);

        Button btnPositive = view.findViewById(R.id.sysMsgPositive);
        btnPositive.setText(R.string.new_event_check);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventNoticeView.setVisibility(View.GONE);

                displayEventContent(event);
            }
        });

        //顯示劇情提示窗
        eventNoticeView.setVisibility(View.VISIBLE);
    }

    private void displayEventContent(final EventObject event) {
        guideEventView.setVisibility(View.VISIBLE);

        // Music plays only when the event asks for it, and the toggle is made visible and wired
        // only in that case.
        boolean isDisplayMusic = event.getIsDisplayMusic();
        if (isDisplayMusic) {
            play(this, event.getDisplayMusicFilepath(), event.getDisplayMusicRepeat());
            soundControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pausing shows the play icon and resuming shows the pause icon, so the icon
                    // always shows the action the next tap will take.
                    if (isPlaying()) {
                        pause();
                        soundControlIconView.setImageResource(R.drawable.on_bg_voice_play_click);
                    } else {
                        resume();
                        soundControlIconView.setImageResource(R.drawable.on_bg_voice_pause_click);
                    }
                }
            });
            soundControl.setVisibility(View.VISIBLE);
        } else {
            soundControl.setVisibility(View.GONE);
        }

        int displayType = event.getDisplayType();
        // Type 0 shows the text straight away. Types 1 and 2 load the file into the image view
        // with Glide and wait for the continue button. Any other value shows neither, leaving only
        // the controls.
        switch (displayType) {
            case 0: //text
                displayTextContent(event);
                break;
            case 1: //image
                Glide.with(this).load(event.getDisplayImageFilepath()).into(guideEventImageView);
                guideEventContinueButton.setVisibility(View.VISIBLE);
                break;
            case 2: //gif
                Glide.with(this).load(event.getDisplayGifFilepath()).into(guideEventImageView);
                guideEventContinueButton.setVisibility(View.VISIBLE);
                break;
        }

        // The continue button leads to the text view, and displayTextContent hides the button
        // again.
        guideEventContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayTextContent(event);
            }
        });

        // displayTime is in seconds. For example, 3 makes the controls fade in after 3000 ms and
        // accept taps 500 ms later. Zero or less shows them at once, with no animation.
        int displayTime = event.getDisplayTime();
        if (displayTime > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlFrame.setVisibility(View.VISIBLE);
                    controlFrame.startAnimation(getFadeInAnimation());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controlFrameProcessing = false;
                        }
                    }, 500);
                }
            }, displayTime * 1000);
        } else {
            controlFrame.setVisibility(View.VISIBLE);
        }

        // The same listener goes on the image frame and the control frame, so tapping either one
        // toggles the controls.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayControlFrame();
            }
        };
        View imageFrame = findViewById(R.id.imageFrame);
        imageFrame.setOnClickListener(clickListener);
        controlFrame.setOnClickListener(clickListener);
    }

    /**
     * Toggles the control frame with a fade, using the flag to block new taps during the 500 ms
     * animation. On fade-out, the view is set to GONE only after the delay, because the animation
     * does not change visibility itself.
     */
    private void displayControlFrame() {
        if (!controlFrameProcessing) {
            controlFrameProcessing = true;

            if (controlFrame.getVisibility() == View.VISIBLE) {
                controlFrame.startAnimation(getFadeOutAnimation());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlFrame.setVisibility(View.GONE);
                        controlFrameProcessing = false;
                    }
                }, 500);
            } else {
                controlFrame.setVisibility(View.VISIBLE);
                controlFrame.startAnimation(getFadeInAnimation());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlFrameProcessing = false;
                    }
                }, 500);
            }
        }
    }

    /**
     * Reaching the text stage is what unlocks the back key and back navigation.
     */
    private void displayTextContent(final EventObject event) {
        backPrevent = false;

        guideEventContinueButton.setVisibility(View.GONE);

        boolean isDisplayText = event.getIsDisplayText();
        if (isDisplayText) {
            contentTextView.setText(event.getDisplayText());
            textFrame.setVisibility(View.VISIBLE);
        } else {
            textFrame.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Opens EventActivity for the same event id and closes this screen, so back from there
        // does not return here.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EventPlayActivity.this, EventActivity.class);
                intent.putExtra("event_id", event.getId());
                startActivity(intent);

                finish();
            }
        });
        // The detail button is hidden only when the notice was skipped; otherwise it keeps the
        // visibility from the layout.
        if (noticeSkip) {
            detailButtonFrame.setVisibility(View.GONE);
        }
        contentFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Loaded once and cached, with the duration forced to 500 ms to match the 500 ms delays that
     * clear controlFrameProcessing.
     */
    private Animation getFadeInAnimation() {
        if (fadeIn == null) {
            fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            fadeIn.setDuration(500);
        }
        return fadeIn;
    }

    private Animation getFadeOutAnimation() {
        if (fadeOut == null) {
            fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            fadeOut.setDuration(500);
        }
        return fadeOut;
    }

}
