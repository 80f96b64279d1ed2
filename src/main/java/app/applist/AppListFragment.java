/*
 * Lists the device's launchable apps in three sections and lets the user lock or unlock each one.
 * A click starts LoadAppsTask, which queries launcher activities off the main thread, sorts them
 * by display name and buckets each into an advanced, system or third-party group. onPostExecute
 * merges the buckets into allApps and backupApps, splits them into per-section lists and builds
 * the adapter. A toggle in a section first checks usage-access and overlay permission, then writes
 * the lock state to AppLockUtils, to both master lists and to the update notifiers. filterApps,
 * onResetStates and onMarkStates later refill the section lists from allApps without reloading.
 */
package app.applist;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.soltara.security.applock.R;

import section.AppSection;

import binding.FragmentAllAppBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import adapter.AppAdapter;

import dialog.OverlayPermissionDialog;
import dialog.UsageAccessDialog;

import event.LockStateHub;
import event.AppEventHub;
import callback.AppListUpdater;
import callback.ClickHandler;
import event.ListUpdateNotifier;
import event.UpdateNotifier;

import model.AppEntry;

import utils.AppLockUtils;
import utils.AppUtils;

/**
 * Serves as its own load trigger through ClickHandler, and implements AppListUpdater for
 * onResetStates and onMarkStates; registerCallbacks subscribes it to both event hubs only after a
 * load completes.
 */
public class AppListFragment extends BaseAppFragment implements ClickHandler, AppListUpdater {

    /**
     * The advanced type code assigned in LoadAppsTask; system apps are 1 and third-party apps 2.
     */
    private static final int TYPE_ADVANCED = 0;
    /**
     * Inflated in onCreateView; the task and filterApps use it for the progress bar, empty view
     * and list, so the view must exist when they run.
     */
    private FragmentAllAppBinding binding;
    /**
     * False from onPreExecute until onPostExecute, so filterApps does nothing before the first
     * load finishes or while a reload runs.
     */
    private boolean loaded;
    /**
     * The AppSection objects hold these exact list objects, so filterApps and splitByType clear
     * and refill them in place; splitListsByType instead swaps in new lists, which only the
     * sections built by the next setupAdapter see.
     */
    private ArrayList<AppEntry> advancedApps = new ArrayList<>();
    private ArrayList<AppEntry> systemApps = new ArrayList<>();
    private ArrayList<AppEntry> thirdApps = new ArrayList<>();
    /**
     * Every loaded entry in group order advanced, system, third-party; filterApps never narrows
     * it, and toggles look entries up here and reuse the found index in backupApps.
     */
    private ArrayList<AppEntry> allApps = new ArrayList<>();
    /**
     * Holds the same entries in the same order as allApps, so an index found in allApps addresses
     * the same app here; onResetStates and onMarkStates rebuild allApps from it.
     */
    private ArrayList<AppEntry> backupApps = new ArrayList<>();
    /**
     * Buckets keyed by type 0, 1 and 2, filled by the background task and emptied once
     * onPostExecute has merged them into the lists.
     */
    private HashMap<Integer, List<AppEntry>> appsByType;
    /**
     * Set only when LoadAppsTask runs, so until then hasUsageStatsPermission reports false.
     */
    private PackageManager packageManager;
    private AppAdapter adapter;
    /**
     * Kept so onStop can dismiss whichever permission dialog is still showing.
     */
    private OverlayPermissionDialog overlayDialog;
    private UsageAccessDialog usageDialog;
    /**
     * Whether each section is currently in the adapter, so filterApps adds a section back only
     * after it was removed for being empty.
     */
    private boolean advanceShown;
    private boolean systemShown;
    private boolean thirdShown;

    public static AppListFragment newInstance() {
        return new AppListFragment();
    }

