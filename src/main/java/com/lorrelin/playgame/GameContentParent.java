/*
 * Base activity for game content screens: it keeps the screen on and records the content type set
 * by the subclass. That type selects a shared-preferences flag, which reports whether the tutorial
 * is being shown for the first time. It also loads the current stage's instruction image URIs and
 * asks for confirmation before leaving on back press.
 */
package com.lorrelin.playgame;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class GameContentParent extends ImmersiveActivity {
    ArrayList<String> uriList;
    Dialog backDialog;
    /**
     * Set by subclasses through setContentType after onCreate, which resets it to -1.
     */
    private int currentContentType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        currentContentType = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setContentType(int contentType) {
        currentContentType = contentType;
    }

    /**
     * Returns true once per content type: the flag defaults to true and is set to false on that
     * first read, so later calls return false. Types without a case, such as 2 or -1, always
     * return true and store nothing.
     */
    public boolean checkFirstTimeTutorial() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences("tutorial_preferences", 0);
        SharedPreferences.Editor editor = preferences.edit();
        boolean check = true;
        switch (currentContentType) {
            case 0:
                check = preferences.getBoolean("content_type_google_map", true);
                if (check)
                    editor.putBoolean("content_type_google_map", false);
                break;
            case 1:
                check = preferences.getBoolean("content_type_1", true);
                if (check)
                    editor.putBoolean("content_type_1", false);
                break;
            case 3:
                check = preferences.getBoolean("content_type_rumor", true);
                if (check)
                    editor.putBoolean("content_type_rumor", false);
                break;
            case 4:
                check = preferences.getBoolean("content_type_wine", true);
                if (check)
                    editor.putBoolean("content_type_wine", false);
                break;
            case 5:
                check = preferences.getBoolean("content_type_move", true);
                if (check)
                    editor.putBoolean("content_type_move", false);
                break;
            case 6:
                check = preferences.getBoolean("content_type_voice", true);
                if (check)
                    editor.putBoolean("content_type_voice", false);
                break;
            case 7:
                check = preferences.getBoolean("content_type_boat", true);
                if (check)
                    editor.putBoolean("content_type_boat", false);
                break;
            case 8:
                check = preferences.getBoolean("content_type_dragon", true);
                if (check)
                    editor.putBoolean("content_type_dragon", false);
                break;
        }
        // apply writes asynchronously; when no case matched, the editor has no changes to write.
        editor.apply();
        return check;
    }

    public void initialTutorial(final afterTutorialCloseMethod afterMethod, final FrameLayout contentFrame) {
        // Load the instruction image URIs of the current stage
        uriList = new ArrayList<String>();
        // Replaces the empty list created on the line above with the stage's own list.
        uriList = StaticVarRestore.gamePlayO.getInstructionArray(StaticVarRestore.gamePlayO.getCurrentStage());
    }

    @Override
    public void onBackPressed() {
        // Dismisses a dialog that is still open, so repeated back presses do not stack dialogs.
        if (backDialog != null && backDialog.isShowing()) backDialog.dismiss();
        // The leave button finishes the screen; the continue button runs no extra code.
        backDialog = SystemDialog.getDefaultDialogForm1(
                this,
                getString(R.string.helpful_tips),
                getString(R.string.leave_step_warning),
                getString(R.string.leave),
                R.color.blue,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        finish();
                    }
                },
                getString(R.string.continue_string),
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                    }
                }
        );
        if (!backDialog.isShowing())
            backDialog.show();
    }

    /**
     * Callback run once the tutorial is closed; the rumor game uses it to start its rumor loop.
     */
    public interface afterTutorialCloseMethod {

        public void runAfterClosingTutorial();
    }
}
