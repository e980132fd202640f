/*
 * Receives a GATT link's progress and the command channel's notification bytes.
 */
package ble;

public interface ConnectListener {
    void onConnecting(String message);

    void onConnected(String message);

    void onConnectFailed(String message);

    void onDisconnected();

    void onError(int status, String message);

    void onDataReceived(byte[] value);
}
