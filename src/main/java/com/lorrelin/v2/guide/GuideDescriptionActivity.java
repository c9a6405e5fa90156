/*
 * Shows a guide's details on a screen with a blue toolbar whose up button simply closes the
 * activity. Once the views are looked up, the intent's message, title and name extras fill the
 * header. An optional "data" bundle fills six detail rows: update time, language, zip size, author
 * nickname, indoor/outdoor mode and voice availability. A row is written only when its key is
 * present in the bundle, and blank values show as "-". The language row is filled later:
 * DBGetGameSpinnerDataAsyntask returns a language list, and the text is posted back to the UI
 * thread.
 */
package com.lorrelin.v2.guide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetGameSpinnerDataAsyntask;
import com.lorrelin.parent.ImmersiveActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuideDescriptionActivity extends ImmersiveActivity {

    Toolbar mToolbar;
    TextView toolbarTitle;

    TextView textTitle, textContent;
    TextView detailContent1, detailContent2, detailContent3, detailContent4, detailContent5, detailContent6;

    /**
     * initialViews must run before loadData, because loadData writes into the view fields that
     * initialViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_description);

        initialViews();
        loadData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen instead of navigating to a parent activity.
        finish();
        return super.onSupportNavigateUp();
    }

    private void initialViews() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
        // The built-in title is cleared because the visible title goes into the separate
        // toolbar_title view.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);
        toolbarTitle = findViewById(R.id.toolbar_title);
        textTitle = findViewById(R.id.textTitle);
        textContent = findViewById(R.id.textContent);
        detailContent1 = findViewById(R.id.detailContent1);
        detailContent2 = findViewById(R.id.detailContent2);
        detailContent3 = findViewById(R.id.detailContent3);
        detailContent4 = findViewById(R.id.detailContent4);
        detailContent5 = findViewById(R.id.detailContent5);
        detailContent6 = findViewById(R.id.detailContent6);
    }

    private void loadData() {
        Intent intent = getIntent();
        // Without a message extra, the content falls back to the network message string.
        if (intent != null && intent.hasExtra("message")) {
            textContent.setText(intent.getStringExtra("message"));
        } else {
            textContent.setText(R.string.network_message);
        }

        if (intent != null && intent.hasExtra("title")) {
            toolbarTitle.setText(intent.getStringExtra("title"));
        }

        if (intent != null && intent.hasExtra("name")) {
            textTitle.setText(intent.getStringExtra("name"));
        }

        // Rows whose keys are absent from the bundle are never written, so they keep whatever the
        // layout defines.
        if (intent != null && intent.hasExtra("data")) {
            Bundle bundle = intent.getBundleExtra("data");

            // updateTime
            if (bundle.containsKey("guide_update_time")) {
                String updateTime = bundle.getString("guide_update_time");
                if (updateTime == null || updateTime.length() == 0) {
                    updateTime = "-";
                }
                detailContent1.setText(updateTime);
            }

            // language
            if (bundle.containsKey("guide_language")) {
                final int language = bundle.getInt("guide_language");
                // The row is set inside this callback, not here, so the language text appears only
                // after the task's result arrives.
                new DBGetGameSpinnerDataAsyntask(this, new DBGetGameSpinnerDataAsyntask.DBGetGameSpinnerDataMethod() {
                    @Override
                    public void afterDBCheckGameDataStatus(JSONObject result) {
                        try {
                            // language_type is read as a list of strings. A missing key or a value
                            // of another type lands in the catch, which only logs and leaves the
                            // row unchanged.
                            ArrayList<String> languagArrayList = (ArrayList<String>) result.get("language_type");
                            String languageStr = "-";
                            // Picks the entry whose position equals language: language 1 with [a,
                            // b, c] gives b. An index outside the list keeps "-".
                            for (String item : languagArrayList) {
                                int index = languagArrayList.indexOf(item);
                                if (index == language) {
                                    languageStr = item;
                                    break;
                                }
                            }
                            final String fLanguageStr = languageStr;
                            // The result may arrive off the UI thread, so the TextView update is
                            // posted to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    detailContent2.setText(fLanguageStr);
                                }
                            });

                        } catch (Exception ex) {
                            Log.e("Guide Detail", "Language settgins error");
                        }
                    }
                });
            }

            // size
            if (bundle.containsKey("guide_zip_size")) {
                String sizeStr = bundle.getString("guide_zip_size");
                if (sizeStr == null || sizeStr.length() == 0) {
                    sizeStr = "-";
                }
                detailContent3.setText(sizeStr);
            }

            // author
            if (bundle.containsKey("user_nickname")) {
                String authorStr = bundle.getString("user_nickname");
                if (authorStr == null || authorStr.length() == 0) {
                    authorStr = "-";
                }
                detailContent4.setText(authorStr);
            }

            //mode
            if (bundle.containsKey("guide_indoor_or_outdoor")) {
                int indoorOrOutdoor = bundle.getInt("guide_indoor_or_outdoor");
                String indoorOrOutdoorText = null;
                // Codes 0 and 3 both show the outdoor text, 1 shows indoor, 2 mixed and 4 none.
                // Any other code leaves the text null, which becomes "-" below.
                if (indoorOrOutdoor == 0) {
                    indoorOrOutdoorText = getString(R.string.guide_mode_outdoor);
                } else if (indoorOrOutdoor == 1) {
                    indoorOrOutdoorText = getString(R.string.guide_mode_indoor);
                } else if (indoorOrOutdoor == 2) {
                    indoorOrOutdoorText = getString(R.string.guide_mode_mix);
                } else if (indoorOrOutdoor == 3) {
                    indoorOrOutdoorText = getString(R.string.guide_mode_outdoor);
                } else if (indoorOrOutdoor == 4) {
                    indoorOrOutdoorText = getString(R.string.guide_mode_none);
                }

                // Also covers a resource string that resolves to an empty value.
                if (indoorOrOutdoorText == null || indoorOrOutdoorText.length() == 0) {
                    indoorOrOutdoorText = "-";
                }
                detailContent5.setText(indoorOrOutdoorText);
            }

            // voicecheck
            if (bundle.containsKey("guide_spot_voice_check")) {
                // Bundle.getBoolean yields false when the stored value is not a boolean, so such a
                // value shows the no-voice text.
                boolean voice = bundle.getBoolean("guide_spot_voice_check");
                String voiceText = null;
                if (voice) {
                    voiceText = getString(R.string.guide_has_voice);
                } else {
                    voiceText = getString(R.string.guide_no_voice);
                }
                // Resource lookups do not return null, so in practice this only replaces an empty
                // string.
                if (voiceText == null || voiceText.length() == 0) {
                    voiceText = "-";
                }
                detailContent6.setText(voiceText);
            }
        }
    }
}
