/*
 * Starts the app from SplashActivity under Robolectric and follows the chain of started activities
 * with StartApp.follow to see where each kind of start ends. With nothing stored it ends at the
 * add-device screen, and with one stored device at the device list. While the guide flag is unset
 * it ends at the guide, and while no network is up it waits behind a dialog. Each test has its own
 * DeviceServer stub, which tearDown stops.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import uoi.android.dvr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: SplashActivity leads to the guide, the device list, or adding a device. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private DeviceServer device;
    private Context context;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        device = DeviceServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void startWithNoDeviceOpensAddDevice() {
        // Nothing is stored, so MainActivity opens, the splash finishes, and main itself goes on
        // to EditDeviceActivity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity main = StartApp.follow(splash, 5000);
        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        Activity next = StartApp.follow(main, 3000);
        assertTrue(next instanceof EditDeviceActivity);
    }

    @Test
    public void startWithDeviceShowsTheDeviceList() {
        StartApp.storeDevice(context, device, "Office DVR");
        Activity main = StartApp.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        assertTrue(main instanceof MainActivity);
        StartApp.run(1000);
        // With a device stored, main starts nothing further and lists exactly that one device by
        // its stored name.
        assertNull(shadowOf(main).getNextStartedActivity());
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(StartApp.describe(main).contains("Office DVR"));
    }

    @Test
    public void startWhileTheGuideIsUnfinishedOpensTheGuide() {
        PreferenceUtils.setGuideFinished(context, false);
        Activity next = StartApp.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        assertTrue(next instanceof GuideActivity);
    }

    @Test
    public void noNetworkShowsItsDialogAndTheStartGoesOnWhenTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network info in the DISCONNECTED state makes the splash show its no-network
        // dialog and hold back any start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartApp.run(2000);
        assertTrue(splash.isNoNetworkDialogShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After the shadow reports CONNECTED, the CONNECTIVITY_ACTION broadcast announces the
        // change. The splash then goes on to MainActivity and its dialog is gone.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity main = StartApp.follow(splash, 5000);
        assertNotNull(main);
        assertTrue(main instanceof MainActivity);
        assertTrue(!splash.isNoNetworkDialogShowing());
    }
}
