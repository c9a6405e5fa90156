/*
 * Shows the current stage's intro text and image, if present, and closes when the confirm button
 * is pressed. The stage is marked finished for the map as soon as the screen opens, so leaving by
 * any route counts as done. Views are bound in setBackground, which then fills them from the
 * stage's image-text content object.
 */
package com.lorrelin.playgame;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCImageTextObject;
import com.lorrelin.utility.StaticVarRestore;

public class GameContentImageTextActivity extends GameContentParent {
    FrameLayout contentFrame;
    TextView stageContentTextView;
    ImageView stageContentImageView;
    Button confirmButton;

    GCImageTextObject imageTextObject;

    ConversationDialog talkDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_content_image_text);
        setContentType(1);

        // Set before anything is displayed, so the stage counts as finished even if the user
        // leaves without pressing confirm.
        GpsMapActivity.isStageFinish = true;

        setBackground();

        if (checkFirstTimeTutorial()) {
            afterTutorialCloseMethod closeMethod = new afterTutorialCloseMethod() {
                @Override
                public void runAfterClosingTutorial() {

                }
            };
            initialTutorial(closeMethod, contentFrame);
        }
    }

    private void setBackground() {
        contentFrame = (FrameLayout) findViewById(R.id.contentFrame);

        stageContentTextView = (TextView) findViewById(R.id.stageContentTextView);
        stageContentImageView = (ImageView) findViewById(R.id.stageContentImageView);
        confirmButton = (Button) findViewById(R.id.contentTypeFinishButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initialGameContentObjectToView();
    }

    public void initialGameContentObjectToView() {
        imageTextObject = StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).getContentImageText();
        // The value "null_string" marks a missing intro or image. In that case the view keeps its
        // layout visibility and is not filled.
        if (!imageTextObject.getIntro().equals("null_string")) {
            stageContentTextView.setText(imageTextObject.getIntro());
            stageContentTextView.setVisibility(View.VISIBLE);
        }
        if (!imageTextObject.getImage().equals("null_string")) {
            BitmapUtils.setBitmapDrawableByUri(stageContentImageView,this,imageTextObject.getImage());
            stageContentImageView.setVisibility(View.VISIBLE);
        }
    }
}
