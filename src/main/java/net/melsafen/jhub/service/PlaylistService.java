/*
 * Keeps the audio playlists read from .jvpl files in memory, together with one unsaved temporary
 * playlist, and tracks which playlist and item are current. load reads every file, makes sure a
 * repeat playlist exists for MUSIC and for ABOOK, sorts repeat playlists to the front, and
 * rebuilds per-type lists that map a type-local position to a position in playlists. currentIndex
 * selects the current playlist, with -1 meaning the temporary one; the navigation methods step
 * through its items and skip those isPlayableAt rejects. Removing items or playlists keeps
 * currentIndex aligned and can stop playback through PlaybackService.
 */
package net.melsafen.jhub.service;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.JHubRuntimeException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.BroadcastHelper;

public class PlaylistService {

    private List<PlayList> playlists;
    /**
     * Positions in playlists of the MUSIC playlists, in list order; getTypeIndex reads it, and it
     * is rebuilt after every change to playlists.
     */
    private List<Integer> musicIndexes;
    /**
     * Positions in playlists of the ABOOK playlists, built the same way.
     */
    private List<Integer> abookIndexes;
    /**
     * Playlist used whenever currentIndex or a playlist argument is -1; setTemporaryPlaylist
     * replaces it, and it is never added to playlists.
     */
    private PlayList tempPlaylist;
    /**
     * Index into playlists of the current playlist, or -1 for tempPlaylist.
     */
    private int currentIndex = 0;

    private static PlaylistService instance;

    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("PlayListService");

    private PlaylistService() {
        load();
    }

    public static PlaylistService getInstance() {

        // A later call that finds no playlists loaded reads the files again.
        if (instance == null) {
            instance = new PlaylistService();
        } else if (instance.getPlaylists().size() == 0) {
            instance.load();
        }
        return instance;
    }

    /**
     * Items whose cost is null or 0 are available; priced items are available only when paid is
     * true. A cost below zero fails both checks and gives false.
     */
    private boolean isAvailable(PlaybackState item) {
        Content c = MediaService.getInstance().findContent(item.getUuid());
        SonContent son = c.getSonContentObject();
        if (son.getCost() == null || son.getCost() == 0) return true;
        if (son.getCost() > 0 && son.getPaid() != null && son.getPaid()) return true;
        return false;
    }

    /**
     * An item counts when ContentSyncTask reports a subscription for its mode; any mode other than
     * MUSIC or ABOOK gives false.
     */
    private boolean isAudioType(PlaybackState item) {
        if (item.getMode().equals("MUSIC")) {
            return ContentSyncTask.isSubscribedTo("MUSIC");
        } else if (item.getMode().equals("ABOOK")) {
            return ContentSyncTask.isSubscribedTo("ABOOK");
        }
        return false;
    }

    /**
     * Item i of the current playlist is playable if any of three checks passes, tried in this
     * order: subscription, downloaded mp3, then free or paid content. getItem uses
     * getCurrentIndex, so when it is -1 the item comes from tempPlaylist.
     */
    private boolean isPlayableAt(int i) {
        PlaybackState item = getItem(getCurrentIndex(), i);
        return isAudioType(item) || isFileDownloaded(item) || isAvailable(item);
    }

    private void load() {
        try {
            loadPlaylists();

            // If no repeat MUSIC playlist was read from disk, one is created with a fixed display
            // name, saved and added.
            boolean playlistExist = false;
            for (PlayList f : playlists) {
                if (f.repeat && f.getType().equals("MUSIC")) {
                    playlistExist = true;
                    break;
                }
            }
            if (!playlistExist) {
                PlayList tmp = new PlayList(true, "MUSIC", "پیش فرض");
                tmp.save();
                playlists.add(tmp);
            }

            // The same guarantee for ABOOK.
            playlistExist = false;
            for (PlayList f : playlists) {
                if (f.repeat && f.getType().equals("ABOOK")) {
                    playlistExist = true;
                    break;
                }
            }

            if (!playlistExist) {
                PlayList tmp = new PlayList(true, "ABOOK", "پیش فرض");
                tmp.save();
                playlists.add(tmp);
            }

            // Comparing rhs.repeat to lhs.repeat puts repeat playlists first, so index 0 holds a
            // repeat playlist, which deletePlaylist relies on. Collections.sort is stable, so each
            // group keeps the order in which it was read.
            Collections.sort(playlists, new Comparator<PlayList>() {
                @Override
                public int compare(PlayList lhs, PlayList rhs) {
                    return Boolean.valueOf(rhs.repeat).compareTo(lhs.repeat);
                }
            });

            // Any earlier temporary playlist is replaced by an empty one built with a null type
            // and -1.
            tempPlaylist = new PlayList(null, Long.valueOf(-1));
            rebuildIndexes();
        } catch (JHubRuntimeException e) {
            // loading stops here; the service keeps what was read so far
        }
    }

