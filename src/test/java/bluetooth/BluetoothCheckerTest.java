/*
 * Walks BluetoothChecker through all four states by fixing one condition at a time, which shows
 * that each failing check hides the ones after it.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCheckerTest {
    @Test
    public void bluetoothComesFirstThenThePermissionsThenLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is switched off first so that, once Bluetooth and the permissions pass, the
        // location check is the one left failing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals(BluetoothChecker.ConnectState.BLUETOOTH_NOT_ENABLED, BluetoothChecker.check(app));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        assertEquals(BluetoothChecker.ConnectState.LOCATION_PERMISSION_NOT_GRANTED, BluetoothChecker.check(app));
        // One of the two Bluetooth permissions is not enough. This expectation and the next hold
        // only on API 31 or above, where check() asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
        // below that level it checks fine location instead.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(BluetoothChecker.ConnectState.LOCATION_PERMISSION_NOT_GRANTED, BluetoothChecker.check(app));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(BluetoothChecker.ConnectState.LOCATION_SERVICES_NOT_ENABLED, BluetoothChecker.check(app));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        assertEquals(BluetoothChecker.ConnectState.READY, BluetoothChecker.check(app));
    }
}
