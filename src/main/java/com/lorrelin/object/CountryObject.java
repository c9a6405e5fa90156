/*
 * Carries a country's id, its name in three variants and an image string, plus an isCountry flag.
 * The flag starts true and is the only value that can change after construction.
 */
package com.lorrelin.object;

public class CountryObject {

	private int countryId;
	private String countryName;
	private String image;
	private String countryNameEng;
	private String countryNameJp;
	
	private boolean isCountry;
	/**
	 * Argument order is name, English name, Japanese name, then image, which differs from the
	 * order the fields are declared in.
	 */
	public CountryObject(int countryId, String countryName, String countryNameEng, String countryNameJp, String image){
		this.countryId = countryId;
		this.countryName = countryName;
		this.countryNameEng = countryNameEng;
		this.countryNameJp = countryNameJp;
		this.image = image;
		this.isCountry = true;
	}

	public int getCountryId() {
		return countryId;
	}

	public String getCountryName() {
		return countryName;
	}
	
	public String getCountryNameEng() {
		return countryNameEng;
	}
	
	public String getCountryNameJp() {
		return countryNameJp;
	}
	
	public String getImage() {
		return image;
	}

	public boolean isCountry() {
		return isCountry;
	}

	public void setCountry(boolean isCountry) {
		this.isCountry = isCountry;
	}
}
