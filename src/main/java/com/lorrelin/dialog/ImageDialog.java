/*
 * Builds a non-cancelable alert dialog that shows an image and an introduction, with three buttons
 * for skipping, picking from the gallery or picking an app image. Each button calls its own method
 * on the caller's listener and then cancels the dialog. The dialog is returned created but not
 * shown, and the static views are overwritten by each call.
 */
package com.lorrelin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelin.R;

public class ImageDialog {
	
	/**
	 * 自定义信息
	 */
	static ImageView dialogImage;
	static TextView dialogIntro;
	
	/**
	 * 实例化dialog
	 * @param con：上下文
	 * @param title：标题
	 * @param image：图片
	 * @param intro：介绍
	 * @param dothing：点击事件
	 */
	public static AlertDialog dialogBuilder(
			final Activity con, final String title, final BitmapDrawable image, final String intro, 
			final ImageDialogOnCLick dothing) {
		
		LayoutInflater inflater = con.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.image_dialog, null);
		
		dialogImage = (ImageView) dialogLayout.findViewById(R.id.scene_img);
		dialogIntro = (TextView) dialogLayout.findViewById(R.id.scene_intr);
		
		// The image is set as the background, so it is scaled to the view's bounds.
		dialogImage.setBackgroundDrawable(image);
		dialogIntro.setText(intro);
		
		return new AlertDialog
				.Builder(con)
				.setTitle(title)
				.setCancelable(false)
				.setView(dialogLayout)
				.setPositiveButton(
						con.getString(R.string.skip),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// The positive button maps to the cancel callback, not to a
								// confirm action.
								dothing.ImgDialogCancelOnClick();
								dialog.cancel();
							}
						})
				.setNeutralButton(
						con.getString(R.string.my_game_create_select_image_from_gallery),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dothing.ImgDialogGalleryImgOnClick();
								dialog.cancel();
							}
						})
				.setNegativeButton(
						con.getString(R.string.choose_picture_from_app),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dothing.ImgDialogPlatformImgOnClick();
								dialog.cancel();
							}
						})
			.create();
	}
	/**
	 * There is one method per button, and each is invoked before that button cancels the dialog.
	 */
	public interface ImageDialogOnCLick {
		public abstract void ImgDialogCancelOnClick();
		public abstract void ImgDialogGalleryImgOnClick();
		public abstract void ImgDialogPlatformImgOnClick();
	}
}
