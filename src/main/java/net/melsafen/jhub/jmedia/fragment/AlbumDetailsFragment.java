/*
 * Shows one album's tracks with per-row download progress, tick boxes and play state, and turns
 * taps into downloads, playlist edits and playback service requests. The album is set through
 * setContent, setContentForPlayback or restorePlaybackContent. refreshView then fills the header
 * and cover and calls loadTracks, which builds the adapter, rebuilds the downloads map, asks
 * PlaybackService for status and starts LoadAlbumTask; that task refreshes the paid, plus and
 * premium flags, and applySonItem writes them back onto the album. Rows read the shared album
 * flags and the downloads map each time they bind, so callers change those first and then rebind
 * rows. Playback and download events arrive through the handlePlayback methods and
 * onDownloadStateChanged, which update row states in place. Most methods dereference album and the
 * fragment view, so both must exist when they run.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackItem;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.JHubRuntimeException;
import net.melsafen.jhub.jmedia.activity.BaseMusicActivity;
import net.melsafen.jhub.jmedia.activity.MusicBottomNavigationActivity;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.PlayerMetaData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.BaseDownloadService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayList;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.ListChooserDialog;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.Toaster;

/**
 * Each row carries two different flags. PlaybackItem.isSelected() is built from hasTrackFile and
 * set true when a download finishes, and the code treats it as the file being on the device.
 * Track.isSelected() is the user's tick. A row counts as playable when the first flag is set, when
 * the album is free, or when a plus subscription covers it.
 */
@ScreenName("AlbumDetails")
public class AlbumDetailsFragment extends BaseFragment {

    private LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("AlbumDetailsFragment");
    /**
     * The album being shown. When it is null, refreshView hides the main layout; most other
     * methods dereference it without a check.
     */
    protected Content album;
    protected CheckedTextView selectAllCheck;
    /**
     * Keyed by track uuid and holding only QUEUED, PROGRESS and INITTING downloads, because
     * refreshDownloads clears and refills it from that filtered query. Row binding reads it to
     * choose progress bars and icons, so it must be rebuilt before rows are rebound.
     */
    public Map<Long, Dwn> downloads = new ConcurrentHashMap();
    /**
     * Set together with pendingAction by setContentForPlayback. handlePendingPlay clears both only
     * after the play request has been sent, so a failed or blocked attempt can be retried later.
     */
    protected boolean playPending = false;
    protected String pendingAction;

    /**
     * Fetches the album's server-side flags off the main thread. If autoPlay is true, onSuccess
     * retries the pending play once the refreshed flags may have made the current track playable.
     */
    public class LoadAlbumTask extends ResultTask<Object, Void, SonList> {

        private boolean autoPlay;

        public LoadAlbumTask(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected SonList doInBackground(Object... arg0) {
            List<String> uuidList = new ArrayList<String>();
            uuidList.add(String.valueOf(album.getUuid()));
            // Only the paid flag of this result is used; the list call below supplies the
            // remaining flags.
            SonContent sonContent = JHubServiceClient.parsePublicKey()
                    .getContent(AccountUtil.getTicket(), album.getUuid(), null);

            SonList sonList = JHubServiceClient.parsePublicKey().listByIds(uuidList);
            // Carries the paid flag from getContent through the list via extBtns. onSuccess
            // copies it back onto the first item.
            sonList.setExtBtns(sonContent.getPaid());
            return sonList;
        }

        @Override
        protected void onSuccess(SonList result) {
            // The fragment may have been detached while the network calls ran, so the result is
            // dropped before any view is touched.
            if (!isActive())
                return;
            showProgress(false);
            SonItem controlSonItem = null;
            // Only the first item is used, since the request holds a single uuid. If the list is
            // empty, controlSonItem stays null, applySonItem does nothing, and the header and
            // playback refreshes below still run.
            if (result.getItems() != null && result.getItems().size() > 0) {
                controlSonItem = result.getItems().get(0);
                controlSonItem.setPaid(result.getExtBtns());
                // Premium is taken from the list itself rather than from the item, while plus
                // stays as the item delivered it.
                controlSonItem.setPremium(result.getPremium());
            }

            applySonItem(controlSonItem);
            updateDownloadAllVisibility();
            updateSelectAllState();
            requestPlaybackStatus();
            // loadAlbumInfo passes true only when the album was neither free nor plus-available by
            // its cached flags. The pending play is therefore tried here, after applySonItem has
            // updated those flags.
            if (autoPlay)
                handlePendingPlay();

        }

        @Override
        protected void onCancelled(SonList result) {
            // loadAlbumInfo cancels the previous task before starting a new one, so the spinner
            // has to be hidden on this path as well.
            showProgress(false);
        }

    }

    public class TrackListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        protected List<PlaybackItem> items = new ArrayList();

        public TrackListAdapter() {

        }

        public TrackListAdapter(List<PlaybackItem> items) {
            this.items = items;
        }

