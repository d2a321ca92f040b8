package com.motorola.dockservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part for the tests: the dock hardware's properties, broadcasts to the app,
 * and one DockService that receives every intent started for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DockTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<DockService> controller;
    /** Started services that are not DockService, such as the helper's. */
    protected final List<Intent> otherServices = new ArrayList<Intent>();
    private int mStartId;

    @After
    public void destroyService() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        idle();
    }

    /** Installs an app whose one activity handles the action and category. */
    protected ComponentName installActivity(String packageName, String label, int flags,
            String action, String category) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(newPackage(packageName, flags));
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** A package with these application flags, not yet installed. */
    protected static PackageInfo newPackage(String packageName, int flags) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = flags;
        return packageInfo;
    }

    protected ComponentName installHome(String packageName, String label) {
        return installActivity(packageName, label, 0, Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
    }

    /** The entry of the service's picker list with this title, as a target. */
    protected static DockModel.DockTarget.Target targetOf(String title) {
        for (DockPickerList.Entry entry : DockService.getPickerListCache().mDockPickerList.mEntries) {
            if (entry.mTitle != null && title.equals(entry.mTitle.toString())) {
                DockModel.DockTarget.Target target = new DockModel.DockTarget.Target();
                for (DockPickerList.Action action : entry.mActions) {
                    DockModel.DockTarget.Action targetAction = new DockModel.DockTarget.Action();
                    targetAction.mIsService = action.mIsService;
                    targetAction.mIsBroadcast = action.mIsBroadcast;
                    targetAction.mIntent = action.mIntent;
                    target.mActions.add(targetAction);
                }
                return target;
            }
        }
        return null;
    }

    protected static void setDock(String id, String type) {
        ShadowSystemProperties.override("sys.dock.id", id);
        ShadowSystemProperties.override("sys.dock.type", type);
    }

    protected void plugCharger(int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        deliver();
    }

    protected void dock() {
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT)
                .putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
    }

    protected void undock() {
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT)
                .putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
    }

    /** Docks a charged phone on dock "desk1" of type 1A. */
    protected DockService dockCharged() {
        setDock("desk1", "1A");
        plugCharger(BatteryManager.BATTERY_PLUGGED_AC);
        dock();
        return controller.get();
    }

    protected void hdmi(boolean plugged) {
        broadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", plugged));
    }

    /** Starts the running service with this service type and data, and hands on what follows. */
    protected void startService(int type, String data) {
        DockService.startDockService(controller.get(), type, null, data);
        deliver();
    }

    /** Sends a sticky broadcast, as the system does, and hands on what follows. */
    protected void broadcast(Intent intent) {
        app.sendStickyBroadcast(intent);
        deliver();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, then hands on what follows. */
    protected void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    /** Runs the main looper and hands each started DockService intent to the one service. */
    protected void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            boolean forDockService = component != null
                    ? DockService.class.getName().equals(component.getClassName())
                    : app.getPackageName().equals(intent.getPackage());
            if (!forDockService) {
                otherServices.add(intent);
            } else {
                if (controller == null) {
                    controller = Robolectric.buildService(DockService.class, intent).create();
                }
                controller.withIntent(intent).startCommand(0, ++mStartId);
            }
            idle();
        }
    }

    /** The broadcasts sent so far with this action, oldest first. */
    protected List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    protected Intent lastBroadcast(String action) {
        List<Intent> all = broadcasts(action);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The activity starts so far, oldest first; they are taken off the list. */
    protected List<Intent> startedActivities() {
        List<Intent> result = new ArrayList<Intent>();
        Intent intent;
        // Robolectric hands out the newest first
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            result.add(0, intent);
        }
        return result;
    }

    /** The last activity started with this action; all starts so far are taken off the list. */
    protected Intent lastStarted(String action) {
        Intent last = null;
        for (Intent intent : startedActivities()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    protected static Intent find(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
