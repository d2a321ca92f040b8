/*
 * Reads a system property by reflection on android.os.SystemProperties, caching its get(String)
 * method in a static field. Returns null when the class or method cannot be found or the call
 * throws.
 */
package com.motorola.dockservice;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProperties {
    private static Method sGetMethod;

    public static String get (String key) {
        // A failed lookup leaves the cache null, so it is tried again on the next call.
        if (sGetMethod == null) {
            try {
                Class<?> cl = Class.forName("android.os.SystemProperties");
                if (cl != null) {
                    sGetMethod = cl.getMethod("get", String.class);
                }
            } catch (Exception e) {
                Log.e("SystemProperties", "Failed to find SystemProperties.get() due to " + e);
                sGetMethod = null;
            }
        }

        if (sGetMethod != null) {
            try {
                return (String) sGetMethod.invoke(null, key);
            } catch (Exception e2) {
                Log.e("SystemProperties", "Failed to invoke SystemProperties.get() due to " + e2);
            }
        }

        return null;
    }
}
