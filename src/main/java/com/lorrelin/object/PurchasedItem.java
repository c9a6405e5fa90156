/*
 * Holds one purchased-item record whose ids, texts and timestamp strings are fixed by the
 * constructor and read back through getters. The only logic is isExpire. It parses expireTime and
 * the current time with a minute-precision pattern and reports expiry once the current minute
 * reaches the expiry minute. Empty or unparseable expiry text counts as not expired.
 */
package com.lorrelin.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PurchasedItem {

	private long id;
	private long purchasedItemId; 
	private long userId; 
	private long guideId; 
	private int isUsed;
	private int count;
	private String image;
	private String serialNumber;			
	private String shareCode;			
	private String name;				
	private String description;	

	private String preUserId;				
	private String orderId;				
	private String orderItemId;			
	private String merchandiseId;			
	private String merchandiseItemId;		
	/**
	 * Timestamps are kept as text, and only expireTime is ever parsed; it must start with the
	 * "yyyy-MM-dd HH:mm" layout.
	 */
	private String createdTime;	
	private String startTime;
	private String expireTime;		
	private String checkTime;			
	private String type;		
	private String transferTime;		
	private String qrcodeImage;
	private String guideName;
	private String imageMerchant;


	/**
	 * Argument order differs from field order: qrcodeImage, transferTime and image come after
	 * type. Callers must follow this positional order, or the strings land in the wrong fields
	 * without any error.
	 */
	public PurchasedItem(long id, long purchasedItemId, long userId, long guideId, int isUsed, int count,
			String serialNumber, 			
			String shareCode, 			
			String name, 				
			String description, 			
			String preUserId, 				
			String orderId, 				
			String orderItemId, 			
			String merchandiseId, 			
			String merchandiseItemId, 		
			String createdTime, 	
			String startTime,
			String expireTime, 		
			String checkTime, 			
			String type, 		
			String qrcodeImage,
			String transferTime,
			String image,
			String guideName, 		
			String imageMerchant) {
			
		super();
		this.id = id;
		this.purchasedItemId = purchasedItemId;
		this.userId = userId;
		this.guideId = guideId;
		this.isUsed = isUsed;
		this.count = count;
		this.serialNumber = serialNumber;
		this.shareCode = shareCode;
		this.name= name;		
		this.description = description;
		this.preUserId = preUserId;
		this.orderId = orderId;
		this.orderItemId = orderItemId;
		this.merchandiseId = merchandiseId;	
		this.merchandiseItemId = merchandiseItemId;
		this.createdTime = createdTime;	
		this.startTime = startTime;
		this.expireTime = expireTime;
		this.checkTime = checkTime;	
		this.type = type;		
		this.qrcodeImage = qrcodeImage;
		this.transferTime = transferTime;
		this.image = image;
		this.guideName = guideName;
		this.imageMerchant = imageMerchant;
	}

	public String getImageMerchant(){
		return imageMerchant;
	}
    public String getGuideName(){
    	return guideName;
    }
    
    public int getCount(){
    	return count;
    }
    
	public int getIsUsed(){
		return isUsed;
	}
	public long getGuideId(){
		return guideId;
	}
	public long getId() {	
		return id;
	}

	
	public long getPurchasedItemId() {
		return purchasedItemId;
	}

	
	public long getUserId() {	
		return userId;
	}

	

	public String getCheckTime() {		
		return checkTime;
	}

	

	public String getCreatedTime() {	
		return createdTime;
	}

	

	public String getDescription() {	
		return description;
	}

	public String getExpireTime() {	
		return expireTime;
	}

	public String getMerchandiseId() {
		return merchandiseId;
	}

	public String getMerchandiseItemId() {		
		return merchandiseItemId;
	}

	public String getName() {				
		return name;
	}

	public String getOrderId() {		
		return orderId;
	}

	public String getOrderItemId() {			
		return orderItemId;
	}

	public String getPreUserId() {				
		return preUserId;
	}

	public String getQrcodeImage() {	
		return qrcodeImage;
	}

	public String getSerialNumber() {			
		return serialNumber;
	}

	public String getShareCode() {			
		return shareCode;
	}

	public String getStartTime() {	
		return startTime;
	}

	public String getTransferTime() {		
		return transferTime;
	}

	public String getType() {		
		return type;
	}	
	
	
	public boolean isExpire(){
		// Empty or whitespace-only text means there is no expiry. expireTime must be non-null,
		// because it is dereferenced here.
		if (expireTime.isEmpty() || expireTime.trim().equals("")){
			return false;
		}

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Now is formatted with seconds but parsed with the minute pattern, and parse stops after
		// the minutes, so the seconds are dropped: 10:30:45 becomes 10:30.
		String today = getToday("yyyy-MM-dd HH:mm:ss");
		
        try {
             
        	Date date = sdf.parse(expireTime);  
        	Date todayKey = sdf.parse(today);  
        	// A current minute earlier than the expiry minute means the item is still valid.
        	if ( todayKey.compareTo(date) <0){ 
          		return false;
          	}else if ( date.compareTo(todayKey)==0 && date.getTime()<todayKey.getTime()){
          		return false;
          	}
            
        } catch (ParseException e) {
            // Text that does not fit the pattern is treated as not expired rather than propagating
            // the error.
            e.printStackTrace();
            return false;
        }

        
        
		// Reached when now is at or after the expiry minute. For example, expiry 10:30 and now
		// 10:30:45 truncate to equal minutes, so the result is true.
		return true;
	}
	
	/**
	 * Formats the current instant with the given pattern in the default locale and time zone.
	 */
	private static String getToday(String format) {

		Date date = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat(format);

		return formatter.format(date);

	}

	public String getImage() {
		return image;
	}
	

}