    /**
     * Rebuilds the three section lists from allApps, keeping entries whose label contains filter
     * ignoring case; for example filter "ca" keeps "Camera" and "Calendar", and an empty filter
     * keeps every entry because every string contains the empty string. filter must not be null.
     */
    public void filterApps(String filter) {
        if (loaded) {
            if (allApps != null && systemApps != null && advancedApps != null && thirdApps != null) {
                advancedApps.clear();
                systemApps.clear();
                thirdApps.clear();

                // An entry whose type is not 0, 1 or 2 matches no case and is left out of every
                // section.
                for (int i = 0; i < allApps.size(); i++) {
                    AppEntry app = allApps.get(i);
                    switch (app.type) {
                        case TYPE_ADVANCED:
                            if (app.label.toLowerCase().contains(filter.toLowerCase()))
                                advancedApps.add(app);
                            break;
                        case 1:
                            if (app.label.toLowerCase().contains(filter.toLowerCase()))
                                systemApps.add(app);
                            break;
                        case 2:
                            if (app.label.toLowerCase().contains(filter.toLowerCase()))
                                thirdApps.add(app);
                            break;
                    }
                }
                // Empty sections are removed; a non-empty section that is still present needs no
                // new AppSection, since it already shares the refilled list object.
                if (adapter != null) {
                    if (advancedApps.isEmpty()) {
                        adapter.removeSection("advance");
                        advanceShown = false;
                    } else if (!advanceShown) {
                        advanceShown = true;
                        adapter.addSection("advance",
                                new AppSection(getString(R.string.advanced), advancedApps, context, new AppSection.AppToggleListener() {
                                    @Override
                                    public void onToggled(AppEntry app, boolean hide) {
                                        //check usage access permission
                                        if (!hasUsageStatsPermission()) {
                                            showPermissionDialog();
                                        } else {
                                            // The entry must be present in allApps; its index is
                                            // reused for backupApps because both lists keep the
                                            // same order.
                                            int index = allApps.indexOf(app);
                                            allApps.get(index).locked = hide;
                                            if (backupApps != null)
                                                backupApps.get(index).locked = hide;
                                            // Persists the choice, then refreshes the list and
                                            // tells both notifiers; in these sections both
                                            // notifier listeners must already be set, as they are
                                            // called directly.
                                            AppLockUtils.setLocked(context, app.packageName, hide);

                                            adapter.notifyDataSetChanged();
                                            UpdateNotifier.getInstance().getListener().onUpdate();
                                            ListUpdateNotifier.getInstance().getListener().onListUpdated();
                                        }
                                    }

                                    @Override
                                    public void onPositionChanged(int position) {

                                    }
                                }));
                    }

                    if (systemApps.isEmpty()) {
                        adapter.removeSection("system");
                        systemShown = false;
                    } else if (!systemShown) {
                        systemShown = true;
                        adapter.addSection("system",
                                new AppSection(getString(R.string.system_app), systemApps, context, new AppSection.AppToggleListener() {
                                    @Override
                                    public void onToggled(AppEntry app, boolean hide) {
                                        // System apps need overlay permission as well as usage
                                        // access, whereas the advanced section asks only for usage
                                        // access; if either is missing a dialog is shown and
                                        // nothing is locked.
                                        if (!hasUsageStatsPermission() || lacksOverlayPermission()) {
                                            showPermissionDialog();
                                        } else {
                                            int index = allApps.indexOf(app);
                                            allApps.get(index).locked = hide;
                                            if (backupApps != null)
                                                backupApps.get(index).locked = hide;
                                            AppLockUtils.setLocked(context, app.packageName, hide);

                                            adapter.notifyDataSetChanged();
                                            UpdateNotifier.getInstance().getListener().onUpdate();
                                            ListUpdateNotifier.getInstance().getListener().onListUpdated();
                                        }
                                    }

                                    @Override
                                    public void onPositionChanged(int position) {

                                    }
                                }));
                    }
                    if (thirdApps.isEmpty()) {
                        adapter.removeSection("third");
                        thirdShown = false;
                    } else if (!thirdShown) {
                        thirdShown = true;
                        adapter.addSection("third",
                                new AppSection(getString(R.string.third_app), thirdApps, context, new AppSection.AppToggleListener() {
                                    @Override
                                    public void onToggled(AppEntry app, boolean hide) {
                                        // Third-party apps use the same gate as system apps: usage
                                        // access and overlay permission must both be granted
                                        // before the lock is written.
                                        if (!hasUsageStatsPermission() || lacksOverlayPermission()) {
                                            showPermissionDialog();
                                        } else {
                                            int index = allApps.indexOf(app);
                                            allApps.get(index).locked = hide;
                                            if (backupApps != null)
                                                backupApps.get(index).locked = hide;
                                            AppLockUtils.setLocked(context, app.packageName, hide);

                                            adapter.notifyDataSetChanged();
                                            UpdateNotifier.getInstance().getListener().onUpdate();
                                            ListUpdateNotifier.getInstance().getListener().onListUpdated();
                                        }
                                    }

                                    @Override
                                    public void onPositionChanged(int position) {

                                    }
                                }));
                    }

                    // Returns the list to the top and shows the empty view when no section has
                    // entries, for example when the filter matches no label at all.
                    adapter.notifyDataSetChanged();
                    binding.recyclerView.scrollToPosition(0);
                    if (adapter.getItemCount() == 0) {
                        binding.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        binding.emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Only turns flags on: entries whose packages AppLockUtils reports as locked get locked set to
     * true, and all other entries keep their current flag.
     */
    private void markGrantedApps() {
        for (int i = 0; i < backupApps.size(); i++) {
            if (AppLockUtils.isLocked(context, backupApps.get(i).packageName)) {
                backupApps.get(i).locked = true;
            }
        }
    }

    /**
     * Asks AppLockUtils about each entry instead of reading its locked flag, and stops at the
     * first locked package; a null or empty list gives false.
     */
    public boolean hasGrantedApp() {
        boolean result = false;
        if (allApps != null) {
            for (int i = 0; i < allApps.size(); i++) {
                if (AppLockUtils.isLocked(context, allApps.get(i).packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Shows at most one dialog per call: the overlay dialog while overlay permission is missing,
     * otherwise the usage-access dialog if that is missing; with both granted nothing appears. The
     * fragment must be attached, since getActivity() supplies the manager.
     */
    private void showPermissionDialog() {
        FragmentManager fm;
        if (!Settings.canDrawOverlays(context)) {
            fm = getActivity().getSupportFragmentManager();
            overlayDialog = new OverlayPermissionDialog();
            overlayDialog.setCancelable(true);
            overlayDialog.show(fm, overlayDialog.getClass().getSimpleName());
        } else {
            if (Settings.canDrawOverlays(context)) {
                if (!hasUsageStatsPermission()) {
                    fm = getActivity().getSupportFragmentManager();
                    usageDialog = new UsageAccessDialog();
                    usageDialog.setCancelable(true);
                    usageDialog.show(fm, usageDialog.getClass().getSimpleName());

                }
            } else {
                if (!hasUsageStatsPermission()) {
                    fm = getActivity().getSupportFragmentManager();
                    usageDialog = new UsageAccessDialog();
                    usageDialog.setCancelable(true);
                    usageDialog.show(fm, usageDialog.getClass().getSimpleName());

                }
            }
        }
    }

    /**
     * Counterpart of markGrantedApps that only clears the flags of packages AppLockUtils no longer
     * reports as locked.
     */
    private void unmarkUngrantedApps() {
        for (int i = 0; i < backupApps.size(); i++) {
            if (!AppLockUtils.isLocked(context, backupApps.get(i).packageName)) {
                backupApps.get(i).locked = false;
            }
        }
    }

    /**
     * Subscribes this fragment to both event hubs; it runs at the end of every completed load.
     */
    private void registerCallbacks() {
        LockStateHub.getInstance().register(this);
        AppEventHub.getInstance().register(this);
    }

    /**
     * Returns a new list in src's order and leaves src unchanged.
     */
    private ArrayList<AppEntry> filterByType(ArrayList<AppEntry> src, int type) {
        ArrayList<AppEntry> result = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            if (src.get(i).type == type)
                result.add(src.get(i));
        }
        return result;
    }

    /**
     * Refills the existing section lists in place so the sections already in the adapter see the
     * new contents, unlike splitListsByType, which replaces the lists.
     */
    private void splitByType() {
        systemApps.clear();
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).type == 1)
                systemApps.add(allApps.get(i));
        }

        advancedApps.clear();
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).type == TYPE_ADVANCED)
                advancedApps.add(allApps.get(i));
        }

        thirdApps.clear();
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).type == 2)
                thirdApps.add(allApps.get(i));
        }
    }

