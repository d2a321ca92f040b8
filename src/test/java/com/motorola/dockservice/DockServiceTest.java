/*
 * Drives DockService through the system events that DockTestBase simulates (a desk dock event, a
 * Motorola dock event, boot and undock) and checks the SystemInfo it keeps, the broadcasts it
 * sends and the activities it starts. Each test sets the dock properties and the charger before
 * the dock event, so they are in place when the event is handled. DockTestBase.deliver() then
 * hands every started service intent to one service instance, which the tests read through
 * controller.
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class DockServiceTest extends DockTestBase {

    @Test
    public void deskDockEventStartsServiceAndFillsSystemInfo() {
        DockService service = dockCharged();

        SystemInfo info = service.getSystemInfo();
        assertTrue(info.mDocked);
        assertEquals("desk1", info.mDockId);
        // dockCharged() set the dock type to the string "1A", which is read as hex: 0x1A is 26.
        assertEquals(0x1A, info.mDockProp);
        assertTrue(info.mChargedByAC);

        Intent changed = lastBroadcast("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED");
        assertNotNull(changed);
        SystemInfo sent = changed.getParcelableExtra("com.motorola.dockservice.extra.SYSTEMINFO");
        assertEquals("desk1", sent.mDockId);
        Intent state = lastBroadcast("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        assertFalse(state.getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", true));
        // No saved target, so DOCK_CONFIG goes through the action mapping to the picker
        Intent picker = find(startedActivities(), "com.motorola.dockservice.action.DOCK_APP_PICKER");
        assertNotNull(picker.getParcelableExtra("com.motorola.dockservice.extra.SYSTEMINFO"));
    }

    @Test
    public void motorolaDockStateFiveIsADeskDock() {
        // Type "2" gives mDockProp 2, and USB rather than AC charging is plugged in.
        setDock("line1", "2");
        plugCharger(BatteryManager.BATTERY_PLUGGED_USB);
        // Dock state 5 on the Motorola action gives the same docked SystemInfo as the standard
        // desk dock event.
        broadcast(new Intent("com.motorola.internal.intent.action.MOT_DOCK_EVENT")
                .putExtra("com.motorola.internal.intent.extra.DOCK_STATE", 5));

        SystemInfo info = controller.get().getSystemInfo();
        assertTrue(info.mDocked);
        assertEquals("line1", info.mDockId);
        assertEquals(2, info.mDockProp);
        assertNotNull(lastBroadcast("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED"));
    }

    @Test
    public void bootRestoresTheStickyDockWithoutOpeningThePicker() {
        dockCharged();
        // the service's process goes away while docked, and comes back at boot
        controller.destroy();
        controller = null;
        // Drains the activity starts from the first docking, so the picker check below sees only
        // starts made after boot.
        startedActivities();
        // broadcast() sent the dock and battery intents as sticky broadcasts, so they are still
        // there when the boot broadcast arrives.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(controller.get().getSystemInfo().mDocked);
        Intent state = lastBroadcast("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        assertFalse(state.getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", true));
        assertNull(find(startedActivities(), "com.motorola.dockservice.action.DOCK_APP_PICKER"));
    }

    @Test
    public void undockExitsAndStops() {
        DockService service = dockCharged();
        // Before undocking, the service runs in the foreground and holds a wake lock; the checks
        // below show that undocking releases both.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        undock();

        assertFalse(service.getSystemInfo().mDocked);
        assertNull(service.getSystemInfo().mDockId);
        Intent state = lastBroadcast("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        assertTrue(state.getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", false));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
