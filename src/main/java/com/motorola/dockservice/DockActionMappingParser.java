/*
 * Builds a DockActionMapping from the packaged XML resource dock_action_mapping. getActionMapping
 * skips to the root element, then walks every element below it and hands each 'mapping' element to
 * parseAction. parseAction reads the element's name and needSystemInfo attributes through the
 * DockActionMapping styleable and its intent through Intent.parseIntent. Errors are logged rather
 * than thrown, so callers always get a mapping object, which may be empty or partly filled.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class DockActionMappingParser {
    private Context mContext;

    public DockActionMappingParser(Context context) {
        mContext = context;
    }
    
    public DockActionMapping getActionMapping() {
        XmlResourceParser parser = null;
        DockActionMapping configuration = new DockActionMapping();
        
        try {
            parser = mContext.getResources().getXml(R.xml.dock_action_mapping);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            
            int type = 0;
            // Advances to the first start tag. A document with no element ends the loop at
            // END_DOCUMENT and triggers the exception below, which the outer catch logs before an
            // empty mapping is returned.
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            
            if (type != XmlPullParser.START_TAG) {
                throw new Exception(parser.getPositionDescription() + ": No start tag found!");
            }
            
            String nodeName = parser.getName();
            if ("dock-action-mapping".equals(nodeName)) {
                readActionMappingProperties(parser, attrs, configuration);
            }
            
            int outerDepth = parser.getDepth();
            // Stops at the root's own end tag or at document end. 'mapping' elements are picked up
            // at any depth below the root, not only as direct children.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
                if (type == XmlPullParser.START_TAG) {
                    nodeName = parser.getName();
                    
                    if ("mapping".equals(nodeName)) {
                        parseAction(parser, attrs, configuration);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DockActionMappingParser", "getActionMapping: error inflating action mapping XML due to " + e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        
        return configuration;
    }
    
    private void readActionMappingProperties(XmlPullParser parser, AttributeSet attrs, DockActionMapping configuration) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.DockActionMapping);
        
        a.recycle();
    }
    
    private void parseAction(XmlPullParser parser, AttributeSet attrs, DockActionMapping configuration) {
        try {
            DockActionMapping.Action action = new DockActionMapping.Action();
            
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.DockActionMapping);
            String actionName = a.getString(R.styleable.DockActionMapping_name);
            action.mNeedSystemInfo = a.getBoolean(R.styleable.DockActionMapping_needSystemInfo, false);
            a.recycle();
            
            // Intent.parseIntent reads the intent attributes and nested tags of this element, such
            // as categories and extras.
            action.mIntent = Intent.parseIntent(mContext.getResources(), parser, attrs);
            configuration.mActionMapping.put(actionName, action);
        } catch (Exception e) {
            Log.e("DockActionMappingParser", "parseAction: failed to parse action due to " + e);
        }
    }
}
