/*
 * Copies the attached dock's identity from the sys.dock.* system properties into a SystemInfo, or
 * resets those same fields. fillDockInfo marks the phone docked but leaves mInvalidDock as it was,
 * while clearDockInfo also clears that flag. get turns an empty property into null, and getHex and
 * getFlag both read through get.
 */
package com.motorola.dockservice;

import android.text.TextUtils;

/**
 * Reads the identity of the attached dock from the dock hardware's system properties
 * (sys.dock.*). An unset property reads as "" and counts as absent.
 */
public class DockHardwareInfo {

    public static void fillDockInfo(SystemInfo systemInfo) {
        systemInfo.mDocked = true;
        systemInfo.mDockId = get("sys.dock.id");
        // Parsed as hexadecimal, so a type of "1A" becomes 26; an unset or unparsable value
        // becomes 0.
        systemInfo.mDockProp = getHex("sys.dock.type");
        systemInfo.mDockClass = getHex("sys.dock.class");
        systemInfo.mIsLegacy = getFlag("sys.dock.legacy");
        systemInfo.mHasPower = getFlag("sys.dock.power");
        systemInfo.mHasSpecialPower = getFlag("sys.dock.special_power");
        systemInfo.mSpecailCable = getFlag("sys.dock.special_cable");
        systemInfo.mDockBluetoothAddress = get("sys.dock.bt_addr");
        // Bluetooth counts as present whenever the address property is non-empty; the address
        // itself is not checked.
        systemInfo.mHasBluetooth = systemInfo.mDockBluetoothAddress != null;
    }

    public static void clearDockInfo(SystemInfo systemInfo) {
        systemInfo.mDocked = false;
        systemInfo.mInvalidDock = false;
        systemInfo.mDockId = null;
        systemInfo.mDockProp = 0;
        systemInfo.mDockClass = 0;
        systemInfo.mIsLegacy = false;
        systemInfo.mHasPower = false;
        systemInfo.mHasSpecialPower = false;
        systemInfo.mSpecailCable = false;
        systemInfo.mDockBluetoothAddress = null;
        systemInfo.mHasBluetooth = false;
    }

    private static String get(String key) {
        String value = SystemProperties.get(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static int getHex(String key) {
        String value = get(key);
        try {
            // Radix 16 without a prefix, so "0x1A" or "zz" throws, and the catch below turns that
            // into 0.
            return value != null ? Integer.parseInt(value, 16) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean getFlag(String key) {
        String value = get(key);
        // Only the exact strings "1" and "true" count; "TRUE", "yes" or an unset property read as
        // false.
        return "1".equals(value) || "true".equals(value);
    }
}
