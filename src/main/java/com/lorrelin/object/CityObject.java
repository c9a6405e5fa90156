/*
 * Extends CountryObject with a city's id and names. It passes the country fields and the image to
 * the superclass, then calls setCountry(false).
 */
package com.lorrelin.object;

public class CityObject extends CountryObject {

    private int cityId;
    private String cityName;
    private String cityNameEng;
    private String cityNameJp;
    private String image;

    public CityObject(int countryId, String countryName, String countryNameEng, String countryNameJp, int cityId, String cityName, String cityNameEng, String cityNameJp, String image) {
        super(countryId, countryName, countryNameEng, countryNameJp, image);
        this.cityId = cityId;
        this.cityName = cityName;
        this.cityNameEng = cityNameEng;
        this.cityNameJp = cityNameJp;
        // The image is kept in this class as well as passed to super, and the getImage override
        // returns this field.
        this.image = image;
        super.setCountry(false);
    }

    public int getCityId() {
        return this.cityId;
    }

    public String getCityName() {
        return this.cityName;
    }

    public String getCityNameEng() {
        return this.cityNameEng;
    }

    public String getCityNameJp() {
        return this.cityNameJp;
    }

    @Override
    public String getImage() {
        return this.image;
    }
}
