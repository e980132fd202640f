package com.dorvonor.easyriding;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.neoline.easyriding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import scooter.FakeScooter;

/**
 * Starts the app in its host here, Robolectric, with the scooter stand-in in range: Bluetooth is
 * on and the scan permissions are granted, the manifest's launcher activity opens, its looper runs
 * through one scan period while the scooter advertises, and what the screen shows is printed.
 * Kept out of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        FakeScooter scooter = new FakeScooter("C0:00:00:00:00:01", "RND-S1", -1);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .create().start().resume().get();
        for (long time = 0; time <= ble.BluetoothManager.SCAN_PERIOD; time += 1000) {
            scooter.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }

        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println(((TextView) activity.findViewById(R.id.view_searching_tips)).getText());
        RecyclerView list = activity.findViewById(R.id.scan_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            System.out.println("  " + ((TextView) row.itemView.findViewById(R.id.device_name)).getText()
                    + "  " + ((TextView) row.itemView.findViewById(R.id.device_mac)).getText());
        }
    }
}
