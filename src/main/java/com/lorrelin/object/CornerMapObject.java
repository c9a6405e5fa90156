/*
 * Immutable holder for three corners of a map, each stored as a longitude and latitude pair of
 * doubles; only the top-left, top-right and bottom-left corners are kept, with no bottom-right
 * corner.
 */
package com.lorrelin.object;

public class CornerMapObject {

	private double topLeftLong;
	private double topLeftLat;
	private double topRightLong;
	private double topRightLat;
	private double bottomLeftLong;
	private double bottomLeftLat;
	
	/**
	 * Each corner's arguments come longitude first, then latitude, so callers must pass them in
	 * that order.
	 */
	public CornerMapObject(double topLeftLong, double topLeftLat, double topRightLong, double topRightLat, double bottomLeftLong, double bottomLeftLat){
		this.topLeftLong = topLeftLong;
		this.topLeftLat = topLeftLat;
		this.topRightLong = topRightLong;
		this.topRightLat = topRightLat;
		this.bottomLeftLong = bottomLeftLong;
		this.bottomLeftLat = bottomLeftLat;
	}
	
	public double getTopLeftLong(){
		return topLeftLong;
	}
	
	public double getTopLeftLat(){
		return topLeftLat;
	}
	
	public double getTopRightLong(){
		return topRightLong;
	}
	
	public double getTopRightLat(){
		return topRightLat;
	}
	
	public double getBottomLeftLong(){
		return bottomLeftLong;
	}
	
	public double getBottomLeftLat(){
		return bottomLeftLat;
	}
}
