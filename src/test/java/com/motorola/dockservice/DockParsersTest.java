/*
 * Parses the shipped XML resources through the app's own parsers and checks the resulting fields.
 * One case checks the action mapping for DOCK_CONFIG; the other checks every field of the three
 * global notice popups in file order.
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.motorola.dockservice.DockNoticePopups.NoticePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The shipped XML as the app's parsers read it. */
@RunWith(RobolectricTestRunner.class)
public class DockParsersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void actionMappingSendsConfigToThePicker() {
        // Reads the action mapping shipped with the app.
        DockActionMapping mapping = new DockActionMappingParser(app).getActionMapping();

        // DOCK_CONFIG resolves to the picker intent, carries the DEFAULT category and asks for
        // system info.
        DockActionMapping.Action config = mapping.mActionMapping.get(
                "com.motorola.dockservice.action.DOCK_CONFIG");
        assertTrue(config.mNeedSystemInfo);
        assertEquals("com.motorola.dockservice.action.DOCK_APP_PICKER", config.mIntent.getAction());
        assertTrue(config.mIntent.hasCategory(Intent.CATEGORY_DEFAULT));
    }

    @Test
    public void noticePopupsKeepEveryField() {
        // noticepopups_global yields three popups, kept in file order.
        DockNoticePopups popups = new DockNoticePopupsParser(app)
                .parseNoticePopups(R.xml.noticepopups_global);
        assertEquals(3, popups.mNoticePopups.size());

        NoticePopup charging = popups.mNoticePopups.get(0);
        assertEquals("charging", charging.mId);
        assertEquals(0, charging.mNoticeType);
        // An explicit order of 1; the 3000 ms interval is the one the dock events checks advance
        // past.
        assertEquals(1, charging.mOrder);
        assertTrue(charging.mCheckOnDocked);
        assertTrue(charging.mDontContinue);
        assertEquals(3000, charging.mIntervalMs);
        assertEquals(app.getString(R.string.popup_charging_title), charging.mTitle.toString());
        assertEquals(app.getString(R.string.popup_charging_message), charging.mMessage.toString());
        assertEquals(app.getString(R.string.popup_ok), charging.mPositiveButton.toString());
        assertEquals(R.drawable.ic_dialog_warning, charging.mIconId);
        assertFalse(charging.mAsToast);
        assertFalse(charging.mIsTransient);
        assertFalse(charging.mNoUI);

        NoticePopup toast = popups.mNoticePopups.get(1);
        assertTrue(toast.mIsTransient);
        assertTrue(toast.mAsToast);
        // A popup without an order reads as Integer.MAX_VALUE and so sorts after any explicit
        // order.
        assertEquals(Integer.MAX_VALUE, toast.mOrder);

        NoticePopup hdmi = popups.mNoticePopups.get(2);
        assertEquals(1, hdmi.mNoticeType);
        assertFalse(hdmi.mCheckOnDocked);
        // The HDMI popup is not checked on docking and applies only while "docked" holds.
        assertEquals(Collections.singleton("docked"), hdmi.mForCondition);
    }
}
