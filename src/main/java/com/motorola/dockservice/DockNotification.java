/*
 * Plain data model of a dock notification, filled by DockNotificationParser. It holds a layout
 * resource id, a list of actions bound to views, and a list of content mappings, each holding
 * conditions, a notification type and the items that fill views. Fields are public and mutable:
 * the parser creates each object, adds it to its parent's list, then sets its fields. The toString
 * methods put each child on its own indented line for logging.
 */
package com.motorola.dockservice;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;

public class DockNotification {
    /**
     * Resource id from the root's layout attribute; 0 when the attribute is absent or the root has
     * another name.
     */
    public int mNotificationLayout;
    public final ArrayList<Action> mActions = new ArrayList<Action>();
    public final ArrayList<ContentMapping> mContentMappings = new ArrayList<ContentMapping>();

    /**
     * One view and the intent tied to it. The parser sets just one of mIsActivity, mIsService and
     * mIsBroadcast, according to the tag name.
     */
    public static class Action {
        public int mViewId;
        /**
         * -1 is also the parser's default when viewType is absent, so it marks an unset type;
         * mDynamicContent uses -1 the same way.
         */
        public int mViewType = -1;
        public String mNotificationType;
        public int mDynamicContent = -1;
        public int mDynamicOperation = 0;
        public boolean mIsActivity;
        public boolean mIsService;
        public boolean mIsBroadcast;
        /**
         * Built by Intent.parseIntent from the tag; stays null if that call failed.
         */
        public Intent mIntent;
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("Action: ");
            builder.append("mViewId: ");
            builder.append(mViewId);
            builder.append(", mViewType: ");
            builder.append(mViewType);
            builder.append(", mNotificationType: ");
            builder.append(mNotificationType);
            builder.append(", mDynamicContent: ");
            builder.append(mDynamicContent);
            builder.append(", mDynamicOperation: ");
            builder.append(mDynamicOperation);
            builder.append(", mIsActivity: ");
            builder.append(mIsActivity);
            builder.append(", mIsService: ");
            builder.append(mIsService);
            builder.append(", mIsBroadcast: ");
            builder.append(mIsBroadcast);
            builder.append(", mIntent: ");
            builder.append(DockUtils.intentToString(mIntent));
            return builder.toString();
        }
    }

    /**
     * One view to fill. Text goes in mViewContentText for view types 0, 1 and 5, and a drawable id
     * goes in mViewContentIconId for types 2, 3 and 4; the parser leaves the other field at its
     * default.
     */
    public static class ContentMappingItem {
        public int mViewId;
        public int mViewType = -1;
        public boolean mIconAsBackground;
        public CharSequence mViewContentText;
        public int mViewContentIconId;
        public int mDynamicContent = -1;
        public int mDynamicOperation = 0;
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("ContentMappingItem: ");
            builder.append("mViewId: ");
            builder.append(mViewId);
            builder.append(", mViewType: ");
            builder.append(mViewType);
            builder.append(", mIconAsBackground: ");
            builder.append(mIconAsBackground);
            builder.append(", mViewContentText: ");
            builder.append(mViewContentText);
            builder.append(", mViewContentIconId: ");
            builder.append(mViewContentIconId);
            builder.append(", mDynamicContent: ");
            builder.append(mDynamicContent);
            builder.append(", mDynamicOperation: ");
            builder.append(mDynamicOperation);
            return builder.toString();
        }
    }

    public static class ContentMapping {
        /**
         * Being a set, a condition listed twice is kept once, and toString prints the conditions
         * in hash order, not source order.
         */
        public final HashSet<String> mForCondition = new HashSet<String>();
        public String mNotificationType;
        public final ArrayList<ContentMappingItem> mContentMappingItems = 
            new ArrayList<ContentMappingItem>();
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("ContentMapping: ");
            builder.append("mForCondition: ");
            for (String condition : mForCondition) {
                builder.append(" ");
                builder.append(condition);
            }
            builder.append(", mNotificationType: ");
            builder.append(mNotificationType);
            builder.append(", mContentMappingItems: ");
            for (ContentMappingItem item: mContentMappingItems) {
                // Each item goes on its own line, indented two spaces, under the mapping's header.
                builder.append("\n  ");
                builder.append(item);
            }
            return builder.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("DockNotification: ");
        builder.append("mNotificationLayout: ");
        builder.append(mNotificationLayout);
        builder.append(", mActions: ");
        for (Action action: mActions) {
            builder.append("\n  ");
            builder.append(action);
        }
        builder.append(", mContentMappings: ");
        for (ContentMapping contentMapping: mContentMappings) {
            builder.append("\n  ");
            builder.append(contentMapping);
        }
        return builder.toString();
    }
}
