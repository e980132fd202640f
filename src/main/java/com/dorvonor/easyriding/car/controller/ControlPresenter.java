/*
 * Drives a Bluetooth-connected vehicle controller and its firmware updates for a view. connect()
 * opens the link through the BluetoothManager singleton. It probes the OTA channel to choose the
 * PacketParser type, then parses every incoming packet and passes it to the view. The setters each
 * turn hex command strings into bytes, write them on the command channel and then tell the view. A
 * finished Aria download leads into uploadFirmware, which runs one of two acknowledged-step OTA
 * state machines on an io thread and reports progress on the main thread. The loop and the
 * Bluetooth callbacks coordinate through the volatile fields packetIndex and ready.
 */
package com.dorvonor.easyriding.car.controller;

import util.FirmwareImage;

import android.util.Log;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.dorvonor.easyriding.RNDApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import contract.CarController;
import contract.ControllerView;

import ble.BluetoothManager;
import ble.CommandCallback;
import ble.ConnectListener;

import app.scooter.PacketParser;

import util.HexUtils;

/**
 * Keeps the view only between setView and detachView. The connect and OTA callbacks check it for
 * null, but the command setters call it directly, so they need a view to be attached.
 */
public class ControlPresenter implements CarController {

    private ControllerView view;
    private final String tag = "ControlPresenter";
    /**
     * Stays null until the OTA-channel probe in onConnected returns. Its type is -1 if the probe
     * succeeds and 3 if it fails. setAutoOn calls getType on it, so a connection must have
     * finished the probe first.
     */
    private PacketParser device = null;
    private final BluetoothManager connection;
    /**
     * Set once the first query burst for a type -1 connection has started. onDisconnected clears
     * it, so the next connection sends the queries again.
     */
    private boolean checkPending = false;
    String message = "";
    // selects the OTA transfer protocol used by uploadFirmware
    int updateMode = 0;

    /**
     * Registering with Aria routes the download callbacks to this instance. Clearing all existing
     * tasks makes a new download start from nothing.
     */
    ControlPresenter() {
        connection = BluetoothManager.getInstance();
        Aria.download(this).register();
        Aria.download(this).removeAllTask(true);
    }

