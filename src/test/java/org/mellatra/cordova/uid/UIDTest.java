/*
 * Tests the UID plugin's getUID answer, a JSON object of device ids. The @Before method sets the
 * Android ID, two IMEIs, IMSI, SIM serial and Wi-Fi MAC on the shadows. This happens after the
 * host has started but before any call reaches the plugin. Each test then sets the phone count or
 * the permission and reads the answer.
 */
package org.mellatra.cordova.uid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dravalor.scaffolder.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UIDTest {
    private Host host;
    private ShadowTelephonyManager phone;

    @Before
    public void device() {
        host = new Host();
        Context app = host.activity.getApplicationContext();
        // ANDROID_ID is expected back under the key UUID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The first setDeviceId fills slot 0; the second fills slot 1 by index.
        phone.setDeviceId("imei-slot-0");
        phone.setDeviceId(1, "imei-slot-1");
        phone.setSubscriberId("imsi-1");
        phone.setSimSerialNumber("iccid-1");
        // The MAC is set on a WifiInfo that the Wi-Fi manager shadow then returns as its
        // connection info.
        WifiInfo wifi = new WifiInfo.Builder().build();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @Test
    public void getUIDAnswersTheIdsReadAtInitialize() throws Exception {
        // With two phones the answer must include IMEI2, read from slot 1.
        phone.setPhoneCount(2);
        JSONObject ids = new JSONObject(host.call("UID", "getUID").text());
        assertEquals("a1b2c3", ids.getString("UUID"));
        assertEquals("imei-slot-0", ids.getString("IMEI"));
        assertEquals("imei-slot-1", ids.getString("IMEI2"));
        assertEquals("imsi-1", ids.getString("IMSI"));
        assertEquals("iccid-1", ids.getString("ICCID"));
        assertEquals("02:11:22:33:44:55", ids.getString("MAC"));
    }

    @Test
    public void singleSimHasNoSecondImeiAndOtherActionsAreRefused() throws Exception {
        phone.setPhoneCount(1);
        JSONObject ids = new JSONObject(host.call("UID", "getUID").text());
        assertEquals("imei-slot-0", ids.getString("IMEI"));
        // With one phone IMEI2 must be absent, not merely empty.
        assertFalse(ids.has("IMEI2"));

        Host.Answer other = host.call("UID", "getIMEI");
        // getIMEI is refused: execute returns false and sends nothing.
        assertFalse(other.returned);
        assertTrue(other.results.isEmpty());
    }

    @Test
    public void withoutPhoneStatePermissionTheOtherIdsAreStillRead() throws Exception {
        // Only the ids that need no phone permission are asserted: the Android ID and the MAC must
        // still appear when phone state cannot be read.
        phone.setReadPhoneStatePermission(false);
        JSONObject ids = new JSONObject(host.call("UID", "getUID").text());
        assertEquals("a1b2c3", ids.getString("UUID"));
        assertEquals("02:11:22:33:44:55", ids.getString("MAC"));
    }
}
