/*
 * Receives the outcome of one BLE write or channel probe.
 */
package ble;

public interface CommandCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
