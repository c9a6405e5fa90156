package com.lorrelin.blescan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Scans for iBeacons with the Bluetooth LE scanner. Each scan runs for the given time and then
 * stops; every iBeacon frame seen meanwhile is passed to the listener on the main thread.
 */
public class BeaconScanManager {
    private static final String TAG = "BeaconScanManager";

    /**
     * onScanned hears every sighting. setBeaconDetectAction is where a screen acts on one beacon
     * (UUID, major, minor, rssi, battery) and tells whether it took effect; by default nothing
     * happens.
     */
    public interface OnBeaconScan {
        void onScanned(BeaconData iBeaconData);

        default boolean setBeaconDetectAction(String UUID, int major, int minor, int rssi, int battery) {
            return false;
        }
    }

    private final Context context;
    private final OnBeaconScan listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning = false;

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanBeacon();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
            scanning = false;
        }
    };

    public BeaconScanManager(Context context, OnBeaconScan listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts a scan that stops by itself after scanPeriod milliseconds. A call while a scan runs
     * only moves its end.
     */
    public void startScanBeacon(int scanPeriod) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) return;
        handler.removeCallbacks(stopRunnable);
        if (!scanning) {
            try {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(BeaconApp.Config.scanMode)
                        .build();
                scanner.startScan(null, settings, scanCallback);
                scanning = true;
            } catch (SecurityException | IllegalStateException e) {
                Log.e(TAG, e.toString());
                return;
            }
        }
        handler.postDelayed(stopRunnable, scanPeriod);
    }

    public void stopScanBeacon() {
        handler.removeCallbacks(stopRunnable);
        if (!scanning) return;
        scanning = false;
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) return;
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) return null;
        return adapter.getBluetoothLeScanner();
    }

    private void handleResult(ScanResult result) {
        if (result == null || result.getScanRecord() == null) return;
        final BeaconData data = parse(result.getScanRecord(), result.getRssi());
        if (data == null || listener == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onScanned(data);
            }
        });
    }

    /**
     * Reads an iBeacon frame: after type and length come the 16-byte proximity UUID, major and
     * minor (two bytes each, big-endian) and the measured power. Anything else gives null.
     */
    static BeaconData parse(ScanRecord record, int rssi) {
        BeaconConfig config = BeaconApp.Config;
        byte[] bytes = record.getManufacturerSpecificData(config.manufacturerId);
        if (bytes == null || bytes.length < 23
                || (bytes[0] & 0xFF) != config.beaconType || (bytes[1] & 0xFF) != config.beaconLength) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
        int major = ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
        int minor = ((bytes[20] & 0xFF) << 8) | (bytes[21] & 0xFF);

        int battery = -1;
        byte[] batteryData = record.getServiceData(ParcelUuid.fromString(config.batteryServiceUuid));
        if (batteryData != null && batteryData.length > 0) {
            battery = batteryData[0] & 0xFF;
        }
        return new BeaconData(uuid, major, minor, (byte) rssi, battery);
    }
}
