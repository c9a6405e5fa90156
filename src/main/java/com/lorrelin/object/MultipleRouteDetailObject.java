/*
 * Holds one option within a multiple-route choice: its ids, name, text, image references, a count,
 * and the route stored as a JSON array string. getRouteList turns that string into marker ids.
 */
package com.lorrelin.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MultipleRouteDetailObject {

	String id;
	String multipleRouteId;
	String name;
	String content;
	String imageFilepath;
	String image;
	int count;
	String route;
	
	/**
	 * The parameter order puts image before imageFilepath, so callers must pass them in that
	 * order.
	 */
	public MultipleRouteDetailObject(String id, String multipleRouteId, String name, String content, String image, String imageFilepath, String route, int count) {
				
		this.id = id;
		this.multipleRouteId = multipleRouteId;
		this.name = name;
		this.content = content;		
		this.image = image;
		this.imageFilepath = imageFilepath;
		this.route = route;
		this.count = count;
	}

	public String getName() {
		return name;
	}
	
	public String getImageFilepath() {
		return imageFilepath;
	}

	public String getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getMultipleRouteId() {
		return multipleRouteId;
	}

	public int getCount() {
		return count;
	}

	public String getRoute() {
		return route;
	}

	/**
	 * Example: "[3,7,9]" gives [3,7,9]. A null route, an empty array "[]", or text that fails to
	 * parse as a JSON array of ints all return null, never an empty list. The list is rebuilt on
	 * every call.
	 */
	public ArrayList<Integer> getRouteList() {
		if (route != null) {
			try {
				ArrayList<Integer> list = new ArrayList<Integer>();
				JSONArray array = new JSONArray(route);
				for (int i = 0; i < array.length(); i ++) {
					list.add(array.getInt(i));
				}
				if (list.size() > 0) {
					return list;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
