package com.motorola.dockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts DockService for boot, dock, HDMI and power-key events.
 */
public class DockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DockService.ensureService(context, intent);
    }
}