    /**
     * Example: types [MUSIC, ABOOK, MUSIC] give musicIndexes [0, 2] and abookIndexes [1].
     * Playlists of any other type appear in neither list.
     */
    private void rebuildIndexes() {
        musicIndexes = new ArrayList<Integer>();
        abookIndexes = new ArrayList<Integer>();
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).getType().equals("MUSIC")) musicIndexes.add(i);
            else if (playlists.get(i).getType().equals("ABOOK")) abookIndexes.add(i);
        }
    }

    private void loadPlaylists() {
        // Starts from an empty list. When listPlaylistFiles returns null, the list stays empty.
        playlists = new ArrayList<PlayList>();

        File[] listOfFiles = listPlaylistFiles();

        if (listOfFiles != null) for (File file : listOfFiles) {
            PlayList pl = new PlayList();
            // Each file is loaded by its name with the extension removed; files whose load returns
            // false are skipped.
            if (pl.load(file.getName().replaceAll(".jvpl", "")))
                playlists.add(pl);
        }
    }

    /**
     * Maps the k-th playlist of a type to its position in playlists. A null or unknown type, a
     * null k or an out-of-range k all end in -1, because the exception is caught.
     */
    public Integer getTypeIndex(String type, Integer k) {
        try {
            switch (type) {
                case "MUSIC":
                    return musicIndexes.get(k);
                case "ABOOK":
                    return abookIndexes.get(k);
            }
        } catch (Exception ex) {
            //ignore
        }

        return -1;
    }

    public void sortPlaylist(int pos) {
        // Saves the playlist at pos and does no reordering of its own.
        getPlaylist(pos).save();
    }

    public List<PlayList> getPlaylistsOfType(String type) {
        List<PlayList> result = new ArrayList<PlayList>();

        for (PlayList pl : playlists) {
            if (pl.getType().equals(type)) {
                result.add(pl);
            }
        }

        return result;
    }

    public PlayList getCurrentPlaylist() {
        // For any value other than -1, getPlaylist is used, and it returns null for an index
        // outside playlists.
        if(currentIndex == -1) return tempPlaylist;
        return getPlaylist(currentIndex);
    }

    public PlaybackState getCurrentItem() {
        return getCurrentPlaylist().getCurrent();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentItemIndex() {
        return getCurrentPlaylist().getTrackIndex();
    }

    public Uri getCurrentUri() {
        PlaybackState current = getCurrentItem();
        // The path is the music root, then a folder named by the uuid, then a file named by the
        // duration value with .mp3, e.g. uuid 42 and duration 7 end in "/42/7.mp3".
        // isFileDownloaded checks the same uuid and duration pair.
        return Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath()
                + FileStorage.getMusicRootPath() + "/" + current.getUuid() + "/" + current.getDuration() + ".mp3");
    }

    public PlaybackState getNextItem() {
        return moveToNext();
    }

    public PlaybackState getPreviousItem() {
        return moveToPrevious();
    }

    public void setCurrentItem(int i) {
        try {
            // Clears the paused flag on every saved playlist and then sets it on the current one;
            // tempPlaylist is not in the loop. Failures are logged, not thrown.
            for (PlayList pl : playlists) pl.setPaused(false);
            getCurrentPlaylist().setPaused(true);
            getCurrentPlaylist().setPosition(i);
        } catch (Exception ex) {
            log.error("setCurrentPlayListItem", ex);
        }
    }

    public void setCurrentPlaylist(int k, int i) {
        try {
            // currentIndex is switched before the rest runs, so it stays at k even if a later step
            // fails.
            currentIndex = k;
            for (PlayList pl : playlists) pl.setPaused(false);
            getCurrentPlaylist().setPaused(true);
            getCurrentPlaylist().setPosition(i);
        } catch (Exception ex) {
            log.error("setCurrentPlayList", ex);
        }
    }

    public boolean isEmpty() {
        try {
            // A null current playlist throws inside the try and is also reported as empty.
            return getPlaylists() == null || getPlaylists().size() == 0 || getItems(currentIndex).isEmpty();
        } catch (Exception e) {
            return true;
        }
    }

    public void removeContent(Content c) {

        // Walks playlists from last to first and, within each one, removes the matched indexes
        // from highest to lowest. This way neither removing an item nor removing a playlist that
        // became empty shifts an index still to be visited.
        for (int i = getPlaylists().size() - 1; i >= 0; i--) {
            List<Integer> deleteIndexes = new ArrayList<>();
            for (int j = 0; j < getItems(i).size(); j++) {
                PlaybackState state = getItem(i, j);
                if (state.getUuid().equals(c.getUuid())) {
                    deleteIndexes.add(j);
                }
            }
            Collections.reverse(deleteIndexes);
            for (Integer k : deleteIndexes) {
                removeItem(i, k, true);
            }
        }

        // deletePlaylist(-1) only acts when the temporary playlist is current: it switches to
        // playlist 0 and stops playback.
        if(tempPlaylist.getFileName().equals(String.valueOf(c.getUuid()))) {
            deletePlaylist(-1);
        }
    }

    public void moveItemDown(int i, int index) {
        getPlaylist(i).moveDown(index);
    }

    public void moveItemUp(int k, int i) {
        getPlaylist(k).moveUp(i);
    }

    public List<PlaybackState> getItems(int i) {
        return getPlaylist(i).getItems();
    }

    public PlaybackState getItem(int k, int i) {
        return getPlaylist(k).getItems().get(i);
    }

    public void setTemporaryPlaylist(List<Track> tracks, String type, Long circNumber) {
        // The new temporary playlist is neither saved nor added to playlists.
        tempPlaylist = new PlayList(type, circNumber);

        for (Track track : tracks) {
            tempPlaylist.addTrack(track, type);
        }
    }

    public void createPlaylist(List<PlaybackState> states, String type, String name) {
        PlayList pl = new PlayList(type, name.trim());

        // Each state is copied into a new PlaybackState with repeat forced to false, so the new
        // playlist holds its own objects; the playlist is saved before it is added.
        for (PlaybackState state : states) {
            PlaybackState newState = new PlaybackState();
            newState.setPosition(state.getPosition());
            newState.setRepeat(false);
            newState.setArtist(state.getArtist());
            newState.setUrl(state.getUrl());
            newState.setDuration(state.getDuration());
            newState.setProgress(state.getProgress());
            newState.setUuid(state.getUuid());
            newState.setMode(state.getMode());
            newState.setStartTime(state.getStartTime());
            newState.setTitle(state.getTitle());

            pl.getItems().add(newState);
        }

        pl.save();

        addPlaylist(pl);
    }

    private File[] listPlaylistFiles() {
        File[] result = FileStorage.getPlaylistDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
                // Accepts regular files whose names end in .jvpl; listFiles gives null when the
                // directory cannot be listed.
                return path.getName().endsWith(".jvpl")
                        && path.isFile();
            }
        });
        return result;
    }

    public String getPlaylistName(int k) {
        return getPlaylist(k).getFileName();
    }

    public void addPlaylist(PlayList pl) {
        // Rebuilding the index lists lets getTypeIndex see the new playlist.
        playlists.add(pl);
        rebuildIndexes();
    }

    public boolean hasCurrentPlaylist() {
        return getCurrentPlaylist() != null;
    }

    public boolean isInPlaylist(int k, String title) {
        return getPlaylist(k).rename(title);
    }

    public void addTrack(Track track, String type, int i) {
        getPlaylist(i).addTrack(track, type);
    }

    public void createPlaylistFromTracks(List<Track> tracks, String type, String name) {
        PlayList pl = new PlayList(type, name.trim());

        for (Track track : tracks)
            pl.addTrack(track, type);

        pl.save();

        addPlaylist(pl);
    }

    public PlayList getPlaylist(int k) {
        try {
            // -1 gives tempPlaylist; an index outside playlists is caught and returns null.
            if(k != -1) return playlists.get(k);
            else return tempPlaylist;
        } catch (Exception e) {
            return null;
        }
    }

    public List<PlayList> getPlaylists() {
        return playlists;
    }

    /**
     * Scans forward from the item after the current one until isPlayableAt accepts one, then makes
     * it current and returns it. It returns null when the playlist reports isLast or when no later
     * item is playable. Example: at item 2, with item 3 rejected and item 4 accepted, the position
     * becomes 4.
     */
    public PlaybackState moveToNext() {
        if (getCurrentPlaylist().isLast()) return null;

        int tmpIndex = getCurrentItemIndex() + 1;
        while (tmpIndex >= getCurrentPlaylist().getItems().size()) {
            return null;
        }
        while (!isPlayableAt(tmpIndex)) {
            tmpIndex++;
            if (tmpIndex >= getCurrentPlaylist().getItems().size()) {
                return null;
            }
        }
        setCurrentItem(tmpIndex);
        return getItem(getCurrentIndex(), tmpIndex);
    }

    /**
     * Mirror of moveToNext, scanning backward toward index 0 and returning null at isFirst or when
     * no earlier item is playable.
     */
    public PlaybackState moveToPrevious() {
        if (getCurrentPlaylist().isFirst()) return null;

        int tmpIndex = getCurrentItemIndex() - 1;
        while (tmpIndex < 0) {
            return null;
        }
        while (!isPlayableAt(tmpIndex)) {
            tmpIndex--;
            if (tmpIndex < 0) {
                return null;
            }
        }
        setCurrentItem(tmpIndex);
        return getItem(getCurrentIndex(), tmpIndex);
    }

    /**
     * Runs the same forward scan as moveToNext but leaves the position unchanged.
     */
    public boolean hasNext() {
        if (getCurrentPlaylist().isLast()) return false;

        int tmpIndex = getCurrentItemIndex() + 1;
        while (tmpIndex >= getCurrentPlaylist().getItems().size()) {
            return false;
        }
        while (!isPlayableAt(tmpIndex)) {
            tmpIndex++;
            if (tmpIndex >= getCurrentPlaylist().getItems().size()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the same backward scan as moveToPrevious but leaves the position unchanged.
     */
    public boolean hasPrevious() {
        if (getCurrentPlaylist().isFirst()) return false;

        int tmpIndex = getCurrentItemIndex() - 1;
        while (tmpIndex < 0) {
            return false;
        }
        while (!isPlayableAt(tmpIndex)) {
            tmpIndex--;
            if (tmpIndex < 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isAtEnd() {
        // isLast is checked first, so the scan in hasNext runs only when it returns false.
        return getCurrentPlaylist().isLast() || !hasNext();
    }

    public boolean isAtStart() {
        return getCurrentPlaylist().isFirst() || !hasPrevious();
    }

    public boolean isFileDownloaded(PlaybackState item) {
        if (MediaService.getInstance().hasFile(item.getUuid(), item.getDuration(), "mp3")) {
            return true;
        } else return false;
    }

    public boolean isCurrentFileDownloaded() {
        PlaybackState current = getCurrentItem();
        if (MediaService.getInstance().hasFile(current.getUuid(), current.getDuration(), "mp3")) {
            return true;
        } else return false;
    }

    /**
     * If the removed item is the current item of the current playlist, playback stops and playlist
     * 0 becomes current before the removal. Afterwards, when b is true and the playlist is not a
     * repeat playlist and is now empty, the playlist is deleted and a refreshSlidingTabView
     * broadcast is sent.
     */
    public void removeItem(int i, int deleteIndex, boolean b) {
        if(getCurrentIndex() == i  && getCurrentItemIndex() == deleteIndex) {
            if(PlaybackService.getInstance() != null)
                PlaybackService.getInstance().stopPlayback(true);
            currentIndex = 0;
        }
        getPlaylist(i).removeItem(deleteIndex);
        if(!getPlaylist(i).repeat && getItems(i).size() == 0 && b) {
            deletePlaylist(i);
            BroadcastHelper.sendBroadcast("refreshSlidingTabView");
        }
    }

    public void deletePlaylist(int i) {
        // Index 0 holds a repeat playlist after load's sort.
        if (i == 0) throw new IndexOutOfBoundsException("playlist default cannot delete!");
        // Deleting the current playlist stops playback and selects item 0 of playlist 0; for -1
        // nothing more happens, since tempPlaylist is not in playlists.
        if(i == currentIndex) {
            currentIndex = 0;
            if(PlaybackService.getInstance() != null)
                PlaybackService.getInstance().stopPlayback(true);

            setCurrentPlaylist(currentIndex, 0);
        }
        if(i != -1) {
            getPlaylist(i).delete();
            playlists.remove(i);
            // currentIndex is shifted down when the deleted playlist came before it, so it still
            // names the same playlist, e.g. current 3 becomes 2 after deleting 1.
            if (i < currentIndex) currentIndex--;
            rebuildIndexes();
        }
    }
}
