/*
 * Read-only record of one merchandise item: its id, name, integer price, intro text, image and
 * voice references, type id and place of sale. The store appears twice, as storeId and as the
 * storeObj reference. The constructor stores both as given and nothing checks that they agree.
 */
package com.lorrelin.object;

public class MerchandiseObject {
	private long mdseId;
	private String mdseName;
	private int mdsePrice;
	private String mdseIntro;
	private String mdseImage;
	private String mdseVoice;
	private int mdseTypeId;
	private long storeId;
	private String mdsePlace;
	private StoreObject storeObj;
	
	/**
	 * Fields are set only here, because the class has no setters.
	 */
	public MerchandiseObject(long mdseId, String mdseName, int mdsePrice, String mdseIntro, String mdseImage, String mdseVoice, int mdseTypeId, long storeId, String mdsePlace, StoreObject storeObj) {
		this.mdseId = mdseId;
		this.mdseName = mdseName;
		this.mdsePrice = mdsePrice;
		this.mdseIntro = mdseIntro;
		this.mdseImage = mdseImage;
		this.mdseVoice = mdseVoice;
		this.mdseTypeId = mdseTypeId;
		this.storeId = storeId;
		this.mdsePlace = mdsePlace;
		this.storeObj = storeObj;
	}
	
	public long getId() {
		return mdseId;
	}
	
	public String getName() {
		return mdseName;
	}
	
	public int getPrice() {
		return mdsePrice;
	}
	
	public String getIntro() {
		return mdseIntro;
	}
	
	public String getImage() {
		return mdseImage;
	}
	
	public String getVoice() {
		return mdseVoice;
	}
	
	public int getTypeId() {
		return mdseTypeId;
	}
	
	public long getStoreId() {
		return storeId;
	}
	
	public String getPlace() {
		return mdsePlace;
	}
	
	public StoreObject getStoreObj() {
		return storeObj;
	}
}
