package com.zenleno.feen.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Identifiers of this device and its SIM. Each answer is never null ("" when unknown), since the
 * callers put them straight into a Hashtable or compare them.
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    /**
     * The phone's IMEI; where it can't be read (no telephony, no permission) the device's
     * ANDROID_ID; else "".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                id = tm.getDeviceId();
        } catch (RuntimeException e) {
            Log.e(TAG, "getDeviceId: " + e);
        }
        if (id == null || id.trim().length() == 0) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (RuntimeException e) {
                Log.e(TAG, "ANDROID_ID: " + e);
            }
        }
        return id == null ? "" : id.trim();
    }

    /**
     * The SIM's serial number, "" when there is no SIM or it can't be read.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSimNo(Context context) {
        String simNo = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                simNo = tm.getSimSerialNumber();
        } catch (RuntimeException e) {
            Log.e(TAG, "getSimSerialNumber: " + e);
        }
        return simNo == null ? "" : simNo.trim();
    }

    /**
     * Maker, model and Android version, e.g. "Samsung SM-G900F, Android 6.0".
     */
    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