        /**
         * Matches rows by track uuid with a linear scan and returns -1 when no row matches.
         */
        protected int indexOf(PlaybackItem item) {
            for (int i = 0; i < getTrackAdapter().getItems().size(); i++) {
                if (items.get(i).getTrack().getUuid().equals(item.getTrack().getUuid())) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Sets every row that is not stopped back to STATE_STOP, except the row at index and rows
         * in STATE_ERROR, so an error icon stays visible. A null index stops all of them. Example:
         * rows 2 and 5 are playing and index is 5, so row 2 becomes STATE_STOP and is redrawn
         * while row 5 is left as it is.
         */
        protected void stopPlayingItems(Integer index) {
            List<Integer> playingIndices = getPlayingIndices();
            for (Integer pIndex : playingIndices) {
                if (index == null || !index.equals(pIndex)) {
                    if (getTrackAdapter().getItem(pIndex).getState().equals("STATE_ERROR")) continue;
                    getItem(pIndex).setState("STATE_STOP");
                    notifyItemChanged(pIndex);
                }
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only TrackViewHolder instances.
            TrackViewHolder viewHolder = (TrackViewHolder) holder;
            viewHolder.bind(items.get(position), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jm_row_track_list, parent, false);

            TrackViewHolder viewHolder = new TrackViewHolder(v);
            return viewHolder;

        }

        /**
         * Ticks or unticks every row, including rows that are not playable. Consumers of the ticks
         * filter again with isSelectable, so ticks on unplayable rows have no effect. Callers must
         * rebind rows afterwards.
         */
        protected void setAllSelected(boolean val) {
            for (PlaybackItem item : items) {
                item.getTrack().setSelected(val);
            }
        }

        /**
         * Playable when the file is on the device, when the album's plus flag is set and the MUSIC
         * subscription is active, or when isFree holds.
         */
        protected boolean isSelectable(PlaybackItem item) {
            return item.isSelected() || isPlusAvailable() || isFree();
        }

        /**
         * Only rebinds the row of the given item. Callers use it after download changes, and the
         * rebind redraws icons, progress and the play state.
         */
        protected void setPlayingItem(PlaybackItem item) {
            getTrackAdapter().notifyItemChanged(indexOf(item));
        }

        /**
         * Updates only the progress bar of a row that is on screen, leaving its icons and tick
         * alone. An off-screen row has no holder and picks up the current download state the next
         * time it binds.
         */
        protected void refreshRow(PlaybackItem item) {
            RecyclerView trackRecycler = getTrackRecycler();
            int index = indexOf(item);
            TrackViewHolder holder = (TrackViewHolder) trackRecycler.findViewHolderForAdapterPosition(index);
            if (holder != null)
                holder.updateDownloadState(item);
        }

        /**
         * Any state other than STATE_STOP counts, so paused and errored rows are included as well
         * as playing ones.
         */
        protected List<Integer> getPlayingIndices() {
            List<Integer> result = new ArrayList<Integer>();
            for (int i = 0; i < getItemCount(); i++) {
                if (!"STATE_STOP".equals(getItem(i).getState())) {
                    result.add(i);
                }
            }
            return result;
        }

        /**
         * Looks up the player state AppService keeps for this album uuid and returns the row whose
         * track uuid matches it. Falls back to the first row. On an empty list getItem(0) throws
         * IndexOutOfBoundsException, which handlePendingPlay catches.
         */
        protected PlaybackItem getCurrentTrack() {
            PlayerMetaData metaData = AppService.getInstance().getPlayerState(album.getUuid());
            if (metaData != null) {
                for (int i = 0; i < getItems().size(); i++) {
                    if (getItem(i).getTrack().getUuid().equals(metaData.getUuid()))
                        return getItem(i);
                }
                return getItem(0);
            } else {
                return getItem(0);
            }
        }

        protected PlaybackItem getItem(int i) {
            return items.get(i);
        }

        protected List<PlaybackItem> getItems() {
            return items;
        }

        /**
         * True when no row of item type 1 is both playable and unticked, so rows of other types
         * are ignored and an empty list gives true. Example: three type-1 rows on a free album,
         * two ticked, gives false until the third is ticked.
         */
        protected boolean allSelectable() {
            boolean allSelectable = true;
            for (PlaybackItem item : items) {
                if ((item.getItemType() == 1)
                        && !item.getTrack().isSelected()
                        && (item.isSelected() || isPlusAvailable() || isFree())) {
                    allSelectable = false;
                }
            }
            return allSelectable;
        }

        /**
         * True if at least one row is both ticked and playable; this is the test that lets the
         * add-to-playlist button open the picker.
         */
        protected boolean hasSelectedPlayable() {
            boolean hasSelectable = false;
            for (PlaybackItem item : getTrackAdapter().getItems()) {
                if (item.getTrack().isSelected()
                        && getTrackAdapter().isSelectable(item)) {
                    hasSelectable = true;
                }
            }
            return hasSelectable;
        }

        protected boolean hasSelectable() {
            boolean hasSelectable = false;
            for (PlaybackItem item : items) {
                if (isSelectable(item)) {
                    hasSelectable = true;
                }
            }
            return hasSelectable;
        }

        /**
         * Runs the same test as hasSelectedPlayable. INVISIBLE rather than GONE keeps the button's
         * space in the layout, so the header does not shift.
         */
        protected void updateAddAllVisibility() {

            boolean hasSelected = false;
            for (PlaybackItem item : getTrackAdapter().getItems()) {
                if (item.getTrack().isSelected()
                        && getTrackAdapter().isSelectable(item)) {
                    hasSelected = true;
                }
            }
            getView().findViewById(R.id.btn_add_all).setVisibility(hasSelected ? View.VISIBLE : View.INVISIBLE);

        }

    }


    /**
     * An inner class, so each row reads the fragment's album flags, downloads map and adapter
     * directly.
     */
    class TrackViewHolder extends BaseViewHolder implements View.OnClickListener {
        protected TextView timeText;
        protected TextView completionText;
        protected ImageView playButton;
        protected CheckedTextView checkBox;
        protected TextView checkText;
        protected ProgressBar progressBar;
        protected ImageView coverImage;
        protected PlaybackItem currentItem;
        protected LinearLayout rootLayout;

        TrackViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.track_list_row_time);
            completionText = (TextView) itemView.findViewById(R.id.track_list_row_completion);
            checkBox = (CheckedTextView) itemView.findViewById(R.id.track_list_row_check);
            checkText = (TextView) itemView.findViewById(R.id.txt_track_list_row_check);
            coverImage = (ImageView) itemView.findViewById(R.id.track_list_row_image);
            playButton = (ImageView) itemView.findViewById(R.id.track_list_row_play);
            progressBar = (ProgressBar) itemView.findViewById(R.id.line_progress);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.root_layout);

            // All four views share this holder as listener, and onClick tells them apart by
            // identity.
            rootLayout.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            coverImage.setOnClickListener(this);
            playButton.setOnClickListener(this);
        }

        /**
         * After a tick changes, the header check becomes checked only when every playable type-1
         * row is ticked.
         */
        private void updateSelectAllCheckbox() {
            selectAllCheck.setChecked(getTrackAdapter().allSelectable());

            getTrackAdapter().updateAddAllVisibility();
        }

        /**
         * The tick is stored on the Track as well as the checkbox, so it survives rebinds;
         * updateRowIcons reads it back from the Track.
         */
        private void toggleRowSelection() {
            boolean checked = !currentItem.getTrack().isSelected();
            checkBox.setChecked(checked);
            currentItem.getTrack().setSelected(checked);

            getTrackAdapter().updateAddAllVisibility();
        }

