/*
 * Holds dock, power, Bluetooth and HDMI state as public mutable fields, plus a Bundle of extra
 * values such as ALLOW_WEBTOP, and carries it between processes as a Parcelable. Its two checks
 * combine the flags into docked and HDMI-only decisions.
 */
package com.motorola.dockservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SystemInfo implements Parcelable {
    /**
     * Final, so the same Bundle is kept; unparcelling copies into it with putAll.
     */
    public final Bundle mExtensions = new Bundle();

    public boolean mDocked;
    public boolean mIsLegacy;
    public boolean mHasPower;
    public boolean mHasSpecialPower;
    public boolean mHDMIConnected;
    public boolean mInvalidDock;
    public boolean mDockActionBlocked;
    public boolean mSpecailCable;
    public boolean mChargedByAC;
    public boolean mChargedByUSB;
    public boolean mHasBluetooth;
    public boolean mBluetoothWorking;
    public String mDockId;
    public String mDockBluetoothAddress;
    public int mDockClass;
    public int mDockProp;

    /**
     * Example: not docked, dock id "hdmi", not invalid or blocked gives true with allowHdmiOnly
     * true and false with it false. A physical dock needs no dock id.
     */
    public boolean isValidDockedState(boolean allowHdmiOnly) {
        return (!mInvalidDock) && !mDockActionBlocked
                && (mDocked || (allowHdmiOnly && (mDockId != null)));
    }

    /**
     * Like isValidDockedState but requires not docked, so it holds only for the HDMI-only state.
     */
    public boolean isValidHdmiOnlyState(boolean allowHdmiOnly) {
        return (!mInvalidDock) && !mDockActionBlocked && (!mDocked)
                && allowHdmiOnly && (mDockId != null);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; booleans travel as 1 or
     * 0 and any non-zero int reads as true. A new field needs the same position in both.
     */
    public static final Parcelable.Creator<SystemInfo> CREATOR = new Parcelable.Creator<SystemInfo>() {
        public SystemInfo createFromParcel(Parcel in) {
            SystemInfo systemInfo = new SystemInfo();
            systemInfo.mDocked = (in.readInt() != 0);
            systemInfo.mInvalidDock = (in.readInt() != 0);
            systemInfo.mDockActionBlocked = (in.readInt() != 0);
            systemInfo.mDockId = in.readString();
            systemInfo.mIsLegacy = (in.readInt() != 0);
            systemInfo.mDockProp = in.readInt();
            systemInfo.mDockClass = in.readInt();
            systemInfo.mHasPower = (in.readInt() != 0);
            systemInfo.mHasSpecialPower = (in.readInt() != 0);
            systemInfo.mHasBluetooth = (in.readInt() != 0);
            systemInfo.mDockBluetoothAddress = in.readString();
            systemInfo.mBluetoothWorking = (in.readInt() != 0);
            systemInfo.mSpecailCable = (in.readInt() != 0);
            systemInfo.mChargedByAC = (in.readInt() != 0);
            systemInfo.mChargedByUSB = (in.readInt() != 0);
            systemInfo.mHDMIConnected = (in.readInt() != 0);
            Bundle bundle = in.readBundle();
            // readBundle can return null; the extensions then stay empty.
            if (bundle != null) {
                systemInfo.mExtensions.putAll(bundle);
            }

            return systemInfo;
        }

        public SystemInfo[] newArray(int size) {
            return new SystemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order mirrors createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDocked ? 1 : 0);
        dest.writeInt(mInvalidDock ? 1 : 0);
        dest.writeInt(mDockActionBlocked ? 1 : 0);
        dest.writeString(mDockId);
        dest.writeInt(mIsLegacy ? 1 : 0);
        dest.writeInt(mDockProp);
        dest.writeInt(mDockClass);
        dest.writeInt(mHasPower ? 1 : 0);
        dest.writeInt(mHasSpecialPower ? 1 : 0);
        dest.writeInt(mHasBluetooth ? 1 : 0);
        dest.writeString(mDockBluetoothAddress);
        dest.writeInt(mBluetoothWorking ? 1 : 0);
        dest.writeInt(mSpecailCable ? 1 : 0);
        dest.writeInt(mChargedByAC ? 1 : 0);
        dest.writeInt(mChargedByUSB ? 1 : 0);
        dest.writeInt(mHDMIConnected ? 1 : 0);
        dest.writeBundle(mExtensions);
    }
}
