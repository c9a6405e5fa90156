/*
 * Holds one event of a guide: its text, media file paths, display switches and progress state,
 * plus a trigger list attached later through a setter. Integer flags are stored as given and read
 * back as booleans that are true only for the value 1. Relative file paths become file Uris by
 * prefixing Constant.IMAGE_FOLDER_PATH and the guide id, so stored paths are relative to that
 * combined location.
 */
package com.lorrelin.object;

import android.net.Uri;

import com.lorrelin.utility.Constant;

import java.util.ArrayList;

public class EventObject{

	/**
	 * The constructor does not set this, so it stays null until setEventTriggerList is called.
	 */
	private ArrayList<EventTriggerObject> eventTriggerList;
	private String id;
	private int guideId;
	private String name;
	private String content;
	private String imageFilepath;//圖片事件的圖片
	
	private int displayType;

	private int isDisplayText;	
	private String displayText;

	private String displayImageFilepath;//圖片輪播的圖片資產
	private String displayGifFilepath; //圖片輪播的的GIF
	
	private int isDisplayMusic;
	private String displayMusicFilepath; //輪播音樂
	
	private int displayMusicRepeat;
	
	private int displayTime; //顯示時間
		
	private String time;
	
	private int readStatus;
	
	private int isFinish;
	
	private int showDialog;
	
	public EventObject(String id, int guideId, String name, String content, String imageFilepath, int displayType, int isDisplayText,
					   String displayText, String displayImageFilepath, String displayGifFilepath, int isDisplayMusic, String displayMusicFilepath, 
					   int displayMusicRepeat, int displayTime, String time, int readStatus, int isFinish, int showDialog){
		this.id = id;
		this.guideId = guideId;
		this.name = name;
		this.content = content;	
		this.imageFilepath = imageFilepath;
		this.displayType = displayType;
		this.isDisplayText = isDisplayText;
		this.displayText = displayText;
		this.displayImageFilepath = displayImageFilepath;
		this.displayGifFilepath = displayGifFilepath;
		this.isDisplayMusic = isDisplayMusic;
		this.displayMusicFilepath = displayMusicFilepath;
		this.displayMusicRepeat = displayMusicRepeat;
		this.displayTime = displayTime;
		this.time = time;
		this.readStatus = readStatus;
		this.isFinish = isFinish;
		this.showDialog = showDialog;
	}

	/**
	 * Any value other than 1, including 0 or 2, reads as false; the same rule holds for every
	 * int-backed flag getter in this class.
	 */
	public boolean getShowDialog(){
		return showDialog == 1;
	}
	
	public String getId(){
		return id;
	}
	
	public boolean getDisplayMusicRepeat(){
		return displayMusicRepeat == 1;
	}
	
	public int getDisplayTime(){
		return displayTime;
	}
	
	public int getDisplayType() {
		return displayType;
	}	

	public int getGuideId(){
		return guideId;
	}

	public boolean getIsDisplayMusic(){
		return isDisplayMusic == 1;
	}

	public boolean getIsDisplayText() {
		return isDisplayText == 1;
	}	
	
	public String getContent() {
		return content;
	}

	public Uri getDisplayGifFilepath() {
		return Uri.parse("file://" + Constant.IMAGE_FOLDER_PATH + guideId + this.displayGifFilepath);
	}

	public Uri getDisplayImageFilepath() {
		return Uri.parse("file://" + Constant.IMAGE_FOLDER_PATH + guideId + this.displayImageFilepath);
	}
	
	public Uri getDisplayMusicFilepath(){
		return Uri.parse("file://" + Constant.IMAGE_FOLDER_PATH + guideId + this.displayMusicFilepath);
	}

	public String getDisplayText(){
		return displayText;
	}
	
	public Uri getImageFilepath(){
		// Of the path getters, only this one returns null for a missing or empty value, so callers
		// can test for an absent image.
		if(imageFilepath == null || imageFilepath.length() == 0){
			return null;
		}
		return Uri.parse("file://" + Constant.IMAGE_FOLDER_PATH + guideId + this.imageFilepath);
	}
	
	public String getName() {
		return name;
	}
	
	public void setTime(String time){
		this.time = time;
	}
	
	public String getTime(){
		return time;
	}
	
	/**
	 * setReadStatus takes the raw int, so only storing 1 makes this return true.
	 */
	public boolean getReadStatus(){
		return readStatus == 1;		
	}
	
	public void setReadStatus(int readStatus){
		this.readStatus = readStatus;
	}
	
	public boolean getIsFinish(){
		return isFinish == 1;
	}
	
	public void setIsFinish(int isFinish){
		this.isFinish = isFinish;
	}
	
	public void setEventTriggerList(ArrayList<EventTriggerObject> eventTriggerList){
		this.eventTriggerList = eventTriggerList;
	}
	
	/**
	 * Returns the same list object that was set, not a copy, or null if no list was set.
	 */
	public ArrayList<EventTriggerObject> getEventTriggerList(){
		return eventTriggerList;
	}
}
