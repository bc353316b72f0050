package com.selvetix.vsviewer.fragment;

import android.support.v7.widget.RecyclerView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uoi.android.dvr.R;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private DeviceServer device;

    @Before
    public void setUp() throws Exception {
        device = DeviceServer.start(0, 0);
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void explore() {
        StartApp.storeDevice(RuntimeEnvironment.getApplication(), device, "Office DVR");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(500);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        System.out.println("children " + list.getChildCount());
        list.getChildAt(0).performClick();
        StartApp.run(5000);
        System.out.println(StartApp.describe(main));
        VideoFragment f = (VideoFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("views " + org.robolectric.util.ReflectionHelpers.getField(f, "mVideoViews") + " count " + org.robolectric.util.ReflectionHelpers.getField(f, "mVideoCount")
            + " seq " + org.robolectric.util.ReflectionHelpers.getField(f, "mChannelSequence"));
        System.out.println(device.requests + " rtsp=" + device.getRtspConnectionCount());
    }
}
