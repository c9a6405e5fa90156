/*
 * Immutable record tying a record id, guide id, spot key and user id to a time string and a client
 * OS label; the constructor sets every field once and getters only read them.
 */
package com.lorrelin.object;

public class GuideSpotRecord {

	private String id;
	private int guideId;
	private int spotKeyId;
	private int userId;
	private String time;
	private String clientOS;
	
	public GuideSpotRecord(String id,int guideId,int spotKeyId,int userId,String time,String clientOS){
		this.id=id;
		this.guideId=guideId;
		this.spotKeyId=spotKeyId;
		this.userId=userId;
		this.time=time;
		this.clientOS=clientOS;
	}
	
	public String getId(){
		return id;
	}
	
	public int getGuideId(){
		return guideId;
	}
	
	public int getSpotKeyId(){
		return spotKeyId;
	}
	
	public int getUserId(){
		return userId;
	}
	
	public String getTime(){
		return time;
	}
	
	public String getClientOS(){
		return clientOS;
	}
	
}
