/*
 * Covers the app picker from list building to the user's choice. It installs two home apps plus
 * music and gallery activities, then checks the resolved picker list and exclusions in the pumper.
 * It also checks the dialog's OK and always-use paths, folders, the legacy layout, the targets
 * validator, the screen wake lock and rebuilds after package changes. Saved choices are read back
 * with DockTarget under the key "desk1#26".
 */
package com.motorola.dockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.dockservice.DockModel.DockTarget;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** The app picker, the targets validator, screen power, package changes. */
public class DockPickerTest extends DockTestBase {
    /**
     * Components of the installed apps, compared with the intents that get resolved and started.
     */
    private ComponentName mAlpha;
    private ComponentName mBeta;
    private ComponentName mMusic;

    @Before
    public void installApps() {
        // Beta is installed before Alpha, yet Alpha lists first, so install order does not decide
        // the order.
        mBeta = installHome("com.example.beta", "Beta");
        mAlpha = installHome("com.example.alpha", "Alpha");
        // Gallery is installed too, but its entry only appears while HDMI is on.
        mMusic = installActivity("com.example.music", "Music", 0, Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_MUSIC);
        installActivity("com.example.gallery", "Gallery", 0, Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_GALLERY);
    }

    @Test
    public void entriesAreResolvedAgainstInstalledApps() {
        List<String> titles = titles(pickerList(false).mEntries);
        // The two home apps, then a separator with a null title, the Media folder, the uninstalled
        // Dock clock, screen sleep and do nothing.
        assertEquals("[Alpha, Beta, null, Media, Dock clock, Let the screen sleep, Do nothing]",
                titles.toString());

        DockPickerList list = pickerList(false);
        assertTrue(list.mEntries.get(2).mIsSeparator);
        DockPickerList.Entry folder = list.mEntries.get(3);
        assertEquals("[Music]", titles(folder.mEntries).toString());
        assertEquals(mMusic, folder.mEntries.get(0).mActions.get(0).mIntent.getComponent());
        DockPickerList.Entry clock = list.mEntries.get(4);
        // Dock clock has no installed app, so it is flagged and given the missing icon; Alpha is
        // not flagged.
        assertTrue(clock.mHasNonexistent);
        assertNotNull(clock.mMissingIcon);
        assertFalse(list.mEntries.get(0).mHasNonexistent);

        // the gallery entry requires HDMI
        assertEquals("[Music, Gallery]", titles(pickerList(true).mEntries.get(3).mEntries).toString());
    }

    @Test
    public void pumpDropsExcludedPackagesAndDuplicates() {
        DockPickerList list = new DockPickerList();
        // The pattern com.example.b.* excludes Beta's package.
        list.mExcludePackages.add("com.example.b.*");
        DockPickerList.Entry home = homeEntry();
        // a service action ahead of the activity stays on the entry that the activity fills
        DockPickerList.Action service = new DockPickerList.Action();
        service.mIsService = true;
        service.mIntent = new Intent("com.motorola.dockservice.action.ALLOW_TIMEOUT");
        home.mActions.add(0, service);
        list.mEntries.add(home);

        // Resolves the entry against installed apps: Beta is dropped, the service action stays
        // first and Alpha's activity follows it.
        new DockPickerPumper(app).pump(list, null);

        assertEquals("[Alpha]", titles(list.mEntries).toString());
        assertSame(service, list.mEntries.get(0).mActions.get(0));
        assertEquals(mAlpha, list.mEntries.get(0).mActions.get(1).mIntent.getComponent());
    }

    @Test
    public void okWithAlwaysUseSavesTheChoice() {
        AlertDialog dialog = openPicker();
        ListView listView = dialog.getListView();
        assertEquals("[Alpha, Beta, null, Media, Dock clock, Let the screen sleep, Do nothing]",
                titles(listView.getAdapter()).toString());
        DockPickerList.Entry clock = (DockPickerList.Entry) listView.getAdapter().getItem(4);
        // The adapter shows the missing icon as the row's icon.
        assertSame(clock.mMissingIcon, clock.mIcon);

        ((CheckBox) dialog.findViewById(R.id.id_always_use)).performClick();
        // With always use ticked, Alpha is saved under "desk1#26" (dock id desk1, type 0x1A as
        // decimal 26) and is also started.
        choose(dialog, "Alpha");

        assertEquals(mAlpha, DockTarget.getTarget(app, "desk1#26").mActions.get(0).mIntent.getComponent());
        assertEquals(mAlpha, lastStarted(Intent.ACTION_MAIN).getComponent());
    }