        /**
         * Maps the row state to an icon. STATE_PAUSE shows the pause icon, and
         * handlePlaybackUpdate assigns STATE_PAUSE while the service reports playing, so a playing
         * track shows pause. Unknown or stopped states fall back to the play arrow.
         */
        protected void updatePlayIcon() {
            int icon;
            switch (currentItem.getState()) {
                case "STATE_PAUSE":
                    icon = R.drawable.ic_pause_black;
                    break;
                case "STATE_PLAY":
                    icon = R.drawable.ic_play_arrow_black;
                    break;
                case "STATE_ERROR":
                    icon = R.drawable.ic_report_black;
                    break;
                default:
                    icon = R.drawable.ic_play_arrow_black;
            }
            playButton.setImageDrawable(ViewUtils.tintedDrawable(icon, ViewUtils.getTypeColor(getContentType())));
            hideCompletionText(currentItem);
        }

        protected void hideCompletionText(PlaybackItem currentItem) {
            completionText.setVisibility(View.GONE);

        }

        /**
         * The order matters. updateDownloadState first hides the play button and sets the progress
         * bar, updateRowIcons may show the play button again, and updatePlayIcon finally picks its
         * icon from the state.
         */
        public void bind(PlaybackItem item, int position) {
            currentItem = item;
            updateDownloadState(item);
            updateRowIcons(item);
            updatePlayIcon();
        }

        /**
         * Hides the play button and shows a determinate bar for PROGRESS or INITTING, or an
         * indeterminate bar for QUEUED. A queued download with a start minute is scheduled, so its
         * bar is hidden again and updateRowIcons shows a clock instead. Returns the bar's final
         * visibility.
         */
        protected int updateDownloadState(PlaybackItem item) {
            playButton.setVisibility(View.GONE);
            Dwn download = downloads.get(item.getTrack().getUuid());
            if (download != null) {
                if (download.getStatus() == Dwn.DownloadStatus.PROGRESS ||
                        download.getStatus() == Dwn.DownloadStatus.INITTING) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(download.getProgress());
                    progressBar.setVisibility(View.VISIBLE);
                } else if (download.getStatus() == Dwn.DownloadStatus.QUEUED) {
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    if (download.getStartTimeMin() != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
            return progressBar.getVisibility();
        }

        protected void setCheckVisibility(int visibility) {
            checkBox.setVisibility(visibility);
        }

        /**
         * A row with an active download shows a tinted pause icon in place of the cover and hides
         * the tick. Otherwise the first block chooses the cover icon and the second block chooses
         * the play button and tick. Example: on a free album, a track not yet on the device gets
         * the download icon and a hidden tick from the first block, then the second block shows
         * the play button and the tick again, because isFree is true.
         */
        protected void updateRowIcons(PlaybackItem item) {
            //update icon
            Dwn download = downloads.get(item.getTrack().getUuid());
            // Runs on every bind, so the header's download-all button follows the current
            // downloads map.
            updateDownloadAllVisibility();
            if (download != null) {
                if (download.getStatus() == Dwn.DownloadStatus.PROGRESS ||
                        download.getStatus() == Dwn.DownloadStatus.QUEUED ||
                        download.getStatus() == Dwn.DownloadStatus.INITTING) {
                    coverImage.setImageDrawable(ViewUtils.tintedDrawable(R.drawable.ic_pause_black, ViewUtils.getTypeColor(getContentType())));
                    coverImage.setVisibility(View.VISIBLE);
                    setCheckVisibility(View.GONE);

                    // A scheduled download overrides the pause icon with a gray clock.
                    if (download.getStatus() == Dwn.DownloadStatus.QUEUED &&
                            download.getStartTimeMin() != null) {
                        coverImage.setVisibility(View.VISIBLE);
                        coverImage.setImageDrawable(ViewUtils.tintedDrawable(R.drawable.ic_schedule_black, R.color.gray_600));
                        setCheckVisibility(View.GONE);
                    }
                }
            } else {
                if (!item.isSelected() && isFree()) {
                    coverImage.setImageDrawable(ViewUtils.tintedDrawable(R.drawable.ic_file_download_black, ViewUtils.getTypeColor(getContentType())));
                    coverImage.setVisibility(View.VISIBLE);
                    setCheckVisibility(View.GONE);
                    checkBox.setChecked(false);
                } else {
                    coverImage.setVisibility(View.GONE);
                }

                if (item.isSelected() || isPlusAvailable() || isFree()) {
                    playButton.setImageDrawable(ViewUtils.tintedDrawable(R.drawable.ic_play_arrow_black, ViewUtils.getTypeColor(getContentType())));
                    playButton.setVisibility(View.VISIBLE);
                    setCheckVisibility(View.VISIBLE);
                    boolean isChecked = item.getTrack().isSelected();
                    checkBox.setChecked(isChecked);
                } else {
                    playButton.setVisibility(View.INVISIBLE);
                    setCheckVisibility(View.GONE);
                    checkBox.setChecked(false);
                }
            }
            checkText.setText(item.getTrack().getTitle());

            // The track length goes through formatDuration and then TextFormatter before it is
            // shown.
            timeText.setText(TextFormatter.format(ViewUtils.formatDuration(item.getTrack().getLength())));
        }

        @Override
        public void onClick(View v) {
            // && binds tighter than ||. A row tap plays only when the row is playable, while a tap
            // on the play button plays in any case. A row tap on an unplayable row falls through
            // to the final branch and shows the not-paid message. A tap on the cover opens the
            // download dialog.
            if (v.equals(checkBox)) {
                toggleRowSelection();
                updateSelectAllCheckbox();
            } else if (v.equals(rootLayout) &&
                    (currentItem.isSelected() || isPlusAvailable() || isFree()) ||
                    v.equals(playButton)) {
                playTrack(currentItem);
            } else if (v.equals(coverImage)) {
                showDownloadDialog(currentItem);
            } else if (v.equals(rootLayout)){
                Toaster.makeText(getContext(), R.string.failed_download_not_paid, 0).show();
            }
        }
    }

    /**
     * Null until loadTracks installs an adapter. getView() must already exist.
     */
    protected TrackListAdapter getTrackAdapter() {
        return (TrackListAdapter) getTrackRecycler().getAdapter();
    }

    protected RecyclerView getTrackRecycler() {
        return (RecyclerView) getView().findViewById(R.id.track_list);
    }

    /**
     * The position goes into the arguments through BaseFragment's createPositionArgs.
     */
    public static AlbumDetailsFragment newInstance(int position) {
        AlbumDetailsFragment fragment = new AlbumDetailsFragment();
        fragment.setArguments(createPositionArgs(position));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jm_album_activity, group, false);
    }

