/*
 * Holds one event of a schedule, linked by scheduleId, with its name, description, holder, place,
 * image and start and end strings, all set once in the constructor and read through getters.
 */
package com.lorrelin.object;

import java.io.Serializable;

public class ScheduleEventObject implements Serializable {
	private int id;
	private int scheduleId;
	private String name;
	private String description;
	private String holder;
	private String place;
	private String image;
	private String start;
	private String end;

	/**
	 * In this argument order scheduleId comes after description, not after id as in the fields.
	 */
	public ScheduleEventObject(int id, String name, String description,
			int scheduleId, String holder, String place, String image,
			String start, String end) {
		super();
		this.id = id;
		this.scheduleId = scheduleId;
		this.name = name;
		this.description = description;
		this.holder = holder;
		this.place = place;
		this.image = image;
		this.start = start;
		this.end = end;
	}

	public int getId() {
		return id;
	}

	public int getScheduleId() {
		return scheduleId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getHolder() {
		return holder;
	}

	public String getPlace() {
		return place;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Start and end are kept as the given strings and returned unparsed.
	 */
	public String getStartTime() {
		return start;
	}

	public String getEndTime() {
		return end;
	}

}
