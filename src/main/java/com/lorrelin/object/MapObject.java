/*
 * Holds one map's size, scale, image locations, markers and predefined routes, and answers lookups
 * over them. The full constructor parses a route string into mapRoute, and addSpecialRoute can
 * append more routes later. getSpecialRoute then picks a stored route by its first and last marker
 * id. The marker queries scan markerArray in order, matching on marker id, on a beacon's
 * major/minor pair, or on the detect type. The boolean queries return false when markerArray is
 * null.
 */
package com.lorrelin.object;

import android.util.Log;

import java.util.ArrayList;

public class MapObject {
	private int mapId;
	private String mapName;
	private double mapWidth;
	private double mapHeight;
	private String mapUrl;
	private String mapUri;
	private String mapPlace;
	private double mapScale;
	/**
	 * Stays -1 when the two-argument constructor is used, since only the full constructor sets it;
	 * the same holds for mapType.
	 */
	private double correctionAngle = -1;
	private int mapType = -1;
	/**
	 * Each inner list is one route, held as an ordered list of marker ids. It is null after the
	 * two-argument constructor until addSpecialRoute creates it.
	 */
	private ArrayList<ArrayList<Integer>> mapRoute;
	private ArrayList<MapMarkerObject> markerArray;
	private CornerMapObject cornerMapObject;
	
	public MapObject(int mapId, String mapName) {
		this.mapId = mapId;
		this.mapName = mapName;
	}
	
	public MapObject(int mapId, String mapName, String mapPlace, double mapHeight, double mapWidth, double mapScale, ArrayList<MapMarkerObject> markerArray, String mapUrl, String mapUri,  String mapRoute, double correctionAngle, int mapType, CornerMapObject cornerMapObject) {
		this.mapId = mapId;
		this.mapName = mapName;
		this.mapHeight = mapHeight;
		this.mapWidth = mapWidth;
		this.mapPlace = mapPlace;
		this.mapScale = mapScale;
		this.mapUrl = mapUrl;
		this.mapUri = mapUri;
		this.markerArray = markerArray;
		this.correctionAngle = correctionAngle;
		// Must be created before loadMapRoute runs, because that method appends to this list.
		this.mapRoute = new ArrayList<ArrayList<Integer>>();
		this.mapType = mapType;
		this.cornerMapObject = cornerMapObject;
		this.loadMapRoute(mapRoute);
	}
	
	public double getCorrectionAngle() {
		return correctionAngle;
	}


	//parse routes separated by ';', each a comma-separated list of marker ids
	private void loadMapRoute(String mapRoute) {
		// Example: "1,2,3;4,x,5" gives [[1,2,3],[4]], because the second segment stops at "x" and
		// keeps only the ids before it.
		String[] list = mapRoute.split(";");
		ArrayList<Integer> mapRouteList;
		for (String markerListToAddString : list) {
			mapRouteList = new ArrayList<Integer>();
			String[] markerListToAdd = markerListToAddString.split(",");
			for (String item : markerListToAdd) {
				try{
					// Integer.valueOf throws on an empty or non-numeric item, and the break then
					// ends this segment with the ids already parsed.
					mapRouteList.add(Integer.valueOf(item));
				} catch (Exception e) {
					Log.d("MapObj", "ParseMapRoute");
					break;
				}
			}
			// A segment whose first item fails, such as the empty middle segment of "1;;2", yields
			// an empty list and is skipped.
			if (mapRouteList.size() > 0) {
				this.mapRoute.add(mapRouteList);
			}
		}
	}
	
	/**
	 * Creates the route list if the two-argument constructor left it null. Appends the caller's
	 * list as is, so later changes to that list show up in the stored route.
	 */
	public void addSpecialRoute(ArrayList<Integer> route) {
		if (this.mapRoute == null) {
			this.mapRoute = new ArrayList<ArrayList<Integer>>();
		}
		this.mapRoute.add(route);
	}
	
	/**
	 * Returns a new empty list when fromId equals toId, when no routes are stored, or when none
	 * matches. Otherwise it returns the stored route list itself, not a copy.
	 */
	public ArrayList<Integer> getSpecialRoute(int fromId, int toId) {
		ArrayList<Integer> route = new ArrayList<Integer>();
		if (mapRoute != null && mapRoute.size() > 0 && fromId != toId) {
			for (ArrayList<Integer> routeToSelect : mapRoute) {
				// Routes with a single marker are skipped. The loop does not stop at a match, so
				// with several stored routes from 3 to 8 the last one wins.
				if (routeToSelect.size() > 1 && routeToSelect.get(0) == fromId && routeToSelect.get(routeToSelect.size() - 1) == toId) {
					route = routeToSelect;
				}
			}
		}
		return route;
	}
	
	public int getMapId() {
		return mapId;
	}
	
	public String getMapName() {
		return mapName;
	}
	
	public double getMapHeight() {
		return mapHeight;
	}
	
	public double getMapWidth() {
		return mapWidth;
	}

	public String getMapUrl() {
		return mapUrl;
	}
	
	public String getMapUri() {
		return mapUri;
	}
	
	public String getMapPlace() {
		return mapPlace;
	}
	
	public double getMapScale() {
		return mapScale;
	}

	public ArrayList<MapMarkerObject> getMapMarkerList() {
		return this.markerArray;
	}
	
	/**
	 * Returns the first marker with the given id, or null when none matches.
	 */
	public MapMarkerObject getMarkerObject(int sqId) {
		for(MapMarkerObject markerObject : markerArray) {
			if (markerObject.getMarkerId() == sqId) {
				return markerObject;
			}
		}
		return null;
	}
	
	public boolean containsBeacon(int major, int minor) {
		if(markerArray == null) {
			return false;
		}
		for(MapMarkerObject markerObject : markerArray) {
			// Markers without a beacon object are skipped, and a match needs both major and minor
			// to be equal.
			if(markerObject.getIbeaconObj() != null && major == markerObject.getIbeaconObj().getMajor() && minor == markerObject.getIbeaconObj().getMinor()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean checkUserMarkerLocation(int major, int minor, int userMarker) {
		if(markerArray == null) {
			return false;
		}
		for(MapMarkerObject markerObject : markerArray) {
			// True only when a single marker has both the beacon's major/minor and the id
			// userMarker.
			if(markerObject.getIbeaconObj() != null && major == markerObject.getIbeaconObj().getMajor() && minor == markerObject.getIbeaconObj().getMinor() && markerObject.getMarkerId() == userMarker) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsMarker(int markerId) {
		if(markerArray == null) {
			return false;
		}
		for(MapMarkerObject markerObject : markerArray) {
			if(markerId == markerObject.getMarkerId()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsMarkerWithNoBeacon(int markerId) {
		if(markerArray == null) {
			return false;
		}
		for(MapMarkerObject markerObject : markerArray) {
			if(markerId == markerObject.getMarkerId()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containBeacons() {
		if(markerArray == null) {
			return false;
		}
		for(MapMarkerObject markerObject : markerArray) {
			// detect type 0 marks a beacon marker
			if(markerObject.getMarkerDetectType() == 0) {
				return  true;
			}
		}
		return false;
	}

	public int getMapType() {
		return mapType;
	}

	public CornerMapObject getCornerMapObject() {
		return cornerMapObject;
	}
}
