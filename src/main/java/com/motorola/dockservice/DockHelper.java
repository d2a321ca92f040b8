/*
 * Finds an enabled system app offering the helper service action, starts it and keeps its package
 * name in a static field. Later calls send commands to that package with the same action, a
 * service-type extra and, for activities, the intent to launch. validateHelper must run first,
 * because every other call does nothing until isHelperValid is true.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class DockHelper {
    private static String sPackage;

    public static void validateHelper(Context context) {
        // Reset first so a failed lookup or a failed start leaves the helper invalid.
        sPackage = null;
        if (null != context) {
            PackageManager pm = context.getPackageManager();
            if (null != pm) {
                Intent intent = new Intent("com.motorola.dockservice.action.HELPER_SERVICE");
                ResolveInfo resolve = pm.resolveService(intent, 0);
                if (null != resolve && null != resolve.serviceInfo) {
                    ApplicationInfo appinfo = resolve.serviceInfo.applicationInfo;
                    // Only an enabled app with the system flag is accepted.
                    if (null != appinfo && appinfo.enabled &&
                            (appinfo.flags & ApplicationInfo.FLAG_SYSTEM) ==
                                    ApplicationInfo.FLAG_SYSTEM) {
                        sPackage = appinfo.packageName;
                        // The explicit package makes only the resolved app receive this and later
                        // helper intents.
                        intent.setPackage(sPackage);
                        try {
                            context.startService(intent);
                        } catch (Exception e) {
                            Log.e("DockHelper", "Failed to start service due to " + e);
                            sPackage = null;
                        }
                    }
                }
            }
        }
    }

    public static boolean isHelperValid() {
        return (null != sPackage);
    }

    public static void release(Context context) {
        if (isHelperValid()) {
            Intent intent = new Intent("com.motorola.dockservice.action.HELPER_SERVICE");
            intent.setPackage(sPackage);
            DockService.stopServiceSafely(context, intent);
        }
    }

    public static void startActivity(Context context, Intent message) {
        if (isHelperValid() && null != message) {
            Intent intent = new Intent("com.motorola.dockservice.action.HELPER_SERVICE");
            intent.setPackage(sPackage);
            // The activity intent travels as an extra, so the helper app performs the launch.
            intent.putExtra("com.motorola.dockservice.extra.SERVICE_TYPE", "startActivity");
            intent.putExtra("com.motorola.dockservice.extra.SERVICE_DATA", message);
            DockService.startServiceSafely(context, intent);
        }
    }

    public static void forceUserActivity(Context context) {
        if (isHelperValid()) {
            Intent intent = new Intent("com.motorola.dockservice.action.HELPER_SERVICE");
            intent.setPackage(sPackage);
            intent.putExtra("com.motorola.dockservice.extra.SERVICE_TYPE",
                    "forceUserActivity");
            DockService.startServiceSafely(context, intent);
        }
    }
}
