package com.lorrelin.map;

import com.lorrelin.gps.GPSService;

/**
 * Linear puzzle on the tile map: FreePuzzleMap with its stages opened one at a time, the next one
 * after each answer, and the route chosen in MultiRouteActivity once the route spot is answered.
 */
public class OnlinePuzzleMap extends FreePuzzleMap {
    {
        linear = true;
        gpsServiceSource = GPSService.FROM_LINEAR_PUZZLE;
    }
}
