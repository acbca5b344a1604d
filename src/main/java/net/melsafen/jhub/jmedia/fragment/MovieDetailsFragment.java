/*
 * Shows a movie's details as a list of people grouped by role, followed by the movie's files, and
 * each file row lets the user download it, cancel it or play it. refreshView fills the header and
 * calls loadTracks. loadTracks installs a DetailAdapter when needed, refreshes downloads and
 * starts LoadAlbumTask. applySonItem copies the plus, paid and premium flags into the album's
 * content, saves it, and shows the online button only when streaming is supported. That button
 * either starts StreamLinkTask to get a stream ticket or opens a deep link. The methods share the
 * inherited album, downloads and loadTask, plus showMoreAuthors, which caps each role group until
 * its "more" row is tapped.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackItem;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.JHubRuntimeException;
import net.melsafen.jhub.jmedia.activity.MusicBottomNavigationActivity;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

@ScreenName("MovieDetails")
public class MovieDetailsFragment extends AlbumDetailsFragment {
    /**
     * Used only by the failure path of playExternally.
     */
    private LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("MovieDetailsFragment");

    /**
     * While true, buildRows cuts each author group after three names and adds a "more" row.
     * DetailRowHolder.onClick sets it false and rebuilds the list so every name shows, and nothing
     * in this class sets it back to true.
     */
    private Boolean showMoreAuthors = true;

    private void playExternally(File movieFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_authority), movieFile);
            intent.setDataAndType(data, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            log.error("failed opening intent to view movie", e);
            Toaster.makeText(getActivity(), getString(R.string.error_opening_movie_intent),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's own player on the local file path and passes the track's uuid along with
     * it.
     */
    private void playDownloadedMovie(PlaybackItem item, File movieFile) {

        Intent mediaActivity = ViewUtils.createPlayerIntent(getActivity(), movieFile.getPath(),
                item.getTrack().getUuid());

        startActivity(mediaActivity);

    }

    /**
     * Picks a player from the stored "PREFS_MOVIE_PLAYER" string: "0" opens the in-app player, "1"
     * an external app and "2" a chooser dialog. Any other string leaves choice at -1, so nothing
     * happens. Example: pref "2" gives choice 0, the dialog appears, and picking selection 1 calls
     * playExternally.
     */
    private void choosePlayerAndPlay(final PlaybackItem item) {
        // Resolved once and captured by the dialog listener, so every player path gets the same
        // file.
        final File file = ObbFileHelper.FileStorage.getTrackFile(item.getTrack());
        String pref = PreferenceStore.getStringPref(getActivity(),
                "PREFS_MOVIE_PLAYER");
        // map the stored preference to a player choice, 0 asks the user
        int choice = -1;
        switch (pref) {
            case "0":
                choice = 1;
                break;
            case "1":
                choice = 2;
                break;
            case "2":
                choice = 0;
                break;
        }
        switch (choice) {
            case 0:
                DialogHelper.showPlayerChoice(getActivity(), new DialogHelper.PlayerChoiceListener() {
                    @Override
                    public void onPlayerChosen(int selection) {
                        switch (selection) {
                            case 0:
                                playDownloadedMovie(item, file);
                                break;
                            case 1:
                                playExternally(file);
                                break;
                        }
                    }
                });
                break;
            case 1:
                playDownloadedMovie(item, file);
                break;
            case 2:
                playExternally(file);
                break;
        }
    }

    /**
     * Stores the position in the arguments bundle, which survives re-creation of the fragment.
     */
    public static MovieDetailsFragment newInstance(int position) {
        MovieDetailsFragment fragment = new MovieDetailsFragment();
        fragment.setArguments(BaseFragment.createPositionArgs(position));
        return fragment;
    }

    /**
     * Streams the movie when the user may watch it, either because it is paid and its permissions
     * string equals the trimmed account name, or because its cost is exactly 0. Otherwise it opens
     * a deep link in the app's own scheme, limited to this package, carrying the movie uuid and
     * playImmediately=true. Example: cost 0L streams even with no account, while cost 5000 with
     * paid false goes to the link.
     */
    private void saveSelectedAsPlaylist() {
        SonContent content = album.getSonContentObject();
        if (content != null &&
                ((content.getPaid() != null && content.getPaid() && content.getPermissions() != null && AccountUtil.getAccount() != null && content.getPermissions().equals(AccountUtil.getAccount().name.trim()))
                        || (content.getCost() != null && content.getCost().equals(0L)))) {
            // loadTask is a single shared slot, so any running load or stream task is cancelled
            // before the new one takes it.
            if (loadTask != null)
                loadTask.cancel(true);

            loadTask = new StreamLinkTask();
            loadTask.execute();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("net.melsafen.jhub.charkhune");
            intent.setData(Uri
                    .parse(getString(R.string.schemeName)
                            + "://MOVIE?uuidString=" + album.getUuid()
                            + "&playImmediately=true"));
            ViewUtils.startWithTransition(getActivity(), intent, null);
        }
    }

    /**
     * Asks the server for a "movie"/"stream" download ticket for the album. On success it launches
     * the stream player with that ticket; on failure it shows the server's error as a toast. Both
     * callbacks return early when isActive() is false, so a late result doesn't touch an inactive
     * fragment.
     */
    private class StreamLinkTask
            extends ResultTask<Object, Void, SonDownload> {

        /**
         * Warnings from a stream request are dropped.
         */
        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonDownload result) {
            if (!isActive())
                return;

            String message = ViewUtils.getErrorMessage(MovieDetailsFragment.this.getContext(), result);

            Toaster.makeText(MovieDetailsFragment.this.getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonDownload result) {
            if (!isActive())
                return;
            MovieDetailsFragment.this.startActivity(ViewUtils.createStreamIntent(MovieDetailsFragment.this.getActivity(), album.getUuid(),
                    result.getDownloadTicket()));
        }

        @Override
        protected SonDownload doInBackground(Object... params) {

            // Runs off the main thread and sends only the account ticket, the two type strings and
            // the album uuid; every other parameter is null.
            return JHubServiceClient.parsePublicKey().requestDownload(
                    AccountUtil.getTicket(), "movie", "stream",
                    album.getUuid(), null, null, null, null, null,
                    null);
        }

    }

    /**
     * Returns true at the first file row (item type 1) that has no download record and is not
     * selectable. Author and "more" rows are skipped. Returns false when album or the item list is
     * null, or when no row matches.
     */
    @Override
    public boolean canDownloadAll() {
        if (album == null || getTrackAdapter().getItems() == null)
            return false;

        for (PlaybackItem item : getTrackAdapter().getItems()) {
            if (item.getItemType() != 1)
                continue;

            Dwn d = downloads.get(item.getTrack().getUuid());
            if (d == null && !getTrackAdapter().isSelectable(item))
                return true;

        }

        return false;
    }

    @Override
    protected void loadAlbumInfo() {
        // Swaps any running task for a new LoadAlbumTask; the true argument is passed as given to
        // the parent's task.
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new LoadAlbumTask(true);
        loadTask.execute();
    }

    /**
     * Movies fetch no playback status, though loadTracks still calls this hook.
     */
    @Override
    protected void requestPlaybackStatus() {
    }

    /**
     * Plays the current track when a play is pending and the file is selected, a plus subscription
     * exists or the content is free. It then clears the pending state so the play runs only once.
     * For the PLAY or STATUS action it also switches the host activity, cast to
     * MusicBottomNavigationActivity, to tab 3. When play is refused and the content is not plus,
     * free or premium, a not-paid toast appears and the pending state stays. Exceptions are caught
     * and ignored.
     */
    @Override
    public void handlePendingPlay() {
        try {
            if (playPending && (getTrackAdapter().getCurrentTrack().isSelected() || isPlusAvailable() || isFree())) {
                handlePlayAction(getTrackAdapter().getCurrentTrack(), pendingAction);

                if ((pendingAction != null)
                        && (pendingAction.equals("net.melsafen.jhub.jmediahub.PLAY") ||
                        pendingAction.equals("net.melsafen.jhub.jmediahub.STATUS")))
                    ((MusicBottomNavigationActivity) getActivity()).selectTab(3);

                pendingAction = null;
                playPending = false;
            } else {
                if (!isPlusAvailable() && !isFree() && !isPremium()) {
                    Toaster.makeText(getActivity(), getString(R.string.failed_download_not_paid),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Movies have no playback content to restore.
     */
    @Override
    protected void restorePlaybackContent() {
    }

    /**
     * Searches the adapter's file rows in order for the given uuid. Returns null when there is no
     * adapter or no row matches; a null uuid matches nothing because equals is called on the row's
     * uuid.
     */
    @Override
    public PlaybackItem findTrackRow(Long uuid) {
        if (getTrackAdapter() == null)
            return null;
        for (PlaybackItem row : getTrackAdapter().getItems())
            if (row.getItemType() == 1
                    && row.getTrack().getUuid().equals(uuid))
                return row;
        return null;
    }

    /**
     * Builds a QUEUED download record for each file row that has a track and is not yet selected,
     * stamping both values converted to minute of day. The whole batch goes to DownloadManager in
     * one call. Downloads are then reloaded and the list redrawn so the row icons change to queued
     * or scheduled.
     */
    @Override
    protected void queueDownloads(Long onWifi, Long onMobile) {
        Integer onWifiInt = AppService.getInstance().toMinuteOfDay(onWifi);
        Integer onMobileInt = AppService.getInstance().toMinuteOfDay(onMobile);
        List<Dwn> toAdd = new ArrayList<Dwn>();
        Dwn d;

        for (PlaybackItem row : getTrackAdapter().getItems()) {

            if (row.getItemType() != 1
                    || row.getTrack() == null)
                continue;

            // A selected row already has its file stored, so it gets no new record.
            if (!row.isSelected()) {
                d = new Dwn();
                d.setTitle(row.getTrack().getTitle());
                d.setType(getContentType());
                d.setUuid(row.getTrack().getUuid());
                // The parent uuid ties each file download to this movie.
                d.setParentUuid(album.getUuid());
                d.setStatus(Dwn.DownloadStatus.QUEUED);
                d.setStartTimeMin(onWifiInt);
                d.setEndTimeMin(onMobileInt);
                toAdd.add(d);
            }
        }

        DownloadManager.getInstance().enqueueAll(getActivity(), toAdd);

        refreshDownloads();
        getTrackAdapter().notifyDataSetChanged();
        Toaster.makeText(getActivity(), getString(R.string.download_added_to_q),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Merges the server's plus, paid and premium flags into the album's content, writes it back as
     * JSON into the album data and syncs it, so later access checks such as saveSelectedAsPlaylist
     * see the new flags. It then shows the online button, wired to saveSelectedAsPlaylist, only
     * when the item reports stream support and the device runs Jelly Bean (API 16) or later;
     * otherwise the button is hidden. The fragment's view must exist.
     */
    @Override
    protected void applySonItem(SonItem sonItem) {
        if (sonItem != null) {
            SonContent sonContent = album
                    .getSonContentObject();
            sonContent.setPlus(sonItem.getPlus());
            sonContent.setPaid(sonItem.getPaid());
            sonContent.setPremium(sonItem.getPremium());

            // Updates both the JSON string and the cached object so they stay in step.
            album.setData(JSonService.gson().toJson(
                    sonContent));
            album.setSonContentObject(sonContent);

            new ContentSyncer().syncMovie(sonContent);

            getTrackAdapter().notifyDataSetChanged();
        }
        if (sonItem != null && sonItem.getStreamSupport() != null && sonItem.getStreamSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View streamButton = getView()
                    .findViewById(R.id.btnShowOnline);

            streamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSelectedAsPlaylist();
                }
            });
            getView()
                    .findViewById(R.id.btnShowOnline).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.btnShowOnline)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Movie states are never treated as music.
     */
    @Override
    public boolean isMusicContent(PlaybackState state) {
        return false;
    }

    /**
     * Content type key shared by downloads, the subscription check and the title rows.
     */
    @Override
    public String getContentType() {
        return "MOVIE";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The parent sets up its views first; this then replaces the title text with the movie
        // title.
        super.onActivityCreated(savedInstanceState);
        TextView title = (TextView) getView()
                .findViewById(R.id.textTitle);
        title.setText(R.string.movie_title);
    }

    /**
     * Sets the album and hides the online button until applySonItem decides whether streaming is
     * offered. With no view yet, only the field changes.
     */
    public void setContent2(Content content) {
        this.album = content;
        if (getView() != null) {
            getView().findViewById(R.id.btnShowOnline)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Mixes three row kinds keyed by item type: 1 for file rows, 2 for author rows and 3 for the
     * "more" row. Rows are built in the constructor and rebuilt when "more" is tapped.
     */
    public class DetailAdapter extends TrackListAdapter {

        public DetailAdapter() {
            super();
            buildRows();
        }

        /**
         * Rebuilds items from scratch: author rows first, then one row per track file found for
         * the album, each flagged with whether its file is already stored. With no album the list
         * stays empty.
         */
        private void buildRows() {
            items.clear();

            if (album == null)
                return;

            SonContent sonContent = album.getSonContentObject();
            if (sonContent != null) {

                // insert authors grouped by their title
                List<SonAuthor> authors = sonContent.getAuthors();
                if (authors != null && authors.size() > 0) {
                    // HashMap iteration order is unspecified, so role groups may appear in any
                    // order, while names inside a group keep the server's order.
                    HashMap<String, List<SonAuthor>> sonAuthorHashMap = new HashMap<String, List<SonAuthor>>();
                    for (SonAuthor author : authors) {

                        List<SonAuthor> sonAuthors = sonAuthorHashMap.get(author.getTitle());
                        if (sonAuthors == null)
                            sonAuthors = new ArrayList<SonAuthor>();
                        sonAuthors.add(author);
                        sonAuthorHashMap.put(author.getTitle(), sonAuthors);
                    }
                    for (String key : sonAuthorHashMap.keySet()) {
                        List<SonAuthor> sonAuthors = sonAuthorHashMap.get(key);
                        // The first name in a group carries the role title and later names leave
                        // it blank. Example with five directors and showMoreAuthors true: j=0 adds
                        // a titled row, j=1 and j=2 add plain rows, and j=3 adds "more" and
                        // breaks, so three names show. After "more" is tapped, all five show.
                        for (int j = 0; j < sonAuthors.size(); j++) {
                            if (j == 0)
                                items.add(new PlaybackItem(album.getUuid(), 2, sonAuthors.get(j).getTitle(), sonAuthors.get(j).getName()));
                            else if (j >= 3 && showMoreAuthors) {
                                items.add(new PlaybackItem(album.getUuid(), 3, "", MovieDetailsFragment.this.getString(R.string.more)));
                                break;
                            } else
                                items.add(new PlaybackItem(album.getUuid(), 2, "", sonAuthors.get(j).getName()));
                        }
                    }

                }
            }

            // Track rows come after the authors. If a JHubRuntimeException is thrown while they
            // are built, the rows added so far stay.
            List<Track> tl = MediaService.getInstance().findTracks(album);

            try {
                MediaService ms = MediaService.getInstance();
                for (Track t : tl) {
                    PlaybackItem ti = new PlaybackItem(album.getUuid(), t, ms.hasTrackFile(t));
                    items.add(ti);
                }
            } catch (JHubRuntimeException e) {
            }

        }

        /**
         * Returns the position of the file row with the same track uuid, or -1; non-file rows are
         * skipped.
         */
        @Override
        protected int indexOf(PlaybackItem trackItem) {
            for (int i = 0; i < getTrackAdapter().getItems().size(); i++) {
                PlaybackItem item = items.get(i);
                if (item.getItemType() != 1)
                    continue;
                if (item.getTrack().getUuid().equals(trackItem.getTrack().getUuid()))
                    return i;
            }
            return -1;
        }

        /**
         * Dispatches by holder class, and only TrackRowHolder also receives the position.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int i) {
            PlaybackItem item = items.get(i);
            if (viewHolder instanceof ArtistRowHolder) {
                ((ArtistRowHolder) viewHolder).bind(item);
            } else if (viewHolder instanceof TrackRowHolder) {
                ((TrackRowHolder) viewHolder).bind(item, i);
            } else if (viewHolder instanceof DetailRowHolder) {
                ((DetailRowHolder) viewHolder).bind(item);
            }
        }

        /**
         * Inflates one layout per item type; any other type returns null.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(
                ViewGroup viewGroup, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    View v1 = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.jmovie_row_track_list, viewGroup, false);
                    viewHolder = new TrackRowHolder(v1);
                    break;
                case 2:
                    View v2 = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.jmovie_row_artist_list, viewGroup, false);
                    viewHolder = new ArtistRowHolder(v2);
                    break;
                case 3:
                    View v3 = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.row_detail_item, viewGroup, false);
                    viewHolder = new DetailRowHolder(v3);
                    break;
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            PlaybackItem item = items.get(position);
            return item.getItemType();
        }

        /**
         * Only a file row that is on screen gets refreshed; the holder is null when the row is off
         * screen or the index is -1.
         */
        @Override
        protected void refreshRow(PlaybackItem row) {
            BaseViewHolder holder = (BaseViewHolder) getTrackRecycler().findViewHolderForAdapterPosition(indexOf(row));
            if (holder != null && holder instanceof TrackRowHolder)
                ((TrackRowHolder) holder).updateSelectAllCheckbox();
        }

    }

    /**
     * Shows a role title from the label and a person's name from the path field, for type-2 rows
     * only.
     */
    private class ArtistRowHolder extends BaseViewHolder {
        private TextView valueView, titleView;

        public ArtistRowHolder(View itemView) {
            super(itemView);

            valueView = (TextView) itemView.findViewById(R.id.detail_value);
            titleView = (TextView) itemView.findViewById(R.id.detail_title);
        }

        public void bind(PlaybackItem item) {
            if (item.getItemType() == 2) {
                titleView.setText(item.getLabel());
                valueView.setText(item.getPath());
            }
        }
    }

    /**
     * The "more" row: a click anywhere in its container expands every author group.
     */
    private class DetailRowHolder extends BaseViewHolder implements View.OnClickListener {

        private View detailContainer;
        private View moreView;
        private TextView valueView, titleView;

        public DetailRowHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            // The shared layout includes a horizontal list that this row doesn't use, so it is
            // hidden.
            itemView.findViewById(R.id.age_horizontal_recycler).setVisibility(View.GONE);
            detailContainer = this.rootView.findViewById(R.id.detail_lin);
            moreView = this.rootView.findViewById(R.id.detail_more);
            valueView = (TextView) this.rootView.findViewById(R.id.detail_value);
            titleView = (TextView) this.rootView.findViewById(R.id.detail_title);


            detailContainer.setOnClickListener(this);
        }

        public void bind(PlaybackItem item) {
            detailContainer.setClickable(true);
            moreView.setVisibility(View.VISIBLE);
            titleView.setText(item.getLabel());
            valueView.setText(item.getPath());
        }

        @Override
        public void onClick(View view) {
            // The flag is cleared before buildRows so the rebuild includes every name; the adapter
            // is notified afterwards.
            showMoreAuthors = false;
            ((DetailAdapter) getTrackAdapter()).buildRows();
            getTrackAdapter().notifyDataSetChanged();
        }
    }


    /**
     * File row showing the title, the formatted size and the type, with one icon for download
     * state. A tap opens showDownloadDialog only for free or plus content.
     */
    private class TrackRowHolder
            extends AlbumDetailsFragment.TrackViewHolder {

        public TrackRowHolder(View itemView) {
            super(itemView);
        }

        /**
         * Refreshes the icon and download state of the bound item; refreshRow calls this.
         */
        private void updateSelectAllCheckbox() {
            updateRowIcons(currentItem);
            updateDownloadState(currentItem);
        }

        /**
         * Movie file rows have no play icon.
         */
        @Override
        protected void updatePlayIcon() {
        }

        @Override
        public void bind(PlaybackItem item, int position) {
            super.bind(item, position);

            checkText.setText(item.getTrack().getTitle());

            timeText.setText(TextFormatter.format(ViewUtils.formatSize(item.getTrack().getSize(), true)));

            // substring(2) drops the first two characters of the track type before it is shown.
            completionText.setText(TextFormatter.format(item.getTrack().getType().substring(2)));
        }

        /**
         * Picks the icon. A download in progress, queued or initialising shows pause, and a queued
         * download with a start minute shows a gray schedule icon instead. A selected file with no
         * record shows play, and free or plus content shows download. Any other case leaves the
         * icon as it was, and the checkbox is always hidden.
         */
        @Override
        protected void updateRowIcons(PlaybackItem item) {
            Dwn down = downloads.get(item.getTrack().getUuid());
            Integer tint = R.color.jf_first_color;
            Integer drawable;
            if (down != null) {
                if (down.getStatus() == Dwn.DownloadStatus.PROGRESS
                        || down.getStatus() == Dwn.DownloadStatus.QUEUED
                        || down.getStatus() == Dwn.DownloadStatus.INITTING) {

                    drawable = R.drawable.ic_pause_black;
                    coverImage.setImageDrawable(ViewUtils.tintedDrawable(
                            drawable, tint));

                    if (down.getStatus() == Dwn.DownloadStatus.QUEUED) {
                        if (down.getStartTimeMin() != null) {
                            drawable = R.drawable.ic_schedule_black;
                            tint = R.color.gray_600;
                            coverImage.setImageDrawable(ViewUtils.tintedDrawable(
                                    drawable, tint));
                        }
                    }
                }
            } else if (item.isSelected()) {
                drawable = R.drawable.ic_play_arrow_black_36dp;
                coverImage.setImageDrawable(ViewUtils.tintedDrawable(drawable,
                        tint));
            } else if (isFree() || isPlusAvailable()) {
                drawable = R.drawable.ic_file_download_black;
                coverImage.setImageDrawable(ViewUtils.tintedDrawable(drawable,
                        tint));
            }

            setCheckVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {

            if (isFree() || isPlusAvailable())
                showDownloadDialog(currentItem);

        }
    }

    /**
     * Plus is available only with a subscription to MOVIE content.
     */
    @Override
    protected boolean isPlusAvailable() {
        return ContentSyncTask.isSubscribedTo(getContentType());
    }

    /**
     * Installs a new DetailAdapter when there is none, it is empty, or its first row's id differs
     * from the album uuid, so switching movies rebuilds the rows. It then refreshes downloads and
     * reloads album info.
     */
    @Override
    public void loadTracks() {
        if (getTrackAdapter() == null
                || getTrackAdapter().getItemCount() == 0
                || !getTrackAdapter().getItem(0).getId()
                .equals(album.getUuid())) {
            ((RecyclerView) getView().findViewById(R.id.track_list)).setAdapter(new DetailAdapter());
        }

        refreshDownloads();
        requestPlaybackStatus();
        loadAlbumInfo();
    }

    /**
     * With no album, hides the main layout and returns. Otherwise it fills the name, hides the
     * artist, publisher and select-all views, loads the cover and then the tracks. loadAlbumInfo
     * runs here and again inside loadTracks, and the second call cancels the task the first one
     * started.
     */
    @Override
    public void refreshView() {
        if (album == null) {
            getView().findViewById(R.id.main_layout).setVisibility(View.GONE);
            updateDownloadAllVisibility();
            return;
        } else {
            getView().findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
        }

        getView().findViewById(R.id.chk_select_all).setVisibility(View.GONE);

        loadAlbumInfo();

        final TextView albumName = (TextView) getView().findViewById(
                R.id.album_name);
        albumName.setText(album.getName());

        TextView artistName = (TextView) getView().findViewById(
                R.id.album_artist);
        artistName.setVisibility(View.GONE);

        TextView publisherName = (TextView) getView().findViewById(
                R.id.album_publisher);
        publisherName.setVisibility(View.GONE);

        loadCover();

        getView().findViewById(R.id.main_layout).invalidate();
        loadTracks();

    }

    /**
     * A selectable row first flips its selected flag and becomes the playing item, and
     * isSelectable is then checked again on the toggled item. If it is not selectable and has no
     * record, a download prompt appears when free space exceeds the bytes still needed (size minus
     * any partial file); otherwise the space needed is shown. A record below 100% progress offers
     * a cancel. A selectable row is played. Example: 700 MB size, 200 MB partial and 600 MB free
     * gives 600 > 500, so the prompt appears.
     */
    @Override
    public void showDownloadDialog(final PlaybackItem item) {
        if (getTrackAdapter().isSelectable(item)) {
            item.getTrack().setSelected(!item.getTrack().isSelected());
            getTrackAdapter().setPlayingItem(item);
        }

        if (!getTrackAdapter().isSelectable(item)) {

            Dwn d = null;
            int progress = -1;

            d = DownloadManager.getInstance().findDownload(item.getTrack().getUuid().longValue());
            if (d != null)
                progress = d.getProgress();

            if (d == null) {
                // check available room
                long roomAvailable = ObbFileHelper.FileStorage
                        .getAvailableSpace();
                if (roomAvailable > item.getTrack().getSize()
                        - ObbFileHelper.FileStorage
                        .getDownloadFile(
                                String.valueOf(item.getTrack()
                                        .getUuid())).length()) {
                    DialogHelper.showMessageWithTexts(
                            getActivity(),
                            getString(R.string.download),
                            getString(R.string.ask_download_movie_track),
                            getString(R.string.download),
                            getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {

                                // Marks the item as playing before requesting its download.
                                @Override
                                public void onDismiss(
                                        DialogInterface dialog) {
                                    getTrackAdapter()
                                            .setPlayingItem(
                                                    item);
                                    requestDownload(item);
                                }
                            }, null);
                } else {
                    // Two lines: the current free space and the space this file needs, both
                    // formatted.
                    String[] s = {
                            getString(R.string.current_memory_space)
                                    + " "
                                    + ViewUtils.formatSize(
                                    roomAvailable, true)
                                    + " "
                                    + getString(R.string.is),
                            getString(R.string.for_downloading_this_title)
                                    + " "
                                    + ViewUtils
                                    .formatSize(item.getTrack()
                                                    .getSize(),
                                            true)
                                    + " "
                                    + getString(R.string.require_space)};

                    DialogHelper.showMultiLineAlert(
                            getActivity(),
                            getString(R.string.do_download), s);
                }

            } else if (progress != 100) // cancel download
                DialogHelper
                        .showMessageWithTexts(getActivity(),
                                getString(R.string.download),
                                getString(R.string.ask_cancel_download_film),
                                getString(R.string.yes),
                                getString(R.string.no),
                                new DialogInterface.OnDismissListener() {

                                    // Cancels by track uuid. A download at progress 100 never
                                    // reaches this dialog, so nothing happens for it.
                                    @Override
                                    public void onDismiss(
                                            DialogInterface dialog) {
                                        DownloadManager.getInstance().cancelDownload(item.getTrack().getUuid());
                                    }
                                }, null);
        } else {
            // A selectable row is played through the stored player preference.
            choosePlayerAndPlay(item);
        }

    }
}
