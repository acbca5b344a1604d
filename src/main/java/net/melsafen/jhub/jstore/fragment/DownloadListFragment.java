/*
 * Shows the device's downloads in one list and keeps that list in step with the download service.
 * loadDownloads reads the downloads by status on a single background thread, merges them in a
 * fixed order and posts the result to the UI thread, where the adapter's own list is replaced and
 * the host activity is told whether active or finished entries exist. Install events, row cancels
 * and the cancel-all dialog all end in reload(), except UPDATED events, which refresh a single row
 * found by indexOfDownload. The adapter must be attached in onViewCreated before any of these run.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.DownloadHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName("DownloadList")
public class DownloadListFragment extends BaseFragment implements DownloadHolder.DownloadCancelListener {
    /**
     * Logger used only to report an UPDATED event for a download that has no row.
     */
    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DownloadListFragment");

    /**
     * With a single worker thread, loads run one after another in the order they were submitted,
     * so their UI posts are queued in that order too.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Scans the adapter rows for a matching id and returns its position, or -1 when the scan runs
     * past the end. For rows with ids 5, 7, 9: id 7 gives 1, and id 4 leaves the counter at 3,
     * which equals the size, so -1 is returned.
     */
    private int indexOfDownload(Long downloadId) {
        int fragment = 0;
        for (Dwn item : getDownloadAdapter().items) {
            if (item.getId().equals(downloadId)) break;
            fragment++;
        }
        if (fragment == getDownloadAdapter().items.size())
            return -1;
        return fragment;
    }

    public static DownloadListFragment newInstance(int position) {
        DownloadListFragment f = new DownloadListFragment();
        f.setArguments(BaseFragment.createPositionArgs(position));
        return f;
    }

    @Override
    public void reload() {
        loadDownloads();
    }

    /**
     * Deletes every download that is DONE, CANCELLED or FAILED, and reloads only when at least one
     * row was deleted.
     */
    public void restartIfFinished() {
        int n = AppService.getInstance().deleteDownloads(null, null, new Dwn.DownloadStatus[]{Dwn.DownloadStatus.DONE, Dwn.DownloadStatus.CANCELLED, Dwn.DownloadStatus.FAILED});
        if (n > 0) {
            reload();
        }
    }

    /**
     * Valid only after onViewCreated has attached a DownloadListAdapter; before that the view or
     * the adapter is missing.
     */
    public DownloadListAdapter getDownloadAdapter() {
        return (DownloadListAdapter) getRecyclerView().getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return ((AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view));
    }

    /**
     * The five status queries and the merge run off the UI thread; only the adapter update and the
     * activity calls are posted back.
     */
    public void loadDownloads() {
        executor.submit(new Runnable() {
            @Override
            public void run() {

                List<Dwn> books = AppService.getInstance().getDownloads(new Dwn.DownloadStatus[]{Dwn.DownloadStatus.PROGRESS, Dwn.DownloadStatus.INITTING}, true);
                List<Dwn> tmp = AppService.getInstance().getDownloads(new Dwn.DownloadStatus[]{Dwn.DownloadStatus.QUEUED}, true);
                List<Dwn> done = AppService.getInstance().getDownloads(new Dwn.DownloadStatus[]{Dwn.DownloadStatus.DONE}, false);
                List<Dwn> cancelled = AppService.getInstance().getDownloads(new Dwn.DownloadStatus[]{Dwn.DownloadStatus.CANCELLED}, false);
                List<Dwn> failed = AppService.getInstance().getDownloads(new Dwn.DownloadStatus[]{Dwn.DownloadStatus.FAILED}, false);

                // The flags are computed from the separate lists before they are merged, so the
                // activity learns about active and finished entries separately.
                final boolean active = books.size() + tmp.size() > 0;
                final boolean finished = done.size() + cancelled.size() + failed.size() > 0;

                if (books == null)
                    books = new ArrayList<>();
                if (tmp == null)
                    tmp = new ArrayList<>();
                if (cancelled == null) {
                    cancelled = new ArrayList<>();
                }

                try {
                    // Only queued entries are sorted. When neither entry has a minimum start time
                    // they are ordered by added time; otherwise the first entry that has one
                    // counts as greater. Any exception inside the comparison makes the pair count
                    // as equal.
                    Collections.sort(tmp, new Comparator<Dwn>() {
                        @Override
                        public int compare(Dwn o1, Dwn o2) {
                            try {
                                if (o1.getStartTimeMin() != null)
                                    return 1;
                                if (o2.getStartTimeMin() != null)
                                    return -1;
                                return o1.getAddedTime().compareTo(o2.getAddedTime());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            return 0;
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Final order: in-progress and initialising entries, then queued, done, cancelled
                // and failed.
                books.addAll(tmp);
                books.addAll(done);
                books.addAll(cancelled);
                books.addAll(failed);

                // The source lists are emptied only after their entries have been copied into
                // books, which is the list handed to the UI.
                tmp.clear();
                cancelled.clear();
                failed.clear();
                done.clear();

                final List<Dwn> items = books;
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        getDownloadAdapter().setItems(items);
                        // With no rows, the empty message is shown and the activity is told there
                        // is neither an active nor a finished download, whatever the flags say.
                        if (getDownloadAdapter().getItemCount() == 0) {
                            getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
                            TextView v1 = (TextView) getView().findViewById(R.id.notification);
                            v1.setText(getString(R.string.no_downloads));
                            ((DownloadListActivity) getActivity()).setActiveFragment(DownloadListFragment.this, false);
                            ((DownloadListActivity) getActivity()).setInactiveFragment(DownloadListFragment.this, false);
                        } else {

                            getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
                            if (finished) ((DownloadListActivity) getActivity()).setInactiveFragment(DownloadListFragment.this, true);
                            else ((DownloadListActivity) getActivity()).setInactiveFragment(DownloadListFragment.this, false);
                            if (active) ((DownloadListActivity) getActivity()).setActiveFragment(DownloadListFragment.this, true);
                            else ((DownloadListActivity) getActivity()).setActiveFragment(DownloadListFragment.this, false);
                        }
                    }
                });
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.download_list_fragment, container, false);
        return rootView;
    }

    /**
     * Lifecycle events change which status group a download belongs to, so they rebuild the whole
     * list. UPDATED only redraws the matching row, and any other event type is ignored.
     */
    public void onInstallStateChanged(long id, InstallStateEvent installEvent) {
        if (installEvent.getEvent().equals(InstallStateEvent.InstallEventType.STARTED) ||
                installEvent.getEvent().equals(InstallStateEvent.InstallEventType.FAILED) ||
                installEvent.getEvent().equals(InstallStateEvent.InstallEventType.CANCELED) ||
                installEvent.getEvent().equals(InstallStateEvent.InstallEventType.RESCHEDULED) ||
                installEvent.getEvent().equals(InstallStateEvent.InstallEventType.DONE)) {
            reload();
            return;
        }
        int fragment;
        fragment = indexOfDownload(id);
        if (installEvent.getEvent().equals(InstallStateEvent.InstallEventType.UPDATED)) {
            if (fragment != -1)
                getDownloadAdapter().notifyItemChanged(fragment);
            else
                logger.error("error: download is updating non existing row!!");
        }

    }

    /**
     * The adapter starts empty; data is loaded here only when the arguments carry
     * FRAGMENT_LOAD_ON_CREATION set to true.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new DownloadListAdapter(new ArrayList<Dwn>()));
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
        }
    }

    /**
     * The download is cancelled first, and the reload is posted afterwards so that it rebuilds the
     * list on the UI thread.
     */
    @Override
    public void onCancel(Dwn download) {
        DownloadManager.getInstance().cancelDownload(download.getUuid(), download.getVersionCode());
        postToUi(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    /**
     * Holds its own list, which setItems refills, so the caller's list is copied and not kept.
     */
    private class DownloadListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final List<Dwn> items;

        public DownloadListAdapter(List<Dwn> items) {
            this.items = items;
        }

        /**
         * Clears and refills the list under its lock, then redraws all rows, because positions can
         * change completely between loads.
         */
        public void setItems(List<Dwn> thisItems) {
            synchronized (items) {
                items.clear();
                items.addAll(thisItems);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            RowFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports the same view type, so RowFactory creates one kind of holder for
            // all downloads.
            return 810;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(DownloadListFragment.this, DownloadListFragment.this.getContext(), parent, viewType, null);
        }
    }

    /**
     * Asks before cancelling. The listener given to the dialog cancels every download through the
     * manager and then reloads the list.
     */
    public void confirmCancelAll() {
        DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.cancel_downloads), getString(R.string.ask_cancel_all_downloads), getString(R.string.yes),
                getString(R.string.no), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DownloadManager.getInstance().cancelAll();
                        reload();
                    }
                }, null);
    }

}
