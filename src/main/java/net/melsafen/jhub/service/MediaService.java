/*
 * Manages locally stored media: it finds contents, tracks and covers by example through catalog
 * objects, checks whether track files exist on disk, and deletes music or movie contents with
 * their tracks. Deleting a content walks its tracks from findTracks, removing each from the local
 * track store and DownloadManager and deleting its file, then deletes the content record. The bulk
 * deletes repeat this for every content of a type and then clear the remaining files through
 * FileStorage, summing the counts FileStorage reports. A shared instance comes from getInstance,
 * though the constructor is public too.
 */
package net.melsafen.jhub.service;

import java.io.File;
import java.util.List;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.types.AuthorCatalog;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.CoverCatalog;
import net.melsafen.jhub.content.types.DrmCatalog;
import net.melsafen.jhub.content.types.TrackDao;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.FileStorage;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;

public class MediaService {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MediaService instance;

    public static MediaService getInstance() {
        if (instance == null)
            instance = new MediaService();
        return instance;
    }

    private DrmCatalog localTrackStore;
    private CoverCatalog coverStore;
    private TrackDao trackStore;
    private ContentCatalog contentStore;

    public MediaService() {
        LoggerFactory.getInstance().getLogger("JMediaService");

        localTrackStore = new DrmCatalog();
        new AuthorCatalog();
        coverStore = new CoverCatalog();
        trackStore = new TrackDao();
        contentStore = new ContentCatalog();
    }



    /**
     * Also removes each content from PlaylistService, which deleteMovies does not do.
     */
    public int deleteMusic() {
        int count = 0;
        List<Content> contents = findContents(new String[]{"MUSIC"}, null, null);
        for (Content content : contents) {
            count += deleteMusicContent(content);
            PlaylistService.getInstance().removeContent(content);
        }
        count += FileStorage.deleteMusicFiles();
        return count;
    }

    /**
     * The count sums only what FileStorage.delete returns per track; the record deletions add
     * nothing to it.
     */
    public int deleteMusicContent(Content content) {
        int count = 0;
        for (Track track : findTracks(content)) {
            localTrackStore.deleteByUuid(track.getUuid());
            DownloadManager.getInstance().remove(track.getUuid());
            count += FileStorage.delete(FileStorage.getMusicFile(track), true);
        }
        contentStore.delete3(content);
        return count;
    }

    /**
     * A null or empty name skips the name filter and queries a new ContentCatalog; otherwise the
     * normalized name is wrapped in % wildcards, so "abc" becomes "%abc%" if normalize leaves it
     * unchanged. Order null or "CON_NAME" passes true as the last argument, any other order passes
     * false.
     */
    public List<Content> findContents(String[] types, String name, String order) {
        List<Content> listItems;
        if (name == null || name.length() == 0) {
            if (order == null || order.equals("CON_NAME"))
                listItems = new ContentCatalog().findByTypesOrdered(types, order, true);
            else
                listItems = new ContentCatalog().findByTypesOrdered(types, order, false);
        } else {
            if (order == null || order.equals("CON_NAME"))
                listItems = contentStore.findByTypesNamedOrdered(types, order, "%" + TextFormatter.normalize(name) + "%", true);
            else
                listItems = contentStore.findByTypesNamedOrdered(types, order, "%" + TextFormatter.normalize(name) + "%", false);
        }
        return listItems;
    }

    /**
     * Returns null both when nothing matches and when more than one content matches.
     */
    public Content findMusic(long itemUuid) {
        Content content = new Content();
        content.setUuid(itemUuid);
        content.setType("MUSIC");
        List<Content> contentList = contentStore.findByExample(content);
        if (contentList != null && contentList.size() == 1)
            return contentList.get(0);
        return null;
    }

    public Track findTrack(Long trackUuid) {
        Track trackExample = new Track();
        trackExample.setUuid(trackUuid);
        List<Track> trackList = trackStore.findByExample(trackExample);
        if (trackList != null && trackList.size() == 1)
            return trackList.get(0);
        return null;
    }

    /**
     * True if either path exists; the second path is built only when the first is missing.
     */
    public boolean hasFile(Long itemUuid, Long trackUuid, String dataFormat) {
        File file = FileStorage.getTrackFile(itemUuid,
                trackUuid, dataFormat);
        // fall back to the second storage location
        if (!file.exists()) {
            file = FileStorage.getTrackFileByUuid(trackUuid, dataFormat);
        }
        return file.exists();
    }

    /**
     * Needs track.getContent() to be non-null, since its uuid builds the first path.
     */
    public boolean hasTrackFile(Track track) {
        File file = FileStorage.getTrackFile(track.getContent().getUuid(),
                track.getUuid(), track.getDataFormat());
        if (!file.exists()) {
            file = FileStorage.getTrackFileByUuid(track.getUuid(),
                    track.getDataFormat());
        }
        return file.exists();
    }

    /**
     * Unlike deleteMusic, contents are not removed from PlaylistService.
     */
    public int deleteMovies() {
        int count = 0;
        List<Content> contents = findContents(new String[] { "MOVIE" },
                null, null);
        for (Content content : contents) {
            count += deleteMovieContent(content);
        }
        count += FileStorage.deleteMovieFiles();
        return count;
    }

    /**
     * Same steps as deleteMusicContent, but each track's file comes from getMovieFile.
     */
    public int deleteMovieContent(Content movie) {
        int count = 0;
        for (Track track : findTracks(movie)) {
            localTrackStore.deleteByUuid(track.getUuid());
            DownloadManager.getInstance().remove(track.getUuid());
            count += FileStorage.delete(FileStorage.getMovieFile(track), true);
        }
        contentStore.delete3(movie);
        return count;
    }

    /**
     * Returns null unless exactly one content of type ABOOK has this uuid.
     */
    public Content findAudiobook(long itemUuid) {
        Content content = new Content();
        content.setUuid(itemUuid);
        content.setType("ABOOK");
        List<Content> contentList = contentStore.findByExample(content);
        if (contentList != null && contentList.size() == 1)
            return contentList.get(0);
        return null;
    }

    /**
     * No type restriction, and unlike the other finders it returns the first match when several
     * exist; null only for a null or empty result.
     */
    public Content findContent(long itemUuid) {
        Content content = new Content();
        content.setUuid(itemUuid);
        List<Content> contentList = contentStore.findByExample(content);
        if (contentList == null || contentList.size() == 0)
            return null;
        return contentList.get(0);
    }

    /**
     * Returns null unless exactly one cover is linked to the content.
     */
    public Cover findCover(Content content) {
        Cover coverExample = new Cover();
        coverExample.setContent(content);
        List<Cover> coverList = coverStore.findByExample(coverExample);
        if (coverList != null && coverList.size() == 1)
            return coverList.get(0);
        return null;
    }

    /**
     * The result is returned as is, without the size check the single-result finders apply.
     */
    public List<Track> findTracks(Content content) {
        Track trackExample = new Track();
        trackExample.setContent(content);
        return trackStore.findByExample(trackExample);
    }

    /**
     * Returns null unless exactly one MOVIE content has this uuid.
     */
    public Content findMovie(long itemUuid) {
        Content content = new Content();
        content.setUuid(itemUuid);
        content.setType("MOVIE");
        List<Content> contentList = contentStore.findByExample(content);
        if (contentList != null && contentList.size() == 1)
            return contentList.get(0);
        return null;
    }

}
