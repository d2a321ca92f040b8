/*
 * Checks how ConditionLogic evaluates condition strings against a SystemInfo that setUp fixes in
 * place. The checks cover the not- prefix, | and & groups, comma lists, hex-valued type, class and
 * typemask conditions, extension keys and package-exist with system/user scopes and patterns. Each
 * check reads the condition map built once in setUp.
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionLogicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ConditionLogic logic;

    @Before
    public void setUp() {
        // Docked, charging over USB, type 0x13 (19), class 0x1A (26) and one extension; HDMI stays
        // off.
        SystemInfo info = new SystemInfo();
        info.mDocked = true;
        info.mChargedByUSB = true;
        info.mDockProp = 0x13;
        info.mDockClass = 0x1A;
        info.mExtensions.putBoolean("ALLOW_WEBTOP", true);
        logic = new ConditionLogic(app);
        // Must run before any isConditionSetMeet call, since queries read the map built here.
        logic.refreshConditionMap(info);
    }

    @Test
    public void notOrAndAndSetsCombine() {
        assertTrue(logic.isConditionSetMeet("docked"));
        assertFalse(logic.isConditionSetMeet("not-docked"));
        assertTrue(logic.isConditionSetMeet("not-hdmion"));
        // hdmion is false, so the result rests on the right side: charged holds through USB
        // charging, while accharged does not.
        assertTrue(logic.isConditionSetMeet("hdmion|charged"));
        assertFalse(logic.isConditionSetMeet("hdmion|accharged"));
        assertTrue(logic.isConditionSetMeet("docked&usbcharged"));
        assertFalse(logic.isConditionSetMeet("docked&hdmion"));
        // This only comes out true if & binds tighter than |: (hdmion&docked) is false,
        // (docked&charged) is true. Grouped the other way, hdmion&(docked|docked)&charged would be
        // false.
        assertTrue(logic.isConditionSetMeet("hdmion&docked|docked&charged"));
        // The comma acts as "and": docked is true but hdmion is false. The next line shows that a
        // space after the comma is allowed.
        assertFalse(logic.isConditionSetMeet("docked,hdmion"));
        assertTrue(logic.isConditionSetMeet("docked, not-invaliddock"));
        // unknown names are false, extensions are conditions too
        assertFalse(logic.isConditionSetMeet("nosuchcondition"));
        assertTrue(logic.isConditionSetMeet("ALLOW_WEBTOP"));
        // empty sets take the default
        assertTrue(logic.isConditionSetMeet(""));
        assertFalse(logic.isConditionSetMeet("", false));
    }

    @Test
    public void typeClassAndTypemaskAreHex() {
        // The number after type- is hex: type-13 is 0x13 and matches, while type-19 means 0x19
        // (25), not decimal 19, so it fails.
        assertTrue(logic.isConditionSetMeet("type-13"));
        assertFalse(logic.isConditionSetMeet("type-19"));
        assertTrue(logic.isConditionSetMeet("class-1a"));
        // Against type 0x13: 0x13 & 0x3 = 0x3 and 0x13 & 0x10 = 0x10 both share bits and hold,
        // while 0x13 & 0x4 = 0 fails.
        assertTrue(logic.isConditionSetMeet("typemask-3"));
        assertTrue(logic.isConditionSetMeet("typemask-10"));
        assertFalse(logic.isConditionSetMeet("typemask-4"));
        assertTrue(logic.isConditionSetMeet("not-typemask-4"));
        // An unparsable hex value makes the condition false instead of throwing.
        assertFalse(logic.isConditionSetMeet("type-zz"));
    }

    @Test
    public void packageExistTellsSystemFromUserApps() {
        // One enabled system app, one enabled user app and one disabled user app.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.user", 0, true);
        install("com.example.disabled", 0, false);

        assertTrue(logic.isConditionSetMeet("package-exist-com.example.system"));
        // system: limits the match to FLAG_SYSTEM apps and user: to the rest; the pattern
        // com.example.us.* matches com.example.user.
        assertTrue(logic.isConditionSetMeet("package-exist-system:com.example.system"));
        assertFalse(logic.isConditionSetMeet("package-exist-user:com.example.system"));
        assertTrue(logic.isConditionSetMeet("package-exist-user:com.example.us.*"));
        assertFalse(logic.isConditionSetMeet("package-exist-system:com.example.us.*"));
        // A disabled package counts as absent.
        assertFalse(logic.isConditionSetMeet("package-exist-com.example.disabled"));
        assertTrue(logic.isConditionSetMeet("not-package-exist-com.example.missing"));
    }

    private void install(String packageName, int flags, boolean enabled) {
        PackageInfo info = DockTestBase.newPackage(packageName, flags);
        // Set before installing so that the shadow package manager stores the enabled state.
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
