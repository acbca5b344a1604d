/*
 * Imports a signed book package into local storage and the content database, and stores its DRM
 * record. importBook first checks the package signature and then reads the access key from the DRM
 * blob. It then parses the package through BookLoader. Only for a uuid that ContentService does
 * not yet know, it copies the file into book storage, builds the Content with thumbnail, authors
 * and cover, and calls importDrm to save the limits and the derived key. Any failure in either
 * public method surfaces as ContentException.
 */
package net.melsafen.jhub.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import common.util.date.DateFormatter;
import net.melsafen.jhub.content.dom.DOMIdentification;
import net.melsafen.jhub.content.dom.DOMName;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.content.types.AuthorCatalog;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.DrmCatalog;
import net.melsafen.jhub.exception.ContentException;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.ObbFileHelper;

public class BookImporter {

	private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("JBookImporter");
	/**
	 * Built over the app's assets with the "jbook" argument; importBook runs its signature check
	 * before it reads the DRM blob or the package.
	 */
	private JarVerifier assetLoader;

	public BookImporter(AssetManager assets) {
		assetLoader = new JarVerifier(assets, "jbook");
	}

	/**
	 * Copies the package byte for byte to the book file for this uuid, truncating any file already
	 * there; the channels are closed in finally even when the copy throws.
	 */
	private static void copyBookFile(File src, long uuid) throws IOException {

		File targetFile = ObbFileHelper.FileStorage.getBookFile(Long.valueOf(uuid));
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			FileOutputStream dst = new FileOutputStream(targetFile);
			FileInputStream inStream = new FileInputStream(src);
			outChannel = dst.getChannel();
			inChannel = inStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (outChannel != null)
				outChannel.close();
			if (inChannel != null)
				inChannel.close();
		}

	}

	public void importDrm(long uuid, byte[] drmBytes) throws ContentException {
		try {
			DrmCatalog dc = new DrmCatalog();
			DRM d = dc.findByUuid(uuid);

			if (d == null) {
				d = new DRM();
			}

			// The blob is read big-endian in this order: a long limit date, two int limits, a
			// short key length, then that many key bytes. For a 16-byte key that is 8 + 4 + 4 + 2
			// = 18 header bytes plus 16, so 34 in all; a shorter blob throws EOFException, which
			// is wrapped below.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(drmBytes));
			d.setLimitDate(dis.readLong());
			d.setLimitPlay(dis.readInt());
			d.setLimitForward(dis.readInt());
			short accessKeyN = dis.readShort();
			byte[] accessKey = new byte[accessKeyN];
			dis.readFully(accessKey);
			dis.close();

			// The record stores the derived key, while importBook hands the raw key from the same
			// blob to BookLoader.
			accessKey = KeyDeriver.deriveKey(accessKey, 1);
			d.setKey(accessKey);
			d.setUuid(uuid);

			// A null id means the record was built fresh above, so it is created; a record found
			// by uuid is updated in place, so repeated calls keep one DRM record per uuid.
			if (d.getId() == null) {
				dc.create3(d);
			} else {
				dc.update3(d);
			}
		} catch (Exception e) {
			throw new ContentException("Unable to import book: ", e);
		}

	}

	public void importBook(File fileDir, String importFile, byte[] drmBytes) throws ContentException {
		try {

			File impFile = new File(fileDir, importFile);
			assetLoader.verifyJarSignature(impFile);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(drmBytes));
			// skip the limit fields; only the access key is needed here
			dis.readLong();
			dis.readInt();
			dis.readInt();
			short accessKeyN = dis.readShort();
			byte[] accessKey = new byte[accessKeyN];
			dis.readFully(accessKey);
			dis.close();

			BookLoader loader = new BookLoader(fileDir, importFile, accessKey);
			DOMIdentification bookIdentification = loader.book.domIdentification;

			ContentService contentService = ContentService.getInstance();

			DaoCatalog ac = new AuthorCatalog();

			// A uuid that is already installed is skipped entirely: nothing is copied, neither
			// content nor DRM is changed, and no error is raised.
			if (contentService.getContent(bookIdentification.uuid) == null) {

				// A null type is accepted and stored as BOOK; any value outside the five listed is
				// rejected here, before the file is copied.
				if (bookIdentification.type != null && !"book".equals(bookIdentification.type) && !"pbook".equals(bookIdentification.type)
						&& !"ebook".equals(bookIdentification.type) && !"newspaper".equals(bookIdentification.type)
						&& !"magazine".equals(bookIdentification.type)) {
					throw new ContentException("Unable to import book: Unknown type  " + bookIdentification.type);
				}
				copyBookFile(impFile, bookIdentification.uuid);

				Bitmap cover = loader.getCoverThumbnail();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The thumbnail is stored as JPEG at quality 80. The bitmap is recycled because it
				// is not used after this. A book without a cover stores no icon data.
				if (cover != null) {
					cover.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					cover.recycle();
				}

				Cover c = new Cover();
				c.setIconData(baos.toByteArray());

				Content content = new Content();
				content.setUuid(bookIdentification.uuid);
				if (bookIdentification.type == null || "book".equals(bookIdentification.type))
					content.setType("BOOK");
				else if ("pbook".equals(bookIdentification.type))
					content.setType("PBOOK");
				else if ("ebook".equals(bookIdentification.type))
					content.setType("EBOOK");
				else if ("newspaper".equals(bookIdentification.type) || "magazine".equals(bookIdentification.type))
					content.setType("MAGAZINE");

				content.setDataFormat(loader.book.version);

				content.setName(bookIdentification.domTitle.value);
				content.setPublisher(bookIdentification.domPublish.publisher);
				content.setInstallDate(new Date().getTime());

				// Runs after the uuid is set on the content, because importDrm keys the DRM record
				// on it.
				importDrm(content.getUuid(), drmBytes);

				// A publish date is set only when year, month and day are all present; they are
				// joined with slashes to match the yyyy/MM/dd pattern.
				if (bookIdentification.domPublish.year != null && bookIdentification.domPublish.getMonth() != null
						&& bookIdentification.domPublish.getDay() != null) {
					String fs = bookIdentification.domPublish.year + "/" + bookIdentification.domPublish.getMonth()
							+ "/" + bookIdentification.domPublish.getDay();
					DateFormatter df = new DateFormatter("yyyy/MM/dd");
					Date pd = df.parse(fs);
					content.setPublishDate(pd.getTime());
				}

				ContentCatalog cc = new ContentCatalog();
				cc.save(content);

				// Authors are created only after cc.save, so each one points at content that is
				// already saved.
				if (bookIdentification.domAuthor.domNames != null) {
					for (DOMName name : bookIdentification.domAuthor.domNames) {
						Author a = new Author();
						a.setName(name.value);
						a.setTitle(name.post);
						a.setContent(content);
						ac.create3(a);
					}
				}

				c.setContent(content);
				contentService.saveCover(c);
			}
		} catch (Exception e) {
			throw new ContentException("Unable to import book: ", e);
		}

	}

}
