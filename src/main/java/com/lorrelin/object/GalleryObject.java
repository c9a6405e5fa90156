/*
 * Stores one gallery image path for a spot, with an optional guide id and a selection flag that
 * starts false; the flag is the only value that can change later.
 */
package com.lorrelin.object;

/**
 * Object class Gallery
 * To save the image spot path
 */
public class GalleryObject {

	private long guideId;
	private int spotKeyId;	//THIS SPOT ID
	private String filePath;
	private boolean selected;
	
	/**
	 * This form leaves guideId at 0, so getGuideId cannot tell it apart from a real guide id of 0.
	 */
	public GalleryObject(int spotKeyId, String filePath){
		this.spotKeyId = spotKeyId;
		this.filePath = filePath;
		this.selected = false;
	}
	
	public GalleryObject(long guideId, int spotKeyId, String filePath){
		this.guideId = guideId;
		this.spotKeyId = spotKeyId;
		this.filePath = filePath;		
		this.selected = false;
	}
	
	
	public long getGuideId(){
		return guideId;
	}
	
	public int getSpotKeyId(){
		return spotKeyId;
	}
	
	public String getFilePath(){
		return filePath;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	public boolean isSelected(){
		return selected;
	}
}
