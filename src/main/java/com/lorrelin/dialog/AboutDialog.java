/*
 * Builds a dialog with a text and a close button, and reports the close click to the caller before
 * cancelling it; the dialog is returned unshown.
 */
package com.lorrelin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrelin.R;

/**
 * The static fields refer to the most recently built dialog. The close button on each dialog
 * cancels the dialog it belongs to.
 */
public class AboutDialog {

	static Dialog dialog;
	static Button finishButton;
	static TextView dialogIntro;
	
	public static Dialog dialogBuilder(
			final Activity con, final AboutDialogOnCLick dothing, final String word) {
		
		dialog = new Dialog(con);
		// This is captured locally because the static field is replaced by the next call.
		final Dialog ownDialog = dialog;
		
		LayoutInflater inflater = con.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_about, null);
		dialogIntro = (TextView) dialogLayout.findViewById(R.id.about_text);
		finishButton = (Button) dialogLayout.findViewById(R.id.finishButton);
		finishButton.setText(R.string.close);
		
		finishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ownDialog != null) {
					// The callback runs before the dialog is cancelled.
					dothing.aboutDialogConfirmOnClick();
					ownDialog.cancel();
				}
			}
		});
		
		// A null word falls back to the about string resource.
		if(word != null) {
			dialogIntro.setText(word);
		} else {
			dialogIntro.setText(R.string.about);
		}
		
		// This must come before setContentView, since Android rejects window features requested
		// after the content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayout);
        // A color of 0 is fully transparent, so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        return dialog;
	}
	
	public interface AboutDialogOnCLick {
		
		public abstract void aboutDialogConfirmOnClick();
	}
}
