/*
 * Robolectric tests of the main screen's two lists, the all-apps list (AppListFragment) and the
 * locked-apps list (AppUnlockFragment). Before each test a fake package manager holds seven
 * launcher apps, and Notes is stored as locked. start builds MainActivity, bind creates and binds
 * every adapter row by hand and turns each one into text, and flip clicks a row's switch the way a
 * tap would. grant sets the overlay and usage-access permissions, and pressDialog presses a
 * permission dialog's button. The tests then compare the row texts with the stored lock flags.
 */
package app.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.soltara.applock.activity.MainActivity;
import com.soltara.security.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import dialog.OverlayPermissionDialog;
import dialog.UsageAccessDialog;
import utils.AppLockUtils;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Sections appear in the order Advanced, System apps, Third-party apps, with labels in
     * alphabetical order within each; Notes is on because installApps stores it as locked, and
     * Google is not listed.
     */
    private static final String ALL = "#Advanced, Launcher off, Play Store off, #System apps, Camera off, "
            + "Settings off, #Third-party apps, Notes on, Zebra off";
    private Context context;
    private MainActivity activity;

    @Before
    public void installApps() {
        // Runs AsyncTask background work inline on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The launcher is also the HOME activity, and ALL lists it under Advanced.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                launcher(pm, "com.example.launcher", "Launcher", true));
        launcher(pm, "com.example.zebra", "Zebra", false);
        launcher(pm, "com.android.settings", "Settings", true);
        launcher(pm, "com.android.vending", "Play Store", true);
        launcher(pm, "com.google.android.googlequicksearchbox", "Google", true);
        launcher(pm, "com.example.notes", "Notes", false);
        launcher(pm, "com.android.camera", "Camera", true);
        // Notes starts locked; the other apps have no stored flag and so read as unlocked.
        AppLockUtils.setLocked(context, "com.example.notes", true);
    }

    /**
     * Registers one installed package with a launcher activity. System apps get FLAG_SYSTEM, and
     * in ALL the flagged apps outside Advanced are listed under System apps.
     */
    private static ResolveInfo launcher(ShadowPackageManager pm, String pkg, String label, boolean system) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        ri.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ri.activityInfo.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = ri.activityInfo.applicationInfo;
        pm.installPackage(info);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        return ri;
    }

    private void grant(boolean overlay, boolean usage) {
        ShadowSettings.setCanDrawOverlays(overlay);
        // Usage access is granted or denied through the usage-stats app-op for this app's uid and
        // package.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible before the test
        // reads it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AppListFragment all() {
        return (AppListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.all_apps);
    }

    private AppUnlockFragment locked() {
        return (AppUnlockFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locked_apps);
    }

    /** Binds every row: "#title" for a header, "label on|off" for an app and its switch. */
    private static List<View> bind(BaseAppFragment fragment, List<String> texts) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder from the adapter, so every row is bound, not only
            // the ones a layout would put on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView label = row.findViewById(R.id.app_label);
            CompoundButton lock = row.findViewById(R.id.app_switch);
            // Header rows have no app_label, so they are read as a whole TextView.
            texts.add(label == null ? "#" + ((TextView) row).getText()
                    : label.getText() + (lock.isChecked() ? " on" : " off"));
            views.add(row);
        }
        return views;
    }

    private static String rows(BaseAppFragment fragment) {
        List<String> texts = new ArrayList<>();
        bind(fragment, texts);
        return String.join(", ", texts);
    }

    private static void flip(BaseAppFragment fragment, String label) {
        List<String> texts = new ArrayList<>();
        List<View> views = bind(fragment, texts);
        for (int i = 0; i < views.size(); i++) {
            // Matching on the label plus a space means "Notes" matches "Notes off" but not a
            // longer label that only starts with Notes.
            if (texts.get(i).startsWith(label + " ")) {
                // performClick runs the row's click listener, the same path a tap takes, so the
                // toggle goes through the fragment's checks.
                views.get(i).findViewById(R.id.app_switch).performClick();
                return;
            }
        }
        fail(label + " not listed");
    }

    private static boolean emptyShown(BaseAppFragment fragment) {
        return fragment.getView().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE;
    }

    /** Presses the shown dialog's button and returns the Intent it started. */
    private Intent pressDialog(Class<?> type) {
        // Idling first lets the pending fragment transaction commit, so the lookup by simple class
        // name finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(type.getSimpleName());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the click's work finish before the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainActivityStartsTheLockServiceAndLoadsBothLists() {
        start();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is checked by its class name and by the action it is started with.
        assertEquals("com.soltara.applock.service.AppLockServicePreLoLiPop", service.getComponent().getClassName());
        assertEquals("action_start_notifi", service.getAction());
        // Both progress bars are gone, which shows that both loads have finished.
        assertEquals(View.GONE, all().getView().findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, locked().getView().findViewById(R.id.progressBar).getVisibility());
        assertFalse(rows(all()).isEmpty());
        assertFalse(rows(locked()).isEmpty());
    }

    /** Advanced holds the home launcher and the Play Store; this app and the search app are left out. */
    @Test
    public void allAppsListSortsLauncherAppsIntoSections() {
        start();
        assertEquals(ALL, rows(all()));
    }

    @Test
    public void lockingInAllAppsListShowsTheAppInLockedList() {
        grant(true, true);
        start();
        // Both permissions were granted above, so this flip is allowed to lock Camera.
        flip(all(), "Camera");
        assertTrue(AppLockUtils.isLocked(context, "com.android.camera"));
        // The switch stays on because the lock was taken; in the permission test it springs back
        // instead.
        assertTrue(rows(all()).contains("Camera on"));
        // A section that comes back is added after the ones shown.
        assertEquals("#Third-party apps, Notes off, #System apps, Camera off", rows(locked()));
        // Flipping again unlocks Camera, and its System apps section leaves the locked list once
        // that section is empty.
        flip(all(), "Camera");
        assertFalse(AppLockUtils.isLocked(context, "com.android.camera"));
        assertEquals("#Third-party apps, Notes off", rows(locked()));
    }

    @Test
    public void unlockingInLockedListRemovesItAndClearsTheAllAppsSwitch() {
        grant(true, true);
        start();
        assertEquals("#Third-party apps, Notes off", rows(locked()));
        assertFalse(emptyShown(locked()));
        // The locked list shows Notes as off although it is locked, and flipping its switch there
        // unlocks the app.
        flip(locked(), "Notes");
        assertFalse(AppLockUtils.isLocked(context, "com.example.notes"));
        // With the last locked app gone the list has no rows, headers included, and shows its
        // empty view; the all-apps switch for Notes then reads off as well.
        assertEquals("", rows(locked()));
        assertTrue(emptyShown(locked()));
        assertTrue(rows(all()).contains("Notes off"));
    }

    @Test
    public void missingPermissionsOpenTheirDialogsInsteadOfLocking() {
        // The overlay is denied and usage access is granted.
        grant(false, true);
        start();
        // Without the overlay the lock is refused, and the switch springs back to off.
        flip(all(), "Zebra");
        assertFalse(AppLockUtils.isLocked(context, "com.example.zebra"));
        assertTrue(rows(all()).contains("Zebra off"));
        Intent settings = pressDialog(OverlayPermissionDialog.class);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings Intent points at this app's own package.
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        // The advanced section asks only for usage access.
        flip(all(), "Play Store");
        assertTrue(AppLockUtils.isLocked(context, "com.android.vending"));
        // Unlocking in the locked list needs the overlay too.
        flip(locked(), "Notes");
        assertTrue(AppLockUtils.isLocked(context, "com.example.notes"));
        // A section that a filter hid and showed again asks for the overlay too.
        all().filterApps("xyz");
        all().filterApps("");
        flip(all(), "Camera");
        assertFalse(AppLockUtils.isLocked(context, "com.android.camera"));

        // Now the overlay is granted and usage access is denied, so locking a third-party app
        // opens the usage-access dialog instead.
        grant(true, false);
        flip(all(), "Zebra");
        assertFalse(AppLockUtils.isLocked(context, "com.example.zebra"));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, pressDialog(UsageAccessDialog.class).getAction());
    }

    @Test
    public void filterNarrowsBothListsAndShowsTheEmptyView() {
        // Camera is stored as locked before start, so both lists load it as locked.
        AppLockUtils.setLocked(context, "com.android.camera", true);
        start();
        // Matching ignores case, so "CAM" keeps Camera; sections with no match are dropped along
        // with their headers.
        all().filterApps("CAM");
        assertEquals("#System apps, Camera on", rows(all()));
        locked().filterApps("not");
        assertEquals("#Third-party apps, Notes off", rows(locked()));
        // A filter that matches nothing leaves no rows at all and shows each list's empty view.
        all().filterApps("xyz");
        locked().filterApps("xyz");
        assertEquals("", rows(all()));
        assertTrue(emptyShown(all()));
        assertTrue(emptyShown(locked()));
        all().filterApps("");
        locked().filterApps("");
        assertFalse(emptyShown(all()));
        // Clearing the filters brings every row back, and here System apps comes before
        // Third-party apps in the locked list, unlike the order after locking Camera in
        // lockingInAllAppsListShowsTheAppInLockedList.
        assertEquals("#System apps, Camera off, #Third-party apps, Notes off", rows(locked()));
    }

    @Test
    public void lockingWhileTheAllAppsListReloadsKeepsTheShownList() {
        grant(true, true);
        start();
        // onClick(null) asks the all-apps list to reload, and the flip follows at once; the lock
        // must still be taken and shown on the rows in view.
        all().onClick(null);
        flip(all(), "Camera");
        assertTrue(AppLockUtils.isLocked(context, "com.android.camera"));
        assertTrue(rows(all()).contains("Camera on"));
    }
}
