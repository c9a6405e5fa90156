/*
 * Runs a tap-to-clear mini game. A background task spawns one rumor image per two-second round,
 * and a java.util.Timer slides it from the left or right edge toward the centre in 19 steps.
 * Tapping the rumor lowers kingAngryNum by 5, while letting it arrive raises it by 10. View
 * changes are posted to the UI thread, and the timer thread and click handlers share the anger and
 * rumor state under a lock on the activity. updateKingAngryNum maps the anger value to a status,
 * which drives animRunnable's king image swaps and the anger scale image; when anger reaches zero
 * the loop ends and stageFinish closes the stage.
 */
package com.lorrelin.playgame;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCKillRumorObject;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameContentKillRumorActivity extends GameContentParent {
    private static final String TAG = "GameContentKillRumorActivity";
    static final long TIMEOUT = 0L;
    /**
     * Index 0 is the king; 1 and 2 are left-side rumors and 3 and 4 right-side ones, an order the
     * random pick in the background task relies on.
     */
    ArrayList<ImageView> imageArray = new ArrayList<ImageView>();
    boolean firstFocusChanged = true;

    int frame_width = 0, frame_height = 0, rumor_height = 0, rumor_width = 0;

    /**
     * Anger level, 50 at start and kept in 0..100 by the arrival branch and updateKingAngryNum;
     * volatile because the background loop, the timer thread and the UI thread all read or write
     * it.
     */
    volatile int kingAngryNum = 50;
    int rumorMoveDistance;
    int rumor_location_random = -1;
    /**
     * Timer period and remaining run time of the current rumor in ms; the background loop resets
     * them to 50 and 1000 each round, and lastTime is the length of a whole round.
     */
    long rumorEachTime = 75;
    long rumorMaxTime = 1500, lastTime = 2000, kingEachTime = 1000;
    /**
     * Stays true until the player taps the current rumor, and decides whether the round ends with
     * an anger rise.
     */
    volatile boolean isRumorArrived = true;
    /**
     * -1 before the first update, then 0 above 60 anger, 1 above 30 and 2 above 0; chosen in
     * updateKingAngryNum and read by animRunnable.
     */
    int status = -1;
    boolean lastShownLeft = false;
    rumorMovingAsyncTask progressTask;

    ImageView king, rumor_left_1, rumor_right_1;
    ImageView angryScale;
    FrameLayout contentFrame;
    GCKillRumorObject killRumorObject;
    /**
     * Alternates the king between two images every 700 ms: the left and right high images in
     * status 1, the medium and high images in status 0; in status 2 or -1 it changes nothing but
     * still reposts itself until removed.
     */
    Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            if (status == 1) {
                if (lastShownLeft) {
                    BitmapUtils.setBitmapDrawableByUri(
                            imageArray.get(0), GameContentKillRumorActivity.this, killRumorObject.getTargetHighImageRight());
                    lastShownLeft = false;
                } else {
                    BitmapUtils.setBitmapDrawableByUri(
                            imageArray.get(0), GameContentKillRumorActivity.this, killRumorObject.getTargetHighImageLeft());
                    lastShownLeft = true;
                }
            } else if (status == 0) {
                if (lastShownLeft) {
                    BitmapUtils.setBitmapDrawableByUri(
                            imageArray.get(0), GameContentKillRumorActivity.this, killRumorObject.getTargetMediumImage());
                    lastShownLeft = false;
                } else {
                    BitmapUtils.setBitmapDrawableByUri(
                            imageArray.get(0), GameContentKillRumorActivity.this, killRumorObject.getTargetHighImage());
                    lastShownLeft = true;
                }
            }
            animHandler.postDelayed(animRunnable, 700);
        }
    };
    /**
     * Message 0 starts the animRunnable cycle and message 1 removes it; returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler animHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //running
                    animHandler.postDelayed(animRunnable, 700);
                    break;

                case 1:
                    //stop
                    animHandler.removeCallbacks(animRunnable);
                    break;
            }
            return false;
        }
    });
    /**
     * Any message just reruns updateKingAngryNum; the background task sends one to delay the
     * refresh after a rumor arrives.
     */
    private Handler RumorArriveDelayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            updateKingAngryNum();
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentType must follow super.onCreate because the parent's onCreate resets the type
        // to -1; checkFirstTimeTutorial then reads the rumor tutorial flag for type 3.
        setContentView(R.layout.activity_game_content_kill_rumor);
        super.onCreate(savedInstanceState);
        setContentType(3);
        setBackground();
        status = -1;
        firstFocusChanged = true;
        kingAngryNum = 50;
        // With anger at 50, the first update sets status 1, starts the king animation and shows
        // the angry_075 scale.
        updateKingAngryNum();
        // On a first visit the rumor loop starts only from the tutorial's close callback; on later
        // visits it starts at once.
        if (checkFirstTimeTutorial()) {
            initialTutorial(
                    new afterTutorialCloseMethod() {
                        @Override
                        public void runAfterClosingTutorial() {
                            runGameProgressTask();
                        }
                    },
                    contentFrame);
        } else {
            runGameProgressTask();
        }
    }

    /**
     * Stops the rumor loop while the tutorial is shown and starts a fresh task once the tutorial
     * is closed.
     */
    public void onQuestionmarkButtonClick(View v) {
        finishGameProgressTask();
        initialTutorial(
                new afterTutorialCloseMethod() {
                    @Override
                    public void runAfterClosingTutorial() {
                        runGameProgressTask();
                    }
                },
                contentFrame);
    }

    /**
     * Each call builds a new task, since an AsyncTask can execute only once.
     */
    public void runGameProgressTask() {
        progressTask = new rumorMovingAsyncTask();
        progressTask.execute((Void) null);
    }

    /**
     * cancel(true) interrupts the round's sleep, and the loop returns at its next isCancelled
     * check; the current Timer keeps running until its own countdown ends.
     */
    public void finishGameProgressTask() {
        if (progressTask != null) {
            if (progressTask.getStatus() != AsyncTask.Status.FINISHED)
                progressTask.cancel(true);
        }
    }

    private void setBackground() {
        contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
        angryScale = (ImageView) findViewById(R.id.angryScale);

        imageArray.add((ImageView) findViewById(R.id.king));
        imageArray.add((ImageView) findViewById(R.id.rumor_left_1));
        imageArray.add((ImageView) findViewById(R.id.rumor_left_2));
        imageArray.add((ImageView) findViewById(R.id.rumor_right_1));
        imageArray.add((ImageView) findViewById(R.id.rumor_right_2));
        initialGameContentObjectToBackground();
        // Only indices 1 to 4, the rumors, react to taps; the king at index 0 does not.
        for (int i = 1; i < 5; i++) {
            imageArray.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Takes the same lock as the timer task, so a tap cannot interleave with a
                    // tick's countdown check.
                    synchronized (GameContentKillRumorActivity.this) {
                        kingAngryNum -= 5;
                        rumor_init(v);
                        isRumorArrived = false;
                        // Zeroing the remaining time makes the next tick end the rumor, and
                        // because isRumorArrived is now false, no anger is added.
                        rumorMaxTime = 0;
                    }
                    updateKingAngryNum();
                }
            });
        }

    }

    public void initialGameContentObjectToBackground() {
        killRumorObject = StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).getContentRumor();
        BitmapUtils.setBitmapDrawableByUri(imageArray.get(0), this, killRumorObject.getTargetMediumImage());
        BitmapUtils.setBitmapDrawableByUri(imageArray.get(1), this, killRumorObject.getEnemyLeftImage());
        BitmapUtils.setBitmapDrawableByUri(imageArray.get(2), this, killRumorObject.getEnemyLeftImage());
        BitmapUtils.setBitmapDrawableByUri(imageArray.get(3), this, killRumorObject.getEnemyRightImage());
        BitmapUtils.setBitmapDrawableByUri(imageArray.get(4), this, killRumorObject.getEnemyRightImage());
        BitmapUtils.setBitmapDrawableByUri(contentFrame, this, killRumorObject.getBackgroundImage());
    }

    /**
     * Hides the rumor and moves it back to the top-left corner at the base rumor size, ready for a
     * later round; work is posted to the UI thread because both timer and click threads call this.
     */
    public void rumor_init(final View rumorImg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rumorImg.setVisibility(View.GONE);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rumor_width, rumor_height);
                layoutParams.setMargins(0, 0, 0, 0);
                rumorImg.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Status changes only when anger crosses into another band. Entering band 1 from 2 or -1, or
     * band 0 from -1, posts message 0 to start the animation; entering band 2 posts message 1 to
     * stop it. For example, going from 35 to 25 gives status 2 and stops the animation, and a
     * later arrival back to 35 gives status 1 and restarts it. Anger of 0 or less is clamped to 0,
     * and status is left unchanged.
     */
    private void updateKingAngryNum() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (kingAngryNum > 60) {
                    if (status != 0) {
                        if (status != -1) {
                            status = 0;
                        } else {
                            status = 0;
                            animHandler.sendEmptyMessage(0);
                        }
                    }
                } else if (kingAngryNum > 30) {
                    if (status != 1) {
                        if (status == 2 || status == -1) {
                            status = 1;
                            animHandler.sendEmptyMessage(0);
                        } else {
                            status = 1;
                        }
                    }
                } else if (kingAngryNum > 0) {
                    if (status != 2) {
                        if (status != -1) {
                            animHandler.sendEmptyMessage(1);
                        }
                        status = 2;
                    }
                    // Reapplied on every call in band 2 so that the low image replaces the high
                    // image set when a rumor arrives.
                    setKingImage(killRumorObject.getTargetLowImage());
                } else {
                    kingAngryNum = 0;
                }
                // The scale thresholds (80, 50, 30, 10, 0) differ from the status bands; for
                // example, 55 shows angry_075 while status is 1.
                if (kingAngryNum >= 80) {
                    angryScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentKillRumorActivity.this, R.drawable.angry_100));
                } else if (kingAngryNum >= 50) {
                    angryScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentKillRumorActivity.this, R.drawable.angry_075));
                } else if (kingAngryNum >= 30) {
                    angryScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentKillRumorActivity.this, R.drawable.angry_050));
                } else if (kingAngryNum >= 10) {
                    angryScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentKillRumorActivity.this, R.drawable.angry_025));
                } else if (kingAngryNum >= 0) {
                    angryScale.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentKillRumorActivity.this, R.drawable.angry_000));
                }
            }
        });
    }

    private void setKingImage(final String imageString) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BitmapUtils.setBitmapDrawableByUri(
                        imageArray.get(0), GameContentKillRumorActivity.this, imageString);
            }
        });
    }

    /**
     * Called on each timer tick before the countdown ends. The step is (frame_width / 2 - rumor
     * width) / 19; with a 960 wide frame and a 133 wide rumor, the step is 18, so the margin is 18
     * after the first tick and 342 after the 19th, leaving the rumor's right edge near the centre.
     */
    public void rumor_left_move(final ImageView rumorLeft) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rumorLeft.setVisibility(View.VISIBLE);
                // The view's current width is stored as rumor_height and used both for the step
                // and for the layout height.
                rumor_height = rumorLeft.getWidth();
                rumorMoveDistance += ((frame_width / 2 - rumor_height) / 19);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rumor_width, rumor_height);
                layoutParams.setMargins(0 + rumorMoveDistance, rumor_location_random, 0, 0);
                rumorLeft.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Mirror of rumor_left_move: the left margin starts from frame_width minus the rumor width and
     * shrinks by the same step, so with 960 and 133 it goes from 809 after the first tick to 485
     * after the last.
     */
    public void rumor_right_move(final ImageView rumorRight) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rumorRight.setVisibility(View.VISIBLE);
                rumor_height = rumorRight.getWidth();

                rumorMoveDistance += ((frame_width / 2 - rumor_height) / 19);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rumor_width, rumor_height);
                layoutParams.setMargins((frame_width - rumor_height) - rumorMoveDistance, rumor_location_random, 0, 0);
                rumorRight.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Marks the stage as finished for GpsMapActivity, starts a conversation for the current stage
     * when ConversationUtils reports one, then closes this screen; posted to the UI thread because
     * the background task calls it.
     */
    public void stageFinish() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GpsMapActivity.isStageFinish = true;
                if (ConversationUtils.checkConversation(GameContentKillRumorActivity.this,
                        StaticVarRestore.gamePlayO.getCurrentStage(), 2)) {
                    ConversationUtils.startConversationActivity(GameContentKillRumorActivity.this,
                            StaticVarRestore.gamePlayO.getCurrentStage(), 2,
                            StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage())
                                    .getStageImageUri(GameContentKillRumorActivity.this).toString());
                }
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only the first focus change measures the frame, and rumor sizes are scaled from it; for
        // example, a 1920 by 1080 frame gives rumors of 266 by 170.
        if (firstFocusChanged) {
            firstFocusChanged = false;
            frame_width = contentFrame.getWidth();
            frame_height = contentFrame.getHeight();
            rumor_width = (frame_width * 133) / 960;
            rumor_height = (frame_height * 85) / 540;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        // Cancelling here makes the task report isCancelled, which onResume checks to restart it.
        finishGameProgressTask();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only a paused game; on the first resume the task is either absent or still
        // running.
        if (progressTask != null && progressTask.isCancelled())
            runGameProgressTask();
    }

    @Override
    protected void onDestroy() {
        // animRunnable reposts itself every 700 ms, so it has to be removed explicitly or it keeps
        // running after the screen is gone.
        animHandler.removeCallbacks(animRunnable);
        super.onDestroy();
    }

    /**
     * Each loop iteration is one rumor round, and the loop runs while anger stays above zero.
     */
    private class rumorMovingAsyncTask extends AsyncTask<Void, Void, Void> {

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params) {
            // Anger is reread each round, so a tap that brings it to 0 or below ends the game
            // after the current round.
            while (kingAngryNum > 0) {
                if (isCancelled())
                    return null;
                Log.i(TAG, "taskRunning");
                // A value of 1 or 2 picks a left rumor; 3 or 4 picks a right one.
                int rumor_random = (int) (Math.random() * 4) + 1;
                rumor_location_random = 0;
                rumorMoveDistance = 0;
                isRumorArrived = true;
                rumorEachTime = 50;
                rumorMaxTime = 1000;
                final TimerTask timerTask;
                final Timer timer = new Timer();
                // With a frame taller than 246, the first roll lies in 1..frame_height-246; at 246
                // or less the roll can be zero or negative, and the loop repeats until it happens
                // to give 1, as when frame_height is still 0.
                while (rumor_location_random <= 0) {
                    rumor_location_random = (int) (Math.random() * (frame_height - 246)) + 1;
                }
                timerTask = new TimerTask() {
                    public void run() {
                        synchronized (GameContentKillRumorActivity.this) {
                            // With 50 ms ticks and 1000 ms to run, the countdown reaches 0 on the
                            // 20th tick, so a rumor moves on ticks 1 to 19 and is reset on the
                            // 20th.
                            rumorMaxTime -= rumorEachTime;
                            if (rumorMaxTime <= 0) {
                                cancel();
                                timer.cancel();
                                // An untapped rumor raises anger by 10, clamped to 100, so 95
                                // becomes 100.
                                if (isRumorArrived) {
                                    if (kingAngryNum <= 100) {
                                        kingAngryNum += 10;
                                        setKingImage(killRumorObject.getTargetHighImage());
                                        if (kingAngryNum < 0) kingAngryNum = 0;
                                        if (kingAngryNum > 100) kingAngryNum = 100;
                                    }
                                }
                                rumor_init(imageArray.get(rumor_random));
                            } else {
                                if (rumor_random == 1 || rumor_random == 2) {
                                    rumor_left_move(imageArray.get(rumor_random));
                                } else {
                                    rumor_right_move(imageArray.get(rumor_random));
                                }
                            }
                        }
                    }
                };
                // The first tick fires after one period, then every 50 ms at a fixed rate.
                timer.scheduleAtFixedRate(timerTask, rumorEachTime, rumorEachTime);
                try {
                    // A round lasts lastTime (2000 ms), about twice the rumor's one-second run;
                    // cancel(true) interrupts this sleep, and the exception is only printed.
                    Thread.sleep(lastTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An arrived rumor triggers a refresh 100 ms later through the handler; a tapped
                // one refreshes at once.
                if (isRumorArrived) {
                    RumorArriveDelayHandler.sendEmptyMessageDelayed(0, 100);
                } else {
                    updateKingAngryNum();
                }
            }

            // Reached only once anger is no longer positive, not on cancellation.
            stageFinish();
            return null;
        }

    }
}
