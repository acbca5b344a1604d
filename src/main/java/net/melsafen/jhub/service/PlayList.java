/*
 * Keeps an ordered list of PlaybackState entries with a current index, backed by a binary file
 * that FileStorage finds by file name. addTrack and load fill the list. removeItem, moveUp and
 * moveDown edit it under a lock on the list and keep position on the same entry, and getCurrent
 * reads the entry at position. save writes the format that load reads, and refuses temporary or
 * deleted playlists.
 */
package net.melsafen.jhub.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.JHubRuntimeException;
import net.melsafen.jhub.service.FileStorage;
import app.download.logging.LoggerFactory;

public class PlayList implements Serializable {

	private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("PlayList");

	private String name;
	private String fileName;
	private List<PlaybackState> items;
	private int position;
	public boolean repeat;
	private boolean paused;
	private boolean temporary;
	private boolean deleted = false;

	public PlayList() {
		items = new ArrayList<>();
		position = 0;
	}
	
	public PlayList(String name, Long tsi) {
		this.fileName = String.valueOf(tsi);
		this.repeat = false;
		this.temporary = true;
		this.name = name;
		items = new ArrayList<>();
		position = 0;
	}
	
	public PlayList(String name, String fileName) {
		this.fileName = fileName;
		this.repeat = false;
		this.temporary = false;
		this.name = name;
		items = new ArrayList<>();
		position = 0;
	}
	
	public PlayList(Boolean repeat, String name, String fileName) {
		this.fileName = fileName;
		this.repeat = repeat;
		this.temporary = false;
		this.name = name;
		items = new ArrayList<>();
		position = 0;
	}

	public void delete() {
		FileStorage.getPlaylistFile(fileName).delete();
		deleted = true;
	}
	
	/**
	 * position moves back when the removed entry was at or before it: with position 3,
	 * removeItem(1) gives 2, and removing the current entry selects the one before it. Removing
	 * entry 0 while at 0 gives -1, which is clamped to 0.
	 */
	public void removeItem(int index) {
		synchronized (items) {
			items.remove(index);
			if (position >= index) {
				position--;
			}
			if (position < 0) {
				position = 0;
			}
		}
	}

	/**
	 * The slots are filled from the track as follows: url takes the title, duration the track
	 * uuid, progress the length, title the content name and position the content uuid. load looks
	 * the track and content up again by duration and position. startTime is a random long.
	 */
	public void addTrack(Track track, String artist) {
		Random random = new Random(System.currentTimeMillis());
		PlaybackState dd = new PlaybackState();
		dd.setStartTime(random.nextLong());
		dd.setRepeat(false);
		dd.setUrl(track.getTitle());
		dd.setDuration(track.getUuid());
		dd.setProgress(track.getLength());
		dd.setTitle(track.getContent().getName());
		dd.setPosition(track.getContent().getUuid());
		dd.setArtist(artist);
		items.add(dd);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Clears the list first, so a missing file or a version other than 3 leaves it empty and
	 * returns false. An IOException also deletes the file and marks the playlist deleted.
	 */
	public boolean load(String fileName) {
		this.fileName = fileName;
		items = new ArrayList<>();
		try {
			File file = FileStorage.getPlaylistFile(fileName);
			if (file.exists() == false) {
				logger.warn("no such a playlist file to load!");
				return false;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				DataInputStream dis = new DataInputStream(fis);
				int version = dis.readInt();
				int size = dis.readInt();
				switch (version) {
				case 3:
					name = dis.readUTF();
					repeat = dis.readBoolean();
					for (int i = 0; i < size; i++) {
						long startTime = dis.readLong();
						String url = dis.readUTF();
						long duration = dis.readLong();
						int progress = dis.readInt();
						String title = dis.readUTF();
						// This local shadows the position field, which is reset to 0 only after
						// the loop.
						long position = dis.readLong();
						Content smpl = MediaService.getInstance().findContent(position);
						// Entries whose content or track MediaService no longer finds are dropped.
						// Fewer than size entries can then load, and the next save writes the
						// shorter list.
						if (smpl == null) {
							continue;
						}
						if(MediaService.getInstance().findTrack(duration) == null)
							continue;
						PlaybackState dd = new PlaybackState();
						dd.setStartTime(startTime);
						dd.setRepeat(false);
						dd.setUrl(url);
						dd.setDuration(duration);
						dd.setProgress(progress);
						dd.setTitle(title);
						dd.setPosition(position);
						// artist is not stored in the file, so the content type refills it.
						dd.setArtist(smpl.getType());
						items.add(dd);
					}
					dis.close();
					if (items.size() > 0) {
						items.get(0).setRepeat(true);
					}
					position = 0;
					break;
				default:
					return false;
				}
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			return true;
		} catch (IOException e) {
			logger.error("failed loading playlist file " + fileName, e);
			try {
				delete();
			}
			catch(Exception ex) {}
			return false;
		}
	}

	public PlaybackState getCurrent() {
		if (position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	/**
	 * A call for the last index is ignored. Example: with A,B,C at position 1, moveDown(1) gives
	 * A,C,B at position 2, while moveDown(0) gives B,A,C at position 0.
	 */
	public void moveDown(int index) {
		synchronized (items) {
			if (index >= items.size() - 1) {
				return;
			}
			PlaybackState dd = items.remove(index);
			items.add(index + 1, dd);
			if (position == index) {
				position++;
			} else if (position == index + 1) {
				position--;
			}
		}
	}

	/**
	 * Returns false if the target file already exists. Only fileName changes; name keeps its
	 * value.
	 */
	public boolean rename(String name) {
		File oldFile = FileStorage.getPlaylistFile(fileName);
		File newFile = FileStorage.getPlaylistFile(name);
		if (newFile.exists()) {
			return false;
		} else {
			fileName = name;
			oldFile.renameTo(newFile);
			return true;
		}
	}

	public int getTrackIndex() {
		return position;
	}

	public void moveUp(int index) {
		synchronized (items) {
			if (index == 0) {
				return;
			}
			PlaybackState dd = items.remove(index);
			items.add(index - 1, dd);
			if (position == index) {
				position--;
			} else if (position == index - 1) {
				position++;
			}
		}
	}

	public List<PlaybackState> getItems() {
		return items;
	}

	public void setPosition(int i) {
		position = i;
	}

	public String getFileName() {
		return fileName;
	}

	public String getName() {
		return name;
	}

	public boolean isPaused() {
		return paused;
	}
	
	public boolean isTemporary() {
		return temporary;
	}

	public boolean isFirst() {
		return position == 0;
	}

	public boolean isLast() {
		// False for an empty list, where size - 1 is -1.
		return position == items.size() - 1;
	}

	/**
	 * Fields are written in the order load reads them, with the count before name and repeat.
	 * artist and the per-entry repeat flag are not written.
	 */
	public boolean save() {
		if (deleted || temporary)
			return false;
		try {
			File file = FileStorage.getPlaylistFile(fileName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeInt(3);
				dos.writeInt(items.size());
				dos.writeUTF(name);
				dos.writeBoolean(repeat);
				for (PlaybackState dl : items) {
					dos.writeLong(dl.getStartTime());
					dos.writeUTF(dl.getUrl());
					dos.writeLong(dl.getDuration());
					dos.writeInt(dl.getProgress());
					dos.writeUTF(dl.getTitle());
					dos.writeLong(dl.getPosition());
					dos.flush();
				}
				dos.close();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			return true;
		} catch (IOException|JHubRuntimeException e) {
			logger.error("failed saving playlist file " + fileName, e);
			return false;
		}
	}
	
	public String getType() {
		return name;
	}

}