    /**
     * Creates fresh empty buckets for each load, dropping any left over from a previous run.
     */
    private void initTypeMap() {
        appsByType = new HashMap<>();
        appsByType.put(TYPE_ADVANCED, new ArrayList<>());
        appsByType.put(1, new ArrayList<>());
        appsByType.put(2, new ArrayList<>());
    }

    /**
     * Appends the bucket of the given type to allApps, and also to backupApps when placeholder is
     * 0, giving each entry its section title. For type 1 the bucket size is stored first; for
     * example three system apps save 3. Nothing happens once the bucket is gone, as after
     * onPostExecute clears the map.
     */
    public void addAppsToList(int placeholder, int type) {
        if (allApps != null && appsByType != null && appsByType.get(type) != null) {
            List<AppEntry> group = appsByType.get(type);
            if (type == 1) {
                AppLockUtils.saveSystemAppCount(context, group.size());
            }

            for (int i = 0; i < group.size(); i++) {
                AppEntry app = group.get(i);
                // only the first entry of a type shows the section header
                app.firstInSection = i == 0;
                if (type == TYPE_ADVANCED) {
                    app.sectionTitle = getString(R.string.advanced);
                } else if (type == 1) {
                    app.sectionTitle = getString(R.string.system_app);
                } else {
                    app.sectionTitle = getString(R.string.third_app);
                }
                allApps.add(app);
                if (placeholder == 0) {
                    backupApps.add(app);
                }
            }
        }
    }

