/*
 * Drives the connection screen between its attached view and the shared BluetoothManager.
 * checkBluetoothState asks the manager for a readiness state. READY starts a scan; the other
 * states request permissions where needed and give the view a listener that opens the relevant
 * system settings page. During a scan, each newly seen device is recorded by address, and only
 * those whose scan record carries the expected marker reach the view. Choosing a device stops the
 * scan, connects through the manager and opens the control page. Most view calls are skipped while
 * no view is attached.
 */
package com.dorvonor.easyriding.car.connection;

import util.HexUtils;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import permission.PermissionRequester;

import bluetooth.BluetoothChecker;

import java.util.ArrayList;
import java.util.List;

import model.ScanDevice;

import contract.ConnectPresenter;
import contract.ConnectView;

import ble.BluetoothManager;
import ble.ScanCallback;
import ble.StateCallback;

public class ConnectPresenterImpl implements ConnectPresenter {
    private ConnectView view;
    /**
     * Devices already seen in the current scan, including ones filtered out, so each address is
     * examined once per scan.
     */
    private final List<ScanDevice> scannedDevices = new ArrayList<>();
    private final BluetoothManager bluetoothManager = BluetoothManager.getInstance();

    ConnectPresenterImpl() {
    }

    /**
     * Linear search comparing the address from each device's getDevice(), so duplicates are found
     * by address rather than by object identity.
     */
    private boolean containsDevice(List<ScanDevice> devices, ScanDevice device) {
        for (ScanDevice storedDevice : devices) {
            if (storedDevice.getDevice().getAddress().equals(device.getDevice().getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void connect(ScanDevice device) {
        // The scan is stopped before connecting. The control page opens as soon as the connect
        // call returns.
        stopScan();
        bluetoothManager.connect(device);
        if (view != null) {
            view.openControlPage();
        }
    }

    @Override
    public void startScan() {
        // Clearing first lets devices seen in an earlier scan be reported again.
        scannedDevices.clear();
        if (view != null) {
            view.onScanStart();
        }

        bluetoothManager.startScan(new ScanCallback() {
            @Override
            public void onScanFinish() {
                if (view != null) view.onScanFinish();
            }

            @Override
            public void onError(String message) {
                if (view != null) {
                    Toast.makeText(((Fragment) view).getContext(), message, Toast.LENGTH_SHORT).show();
                }
                // Any scan error is shown as a toast on the fragment's context and then ends the
                // scan.
                stopScan();
            }

            @Override
            public void onDeviceFound(ScanDevice device) {
                // Nothing is recorded while detached, so a device found then can still be reported
                // later in the same scan. The raw scan record is turned into hex text, and the
                // device reaches the view only if that text contains the fixed marker.
                if (view != null && !containsDevice(scannedDevices, device)) {
                    scannedDevices.add(device);
                    String response = HexUtils.toHex(device.getScanRecord().getBytes());
                    if (response != null && response.contains("524E44")) {
                        view.onDeviceFound(device);
                    }
                }
            }
        });
    }

    @Override
    public void attachView(ConnectView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void stopScan() {
        bluetoothManager.stopScan();
    }

    @Override
    public void checkBluetoothState() {
        bluetoothManager.checkState(new StateCallback() {
            @Override
            public void onStateChanged(BluetoothChecker.ConnectState state) {
                View.OnClickListener listener = null;
                switch (state) {
                    case READY:
                        startScan();
                        break;

                    case LOCATION_PERMISSION_NOT_GRANTED:
                        if (view != null) {
                            // From API level 31 the Bluetooth scan and connect permissions are
                            // requested; earlier versions request fine location instead.
                            if (Build.VERSION.SDK_INT >= 31) {
                                PermissionRequester.with((Fragment) view).request().permissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).start();
                            } else {
                                PermissionRequester.with((Fragment) view).request().permissions(Manifest.permission.ACCESS_FINE_LOCATION).start();
                            }
                        }
                        // The lambda receives the clicked settings button; the page itself is
                        // started from the attached fragment.
                        listener = view -> openLocationSettings(view);
                        break;

                    case LOCATION_SERVICES_NOT_ENABLED:
                        listener = view -> openLocationSettings(view);
                        break;

                    case BLUETOOTH_NOT_ENABLED:
                        listener = view -> openBluetoothSettings(view);
                        break;
                    default:
                }
                // The view gets the state even for READY, where the listener stays null.
                if (view != null) view.showState(state, listener);
            }

            // Both helpers start the settings page from the presenter's attached view cast to
            // Fragment, not from the clicked view v.
            private void openBluetoothSettings(View v) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                ((Fragment) view).startActivity(intent);
            }

            private void openLocationSettings(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ((Fragment) view).startActivity(intent);
            }
        });
    }
}
