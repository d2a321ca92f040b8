/*
 * Activity that turns the screen on and dismisses the keyguard, hands off to
 * DockService.startCurrentTarget with true, then finishes inside onCreate, leaving no screen of
 * its own.
 */
package com.motorola.dockservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class DockHomeSwitcher extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DockService.startCurrentTarget(this, true);
        finish();
    }
}
