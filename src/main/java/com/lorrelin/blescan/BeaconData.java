package com.lorrelin.blescan;

/**
 * One iBeacon sighting: its proximity UUID (upper case, with dashes), major and minor numbers,
 * received signal strength in dBm (negative; nearer zero is closer) and battery level in percent,
 * or -1 when the beacon does not send one.
 */
public class BeaconData {
    public String beaconUuid;
    public int major;
    public int minor;
    public byte rssi;
    public int battery;

    public BeaconData(String beaconUuid, int major, int minor, byte rssi, int battery) {
        this.beaconUuid = beaconUuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.battery = battery;
    }
}
