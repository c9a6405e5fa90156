/*
 * Runs Dijkstra's shortest-path search over markers linked by weighted routes, storing each
 * marker's best distance and predecessor on the marker itself. computeTargetPaths must run from a
 * source before getShortestPathTo walks those predecessors back from a target.
 */
package com.lorrelin.map;

import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapRouteObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public class RouteCompute {
	public static void computeTargetPaths(MapMarkerObject source) {
		try {
			// Every other marker must already hold a minDistance larger than any path length, or
			// it is never relaxed.
			source.minDistance = 0.;
			source.previous = null;
			PriorityQueue<MapMarkerObject> markerQue = new PriorityQueue<MapMarkerObject>();
			markerQue.add(source);
			while (!markerQue.isEmpty()) {
				MapMarkerObject marker = markerQue.poll();
				// Visit each route leaving the marker
				for (MapRouteObject route : marker.mRoute) {
					MapMarkerObject v = route.target;
					double weight = route.weight;
					double distanceThroughU = marker.minDistance + weight;
					if (distanceThroughU < v.minDistance) {
						// PriorityQueue does not reorder an element whose key changes in place, so
						// v is removed and re-added after its distance drops.
						markerQue.remove(v);

						v.minDistance = distanceThroughU;
						v.previous = marker;
						markerQue.add(v);

					}

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A target with a null previous gives a one-element list; otherwise the list runs from the
	 * source to the target.
	 */
	public static List<MapMarkerObject> getShortestPathTo(MapMarkerObject target) {
		List<MapMarkerObject> path = new ArrayList<MapMarkerObject>();
		for (MapMarkerObject vertex = target; vertex != null; vertex = vertex.previous)
			path.add(vertex);
		Collections.reverse(path);
		return path;
	}
}
