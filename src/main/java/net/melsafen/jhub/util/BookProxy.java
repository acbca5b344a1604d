/*
 * Wraps a BookLoader for one book or magazine and tracks the current chapter as a short index. A
 * loader is opened only for BOOK or MAGAZINE content, and every other method reads from it.
 * Navigation, loading and titles use flaternPathChapters, while copying and availability use
 * domChapters with the caller's index. Every stream read synchronizes on the loader.
 */
package net.melsafen.jhub.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.melsafen.jhub.content.dom.jbook.DOMChapter;
import net.melsafen.jhub.content.dom.jbook.DOMTOC;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.markup.DocumentParser;
import net.melsafen.jhub.markup.block.Document;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.ui.RefreshListener;

/**
 * wrapper for {@code BookLoader}
 */
public class BookProxy {

	public BookProxy(Content content) throws IOException {
		this.content = content;

		// The content's access key is read first and handed to the loader.
		byte[] key = ContentService.getInstance().getAccessKey(content);

		if ("BOOK".equals(content.getType()) || "MAGAZINE".equals(content.getType())) {
			File rootFile = FileStorage.getBookFile(content.getUuid());
			this.reader = new BookLoader(rootFile, key);
		}

	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public Bitmap loadImage(String path) {
		return this.reader.getImage(path);
	}

	private BookLoader reader;
	private short chapterIndex = 0;
	public Content content;

	/**
	 * External chapters are decrypted from their own file; the others come from an entry inside
	 * the book. The data is streamed in 10 KB pieces into a new temp file. Returns null when no
	 * stream opens or an IOException occurs.
	 */
	public File copyChapterToFile(int chapter) {

		try {
			DOMChapter domChapter = reader.book.domTOC.domChapters.get(chapter);
			// Copies hold the loader's lock (that of its cipher) for the whole read, so they run one at a time.
			synchronized (reader) {

				InputStream inputStream = domChapter.external ? reader.openDecryptedFile(domChapter.path)
						: reader.openEntryStream(domChapter.path);
				if (inputStream == null) {
					return null;
				}

				final int BUFFER_SIZE = 10 * 1024;
				File tmpFile = FileStorage.createTempFile();

				FileOutputStream out = new FileOutputStream(tmpFile);

				byte[] buf = new byte[BUFFER_SIZE];
				int len;

				while (-1 != (len = inputStream.read(buf))) {
					out.write(buf, 0, len);
				}
				out.flush();
				out.close();
				inputStream.close();

				return tmpFile;
			}
		} catch (IOException e) {
			Log.e("BookProxy", "Unable to make copy of file", e);
			return null;
		}

	}

	/**
	 * Parses the current chapter's entry with a new DocumentParser that reports to the listener.
	 * The stream is closed in the finally block even if parsing throws, and an IOException yields
	 * null.
	 */
	public Document loadChapter(RefreshListener refreshListener) {

		DocumentParser htmlParser = new DocumentParser();

		InputStream in = null;
		try {
			synchronized (reader) {
				try {
					in = reader.openEntryStream(reader.book.domTOC.flaternPathChapters.get(chapterIndex).path);
					htmlParser.parse(in, refreshListener);
					return htmlParser.getDocument();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		} catch (IOException e) {
			Log.e("BookProxy", "Unable to load file", e);
		}

		return null;
	}

	public String getChapterTitle() {
		return reader.book.domTOC.flaternPathChapters.get(chapterIndex).title;
	}

	/**
	 * The value is cast to short with no range check, and the method always returns true.
	 */
	public boolean setChapterIndex(int i) {
		chapterIndex = (short) i;
		return true;
	}

	public Bitmap getCover() {
		return reader.getCover();
	}

	/**
	 * Chapters inside the book are always available. External ones count as available only when
	 * their file exists under the content's uuid.
	 */
	public boolean isChapterAvailable(int i) {
		DOMChapter domChapter = reader.book.domTOC.domChapters.get(i);
		if (domChapter.external) {
			File file = FileStorage.getContentFile(content.getUuid(), domChapter.path);
			return file.exists();
		} else {
			return true;
		}
	}

	public DOMTOC getTableOfContents() {
		return reader.book.domTOC;
	}

	/**
	 * Steps forward and rolls back past the end. With 3 chapters at index 2, the index becomes 3,
	 * 3 >= 3, so it returns to 2 and the method returns false.
	 */
	public boolean nextChapter() {
		chapterIndex++;
		if (reader.book.domTOC.flaternPathChapters.size() <= chapterIndex) {
			chapterIndex--;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * At index 0 the step to -1 is undone and the method returns false, so the index never goes
	 * negative.
	 */
	public boolean previousChapter() {
		chapterIndex--;
		if (chapterIndex < 0) {
			chapterIndex++;
			return false;
		} else {
			return true;
		}
	}

}
