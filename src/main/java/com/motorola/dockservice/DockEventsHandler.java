/*
 * Turns battery, dock, power-toggle broadcasts and HDMI and Bluetooth callbacks into updates of
 * one shared SystemInfo, then informs DockService and the notice-popup manager. Vendor dock
 * intents are first rewritten into standard ACTION_DOCK_EVENT intents, so both kinds reach
 * handleDockEvent the same way. On a non-legacy dock, handleOnDockedNoticePopup walks the
 * on-docked popups. If a blocking one is unmet, a delayed handler message rechecks it later and
 * either completes docking or reports an invalid dock. Charger, HDMI or Bluetooth changes can run
 * that recheck early. start() registers the receiver and observer that stop() removes.
 */
package com.motorola.dockservice;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

public class DockEventsHandler {

    /**
     * What-code of the delayed invalid-dock recheck; its arg1 is 1 when the check was queued
     * during a restore and 0 otherwise.
     */
    private static final int MSG_CHECKINVALIDDOCK_ONDOCKED = 1;
    private DockService mService;
    private HDMIManager mHDMIManager;
    private BluetoothManager mBluetoothManager;
    /**
     * Condition-set name read once from resources; while it is met, a docked event whose dock id
     * and property equal the dock already recorded is ignored unless restoring.
     */
    private String mConfigDuplicatedDockedEventsPreventCondition;

    /**
     * Static so the flag set by notifyServiceStart is seen by the handler that start() later runs;
     * any dock event handled by handleDockEvent clears it.
     */
    private static final Object sPendingDockEventLock = new Object();
    private static boolean sHasPendingDockEvent = false;

    private final SystemInfo mSystemInfo = new SystemInfo();

    private DockNoticePopupsManager mDockNoticePopupsManager;
    private DockNoticePopups.NoticePopup mOnDockedPopup;
    /**
     * The queued recheck message and the popup it checks, kept so stop() and
     * shortcutInvalidDockChecking can run the check before its delay ends.
     */
    private Message mCheckInvalidDockOnDockedMessage;

