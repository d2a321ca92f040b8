/*
 * Static helpers: a reflective read of a platform display flag, kept in a constant, and an
 * intent-to-string conversion.
 */
package com.motorola.dockservice;

import android.content.Intent;
import android.util.DisplayMetrics;

public class DockUtils {
    /**
     * The platform's DisplayMetrics.IS_WEBTOP_ENABLED, read once; false where the platform lacks
     * it.
     */
    public static final boolean IS_WEBTOP_ENABLED = readWebtopEnabled();

    private static boolean readWebtopEnabled() {
        try {
            // Reflection lets this run on platforms without the field; any failure, such as a
            // missing or non-boolean field, yields false.
            return DisplayMetrics.class.getField("IS_WEBTOP_ENABLED").getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static String intentToString(Intent intent) {
        // toUri with flags 0 gives the intent's full URI form; a null intent gives null.
        return intent != null ? intent.toUri(0) : null;
    }
}
