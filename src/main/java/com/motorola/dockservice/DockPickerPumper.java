package com.motorola.dockservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DockPickerPumper {
    private Context mContext = null;
    private DockPickerParser mDockPickerParser = null;
    private final DisplayNameComparator mComparator = new DisplayNameComparator();
    private PackageManager mPackageManager = null;
    private DockPickerUtils.IconResizer mIconResizer = null;

    /**
     * <p>
     * Loads the header of the old/new and WebTop present/absent dock picker
     * list. The list is filled with as many empty entries as its
     * mListSizeIfEmpty specifies.
     *
     * @param legacy Specifies if legacy (i.e. Apps tab) or new dock picker list
     *               should be obtained.
     * @return A list of entries describing the complex dock picker.
     */
    public DockPickerList getPickerListHeader(boolean legacy) {
        // The resource id depends only on legacy when WebTop is off. When WebTop is on, legacy
        // keeps the default id too.
        int id = R.xml.pickerlist_legacy;

        if (DockUtils.IS_WEBTOP_ENABLED) {
            if (!legacy) {
                id = R.xml.pickerlist_webtop;
            }
        } else if (!legacy) {
            id = R.xml.pickerlist;
        }

        DockPickerList pickerList = mDockPickerParser.parsePickerList(id, true);
        // The header list is padded with blank entries, mListSizeIfEmpty of them.
        for (int i=0; i<pickerList.mListSizeIfEmpty; i++) {
            pickerList.mEntries.add(new DockPickerList.Entry());
        }
        return pickerList;
    }
    
    /**
     * <p>
     * Loads the complex old/new and phone/tablet (landscape/portrait or WebTop
     * present/absent) dock picker list with all xml resource files references
     * fully resolved. The complex list is trimmed and populated based on the
     * given parameters.
     *
     * @param legacy Specifies if legacy (i.e. Apps tab) or new dock picker list
     *               should be obtained.
     * @param logic A set of parameters determining which entries of the complex
     *              list become visible.
     * @return A list of entries describing the complex dock picker.
     */
    public DockPickerList getPickerList(boolean legacy, ConditionLogic logic) {
        // The same id selection as getPickerListHeader, so both methods read the same resource for
        // equal flags.
        int id = R.xml.pickerlist_legacy;

        if (DockUtils.IS_WEBTOP_ENABLED) {
            if (!legacy) {
                id = R.xml.pickerlist_webtop;
            }
        } else if (!legacy) {
            id = R.xml.pickerlist;
        }

        return getPickerList(id, logic);
    }

    /**
     * <p>
     * Loads a dock picker list with all xml resource files references fully
     * resolved. The dock picker list is trimmed and populated based on the
     * given parameters.
     *
     * @param resId Id of the dock picker list xml resource file.
     * @param logic A set of parameters determining which entries of the list
     *              become visible.
     * @return A list of entries describing the dock picker.
     */
    public DockPickerList getPickerList(int resId, ConditionLogic logic) {
        // Unlike the header, this list is parsed with false and then trimmed and populated by
        // pump.
        DockPickerList pickerList = mDockPickerParser.parsePickerList(resId, false);
        pump(pickerList, logic);
        return pickerList;
    }

    /**
     * <p>
     * Trims and populates the given dock picker list based on the given
     * parameters.
     *
     * @param pickerList An existing list of entries describing a (sub)set of
     *                   the complex dock picker.
     * @param logic A set of parameters determining which entries of the
     *              picker list become visible.
     */
    public void pump(DockPickerList pickerList, ConditionLogic logic) {
        if (pickerList == null) {
            // A null list is ignored. Otherwise the list's entries are replaced in place.
            return;
        }

        ArrayList<DockPickerList.Entry> populatedEntries =
            new ArrayList<DockPickerList.Entry>();

        // Populate
        int count = pickerList.mEntries.size();
        for (int i=0; i<count; i++) {
            DockPickerList.Entry entry = pickerList.mEntries.get(i);
            if ((entry == null) || !isEntryAllowed(entry, logic)) {
                continue;
            }
            // This merges the list-wide exclusions into each entry, changing the entry itself
            // before it is populated.
            entry.mExcludePackages.addAll(pickerList.mExcludePackages);
            populateEntry(entry, populatedEntries);
        }

        // Removes duplicates
        ArrayList<DockPickerList.Entry> filteredEntries =
            new ArrayList<DockPickerList.Entry>();
        count = populatedEntries.size();
        for (int i=0; i<count; i++) {
            DockPickerList.Entry entry = populatedEntries.get(i);
            if (entry != null) {
                if (!entry.mActions.isEmpty()) {
                    // Of entries with matching actions, only the first one seen is kept. Component
                    // identity is compared only when the entry does not allow a duplicate
                    // component. Entries sharing the same mAlternativeOf also count as matches.
                    DockPickerList.Entry existing = findEntryWithSameActions(entry, filteredEntries, !entry.mAllowDuplicateComponent, true);
                    if (existing == null) {
                        filteredEntries.add(entry);
                    }
                } else {
                    filteredEntries.add(entry);
                }
            }
        }

        // Removes empty folders
        ArrayList<DockPickerList.Entry> folderEntries = new ArrayList<DockPickerList.Entry>();
        // Walks backwards so each non-folder entry carrying a folder id is gathered into the
        // nearest folder entry above it. Gathered entries leave the top level. Any left over with
        // no folder above them are dropped.
        for (int i=filteredEntries.size()-1; i>=0; i--) {
            DockPickerList.Entry entry = filteredEntries.get(i);
            if (entry != null) {
                if ((entry.mFolderId != null) && !entry.mIsFolder) {
                    // Inserting at index 0 keeps the gathered entries in their original
                    // top-to-bottom order inside the folder.
                    folderEntries.add(0, entry);
                    filteredEntries.remove(i);
                } else if (entry.mIsFolder) {
                    // A folder marked mRemoveIfNonexistent is dropped only when no entry was
                    // gathered for it. Other folders stay, even if they end up empty.
                    if (entry.mRemoveIfNonexistent && folderEntries.isEmpty()) {
                        filteredEntries.remove(i);
                    } else {
                        entry.mEntries.clear();
                        entry.mEntries.addAll(folderEntries);
                        folderEntries.clear();
                    }
                }
            }
        }

        // List with unique values and with non-folder entries with folder ids
        // stripped
        pickerList.mEntries.clear();
        pickerList.mEntries.addAll(filteredEntries);
    }

    /**
     * Gets entry position in the given list of entries.
     *
     * @param entry The entry instance to look for.
     * @param entries The list to look for the entry.
     * @return 0-based index of the entry instance in the entry list. -1 if
     *         the entry is not found or an error occurs.
     */
    public static int getEntryIndex(DockPickerList.Entry entry,
        ArrayList<DockPickerList.Entry> entries)
    {
        int position = -1;
        if ((entry == null) || (entries == null)) {
            return position;
        }
        int count = entries.size();
        for (int i=0; i<count; i++) {
            // The match is by identity, not by equals, so an equal but distinct entry gives -1.
            if (entry == entries.get(i)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Tries to find an entry with at least the same attributes as the given
     * seed entry.
     *
     * @param seedEntry An entry holding at least the information that an
     *                  existing one should match.
     * @param entries A list of entries that utilized as a search domain where
     *                the seed entry should be searched.
     * @param checkComponent Specifies if activity component should also be
     *                       checked not only the action itself.
     * @param checkAlternative Specifies if an entry should be considered to be
     *                         an alternative of the seed one instead of its
     *                         duplicate if positive.
     * @return An entry matching the seed entry or null if not found.
     */
    public static DockPickerList.Entry findEntryWithSameActions(
        DockPickerList.Entry seedEntry, ArrayList<DockPickerList.Entry> entries, boolean checkComponent, boolean checkAlternative)
    {
        DockPickerList.Entry matchingEntry = null;
        if ((seedEntry == null) || (entries == null)) {
            return matchingEntry;
        }
        int count = entries.size();
        for (int i=0; i<count; i++) {
            DockPickerList.Entry entry = entries.get(i);
            if (entry == null) {
                continue;
            }
            // A folder is searched through its children first. If nothing matches there, the
            // folder entry itself is still tested.
            if (entry.mIsFolder) {
                matchingEntry = findEntryWithSameActions(seedEntry, entry.mEntries, checkComponent, checkAlternative);
                if (matchingEntry != null) {
                    break;
                }
            }
            if (checkAlternative && (seedEntry.mAlternativeOf != null) && seedEntry.mAlternativeOf.equals(entry.mAlternativeOf)) {
                matchingEntry = entry;
                break;
            } else if (isActionsEqual(seedEntry.mActions, entry.mActions)) {
                matchingEntry = entry;
                break;
            } else if (checkComponent == true) {
                // mCheckComponentEqual is raised on both action lists only for this one
                // comparison. It is set back to false afterwards, not to its prior value.
                setCheckComponentEqual(seedEntry.mActions, true);
                setCheckComponentEqual(entry.mActions, true);
                if (!isActionsEqual(seedEntry.mActions, entry.mActions)) {
                    matchingEntry = null;
                } else {
                    matchingEntry = entry;
                }
                setCheckComponentEqual(seedEntry.mActions, false);
                setCheckComponentEqual(entry.mActions, false);
                if (matchingEntry != null) {
                    break;
                }
            }
        }
        return matchingEntry;
    }

    /**
     * Sets mCheckComponentEqual flag of a dock entry action to the
     * given value.
     *
     * @param actions List of actions of the entry.
     * @param checkComponentEqual Value to assign to the flag.
     */
    private static void setCheckComponentEqual(ArrayList<DockPickerList.Action> actions, boolean checkComponentEqual) {
        if (actions == null) {
            return;
        }
        for (DockPickerList.Action action : actions) {
            if (action != null) {
                action.mCheckComponentEqual = checkComponentEqual;
            }
        }
    }


    /**
     * <p>
     * Converts a dock target's actions into dock picker entry actions.
     * That is to get dock picker compatible type flags and the same intent
     * for each action of the target.
     *
     * @param target a dock target whose actions are converted.
     * @return A new picker entry holding the converted actions. Null if the
     *         target is null.
     */
    public static DockPickerList.Entry convertTargetToPickerEntryActions(
        DockModel.DockTarget.Target target)
    {
        if (target == null) {
            return null;
        }
        DockPickerList.Entry pickerEntry = new DockPickerList.Entry();
        int count = target.mActions.size();
        for (int i=0; i<count; i++) {
            DockModel.DockTarget.Action action = target.mActions.get(i);
            if (action == null) {
                continue;
            }
            DockPickerList.Action entryAction = new DockPickerList.Action();
            // Both system and user installed components are accepted
            entryAction.mIsActivity = !(action.mIsService || action.mIsBroadcast);
            entryAction.mIsService = action.mIsService;
            entryAction.mIsBroadcast = action.mIsBroadcast;
            // Both origins are allowed so that a target can match any installed component.
            entryAction.mHasSystem = true;
            entryAction.mHasUserInstalled = true;
            entryAction.mIntent = action.mIntent;
            pickerEntry.mActions.add(entryAction);
        }
        return pickerEntry;
    }

    /**
     * <p>
     * Tries to find title, icon of a target by looking through the given
     * dock picker list. In case the action of the target is not found in
     * the list, looks for a component capable of handling the target's
     * actions and extracts its title/icon.
     *
     * @param context Context of the caller.
     * @param target Non-null dock target, whose title/icon have to be
     *               found & set.
     * @param pickerList Dock picker list used as a domain to search for the
     *                   target.
     * @param foundInListOnly Specifies if search should be conducted using
     *                        pickerList only. Otherwise search is extended by
     *                        mapping target action to an application that
     *                        supports it.
     * @return A picker entry instance with mTitle, mSummary and mIcon fields
     *         set and without actions. Null if the target is null or, when
     *         searching the list only, not found in it.
     */
    public static DockPickerList.Entry getDisplayInfoForTarget(
        Context context, DockModel.DockTarget.Target target, DockPickerList pickerList, boolean foundInListOnly)
    {
        DockPickerList.Entry pickerEntry = convertTargetToPickerEntryActions(target);
        if ((context != null) && (pickerEntry != null) && (pickerList != null)) {
            // Neither component nor alternative is compared here, so only the actions decide the
            // match. The first match found supplies title, summary and icon.
            DockPickerList.Entry matchingEntry = findEntryWithSameActions(pickerEntry, pickerList.mEntries, false, false);
            if (matchingEntry != null) {
                // Assign first one
                pickerEntry.mTitle = matchingEntry.mTitle;
                pickerEntry.mSummary = matchingEntry.mSummary;
                pickerEntry.mIcon = matchingEntry.mIcon;
            } else if (!foundInListOnly) {
                ArrayList<DockPickerList.Entry> populatedEntries =
                    new ArrayList<DockPickerList.Entry>();
                pickerEntry.mExcludePackages.addAll(pickerList.mExcludePackages);
                // A pumper is built from the caller's context to resolve the target's actions the
                // same way as list entries. This applies the list's exclusions.
                DockPickerPumper pickerPumper = new DockPickerPumper(context);
                pickerPumper.populateEntry(pickerEntry, populatedEntries);
                // If nothing resolves, the entry is returned with no title, summary or icon rather
                // than null.
                if (populatedEntries.size() > 0) {
                    DockPickerList.Entry firstEntry = populatedEntries.get(0);
                    if (firstEntry != null) {
                        pickerEntry.mTitle = firstEntry.mTitle;
                        pickerEntry.mSummary = firstEntry.mSummary;
                        pickerEntry.mIcon = firstEntry.mIcon;
                    }
                }
            } else {
                pickerEntry = null;
            }
        }
        // Actions are always cleared, so callers get display fields only. If context or pickerList
        // is null, this is a bare entry.
        if (pickerEntry != null) {
            pickerEntry.mActions.clear();
        }
        return pickerEntry;
    }

   /**
     * Compares two dock picker lists for whether they contain the same entries.
     * Unlike #equals method, contents of entries are checked rather than
     * references. Also strictly ordered comparison is performed.
     *
     * @param context Context used for getting an icon resizer to decode icons
     *                and performing deep bitmap comparison of entry icons.
     * @param pickerList1 1st list to compare.
     * @param pickerList2 2nd list to compare.
     * @return true only when specified lists contain entries with exactly the
     *              same contents. Otherwise false is returned.
     */
    public static boolean pickerListWithSameEntries(Context context, DockPickerList pickerList1, DockPickerList pickerList2) {
        if (pickerList1 == pickerList2) {
            return true;
        } else if ((pickerList1 == null) || (pickerList2 == null) || (pickerList1.mEntries.size() != pickerList2.mEntries.size())) {
            return false;
        }
        DockPickerUtils.IconResizer resizer = DockPickerUtils.makeResizer(context);
        int count = pickerList2.mEntries.size();
        for (int i=0; i<count; i++) {
            DockPickerList.Entry entry1 = pickerList1.mEntries.get(i);
            DockPickerList.Entry entry2 = pickerList2.mEntries.get(i);
            if (entry1 == entry2) {
                continue;
            } else if ((entry1 == null) || (entry2 == null) || (entry1.mActions.size() != entry2.mActions.size()) || (entry1.mEntries.size() != entry2.mEntries.size())) {
                return false;
            } else if (!TextUtils.equals(entry1.mTitle, entry2.mTitle)) {
                return false;
            } else if (!TextUtils.equals(entry1.mSummary, entry2.mSummary)) {
                return false;
            } else if (entry1.mIsSeparator != entry2.mIsSeparator) {
                return false;
            } else if (!isActionsEqual(entry1.mActions, entry2.mActions)) {
                return false;
            } else if (entry1.mIcon != entry2.mIcon) {
                if ((entry1.mIcon == null) || (entry2.mIcon == null) || (entry1.mIcon.getIntrinsicWidth() != entry2.mIcon.getIntrinsicWidth()) || (entry1.mIcon.getIntrinsicHeight() != entry2.mIcon.getIntrinsicHeight())) {
                    return false;
                } else if ((pickerList2.mCheckIconContentForEntryEquality) && (resizer != null)) {
                    Bitmap bmp1 = resizer.drawableToBitmap(entry1.mIcon);
                    Bitmap bmp2 = resizer.drawableToBitmap(entry2.mIcon);
                    if (bmp1 == bmp2) {
                        // Same bitmap instance, nothing to compare
                    } else if ((bmp1 == null) || (bmp2 == null) || (bmp1.getWidth() != bmp2.getWidth()) || (bmp1.getHeight() != bmp2.getHeight())) {
                        return false;
                    } else if (!DockPickerUtils.bitmapSameAs(bmp1, bmp2)) {
                        return false;
                    }
                }
            }
            // Nested entries are compared recursively and in order. They are wrapped in fresh
            // lists, so icon content checking follows those lists' own setting.
            if (!entry1.mEntries.isEmpty()) {
                DockPickerList subPickerList1 = new DockPickerList();
                DockPickerList subPickerList2 = new DockPickerList();
                subPickerList1.mEntries.addAll(entry1.mEntries);
                subPickerList2.mEntries.addAll(entry2.mEntries);
                if (!pickerListWithSameEntries(context, subPickerList1, subPickerList2))
                {
                    return false;
                }
            }
        }
        return true;
    }

    // Constructor
    public DockPickerPumper(Context context) {
        mContext = context;
        mDockPickerParser = new DockPickerParser(mContext);

        // With a null context, no package manager or resizer exists. populateEntry then resolves
        // nothing and sets no labels.
        if (mContext != null) {
            mPackageManager = mContext.getPackageManager();
            mIconResizer = DockPickerUtils.makeResizer(mContext);
        }
    }

    /*
     * Determines if an entry is allowed or disallowed based on the given
     * conditions.
     * @param entry DockPickerList entry to evaluate
     * @param logic Conditions to check
     * @return true if the entry is allowed. False otherwise.
     */
    private boolean isEntryAllowed(DockPickerList.Entry entry, ConditionLogic logic) {
        boolean requires = false;

        if (entry != null) {
            requires = true;

            // A null logic allows every non-null entry.
            if (logic != null) {
                requires = logic.isConditionSetMeet(entry.mRequires);
            }
        }

        return requires;
    }

    /*
     * Determines if contents of two action lists are equal.
     * @return true if the lists have the same contents or the same reference.
     */
    private static boolean isActionsEqual(ArrayList<DockPickerList.Action> actions1, ArrayList<DockPickerList.Action> actions2) {
        boolean equal = false;

        if (actions1 == actions2) {
            equal = true;
        } else if (actions1 != null && actions2 != null
            && actions1.size() == actions2.size()) {
            // Order does not matter: lists count as equal when they have the same size and the
            // first contains every element of the second.
            equal = actions1.containsAll(actions2);
        }

        return equal;
    }
    
    /**
     * Populates and converts entry into one or more normal entries based on its
     * actions. Intent anonymities of actions are binded to components if
     * permitted.
     *
     * @param orgEntry DockPickerList entry to populate.
     * @param entries List that is appended by the result. May be null meaning
     *                that it does not have to be updated.
     */
    private void populateEntry(DockPickerList.Entry orgEntry,
        ArrayList<DockPickerList.Entry> entries)
    {
        ArrayList<DockPickerList.Entry> populatedEntries =
            new ArrayList<DockPickerList.Entry>();
        try {
            DockPickerList.Entry firstEntry = new DockPickerList.Entry();
            // Properties are copied but the actions are cleared. Actions are added back only as
            // they are resolved or kept.
            firstEntry.copyPropertiesFrom(orgEntry);
            firstEntry.mActions.clear();
            populatedEntries.add(firstEntry);

            boolean hasNonexistentAction = false;
            // Base from orgEntry and populate
            ResolveInfo firstActivity = null;
            ResolveInfo firstService = null;
            ResolveInfo firstBroadcast = null;
            int count = orgEntry.mActions.size();
            // Separators and folders produce exactly one entry that keeps all original actions.
            // Resolution only supplies its label and icon.
            if (orgEntry.mIsSeparator || orgEntry.mIsFolder) {
                // No need to find multiple actions so just use the first valid activity...
                for (int i=0; i<count; i++) {
                    DockPickerList.Action action = orgEntry.mActions.get(i);
                    if ((action == null) || (action.mIntent == null)) {
                        // Skip invalid action
                    } else if (action.mIsActivity && (mPackageManager != null)) {
                        List<ResolveInfo> rList = mPackageManager.queryIntentActivities(action.mIntent, 0);
                        purifyResolveInfoList(orgEntry, action, rList);
                        if ((rList != null) && (rList.size() > 0)) {
                            ResolveInfo rInfo = rList.get(0);
                            if ((rInfo != null) && (firstActivity == null)) {
                                firstActivity = rInfo;
                            }
                        } else {
                            hasNonexistentAction = true;
                        }
                    } else if (action.mIsService && (mPackageManager != null)) {
                        List<ResolveInfo> rList = mPackageManager.queryIntentServices(action.mIntent, 0);
                        purifyResolveInfoList(orgEntry, action, rList);
                        if ((rList != null) && (rList.size() > 0)) {
                            ResolveInfo rInfo = rList.get(0);
                            if ((rInfo != null) && (firstService == null)) {
                                firstService = rInfo;
                            }
                        } else {
                            hasNonexistentAction = true;
                        }
                    } else if (action.mIsBroadcast && (mPackageManager != null)) {
                        List<ResolveInfo> rList = mPackageManager.queryBroadcastReceivers(action.mIntent, 0);
                        purifyResolveInfoList(orgEntry, action, rList);
                        if ((rList != null) && (rList.size() > 0)) {
                            ResolveInfo rInfo = rList.get(0);
                            if ((rInfo != null) && (firstBroadcast == null)) {
                                firstBroadcast = rInfo;
                            }
                        }
                    }
                }
                if (firstEntry != null) {
                    firstEntry.mActions.clear();
                    firstEntry.mActions.addAll(orgEntry.mActions);
                }
                // Prefer activity, then service, then broadcast for label and icon
                if (firstActivity != null) {
                    updateEntryLabelAndIcon(firstEntry, firstActivity);
                } else if (firstService != null) {
                    updateEntryLabelAndIcon(firstEntry, firstService);
                } else {
                    updateEntryLabelAndIcon(firstEntry, firstBroadcast);
                }
            } else {
                // Find multiple actions and assign them to the first entry or new entries
                for (int i=0; i<count; i++) {
                    DockPickerList.Action action = orgEntry.mActions.get(i);
                    if ((action == null) || (action.mIntent == null)) {
                        // Skip invalid action
                    } else if (action.mIsActivity && (mPackageManager != null)) {
                        List<ResolveInfo> rList = mPackageManager.queryIntentActivities(action.mIntent, 0);
                        purifyResolveInfoList(orgEntry, action, rList);
                        if ((rList != null) && (rList.size() > 0)) {
                            int jCount = rList.size();
                            // Without mAllowMultiple, only the first resolved activity becomes an
                            // entry, and the others are ignored.
                            if (!orgEntry.mAllowMultiple && (jCount > 1)) {
                                jCount = 1;
                            }
                            for (int j=0; j<jCount; j++) {
                                ResolveInfo rInfo = rList.get(j);
                                if (rInfo == null) {
                                    continue;
                                } else if (firstActivity == null) {
                                    firstActivity = rInfo;
                                }
                                DockPickerList.Entry newEntry = new DockPickerList.Entry();
                                // The first resolved component reuses firstEntry, which is already
                                // at index 0 of populatedEntries. Every later component gets a new
                                // entry that is appended. Example: two resolved activities with
                                // mAllowMultiple give two entries, each holding one explicit
                                // intent. The reused firstEntry keeps the actions that earlier
                                // service, broadcast or unresolved actions left on it.
                                boolean newEntryWasNull = true;
                                if (firstEntry != null) {
                                    newEntry = firstEntry;
                                    firstEntry = null;
                                    newEntryWasNull = false;
                                }
                                if (newEntryWasNull) {
                                    newEntry.copyPropertiesFrom(orgEntry);
                                    newEntry.mActions.clear();
                                }
                                updateEntryLabelAndIcon(newEntry, rInfo);
                                DockPickerList.Action newAction = new DockPickerList.Action();
                                newAction.mIsActivity = true;
                                // A copy of the intent is bound to the resolved package and class,
                                // so the original anonymous action is not changed.
                                newAction.mIntent = new Intent(action.mIntent);
                                newAction.mIntent.setClassName(
                                    rInfo.activityInfo.applicationInfo.packageName,
                                    rInfo.activityInfo.name);
                                newEntry.mActions.add(newAction);
                                if (newEntryWasNull) {
                                    populatedEntries.add(newEntry);
                                }
                            }
                        } else {
                            hasNonexistentAction = true;
                            // An activity action that resolves to nothing is kept as it is on the
                            // first entry, so the entry still records it.
                            populatedEntries.get(0).mActions.add(action);
                        }
                    } else if (action.mIsService && (mPackageManager != null)) {
                        List<ResolveInfo> rList = mPackageManager.queryIntentServices(action.mIntent, 0);
                        purifyResolveInfoList(orgEntry, action, rList);
                        if ((rList != null) && (rList.size() > 0)) {
                            ResolveInfo rInfo = rList.get(0);
                            if ((rInfo != null) && (firstService == null)) {
                                firstService = rInfo;
                            }
                        } else {
                            hasNonexistentAction = true;
                        }
                        // Service and broadcast actions are never split into separate entries.
                        // They always stay unchanged on the first entry.
                        populatedEntries.get(0).mActions.add(action);
                    } else if (action.mIsBroadcast && (mPackageManager != null)) {
                        List<ResolveInfo> rList = mPackageManager.queryBroadcastReceivers(action.mIntent, 0);
                        purifyResolveInfoList(orgEntry, action, rList);
                        // A broadcast that resolves to nothing does not mark the entry
                        // nonexistent, unlike activities and services.
                        if ((rList != null) && (rList.size() > 0)) {
                            ResolveInfo rInfo = rList.get(0);
                            if ((rInfo != null) && (firstBroadcast == null)) {
                                firstBroadcast = rInfo;
                            }
                        }
                        populatedEntries.get(0).mActions.add(action);
                    }
                }
                // Here no activity was consumed, so firstEntry is still the entry at index 0 and
                // can receive a service or broadcast label.
                if (firstActivity == null) {
                    // First activity is not found
                    if (firstService != null) {
                        updateEntryLabelAndIcon(firstEntry, firstService);
                    } else {
                        updateEntryLabelAndIcon(firstEntry, firstBroadcast);
                    }
                }
            }

            // Do nonexistent
            if (hasNonexistentAction) {
                // Removal drops every entry made from this source entry, including the ones whose
                // actions did resolve.
                if (orgEntry.mRemoveIfNonexistent) {
                    // populatedEntries is a temporal value that is not assigned
                    // in other way except returning, so just clear
                    populatedEntries.clear();
                } else {
                    for (int i=0; i< populatedEntries.size(); i++) {
                        DockPickerList.Entry entry = populatedEntries.get(i);
                        if (entry != null) {
                            entry.mHasNonexistent = true;
                        }
                    }
                }
            }

            // Sort the populated entries since they are different entries now
            if (populatedEntries.size() > 1) {
                // Sorting may move the entry that was first, so callers must not assume index 0
                // comes from the first action.
                Collections.sort(populatedEntries, mComparator);
            }

            if (entries != null) {
                // populatedEntries is a temporal value that will be gone in any
                // case, so call addAll() only as it is more efficient
                entries.addAll(populatedEntries);
            }
        } catch (Exception e) {
            // Any exception leaves the caller's list untouched, because entries are only appended
            // at the very end.
            Log.e("DockPickerPumper", "populateEntry: fail to populate entry due to " + e);
        }
    }

    /**
     * Remove excluded packages and system or user installed
     * activity/services based on the action's flags.
     */
    private void purifyResolveInfoList(DockPickerList.Entry entry, DockPickerList.Action action,
        List<ResolveInfo> rList) {
        if ((entry == null) || (action == null) || (rList == null)) {
            return;
        }

        final int count = rList.size();
        if (count <= 0) {
            // Nothing to remove
        } else if (!action.mHasSystem && !action.mHasUserInstalled) {
            // Remove all
            rList.clear();
        } else {
            // Removal runs from the end so that removing by index does not shift items not yet
            // visited.
            for (int i=count-1; i>=0; i--) {
                ResolveInfo rInfo = rList.get(i);
                if (rInfo == null) {
                    continue;
                }
                ComponentInfo compInfo =
                    (rInfo.activityInfo != null) ? rInfo.activityInfo : rInfo.serviceInfo;
                if ((compInfo != null) && (compInfo.applicationInfo != null)) {
                    if (shouldExcludePackage(compInfo.applicationInfo.packageName, entry.mExcludePackages)) {
                        rList.remove(i);
                    } else if (!action.mHasSystem
                        && ((compInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM))
                    {
                        rList.remove(i);
                    } else if (!action.mHasUserInstalled
                        && ((compInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0))
                    {
                        rList.remove(i);
                    }
                }
            }
        }
    }

    private void updateEntryLabelAndIcon(DockPickerList.Entry entry,
        ResolveInfo rInfo) {
        if ((entry == null) || (rInfo == null) || (mPackageManager == null)) {
            return;
        }

        // An existing title is kept unless mOverrideTitleAndIcon is set. The fallback order is the
        // component label, then the application label, then the component class name.
        if (((entry.mTitle == null) || entry.mOverrideTitleAndIcon)
            && ((rInfo.activityInfo != null) || (rInfo.serviceInfo != null)))
        {
            entry.mTitle = rInfo.loadLabel(mPackageManager);
            if (entry.mTitle == null) {
                if (rInfo.activityInfo != null) {
                    if (rInfo.activityInfo.applicationInfo != null) {
                        entry.mTitle =
                            mPackageManager.getApplicationLabel(rInfo.activityInfo.applicationInfo);
                    }
                    if (entry.mTitle == null) {
                        entry.mTitle = rInfo.activityInfo.name;
                    }
                } else if (rInfo.serviceInfo != null) {
                    if (rInfo.serviceInfo.applicationInfo != null) {
                        entry.mTitle =
                            mPackageManager.getApplicationLabel(rInfo.serviceInfo.applicationInfo);
                    }
                    if (entry.mTitle == null) {
                        entry.mTitle = rInfo.serviceInfo.name;
                    }
                }
            }
        }

        if (((entry.mIcon == null) || entry.mOverrideTitleAndIcon)
            && ((rInfo.activityInfo != null) || (rInfo.serviceInfo != null)))
        {
            Drawable icon = rInfo.loadIcon(mPackageManager);
            if (icon == null) {
                if ((rInfo.activityInfo != null) && (rInfo.activityInfo.applicationInfo != null)) {
                    icon =
                        mPackageManager.getApplicationIcon(rInfo.activityInfo.applicationInfo);
                } else if ((rInfo.serviceInfo != null) && (rInfo.serviceInfo.applicationInfo != null)) {
                        icon =
                            mPackageManager.getApplicationIcon(rInfo.serviceInfo.applicationInfo);
                }
                if (icon == null) {
                    // The default activity icon is the last fallback, so a thumbnail always has an
                    // icon to work from.
                    icon = mPackageManager.getDefaultActivityIcon();
                }
            }
            // Without a resizer the icon is left unchanged, even when it was meant to be
            // overridden.
            if (mIconResizer != null) {
                entry.mIcon = mIconResizer.createIconThumbnail(icon);
            }
        }
    }

    private boolean shouldExcludePackage(String packageName,
                                         HashSet<String>excludePackages)
    {
        boolean exclude = false;

        if (excludePackages != null) {
            if (excludePackages.contains(packageName)) {
                exclude = true;
            } else if (packageName != null) {
                // Entries may also be regular expressions
                Iterator<String> iterator = excludePackages.iterator();
                while (iterator.hasNext()) {
                    String p = iterator.next();
                    // String.matches needs the whole package name to match the pattern. An invalid
                    // pattern throws PatternSyntaxException, which populateEntry catches, so that
                    // source entry is lost.
                    if ((p != null) && packageName.matches(p)) {
                        exclude = true;
                        break;
                    }
                }
            }
        }

        return exclude;
    }

    private static class DisplayNameComparator implements Comparator<DockPickerList.Entry> {
        private final Collator mCollator;

        public DisplayNameComparator() {
            mCollator = Collator.getInstance();
        }

        @Override
        public final int compare(DockPickerList.Entry e1, DockPickerList.Entry e2) {
            // Null entries and null titles sort as the empty string. Titles are compared with the
            // collator for the default locale at construction time.
            String title1 = ((e1 != null) && (e1.mTitle != null)) ? e1.mTitle.toString() : null;
            String title2 = ((e2 != null) && (e2.mTitle != null)) ? e2.mTitle.toString() : null;
            return mCollator.compare((title1 != null) ? title1 : "",
                                     (title2 != null) ? title2 : "");
        }
    }
}
