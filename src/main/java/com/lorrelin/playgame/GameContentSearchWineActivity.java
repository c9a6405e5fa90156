/*
 * Runs a search stage in which the player gestures over the frame and then taps the bottom image
 * to finish. onCreate loads the stage's wine object, fills the two bottom images and the
 * background, and routes every touch on contentFrame through a GestureDetector built on
 * MyGestureDetector, which receives the frame, the activity, and the wine object. Tapping the
 * first image calls stageFinish only while the static itemObtain flag is true. This class never
 * sets the flag to true itself; it only resets it to false in onCreate.
 */
package com.lorrelin.playgame;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.MyGestureDetector;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCSearchWineObject;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class GameContentSearchWineActivity extends GameContentParent{

    /**
     * Public and static, so other classes can read or change it; each onCreate resets it to false.
     */
    public static boolean itemObtain;
    public GCSearchWineObject searchWineObject;
    /**
     * Static list that setBackground rebuilds: index 0 is the bottom view showing the 0p image,
     * and index 1 is bottom_1 showing the 100p image.
     */
    public static ArrayList<ImageView> imageArray;
    FrameLayout contentFrame;
    private GestureDetector gestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_conetnt_search_wine);
        setContentType(4);
        itemObtain = false;
        // Order matters: the wine object must load before setBackground reads its images, and
        // setBackground assigns contentFrame before the gesture detector uses it.
        initialGameContentObject();
        setBackground();

        //建置手勢感應器 Create a gesture detector to handle onTouch messages
        gestureDetector = new GestureDetector(this, new MyGestureDetector(contentFrame, this,searchWineObject));

        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // If ACTION_DOWN is not consumed, Android stops sending the rest of that gesture
                // to this listener, so the detector's result on the down event decides whether
                // later moves are seen.
                if (gestureDetector.onTouchEvent(motionEvent))
                    return true;
                else
                    return false;
            }
        });

        if(checkFirstTimeTutorial()){
            initialTutorial(
                    new afterTutorialCloseMethod(){
                        @Override
                        public void runAfterClosingTutorial(){
                            //執行教學後要執行的方法
                        }
                    },contentFrame
            );
        }
    }

    public void initialGameContentObject(){
        StagePlayObject stagePlayO=StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage());
        searchWineObject=stagePlayO.getContentWine();
    }

    private void setBackground(){
        imageArray = new ArrayList<ImageView>();
        imageArray.add((ImageView)findViewById(R.id.bottom));
        imageArray.add((ImageView)findViewById(R.id.bottom_1));
        imageArray.get(0).setImageBitmap(GetRecyclableBitmap.img_catch(this,
                Uri.parse(searchWineObject.getImg0p())));
        imageArray.get(1).setImageBitmap(GetRecyclableBitmap.img_catch(this,
                Uri.parse(searchWineObject.getImg100p())));
        // The frame is looked up here rather than in onCreate, so anything using contentFrame must
        // run after this method.
        contentFrame=(FrameLayout)findViewById(R.id.contentFrame);
        BitmapUtils.setBitmapDrawableByUri(contentFrame,this,searchWineObject.getBackgroundImage());
        imageArray.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the flag is set does nothing.
                if (itemObtain) {
                    stageFinish();
                }
            }
        });
    }

    public void stageFinish(){
        runOnUiThread(new Runnable() {
            public void run() {
                // Marks the stage finished before the conversation check, as the other content
                // screens do.
                GpsMapActivity.isStageFinish=true;
                if(ConversationUtils.checkConversation(
                        GameContentSearchWineActivity.this, StaticVarRestore.gamePlayO.getCurrentStage(),
                        2)){
                    //開始轉場
                    ConversationUtils.startConversationActivity(GameContentSearchWineActivity.this,StaticVarRestore.gamePlayO.getCurrentStage(),
                            2,
                            StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage())
                                    .getStageImageUri(GameContentSearchWineActivity.this).toString());
                }
                // Finishes whether or not a conversation activity was started.
                GameContentSearchWineActivity.this.finish();
            }
        });
    }
}
