/*
 * Mirrors store items parsed into SonContent (audiobooks, music and movies) into local Content,
 * Track and Cover records, creating each record when a lookup finds none and updating it
 * otherwise. Each sync method upserts the Content, reads it back through MediaService so tracks
 * attach to the stored record, upserts every track, then passes the content and a type-specific
 * cover URL to StoreService.updateContent. The move methods rename a downloaded file to the path
 * FileStorage builds from the stored track, so the track must already be synced.
 */
package net.melsafen.jhub.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.CoverCatalog;
import net.melsafen.jhub.content.types.TrackDao;
import net.melsafen.jhub.exception.NetworkException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.jstore.service.StoreService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.FileStorage;

public class ContentSyncer {

	/**
	 * Creates and updates go through these DAOs, while the sync methods do their lookups through
	 * MediaService.
	 */
	private ContentCatalog contentDao = new ContentCatalog();
	private CoverCatalog coverDao = new CoverCatalog();
	private TrackDao trackDao = new TrackDao();

	/**
	 * Audio tracks get the fixed type and format "Q_mp3" whatever the JSON says; moveAudioFile
	 * later uses this format to build the file path. The whole track JSON is kept as the data blob
	 * and the install date is the current time in epoch milliseconds.
	 */
	private void fillTrack(Content content, SonContent trackJson, Track track) {
		track.setUuid(trackJson.getUuid());
		track.setTitle(trackJson.getTitle());
		track.setLength(trackJson.getDuration());
		track.setInstallDate(new Date().getTime());
		track.setType("Q_mp3");
		track.setDataFormat("Q_mp3");
		track.setContent(content);
		track.setData(JSonService.gson().toJson(trackJson));
	}

	/**
	 * The producer must be present because its title becomes the publisher. The data blob is the
	 * serialized result of copyContent, not the incoming object.
	 */
	private void fillContent(SonContent contentJson, Content content, String type) {
		content.setUuid(contentJson.getUuid());
		content.setType(type);
		content.setName(contentJson.getTitle());
		content.setPublisher(contentJson.getProducer().getTitle());
		content.setInstallDate(new Date().getTime());
		content.setPublishDate(contentJson.getPublishDate());
		content.setData(JSonService.gson().toJson(copyContent(contentJson)));
	}

	/**
	 * Unlike fillTrack, this also records the size and uses the JSON version name as both type and
	 * data format.
	 */
	private void fillMovieTrack(Content content, SonContent trackJson, Track track) {
		track.setUuid(trackJson.getUuid());
		track.setTitle(trackJson.getTitle());
		track.setLength(trackJson.getDuration());
		track.setSize(trackJson.getSize());
		track.setInstallDate(new Date().getTime());
		track.setType(trackJson.getVersionName());
		track.setDataFormat(trackJson.getVersionName());
		track.setContent(content);
		track.setData(JSonService.gson().toJson(trackJson));
	}

	/**
	 * Builds a new SonContent holding only the listed fields, so anything else on the source is
	 * not carried into the stored blob.
	 */
	private SonContent copyContent(SonContent content) {
		SonContent copy = new SonContent();
		copy.setArticleId(content.getArticleId());
		copy.setAuthors(content.getAuthors());
		copy.setAuthor(content.getAuthor());
		copy.setDescription(content.getDescription());
		copy.setProducer(content.getProducer());
		copy.setPublishDate(content.getPublishDate());
		copy.setTitle(content.getTitle());
		copy.setTracks(content.getTracks());
		copy.setUuid(content.getUuid());
		// A missing cost is stored as 0.
		copy.setCost(content.getCost() != null ? content.getCost().longValue() : 0L);
		copy.setPaid(content.getPaid());
		// Permissions come from the signed-in account's trimmed name, or null when no account is
		// available.
		copy.setPermissions(AccountUtil.getAccount() != null ? AccountUtil.getAccount().name.trim() : null);
		copy.setPlus(content.getPlus());
		return copy;
	}

	/**
	 * The track found by id supplies the content uuid, track uuid and data format that make up the
	 * target path. Any failure, including a track that is not found, is rethrown as
	 * NetworkException.
	 */
	public void moveAudioFile(File file, long id) throws NetworkException {

		try {
			Track track = trackDao.findByUuid(id);
			// renameTo reports failure by returning false instead of throwing, so the false result
			// is turned into an exception for the catch below.
			if (!file.renameTo(FileStorage.getAudioFile(track.getContent().getUuid(), track.getUuid(), track.getDataFormat()))) {
				throw new IOException("failed to renam`e audio file!");
			}
		} catch (Exception e) {
			throw new NetworkException("Unable to make file for audio", e);
		}

	}

	/**
	 * Keeps at most one cover per content: an existing cover found by MediaService gets its bytes
	 * replaced instead of a second one being created.
	 */
	public void saveCover(Content content, byte[] coverBytes) {
		Cover cover = MediaService.getInstance().findCover(content);
		if (cover == null) {
			cover = new Cover();
			cover.setIconData(coverBytes);
			cover.setContent(content);
			coverDao.create3(cover);
		} else {
			cover.setIconData(coverBytes);
			coverDao.update3(cover);
		}
	}