    public Content getContent() {
        return album;
    }

    /**
     * Returns null when there is no adapter yet or no row has this track uuid.
     */
    public PlaybackItem findTrackRow(Long uuid) {
        if (getTrackAdapter() != null) {
            for (PlaybackItem item : getTrackAdapter().getItems()) {
                if (item.getTrack().getUuid().equals(uuid)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Setting the album that is already shown, matched by uuid, returns early and keeps the rows,
     * ticks and row states. A null content skips that check and clears album, and refreshView then
     * hides the layout.
     */
    public void setContent(Content content) {
        if (content != null && album != null)
            if (album.getUuid().equals(content.getUuid()))
                return;
        this.album = content;
        // Before the page's view exists, onResume refreshes it.
        if (getView() != null)
            refreshView();
    }

    public void clearAlbum() {
        setContent(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is not set here; loadTracks installs it once an album is known.
        RecyclerView trackList = (RecyclerView) getView().findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(getContext()));
        getView().findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Shown here, but updateDownloadAllVisibility later hides it whenever canDownloadAll is
        // false.
        getView().findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll();
            }
        });

        getView().findViewById(R.id.btn_add_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTrackAdapter().hasSelectedPlayable()) {
                    // The picker gets this type's playlists followed by one extra string entry.
                    // getItemView labels any non-PlayList entry as a new playlist, and
                    // onItemSelected sends it to saveSelectedAsPlaylist.
                    List<PlayList> lists = PlaylistService.getInstance().getPlaylistsOfType(getContentType());
                    List<Object> items = new ArrayList<>();
                    items.addAll(lists);
                    items.add("Add Item");
                    showPlaylistPicker(items);
                } else {
                    Toaster.makeText(getActivity(), getText(R.string.no_items_selected), 1).show();
                }
            }
        });

