/*
 * Checks the ongoing notification that docking puts up with the service in the foreground. Each
 * check reads the service's last foreground notification and inflates its RemoteViews to inspect
 * individual views. The cases cover the icon, ticker, title, tap action and target text, sound on
 * update requests, the switcher row and the HDMI row.
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

/** The ongoing dock notification, built from the notification XML. */
public class DockNotificationTest extends DockTestBase {

    @Test
    public void dockingPutsTheServiceInTheForegroundWithTheXmlNotification() {
        // A home app whose title, Launcher, can later be set as the target.
        installHome("com.example.launcher", "Launcher");
        DockService service = dockCharged();

        Notification notification = notification();
        // The notification is ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_dock, notification.icon);
        assertEquals(app.getString(R.string.notification_ticker), notification.tickerText.toString());
        assertEquals(app.getString(R.string.notification_title), text(R.id.notification_title));
        // The HDMI row stays hidden until HDMI is on.
        assertEquals(View.GONE, view(R.id.notification_hdmi).getVisibility());
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isService());
        // A tap restarts the service with type 10, which opens the picker.
        assertEquals(10, click.getIntExtra("com.motorola.dockservice.extra.SERVICE_TYPE", 0));

        // Setting a target and delivering updates the target row to the app's title.
        DockService.setTarget(service, targetOf("Launcher"));
        deliver();
        assertEquals("Launcher", text(R.id.notification_target));
    }

    @Test
    public void updateRequestPlaysTheSoundOnlyWhileDockSoundsAreOff() {
        DockService service = dockCharged();
        // With dock sounds on, a sound request is dropped; with them off, DEFAULT_SOUND is set and
        // the ticker text is kept.
        Settings.System.putInt(app.getContentResolver(), Settings.System.DOCK_SOUNDS_ENABLED, 1);
        updateWithSound(service);
        assertEquals(0, notification().defaults & Notification.DEFAULT_SOUND);

        Settings.System.putInt(app.getContentResolver(), Settings.System.DOCK_SOUNDS_ENABLED, 0);
        updateWithSound(service);
        assertEquals(Notification.DEFAULT_SOUND, notification().defaults & Notification.DEFAULT_SOUND);
        assertEquals(app.getString(R.string.notification_ticker), notification().tickerText.toString());
    }

    @Test
    public void switcherTypesSetTheNotificationType() {
        dockCharged();
        // Type 14 with "switcher_disabled" shows the switcher row; type 15 with "ondocked" hides
        // it.
        startService(14, "switcher_disabled");
        assertEquals(View.VISIBLE, view(R.id.notification_switcher).getVisibility());

        startService(15, "ondocked");
        assertEquals(View.GONE, view(R.id.notification_switcher).getVisibility());
    }

    @Test
    public void hdmiMappingAppliesOnlyWithHdmiOn() {
        dockCharged();
        // Once HDMI is on, the HDMI row shows its text.
        hdmi(true);

        assertEquals(app.getString(R.string.notification_hdmi), text(R.id.notification_hdmi));
    }

    private void updateWithSound(DockService service) {
        // Asks for both sound and ticker through type 11, and requires that a different
        // Notification object replaces the old one.
        Intent data = new Intent()
                .putExtra("com.motorola.dockservice.extra.NOTIFICATION_SOUND", true)
                .putExtra("com.motorola.dockservice.extra.NOTIFICATION_TICKER", true);
        Notification before = notification();
        DockService.startDockService(service, 11, data, null);
        deliver();
        assertNotEquals(before, notification());
    }

    private Notification notification() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private View view(int id) {
        // Inflates the RemoteViews into a throwaway FrameLayout parent so individual views can be
        // looked up.
        return notification().contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
