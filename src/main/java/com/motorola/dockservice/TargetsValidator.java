/*
 * Finds picker entries flagged mHasNonexistent with a non-empty mRequiredVersions and offers to
 * open the market app for those values. checkTargets decides from a time kept in shared
 * preferences whether a check is due and starts this activity only if the cached picker list holds
 * such an entry; scheduleNextCheck records that time, and SelfUpgradeHandler forces the next check
 * after this package is replaced. The activity lists the entries in a dialog, refreshes them on
 * picker list updates, and finishes when the dialog closes, a button is pressed or a service state
 * broadcast asks it to exit.
 */
package com.motorola.dockservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ListView;

import com.motorola.dockservice.DockPickerList.Entry;
import com.motorola.dockservice.DockService.PickerListCache;

import java.util.ArrayList;

public class TargetsValidator extends Activity {
    public static final String ACTION_DOCK_TARGETS_VALIDATOR = "com.motorola.dockservice.action.DOCK_TARGETS_VALIDATOR";
    public static final String EXTRA_DOCK_TARGETS = "com.motorola.dockservice.extra.DOCK_TARGETS";

    /**
     * Refilled by collectNonexistEntries on create, on a new intent and on each picker list
     * update.
     */
    private ArrayList<DockPickerList.Entry> mEntries = new ArrayList<DockPickerList.Entry>();
    /**
     * Set in onDestroy so the dismiss it triggers does not call finish again.
     */
    private boolean mIsDestroying;
    private ListView mListView;
    private AlertDialog mDialog;

    /**
     * Check interval in ms; starts at 7 days and is replaced once by loadConfig.
     */
    private static long sConfigCheckIntervalMs = 7 * DateUtils.DAY_IN_MILLIS;
    private static boolean sConfigLoaded;

    /**
     * True only when the cached picker list has an entry with the same actions as the target,
     * flagged mHasNonexistent and with a non-empty mRequiredVersions; a null target or missing
     * cache gives false.
     */
    public static boolean targetNeedValidate(DockModel.DockTarget.Target target) {
        boolean needValidate = false;
        if (target != null) {
            PickerListCache pickerListCache = DockService.getPickerListCache();
            DockPickerList dockPickerList = null;
            if (pickerListCache != null) {
                dockPickerList = pickerListCache.mDockPickerList;
            }
            if ((null != dockPickerList)) {
                Entry entry = DockPickerPumper.findEntryWithSameActions(
                        DockPickerPumper.convertTargetToPickerEntryActions(target),
                                dockPickerList.mEntries, false, false);
                if ((null != entry) && entry.mHasNonexistent &&
                        !TextUtils.isEmpty(entry.mRequiredVersions)) {
                    needValidate = true;
                }
            }
        }
        return needValidate;
    }

    /**
     * Returns true only if the activity was started. Explicit targets always make a check due;
     * with none, the stored time decides. Example: interval 7 days, stored 3 days ago gives a diff
     * of 3 days, so nothing starts.
     */
    public static boolean checkTargets(Context context, DockModel.DockTarget.Target[] targets) {
        boolean started = false;

        if (context != null) {
            loadConfig(context);
            boolean pending = false;
            final long now = System.currentTimeMillis();
            // One ms older than the interval, so diff is interval plus one and the check is due;
            // this is also the result when nothing is stored yet.
            long lastCheckTime = now - sConfigCheckIntervalMs - 1;

            if ((targets == null) || (targets.length == 0)) {
                SharedPreferences sharedPref = context.getSharedPreferences("targets_validator", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    lastCheckTime = sharedPref.getLong("last_check_time", lastCheckTime);
                }
            }

            final long diff = now - lastCheckTime;
            // A negative diff, a stored time in the future, also counts as due.
            pending = (diff > sConfigCheckIntervalMs) || (diff < 0);
            if (pending) {
                Intent intent = new Intent(ACTION_DOCK_TARGETS_VALIDATOR);

                if ((targets != null) && (targets.length > 0)) {
                    String[] targetStrs = new String[targets.length];
                    for (int i = 0; i < targets.length; ++i) {
                        targetStrs[i] = DockModel.DockTarget.targetToString(targets[i]);
                    }
                    intent.putExtra(EXTRA_DOCK_TARGETS, targetStrs);
                }

                // A null dialog only counts matches, so the activity starts only when one or more
                // would be shown.
                if (collectNonexistEntries(null, intent) > 0) {
                    DockService.startActivitySafely(context, intent);
                    started = true;
                }
            }
        }

        return started;
    }

