/*
 * Builds the dock service's ongoing foreground notification from a parsed XML definition and the
 * service's current system state, and posts it. The constructor reads a sound condition string and
 * calls refresh, which loads the definition. canUpdate compares the service's current SystemInfo
 * with the snapshot that the last update call saved, so it is meant to be called before update,
 * which overwrites that snapshot. update attaches each action's PendingIntent to the layout, fills
 * views from content mappings filtered by condition and notification type, and hands the result to
 * startForeground. cancel takes it down again.
 */
package com.motorola.dockservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

// Notification updater who does the main logic to update the notification of dock service.
public class DockNotificationUpdater {

	/**
	 * Owning service. It supplies resources, system info, condition logic, the HDMI manager and
	 * the target label, and it is the component put into the foreground.
	 */
	private DockService mService = null;

	// Last system info status
	private final SystemInfo mLastSystemInfo = new SystemInfo();

	// Dock notification
	private DockNotification mDockNotification = null;

	// Condition for using the notification sound
	private String mConfigUseNotificationSoundCondition = null;

	/**
	 * Keeps the last non-null notification type across update calls. Both type filters compare
	 * against this field, not against the object passed to update.
	 */
	private final DockNotificationInfo mNotificationInfo = new DockNotificationInfo();

	public DockNotificationUpdater(DockService service) {
		mService = service;
		// Read once at construction, so a changed resource value only takes effect in a new
		// updater.
		mConfigUseNotificationSoundCondition = mService.getResources().getString(R.string.config_use_notification_sound_condition);
		refresh();
	}

	// Reload the dock notification definition
	public void refresh() {
		// Each call replaces the whole definition. Later update calls use whichever XML was parsed
		// most recently.
		if (DockUtils.IS_WEBTOP_ENABLED) {
			mDockNotification = new DockNotificationParser(mService)
					.parseNotification(R.xml.dock_notification_webtop);
		} else {
			mDockNotification = new DockNotificationParser(mService)
					.parseNotification(R.xml.dock_notification);
		}
	}

	// Do I need user's attention
	public boolean canUpdate() {
		boolean result = false;
		SystemInfo systemInfo = mService.getSystemInfo();
		// Only the transition from undocked to docked on a valid dock counts. For example, last
		// docked false, now docked true and not invalid gives true. Staying docked gives false
		// unless HDMI also changed.
		if (!mLastSystemInfo.mDocked && systemInfo.mDocked && !systemInfo.mInvalidDock) { // generate an notification for user when a valid dock attached
			result = true;
		}
		// An HDMI change counts only while the HDMI manager asks for a notification.
		if (mService.getHDMIManager().needNotification()) { // when hdmi status changed and currently supports hdmi
			if (mLastSystemInfo.mHDMIConnected != systemInfo.mHDMIConnected) {
				result = true;
			}
		}
		return result;
	}

