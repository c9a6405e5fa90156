/*
 * Represents either an exhibitor or a region header, depending on which constructor is used. The
 * two-argument form builds a header with only a region and a color, and sets isRegion to true. The
 * nine-argument form builds an exhibitor with its map position, and sets isRegion to false.
 */
package com.lorrelin.object;

public class ExhibitorObject {

	private int id;
	private int guideId;
	private int spotKeyId;
	private String name;
	private int type;
	private String region;
	private boolean isRegion;
	private int mapId;
	private int mapX;
	private int mapY;
	private String regionColor;
	
	/**
	 * In header form, id, guideId, spotKeyId, type, mapId, mapX and mapY stay 0, and name stays
	 * null.
	 */
	public ExhibitorObject(String region, String regionColor){
		this.region = region;
		this.isRegion = true;
		this.regionColor = regionColor;
	}
	
	public String getRegionColor(){
		return regionColor;
	}
	
	public ExhibitorObject(int id, int guideId, int spotKeyId, String name, int type, String region, int mapId, int mapX, int mapY){
		this.id = id;
		this.guideId = guideId;
		this.spotKeyId = spotKeyId;
		this.name = name;
		this.type = type;
		this.region = region;
		this.isRegion = false;
		this.mapId = mapId;
		this.mapX = mapX;
		this.mapY = mapY;
	}
	
	public int getId(){
		return id;
	}
	
	public int getGuideId(){
		return guideId;
	}
	
	public int getSpotKeyId(){
		return spotKeyId;
	}
	
	public String getName(){
		return name;
	}
	
	public int getType(){
		return type;
	}
	
	/**
	 * For an exhibitor, this region string is what ties it to the header that has the same region
	 * value.
	 */
	public String getRegion(){
		return region;
	}
	
	public boolean isRegion(){
		return isRegion;
	}
	
	public int getMapId(){
		return mapId;
	}
	
	public int getMapX(){
		return mapX;
	}
	
	public int getMapY(){
		return mapY;
	}
}
