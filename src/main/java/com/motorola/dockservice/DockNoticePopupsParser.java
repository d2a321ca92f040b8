/*
 * Reads a compiled XML resource of notice popups into a DockNoticePopups object. parseNoticePopups
 * walks from the first start tag to that tag's matching end tag. It creates one NoticePopup for
 * each notice-popup element found at any depth and hands it to parsePopup, which fills it from the
 * element's styled attributes. The AttributeSet is a view over the same parser, so each helper
 * must read attributes while the parser is still on the element in question. Exceptions are caught
 * and logged, and whatever was parsed before a failure is returned.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class DockNoticePopupsParser {
    /**
     * Used both to open the XML resource and to resolve styled attributes.
     */
    private Context mContext;
    
    public DockNoticePopupsParser(Context context) {
        mContext = context;
    }

    /**
     * The result is never null: if the resource is missing, has no start tag or fails midway, the
     * exception is logged and the popups added so far are kept.
     */
    public DockNoticePopups parseNoticePopups(int resId) {
        DockNoticePopups result = new DockNoticePopups();
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(resId);
            AttributeSet attrs = Xml.asAttributeSet(parser);

            int type;
            // Skips the prolog, comments and whitespace so the parser stands on the root element.
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // no-op
            }

            if (type != XmlPullParser.START_TAG) {
                throw new Exception(parser.getPositionDescription() + ": No start tag found!");
            }
            
            String tag = parser.getName();
            if ("dock-notice-popups".equals(tag)){
                readNoticePopupsProperties(parser, attrs, result);
            }

            // The loop below stops at the end tag at this same depth. For example, with the root
            // at depth 1, a notice-popup end tag at depth 2 does not stop it, but the root's end
            // tag at depth 1 does.
            final int depth = parser.getDepth();
            
            while (((type = parser.next()) != XmlPullParser.END_TAG
                    || parser.getDepth() > depth)
                    && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                
                tag = parser.getName();
                // Tags other than notice-popup are ignored, but their children are still visited,
                // so a nested notice-popup is still picked up.
                if ("notice-popup".equals(tag)) {
                    DockNoticePopups.NoticePopup popup = new DockNoticePopups.NoticePopup();
                    // The popup joins the list before parsing, so a popup whose attributes fail to
                    // parse stays in the result with only the fields set so far.
                    result.mNoticePopups.add(popup);
                    parsePopup(parser, attrs, popup);
                    // Compares the new popup with every earlier one. TextUtils.equals treats two
                    // null ids as equal, so popups without an id also trigger the warning.
                    // Duplicates are only logged, and both stay in the list.
                    for (DockNoticePopups.NoticePopup popup2 : result.mNoticePopups) {
                        if (popup2 != null && (popup2 != popup)
                                && (TextUtils.equals(popup2.mId, popup.mId))) {
                            Log.w("DockNoticePopupsParser", "parseNoticePopups: duplicate id should be avoided !");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DockNoticePopupsParser", "parseNoticePopups: error inflating notice popups XML due to " + e);
        }  finally {
            if (parser != null) {
                // Releases the resource parser whether or not parsing succeeded.
                parser.close();
            }
        }
        return result;
    }

    private void readNoticePopupsProperties(XmlPullParser parser,
            AttributeSet attrs, DockNoticePopups popups) {
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                R.styleable.DockNoticePopup);
        a.recycle();
    }
    
    private void parsePopup(XmlPullParser parser, AttributeSet attrs,
            DockNoticePopups.NoticePopup popup) {
        try {
            TypedArray a = mContext.obtainStyledAttributes(
                    attrs, R.styleable.DockNoticePopup);
            // Absent attributes take the defaults given here: -1 for the type, null for id and
            // texts, 0 for the icon, false for the flags, 0 for the interval and Integer.MAX_VALUE
            // for the order.
            popup.mNoticeType = a.getInt(R.styleable.DockNoticePopup_noticeType, -1);
            popup.mId = a.getString(R.styleable.DockNoticePopup_id);
            popup.mTitle = a.getText(R.styleable.DockNoticePopup_title);
            popup.mIconId = a.getResourceId(R.styleable.DockNoticePopup_icon, 0);
            popup.mMessage = a.getText(R.styleable.DockNoticePopup_message);
            popup.mPositiveButton = a.getText(R.styleable.DockNoticePopup_positiveButton);
            popup.mCheckOnDocked = a.getBoolean(R.styleable.DockNoticePopup_checkOnDocked, false);
            popup.mAsToast = a.getBoolean(R.styleable.DockNoticePopup_asToast, false);
            popup.mIsTransient = a.getBoolean(R.styleable.DockNoticePopup_isTransient, false);
            popup.mOrder = a.getInt(R.styleable.DockNoticePopup_order, Integer.MAX_VALUE);
            popup.mNoUI = a.getBoolean(R.styleable.DockNoticePopup_noUI, false);
            popup.mIntervalMs = a.getInt(R.styleable.DockNoticePopup_intervalMs, 0);
            popup.mDontContinue = a.getBoolean(R.styleable.DockNoticePopup_dontContinue, false);
            String cond = a.getString(R.styleable.DockNoticePopup_forCondition);
            // The condition string is copied out first, because the TypedArray must not be read
            // after recycling.
            a.recycle();

            if (!TextUtils.isEmpty(cond)) {
                // Splits on commas without trimming. "a,,b" yields a and b, with the empty piece
                // skipped, while "a, b" keeps " b" with its leading space.
                String[] conditions = cond.split(",");
                if (conditions != null) {
                    for (String condition : conditions) {
                        if (!TextUtils.isEmpty(condition)) {
                            popup.mForCondition.add(condition);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DockNoticePopupsParser", "parsePopup: failed to parse popup due to " + e);
        }
    }
}