        selectAllCheck = (CheckedTextView) getView().findViewById(R.id.check_select_all);
        selectAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is flipped by hand here so that playSelectedTracks reads the new
                // value.
                selectAllCheck.setChecked(!selectAllCheck.isChecked());
                playSelectedTracks();
            }
        });
        TextView titleText = getView().findViewById(R.id.textTitle);
        titleText.setText(R.string.tracklist_title);
    }

    /**
     * restorePlaybackContent may fill in album from the playing item, so it runs before
     * refreshView draws; the status request comes after the rows exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        restorePlaybackContent();
        refreshView();
        requestPlaybackStatus();
    }

    /**
     * Starts PlaybackService with the STATUS action. In this fragment, row play states change only
     * through the handlePlayback methods.
     */
    protected void requestPlaybackStatus() {
        if (getTrackAdapter() != null)
            getTrackAdapter().updateAddAllVisibility();
        Intent i = new Intent(getActivity(), PlaybackService.class);
        i.setAction("net.melsafen.jhub.jmediahub.STATUS");
        getActivity().startService(i);
    }

    /**
     * Acts only when no album is set. The playlist must be non-empty, and either the playback
     * session must be active or a current playlist must exist. The current item must also pass
     * isMusicContent. Its position is then used to look up the content, and the activity, cast to
     * BaseMusicActivity, has its album view enabled.
     */
    protected void restorePlaybackContent() {
        if (album == null) {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState state = playlistService.getCurrentItem();
            if (!playlistService.isEmpty()
                    && ((PlaybackService.getInstance() != null &&
                            PlaybackService.getInstance().isSessionActive()) ||
                    playlistService.hasCurrentPlaylist())) {
                if (state != null && isMusicContent(state)) {
                    album = MediaService.getInstance().findContent(state.getPosition());
                    ((BaseMusicActivity) getActivity()).setAlbumEnabled(true);
                }
            }
        }
    }

    /**
     * Sets the album without refreshing the view. The play request is kept pending until
     * handlePendingPlay runs from loadAlbumInfo or LoadAlbumTask.
     */
    public void setContentForPlayback(Content content, String action) {
        this.album = content;
        playPending = true;
        pendingAction = action;
    }
    /**
     * Does nothing unless a play is pending. If the current track is not playable, it shows the
     * not-paid message and leaves the request pending for a retry after the flags are refreshed.
     * After a PLAY or STATUS action it selects tab 3 of the activity. Any exception, such as an
     * empty track list, is swallowed and leaves the request pending.
     */
    public void handlePendingPlay() {
        try {
            if (!playPending)
                return;
            if (!getTrackAdapter().getCurrentTrack().isSelected() && !isPlusAvailable() && !isFree()) {
                if (!isPlusAvailable() && !isFree())
                    Toaster.makeText(getActivity(), getString(R.string.failed_download_not_paid), 0).show();
                return;
            }

            handlePlayAction(getTrackAdapter().getCurrentTrack(), pendingAction);
            if (pendingAction != null &&
                    (pendingAction.equals("net.melsafen.jhub.jmediahub.PLAY") ||
                            pendingAction.equals("net.melsafen.jhub.jmediahub.STATUS"))) {
                ((MusicBottomNavigationActivity) getActivity()).selectTab(3);
            }
            pendingAction = null;
            playPending = false;
        } catch (Exception e) {
        }
    }

    /**
     * If this album's temporary playlist is current and its current item's getDuration value
     * equals the track uuid, the service is told to play the current item. Otherwise a temporary
     * playlist is stopped first, the album's rows are loaded as the new temporary playlist
     * positioned at the row's index, and PLAY_ALBUM is sent. Example: tapping row 3 while another
     * album plays sends STOP_CURRENT, rebuilds the playlist and starts it at index 3.
     */
    protected void playTrack(PlaybackItem item) {
        Intent i;
        PlaylistService playlistService = PlaylistService.getInstance();
        if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid())) &&
                (playlistService.getCurrentItem().getDuration().equals(item.getTrack().getUuid()))) {
            i = new Intent(getActivity(), PlaybackService.class);
            i.setPackage("net.melsafen.jhub.charkhune");
            i.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
        } else {
            if (playlistService.getCurrentPlaylist().isTemporary()) {
                i = new Intent(getActivity(), PlaybackService.class);
                i.setPackage("net.melsafen.jhub.charkhune");
                i.setAction("net.melsafen.jhub.jmediahub.STOP_CURRENT");
                getActivity().startService(i);

                addAlbumToPlaylist(album.getUuid());
                playlistService.setCurrentPlaylist(-1, getTrackAdapter().indexOf(item));
            } else {
                addAlbumToPlaylist(album.getUuid());
                playlistService.setCurrentPlaylist(-1, getTrackAdapter().indexOf(item));
            }
            i = new Intent(getActivity(), PlaybackService.class);
            i.setPackage("net.melsafen.jhub.charkhune");
            i.setAction("net.melsafen.jhub.jmediahub.PLAY_ALBUM");
        }
        getActivity().startService(i);
    }

    protected void handlePlayAction(PlaybackItem item, String action) {
        // Only the PLAY action leads to playback; STATUS and any other action leave playback as it
        // is.
        if (action != null && action.equals("net.melsafen.jhub.jmediahub.PLAY")) {
            PlaylistService playlistService = PlaylistService.getInstance();
            if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid())) &&
                    (playlistService.getCurrentItem().getDuration().equals(item.getTrack().getUuid()))) {
                Intent i = new Intent(getActivity(), PlaybackService.class);
                i.setPackage("net.melsafen.jhub.charkhune");
                i.setAction("net.melsafen.jhub.jmediahub.PLAY");
                getActivity().startService(i);
            } else {
                playTrack(item);
            }
        }
    }

    // Builds the temporary playlist of this album from all listed tracks
    private void addAlbumToPlaylist(Long albumUuid) {
        // Every row is added in order, whether or not it is playable, so the row index passed to
        // setCurrentPlaylist matches the track's position in the playlist.
        List<Track> tracks = new ArrayList<>();
        for (PlaybackItem item : getTrackAdapter().getItems()) {
            tracks.add(item.getTrack());
        }
        PlaylistService.getInstance().setTemporaryPlaylist(tracks, album.getType(), albumUuid);
    }

    public void loadTracks() {
        // The adapter is rebuilt only when there is none, when it is empty, or when the first
        // row's id differs from the album uuid; rows are created with the album uuid as their
        // first constructor argument. Otherwise the existing rows, ticks and states are kept.
        if (getTrackAdapter() == null || getTrackAdapter().getItemCount() == 0 || !getTrackAdapter().getItem(0).getId().equals(album.getUuid())) {
            RecyclerView trackList = (RecyclerView) getView().findViewById(R.id.track_list);

            List<Track> trackItems = MediaService.getInstance().findTracks(album);

            List<PlaybackItem> items = new ArrayList();
            // If hasTrackFile throws, the rows built so far are kept, so the list can be partial.
            try {
                MediaService m = MediaService.getInstance();
                for (Track track : trackItems) {
                    items.add(new PlaybackItem(album.getUuid(), track, m.hasTrackFile(track)));
                }
            } catch (JHubRuntimeException ignored) {
            }
            trackList.setAdapter(new TrackListAdapter(items));
        }
        // These run even when the adapter was reused, so downloads, play state and album flags are
        // refreshed on every load.
        refreshDownloads();
        requestPlaybackStatus();
        loadAlbumInfo();
    }

    /**
     * Rebuilds the map from scratch, so finished or cancelled downloads drop out. For active
     * downloads the progress is copied from the live download service entry when one exists. Rows
     * are not rebound here; callers do that.
     */
    public void refreshDownloads() {
        updateDownloadAllVisibility();
        List<Dwn> dnds = AppService.getInstance()
                .getDownloadsInRange(null, null, new Dwn.DownloadStatus[]{
                        Dwn.DownloadStatus.QUEUED,
                        Dwn.DownloadStatus.PROGRESS,
                        Dwn.DownloadStatus.INITTING});
        downloads.clear();
        if (dnds != null) {
            for (Dwn download : dnds) {
                downloads.put(download.getUuid(), download);

                if (download.getStatus() == Dwn.DownloadStatus.PROGRESS ||
                        download.getStatus() == Dwn.DownloadStatus.INITTING) {
                    Dwn liveDownload;
                    liveDownload = BaseDownloadService.getDownload(download.getUuid());
                    if (liveDownload != null)
                        download.setProgress(liveDownload.getProgress());
                }
            }
        }

    }

    /**
     * Free when the cost is null or zero, or positive and marked paid. Example: cost 5000 with
     * paid true is free, while the same cost with paid null or false is not, and a negative cost
     * is not free. The album's content object must be non-null.
     */
    protected boolean isFree() {
        SonContent content = album.getSonContentObject();
        return content.getCost() == null || content.getCost().longValue() == 0L
                || content.getCost() > 0L && content.getPaid() != null && content.getPaid();
    }

    /**
     * True only for a non-null true premium flag.
     */
    protected boolean isPremium() {
        SonSuccess content = album.getSonContentObject();
        return content.getPremium() != null && content.getPremium();
    }

    /**
     * Needs both an active subscription for this content type and a true plus flag on the album.
     */
    protected boolean isPlusAvailable() {
        SonContent content = album.getSonContentObject();
        return ContentSyncTask.isSubscribedTo(getContentType()) &&
                content != null && content.getPlus() != null && content.getPlus();
    }

    public boolean isMusicContent(PlaybackState state) {
        if (state != null) {
            // Compares the state's getArtist value with the type name "MUSIC".
            return state.getArtist().equals("MUSIC");
        }
        return false;
    }

    /**
     * This single value drives icon colors, playlist types, download types and the subscription
     * check, so an override in a subclass changes all of them together.
     */
    public String getContentType() {
        return "MUSIC";
    }

    /**
     * Builds one queued download for the track, tied to this album as parent. Null start and end
     * minutes mean no schedule. DRM is required when the data format contains "jvf".
     */
    private void downloadTrack(Track track, Integer startMin, Integer endMin) {
        Dwn download = new Dwn();
        download.setTitle(track.getTitle());
        download.setType(getContentType());
        download.setUuid(track.getUuid());
        download.setParentUuid(album.getUuid());
        download.setNeedsDrm(track.getDataFormat().contains("jvf"));
        download.setStatus(Dwn.DownloadStatus.QUEUED);
        download.setStartTimeMin(startMin);
        download.setEndTimeMin(endMin);
        DownloadManager.getInstance().enqueue(getActivity(), download);

    }

    public void downloadAll() {
        showDownloadAllDialog();
    }

    /**
     * A stored value of "0" downloads at once without asking, and any other value, including an
     * unset one, opens the schedule dialog. Remembering a scheduled choice stores "1", which still
     * shows the dialog next time, while remembering download-now stores "0", which skips it from
     * then on.
     */
    public void showDownloadAllDialog() {
        String schedule = PreferenceStore.getStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE");
        if ("0".equals(schedule)) {
            queueDownloads(null, null);
        } else {
            DialogHelper.showScheduleDownload(getActivity(), schedule, false, new DialogHelper.ScheduleDownloadListener() {
                @Override
                public void onScheduled(long start, long end, boolean remember) {
                    if (remember) {
                        PreferenceStore.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "1");
                    }
                    queueDownloads(start, end);
                }

                @Override
                public void onDownloadNow(boolean remember) {
                    if (remember) {
                        PreferenceStore.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "0");
                    }
                    queueDownloads(null, null);
                }
            });
        }
    }

    /**
     * Queues every row whose file is not on the device, with the schedule turned into minutes of
     * the day, in one enqueueAll call. It then rebuilds the downloads map before rebinding all
     * rows so that progress bars and icons reflect the new queue.
     */
    protected void queueDownloads(Long start, Long end) {
        Integer startMin = AppService.getInstance().toMinuteOfDay(start);
        Integer endMin = AppService.getInstance().toMinuteOfDay(end);
        List<Dwn> downloads = new ArrayList<>();
        for (PlaybackItem item : getTrackAdapter().getItems()) {
            if (!item.isSelected()) {
                Dwn download = new Dwn();
                download.setTitle(item.getTrack().getTitle());
                download.setType(getContentType());
                download.setUuid(item.getTrack().getUuid());
                download.setParentUuid(album.getUuid());
                download.setNeedsDrm(item.getTrack().getDataFormat().contains("jvf"));
                download.setStatus(Dwn.DownloadStatus.QUEUED);
                download.setStartTimeMin(startMin);
                download.setEndTimeMin(endMin);
                downloads.add(download);
            }
        }
        DownloadManager.getInstance().enqueueAll(getActivity(), downloads);
        refreshDownloads();
        getTrackAdapter().notifyDataSetChanged();
        Toaster.makeText(getActivity(), getString(R.string.download_added_to_q), 0).show();
    }

    /**
     * Acts only for rows whose file is not yet on the device. With no existing download it asks to
     * download; with an unfinished one it offers to cancel it. At progress 100 it shows nothing.
     */
    public void showDownloadDialog(final PlaybackItem item) {
        if (!item.isSelected()) {
            int progress = -1;
            Dwn download = DownloadManager.getInstance().findDownload(item.getTrack().getUuid());
            if (download != null) {
                progress = download.getProgress();
            }
            if (download == null) {
                DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.download),
                        getString(R.string.download_text),
                        getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The row is rebound before the download is requested, and
                                // requestDownload rebinds it again once the download is queued.
                                getTrackAdapter().setPlayingItem(item);
                                requestDownload(item);
                            }
                        }, null);
            } else {
                if (progress != 100) {
                    DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.download),
                            getString(R.string.ask_cancel_download_track),
                            getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    DownloadManager.getInstance().cancelDownload(item.getTrack().getUuid());
                                }
                            }, null);
                }
            }
        }
    }

    /**
     * Applies the same schedule preference rules as showDownloadAllDialog, for one track. Each
     * path rebuilds the downloads map before rebinding the row.
     */
    public void requestDownload(final PlaybackItem item) {
        String schedule = PreferenceStore.getStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE");
        if ("0".equals(schedule)) {
            downloadTrack(item.getTrack(), null, null);
            refreshDownloads();
            getTrackAdapter().setPlayingItem(item);
            Toaster.makeText(getActivity(), getString(R.string.download_added_to_q), 0).show();
        } else {
            DialogHelper.showScheduleDownload(getActivity(), schedule, false, new DialogHelper.ScheduleDownloadListener() {
                @Override
                public void onScheduled(long start, long end, boolean remember) {
                    if (remember) {
                        PreferenceStore.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "1");
                    }
                    downloadTrack(item.getTrack(), AppService.getInstance().toMinuteOfDay(start),
                            AppService.getInstance().toMinuteOfDay(end));
                    refreshDownloads();
                    getTrackAdapter().setPlayingItem(item);
                    Toaster.makeText(getActivity(), getString(R.string.download_scheduled), 0).show();
                }

                @Override
                public void onDownloadNow(boolean remember) {
                    if (remember) {
                        PreferenceStore.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "0");
                    }
                    downloadTrack(item.getTrack(), null, null);
                    refreshDownloads();
                    getTrackAdapter().setPlayingItem(item);
                    Toaster.makeText(getActivity(), getString(R.string.download_added_to_q), 0).show();
                }
            });
        }
    }

    public void onDownloadStateChanged(PlaybackItem item, InstallStateEvent event) {
        // Events can arrive after the fragment is detached, when there is no activity to show
        // them.
        if (getActivity() == null)
            return;
        if (event.getEvent().equals(InstallStateEvent.InstallEventType.STARTED) ||
                event.getEvent().equals(InstallStateEvent.InstallEventType.FETCHED) ||
                event.getEvent().equals(InstallStateEvent.InstallEventType.CANCELED) ||
                event.getEvent().equals(InstallStateEvent.InstallEventType.RESCHEDULED) ||
                event.getEvent().equals(InstallStateEvent.InstallEventType.FAILED)) {
            refreshDownloads();
            getTrackAdapter().setPlayingItem(item);
        } else if (event.getEvent().equals(InstallStateEvent.InstallEventType.UPDATED)) {
            refreshDownloads();
            getTrackAdapter().refreshRow(item);
        } else if (event.getEvent().equals(InstallStateEvent.InstallEventType.DONE)) {
            // Marks the file as present, so on rebind the row loses its download icon and becomes
            // playable; the select-all check is then recomputed because the set of playable rows
            // changed.
            item.setSelected(true);
            refreshDownloads();
            getTrackAdapter().setPlayingItem(item);
            updateSelectAllState();
        }
    }

    /**
     * Copies the three flags into the album's content object and writes that object back to the
     * album both as serialized data and as the object itself, so both forms agree. It then passes
     * the content to ContentSyncer and rebinds every row, since isFree and isPlusAvailable read
     * these flags.
     */
    protected void applySonItem(SonItem controlSonItem) {
        if (controlSonItem != null) {
            SonContent content = album.getSonContentObject();
            content.setPlus(controlSonItem.getPlus());
            content.setPaid(controlSonItem.getPaid());
            content.setPremium(controlSonItem.getPremium());
            album.setData(JSonService.gson().toJson(content));
            album.setSonContentObject(content);
            new ContentSyncer().syncMusic(content);
            getTrackAdapter().notifyDataSetChanged();
        }
    }

    public void handlePlaybackPaused(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            // The album's temporary playlist is recognised by its file name, which equals the
            // album uuid as a string. If it is current, the row at TRACK_INDEX is updated;
            // otherwise every row is stopped. Errors, for example a null album or no current
            // playlist, are only logged.
            if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid()))) {
                updateTrackState("STATE_PAUSE", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getTrackAdapter().stopPlayingItems(null);
            }

        } catch (Exception e) {
            log.error("unable to notify start");
        }
    }

    public void handlePlaybackStopped(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            // Uses the same playlist test as handlePlaybackPaused, setting STATE_STOP on the
            // reported row.
            if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid()))) {
                updateTrackState("STATE_STOP", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getTrackAdapter().stopPlayingItems(null);
            }
        } catch (Exception e) {
            log.error("unable to notify stop");
        }
    }

    public void handlePlaybackStarted(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();

            // Uses the same playlist test, setting STATE_PLAY on the reported row; the position
            // extra is read but has no effect here.
            if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid()))) {
                int length = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
                updateTrackState("STATE_PLAY", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getTrackAdapter().stopPlayingItems(null);
            }
        } catch (Exception e) {
            log.error("unable to notify pause");
        }
    }

    public void handlePlaybackError(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            // Uses the same playlist test. STATE_ERROR is kept by stopPlayingItems, so the error
            // icon survives later updates for other rows.
            if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid()))) {
                updateTrackState("STATE_ERROR", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getTrackAdapter().stopPlayingItems(null);
            }
        } catch (Exception e) {
            log.error("unable to notify error");
        }
    }

    public void handlePlaybackUpdate(Intent intent) {

        // Updates can arrive after the fragment is detached, so they are ignored in that case.
        if (!isActive())
            return;
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            if (playlistService.getCurrentPlaylist().isTemporary() && playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid()))) {
                int length = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
                boolean isPlaying = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false);
                // While playing the state is STATE_PAUSE, which shows the pause icon. When stopped
                // with a position above 0 it is STATE_PLAY, and at position 0 it is STATE_STOP.
                // Example: IS_PLAYING false and POSITION 42000 give STATE_PLAY.
                String state = isPlaying ? "STATE_PAUSE" : length > 0 ? "STATE_PLAY" : "STATE_STOP";
                updateTrackState(state, intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getTrackAdapter().stopPlayingItems(null);
            }
        } catch (Exception e) {
            log.error("unable to notify update");
        }
    }

    /**
     * Stops every other active row first, then sets this row's state and redraws only its play
     * icon if the row is on screen; off-screen rows show the state when they next bind. An index
     * of -1 only stops the others, and an out-of-range index throws, which the callers catch.
     */
    public void updateTrackState(String state, int index) {
        getTrackAdapter().stopPlayingItems(index);
        if (index != -1) {

            getTrackAdapter().getItem(index).setState(state);

            TrackViewHolder holder = (TrackViewHolder) getTrackRecycler().findViewHolderForAdapterPosition(index);
            if (holder != null) {
                holder.updatePlayIcon();
            }
        }

    }

    /**
     * Possible only for free albums, and only when at least one row has no file on the device and
     * no active entry in the downloads map. Example: with three rows where one is on the device
     * and one is downloading, the third row makes this true.
     */
    public boolean canDownloadAll() {
        if (album != null && getTrackAdapter().getItems() != null) {
            if (!isFree()) {
                return false;
            }
            for (PlaybackItem item : getTrackAdapter().getItems()) {
                if (!item.isSelected() && downloads.get(item.getTrack().getUuid()) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void updateDownloadAllVisibility() {
        getView().findViewById(R.id.btnDownloadAll).setVisibility(canDownloadAll() ? View.VISIBLE : View.GONE);
    }

    /**
     * The check is disabled when no row is playable, and it is checked only when it is enabled and
     * every playable type-1 row is ticked.
     */
    public void updateSelectAllState() {
        if (getTrackAdapter() != null) {
            boolean hasSelectable = false;
            for (PlaybackItem item : getTrackAdapter().getItems()) {
                if (getTrackAdapter().isSelectable(item)) {
                    hasSelectable = true;
                }
            }
            if (!hasSelectable) {
                selectAllCheck.setEnabled(false);
            } else {
                selectAllCheck.setEnabled(true);
            }

            if (getTrackAdapter().allSelectable() && selectAllCheck.isEnabled()) {
                selectAllCheck.setChecked(true);
            } else {
                selectAllCheck.setChecked(false);
            }
        }
    }

    public void loadCover() {
        Cover cover = MediaService.getInstance().findCover(album);
        ThumbView albumInfoCover = (ThumbView) getView().findViewById(R.id.lyric_cover);
        // Clears any earlier image first, so the placeholder background shows when this album has
        // no cover or its bytes fail to decode.
        albumInfoCover.setImageResource(0);
        try {
            albumInfoCover.setBackgroundDrawable(ViewUtils.tintedDrawable(R.drawable.ic_music_note_black, R.color.gray_200));
            if (cover != null) {
                byte[] imageData = cover.getIconData();
                if (imageData != null)
                    albumInfoCover.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(imageData)));
            }
        } catch (Throwable e) {
            // Any throwable from decoding, including out-of-memory, is logged and the placeholder
            // is left in place.
            log.error(e.getMessage());
        }
    }


    /**
     * Needs the view to exist. With no album it hides the content and refreshes only the
     * download-all button. Otherwise it fills the header and cover and then calls loadTracks,
     * which also starts the album-info task; the select-all state is computed last, from the rows
     * that are then present.
     */
    public void refreshView() {
        if (album == null) {
            getView().findViewById(R.id.main_layout).setVisibility(View.GONE);
            updateDownloadAllVisibility();
            return;
        }
        getView().findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.album_name)).setText(album.getName());
        TextView albumArtist = (TextView) getView().findViewById(R.id.album_artist);
        SonContent content = album.getSonContentObject();
        if (content == null || content.getAuthor() == null) {
            albumArtist.setVisibility(View.INVISIBLE);
        } else {
            albumArtist.setText(content.getAuthor());
        }

        ((TextView) getView().findViewById(R.id.album_publisher)).setText(album.getPublisher());
        loadCover();
        getView().findViewById(R.id.main_layout).invalidate();
        loadTracks();
        updateSelectAllState();
    }

    protected void loadAlbumInfo() {
        // When cached flags already make the album playable, the pending play runs now; otherwise
        // the new task gets autoPlay true and retries after the flags are refreshed. Any running
        // task held in loadTask is cancelled first.
        if (isFree() || isPlusAvailable()) {
            handlePendingPlay();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAlbumTask(isFree() || isPlusAvailable() ? false : true);
        loadTask.execute();
    }

    public void showProgress(boolean show) {
        getView().findViewById(R.id.progressOnscreen_circle).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the header check onto every row's tick. With no playable row it only shows a message
     * and leaves the ticks unchanged, even though the header check has already been flipped.
     */
    private void playSelectedTracks() {
        TrackListAdapter adapter = getTrackAdapter();
        if (adapter == null)
            return;
        else if (!adapter.hasSelectable())
            Toaster.makeText(getActivity(), getText(R.string.no_downloaded_item_for_play), 1).show();
        else{
            if (selectAllCheck.isChecked()) {
                adapter.setAllSelected(true);
            } else {
                adapter.setAllSelected(false);
            }
            adapter.notifyDataSetChanged();
        }
        getTrackAdapter().updateAddAllVisibility();

    }

    /**
     * The picker position is turned into a playlist index through getTypeIndex. Since the picker
     * lists this type's playlists first and in the order returned, position i refers to the i-th
     * playlist. Only ticked, playable tracks are added, and the ticks are cleared afterwards
     * whether or not any were added.
     */
    private void addSelectedToPlaylist(int typeIndex) {
        PlaylistService playlistService = PlaylistService.getInstance();
        boolean selectedExists = false;
        for (PlaybackItem item : getTrackAdapter().getItems()) {
            if (item.getTrack().isSelected() && getTrackAdapter().isSelectable(item)) {
                playlistService.addTrack(item.getTrack(), album.getType(), playlistService.getTypeIndex(getContentType(), typeIndex));
                selectedExists = true;
            }
        }
        resetSelection();

        Toaster.makeText(getActivity(), selectedExists ? getText(R.string.selected_items_added) : getText(R.string.no_items_selected), 1).show();
    }

    /**
     * Clears every tick, rebinds the rows and unchecks the header so that it matches.
     */
    private void resetSelection() {
        getTrackAdapter().setAllSelected(false);
        getTrackAdapter().notifyDataSetChanged();
        selectAllCheck.setChecked(false);

        getTrackAdapter().updateAddAllVisibility();
    }

    private void showPlaylistPicker(List<Object> lists) {

        ListChooserDialog listChooser = new ListChooserDialog(getActivity(), getString(R.string.add_to_playlist), lists, R.drawable.global_selector_shape, false) {
            @Override
            protected View getItemView(Object object, int position, View convert, ViewGroup parent) {
                // Rows are reused when the list supplies a recycled view and inflated only
                // otherwise.
                if (convert == null) {
                    convert = getLayoutInflater().inflate(R.layout.dialog_list_row, parent, false);
                }


                TextView name = convert.findViewById(R.id.textTitle);
                name.setText(object instanceof PlayList ? ((PlayList) object).getFileName() : getActivity().getResources().getText(R.string.new_playlist));
                return convert;
            }
        };
        listChooser.setOnItemSelectedListener(new ListChooserDialog.OnVersionSelectedListener() {
            @Override
            public void onItemSelected(Object object, int position) {
                if (object instanceof PlayList)
                    addSelectedToPlaylist(position);
                else
                    saveSelectedAsPlaylist();


            }
        });
        listChooser.show();
    }

    /**
     * The ticked, playable tracks are collected before the name dialog opens, so ticks changed
     * while the dialog is open do not alter the new playlist.
     */
    private void saveSelectedAsPlaylist() {
        final List<Track> selected = new ArrayList<>();
        boolean selectedExists = false;
        for (PlaybackItem item : getTrackAdapter().getItems()) {
            if (item.getTrack().isSelected() && getTrackAdapter().isSelectable(item)) {
                selected.add(item.getTrack());
                selectedExists = true;
            }
        }
        if (!selectedExists) {
            Toaster.makeText(getActivity(), getString(R.string.no_items_selected), 1).show();
        } else {
            DialogHelper.showStringInput(getActivity(), getString(R.string.save_as), null, new DialogHelper.StringInputListener() {
                @Override
                public void onInput(String filename) {
                    // Hides the soft keyboard left open by the name input before the playlist is
                    // created and the message is shown.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    PlaylistService.getInstance().createPlaylistFromTracks(selected, album.getType(), filename);
                    Toaster.makeText(getActivity(), getText(R.string.selected_items_added), 1).show();
                    resetSelection();
                }
            });

        }
    }
}