	public void syncAbook(SonContent bookObject) {
		Content bookContent = MediaService.getInstance().findAudiobook(bookObject.getUuid().longValue());
		if (bookContent == null) {
			bookContent = new Content();
			fillContent(bookObject, bookContent, "ABOOK");
			contentDao.create3(bookContent);
		} else {
			fillContent(bookObject, bookContent, "ABOOK");
			contentDao.update3(bookContent);
		}
		// Reads the record back so tracks reference the content as stored rather than the
		// in-memory object; if it still cannot be found, tracks and the store update are skipped.
		bookContent = MediaService.getInstance().findAudiobook(bookObject.getUuid().longValue());
		if (bookContent == null)
			return;
		// Tracks are matched by uuid; local tracks missing from the JSON are left in place.
		for (SonContent trackObject : bookObject.getTracks()) {
			Track bookTrack = MediaService.getInstance().findTrack(trackObject.getUuid());
			if (bookTrack == null) {
				bookTrack = new Track();
				fillTrack(bookContent, trackObject, bookTrack);
				trackDao.create3(bookTrack);
			} else {
				fillTrack(bookContent, trackObject, bookTrack);
				trackDao.update3(bookTrack);
			}
		}

		// Runs only after all tracks are saved, so the store update sees the complete track set.
		StoreService.updateContent(bookContent, ServerUrls.coverUrl("ABOOK", bookContent.getUuid()));
	}

	/**
	 * FileStorage gets the whole track record here, not separate ids as in moveAudioFile.
	 */
	public void moveVideoFile(File file, long uuid) throws NetworkException {
		try {
			if (!file.renameTo(FileStorage.getVideoFile(trackDao.findByUuid(uuid)))) {
				throw new IOException("failed to rename video file!");
			}
		} catch (Exception e) {
			throw new NetworkException("Unable to make file for video", e);
		}
	}

	/**
	 * Same create-or-update, read-back and track loop as syncAbook, with type "MUSIC".
	 */
	public void syncMusic(SonContent musicObject) {
		Content musicContent = MediaService.getInstance().findMusic(musicObject.getUuid().longValue());
		if (musicContent == null) {
			musicContent = new Content();
			fillContent(musicObject, musicContent, "MUSIC");
			contentDao.create3(musicContent);
		} else {
			fillContent(musicObject, musicContent, "MUSIC");
			contentDao.update3(musicContent);
		}

		// If the read-back finds nothing, no tracks are synced and StoreService is not called.
		musicContent = MediaService.getInstance().findMusic(musicObject.getUuid().longValue());
		if (musicContent == null)
			return;
		for (SonContent trackObject : musicObject.getTracks()) {
			Track musicTrack = MediaService.getInstance().findTrack(trackObject.getUuid());
			if (musicTrack == null) {
				musicTrack = new Track();
				fillTrack(musicContent, trackObject, musicTrack);
				trackDao.create3(musicTrack);
			} else {
				fillTrack(musicContent, trackObject, musicTrack);
				trackDao.update3(musicTrack);
			}
		}

		StoreService.updateContent(musicContent, ServerUrls.coverUrl("MUSIC", musicContent.getUuid()));
	}

	/**
	 * Follows syncAbook, but sorts the versions and skips paid ones before saving tracks.
	 */
	public void syncMovie(SonContent movieObject) {
		Content movieContent = MediaService.getInstance().findMovie(movieObject.getUuid().longValue());
		if (movieContent == null) {
			movieContent = new Content();
			fillContent(movieObject, movieContent, "MOVIE");
			contentDao.create3(movieContent);
		} else {
			fillContent(movieObject, movieContent, "MOVIE");
			contentDao.update3(movieContent);
		}

		movieContent = MediaService.getInstance().findMovie(movieObject.getUuid().longValue());
		if (movieContent == null)
			return;

		// Sorts the incoming list in place, smallest size first, so new tracks are created in
		// ascending size order; for example sizes 700, 300 and 500 are stored as 300, 500 and 700.
		Collections.sort(movieObject.getTracks(), new Comparator<SonContent>() {
			@Override
			public int compare(SonContent o1, SonContent o2) {
				return o1.getSize().compareTo(o2.getSize());
			}
		});

		for (SonContent trackObject : movieObject.getTracks()) {
			// Paid versions get no local track; only the others are stored.
			if (trackObject.getPaid())
				continue;
			Track movieTrack = MediaService.getInstance().findTrack(trackObject.getUuid());
			if (movieTrack == null) {
				movieTrack = new Track();
				fillMovieTrack(movieContent, trackObject, movieTrack);
				trackDao.create3(movieTrack);
			} else {
				fillMovieTrack(movieContent, trackObject, movieTrack);
				trackDao.update3(movieTrack);
			}
		}

		StoreService.updateContent(movieContent, ServerUrls.coverUrl("MOVIE", movieContent.getUuid()));
	}

}
