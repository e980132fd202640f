/*
 * Runs firmware updates end to end: Aria downloads a 1000-byte random image from a local HTTP
 * server on a loopback socket, the presenter sends it to a FakeScooter, and the tests check the
 * scooter's firmware bytes, toasts, the progress dialog and packetIndex. The server and the
 * download run on other threads, so tests wait with settleUntil, which alternates short
 * main-looper idles with real sleeps until a condition holds or 30 seconds pass. setUp clears
 * Aria's observers and the Bluetooth singleton and starts the server; tearDown closes the socket,
 * which ends the serving loop.
 */
package com.dorvonor.easyriding.car.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.scheduler.TaskSchedulers;
import com.neoline.easyriding.R;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ble.BluetoothManager;
import model.ScanDevice;
import scooter.FakeScooter;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from a Random seeded with 7, so every run serves the same bytes.
     */
    private final byte[] image = new byte[1000];
    private ServerSocket server;
    private FakeScooter scooter;
    private ControlPresenter presenter;
    private ActivityController<ControlActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Aria's scheduler outlives a test: presenters of earlier tests stay registered with it
        ((Map<?, ?>) ReflectionHelpers.getField(TaskSchedulers.getInstance(), "mObservers")).clear();
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives the files directory 1000 total, free and available blocks so that storage checks
        // for the download target see space.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        new Random(7).nextBytes(image);
        // Port 0 picks any free port; the server listens on loopback only, with a backlog of 10.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(this::serve);
        // A daemon thread does not keep the JVM alive after the tests.
        serving.setDaemon(true);
        serving.start();
    }

    @After
    public void tearDown() throws Exception {
        RxJavaPlugins.reset();
        server.close();
    }

    /** Serves the image at /ota.bin, honouring Range; anything else is 404. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                // Reads byte by byte until the blank line that ends the headers; any request body
                // is not read.
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.read());
                }
                OutputStream out = socket.getOutputStream();
                if (!request.toString().startsWith("GET /ota.bin")) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // The try-with-resources closes the socket before the next accept.
                    continue;
                }
                // Only the start offset of a Range header is used and the reply always runs to the
                // end: "bytes=400-" gives 206 with Content-Range bytes 400-999/1000 and
                // Content-Length 600.
                Matcher range = Pattern.compile("(?i)range: bytes=(\\d+)-").matcher(request);
                boolean ranged = range.find();
                int from = ranged ? Integer.parseInt(range.group(1)) : 0;
                out.write(((ranged ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (image.length - 1) + "/" + image.length + "\r\n" : "HTTP/1.1 200 OK\r\n")
                        + "Accept-Ranges: bytes\r\nContent-Type: application/octet-stream\r\nContent-Length: " + (image.length - from)
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(image, from, image.length - from);
            } catch (Exception e) {
                // the server closed, or the client hung up
            }
        }
    }

    private void connect(int type) {
        scooter = new FakeScooter("C0:00:00:00:00:0" + (type + 2), "RND-S1", type);
        BluetoothManager.getInstance().connect(new ScanDevice(scooter.scanResult()));
        screen = Robolectric.buildActivity(ControlActivity.class).create().start().resume();
        Control2Fragment fragment = (Control2Fragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_controller);
        presenter = ReflectionHelpers.getField(fragment, "controller");
        // The presenter has no device until the type probe has finished.
        settleUntil(() -> presenter.getDevice() != null);
    }

    private void download(String path) {
        // Downloads into the files directory; any path but /ota.bin gets a 404.
        Aria.download(this).load("http://127.0.0.1:" + server.getLocalPort() + path)
                .setFilePath(app.getFilesDir() + "/ota.bin").create();
    }

    private void settleUntil(BooleanSupplier done) {
        // A real-time deadline, because the server and Aria threads advance on the wall clock, not
        // on the looper's.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Gives the other threads real time to progress between idles.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertUpdated() {
        // Success means the whole image reached the scooter and the progress dialog reads 100% and
        // is closed.
        settleUntil(() -> ShadowToast.showedToast("Update successfully!"));
        assertArrayEquals(image, scooter.firmware);
        MaterialDialog status = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("100%", status.getContentView().getText().toString());
        assertFalse(status.isShowing());
    }

    @Test
    public void aDownloadedImageIsSentOnTheOtaChannel() {
        connect(-1);
        download("/ota.bin");
        assertUpdated();
    }

    @Test
    public void anAcknowledgementHeardBeforeTheWriteReturnsDoesNotStallTheUpdate() {
        connect(-1);
        // The scooter acknowledges before the write call returns; the update must still go on.
        scooter.quickAck = true;
        download("/ota.bin");
        assertUpdated();
    }

    @Test
    public void updateModeOneSendsOnTheOtaControlAndDataChannels() {
        connect(3);
        scooter.quickAck = true;
        // Set on the presenter before the download so the type 3 update uses mode one.
        presenter.updateMode = 1;
        download("/ota.bin");
        assertUpdated();
    }

    @Test
    public void aFailedWriteEndsTheUpdateWithAnError() {
        connect(-1);
        // The sixth OTA write fails; the presenter reports an error, packetIndex returns to -1 and
        // the scooter stores no firmware.
        scooter.otaWritesUntilFailure = 5;
        download("/ota.bin");
        settleUntil(() -> ShadowToast.showedToast("Update error!"));
        assertEquals(-1, presenter.packetIndex);
        assertEquals(null, scooter.firmware);
    }

    @Test
    public void closingTheScreenDuringAModeOneUpdateEndsItQuietly() {
        connect(3);
        presenter.updateMode = 1;
        List<Throwable> crashes = new ArrayList<>();
        // Errors Rx cannot deliver are collected here instead of being thrown; the list must stay
        // empty.
        RxJavaPlugins.setErrorHandler(crashes::add);
        download("/ota.bin");
        // Destroys the screen only once more than ten packets have gone out, so the update is
        // surely under way.
        settleUntil(() -> presenter.packetIndex > 10);
        screen.pause().stop().destroy();
        settleUntil(() -> presenter.packetIndex == -1);
        assertEquals(new ArrayList<>(), crashes);
    }

    @Test
    public void aFailedDownloadSaysSoAndHidesTheProgress() {
        connect(-1);
        download("/missing.bin");
        settleUntil(() -> ShadowToast.showedToast("download failed, please check the status of your network"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, scooter.firmware);
    }

    @Test
    public void aFailedDownloadAfterAScreenClosedReachesOnlyTheOpenScreen() {
        connect(-1);
        // The first screen is destroyed before a second one opens; the download failure must still
        // reach the second screen as a toast.
        screen.pause().stop().destroy();
        connect(-1);
        download("/missing.bin");
        settleUntil(() -> ShadowToast.showedToast("download failed, please check the status of your network"));
    }
}
