/*
 * Provides a service that refuses every bind and an activity with no behaviour of its own.
 */
package com.motorola.dockservice;

import android.content.Intent;
import android.os.IBinder;

public class Inaction {
    public static class Service extends android.app.Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public static class Activity extends android.app.Activity {
    }
}
