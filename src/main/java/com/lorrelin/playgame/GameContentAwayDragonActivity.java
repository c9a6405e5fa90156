/*
 * Runs a drag-and-drop feeding stage in which the player drags a food image onto a dragon image.
 * Each drop inside the dragon's zone adds 10 to dragonHungry, and reaching 100 ends the stage.
 * Images come from the current stage's content object in StaticVarRestore.gamePlayO. The first
 * onWindowFocusChanged measures a placeholder frame to get the food's size and home position. The
 * touch listener moves the food by layout margins and snaps it home on release. After a hit that
 * does not finish the stage, a handler message sent one second later shows the food again and
 * restores the dragon's normal image.
 */
package com.lorrelin.playgame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCAwayDragonObject;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.LayoutUtils;
import com.lorrelin.utility.StaticVarRestore;

public class GameContentAwayDragonActivity extends GameContentParent {
    private final String TAG = "GameContentAwayDragonActivity";

    //views

    FrameLayout contentFrame;
    LinearLayout itemSizeFrame;
    ImageView    dragon,food,hungryScale;
    /**
     * The size and home position are filled on the first window focus change, and
     * itemFinishLocation on each release.
     */
    private int itemWidth, itemHeight;
    private int[] itemOriginLocation = new int[2];
    private int[] itemFinishLocation = new int[2];


    /**
     * Goes up by 10 per successful drop, so the tenth hit reaches 100 and finishes the stage.
     */
    int dragonHungry = 0;
    /**
     * Guards the one-time measurement, because window focus can change many times during the
     * activity's life.
     */
    boolean firstFocusChanged = true;

    //object
    GCAwayDragonObject awayDragonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_content_away_dragon);
        setContentType(8);

        setBackground();

        firstFocusChanged = true;
        dragonHungry = 0;
        setDragonStatusText();

        if (checkFirstTimeTutorial()) {
            // The close callback is empty, so nothing extra happens when the tutorial closes.
            afterTutorialCloseMethod closeMethod = new afterTutorialCloseMethod() {
                @Override
                public void runAfterClosingTutorial() { }
            };
            initialTutorial(closeMethod,contentFrame);
        }
    }

    private void setBackground() {
        contentFrame = (FrameLayout) findViewById(R.id.contentFrame);

        dragon = (ImageView) findViewById(R.id.dragon);
        food = (ImageView) findViewById(R.id.food);
        itemSizeFrame = (LinearLayout) findViewById(R.id.moveImageSizeFrame);

        hungryScale = (ImageView) findViewById(R.id.hungryScale);

        hungryScale.setImageBitmap(GetRecyclableBitmap.img_catch(this,R.drawable.angry_100));

        initialGameContentObjectToView();
    }

    public void initialGameContentObjectToView() {
        // Reads the current stage from gamePlayO without a null check, so the shared game object
        // must already be loaded.
        StagePlayObject stageObject = StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage());
        awayDragonObject = stageObject.getContentDragon();

        BitmapUtils.setBitmapDrawableByUri(dragon, this,awayDragonObject.getTargetNormalImage());
        BitmapUtils.setBitmapDrawableByUri(food,this,awayDragonObject.getWeaponImage());
        BitmapUtils.setBitmapDrawableByUri(contentFrame,this, awayDragonObject.getBackgroundImage());


        food.setOnTouchListener(itemListener);
    }

    /**
     * On down, the touch offset inside the food is recorded. On move, the raw finger position
     * minus that offset becomes the left and top margin. Example: a finger at raw (300, 500) that
     * first touched 40, 20 into the food gives margins (260, 480).
     */
    public View.OnTouchListener itemListener = new View.OnTouchListener() {
        private int mx,my;
        private float x,y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                    x=event.getX();
                    y=event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mx = (int) (event.getRawX() - x);
                    my = (int) (event.getRawY() - y);

                    FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
                    itemParams.setMargins(mx,my,0,0);
                    v.setLayoutParams(itemParams);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getLocationInWindow(itemFinishLocation);
                    // The food's window position on release decides whether it was dropped on the
                    // dragon.
                    if (LayoutUtils.isInChangeImageZone(dragon,itemFinishLocation[0],itemFinishLocation[1], food)) {
                        dragonHungry += 10;
                        Log.i(TAG, Integer.toString(dragonHungry));
                        food.setVisibility(View.GONE);

                        setDragonStatusText();

                        // Example: after nine hits the value is 90, and the tenth makes it 100 and
                        // calls stageFinish. Any lower value shows the hit image and queues
                        // message 0 for 1000 ms later.
                        if (dragonHungry >= 100) {
                            stageFinish();
                        } else {
                            setDragonImage(awayDragonObject.getTargetHitImage());

                            Message msg = new Message();
                            msg.what = 0;
                            ItemShowDelayHandler.sendEmptyMessageDelayed(msg.what, 1000);
                        }
                    }
                    // The food returns home after every release, whether it hit or not; after a
                    // hit it stays hidden until the delayed message.
                    setItemToOriginLocation();
                    break;
            }
            return true;
        }
    };

    /**
     * Uses the placeholder's window coordinates, taken on first focus, as the margins for the
     * food.
     */
    private void setItemToOriginLocation() {
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        itemParams.setMargins(itemOriginLocation[0],itemOriginLocation[1],0,0);
        food.setLayoutParams(itemParams);
    }

    public void setDragonImage(final String imageString) {
        // Posts the image change to the UI thread so it can be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BitmapUtils.setBitmapDrawableByUri(dragon,GameContentAwayDragonActivity.this, imageString);
            }
        });
    }

    /**
     * Ignores the message code and always shows the food again and restores the normal dragon
     * image.
     */
    private Handler ItemShowDelayHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            food.setVisibility(View.VISIBLE);
            setDragonImage(awayDragonObject.getTargetNormalImage());
            return false;
        }
    });

    /**
     * Marks the stage finished for the map screen. It starts the conversation with id 2 for this
     * stage only if checkConversation finds one, then closes the activity.
     */
    public void stageFinish() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GpsMapActivity.isStageFinish = true;

                if (ConversationUtils.checkConversation(GameContentAwayDragonActivity.this,StaticVarRestore.gamePlayO.getCurrentStage(), 2)) {
                    ConversationUtils.startConversationActivity(GameContentAwayDragonActivity.this,StaticVarRestore.gamePlayO.getCurrentStage(),2,StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).getStageImageUri(GameContentAwayDragonActivity.this).toString() );
                }

                finish();
            }
        });
    }



    /**
     * View sizes are known only after layout, so they are read on the first focus change instead
     * of in onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (firstFocusChanged) {
            firstFocusChanged = false;

            itemWidth = itemSizeFrame.getWidth();
            itemHeight = itemSizeFrame.getHeight();

            itemSizeFrame.getLocationInWindow(itemOriginLocation);
            setItemToOriginLocation();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void setDragonStatusText() {

    }

}
