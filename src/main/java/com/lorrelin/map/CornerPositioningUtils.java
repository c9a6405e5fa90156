/*
 * Converts a GPS coordinate into relative positions on a map image placed by three corner
 * coordinates: top-left, top-right and bottom-left. getMapPosition draws lines through the point
 * parallel to the map's edges and measures where they cross the top and left edges. This gives
 * ratios from 0 to 1, or -1 when a crossing lies outside its edge. getTiltMapPosition instead
 * solves the point as a combination of the top and left edge vectors, with no range check.
 * getDistance supplies the plain Euclidean lengths used in the bounds tests.
 */
package com.lorrelin.map;

public class CornerPositioningUtils {

	/*
	 * x, y format (x1, y1, x2, y2) to gain distance
	 */
	public static double getDistance(double x1, double y1, double x2, double y2) {
		double distance = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		return distance;
	}

	/*
	 * returns { horizontalRatio, verticalRatio }; a ratio is -1 when the point falls outside that edge
	 */
	public static double[] getMapPosition(double gpsLong, double gpsLat, double top_left_long, double top_left_lat, double top_right_long, double top_right_lat, double bottom_left_long, double bottom_left_lat) {
		// top left to bottom left
		if (top_left_long == bottom_left_long) {
			// Nudges a vertical left edge so the slope below stays finite instead of dividing by
			// zero.
			top_left_long += 0.00000001;
		}

		// mapping
		double topLeftToBottomLeftSlope = (top_left_lat - bottom_left_lat) / (top_left_long - bottom_left_long);
		double topLeftToBottomLeftTranslate = top_left_lat - topLeftToBottomLeftSlope * top_left_long;

		double topLeftToTopRightSlope = (top_left_lat - top_right_lat) / (top_left_long - top_right_long);

		// gps to left
		double verticalMappingSlope = topLeftToTopRightSlope;
		// Intercept of the line through the point parallel to the top edge; it is later
		// intersected with the left edge.
		double verticalMappingTranslate = gpsLat - verticalMappingSlope * gpsLong;

		// left to right
		double horizontalMappingSlope = topLeftToBottomLeftSlope;
		// Intercept of the line through the point parallel to the left edge; it is later
		// intersected with the top edge.
		double horizontalMappingTranslate = gpsLat - horizontalMappingSlope * gpsLong;

		// top to right
		double crossX;
		double crossY;
		double horizontalRatio = -1;
		double verticalRatio = -1;
		// get the horizontal offset ratio
		crossX = (horizontalMappingTranslate - (top_left_lat - top_left_long * verticalMappingSlope)) / (verticalMappingSlope - horizontalMappingSlope);
		crossY = horizontalMappingSlope * crossX + horizontalMappingTranslate;
		// if the cross not at the right side
		double personalToTopLeft = getDistance(top_left_long, top_left_lat, top_right_long, top_right_lat);
		double topLeftToCross = getDistance(crossX, crossY, top_left_long, top_left_lat);
		double topRightToCross = getDistance(crossX, crossY, top_right_long, top_right_lat);
		// A crossing on the segment lies no farther than the edge length from either end;
		// otherwise the ratio keeps -1. Example: with top-left (0,1), top-right (2,1), bottom-left
		// (0,0) and point (1,0.5), the crossing is about (1,1). That is 1 from each end of an edge
		// of length 2, giving a ratio of 0.5.
		if (topLeftToCross > personalToTopLeft || topRightToCross > personalToTopLeft) {

		} else {
			double topLeftToCrossDistance = Math.sqrt((top_left_long - crossX) * (top_left_long - crossX) + (top_left_lat - crossY) * (top_left_lat - crossY));
			double topLeftToTopRightDistance = Math.sqrt((top_left_long - top_right_long) * (top_left_long - top_right_long) + (top_left_lat - top_right_lat) * (top_left_lat - top_right_lat));
			horizontalRatio = topLeftToCrossDistance / topLeftToTopRightDistance;
		}

		// left to bottom
		// get the vertical offset ratio
		crossX = (verticalMappingTranslate - topLeftToBottomLeftTranslate) / (topLeftToBottomLeftSlope - verticalMappingSlope);
		crossY = verticalMappingSlope * crossX + verticalMappingTranslate;
		// if the cross is not at the right side
		personalToTopLeft = getDistance(top_left_long, top_left_lat, bottom_left_long, bottom_left_lat);
		topLeftToCross = getDistance(crossX, crossY, top_left_long, top_left_lat);
		double bottomLeftToCross = getDistance(crossX, crossY, bottom_left_long, bottom_left_lat);
		if (topLeftToCross > personalToTopLeft || bottomLeftToCross > personalToTopLeft) {

		} else {
			double topLeftToCrossDistance = Math.sqrt((top_left_long - crossX) * (top_left_long - crossX) + (top_left_lat - crossY) * (top_left_lat - crossY));
			double topLeftToBottomLeftDistance = Math.sqrt((top_left_long - bottom_left_long) * (top_left_long - bottom_left_long) + (top_left_lat - bottom_left_lat) * (top_left_lat - bottom_left_lat));
			verticalRatio = topLeftToCrossDistance / topLeftToBottomLeftDistance;
		}

		double[] mapPosition = new double[] { horizontalRatio, verticalRatio };

		return mapPosition;
	}

	/**
	 * Needs a nonzero latitude change along both the top and left edges, since it divides by both;
	 * with a level edge the double arithmetic yields Infinity or NaN rather than an exception.
	 */
	public static double[] getTiltMapPosition(double gpsLong, double gpsLat, double top_left_long, double top_left_lat, double top_right_long, double top_right_lat, double bottom_left_long,
			double bottom_left_lat) {
		/*
		 * For tilt map
		 */
		double topMinusX = top_right_long - top_left_long;
		double topMinusY = top_right_lat - top_left_lat;
		double leftMinusX = bottom_left_long - top_left_long;
		double leftMinusY = bottom_left_lat - top_left_lat;
		// Vectors are measured from the top-left corner: the top edge T, the left edge L and the
		// point G.
		double guestMinusX = gpsLong - top_left_long;
		double guestMinusY = gpsLat - top_left_lat;

		// k=Y(guest)/Y(left) ratio
		double ktop = guestMinusY / leftMinusY;
		double ktopX = ktop * leftMinusX;
		double topOnLeftX = topMinusY / leftMinusY * leftMinusX;

		// kleft= Y(guest)/Y(top) ratio
		double kleft = guestMinusY / topMinusY;
		double kleftX = kleft * topMinusX;
		double leftOnTopX = leftMinusY / topMinusY * topMinusX;

		// find out ratio
		double horizontal = (ktopX - guestMinusX) / (topOnLeftX - topMinusX);
		double vertical = (kleftX - guestMinusX) / (leftOnTopX - leftMinusX);
		double[] mapPosition = new double[] { horizontal, vertical };

		return mapPosition;
	}

}