    /**
     * Stores now, or with forceChecking a time one ms past the interval so the next checkTargets
     * without targets is due at once. apply writes in the background.
     */
    public static void scheduleNextCheck(Context context, boolean forceChecking) {
        if (context != null) {
            loadConfig(context);
            final long now = System.currentTimeMillis();
            long lastCheckTime = now;

            if (forceChecking) {
                lastCheckTime = lastCheckTime - sConfigCheckIntervalMs - 1;
            }

            SharedPreferences sharedPref = context.getSharedPreferences("targets_validator", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putLong("last_check_time", lastCheckTime);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The resource is in days and converted once; a failed lookup gives 7. Example: 3 becomes 3 ×
     * 86,400,000 = 259,200,000 ms. The flag keeps later calls from multiplying again.
     */
    private static void loadConfig(Context context) {
        if (context != null) {
            if (!sConfigLoaded) {
                try {
                    sConfigCheckIntervalMs = context.getResources().getInteger(R.integer.config_targets_validator_check_interval_in_days);
                } catch (Exception e) {
                    sConfigCheckIntervalMs = 7;
                }

                sConfigCheckIntervalMs *= DateUtils.DAY_IN_MILLIS;

                sConfigLoaded = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED");
        filter.addAction("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        // Only senders holding the DOCK_STATE permission reach this receiver; it is unregistered
        // in onDestroy.
        registerReceiver(mReceiver, filter, "com.motorola.dockservice.permission.DOCK_STATE", null);

        Intent intent = getIntent();
        collectNonexistEntries(this, intent);

        if (!mEntries.isEmpty())  {
            DockPickerAdapter adapter = new DockPickerAdapter(this,
                    mEntries,
                    R.layout.pickerlist_item,
                    0,
                    0,
                    true,
                    false,
                    null,
                    false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_dialog_warning);
            builder.setTitle(R.string.target_need_update_title);
            builder.setPositiveButton(R.string.target_need_update_positive_button, mPositiveButtonListener);
            builder.setNegativeButton(R.string.target_need_update_negative_button, mNegativeButtonListener);
            // Checked index -1 selects nothing and no item click listener is set.
            builder.setSingleChoiceItems(adapter, -1, null);

            mDialog = builder.show();
            mDialog.setOnDismissListener(mDismissListener);

            // Kept so later refreshes can swap the adapter without rebuilding the dialog.
            mListView = mDialog.getListView();

            // Set the next check time, users choose whether or not update
            scheduleNextCheck(this, false);
        } else {
            // With nothing to show it finishes without a dialog and without recording a check
            // time.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent replaces the old one so later picker updates use its targets; ignored
        // while finishing.
        if ((intent != null) && !isFinishing()) {
            setIntent(intent);
            collectNonexistEntries(this, intent);

            showEntries();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);

        // Set before dismiss so the dismiss listener does not call finish during destruction.
        mIsDestroying = true;
        final AlertDialog dialog = mDialog;
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * Builds a fresh adapter on the existing list; if no dialog was created the list view is null
     * and nothing is shown. An empty list finishes the activity.
     */
    private void showEntries() {
        if (!mEntries.isEmpty()) {
            if (mListView != null) {
                DockPickerAdapter adapter = new DockPickerAdapter(TargetsValidator.this,
                        mEntries,
                        R.layout.pickerlist_item,
                        0,
                        0,
                        true,
                        false,
                        null,
                        false);
                mListView.setAdapter(adapter);
            }
        } else {
            finish();
        }
    }

    /**
     * With a dialog, clears and fills its entries; with null, only counts. With no cached picker
     * list the count is 0. Two targets matching one entry add and count it twice.
     */
    private static int collectNonexistEntries(TargetsValidator dialog, Intent intent) {
        int count = 0;

        if (dialog != null) {
            dialog.mEntries.clear();
        }

        PickerListCache pickerListCache = DockService.getPickerListCache();
        DockPickerList dockPickerList = null;
        if (pickerListCache != null) {
            dockPickerList = pickerListCache.mDockPickerList;
        }

        if ((null != dockPickerList)) {
            boolean dependsTargets = false;
            if (intent != null) {
                String[] targetStrs = intent.getStringArrayExtra(EXTRA_DOCK_TARGETS);
                if (targetStrs != null) {
                    // Set even for an empty array, which then gives 0 rather than a scan of the
                    // whole list.
                    dependsTargets = true;
                    for (int i = 0; i < targetStrs.length; ++i) {
                        DockModel.DockTarget.Target target = DockModel.DockTarget.stringToTarget(targetStrs[i]);
                        Entry entry = DockPickerPumper.findEntryWithSameActions(
                                DockPickerPumper.convertTargetToPickerEntryActions(target),
                                dockPickerList.mEntries, false, false);
                        if (entry != null && entry.mHasNonexistent &&
                                !TextUtils.isEmpty(entry.mRequiredVersions)) {
                            if (dialog != null) {
                                dialog.mEntries.add(entry);
                            }
                            ++count;
                        }
                    }
                }
            }

            if (!dependsTargets) {
                for (int i = 0; i < dockPickerList.mEntries.size(); ++i) {
                    Entry entry = dockPickerList.mEntries.get(i);
                    if (entry != null && entry.mHasNonexistent &&
                            !TextUtils.isEmpty(entry.mRequiredVersions)) {
                        if (dialog != null) {
                            dialog.mEntries.add(entry);
                        }
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED".equals(intent.getAction())) {
                    if (!TargetsValidator.this.isFinishing()) {
                        Intent currentIntent = TargetsValidator.this.getIntent();
                        collectNonexistEntries(TargetsValidator.this, currentIntent);
                        showEntries();
                    }
                } else if ("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED".equals(intent.getAction())) {
                    // Defaults to true, so a state change without the extra also closes the
                    // activity.
                    if (intent.getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", true)) {
                        if (!TargetsValidator.this.isFinishing()) {
                            finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * One entry gives details?id=<value>; several give search?q=pname:a|pname:b. The activity
     * finishes whether or not a market intent was sent.
     */
    private final DialogInterface.OnClickListener mPositiveButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            boolean success = false;
            final StringBuilder uri = new StringBuilder("market://");
            int numEntries = TargetsValidator.this.mEntries.size();
            if (numEntries == 1) {
                Entry entry = TargetsValidator.this.mEntries.get(0);
                if ((entry != null) && !TextUtils.isEmpty(entry.mRequiredVersions)) {
                    uri.append("details?id=").append(entry.mRequiredVersions);
                    success = true;
                }
            } else if (numEntries > 0) {
                uri.append("search?q=");
                for (int i = 0; i < numEntries; ++i) {
                    Entry entry = TargetsValidator.this.mEntries.get(i);
                    if ((entry != null) && !TextUtils.isEmpty(entry.mRequiredVersions)) {
                        if (i != 0) {
                            uri.append("|");
                        }

                        uri.append("pname:").append(entry.mRequiredVersions);
                        success = true;
                    }
                }
            }
            if (success) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri.toString()));
                DockService.startActivitySafely(TargetsValidator.this, intent);
            }
            finish();
        }
    };

    private final DialogInterface.OnClickListener mNegativeButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Closing the dialog by back or outside touch finishes the activity too.
     */
    private final OnDismissListener mDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!mIsDestroying) {
                TargetsValidator.this.finish();
            }
        }
    };

    /**
     * On replacement of this same package, forces the next target check and calls
     * DockService.ensureService.
     */
    public static class SelfUpgradeHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((context != null) && (intent != null)) {
                if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                    Uri pkg = intent.getData();
                    if (pkg != null) {
                        String pkgName = pkg.getSchemeSpecificPart();
                        if (pkgName != null && (pkgName.equals(context.getPackageName()))) {
                            scheduleNextCheck(context, true);
                            DockService.ensureService(context, null);
                        }
                    }
                }
            }
        }
    }
}
