/*
 * Lists installed packages and offers launch, system-settings and store actions for each one.
 * markInitialized shows the progress view and starts a worker thread. That thread scans the
 * package manager into DrawerItem rows, sorts them, and posts them back to the UI thread as a new
 * adapter. Rows come from RowFactory with this fragment as the ActionListener, so row taps call
 * showAppMenu or openMarketPage. reload only triggers the first load, and later calls do nothing
 * once initialized.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.activity.QrActivity;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.InstalledAppRowHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.DrawerItem;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;
import common.core.annotation.ScreenName;

@ScreenName("InstalledApps")
public class InstalledAppsFragment extends BaseFragment implements InstalledAppRowHolder.ActionListener {
    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("InstalledAppsFragment");

    @Override
    public void markInitialized() {
        // Progress is shown before the worker starts and is cleared by the posted UI runnable once
        // the adapter is set.
        setLoading(true);
        loadAppsInBackground();
        // Marks this fragment idle and then active in the hosting DownloadListActivity, so the
        // host must be that activity.
        onIdle();

        super.markInitialized();
    }

    @Override
    public void reload() {
        // Loading happens once per fragment; after initialization reload does nothing, so the list
        // is not refreshed by it.
        if (!isInitialized()) {
            markInitialized();
        }
    }

    @Override
    public void onIdle() {
        ((DownloadListActivity) getActivity()).setInactiveFragment(this, false);
        ((DownloadListActivity) getActivity()).setActiveFragment(this, false);
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
    }

    class InstalledAppsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * Each row uses view type 809, so every item is bound by the same RowFactory holder.
         */
        List<DrawerItem> items = new ArrayList<>();

        public InstalledAppsAdapter(List<DrawerItem> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            return 809;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {
            RowFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(InstalledAppsFragment.this, getContext(), parent, viewType, null);
        }
    }

    public void loadAppsInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DrawerItem> apps = loadInstalledApps();
                // The result is only posted while an activity is attached, and isActive is checked
                // again on the UI thread. Without that second check the adapter could be set on a
                // fragment that detached in between.
                if (getActivity() != null)
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (isActive()) {
                                InstalledAppsAdapter adapter = new InstalledAppsAdapter(apps);
                                getRecyclerView().setAdapter(adapter);
                                setLoading(false);
                            }
                        }
                    });
            }
        }).start();
    }

    private ArrayList<DrawerItem> loadInstalledApps() {
        ArrayList<DrawerItem> apps = new ArrayList<DrawerItem>();

        List<PackageInfo> packages = null;
        try {
            packages = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo packageInfo : packages) {
                // The enabled setting is read so apps the user disabled are kept in the list even
                // though they have no launch intent.
                int setting = JHubApp.me.getPackageManager().getApplicationEnabledSetting(packageInfo.packageName);

                boolean hasLaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(
                        packageInfo.packageName) != null;
                // A package is skipped only when all four tests fail. It is kept if it has a
                // launch intent, is user-disabled, passes isShownPackage or passes
                // isAllowedPackage.
                if (!hasLaunchIntent && setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                        !ViewUtils.isShownPackage(packageInfo) &&
                        !ViewUtils.isAllowedPackage(packageInfo))
                    continue;

                DrawerItem app = new DrawerItem();
                // The display label goes into subtitle and the package name into title; the menu
                // and store actions later use title as the package name.
                app.subtitle = packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
                app.title = packageInfo.packageName;
                app.detail = packageInfo.versionName;
                app.count = packageInfo.versionCode;
                app.icon = packageInfo.applicationInfo.loadIcon(getActivity().getPackageManager());

                apps.add(app);
            }
        } catch (Exception e) {
            logger.error("failed", e);
        }

        try {
            // Sorted by label with a Persian collator. Right-to-left marks are turned into spaces
            // and trimmed, so they do not affect where a label sorts.
            final Collator collator = Collator.getInstance(new Locale("fa", "ir"));
            Collections.sort(apps, new Comparator<DrawerItem>() {
                public int compare(DrawerItem one, DrawerItem two) {
                    final String compOne = one.subtitle.replace('\u200F', ' ').trim();
                    final String compTwo = two.subtitle.replace('\u200F', ' ').trim();

                    return collator.compare(compOne, compTwo);
                }
            });
        } catch (Throwable e) {
            logger.error("sort", e);
        }
        return apps;
    }

    public InstalledAppsFragment() {

    }

    /**
     * @return A new instance of fragment InstalledAppsFragment.
     */
    public static Fragment newInstance(int title) {
        Fragment fragment = new InstalledAppsFragment();
        Bundle args = createPositionArgs(title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.installed_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first load runs on creation only when the arguments set FRAGMENT_LOAD_ON_CREATION;
        // otherwise it waits for reload or markInitialized.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            markInitialized();
        }
    }

    @Override
    public void showAppMenu(final DrawerItem app, View view) {
        ViewUtils.showPopupMenu(getActivity(), view, R.menu.menu_installed,
                new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        switch (menuItem.getItemId()) {
                            case R.id.item_run:
                                // Any failure here shows a toast, including a package that has no
                                // launch intent. NEW_TASK starts the app in its own task.
                                try {
                                    Intent intent = getActivity().getPackageManager().
                                            getLaunchIntentForPackage(app.title);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    Toaster.makeText(getActivity(), R.string.service_not_lunch,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case R.id.item_find_system:
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // Opens the system app-details screen by passing a package:
                                    // URI built from the package name.
                                    intent.setData(Uri.parse("package:" +
                                            app.title));
                                    startActivity(intent);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    Toaster.makeText(getActivity(),
                                            R.string.error_launching_app,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.item_find_market:
                                openMarketPage(app, null);
                                break;
                        }

                        // Returning false reports the click as not consumed, after the chosen
                        // action has already run.
                        return false;
                    }
                });
    }

    @Override
    public void openMarketPage(final DrawerItem app, View view) {
        try {

            Intent qrIntent = new Intent(getActivity(), QrActivity.class);
            // Opens QrActivity with a market details URI for the package, animating from the
            // tapped view; from the popup menu that view is null.
            qrIntent.setData(Uri
                    .parse("market://details?id=" + app.title));
            ViewUtils.startWithTransition(
                    getActivity(), qrIntent, view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLoading(boolean loading) {
        // Does nothing when the view is gone, so a late call from the worker's UI runnable cannot
        // fail here.
        if (getView() != null)
            getView().findViewById(R.id.progressOnscreen).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

}
