/*
 * Shows a stage's opening conversation over a background image, then sends the player on. onCreate
 * builds the dialog view inside the frame, reads stage_id, stage_position and background_image
 * from the launching Intent, and calls checkConversation. If the shared game data has conversation
 * lines for that stage and position, they play in the dialog and the next step follows when it
 * finishes. With no lines, the next step follows at once. startToNextActivity opens the stage's
 * content screen for position 1, only finishes for position 2, and does nothing for any other
 * position.
 */
package com.lorrelin.playgame;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.StaticVarRestore;

public class ConversationActivity extends GameContentParent {

    private FrameLayout conversationFrame;
    private String backgroundImage;
    private ConversationDialog conversationDialog;
    private int stageId, stagePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation);
        // setBackground must come first, because getIntentData draws the background onto
        // conversationFrame.
        setBackground();
        getIntentData();

        checkConversation(stageId, stagePosition);
    }

    /**
     * 設定背景 & 對話框
     */
    private void setBackground() {
        conversationFrame = (FrameLayout) findViewById(R.id.conversationFrame);
        conversationDialog = new ConversationDialog(this, false);
        conversationFrame.addView(conversationDialog);
    }

    /**
     * 從Intent來取得相關資訊
     */
    private void getIntentData() {
        stageId = getIntent().getIntExtra("stage_id", 0);
        // Without extras, the stage is 0 and the position is -1. With -1, startToNextActivity
        // matches no case and this activity stays open.
        stagePosition = getIntent().getIntExtra("stage_position", -1);
        backgroundImage = getIntent().getStringExtra("background_image");

        BitmapUtils.setBitmapDrawableByUri(conversationFrame, this, backgroundImage);
    }

    /**
     * 這個關的開場有沒有對話框
     */
    public void checkConversation(final int stageId, final int stagePosition) {

        if (StaticVarRestore.gamePlayO.getConversationArray(stageId, stagePosition) != null)
        {
            conversationDialog.setTextContent(StaticVarRestore.gamePlayO.getConversationArray(stageId, stagePosition)
                    , new ConversationDialog.DialogFinishMethod() {
                        @Override
                        public void afterDialogFinish() {
                            conversationDialog.setDialogShow(true, 4);
                            startToNextActivity(stageId, stagePosition);
                        }
                    });
        } else {
            startToNextActivity(stageId, stagePosition);
        }
    }

    /**
     * 走到下個actitvity
     */
    private void startToNextActivity(int stageId, int stagePosition) {
        switch (stagePosition) {
            case 1 :

                // The stage's content type picks the screen. For example, type 3 opens
                // GameContentKillRumorActivity, while type 2 or any unlisted type falls to default
                // and opens GpsMapActivity.
                switch (StaticVarRestore.gamePlayO.getStageList().get(stageId).getStageContentType()) {

                    default :
                        startActivity(new Intent(this, GpsMapActivity.class));
                        // Each branch finishes this activity after starting the next one, so back
                        // does not return to the conversation.
                        finish();
                        break;

                    case 1 :
                        startActivity(new Intent(this, GameContentImageTextActivity.class));
                        finish();
                        break;
                    case 3 :
                        startActivity(new Intent(this, GameContentKillRumorActivity.class));
                        finish();
                        break;

                    case 4 :
                        startActivity(new Intent(this, GameContentSearchWineActivity.class));
                        finish();
                        break;

                    case 5 :
                        startActivity(new Intent(this, GameContentPlaceActivity.class));
                        finish();
                        break;

                    case 6 :
                        startActivity(new Intent(this, GameContentVoiceRecognitionActivity.class));
                        finish();
                        break;

                    case 7 :
                        startActivity(new Intent(this, GameContentRowingBoatActivity.class));
                        finish();
                        break;

                    case 8 :
                        startActivity(new Intent(this, GameContentAwayDragonActivity.class));
                        finish();
                        break;
                }
                break;

            case 2 :
                // Position 2 starts no new screen. Finishing here just closes the conversation.
                finish();
                break;
        }
    }

}
