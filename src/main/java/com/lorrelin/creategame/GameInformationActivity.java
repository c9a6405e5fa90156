/*
 * Shows the shared guide object in the form, then writes the form back into it and saves the temp
 * data. When the guide is still in storage after a restart, it is loaded asynchronously first, and
 * showData runs only after that. The spinner lists come from a second asynchronous read.
 * saveToDBCheck turns on only once those lists arrive, so onPause never saves a half-filled form.
 * The flag is off while the gallery is open and while leaving through done.
 */
package com.lorrelin.creategame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetGameSpinnerDataAsyntask;
import com.lorrelin.asynctask.DBGetTempDataAsyntask;
import com.lorrelin.asynctask.DBSaveTempDataAsyntask;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Guide creation step 6 (CreateFrame.currentView): the guide's cover - name, intro, cover image,
 * type, language and publicity. The values live in StaticVarRestore.gameO and are kept in the
 * temp data (type 1) whenever the screen is left; done returns to GameReviewActivity.
 */
public class GameInformationActivity extends ImmersiveActivity {
    final String TAG = "GameInformationActivity";
    /**
     * Request code that onActivityResult matches to know the gallery pick came back.
     */
    final int PHOTO_PICKED = 1000;
    EditText nameEdit, introEdit;
    ImageView coverImage;
    Spinner typeSpinner, languageSpinner;
    CheckBox publicCheck;
    /**
     * Id and name pairs for the types, in spinner order, so a spinner position maps back to a type
     * id.
     */
    ArrayList<IntegerStringPair> gameTypes;
    /**
     * Off while the gallery is open or before the data is shown, so nothing half-set is saved.
     */
    boolean saveToDBCheck = false;
    /**
     * A cover picked while the temp data is still being read back; applied once it is loaded.
     */
    Uri pickedCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Step number that saveData passes to the temp-data save.
        CreateFrame.currentView = 6;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_information);
        nameEdit = findViewById(R.id.gameInfoName);
        introEdit = findViewById(R.id.gameInfoIntro);
        coverImage = findViewById(R.id.gameInfoImage);
        typeSpinner = findViewById(R.id.gameInfoType);
        languageSpinner = findViewById(R.id.gameInfoLanguage);
        publicCheck = findViewById(R.id.gameInfoPublic);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the gallery pauses this screen; with saving off, that pause saves
                // nothing, and onActivityResult turns saving back on.
                saveToDBCheck = false;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_PICKED);
            }
        });
        findViewById(R.id.gameInfoDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToReview();
            }
        });
        // After a restart the guide in progress is read back from the temp data first.
        if (StaticVarRestore.gameO == null && !CallDBSQLMethod.checkTempData(this))
            StaticVarRestore.gameO = new GameObject();
        // Still null here only when temp data exists, so the screen waits for it to load before
        // showing anything.
        if (StaticVarRestore.gameO == null) {
            new DBGetTempDataAsyntask(this, new DBGetTempDataAsyntask.GetGameTempDataMethod() {
                @Override
                public void afterGetTempData(String result) {
                    DBGetTempDataAsyntask.progressDialog.dismiss();
                    // A cover picked during the load is applied now, so showCover inside showData
                    // displays it.
                    if (pickedCover != null)
                        StaticVarRestore.gameO.setGameImgUri(pickedCover);
                    showData();
                }
            });
        } else
            showData();
    }

    private void showData() {
        GameObject game = StaticVarRestore.gameO;
        // The stored marker for "not filled in" shows as an empty field.
        nameEdit.setText(Constant.NULL_STRING.equals(game.getGameName()) ? "" : game.getGameName());
        introEdit.setText(Constant.NULL_STRING.equals(game.getGameIntro()) ? "" : game.getGameIntro());
        publicCheck.setChecked(game.getPublicity() == 1);
        showCover();
        // Saving is switched on only at the end of this callback, so a pause before the lists
        // arrive does not save unset spinner positions.
        new DBGetGameSpinnerDataAsyntask(this, new DBGetGameSpinnerDataAsyntask.DBGetGameSpinnerDataMethod() {
            @Override
            public void afterDBCheckGameDataStatus(JSONObject status) {
                try {
                    // If the key is missing or holds another type, the exception is logged below
                    // and the spinners stay unfilled, but saving is still switched on.
                    ArrayList<String> languages = (ArrayList<String>) status.get("language_type");
                    languageSpinner.setAdapter(new ArrayAdapter<>(GameInformationActivity.this, android.R.layout.simple_spinner_dropdown_item, languages));
                    // The language is stored as a list position and is selected only when that
                    // position exists.
                    if (StaticVarRestore.gameO.getGameLanguage() < languages.size())
                        languageSpinner.setSelection(StaticVarRestore.gameO.getGameLanguage());
                    gameTypes = (ArrayList<IntegerStringPair>) status.get("game_type");
                    ArrayList<String> typeNames = new ArrayList<>();
                    for (IntegerStringPair pair : gameTypes) {
                        typeNames.add(pair.getString());
                        // The matching position is kept in the spinner's tag and selected after
                        // the adapter is set; for types (3,A),(7,B) and a stored type 7, the tag
                        // is 1.
                        if (pair.getInteger() == StaticVarRestore.gameO.getGameType())
                            typeSpinner.setTag(typeNames.size() - 1);
                    }
                    typeSpinner.setAdapter(new ArrayAdapter<>(GameInformationActivity.this, android.R.layout.simple_spinner_dropdown_item, typeNames));
                    // No matching type leaves the tag null and the first item selected.
                    if (typeSpinner.getTag() != null)
                        typeSpinner.setSelection((Integer) typeSpinner.getTag());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                saveToDBCheck = true;
            }
        });
    }

    private void showCover() {
        Uri cover = StaticVarRestore.gameO.getGameImgUri();
        // Picasso keeps the aspect ratio when the height given to resize is 0, so the cover is 600
        // pixels wide. The memory cache is skipped on lookup.
        if (cover != null && !Constant.NULL_STRING.equals(cover.toString()) && !Constant.NULL_URI.equals(cover))
            Picasso.with(this).load(cover).memoryPolicy(MemoryPolicy.NO_CACHE).resize(600, 0).noFade().into(coverImage);
    }

    /**
     * Copies the fields into gameO; an empty name or intro is stored as "null_string", which is
     * what GameReviewActivity checks for an unfinished cover.
     */
    private void collectData() {
        GameObject game = StaticVarRestore.gameO;
        // Null while the temp data is still loading; there is nothing to collect into yet.
        if (game == null)
            return;
        String name = nameEdit.getText().toString().trim();
        String intro = introEdit.getText().toString().trim();
        game.setGameName(name.length() > 0 ? name : Constant.NULL_STRING);
        game.setGameIntro(intro.length() > 0 ? intro : Constant.NULL_STRING);
        game.setPublicity(publicCheck.isChecked() ? 1 : 0);
        // Position is -1 before the adapter is set, and then the stored language is left as it
        // was.
        if (languageSpinner.getSelectedItemPosition() >= 0)
            game.setGameLanguage(languageSpinner.getSelectedItemPosition());
        // Turns the selected position back into a type id through gameTypes, within its bounds.
        if (gameTypes != null && typeSpinner.getSelectedItemPosition() >= 0 && typeSpinner.getSelectedItemPosition() < gameTypes.size())
            game.setGameType(gameTypes.get(typeSpinner.getSelectedItemPosition()).getInteger());
    }

    private void saveData() {
        collectData();
        // The step passed is whatever currentView holds at call time. The save result is not used.
        new DBSaveTempDataAsyntask(this, new DBSaveTempDataAsyntask.SaveGameTempDataMethod() {
            @Override
            public void afterSaveTempData(String result) {
            }
        }, -1, CreateFrame.currentView, 1);
    }

    private void backToReview() {
        // Keeps the onPause that follows finish from saving a second time.
        saveToDBCheck = false;
        // Set to the review step before saveData, so the temp data records step 5.
        CreateFrame.currentView = 5;
        saveData();
        startActivity(new Intent(this, GameReviewActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        backToReview();
    }

    @Override
    protected void onPause() {
        if (saveToDBCheck)
            saveData();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick changes nothing here, but the line below still re-enables
        // saving.
        if (requestCode == PHOTO_PICKED && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // gameO is still loading; the URI waits for afterGetTempData.
            if (StaticVarRestore.gameO == null)
                pickedCover = data.getData();
            else {
                StaticVarRestore.gameO.setGameImgUri(data.getData());
                showCover();
            }
        }
        // Saving resumes only when the guide object exists; otherwise the spinner callback turns
        // it on later.
        saveToDBCheck = StaticVarRestore.gameO != null;
    }
}
