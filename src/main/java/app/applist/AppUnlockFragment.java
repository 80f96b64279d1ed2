/*
 * Loads the apps that have launcher entries off the main thread, sorts them into three groups and
 * shows the still-locked ones as toggleable sections in a RecyclerView, where the user can unlock
 * them. A reload click runs LoadAppsTask. Its background step classifies each launcher activity
 * into appsByType; its main-thread step flattens the groups into allApps and visibleApps, splits
 * them into the three section lists, builds a fresh adapter and registers for change events. The
 * section lists are handed to the AppSection objects by reference, so later refreshes, searches
 * and toggles refill or shrink those same lists and then add or remove whole sections to match.
 * Each toggle persists the new state through AppLockUtils and then notifies two event hubs.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import adapter.AppAdapter;
import databinding.ListUnlockBinding;
import dialog.OverlayPermissionDialog;
import dialog.UsageAccessDialog;
import event.AppEventHub;
import event.AppListListener;
import event.ListUpdateNotifier;
import event.LockStateHub;
import event.UpdateNotifier;
import event.ViewClickListener;
import model.AppEntry;
import section.AppSection;
import utils.AppLockUtils;
import utils.AppUtils;

/**
 * The listener callbacks for list changes and unlock-state changes both rebuild the sections from
 * stored state, and a reload click starts a full reload.
 */
