/*
 * Produces a device identifier string by trying Build.SERIAL, then the Settings.Secure ANDROID_ID,
 * then an id built from Build fields; each of the first two candidates must pass format checks
 * before it is returned.
 */
package com.download.task;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Generates a device identifier for the SDK.
 * Priority: Build.SERIAL > ANDROID_ID > hash fallback.
 */
public class DeviceId {

    /**
     * Builds "35" followed by seven digits, each the length of a Build field modulo 10 (a MODEL of
     * length 13 contributes 3), and uses its hashCode as the high half of a UUID. The low half is
     * the hashCode of SERIAL read by reflection, or of the literal "serial" if that lookup throws,
     * so the same device fields give the same UUID.
     */
    private static String buildFallbackId() {
        String shortDeviceId = "35"
                + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10
                + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10;

        try {
            String serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(shortDeviceId.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            return new UUID(shortDeviceId.hashCode(), "serial".hashCode()).toString();
        }

    }

    /**
     * If any step throws, the value last assigned to id is returned, which can be null or a
     * candidate that failed its checks.
     */
    private synchronized static String resolveDeviceId(Context context) {
        String id = null;
        try {
            id = Build.SERIAL;
            if (id != null
                    && !TextUtils.isEmpty(id)
                    && !TextUtils.equals("unknown", id)
                    && !TextUtils.equals("null", id)
                    && id.length() > 7
                    && !id.startsWith("12345678")) {
                return id;
            }

            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null
                    && !"9774d56d682e549c".equals(id)
                    && id.length() >= 5
                    && !id.startsWith("12345678")) {
                return id;
            }

            id = buildFallbackId();
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        return resolveDeviceId(context);
    }
}
