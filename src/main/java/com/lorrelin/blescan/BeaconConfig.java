package com.lorrelin.blescan;

import android.bluetooth.le.ScanSettings;

/**
 * What the beacon scanner listens for: iBeacon frames are Apple manufacturer data (company id
 * 0x004C) starting with type 0x02 and length 0x15. The battery level, when a beacon sends one,
 * is in the service data of the Battery Service (0x180F).
 */
public class BeaconConfig {
    public int manufacturerId = 0x004C;
    public int beaconType = 0x02;
    public int beaconLength = 0x15;
    public String batteryServiceUuid = "0000180F-0000-1000-8000-00805F9B34FB";
    public int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
}
