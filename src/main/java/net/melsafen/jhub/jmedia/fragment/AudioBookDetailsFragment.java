/*
 * Shows the tracks of one audiobook and starts or resumes their playback, reusing the
 * album-details screen with the content type "ABOOK". Tracks become PlaybackItems flagged by
 * whether their file is present. Rows show a listening percentage from saved player metadata
 * instead of a selection checkbox. A play request can be queued with setContentForPlayback and run
 * later by handlePendingPlay. That call resumes the service if the track is already current,
 * otherwise plays it, and then switches the host's tab.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackItem;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.JHubRuntimeException;
import net.melsafen.jhub.jmedia.activity.ABookBottomNavigationActivity;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.model.PlayerMetaData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.views.Toaster;

@ScreenName(value = "AudioBookDetails")
public class AudioBookDetailsFragment extends AlbumDetailsFragment {


    public static AudioBookDetailsFragment newInstance(int pos) {
        AudioBookDetailsFragment f = new AudioBookDetailsFragment();
        f.setArguments(BaseFragment.createPositionArgs(pos));
        return f;
    }

    @Override
    public String getContentType() {
        return "ABOOK";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TextView) getView().findViewById(R.id.textTitle)).setText(R.string.audio_booklist_title);
        getView().findViewById(R.id.chk_select_all).setVisibility(View.GONE);
    }

    @Override
    public void loadTracks() {

        // If the adapter's first item already carries this album's uuid, the list is current, so
        // only downloads, playback status and album info are refreshed; items are not rebuilt.
        if (getTrackAdapter() != null && getTrackAdapter().getItemCount() > 0 &&
                getTrackAdapter().getItem(0).getId().equals(album.getUuid())) {
            refreshDownloads();
            requestPlaybackStatus();
            loadAlbumInfo();
            return;
        }

        RecyclerView recycleView = (RecyclerView) getView().findViewById(R.id.track_list);
        List<Track> tracks = MediaService.getInstance().findTracks(album);
        List<PlaybackItem> items = new ArrayList<>();
        try {
            MediaService mediaService = MediaService.getInstance();
            for (Track track : tracks)
                items.add(new PlaybackItem(album.getUuid(), track, mediaService.hasTrackFile(track)));
        } catch (JHubRuntimeException e) {
        }

        recycleView.setAdapter(new AudioBookAdapter(items));
        refreshDownloads();
        requestPlaybackStatus();
        loadAlbumInfo();
    }

    class AudioBookTrackHolder extends TrackViewHolder {
        AudioBookTrackHolder(View v) {
            super(v);
        }

        @Override
        protected void hideCompletionText(PlaybackItem item) {
            PlayerMetaData data = AppService.getInstance().getPlayerMeta(item.getTrack().getUuid());
            // The percentage is shown only when metadata exists for the track and the item is not
            // in "STATE_PAUSE"; otherwise the label is hidden.
            if (data != null && !item.getState().equals("STATE_PAUSE")) {
                completionText.setVisibility(View.VISIBLE);
                // Position times 100 over length times 1000: position 90000 with length 300 gives
                // 9000000 / 300000 = 30. Values over 100 are capped.
                int per = (int) ((data.getPosition() * 100L) / (item.getTrack().getLength() * 1000));
                if (per > 100) per = 100;
                completionText.setText(TextFormatter.format(per + ""));
            } else
                completionText.setVisibility(View.GONE);

        }

        @Override
        protected void setCheckVisibility(int position) {
            // Always hidden, whatever the position, so no row can be ticked.
            checkBox.setVisibility(View.GONE);
        }
    }

    public class AudioBookAdapter extends AlbumDetailsFragment.TrackListAdapter {
        public AudioBookAdapter(List<PlaybackItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, final int position) {
            ((AudioBookTrackHolder) viewHolder).bind(items.get(position), position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jm_row_track_list, parent, false);
            return new AudioBookTrackHolder(view);
        }
    }


    @Override
    protected void applySonItem(SonItem sonItem) {
        if (sonItem != null) {
            SonContent content = album.getSonContentObject();

            content.setPlus(sonItem.getPlus());
            content.setPaid(sonItem.getPaid());
            content.setPremium(sonItem.getPremium());

            album.setData(JSonService.gson().toJson(content));
            album.setSonContentObject(content);
            new ContentSyncer().syncAbook(content);
            getTrackAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void handlePlayAction(PlaybackItem item, String action) {
        PlaylistService playlistService = PlaylistService.getInstance();
        // When the temporary playlist named after this album's uuid already has this track as
        // current item, only a PLAY action is forwarded to PlaybackService to resume it; other
        // actions do nothing. Any other case starts the track afresh through playTrack.
        if (playlistService.getCurrentPlaylist().isTemporary() &&
                playlistService.getCurrentPlaylist().getFileName().equals(String.valueOf(album.getUuid())) &&
                playlistService.getCurrentItem().getUuid().equals(item.getTrack().getUuid())) {
            if (action != null && action.equals("net.melsafen.jhub.jmediahub.PLAY")) {
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setPackage("net.melsafen.jhub.charkhune");
                intent.setAction("net.melsafen.jhub.jmediahub.PLAY");
                getActivity().startService(intent);
            }
        } else {
            playTrack(item);
        }
    }

    @Override
    public void setContentForPlayback(Content c, String action) {
        // Only records the request; nothing plays until handlePendingPlay runs, so callers must
        // invoke the two in that order.
        album = c;
        playPending = true;
        pendingAction = action;
    }

    @Override
    public void handlePendingPlay() {
        try {
            // The pending track plays if it is selected, plus access is available, or the book is
            // free. The host is cast to ABookBottomNavigationActivity, its tab 2 is shown, and the
            // pending state is cleared. If neither plus nor free applies, a not-paid toast is
            // shown even when nothing is pending. Any exception here is swallowed and leaves the
            // pending fields as they were.
            if (playPending && (getTrackAdapter().getCurrentTrack().isSelected() || isPlusAvailable() || isFree())) {
                handlePlayAction(getTrackAdapter().getCurrentTrack(), pendingAction);
                ((ABookBottomNavigationActivity) getActivity()).selectTab(2);
                playPending = false;
                pendingAction = null;
            } else if (!isPlusAvailable() && !isFree()) {
                Toaster.makeText(getActivity(), getString(R.string.failed_download_not_paid), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }


    @Override
    public boolean isMusicContent(PlaybackState state) {
        if (state != null)
            return state.getArtist().equals("ABOOK");
        return false;
    }

}
