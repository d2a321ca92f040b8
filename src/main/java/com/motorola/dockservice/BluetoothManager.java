/*
 * Keeps a DockEventsHandler and answers each dock notification by reporting Bluetooth state false
 * to it; start and stop do nothing and isWorking always returns false.
 */
package com.motorola.dockservice;

public class BluetoothManager {

    private DockEventsHandler mDockEventsHandler;

    public BluetoothManager(DockEventsHandler dockEventsHandler) {
        mDockEventsHandler = dockEventsHandler;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean isWorking() {
        return false;
    }

    public void notifyDocked(boolean docked, boolean tryRestore) {
        mDockEventsHandler.handleBluetoothStateChanged(false);
    }
}
