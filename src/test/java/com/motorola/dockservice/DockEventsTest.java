/*
 * Drives DockService through Robolectric with the shared helpers (setDock, plugCharger, dock,
 * hdmi, advance, idle) and checks what follows: broadcasts, started activities, toasts, popup
 * dialogs and service state. The cases cover a dock without a charger, the HDMI pseudo dock,
 * charger flags, the power key, bound keep-running services, the numbered service types and
 * routing through a helper app. startedActivities drains the list it returns, so the calls whose
 * result is ignored clear earlier starts before the next check.
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;

import com.motorola.dockservice.DockNoticePopups.NoticePopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Popups and invalid docks, HDMI, charger, power key, keep-running services, other service types, helper app. */
public class DockEventsTest extends DockTestBase {
    /**
     * Actions that open the picker, show a notice popup and announce the service state; started
     * intents and broadcasts are found by these.
     */
    private static final String PICKER = "com.motorola.dockservice.action.DOCK_APP_PICKER";
    private static final String POPUP = "com.motorola.dockservice.action.DOCK_SHOW_NOTICE_POPUP";
    private static final String STATE = "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";

    @Test
    public void dockWithoutChargerIsInvalidAndUndocksAfterTheInterval() {
        // Dock id desk1 with type "1A" (0x1A); the charger then reports plugged 0, meaning no
        // power source.
        setDock("desk1", "1A");
        plugCharger(0);
        dock();
        DockService service = controller.get();
        // Docking without power shows the charging toast at once and marks the dock invalid.
        assertEquals(app.getString(R.string.popup_charging_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(service.getSystemInfo().mInvalidDock);

        // 3000 ms is the charging popup's interval; once it passes, the service reports
        // SHOULD_EXIT and starts the popup rather than the picker.
        advance(3000);

        assertTrue(lastBroadcast(STATE).getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", false));
        List<Intent> started = startedActivities();
        assertNull(find(started, PICKER));
        // Builds the popup activity from the started intent to check that its dialog carries the
        // charging title, message and OK button.
        Robolectric.buildActivity(DockNoticePopupActivity.class, find(started, POPUP)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_charging_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.popup_charging_message), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.popup_ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void chargerWithinTheIntervalCompletesTheDock() {
        setDock("desk1", "1A");
        plugCharger(0);
        dock();

        // AC power arriving within the interval clears the invalid state, reports SHOULD_EXIT
        // false and starts the picker.
        plugCharger(BatteryManager.BATTERY_PLUGGED_AC);

        assertFalse(controller.get().getSystemInfo().mInvalidDock);
        assertFalse(lastBroadcast(STATE).getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", true));
        assertNotNull(find(startedActivities(), PICKER));

        // past an unordered popup, the docked sequence does not start over
        DockNoticePopupsManager popups = controller.get().getDockNoticePopupsManager();
        // After a refresh, advancing past a new NoticePopup with no order must leave no on-docked
        // popup pending.
        popups.refresh(false);
        popups.advance(new NoticePopup());
        assertNull(popups.getOnDockedPopup());
    }

    @Test
    public void hdmiPopupClosesWhenHdmiIsPlugged() throws Exception {
        dockCharged();
        Intent state = lastBroadcast(STATE);
        // With power present, the first popup reported after docking is the HDMI one.
        assertEquals("hdmi", state.getStringExtra("com.motorola.dockservice.extra.POPUP_ID"));
        Activity popup = Robolectric.buildActivity(DockNoticePopupActivity.class,
                find(startedActivities(), POPUP)).setup().get();
        assertEquals(app.getString(R.string.popup_hdmi_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // another app's state broadcast leaves the popup alone
        shadowOf(app.getPackageManager()).installPackage(newPackage("com.example.other", 0));
        // Sent from another installed package's context, so this HAS_POPUP false does not come
        // from the service; the popup must stay open.
        app.createPackageContext("com.example.other", 0).sendBroadcast(
                new Intent(STATE).putExtra("com.motorola.dockservice.extra.HAS_POPUP", false));
        idle();
        assertFalse(popup.isFinishing());

        // Plugging HDMI satisfies the HDMI popup, so the service reports HAS_POPUP false and the
        // open popup finishes.
        hdmi(true);

        assertFalse(lastBroadcast(STATE).getBooleanExtra("com.motorola.dockservice.extra.HAS_POPUP", true));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupFollowsUpdatesAndClosesOnItsButton() {
        dockCharged();
        Activity popup = Robolectric.buildActivity(DockNoticePopupActivity.class,
                find(startedActivities(), POPUP)).setup().get();
        // Takes the charging popup from the manager so it can be sent as an update.
        NoticePopup charging = controller.get().getDockNoticePopupsManager().getNoticePopupById("charging");

        // The update carries a NoticePopup parcelable, and the open activity switches its dialog
        // to it.
        app.sendBroadcast(new Intent("com.motorola.dockservice.action.DOCK_NOTICEPOPUP_UPDATED")
                .putExtra("com.motorola.dockservice.extra.EXTRADATA", charging));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_charging_title), shadowOf(dialog).getTitle().toString());

        // The positive button closes the popup activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void hdmiAloneBecomesThePseudoDockAfterTheCheckInterval() {
        // Boot starts the service with nothing docked.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        hdmi(true);
        SystemInfo info = controller.get().getSystemInfo();
        assertTrue(info.mHDMIConnected);
        // HDMI alone marks HDMI as connected but does not dock yet.
        assertNull(info.mDockId);

        // After 2000 ms HDMI becomes the pseudo dock "hdmi" and the picker opens.
        advance(2000);
        assertEquals("hdmi", info.mDockId);
        assertNotNull(find(startedActivities(), PICKER));

        // Unplugging clears the dock id, reports SHOULD_EXIT and the service stops itself.
        hdmi(false);
        assertNull(info.mDockId);
        assertTrue(lastBroadcast(STATE).getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", false));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void savedHdmiStateIsRestoredAtStartWhenHdmiIsNotHandledDirectly() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        HDMIManager hdmiManager = controller.get().getHDMIManager();
        // Switches the manager to reading saved state. The sticky HDMI_STATE broadcast with
        // IS_HDMI_LINKED true is the state that start() picks up.
        ReflectionHelpers.setField(hdmiManager, "mConfigHandleHdmiDirectly", false);
        app.sendStickyBroadcast(new Intent("com.motorola.dockservice.action.HDMI_STATE")
                .putExtra("IS_HDMI_LINKED", true));

        // Running start again docks as "hdmi" straight away, with no interval advanced.
        hdmiManager.start();

        assertTrue(controller.get().getSystemInfo().mHDMIConnected);
        assertEquals("hdmi", controller.get().getSystemInfo().mDockId);
    }

    @Test
    public void hdmiUnpluggedWhileDockedOpensThePicker() {
        dockCharged();
        hdmi(true);
        startedActivities();

        // Losing HDMI while physically docked opens the picker again.
        hdmi(false);

        assertNotNull(find(startedActivities(), PICKER));
    }

    @Test
    public void chargerEventsSetTheChargingFlags() {
        DockService service = dockCharged();
        plugCharger(BatteryManager.BATTERY_PLUGGED_USB);
        // The SYSTEMINFO_CHANGED parcel reflects USB charging and not AC.
        SystemInfo sent = lastBroadcast("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED")
                .getParcelableExtra("com.motorola.dockservice.extra.SYSTEMINFO");
        assertTrue(sent.mChargedByUSB);
        assertFalse(sent.mChargedByAC);

        // Plugged 0 clears both charging flags.
        plugCharger(0);
        assertFalse(service.getSystemInfo().mChargedByUSB);
        assertFalse(service.getSystemInfo().mChargedByAC);
    }

    @Test
    public void powerKeyOpensThePickerOnlyWhileDocked() {
        dockCharged();
        startedActivities();
        // POWER_TOGGLE opens the picker while docked; after undocking, the same broadcast starts
        // nothing.
        broadcast(new Intent("com.motorola.media.POWER_TOGGLE"));
        assertNotNull(find(startedActivities(), PICKER));

        undock();
        startedActivities();
        broadcast(new Intent("com.motorola.media.POWER_TOGGLE"));
        assertNull(find(startedActivities(), PICKER));
    }

    @Test
    public void keepRunningServicesAreBoundWhileTheServiceRuns() {
        dockCharged();
        // One keep-running service is bound while docked, and destroying the service unbinds it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        controller.destroy();
        controller = null;
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void serviceTypesGiveTheirBroadcastOrActivity() {
        dockCharged();
        startedActivities();
        int before = broadcasts("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED").size();
        // Type 2 sends exactly one more SYSTEMINFO_CHANGED.
        startService(2, null);
        assertEquals(before + 1, broadcasts("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED").size());
        // Types 7, 8, 9, 10 and 12 start, in order, the picker, settings, notification, picker
        // again and external settings.
        startService(7, null);
        startService(8, null);
        startService(9, null);
        startService(10, null);
        startService(12, null);
        List<Intent> started = startedActivities();
        assertEquals(PICKER, started.get(0).getAction());
        assertEquals("com.motorola.dockservice.action.DOCK_SETTINGS", started.get(1).getAction());
        assertEquals("com.motorola.dockservice.action.DOCK_NOTIFICATION", started.get(2).getAction());
        assertEquals(PICKER, started.get(3).getAction());
        assertEquals("com.motorola.dockservice.action.EXTERNAL_DOCK_SETTINGS", started.get(4).getAction());

        // 4 drops the picker list, which 13 builds again
        startService(4, null);
        // Type 4 also reports SHOULD_EXIT.
        assertTrue(lastBroadcast(STATE).getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", false));
        assertNull(DockService.getPickerListCache());
        before = broadcasts("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED").size();
        startService(13, null);
        // The rebuild from type 13 needs a 100 ms advance before PICKERLIST_UPDATED goes out.
        advance(100);
        assertEquals(before + 1, broadcasts("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED").size());
    }

    @Test
    public void activityStartsGoThroughTheHelperApp() {
        // With the helper installed before docking, the service sends activity starts to it as
        // service intents whose SERVICE_TYPE names the request.
        installHelper();
        dockCharged();

        assertEquals(PICKER, helperRequest("startActivity")
                .<Intent>getParcelableExtra("com.motorola.dockservice.extra.SERVICE_DATA").getAction());
        assertNotNull(helperRequest("forceUserActivity"));
        // The picker is then not started directly.
        assertNull(find(startedActivities(), PICKER));

        undock();
        // Undocking stops the helper's service.
        assertEquals("com.example.helper", shadowOf(app).getNextStoppedService().getPackage());
    }

    private void installHelper() {
        // A system app with a service answering the HELPER_SERVICE action.
        PackageInfo packageInfo = newPackage("com.example.helper", ApplicationInfo.FLAG_SYSTEM);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(packageInfo);
        ComponentName component = new ComponentName("com.example.helper", "com.example.helper.Helper");
        ServiceInfo service = new ServiceInfo();
        service.packageName = component.getPackageName();
        service.name = component.getClassName();
        service.applicationInfo = packageInfo.applicationInfo;
        pm.addOrUpdateService(service);
        pm.addIntentFilterForService(component,
                new IntentFilter("com.motorola.dockservice.action.HELPER_SERVICE"));
    }

    private Intent helperRequest(String type) {
        // Returns the first collected service intent whose SERVICE_TYPE matches, or null when none
        // does.
        for (Intent intent : otherServices) {
            if (type.equals(intent.getStringExtra("com.motorola.dockservice.extra.SERVICE_TYPE"))) {
                return intent;
            }
        }
        return null;
    }
}
