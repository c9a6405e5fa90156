/*
 * Holds a schedule and its events, and derives a local file URI for the schedule image from the
 * guide and schedule ids.
 */
package com.lorrelin.object;

import com.lorrelin.utility.Constant;

import java.io.Serializable;
import java.util.ArrayList;

public class ScheduleObject implements Serializable {
	private int id;
	private String name;
	private String description;
	private String imageUrl;
	private String imageUri;
	private ArrayList<ScheduleEventObject> eventList;

	public ScheduleObject(int id, String name, String description,
			String imageUrl, int guideId,
			ArrayList<ScheduleEventObject> eventList) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.imageUrl = imageUrl;
		// guideId is used only here and is not stored. For guideId 3 and id 7 the URI ends with
		// 3/schedule/7/schedule_7.jpg after the image folder path.
		this.imageUri = "file://" + Constant.IMAGE_FOLDER_PATH
				+ String.valueOf(guideId) + "/schedule/" + String.valueOf(id)
				+ "/schedule_" + String.valueOf(id) + ".jpg";
		// The list is copied, so later adds or removes on the caller's list don't show here. A
		// null argument leaves eventList null.
		if (eventList != null)
			this.eventList = new ArrayList<ScheduleEventObject>(eventList);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImageUri() {
		return imageUri;
	}

	public ArrayList<ScheduleEventObject> getEventList() {
		return eventList;
	}

}
