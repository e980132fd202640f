/*
 * Receives the readiness state that BluetoothChecker computes for scanning.
 */
package ble;

import bluetooth.BluetoothChecker;

public interface StateCallback {
    void onStateChanged(BluetoothChecker.ConnectState state);
}
