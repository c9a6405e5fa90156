/*
 * Runs one game stage as a spoken-answer challenge. onCreate loads the current stage's voice
 * content from shared game state, sets up the views and hint, and may show a tutorial over the
 * content frame. The button starts the platform speech recognizer, and onActivityResult checks its
 * candidate phrases against the stage answer. A match, or a third attempt whether right or wrong,
 * calls stageFinish, which flags the map screen, may open a conversation and closes this activity.
 */
package com.lorrelin.playgame;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.gameplayobject.GCVoiceRecognitionObject;
import com.lorrelin.utility.ConversationUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class GameContentVoiceRecognitionActivity extends GameContentParent{

	GCVoiceRecognitionObject voiceObj;
	Button voiceRecButton;
	TextView voiceRecHintText;
	LinearLayout voiceDialogLinear;
	FrameLayout contentFrame;
	/**
	 * Counts recognizer results handled so far; onCreate resets it to 0.
	 */
	int answerCount;
	ImageView voicePerson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_content_voice_recognition);
		answerCount = 0;
		this.setContentType(6);
		initialVoiceRecognition();
		// Must run after initialVoiceRecognition, because it reads voiceObj, and before the
		// tutorial, because it assigns contentFrame.
		initialVoiceRecViews();
		if(checkFirstTimeTutorial()){
			initialTutorial(new afterTutorialCloseMethod(){ public void runAfterClosingTutorial(){} }, contentFrame);
		}
	}
	
	public void initialVoiceRecognition(){
    	// Takes the voice content of the stage at the shared game object's current stage index.
    	voiceObj = StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).getContentVoice();
	}
	public void initialVoiceRecViews(){
		voiceRecHintText = (TextView)findViewById(R.id.voiceRecHintText);
		voiceRecButton = (Button)findViewById(R.id.voiceRecButton);
		
		voiceDialogLinear = (LinearLayout)findViewById(R.id.voiceDialogLinear);
		voicePerson = (ImageView)findViewById(R.id.voicePerson);
		voiceDialogLinear.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(this, R.drawable.big_chat_cloud)));
		voicePerson.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.popkid));

		voiceRecButton.setBackgroundResource(R.drawable.create_content_voice_click);
		voiceRecButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				voiceRecognition(v);
			}
		});
		
		if(voiceObj.getHintText() != null){
			// Gives an index from 0 to 3, so the hint list needs at least four entries.
			int ranHint = (int)(Math.random()*4);
			voiceRecHintText.setText((CharSequence)voiceObj.getHintText().get(ranHint));
		}
		else{
			voiceRecHintText.setText(R.string.voice_rec_hint);
		}
		
		contentFrame = (FrameLayout)findViewById(R.id.contentFrame);
		BitmapUtils.setBitmapDrawableByUri(contentFrame, this, voiceObj.getBackgroundImage());
	}
	
	public String addParenthesis(String str){
		return getString(R.string.left_parenthesis)+str+getString(R.string.right_parenthesis);
	}
	
	public void voiceRecognition(View view){
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Request code 0 is the one onActivityResult checks for.
		startActivityForResult(intent, 0);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 0 && resultCode == RESULT_OK){
			// The extra holds the recognizer's candidate phrases, and a match on any of them
			// counts. equals makes the comparison exact and case-sensitive.
			ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String answer = voiceObj.getAnswer();
			boolean isCorrect = false;
			for(String iter: result){
				if(iter.equals(answer)){
					Toast.makeText(this, getString(R.string.correct), Toast.LENGTH_SHORT).show();
					isCorrect = true;
					break;
				}
			}
			// after two wrong attempts the stage is finished anyway
			if(!isCorrect && answerCount<2){
				Toast.makeText(this, getString(R.string.wrong), Toast.LENGTH_SHORT).show();
			}
			else{
				stageFinish();
			}
			// Incremented after the decision, so each attempt is judged by the count of earlier
			// ones only.
			answerCount++;
		}
		// Cancelled recognition skips the block above and does not count as an attempt.
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void stageFinish(){
		runOnUiThread(new Runnable(){
			public void run(){
				GpsMapActivity.isStageFinish = true;
				
				// Opens the phase-2 conversation only when one exists for the current stage,
				// passing that stage's image URI as a string.
				if(ConversationUtils.checkConversation(GameContentVoiceRecognitionActivity.this, 
						StaticVarRestore.gamePlayO.getCurrentStage(), 2))
					ConversationUtils.startConversationActivity(GameContentVoiceRecognitionActivity.this, 
							StaticVarRestore.gamePlayO.getCurrentStage(), 2, 
							StaticVarRestore.gamePlayO.getStageList().get(StaticVarRestore.gamePlayO.getCurrentStage()).getStageImageUri(GameContentVoiceRecognitionActivity.this).toString());
				// Runs whether or not a conversation was started.
				GameContentVoiceRecognitionActivity.this.finish();
		}});	
	}
}
