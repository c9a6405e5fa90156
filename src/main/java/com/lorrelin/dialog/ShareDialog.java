/*
 * Builds and shows a dialog with a text field, handing the typed text to the caller's share
 * callback or reporting a cancel, and both buttons then cancel the dialog. Nothing is returned, so
 * the caller learns the outcome only through the listener.
 */
package com.lorrelin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;

public class ShareDialog {

	/**
	 * Not set by dialogBuilder; each dialog's share button reads its own input view.
	 */
	static EditText shareEdit;
	
	public static void dialogBuilder(
			final Activity con, final ShareDialogOnCLick dothing) {
		
		final Dialog shareDialog = new Dialog(con);

		shareDialog.setContentView(R.layout.share_dialog);
		final EditText shareEdit = (EditText) shareDialog.findViewById(R.id.shareEdit);

		DisplayMetrics dm = BitmapUtils.getDisplayMetrics(con);
		// The height is half the screen, so 1920 pixels gives 960, and the width fills the parent.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dm.heightPixels/2);
		shareDialog.findViewById(R.id.shareDialogBasedLinear).setLayoutParams(param);

		shareDialog.setTitle(R.string.share_game);
		// Back presses cancel it without calling either callback.
		shareDialog.setCancelable(true);

		((Button)shareDialog.findViewById(R.id.shareDialogShareBtn)).
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read at click time, so an empty field passes an empty string.
				dothing.shareDialogShareOnClick(shareEdit.getText().toString());
				shareDialog.cancel();
			}
		});

		((Button)shareDialog.findViewById(R.id.shareDialogCancelBtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dothing.shareDialogCancelOnClick();
				shareDialog.cancel();
			}
		});

		if(!shareDialog.isShowing()) {
			shareDialog.show();
		}

	}
	
	public interface ShareDialogOnCLick {
	
		public abstract void shareDialogShareOnClick(String gameIntroduction);
		public abstract void shareDialogCancelOnClick();
	}
}
