/*
 * Computes one readiness state from three checks in a fixed order and returns the first failure:
 * the adapter, then the runtime permissions, then system location. READY therefore means all three
 * checks passed.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Tells whether a scan can start: Bluetooth first, then the runtime permissions, then location
 * services.
 */
public final class BluetoothChecker {
    public enum ConnectState {
        READY, LOCATION_PERMISSION_NOT_GRANTED, LOCATION_SERVICES_NOT_ENABLED, BLUETOOTH_NOT_ENABLED
    }

    private BluetoothChecker() {
    }

    public static ConnectState check(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A device with no Bluetooth adapter gets the same answer as one whose Bluetooth is
        // switched off.
        if (adapter == null || !adapter.isEnabled()) {
            return ConnectState.BLUETOOTH_NOT_ENABLED;
        }
        // API 31 and above needs both Bluetooth runtime permissions; lower levels need fine
        // location. A missing permission is reported as LOCATION_PERMISSION_NOT_GRANTED either
        // way.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return ConnectState.LOCATION_PERMISSION_NOT_GRANTED;
            }
        }
        // Location services are checked on every API level, even where only Bluetooth permissions
        // are asked for.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            return ConnectState.LOCATION_SERVICES_NOT_ENABLED;
        }
        return ConnectState.READY;
    }
}