    private final BroadcastReceiver mEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEvent(intent);
        }
    };

    private final ContentObserver mTargetObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mService.onTargetChanged();
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null != msg) {
                switch (msg.what) {
                case MSG_CHECKINVALIDDOCK_ONDOCKED:
                    // Pending state is cleared first because handleOnDockedNoticePopup may queue a
                    // new recheck for the next popup and set these fields again.
                    mCheckInvalidDockOnDockedMessage = null;
                    final DockNoticePopups.NoticePopup popup = mOnDockedPopup;
                    mOnDockedPopup = null;
                    if (mSystemInfo.mDocked) {
                        if (mDockNoticePopupsManager.isConditionMeet(popup)) {
                            // Condition met late: the popup chain resumes with onDocked false, so
                            // the invalid-dock detection step is not repeated; arg1 carries the
                            // restore flag.
                            handleOnDockedNoticePopup(false, msg.arg1 == 1);
                        } else {
                            // Condition still not met... assume that we have an invalid dock active
                            mService.onInvalidDock();
                            // The unmet popup is shown again only outside a restore.
                            if (msg.arg1 != 1) {
                                mDockNoticePopupsManager.showPopup(popup, true);
                            }
                        }
                    }
                default:
                    break;
                }
            }
        }
    };

    public DockEventsHandler(DockService service) {
        mService = service;
        mDockNoticePopupsManager = mService.getDockNoticePopupsManager();
        mHDMIManager = new HDMIManager(this);
        mBluetoothManager = new BluetoothManager(this);
        // Read in the constructor, so a changed resource takes effect only for a new handler.
        mConfigDuplicatedDockedEventsPreventCondition = mService.getResources().getString(
                R.string.config_duplicated_docked_events_prevent_condition);
    }

    public void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver returns the current sticky battery intent, which is handled at once so
        // the charging state is known before any dock state is replayed.
        Intent intent = mService.registerReceiver(mEventsReceiver, intentFilter);
        if (null != intent) {
            handleChargerEvent(intent);
        }

        mHDMIManager.start();
        mBluetoothManager.start();

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
        // A null receiver only returns the current sticky dock intent, without subscribing to
        // later ones.
        intent = mService.registerReceiver(null, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.internal.intent.action.MOT_DOCK_EVENT");
        Intent motIntent = translateDockIntent(mService.registerReceiver(null, intentFilter));

        // The standard intent wins unless it is missing or not docked while the vendor one is
        // docked; for example, standard undocked plus vendor state 5 replays as a desk dock.
        if (!isDockedIntent(intent) && isDockedIntent(motIntent)) {
            intent = motIntent;
        }

        // When notifyServiceStart recorded a docked intent, the sticky state is not replayed here;
        // the flag stays set until handleDockEvent processes the next dock event.
        if (null != intent && !hasPendingDockEvent()) {
            handleDockEvent(intent, true);
        }

        final ContentResolver cr = mService.getContentResolver();
        if (null != cr) {
            cr.registerContentObserver(DockModel.DockTarget.CONTENT_URI, true, mTargetObserver);
        }
    }

    public void stop() {
        final ContentResolver cr = mService.getContentResolver();
        if (null != cr) {
            cr.unregisterContentObserver(mTargetObserver);
        }

        mService.unregisterReceiver(mEventsReceiver);
        mHDMIManager.stop();
        mBluetoothManager.stop();
        // A still-queued recheck is run synchronously before removal, so the dock's valid or
        // invalid outcome is reported instead of dropped.
        if (mHandler.hasMessages(MSG_CHECKINVALIDDOCK_ONDOCKED) &&
                    null != mCheckInvalidDockOnDockedMessage) {
            mHandler.handleMessage(mCheckInvalidDockOnDockedMessage);
        }
        mHandler.removeMessages(MSG_CHECKINVALIDDOCK_ONDOCKED);
        mCheckInvalidDockOnDockedMessage = null;
        mOnDockedPopup = null;
    }

    public SystemInfo getSystemInfo() {
        return mSystemInfo;
    }

    public DockService getDockService() {
        return mService;
    }

    public HDMIManager getHDMIManager() {
        return mHDMIManager;
    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    /**
     * Handlers are tried in order and the chain stops at the first that returns true; each claims
     * only its own action, and a null translated intent or an unclaimed action yields false.
     */
    boolean handleEvent(Intent origIntent) {
        boolean handled = false;
        Intent intent = translateDockIntent(origIntent);
        if (null != intent) {
            handled = handleDockEvent(intent, false) ||
                      handleMiscEvents(intent) ||
                      handleChargerEvent(intent) ||
                      mHDMIManager.handleHdmiEvent(intent, false);
        }
        return handled;
    }

    /**
     * Only ACTION_DOCK_EVENT with a desk-type state counts as docked; any other state, a different
     * action or null gives false.
     */
    private static boolean isDockedIntent(Intent intent) {
        boolean result = false;
        if (null != intent) {
            if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                        Intent.EXTRA_DOCK_STATE_UNDOCKED);
                switch (dockState) {
                    case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                        result = false;
                        break;
                    case Intent.EXTRA_DOCK_STATE_DESK:
                    case Intent.EXTRA_DOCK_STATE_LE_DESK:
                    case Intent.EXTRA_DOCK_STATE_HE_DESK:
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Intents with another action pass through unchanged, and vendor states other than 0 and 5
     * keep the vendor action, so handleDockEvent does not treat them as dock events.
     */
    private static Intent translateDockIntent(Intent intent) {
        if (null != intent) {
            if ("com.motorola.internal.intent.action.MOT_DOCK_EVENT".equals(intent.getAction())) {
                int dockState = intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE",
                        0);
                switch (dockState) {
                    case 0:
                        // Motorola undock
                        intent = new Intent(Intent.ACTION_DOCK_EVENT);
                        intent.putExtra(Intent.EXTRA_DOCK_STATE,
                                Intent.EXTRA_DOCK_STATE_UNDOCKED);
                        break;
                    case 5:
                        // Motorola line-out dock, treated as a desk dock
                        intent = new Intent(Intent.ACTION_DOCK_EVENT);
                        intent.putExtra(Intent.EXTRA_DOCK_STATE,
                                Intent.EXTRA_DOCK_STATE_DESK);
                        break;
                }
            }
        }
        return intent;
    }

    /**
     * restore is true only when start() replays the sticky state; then onUndocked and
     * onLegacyDocked are skipped and popups are not shown. Every dock event first cancels any
     * pending recheck, so a stale check cannot act on a new dock.
     */
    private boolean handleDockEvent(Intent intent, boolean restore) {
        boolean handled = false;
        if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
            handled = true;
            clearPendingDockEvent();
            mHandler.removeMessages(MSG_CHECKINVALIDDOCK_ONDOCKED);
            mCheckInvalidDockOnDockedMessage = null;
            mOnDockedPopup = null;
            int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                    Intent.EXTRA_DOCK_STATE_UNDOCKED);
            switch (dockState) {
                case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                    // An undock while not recorded as docked changes nothing.
                    if (mSystemInfo.mDocked) {
                        // Computed before clearDockInfo runs, so it reflects the dock being left.
                        final boolean removeHeader = (!mSystemInfo.mIsLegacy &&
                                    mSystemInfo.mHasBluetooth);
                        DockHardwareInfo.clearDockInfo(mSystemInfo);
                        mService.onSystemInfoUpdated();
                        mHDMIManager.notifyDocked(false, restore);
                        if (!restore) {
                            mService.onUndocked();
                        }
                        if (removeHeader) {
                            mBluetoothManager.notifyDocked(false, restore);
                        }
                    }
                    break;
                case Intent.EXTRA_DOCK_STATE_DESK:
                case Intent.EXTRA_DOCK_STATE_LE_DESK:
                case Intent.EXTRA_DOCK_STATE_HE_DESK:
                    String lastDockId = null;
                    // These stay null and 0 when not previously docked, so the check below sees a
                    // change unless the new dock also reports a null id and property 0.
                    int lastDockProp = 0;
                    if (mSystemInfo.mDocked) {
                        lastDockId = mSystemInfo.mDockId;
                        lastDockProp = mSystemInfo.mDockProp;
                    }
                    DockHardwareInfo.fillDockInfo(mSystemInfo);
                    mService.onSystemInfoUpdated();
                    final boolean preventDuplicatedDockedEvents =
                                mService.getConditionLogic().isConditionSetMeet(
                                mConfigDuplicatedDockedEventsPreventCondition, false);
                    // Example: docked with id A and property 3, a repeated event reporting A and 3
                    // is skipped while the condition set is met; a report of A and 4 is processed.
                    if (restore || !preventDuplicatedDockedEvents ||
                                (lastDockProp != mSystemInfo.mDockProp) ||
                                (!TextUtils.equals(lastDockId, mSystemInfo.mDockId))) {
                        mHDMIManager.notifyDocked(true, restore);
                        if (mSystemInfo.mIsLegacy) {
                            if (!restore) {
                                mService.onLegacyDocked();
                            }
                        } else {
                            // We need to refresh the notice popup when dock states changed
                            mDockNoticePopupsManager.refresh(false);
                            if (mSystemInfo.mHasBluetooth) {
                                mBluetoothManager.notifyDocked(true, restore);
                            }
                            handleOnDockedNoticePopup(true, restore);
                        }
                    }
                    break;
            }
        }

        return handled;
    }

    /**
     * Walks the on-docked popups recursively: advance() moves the manager past the current popup,
     * a popup whose condition is met recurses to the next, and reaching null completes docking. An
     * unmet popup marked mDontContinue flags the dock invalid and queues a recheck after
     * mIntervalMs; an unmet popup without it completes docking and shows the popup.
     */
    private void handleOnDockedNoticePopup(boolean onDocked, boolean restore) {
        final DockNoticePopups.NoticePopup onDockedPopup = mDockNoticePopupsManager.getOnDockedPopup();
        mDockNoticePopupsManager.advance(onDockedPopup);
        if (null != onDockedPopup) {
            if (!mDockNoticePopupsManager.isConditionMeet(onDockedPopup)) {
                if (onDockedPopup.mDontContinue) {
                    if (onDocked) {
                        mService.onDetectingInvalidDock();
                        mSystemInfo.mInvalidDock = true;
                        mService.onSystemInfoUpdated();
                    }
                    if (!restore) {
                        mDockNoticePopupsManager.showTransientForPopup(onDockedPopup);
                    }
                    mCheckInvalidDockOnDockedMessage = mHandler.obtainMessage(MSG_CHECKINVALIDDOCK_ONDOCKED,
                            restore ? 1 : 0, 0);
                    mOnDockedPopup = onDockedPopup;
                    // On restore the delay is 0, so the recheck runs on the handler's next turn.
                    mHandler.sendMessageDelayed(mCheckInvalidDockOnDockedMessage,
                            !restore ? onDockedPopup.mIntervalMs : 0);
                } else {
                    notifyDocked(restore);
                    if (!restore) {
                        mDockNoticePopupsManager.showPopup(onDockedPopup, true);
                    }
                }
            } else {
                // Moving to next item
                handleOnDockedNoticePopup(onDocked, restore);
            }
        } else {
            notifyDocked(restore);
            if (!restore) {
                // Condition type -1 is passed with the docked flag true, unlike the 0, 1 and 2
                // types the charger, HDMI and Bluetooth paths report.
                mDockNoticePopupsManager.onConditionUpdated(true, -1);
            }
        }
    }

    /**
     * Clears the invalid-dock flag that handleOnDockedNoticePopup may have set before announcing
     * the dock, so the service sees a valid state.
     */
    private void notifyDocked(boolean restore) {
        if (mSystemInfo.mInvalidDock) {
            mSystemInfo.mInvalidDock = false;
            mService.onSystemInfoUpdated();
        }
        if (restore) {
            mService.onRestoreDockedState();
        } else {
            mService.onDocked();
        }
    }

    private boolean handleChargerEvent(Intent intent) {
        boolean handled = false;
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // Any value other than AC or USB (including 0) counts as not charging by either.
            int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            final boolean lastChargedByAC = mSystemInfo.mChargedByAC;
            final boolean lastChargedByUSB = mSystemInfo.mChargedByUSB;
            boolean chargedByAC, chargedByUSB;
            switch (pluggedType) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    chargedByAC = true;
                    chargedByUSB = false;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    chargedByAC = false;
                    chargedByUSB = true;
                    break;
                default:
                    chargedByAC = false;
                    chargedByUSB =false;
                    break;
            }
            // Only a change triggers updates; for example, moving from AC to USB flips both flags
            // and runs one update, while a repeated AC broadcast does nothing.
            if ((mSystemInfo.mChargedByAC != chargedByAC) ||
                        (mSystemInfo.mChargedByUSB != chargedByUSB)) {
                mSystemInfo.mChargedByAC = chargedByAC;
                mSystemInfo.mChargedByUSB = chargedByUSB;
                mService.onSystemInfoUpdated();
                // With force false the pending recheck runs early only if its popup's condition is
                // now met.
                shortcutInvalidDockChecking(false);
                if (mSystemInfo.isValidDockedState(mHDMIManager.allowHdmiOnly())) {
                    // condition type 0: charging
                    mDockNoticePopupsManager.onConditionUpdated(false, 0);
                }
            }
            // The intent counts as handled even with no change, so handleEvent stops here.
            handled = true;
        }
        return handled;
    }

    private boolean handleMiscEvents(Intent intent) {
        boolean handled = false;

        if ("com.motorola.media.POWER_TOGGLE".equals(intent.getAction())) {
            // The picker opens only in a valid docked state, but the action is consumed either
            // way.
            if (mSystemInfo.isValidDockedState(mHDMIManager.allowHdmiOnly())) {
                DockService.startAppPicker(mService);
            }
            handled = true;
        }

        return handled;
    }

    void handleHdmiStateChanged(boolean connected) {
        // Same pattern as the charger path: store the change, update the service, try the early
        // recheck, then report condition type 1 if the docked state is valid.
        if (mSystemInfo.mHDMIConnected != connected) {
            mSystemInfo.mHDMIConnected = connected;
            mService.onSystemInfoUpdated();
            shortcutInvalidDockChecking(false);
            if (mSystemInfo.isValidDockedState(mHDMIManager.allowHdmiOnly())) {
                // condition type 1: HDMI
                mDockNoticePopupsManager.onConditionUpdated(false, 1);
            }
        }
    }

    void handleBluetoothStateChanged(boolean working) {
        // Only a real change updates state; an unchanged off report while the pending popup has
        // notice type 2 forces the recheck instead.
        if (mSystemInfo.mBluetoothWorking != working) {
            mSystemInfo.mBluetoothWorking = working;
            mService.onSystemInfoUpdated();
            shortcutInvalidDockChecking(false);
            if (mSystemInfo.isValidDockedState(mHDMIManager.allowHdmiOnly())) {
                // condition type 2: Bluetooth
                mDockNoticePopupsManager.onConditionUpdated(false, 2);
            }
        } else if (!working && null != mOnDockedPopup &&
                mOnDockedPopup.mNoticeType == 2) {
            // Bluetooth stays off while the pending popup is the Bluetooth notice,
            // so finish the invalid dock check right away
            shortcutInvalidDockChecking(true);
        }
    }

    /**
     * Runs the pending recheck immediately when docked, a popup and a queued message are pending,
     * and either force is set or the popup's condition is now met.
     */
    private void shortcutInvalidDockChecking(boolean force) {
        if (mSystemInfo.mDocked && null != mOnDockedPopup &&
                (force || mDockNoticePopupsManager.isConditionMeet(mOnDockedPopup)) &&
                mHandler.hasMessages(MSG_CHECKINVALIDDOCK_ONDOCKED) &&
                null != mCheckInvalidDockOnDockedMessage) {
            // The message is copied before removeMessages, since the queued one is discarded once
            // removed.
            Message msg = Message.obtain(mCheckInvalidDockOnDockedMessage);
            mHandler.removeMessages(MSG_CHECKINVALIDDOCK_ONDOCKED);
            mHandler.handleMessage(msg);
            // handleMessage may queue a recheck for the next popup; the fields are kept only then.
            if (!mHandler.hasMessages(MSG_CHECKINVALIDDOCK_ONDOCKED)) {
                mCheckInvalidDockOnDockedMessage = null;
                mOnDockedPopup = null;
            }
        }
    }

    /**
     * Takes the intent that started the service; only a docked intent, after translation, sets the
     * pending flag that makes start() skip replaying the sticky state.
     */
    static void notifyServiceStart(Intent intent) {
        intent = translateDockIntent(intent);
        if (isDockedIntent(intent)) {
            synchronized (sPendingDockEventLock) {
                sHasPendingDockEvent = true;
            }
        }
    }

    private static boolean hasPendingDockEvent() {
        synchronized (sPendingDockEventLock) {
            return sHasPendingDockEvent;
        }
    }

    private static void clearPendingDockEvent() {
        synchronized (sPendingDockEventLock) {
            sHasPendingDockEvent = false;
        }
    }
}
