/*
 * Checks that a target chosen for a dock is saved under a key built from that dock's id and type.
 * The target is launched again on the next docking of the same dock but not of another dock, and
 * the desk-dock home key also starts it. Without a saved target the app picker opens instead. The
 * provider test checks that writing a name twice keeps only the second value.
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;

import com.motorola.dockservice.DockModel.DockTarget;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The saved target per dock; the home key in the dock. */
public class DockTargetTest extends DockTestBase {

    @Test
    public void savedTargetIsStoredPerDockAndLaunchedOnTheNextDock() {
        ComponentName launcher = installHome("com.example.launcher", "Launcher");
        DockService service = dockCharged();
        // Drops the activity starts from docking, such as the picker, so that lastStarted below
        // sees only starts caused by setTarget.
        startedActivities();

        DockService.setTarget(service, targetOf("Launcher"));
        // setTarget starts the service, and deliver() hands that intent to it and runs the looper.
        deliver();

        // stored under dockId#dockProp through the provider, and started by the observer
        DockTarget.Target saved = DockTarget.getTarget(app, "desk1#26");
        assertEquals(launcher, saved.mActions.get(0).mIntent.getComponent());
        assertEquals(launcher, lastStarted(Intent.ACTION_MAIN).getComponent());
        assertEquals("Launcher", lastBroadcast("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED")
                .getCharSequenceExtra("com.motorola.dockservice.extra.TARGET_LABEL").toString());

        undock();
        dock();
        assertEquals(launcher, lastStarted(Intent.ACTION_MAIN).getComponent());
        List<Intent> activities = lastBroadcast("com.motorola.dockservice.action.DOCK_MODE_LAUNCHED")
                .getParcelableArrayListExtra("com.motorola.dockservice.extra.DOCK_MODE_ACTIVITIES");
        assertEquals(launcher, activities.get(0).getComponent());

        // another dock has its own, empty, target
        undock();
        // The type stays the same but the id is new, so the key becomes "desk2#26", which has
        // nothing saved.
        setDock("desk2", "1A");
        dock();
        List<Intent> started = startedActivities();
        assertNotNull(find(started, "com.motorola.dockservice.action.DOCK_APP_PICKER"));
        assertNull(find(started, Intent.ACTION_MAIN));
    }

    @Test
    public void providerReplacesTheValueOfARepeatedName() {
        DockModel.NameValueTable.putString(app.getContentResolver(), DockTarget.CONTENT_URI,
                "desk1#26", "target=", null);
        DockModel.NameValueTable.putString(app.getContentResolver(), DockTarget.CONTENT_URI,
                "desk1#26", "", null);

        assertEquals("", DockModel.NameValueTable.getString(app.getContentResolver(),
                DockTarget.CONTENT_URI, "desk1#26"));
        // An empty stored value and a name that was never written both yield no target.
        assertNull(DockTarget.getTarget(app, "desk1#26"));
        assertNull(DockTarget.getTarget(app, "desk9#26"));
    }

    @Test
    public void homeKeyStartsTheSavedTargetOrThePicker() {
        ComponentName launcher = installHome("com.example.launcher", "Launcher");
        dockCharged();
        startedActivities();

        pressHome();
        assertNotNull(find(startedActivities(), "com.motorola.dockservice.action.DOCK_APP_PICKER"));

        DockService.setTarget(controller.get(), targetOf("Launcher"));
        deliver();
        // Drains the launcher start made by setTarget, so the next check sees only the start
        // caused by the home key.
        startedActivities();
        pressHome();
        assertEquals(launcher, lastStarted(Intent.ACTION_MAIN).getComponent());
    }

    /**
     * Opens the dock home activity as the home key in a desk dock would, then delivers any service
     * it starts.
     */
    private void pressHome() {
        Robolectric.buildActivity(DockHomeSwitcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DESK_DOCK)).setup();
        deliver();
    }
}
