/*
 * Immutable pair of a target marker and a numeric weight, both fixed at construction.
 */
package com.lorrelin.object;

public class MapRouteObject {
	public final MapMarkerObject target;
	public final double weight;

	public MapRouteObject(MapMarkerObject target, double weight) {
		super();
		this.target = target;
		this.weight = weight;
	}
}
