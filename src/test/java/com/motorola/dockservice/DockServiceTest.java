package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class DockServiceTest extends DockTestBase {

    @Test
    public void deskDockEventStartsServiceAndFillsSystemInfo() {
        DockService service = dockCharged();

        SystemInfo info = service.getSystemInfo();
        assertTrue(info.mDocked);
        assertEquals("desk1", info.mDockId);
        assertEquals(0x1A, info.mDockProp);
        assertTrue(info.mChargedByAC);

        Intent changed = lastBroadcast("com.motorola.dockservice.action.DOCK_SYSTEMINFO_CHANGED");
        assertNotNull(changed);
        SystemInfo sent = changed.getParcelableExtra("com.motorola.dockservice.extra.SYSTEMINFO");
        assertEquals("desk1", sent.mDockId);
        Intent state = lastBroadcast("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        assertFalse(state.getBooleanExtra("com.motorola.dockservice.extra.SHOULD_EXIT", true));
    }
}