	public void update(DockNotificationInfo notificationInfo) {
		SystemInfo systemInfo = mService.getSystemInfo();
		// The snapshot is taken here, so the next canUpdate compares against the state seen by
		// this update. mInvalidDock is not copied.
		mLastSystemInfo.mDocked = systemInfo.mDocked;
		mLastSystemInfo.mHDMIConnected = systemInfo.mHDMIConnected;

		ConditionLogic conditionLogic = mService.getConditionLogic();

		// Just to avoid 'if (notificationInfo != null)' everywhere
		if (notificationInfo == null) {
			// With null, the stored info is used, including whatever type an earlier call saved.
			notificationInfo = mNotificationInfo;
		} else {
			// Use the passed NotificationType if exists.
			if (notificationInfo.mNotificationType != null) {
				mNotificationInfo.mNotificationType = notificationInfo.mNotificationType;
			}
		}

		Notification notification = new Notification();

		// Used to show time in notification for native notification
		notification.when = System.currentTimeMillis();

		notification.flags = Notification.FLAG_ONGOING_EVENT;
		if (notificationInfo.mWithSound) {
			// Sound is added only when the dock sounds setting is not 1 (a missing setting reads
			// as 1) and the configured condition set is met.
			if (Settings.System.getInt(mService.getContentResolver(),
					Settings.System.DOCK_SOUNDS_ENABLED, 1) != 1) {
				boolean useSound = conditionLogic.isConditionSetMeet(
						mConfigUseNotificationSoundCondition, false);
				if (useSound) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			}
		}

		// A layout id of 0 means the definition has no custom layout, so the default view is used
		// instead.
		if (mDockNotification.mNotificationLayout != 0) {
			RemoteViews rv = new RemoteViews(mService.getPackageName(), mDockNotification.mNotificationLayout);
			notification.contentView = rv;
		} else {
			// Use default view
			notification.setLatestEventInfo(mService, null, null, null);
		}
		// Actions and content mappings are applied only when a content view exists.
		if (notification.contentView != null) {
			int nActions = mDockNotification.mActions.size();
			for (int i = 0; i < nActions; i++) {
				DockNotification.Action action = mDockNotification.mActions.get(i);
				if (action == null || action.mIntent == null)
					continue;
				// If notification type specified, get it done only when notification type matches.
				if (!(TextUtils.isEmpty(action.mNotificationType)
						|| TextUtils.isEmpty(mNotificationInfo.mNotificationType)
						|| action.mNotificationType.equals(mNotificationInfo.mNotificationType)))
					continue;
				// For actions, only toSkip from the dynamic content result matters. Text and icon
				// replacements are ignored here.
				DynamicContentResult dynamicContentResult = handleDynamicContent(
						action.mDynamicContent, action.mDynamicOperation);
				if (dynamicContentResult != null) {
					if (dynamicContentResult.toSkip)
						continue;
				}
				PendingIntent pendingIntent = null;
				try {
					// Activity intents use request code 0, while service and broadcast intents use
					// the view id. With FLAG_UPDATE_CURRENT, matching intents under the same
					// request code share one PendingIntent, whose extras are updated.
					if (action.mIsActivity) {
						action.mIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
						pendingIntent = PendingIntent.getActivity(mService, 0,
								action.mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					} else if (action.mIsService) {
						pendingIntent = PendingIntent.getService(mService,
								action.mViewId, action.mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					} else if (action.mIsBroadcast) {
						pendingIntent = PendingIntent.getBroadcast(mService,
								action.mViewId, action.mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
				} catch (Exception e) {
					// A failure is logged and the action is left unattached. The remaining actions
					// still run.
					Log.e("DockNotificationUpdater",
							"Failed to get pending intent due to " + e);
				}
				if (pendingIntent != null) {
					// View id 0 makes the action the click target for the whole notification. A
					// later action with id 0 overwrites an earlier one.
					if (action.mViewId != 0)
						notification.contentView.setOnClickPendingIntent(action.mViewId, pendingIntent);
					else
						notification.contentIntent = pendingIntent;
				}
			}

			int nContentMappings = mDockNotification.mContentMappings.size();
			for (int i = 0; i < nContentMappings; i++) {
				DockNotification.ContentMapping contentMapping = mDockNotification.mContentMappings.get(i);

				if (contentMapping == null)
					continue;

				// A mapping must meet its condition set before the type filter is applied.
				if (!conditionLogic.isConditionSetMeet(contentMapping.mForCondition))
					continue;

				// If notification type specified, get it done only when notification type matches.
				if (!(TextUtils.isEmpty(contentMapping.mNotificationType)
						|| TextUtils.isEmpty(mNotificationInfo.mNotificationType)
						|| contentMapping.mNotificationType.equals(mNotificationInfo.mNotificationType)))
					continue;

				int nContentMappingItems = contentMapping.mContentMappingItems.size();
				for (int j = 0; j < nContentMappingItems; j++) {
					DockNotification.ContentMappingItem contentMappingItem = contentMapping.mContentMappingItems.get(j);

					if (contentMappingItem == null)
						continue;

					CharSequence viewContentText = contentMappingItem.mViewContentText;
					int viewContentIconId = contentMappingItem.mViewContentIconId;
					DynamicContentResult dynamicContentResult = handleDynamicContent(
							contentMappingItem.mDynamicContent, contentMappingItem.mDynamicOperation);
					if (dynamicContentResult != null) {
						// Text replacement takes precedence over icon replacement. The skip check
						// comes after, so a skipped item sets nothing even when it carries a
						// replacement.
						if (dynamicContentResult.applyDynamicContentText) {
							viewContentText = dynamicContentResult.dynamicContentText;
						} else if (dynamicContentResult.applyDynamicContentIconId) {
							viewContentIconId = dynamicContentResult.dynamicContentIconId;
						}
						if (dynamicContentResult.toSkip)
							continue;
					}
					// Cases 0 and 1 set text the same way. Case 2 sets an icon. Cases 3 and 4 set
					// text if present, otherwise an icon. Case 5 sets the ticker. Any other view
					// type is ignored.
					switch (contentMappingItem.mViewType) {
					case 0:
						if (contentMappingItem.mViewId != 0
								&& viewContentText != null) {
							notification.contentView.setViewVisibility(contentMappingItem.mViewId, View.VISIBLE);
							notification.contentView.setTextViewText(contentMappingItem.mViewId, viewContentText);
						}
						break;
					case 1:
						if (contentMappingItem.mViewId != 0
								&& viewContentText != null) {
							notification.contentView.setViewVisibility(contentMappingItem.mViewId, View.VISIBLE);
							notification.contentView.setTextViewText(contentMappingItem.mViewId, viewContentText);
						}
						break;
					case 2:
						if (contentMappingItem.mViewId != 0
								&& viewContentIconId != 0) {
							notification.contentView.setViewVisibility(contentMappingItem.mViewId, View.VISIBLE);
							// The first icon mapping processed becomes the status bar icon. If no
							// icon mapping applies, the icon stays 0.
							if (notification.icon == 0) {
								notification.icon = viewContentIconId;
							}
							if (contentMappingItem.mIconAsBackground) {
								// Applies the resource through RemoteViews' reflective setInt call
								// to the view's setBackgroundResource method.
								notification.contentView.setInt(contentMappingItem.mViewId, "setBackgroundResource", viewContentIconId);
							} else {
								notification.contentView.setImageViewResource(contentMappingItem.mViewId, viewContentIconId);
							}
						}
						break;
					case 3:
					case 4:
						if (contentMappingItem.mViewId != 0) {
							if (viewContentText != null) {
								notification.contentView.setViewVisibility(contentMappingItem.mViewId, View.VISIBLE);
								notification.contentView.setTextViewText(contentMappingItem.mViewId, viewContentText);
							} else if (viewContentIconId != 0) {
								notification.contentView.setViewVisibility(contentMappingItem.mViewId, View.VISIBLE);
								if (contentMappingItem.mIconAsBackground) {
									notification.contentView.setInt(contentMappingItem.mViewId, "setBackgroundResource", viewContentIconId);
								} else {
									notification.contentView.setImageViewResource(contentMappingItem.mViewId, viewContentIconId);
								}
							}
						}
						break;
					case 5:
						// Ticker text
						if (notificationInfo.mWithTicker) {
							if (viewContentText != null) {
								notification.tickerText = viewContentText;
							}
						}
						break;
					}
				}
			}
		}

		// The fixed id 1 means each update replaces the same foreground notification.
		mService.startForeground(1, notification);
	}

	public void cancel() {
		// Passing true also removes the notification when the service leaves the foreground.
		mService.stopForeground(true);
	}

	// Resolve the dynamic content and apply the dynamic operation, telling whether to replace or skip the content
	private DynamicContentResult handleDynamicContent(int dynamicContent,
			int dynamicOperation) {
		// Always returns a non-null result, so the null checks in update always pass.
		final DynamicContentResult dynamicContentResult = new DynamicContentResult();
		boolean hasDynamicContentText = false;
		boolean hasDynamicContentIconId = false;
		// Only content code 0 produces a value, the service's target label. Any other code leaves
		// the text null and both flags false, so no operation below changes the result.
		switch (dynamicContent) {
		case 0:
			// Target label
			dynamicContentResult.dynamicContentText = mService.getTargetLabel();
			hasDynamicContentText = true;
			break;
		}

		// Operation 0 replaces the static content. Operations 1 to 4 only decide skipping: 1 skips
		// non-null text, 2 skips null text, 3 skips non-empty text, and 4 skips null or empty
		// text. For example, a label of "" is skipped by 1 and 4 and kept by 2 and 3.
		switch (dynamicOperation) {
		case 0:
			// Replace the static content
			if (hasDynamicContentText) {
				dynamicContentResult.applyDynamicContentText = true;
				break;
			}
			if (hasDynamicContentIconId) {
				dynamicContentResult.applyDynamicContentIconId = true;
				break;
			}
			break;
		case 1:
			if (hasDynamicContentText) {
				if (dynamicContentResult.dynamicContentText != null) {
					dynamicContentResult.toSkip = true;
				}
			}
			break;
		case 2:
			if (hasDynamicContentText) {
				if (dynamicContentResult.dynamicContentText == null) {
					dynamicContentResult.toSkip = true;
				}
			}
			break;
		case 3:
			if (hasDynamicContentText) {
				if (dynamicContentResult.dynamicContentText != null
						&& dynamicContentResult.dynamicContentText.length() > 0) {
					dynamicContentResult.toSkip = true;
				}
			}
			break;
		case 4:
			if (hasDynamicContentText) {
				if (dynamicContentResult.dynamicContentText == null
						|| dynamicContentResult.dynamicContentText.length() <= 0) {
					dynamicContentResult.toSkip = true;
				}
			}
			break;
		}
		return dynamicContentResult;
	}

	/**
	 * Plain holder whose fields start as null, 0 or false, which means no replacement and no skip.
	 */
	private static class DynamicContentResult {
		CharSequence dynamicContentText;
		int dynamicContentIconId;
		boolean applyDynamicContentText;
		boolean applyDynamicContentIconId;
		boolean toSkip;
	}
}
