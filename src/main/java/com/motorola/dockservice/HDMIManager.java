/*
 * Turns HDMI link changes into dock state changes on the SystemInfo held by the DockEventsHandler.
 * Events enter through handleHdmiEvent, either from start() replaying the last sticky intent or as
 * live intents from its callers. When HDMI is not handled directly, each live event is
 * re-broadcast to this package as a wrapped HDMI_STATE intent and filtered by its CURRENT_TIME
 * extra. A link-up with no usable dock may set the dock id to "hdmi" and report docked when the
 * HDMI-only condition holds, at once on start or through a delayed handler message; a link-down
 * may undock or open the app picker. stop() and notifyDocked cancel any pending delayed check.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

public class HDMIManager {
    private DockService mService;

    /**
     * When true, events are read in the webtop form (webtopevent action, IS_HDMI_LINKED extra)
     * instead of HDMI_PLUGGED with its "state" extra.
     */
    private boolean mPortalIn;

    /**
     * When true, HDMI_PLUGGED intents are handled as they arrive; when false, live events are
     * wrapped, re-broadcast and ordered by timestamp before handling.
     */
    private boolean mConfigHandleHdmiDirectly;
    private boolean mConfigHdmiNeedUpdateNotification;
    /**
     * Delay before the HDMI-only check runs after a link-up while undocked; 2000 ms is kept if the
     * resource lookup fails.
     */
    private int mConfigHdmiOnlyCheckIntervalMS = 2000;

    /**
     * Names of condition sets evaluated by ConditionLogic: one gates the HDMI-only docked state,
     * the other gates opening the picker when the link drops while docked.
     */
    private String mConfigAllowHdmiOnlyCondition;
    private String mConfigUnhdmiTriggerPickerCondition;

    private DockEventsHandler mDockEventsHandler;

    /**
     * Last ALLOW_WEBTOP value seen, used to detect a false-to-true change while HDMI stays linked.
     */
    private boolean mAllowWebtop;

    /**
     * CURRENT_TIME of the last accepted wrapped event. It starts at 0 and a missing extra reads as
     * 0, so such an event passes only until a later time has been accepted.
     */
    private long mPrevHdmiEventTimestamp;

    public HDMIManager(DockEventsHandler dockEventsHandler) {
        mDockEventsHandler = dockEventsHandler;
        mService = mDockEventsHandler.getDockService();

        mPortalIn = mService.getResources().getBoolean(R.bool.config_portal);
        mPortalIn = mService.getConditionLogic().mPortalIn;

        mAllowWebtop = false;

        mConfigAllowHdmiOnlyCondition = mService.getResources().getString(R.string.config_allow_hdmi_only_condition);
        mConfigUnhdmiTriggerPickerCondition = mService.getResources().getString(R.string.config_unhdmi_trigger_picker_condition);
        mConfigHdmiNeedUpdateNotification = mService.getResources().getBoolean(R.bool.config_hdmi_need_update_notification);
        mConfigHandleHdmiDirectly = mService.getResources().getBoolean(R.bool.config_handle_hdmi_directly);

        try {
            mConfigHdmiOnlyCheckIntervalMS = mService.getResources().getInteger(R.integer.config_hdmi_only_check_interval_ms);
        } catch (Exception e) {
            mConfigHdmiOnlyCheckIntervalMS = 2000;
        }
    }

    public boolean allowHdmiOnly() {
        // The condition set is evaluated on every call, so the result follows the current
        // conditions rather than those at construction.
        return mService.getConditionLogic().isConditionSetMeet(mConfigAllowHdmiOnlyCondition);
    }

    public boolean needNotification() {
        return mConfigHdmiNeedUpdateNotification;
    }

    private static final int MSG_HDMI_ONLY_TIMEOUT = 1;

    /**
     * Created with no explicit looper, so messages run on the looper of the thread that constructs
     * this object.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                case MSG_HDMI_ONLY_TIMEOUT:
                    // Conditions are checked again when the message fires, because dock or HDMI
                    // state may have changed during the delay; the "hdmi" id is claimed only if
                    // HDMI is still connected and there is no usable dock (not docked, or dock
                    // action blocked).
                    if (allowHdmiOnly()) {
                        SystemInfo systemInfo = mDockEventsHandler.getSystemInfo();
                        boolean hdmiOnly = (!systemInfo.mDocked) || systemInfo.mDockActionBlocked;
                        if (systemInfo.mHDMIConnected && hdmiOnly) {
                            systemInfo.mDockId = "hdmi";
                            mService.onSystemInfoUpdated();
                            mService.onDocked();
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }
    };

    /**
     * registerReceiver with a null receiver only returns the last sticky intent for the filter; it
     * is handled with receivedOnStart set, so start-up restores state instead of starting delayed
     * checks.
     */
    public void start() {
        // Check the initial HDMI state
        if (mConfigHandleHdmiDirectly) {
            IntentFilter filter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
            Intent sticky = mService.registerReceiver(null, filter);
            if (sticky != null) {
                handleHdmiEvent(sticky, true);
            }
        } else {
            IntentFilter filter = new IntentFilter("com.motorola.dockservice.action.HDMI_STATE");
            Intent sticky = mService.registerReceiver(null, filter);
            if (sticky != null) {
                // The saved state is replayed as an event of the configured source, a webtop
                // event or a plain HDMI event. receivedOnStart is true, so it is not broadcast
                // again.
                Intent received = new Intent(mPortalIn ? "com.motorola.dock.webtopevent"
                        : "android.intent.action.HDMI_PLUGGED");
                // The wrapped intent always stores the link under IS_HDMI_LINKED, so the value is
                // moved to the key the handler reads in this mode. No CURRENT_TIME is copied, so
                // the replay reads 0 and passes the ordering check while no later time has been
                // accepted.
                received.putExtra(mPortalIn ? "IS_HDMI_LINKED" : "state",
                        sticky.getBooleanExtra("IS_HDMI_LINKED", false));
                received.putExtra("ALLOW_WEBTOP",
                        sticky.getBooleanExtra("ALLOW_WEBTOP", false));
                handleHdmiEvent(received, true);
            }
        }
    }

    /**
     * Cancels a pending HDMI-only check so it cannot report docked later.
     */
    public void stop() {
        mHandler.removeMessages(MSG_HDMI_ONLY_TIMEOUT);
    }

    public void notifyDocked(boolean docked, boolean restore) {
        // Remove previous timeout messages
        mHandler.removeMessages(MSG_HDMI_ONLY_TIMEOUT);
    }

    /**
     * Returns true only when the intent's action is the one expected for the current mode and the
     * event survived the ordering check. The warning suppression covers the isScreenOn call below.
     */
    @SuppressWarnings("deprecation")
    boolean handleHdmiEvent(Intent intent, boolean receivedOnStart) {
        String hdmiPluggedAction = "android.intent.action.HDMI_PLUGGED";
        String extraHdmiPluggedState = "state";

        // The re-broadcast HDMI_STATE intent is what start() reads back later; events replayed on
        // start are not sent again.
        if (!mConfigHandleHdmiDirectly) {
            if (!receivedOnStart) {
                // Broadcast a wrapped hdmi on & off event
                Intent hdmiPluggedEvent = new Intent("com.motorola.dockservice.action.HDMI_STATE");

                hdmiPluggedEvent.setPackage(mService.getPackageName());
                if (!mPortalIn) {
                    hdmiPluggedEvent.putExtra("IS_HDMI_LINKED",
                            intent.getBooleanExtra("state", false));
                } else {
                    hdmiPluggedEvent.putExtra("IS_HDMI_LINKED",
                            intent.getBooleanExtra("IS_HDMI_LINKED", false));
                }
                hdmiPluggedEvent.putExtra("ALLOW_WEBTOP",
                        intent.getBooleanExtra("ALLOW_WEBTOP", false));
                DockService.sendBroadcastSafely(mService, hdmiPluggedEvent, true);
            }

            if (!mPortalIn) {
                hdmiPluggedAction = "android.intent.action.HDMI_PLUGGED";
                extraHdmiPluggedState = "state";
            } else {
                hdmiPluggedAction = "com.motorola.dock.webtopevent";
                extraHdmiPluggedState = "IS_HDMI_LINKED";
            }

            // Ignore out-of-order events
            long currentTime = intent.getLongExtra("CURRENT_TIME", 0);
            // Example: with 1000 stored, an event with 900 sets the action to "", which matches no
            // intent action, so nothing is handled and false is returned; 1200 is accepted and
            // stored. The re-broadcast above has already been sent either way.
            if (currentTime < mPrevHdmiEventTimestamp) {
                hdmiPluggedAction = "";
            } else {
                mPrevHdmiEventTimestamp = currentTime;
            }
        }

        boolean handled = false;

        // Handle HDMI event
        if (hdmiPluggedAction.equals(intent.getAction())) {
            handled = true;

            // Each accepted event cancels the pending check; a new one may be queued below.
            mHandler.removeMessages(MSG_HDMI_ONLY_TIMEOUT);

            SystemInfo systemInfo = mDockEventsHandler.getSystemInfo();
            boolean hdmiUpdated = false;
            boolean hdmiLinked = intent.getBooleanExtra(extraHdmiPluggedState, false);

            // Only webtop events carry ALLOW_WEBTOP; any other event leaves it false, which also
            // resets mAllowWebtop.
            boolean allowWebtop = false;
            if ("com.motorola.dock.webtopevent".equals(hdmiPluggedAction)) {
                allowWebtop = intent.getBooleanExtra("ALLOW_WEBTOP", false);
                // A change is copied into the extensions and marked, so it is published even when
                // the link state stays the same.
                if (allowWebtop != systemInfo.mExtensions.getBoolean("ALLOW_WEBTOP", false)) {
                    hdmiUpdated = true;
                    systemInfo.mExtensions.putBoolean("ALLOW_WEBTOP", allowWebtop);
                }
            }

            // True only for a false-to-true change while HDMI was and stays linked; a
            // true-to-false change never sets it.
            boolean allowWebtopChanged = systemInfo.mHDMIConnected && hdmiLinked
                    && !mAllowWebtop && allowWebtop;
            mAllowWebtop = allowWebtop;

            if ((systemInfo.mHDMIConnected != hdmiLinked) || allowWebtopChanged) {
                mDockEventsHandler.handleHdmiStateChanged(hdmiLinked);

                if (hdmiLinked) {
                    if (allowWebtopChanged) {
                        if (systemInfo.mDocked) {
                            mService.onDocked();
                        }
                    } else if (allowHdmiOnly()) {
                        if ((!systemInfo.mDocked) || systemInfo.mDockActionBlocked) {
                            // On start the restored HDMI-only state is applied at once; a live
                            // link-up goes through the delayed message.
                            if (receivedOnStart) {
                                systemInfo.mDockId = "hdmi";
                                mService.onSystemInfoUpdated();
                                mService.onRestoreDockedState();
                            } else {
                                // Docked but blocked gives 0 ms, so the check runs on the next
                                // loop; not docked waits the configured interval, 2000 ms by
                                // default.
                                int delay = systemInfo.mDocked ? 0 : mConfigHdmiOnlyCheckIntervalMS;
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HDMI_ONLY_TIMEOUT), delay);
                            }
                        }

                        // A real dock still gets onDocked on link-up, whether or not the HDMI-only
                        // path ran.
                        if (systemInfo.mDocked) {
                            mService.onDocked();
                        }
                    }
                } else {
                    // A link-down replayed on start does nothing beyond notifying the handler.
                    if (!receivedOnStart) {
                        systemInfo.mDockActionBlocked = mService.shouldBlockDockAction();

                        boolean handleUndock = false;
                        // With HDMI-only allowed, losing the link while undocked, or docked but
                        // blocked, clears the "hdmi" id and undocks; without it, only the
                        // docked-and-blocked case undocks.
                        if (allowHdmiOnly()) {
                            if ((!systemInfo.mDocked) || systemInfo.mDockActionBlocked) {
                                // hdmi only
                                systemInfo.mDockId = null;
                                mService.onSystemInfoUpdated();
                                handleUndock = true;
                            }
                        } else {
                            if (systemInfo.mDocked && systemInfo.mDockActionBlocked) {
                                handleUndock = true;
                            }
                        }

                        if (handleUndock) {
                            mService.onUndocked();
                        } else if (systemInfo.mDocked && !systemInfo.mDockActionBlocked) {
                            // A docked, unblocked device opens the picker only if its docked state
                            // is valid, the condition set holds, no target is saved for this dock
                            // key, and the screen is on.
                            ConditionLogic conditionLogic = mService.getConditionLogic();
                            if (systemInfo.isValidDockedState(false)
                                    && conditionLogic.isConditionSetMeet(mConfigUnhdmiTriggerPickerCondition)
                                    && (DockModel.DockTarget.getTarget(mService,
                                            DockService.getTargetKey(systemInfo)) == null)) {
                                PowerManager pm = (PowerManager) mService
                                        .getSystemService(Context.POWER_SERVICE);
                                if (pm.isScreenOn()) {
                                    DockService.startAppPicker(mService);
                                }
                            }
                        }
                    }
                }
            } else if (hdmiUpdated) {
                // Publishes an ALLOW_WEBTOP change that came without a link change.
                mService.onSystemInfoUpdated();
            }
        }

        return handled;
    }
}
