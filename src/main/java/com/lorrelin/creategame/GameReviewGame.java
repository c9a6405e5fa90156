/*
 * Holds a bitmap and a text for one game review item.
 */
package com.lorrelin.creategame;

import android.graphics.Bitmap;

public class GameReviewGame {

	private Bitmap image;
	String text;

	public GameReviewGame(Bitmap image, String text) {
		super();
		this.image = image;
		this.text = text;
	}

}
