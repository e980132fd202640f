package model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * One result of a BLE scan: the device and what it advertised.
 */
public class ScanDevice {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;

    public ScanDevice(ScanResult result) {
        device = result.getDevice();
        scanRecord = result.getScanRecord();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }
}
