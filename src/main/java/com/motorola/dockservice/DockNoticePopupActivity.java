/*
 * Shows one dock notice popup as an AlertDialog, turning the screen on and dismissing the
 * keyguard. The popup comes from DockService's cache first, with the NoticePopup parcelable in the
 * launching intent's extra as a fallback; if neither is there, the activity finishes at once.
 * While the dialog is up, a permission-protected receiver finishes the activity when a state
 * broadcast reports no popup, and it refreshes the dialog text on an update broadcast; onNewIntent
 * refreshes the text in the same way. mIsDestroying tells a dismissal by the user, which finishes
 * the activity, apart from the dismissal done in onDestroy.
 */
package com.motorola.dockservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager;
import android.widget.Button;

import com.motorola.dockservice.DockNoticePopups.NoticePopup;

public class DockNoticePopupActivity extends Activity {
  private AlertDialog mDialog;
  /**
   * Set in onDestroy before the dialog is dismissed, so the dismiss listener does not call finish
   * a second time.
   */
  private boolean mIsDestroying;
  
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if ("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED".equals(action)) {
          // A missing HAS_POPUP extra counts as false, so such a broadcast also finishes the
          // activity.
          if (!intent.getBooleanExtra("com.motorola.dockservice.extra.HAS_POPUP", false) && !isFinishing()) {
            finish();
          }
        }
        else if ("com.motorola.dockservice.action.DOCK_NOTICEPOPUP_UPDATED".equals(action)) {
          if (!isFinishing()) {
            updatePopup(intent);
          }
        }
      }
    }
  };
  
  /**
   * Does nothing by itself: the click closes the dialog, and mDismissListener then finishes the
   * activity.
   */
  private final OnClickListener mPositiveButtonListener = new OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
  };

  private final OnDismissListener mDismissListener = new OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      if (!mIsDestroying) {//if dialog is closed by the user
        finish();
      }
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) { 
    super.onCreate(savedInstanceState);
    
    //turn the screen on if it is off and dismiss the keyguard
    int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    getWindow().addFlags(flags);
    
    //register listener
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
    filter.addAction("com.motorola.dockservice.action.DOCK_NOTICEPOPUP_UPDATED");
    // Broadcasts are delivered only from senders holding the DOCK_STATE permission.
    registerReceiver(mReceiver, filter, "com.motorola.dockservice.permission.DOCK_STATE", null);
    
    //check pre-requisites
    NoticePopup noticePopup = DockService.getNoticePopupFromCache();
    // The service cache wins over the intent extra; the extra covers the case where the cache is
    // empty.
    if (noticePopup == null) {
      Intent intent = getIntent();
      if(intent != null) {//re-init from outside cache
        Parcelable p = intent.getParcelableExtra("com.motorola.dockservice.extra.EXTRADATA");
        if (p instanceof NoticePopup) {
          noticePopup = (NoticePopup)p;
        }
      }
    }
    if (noticePopup != null) {
      //create the dialog and show now!
      Builder b = new AlertDialog.Builder(this);
      b.setTitle(noticePopup.mTitle);
      b.setIcon(noticePopup.mIconId);
      b.setMessage(noticePopup.mMessage);
      b.setPositiveButton(noticePopup.mPositiveButton, mPositiveButtonListener);
      mDialog = b.show();
      // Attached after show(); a dismissal from any path except onDestroy finishes the activity.
      mDialog.setOnDismissListener(mDismissListener);
    }
    else {
      finish();
    }
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null && !isFinishing()) {
      // Stored so that updatePopup, which writes the new popup back into getIntent(), works on the
      // latest intent.
      setIntent(intent);
      updatePopup(intent);
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(mReceiver);
    // Must be set before dismiss(), which calls the dismiss listener.
    mIsDestroying = true;
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
    mDialog = null;
  }
  
  private void updatePopup(Intent intent) {
    // Updates that arrive before the dialog exists, or with no NoticePopup extra, are ignored.
    if (intent != null && mDialog != null) {
      Parcelable p = intent.getParcelableExtra("com.motorola.dockservice.extra.EXTRADATA");
      if (p instanceof NoticePopup) {
        Intent current = getIntent();
        if (current != null) {
          // Keeps the activity's own intent carrying the most recent popup shown.
          current.putExtra("com.motorola.dockservice.extra.EXTRADATA", p);
          setIntent(current);
        }
        NoticePopup noticePopup = (NoticePopup)p;
        mDialog.setTitle(noticePopup.mTitle);
        mDialog.setIcon(noticePopup.mIconId);
        mDialog.setMessage(noticePopup.mMessage);
        // The button text is replaced only when a new one is given, while the title, icon and
        // message are always overwritten.
        if (noticePopup.mPositiveButton != null) {
          Button b = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          if (b != null) {
            b.setText(noticePopup.mPositiveButton);
          }
        }
      }
    }
  }
  
}
