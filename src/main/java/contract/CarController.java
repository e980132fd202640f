/*
 * Operations offered by the control screen's controller: attaching and detaching the view,
 * connecting and disconnecting, access to its PacketParser, setting changes, and the activate and
 * config commands.
 */
package contract;

import app.scooter.PacketParser;

public interface CarController {
    void setView(ControllerView view);

    void detachView();

    void connect();

    void disconnect();

    PacketParser getDevice();

    void setMode(int mode);

    void setAutoOn(boolean isAutoOn);

    void setTurningOn(boolean isTurningOn);

    void setEnabled(boolean isEnable);

    void setChildrenMode(boolean isLock);

    void sendActivateCommand();

    void sendConfigCommand();
}
