package com.selvetix.vsviewer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.LegacyPreferenceUtils;
import com.selvetix.vsviewer.util.UlawEncoderInputStream;
import com.selvetix.vsviewer.util.XMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;

import uoi.android.dvr.R;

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
        assertNotEquals("s3cret", d.toContentValues().getAsString("password"));

        Device read = helper.getDevice((int) helper.addDevice(d));
        assertEquals("s3cret", read.getPassword(ctx));
        assertEquals(groupId, read.getmGroupID());
        assertEquals("0,1", read.getmDetectMotions());
        assertEquals(8080, read.getPort());
        assertEquals("admin", read.getUser());
        // found by a lower-case MAC too
        assertEquals(read.getId(), helper.getDevice("aa:bb:cc:dd:ee:ff").getId());
    }

    @Test
    public void devicesAndGroupsAreListedUpdatedAndDeleted() {
        DeviceGroup group = new DeviceGroup();
        group.setName("Office");
        helper.addDeviceGroup(group);
        helper.addDevice(device("A", "1"));
        helper.addDevice(device("B", "2"));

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
        assertFalse(helper.removeDeviceGroup(saved));
    }

    private void legacy(int i, String lang, String ip, String port, String stream, String push) {
        int[] keys = {R.array.device_name, R.array.device_ip, R.array.device_port, R.array.device_rtsp_port,
                R.array.device_user, R.array.device_password, R.array.device_stream, R.array.device_push};
        String[] values = {"Dev" + i, ip, port, "554", "admin", "pw" + i, stream, push};
        SharedPreferences.Editor e = ctx.getSharedPreferences("Device Infos " + i, Context.MODE_PRIVATE).edit();
        for (int k = 0; k < keys.length; k++) {
            e.putString(ctx.getResources().getStringArray(keys[k])[lang.equals("en") ? 0 : 1], values[k]);
        }
        e.commit();
    }

    @Test
    public void legacyPreferencesConvertToDevices() {
        ctx.getSharedPreferences("Device Count", Context.MODE_PRIVATE).edit().putInt("Count", 3).commit();
        legacy(0, "en", "10.0.0.2", "80", "Primary Stream", "Enabled");
        legacy(1, "zh", "10.0.0.3", "81", "次串流", "關閉");
        legacy(2, "en", "10.0.0.4", "x", "Primary Stream", "Enabled"); // bad port: skipped

        helper.addDevices(LegacyPreferenceUtils.getDevices(ctx));
        ArrayList<Device> devices = helper.getDevices();
        assertEquals(2, devices.size());
        Device en = devices.get(0), zh = devices.get(1);
        assertEquals("pw0", en.getPassword(ctx));
        assertEquals("pw1", zh.getPassword(ctx));
        assertEquals("10.0.0.3", zh.getIp());
        assertEquals(81, zh.getPort());
        assertTrue(en.isPrimaryStream());
        assertTrue(zh.isSecondaryStream());
        assertTrue(en.isPushEnabled());
        assertFalse(zh.isPushEnabled());
    }

    @Test
    public void ulawEncodesSilenceSignAndClipping() {
        short[] pcm = {0, -1, 32767, -32768, 32700};
        byte[] in = new byte[2 + pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            in[2 + 2 * i] = (byte) pcm[i];
            in[3 + 2 * i] = (byte) (pcm[i] >> 8);
        }
        byte[] out = new byte[pcm.length + 1];
        UlawEncoderInputStream.encode(in, 2, out, 1, pcm.length, -1);
        assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x7F, (byte) 0x80, 0x00, (byte) 0x80}, out);
    }

    @Test
    public void xmlValuesAreReadAndMissingOnesAreNull() {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(
                "<r><AS_DEVICE_IDENTIFICATION><MODEL_NAME>N4</MODEL_NAME></AS_DEVICE_IDENTIFICATION></r>");
        Element e = (Element) doc.getElementsByTagName("AS_DEVICE_IDENTIFICATION").item(0);
        assertEquals("N4", parser.getValue(e, "MODEL_NAME"));
        assertNull(parser.getValue(e, "FW_VERSION"));
        assertNull(parser.getDomElement("<r>"));
        assertNull(parser.getXmlFromUrl("http://127.0.0.1:1/device_info.xml"));
    }
}
