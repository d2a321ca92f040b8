/*
 * Evaluates dock condition expressions against a snapshot of system state. refreshConditionMap
 * rebuilds two lookup tables from a SystemInfo and must run before evaluation, since the tables
 * start empty. The isConditionSetMeet overloads split an expression into ',' groups that must all
 * hold, each group into '|' alternatives where one must hold, and each alternative into '&' terms
 * that must all hold. A single term is looked up as a boolean flag, matched as a hex dock type,
 * class or bitmask, or checked against installed packages. An optional 'not-' prefix inverts the
 * term.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Condition Logic to check if a dock meets specified conditions.
 */
public class ConditionLogic {
    private Context mContext;

    /**
     * Term name to value, rebuilt by refreshConditionMap. It holds the fixed flags, one 'type-',
     * 'class-' and 'addr-' key for the current dock written with a decimal number, and any
     * extension keys.
     */
    private final HashMap<String, Boolean> mBooleanConditions = new HashMap<String, Boolean>();
    /**
     * Holds only the 'typemask-' key, the raw dock type used by bitmask terms.
     */
    private final HashMap<String, Integer> mIntegerConditions = new HashMap<String, Integer>();
    /**
     * Set once in the constructor from whether package com.android.portal is installed; nothing in
     * this class refreshes it afterwards.
     */
    public boolean mPortalIn = false;

    public ConditionLogic(Context context) {
        mContext = context;
        mPortalIn = isPortalIn();
    }

    /**
     * Both tables are cleared first, so with a null systemInfo every flag term is false (true when
     * negated) and only a zero mask passes.
     */
    public void refreshConditionMap(SystemInfo systemInfo) {
        mBooleanConditions.clear();
        mIntegerConditions.clear();

        if (systemInfo != null) {
            mBooleanConditions.put("always", true);
            mBooleanConditions.put("never", false);
            mBooleanConditions.put("docked", systemInfo.mDocked);
            mBooleanConditions.put("invaliddock", systemInfo.mInvalidDock);
            mBooleanConditions.put("legacydock", systemInfo.mIsLegacy);
            mBooleanConditions.put("charged", systemInfo.mChargedByAC || systemInfo.mChargedByUSB);
            mBooleanConditions.put("accharged", systemInfo.mChargedByAC);
            mBooleanConditions.put("usbcharged", systemInfo.mChargedByUSB);
            mBooleanConditions.put("hdmion", systemInfo.mHDMIConnected);
            mBooleanConditions.put("bluetoothworking", systemInfo.mBluetoothWorking);
            mBooleanConditions.put("specialcable", systemInfo.mSpecailCable);
            mBooleanConditions.put("has-power", systemInfo.mHasPower);
            mBooleanConditions.put("has-special-power", systemInfo.mHasSpecialPower);
            mBooleanConditions.put("has-bluetooth", systemInfo.mHasBluetooth);
            // The number is appended in decimal, the form evaluateCondition converts parsed hex
            // terms into, so 'type-1A' finds the key written for dock type 26.
            mBooleanConditions.put("type-" + systemInfo.mDockProp, true);
            mBooleanConditions.put("class-" + systemInfo.mDockClass, true);
            mBooleanConditions.put("addr-" + systemInfo.mDockId, true);
            // Extension keys are written after the fixed ones, so a key such as 'docked' in the
            // extensions replaces the fixed value.
            Set<String> extensionKeys = systemInfo.mExtensions.keySet();
            if (extensionKeys != null) {
                for (String key : extensionKeys) {
                    mBooleanConditions.put(key, systemInfo.mExtensions.getBoolean(key));
                }
            }
            
            mIntegerConditions.put("typemask-", systemInfo.mDockProp);
        }
    }

    /**
     * The default result of an empty set is true.
     * 
     * @param conditionsSet The condition string to be checked.
     * @return boolean value of the check.
     */
    public boolean isConditionSetMeet(HashSet<String> conditionsSet) {
        return isConditionSetMeet(conditionsSet, true);
    }
    
