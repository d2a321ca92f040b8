/*
 * Accumulates notification options across several updates until reset clears them.
 */
package com.motorola.dockservice;

public class DockNotificationInfo {
    boolean mWithSound;
    boolean mWithTicker;
    String mNotificationType;

    void reset() {
        mWithSound = false;
        mWithTicker = false;
        mNotificationType = null;
    }

    /**
     * Merges rather than replaces: flags can only turn on, and the type changes only to a non-null
     * value. For example, update(true, false, "a") followed by update(false, true, null) leaves
     * sound and ticker true and the type "a".
     */
    void update(boolean withSound, boolean withTicker, String notificationType) {
        if (withSound) {
            mWithSound = withSound;
        }
        if (withTicker) {
            mWithTicker = withTicker;
        }
        if (notificationType != null) {
            mNotificationType = notificationType;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("DockNotificationInfo: ");
        builder.append("mWithSound: ");
        builder.append(mWithSound);
        builder.append(", mWithTicker: ");
        builder.append(mWithTicker);
        builder.append(", mNotificationType: ");
        builder.append(mNotificationType);
        return builder.toString();
    }
}