public class AppUnlockFragment extends BaseAppFragment
implements AppListListener, ViewClickListener {

    /**
     * Every entry from the last load, in group order (advanced, system, third-party). It is filled
     * only by appendGroup and is replaced with a new list on each load.
     */
    public ArrayList<AppEntry> allApps = new ArrayList<>();
    /**
     * Advanced, system and third-party entries currently shown. Each list object is shared with
     * its AppSection, so contents change in place except in splitByType, which swaps in new lists.
     */
    public ArrayList<AppEntry> advancedApps = new ArrayList<>();
    public ArrayList<AppEntry> systemApps = new ArrayList<>();
    public ArrayList<AppEntry> thirdPartyApps = new ArrayList<>();
    /**
     * Each flag mirrors whether the adapter currently holds the section under "advance", "system"
     * or "third". It is checked before adding so that a key is never added twice.
     */
    public boolean advanceShown;
    public boolean systemShown;
    public boolean thirdShown;
    /**
     * Set by the load task; hasUsageAccess reports no access while it is still null.
     */
    public PackageManager packageManager;
    /**
     * Maps type code to entries: 0 advanced, 1 system, 2 third-party. It is filled in the
     * background, drained by appendGroup and then cleared.
     */
    public HashMap<Integer, List<AppEntry>> appsByType;
    public ListUnlockBinding binding;
    /**
     * This is false from onPreExecute until onPostExecute. While it is false, filterApps ignores
     * queries, so the lists that the load reassigns are never filtered halfway through.
     */
    public boolean loaded;
    /**
     * Replaced by buildSections on every load; refreshSections does nothing while it is null.
     */
    public AppAdapter adapter;
    /**
     * Both dialogs are kept only so that onStop can dismiss whichever is still showing.
     */
    public UsageAccessDialog usageDialog;
    public OverlayPermissionDialog overlayDialog;
/**
 * Type code for the advanced group; the system and third-party groups use the literal codes 1 and
 * 2 throughout.
 */
public final static int TYPE_ADVANCED=0;
    /**
     * Locked entries in group order; the three section lists are derived from it.
     */
    public ArrayList<AppEntry> visibleApps=new ArrayList<>();

    /**
     * Rebuilds the section lists from the stored lock state after an outside change. visibleApps
     * is cleared first because repopulateVisibleIfReady appends without clearing. Every entry
     * still locked in storage is then added back, so an app unlocked elsewhere drops out.
     * resplitByType refills the three existing list objects in place, so sections already in the
     * adapter show the new contents without being recreated.
     */
    public void refreshSections() {
        // Before the first load has finished there is no adapter and nothing to refresh.
        if (adapter == null) {
            return;
        }
        visibleApps.clear();
        repopulateVisibleIfReady();
        // Each entry just added is locked in storage, so resetting the in-memory flag keeps the
        // two in step; filterApps skips entries whose flag is set.
        for (int i=0;i<visibleApps.size();i++){
            visibleApps.get(i).unlocked=false;
        }
        resplitByType();

        // The same pattern repeats for all three sections. An empty list removes its section and
        // clears its flag. A non-empty list adds the section only when the flag says it is absent;
        // otherwise the existing section already shows the refilled list.
        if (advancedApps.isEmpty()) {
            adapter.removeSection("advance");
            advanceShown = false;
        } else if (!advanceShown) {
            advanceShown = true;
            adapter.addSection(
                    "advance",
                    new AppSection(
                            getString(R.string.advanced),
                            advancedApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {

                            // The entry is looked up by package name in the live list, since the
                            // object passed back may differ. A miss, for example an entry already
                            // removed, makes the toggle do nothing.
                            AppEntry matchedApp = findByPackage(app, advancedApps);
                            if (matchedApp != null) {
                                matchedApp.unlocked = unlock;
                                // Unlocking takes the entry out of the list, and removing the last
                                // one drops the whole section. Locking again leaves the entry
                                // where it is.
                                if (unlock) {
                                    advancedApps.remove(matchedApp);
                                    if (advancedApps.isEmpty()) {
                                        adapter.removeSection(
                                                "advance"
                                        );
                                        advanceShown = false;
                                    }
                                }
                                // Persisted because refreshSections rebuilds from AppLockUtils,
                                // not from the in-memory flag; without this an unlocked app would
                                // come back on the next refresh.
                                AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                // Called after the list and section changes so that the redraw and
                                // the empty view reflect them.
                                updateEmptyState();
                                AppEventHub.getInstance()
                                        .getRegistry()
                                        .notifyChanged();
                                LockStateHub.getInstance()
                                        .getRegistry()
                                        .refresh();
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    }
                    )
            );
        }

        if (systemApps.isEmpty()) {
            adapter.removeSection("system");
            systemShown = false;
        } else if (!systemShown) {
            systemShown = true;
            adapter.addSection(
                    "system",
                    new AppSection(
                            getString(R.string.system_app),
                            systemApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {

                            // Same toggle handling as the advanced section, applied to systemApps
                            // and the "system" key.
                            AppEntry matchedApp = findByPackage(app, systemApps);
                            if (matchedApp != null) {
                                matchedApp.unlocked = unlock;
                                if (unlock) {
                                    systemApps.remove(matchedApp);
                                    if (systemApps.isEmpty()) {
                                        adapter.removeSection(
                                                "system"
                                        );
                                        systemShown = false;
                                    }
                                }
                                AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                updateEmptyState();
                                LockStateHub.getInstance()
                                        .getRegistry()
                                        .refresh();
                                AppEventHub.getInstance()
                                        .getRegistry()
                                        .notifyChanged();
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    }
                    )
            );
        }

        if (thirdPartyApps.isEmpty()) {
            adapter.removeSection("third");
            thirdShown = false;
        } else if (!thirdShown) {
            thirdShown = true;
            adapter.addSection(
                    "third",
                    new AppSection(
                            getString(R.string.third_app),
                            thirdPartyApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {

                            // Same toggle handling, applied to thirdPartyApps and the "third" key.
                            AppEntry matchedApp = findByPackage(app, thirdPartyApps);
                            if (matchedApp != null) {
                                matchedApp.unlocked = unlock;
                                if (unlock) {
                                    thirdPartyApps.remove(matchedApp);
                                    if (thirdPartyApps.isEmpty()) {
                                        adapter.removeSection(
                                                "third"
                                        );
                                        thirdShown = false;
                                    }
                                }
                                AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                updateEmptyState();
                                LockStateHub.getInstance()
                                        .getRegistry()
                                        .refresh();
                                AppEventHub.getInstance()
                                        .getRegistry()
                                        .notifyChanged();
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    }
                    )
            );
        }

        // Runs once at the end so that the empty view matches the sections that remain, for
        // example showing it when all three lists came out empty.
        updateEmptyState();
    }

    /**
     * Narrows the three section lists to locked entries whose label contains the query, ignoring
     * case, and shows or hides each section to match. The lists are cleared and refilled in place,
     * so existing sections follow without being rebuilt. The query must be non-null; an empty
     * query matches every label and restores all locked entries. Example: query "MA" with locked
     * entries Maps (type 1), Camera and Clock (type 2) leaves systemApps as Maps and
     * thirdPartyApps as Camera, empties advancedApps, and so removes the advanced section.
     */
    public void filterApps(String query) {
        if (!loaded) {
            return;
        }

        // Any missing list leaves the current display untouched.
        if (visibleApps == null) {
            return;
        }

        if (systemApps == null) {
            return;
        }

        if (advancedApps == null) {
            return;
        }

        if (thirdPartyApps == null) {
            return;
        }

        // visibleApps stays intact as the source; only the derived per-type lists are emptied and
        // refilled on each call.
        advancedApps.clear();
        systemApps.clear();
        thirdPartyApps.clear();

        for (int i=0;i<visibleApps.size();i++) {

            AppEntry app=visibleApps.get(i);

            // Entries unlocked during this session are still in visibleApps, so their flag is what
            // keeps them out of the results.
            if(app.unlocked){
                continue;
            }
            // An entry whose type is not 0, 1 or 2 matches no case and is never shown.
            switch (app.type) {

                case TYPE_ADVANCED:
                    if (app.label.toLowerCase()
                            .contains(query.toLowerCase())) {
                        advancedApps.add(app);
                    }
                    break;

                case 1:
                    if (app.label.toLowerCase()
                            .contains(query.toLowerCase())) {
                        systemApps.add(app);
                    }
                    break;

                case 2:
                    if (app.label.toLowerCase()
                            .contains(query.toLowerCase())) {
                        thirdPartyApps.add(app);
                    }
                    break;
            }
        }

        // Sections added here behave like those from refreshSections, except that a toggle first
        // checks for usage-stats access.
        if (advancedApps.isEmpty()) {
            adapter.removeSection("advance");
            advanceShown = false;
        } else if (!advanceShown) {
            advanceShown = true;
            adapter.addSection(
                    "advance",
                    new AppSection(
                            getString(R.string.advanced),
                            advancedApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {
                            // Without usage-stats access the toggle is refused and the permission
                            // dialogs are offered instead; no list or stored state changes.
                            if(!hasUsageAccess()){
                showPermissionDialog();
                                return;
                            }

                            AppEntry matchedApp = findByPackage(app, advancedApps);
                            if (matchedApp != null) {
                                matchedApp.unlocked = unlock;
                                if (unlock) {
                                    advancedApps.remove(matchedApp);
                                    if (advancedApps.isEmpty()) {
                                        adapter.removeSection(
                                                "advance"
                                        );
                                        advanceShown = false;
                                    }
                                }
                                AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                updateEmptyState();
                                AppEventHub.getInstance()
                                        .getRegistry()
                                        .notifyChanged();
                                LockStateHub.getInstance()
                                        .getRegistry()
                                        .refresh();
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    }
                    )
            );
        }

        if (systemApps.isEmpty()) {
            adapter.removeSection("system");
            systemShown = false;
        } else if (!systemShown) {
            systemShown = true;
            adapter.addSection(
                    "system",
                    new AppSection(
                            getString(R.string.system_app),
                            systemApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {
                            // Same access check and toggle handling, applied to systemApps.
                            if(!hasUsageAccess()){
                    showPermissionDialog();
                                return;
                            }
                            AppEntry matchedApp = findByPackage(app, systemApps);
                            if (matchedApp != null) {
                                matchedApp.unlocked = unlock;
                                if (unlock) {
                                    systemApps.remove(matchedApp);
                                    if (systemApps.isEmpty()) {
                                        adapter.removeSection(
                                                "system"
                                        );
                                        systemShown = false;
                                    }
                                }
                                AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                updateEmptyState();
                                LockStateHub.getInstance()
                                        .getRegistry()
                                        .refresh();
                                AppEventHub.getInstance()
                                        .getRegistry()
                                        .notifyChanged();
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    }
                    )
            );
        }

        if (thirdPartyApps.isEmpty()) {
            adapter.removeSection("third");
            thirdShown = false;
        } else if (!thirdShown) {
            thirdShown = true;
            adapter.addSection(
                    "third",
                    new AppSection(
                            getString(R.string.third_app),
                            thirdPartyApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {
                            // Same access check and toggle handling, applied to thirdPartyApps.
                            if(!hasUsageAccess()){
                    showPermissionDialog();
                                return;
                            }
                            AppEntry matchedApp = findByPackage(app, thirdPartyApps);
                            if (matchedApp != null) {
                                matchedApp.unlocked = unlock;
                                if (unlock) {
                                    thirdPartyApps.remove(matchedApp);
                                    if (thirdPartyApps.isEmpty()) {
                                        adapter.removeSection(
                                                "third"
                                        );
                                        thirdShown = false;
                                    }
                                }
                                AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                updateEmptyState();
                                LockStateHub.getInstance()
                                        .getRegistry()
                                        .refresh();
                                AppEventHub.getInstance()
                                        .getRegistry()
                                        .notifyChanged();
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    }
                    )
            );
        }

        updateEmptyState();
    }


    /**
     * No arguments are attached; all state is built by the load task after a reload click.
     */
    public static AppUnlockFragment newInstance(){
        return new AppUnlockFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept because the load task and updateEmptyState reach the progress bar,
        // empty view and list through it.
        binding= DataBindingUtil.inflate(inflater, R.layout.fragment_list_unlock,container,false);
        return binding.getRoot();
    }

    @Override
    public void onStop() {
        // Closes any permission dialog still on screen when the fragment stops. Each check also
        // covers a dialog that was never created or is already closed.
        if (overlayDialog != null && overlayDialog.getDialog() != null && overlayDialog.getDialog().isShowing()) {
            overlayDialog.getDialog().dismiss();
        }
        if (usageDialog != null && usageDialog.getDialog() != null && usageDialog.getDialog().isShowing()) {
            usageDialog.getDialog().dismiss();
        }
        super.onStop();
    }

    @Override
    public void onUnlockStateChanged() {
        refreshSections();
    }

    /**
     * True when this app may not draw over other apps.
     */
    public final boolean lacksOverlayPermission() {
        return !Settings.canDrawOverlays(context);
    }

    /**
     * Shows at most one dialog per call, overlay permission first. If drawing over other apps is
     * not allowed, the overlay dialog opens. Otherwise the usage-access dialog opens if that
     * access is missing. If both are granted, nothing is shown. The dialog shown is kept in a
     * field so that onStop can dismiss it.
     */
    public final void showPermissionDialog() {
        if (!Settings.canDrawOverlays(context)) {
            // The fragment manager comes from the host activity, so this needs the fragment to be
            // attached.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            overlayDialog = new OverlayPermissionDialog();
            overlayDialog.setCancelable(true);
            overlayDialog.show(
                    fragmentManager, overlayDialog.getClass().getSimpleName()
            );

        } else if (Settings.canDrawOverlays(context)) {
            if (!hasUsageAccess()){
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                usageDialog = new UsageAccessDialog();
                usageDialog.setCancelable(true);
                usageDialog.show(
                        fragmentManager, usageDialog.getClass().getSimpleName()
                );
            }

        }else if (!hasUsageAccess()){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            usageDialog = new UsageAccessDialog();
            usageDialog.setCancelable(true);
            usageDialog.show(
                    fragmentManager, usageDialog.getClass().getSimpleName()
            );

        }
    }

    @Override
    public void onReloadClicked(View v) {
        // Each click starts a new load, which replaces the lists and the adapter when it
        // completes.
        new LoadAppsTask()
                .execute();
    }

    @Override
    public void onAppListChanged() {
        refreshSections();
    }

    /**
     * A null list reports false here, not true.
     */
    public boolean isVisibleListEmpty() {
        if (visibleApps != null) {
            return visibleApps.isEmpty();
        }
        return false;
    }

    /**
     * Registers this fragment with both notifiers, through the two listener interfaces it
     * implements. It runs at the end of each load, after the adapter exists, so any callback
     * received from then on finds sections to refresh.
     */
    public final void registerListeners() {
        ListUpdateNotifier.getInstance().register(this);
        UpdateNotifier.getInstance().register(this);
    }

    /**
     * Linear search that returns the first entry with the same package name, or null if none. The
     * passed entry's packageName must be non-null.
     */
    public final AppEntry findByPackage(AppEntry app, List<AppEntry> list) {
        for (AppEntry entry : list) {
            if (app.packageName.equals(entry.packageName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns a new list with the entries of one type, in their original order; the source list is
     * not changed.
     */
    public final ArrayList<AppEntry> filterByType(ArrayList<AppEntry> src, int type) {
        ArrayList<AppEntry> out = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            if (src.get(i).type == type) {
                out.add(src.get(i));
            }
        }
        return out;
    }

    /**
     * Replaces the three list fields with new lists, unlike resplitByType, which refills them in
     * place. Sections built earlier keep the old lists, which is why buildSections follows this
     * call with a new adapter.
     */
    public final void splitByType() {
        this.advancedApps = filterByType(visibleApps, TYPE_ADVANCED);
        this.systemApps = filterByType(visibleApps, 1);
        this.thirdPartyApps = filterByType(visibleApps, 2);
    }

    /**
     * Rebuilds visibleApps from stored lock state, clearing it first so that repeated calls do not
     * duplicate entries.
     */
    public final void repopulateVisible() {
        visibleApps.clear();
        for (int i = 0; i < allApps.size(); i++) {
            if (!AppLockUtils.isUnlocked(context, allApps.get(i).packageName)) {
                visibleApps.add(allApps.get(i));
            }
        }
    }

    /**
     * Appends without clearing, so callers clear visibleApps first, as refreshSections does; a
     * null allApps leaves it unchanged.
     */
    public final void repopulateVisibleIfReady() {
        if (allApps == null) {
            return;
        }
        for (int i = 0; i < allApps.size(); i++) {
            if (!AppLockUtils.isUnlocked(context, allApps.get(i).packageName)) {
                visibleApps.add(allApps.get(i));
            }
        }
    }

    /**
     * Uses each entry's in-memory flag rather than storage. During a load that flag was read from
     * storage in the background, so both sources agree at that point.
     */
    public final void repopulateVisibleFromState() {
        visibleApps.clear();
        for (int i = 0; i < allApps.size(); i++) {
            if (!allApps.get(i).unlocked) {
                visibleApps.add(allApps.get(i));
            }
        }
    }

    /**
     * Refills the three shared lists in place with one pass per type, keeping the visibleApps
     * order within each.
     */
    public final void resplitByType() {
        systemApps.clear();
        for (int i=0;i<visibleApps.size();i++){
            if(visibleApps.get(i).type==1){
                systemApps.add(visibleApps.get(i));
            }
        }

        advancedApps.clear();
        for (int i=0;i<visibleApps.size();i++){
            if(visibleApps.get(i).type==TYPE_ADVANCED){
                advancedApps.add(visibleApps.get(i));
            }
        }
        thirdPartyApps.clear();
        for (int i=0;i<visibleApps.size();i++){
            if(visibleApps.get(i).type==2){
                thirdPartyApps.add(visibleApps.get(i));
            }
        }

    }

    /**
     * A fresh map on each load keeps entries from an earlier load out; the keys are the three type
     * codes.
     */
    public final void initTypeMap() {
        appsByType = new HashMap<>();
        appsByType.put(TYPE_ADVANCED, new ArrayList<>());
        appsByType.put(1, new ArrayList<>());
        appsByType.put(2, new ArrayList<>());
    }

    /**
     * Moves one type group from appsByType onto the end of visibleApps, and onto allApps as well
     * when offset is 0, the only value passed. Calling it for 0, 1 and 2 in that order gives
     * advanced, then system, then third-party, each in the label order produced by the sort. Every
     * entry gets its group's title, and only the first is flagged. For example, a group of three
     * entries gets the flags true, false, false.
     */
    public void appendGroup(int offset, int groupIndex) {
        if (visibleApps == null) {
            return;
        }
        // Returns quietly if the map was never built, as when the background step found no
        // context.
        if (appsByType == null || appsByType.get(groupIndex) == null) {
            return;
        }
        List<AppEntry> group = appsByType.get(groupIndex);
        // Stores the system group's size; for example, 12 system entries store 12.
        if (groupIndex==1){
            AppLockUtils.saveSystemAppCount(context,group.size());
        }
        for (int i = 0; i < group.size(); i++) {
            AppEntry current = group.get(i);
            current.firstInSection = (i == 0);

            if (groupIndex==TYPE_ADVANCED){
                current.sectionTitle=getString(R.string.advanced);
            }else if(groupIndex==1){
                current.sectionTitle=getString(R.string.system_app);
            }else {
                current.sectionTitle=getString(R.string.third_app);
            }
            visibleApps.add(current);

            if (offset == 0) {
                allApps.add(current);
            }
        }
    }


    /**
     * The background step only queries the package manager and fills appsByType with new entries.
     * The shared lists, the adapter and the views are touched only in onPreExecute and
     * onPostExecute, which run on the main thread.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            loaded = false;
            // The progress bar stays visible until onPostExecute hides it.
            binding.progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Without a context the step returns early, and onPostExecute still runs afterwards.
            if (context==null){
                return null;
            }
            packageManager = context.getPackageManager();

            // The home package and this app's package are looked up once per load and compared
            // against each entry below.
            String homePackage =
                    AppUtils.getHomePackage(context);
            String appPackage =
                    context.getPackageName();

            initTypeMap();

            // Only activities that appear in the launcher are listed. An app with no launcher
            // activity is never shown, and an app with several launcher activities yields one
            // entry per activity.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> list = packageManager.queryIntentActivities(
                    intent,
                    0
            );

            // Sorting by label before grouping makes each group alphabetical, because grouping and
            // appendGroup keep this order.
            Collections.sort(
                    list,
                    new ResolveInfo.DisplayNameComparator(packageManager)
            );

            for (ResolveInfo info : list) {

                AppEntry app = new AppEntry();

                app.label =
                        info.activityInfo.applicationInfo.loadLabel(packageManager).toString();

                app.packageName =
                        info.activityInfo.packageName;

                if (context != null) {
                    // This app itself and one fixed package are skipped before their icons are
                    // loaded.
                    if (app.packageName.equals(appPackage) || app.packageName.equals("com.google.android.googlequicksearchbox")) {
                        continue;
                    }
                }

                app.icon =
                        info.loadIcon(packageManager);

                // The home app and one fixed package form the advanced group. They are checked
                // before the system flag, so they land here even when flagged as system apps.
                if (app.packageName.equals(homePackage) ||
                        app.packageName.equals("com.android.vending")) {

                    app.isSystem = false;
                    app.isAdvanced = true;
                    app.type=TYPE_ADVANCED;

                    if (appsByType != null && appsByType.get(TYPE_ADVANCED) != null) {
                        appsByType.get(TYPE_ADVANCED)
                                .add(app);
                    }

                } else if ((info.activityInfo.applicationInfo.flags &
                        ApplicationInfo.FLAG_SYSTEM) != 0) {

                    // Entries whose application carries FLAG_SYSTEM form the system group.
                    app.isSystem = true;
                    app.isAdvanced = false;
                    app.type=1;
                    if (appsByType != null && appsByType.get(1) != null) {
                        appsByType.get(1)
                                .add(app);
                    }

                } else {

                    // All remaining entries form the third-party group.
                    app.isSystem = false;
                    app.isAdvanced = false;
                    app.type=2;

                    if (appsByType != null && appsByType.get(2) != null) {
                        appsByType.get(2)
                                .add(app);
                    }
                }

                // Read from storage here; repopulateVisibleFromState later relies on this flag to
                // decide which entries are shown.
                if (context != null) {
                    app.unlocked =
                            AppLockUtils.isUnlocked(
                                    context,
                                    app.packageName
                            );
                }

                // Adds install time, version and APK size. A package removed between the query and
                // this lookup throws NameNotFoundException, which is only logged. The entry stays
                // in its group with whatever fields were already set.
                try {

                    PackageInfo pi =
                            packageManager.getPackageInfo(
                                    app.packageName,
                                    0
                            );

                    app.firstInstallTime =
                            pi.firstInstallTime;

                    app.versionName =
                            pi.versionName;

                    if (packageManager != null) {

                        ApplicationInfo ai =
                                packageManager.getApplicationInfo(
                                        app.packageName,
                                        0
                                );

                        // Size in bytes of the APK file; File.length gives 0 when the file cannot
                        // be found.
                        app.apkSize =
                                new File(ai.publicSourceDir)
                                        .length();
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loaded = true;
            binding.progressBar.setVisibility(View.GONE);

            // Runs on the main thread, so no refresh or search can interleave with the rebuild
            // that follows.
            if (context != null) {
                // New list objects are created here on the main thread rather than clearing the
                // old ones, so lists already handed to sections are not changed, and a refresh
                // never meets half-built lists.
                visibleApps = new ArrayList<>();

                allApps = new ArrayList<>();

                // Build one continuous list: advanced -> system -> third-party
                appendGroup(0, TYPE_ADVANCED);
                appendGroup(0, 1);
                appendGroup(0, 2);

                // The groups have been moved into allApps and visibleApps, so the map is emptied;
                // a later appendGroup call then finds empty groups.
                appsByType.clear();
            }
            // The order matters. visibleApps must hold only locked entries before it is split, and
            // buildSections hands the freshly split lists to new sections. Without the rebuild,
            // toggles would act on the previous lists.
            repopulateVisibleFromState();
            splitByType();
            buildSections();

            // The hubs are told only after the new sections exist.
            LockStateHub.getInstance()
                    .getRegistry()
                    .refresh();
            AppEventHub.getInstance()
                    .getRegistry()
                    .notifyChanged();

            if (context != null) {
                // The new adapter from buildSections is attached here, replacing any adapter from
                // an earlier load.
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                binding.recyclerView.setLayoutAnimation(
                        AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_right)
                );
                binding.recyclerView.setAdapter(adapter);
            }

            registerListeners();

            // An item count of zero, for example when every app is already unlocked, shows the
            // empty view instead of the list.
            if (adapter.getItemCount() == 0) {
                binding.emptyView.setVisibility(View.VISIBLE);
            } else {
                binding.emptyView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Creates a new adapter and adds one section for each non-empty list, in the order advanced,
     * system, third-party, and sets each added section's flag. Empty lists get no section, and
     * their flags are left as they were. Toggles in these sections need both usage-stats access
     * and overlay permission.
     */
    public final void buildSections() {
        adapter = new AppAdapter();

        if (advancedApps.size() > 0) {
            advanceShown = true;
            adapter.addSection(
                    "advance",
                    new AppSection(
                            getString(R.string.advanced),
                            advancedApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {
                                // If either permission is missing, the toggle only opens a
                                // permission dialog and changes nothing.
                                if(!hasUsageAccess()|| lacksOverlayPermission()){
                                    showPermissionDialog();
                                }else {
                                    AppEntry matchedApp = findByPackage(app, advancedApps);
                                    if (matchedApp != null) {
                                        matchedApp.unlocked = unlock;
                                        if (unlock) {
                                            advancedApps.remove(matchedApp);

                                            if (advancedApps.isEmpty()) {
                                                adapter.removeSection(
                                                        "advance"
                                                );
                                                advanceShown = false;
                                            }
                                        }
                                        AppLockUtils.setUnlocked(context, matchedApp.packageName, unlock);
                                        updateEmptyState();
                                        AppEventHub.getInstance()
                                                .getRegistry()
                                                .notifyChanged();
                                        LockStateHub.getInstance()
                                                .getRegistry()
                                                .refresh();
                                    }
                                }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    })
            );
        }

        if (systemApps.size() > 0) {
            systemShown = true;
            adapter.addSection(
                    "system",
                    new AppSection(
                            getString(R.string.system_app),
                            systemApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {
                            // Same permission check and toggle handling as the advanced section,
                            // applied to systemApps.
                            if(!hasUsageAccess()|| lacksOverlayPermission()){
                                showPermissionDialog();
                            }else {
                                AppEntry matchedApp= findByPackage(app,systemApps);
                                if(matchedApp!=null){
                                    matchedApp.unlocked=unlock;
                                    if(unlock){
                                        systemApps.remove(matchedApp);
                                        if(systemApps.isEmpty()){
                                            adapter.removeSection("system");
                                            systemShown=false;
                                        }
                                    }
                                    AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                    updateEmptyState();
                                    AppEventHub.getInstance()
                                            .getRegistry()
                                            .notifyChanged();
                                    LockStateHub.getInstance()
                                            .getRegistry()
                                            .refresh();
                                }
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    })
            );
        }

        if (thirdPartyApps.size() > 0) {
            thirdShown = true;
            adapter.addSection(
                    "third",
                    new AppSection(
                            getString(R.string.third_app),
                            thirdPartyApps,
                            context,
                            new AppSection.AppToggleListener() {
                        @Override
                        public void onToggled(AppEntry app, boolean unlock) {
                            // Same permission check and toggle handling, applied to
                            // thirdPartyApps.
                            if(!hasUsageAccess()|| lacksOverlayPermission()){
                                showPermissionDialog();
                            }else {
                                AppEntry matchedApp=findByPackage(app,thirdPartyApps);
                                if(matchedApp!=null){
                                    matchedApp.unlocked=unlock;
                                    if(unlock){
                                        thirdPartyApps.remove(matchedApp);
                                        if (thirdPartyApps.isEmpty()){
                                            adapter.removeSection("third");
                                            thirdShown=false;
                                        }
                                    }
                                    AppLockUtils.setUnlocked(context,matchedApp.packageName,unlock);
                                    updateEmptyState();
                                    AppEventHub.getInstance()
                                            .getRegistry()
                                            .notifyChanged();
                                    LockStateHub.getInstance()
                                            .getRegistry()
                                            .refresh();
                                }
                            }
                        }

                        @Override
                        public void onPositionChanged(int newPosition) {

                        }
                    })
            );
        }
    }

    /**
     * Redraws the whole adapter, then shows the empty view only when no items remain. The adapter
     * and binding must already exist.
     */
    public final void updateEmptyState() {
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() == 0) {
            binding.emptyView.setVisibility(View.VISIBLE);
        } else {
            binding.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks AppOpsManager whether the usage-stats operation is allowed for this app's uid. Any mode
     * other than MODE_ALLOWED, including MODE_DEFAULT, counts as no access. The answer is also
     * false before the first load has set packageManager, and when the lookup of this app's own
     * package fails.
     */
    public boolean hasUsageAccess() {
        try {
            if (this.packageManager!=null){
                ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
                        applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
