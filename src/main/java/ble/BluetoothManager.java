/*
 * Holds the app's single BLE client. It reports whether Bluetooth and location are ready, runs
 * scans that stop themselves after SCAN_PERIOD, and keeps one GATT link for command and OTA
 * writes. A link is set up in a fixed order: connect(ScanDevice) picks the device,
 * connect(ConnectListener) opens GATT, the callback discovers services and enables notifications
 * on the command channel by writing its descriptor, and only that descriptor write marks the link
 * connected. A write that has a callback parks it in pendingWrites until the GATT write completes.
 * GATT callbacks are re-posted to the main looper before any listener runs.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorvonor.easyriding.RNDApplication;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import bluetooth.BluetoothChecker;
import model.ScanDevice;

/**
 * The app's BLE layer: the Bluetooth state, scanning, and one GATT link to the selected scooter,
 * whose service holds the command channel and the OTA channels. Callbacks reach their callers on
 * the main thread.
 */
public class BluetoothManager {
    /**
     * Every channel UUID below is looked up inside this service only, so a device without this
     * service has no usable channel.
     */
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_CHANNEL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CHANNEL = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CONTROL_CHANNEL = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA_CHANNEL = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it on the command channel asks the device to send
     * notifications.
     */
    public static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The value is in milliseconds, so a scan ends ten seconds after startScan unless it is
     * stopped earlier.
     */
    public static final long SCAN_PERIOD = 10000;
    private static BluetoothManager instance;

    private final Context context = RNDApplication.getAppContext();
    /**
     * Every listener call that starts in a GATT callback runs through this main-looper handler,
     * and so does the scan timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one callback per characteristic UUID: write() puts it in and onCharacteristicWrite
     * removes it, on different threads. If a second write with a callback goes to the same channel
     * before the first completes, it replaces the first entry, so only the later callback is
     * answered.
     */
    private final Map<UUID, CommandCallback> pendingWrites = new ConcurrentHashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks in stopLeScan cancels exactly the timeout
     * that startScan posted.
     */
    private final Runnable scanTimeout = this::stopScan;
    private StateCallback stateCallback;
    private ScanCallback scanCallback;
    private ScanDevice selectedDevice;
    private ConnectListener connectListener;
    /**
     * Set by connect() and cleared on the GATT callback thread after a disconnect, which is why it
     * is volatile.
     */
    private volatile BluetoothGatt gatt;
    /**
     * True from the notification descriptor write until the next STATE_DISCONNECTED. It decides
     * whether a disconnect is reported as onDisconnected or as onConnectFailed.
     */
    private volatile boolean connected;

