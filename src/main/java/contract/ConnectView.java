/*
 * What the scan screen shows: a readiness state with a click listener, the scan's start, found
 * devices and end, and the switch to the control page.
 */
package contract;

import android.view.View;

import bluetooth.BluetoothChecker;
import model.ScanDevice;

public interface ConnectView {
    void showState(BluetoothChecker.ConnectState state, View.OnClickListener listener);

    void onScanStart();

    void onDeviceFound(ScanDevice device);

    void onScanFinish();

    void openControlPage();
}
