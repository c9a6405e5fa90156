package com.lorrelin.map;

import com.lorrelin.gps.GPSService;

/**
 * Linear puzzle on the GPS map page: GpsFreePuzzleMap with its stages opened one at a time, as in
 * OnlinePuzzleMap. It shares GpsFreePuzzleMap's googleMapWebView and webviewReady.
 */
public class GpsPuzzleMap extends GpsFreePuzzleMap {
    {
        linear = true;
        gpsServiceSource = GPSService.FROM_GPS_LINEAR_PUZZLE;
    }
}
