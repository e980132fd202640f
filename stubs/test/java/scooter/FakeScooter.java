/*
 * Stand-in for the scooter, a BLE peripheral, played through Robolectric's Bluetooth shadows (test
 * side only). It advertises into running scans, accepts a GATT link with the app's service, sends
 * 20-byte status packets built from its own state, answers the type -1 setting queries, applies
 * every command written to it, and takes firmware images over its OTA channels, acknowledging each
 * OTA write after a short delay, as a radio would (or at once, or as failed, where a test asks).
 */
package scooter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ble.BluetoothManager;
import util.HexUtils;

public class FakeScooter {
    /** Speed limit of modes 1 (eco), 2 (normal) and 3 (sport) as wheel rpm: 15, 20 and 25 km/h. */
    static final int[] LIMIT_RPM = {0, 300, 402, 504};
    public static final long ACK_DELAY_MS = 5;

    public final BluetoothDevice device;
    public final int type;
    public int mode = 2;
    public int rpm;
    public int batteryRaw = 700;
    public int batteryPercent = 80;
    public int centivolts = 3650;
    public int distance = 20000;
    public boolean locked;
    public boolean cruise;
    public boolean zeroStart;
    public boolean imperial;
    public boolean refuseConnection;
    /** Acknowledges each OTA write before the write call returns, as a fast radio may. */
    public boolean quickAck;
    /** OTA writes after this many are acknowledged as failed. */
    public int otaWritesUntilFailure = Integer.MAX_VALUE;
    /** Every command written to the command channel, in hex. */
    public final List<String> commands = new ArrayList<>();
    /** The last firmware image received whole. */
    public volatile byte[] firmware;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte[] image;
    private boolean started;
    private int packets;

    public FakeScooter(String mac, String name, int type) {
        this.type = type;
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** What the scooter advertises: its name, which for a scooter begins with RND (52 4E 44). */
    public ScanResult scanResult() {
        byte[] name = device.getName().getBytes();
        byte[] record = ByteBuffer.allocate(name.length + 2).put((byte) (name.length + 1)).put((byte) 9).put(name).array();
        return new ScanResult(device, 0x11, 1, 0, 0xff, 127, -50, 0, ScanRecord.parseFromBytes(record), 0);
    }

    /** Advertises once into every running scan. */
    public void advertise() {
        ScanResult result = scanResult();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter().getBluetoothLeScanner()).getActiveScans()) {
            scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BluetoothManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = channel(service, BluetoothManager.CMD_CHANNEL);
        command.addDescriptor(new BluetoothGattDescriptor(BluetoothManager.NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        if (type == -1) {
            channel(service, BluetoothManager.OTA_CHANNEL);
        } else {
            channel(service, BluetoothManager.OTA_CONTROL_CHANNEL);
            channel(service, BluetoothManager.OTA_DATA_CHANNEL);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(command);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(BluetoothManager.CMD_CHANNEL)) {
                    String hex = HexUtils.toHex(c.getValue());
                    main.post(() -> apply(hex));
                    app.onCharacteristicWrite(g, c, status);
                } else {
                    receiveFirmware(c.getUuid(), c.getValue().clone());
                    int ack = otaWritesUntilFailure-- > 0 ? status : BluetoothGatt.GATT_FAILURE;
                    if (quickAck) {
                        ackBeforeReturning(g, c, ack);
                    } else {
                        main.postDelayed(() -> app.onCharacteristicWrite(g, c, ack), ACK_DELAY_MS);
                    }
                }
            }
        });
        main.postDelayed(() -> {
            if (refuseConnection) {
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        }, ACK_DELAY_MS);
    }

    /** The app hears the acknowledgement on the main thread before the writing thread goes on. */
    private void ackBeforeReturning(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        CountDownLatch heard = new CountDownLatch(1);
        app.onCharacteristicWrite(g, c, status);
        main.post(heard::countDown);
        try {
            heard.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static BluetoothGattCharacteristic channel(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The link drops, as when the scooter is switched off. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends one status packet built from the current state. */
    public void sendStatus() {
        ByteBuffer packet = ByteBuffer.allocate(20).put(0, (byte) 0x55).putShort(2, (short) LIMIT_RPM[mode])
                .putShort(6, (short) rpm).putInt(10, distance);
        if (type == -1) {
            packet.put(4, (byte) (locked ? 1 << 6 : 0)).putShort(8, (short) batteryRaw);
        } else {
            int flags = (imperial ? 1 : 0) | (zeroStart ? 0 : 1 << 1) | (cruise ? 1 << 2 : 0) | (locked ? 1 << 4 : 0);
            packet.put(5, (byte) mode).putShort(8, (short) centivolts).put(14, (byte) flags).put(18, (byte) batteryPercent);
        }
        notifyApp(packet.array());
    }

    private void notifyApp(byte[] value) {
        BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(BluetoothManager.CMD_CHANNEL,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notification.setValue(value);
        app.onCharacteristicChanged(gatt, notification, value);
    }

    private void reply(int setting, int value) {
        notifyApp(new byte[]{(byte) 0xF1, (byte) setting, 0, (byte) value});
    }

    private void apply(String hex) {
        commands.add(hex);
        int value = hex.length() >= 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 0;
        if (hex.startsWith("F04C03")) {
            mode = value;
        } else if (hex.startsWith("F04C13") || hex.startsWith("F04C17") || hex.startsWith("F04C21")) {
            cruise = value == 1;
            if (type == -1) {
                reply(0x13, value);
            }
        } else if (hex.startsWith("F04C02")) {
            zeroStart = value == 0;
        } else if (hex.equals("F041") || hex.equals("F042")) {
            locked = hex.equals("F042");
        } else if (hex.equals("F066FF")) {
            distance = 0;
        } else if (hex.equals("F04D11")) {
            reply(0x11, mode);
        } else if (hex.equals("F04D13")) {
            reply(0x13, cruise ? 1 : 0);
        } else if (hex.equals("F04D06")) {
            reply(0x06, zeroStart ? 0 : 1);
        }
    }

    /**
     * Prepare (01, length, [checksum]) opens an image; on the OTA channel a start command (02)
     * follows; packets carry their index and 16 bytes each; the image is whole after the end
     * command (03) on the OTA channel, or after the last packet on the OTA data channel.
     */
    private synchronized void receiveFirmware(UUID channel, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        boolean ota = channel.equals(BluetoothManager.OTA_CHANNEL);
        int count = image == null ? 0 : (image.length + 15) / 16;
        if (channel.equals(BluetoothManager.OTA_CONTROL_CHANNEL) || ota && image == null) {
            image = new byte[in.getInt(1)];
            started = !ota;
            packets = 0;
        } else if (!started) {
            started = true;
        } else if (packets == count) {
            firmware = image;
            image = null;
        } else {
            System.arraycopy(value, 2, image, 16 * in.getShort(0), value.length - 2);
            if (++packets == count && !ota) {
                firmware = image;
                image = null;
            }
        }
    }
}
