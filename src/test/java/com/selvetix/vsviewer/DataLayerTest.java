/*
 * Exercises the data layer straight through Helper, with no screens: devices and groups are
 * stored, read back, updated, listed and deleted, and one run of the u-law encoder is checked byte
 * by byte. Before each test, setUp starts a new process through StartApp and builds a fresh Helper
 * on the application context.
 */
package com.selvetix.vsviewer;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Log;

import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.UlawEncoderInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context ctx;
    private Helper helper;

    @Before
    public void setUp() {
        StartApp.newProcess();
        ctx = RuntimeEnvironment.getApplication();
        helper = new Helper(ctx);
    }

    /**
     * Builds a minimal device with a name, the loopback IP and a password; setPassword needs the
     * context because the stored form of the password is not the plain text.
     */
    private Device device(String name, String password) {
        Device d = new Device();
        d.setName(name);
        d.setIp("127.0.0.1");
        d.setPassword(ctx, password);
        return d;
    }

    @Test
    public void savedDeviceReadsBackWhole() {
        DeviceGroup group = new DeviceGroup();
        group.setName("Office");
        int groupId = (int) helper.addDeviceGroup(group);
        Device d = device("Front", "s3cret");
        d.setPort(8080);
        d.setUser("admin");
        d.setMac("AA:BB:CC:DD:EE:FF");
        d.setmDetectMotions("0,1");
        d.setmGroupID(groupId);
        // The row values must not hold the plain password, yet getPassword(ctx) below must give it
        // back.
        assertNotEquals("s3cret", d.toContentValues().getAsString("password"));

        // addDevice returns the new row id, which is cast to int for getDevice.
        Device read = helper.getDevice((int) helper.addDevice(d));
        assertEquals("s3cret", read.getPassword(ctx));
        assertEquals(groupId, read.getmGroupID());
        assertEquals("0,1", read.getmDetectMotions());
        assertEquals(8080, read.getPort());
        assertEquals("admin", read.getUser());
        // found by a lower-case MAC too
        assertEquals(read.getId(), helper.getDevice("aa:bb:cc:dd:ee:ff").getId());
        // a device without a name is refused, and the refusal is reported as id 0
        assertEquals(0, helper.addDevice(device(null, "x")));
    }

    @Test
    public void devicesAndGroupsAreListedUpdatedAndDeleted() {
        DeviceGroup group = new DeviceGroup();
        group.setName("Office");
        helper.addDeviceGroup(group);
        helper.addDevice(device("A", "1"));
        helper.addDevice(device("B", "2"));

        // Only one group exists, so index 0 is that group.
        DeviceGroup saved = helper.getDeviceGroups().get(0);
        saved.setName("Home");
        assertTrue(helper.updateDeviceGroup(saved));
        assertEquals("Home", helper.getDeviceGroups().get(0).getName());

        ArrayList<Device> devices = helper.getDevices();
        assertEquals(2, devices.size());
        Device a = devices.get(0);
        a.setName("A2");
        assertTrue(helper.updateDevice(a));
        assertEquals("A2", helper.getDevice(a.getId()).getName());

        assertTrue(helper.removeDevice(a));
        assertEquals(1, helper.getDevices().size());
        assertTrue(helper.removeDeviceGroup(saved));
        assertTrue(helper.getDeviceGroups().isEmpty());
        // Removing the same group again reports false, as there is nothing left to delete.
        assertFalse(helper.removeDeviceGroup(saved));

        // devices added together go to the device table alone, with no failed insert elsewhere
        ArrayList<Device> more = new ArrayList<>();
        more.add(device("C", "3"));
        more.add(device("D", "4"));
        assertEquals(2, helper.addDevices(more));
        assertEquals(3, helper.getDevices().size());
        // Any SQLiteDatabase log at ERROR level would mean an insert failed somewhere, even though
        // the counts came out right.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SQLiteDatabase")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void ulawEncodesSilenceSignAndClipping() {
        short[] pcm = {0, -1, 32767, -32768, 32700};
        byte[] in = new byte[2 + pcm.length * 2];
        // Packs each sample little-endian after two skipped bytes, because encode reads from
        // offset 2.
        for (int i = 0; i < pcm.length; i++) {
            in[2 + 2 * i] = (byte) pcm[i];
            in[3 + 2 * i] = (byte) (pcm[i] >> 8);
        }
        byte[] out = new byte[pcm.length + 1];
        // Output starts at offset 1, so out[0] stays 0. Under G.711 u-law, 0 gives 0xFF, -1 gives
        // 0x7F, 32767 gives 0x80 and -32768 gives 0x00; 32700 also gives 0x80 because it clips
        // into the same top step.
        UlawEncoderInputStream.encode(in, 2, out, 1, pcm.length, -1);
        assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x7F, (byte) 0x80, 0x00, (byte) 0x80}, out);
    }
}
