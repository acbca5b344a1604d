/*
 * Shows one music playlist as a vertical RecyclerView whose rows can be tapped to play, or
 * long-pressed into an edit mode that reveals delete and move buttons. Rows are PlaybackState
 * objects fetched from PlaylistService for a list id resolved from the media type and the
 * fragment's position argument, and the adapter is rebuilt on every resume. Each row carries a
 * mode string ("NORMAL" or "EDIT") and a state string, which drive its edit panel and its state
 * icon. The onPlayback handlers take a track index from an intent extra and set that row's state
 * while stopping the others. onPause clears edit mode and sorts the playlist, and onResume
 * rebuilds the list and sends PlaybackService a STATUS action.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.viewholder.BaseViewHolder;

@ScreenName("PlayList")
public class PlayListFragment extends BaseFragment {

    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("PlayListFragment2");

    /**
     * Assigned in onCreateView, but its adapter is only set by updateList, so getPlayListAdapter
     * returns null until onResume has run once.
     */
    protected RecyclerView playListView;

    /**
     * Recomputed on each call rather than cached, so every PlaylistService call uses the id the
     * service maps from "MUSIC" and this fragment's position.
     */
    private int getPlaybackListId() {
        return PlaylistService.getInstance().getTypeIndex(getMediaType(), getPosition());
    }

    private void initViews() {
    }

    /**
     * Redraws every row from the adapter's current list without fetching items again from
     * PlaylistService.
     */
    private void refreshList() {
        getPlayListAdapter().notifyDataSetChanged();
    }

    /**
     * Replaces the adapter with a fresh one over the service's items, then shows the
     * empty-playlist notice with its text only when that adapter holds no rows.
     */
    private void updateList() {
        playListView.setAdapter(new PlayListAdapter(PlaylistService.getInstance().getItems(getPlaybackListId())));

        if (getPlayListAdapter().getItemCount() == 0) {
            getView().findViewById(R.id.linNotifEmptyPlaylist).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.txt_empty)).setText(getEmptyText());
        } else {
            getView().findViewById(R.id.linNotifEmptyPlaylist).setVisibility(View.GONE);
        }

    }

    /**
     * The position is stored in the fragment arguments through BaseFragment, and getPlaybackListId
     * later uses getPosition for the list lookup.
     */
    public static PlayListFragment newInstance(int positon) {
        PlayListFragment fragment = new PlayListFragment();
        fragment.setArguments(BaseFragment.createPositionArgs(positon));
        return fragment;
    }

    // Leaves edit mode; returns true if any row was being edited.
    @Override
    public boolean isRefreshable() {
        // Editing positions are read before resetModes runs, because resetModes sets those rows to
        // "NORMAL" and a later read would find none.
        List<Integer> editingPositions = getPlayListAdapter().getEditingPositions();
        getPlayListAdapter().resetModes(null);
        return editingPositions.size() != 0;
    }

    public PlayListAdapter getPlayListAdapter() {
        return (PlayListAdapter) playListView.getAdapter();
    }

    /**
     * Used both to look up the list id and, in isMusicTrack, as the value a track's artist must
     * equal before it can be played from this list.
     */
    public String getMediaType() {
        return "MUSIC";
    }

    public String getEmptyText() {
        return getContext().getString(R.string.empty_playlist);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment host attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.jm_playlist_fragment, container, false);

        playListView = (RecyclerView) view.findViewById(R.id.play_list);
        playListView.setHasFixedSize(true);
        playListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews();
    }

    /**
     * Binds one PlaybackState to a row; the track and position fields are overwritten on every
     * bind because RecyclerView reuses holders, and the click handlers below always act on the
     * last bound position.
     */
    protected class PlayListViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView nameView;
        private TextView timeView;
        private ImageView stateIcon;

        private View editPanel;

        private ImageButton deleteButton;

        private ImageButton moveUpButton;
        private ImageButton moveDownButton;

        private PlaybackState track;
        private int position;

        public PlayListViewHolder(View v) {
            super(v);

            View rootView = v;

            nameView = (TextView) rootView.findViewById(R.id.plitem_row_name);
            timeView = (TextView) rootView.findViewById(R.id.plitem_row_time);
            stateIcon = (ImageView) rootView.findViewById(R.id.plitem_row_state);

            editPanel = rootView.findViewById(R.id.pnlEdit);
            deleteButton = (ImageButton) editPanel.findViewById(R.id.btnDelete);

            moveUpButton = (ImageButton) editPanel.findViewById(R.id.btnMoveUp);
            moveDownButton = (ImageButton) editPanel.findViewById(R.id.btnMoveDown);

            // The whole card receives both taps and long presses; the edit panel's buttons have
            // their own listeners.
            v.findViewById(R.id.cardSelector).setOnClickListener(this);
            v.findViewById(R.id.cardSelector).setOnLongClickListener(this);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewClicked) {
                    // Holds the view and adapter monitors while the service removes the row at the
                    // bound position, then reads the service list again to decide whether the
                    // empty notice is shown. The panel and the redraw are only updated if the
                    // playlist still exists after removal.
                    synchronized (playListView) {
                        synchronized (getPlayListAdapter()) {
                            logger.debug( "position" + position);

                            PlaylistService.getInstance().removeItem(getPlaybackListId(), position, true);

                            if (PlaylistService.getInstance().getPlaylist(getPlaybackListId()) != null) {

                                if (PlaylistService.getInstance().getItems(getPlaybackListId()).isEmpty()) {
                                    getView().findViewById(R.id.linNotifEmptyPlaylist).setVisibility(View.VISIBLE);
                                    ((TextView) getView().findViewById(R.id.txt_empty)).setText(getEmptyText());
                                } else {
                                    getView().findViewById(R.id.linNotifEmptyPlaylist).setVisibility(View.GONE);
                                }
                                refreshList();
                            }
                        }
                    }
                }
            });

            // After the service moves the item down, EDIT is set on the row at position + 1 so the
            // edit panel appears one row lower. On the last row the panel closes instead: with 5
            // rows and position 4, nextPosition is 5, which is not below 5, so row 4 becomes
            // "NORMAL".
            moveDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewClicked) {
                    logger.debug( "editRowPosition0" + position);

                    PlaylistService.getInstance().moveItemDown(getPlaybackListId(), position);
                    logger.debug( "editRowPosition1" + position);

                    PlaybackState newItem;
                    int nextPosition = position + 1;

                    if (nextPosition < getPlayListAdapter().getItemCount()) {
                        newItem = getPlayListAdapter().getItem(nextPosition);
                        newItem.setMode("EDIT");
                    } else {
                        newItem = getPlayListAdapter().getItem(position);
                        newItem.setMode("NORMAL");
                    }
                    refreshList();
                }
            });


            // Mirrors move-down: the row at position - 1 gets EDIT, and at the top row
            // nextPosition is -1, so row 0 is set to "NORMAL" and the panel closes.
            moveUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewClicked) {
                    logger.debug( "editRowPosition0" + position);

                    PlaylistService.getInstance().moveItemUp(getPlaybackListId(), position);
                    logger.debug( "editRowPosition1" + position);

                    PlaybackState newItem;
                    int nextPosition = position - 1;

                    if (nextPosition >= 0) {
                        newItem = getPlayListAdapter().getItem(nextPosition);

                        newItem.setMode("EDIT");
                    } else {
                        newItem = getPlayListAdapter().getItem(position);

                        newItem.setMode("NORMAL");
                    }
                    refreshList();
                }
            });
        }

        /**
         * Called from bind and from setTrackState, so one visible row's icon can change without
         * rebinding the whole row.
         */
        private void updateStateIcon() {
            int icon = -1;
            switch (track.getState()) {
                case "STATE_PLAY":
                    icon = 0;
                    break;
                case "STATE_PAUSE":
                    icon = 1;
                    break;
                case "STATE_ERROR":
                    icon = 2;

                    break;
                case "STATE_STOP":
                    icon = 3;

                    break;
                default:
                    break;
            }

            // Stopped and unknown states show no icon.
            switch (icon) {
                case 0:
                    stateIcon.setVisibility(View.VISIBLE);
                    stateIcon.setImageResource(R.drawable.ic_play_arrow_black_36dp);
                    break;
                case 1:
                    stateIcon.setVisibility(View.VISIBLE);
                    stateIcon.setImageResource(R.drawable.ic_pause_black_36dp);
                    break;
                case 2:
                    stateIcon.setVisibility(View.VISIBLE);
                    stateIcon.setImageResource(R.drawable.ic_report_black);
                    break;

                default:
                    stateIcon.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Titles longer than 20 characters are cut to their first 20 plus "..."; a 25-character
         * title shows 20 characters and the dots, and one of 20 or fewer shows whole. The URL is
         * appended after " - ", and the time text comes from the track's progress.
         */
        public void bind(PlaybackState track, int position) {
            this.track = track;
            this.position = position;

            String displayTitle = track.getTitle().length() > 20 ?
                    track.getTitle().substring(0,
                            Math.min(track.getTitle().length(), 20))
                            + "..." : track.getTitle();

            nameView.setText(displayTitle + " - " + track.getUrl());
            timeView.setText(TextFormatter.format(ViewUtils.formatDuration(track.getProgress())));
            updateStateIcon();

            // Any mode other than these two leaves the panel visibility as it was left by the
            // previous bind of this reused view.
            switch (track.getMode()) {
                case "NORMAL":
                    editPanel.setVisibility(View.GONE);
                    break;
                case "EDIT":
                    editPanel.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Only tracks whose artist equals the media type react. Every tap first clears edit mode;
         * if the tapped row was one of the editing rows, the tap only closes its panel. Otherwise
         * the service's current playlist and index are set before PlaybackService is started with
         * the PLAYCURRENT action.
         */
        @Override
        public void onClick(View v) {
            logger.debug( "onClick... " + position);

            if (isMusicTrack(track)) {
                List<Integer> editPositions = getPlayListAdapter().getEditingPositions();

                getPlayListAdapter().resetModes(null);

                if (!editPositions.isEmpty() && editPositions.indexOf(position) != -1) {
                    return;
                }

                Intent intent = new Intent(getActivity(), PlaybackService.class);
                PlaylistService.getInstance().setCurrentPlaylist(getPlaybackListId(), position);

                intent.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
                getActivity().startService(intent);
            }
        }

        /**
         * Resetting all rows first keeps at most one row in edit mode. Returning true marks the
         * long press as consumed, so the card's click does not also fire.
         */
        @Override
        public boolean onLongClick(View view) {
            logger.debug( "onLongClick... " + position);

            getPlayListAdapter().resetModes(null);
            track.setMode("EDIT");
            getPlayListAdapter().notifyItemChanged(position);
            return true;
        }

    }

    /**
     * Wraps the list it is given, with no copy, so row modes and states are set on the same
     * PlaybackState objects the service returned.
     */
    public class PlayListAdapter extends RecyclerView.Adapter<PlayListViewHolder> {

        List<PlaybackState> items = new ArrayList<>();

        public PlayListAdapter(List<PlaybackState> datas) {
            this.items = datas;
        }

        private PlaybackState getItem(int position) {
            return items.get(position);
        }

        /**
         * Any state other than "STATE_STOP" counts, including pause, error and a null state,
         * because the comparison is called on the constant.
         */
        public List<Integer> getPlayingPositions() {
            List<Integer> out = new ArrayList<>();

            for (int pos = 0; pos < getItemCount(); pos++)
                if (!"STATE_STOP".equals(getItem(pos).getState()))
                    out.add(pos);

            return out;
        }

        /**
         * Any mode other than "NORMAL" counts, a null mode included.
         */
        public List<Integer> getEditingPositions() {
            List<Integer> out = new ArrayList<>();

            for (int pos = 0; pos < getItemCount(); pos++)
                if (!"NORMAL".equals(getItem(pos).getMode())) {
                    out.add(pos);
                    logger.debug( "position000: " + pos);

                }

            return out;
        }


        // Stops every playing row except the given one; rows in error keep their state.
        public void stopOthers(Integer doNotStopId) {
            for (Integer position : getPlayingPositions()) {
                // The Integer is compared with equals, so a boxed int from setTrackState matches
                // by value; null excludes no row, and -1 matches none, so every non-error row is
                // stopped.
                if (doNotStopId != null && doNotStopId.equals(position))
                    continue;

                if (getPlayListAdapter().getItem(position).getState().equals("STATE_ERROR"))
                    continue;

                getItem(position).setState("STATE_STOP");
                notifyItemChanged(position);
            }
        }

        /**
         * Every caller in this class passes null, so every editing row returns to "NORMAL" and is
         * redrawn.
         */
        public void resetModes(Integer doNotModeId) {
            for (Integer position : getEditingPositions()) {
                if (doNotModeId != null && doNotModeId.equals(position))
                    continue;

                getItem(position).setMode("NORMAL");
                notifyItemChanged(position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public PlayListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.jm_row_playlist_items, viewGroup, false);
            return new PlayListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlayListViewHolder myViewHolder, int i) {
            // The adapter index is handed to the holder, and it becomes the position its buttons
            // act on.
            myViewHolder.bind(getItem(i), i);
        }
    }

    /**
     * Other rows are stopped first, then only the given row gets the new state. Its icon changes
     * at once only if its holder is on screen; otherwise the state appears at the next bind. With
     * -1, the missing-extra default, only the stopping happens.
     */
    public void setTrackState(String state, int position) {
        getPlayListAdapter().stopOthers(position);

        if (position != -1) {
            getPlayListAdapter().getItem(position).setState(state);
            PlayListViewHolder localView = (PlayListViewHolder) playListView.findViewHolderForAdapterPosition(position);
            if (localView != null)
                localView.updateStateIcon();
        }
    }

    /**
     * Compares the track's artist field with the media type.
     */
    public boolean isMusicTrack(PlaybackState track) {
        return track.getArtist().equals(getMediaType());
    }

    /**
     * The row is marked only when the service's current playlist is this one and its current item
     * is a music track; otherwise every non-error row is stopped. Any exception, such as a call
     * before the adapter exists, is logged and swallowed.
     */
    public void onPlaybackError(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState track = playlistService.getCurrentItem();

            if (playlistService.getCurrentIndex() == getPlaybackListId() && isMusicTrack(track)) {
                setTrackState("STATE_ERROR", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getPlayListAdapter().stopOthers(null);
            }

        } catch (Exception e) {
            logger.error("unable to notify error");
        }
    }

    /**
     * Same flow as onPlaybackError, with "STATE_PAUSE" set on the row from TRACK_INDEX.
     */
    public void onPlaybackPause(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState track = playlistService.getCurrentItem();

            if (playlistService.getCurrentIndex() == getPlaybackListId() && isMusicTrack(track)) {
                int position = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);

                setTrackState("STATE_PAUSE", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getPlayListAdapter().stopOthers(null);
            }

        } catch (Exception e) {
            logger.error("unable to notify pause");
        }
    }

    /**
     * Same flow, marking the row from TRACK_INDEX as playing.
     */
    public void onPlaybackStart(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState track = playlistService.getCurrentItem();

            if (playlistService.getCurrentIndex() == getPlaybackListId() && isMusicTrack(track)) {
                setTrackState("STATE_PLAY", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getPlayListAdapter().stopOthers(null);
            }

        } catch (Exception e) {
            logger.error("unable to notify start");
        }
    }

    /**
     * Same flow, marking the row from TRACK_INDEX as stopped.
     */
    public void onPlaybackStop(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState track = playlistService.getCurrentItem();

            if (playlistService.getCurrentIndex() == getPlaybackListId() && isMusicTrack(track)) {
                setTrackState("STATE_STOP", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getPlayListAdapter().stopOthers(null);
            }

        } catch (Exception e) {
            logger.error("unable to notify stop");
        }
    }

    /**
     * The state is derived from the extras before the same flow runs.
     */
    public void onPlaybackUpdate(Intent intent) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState track = playlistService.getCurrentItem();

            if (playlistService.getCurrentIndex() == getPlaybackListId() && isMusicTrack(track)) {
                String state = null;

                int position = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
                boolean playing = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false);

                if (playing)
                    state = "STATE_PLAY";
                else {
                    // When not playing, a positive POSITION means paused and 0 means stopped; for
                    // example, POSITION 1500 gives "STATE_PAUSE", and a missing POSITION defaults
                    // to 0 and gives "STATE_STOP".
                    state = position > 0
                            ? "STATE_PAUSE"
                            : "STATE_STOP";
                }

                setTrackState(state, intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
            } else {
                getPlayListAdapter().stopOthers(null);
            }
        } catch (Exception e) {
            logger.error("unable to notify update");
        }
    }

    /**
     * Redraws, leaves edit mode (the result of isRefreshable is ignored), then sorts the service's
     * playlist if it exists; the sorted order is shown when onResume rebuilds the adapter.
     */
    @Override
    public void onPause() {
        refreshList();
        super.onPause();

        isRefreshable();

        if (PlaylistService.getInstance().getPlaylist(getPlaybackListId()) != null)
            PlaylistService.getInstance().sortPlaylist(getPlaybackListId());

    }

    @Override
    public void onResume() {
        // updateList runs before the STATUS request so the adapter exists for the onPlayback
        // handlers, which all go through getPlayListAdapter.
        super.onResume();

        updateList();

        Intent intent = new Intent(getActivity(), PlaybackService.class);

        intent.setAction("net.melsafen.jhub.jmediahub.STATUS");
        getActivity().startService(intent);
    }

}
