/*
 * Models a user in several partial shapes: each constructor fills only some fields and leaves the
 * rest at zero or null. The full constructor derives userId from a 20-character token through
 * decodeUserId. It also keeps a list of owned guide ids, which a DBGetPurchaseHistoryAsynctask
 * callback replaces. addOwnedGuide and isGuideOwned read and extend that list. addOwnedGuide also
 * writes the id into the local purchase_history_data table when the stored history lacks it.
 */
package com.lorrelin.object;

import android.content.ContentValues;
import android.content.Context;

import com.lorrelin.asynctask.DBGetPurchaseHistoryAsynctask;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;

import java.io.Serializable;
import java.util.ArrayList;

public class UserObject implements Serializable{
	/**
	 * Values for friendStatus, set through setFriendStatus or through the constructor that takes
	 * loginStatus.
	 */
	public static final int FRIEND_NOT = 0;
	public static final int FRIEND_SENT = 1; //userId主動要求
	public static final int FRIEND_RECEIVED = 2; //userId對我要求
	public static final int FRIEND_FRIENDS = 3;

	private long userId;
	private String account;

	private String userToken;

	private String userName;
	private int travelerStatus;
	private String userIntro;

	private String fbId;
	private String googleId;
	private String pixnetId;
	private String userImage;
	private String userImageUri;
	private int distance;

	private int guideNum;
	private int userIdentity;
	private int followingCount;
	private int followStatus;
	private int followCount;
	private int purchasedNum;

	private int loginStatus;
	private int updateStatus;
	private int friendStatus;
	private int favoriteNum;
	/**
	 * Only the full constructor creates this list. For objects from the other constructors it
	 * stays null until isGuideOwned or addOwnedGuide creates an empty one.
	 */
	private ArrayList<Long> ownedGuide;

	private int isValid;

	/**
	 * userCode becomes the token and is also decoded into userId, so a token of the wrong length
	 * leaves userId at -1. The id is copied into StaticVarRestore.tempUserId just before the
	 * purchase-history task is created. ownedGuide starts empty, so isGuideOwned answers false for
	 * every guide unless afterGetList swaps in the fetched list.
	 */
	public UserObject(String account, String userCode, String userName, int loginStatus, String fbId, String googleId, String pixnetId, int travelerStatus, String userImageUri, String userImageUrl, int userIdentity, int guideNum, int favoriteNum, String userIntro, int isValid, final Context mContext) {
		this.account = account;
		this.userToken = userCode;
		this.userId = decodeUserId(userCode);
		this.userName = userName;
		this.loginStatus = loginStatus;
		this.fbId = fbId;
		this.googleId = googleId;
		this.pixnetId = pixnetId;
		this.travelerStatus = travelerStatus;

		this.userImageUri = userImageUri;
		this.userImage = userImageUrl;
		this.userIdentity = userIdentity;
		this.guideNum = guideNum;
		this.favoriteNum = favoriteNum;
		this.userIntro = userIntro;
		this.isValid = isValid;

		ownedGuide = new ArrayList<Long>();

		StaticVarRestore.tempUserId = userId;
		new DBGetPurchaseHistoryAsynctask(mContext, new DBGetPurchaseHistoryAsynctask.GetListDataMethod() {

			@Override
			public void afterGetList(ArrayList<Long> mArrayList) {
				ownedGuide = mArrayList;
			}
		});
	}

	public UserObject(long userId, String userImage, String userName, int isInternal, int guideNum, int favoriteNum)
	{
		this.userId = userId;
		this.userImage = userImage;
		this.userName = userName;
		this.userIdentity = isInternal;
		this.guideNum = guideNum;
		this.favoriteNum = favoriteNum;
	}

	public UserObject(long userId, String userName, int followCount, int guideNum, String userImage, int isInternal, int favoriteNum)
	{
		this.userId = userId;
		this.userName = userName;
		this.followCount = followCount;
		this.guideNum = guideNum;
		this.userImage = userImage;
		this.userIdentity = isInternal;
		this.favoriteNum = favoriteNum;
	}

	/**
	 * The loginStatus argument is stored as friendStatus, so getFriendStatus returns it and
	 * getLoginStatus stays 0.
	 */
	public UserObject(long userId, String userName, int loginStatus, String userImage, int isInternal, int favoriteNum, int guideNum)
	{
		this.userId = userId;
		this.userName = userName;
		this.friendStatus = loginStatus;
		this.userImage = userImage;
		this.userIdentity = isInternal;
		this.favoriteNum = favoriteNum;
		this.guideNum = guideNum;
	}

	public UserObject(long userId, String userName, String userImage, int distance, int isInternal, int favoriteNum, int guideNum)
	{
		this.userId = userId;
		this.userName = userName;
		this.userImage = userImage;
		this.distance = distance;
		this.userIdentity = isInternal;
		this.favoriteNum = favoriteNum;
		this.guideNum = guideNum;
	}

	/**
	 * The isFollowing flag is stored in followCount and is read back through getFollowCount.
	 */
	public UserObject(long userId, int isFollowing, String userName, String userImage, int updateStatus, int isInternal, int favoriteNum, int guideNum)
	{
		this.userId = userId;
		this.userName = userName;
		this.followCount = isFollowing;
		this.userImage = userImage;
		this.updateStatus = updateStatus;
		this.userIdentity = isInternal;
		this.favoriteNum = favoriteNum;
		this.guideNum = guideNum;
	}

