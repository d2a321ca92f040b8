/*
 * Owns one screen-bright wake lock for the service. adjustPowerUsage acquires it while the timeout
 * is not allowed and the service reports a valid docked state (taking the HDMI manager's
 * allowHdmiOnly answer into account); otherwise it releases the lock.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while the service is validly docked, unless the target allows the timeout.
 */
public class DockPowerManager {
    private final DockService mService;
    private final PowerManager.WakeLock mWakeLock;

    @SuppressWarnings("deprecation")
    public DockPowerManager(DockService service) {
        mService = service;
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DockService");
        // Without reference counting, repeated acquire calls from repeated adjustPowerUsage calls
        // are undone by a single release.
        mWakeLock.setReferenceCounted(false);
    }

    public void adjustPowerUsage(boolean allowTimeout) {
        if (!allowTimeout && mService.getSystemInfo()
                .isValidDockedState(mService.getHDMIManager().allowHdmiOnly())) {
            mWakeLock.acquire();
        } else if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
