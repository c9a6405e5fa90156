/*
 * Read-only record linking a code string to its own id and to the guide id it belongs to.
 */
package com.lorrelin.object;

public class CouponCodeObject {

	private int id;
	private int guideId;
	private String code;
	
	public CouponCodeObject(int id, int guideId, String code){
		this.id = id;
		this.guideId = guideId;
		this.code = code;
	}
	
	public int getGuideId(){
		return guideId;
	}
	
	public int getId(){
		return id;
	}
	
	public String getCode(){
		return code;
	}
}