    /**
     * Reads the whole file into memory, wraps it in a FirmwareImage and starts the protocol chosen
     * by updateMode: 1 is single-channel, 0 is the start/end protocol. Any other value starts no
     * transfer. If the read fails, it shows a toast and returns before any state is touched.
     */
    private void uploadFirmware(final File firmwareFile) {
        byte[] bytes = null;
        try {
            InputStream inStream = new FileInputStream(firmwareFile);
            bytes = new byte[inStream.available()];
            inStream.read(bytes);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            view.showToast("read data error");
            return;
        }

        final byte[] data = bytes;
        final FirmwareImage image = new FirmwareImage(data);

        // A finished or failed run leaves packetIndex at -1 and ready possibly false. Without this
        // reset the next sender loop would exit at once without sending anything.
        packetIndex = 0;
        ready = true;

        if(updateMode == 1){
            // The lambda blocks an io thread for the whole transfer, because sendFirmwareSingle
            // only returns once packetIndex becomes -1. The observer callbacks run on the main
            // thread, so they can touch the view.
            Observable.<Integer>create((emitter) -> {
                sendFirmwareSingle(image, emitter);
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {

                        @Override
                        public void onComplete() {
                            if (view != null) {
                                view.showToast("Update successfully!");
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (view != null) {
                                view.showToast("Update error!");
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            if (view != null) {
                                view.showToast("Start Update!");
                            }
                        }

                        @Override
                        public void onNext(Integer curProgress) {
                            if (view != null) {
                                // The single protocol emits 0 after the prepare command and k+1
                                // after the k-th data packet is acknowledged, so subtracting 1
                                // gives the number of packets sent. With 10 packets, the 4th
                                // acknowledgement emits 5 and shows 100*4/10 = 40. Multiplying
                                // before dividing keeps the integer result from dropping to 0, and
                                // max turns the initial 0 into 0 rather than a negative value.
                                view.updateProgress(100 * Math.max(curProgress - 1, 0) / image.getPacketCount());
                            }
                        }
                    });
        }else if(updateMode == 0){
            // Same threading as the single-channel branch: the sender loop blocks an io thread and
            // the observer runs on the main thread.
            Observable.<Integer>create((emitter) -> {
                sendFirmwareMulti(image, emitter);
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Observer<Integer>() {

                                @Override
                                public void onComplete() {
                                    if (view != null) {
                                        view.showToast("Update successfully!");
                                        view.hideProgress();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (view != null) {
                                        view.showToast("Update error!");
                                    }
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                    if (view != null) {
                                        view.showToast("Start Update!");
                                    }
                                }

                                @Override
                                public void onNext(Integer curProgress) {
                                    if (view != null) {
                                        // Here the start step adds one more emission: 0 after
                                        // prepare, 2 after start, and k+2 after the k-th packet.
                                        // Subtracting 2 again gives packets sent. With 10 packets,
                                        // the 4th acknowledgement emits 6 and shows 40.
                                        view.updateProgress(100 * Math.max(curProgress - 2, 0) / image.getPacketCount());
                                    }
                                }
                            }
                    );

        }
    }

    /**
     * Step counter for the OTA state machines. It is written both by the sender loop and by the
     * Bluetooth callbacks, and -1 means finished or failed, which ends the outer loop. It is
     * volatile so that the spinning loop sees writes made by the callbacks.
     */
    volatile int packetIndex = 0;
    /**
     * True while the next step may be sent. Each step clears it before or right after writing, and
     * only a success callback sets it again, so no more than one write is in flight at a time.
     */
    volatile boolean ready = true;
    // Busy-waits until each write is acknowledged before sending the next packet.
    private void sendFirmwareSingle(FirmwareImage image, ObservableEmitter<Integer> emitter) {
        // Step 0 sends the alternate prepare command on OTA_CONTROL_CHANNEL, and steps 1 to N send
        // alternate packet step-1 on OTA_DATA_CHANNEL. Step N+1 completes without writing
        // anything. For example, N=3 gives prepare, packets 0, 1 and 2 at steps 1 to 3, then
        // completion at step 4.
        while(packetIndex >= 0) {
            // While a write is unacknowledged, ready is false, so this inner loop exits and the
            // outer loop spins until a callback sets ready again or sets packetIndex to -1.
            while(ready) {
                Log.d("otaT","cP is " + packetIndex);

                if (packetIndex == 0) {
                    // Clearing ready before the write keeps the loop from sending the same step
                    // again while its acknowledgement is still pending.
                    ready = false;
                    connection.sendWithCallback(BluetoothManager.OTA_CONTROL_CHANNEL, image.getAltPrepareCommand(), new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            // The index is advanced before ready is set, so the loop never sees
                            // ready together with the old step and resend it.
                            packetIndex++;
                            ready = true;
                            emitter.onNext(0);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // Setting -1 while ready is still false ends both loops, so the io
                            // thread is released after the error is emitted.
                            packetIndex = -1;
                            emitter.onError(new IOException(message));
                        }

                    });
                    Log.d("ota", "sending PrepareCmd " + HexUtils.toHex(image.getAltPrepareCommand()));
                } else if (packetIndex == image.getPacketCount() + 1) {
                    // All N packets are acknowledged at this point. -1 ends the outer loop and
                    // ready=false ends the inner one. This protocol writes no end command.
                    packetIndex = -1;
                    emitter.onComplete();
                    ready = false;
                    Log.d("ota", "sending EndCmd");
                } else {
                    // Logs the zero-based packet number against the last zero-based index, N-1.
                    Log.d("ota", "ota packet ---> index : " + (packetIndex -1) + " total : " + (image.getPacketCount() - 1) + " content : " + HexUtils.toHex(image.getAltPacket(packetIndex - 1)));
                    ready = false;
                    connection.sendWithCallback(BluetoothManager.OTA_DATA_CHANNEL, image.getAltPacket(packetIndex - 1), new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            int sent = ++packetIndex;
                            ready = true;
                            emitter.onNext(sent);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            packetIndex = -1;
                            emitter.onError(new IOException(message));
                        }

                    });

                }
            }
        }
    }

    // Busy-waits until each write is acknowledged before sending the next packet.
    private void sendFirmwareMulti(FirmwareImage image, ObservableEmitter<Integer> emitter) {
        // Step 0 sends prepare and step 1 sends start. Steps 2 to N+1 send packet step-2, and step
        // N+2 sends the end command built from the packet count. Everything goes on OTA_CHANNEL.
        // For N=3: prepare, start, packets 0 to 2 at steps 2 to 4, and the end command at step 5.
        while(packetIndex >= 0) {
            while(ready) {
                Log.d("otaT","cP is " + packetIndex);

                // As in the single protocol, ready is cleared before each write and restored only
                // on success, which serialises the steps.
                if (packetIndex == 0) {
                    ready = false;
                    connection.sendWithCallback(BluetoothManager.OTA_CHANNEL, image.getPrepareCommand(), new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            packetIndex++;
                            ready = true;
                            emitter.onNext(0);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            packetIndex = -1;
                            emitter.onError(new IOException(message));
                        }

                    });
                    Log.d("ota", "sending PrepareCmd");
                } else if (packetIndex == 1) {

                    // This step's acknowledgement emits 2, the first value that the progress
                    // formula maps above zero once packets follow.
                    ready = false;
                    connection.sendWithCallback(BluetoothManager.OTA_CHANNEL, image.getStartCommand(), new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            int sent = ++packetIndex;
                            ready = true;
                            emitter.onNext(sent);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            packetIndex = -1;
                            emitter.onError(new IOException(message));
                        }

                    });
                    Log.d("ota", "sending StartCmd");
                    Log.d("ota","total bytes are " + image.getData().length);
                    Log.d("ota","total packages are " + image.getPacketCount());
                } else if (packetIndex == image.getPacketCount() + 2) {
                    // Unlike the single protocol, completion waits for the end command to be
                    // acknowledged. ready is cleared after issuing the write, so the outer loop
                    // spins until a callback sets packetIndex to -1.
                    connection.sendWithCallback(BluetoothManager.OTA_CHANNEL, image.getEndCommand(image.getPacketCount()), new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            packetIndex = -1;
                            emitter.onComplete();
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            packetIndex = -1;
                            emitter.onError(new IOException(message));
                        }

                    });
                    ready = false;
                    Log.d("ota", "sending EndCmd");
                } else {
                    // Packet numbers here are zero-based, so step 2 logs package 0.
                    Log.d("ota", "sending package " + (packetIndex - 2) + " :" + HexUtils.toHex(image.getPacket(packetIndex - 2)));

                    Log.d("ota", "ota packet ---> index : " + (packetIndex -2) + " total : " + image.getPacketCount() + " content : " + HexUtils.toHex(image.getPacket(packetIndex - 2)));
                    ready = false;
                    connection.sendWithCallback(BluetoothManager.OTA_CHANNEL, image.getPacket(packetIndex - 2), new CommandCallback() {
                        @Override
                        public void onSuccess() {
                            int sent = ++packetIndex;
                            ready = true;
                            emitter.onNext(sent);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            packetIndex = -1;
                            emitter.onError(new IOException(message));
                        }

                    });

                }
            }
        }
    }

    @Override
    public void setView(ControllerView view) {
        // Callbacks that come back after detachView are ignored by the null checks in the connect
        // and OTA paths.
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * The mode is appended as decimal text to the command prefix, so mode 2 gives "F04C0302".
     * fromIterable with no scheduler runs synchronously, so the write happens inside this call.
     * onComplete then reports the mode to the view right after the write is issued, without
     * waiting for any reply from the device.
     */
    @Override
    public void setMode(int mode) {
        final int newMode = mode;
        List<String> commands = new ArrayList<>();
        commands.add("F04C030" + newMode);
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.onModeChanged(newMode);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );

    }

    /**
     * The command is picked by parser type: one prefix for -1, another for 3, and a third for any
     * other type. Each ends in 01 to switch on or 00 to switch off.
     */
    @Override
    public void setAutoOn(boolean isAutoOn) {
        final boolean isAutoOnF = isAutoOn;
        List<String> commands = new ArrayList<>();
        if(isAutoOn) {
            if(device.getType() == -1){
                commands.add("F04C1301");
            }else if(device.getType() == 3){
                commands.add("F04C1701");
            }else
                commands.add("F04C2101");
        } else {
            if(device.getType() == -1){
                commands.add("F04C1300");
            }else if(device.getType() == 3){
                commands.add("F04C1700");
            }else
                commands.add("F04C2100");
        }
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.onAutoOnChanged(isAutoOnF);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );

    }

    @Override
    public void setTurningOn(boolean isTurningOn) {
        final boolean isTurningOnF = isTurningOn;
        List<String> commands = new ArrayList<>();
        // The flag maps inversely to the last byte: true sends a trailing 00 and false sends 01.
        if(isTurningOn) {
            commands.add("F04C0200");
        } else {
            commands.add("F04C0201");
        }
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.onTurningOnChanged(isTurningOnF);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );

    }

    /**
     * Writes a single fixed command and then asks the user to restart. Completion means only that
     * the write was issued.
     */
    @Override
    public void sendActivateCommand() {
        List<String> commands = new ArrayList<>();
        commands.add("F066FF");
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.showToast("Pls restart device to active.");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );

    }

    @Override
    public void setChildrenMode(boolean isLock) {
        final boolean lock = isLock;
        List<String> commands = new ArrayList<>();
        // Both commands are written synchronously in list order, the longer one first. The toast
        // appears only after both writes have been issued.
        if(lock) {
            commands.add("F052033216CC003219F500321CF500");
            commands.add("F04C0301");
        } else {
            commands.add("F052033216F50032199801321CA602");
            commands.add("F04C0303");
        }
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.showToast("children mode " + (lock ? "on!" : "off!"));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );
    }

    @Override
    public void disconnect() {
        // A disconnect reaches this class through onDisconnected, which resets the parser and
        // clears checkPending.
        connection.disconnect();
    }

    @Override
    public PacketParser getDevice() {
        // Returns null until the probe after a connection has completed.
        return device;
    }

    @Override
    public void connect() {
        // If already connected, it only logs and keeps the existing listener, and no new listener
        // is registered.
        if (connection.isConnected()) {
            Log.d(tag, connection.getConnectedDevice().getName() + " is already connected!");
            return;
        }

        connection.connect(new ConnectListener() {
            @Override
            public void onDisconnected() {
                // Resetting the parser drops readings from the closed connection. The parser
                // object is kept, so its type survives until the next probe replaces it.
                if (device != null) {
                    device.reset();
                }
                checkPending = false;
                if (view != null) {
                    view.onDisconnected();
                }
            }

            @Override
            public void onError(int status, String message) {
            }

            @Override
            public void onConnected(String message) {
                if (view != null) {
                    view.onConnected();
                }
                    // The probe result fixes the protocol family: success gives type -1 and
                    // failure gives type 3. A new parser replaces the old one on every connection.
                    connection.probeChannel(BluetoothManager.OTA_CHANNEL, new CommandCallback() {



                        @Override
                        public void onFailure(int code, String message) {
                            device = new PacketParser(3);
                        }

                        @Override
                        public void onSuccess() {
                            device = new PacketParser(-1);
                        }

                    });


            }

            @Override
            public void onDataReceived(byte[] value) {
                // Packets that arrive before the probe has set device, or while no view is
                // attached, are dropped without being parsed.
                if (view != null && device != null) {
                    // Only the first packet of a type -1 connection starts the query burst, and
                    // checkPending keeps later packets from starting it again.
                    if (checkPending == false && device.getType() == -1) {
                        checkPending = true;
                        List<String> commands = new ArrayList<>();
                        commands.add("F04D11");
                        commands.add("F04D13");
                        commands.add("F04D06");
                        // sends the queries 80 ms apart
                        Observable.zip(
                                Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)),
                                Observable.interval(80, TimeUnit.MILLISECONDS),
                                this::sendReply
                        ).subscribe();
                    } else if(device.getType() == -1 && value.length == 20 && Math.round(device.rawToSpeed(HexUtils.toInt(new byte[]{value[2], value[3]}))) != device.getMaxSpeed()){
                        // For type -1, a 20-byte packet whose bytes 2 and 3 convert and round to a
                        // speed that differs from getMaxSpeed causes the first query to be sent
                        // again. This can repeat on every such packet until the two values match.
                        connection.send(BluetoothManager.CMD_CHANNEL,
                                HexUtils.hexToBytes("F04D11"));
                    }
                    // Parsing and forwarding happen in every branch, including the packet that
                    // started the query burst.
                    device.parsePacket(value);
                    view.onPacket(device);
                    view.onRawData(value);
                }
            }

            // zip pairs each command with an interval tick: ticks at 80, 160 and 240 ms send the
            // three queries, on RxJava's computation scheduler. The return value only satisfies
            // the zipper, and the result is discarded by the empty subscribe.
            private Object sendReply(byte[] msg, Long time) {
                connection.send(BluetoothManager.CMD_CHANNEL, msg
                );
                return msg;
            }

            @Override
            public void onConnectFailed(String message) {
                if (view != null) {
                    view.onConnectFailed();
                }
            }

            @Override
            public void onConnecting(String message) {
            }
        });
    }

    @Override
    public void setEnabled(boolean isEnable) {
        final boolean isEnableF = isEnable;
        List<String> commands = new ArrayList<>();
        if(isEnable) {
            // Each state has a single two-byte command, and onComplete reports the requested state
            // without waiting for the device to confirm it.
            commands.add("F041");
        } else {
            commands.add("F042");
        }
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.onEnabledChanged(isEnableF);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );

    }

    @Override
    public void sendConfigCommand() {
        List<String> commands = new ArrayList<>();
        // Writes one fixed configuration command. The toast follows right after the write is
        // issued.
        commands.add("F04B00B400B9008701cc01");
        Observable.fromIterable(commands).map((hexMessage) -> HexUtils.hexToBytes(hexMessage)).subscribe(
                new Observer<byte[]>() {


                    @Override
                    public void onComplete() {
                        view.showToast("Success.Pls restart device to active.");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] content) {
                        connection.send(BluetoothManager.CMD_CHANNEL, content);
                    }
                }
        );
    }

    /**
     * Unregistering stops any further Aria callbacks from reaching this instance. The firmware is
     * always read from ota.bin in the app's files directory, and the task argument is not used.
     */
    void onDownloadComplete(DownloadTask task) {
        Log.d("ota", "download finished!");
        Aria.download(this).unRegister();
        uploadFirmware(new File(RNDApplication.getAppContext().getFilesDir() + "/ota.bin"));
    }

    /**
     * Unregisters as on success, and hides the progress bar so the view does not keep showing a
     * transfer that will not start.
     */
    void onDownloadFailed(DownloadTask task) {
        Log.d("ota", "download fail");
        Aria.download(this).unRegister();
        if (view != null) {
            view.showToast("download failed, please check the status of your network");
            view.hideProgress();
        }
    }
}
