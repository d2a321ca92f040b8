package com.motorola.dockservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Activity which shows the Dock Target Picker list, either as an
 * AlertDialog or with its own layout.
 */
public class DockPickerActivity extends Activity {

    /*
     * Context private attributes
     */

    private DockPickerList mDockPickerList;
    private DockPickerAdapter mAdapter;
    private ArrayList<DockPickerList.Entry> mEntries
                                = new ArrayList<DockPickerList.Entry>();
    /**
     * Precedence when set in onCreate, lowest first: list default, then the care-target rule, then
     * the intent extra, then the saved instance state.
     */
    private boolean mAlwaysUseChecked;//initialized from mDockPickerList
                                      //or passed in via intent
    private boolean mIsDestroying;
    /**
     * False while only the default header is shown, so the first real list that arrives rebuilds
     * the adapter whatever the refresh policy.
     */
    private boolean mHasData;

    private DockModel.DockTarget.Target mTarget;
    private String mFolderId;

    private LayoutInflater mInflater;
    private View mView;
    private CheckBox mAlwaysUseCheckBox;
    private TextView mAlwaysUseOnHintTextView;
    private ListView mListView;
    private AlertDialog mDialog;

    /*
     * BroadcastReceiver that gets PickerList updates from DockService while
     * the activity is alive.  If destroyed, the activity will stop listening
     * to the broadcasts until next time DockPickerActivity is started.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED"
                                                         .equals(action)) {
                    if (!isFinishing()) {
                        // Kept so that refresh policy 1 can compare the previous entries with the
                        // new ones.
                        DockPickerList oldPickerList = mDockPickerList;
                        retrievePickerList();
                        // With a care-target config, a target that is still held after the update
                        // forces always use on.
                        if (mDockPickerList.mAlwaysUseStateCareTarget
                                && mTarget != null) {
                            mAlwaysUseChecked = true;
                        }
                        // An update that leaves nothing to show closes the picker instead of
                        // showing an empty list.
                        if (!mEntries.isEmpty()) {
                            // mView is null unless a dialog with an always-use layout was built; a
                            // null parent is ignored.
                            initAlwaysUseCheckBox(mView);
                            boolean shouldSuggestUpdate = intent
                                       .getBooleanExtra(
                                          "com.motorola.dockservice.extra.SUGGEST_UPDATE_PICKER_LIST_UI",
                                          false);
                            updatePickerList(oldPickerList,
                                    shouldSuggestUpdate);
                        } else {
                            finish();
                        }
                    }
                } else if ("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED"
                                                              .equals(action)
                        && intent.getBooleanExtra(
                                "com.motorola.dockservice.extra.SHOULD_EXIT", true)) {
                    //exit on dock related service down
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }
        }
    };

    /*
     * Listener for when the positive button is clicked
     */
    private final DialogInterface.OnClickListener mPositiveButtonListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Matches the current target against the entries by actions only, ignoring title
                // and summary.
                DockPickerList.Entry selectedEntry = DockPickerPumper
                        .findEntryWithSameActions(
                                DockPickerPumper
                                .convertTargetToPickerEntryActions(mTarget),
                                mEntries,
                                false, // don'tMatchTitle
                                false  // don'tMatchSummary
                                );
                if (selectedEntry != null) {
                    if ((mTarget != null)) {
                        // A missing target is validated first, even for a folder; a separator does
                        // nothing.
                        if (selectedEntry.mHasNonexistent) {
                            TargetsValidator.checkTargets(DockPickerActivity.this,
                                    new DockModel.DockTarget.Target[]
                                                               {mTarget});
                        } else if (selectedEntry.mIsFolder) {
                            startFolder(selectedEntry);
                        } else if (!selectedEntry.mIsSeparator) {
                            // Checked always use stores the target in the service; otherwise it is
                            // launched once.
                            if (mAlwaysUseChecked) {
                                DockService.setTarget(DockPickerActivity.this, mTarget);
                            } else {
                                DockService.startTarget(DockPickerActivity.this, mTarget);
                            }
                        }
                    }
                }
                // The picker closes on the positive button even when no entry matched.
                finish();
            }
        };

    /*
     * Listener for when the negative button is clicked
     */
    private final DialogInterface.OnClickListener mNegativeButtonListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

    /*
     * Listener for when an item is clicked
     */
    private final DialogInterface.OnClickListener mOnClickListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is a position in mEntries, which is the order the adapter was built from.
                DockPickerList.Entry selectedEntry = mEntries.get(which);
                if (selectedEntry != null) {
                     //set this selected as the new target
                    mTarget = entryToTarget(selectedEntry, null);
                    // Without click-to-launch the click only records mTarget, and the positive
                    // button acts on it.
                    if (mDockPickerList.mClickToLaunch) {//launch right away
                        if (selectedEntry.mHasNonexistent) {
                            TargetsValidator.checkTargets(DockPickerActivity.this,
                                    new DockModel.DockTarget.Target[]
                                                               {mTarget});
                        } else if (selectedEntry.mIsFolder) {
                            startFolder(selectedEntry);
                        } else if (!selectedEntry.mIsSeparator) {
                            if (mAlwaysUseChecked) {
                                DockService.setTarget(DockPickerActivity.this, mTarget);
                            } else {
                                DockService.startTarget(DockPickerActivity.this, mTarget);
                            }
                        }
                        // Closes only after a launch; otherwise the picker stays open for the
                        // positive button.
                        finish();
                    }
                }
            }
        };

    /*
     * Listener for "always use" checkbox change.  For instances which set
     * "always use", if it gets unchecked,  the existing target is cleared.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                //if user doesn't change always use status (changes state
                //only through UI clicks), then don't do any UI updates nor
                //change field state to the same value
                if ((mAlwaysUseCheckBox != null)
                        && (mAlwaysUseChecked != mAlwaysUseCheckBox.isChecked())) {
                    // The guard makes programmatic setChecked calls that match the field no-ops,
                    // so toggling here is the same as taking isChecked.
                    mAlwaysUseChecked = !mAlwaysUseChecked;
                    //Clear existing target if always use had been checked
                    //in a previous invocation.
                    if ((mDockPickerList.mAlwaysUseStateCareTarget)
                                && !mAlwaysUseChecked && (mTarget != null)) {
                         //reset cached and persistent target in dock service
                        mTarget = null;
                        // Clears both the local target and the one held by the service, and only
                        // when always use turns off while a target exists.
                        DockService.setTarget(DockPickerActivity.this, null);
                    }
                    if (mAlwaysUseOnHintTextView != null) {
                        if (mAlwaysUseChecked &&
                                (mDockPickerList.mAlwaysUseOnHint != null)) {
                            mAlwaysUseOnHintTextView.setVisibility(View.VISIBLE);
                            mAlwaysUseOnHintTextView.setText(
                                    mDockPickerList.mAlwaysUseOnHint);
                        } else {
                            mAlwaysUseOnHintTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };

    /*
     * Listener called when dialog is dismissed
     */
    private final DialogInterface.OnDismissListener mDismissListener =
        new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                 //destroy this activity
                if (!mIsDestroying) {
                    finish();
                }
            }
        };

    /*
     * Overridden methods for the Activity
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         //turn the screen on and dismiss the keyguard for this window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Intent intent = getIntent();

         //listen to picker list or service changes and update dialog's content
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED");
        filter.addAction("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        // Registered before the list is requested, so update broadcasts sent after the request
        // reach this receiver. Unregistered in onDestroy.
        registerReceiver(mReceiver, filter, "com.motorola.dockservice.permission.DOCK_STATE", null);

        DockService.ensurePickerList(this);

        mInflater = (LayoutInflater) getSystemService
                                            (LAYOUT_INFLATER_SERVICE);

         //get picker list cached by the DockService
        retrievePickerList();

        // No cached list yet: show the default header only; mHasData stays false until a real list
        // arrives.
        if (mDockPickerList == null) {
             //get default picker header only
            mDockPickerList = new DockPickerPumper(this)
                    .getPickerListHeader(false);

            // The key defaults to the header size, so a missing key adds nothing.
            if (savedInstanceState != null) {
                 //restore from saved instance, if any (picker list been released)
                int numEntries = savedInstanceState.getInt(
                        "picker_list_size",
                        mDockPickerList.mEntries.size());
                // Pads with blank entries up to the saved count so restored list positions stay in
                // range. Example: saved 5, header has 2, so 3 blanks are added; a smaller saved
                // count adds none.
                numEntries -= mDockPickerList.mEntries.size();
                for (int i = 0; i < numEntries; i++) {
                    mDockPickerList.mEntries
                            .add(new DockPickerList.Entry());//blank entries
                }
            }
        } else {
            mHasData = true;
        }

        mAlwaysUseChecked = mDockPickerList.mAlwaysUseChecked;

        // mTarget comes from the cache read in retrievePickerList and is null if the cache held no
        // list.
        if (mDockPickerList.mAlwaysUseStateCareTarget) {
             //config says to reflect special states of "always use" in the
             //alwaysUse field
            mAlwaysUseChecked = (mTarget != null);
        }

        if (intent != null) {
            if (intent.hasExtra(
                        "com.motorola.dockservice.extra.ALWAYS_USE_CHECKED")) {
                mAlwaysUseChecked = intent.getBooleanExtra(
                        "com.motorola.dockservice.extra.ALWAYS_USE_CHECKED",
                        mAlwaysUseChecked);
            }
            mFolderId = intent.getStringExtra(
                    "com.motorola.dockservice.extra.FOLDER_ID");
        }

        if (savedInstanceState != null) {
            mAlwaysUseChecked = savedInstanceState.getBoolean(
                    "always_use_checked",
                            mAlwaysUseChecked);
        }

        // Run again because mFolderId is only known now; the call inside retrievePickerList used
        // the root list.
        refreshLocalEntries();//mEntries

        // Nothing to show, for example an unknown folder id: close without any UI.
        if (!mEntries.isEmpty()) {
            showPickerList();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
             //save entry size only as we just need to renew type of entries
             //in picker activity on restore
            outState.putInt("picker_list_size",
                    mEntries.size());
             //save always use so its state is retained on restore
            outState.putBoolean("always_use_checked",
                    mAlwaysUseChecked);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);

        mHasData = false;//reset
        // Set before the dialog is dismissed below, so the dismiss listener does not call finish.
        mIsDestroying = true;

        if ((mDialog != null) && (mDialog.isShowing())) {
            mDialog.dismiss();
        }

        mDialog = null;//reset the dialog
    }

    /*
     * Private methods
     */

    /*
     * Gets layout as per config
     */
    protected int getPickerLayout() {
        // Zero means no content layout is set.
        return mDockPickerList.mLayout;
    }

    /*
     * Retrieves the picker list from the DockService
     */
    private void retrievePickerList() {
        DockService.PickerListCache pickerListCache  =
            DockService.getPickerListCache();
        // No cache at all: ask the service again. A cache without a list leaves the current list
        // and target unchanged.
        if (pickerListCache != null) {
            if (pickerListCache.mDockPickerList != null) {
                mDockPickerList = pickerListCache.mDockPickerList;
                // The target is replaced together with the list, so it always belongs to the list
                // it came with.
                mTarget = pickerListCache.mTarget;
                refreshLocalEntries();
            }
        } else {
            DockService.ensurePickerList(this); //resend
        }
    }

    /*
     * Reloads from mDockPickerList.mEntries to mEntries as per call context.
     * A nested picker list is used for folder entries.  Selects picker entries
     * into mEntries.  Also, entries that have a nonexistent target and an
     * icon for that are replaced by copies showing the missing icon.
     */
    private void refreshLocalEntries() {
        mEntries.clear();
        // Uses the children of the first folder entry whose id matches; if none matches, mEntries
        // stays empty.
        if (mFolderId != null) {
            int size = mDockPickerList.mEntries.size();
            for (int i = 0; i < size; i++) {
                DockPickerList.Entry folderEntry = mDockPickerList.mEntries.get(i);
                if ((folderEntry != null)
                        && mFolderId.equals(folderEntry.mFolderId)) {
                    mEntries.addAll(folderEntry.mEntries);
                    break;
                }
            }
        } else {//not in a folder, use root
            mEntries.addAll(mDockPickerList.mEntries);//copy
        }
         //any icon missing?
        int size = mEntries.size();
        for (int i = 0; i < size; i++) {
            DockPickerList.Entry entry = mEntries.get(i);
            // Only the new object in mEntries gets the missing icon; the entry held in
            // mDockPickerList keeps its own icon.
            if ((entry != null) && entry.mHasNonexistent
                    && (entry.mMissingIcon != null)) {
                 //update entry into new object with missing icon
                DockPickerList.Entry entryWithMissIcon =
                                              new DockPickerList.Entry();
                entryWithMissIcon.copyPropertiesFrom(entry);
                entryWithMissIcon.mIcon = entry.mMissingIcon;
                mEntries.set(i, entryWithMissIcon);
            }
        }
    }

    /*
     * Convenience method that converts a picker entry's actions to a
     * dock target.
     * If extras is not null, it is added to a copy of each action's intent.
     * Returns the target object created.
     */
    private DockModel.DockTarget.Target entryToTarget(DockPickerList.Entry entry,
                                                                Bundle extras) {
        // A null entry gives a null target, and null actions are skipped.
        DockModel.DockTarget.Target target = null;
        if (entry != null) {
            target = new DockModel.DockTarget.Target();
            //convert entry actions
            int size = entry.mActions.size();
            for (int i = 0; i < size; i++) {
                DockPickerList.Action act = entry.mActions.get(i);
                if (act != null) {
                    DockModel.DockTarget.Action newAct =
                            new DockModel.DockTarget.Action();
                    newAct.mIsService = act.mIsService;
                    newAct.mIsBroadcast = act.mIsBroadcast;
                    // The intent is copied before adding extras so the picker list's intent is not
                    // changed. Without extras the same intent object is shared.
                    if (extras != null) {
                        newAct.mIntent = new Intent(act.mIntent);
                        newAct.mIntent.putExtras(extras);
                    } else {
                        newAct.mIntent = act.mIntent;
                    }
                    target.mActions.add(newAct);
                }
            }
        }
        return target;
    }

    /*
     * Shows picker list using mDockPickerList or config file, etc.
     */
    private void showPickerList() {
        //orientation change or background?
        if ((mDockPickerList.mScreenOrientation
                                           != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            && (getResources().getConfiguration().orientation
                                      != mDockPickerList.mScreenOrientation)) {
            // Applied only when the config names an orientation and the current one differs.
            setRequestedOrientation(mDockPickerList.mScreenOrientation);
        }

        if (mDockPickerList.mBackground != null) {
            getWindow().setBackgroundDrawable(mDockPickerList.mBackground);
        }

        //get the proper layout config
        int entryLayout = (mFolderId != null) ? mDockPickerList.mFolderEntryLayout
                                              : mDockPickerList.mEntryLayout;

        //initialize list adapter
        mAdapter = new DockPickerAdapter(
                this,
                mEntries,
                entryLayout,
                mDockPickerList.mSeparatorLayout,
                mDockPickerList.mFolderLayout,
                mDockPickerList.mShowIcon,
                mDockPickerList.mHighlightSelected,
                mDockPickerList.mHighlightBackground,
                mDockPickerList.mCheckSelected);

         //tie-in target with picker entries to see if list choice must
         //be highlighted
        DockPickerList.Entry selectedEntry = DockPickerPumper
                .convertTargetToPickerEntryActions(mTarget);

        // Position in mEntries of the entry whose actions match mTarget, ignoring title and
        // summary.
        int selectedEntryIndex = DockPickerPumper.getEntryIndex(
                DockPickerPumper.findEntryWithSameActions(
                        selectedEntry, mEntries,
                        false, // don'tMatchTitle
                        false  // don'tMatchSummary
                ), mEntries);

        //clear selected if applicable
        if (!mDockPickerList.mHighlightSelected &&
                !mDockPickerList.mCheckSelected) {
            // -1 means no preselected row, both for the dialog and for the ListView guard below.
            selectedEntryIndex = -1;
        }

        if (mDockPickerList.mShowAsDialog) {
             //generate dialog and support always use option if present
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (mDockPickerList.mIcon != null) {
                builder.setIcon(mDockPickerList.mIcon);
            }

            if (mDockPickerList.mTitle != null) {
                builder.setTitle(mDockPickerList.mTitle);
            }

            if (mDockPickerList.mPositiveButton != null) {
                builder.setPositiveButton(mDockPickerList.mPositiveButton,
                        mPositiveButtonListener);
            }

            if (mDockPickerList.mNegativeButton != null) {
                builder.setNegativeButton(mDockPickerList.mNegativeButton,
                        mNegativeButtonListener);
            }
             //always use option
            if ((mDockPickerList.mAlwaysUseLayout != 0)
                    && (mDockPickerList.mAlwaysUseText != null)) {
                mView = mInflater.inflate(mDockPickerList.mAlwaysUseLayout,
                                                                    null);
                if (mView != null) {
                    builder.setView(mView);
                    initAlwaysUseCheckBox(mView);
                }
            }

            builder.setSingleChoiceItems(mAdapter, selectedEntryIndex,
                    mOnClickListener);

            mDialog = builder.show();
            mDialog.setOnDismissListener(mDismissListener);
            // Kept so updatePickerList can swap the adapter later.
            mListView = mDialog.getListView();
        } else {
             //don't show as dialog
            int layout = getPickerLayout();
            if (layout != 0) {
                setContentView(layout);
            }

            if (mDockPickerList.mTitle != null) {
                View title = findViewById(R.id.id_picker_title);
                if (title instanceof TextView) {
                    ((TextView) title).setText(mDockPickerList.mTitle);
                }
            }

            if (mDockPickerList.mAlwaysUseText != null) {
                // Without a dialog, the always-use views are looked up anywhere in the window.
                initAlwaysUseCheckBox(this.getWindow().getDecorView());
            }

            View listView = findViewById(R.id.id_picker_list);
            if (listView instanceof ListView) {
                mListView = (ListView) listView;
                mListView.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {
                     //connect item click of picker to the adapter listener
                    @Override
                    public void onItemClick(AdapterView<?> adapter,
                                               View view, int position, long id) {
                        // The dialog argument is null here; the click listener does not use it.
                        mOnClickListener.onClick(null, position);
                    }
                });
                mListView.setAdapter(mAdapter);
                if (selectedEntryIndex > -1) {//highlighted selected state
                    mListView.setItemChecked(selectedEntryIndex, true);
                    mListView.setSelection(selectedEntryIndex);
                }
            }
        }
    }

    /*
     * Update picker list if there's new content and UI exists, as per
     * the refresh policy
     */
    private void updatePickerList(DockPickerList oldPickerList, boolean forceRefresh) {
        boolean shouldRefresh = false;
        // Policy 0 never refreshes, 1 refreshes when forced or when the entries differ, 2 always
        // refreshes, and other values never refresh.
        switch (mDockPickerList.mUiRefreshPolicy) {
        case 0:
            //never refresh
            break;
        case 1:
            //refresh on difference or when suggested
            if (forceRefresh || !DockPickerPumper
                    .pickerListWithSameEntries(this, oldPickerList,
                            mDockPickerList)) {
                shouldRefresh = true;
            }
            break;
        case 2:
            //always refresh
            shouldRefresh = true;
            break;
        default:
            break;
        }

        // The first real data after the placeholder header always rebuilds, whatever the policy.
        if (!mHasData || shouldRefresh) {
            mHasData = true;//activate data

            //get the proper layout config
            int entryLayout = (mFolderId != null) ? mDockPickerList.mFolderEntryLayout
                                                  : mDockPickerList.mEntryLayout;
             //initialize list adapter
            mAdapter = new DockPickerAdapter(
                    this,
                    mEntries,
                    entryLayout,
                    mDockPickerList.mSeparatorLayout,
                    mDockPickerList.mFolderLayout,
                    mDockPickerList.mShowIcon,
                    mDockPickerList.mHighlightSelected,
                    mDockPickerList.mHighlightBackground,
                    mDockPickerList.mCheckSelected);

             //tie-in target with picker entries to see if list choice must be highlighted
            DockPickerList.Entry selectedEntry = DockPickerPumper
                    .convertTargetToPickerEntryActions(mTarget);
            int selectedEntryIndex = DockPickerPumper.getEntryIndex(
                    DockPickerPumper.findEntryWithSameActions(
                            selectedEntry, mEntries,
                            false, // don'tMatchTitle
                            false  // don'tMatchSummary
                    ), mEntries);

            //clear selected if applicable
            if (!mDockPickerList.mHighlightSelected &&
                    !mDockPickerList.mCheckSelected) {
                selectedEntryIndex = -1;
            }

            // With no list view the new adapter is built but not attached.
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
                if (selectedEntryIndex > -1) {//highlighted selected state
                    mListView.setItemChecked(selectedEntryIndex, true);
                    mListView.setSelection(selectedEntryIndex);
                }
            }
        }

    }

    /*
     * Inits the check box for always use if present and text for
     * always use configured.
     */
    private void initAlwaysUseCheckBox(View parent) {
        if (parent != null) {
             //init check-box
            View checkBox = parent.findViewById(R.id.id_always_use);
            View hintTextView = parent.findViewById(R.id.id_always_use_on_hint);
            if (checkBox instanceof CheckBox) {
                mAlwaysUseCheckBox = (CheckBox) checkBox;
                mAlwaysUseCheckBox.setText(mDockPickerList.mAlwaysUseText);
                // Listener is set before setChecked, and its guard makes this sync a no-op for the
                // field.
                mAlwaysUseCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                mAlwaysUseCheckBox.setChecked(mAlwaysUseChecked);
                // Setting a click listener also makes the box clickable; the toggle itself is
                // handled by the check-change listener.
                mAlwaysUseCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //intentionally empty
                    }
                });
                 //show the hint only while always use is checked
                if (hintTextView instanceof TextView) {
                    mAlwaysUseOnHintTextView = (TextView) hintTextView;
                    if (mAlwaysUseChecked &&
                            (mDockPickerList.mAlwaysUseOnHint != null)) {
                        mAlwaysUseOnHintTextView.setVisibility(View.VISIBLE);
                        mAlwaysUseOnHintTextView.setText(
                                mDockPickerList.mAlwaysUseOnHint);
                    } else {
                        mAlwaysUseOnHintTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void startFolder(DockPickerList.Entry entry) {
        // A folder with no id or no children is ignored, so the caller's finish simply closes the
        // picker.
        if ((entry != null) && (entry.mFolderId != null)
                && (!entry.mEntries.isEmpty())) {
            Bundle extra = new Bundle();
            extra.putString("com.motorola.dockservice.extra.FOLDER_ID",
                    entry.mFolderId);
            extra.putBoolean("com.motorola.dockservice.extra.ALWAYS_USE_CHECKED",
                    mAlwaysUseChecked);
            // Carries the extras that onCreate reads, so a picker started by these actions opens
            // on this folder with the same always-use state.
            DockService.startTarget(this,
                    entryToTarget(entry, extra),
                    false);
        }
    }
}
