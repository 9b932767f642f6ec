/*
 * Reads device and SIM identifiers once when the plugin is initialized and keeps them in static
 * fields, which the getUID action then returns as one JSON object. The Android ID and the MAC
 * address are read outside the permission guard, and the phone identifiers inside it. Identifiers
 * that stay null are left out of the JSON object, since Android's JSONObject stores no key when
 * put is given a null value.
 */
package org.mellatra.cordova.uid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UID extends CordovaPlugin
{
    /**
     * These fields are static, so the values are shared by all instances and stay set for the life
     * of the process; execute only reads them.
     */
    public static String uuid;
    public static String imei;
    public static String imei2;
    public static String iccid;
    public static String imsi;
    public static String mac;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // The getters run in this order. If a phone getter throws, for example a SecurityException
        // when phone-state permission is missing, the phone fields after it stay unassigned; the MAC
        // is still read.
        Context context = cordova.getActivity().getApplicationContext();
        uuid = getUuid(context);
        try {
            imei = getImei(context);
            imei2 = getImei2(context);
            imsi = getImsi(context);
            iccid = getIccid(context);
        } catch (SecurityException e) {
        }
        mac = getMac(context);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Any action other than getUID returns false with no callback result, which Cordova
        // reports as an invalid action.
        boolean success = false;
        if (action.equals("getUID"))
        {
            JSONObject r = new JSONObject();
            r.put("UUID", uuid);
            r.put("IMEI", imei);
            r.put("IMEI2", imei2);
            r.put("IMSI", imsi);
            r.put("ICCID", iccid);
            r.put("MAC", mac);
            callbackContext.success(r);
            success = true;
        }
        return success;
    }

    public String getUuid(Context context)
    {
        // The Android ID comes from secure settings and needs no phone permission, which is why it
        // is read outside the guarded block.
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return uuid;
    }

    public String getImei(Context context)
    {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mTelephony.getDeviceId();

        return imei;
    }

    public String getImei2(Context context)
    {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Slot index 1 is the second SIM slot. When getPhoneCount reports 1, no query is made and
        // null is returned.
        return (mTelephony.getPhoneCount() > 1) ? mTelephony.getDeviceId(1) : null;
    }

    public String getImsi(Context context)
    {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTelephony.getSubscriberId();

        return imsi;
    }

    public String getIccid(Context context)
    {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iccid = mTelephony.getSimSerialNumber();

        return iccid;
    }

    /**
     * 获取当前Mac地址
     * @param context
     * @return
     */
    public String getMac(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        // The address is read from the current Wi-Fi connection info, and this call sits outside
        // the try in initialize.
        String mac = wInfo.getMacAddress();

        return mac;
    }
}
