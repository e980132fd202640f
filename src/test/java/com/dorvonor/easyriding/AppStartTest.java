/*
 * Checks that starting the app sets up its context and libraries, and that the launcher intent
 * opens ConnectActivity showing the connection fragment with its scan list.
 */
package com.dorvonor.easyriding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.arialyy.aria.core.AriaManager;
import com.blankj.utilcode.util.Utils;
import com.dorvonor.easyriding.car.connection.ConnectActivity;
import com.dorvonor.easyriding.car.connection.ConnectFragment;
import com.neoline.easyriding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationInitsItsLibrariesAndTheLauncherOpensTheScanScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application before the test, so these checks show
        // that its startup stored itself as the app context and initialised Utils and AriaManager.
        assertSame(app, RNDApplication.getAppContext());
        assertSame(app, Utils.getApp());
        assertNotNull(AriaManager.getInstance());

        // The launch intent comes from the manifest; without a launcher activity it is null and
        // the next line fails the test.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ConnectActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the fragment's view exists afterwards.
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, launcher).setup().get();
        ConnectFragment fragment = (ConnectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_connection);
        assertNotNull(fragment.getView().findViewById(R.id.scan_list));
    }
}
