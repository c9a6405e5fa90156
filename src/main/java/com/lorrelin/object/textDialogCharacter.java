/*
 * Holds a dialog character's numeric id, image string and display name as public fields.
 */
package com.lorrelin.object;

public class textDialogCharacter {
public int id;
public String imageString;
public String name;
public textDialogCharacter(int id,String imageString,String name) {
	this.id = id;
	this.imageString = imageString;
	this.name = name;
}
}
