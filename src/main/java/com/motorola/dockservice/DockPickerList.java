/*
 * Plain data model for a dock picker list built from an XML resource. DockPickerList holds
 * list-wide display settings, a set of excluded packages and the top-level entries. Each Entry
 * holds one row's text, icon and flags, the packages it requires or excludes, its launch actions
 * and nested entries, and each Action pairs an Intent with the kind of component it targets. All
 * fields are public and mutable, so whoever fills them (DockPickerParser) and whoever reads them
 * share the same objects. Entry.copyPropertiesFrom merges one entry into another, and Action's
 * equals and hashCode decide when two actions count as the same.
 */
package com.motorola.dockservice;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class DockPickerList {

    // Attributes of picker-list element
    public CharSequence mTitle;
    public Drawable mIcon;
    public Drawable mBackground;
    public int mLayout;
    public int mListSizeIfEmpty;
    public int mEntryLayout;
    public int mSeparatorLayout;
    public int mFolderLayout;
    public int mFolderEntryLayout;
    public CharSequence mPositiveButton;
    public CharSequence mNegativeButton;
    public int mAlwaysUseLayout;
    public boolean mAlwaysUseChecked;
    public boolean mAlwaysUseStateCareTarget;
    public CharSequence mAlwaysUseText;
    public CharSequence mAlwaysUseOnHint;
    public boolean mShowAsDialog;
    /**
     * Integer code read from the uiRefreshPolicy attribute; the parser also falls back to 0 when
     * the attribute is absent.
     */
    public int mUiRefreshPolicy = 0;
    public boolean mCheckIconContentForEntryEquality;
    public boolean mClickToLaunch;
    public boolean mShowIcon;
    public boolean mHighlightSelected;
    public Drawable mHighlightBackground;
    public boolean mCheckSelected;
    /**
     * Kept equal to the parser's fallback, so a list built without parsing and one whose XML omits
     * screenOrientation look alike.
     */
    public int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    // Package names from the "exclude-packages" attribute of the "picker-list" element
    public final HashSet<String> mExcludePackages = new HashSet<String>();

    /**
     * Filled in document order, one element per "entry" tag the parser meets, so list order is
     * display order as written in the XML.
     */
    public final ArrayList<Entry> mEntries = new ArrayList<Entry>();

    public static class Entry {
        public CharSequence mTitle;
        public CharSequence mSummary;
        public Drawable mIcon;
        public String mAlternativeOf;
        public boolean mIsSeparator;
        public boolean mIsFolder;
        public boolean mAllowMultiple;
        public boolean mAllowDuplicateComponent;
        public boolean mRemoveIfNonexistent;
        public boolean mOverrideTitleAndIcon;
        public Drawable mMissingIcon;

        public String mFolderId;

        public String mRequiredVersions;

        /**
         * Comma-separated attribute values split into a HashSet, so repeated names collapse to one
         * and the original order is not kept.
         */
        public final HashSet<String> mRequires = new HashSet<String>();
        public final HashSet<String> mExcludePackages = new HashSet<String>();

        public final ArrayList<Action> mActions = new ArrayList<Action>();

        public boolean mHasNonexistent;

        /**
         * DockPickerParser adds only actions to an entry, so this list is empty after parsing and
         * is filled only by copyPropertiesFrom or direct assignment.
         */
        public final ArrayList<Entry> mEntries = new ArrayList<Entry>();

        /**
         * Scalars are overwritten, but the four collections are appended to rather than replaced,
         * so existing contents stay: with this.mRequires = {a} and entry.mRequires = {b}, the
         * result is {a, b}. The Action and Entry objects are shared by reference, and mActions and
         * mEntries, being lists, can end up holding duplicates. A null argument changes nothing.
         */
        public void copyPropertiesFrom(Entry entry) {
            if (entry != null) {
                this.mTitle = entry.mTitle;
                this.mSummary = entry.mSummary;
                this.mIcon = entry.mIcon;
                this.mAlternativeOf = entry.mAlternativeOf;
                this.mIsSeparator = entry.mIsSeparator;
                this.mIsFolder = entry.mIsFolder;
                this.mFolderId = entry.mFolderId;
                this.mAllowMultiple = entry.mAllowMultiple;
                this.mAllowDuplicateComponent = entry.mAllowDuplicateComponent;
                this.mRemoveIfNonexistent = entry.mRemoveIfNonexistent;
                this.mOverrideTitleAndIcon = entry.mOverrideTitleAndIcon;
                this.mMissingIcon = entry.mMissingIcon;
                this.mRequiredVersions = entry.mRequiredVersions;
                this.mRequires.addAll(entry.mRequires);
                this.mExcludePackages.addAll(entry.mExcludePackages);
                this.mActions.addAll(entry.mActions);
                this.mHasNonexistent = entry.mHasNonexistent;
                this.mEntries.addAll(entry.mEntries);
            }
        }

        /**
         * Recurses into nested entries through their own toString and formats actions through
         * Action.toString; set contents print in HashSet iteration order, which need not match the
         * XML order.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Entry: ");

            builder.append("mTitle: ");
            builder.append(mTitle);
            builder.append(", mSummary: ");
            builder.append(mSummary);
            builder.append(", mIcon: ");
            builder.append(mIcon);
            builder.append(", mAlternativeOf: ");
            builder.append(mAlternativeOf);
            builder.append(", mIsSeparator: ");
            builder.append(mIsSeparator);
            builder.append(", mIsFolder: ");
            builder.append(mIsFolder);
            builder.append(", mFolderId: ");
            builder.append(mFolderId);
            builder.append(", mAllowMultiple: ");
            builder.append(mAllowMultiple);
            builder.append(", mAllowDuplicateComponent: ");
            builder.append(mAllowDuplicateComponent);
            builder.append(", mRemoveIfNonexistent: ");
            builder.append(mRemoveIfNonexistent);
            builder.append(", mOverrideTitleAndIcon: ");
            builder.append(mOverrideTitleAndIcon);
            builder.append(", mMissingIcon: ");
            builder.append(mMissingIcon);
            builder.append(", mRequiredVersions: ");
            builder.append(mRequiredVersions);

            builder.append(", mRequires: ");
            Iterator<String> itr = mRequires.iterator();
            while (itr.hasNext()) {
                String packageName = itr.next();
                builder.append(" ");
                builder.append(packageName);
            }

            builder.append(", mExcludePackages: ");
            itr = mExcludePackages.iterator();
            while (itr.hasNext()) {
                String packageName = itr.next();
                builder.append(" ");
                builder.append(packageName);
            }

            builder.append(", mActions: ");
            Iterator<Action> actionItr = mActions.iterator();
            while (actionItr.hasNext()) {
                Action action = actionItr.next();
                builder.append("\n    ");
                builder.append(action);
            }

            builder.append(", mHasNonexistent: ");
            builder.append(mHasNonexistent);

            builder.append(", mEntries: ");
            Iterator<Entry> entryItr = mEntries.iterator();
            while (entryItr.hasNext()) {
                Entry entry = entryItr.next();
                builder.append("\n    ");
                builder.append(entry);
            }

            return builder.toString();
        }
    }

    /**
     * Created for an "activity", "service" or "broadcast" child of an entry; the parser sets
     * exactly the one kind flag named by the tag.
     */
    public static class Action {
        public boolean mIsActivity;
        public boolean mIsService;
        public boolean mIsBroadcast;
        public boolean mHasSystem;
        public boolean mHasUserInstalled;
        public boolean mCheckComponentEqual;
        public Intent mIntent;

        /**
         * Kind flags must match first; then the same Intent reference (including both null) is
         * equal, then Intent.filterEquals (action, data, type, package, component, categories, not
         * extras). Failing both, the two are still equal when this object's mCheckComponentEqual
         * is set and both intents name the same non-null component. Only the receiver's flag is
         * consulted, so a.equals(b) and b.equals(a) can differ. mHasSystem and mHasUserInstalled
         * never affect the result.
         */
        @Override
        public boolean equals(Object object) {

            if (object == this) {
                return true;
            }

            if (!(object instanceof Action)) {
                return false;
            }

            Action action = (Action)object;

            if (mIsActivity != action.mIsActivity ||
                    mIsService != action.mIsService ||
                    mIsBroadcast != action.mIsBroadcast) {
                return false;
            }

            if (mIntent == action.mIntent) {
                return true;
            }

            if (mIntent != null) {
                if (mIntent.filterEquals(action.mIntent)) {
                    return true;
                }

                // Compare the components when mCheckComponentEqual is set.
                if (action.mIntent != null && mCheckComponentEqual) {
                    ComponentName componentName = mIntent.getComponent();
                    if (componentName != null && componentName.equals(action.mIntent.getComponent())) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Each flag that equals compares adds Boolean's fixed hash, 1231 for true or 1237 for
         * false. Three false flags and a null intent give 3 × 1237 = 3711.
         */
        @Override
        public int hashCode() {
            int result = 0;
            result += mIsActivity? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
            result += mIsService? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
            result += mIsBroadcast? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();

            // Only the component: intents equal by filterEquals or by component share it.
            if (mIntent != null && mIntent.getComponent() != null) {
                result += mIntent.getComponent().hashCode();
            }
            return result;
        }

        /**
         * mCheckComponentEqual is not printed; the intent is formatted by DockUtils.intentToString
         * rather than Intent.toString.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Action: ");

            builder.append("mIsActivity: ");
            builder.append(mIsActivity);
            builder.append(", mIsService: ");
            builder.append(mIsService);
            builder.append(", mIsBroadcast: ");
            builder.append(mIsBroadcast);
            builder.append(", mHasSystem: ");
            builder.append(mHasSystem);
            builder.append(", mHasUserInstalled: ");
            builder.append(mHasUserInstalled);
            builder.append(", mIntent: ");
            builder.append(DockUtils.intentToString(mIntent));

            return builder.toString();
        }
    }
}
