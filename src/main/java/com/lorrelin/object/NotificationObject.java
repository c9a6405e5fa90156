/*
 * Carries one notification: its id, type, update status, and the user and guide it refers to.
 * Three constructors cover the cases, and only updateStatus can change later.
 */
package com.lorrelin.object;

public class NotificationObject {
	private long notificationId;
	private int notificationType;
	private UserObject userObj;
	private ArGame guideObj;
	private int updateStatus;

	public NotificationObject(long nId, int nType, int nUpdate, ArGame nGuide, UserObject nUser)
	{
		this.notificationId = nId;
		this.notificationType = nType;
		this.updateStatus = nUpdate;
		this.guideObj = nGuide;
		this.userObj = nUser;
	}
	
	/**
	 * Leaves guideObj null, so getGuideObject returns null for notifications built this way.
	 */
	public NotificationObject(long nId, int nType, int nUpdate, UserObject nUser)
	{
		this.notificationId = nId;
		this.notificationType = nType;
		this.updateStatus = nUpdate;
		this.userObj = nUser;
	}
	
	/**
	 * Gives the same result as the first constructor; only the order of the user and guide
	 * parameters differs.
	 */
	public NotificationObject(long nId, int nType, int nUpdate, UserObject nUser, ArGame nGuide)
	{
		this.notificationId = nId;
		this.notificationType = nType;
		this.updateStatus = nUpdate;
		this.guideObj = nGuide;
		this.userObj = nUser;
	}
	
	public long getId()
	{
		return this.notificationId;
	}
	
	public int getType()
	{
		return this.notificationType;
	}

	public UserObject getUserObject()
	{
		return this.userObj;
	}
	
	public int getUpdateStatus()
	{
		return this.updateStatus;
	}
	
	public void setUpdateStatus(int status)
	{
		this.updateStatus = status;
	}
	
	public ArGame getGuideObject()
	{
		return this.guideObj;
	}
}
