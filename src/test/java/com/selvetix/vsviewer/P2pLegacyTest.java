/*
 * Runs the app against a DeviceServer for two things: devices reached by UID through the P2P
 * tunnel, and the one-time conversion of devices kept in the legacy SharedPreferences files. Each
 * test starts a new process and a DeviceServer and sets the p2p.device.port property, which the
 * UID tests rely on to choose the local port a UID connection reaches. tearDown clears that
 * property and stops the server. Two tests point the property at a loopback port whose accept
 * queue is full, so UID connections hang until the SDK gives up; those tests close the queued
 * sockets and the port themselves at the end.
 */
package com.selvetix.vsviewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.PushServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.activity.AddGroupListActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.activity.SplashActivity;
import com.selvetix.vsviewer.fragment.VideoFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.GcmUtils;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.TUTK_p2p;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import uoi.android.dvr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Devices reached by UID through the P2P tunnel, and devices kept by the legacy app. */
@RunWith(RobolectricTestRunner.class)
public class P2pLegacyTest {
    /**
     * A UID-shaped value used as the device's IP; some tests append a suffix so that each device
     * gets its own UID.
     */
    private static final String UID = "ABCD1234EFGH5678JKLM";

    private DeviceServer device;
    private Application app;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        device = DeviceServer.start(0, 0);
        app = RuntimeEnvironment.getApplication();
        // Set only after the server has started, because its HTTP port is not known before then.
        System.setProperty("p2p.device.port", String.valueOf(device.getHttpPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("p2p.device.port");
        device.stop();
    }

    /**
     * Checks done between 100 ms calls to StartApp.run until it holds or millis pass, so 12000 ms
     * allows about 120 rounds. It never fails by itself, so each caller asserts the outcome
     * afterwards.
     */
    private static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            StartApp.run(100);
        }
    }

    private MainActivity mainWithUidDevice() {
        // The device is stored with the server's address first, then its IP is replaced by the UID
        // so the app treats it as a UID device.
        Device d = StartApp.storeDevice(app, device, "Remote DVR");
        d.setIp(UID);
        new Helper(app).updateDevice(d);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the online check time to finish before the row's dot is read.
        StartApp.run(1500);
        return main;
    }

    private static int onlineDrawable(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        ImageView online = list.getChildAt(0).findViewById(R.id.isOnline);
        // The resource id the first row's dot was created from tells green from red.
        return shadowOf(online.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void uidDeviceIsOnlineAndConnectsThroughTheTunnel() {
        MainActivity main = mainWithUidDevice();
        assertEquals(R.drawable.green_circle, onlineDrawable(main));

        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // Waits up to 12 s for both the video screen and an RTSP connection, since the fragment
        // can show before the stream opens.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment
                && device.getRtspConnectionCount() > 0, 12000);
        assertTrue(TUTK_p2p.getInstance().isInP2pMode());
        int mappedHttp = TUTK_p2p.getInstance().GetMappedHttpPort();
        // The app reached the device through a mapped local port, from 10000 up, not through the
        // server's own HTTP port.
        assertTrue(mappedHttp >= 10000 && mappedHttp != device.getHttpPort());
        // The device info request still arrived at the server, so it went through the tunnel.
        assertTrue(device.requests.toString(), device.requests.contains("GET /device_info.xml"));
    }

    @Test
    public void unreachableUidIsOfflineAndItsFailedTunnelShowsTheToast() {
        // With the server stopped first, the UID check fails.
        device.stop(); // nothing answers for the UID any more
        MainActivity main = mainWithUidDevice();
        assertEquals(R.drawable.red_circle, onlineDrawable(main));

        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // Waits up to 8 s for any toast, then checks that it is the device-info one.
        waitFor(() -> ShadowToast.getLatestToast() != null, 8000);
        assertEquals(app.getString(R.string.toast_device_info_unavailable), ShadowToast.getTextOfLatestToast());
    }

    /** A device port whose accept queue is full: connecting to it hangs until the SDK's timeout. */
    private static ServerSocket fullPort(List<Socket> queued) throws Exception {
        // Listens on an ephemeral loopback port with a backlog of 1.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            // Connects up to eight clients with a 300 ms timeout each; once the queue is full a
            // connect times out and the catch ends the loop. The sockets stay open in queued,
            // which keeps the queue full until the test closes them.
            for (int i = 0; i < 8; i++) {
                Socket s = new Socket();
                queued.add(s);
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort()), 300);
            }
        } catch (SocketTimeoutException expected) {
            // queue full
        }
        return full;
    }

    @Test
    public void tunnelAnswersBusyWhileAnotherIsOpening() throws Exception {
        List<Socket> queued = new ArrayList<>();
        ServerSocket full = fullPort(queued);
        System.setProperty("p2p.device.port", String.valueOf(full.getLocalPort()));
        AtomicInteger first = new AtomicInteger(1);
        // Uses a different UID from the call below; this call hangs inside the connect against the
        // full port.
        Thread opening = new Thread(() -> first.set(TUTK_p2p.getInstance().StartTunnel(UID + "X", 80, 554)));
        opening.start();
        // Lets the first thread get inside StartTunnel before the second call is made.
        Thread.sleep(500);
        // mIsStarting is still set, so the second call returns ERROR_BUSY at once instead of
        // waiting.
        assertEquals(TUTK_p2p.ERROR_BUSY, TUTK_p2p.getInstance().StartTunnel(UID, 80, 554));
        opening.join();
        // The hanging connect ends with the SDK's offline error once it times out.
        assertEquals(IOTCAPIs.IOTC_ER_DEVICE_OFFLINE, first.get());
        for (Socket s : queued) {
            s.close();
        }
        full.close();
    }

    @Test
    public void manyUidDevicesStillBeingCheckedLeaveTheOtherDevicesPolled() throws Exception {
        // the UIDs' checks hang until the SDK's timeout, so they pile up in the screen's pool
        List<Socket> queued = new ArrayList<>();
        ServerSocket full = fullPort(queued);
        System.setProperty("p2p.device.port", String.valueOf(full.getLocalPort()));
        Helper helper = new Helper(app);
        // Adds 41 devices, each with its own UID, whose checks all hang against the full port.
        for (int i = 0; i < 41; i++) {
            Device d = new Device();
            d.setName("Remote " + i);
            d.setIp(UID + i);
            helper.addDevice(d);
        }
        // The one reachable device, stored with the server's address.
        StartApp.storeDevice(app, device, "Office");
        Robolectric.buildActivity(AddGroupListActivity.class).setup();
        // Its device info request must arrive within 3 s while the UID checks are still hanging.
        waitFor(() -> device.requests.contains("GET /device_info.xml"), 3000);
        assertTrue(device.requests.contains("GET /device_info.xml"));
        for (Socket s : queued) {
            s.close();
        }
        full.close();
    }

    private void legacyFile(String name, String[] keys, String[] values) {
        SharedPreferences.Editor editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        // commit, not apply, so the file is written before the splash screen reads it.
        editor.commit();
    }

    @Test
    public void legacyDevicesAreConvertedOnceAtTheFirstStartWithTheirPush() throws Exception {
        PushServer push = PushServer.start(0);
        // Routes the app's HTTP through the PushServer so that the push registration lands there.
        push.useAsHttpProxy();
        try {
            // A count of 3 makes the converter look at all three files.
            app.getSharedPreferences("Device Count", Context.MODE_PRIVATE).edit().putInt("Count", 3).commit();
            String http = String.valueOf(device.getHttpPort());
            String rtsp = String.valueOf(device.getRtspPort());
            legacyFile("Device Infos 0",
                    new String[] {"Device Name", "IP Address", "HTTP Port", "RTSP Port", "User Name", "Password", "MAC Address", "Stream", "Push Notification"},
                    new String[] {"Office", "127.0.0.1", http, rtsp, "admin", "admin", device.mac, "Primary Stream", "Enabled"});
            // The same fields under the second key set, with the stream and push values in that
            // set's own form.
            legacyFile("Device Infos 1",
                    new String[] {"裝置名稱", "IP位址", "HTTP埠", "RTSP埠", "使用者名稱", "密碼", "MAC位址", "串流", "推播通知"},
                    new String[] {"Home", "127.0.0.1", "8081", "554", "user", "pw", "AA:BB:CC:DD:EE:01", "次串流", "關閉"});
            legacyFile("Device Infos 2", new String[] {"Device Name", "IP Address", "HTTP Port"},
                    new String[] {"Broken", "127.0.0.1", "x"}); // a port that is not a number: skipped

            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The splash screen finishes after the conversion, so waiting on isFinishing keeps the
            // asserts after it.
            waitFor(splash::isFinishing, 8000);
            Helper helper = new Helper(app);
            // Two devices, because the third file was skipped.
            assertEquals(2, helper.getDevices().size());
            Device office = helper.getDevice(device.mac);
            assertEquals("admin", office.getPassword(app));
            // "Primary Stream" was converted to stream type 0.
            assertEquals(0, office.getStreamType());
            assertTrue(office.isPushRegistered());
            // Registered on the PushServer under the app's token and the device's MAC.
            assertTrue(push.isRegistered(GcmUtils.getToken(app), device.mac));
            Device home = helper.getDevice("AA:BB:CC:DD:EE:01");
            assertEquals(8081, home.getPort());
            // Home's push value from the second key set was read as off.
            assertFalse(home.isPushEnabled());
            File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
            // The converted preference files are removed afterwards.
            assertFalse(new File(prefs, "Device Count.xml").exists());
            assertFalse(new File(prefs, "Device Infos 0.xml").exists());

            // a second start does not convert again
            Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(again::isFinishing, 8000);
            // Still two devices, with no duplicates.
            assertEquals(2, helper.getDevices().size());
        } finally {
            // The proxy is cleared in finally so that a failed assert does not leave it set for
            // later tests.
            PushServer.clearHttpProxy();
            push.stop();
        }
    }
}
