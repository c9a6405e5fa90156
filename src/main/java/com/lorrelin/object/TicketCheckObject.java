/*
 * Holds one ticket-check record whose values are all fixed by the constructor and read back
 * through getters. getCreatedTime and getUsedTime shorten their timestamps to ten characters.
 * isExpire decides expiry by formatting the current clock through getToday, then parsing that
 * string and expireTime with the same yyyy-MM-dd HH:mm:ss pattern.
 */
package com.lorrelin.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TicketCheckObject {
	private long ticketCheckId;
	private long ticketId;
	private long guideId;
	private String name;
	private int price;
	private String createdTime;
	private String startTime;
	private String qrcodeImage;
	private String expireTime;
	private int isUsed;
	private String usedTime;
	private String ticketCheckToken;

	/**
	 * Stores all twelve values without checks; the argument order puts expireTime before
	 * qrcodeImage.
	 */
	public TicketCheckObject (long ticketCheckId, long ticketId, long guideId, String name, int price, String createdTime, String startTime, String expireTime, String qrcodeImage, int isUsed, String usedTime, String ticketCheckToken) {
		this.ticketCheckId = ticketCheckId;
		this.ticketId = ticketId;
		this.guideId = guideId;
		this.name = name;
		this.price = price;

		this.createdTime = createdTime;
		this.startTime = startTime;
		this.expireTime = expireTime;

		this.qrcodeImage = qrcodeImage;
		this.isUsed = isUsed;
		this.usedTime = usedTime;
		this.ticketCheckToken = ticketCheckToken;
	}

	public long getTicketCheckId() {
		return ticketCheckId;
	}

	public long getTicketId() {
		return ticketId;
	}

	public long getGuideId() {
		return guideId;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public String getCreatedTime() {
		// Keeps the first ten characters; null values or values shorter than ten come back
		// unchanged.
		if (createdTime != null && createdTime.length() >= 10) {
			return createdTime.substring(0, 10);
		}
		return createdTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getQrcodeImage () {
		return qrcodeImage;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public int getIsUsed() {
		return isUsed;
	}

	/**
	 * True once the clock has reached expireTime at one-second precision; false when expireTime is
	 * empty or only whitespace, or when either string fails to parse.
	 */
	public boolean isExpire() {
		String expireTime = this.expireTime;
		if (expireTime.isEmpty() || expireTime.trim().equals("")) {
			return false;
		}
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting and reparsing the current time drops its milliseconds, so an expiry in the
		// current second compares equal and counts as expired.
		String currentTime = getToday("yyyy-MM-dd HH:mm:ss");


		try {
			Date expireTimeDate = myFormat.parse(expireTime);
			Date currentTimeDate = myFormat.parse(currentTime);


			if (currentTimeDate.compareTo(expireTimeDate) < 0) {
				//expire time is later then current time, not expire
				return false;
			} else if (expireTimeDate.compareTo(currentTimeDate) == 0) {
				if (expireTimeDate.getTime() < currentTimeDate.getTime()) {
					return false;
				} else if (expireTimeDate.getTime() == currentTimeDate.getTime()) {
					return true;
				} else {
					return true;
				}
			}
			return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}
	/**
	 * Renders the present moment as a string in the given pattern.
	 */
	private static String getToday (String format) {
		Date today = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(today);
	}

	public String getUsedTime() {
		if (usedTime != null && usedTime.length() >= 10) {
			return usedTime.substring(0, 10);
		}
		return usedTime;
	}

	public String getTicketCheckToken() {
		return ticketCheckToken;
	}
}
