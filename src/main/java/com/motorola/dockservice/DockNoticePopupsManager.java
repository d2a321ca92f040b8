/*
 * Loads the notice popups from an XML resource, choosing the webtop variant when
 * DockUtils.IS_WEBTOP_ENABLED is set. It keeps those whose condition set ConditionLogic accepts
 * and sorts them into three groups: on-dock popups kept in mOrder sequence, on-dock transient
 * popups keyed by type, and other popups both ordered and keyed by type. On-dock popups are
 * stepped through one at a time by pairing getOnDockedPopup with advance. onConditionUpdated shows
 * each other popup when its type's system condition is unmet and hides it when met, and all
 * display goes through DockService.onNoticePopup.
 */
package com.motorola.dockservice;

import android.text.TextUtils;

import com.motorola.dockservice.DockNoticePopups.NoticePopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DockNoticePopupsManager {
  private DockService mService;
  private DockNoticePopups mDockNoticePopups = new DockNoticePopups();
  private final ArrayList<NoticePopup> mOnDockedPopups = new ArrayList<NoticePopup>();
  /**
   * At most one per type, so a later transient popup of the same type replaces an earlier one;
   * mOtherPopupsByType works the same way.
   */
  private final HashMap<Integer, NoticePopup> mOnDockedTransientPopups = new HashMap<Integer, NoticePopup>();
  private final ArrayList<NoticePopup> mOtherPopups = new ArrayList<NoticePopup>();
  private final HashMap<Integer, NoticePopup> mOtherPopupsByType = new HashMap<Integer, NoticePopup>();
  /**
   * A long, so advance can add 1 to an order of Integer.MAX_VALUE without overflow.
   */
  private long mOrder;
  
  public DockNoticePopupsManager(DockService service) {
    mService = service;
  }
  
  public void refresh(boolean forceReload) {
    // Without forceReload, the already loaded popups are only classified again against the current
    // conditions.
    if (forceReload) {
      if(DockUtils.IS_WEBTOP_ENABLED)
        mDockNoticePopups = new DockNoticePopupsParser(mService).parseNoticePopups(R.xml.noticepopups_global_webtop);
      else
        mDockNoticePopups = new DockNoticePopupsParser(mService).parseNoticePopups(R.xml.noticepopups_global);
    }
    
    //classification for later usage
    mOnDockedPopups.clear();
    mOnDockedTransientPopups.clear();
    mOtherPopups.clear();
    mOtherPopupsByType.clear();
    // Resets the cursor, so the on-dock sequence starts again from the lowest order.
    mOrder = 0;
    
    NoticePopup noticePopup = null;
    ConditionLogic conditionLogic = mService.getConditionLogic();
    for (int i = 0, c = mDockNoticePopups.mNoticePopups.size(); i < c; i++) {
      noticePopup = mDockNoticePopups.mNoticePopups.get(i);
      // Null entries and popups whose condition set is not met are left out of every group.
      if (noticePopup != null && conditionLogic.isConditionSetMeet(noticePopup.mForCondition)) {
        if (noticePopup.mCheckOnDocked) {
          if (noticePopup.mIsTransient) {
            mOnDockedTransientPopups.put(noticePopup.mNoticeType, noticePopup);
          }
          else {
            mOnDockedPopups.add(noticePopup);
          }
        }
        else {
          mOtherPopups.add(noticePopup);
          mOtherPopupsByType.put(noticePopup.mNoticeType, noticePopup);
        }
      }
    }
    
    //sort for each category popups
    NoticePopupOrderComparator c = new NoticePopupOrderComparator();
    // Collections.sort is stable, so popups with equal mOrder keep their order from the XML.
    Collections.sort(mOnDockedPopups, c);
    Collections.sort(mOtherPopups, c);
  }
  
  public boolean isConditionMeet(NoticePopup noticePopup) {
    boolean condition = true;
    if (noticePopup != null) {
      SystemInfo systemInfo = mService.getSystemInfo();
      // Types 0 to 2 check charging, HDMI and Bluetooth. Type 3 is never met, so it is always
      // shown, and any other type counts as met, so it is always hidden.
      switch (noticePopup.mNoticeType) {
      case 0:
        condition = systemInfo.mChargedByAC || systemInfo.mChargedByUSB;
        break;
      case 1:
        condition = systemInfo.mHDMIConnected;
        break;
      case 2:
        condition = mService.getBluetoothManager().isWorking();
        break;
      case 3:
        condition = false;
        break;
      }
    }
    return condition;
  }
  
  public void advance(NoticePopup noticePopup) {
    // Moves the cursor just past the given popup and never backward. For example, a cursor of 3
    // and a popup order of 5 give 6; advancing again with a popup of order 2 leaves it at 6.
    if (noticePopup != null && noticePopup.mOrder >= mOrder) {
      mOrder = noticePopup.mOrder + 1L;
    }
  }

  public NoticePopup getOnDockedPopup() {
    for (NoticePopup noticePopup : mOnDockedPopups) {
      // The list is sorted, so the first popup with an order at or above the cursor is the lowest
      // one remaining.
      if (noticePopup != null && noticePopup.mOrder >= mOrder) {
        return noticePopup;
      }
    }
    return null;
  }
  
  public boolean showPopup(NoticePopup noticePopup, boolean toShow) {
    boolean showing = false;
    // Popups marked mNoUI are never forwarded and return false.
    if (noticePopup != null && !noticePopup.mNoUI) {
      mService.onNoticePopup(toShow, noticePopup);
      // Returns true only for a show request, which lets onConditionUpdated stop at the first
      // popup shown.
      showing = toShow;
    }
    return showing;
  }

  public void showTransientForPopup(NoticePopup forPopup) {
    if (forPopup != null) {//show the transient popup of the same notice type
      // A type without a transient popup gives null, which showPopup ignores.
      NoticePopup transientPopup = mOnDockedTransientPopups.get(forPopup.mNoticeType);
      showPopup(transientPopup, true);
    }
  }
  
  public void onConditionUpdated(boolean allTypes, int eventType) {
    if (allTypes) {
      //stop at the first popup that gets shown
      for (NoticePopup noticePopup : mOtherPopups) {
        // Popups before the first shown one get a hide call, and those after it are not visited.
        if (noticePopup != null && showPopup(noticePopup, !isConditionMeet(noticePopup))) {
          break;
        }
      }
    } else {
      // Only the last popup classified for this type is updated.
      NoticePopup noticePopup = mOtherPopupsByType.get(eventType);
      if (noticePopup != null) {
        showPopup(noticePopup, !isConditionMeet(noticePopup));
      }
    }
  }
  
  public NoticePopup getNoticePopupById(String id) {
    NoticePopup n = null;
    for (int i = 0, c = mDockNoticePopups.mNoticePopups.size(); i < c; i++) {
      n = mDockNoticePopups.mNoticePopups.get(i);
      // Searches the full loaded list, including popups filtered out by refresh; a null id matches
      // a popup whose id is null.
      if (n != null && TextUtils.equals(id, n.mId)) {
        return n;
      }
    }
    return null;
  }

  /**
   * A null popup sorts like MAX_VALUE; explicit comparison avoids the overflow that subtracting
   * orders could cause.
   */
  private static class NoticePopupOrderComparator implements Serializable, Comparator<NoticePopup> {
    private static final long serialVersionUID = 1L;

    @Override
    public final int compare(NoticePopup popup0, NoticePopup popup1) {
      int order0 = Integer.MAX_VALUE;
      int order1 = Integer.MAX_VALUE;
      if (popup0 != null) {
        order0 = popup0.mOrder;
      }
      if (popup1 != null) {
        order1 = popup1.mOrder;
      }
      return (order0 < order1) ? -1 : ((order0 == order1) ? 0 : 1);
    }
    
  }
  
}
