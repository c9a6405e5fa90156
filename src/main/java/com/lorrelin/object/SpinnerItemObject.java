/*
 * Pairs an entry's display text with a selection flag that starts false.
 */
package com.lorrelin.object;

public class SpinnerItemObject {
	public String text;
	public boolean selected;

	public SpinnerItemObject(String text) {
		this.text = text;
		this.selected = false;
	}
}
