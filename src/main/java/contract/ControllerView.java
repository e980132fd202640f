/*
 * Callbacks the control screen implements: the link's lifecycle, parsed packets and raw bytes, a
 * status level, setting values and their changes, toasts, and a progress indicator that can be
 * updated or hidden.
 */
package contract;

import app.scooter.PacketParser;

public interface ControllerView {
    void onConnected();

    void onConnectFailed();

    void onDisconnecting();

    void onDisconnected();

    void close();

    void onPacket(PacketParser packet);

    void onRawData(byte[] data);

    void onStatus(int level);

    void setLocked(boolean locked);

    void setZeroStart(boolean zeroStart);

    void setCruise(boolean cruise);

    void setMode(int mode);

    void onModeChanged(int mode);

    void onAutoOnChanged(boolean autoOn);

    void onTurningOnChanged(boolean turningOn);

    void onEnabledChanged(boolean enabled);

    void showToast(String message);

    void updateProgress(int progress);

    void hideProgress();
}
