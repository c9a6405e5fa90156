/*
 * Runs a location stage that completes only after the player reaches a place reported by a GPS
 * service. onCreate loads the current stage's place object from the static game state and fills
 * the views with the "before" hint and map image. onResume registers a local broadcast receiver
 * and starts GPSService, and onPause undoes both. When a broadcast carries nonzero coordinates and
 * a result containing "success", the receiver posts to placeHandler, which alerts the player,
 * swaps in the "after" image and hint, and shows the enter button. Pressing that button runs
 * stageFinish, which marks the stage done, may start a conversation, and closes the activity.
 */
package com.lorrelin.playgame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.GPSService;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCPlaceObject;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;

public class GameContentPlaceActivity extends GameContentParent{

    /**
     * Latches once arrival has been handled so later broadcasts are ignored; only onCreate resets
     * it, so it survives pause and resume of the same instance.
     */
    boolean isPlayerArrived=false;
    GPSResultReceiver gpsresultReceiver;

    Vibrator vib;
    double mlat=0.0;
    double mlong=0.0;

    FrameLayout contentFrame;
    LinearLayout placeDialogLinear;
    TextView placeName,placePersonName,placeIntro;
    ImageView placeImage,placePerson;
    Button placeButton;
    ConversationDialog talkDialog;

    GCPlaceObject placeObj;
    /**
     * Created with no explicit Looper, so it binds to the thread running the field initializer,
     * the activity's main thread, and the view updates below run there.
     */
    Handler placeHandler=new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            //播放震動與聲效
            vib.vibrate(1250);
            SoundPlayer.playSound(R.raw.notification_gps_trigger);
            // This is the only place in this class that changes the button's visibility, and the
            // button's click is what calls stageFinish.
            placeButton.setVisibility(View.VISIBLE);
            placeImage.setImageBitmap(GetRecyclableBitmap.img_catch(GameContentPlaceActivity.this,
                    Uri.parse(placeObj.getMapImageAfter())));
            placeIntro.setText(placeObj.getHintTextAfter());
            // Returning false also lets the base Handler's default message handling run, which
            // does nothing here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_content_place);
        setContentType(5);
        isPlayerArrived=false;
        initialPlaceObject();
        initialPlaceViews();
        // The vibrator is fetched after the views are built; placeHandler only uses it after an
        // arrival broadcast, which cannot arrive before onResume registers the receiver.
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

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

    @Override
    protected void onResume() {
        //初始化廣播監聽
        gpsresultReceiver=new GPSResultReceiver();
        // Only local broadcasts with this action string reach the receiver.
        IntentFilter filter=new IntentFilter("gameContentFilter");
        LocalBroadcastManager.getInstance(GameContentPlaceActivity.this).registerReceiver(gpsresultReceiver, filter);
        //執行GPS service
        GPSService.service_type=3;
        // The static service_type is assigned just before the service starts. A fresh receiver is
        // created on each resume and paired with the unregister call in onPause.
        Intent intent=new Intent(GameContentPlaceActivity.this,GPSService.class);
        startService(intent);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume so that no GPS results are handled and no service runs while the
        // activity is paused.
        LocalBroadcastManager.getInstance(GameContentPlaceActivity.this).unregisterReceiver(gpsresultReceiver);
        Intent intent=new Intent(GameContentPlaceActivity.this,GPSService.class);
        stopService(intent);
        super.onPause();
    }

    public class GPSResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isPlayerArrived==false)
            {
                // Every broadcast is expected to carry a "data" bundle; missing coordinate keys
                // fall back to 0.0.
                Bundle resultBundle=intent.getBundleExtra("data");
                mlat=resultBundle.getDouble("Lat",0.0);
                mlong=resultBundle.getDouble("Long",0.0);
                String result=resultBundle.getString("result");
                // A coordinate of exactly 0.0 counts as no fix. For example, Lat 25.0 with Long
                // 0.0 is skipped, and the result string is only read once both values are nonzero.
                if(mlat!=0.0&&mlong!=0.0){
                    if(result.contains("success")){
                        Toast.makeText(GameContentPlaceActivity.this.getApplicationContext(),R.string.place_arrive,Toast.LENGTH_LONG).show();
                        // LocalBroadcastManager delivers on the main thread, so the handler runs
                        // after onReceive returns, and the flag is already true by the time the UI
                        // changes.
                        placeHandler.sendEmptyMessage(0);
                        isPlayerArrived=true;
                    }
                }
            }
        }
    }

    public void initialPlaceObject(){
        // Indexes the stage list with the current stage number; getContentMove supplies this
        // screen's place data.
        StagePlayObject stagePlayO=StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage());
        placeObj=stagePlayO.getContentMove();
    }

    public void initialPlaceViews(){
        contentFrame=(FrameLayout)findViewById(R.id.contentFrame);
        contentFrame.setBackgroundDrawable(new BitmapDrawable(this.getResources(),GetRecyclableBitmap.img_catch(this,placeObj.getBackgroundImage())));
        placeDialogLinear=(LinearLayout)findViewById(R.id.placeDialogLinear);
        placeDialogLinear.setBackgroundDrawable(new BitmapDrawable(this.getResources(),GetRecyclableBitmap.img_catch(this,R.drawable.big_chat_cloud)));
        placeName=(TextView)findViewById(R.id.placeName);
        placePersonName=(TextView)findViewById(R.id.placePersonName);
        placeIntro=(TextView)findViewById(R.id.placeIntro);
        placeImage=(ImageView)findViewById(R.id.placeImage);
        placePerson=(ImageView)findViewById(R.id.placePerson);
        placeButton=(Button)findViewById(R.id.placeButton);
        placeName.setText(placeObj.getCharName());
        placePersonName.setText(R.string.guide_name);
        placeIntro.setText(placeObj.getHintTextBefore());
        // Shows the pre-arrival map image; placeHandler replaces it with the post-arrival one.
        placeImage.setImageBitmap(GetRecyclableBitmap.img_catch(this,Uri.parse(placeObj.getMapImageBefore())));
        placePerson.setImageBitmap(GetRecyclableBitmap.img_catch(this,R.drawable.popkid));
        placeButton.setText(getString(R.string.enter));
        placeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                stageFinish();
            }
        });
    }

    public void stageFinish(){
        // Called from the button's click, already on the UI thread, so the runnable runs at once.
        runOnUiThread(new Runnable() {
            public void run() {
                GpsMapActivity.isStageFinish=true;
                // Passes the current stage index and 2 to the conversation check. When it returns
                // true, a conversation activity starts with the stage image URI as a string.
                if(ConversationUtils.checkConversation(
                        GameContentPlaceActivity.this, StaticVarRestore.gamePlayO.getCurrentStage(),
                        2)){
                    //開始轉場
                    ConversationUtils.startConversationActivity(GameContentPlaceActivity.this,StaticVarRestore.gamePlayO.getCurrentStage(),
                            2,
                            StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage())
                                    .getStageImageUri(GameContentPlaceActivity.this).toString());
                }
                // Finishes in both cases, whether or not a conversation was started.
                GameContentPlaceActivity.this.finish();
            }
        });
    }
}
