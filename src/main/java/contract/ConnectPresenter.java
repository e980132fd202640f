/*
 * Steps of the scan screen: view attachment, state check, scanning and connecting.
 */
package contract;

import model.ScanDevice;

public interface ConnectPresenter {
    void attachView(ConnectView view);

    void detachView();

    void checkBluetoothState();

    void startScan();

    void stopScan();

    void connect(ScanDevice device);
}
