/*
 * Opens the control screen against a FakeScooter and checks the connect dialog, the values decoded
 * from status packets into the meter, texts and buttons, the command strings that buttons and the
 * settings dialog send, and how the screen closes. open() connects through BluetoothManager before
 * the activity exists, as the scan screen does, and reaches the fragment's presenter by
 * reflection. Rx's computation scheduler is replaced by a TestScheduler, so riding-time ticks and
 * the query spacing move only when a test calls clock.advanceTimeBy, while idle() moves the main
 * looper; tests interleave the two. Type -1 and type 3 scooters differ in packet layout and
 * commands.
 */
package com.dorvonor.easyriding.car.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvonor.easyriding.view.Meter;
import com.dorvonor.easyriding.view.Rbutton;
import com.neoline.easyriding.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ble.BluetoothManager;
import model.ScanDevice;
import scooter.FakeScooter;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    private FakeScooter scooter;
    private ControlActivity activity;
    private ControlPresenter presenter;

    /** Rx's computation clock: the riding-time ticks and the queries' 80 ms spacing. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void useTheTestClock() {
        // Every request for the computation scheduler returns the same TestScheduler;
        // resetTheClock removes the hook so later tests get the real scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        freshBluetoothLayer();
    }

    @After
    public void resetTheClock() {
        RxJavaPlugins.reset();
    }

    /**
     * Also called in the middle of a test before a second connect, so the second scooter gets a
     * new Bluetooth layer instead of the first one's connection.
     */
    public void freshBluetoothLayer() {
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Selects the scooter as the scan screen does and opens the control screen. */
    private void open(int type) {
        // The address ends in type + 2, so type -1 gives ...:01 and type 3 gives ...:05, keeping
        // the two scooters of one test apart.
        scooter = new FakeScooter("C0:00:00:00:00:0" + (type + 2), "RND-S1", type);
        BluetoothManager.getInstance().connect(new ScanDevice(scooter.scanResult()));
        activity = Robolectric.buildActivity(ControlActivity.class).create().start().resume().get();
        Control2Fragment fragment = (Control2Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_controller);
        // The presenter lives in the fragment's private field named controller.
        presenter = ReflectionHelpers.getField(fragment, "controller");
    }

    private void connect(int type) {
        open(type);
        idle(50);
        // For a type -1 scooter, one status packet starts the queries: after 80 ms of clock one
        // command has been sent, and after 160 ms more the three queries are in, 80 ms apart.
        if (type == -1) {
            scooter.sendStatus();
            idle(30);
            clock.advanceTimeBy(80, TimeUnit.MILLISECONDS);
            idle(30);
            assertEquals(1, scooter.commands.size());
            clock.advanceTimeBy(160, TimeUnit.MILLISECONDS);
            idle(30);
            assertEquals(Arrays.asList("F04D11", "F04D13", "F04D06"), scooter.commands);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Rbutton button(int id) {
        return activity.findViewById(id);
    }

    /**
     * After the click, the scooter sends a status packet so that the screen shows the state read
     * back from the scooter.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(30);
        scooter.sendStatus();
        idle(30);
    }

    @Test
    public void connectingShowsTheStatusDialogUntilConnectedAndTheProbePicksTheType() {
        // The connecting dialog shows until the link comes up within the 50 ms idle, then closes
        // with a connected toast; the presenter's device keeps the scooter's type.
        open(-1);
        MaterialDialog status = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connecting), status.getContentView().getText().toString());
        idle(50);
        assertFalse(status.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connected), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, presenter.getDevice().getType());

        freshBluetoothLayer();
        // A second scooter built with type 3 is detected as type 3.
        open(3);
        idle(50);
        assertEquals(3, presenter.getDevice().getType());
    }

    @Test
    public void packetsAreShownAndTheButtonsFollowThem() {
        connect(-1);
        // The speed of 10.101 is worked out by the screen from rpm 200; battery, top speed and
        // mileage come from FakeScooter's other fields.
        scooter.rpm = 200;
        scooter.locked = true;
        scooter.sendStatus();
        idle(30);
        assertEquals(10.101f, ((Meter) activity.findViewById(R.id.meter)).getSpeed(), 1e-3f);
        assertEquals(65f, ((Meter) activity.findViewById(R.id.meter)).getBattery(), 0f);
        assertEquals("20KM/H", text(R.id.maxSpeed));
        assertEquals("16.3KM", text(R.id.mileageTotal));
        // Three seconds on the test clock become 00:00:03 of riding time, read after one more
        // status packet.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        idle(30);
        scooter.sendStatus();
        idle(30);
        assertEquals("00:00:03", text(R.id.ridingTime));
        assertEquals("37.67V/65%", text(R.id.battery));
        assertEquals("Locked", button(R.id.t1).getString());
        assertTrue(button(R.id.b2).isSelected());

        // A packet carrying mode 3 moves the selection from b2 to b3 and raises the shown top
        // speed to 25KM/H.
        scooter.mode = 3;
        scooter.sendStatus();
        idle(30);
        assertEquals("F04D11", scooter.commands.get(scooter.commands.size() - 1));
        assertEquals("25KM/H", text(R.id.maxSpeed));
        assertTrue(button(R.id.b3).isSelected());
        assertFalse(button(R.id.b2).isSelected());
    }

    @Test
    public void typeThreePacketsCarryGearFlagsAndBatteryPercent() {
        // A type 3 packet switches units to MI, shows zero start and lock as t2 and t1 selected,
        // and selects b1 for mode 1.
        connect(3);
        scooter.imperial = true;
        scooter.zeroStart = true;
        scooter.locked = true;
        scooter.mode = 1;
        scooter.sendStatus();
        idle(30);
        assertEquals("9MI/H", text(R.id.maxSpeed));
        assertEquals("10.2MI", text(R.id.mileageTotal));
        assertEquals("36.5V/80%", text(R.id.battery));
        assertTrue(button(R.id.t1).isSelected());
        assertTrue(button(R.id.t2).isSelected());
        assertTrue(button(R.id.b1).isSelected());
    }

    @Test
    public void eachCommandButtonSendsItsBytesAndTheScreenShowsTheChange() {
        connect(-1);
        tap(R.id.t1);
        // Index 3, because the three connect queries come first in the list.
        assertEquals("F042", scooter.commands.get(3));
        assertEquals("Locked", button(R.id.t1).getString());
        tap(R.id.t1);
        assertEquals("Unlocked", button(R.id.t1).getString());

        tap(R.id.t3);
        assertTrue(scooter.cruise);
        assertTrue(button(R.id.t3).isSelected());

        // The zero-start button sets the scooter's flag and warns by toast that it applies after a
        // restart.
        tap(R.id.t2);
        assertEquals("It will take effect after restarting device", ShadowToast.getTextOfLatestToast());
        assertTrue(scooter.zeroStart);

        tap(R.id.b1);
        assertTrue(button(R.id.b1).isSelected());
        tap(R.id.b3);
        assertTrue(button(R.id.b3).isSelected());
        assertFalse(button(R.id.b1).isSelected());

        freshBluetoothLayer();
        connect(3);
        tap(R.id.t2);
        // Index 0: after connect(3) the tap is the first command recorded, so the type 3 connect
        // sent no queries.
        assertEquals("F04C0200", scooter.commands.get(0));
        assertTrue(button(R.id.t2).isSelected());
        tap(R.id.b2);
        assertTrue(button(R.id.b2).isSelected());
        tap(R.id.t1);
        assertTrue(button(R.id.t1).isSelected());
    }

    @Test
    public void aButtonDrawsAnIconThatIsNotABitmapInItsSquare() {
        // Built straight from the application context, with no layout and no connected scooter.
        Rbutton button = new Rbutton(RuntimeEnvironment.getApplication(), null);
        ColorDrawable icon = new ColorDrawable(Color.BLUE);
        button.setDrawable(icon);
        button.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        button.draw(new Canvas(Bitmap.createBitmap(500, 120, Bitmap.Config.ARGB_8888)));
        // On a 500×120 button the non-bitmap icon is given a 100×100 square with 10 px above and
        // below it.
        assertEquals(new Rect(335, 10, 435, 110), icon.getBounds());
    }

    @Test
    public void theSettingsDialogSendsItsCommands() {
        connect(-1);
        // The r11 button opens the settings dialog, whose custom view holds the option buttons.
        activity.findViewById(R.id.r11).performClick();
        View settings = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        settings.findViewById(R.id.adjustAccelerator).performClick();
        assertTrue(ShadowToast.showedToast("Success.Pls restart device to active."));
        settings.findViewById(R.id.resetOdm).performClick();
        settings.findViewById(R.id.children_mode_enable).performClick();
        assertTrue(ShadowToast.showedToast("children mode on!"));
        idle(30);
        scooter.sendStatus();
        idle(30);
        // After the odometer reset and children mode on, the next status packet shows 0.00KM and
        // selects b1.
        assertEquals("0.00KM", text(R.id.mileageTotal));
        assertTrue(button(R.id.b1).isSelected());
        settings.findViewById(R.id.children_mode_disable).performClick();
        assertTrue(ShadowToast.showedToast("children mode off!"));
        idle(30);
        // The commands after the three connect queries, in the order they were sent: accelerator,
        // odometer reset, both children-mode steps and the query between them.
        assertEquals(Arrays.asList("F04B00B400B9008701CC01", "F066FF", "F052033216CC003219F500321CF500", "F04C0301",
                "F04D11", "F052033216F50032199801321CA602", "F04C0303"), scooter.commands.subList(3, scooter.commands.size()));
    }

    @Test
    public void exitAsksFirstAndClosesWhenTheLinkIsDown() {
        connect(-1);
        // Back only asks first; declining keeps the screen open and the link up.
        activity.onBackPressed();
        MaterialDialog exit = (MaterialDialog) ShadowDialog.getLatestDialog();
        exit.getActionButton(DialogAction.NEGATIVE).performClick();
        idle(30);
        assertFalse(activity.isFinishing());
        assertTrue(BluetoothManager.getInstance().isConnected());

        // The r5 button asks the same way; confirming drops the link and finishes the screen.
        activity.findViewById(R.id.r5).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(30);
        assertFalse(BluetoothManager.getInstance().isConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedConnectOrADroppedLinkClosesTheScreen() {
        scooter = null;
        open(-1);
        idle(50);
        // Losing the link after connecting closes the screen.
        scooter.drop();
        idle(30);
        assertTrue(activity.isFinishing());

        freshBluetoothLayer();
        FakeScooter refusing = new FakeScooter("C0:00:00:00:00:09", "RND-S9", 3);
        // A scooter that refuses the connection makes the freshly opened screen finish, and the
        // manager reports no connection.
        refusing.refuseConnection = true;
        BluetoothManager.getInstance().connect(new ScanDevice(refusing.scanResult()));
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        idle(50);
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothManager.getInstance().isConnected());
    }
}