    /**
     * result starts at defaultEmptyValue and is only ever changed to false when an element fails.
     * A null or empty set therefore yields defaultEmptyValue, and the loop stops at the first
     * failing element.
     */
    public boolean isConditionSetMeet(HashSet<String> conditionsSet, boolean defaultEmptyValue) {
        boolean result = defaultEmptyValue;

        if (conditionsSet != null) {
            for (String condition : conditionsSet) {
                if (!evaluateOrConditions(condition)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }
    
    /**
     * The default result of an empty set is true.
     * 
     * @param conditionsSet The condition set string to be checked.
     *        Conditions in a set are separated by ','. 
     * @return boolean value of the check.
     */
    public boolean isConditionSetMeet(String conditionsSet) {
        return isConditionSetMeet(conditionsSet, true);
    }
    
    public boolean isConditionSetMeet(String conditionsSet, boolean defaultEmptyValue) {
        boolean result = defaultEmptyValue;

        if (conditionsSet != null && conditionsSet.length() > 0) {
            // Without a comma the whole string is one OR group. split drops trailing empty pieces,
            // so 'docked,' checks only 'docked', while the empty middle piece of 'docked,,hdmion'
            // evaluates true.
            if (conditionsSet.indexOf(",") != -1) {
                String[] conditions = conditionsSet.split(",");
                
                if (conditions != null) {
                    for (String condition : conditions) {
                        if (!evaluateOrConditions(condition)) {
                            result = false;
                            break;
                        }
                    }
                }
            } else {
                result = evaluateOrConditions(conditionsSet);
            }
        }

        return result;
    }

    /**
     * The default result of an empty condition string is true.
     * 
     * @param orconditionStr The condition string to be parsed.
     * @return boolean value of the check.
     */
    private boolean evaluateOrConditions(String orconditionStr) {
        boolean result = true;

        if (orconditionStr != null && orconditionStr.length() > 0) {
            if (orconditionStr.indexOf("|") != -1) {
                // The -1 limit keeps trailing empty pieces, and an empty alternative evaluates
                // true, so 'docked|' always holds.
                String[] conditions = orconditionStr.split("\\|", -1);
                
                if (conditions != null && conditions.length > 1) { // When 'OR' case, all sub-conditions need to be checked, therefore default result is false.
                    result = false;
                    
                    for (String condition : conditions) {
                        // result keeps the value of the last alternative tried, so the loop yields
                        // true at the first passing alternative and false only when every one
                        // fails.
                        result = evaluateAndConditions(condition);
                        
                        if (result) {
                            break;
                        }
                    }
                }
            } else {
                result = evaluateAndConditions(orconditionStr);
            }
        }

        return result;
    }
    
    /**
     * The default result of an empty condition string is true.
     * 
     * @param andconditionStr The condition string to be parsed.
     * @return boolean value of the check.
     */
    private boolean evaluateAndConditions(String andconditionStr) {
        boolean result = true;
        
        if (andconditionStr != null && andconditionStr.length() > 0) {
            if (andconditionStr.indexOf("&") != -1) {
                // Here trailing empty terms are dropped, so 'docked&' is just 'docked'. An empty
                // or blank middle term evaluates true and does not affect the AND.
                String[] conditions = andconditionStr.split("&");

                if (conditions != null) {
                    for (String condition : conditions) {
                        result = evaluateCondition(condition);

                        if (!result) {
                            break;
                        }
                    }
                }
            } else {
                result = evaluateCondition(andconditionStr);
            }
        }
        
        return result;
    }

    /**
     * Trims the term, strips one optional 'not-' prefix, normalises numeric prefixes, then applies
     * one of three tests; a null or blank term is true.
     */
    private boolean evaluateCondition(String condition) {
        boolean result = true;

        if (condition != null) {
            condition = condition.trim();
        }

        if (condition != null && condition.length() > 0) {
            int integerValue = 0;
            boolean not = false;

            // Only one prefix is stripped, so 'not-not-docked' looks up 'not-docked'. That key is
            // absent unless an extension defines it, so the term evaluates true.
            if (condition.startsWith("not-")) {
                condition = condition.substring("not-".length());
                not = true;
            }

            // The hex digits after the prefix are parsed and the term is rebuilt in decimal, e.g.
            // 'class-1F' becomes 'class-31'. An empty, non-hex or larger-than-7FFFFFFF value fails
            // parseInt, is logged and becomes 0, so 'type-zz' tests 'type-0'.
            if (condition != null && (condition.startsWith("type-") || condition.startsWith("class-") || condition.startsWith("typemask-"))) {
                String prefix = "type-";

                if (condition.startsWith("class-")) {
                    prefix = "class-";
                } else if (condition.startsWith("typemask-")) {
                    prefix = "typemask-";
                }
                
                try {
                    integerValue = Integer.parseInt(condition.substring(prefix.length()), 16); // Parse as a hexadecimal number.
                } catch (Exception e) {
                    integerValue = 0;
                    Log.e("ConditionLogic", "evaluateCondition: Fail to convert integer value due to " + e);
                }
                
                condition = prefix + integerValue;
            }
            
            // Package terms are checked against the package manager on every evaluation, not
            // against the refreshed tables.
            if (condition != null && condition.startsWith("package-exist-")) {
                result = isPackageExist(condition);
                
                if (not) {
                    if (!result) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else if (condition != null && condition.startsWith("typemask-")) { // this kind of condition should not accept like 'not-type-1001,typemask-1333'. Always use 'not-typemask-1001,typemask-1333'.
                int prop = 0;
                // If refreshConditionMap has not stored a type, the type is taken as 0, so only a
                // zero mask passes.
                Integer oProp = mIntegerConditions.get("typemask-");
                
                if (oProp != null) {
                    prop = oProp;
                }
                
                // Holds when every bit of the mask is set in the dock type. With type 0x1333,
                // 'typemask-1001' gives 0x1001 & 0x1333 = 0x1001, so it holds; 'typemask-1004'
                // gives 0x1000 and fails.
                if ((prop & integerValue) == integerValue) {
                    result = true;
                } else {
                    result = false;
                }
                
                if (not) {
                    if (!result) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                // A missing key counts the same as false, so an unknown or misspelled flag is
                // false, or true when negated.
                Boolean aValue = mBooleanConditions.get(condition);

                if (!Boolean.TRUE.equals(aValue)) {
                    result = not;
                } else if (!not) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * True unless getPackageInfo throws NameNotFoundException; the fetched info itself is not
     * used.
     */
    private boolean isPortalIn() {
        boolean result = true;
        PackageManager packageManager = mContext.getPackageManager();

        try {
            @SuppressWarnings("unused")
            PackageInfo packageInfo = packageManager.getPackageInfo("com.android.portal", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * Expects 'package-exist-', then an optional 'system:' or 'user:' scope, then a package name
     * or regular expression. mark and packageType pick the FLAG_SYSTEM test: 'system:' needs the
     * flag set and 'user:' needs it clear. With no scope both are 0, so every package passes the
     * test.
     */
    private boolean isPackageExist(String condition) {
        boolean result = false;
        
        if (condition != null && condition.startsWith("package-exist-")) { // package-exist-system:com.xxx *
            result = true; // This default must be true, because of 'not-package-exist-'.
            int mark = 0;
            int packageType = 0;
            int nameStart = "package-exist-".length();
            
            if (condition.startsWith("system:", nameStart)) { // package-exist-system:com.xxx
                mark = ApplicationInfo.FLAG_SYSTEM;
                packageType = ApplicationInfo.FLAG_SYSTEM;
                nameStart += "system:".length();
            } else if (condition.startsWith("user:", nameStart)) { // package-exist-user:com.xxx
                mark = ApplicationInfo.FLAG_SYSTEM;
                packageType = 0;
                nameStart += "user:".length();
            }
            
            // An empty name, as in 'package-exist-user:', skips the query, so the earlier true is
            // returned.
            if (nameStart >= 0 && nameStart <= condition.length()) {
                String packageNamePattern = condition.substring(nameStart);
                if (packageNamePattern != null && packageNamePattern.length() > 0) {
                    result = false; // Reset again to default to false.
                    
                    if (mContext != null) {
                        PackageManager pm = mContext.getPackageManager();
                        if (pm != null) {
                            List<PackageInfo> packageList = pm.getInstalledPackages(0); // 0 will also return disable application.
                            
                            if (packageList != null) {
                                for (PackageInfo pi : packageList) {
                                    // Disabled packages and packages failing the scope test are
                                    // skipped before any name comparison.
                                    if (pi != null && pi.packageName != null && pi.applicationInfo != null && pi.applicationInfo.enabled && ((pi.applicationInfo.flags & mark) == packageType)) {
                                        if (pi.packageName.equals(packageNamePattern)) {
                                            result = true;
                                            break;
                                        } else if (pi.packageName.matches(packageNamePattern)) { // Do the match after equals, because regex is slower than equals.
                                            result = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }
}
