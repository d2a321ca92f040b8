/*
 * Holds the dock action table: mActionMapping maps an action name to an Action that pairs an
 * Intent with a flag saying whether the action needs system info.
 */
package com.motorola.dockservice;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class DockActionMapping {
    /**
     * Class of action.
     * 
     * 1. boolean mNeedSystemInfo to specify whether the action needs system info.<br/>
     * 2. Intent mIntent the action intent.<br/>
     */
    public static class Action {
        public boolean mNeedSystemInfo;
        public Intent mIntent;
        
        @Override
        public String toString() {
            return "Action: mNeedSystemInfo: " + mNeedSystemInfo + ", mIntent: " + DockUtils.intentToString(mIntent);
        }
    }

    /**
     * Filled by DockActionMappingParser, which replaces an entry when a later mapping reuses its
     * name.
     */
    public final HashMap<String, Action> mActionMapping = new HashMap<String, Action>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(500);
        sb.append("DockActionMapping: ");
        
        sb.append("mActionMapping: ");
        // Each entry goes on its own indented line; the Action's toString formats the intent
        // through DockUtils.
        for (Map.Entry<String, Action> en : mActionMapping.entrySet()) {
            sb.append("\n  ");
            if (en != null) {
                sb.append(en.getKey());
                sb.append(":");
                sb.append(en.getValue());
            }
        }
        
        return sb.toString();
    }
}
