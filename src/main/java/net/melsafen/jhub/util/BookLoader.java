/*
 * Opens a book package as a jar file, decrypts its entries with a Cipher built from the access
 * key, and parses jbook.xml into a DOMJBook. Both constructors reject a null or empty key, then
 * build the cipher and parse the book, so book is set once construction returns. If the cipher
 * cannot be built it stays null, and entries are then read as stored. Each entry read opens the
 * jar again through openEntry. Images are decoded through openEntryStream and cached per loader by
 * entry name.
 */
package net.melsafen.jhub.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.dom.jbook.DOMJBook;
import net.melsafen.jhub.content.dom.jbook.DOMTOC;
import net.melsafen.jhub.content.dom.jbook.JBookReader;
import net.melsafen.jhub.service.ObbFileHelper;

public class BookLoader {

	static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("JBookLoader");

	public DOMJBook book;

	public File bookFile;
	public Cipher cipher;
	/**
	 * Because the keys are weak, an entry can vanish once its name string is no longer reachable
	 * elsewhere; the next call then decodes the image again.
	 */
	private WeakHashMap<String, CachedBitmap> imageCache = new WeakHashMap<String, CachedBitmap>();

	public byte[] key;

	public BookLoader(File dir, String fileName, byte[] accessKey) throws IOException {
		initWithDir(dir, fileName, accessKey);
	}

	public BookLoader(File file, byte[] accessKey) throws IOException {
		if (accessKey == null || accessKey.length == 0)
			throw new IllegalArgumentException("Key is null or empty");
		key = accessKey;
		file.getName();
		bookFile = file;

		initCipher(accessKey);
		parseBook();
	}

	private void initWithDir(File dir, String fileName, byte[] accessKey) throws IOException {
		if (accessKey == null || accessKey.length == 0)
			throw new IllegalArgumentException("Key is null or empty");
		key = accessKey;
		bookFile = new File(dir, fileName);

		initCipher(accessKey);
		parseBook();
	}

	/**
	 * Failures here, including a missing package for the named application, are only logged and
	 * leave cipher null, so later reads return entries undecrypted.
	 */
	private void initCipher(byte[] key) {
		if (key == null)
			key = loadKey();
		try {

			PackageManager manager = JHubApp.me.getPackageManager();
			ApplicationInfo ai;
			try {
				ai = manager.getApplicationInfo("net.melsafen.jhub.charkhune", 0);
			} catch (PackageManager.NameNotFoundException e) {
				logger.error("prepareDecoder", e);
				throw new RuntimeException("Unable to locate assets, aborting...");
			}

			logger.debug(ai.sourceDir);
			cipher = MelsafenNativeTools.prepareCipher(key, ai.sourceDir);
		} catch (Exception e) {
			logger.error("BookLoader", e);
		}
	}

