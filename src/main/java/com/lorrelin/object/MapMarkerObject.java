/*
 * Describes one map marker: its position on the map, an optional beacon, a GPS point with range,
 * and a detection type. It also carries the per-node state of a shortest-path search over markers,
 * namely route links, best known distance and predecessor. Markers order by that distance, and
 * clean restores the search state between runs.
 */
package com.lorrelin.object;

public class MapMarkerObject implements Comparable<MapMarkerObject>{

	private String name;
	private String intro;
	private int markerId;
	private int markerType;
	private double markerLeft;
	private double markerTop;
	private int ibeaconId;
	private BeaconObject ibeaconObj;
	private int detectType;
	private double markerGpsLong;
	private double markerGpsLat;
	private double markerGpsRange;
	private boolean markerExist;
	
	public MapRouteObject[] mRoute;
	/**
	 * Infinity marks a marker not yet reached; previous links back along the best path found so
	 * far, and is null at the start or when unreached.
	 */
	public double minDistance = Double.POSITIVE_INFINITY;
	public MapMarkerObject previous;
	
	
	public MapMarkerObject(int markerId, int detectType,double markerLeft,
									double markerTop,
									int markerType,
									BeaconObject beaconObj,
									double markerLong,
									double markerLat,
									double markerGpsRange){

		this.markerId = markerId;
		this.markerType = markerType;
		this.markerLeft = markerLeft;
		this.markerTop = markerTop;
		this.ibeaconObj = beaconObj;
		this.detectType = detectType;
		this.markerGpsLong = markerLong;
		this.markerGpsLat = markerLat;
		this.markerGpsRange = markerGpsRange;
		// Starts false, and setMarkerExist is the only method here that changes it, setting it to
		// true.
		this.markerExist = false;
	}

	public double getMarkerGpsRange(){
		return markerGpsRange;
	}
	
	public int getMarkerDetectType(){
		return detectType;
	}

	public double getMarkerGpsLong(){
		return markerGpsLong;
	}
	
	public double getMarkerGpsLat(){
		return markerGpsLat;
	}

	public int getMarkerId(){
		return markerId;
	}

	public int getMarkerType(){
		return markerType;
	}

	public double getMarkerLeft(){
		return markerLeft;
	}

	/**
	 * Scales by 100 and truncates toward zero, e.g. 0.4567 gives 45.
	 */
	public int getMarkerLeftInt(){
		return (int)(markerLeft*100);
	}

	public double getMarkerTop(){
		return markerTop;
	}

	public int getMarkerTopInt(){
		return (int)(markerTop*100);
	}

	public int getIbeaconId(){
		return ibeaconId;
	}

	public BeaconObject getIbeaconObj(){
		return ibeaconObj;
	}

	
	// resets the shortest-path state
	public void clean(){
		minDistance = Double.POSITIVE_INFINITY;
		previous = null;
	}
	
	@Override
	public int compareTo(MapMarkerObject compareMap){
		// Orders by minDistance, so unreached markers sort after every reached one, which lets a
		// priority queue always take the nearest marker next.
		return Double.compare(minDistance, compareMap.minDistance);
	}
	
	public void setMarkerExist(){
		markerExist = true;
	}

	public boolean getMarkerExist(){
		return markerExist==true;
	}
}
