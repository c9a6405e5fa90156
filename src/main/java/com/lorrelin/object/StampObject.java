/*
 * Describes one stamp of an activity, deriving from its ids a local image path and a
 * four-character stamp code. Only the finish flag changes after construction.
 */
package com.lorrelin.object;

import com.lorrelin.utility.Constant;

public class StampObject//章的資訊
{
	private int id;
	private int spotId;
	private int activityId;
	private int guideId;
	private String imageUrl;
	private String imageUri;
	private int spotKeyId;
	private boolean finish=false;
	public StampObject(int _id,String _imgUrl,int _activityId,int _guideId, int _spotKeyId, int _spotId)
	{
		this.id=_id;
		this.activityId=_activityId;
		this.guideId=_guideId;
		this.imageUrl=_imgUrl;
		this.imageUri="";
		this.imageUri="file://"+Constant.IMAGE_FOLDER_PATH+_guideId+"/activity/"+_activityId+"/stamp/stamp_"+_id;
		this.spotKeyId = _spotKeyId;
		this.spotId = _spotId;
	}
	public int getSpotId()
	{
		return spotId;
	}
	public boolean getFinish()
	{
		return this.finish;
	}
	public void setFinish(boolean flag)
	{
		this.finish=flag;
	}
	public int getId()
	{
		return this.id;
	}
	
	public String getImageUri()
	{
		return this.imageUri;
	}
	public String getImageUrl()
	{
		return this.imageUrl;
	}
	public int getActivityId()
	{
		return this.activityId;
	}
	public int getGuideId()
	{
		return this.guideId;
	}
	public int getSpotKeyId()
	{
		return this.spotKeyId;
	}
	/**
	 * Joins the last two digits of guideId and spotKeyId, left-padding single digits with 0.
	 * Example: guide 5 and spot key 123 give "0523". A negative id keeps its sign, so -3 stays
	 * "-3".
	 */
	public String getStampCode()
	{
		String spotKey=Integer.toString(spotKeyId);
		if(spotKey.length()==1)
			spotKey="0"+spotKey;
		else if(spotKey.length()>1)
			spotKey=spotKey.substring(spotKey.length()-2);
		
		String guideKey=Integer.toString(guideId);
		if(guideKey.length()==1)
			guideKey="0"+guideKey;
		else if(guideKey.length()>1)
			guideKey=guideKey.substring(guideKey.length()-2);
		return guideKey+spotKey;
	}
}
