/*
 * Shows pending app updates in a grid and starts single or bulk updates. UpdateListLoadTask reads
 * all stored updates from AppService off the main thread. buildItems keeps only apps whose
 * installed versionCode differs from the update's version, and UpdateItemList puts header rows of
 * types 60, 62 and 61 in front of them before the adapter's list is replaced. Choosing an update
 * runs an UpdateDetailTask that fetches the content details, then opens the content screen,
 * installs an APK that is already present, or queues downloads, keeping the row selected while the
 * task runs. reload also asks PushNotifier for a fresh check when the stored check time is missing
 * or over an hour away.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.exception.SimpleMessageException;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.PushNotifier;
import net.melsafen.jhub.service.PushNotifier.Trigger;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.viewholder.UpdateActivityRowHolder;
import net.melsafen.jhub.viewholder.UpdateAllViewHolder;
import net.melsafen.jhub.viewholder.UpdateTimeViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.UpdateItem;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;
import common.core.annotation.ScreenName;

@ScreenName("Update")
public class UpdateFragment
        extends
        BaseFragment
        implements UpdateAllViewHolder.UpdateActionListener,
        UpdateTimeViewHolder.UpdateCheckListener,
        UpdateActivityRowHolder.UpdateRowListener {
    private static LoggerFactory.Logger LOG = LoggerFactory.getInstance().getLogger(
            "UpdateFragment");

    /**
     * Read from the arguments in onViewCreated; when true, the next reload also downloads all
     * updates, and loadUpdates clears it once such a load starts.
     */
    private boolean cameFromNotify;
    /**
     * Holds the latest list load, so that loadUpdates and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, UpdateItemList> updateListTask;
    /**
     * Only the most recently started detail task is kept; onDownloadAll replaces it once for each
     * item.
     */
    private UpdateDetailTask backgroundTask;

    // row types 60-62 are full-width header rows, 63 is a single update row
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Header types take the full span count so each sits on its own line, while type 63
            // takes one cell, so several updates share a line.
            switch (getUpdateAdapter().getItemViewType(position)) {
                case 60:
                    return getRecyclerView().getManager().getSpanCount();
                case 61:
                    return getRecyclerView().getManager().getSpanCount();
                case 62:
                    return getRecyclerView().getManager().getSpanCount();
                case 63:
                    return 1;
            }
            return 0;
        }
    };

    /**
     * Puts the fixed header rows in front of the built update rows.
     */
    private class UpdateItemList {
        private List<UpdateItem> items = new ArrayList<UpdateItem>();

        public UpdateItemList(List<UpdateItem> updateItems) {
            // Headers go in the order 60, 62, 61, so in any loaded list position 0 is the type-60
            // row that unselectFirst and onUpdateRequested toggle.
            items.add(new UpdateItem(60));
            items.add(new UpdateItem(62));
            items.add(new UpdateItem(61));
            items.addAll(updateItems);
        }

        public List<UpdateItem> getItems() {
            return items;
        }
    }

    private UpdateAdapter getUpdateAdapter() {
        return (UpdateAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Ends the selected state that onUpdateRequested set on the first row when a reload finds no
     * change, and leaves the list itself as it was.
     */
    private void unselectFirst() {
        getUpdateAdapter().getItems().get(0).setSelected(false);
        getUpdateAdapter().notifyDataSetChanged();
    }

    /**
     * Called from the background load and changes the list passed in, since disabled entries are
     * removed from it.
     */
    private List<UpdateItem> buildItems(List<UpdateData> updateDataList) {
        List<UpdateItem> updateItems = new ArrayList<UpdateItem>();
        List<UpdateData> disabledUpdates = new ArrayList<>();

        // Returns an empty list when inactive, so the caller ends up with only the header rows.
        if (!isActive())
            return updateItems;

        // apps disabled by the user (or not found) are moved to the end of the list
        for (int index = 0; index < updateDataList.size(); index++) {
            try {
                if (getActivity().getPackageManager().getApplicationEnabledSetting(
                        updateDataList.get(index).getPackageName()) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                    disabledUpdates.add(updateDataList.get(index));
                    // After a removal the next entry shifts into this slot, so the index is
                    // decremented to check it on the next pass. Example: removing entry 2 of 5
                    // moves the old entry 3 to index 2, and the loop revisits index 2.
                    updateDataList.remove(index);
                    index--;
                }

            } catch (Exception e) {
                // A failed lookup, such as for a package that is not installed, is handled like a
                // disabled app.
                disabledUpdates.add(updateDataList.get(index));
                updateDataList.remove(index);
                index--;
            }
        }


        for (UpdateData updateData : updateDataList) {
            try {
                // An entry becomes a row only when the installed versionCode differs from the
                // update's version, and any entry whose package info can't be read is dropped.
                // Example: installed 40 against version 41 gives a row, while 41 against 41 is
                // skipped. The third argument is true here and false for the disabled entries
                // below.
                if (JHubApp.me.getPackageManager().getPackageInfo(
                        updateData.getPackageName(),
                        PackageManager.GET_META_DATA).versionCode != updateData.getVersion().longValue()) {
                    updateItems.add(new UpdateItem(63, updateData, true));
                }
            } catch (Exception e) {
            }
        }

        // Disabled apps are handled after the enabled ones, which keeps them at the end of the
        // list.
        for (UpdateData updateData : disabledUpdates) {
            try {
                if (JHubApp.me.getPackageManager().getPackageInfo(
                        updateData.getPackageName(),
                        PackageManager.GET_META_DATA).versionCode != updateData.getVersion().longValue()) {
                    updateItems.add(new UpdateItem(63, updateData, false));
                }
            } catch (Exception e) {
            }
        }

        return updateItems;
    }

    /**
     * andDownload is stored as cameFromUpdateAllNotify and makes the first reload start
     * downloading all mandatory updates.
     */
    public static UpdateFragment newInstance(int positionIndex, boolean andDownload) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle b = createPositionArgs(positionIndex);
        b.putBoolean("cameFromUpdateAllNotify", andDownload);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Fetches the content details for one update and acts on its compatibility level; onPreExecute
     * marks the row selected, and onSuccess or onFailure unselects it.
     */
    private class UpdateDetailTask extends ResultTask<Object, Void, SonContent> {
        private UpdateData updateData;
        /**
         * Holds ACTION_UPDATE_SINGLE or ACTION_UPDATE_ALL; only the single action opens the
         * content screen for level 1.
         */
        private String type;

        public UpdateDetailTask(UpdateData updateData, String type) {
            this.updateData = updateData;
            this.type = type;
        }

        @Override
        protected void onFailure(SonContent content) {
            // Stops when isActive() is false, before getActivity() is used for the toast.
            if (!isActive())
                return;

            Toaster.makeText(
                    getActivity(),
                    ViewUtils.getErrorMessage(getActivity(), content),
                    Toast.LENGTH_SHORT).show();

            setItemSelected(updateData, false);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onSuccess(SonContent content) {
            if (!isActive())
                return;

            LOG.debug("got content details for " + content.getTitle());

            // A server versionCode above the stored version means there is a newer release than
            // the one recorded, so PushNotifier is told of a version change. Example: stored 41
            // and server 42 triggers the notice, while 41 and 41 does not.
            if (content.getVersionCode() > updateData.getVersion()) {
                PushNotifier.notifyUserForPackage(getActivity(), content.getPackageName(), Trigger.VERSION_CHANGE);
            }

            // Level 0 only shows a toast. Level 1 opens the content screen for a single update and
            // does nothing for a bulk one. Any other level, including null, goes on to install or
            // download.
            if (content.getCompatibilityLevel() != null
                    && content.getCompatibilityLevel() == 0) {
                Toaster.makeText(
                        getActivity(),
                        content.getTitle() + " " + getString(R.string._is_incompatible_with_your_devive), Toast.LENGTH_SHORT).show();
            } else if (content.getCompatibilityLevel() != null
                    && content.getCompatibilityLevel() == 1) {
                if (type.equals("ACTION_UPDATE_SINGLE")) {
                    Intent intent = ViewUtils.createContentIntent(
                            getActivity(), updateData.getType(),
                            content.getUuid(), content.getVersionCode(),
                            content.getPackageName(), null, null, null,
                            content.getTitle(), content.getVersionCode(),
                            null, null, null);
                    // findViewFor returns null when the row is not bound on screen.
                    ViewUtils.startWithTransition(getActivity(), intent,
                            findViewFor(updateData));
                }
            } else {
                List<Dwn> downloads = null;
                try {
                    // When building the downloads fails, the message is shown and downloads stays
                    // null, so the queueing step below is skipped.
                    downloads = ViewUtils.createDownloads(content,
                            updateData.getType());
                } catch (SimpleMessageException e) {
                    Toaster.makeText(getActivity(), e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }

                // An APK that is already present is installed directly, and no download is queued.
                if (ViewUtils.hasApkFile(content)) {
                    ApkInstallUtil.installContent(getContext(), content, ViewUtils.getApkFile(content));
                } else {
                    if (downloads != null) {
                        List<Dwn> downloadQueue = new ArrayList<>();
                        downloadQueue.addAll(downloads);

                        LOG.debug("adding downloads");
                        DownloadManager.getInstance().enqueueAll(getActivity(), downloadQueue);
                    }
                }
            }
            setItemSelected(updateData, false);
        }

        @Override
        protected SonContent doInBackground(Object... params) {
            // Runs off the main thread; the account ticket and the update's uuid select the
            // content.
            return JHubServiceClient.parsePublicKey().getContentOf(
                    AccountUtil.getTicket(), updateData.getUuid());
        }

        @Override
        protected void onPreExecute() {
            setItemSelected(updateData, true);
        }
    }

    /**
     * Finds the row by uuid and refreshes only that row; an update that is no longer listed is
     * ignored.
     */
    private void setItemSelected(UpdateData updateData, boolean b) {
        if (!isActive())
            return;

        int index = getUpdateAdapter().indexOfUpdate(updateData);
        if (index != -1) {
            getUpdateAdapter().getItems().get(index).setSelected(b);
            getUpdateAdapter().notifyItemChanged(index);
        }
    }

    /**
     * Loads the update list off the main thread and swaps it in only when it changed or a refresh
     * is forced, showing the progress view in the meantime.
     */
    private class UpdateListLoadTask extends
            AsyncTask<Void, Void, UpdateItemList> {

        private boolean downloadAll;
        private boolean forceRefresh;

        public UpdateListLoadTask(boolean downloadAll, boolean forceRefresh) {
            this.downloadAll = downloadAll;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected UpdateItemList doInBackground(Void... params) {
            List<UpdateData> updateDataList = AppService.getInstance()
                    .getAllUpdates();
            List<UpdateItem> updateItems = new ArrayList<UpdateItem>();
            updateItems.addAll(buildItems(updateDataList));
            return new UpdateItemList(updateItems);
        }

        @Override
        protected void onPostExecute(UpdateItemList result) {
            // When nothing changed, the list is kept and only the first row is unselected, so
            // downloadAll is not acted on in that case.
            if (itemsChanged(getUpdateAdapter().getItems(), result.getItems())
                    || forceRefresh) {
                getUpdateAdapter().setItems(result.getItems());
                // onDownloadAll runs after setItems, so it goes over the new rows.
                if (this.downloadAll)
                    onDownloadAll();
            } else {
                unselectFirst();
            }
            setProgressVisible(false);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * Compares two row lists by size, then by the uuid at each index where both rows carry update
     * data; header rows, which carry none, are skipped.
     */
    private boolean itemsChanged(List<UpdateItem> current, List<UpdateItem> updated) {
        if (current == null || updated == null || current.size() != updated.size()) {
            return true;
        }

        // Two empty lists still count as changed.
        if (current.size() == 0)
            return true;

        // Example: [60,62,61,A,B] against [60,62,61,A,C] differs at index 4 and returns true; the
        // same uuids in the same order return false even if other fields differ.
        for (int i = 0; i < current.size(); i++) {
            if (current.get(i).getUpdateData() != null && updated.get(i).getUpdateData() != null) {
                if (!current.get(i).getUpdateData().getUuid()
                        .equals(updated.get(i).getUpdateData().getUuid())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the root view of the update's row, or null when inactive, when the update is not
     * listed, or when its holder is not bound.
     */
    private View findViewFor(UpdateData updateData) {
        if (!isActive())
            return null;

        int index = getUpdateAdapter().indexOfUpdate(updateData);
        if (index != -1) {
            BaseViewHolder viewHolder = (UpdateActivityRowHolder) getRecyclerView()
                    .findViewHolderForAdapterPosition(index);
            if (viewHolder != null)
                return viewHolder.rootView;
        }
        return null;
    }

    private void setProgressVisible(boolean b) {
        if (!isActive())
            return;

        getView().findViewById(R.id.progressOnscreen).setVisibility(
                b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void reload() {
        loadUpdates(cameFromNotify, false);

        // The check time is stored as a string of epoch milliseconds. Example: a check stored
        // 1,000 ms ago sends no request, while one stored 3,700,000 ms ago exceeds 3,600,000 and
        // sends one; Math.abs also sends one when the stored time lies more than an hour ahead.
        String checkTS = PreferenceStore.getStringPref(JHubApp.me,
                "PREFS_LAST_UPDATE_CHECK_TIMESTAMP");

        // ask for a new update check when the last one is older than an hour
        if (checkTS == null || Math.abs(System.currentTimeMillis() - Long.parseLong(checkTS)) > (3600 * 1000)) {
            PushNotifier.notifyUser(getContext(), Trigger.UPDATE_FRAGMENT);
        }

    }

    @Override
    public void onIdle() {
        ((DownloadListActivity) getActivity()).setInactiveFragment(this, false);
        ((DownloadListActivity) getActivity()).setActiveFragment(this, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_fragment, container, false);
        return view;
    }

    public void onInstallStateChanged(long uuid, InstallStateEvent event) {
        // For UPDATED or DONE only the matching row's holder is refreshed, and only if it is
        // bound; any other event rebinds the whole list.
        if (event.getEvent().equals(InstallStateEvent.InstallEventType.UPDATED)
                || event.getEvent().equals(InstallStateEvent.InstallEventType.DONE)) {
            int position = getUpdateAdapter().indexOfUuid(uuid);
            UpdateActivityRowHolder holder = null;

            if (position != -1) {
                holder = (UpdateActivityRowHolder) getRecyclerView()
                        .findViewHolderForAdapterPosition(position);
            }

            if (holder != null)
                holder.updateView();
        } else {
            getUpdateAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final AutofitGridRecyclerView mRecyclerView = getRecyclerView();
        mRecyclerView.setHasFixedSize(true);

        // The adapter and the span lookup are set before any reload, because the load task and
        // getSpanSize both go through getUpdateAdapter().
        mRecyclerView.setAdapter(new UpdateAdapter());
        mRecyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        cameFromNotify = getArguments().getBoolean("cameFromUpdateAllNotify");
        // The flag is cleared after it is read, so a view recreated from the same arguments does
        // not start download-all again.
        getArguments().putBoolean("cameFromUpdateAllNotify", false);
        // Only a fragment created with FRAGMENT_LOAD_ON_CREATION loads here; otherwise nothing is
        // loaded until reload is called.
        if (getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
            onIdle();
        }
    }

    private AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
    }

    @Override
    public void onRemoveIfInstalled(UpdateData updateData) {
        // Holding the update DAO's lock keeps the removal and the broadcast from interleaving with
        // other code that synchronizes on the same object.
        synchronized (AppService.getInstance().updateDao) {
            AppService.getInstance().removeUpdateIfInstalled(getActivity(), updateData.getUuid());
            BroadcastHelper.notifyUpdates();
        }
    }

    public void loadUpdates(boolean downloadAll, boolean forceRefresh) {
        // Cancelling the running load first means only the newest result reaches the adapter.
        if (updateListTask != null)
            updateListTask.cancel(true);
        updateListTask = new UpdateListLoadTask(downloadAll, forceRefresh);
        updateListTask.execute();
        // Clearing cameFromNotify stops a later reload from starting download-all again.
        if (downloadAll)
            cameFromNotify = false;
    }

    public class UpdateAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * The initializer and the constructor each create an empty list; setItems later refills
         * this same list in place.
         */
        List<UpdateItem> items = new ArrayList<UpdateItem>();

        public UpdateAdapter() {
            this.items = new ArrayList<UpdateItem>();
        }

        private int indexOfUuid(long uuid) {
            for (int index = 0; index < items.size(); index++) {
                // Only type-63 rows are matched, because header rows have no update data.
                if (items.get(index).getPosition() == 63
                        && items.get(index).getUpdateData().getUuid().equals(uuid)) {
                    return index;
                }
            }
            return -1;
        }

        private int indexOfUpdate(UpdateData updateData) {
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index).getPosition() == 63
                        && items.get(index).getUpdateData().getUuid().equals(updateData.getUuid())) {
                    return index;
                }
            }
            return -1;
        }

        public void setItems(List<UpdateItem> updateItems) {
            items.clear();
            items.addAll(updateItems);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Each row is bound together with the whole item list, wrapped in an ApiResponse.
            ApiResponse<UpdateItem> response = new ApiResponse<UpdateItem>();
            response.setItems(items);
            RowFactory.bindViewHolder(holder, items.get(position), response);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(UpdateFragment.this, getContext(), parent, viewType, null);
        }

        @Override
        public int getItemViewType(int position) {
            // An UpdateItem's getPosition value is its row type, 60 to 63.
            return items.get(position).getPosition();
        }

        public List<UpdateItem> getItems() {
            return items;
        }
    }

    @Override
    public void onUpdate(UpdateData updateData) {
        if (!isActive())
            return;

        // Ignored updates are never started.
        if (updateData.getIgnored())
            return;

        backgroundTask = new UpdateDetailTask(updateData, "ACTION_UPDATE_SINGLE");
        backgroundTask.execute();
    }

    @Override
    public void onCancelAll() {
        if (!isActive())
            return;

        Dwn download;
        // For each non-ignored update, any queued download with its uuid and version is removed.
        for (UpdateItem item : getUpdateAdapter().getItems()) {
            if (item.getUpdateData() != null
                    && !item.getUpdateData().getIgnored()) {
                download = DownloadManager.getInstance().findDownload(
                        item.getUpdateData().getUuid(),
                        item.getUpdateData().getVersion());
                if (download != null)
                    DownloadManager.getInstance().remove(item.getUpdateData().getUuid(),
                            item.getUpdateData().getVersion());
            }
        }
    }

    @Override
    public void onDownloadAll() {
        if (!isActive())
            return;

        // Starts one detail task for each non-ignored mandatory update, and all of them run at
        // once; their ACTION_UPDATE_ALL type keeps level-1 content from opening screens.
        for (UpdateItem item : getUpdateAdapter().getItems()) {
            if (item.getUpdateData() != null
                    && !item.getUpdateData().getIgnored()
                    && item.isMandatory()) {
                backgroundTask = new UpdateDetailTask(item.getUpdateData(), "ACTION_UPDATE_ALL");
                backgroundTask.execute();
            }
        }
    }

    @Override
    public void onUpdateRequested() {
        // Marks the first header row as selected while the check is requested; unselectFirst
        // clears it when a reload finds no change.
        getUpdateAdapter().getItems().get(0).setSelected(true);
        PushNotifier.notifyUser(getActivity(), Trigger.UPDATE_BUTTON);
        getUpdateAdapter().notifyItemChanged(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the list load keeps its onPostExecute from touching the destroyed view.
        if (updateListTask != null)
            updateListTask.cancel(true);

        BroadcastHelper.notifyUpdates();
    }
}
