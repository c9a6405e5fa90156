/*
 * Describes a multiple-route item of a guide, with a status and the id of the currently chosen
 * route. Its detail options arrive later through setRouteList. getSelectedRoute resolves
 * multipleRouteId against that list through getRouteById. getImageFilepath turns the stored
 * relative path into a file Uri under the guide's image folder.
 */
package com.lorrelin.object;

import android.net.Uri;

import com.lorrelin.utility.Constant;

import java.util.ArrayList;

public class MultipleRouteObject {

	int guideId;
	String id;
	String name;
	String content;
	String imageFilepath;
	String image;
	int status;
	int spotKeyId;
	String multipleRouteId;
	ArrayList<MultipleRouteDetailObject> routeList;
	
	public MultipleRouteObject(String id, int guideId, String name, String content, String image, String imageFilepath, int spotKeyId, int status, String multipleRouteId) {
				
		this.id = id;
		this.guideId = guideId;
		this.name = name;
		this.content = content;
		this.image = image;
		this.imageFilepath = imageFilepath;
		this.spotKeyId = spotKeyId;
		this.status = status;
		this.multipleRouteId = multipleRouteId;
	}

	public String getName() {
		return name;
	}
	
	public Uri getImageFilepath() {
		if (imageFilepath == null || imageFilepath.length() == 0) {
			return null;
		}
		String filePath = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + imageFilepath;
		return Uri.parse(filePath);
	}

	public String getContent() {
		return content;
	}
	
	public int getGuideId() {
		return guideId;
	}

	public String getId() {
		return id;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getSpotKeyId() {
		return spotKeyId;
	}

	public String getImage() {
		return image;
	}

	public String getMultipleRouteId() {
		return multipleRouteId;
	}

	public void setMultipleRouteId(String multipleRouteId) {
		this.multipleRouteId = multipleRouteId;
	}

	public ArrayList<MultipleRouteDetailObject> getRouteList() {
		return routeList;
	}

	/**
	 * Compares ids with equals and returns the first match or null. routeList must have been set
	 * with setRouteList before this is called.
	 */
	public MultipleRouteDetailObject getRouteById(String id) {
		for (MultipleRouteDetailObject routeObject : routeList) {
			if (routeObject.getId().equals(id)) {
				return routeObject;
			}
		}
		return null;
	}
	
	public void setRouteList(ArrayList<MultipleRouteDetailObject> routeList) {
		this.routeList = routeList;
	}

	/**
	 * Null when no route is chosen or when the chosen id is not in routeList.
	 */
	public MultipleRouteDetailObject getSelectedRoute() {
		if (multipleRouteId != null) {
			return this.getRouteById(multipleRouteId);
		} else {
			return null;
		}
	}
}
