/*
 * Read-only holder for one store's id, name, address, phone and invoice value, set once in the
 * constructor and exposed through getters.
 */
package com.lorrelin.object;

public class StoreObject
{
	private long storeId;//商店的編號
	private String storeName;//商店名字
	private String storeAddress;//商店地址
	private String storePhone;//商店電話
	private String storeInvoice;//商店統編
	
	/**
	 * Values are stored as given. No field has a setter, so changed store details need a new
	 * object.
	 */
	public StoreObject(long _store_id, String _store_name, String _store_address, String _store_phone, String _store_invoice)
	{
		this.storeId=_store_id;
		this.storeName=_store_name;
		this.storeAddress=_store_address;
		this.storePhone=_store_phone;
		this.storeInvoice=_store_invoice;
	}
	public long getId()
	{
		return this.storeId;
	}
	public String getName()
	{
		return this.storeName;
	}
	public String getAddress()
	{
		return this.storeAddress;
	}
	public String getPhone()
	{
		return this.storePhone;
	}
	public String getInvoice()
	{
		return this.storeInvoice;
	}
}
