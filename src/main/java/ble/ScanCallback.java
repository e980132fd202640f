/*
 * Receives scan results, a scan failure message and the scan's end.
 */
package ble;

import model.ScanDevice;

public interface ScanCallback {
    void onScanFinish();

    void onError(String message);

    void onDeviceFound(ScanDevice device);
}
