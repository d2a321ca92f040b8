/*
 * Holds the list of NoticePopup records that DockNoticePopupsManager loads through
 * DockNoticePopupsParser. Each record describes one dock notice: its type, id, dialog text and
 * icon, flags that control where and how it is shown, its sort order, and the condition names it
 * depends on. NoticePopup is Parcelable so it can travel in intent extras, for example to
 * DockNoticePopupActivity. writeToParcel and CREATOR must handle the fields in exactly the same
 * order.
 */
package com.motorola.dockservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * DockNoticePopups is to hold data loaded from configuration files.
 */
public class DockNoticePopups {
  public final ArrayList<NoticePopup> mNoticePopups;
  
  public DockNoticePopups() {
    mNoticePopups = new ArrayList<DockNoticePopups.NoticePopup>();
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(DockNoticePopups.class.getSimpleName());
    builder.append(": ");
    
    builder.append(("mNoticePopups: "));
    for (NoticePopup noticePopup : mNoticePopups) {
      builder.append("\n  ").append(noticePopup);
    }
 
    return builder.toString();
  }
  
  public static class NoticePopup implements Parcelable {
    /**
     * -1 matches none of the types in DockNoticePopupsManager.isConditionMeet, so such a popup
     * counts as having its condition met.
     */
    public int mNoticeType = -1;
    public String mId;
    public CharSequence mTitle;
    public int mIconId;
    public CharSequence mMessage;
    public CharSequence mPositiveButton;
    public boolean mCheckOnDocked;
    public boolean mAsToast;
    public boolean mIsTransient;
    /**
     * Sort key; the default MAX_VALUE places a popup after every popup with an explicit order.
     */
    public int mOrder = Integer.MAX_VALUE;
    public boolean mNoUI;
    public int mIntervalMs;
    public boolean mDontContinue;
    /**
     * Condition names passed to ConditionLogic.isConditionSetMeet when the manager classifies
     * popups.
     */
    public final HashSet<String> mForCondition = new HashSet<String>();
    
    public static final Creator<NoticePopup> CREATOR = new Creator<NoticePopup>() {
      public NoticePopup createFromParcel(Parcel source) {
        NoticePopup noticePopup = new NoticePopup();
        noticePopup.mNoticeType = source.readInt();
        noticePopup.mId = source.readString();
        // The CharSequence creator restores text with its styling, matching
        // TextUtils.writeToParcel on the write side.
        noticePopup.mTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        noticePopup.mIconId = source.readInt();
        noticePopup.mMessage = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        noticePopup.mPositiveButton = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        // Each boolean travels as an int, where any nonzero value reads as true.
        noticePopup.mCheckOnDocked = (source.readInt() != 0);
        noticePopup.mAsToast = (source.readInt() != 0);
        noticePopup.mIsTransient = (source.readInt() != 0);
        noticePopup.mOrder = source.readInt();
        noticePopup.mNoUI = (source.readInt() != 0);
        noticePopup.mIntervalMs = source.readInt();
        noticePopup.mDontContinue = (source.readInt() != 0);
        // Null and empty names are dropped; duplicates merge in the set.
        String[] forCondition = source.createStringArray();
        if (forCondition != null) {
          for (String a : forCondition) {
            if (!TextUtils.isEmpty(a)) {
              noticePopup.mForCondition.add(a);
            }
          }
        }
        return noticePopup;
      }

      public NoticePopup[] newArray(int size) {
        return new NoticePopup[size];
      }
    };

    @Override
    public int describeContents() {
      // The record holds no file descriptors, so there are no special contents flags.
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Field order here must mirror createFromParcel exactly; adding a field means changing both.
      dest.writeInt(mNoticeType);
      dest.writeString(mId);
      TextUtils.writeToParcel(mTitle, dest, 0);
      dest.writeInt(mIconId);
      TextUtils.writeToParcel(mMessage, dest, 0);
      TextUtils.writeToParcel(mPositiveButton, dest, 0);
      dest.writeInt(mCheckOnDocked ? 1 : 0);
      dest.writeInt(mAsToast ? 1 : 0);
      dest.writeInt(mIsTransient ? 1 : 0);
      dest.writeInt(mOrder);
      dest.writeInt(mNoUI ? 1 : 0);
      dest.writeInt(mIntervalMs);
      dest.writeInt(mDontContinue ? 1 : 0);
      // The set is written in its own iteration order, which is harmless because it is read back
      // into a set.
      dest.writeStringArray(mForCondition.toArray(new String[0]));
    }
    
    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(NoticePopup.class.getSimpleName());
      b.append(": ");
      
      b.append("mNoticeType: ").append(mNoticeType);
      b.append(", mId: ").append(mId);
      b.append(", mTitle: ").append(mTitle);
      b.append(", mIconId: ").append(mIconId);
      b.append(", mMessage: ").append(mMessage);
      b.append(", mPositiveButton: ").append(mPositiveButton);
      b.append(", mCheckOnDocked: ").append(mCheckOnDocked);
      b.append(", mAsToast: ").append(mAsToast);
      b.append(", mIsTransient: ").append(mIsTransient);
      b.append(", mOrder: ").append(mOrder);
      b.append(", mNoUI: ").append(mNoUI);
      b.append(", mIntervalMs: ").append(mIntervalMs);
      b.append(", mDontContinue: ").append(mDontContinue);
      
      b.append(", mForCondition: ");
      // Conditions print in HashSet iteration order, which is not defined.
      for (String a : mForCondition) {
        b.append(" ").append(a);
      }
      
      return b.toString();
    }
  }
  
}
