/*
 * Runs as a sticky background service that follows dock events, stores and launches a target for
 * each dock, keeps a cached picker list and broadcasts its state to other components. Callers use
 * the static helpers, which pack a type code and an optional Intent or string into a DOCK_SERVICE
 * intent. onStartCommand unpacks that intent and dispatches on the type; any other intent goes to
 * the events handler. The package-private on* hooks update mTarget and push deferred work onto
 * mHandler, whose scheduling helpers queue each message kind at most once. The picker-list and
 * notice-popup caches are static and guarded by their own locks, so other classes read them
 * through the static getters.
 */
package com.motorola.dockservice;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.motorola.dockservice.DockModel.DockTarget;
import com.motorola.dockservice.DockModel.DockTarget.Target;
import com.motorola.dockservice.DockNoticePopups.NoticePopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DockService extends Service {

    /**
     * Guards sPickerListCache. The cache is static, so getPickerListCache returns the same
     * instance to any reader in the process, not only to this service.
     */
    private static final Object sPickerListLock = new Object();
    private static PickerListCache sPickerListCache = null;

    /**
     * Guards sNoticePopupCache, which holds the popup currently announced in the state broadcast,
     * or null when there is none.
     */
    private static final Object sNoticePopupLock = new Object();
    private static NoticePopup sNoticePopupCache = null;

    /**
     * Fallback that opens the app picker when a switcher request cannot start a target activity.
     * sDefaultTargetHome is the matching fallback that opens the home screen. Both are shared
     * statics, so startActivitySafely copies them before adding flags.
     */
    private static Intent sDefaultTarget = new Intent("com.motorola.dockservice.action.DOCK_APP_PICKER");
    private static Intent sDefaultTargetHome;
    static {
        sDefaultTarget.addCategory(Intent.CATEGORY_DEFAULT);
        sDefaultTargetHome = new Intent(Intent.ACTION_MAIN);
        sDefaultTargetHome.addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * Pairs a built picker list with the target that was current when it was built. Its fields are
     * public and notifyTargetChanged rewrites mTarget in place on the published instance, so
     * readers can see the target change without a rebuild.
     */
    public static class PickerListCache {

        public Target mTarget;
        public DockPickerList mDockPickerList;

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * Passed to DockTarget.setTarget when a TYPE_TARGET request stores a target. Insert
     * completions are ignored.
     */
    public static class QueryHandler extends android.content.AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            // just use the default behavior.
        }
    }

    /**
     * Message codes for mHandler. Each scheduling helper checks hasMessages before sending, so
     * several requests made in a row collapse into a single pending message.
     */
    private static final int MSG_ENSURE_PICKERLIST_CACHE = 1;
    private static final int MSG_UPDATE_PICKERLIST = 2;
    private static final int MSG_SERVICE_STATE_CHANGED = 3;
    private static final int MSG_UPDATE_NOTICEPOPUP = 4;
    private static final int MSG_UPDATE_NOTIFICATION = 5;
    private static final int MSG_SEND_SYSTEMINFO_UPDATED = 6;

    /**
     * Values of the SERVICE_TYPE extra that startDockService writes and onStartCommand switches
     * on. The extra defaults to 0, which matches no case and is ignored.
     */
    private static final int TYPE_ENSURE = 1;
    private static final int TYPE_SEND_SYSTEMINFO = 2;
    private static final int TYPE_TARGET = 3;
    private static final int TYPE_FORCE_EXIT = 4;
    private static final int TYPE_TARGET_START_CURRENT = 5;
    private static final int TYPE_TARGET_START = 6;
    private static final int TYPE_CONFIG = 7;
    private static final int TYPE_SETTINGS = 8;
    private static final int TYPE_NOTIFICATION_SETTINGS = 9;
    private static final int TYPE_PICKER = 10;
    private static final int TYPE_UPDATE_NOTIFICATION = 11;
    private static final int TYPE_SETTINGS_EXTERNAL = 12;
    private static final int TYPE_ENSURE_PICKERLIST = 13;
    private static final int TYPE_SWITCHER_DISABLED = 14;
    private static final int TYPE_SWITCHER_ENABLED = 15;

    /**
     * Evaluates condition sets against the current SystemInfo. It decides whether dock actions are
     * blocked and filters the picker list.
     */
    private ConditionLogic mConditionLogic;
    private DockNoticePopupsManager mDockNoticePopupsManager;
    private DockEventsHandler mEventsHandler;
    /**
     * Payload of the sticky state broadcast. Its SHOULD_EXIT, TARGET_LABEL, HAS_POPUP and POPUP_ID
     * extras are edited in place, and the whole intent is resent each time
     * MSG_SERVICE_STATE_CHANGED is handled. onCreate replaces it with the last sticky copy, so
     * these values carry over when the service is recreated.
     */
    private Intent mServiceStateChangedIntent = new Intent("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
    /**
     * Target stored for the current dock key. It is null when undocked, when no target is set, or
     * when notifyTargetChanged drops a target that is not in the picker list.
     */
    private Target mTarget;
    /**
     * Set whenever an input to the picker list changes. ensurePickerListCache rebuilds when this
     * flag is set or when no cache exists, then clears it.
     */
    private boolean mPickerListCacheDirty;
    /**
     * Carried by the next PICKERLIST_UPDATED broadcast and cleared as soon as that broadcast is
     * built. It is raised only on dock, on restored dock state and on package changes.
     */
    private boolean mSuggestUpdatePickerListUI;
    /**
     * Raised by TYPE_SWITCHER_DISABLED. While it is set, a switcher request opens the app picker
     * instead of the stored target. doUndock and onDestroy clear it.
     */
    private boolean mSwitcherDisabled;
    /**
     * Toast shown for a popup flagged mAsToast. It is cancelled before any new popup is shown,
     * when the service should exit, and in onDestroy.
     */
    private Toast mNoticeToast;
    // KeepRunningServices
    private final HashMap<ServiceConnection, IBinder> mKeepRunningServices = new HashMap<ServiceConnection, IBinder>();
    // DockActionMapping
    private DockActionMapping mDockActionMapping;
    // ManuallyPump
    private QueryHandler mQueryHandler;
    // Power
    public DockPowerManager mDockPowerManager;
    // DockNotification
    private DockNotificationUpdater mNotificationUpdater;
    /**
     * Sound, ticker and text request that update() accumulates until MSG_UPDATE_NOTIFICATION
     * applies it. cleanNotification then resets it.
     */
    private DockNotificationInfo mNotificationInfo = new DockNotificationInfo();
    // Config
    private boolean mConfigUseConfiger;
    /**
     * These config flags are read from resources once, in onCreate. updateForContextChanged
     * reloads popups, action mapping and notification resources, but not these flags.
     */
    private boolean mConfigHandleLegacy;
    private boolean mConfigHandleLegacyAsNormal;
    private boolean mConfigLegacyHasNotification;
    private boolean mConfigNoActivityDefaultToHome;
    private boolean mConfigLockHomekeyToHomescreen;
    private boolean mConfigTargetNotInPickerAsNone;
    /**
     * Condition set that shouldBlockDockAction evaluates through ConditionLogic. When it is met, a
     * dock event is treated like an undock.
     */
    private String mConfigDockActionBlockCondition;

    /**
     * Construction order matters. mEventsHandler must exist before notifyTargetChanged and
     * notifyShouldExit run, because they reach SystemInfo and the HDMI manager through it.
     * mNotificationUpdater must exist before cleanNotification(true) or an exiting
     * notifyShouldExit calls cancel on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mConditionLogic = new ConditionLogic(this);
        mDockNoticePopupsManager = new DockNoticePopupsManager(this);
        mEventsHandler = new DockEventsHandler(this);
        mDockNoticePopupsManager.refresh(true);
        mQueryHandler = new QueryHandler(getContentResolver());

        // registerReceiver with a null receiver registers nothing and returns the current sticky
        // broadcast, if there is one. Copying it restores the state published before the service
        // was recreated, such as the POPUP_ID that refreshNoticePopupCache looks up a few lines
        // below.
        Intent intent = registerReceiver(null,
                new IntentFilter("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED"));
        if (intent != null)
            mServiceStateChangedIntent = new Intent(intent);

        mSwitcherDisabled = false;
        mTarget = null;
        // mTarget is null here and allowRefresh is false, so this call builds no picker list; it
        // only clears TARGET_LABEL and queues a state broadcast.
        notifyTargetChanged(false);
        cleanSystemInfoUpdate();
        cleanPickerListCache();
        mSuggestUpdatePickerListUI = false;
        cleanNoticePopup();
        // Reloads the popup named by the restored POPUP_ID into the static cache and queues a
        // NOTICEPOPUP_UPDATED broadcast.
        refreshNoticePopupCache();

        // Update config
        mConfigUseConfiger = getResources().getBoolean(R.bool.config_use_configer);
        mConfigHandleLegacy = getResources().getBoolean(R.bool.config_handle_legacy);
        mConfigHandleLegacyAsNormal = getResources().getBoolean(R.bool.config_handle_legacy_as_normal);
        mConfigLegacyHasNotification = getResources().getBoolean(R.bool.config_legacy_has_notification);
        mConfigNoActivityDefaultToHome = getResources().getBoolean(R.bool.config_no_activity_default_to_home);
        mConfigLockHomekeyToHomescreen = getResources().getBoolean(R.bool.config_lockhomekey_to_homescreen);
        mConfigTargetNotInPickerAsNone = getResources().getBoolean(R.bool.config_target_not_in_picker_as_none);
        mConfigDockActionBlockCondition = getResources().getString(R.string.config_dock_action_block_condition);

        mDockPowerManager = new DockPowerManager(this);

        // DockActionMapping
        mDockActionMapping = (new DockActionMappingParser(this)).getActionMapping();

        // DockNotification
        mNotificationUpdater = new DockNotificationUpdater(this);
        // Drops any pending notification request and cancels a notification that may still be
        // shown.
        cleanNotification(true);

        // SHOULD_EXIT becomes true only when SystemInfo reports no valid docked state. In that
        // case the caches just set up are cleared again.
        notifyShouldExit(false);

        // Two filters are registered because the package actions carry a package: data URI, while
        // the external-applications broadcasts carry no data. A filter with a data scheme would
        // not match those dataless intents.
        IntentFilter packagefilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packagefilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packagefilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packagefilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packagefilter.addDataScheme("package");
        registerReceiver(mPackageReceiver, packagefilter);
        packagefilter = new IntentFilter();
        packagefilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        packagefilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(mPackageReceiver, packagefilter);

        DockHelper.validateHelper(this);
        mEventsHandler.start();

        // Binds every service listed in config_keep_running_service_uris for as long as this
        // service runs.
        attachKeepRunningServices();
    }

    @Override
    public void onDestroy() {
        // Cleanup below mirrors onCreate. Power usage is set back with the same call ALLOW_TIMEOUT
        // uses, and the events handler and package receiver are stopped first so no new events
        // arrive during teardown.
        super.onDestroy();

        mDockPowerManager.adjustPowerUsage(true);
        mSwitcherDisabled = false;

        mEventsHandler.stop();

        unregisterReceiver(mPackageReceiver);

        mTarget = null;
        cleanSystemInfoUpdate();
        cleanPickerListCache();
        mSuggestUpdatePickerListUI = false;

        // A state broadcast still queued at this point is handled synchronously, so listeners get
        // the final state before the service goes away. The queued copy is then removed so it is
        // not sent a second time.
        if (mHandler.hasMessages(MSG_SERVICE_STATE_CHANGED)) {
            mHandler.handleMessage(mHandler.obtainMessage(MSG_SERVICE_STATE_CHANGED));
            mHandler.removeMessages(MSG_SERVICE_STATE_CHANGED);
        }
        cleanNoticePopup();
        cleanNotification(true);
        if (mNoticeToast != null) {
            mNoticeToast.cancel();
            mNoticeToast = null;
        }

        // Unbinds every keep-running connection and empties the map.
        detachKeepRunningServices();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-create non-UI components for the new configuration.
        updateForContextChanged();
    }

    /**
     * The service is only ever started, never bound; all requests arrive through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Read once, up front. TYPE_TARGET uses it to build the dock key, and
        // TYPE_TARGET_START_CURRENT checks mInvalidDock on it.
        SystemInfo systemInfo = getSystemInfo();

        if (intent != null) {
            if ("com.motorola.dockservice.action.DOCK_SERVICE".equals(intent.getAction())) {
                int type = intent.getIntExtra("com.motorola.dockservice.extra.SERVICE_TYPE", 0);
                switch (type) {
                    // mEventsHandler
                    case TYPE_ENSURE:
                        // The wrapped event intent is forwarded to the events handler. A
                        // BOOT_COMPLETED payload is not forwarded; delivering it only starts the
                        // service.
                        Parcelable p = intent
                                .getParcelableExtra("com.motorola.dockservice.extra.SERVICE_DATA");
                        if (p instanceof Intent) {
                            Intent it = (Intent) p;
                            String action = it.getAction();
                            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                                mEventsHandler.handleEvent(it);
                            }
                        }
                        break;

                    case TYPE_SEND_SYSTEMINFO:
                        sendSystemInfoUpdatedIntent();
                        break;

                    // Decodes the string and stores the target under the current dock key through
                    // mQueryHandler. The static setTarget has already sent the launch broadcast
                    // from the caller's side.
                    case TYPE_TARGET:
                        String string = intent
                                .getStringExtra("com.motorola.dockservice.extra.SERVICE_DATA");
                        Target target = DockTarget.stringToTarget(string);
                        DockTarget.setTarget(this, getTargetKey(systemInfo), target, mQueryHandler);
                        break;

                    // allowTimeout true forces SHOULD_EXIT whatever the dock state, which also
                    // clears label, popup, picker list and notification.
                    case TYPE_FORCE_EXIT:
                        notifyShouldExit(true);
                        break;

                    // Example: fromSwitcher true, lock-to-home false, switcher disabled true: the
                    // app picker opens. With lock-to-home true the home screen always wins. When
                    // fromSwitcher is false, none of the flags matter and startCurrentTarget(true)
                    // runs.
                    case TYPE_TARGET_START_CURRENT:
                        // parseBoolean returns false for null, so a missing data string counts as
                        // a request that did not come from the switcher.
                        boolean fromSwitcher = Boolean.parseBoolean(intent
                                .getStringExtra("com.motorola.dockservice.extra.SERVICE_DATA"));
                        if (fromSwitcher
                                && (mConfigLockHomekeyToHomescreen || mSwitcherDisabled || systemInfo.mInvalidDock)) {
                            if (mConfigLockHomekeyToHomescreen) {
                                startActivityForIntent(sDefaultTargetHome);
                            } else {
                                startActivityForIntent(sDefaultTarget);
                            }

                        } else {
                            startCurrentTarget(true);
                        }
                        break;

                    // Launches the decoded target once without storing it. If decoding yields
                    // null, startTarget does nothing.
                    case TYPE_TARGET_START:
                        string = intent
                                .getStringExtra("com.motorola.dockservice.extra.SERVICE_DATA");
                        target = DockTarget.stringToTarget(string);
                        startTarget(target);
                        break;

                    // TYPE_CONFIG and TYPE_PICKER both refresh the label with allowRefresh true
                    // first. When there is no target, that builds the picker list before the
                    // configer or picker activity starts.
                    case TYPE_CONFIG:
                        notifyTargetChanged(true);
                        startConfigOrPicker(true);
                        break;

                    case TYPE_SETTINGS:
                        startActivityForAction("com.motorola.dockservice.action.DOCK_SETTINGS", null);
                        break;

                    case TYPE_NOTIFICATION_SETTINGS:
                        startActivityForAction("com.motorola.dockservice.action.DOCK_NOTIFICATION", null);
                        break;

                    case TYPE_PICKER:
                        notifyTargetChanged(true);
                        startConfigOrPicker(false);
                        break;

                    // The sound, ticker and text values come from a wrapped Intent in SERVICE_DATA
                    // when one is present, and otherwise from the service intent's own extras.
                    case TYPE_UPDATE_NOTIFICATION:
                        p = intent.getParcelableExtra("com.motorola.dockservice.extra.SERVICE_DATA");
                        boolean wantSound;
                        boolean wantTicker;
                        String tickerString;
                        if (p instanceof Intent) {
                            Intent it = (Intent) p;
                            wantSound = it.getBooleanExtra(
                                    "com.motorola.dockservice.extra.NOTIFICATION_SOUND", false);
                            wantTicker = it.getBooleanExtra(
                                    "com.motorola.dockservice.extra.NOTIFICATION_TICKER", false);
                            tickerString = it
                                    .getStringExtra("com.motorola.dockservice.extra.NOTIFICATION_TICKER");
                        } else {
                            wantSound = intent.getBooleanExtra(
                                    "com.motorola.dockservice.extra.NOTIFICATION_SOUND", false);
                            wantTicker = intent.getBooleanExtra(
                                    "com.motorola.dockservice.extra.NOTIFICATION_TICKER", false);
                            tickerString = intent
                                    .getStringExtra("com.motorola.dockservice.extra.NOTIFICATION_TICKER");
                        }
                        mNotificationInfo.update(wantSound, wantTicker, tickerString);
                        scheduleUpdateNotification();
                        break;

                    // Started directly rather than through startActivityForAction, so the action
                    // mapping and SystemInfo extras do not apply, unlike TYPE_SETTINGS.
                    case TYPE_SETTINGS_EXTERNAL:
                        startActivitySafely(this, new Intent("com.motorola.dockservice.action.EXTERNAL_DOCK_SETTINGS"));
                        break;

                    // Schedules the rebuild 100 ms later instead of running it now. Whether a
                    // rebuild happens still depends on the dirty flag.
                    case TYPE_ENSURE_PICKERLIST:
                        scheduleEnsurePickerListCache();
                        break;

                    // TYPE_SWITCHER_DISABLED and TYPE_SWITCHER_ENABLED differ only in the flag. In
                    // both, the data string becomes the notification text, with no sound and no
                    // ticker.
                    case TYPE_SWITCHER_DISABLED:
                        mSwitcherDisabled = true;
                        mNotificationInfo.update(false, false, intent
                                .getStringExtra("com.motorola.dockservice.extra.SERVICE_DATA"));
                        scheduleUpdateNotification();
                        break;

                    case TYPE_SWITCHER_ENABLED:
                        mSwitcherDisabled = false;
                        mNotificationInfo.update(false, false, intent
                                .getStringExtra("com.motorola.dockservice.extra.SERVICE_DATA"));
                        scheduleUpdateNotification();
                        break;

                    default:
                        break;
                }

            } else if ("com.motorola.dockservice.action.ALLOW_TIMEOUT".equals(intent.getAction())) {
                mDockPowerManager.adjustPowerUsage(true);
            } else {
                // Every other action is passed to the events handler as a raw event.
                mEventsHandler.handleEvent(intent);
            }
        }

        // START_STICKY lets the system restart the service with a null intent after it is killed,
        // which is why the intent is null-checked above.
        return START_STICKY;
    }

    // ***************************************************************************************************
    // Public API
    // ***************************************************************************************************

    /**
     * Start dock service to handle event
     *
     * @param context
     *        Context
     * @param intent
     *        Intent to handle
     */
    public static void ensureService(Context context, Intent intent) {
        startDockService(context, TYPE_ENSURE, intent, null);
    }

    /**
     * The launch broadcast is sent from the caller's context right away, before the service has
     * stored the target. A null target is still sent for storage, but no broadcast is made.
     */
    public static void setTarget(Context context, Target target) {
        startDockService(context, TYPE_TARGET, null, DockTarget.targetToString(target));
        if (target != null) {
            notifyTargetLaunchOnDocked(context, target);
        }
    }

    /**
     * The flag travels as the string "true" or "false" and is parsed back in onStartCommand.
     */
    public static void startCurrentTarget(Context context, boolean fromSwitcher) {
        startDockService(context, TYPE_TARGET_START_CURRENT, null, String.valueOf(fromSwitcher));
    }

    public static void startTarget(Context context, Target target) {
        startTarget(context, target, true);
    }

    /**
     * isNormalTarget false suppresses the DOCK_MODE_LAUNCHED broadcast, so listeners are not told
     * about this launch.
     */
    public static void startTarget(Context context, Target target, boolean isNormalTarget) {
        startDockService(context, TYPE_TARGET_START, null, DockTarget.targetToString(target));
        if (isNormalTarget && target != null) {
            notifyTargetLaunchOnDocked(context, target);
        }
    }

    public static void startAppPicker(Context context) {
        startDockService(context, TYPE_PICKER, null, null);
    }

    public static void ensurePickerList(Context context) {
        startDockService(context, TYPE_ENSURE_PICKERLIST, null, null);
    }

    /**
     * Groups the target's action intents by kind into DOCK_MODE_LAUNCHED, leaving out INACTION
     * intents. Example: actions [activity A, service S, INACTION activity] give ACTIVITIES [A] and
     * SERVICES [S], with no BROADCASTS extra. A null target sends the intent with no lists, which
     * onUndocked uses to replace the sticky content. A target with only null or INACTION intents
     * sends nothing, so the previous sticky broadcast stays.
     */
    private static void notifyTargetLaunchOnDocked(Context context, Target target) {
        Intent intent = new Intent("com.motorola.dockservice.action.DOCK_MODE_LAUNCHED");
        boolean toNotify = true;
        if (target != null) {
            toNotify = false;
            ArrayList<Intent> activities = new ArrayList<Intent>();
            ArrayList<Intent> services = new ArrayList<Intent>();
            ArrayList<Intent> broadcasts = new ArrayList<Intent>();
            int nActions = target.mActions.size();
            for (int n = 0; n < nActions; n++) {
                DockTarget.Action ta = target.mActions.get(n);
                if (ta != null
                        && ta.mIntent != null
                        && !"com.motorola.dockservice.action.INACTION".equals(ta.mIntent.getAction())) {
                    if (ta.mIsService) {
                        services.add(ta.mIntent);
                    } else if (ta.mIsBroadcast) {
                        broadcasts.add(ta.mIntent);
                    } else {
                        activities.add(ta.mIntent);
                    }
                }
            }
            if (!activities.isEmpty()) {
                intent.putParcelableArrayListExtra("com.motorola.dockservice.extra.DOCK_MODE_ACTIVITIES", activities);
                toNotify = true;
            }
            if (!services.isEmpty()) {
                intent.putParcelableArrayListExtra("com.motorola.dockservice.extra.DOCK_MODE_SERVICES", services);
                toNotify = true;
            }
            if (!broadcasts.isEmpty()) {
                intent.putParcelableArrayListExtra("com.motorola.dockservice.extra.DOCK_MODE_BROADCASTS", broadcasts);
                toNotify = true;
            }
        }
        if (toNotify) {
            // Sent sticky, so receivers registered later still see the last set of launched
            // intents.
            sendBroadcastSafely(context, intent, true);
        }
    }

    // ***************************************************************************************************
    // Safe API
    // ***************************************************************************************************

    /**
     * Start dock service with specific parameters
     *
     * @param context
     *        Context
     * @param serviceType
     *        Service type, see {@link com.motorola.dockservice.DockService}
     * @param intent
     *        Intent to deliver as service data
     * @param string
     *        String to deliver as service data, used when intent is null
     */
    public static void startDockService(Context context, int serviceType, Intent intent,
            String string) {
        // Called before the service intent is built, with the wrapped intent, which may be null.
        DockEventsHandler.notifyServiceStart(intent);

        Intent serviceIntent = new Intent("com.motorola.dockservice.action.DOCK_SERVICE");
        // Limits delivery to this app's own package.
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.putExtra("com.motorola.dockservice.extra.SERVICE_TYPE", serviceType);
        // The wrapped intent takes precedence over the string. When both are null, no SERVICE_DATA
        // extra is added.
        if (intent != null) {
            serviceIntent.putExtra("com.motorola.dockservice.extra.SERVICE_DATA", intent);
        } else if (string != null) {
            serviceIntent.putExtra("com.motorola.dockservice.extra.SERVICE_DATA", string);
        }
        startServiceSafely(context, serviceIntent);
    }

    /**
     * Start activity safely
     */
    public static void startActivitySafely(Context context, Intent intent) {
        // Null context or intent is silently ignored. When DockHelper is valid, it starts the
        // activity instead.
        if (context == null || intent == null) {
            return;
        }

        if (DockHelper.isHelperValid()) {
            DockHelper.startActivity(context, intent);
        } else {
            // The intent is copied, so shared intents such as sDefaultTarget do not collect flags
            // across calls. NEW_TASK is required because the context here is usually a service
            // rather than an activity.
            Intent newIntent = new Intent(intent);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                context.startActivity(newIntent);
            } catch (Exception ex) {
                Log.e("DockService", "Failed to start activity due to " + ex);
            }
        }
    }

    public static void startServiceSafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // Any exception from startService is logged and swallowed, so a failing start never
        // propagates to the caller.
        try {
            context.startService(intent);
        } catch (Exception ex) {
            Log.e("DockService", "Failed to start service due to " + ex);
        }
    }

    public static void stopServiceSafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        try {
            context.stopService(intent);
        } catch (Exception ex) {
            Log.e("DockService", "Failed to stop service due to " + ex);
        }
    }

    /**
     * Send broadcast safely
     *
     * @param context
     *        Context
     * @param intent
     *        Intent to broadcast
     * @param sticky
     *        Used sticky broadcast
     */
    public static void sendBroadcastSafely(Context context, Intent intent, boolean sticky) {
        if (context == null || intent == null) {
            return;
        }

        try {
            // The copy keeps FLAG_RECEIVER_REPLACE_PENDING off the caller's intent, such as the
            // reused mServiceStateChangedIntent. With that flag, a still-pending broadcast that
            // matches the same intent is replaced instead of delivered twice.
            Intent it = new Intent(intent);
            it.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
            if (sticky) {
                context.sendStickyBroadcast(it);
            } else {
                context.sendBroadcast(it);
            }
        } catch (Exception ex) {
            Log.e("DockService", "Failed to send broadcast due to " + ex);
        }
    }

    /**
     * Get dock/target key by systemInfo
     *
     * @param systemInfo
     *        SystemInfo
     * @return
     *        Target key
     */
    public static String getTargetKey(SystemInfo systemInfo) {
        // Builds "<dockId>#<dockProp>" and leaves the id part empty when mDockId is null. Example:
        // id "D1" with a prop that prints as 2 gives "D1#2"; a null id with the same prop gives
        // "#2". A null systemInfo gives a null key.
        String key = null;
        if (systemInfo != null) {
            StringBuilder sb = new StringBuilder("");
            if (systemInfo.mDockId != null) {
                sb.append(systemInfo.mDockId);
            }
            sb.append("#");
            sb.append(systemInfo.mDockProp);
            key = sb.toString();
        }
        return key;
    }
    // ***************************************************************************************************
    // Inner API
    // ***************************************************************************************************
    public SystemInfo getSystemInfo() {
        // Returns the events handler's SystemInfo object itself. The on* hooks write
        // mDockActionBlocked directly on it.
        return mEventsHandler.getSystemInfo();
    }

    public ConditionLogic getConditionLogic() {
        return mConditionLogic;
    }

    public HDMIManager getHDMIManager() {
        return mEventsHandler.getHDMIManager();
    }

    public BluetoothManager getBluetoothManager() {
        return mEventsHandler.getBluetoothManager();
    }

    public DockNoticePopupsManager getDockNoticePopupsManager() {
        return mDockNoticePopupsManager;
    }

    /**
     * Reads the label last written to the state intent: null when exiting or when there is no
     * target, and "" when the target has no title.
     */
    public CharSequence getTargetLabel() {
        return mServiceStateChangedIntent
                .getCharSequenceExtra("com.motorola.dockservice.extra.TARGET_LABEL");
    }

    /**
     * Returns the shared cache object, not a copy. The lock only makes the reference read
     * consistent; its fields can still change afterwards.
     */
    public static PickerListCache getPickerListCache() {
        synchronized (sPickerListLock) {
            return sPickerListCache;
        }
    }

    public static NoticePopup getNoticePopupFromCache() {
        synchronized (sNoticePopupLock) {
            return sNoticePopupCache;
        }
    }

    // ***************************************************************************************************
    // Private API
    // ***************************************************************************************************

    boolean shouldBlockDockAction() {
        // Evaluates the configured block condition set through ConditionLogic, with false as the
        // second argument.
        return getConditionLogic().isConditionSetMeet(mConfigDockActionBlockCondition, false);
    }

    /**
     * Restores state like onDocked but launches nothing and forces no user activity. The
     * notification is updated without sound or ticker.
     */
    void onRestoreDockedState() {
        SystemInfo systemInfo = getSystemInfo();
        systemInfo.mDockActionBlocked = shouldBlockDockAction();
        if (systemInfo.mDockActionBlocked) {
            doUndock();
        } else {
            scheduleSendSystemInfo();
            notifyShouldExit(false);
            mPickerListCacheDirty = true;
            mSuggestUpdatePickerListUI = true;
            scheduleEnsurePickerListCache();
            mTarget = DockTarget.getTarget(this, DockService.getTargetKey(systemInfo));
            notifyTargetChanged(true);
            mNotificationInfo.update(false, false, "ondocked");
            scheduleUpdateNotification();
        }
    }

    /**
     * Only republishes SHOULD_EXIT; target and caches stay as they are.
     */
    void onDetectingInvalidDock() {
        notifyShouldExit(false);
    }

    void onInvalidDock() {
        doUndock();
    }

    /**
     * The block flag is computed first and previous dock state is cleared. Then the target for the
     * new dock key is loaded, the label and notification are refreshed, and the configer, picker
     * or target is launched.
     */
    void onDocked() {
        SystemInfo systemInfo = getSystemInfo();
        systemInfo.mDockActionBlocked = shouldBlockDockAction();

        doUndock();

        if (systemInfo.mDockActionBlocked) {
            doUndock();
        } else {
            scheduleSendSystemInfo();

            // Update
            boolean handleIt = systemInfo.mIsLegacy ? (mConfigHandleLegacy && mConfigHandleLegacyAsNormal) : true;
            // Legacy docks trigger forceUserActivity only when they are handled as normal docks.
            // Example: legacy with handle-legacy true but as-normal false gives handleIt false; a
            // non-legacy dock always gives true.
            if (systemInfo.mDocked && handleIt) {
                DockHelper.forceUserActivity(this);
            }

            // Marks the picker list dirty and schedules a rebuild 100 ms later.
            // notifyTargetChanged just below rebuilds at once when a target exists.
            mPickerListCacheDirty = true;
            mSuggestUpdatePickerListUI = true;
            scheduleEnsurePickerListCache();

            mTarget = DockTarget.getTarget(this, getTargetKey(systemInfo));
            notifyTargetChanged(true);
            mNotificationInfo.update(true, true, "ondocked");
            scheduleUpdateNotification();

            // Launch configer or picker if there is no target, otherwise the target
            startConfigerOrTarget();

            // Whether need validate
            boolean needValidate = (mTarget != null && TargetsValidator
                    .targetNeedValidate(mTarget));

            // Notify the launch only for targets that need no validation
            if (mTarget != null && !needValidate) {
                // Targets that need validation get no launch broadcast from this path.
                notifyTargetLaunchOnDocked(this, mTarget);
            }

            // When the general check returns false and the current target needs validation, that
            // target is checked on its own.
            if (TargetsValidator.checkTargets(this, null) == false && needValidate) {
                TargetsValidator.checkTargets(this, new Target[] {
                    mTarget
                });
            }
        }
    }

    /**
     * Clears the target, releases DockHelper and replaces the sticky launch broadcast with an
     * empty one. The service stops itself once SystemInfo reports no valid docked state, with
     * HDMI-only allowance taken into account.
     */
    void onUndocked() {
        doUndock();
        DockHelper.release(this);
        notifyTargetLaunchOnDocked(this, null);

        if (!getSystemInfo().isValidDockedState(getHDMIManager().allowHdmiOnly())) {
            stopSelf();
        }
    }

    /**
     * Legacy dock events are ignored unless config_handle_legacy is set; otherwise they follow the
     * normal dock path.
     */
    void onLegacyDocked() {
        if (mConfigHandleLegacy) {
            onDocked();
        }
    }

    /**
     * Example: value true with a toast popup gives HAS_POPUP false, POPUP_ID set, the popup cached
     * and a toast shown. value false gives HAS_POPUP false, POPUP_ID null and the cache cleared.
     * The state broadcast is queued before any toast or activity appears, and an older toast is
     * always cancelled first.
     */
    void onNoticePopup(boolean value, DockNoticePopups.NoticePopup noticePopup) {
        boolean hasPopup = value && noticePopup != null;
        boolean asToast = noticePopup != null && noticePopup.mAsToast;
        mServiceStateChangedIntent.putExtra("com.motorola.dockservice.extra.HAS_POPUP", hasPopup && !asToast);
        mServiceStateChangedIntent.putExtra("com.motorola.dockservice.extra.POPUP_ID",
                hasPopup ? noticePopup.mId : null);
        notifyServiceStateChanged();
        if (mNoticeToast != null) {
            mNoticeToast.cancel();
            mNoticeToast = null;
        }
        setNoticePopupToCache(hasPopup ? noticePopup : null);
        if (hasPopup) {
            if (asToast) {
                mNoticeToast = Toast.makeText(this, noticePopup.mMessage, Toast.LENGTH_LONG);
                mNoticeToast.show();
            } else {
                startActivityForAction("com.motorola.dockservice.action.DOCK_SHOW_NOTICE_POPUP", noticePopup);
            }
        }
    }

    /**
     * The block flag and condition map are refreshed before the picker rebuild is scheduled, so
     * the rebuild filters against current conditions. The notification is rescheduled only when
     * the updater allows it.
     */
    void onSystemInfoUpdated() {
        mDockPowerManager.adjustPowerUsage(false);
        getSystemInfo().mDockActionBlocked = shouldBlockDockAction();
        getConditionLogic().refreshConditionMap(getSystemInfo());
        scheduleSendSystemInfo();

        mPickerListCacheDirty = true;
        scheduleEnsurePickerListCache();

        if (mNotificationUpdater.canUpdate()) {
            scheduleUpdateNotification();
        }
    }

    void onTargetChanged() {
        handleTargetChanged();
    }

    /**
     * The picker list is marked dirty, so notifyTargetChanged(false) rebuilds it at once when a
     * target exists and recomputes the label from the rebuilt list.
     */
    private void updateForContextChanged() {
        mDockNoticePopupsManager.refresh(true);
        mDockActionMapping = (new DockActionMappingParser(this)).getActionMapping();
        refreshNoticePopupCache();
        mNotificationUpdater.refresh();

        mPickerListCacheDirty = true;
        scheduleEnsurePickerListCache();

        notifyTargetChanged(false);
        scheduleUpdateNotification();
    }

    /**
     * Clears only the in-memory target; the target stored for the dock key is untouched. It also
     * re-enables the switcher and republishes the exit state.
     */
    private void doUndock() {
        mTarget = null;
        notifyTargetChanged(false);
        mSwitcherDisabled = false;
        notifyShouldExit(false);
    }

    /**
     * Drops a pending SYSTEMINFO_CHANGED broadcast without sending it.
     */
    private void cleanSystemInfoUpdate() {
        mHandler.removeMessages(MSG_SEND_SYSTEMINFO_UPDATED);
    }

    /**
     * Queues the broadcast only while docked in a valid state; otherwise any pending one is
     * dropped. scheduleUpdateNotification and scheduleEnsurePickerListCache follow the same rule.
     */
    private void scheduleSendSystemInfo() {
        if (getSystemInfo().isValidDockedState(getHDMIManager().allowHdmiOnly())) {
            if (!mHandler.hasMessages(MSG_SEND_SYSTEMINFO_UPDATED)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_SYSTEMINFO_UPDATED));
            }
        } else {
            mHandler.removeMessages(MSG_SEND_SYSTEMINFO_UPDATED);
        }
    }

    /**
     * Sent as a normal, non-sticky broadcast. The pending message is removed afterwards, because a
     * direct TYPE_SEND_SYSTEMINFO call has already done its work.
     */
    private void sendSystemInfoUpdatedIntent() {
        Intent intent = new Intent("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED");
        intent.putExtra("com.motorola.dockservice.extra.SYSTEMINFO", getSystemInfo());
        sendBroadcastSafely(this, intent, false);
        cleanSystemInfoUpdate();
    }

    /**
     * shouldExit = allowTimeout || no valid docked state. Example: undocked with allowTimeout
     * false gives true, so label and popup extras are cleared and every cache and notification is
     * dropped. A state broadcast is queued in both cases.
     */
    private void notifyShouldExit(boolean allowTimeout) {
        boolean shouldExit = allowTimeout || !getSystemInfo()
                .isValidDockedState(getHDMIManager().allowHdmiOnly());
        mServiceStateChangedIntent.putExtra("com.motorola.dockservice.extra.SHOULD_EXIT", shouldExit);
        if (shouldExit) {
            mServiceStateChangedIntent
                    .putExtra("com.motorola.dockservice.extra.TARGET_LABEL", (CharSequence) null);
            mServiceStateChangedIntent.putExtra("com.motorola.dockservice.extra.HAS_POPUP", false);
            mServiceStateChangedIntent.putExtra("com.motorola.dockservice.extra.POPUP_ID", (String) null);

            cleanNoticePopup();
            cleanSystemInfoUpdate();
            cleanPickerListCache();
            cleanNotification(true);

            if (mNoticeToast != null) {
                mNoticeToast.cancel();
                mNoticeToast = null;
            }
        }
        notifyServiceStateChanged();
    }

    /**
     * lazyCancel true also cancels the notification on screen. false only discards the pending
     * request, which updateNotification uses after the request has been applied.
     */
    private void cleanNotification(boolean lazyCancel) {
        mHandler.removeMessages(MSG_UPDATE_NOTIFICATION);
        mNotificationInfo.reset();
        if (lazyCancel) {
            mNotificationUpdater.cancel();
        }
    }

    private void scheduleUpdateNotification() {
        if (getSystemInfo().isValidDockedState(getHDMIManager().allowHdmiOnly())) {
            if (!mHandler.hasMessages(MSG_UPDATE_NOTIFICATION)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_NOTIFICATION));
            }
        } else {
            mHandler.removeMessages(MSG_UPDATE_NOTIFICATION);
        }
    }

    /**
     * A notification is shown for a non-legacy dock, for a legacy dock handled as normal or with
     * config_legacy_has_notification, or for a valid HDMI-only state whose manager asks for one;
     * otherwise it is cancelled. Outside a valid docked state nothing is shown or cancelled here.
     * In every case the pending request is reset.
     */
    private void updateNotification(DockNotificationInfo notificationInfo) {
        SystemInfo systemInfo = getSystemInfo();
        boolean allowHdmiOnly = getHDMIManager().allowHdmiOnly();
        if (systemInfo.isValidDockedState(allowHdmiOnly)) {
            boolean cableDockedHasNotification = systemInfo.mDocked && !systemInfo.mIsLegacy;
            boolean legacyHasNotification = systemInfo.mDocked && systemInfo.mIsLegacy && mConfigHandleLegacy
                    && (mConfigHandleLegacyAsNormal || mConfigLegacyHasNotification);
            boolean hdmiOnlyHasNotification = systemInfo.isValidHdmiOnlyState(allowHdmiOnly) && getHDMIManager().needNotification();

            if (cableDockedHasNotification || legacyHasNotification || hdmiOnlyHasNotification) {
                mNotificationUpdater.update(notificationInfo);
            } else {
                mNotificationUpdater.cancel();
            }
        }
        cleanNotification(false);
    }

    private void handleTargetChanged() {
        // Target changes are ignored while docked to an invalid dock
        SystemInfo systemInfo = getSystemInfo();

        // The two targets are compared by reference first, so two nulls count as the same target.
        // A non-empty target is relaunched even when it is unchanged.
        if (!systemInfo.mInvalidDock) {
            DockTarget.Target target = DockTarget.getTarget(this, getTargetKey(systemInfo));
            boolean isTargetSame = (target == mTarget || (target != null && target.equals(mTarget)));
            mTarget = target;
            // Only notify when the target actually changed
            if (!isTargetSame) {
                notifyTargetChanged(false);
                scheduleUpdateNotification();
            }

            // Start the new target if it is not empty
            if (!DockTarget.isTargetEmpty(mTarget)) {
                startCurrentTarget(false);
            }
        }
    }

    /**
     * The existing cache receives the current target before any rebuild, so readers see the change
     * at once. A null target builds the picker list only when allowRefresh is set.
     */
    private void notifyTargetChanged(boolean allowRefresh) {
        Target target = mTarget;
        CharSequence label = null;

        PickerListCache pickerListCache = getPickerListCache();
        if (pickerListCache != null) {
            pickerListCache.mTarget = target;
        }

        if (target != null) {
            // Anyway, it is safe to refresh cache here
            pickerListCache = ensurePickerListCache();
            // Looks up the target's title in the picker list. Example: target missing from the
            // list with target-not-in-picker-as-none true gives mTarget null and TARGET_LABEL
            // null; with that flag false it keeps the target with label "".
            DockPickerList.Entry entry = DockPickerPumper.getDisplayInfoForTarget(this,
                    target, pickerListCache.mDockPickerList,
                    mConfigTargetNotInPickerAsNone);
            label = entry != null ? entry.mTitle : null;
            if (label == null) {
                label = "";
            }
            // Update target
            if (mConfigTargetNotInPickerAsNone && entry == null) {
                mTarget = null;
                pickerListCache.mTarget = mTarget;
                label = null;
            }
        } else if (allowRefresh) {
            ensurePickerListCache();
        }

        mServiceStateChangedIntent.putExtra("com.motorola.dockservice.extra.TARGET_LABEL", label);
        notifyServiceStateChanged();
    }

    /**
     * Queued at the front, so the state broadcast goes out ahead of other pending messages.
     * Because the handler reads the intent only when it runs, several calls in a row send one
     * broadcast carrying the latest extras.
     */
    private void notifyServiceStateChanged() {
        if (!mHandler.hasMessages(MSG_SERVICE_STATE_CHANGED)) {
            mHandler.sendMessageAtFrontOfQueue(mHandler
                    .obtainMessage(MSG_SERVICE_STATE_CHANGED));
        }
    }

    // ***************************************************************************************************
    // Models
    // ***************************************************************************************************
    private void startConfigerOrTarget() {
        // With no stored target the configer or picker opens; otherwise the target is launched,
        // not as a switcher request.
        if (mTarget == null) {
            startConfigOrPicker(true);
        } else {
            startCurrentTarget(false);
        }
    }

    /**
     * Example: legacy dock with handle-legacy false gives no activity. Legacy dock handled but not
     * as normal gives LEGACY_APP_PICKER. Legacy dock handled as normal keeps CONFIG or APP_PICKER
     * as chosen by allowConfig. A non-legacy dock with allowConfig true and use-configer false
     * gives APP_PICKER.
     */
    private void startConfigOrPicker(boolean allowConfig) {
        String action = allowConfig ? "com.motorola.dockservice.action.DOCK_CONFIG"
                : "com.motorola.dockservice.action.DOCK_APP_PICKER";
        boolean isLegacy = getSystemInfo().mIsLegacy;
        if (isLegacy) {
            if (mConfigHandleLegacy) {
                if (!mConfigHandleLegacyAsNormal) {
                    action = "com.motorola.dockservice.action.DOCK_LEGACY_APP_PICKER";
                }
            } else {
                action = null;
            }
        } else {
            if (allowConfig && !mConfigUseConfiger) {
                action = "com.motorola.dockservice.action.DOCK_APP_PICKER";
            }
        }

        if (action != null) {
            startActivityForAction(action, null);
        }
    }

    /**
     * A fallback activity is opened only for a switcher request with
     * config_no_activity_default_to_home set, and only when there is no target or the target
     * started no activity. mSpecailCable always chooses home. Otherwise no target chooses home
     * when sys.SystemMode equals the listed value and the picker otherwise, while a target that
     * launched no activity chooses home.
     */
    private void startCurrentTarget(boolean fromSwitcher) {
        boolean needDefault = mTarget == null ? true : startTarget(mTarget);
        if (needDefault && fromSwitcher && mConfigNoActivityDefaultToHome) {
            if (getSystemInfo().mSpecailCable) {
                startActivityForIntent(sDefaultTargetHome);
            } else {
                if (mTarget == null) {
                    final String value = SystemProperties.get("sys.SystemMode");
                    if ("RM_SM_DOCKED".equals(value)) {
                        startActivityForIntent(sDefaultTargetHome);
                    } else {
                        startActivityForIntent(sDefaultTarget);
                    }
                } else {
                    startActivityForIntent(sDefaultTargetHome);
                }
            }
        }
    }

    // Start target, return whether no activity has been launched
    private boolean startTarget(Target target) {
        // Any non-null activity intent counts as launched, including INACTION ones. Example:
        // actions [service S, INACTION activity] start S, open nothing and return false, so no
        // fallback follows.
        boolean needDefault = true;

        if (target != null) {
            int n = target.mActions.size();
            for (int i = 0; i < n; i++) {
                DockTarget.Action ta = target.mActions.get(i);
                if (ta != null) {
                    // Adjust power usage
                    if (ta.mIntent != null
                            && !"com.motorola.dockservice.action.ALLOW_TIMEOUT".equals(ta.mIntent.getAction())) {
                        // Every action except ALLOW_TIMEOUT calls adjustPowerUsage(false) before
                        // it runs; ALLOW_TIMEOUT actions leave power usage as it is.
                        mDockPowerManager.adjustPowerUsage(false);
                    }
                    // Start_service
                    if (ta.mIsService) {
                        if (ta.mIntent != null
                                && !"com.motorola.dockservice.action.INACTION".equals(ta.mIntent.getAction())) {
                            startServiceSafely(this, ta.mIntent);
                        }

                    } else if (ta.mIsBroadcast) {
                        if (ta.mIntent != null
                                && !"com.motorola.dockservice.action.INACTION".equals(ta.mIntent.getAction())) {
                            sendBroadcastSafely(this, ta.mIntent, false);
                        }

                    } else {
                        // Start_activity
                        if (ta.mIntent != null) {
                            needDefault = false;
                            if (!"com.motorola.dockservice.action.INACTION".equals(ta.mIntent.getAction())) {
                                startActivityForIntent(ta.mIntent);
                            }
                        }
                    }
                }
            }
        }

        return needDefault;
    }

    private void startActivityForIntent(Intent intent) {
        if (intent != null) {
            startActivitySafely(this, intent);
        }
    }

    /**
     * The default intent always carries SYSTEMINFO and EXTRADATA. A mapped action replaces it with
     * a copy of the mapped intent, which gets SYSTEMINFO only when mNeedSystemInfo is set. When
     * the mapping resolves to INACTION, nothing starts.
     */
    private void startActivityForAction(String action, Parcelable parcelable) {
        if (action != null) {
            SystemInfo systemInfo = getSystemInfo();
            Intent realIntent = new Intent(action);
            realIntent.putExtra("com.motorola.dockservice.extra.SYSTEMINFO", systemInfo);
            realIntent.putExtra("com.motorola.dockservice.extra.EXTRADATA", parcelable);
            DockActionMapping.Action ma = mDockActionMapping.mActionMapping.get(action);
            if (ma != null && ma.mIntent != null) {
                realIntent = new Intent(ma.mIntent);
                if (ma.mNeedSystemInfo) {
                    realIntent.putExtra("com.motorola.dockservice.extra.SYSTEMINFO", systemInfo);
                }
                realIntent.putExtra("com.motorola.dockservice.extra.EXTRADATA", parcelable);
            }

            if (!"com.motorola.dockservice.action.INACTION".equals(realIntent.getAction())) {
                startActivitySafely(this, realIntent);
            }
        }
    }

    // ***************************************************************************************************
    // Pickerlist pump
    // ***************************************************************************************************
    private void cleanPickerListCache() {
        // Both pending picker messages are removed, so no rebuild and no PICKERLIST_UPDATED
        // broadcast can follow the clean. Clearing the static reference also affects readers
        // outside this service.
        mHandler.removeMessages(MSG_ENSURE_PICKERLIST_CACHE);
        mHandler.removeMessages(MSG_UPDATE_PICKERLIST);
        mPickerListCacheDirty = false;
        synchronized (sPickerListLock) {
            sPickerListCache = null;
        }
    }

    private void scheduleEnsurePickerListCache() {
        if (getSystemInfo().isValidDockedState(getHDMIManager().allowHdmiOnly())) {
            if (!mHandler.hasMessages(MSG_ENSURE_PICKERLIST_CACHE)) {
                // The 100 ms delay, together with the hasMessages check, merges bursts of
                // requests, such as several package broadcasts, into one rebuild.
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(MSG_ENSURE_PICKERLIST_CACHE), 100L);
            }
        } else {
            mHandler.removeMessages(MSG_ENSURE_PICKERLIST_CACHE);
        }
    }

    private PickerListCache ensurePickerListCache() {
        // The pending ensure is removed because the work is being done now. The list is built
        // outside the lock and published under it. An update broadcast is queued only when a
        // rebuild happened, and a cache is always returned.
        mHandler.removeMessages(MSG_ENSURE_PICKERLIST_CACHE);

        PickerListCache pickerListCache = getPickerListCache();
        if (pickerListCache == null || mPickerListCacheDirty) {
            pickerListCache = new PickerListCache();
            boolean asLegacy = getSystemInfo().mIsLegacy
                    && !mConfigHandleLegacyAsNormal;
            pickerListCache.mDockPickerList = new DockPickerPumper(this)
                    .getPickerList(asLegacy, getConditionLogic());
            pickerListCache.mTarget = mTarget;

            synchronized (sPickerListLock) {
                sPickerListCache = pickerListCache;
            }
            mPickerListCacheDirty = false;
            if (!mHandler.hasMessages(MSG_UPDATE_PICKERLIST)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PICKERLIST));
            }
        }

        return pickerListCache;
    }

    // ***************************************************************************************************
    // NoticePopups
    // ***************************************************************************************************
    private void setNoticePopupToCache(NoticePopup np) {
        // Only the reference swap is locked; the popup object itself is shared as is.
        synchronized (sNoticePopupLock) {
            sNoticePopupCache = np;
        }
    }

    /**
     * Removes the pending update message and clears the cache, so listeners get no
     * NOTICEPOPUP_UPDATED broadcast for the cleared popup.
     */
    private void cleanNoticePopup() {
        mHandler.removeMessages(MSG_UPDATE_NOTICEPOPUP);
        setNoticePopupToCache(null);
    }

    private void refreshNoticePopupCache() {
        // Looks the popup up by the id stored in the state intent and always queues an update
        // broadcast afterwards.
        String noticePopupId = mServiceStateChangedIntent
                .getStringExtra("com.motorola.dockservice.extra.POPUP_ID");
        setNoticePopupToCache(mDockNoticePopupsManager.getNoticePopupById(noticePopupId));

        if (!mHandler.hasMessages(MSG_UPDATE_NOTICEPOPUP)) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_NOTICEPOPUP));
        }
    }

    // ***************************************************************************************************
    // KeepRunningService
    // ***************************************************************************************************
    private void attachKeepRunningServices() {
        // Each non-empty URI is parsed into an Intent; a URI that cannot be parsed is skipped
        // without logging. The connection is recorded with a null binder before binding.
        // BIND_AUTO_CREATE keeps the bound service alive while the binding lasts.
        String[] uris = getResources()
                .getStringArray(R.array.config_keep_running_service_uris);
        if (uris != null) {
            for (String uri : uris) {
                if (!TextUtils.isEmpty(uri)) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(uri, 0);
                    } catch (Exception e) {
                    }
                    if (intent != null) {
                        KeepRunningServiceConnection conn = new KeepRunningServiceConnection();
                        mKeepRunningServices.put(conn, null);
                        try {
                            bindService(intent, conn, Context.BIND_AUTO_CREATE);
                        } catch (Exception e) {
                            Log.e("DockService", "Failed to bind keep-running service due to "
                                    + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unbinds every recorded connection and logs failures instead of stopping on them, so the
     * remaining connections are still unbound before the map is cleared.
     */
    private void detachKeepRunningServices() {
        Iterator<ServiceConnection> iter = mKeepRunningServices.keySet().iterator();
        while (iter.hasNext()) {
            ServiceConnection conn = iter.next();
            if (conn != null) {
                try {
                    unbindService(conn);
                } catch (Exception e) {
                    Log.e("DockService",
                            "Failed to unbind keep-running service due to " + e);
                }
            }
        }
        mKeepRunningServices.clear();
    }

    /**
     * Records the binder for its own key on connect and resets it to null on disconnect, keeping
     * the key so detach still unbinds it.
     */
    private class KeepRunningServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mKeepRunningServices.put(this, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mKeepRunningServices.put(this, null);
        }
    }

    // ***************************************************************************************************
    // Receivers
    // ***************************************************************************************************
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        // Any add, remove, replace or change of a package, and external storage apps becoming
        // available or unavailable, marks the picker list dirty and schedules a rebuild. The next
        // list broadcast then suggests a UI update.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    || Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {

                DockHelper.validateHelper(DockService.this);

                mPickerListCacheDirty = true;
                mSuggestUpdatePickerListUI = true;
                scheduleEnsurePickerListCache();
            }
        }
    };

    // ***************************************************************************************************
    // Handler
    // ***************************************************************************************************
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Also handles the direct call from onDestroy, which passes a freshly obtained
            // message.
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case MSG_ENSURE_PICKERLIST_CACHE:
                    ensurePickerListCache();
                    // A pending update message here means a rebuild has just happened, so the
                    // label is recomputed from the new list and the notification is rescheduled.
                    if (mHandler.hasMessages(MSG_UPDATE_PICKERLIST)) {
                        notifyTargetChanged(false);
                        scheduleUpdateNotification();
                    }
                    break;

                case MSG_UPDATE_PICKERLIST:
                    Intent pi = new Intent("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED");
                    pi.putExtra("com.motorola.dockservice.extra.SUGGEST_UPDATE_PICKER_LIST_UI",
                            mSuggestUpdatePickerListUI);
                    // The flag is consumed by this broadcast, so later rebuilds without a new
                    // trigger send false.
                    mSuggestUpdatePickerListUI = false;
                    sendBroadcastSafely(DockService.this, pi, false);
                    break;

                case MSG_SERVICE_STATE_CHANGED:
                    // Sent sticky, so a late receiver still gets the current exit, label and popup
                    // state.
                    sendBroadcastSafely(DockService.this, mServiceStateChangedIntent, true);
                    break;

                case MSG_UPDATE_NOTIFICATION:
                    updateNotification(mNotificationInfo);
                    break;

                case MSG_UPDATE_NOTICEPOPUP:
                    Intent noticePopupIntent = new Intent("com.motorola.dockservice.action.DOCK_NOTICEPOPUP_UPDATED");
                    noticePopupIntent.putExtra("com.motorola.dockservice.extra.EXTRADATA", getNoticePopupFromCache());
                    sendBroadcastSafely(DockService.this, noticePopupIntent, false);
                    break;

                case MSG_SEND_SYSTEMINFO_UPDATED:
                    sendSystemInfoUpdatedIntent();
                    break;

                default:
                    break;
            }
        }
    };
}
