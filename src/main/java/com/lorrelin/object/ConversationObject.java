/*
 * Holds one conversation entry as public mutable fields: a name, the conversation text, an image
 * Uri and a numeric id.
 */
package com.lorrelin.object;

import android.net.Uri;

public class ConversationObject {

	public String name;
	public String conversation;
	public Uri imageUri;
	public int id;
	
	public ConversationObject(String name, String conversation, Uri image, int id){
		this.name = name;
		this.conversation = conversation;
		this.imageUri = image;
		this.id = id;
	}
}
