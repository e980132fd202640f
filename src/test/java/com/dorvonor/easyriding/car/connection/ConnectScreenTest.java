/*
 * Drives the device-scan screen under Robolectric with a shadowed Bluetooth adapter, granted or
 * withheld permissions and FakeScooter advertisements, then checks which of the error and
 * searching views shows, which settings screen a button opens and how many LE scans are running.
 * Each test first clears BluetoothManager's static instance so no scan or listener carries over. A
 * test that wants a scan on launch calls ready() before open(). idle() moves the paused main
 * looper's clock forward so posted delays and the scan period pass without real waiting.
 */
package com.dorvonor.easyriding.car.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvonor.easyriding.car.controller.ControlActivity;
import com.neoline.easyriding.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ble.BluetoothManager;
import scooter.FakeScooter;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The real adapter from the system service; shadowOf(adapter) switches its enabled state, and
     * its LE scanner's shadow records the running scans.
     */
    private final BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private ConnectActivity activity;

    @Before
    public void freshBluetoothLayer() {
        // Resets the singleton by reflection so getInstance in the code under test builds a new
        // Bluetooth layer for this test.
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
    }

    /**
     * Enables the adapter and grants both scan and connect permissions, the state in which the
     * screen is expected to start scanning at once.
     */
    private void ready() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private void open() {
        // setup() runs create, start, resume and visible; the 500 ms idle lets the checks and the
        // scan start that the screen posts to the main looper run.
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle(500);
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within the next ms of virtual time, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String tips() {
        return ((TextView) view(R.id.error_tips)).getText().toString();
    }

    private int activeScans() {
        // Counts the scans registered with the shadow LE scanner: 1 while a scan runs, 0 after it
        // stops or if it never started.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size();
    }

    private RecyclerView list() {
        return view(R.id.scan_list);
    }

    @Test
    public void bluetoothOffShowsTheErrorViewAndSwitchingItOnScans() {
        // The adapter is left disabled here, so the screen shows the error view, a turn-on tip and
        // toast, and its settings button opens the Bluetooth settings.
        open();
        assertEquals(View.VISIBLE, view(R.id.view_error).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.view_searching).getVisibility());
        assertEquals(app.getString(R.string.tips_turn_on_bluetooth), tips());
        assertEquals(app.getString(R.string.toast_turn_on_bluetooth), ShadowToast.getTextOfLatestToast());
        view(R.id.button_to_setting).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ready();
        // The broadcast carries no new-state extra, so the screen must read the adapter's state
        // again; after the idle it has switched to the searching view and started one scan.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.view_searching).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.view_error).getVisibility());
        assertEquals(app.getString(R.string.scanning), ((TextView) view(R.id.view_searching_tips)).getText().toString());
        assertEquals(1, activeScans());
    }

    @Test
    public void aMissingPermissionIsAskedForAndLocationOffIsReportedWhenSwitched() {
        // Only the adapter is enabled and no permission is granted, so the screen asks for
        // BLUETOOTH_SCAN first and starts no scan.
        shadowOf(adapter).setEnabled(true);
        open();
        assertEquals(app.getString(R.string.tips_access_location_service_permission), tips());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);
        assertEquals(0, activeScans());

        ready();
        // With permissions granted but location switched off, the providers-changed broadcast
        // makes the screen show the location tip and point its button at location settings, still
        // without scanning.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(500);
        assertEquals(app.getString(R.string.tips_turn_on_location_service), tips());
        view(R.id.button_to_setting).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, activeScans());
    }

    @Test
    public void theScanListsEachRndDeviceOnceAndEndsByItself() {
        ready();
        open();
        FakeScooter scooter = new FakeScooter("C0:00:00:00:00:01", "RND-S1", -1);
        FakeScooter other = new FakeScooter("C0:00:00:00:00:02", "Headset", -1);
        // The scooter advertises twice and a device with another name once, yet exactly one row
        // appears: repeats of one address are merged and the non-RND name is left out.
        scooter.advertise();
        scooter.advertise();
        other.advertise();
        idle(1500);
        assertEquals(1, list().getAdapter().getItemCount());

        // Idling the whole SCAN_PERIOD lets the scan stop on its own timer and the tip change to
        // the scanned text.
        idle(BluetoothManager.SCAN_PERIOD);
        assertEquals(0, activeScans());
        assertEquals(app.getString(R.string.scanned), ((TextView) view(R.id.view_searching_tips)).getText().toString());

        idle(1500);
        // Retry empties the list and starts a new scan; the next advertisement shows up at once,
        // with no idle in between.
        view(R.id.button_retry).performClick();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(1, activeScans());
        scooter.advertise();
        assertEquals(1, list().getAdapter().getItemCount());

        idle(1500);
        // Tapping the animation view stops the running scan just as the timer would.
        view(R.id.gif).performClick();
        assertEquals(0, activeScans());
        assertEquals(app.getString(R.string.scanned), ((TextView) view(R.id.view_searching_tips)).getText().toString());
    }

    @Test
    public void aFailedScanSaysSoAndEnds() {
        ready();
        open();
        // Calls the running scan's callback directly; the toast shows the error's numeric value,
        // 3, and the screen ends the scan as if it had finished.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("Scan failed: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activeScans());
        assertEquals(app.getString(R.string.scanned), ((TextView) view(R.id.view_searching_tips)).getText().toString());
    }

    @Test
    public void aTapOnARowStopsTheScanAndOpensTheControlScreenForThatDevice() {
        ready();
        open();
        FakeScooter scooter = new FakeScooter("C0:00:00:00:00:01", "RND-S1", -1);
        scooter.advertise();
        idle(1500);
        RecyclerView list = list();
        // A RecyclerView outside a laid-out window creates no view holders, so it is measured and
        // laid out at 1080×1920 by hand; otherwise findViewHolderForAdapterPosition(0) would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("C0:00:00:00:00:01", ((TextView) row.findViewById(R.id.device_mac)).getText().toString());
        row.performClick();
        assertEquals(0, activeScans());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        // Starting the control screen with the intent the tap produced checks that the tapped
        // device travels with it: exactly one GATT connection is opened to that scooter.
        Robolectric.buildActivity(ControlActivity.class, next).setup();
        assertEquals(1, shadowOf(scooter.device).getBluetoothGatts().size());
    }

    @Test
    public void backStopsARunningScanElseTwoBacksWithinTwoSecondsFinish() {
        ready();
        // Built without setup() or an idle, so the scan started on resume is still running when
        // back is pressed.
        activity = Robolectric.buildActivity(ConnectActivity.class).create().start().resume().get();
        assertEquals(1, activeScans());
        activity.onBackPressed();
        assertEquals(0, activeScans());
        assertFalse(activity.isFinishing());

        // The wait is longer than the two-second window, so the next back only shows the
        // press-again toast, and a second back inside the window finishes.
        idle(2500);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
