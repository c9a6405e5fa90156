package com.lorrelin.talkback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;

/**
 * TalkBack entry to the guide being played (StaticVarRestore.gamePlayO, loaded if needed): its
 * name and intro, the next unfinished stage (EBTInfo), the list of all stages (EBTMenu) and leave.
 * It is also where the GPS service's ongoing notification leads back to.
 */
public class EBTEntry extends ImmersiveActivity {

	GamePlayObject game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ebt_entry);

		findViewById(R.id.leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ebtEntryMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (game != null && !isFinishing())
					startActivity(new Intent(EBTEntry.this, EBTMenu.class));
			}
		});
		findViewById(R.id.ebtEntryStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StagePlayObject next = getNextStage();
				if (next != null && !isFinishing()) {
					Intent gotoSpotInfo = new Intent(EBTEntry.this, EBTInfo.class);
					gotoSpotInfo.putExtra("pageSource", "entry");
					gotoSpotInfo.putExtra("spot_key_id", next.getSpotKeyId());
					startActivity(gotoSpotInfo);
				}
			}
		});

		getGamePlayObject(new GamePlayObjectListener() {
			@Override
			public void onGameLoaded(GamePlayObject gamePlayObject) {
				// Without a guide there is nothing to enter.
				if (gamePlayObject == null) {
					finish();
					return;
				}
				game = gamePlayObject;
				((TextView) findViewById(R.id.ebtEntryName)).setText(game.getGameName());
				((TextView) findViewById(R.id.ebtEntryIntro)).setText(game.getGameIntro());
				updateStartButton();
			}
		});

		setViewAndChildrenAccessibility(findViewById(R.id.basedRelative));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from EBTInfo, the next stage may have changed.
		if (game != null)
			updateStartButton();
	}

	/**
	 * The first stage in order that is not finished, or null when all are.
	 */
	private StagePlayObject getNextStage() {
		if (game == null || game.getStageList() == null)
			return null;
		for (StagePlayObject stage : game.getStageList()) {
			if (!stage.getStageFinish())
				return stage;
		}
		return null;
	}

	private void updateStartButton() {
		StagePlayObject next = getNextStage();
		Button start = findViewById(R.id.ebtEntryStart);
		start.setEnabled(next != null);
		start.setText(next != null ? getString(R.string.start) + " " + next.getStageName() : getString(R.string.stage_cleared));
	}

	/**
	 * Every view under the root is reported to accessibility services, as in EBTMenu.
	 */
	private void setViewAndChildrenAccessibility(View _view) {
		_view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		if (_view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) _view;
			for (int i = 0; i < group.getChildCount(); i++)
				setViewAndChildrenAccessibility(group.getChildAt(i));
		}
	}
}