    /**
     * Runs only when no start-state set has been stored yet: for each entry it stores false under
     * "start_first_app" plus the package name, then saves the set of those keys, so later calls
     * leave existing states untouched.
     */
    private void saveDefaultStates() {
        if (context != null && AppLockUtils.getStringSet(context, "key_list_state_start_app") == null
                && allApps != null) {

            HashSet<String> startStates = new HashSet<>();
            for (int i = 0; i < allApps.size(); i++) {
                String key = "start_first_app" + allApps.get(i).packageName;
                startStates.add(key);
                if (context != null)
                    AppLockUtils.putBoolean(context, key, false);
            }
            if (context != null) {
                AppLockUtils.saveStartAppStates(context, startStates);
            }
        }
    }

    /**
     * Every click starts a fresh load; the section lists and adapter are rebuilt when it finishes.
     */
    @Override
    public void onClick(View v) {
        new LoadAppsTask().execute();
    }

    /**
     * Asks AppOpsManager whether this app's uid may read usage stats; only MODE_ALLOWED counts, so
     * other modes give false, as do a failed package lookup and a call made before a load has set
     * packageManager.
     */
    public boolean hasUsageStatsPermission() {
        try {
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Builds a new adapter with one section per non-empty list, added in the order advanced,
     * system, third-party, and sets the shown flag of each section it adds.
     */
    private void setupAdapter() {
        adapter = new AppAdapter();
        if (advancedApps.size() > 0) {
            advanceShown = true;
            adapter.addSection("advance",
                    new AppSection(getString(R.string.advanced), advancedApps, context, new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean hide) {
                            if (!hasUsageStatsPermission()) {
                                showPermissionDialog();
                            } else {
                                int index = allApps.indexOf(app);
                                allApps.get(index).locked = hide;
                                if (backupApps != null)
                                    backupApps.get(index).locked = hide;
                                AppLockUtils.setLocked(context, app.packageName, hide);

                                adapter.notifyDataSetChanged();
                                // Unlike the toggles in sections added by filterApps, these call
                                // the notifiers only when both listeners are set, and then call
                                // both.
                                if (ListUpdateNotifier.getInstance().getListener() != null
                                        && UpdateNotifier.getInstance().getListener() != null) {
                                    UpdateNotifier.getInstance().getListener().onUpdate();
                                    ListUpdateNotifier.getInstance().getListener().onListUpdated();
                                }
                            }
                        }

                        @Override
                        public void onPositionChanged(int position) {

                        }
                    }));
        }

        if (systemApps.size() > 0) {
            systemShown = true;
            adapter.addSection("system",
                    new AppSection(getString(R.string.system_app), systemApps, context, new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean hide) {
                            if (!hasUsageStatsPermission() || lacksOverlayPermission())
                                showPermissionDialog();
                            else {
                                int index = allApps.indexOf(app);
                                allApps.get(index).locked = hide;
                                if (backupApps != null)
                                    backupApps.get(index).locked = hide;
                                AppLockUtils.setLocked(context, app.packageName, hide);

                                adapter.notifyDataSetChanged();
                                if (ListUpdateNotifier.getInstance().getListener() != null && UpdateNotifier.getInstance().getListener() != null) {
                                    UpdateNotifier.getInstance().getListener().onUpdate();
                                    ListUpdateNotifier.getInstance().getListener().onListUpdated();
                                }
                            }
                        }

                        @Override
                        public void onPositionChanged(int position) {

                        }
                    }));
        }

        if (thirdApps.size() > 0) {
            thirdShown = true;
            adapter.addSection("third",
                    new AppSection(getString(R.string.third_app), thirdApps, context, new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean hide) {
                            if (!hasUsageStatsPermission() || lacksOverlayPermission())
                                showPermissionDialog();
                            else {
                                int index = allApps.indexOf(app);
                                allApps.get(index).locked = hide;
                                if (backupApps != null)
                                    backupApps.get(index).locked = hide;
                                AppLockUtils.setLocked(context, app.packageName, hide);

                                adapter.notifyDataSetChanged();
                                if (ListUpdateNotifier.getInstance().getListener() != null
                                        && UpdateNotifier.getInstance().getListener() != null) {
                                    UpdateNotifier.getInstance().getListener().onUpdate();
                                    ListUpdateNotifier.getInstance().getListener().onListUpdated();
                                }
                            }
                        }

                        @Override
                        public void onPositionChanged(int position) {

                        }
                    }));
        }
    }

    /**
     * Used together with the usage-access check to gate system and third-party toggles.
     */
    private boolean lacksOverlayPermission() {
        return !Settings.canDrawOverlays(context);
    }

    /**
     * Does nothing before the first load has created the adapter. Restores allApps to the full
     * load result with flags cleared for packages no longer locked, then refills the section lists
     * in place, which also drops any filter applied by filterApps.
     */
    @Override
    public void onResetStates() {
        if (adapter != null) {
            allApps.clear();
            unmarkUngrantedApps();
            allApps.addAll(backupApps);
            splitByType();

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rebuild as onResetStates, but it only sets flags for packages now stored as locked and
     * never clears any.
     */
    @Override
    public void onMarkStates() {
        if (adapter != null) {
            allApps.clear();
            markGrantedApps();
            allApps.addAll(backupApps);
            splitByType();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the list is filled once LoadAppsTask finishes.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_list_all_app, container, false);
        return binding.getRoot();
    }

    @Override
    public void onStop() {
        if (overlayDialog != null && overlayDialog.getDialog() != null && overlayDialog.getDialog().isShowing()) {
            overlayDialog.getDialog().dismiss();
        }
        if (usageDialog != null && usageDialog.getDialog() != null && usageDialog.getDialog().isShowing()) {
            usageDialog.getDialog().dismiss();
        }
        super.onStop();
    }

    /**
     * Reads launchable apps off the main thread into appsByType, then on the main thread turns the
     * buckets into lists and an adapter; AsyncTask runs onPreExecute, doInBackground and
     * onPostExecute in that order.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (context != null) {
                packageManager = context.getPackageManager();
                String homePackage = AppUtils.getHomePackage(context);
                String appPackage = context.getPackageName();
                initTypeMap();

                // Only activities that resolve MAIN with the LAUNCHER category are listed, sorted
                // by display name, so each bucket ends up in label order.
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);
                Collections.sort(availableActivities, new ResolveInfo.DisplayNameComparator(packageManager));
                for (ResolveInfo ri : availableActivities) {
                    AppEntry app = new AppEntry();
                    app.label = ri.activityInfo.applicationInfo.loadLabel(packageManager).toString();
                    app.packageName = ri.activityInfo.packageName;
                    // Skips this app's own package and one other fixed package, so neither can be
                    // locked from this list.
                    if (context != null &&
                            (app.packageName.equals(appPackage) || app.packageName.equals("com.google.android.googlequicksearchbox")))
                        continue;
                    app.icon = ri.loadIcon(packageManager);
                    // The default home package and com.android.vending go to the advanced group;
                    // otherwise FLAG_SYSTEM selects the system group, and everything else is
                    // third-party.
                    if (app.packageName.equals(homePackage) || app.packageName.equals("com.android.vending")) {
                        app.isSystem = false;
                        app.isAdvanced = true;
                        app.type = TYPE_ADVANCED;
                        if (appsByType != null && appsByType.get(TYPE_ADVANCED) != null)
                            appsByType.get(TYPE_ADVANCED).add(app);
                    } else if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        app.isSystem = true;
                        app.isAdvanced = false;
                        app.type = 1;
                        if (appsByType != null && appsByType.get(1) != null)
                            appsByType.get(1).add(app);
                    } else {
                        app.isSystem = false;
                        app.isAdvanced = false;
                        app.type = 2;
                        if (appsByType != null && appsByType.get(2) != null)
                            appsByType.get(2).add(app);
                    }
                    // Each entry starts with the lock state already stored for its package.
                    if (context != null)
                        app.locked = AppLockUtils.isLocked(context, app.packageName);

                    // The size is the length of the public APK file; if a lookup fails the entry
                    // keeps default values for these fields but stays in its bucket, since it was
                    // added above.
                    try {
                        PackageInfo pi = packageManager.getPackageInfo(app.packageName, 0);
                        app.firstInstallTime = pi.firstInstallTime;
                        app.versionName = pi.versionName;

                        //get size app
                        if (packageManager != null) {
                            ApplicationInfo appInfo = packageManager.getApplicationInfo(app.packageName, 0);
                            File sourceFile = new File(appInfo.publicSourceDir);
                            app.apkSize = sourceFile.length();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Replaces the section lists with new objects; setupAdapter must run after this so the new
         * sections receive these lists.
         */
        private void splitListsByType() {
            advancedApps = filterByType(allApps, TYPE_ADVANCED);
            systemApps = filterByType(allApps, 1);
            thirdApps = filterByType(allApps, 2);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Lets filterApps act again from this point on.
            loaded = true;
            binding.progressBar.setVisibility(View.GONE);

            if (context != null) {
                // Fresh lists replace the old ones here on the main thread, so the toggles and
                // resets read whole lists while the load runs. The sections keep the lists they
                // were given until setupAdapter runs again.
                allApps = new ArrayList<>();
                backupApps = new ArrayList<>();
                addAppsToList(0, TYPE_ADVANCED);
                addAppsToList(0, 1);
                addAppsToList(0, 2);
                // Emptying the map makes further addAppsToList calls no-ops until the next load
                // refills it.
                appsByType.clear();
            }
            splitListsByType();
            setupAdapter();
            if (context != null) {
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                binding.recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_right));
                binding.recyclerView.setAdapter(adapter);
            }
            registerCallbacks();
        }

        @Override
        protected void onPreExecute() {
            // Blocks filterApps until the new data is in place.
            loaded = false;
            binding.progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
