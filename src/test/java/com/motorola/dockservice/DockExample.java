/*
 * Walks the whole start-up path once and prints the result. It sets the dock properties, posts
 * sticky battery and dock broadcasts, lets the receiver request the service, then builds
 * DockService from that exact intent, starts it and prints every broadcast and started activity.
 */
package com.motorola.dockservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The README's start: docks a charged phone the way the system does and prints what follows.
 */
public class DockExample extends DockTestBase {

    @Test
    public void dock() {
        // The same dock the other cases use: id desk1 with type "1A", which reads as 0x1A (26).
        ShadowSystemProperties.override("sys.dock.id", "desk1");
        ShadowSystemProperties.override("sys.dock.type", "1A");
        // Sticky, so the service still sees the AC charger when it registers its receiver later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
                .putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        // Runs the queued broadcasts so the receiver asks for the service.
        idle();

        // The receiver's start request is only recorded, so it is replayed by hand here.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("receiver started: " + started.toUri(0));
        controller = org.robolectric.Robolectric.buildService(DockService.class, started).create();
        // Flags 0 and start id 1.
        controller.startCommand(0, 1);
        idle();

        // Prints every broadcast sent since the start, including the sticky ones posted above.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        for (Intent intent : startedActivities()) {
            System.out.println("activity started: " + intent.getAction() + " " + intent.getExtras());
        }
    }
}
