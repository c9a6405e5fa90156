/*
 * Holds a navigator's profile: ids, name, image, identity, intro, friendship and follow state,
 * counts, and the games they created. Only followStatus can change after construction, through
 * setFollowStatus. Everything else is fixed by the constructor, and the getters return the stored
 * values.
 */
package com.lorrelin.object;

import java.util.ArrayList;

public class NavigatorInfoObject {
	/**
	 * Constants named for friendship states. The constructor stores nFriendStatus as given,
	 * without checking it against them.
	 */
	public static final int FRIEND_NOT     = 0;
	public static final int FRIEND_SENT    = 1;
	public static final int FRIEND_RECEIVED = 2;
	public static final int FRIEND_FRIENDS = 3;
	
	private long navigatorId;
	private long navigatorFBid;
	private String navigatorName;
	private String navigatorImage;
	private int navigatorIdentity;
	private int friendStatus;
	private boolean followStatus;
	private int followCount;
	private int createdGameCount;
	private int recommendedGameCount;
	private String navigatorIntro;
	/**
	 * Kept as the caller's list, and getCreatedGameArray returns that same list.
	 */
	ArrayList<ArGame> createdGameArray;

	/**
	 * uFbid is an int that is widened here to the long navigatorFBid, and the counts are stored
	 * unchanged.
	 */
	public NavigatorInfoObject(long uId, int uFbid, String nImage, String nName, int nIdentity, int nFriendStatus, int nFollowStatus, int nFollowCount, int nCreatedGameCount, int nRecommendedGameCount, ArrayList<ArGame> nCreatedGameArray, String nIntro)
	{
		this.navigatorId = uId;
		this.navigatorFBid = uFbid;
		this.navigatorImage = nImage;
		this.navigatorName = nName;
		this.navigatorIdentity = nIdentity;
		this.friendStatus = nFriendStatus;
		this.navigatorIntro = nIntro;
		
		// Only 1 means following; 0, 2 or any other value becomes false.
		if(nFollowStatus == 1){
			this.followStatus = true;
		}else{
			this.followStatus = false;
		}
		
		this.followCount = nFollowCount;
		this.createdGameCount = nCreatedGameCount;
		this.recommendedGameCount = nRecommendedGameCount;
		this.createdGameArray = nCreatedGameArray;
	}
	
	public void setFollowStatus(boolean followStatus)
	{
		this.followStatus = followStatus;
	}
	
	public long getNavigatorId()
	{
		return this.navigatorId;
	}
	
	public long getNavigatorFBId()
	{
		return this.navigatorFBid;
	}
	
	public String getNavigatorImage()
	{
		return this.navigatorImage;
	}
	
	public String getNavigatorName()
	{
		return this.navigatorName;
	}
	
	public int getNavigatorIdentity()
	{
		return this.navigatorIdentity;
	}
	
	public int getFriendStatus()
	{
		return this.friendStatus;
	}
	
	public boolean getFollowStatus()
	{
		return this.followStatus;
	}
	
	public int getFollowCount()
	{
		return this.followCount;
	}
	
	public int getCreatedGameCount()
	{
		return this.createdGameCount;
	}
	
	public int getRecommendedGameCount()
	{
		return this.recommendedGameCount;
	}
	
	public String getIntro()
	{
		return this.navigatorIntro;
	}
	
	public ArrayList<ArGame> getCreatedGameArray()
	{
		return this.createdGameArray;
	}
}