	/**
	 * The returned stream owns the JarFile and closes it when it is closed, so callers must close
	 * the stream. If the entry cannot be opened, the jar is closed here before the exception is
	 * rethrown.
	 */
	private InputStream openEntry(String name) throws IOException {
		final JarFile jar = new JarFile(bookFile);
		InputStream is;
		try {
			JarEntry je = jar.getJarEntry(name);
			is = jar.getInputStream(je);
		} catch (IOException | RuntimeException e) {
			jar.close();
			throw e;
		}
		return new FilterInputStream(is) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					jar.close();
				}
			}
		};
	}

	/**
	 * Reads the whole password.key entry in 1 KB chunks; if it cannot be read, the error is logged
	 * and null is returned.
	 */
	private byte[] loadKey() {
		InputStream is;
		try {
			is = openEntry("password.key");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			while (-1 != (len = is.read(buff)))
				baos.write(buff, 0, len);
			is.close();
			return baos.toByteArray();
		} catch (IOException e) {
			logger.error("Unable to load InJarPassword", e);
		}
		return null;
	}

	/**
	 * Closes the jbook.xml stream even when parsing fails; an IOException is logged and rethrown
	 * so construction fails. Chapters are flattened from depth 0 once the book is built.
	 */
	private void parseBook() throws IOException {
		JBookReader reader = new JBookReader();
		InputStream is = null;
		try {
			try {
				is = openEntry("jbook.xml");
				reader.read(is);
			} finally {
				if (is != null)
					is.close();
			}
		} catch (IOException e) {
			logger.error("Unable to load jbook.xml", e);
			throw e;
		}
		book = reader.getBook();
		DOMTOC toc = book.domTOC;
		toc.flatternChpters(toc.domChapters, 0);
	}

	public Bitmap getCover() {
		return getImage("cover.jpg");
	}

	public Bitmap getImage(String name) {
		return loadBitmap("images/", name);
	}

	/**
	 * A cached bitmap that has been recycled is evicted and decoded again. The cache key is the
	 * name alone, without the path. A decode that ran out of memory caches null, and later calls
	 * return that null without retrying.
	 */
	public Bitmap loadBitmap(String path, final String name) {
		CachedBitmap cbmp = imageCache.get(name);
		if (cbmp != null && cbmp.getBitmap() != null && cbmp.getBitmap().isRecycled()) {
			imageCache.remove(name);
			cbmp = null;
		}
		if (cbmp == null) {
			try {
				// All entry streams share this loader's one Cipher instance, which is not
				// thread-safe, so decoding is done under the loader's lock.
				synchronized (this) {
					InputStream is = null;
					Bitmap bmp = null;
					try {
						is = openEntryStream(path + name);
						BitmapFactory.Options bo = new BitmapFactory.Options();
						bo.inPurgeable = true;
						try {
							bmp = BitmapFactory.decodeStream(is, null, bo);
						} catch (OutOfMemoryError oome) {
							logger.error("getBitmap", oome);
						}

						CachedBitmap cb = new CachedBitmap();
						cb.setBitmap(bmp);
						imageCache.put(name, cb);

						return bmp;
					} finally {
						if (is != null)
							is.close();
					}
				}
			} catch (IOException e) {
				logger.error("Unable to load image " + name, e);
			}
		} else
			return cbmp.getBitmap();

		return null;
	}

	/**
	 * Copies the chapter entry at this TOC index into a temp file in 32 KB blocks and returns its
	 * absolute path, or null on IOException. It reads through openEntry, so the bytes are written
	 * as stored, with no cipher applied. An index outside the chapter list throws instead of
	 * returning null.
	 */
	public String decryptChapterToFile(int index) {

		try {
			File file = ObbFileHelper.FileStorage.getTempFile();

			FileOutputStream fos = new FileOutputStream(file);
			InputStream zis = openEntry(book.domTOC.domChapters.get(index).path);

			// we read the data in blocks of 32k
			byte[] buff = new byte[32 * 1024];
			int len;

			while (-1 != (len = zis.read(buff))) {
				fos.write(buff, 0, len);
			}
			fos.flush();
			fos.close();
			zis.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			logger.error("Unable to decrypt and make pdf for pbook");
		}
		return null;
	}

	/**
	 * Decrypts an entry already extracted to book storage for this uuid (read as stored without a
	 * cipher). Returns null if opening fails.
	 */
	public InputStream openDecryptedFile(String fileName) {
		InputStream cis = null;
		try {
			InputStream in = new FileInputStream(ObbFileHelper.FileStorage.getBookEntryFile(Long.valueOf(book.domIdentification.uuid), fileName));
			cis = cipher == null ? in : new CipherInputStream(in, cipher);
		} catch (Exception e) {

			logger.error("Unable to load and decode file " + fileName, e);
		}
		return cis;
	}

	public byte[] getKey() {
		return (key == null) ? loadKey() : key;
	}

	/**
	 * Scales the cover to exactly 150 by 200 pixels, each axis on its own, so the aspect ratio is
	 * not kept. A 600 by 800 cover scales by 0.25 on both axes, while a 300 by 300 cover scales by
	 * 0.5 across and about 0.667 down. Returns null when there is no cover.
	 */
	public Bitmap getCoverThumbnail() {
		int dstWidth = 150;
		int dstHeight = 200;

		Bitmap cover = getImage("cover.jpg");
		if (cover == null)
			return null;

		int srcWidth = cover.getWidth();
		int srcHeight = cover.getHeight();

		float sx = (float) dstWidth / srcWidth;
		float sy = (float) dstHeight / srcHeight;

		Matrix m = new Matrix();
		m.postScale(sx, sy);
		return Bitmap.createBitmap(cover, 0, 0, srcWidth, srcHeight, m, true);
	}

	/**
	 * Returns null instead of throwing when the entry cannot be opened. Without a cipher (none
	 * built for the key) the entry is read as stored.
	 */
	public InputStream openEntryStream(String name) {
		InputStream cis = null;
		try {
			cis = cipher == null ? openEntry(name) : new CipherInputStream(openEntry(name), cipher);
		} catch (Exception e) {

			logger.error("Unable to load and decode file " + name, e);
		}
		return cis;
	}
}
