/*
 * Serializable coupon record with two constructors: a full one that carries store and redemption
 * details, and a short one with only the core coupon fields. Every field is private and exposed
 * only through getters, so values are fixed once the object is built.
 */
package com.lorrelin.object;

import java.io.Serializable;

public class CouponObject implements Serializable{

	private String token;
	private int guideId;
	private String name;
	private String imageUrl;
	private int amount;
	private String expireDate;
	private int canRedeem;
	private String storeName;
	private String storeImageUrl;
	private String intro;
	private String redeemInstruction;
	private String notice;
	private String storeContact;
	private String redeemText;
	
	/**
	 * Argument order differs from field order (the store fields come before amount, and canRedeem
	 * sits near the end), so arguments must be matched by position with care.
	 */
	public CouponObject(String token, int guideId, String name, String imageUrl, String storeName, String storeImageUrl, int amount,
						String intro, String expireDate, String redeemInstruction, String notice, String storeContact, int canRedeem, String redeemText){
		this.token = token;
		this.guideId = guideId;
		this.name = name;
		this.imageUrl = imageUrl;
		this.storeName = storeName;
		this.storeImageUrl = storeImageUrl;
		this.amount = amount;
		this.intro = intro;
		this.expireDate = expireDate;
		this.redeemInstruction = redeemInstruction;
		this.notice = notice;
		this.storeContact = storeContact;
		this.canRedeem = canRedeem;
		this.redeemText = redeemText;
	}
	
	/**
	 * In this short form storeName, storeImageUrl, intro, redeemInstruction, notice, storeContact
	 * and redeemText stay null, so their getters return null.
	 */
	public CouponObject(String token, int guideId, String name, String imageUrl, int amount, String expireDate, int canRedeem){
		this.token = token;
		this.guideId = guideId;
		this.name = name;
		this.imageUrl = imageUrl;
		this.amount = amount;
		this.expireDate = expireDate;
		this.canRedeem = canRedeem;
	}
	
	public String getToken(){
		return token;
	}
	
	public int getGuideId(){
		return guideId;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
	
	public String getName(){
		return name;
	}
	
	public int getAmount(){
		return amount;
	}
	
	/**
	 * Returns the raw int given at construction, with no conversion to boolean.
	 */
	public int getCanRedeem(){
		return canRedeem;
	}
	
	public String getExpireDate(){
		return expireDate;
	}
	
	public String getIntro(){
		return intro;
	}
	
	public String getNotice(){
		return notice;
	}
	
	public String getRedeemInstruction(){
		return redeemInstruction;
	}
	
	public String getStoreContact(){
		return storeContact;
	}
	
	public String getStoreImageUrl(){
		return storeImageUrl;
	}
	
	public String getStoreName(){
		return storeName;
	}
	
	public String getRedeemText(){
		return redeemText;
	}
}
