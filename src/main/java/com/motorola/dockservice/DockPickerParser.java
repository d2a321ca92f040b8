/*
 * Builds a DockPickerList from a compiled XML resource with the platform pull parser.
 * parsePickerList finds the root tag, reads list attributes when it is "picker-list", and unless
 * only the header is wanted walks the rest of the document, handing each "entry" to parseEntry,
 * which reads entry attributes and passes each activity, service or broadcast child to
 * parseActions to build an Action and its Intent. All three read attributes through one
 * AttributeSet that tracks whatever element the parser is currently on, so each must read before
 * advancing. Errors are logged, not thrown, and whatever was built so far is returned.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class DockPickerParser {

    /**
     * Supplies the resources holding the XML and the styled-attribute lookup used at every level.
     */
    private Context mContext;

    public DockPickerParser(Context context) {
        mContext = context;
    }

    /**
     * Get the picker list.
     */
    public DockPickerList parsePickerList(int resId, boolean headerOnly) {
        // Created outside the try so the caller always gets a non-null list, even when parsing
        // fails partway.
        DockPickerList pickerList = new DockPickerList();
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(resId);
            // This view follows the parser's position, so every later obtainStyledAttributes call
            // sees the attributes of the element the parser stands on at that moment.
            AttributeSet attrs = Xml.asAttributeSet(parser);

            int type;

            // Search the start tag
            while ((type=parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // Do nothing
            }

            // An empty document reaches END_DOCUMENT here; the exception is caught below and the
            // list keeps its defaults.
            if (type != XmlPullParser.START_TAG) {
                throw new Exception(parser.getPositionDescription() +
                        ": No start tag found!");
            }

            String nodeName = parser.getName();
            // With any other root name the list attributes are skipped and keep their field
            // defaults, but the children are still scanned for entries.
            if ("picker-list".equals(nodeName)) {
                readPickerListProperties(parser, attrs, pickerList);
            }

            // Lets a caller fetch title, layouts and flags without reading or inflating any
            // entries.
            if (headerOnly) {
                return pickerList;
            }

            // Runs until the end tag at the root's own depth. With the root at depth 1, an entry's
            // end tag at depth 2 keeps the loop going. Start tags at any depth are examined, so an
            // entry inside an unrecognised wrapper element is still found.
            int depth = parser.getDepth();
            while (((type = parser.next()) != XmlPullParser.END_TAG ||
                    parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                nodeName = parser.getName();
                if ("entry".equals(nodeName)) {
                    DockPickerList.Entry entry = new DockPickerList.Entry();
                    // Added before parsing, and parseEntry swallows its own errors, so an entry
                    // that fails midway stays in the list with only the fields set so far.
                    pickerList.mEntries.add(entry);

                    parseEntry(parser, attrs, entry);
                }
            }
        } catch (Exception e) {
            Log.e("DockPickerParser", "parsePickerList: error inflating picker list XML due to " + e);
        } finally {
            if (parser != null) {
                // The finally block also runs on the headerOnly early return, so the resource
                // parser is closed on every path.
                parser.close();
            }
        }

        return pickerList;
    }

    /**
     * Read the attributes of the picker list.
     */
    private void readPickerListProperties(XmlPullParser parser, AttributeSet attrs,
            DockPickerList pickerList) {
        // The same styleable serves the list, entries and actions; attributes an element does not
        // carry come back as the defaults passed below.
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.DockPickerList);

        pickerList.mTitle = ta.getText(R.styleable.DockPickerList_title);
        pickerList.mIcon = ta.getDrawable(R.styleable.DockPickerList_icon);
        pickerList.mBackground = ta.getDrawable(R.styleable.DockPickerList_background);
        pickerList.mLayout = ta.getResourceId(R.styleable.DockPickerList_layout, 0);
        pickerList.mListSizeIfEmpty = ta.getInt(R.styleable.DockPickerList_listSizeIfEmpty, 0);
        pickerList.mEntryLayout = ta.getResourceId(R.styleable.DockPickerList_entryLayout, 0);
        pickerList.mSeparatorLayout = ta.getResourceId(R.styleable.DockPickerList_separatorLayout, 0);
        pickerList.mFolderLayout = ta.getResourceId(R.styleable.DockPickerList_folderLayout, 0);
        pickerList.mFolderEntryLayout = ta.getResourceId(R.styleable.DockPickerList_folderEntryLayout, 0);
        pickerList.mPositiveButton = ta.getText(R.styleable.DockPickerList_positiveButton);
        pickerList.mNegativeButton = ta.getText(R.styleable.DockPickerList_negativeButton);
        pickerList.mAlwaysUseLayout = ta.getResourceId(R.styleable.DockPickerList_alwaysUseLayout, 0);
        // Unlike most flags here, alwaysUseChecked, showAsDialog, showIcon and highlightSelected
        // default to true.
        pickerList.mAlwaysUseChecked = ta.getBoolean(R.styleable.DockPickerList_alwaysUseChecked, true);
        pickerList.mAlwaysUseStateCareTarget = ta.getBoolean(R.styleable.DockPickerList_alwaysUseStateCareTarget, false);
        pickerList.mAlwaysUseText = ta.getText(R.styleable.DockPickerList_alwaysUseText);
        pickerList.mAlwaysUseOnHint = ta.getText(R.styleable.DockPickerList_alwaysUseOnHint);
        pickerList.mShowAsDialog = ta.getBoolean(R.styleable.DockPickerList_showAsDialog, true);
        pickerList.mUiRefreshPolicy = ta.getInt(R.styleable.DockPickerList_uiRefreshPolicy, 0);
        pickerList.mCheckIconContentForEntryEquality = ta.getBoolean(R.styleable.DockPickerList_checkIconContentForEntryEquality, false);
        pickerList.mClickToLaunch = ta.getBoolean(R.styleable.DockPickerList_clickToLaunch, false);
        pickerList.mShowIcon = ta.getBoolean(R.styleable.DockPickerList_showIcon, true);
        pickerList.mHighlightSelected = ta.getBoolean(R.styleable.DockPickerList_highlightSelected, true);
        pickerList.mHighlightBackground = ta.getDrawable(R.styleable.DockPickerList_highlightBackground);
        pickerList.mCheckSelected = ta.getBoolean(R.styleable.DockPickerList_checkSelected, false);
        pickerList.mScreenOrientation = ta.getInt(R.styleable.DockPickerList_screenOrientation,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Read before recycle because a recycled TypedArray must not be used.
        String excludePackages = ta.getString(R.styleable.DockPickerList_excludePackages);

        ta.recycle();

        // Build up the exclude package list
        if (!TextUtils.isEmpty(excludePackages)) {
            // Empty pieces are dropped but spaces are not trimmed: "a,,b, c" yields "a", "b" and "
            // c", the last with its leading space.
            String[] packageNames = excludePackages.split(",");
            if (packageNames != null) {
                for (String packageName : packageNames) {
                    if (!TextUtils.isEmpty(packageName)) {
                        pickerList.mExcludePackages.add(packageName);
                    }
                }
            }
        }
    }

    /**
     * Parse an entry in the picker list.
     */
    private void parseEntry(XmlPullParser parser, AttributeSet attrs,
            DockPickerList.Entry entry) {
        try {
            // Must run while the parser still stands on the entry's start tag, since the attribute
            // view moves with the parser.
            TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.DockPickerList);

            entry.mTitle = ta.getText(R.styleable.DockPickerList_title);
            entry.mSummary = ta.getText(R.styleable.DockPickerList_summary);
            entry.mIcon = ta.getDrawable(R.styleable.DockPickerList_icon);
            entry.mAlternativeOf = ta.getString(R.styleable.DockPickerList_alternativeOf);
            entry.mIsSeparator = ta.getBoolean(R.styleable.DockPickerList_separator, false);
            entry.mIsFolder = ta.getBoolean(R.styleable.DockPickerList_folder, false);
            entry.mFolderId = ta.getString(R.styleable.DockPickerList_folderId);
            entry.mAllowMultiple = ta.getBoolean(R.styleable.DockPickerList_allowMultiple, false);
            // Defaults to true, while the other entry flags default to false.
            entry.mAllowDuplicateComponent = ta.getBoolean(R.styleable.DockPickerList_allowDuplicateComponent, true);
            entry.mRemoveIfNonexistent = ta.getBoolean(R.styleable.DockPickerList_removeIfNonexistent, false);
            entry.mOverrideTitleAndIcon = ta.getBoolean(R.styleable.DockPickerList_overrideTitleAndIcon, false);
            entry.mMissingIcon = ta.getDrawable(R.styleable.DockPickerList_missingIcon);
            entry.mRequiredVersions = ta.getString(R.styleable.DockPickerList_requiredVersions);
            String requires = ta.getString(R.styleable.DockPickerList_requires);
            String excludePackages = ta.getString(R.styleable.DockPickerList_excludePackages);

            ta.recycle();

            // Build up the package name lists
            if (!TextUtils.isEmpty(requires)) {
                String[] packageNames = requires.split(",");
                if (packageNames != null) {
                    for (String packageName : packageNames) {
                        if (!TextUtils.isEmpty(packageName)) {
                            entry.mRequires.add(packageName);
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(excludePackages)) {
                String[] packageNames = excludePackages.split(",");
                if (packageNames != null) {
                    for (String packageName : packageNames) {
                        if (!TextUtils.isEmpty(packageName)) {
                            entry.mExcludePackages.add(packageName);
                        }
                    }
                }
            }

            int type;
            String nodeName;
            // Depth of the entry element; the loop stops at the entry's own end tag, so the
            // caller's loop resumes at the next sibling.
            int depth = parser.getDepth();
            while (((type = parser.next()) != XmlPullParser.END_TAG ||
                    parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                nodeName = parser.getName();
                // Any other child tag is ignored, but its descendants are still visited, so an
                // action nested under an unknown tag is still collected.
                if ("activity".equals(nodeName) || "service".equals(nodeName)
                        || "broadcast".equals(nodeName)) {
                    DockPickerList.Action action = new DockPickerList.Action();
                    // Added before parsing, so an action whose parsing throws stays in the entry
                    // with its intent possibly null.
                    entry.mActions.add(action);

                    parseActions(parser, attrs, action);
                }
            }
        } catch (Exception e) {
            // The entry keeps whatever attributes and actions were read before the failure, and
            // the caller continues from wherever the parser stopped.
            Log.e("DockPickerParser", "parseEntry: failed to parse entry due to " + e);
        }
    }

    /**
     * Parse the actions in an entry.
     */
    private void parseActions(XmlPullParser parser, AttributeSet attrs, DockPickerList.Action action) {
        try {
            String nodeName = parser.getName();
            // Exactly one kind flag is set from the tag name; the caller only passes these three
            // names.
            if ("activity".equals(nodeName)) {
                action.mIsActivity = true;
            } else if ("service".equals(nodeName)) {
                action.mIsService = true;
            } else if ("broadcast".equals(nodeName)) {
                action.mIsBroadcast = true;
            }

            TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.DockPickerList);

            // Both default to true when the attribute is missing.
            action.mHasSystem = ta.getBoolean(R.styleable.DockPickerList_hasSystem, true);
            action.mHasUserInstalled = ta.getBoolean(R.styleable.DockPickerList_hasUserInstalled, true);

            ta.recycle();

            // Intent.parseIntent reads this element's attributes and consumes its child tags, so
            // the flags above had to be read first while the parser was still on the start tag.
            action.mIntent = Intent.parseIntent(mContext.getResources(), parser, attrs);
        } catch (Exception e) {
            Log.e("DockPickerParser", "parseActions: failed to parse actions due to " + e);
        }
    }
}
