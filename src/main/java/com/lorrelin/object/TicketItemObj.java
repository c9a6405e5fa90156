/*
 * Carries one purchasable ticket item with its price, merchant and app codes, and a per-item cap,
 * plus a mutable quantity and total for the current selection.
 */
package com.lorrelin.object;

public class TicketItemObj {
	private int itemId;
	private long guideId;
	private String name;
	private int price;
	private String description;

	private String merchantId;
	private String appCode;

	private int maxCount;
	private int amount;
	private int totalPrice;

	public TicketItemObj (int itemId, long guideId, String name, int price, String description, String merchantId, String appCode, int maxCount) {
		this.itemId = itemId;
		this.guideId = guideId;
		this.name = name;
		this.price = price;
		this.description = description;

		this.merchantId = merchantId;
		this.appCode = appCode;
		
		// A new item starts at quantity one, so totalPrice begins equal to price.
		this.amount = 1;
		this.maxCount = maxCount;
		this.totalPrice = price * this.amount;
	}

	public void setTotalPrice(int totalPrice) {
		this.totalPrice = totalPrice;
	}

	public int getTotalPrice() {
		return totalPrice;
	}

	/**
	 * Only stores the quantity and does not recompute totalPrice: moving amount from 1 to 2 on a
	 * price of 300 also needs setTotalPrice(600).
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public int getItemId() {
		return itemId;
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

	public String getDescription() {
		return description;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getAppCode() {
		return appCode;
	}

	public int getMaxCount() {
		return maxCount;
	}
}