    @Test
    public void okWithoutAlwaysUseStartsOnce() {
        AlertDialog dialog = openPicker();

        // Without always use, Beta starts and no target is saved.
        choose(dialog, "Beta");

        assertEquals(mBeta, lastStarted(Intent.ACTION_MAIN).getComponent());
        assertNull(DockTarget.getTarget(app, "desk1#26"));
    }

    @Test
    public void folderOpensANestedPicker() {
        // With Music removed the Media folder is empty and hidden. Reinstalling it and sending
        // PACKAGE_ADDED, then 100 ms, adds the folder back into the open dialog.
        shadowOf(app.getPackageManager()).removeActivity(mMusic);
        AlertDialog dialog = openPicker();
        assertFalse(titles(dialog.getListView().getAdapter()).contains("Media"));
        installActivity("com.example.music", "Music", 0, Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.music")));
        advance(100);

        choose(dialog, "Media");

        // Choosing a folder opens a nested picker carrying FOLDER_ID "media", which lists only the
        // folder's apps.
        Intent nested = lastStarted("com.motorola.dockservice.action.DOCK_APP_PICKER");
        assertEquals("media", nested.getStringExtra("com.motorola.dockservice.extra.FOLDER_ID"));
        Robolectric.buildActivity(DockPickerActivity.class, nested).setup();
        assertEquals("[Music]",
                titles(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter()).toString());
    }

    @Test
    public void untickingAlwaysUseClearsTheSavedTargetAndUndockCloses() {
        dockCharged();
        // A saved Alpha target makes always use start out ticked.
        DockService.setTarget(controller.get(), targetOf("Alpha"));
        deliver();
        DockService.startAppPicker(controller.get());
        deliver();
        Activity picker = Robolectric.buildActivity(DockPickerActivity.class,
                lastStarted("com.motorola.dockservice.action.DOCK_APP_PICKER")).setup().get();
        CheckBox alwaysUse = (CheckBox) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.id_always_use);
        assertTrue(alwaysUse.isChecked());

        // Unticking empties the saved target, and undocking then finishes the picker.
        alwaysUse.performClick();
        deliver();

        assertTrue(DockTarget.isTargetEmpty(DockTarget.getTarget(app, "desk1#26")));
        undock();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void legacyDockShowsItsOwnLayoutAndLaunchesOnClick() {
        // The legacy flag "1" makes docking start the legacy picker action, with its own layout
        // and a shorter list.
        ShadowSystemProperties.override("sys.dock.legacy", "1");
        dockCharged();
        Intent intent = lastStarted("com.motorola.dockservice.action.DOCK_LEGACY_APP_PICKER");
        Activity picker = Robolectric.buildActivity(DockPickerActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.picker_title),
                ((TextView) picker.findViewById(R.id.id_picker_title)).getText().toString());
        ListView listView = picker.findViewById(R.id.id_picker_list);
        assertEquals("[Alpha, Beta, Do nothing]", titles(listView.getAdapter()).toString());

        // A single row click launches Beta and closes the picker, with no OK step.
        shadowOf(listView).performItemClick(1);
        deliver();

        assertEquals(mBeta, lastStarted(Intent.ACTION_MAIN).getComponent());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void nonexistentEntryOpensTheValidatorAndTheStore() {
        AlertDialog dialog = openPicker();

        // Choosing an entry with no installed app opens the targets validator with the target list
        // instead of launching anything.
        choose(dialog, "Dock clock");

        Intent validator = lastStarted(TargetsValidator.ACTION_DOCK_TARGETS_VALIDATOR);
        assertNotNull(validator.getStringArrayExtra(TargetsValidator.EXTRA_DOCK_TARGETS));
        Robolectric.buildActivity(TargetsValidator.class, validator).setup();
        AlertDialog validatorDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Dock clock]", titles(validatorDialog.getListView().getAdapter()).toString());
        // OK in the validator opens the store page for the entry's package.
        validatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Uri.parse("market://details?id=org.example.dockclock"),
                lastStarted(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void shownValidatorWaitsUntilThisAppIsReplaced() throws Exception {
        dockCharged();
        Robolectric.buildActivity(TargetsValidator.class,
                lastStarted(TargetsValidator.ACTION_DOCK_TARGETS_VALIDATOR)).setup();
        // While a validator is showing, checkTargets returns false.
        assertFalse(TargetsValidator.checkTargets(app, null));

        // Robolectric's manifest receivers lose their data scheme, so the receivers that the
        // package manager resolves get the broadcast by hand, as the system would send it
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:" + app.getPackageName()));
        // Creates each receiver that the package manager resolves by its class name and calls
        // onReceive on it directly.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(replaced, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
                    .onReceive(app, replaced);
        }
        deliver();

        // After this app is replaced, checkTargets returns true again.
        assertTrue(TargetsValidator.checkTargets(app, null));
    }

    @Test
    public void screenSleepEntryReleasesTheScreenWakeLock() {
        AlertDialog dialog = openPicker();
        // While docked with the picker open, the latest wake lock, the screen lock, is held;
        // choosing screen sleep releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        choose(dialog, "Let the screen sleep");

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void packageAddedRebuildsTheListAndThePicker() {
        AlertDialog dialog = openPicker();
        // A new home app, followed by PACKAGE_ADDED and 100 ms, brings PICKERLIST_UPDATED with the
        // UI update flag set and adds Gamma to the open dialog.
        installHome("com.example.gamma", "Gamma");

        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gamma")));
        advance(100);

        assertTrue(lastBroadcast("com.motorola.dockservice.action.DOCK_PICKERLIST_UPDATED")
                .getBooleanExtra("com.motorola.dockservice.extra.SUGGEST_UPDATE_PICKER_LIST_UI", false));
        assertEquals("[Alpha, Beta, Gamma, null, Media, Dock clock, Let the screen sleep, Do nothing]",
                titles(dialog.getListView().getAdapter()).toString());
    }

    /** Docks and opens the picker that the service started. */
    private AlertDialog openPicker() {
        dockCharged();
        // The last started activity with the picker action.
        Intent intent = lastStarted("com.motorola.dockservice.action.DOCK_APP_PICKER");
        Robolectric.buildActivity(DockPickerActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the row with this title, then OK, and hands on what follows. */
    private void choose(AlertDialog dialog, String title) {
        // A missing title gives index -1.
        int position = titles(dialog.getListView().getAdapter()).indexOf(title);
        shadowOf(dialog).clickOnItem(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
    }

    private DockPickerList pickerList(boolean hdmi) {
        // Only docked and HDMI are set; every other condition starts from SystemInfo's defaults.
        SystemInfo info = new SystemInfo();
        info.mDocked = true;
        info.mHDMIConnected = hdmi;
        ConditionLogic logic = new ConditionLogic(app);
        logic.refreshConditionMap(info);
        return new DockPickerPumper(app).getPickerList(false, logic);
    }

    /**
     * An entry allowing multiple apps that resolves HOME activities from both system and
     * user-installed apps.
     */
    private static DockPickerList.Entry homeEntry() {
        DockPickerList.Entry entry = new DockPickerList.Entry();
        entry.mAllowMultiple = true;
        DockPickerList.Action action = new DockPickerList.Action();
        action.mIsActivity = true;
        action.mHasSystem = true;
        action.mHasUserInstalled = true;
        action.mIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        entry.mActions.add(action);
        return entry;
    }

    private static List<String> titles(List<DockPickerList.Entry> entries) {
        List<String> titles = new ArrayList<String>();
        for (DockPickerList.Entry entry : entries) {
            // Separator rows have no title and stay null in the list.
            titles.add(entry.mTitle == null ? null : entry.mTitle.toString());
        }
        return titles;
    }

    /**
     * Every adapter item is cast to an Entry.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<DockPickerList.Entry> entries = new ArrayList<DockPickerList.Entry>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((DockPickerList.Entry) adapter.getItem(i));
        }
        return titles(entries);
    }
}