    /**
     * Recomputes the whole state with BluetoothChecker rather than reading the intent, so each
     * report covers every check, not just the one that changed.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (stateCallback != null) {
                stateCallback.onStateChanged(BluetoothChecker.check(context));
            }
        }
    };

    /**
     * Kept as one instance because stopScan must hand the scanner the same object that startScan
     * gave it.
     */
    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // scanCallback is null after stopLeScan, so results that arrive later are dropped.
            // Results are not de-duplicated here, so one device may be reported more than once.
            if (scanCallback != null) {
                scanCallback.onDeviceFound(new ScanDevice(result));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scan timeout stays posted, so even after a failure onScanFinish still follows
            // once SCAN_PERIOD has passed.
            if (scanCallback != null) {
                scanCallback.onError("Scan failed: " + errorCode);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A link alone does not count as connected; services must be discovered and
            // notifications enabled first.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before the reset. True means an established link dropped; false means setup
                // never finished, including a disconnect ordered during discovery. The failure
                // message carries the raw status.
                boolean wasConnected = connected;
                connected = false;
                // Closing releases the client, and nulling gatt makes characteristic() return
                // null, so later writes are refused at once.
                g.close();
                gatt = null;
                // Copied now so the posted runnable calls the listener that owned this link, even
                // if connect() stores another listener first.
                ConnectListener listener = connectListener;
                handler.post(() -> {
                    if (wasConnected) {
                        listener.onDisconnected();
                    } else {
                        listener.onConnectFailed("Connection failed: " + status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // If the command channel or its descriptor is missing, or the local enable is refused,
            // the link is disconnected. Because connected is still false, the STATE_DISCONNECTED
            // branch above then reports onConnectFailed.
            BluetoothGattCharacteristic command = characteristic(CMD_CHANNEL);
            BluetoothGattDescriptor descriptor = command == null ? null : command.getDescriptor(NOTIFICATION_DESCRIPTOR);
            if (descriptor == null || !g.setCharacteristicNotification(command, true)) {
                g.disconnect();
                return;
            }
            // setCharacteristicNotification only enables delivery on this side; this descriptor
            // write asks the device itself to notify.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only onServicesDiscovered writes a descriptor, so this callback marks the end of
            // link setup. The name is read here, before the post.
            connected = true;
            String name = g.getDevice().getName();
            handler.post(() -> connectListener.onConnected(name));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The bytes are taken now, on the callback thread, so the posted runnable does not
            // read the characteristic later.
            byte[] value = characteristic.getValue();
            handler.post(() -> connectListener.onDataReceived(value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Keyed by the same UUID that write() used. Writes sent without a callback have no
            // entry and are ignored.
            CommandCallback callback = pendingWrites.remove(characteristic.getUuid());
            if (callback != null) {
                handler.post(() -> {
                    // Only GATT_SUCCESS counts as success; any other status reaches onFailure
                    // unchanged.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(status, "Write failed");
                    }
                });
            }
        }
    };

    private BluetoothManager() {
        // Both actions feed stateReceiver, so switching either Bluetooth or location produces a
        // new state report.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(stateReceiver, filter);
    }

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    private BluetoothAdapter adapter() {
        return ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Reports the state now and again each time Bluetooth or location services are switched.
     */
    public void checkState(StateCallback callback) {
        // Only one state callback is kept; a later call replaces it. The first report runs
        // synchronously on the caller's thread.
        stateCallback = callback;
        callback.onStateChanged(BluetoothChecker.check(context));
    }

    /**
     * Scans for SCAN_PERIOD ms, then reports onScanFinish.
     */
    public void startScan(ScanCallback callback) {
        // Ends any scan already running and cancels its timeout without calling that scan's
        // onScanFinish, so the old callback gets no finish event on a restart.
        stopLeScan();
        scanCallback = callback;
        adapter().getBluetoothLeScanner().startScan(leScanCallback);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    public void stopScan() {
        // Copied before stopLeScan clears the field so the finish event still reaches this
        // callback. If no scan is running, nothing happens.
        ScanCallback callback = scanCallback;
        if (callback != null) {
            stopLeScan();
            callback.onScanFinish();
        }
    }

    private void stopLeScan() {
        if (scanCallback != null) {
            handler.removeCallbacks(scanTimeout);
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
            scanCallback = null;
        }
    }

    /**
     * Selects the device that connect(ConnectListener) links to.
     */
    public void connect(ScanDevice device) {
        // Only stores the choice; no link opens until connect(ConnectListener).
        selectedDevice = device;
    }

    public void connect(ConnectListener listener) {
        connectListener = listener;
        // Requires a prior connect(ScanDevice). onConnecting gets the MAC address synchronously on
        // the caller's thread. The listener is stored before connectGatt so every GATT callback
        // finds it.
        listener.onConnecting(selectedDevice.getDevice().getAddress());
        gatt = selectedDevice.getDevice().connectGatt(context, false, gattCallback);
    }

    /**
     * A link that is up reports onDisconnected once it is down; one still connecting is dropped.
     */
    public void disconnect() {
        BluetoothGatt g = gatt;
        // An established link is only asked to disconnect; close and onDisconnected follow in the
        // STATE_DISCONNECTED callback. A link still being set up is closed here at once, and this
        // method calls no listener.
        if (g != null && connected) {
            g.disconnect();
        } else if (g != null) {
            g.close();
            gatt = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothDevice getConnectedDevice() {
        // Requires an open link: gatt is null before connect() and after the link closes.
        return gatt.getDevice();
    }

    public void send(UUID channel, byte[] data) {
        // Without a callback, a refused or failed write is not reported.
        write(channel, data, null);
    }

    /**
     * The callback hears the result of the GATT write later, never inside this call.
     */
    public void sendWithCallback(UUID channel, byte[] data, CommandCallback callback) {
        write(channel, data, callback);
    }

    /**
     * Succeeds when the connected device has the channel.
     */
    public void probeChannel(UUID channel, CommandCallback callback) {
        // Checks the current link's discovered service, so it also fails when no link is up. The
        // result is posted so the callback never runs inside this call.
        boolean found = characteristic(channel) != null;
        handler.post(() -> {
            if (found) {
                callback.onSuccess();
            } else {
                callback.onFailure(-1, "No channel " + channel);
            }
        });
    }

    private void write(UUID channel, byte[] data, CommandCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic(channel);
        // Registered before writeCharacteristic so that a completion arriving immediately on the
        // GATT thread finds it.
        if (callback != null) {
            pendingWrites.put(channel, callback);
        }
        if (characteristic != null) {
            characteristic.setValue(data);
        }
        // A missing channel short-circuits before gatt is used. A false from writeCharacteristic,
        // for instance while another GATT operation is outstanding, is also reported as onFailure
        // with code -1.
        if ((characteristic == null || !gatt.writeCharacteristic(characteristic)) && callback != null) {
            pendingWrites.remove(channel);
            handler.post(() -> callback.onFailure(-1, "Write refused on " + channel));
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID channel) {
        // gatt is read once so the null check and the lookup see the same object. The result is
        // null when there is no link, no discovered service or no such channel.
        BluetoothGatt g = gatt;
        BluetoothGattService service = g == null ? null : g.getService(SERVICE);
        return service == null ? null : service.getCharacteristic(channel);
    }
}
