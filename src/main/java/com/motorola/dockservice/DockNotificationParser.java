/*
 * Reads a compiled XML resource into a DockNotification. parseNotification walks from the root
 * element to its matching end tag. Each activity, service or broadcast element becomes an Action
 * through parseAction, and each content-mapping element becomes a ContentMapping through
 * parseContentMapping, which reads its own item children through parseContentMappingItem. The
 * AttributeSet is a view over the same parser, so each helper reads attributes while the parser is
 * on its element, before anything advances it. Exceptions are caught and logged at each level, so
 * a failing element leaves a partly filled object and parsing goes on where it can.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class DockNotificationParser {
    private Context mContext;
    
    public DockNotificationParser(Context context) {
        mContext = context;
    }

    /**
     * Never returns null; a missing resource or a missing root start tag logs an error and yields
     * an empty notification.
     */
    public DockNotification parseNotification(int resId) {
        DockNotification result = new DockNotification();
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(resId);
            AttributeSet attrs = Xml.asAttributeSet(parser);

            int type;
            // Skips the prolog and whitespace to reach the root element.
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // no-op
            }

            if (type != XmlPullParser.START_TAG) {
                throw new Exception(parser.getPositionDescription() + ": No start tag found!");
            }
            
            String tag = parser.getName();
            // Only a root named dock-notification supplies the layout; any other root is still
            // scanned for children but leaves the layout at 0.
            if ("dock-notification".equals(tag)){
                readNotificationProperties(parser, attrs, result);
            }

            // The loop ends at the root's own end tag; end tags deeper than this only continue it.
            final int depth = parser.getDepth();
            
            while (((type = parser.next()) != XmlPullParser.END_TAG
                    || parser.getDepth() > depth)
                    && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                
                tag = parser.getName();
                
                // Each child object is added before it is parsed, so a failure inside the helper
                // still leaves it in the list.
                if ("activity".equals(tag) || "service".equals(tag)
                        || "broadcast".equals(tag)) {
                    DockNotification.Action action = new DockNotification.Action();
                    result.mActions.add(action);
                    parseAction(parser, attrs, action);
                } else if ("content-mapping".equals(tag)) {
                    DockNotification.ContentMapping cm = new DockNotification.ContentMapping();
                    result.mContentMappings.add(cm);
                    // parseContentMapping consumes everything up to the mapping's end tag, so this
                    // loop does not see its item children again.
                    parseContentMapping(parser, attrs, cm);
                }
            }
        } catch (Exception e) {
            Log.e("DockNotificationParser", "parseNotification: error inflating notification XML due to " + e);
        }  finally {
            if (parser != null) {
                parser.close();
            }
        }
        return result;
    }

    private void readNotificationProperties(XmlPullParser parser,
            AttributeSet attrs, DockNotification notification) {
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                R.styleable.DockNotification);
        notification.mNotificationLayout = a.getResourceId(R.styleable.DockNotification_layout, 0);
        a.recycle();
    }
    
    private void parseAction(XmlPullParser parser, AttributeSet attrs,
            DockNotification.Action action) {
        try {
            // The tag name alone picks the delivery kind; this method is only called for the three
            // names tested here.
            String actionType = parser.getName();
            if ("activity".equals(actionType)) {
                action.mIsActivity = true;
            } else if ("service".equals(actionType)) {
                action.mIsService = true;
            } else if ("broadcast".equals(actionType)) {
                action.mIsBroadcast = true;
            }

            // One styleable serves every tag.
            TypedArray a = mContext.obtainStyledAttributes(
                    attrs, R.styleable.DockNotification);
            // Attributes are read before Intent.parseIntent, because that call advances the parser
            // through this tag's children, after which attrs would describe another element.
            // Defaults are view id 0, view type -1, no notification type, dynamic content -1 and
            // dynamic operation 0.
            action.mViewId = a.getResourceId(R.styleable.DockNotification_viewId, 0);
            action.mViewType = a.getInt(R.styleable.DockNotification_viewType, -1);
            action.mNotificationType = a.getString(R.styleable.DockNotification_notificationType);
            action.mDynamicContent = a.getInt(R.styleable.DockNotification_dynamicContent, -1);
            action.mDynamicOperation = a.getInt(R.styleable.DockNotification_dynamicOperation, 0);
            a.recycle();

            // Builds the intent from this tag's attributes and nested elements; if it throws,
            // mIntent stays null while the fields above are kept.
            action.mIntent = Intent.parseIntent(mContext.getResources(), parser, attrs);
        } catch (Exception e) {
            Log.e("DockNotificationParser", "parseAction: failed to parse actions due to " + e);
        }
    }
    
    private void parseContentMapping(XmlPullParser parser,
            AttributeSet attrs, DockNotification.ContentMapping cm) {
        try {
            TypedArray a = mContext.obtainStyledAttributes(
                    attrs, R.styleable.DockNotification);
            // Both values are copied out before the TypedArray is recycled.
            String cond = a.getString(R.styleable.DockNotification_forCondition);
            cm.mNotificationType = a.getString(R.styleable.DockNotification_notificationType);
            a.recycle();

            // Commas split the list without trimming. Empty pieces, such as the middle of "a,,b",
            // are dropped, and repeats collapse in the set.
            if (!TextUtils.isEmpty(cond)) {
                String[] conditions = cond.split(",");
                if (conditions != null) {
                    for (String condition : conditions) {
                        if (!TextUtils.isEmpty(condition)) {
                            cm.mForCondition.add(condition);
                        }
                    }
                }
            }

            int type;
            // This is the depth of the content-mapping tag itself. The loop stops at its end tag,
            // so item tags at any depth inside it are collected.
            final int depth = parser.getDepth();
            
            while (((type = parser.next()) != XmlPullParser.END_TAG
                    || parser.getDepth() > depth)
                    && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                
                String tag = parser.getName();
                
                if ("item".equals(tag)) {
                    DockNotification.ContentMappingItem cmi =
                            new DockNotification.ContentMappingItem();
                    cm.mContentMappingItems.add(cmi);
                    parseContentMappingItem(parser, attrs, cmi);
                }
            }
        } catch (Exception e) {
            // If this fires midway, the caller's loop resumes from wherever the parser stopped.
            Log.e("DockNotificationParser", "parseContentMapping: failed to parse entry due to " + e);
        }
    }

    private void parseContentMappingItem(XmlPullParser parser, AttributeSet attrs,
            DockNotification.ContentMappingItem cmi) {
        try {
            TypedArray a = mContext.obtainStyledAttributes(
                    attrs, R.styleable.DockNotification);
            cmi.mViewId = a.getResourceId(R.styleable.DockNotification_viewId, 0);
            cmi.mViewType = a.getInt(R.styleable.DockNotification_viewType, -1);
            cmi.mIconAsBackground = a.getBoolean(R.styleable.DockNotification_iconAsBackground, false);
            // the same attribute holds either text or a drawable, depending on the view type
            switch (cmi.mViewType) {
            // For example, viewType 1 stores the text and viewType 3 stores the drawable's
            // resource id, while -1 (absent) or any other value stores neither.
            case 0:
            case 1:
            case 5:
                cmi.mViewContentText = a.getText(R.styleable.DockNotification_viewContent);
                break;
            case 2:
            case 3:
            case 4:
                cmi.mViewContentIconId = a.getResourceId(R.styleable.DockNotification_viewContent, 0);
                break;
            }
            // Dynamic fields default to -1 and 0, as they do for actions.
            cmi.mDynamicContent = a.getInt(R.styleable.DockNotification_dynamicContent, -1);
            cmi.mDynamicOperation = a.getInt(R.styleable.DockNotification_dynamicOperation, 0);
            a.recycle();
        } catch (Exception e) {
            Log.e("DockNotificationParser", "parseContentMappingItem: failed to parse actions due to " + e);
        }
    }
}