	/**
	 * createNum maps to guideNum and recommendNum to favoriteNum. This is the only constructor
	 * that sets followingCount, followStatus and purchasedNum, and besides the full one the only
	 * one that sets userIntro and isValid.
	 */
	public UserObject(long userId, final String userImage, String userName, String userIntro, int creatorFollowerNumber, int followingNumber, int followStatus, int createNum, int recommendNum, int purchasedNum, int isInternal, int isValid)
	{
		this.userId = userId;
		this.userName = userName;
		this.followCount = creatorFollowerNumber;
		this.followingCount = followingNumber;
		this.followStatus = followStatus;
		this.userIntro = userIntro;

		this.userImage = userImage;
		this.guideNum = createNum;
		this.favoriteNum = recommendNum;
		this.purchasedNum = purchasedNum;
		this.userIdentity = isInternal;
		this.isValid = isValid;
	}

	/**
	 * Leaves every field but userId at its default, including a null ownedGuide.
	 */
	public UserObject(long userId) {
		this.userId = userId;

	}

	public int getGuideNum()
	{
		return guideNum;
	}

	public int getDistance()
	{
		return distance;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}
	public int getUpdateStatus() {
		return updateStatus;
	}

	public String getUserImage() {
		return userImage;
	}
	public String getUserImageUri() {
		return userImageUri;
	}


	public int getFollowCount()
	{
		return followCount;
	}

	public int getTravelerStatus() {return travelerStatus;}
	public int getFriendStatus() {return friendStatus;}
	public int getUserIdentity()
	{
		return userIdentity;
	}
	public int getFavoriteNum() {
		return favoriteNum;
	}

	public void setFriendStatus(int friendStatus) {
		this.friendStatus = friendStatus;
	}
	public void setTravelerStatus(int travelerStatus) {
		this.travelerStatus = travelerStatus;
	}

	/**
	 * A token must be exactly 20 characters. The first ten digits give a, the last ten give b, and
	 * the id is a minus b/2 using integer division. For example, 0000000105 followed by 0000000011
	 * gives 105 - 5 = 100. Null or any other length returns -1, and non-digit characters make
	 * Long.valueOf throw NumberFormatException.
	 */
	public static long decodeUserId(String userToken) {
		if (userToken == null || userToken.length() != 20) {
			return -1;
		}
		Long a = Long.valueOf(userToken.substring(0, 10));
		Long b = Long.valueOf(userToken.substring(10, 20));

		long userId = a - b/2;
		return userId;
	}

	public long getUserId() {
		return userId;
	}
	public String getUserToken() {
		return userToken;
	}
	public String getUserName() {
		return userName;
	}

	public String getUserIntro() {
		return userIntro;
	}
	public void setUserIntro(String userIntro) {
		this.userIntro = userIntro;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setUserName(String mUserName) {
		userName = mUserName;
	}
	public void setUserId(Long mUserId) {
		userId = mUserId;
	}



	public String getFbId() {
		return fbId;
	}

	public String getGoogleId() {
		return googleId;
	}

	public String getPixnetId() {
		return pixnetId;
	}


	/**
	 * Adds the id to the in-memory list at once, skipping duplicates. It then fetches the stored
	 * history and inserts a game_id row only if that list lacks the id or comes back null.
	 */
	public void addOwnedGuide(final long guideId, final Context mContext) {
		if (ownedGuide == null) {
			ownedGuide = new ArrayList<Long>();;
		}
		// The long is boxed to Long for contains and add, so matching is by value.
		if (!ownedGuide.contains(guideId)) {
			ownedGuide.add(guideId);
		}
		new DBGetPurchaseHistoryAsynctask(mContext, new DBGetPurchaseHistoryAsynctask.GetListDataMethod() {

			@Override
			public void afterGetList(ArrayList<Long> mArrayList) {
				if (mArrayList != null) {
					if (!mArrayList.contains(guideId)) {
						ContentValues itemValues = new ContentValues();
						itemValues.put("game_id", guideId);
						CallDBSQLMethod.InsertDataBaseData(mContext, "purchase_history_data", itemValues);
					}
				} else {
					ContentValues itemValues = new ContentValues();
					itemValues.put("game_id", guideId);
					CallDBSQLMethod.InsertDataBaseData(mContext, "purchase_history_data", itemValues);
				}

			}
		});
	}

	/**
	 * A null list is replaced with an empty one, and the answer is then false.
	 */
	public boolean isGuideOwned(long gameId) {
		if (ownedGuide != null) {
			return ownedGuide.contains(gameId);
		}
		ownedGuide = new ArrayList<Long>();
		return false;
	}

	public void setUserImage(String userImage) {
		this.userImage  = userImage;
	}

	public int getIsValid() {
		return isValid;
	}

	public int getFollowStatus() {
		return followStatus;
	}

	public int getPurchasedNum() {
		return purchasedNum;
	}

	public int getFollowingCount() {
		return followingCount;
	}
}
