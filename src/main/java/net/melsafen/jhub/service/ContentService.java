/*
 * Gives one shared access point for stored reading content, combining catalog lookups for
 * contents, authors, bookmarks and DRM records with file removal through FileStorage. Callers get
 * it through getInstance, and the catalogs built in the constructor are reused by every method.
 * Bookmarks of type LAST_STATE hold the reading position of a content: each save method first
 * deletes the LAST_STATE rows found by example for that uuid and then creates a fresh one, which
 * getLastState and getLastPosition read back. Deleting a content removes its DRM row, then its
 * files, then its catalog row.
 */
package net.melsafen.jhub.service;

import android.content.Context;

import java.util.Date;
import java.util.List;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.content.types.AuthorCatalog;
import net.melsafen.jhub.content.types.BookmarkCatalog;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.CoverCatalog;
import net.melsafen.jhub.content.types.DrmCatalog;
import net.melsafen.jhub.service.FileStorage;

import org.geometerplus.zlibrary.text.view.k;
import org.geometerplus.zlibrary.text.view.t;

public class ContentService {

	private ContentCatalog contentDao;

	private AuthorCatalog authorDao;

	private BookmarkCatalog bookmarkDao;

	private DrmCatalog drmDao;

	private static ContentService instance;

	private ContentService() {
		contentDao = new ContentCatalog();
		authorDao = new AuthorCatalog();
		bookmarkDao = new BookmarkCatalog();
		drmDao = new DrmCatalog();
		new CoverCatalog();
	}

	/**
	 * Deletes the magazine and book-type contents, then the imported books, and counts the files
	 * deleted.
	 */
	public int deleteBooks() {
		// The four sub-type names go in with a null order and null search text, so searchContent
		// takes its sub-type-only branch with the boolean set to true.
		int result = 0;
		List<Content> contents = searchContent(new String[]{
				"MAGAZINE",
				"BOOK",
				"PBOOK",
				"EBOOK"},null,null);

		for(Content c : contents) {
			// Each call adds the number of files removed for that content; the sum is then added
			// to the count FileStorage.deleteBookFiles reports.
			result += deleteContent(c);
		}
		return result + FileStorage.deleteBookFiles();
	}

	/**
	 * Returns the sum of what FileStorage.delete reports for this content's files. Text-book types
	 * remove only the content file; magazines remove the content file and, for data format 1, also
	 * the page file; any other type removes no file and returns 0, though its DRM and catalog rows
	 * are still deleted.
	 */
	public int deleteContent(Content c) {
		int count = 0;
		drmDao.deleteByUuid(c.getUuid());

		if (ContentCatalog.isTextBookType(c.getType())) {
			count += FileStorage.delete(FileStorage.getContentFile(c.getUuid()), false);
		} else if ("MAGAZINE".equals(c.getType())) {
			// Magazines with data format 1 also delete their page file.
			if (c.getDataFormat().intValue() == 1) {
				count += FileStorage.delete(FileStorage.getPageFile(c.getUuid()), true);
			}
			count += FileStorage.delete(FileStorage.getContentFile(c.getUuid()), false);
		}
		contentDao.delete3(c);
		return count;
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static ContentService getInstance() {
		if (instance == null)
			instance = new ContentService();
		return instance;
	}

	/**
	 * Prefixes each number with a dot and then drops the first character, e.g. [3, 0, 12] builds
	 * ".3.0.12" and returns "3.0.12". The list needs at least one element, because substring(1) on
	 * an empty result throws StringIndexOutOfBoundsException.
	 */
	public static String toPathString(List<Integer> path) {
		String s = "";
		for (Integer i : path) {
			s += "." + i;
		}
		return s.substring(1);
	}

	/**
	 * Queries by example with only the uuid set and returns the first row, or null when the
	 * catalog gives null or an empty list.
	 */
	public DRM getDrm(Long uuid) {
		DRM example = new DRM();
		example.setUuid(uuid);
		List<DRM> drmList = drmDao.findByExample(example);
		if (drmList != null && drmList.size() > 0) {
			return drmList.get(0);
		}
		return null;
	}

	public List<Bookmark> getBookmarks(long contentId, boolean visible, int from, int to) {
		return bookmarkDao.getGeneralBookmarks(contentId, visible, from, to);
	}

	public List<Bookmark> getVisibleBookmarks(long contentId) {
		return bookmarkDao.getVisibleBookmarks(contentId);
	}

	@Deprecated
	public List<String> getFiles(Context context, Content content) {
		return null;
	}

	/**
	 * A null author name is replaced by an empty one; the name is escaped by TextFormatter and
	 * then wrapped in % on both sides before it reaches the catalog query.
	 */
	public List<Content> findContent(String[] subTypes, String authorName) {
		if (authorName == null)
			authorName = "";
		return contentDao.searchByTypeAndNameSortedByAuthor(subTypes, "%" + TextFormatter.escape(authorName) + "%");
	}

	/**
	 * Chooses one of four catalog calls. Null or empty searchText filters by sub-type only;
	 * otherwise the escaped text wrapped in % is passed too. The last argument is true only when
	 * orderBy is null or "CON_NAME". Example: searchText "sea" with orderBy null calls
	 * findByTypesNamedOrdered(subTypes, null, "%" + escaped "sea" + "%", true).
	 */
	public List<Content> searchContent(String[] subTypes, String orderBy, String searchText) {
		if (searchText == null || searchText.length() == 0){
			if(orderBy == null || orderBy.equals("CON_NAME"))
				return contentDao.findByTypesOrdered(subTypes, orderBy, true);
			else
				return contentDao.findByTypesOrdered(subTypes, orderBy,false);

		}else{
			if(orderBy == null || orderBy.equals("CON_NAME"))
				return contentDao.findByTypesNamedOrdered(subTypes, orderBy, "%" + TextFormatter.escape(searchText) + "%", true);
			else
				return contentDao.findByTypesNamedOrdered(subTypes, orderBy,"%" + TextFormatter.escape(searchText) + "%",false);
		}

	}

	public Content getContent(long uuid) {
		List<Content> result = contentDao.findByUuidAndTypes(uuid, ContentCatalog.getBookTypes());
		// Exactly one match among the book types is required; no match or several matches both
		// give null.
		if (result != null && result.size() == 1) {
			return result.get(0);
		}
		return null;
	}

	/**
	 * Deletes every LAST_STATE row for the uuid before creating the new one, so the new hidden row
	 * is the one getLastState finds. The value p is stored as the path string, and the chapter is
	 * fixed at 0.
	 */
	public void saveLastState(long uuid, int p) {
		Bookmark bookmarkExample = new Bookmark();
		bookmarkExample.setType("LAST_STATE");
		bookmarkExample.setContent(new Content(uuid));
		List<Bookmark> bookmarks = bookmarkDao.findByExample(bookmarkExample);

		for (Bookmark bookmark : bookmarks) {
			bookmarkDao.delete3(bookmark);
		}

		Bookmark bookmark = new Bookmark();
		bookmark.setTitle("Last State");
		bookmark.setDescription("");
		bookmark.setType("LAST_STATE");
		bookmark.setChapter(0);
		bookmark.setPath(String.valueOf(p));
		bookmark.setInsertDate(new Date().getTime());
		bookmark.setVisible(false);
		bookmark.setContent(new Content(uuid));

		bookmarkDao.create3(bookmark);
	}

	/**
	 * Same replacement as saveLastState, but it stores the given chapter and the dotted path from
	 * toPathString, which needs a non-empty list; no description is set.
	 */
	public void saveLastStateWithPath(long uuid, int chapter, List<Integer> path) {
		Bookmark bookmarkExample = new Bookmark();
		bookmarkExample.setType("LAST_STATE");
		bookmarkExample.setContent(new Content(uuid));
		List<Bookmark> bookmarks = bookmarkDao.findByExample(bookmarkExample);

		for (Bookmark bookmark : bookmarks) {
			bookmarkDao.delete3(bookmark);
		}

		Bookmark bookmark = new Bookmark();
		bookmark.setTitle("Last State");
		bookmark.setType("LAST_STATE");
		bookmark.setChapter(chapter);
		bookmark.setPath(toPathString(path));
		bookmark.setInsertDate(new Date().getTime());
		bookmark.setVisible(false);
		bookmark.setContent(new Content(uuid));

		bookmarkDao.create3(bookmark);
	}

	/**
	 * Same replacement, but it stores the three values read from position in the start char,
	 * element and paragraph fields; chapter and path stay unset. getLastPosition reads these
	 * fields back.
	 */
	public void saveLastStatePosition(long uuid, t position) {
		Bookmark bookmarkExample = new Bookmark();
		bookmarkExample.setType("LAST_STATE");
		bookmarkExample.setContent(new Content(uuid));

		List<Bookmark> bookmarks = bookmarkDao.findByExample(bookmarkExample);

		for (Bookmark bookmark : bookmarks) {
			bookmarkDao.delete3(bookmark);
		}

		Bookmark bookmark = new Bookmark();
		bookmark.setStartCharIndex(position.b());
		bookmark.setStartElementIndex(position.h());
		bookmark.setStartParagraphIndex(position.j());
		bookmark.setType("LAST_STATE");
		bookmark.setVisible(false);
		bookmark.setTitle("Last State");
		bookmark.setContent(new Content(uuid));
		bookmark.setInsertDate(new Date().getTime());

		bookmarkDao.create3(bookmark);
	}

	/**
	 * Creates a visible, non-highlighted GENERAL bookmark. The chapter argument is stored as the
	 * path string while the chapter field is set to 0, e.g. chapter 7 gives chapter 0 and path
	 * "7".
	 */
	public void addBookmark(String title, long content, int chapter) {
		Bookmark bookmark = new Bookmark();
		bookmark.setTitle(title);
		bookmark.setDescription("");
		bookmark.setType("GENERAL");
		bookmark.setChapter(0);
		bookmark.setPath(String.valueOf(chapter));
		bookmark.setInsertDate(new Date().getTime());
		bookmark.setContent(new Content(content));
		bookmark.setVisible(true);
		bookmark.setHighlight(false);
		bookmarkDao.create3(bookmark);
	}

	/**
	 * Unlike addBookmark, this stores chapter in the chapter field and the dotted path in the path
	 * field, e.g. path [2, 5] is stored as "2.5".
	 */
	public void addBookmarkWithPath(String title, long uuid, int chapter, String description, List<Integer> path) {
		Bookmark bookmark = new Bookmark();
		bookmark.setTitle(title);
		bookmark.setDescription(description);
		bookmark.setType("GENERAL");
		bookmark.setChapter(chapter);
		bookmark.setPath(toPathString(path));
		bookmark.setInsertDate(new Date().getTime());
		bookmark.setContent(new Content(uuid));
		bookmark.setVisible(true);
		bookmark.setHighlight(false);
		bookmarkDao.create3(bookmark);
	}

	public void updateBookmark(Bookmark bookmark) {
		// Uses create3, the same call that adds new bookmarks.
		bookmarkDao.create3(bookmark);
	}

	public void deleteBookmark(Bookmark bookmark) {
		bookmarkDao.delete3(bookmark);
	}

	/**
	 * Looks up the DRM row for the content's uuid and lets the DRM catalog derive the key bytes
	 * from it; when no row exists, decryptKey receives null.
	 */
	public byte[] getAccessKey(Content content) {
		DRM drm = getDrm(content.getUuid());
		return drmDao.decryptKey(drm);
	}

	public List<Integer> getBookmarkPositions(Bookmark bookmark) {
		return bookmarkDao.parsePath(bookmark);
	}

	public List<Author> getAuthors(Content content) {
		Author ex = new Author();
		ex.setContent(content);
		return authorDao.findByExample(ex);
	}

	public void deleteBookmarks(Long uuid) {
		bookmarkDao.deleteByBook(uuid);
	}

	public void saveCover(Cover cover) {
		new CoverCatalog().save(cover);
	}

	/**
	 * Returns the first LAST_STATE row for the uuid, or null when there is none; the save methods
	 * delete older rows before each insert.
	 */
	public Bookmark getLastState(long uuid) {
		Bookmark bookmarkExample = new Bookmark();
		bookmarkExample.setType("LAST_STATE");
		bookmarkExample.setContent(new Content(uuid));
		List<Bookmark> result = bookmarkDao.findByExample(bookmarkExample);

		if (result != null && result.size() > 0) {
			return result.get(0);
		}
		return null;
	}

	public k getLastPosition(long uuid) {
		Bookmark lastState = getLastState(uuid);
		if (lastState != null) {
			// Passes the stored paragraph, element and char indexes in that argument order.
			return new k(lastState.getStartParagraphIndex(), lastState.getStartElementIndex(), lastState.getStartCharIndex());
		}
		return null;
	}

	public boolean isDrmValid(Long uuid) {
		DRM drm = ContentService.getInstance().getDrm(uuid);
		// Valid when there is no limit date, or when the limit, taken as epoch milliseconds, is
		// later than the current time. The DRM row must exist, since its limit date is read
		// directly.
		return (drm.getLimitDate() == null || drm.getLimitDate() > System.currentTimeMillis());
	}

	/** The whole book is readable only while it is bought: a DRM record exists and is still valid. */
	public boolean isContinuousReading(Long uuid) {
		// The null check runs first, so isDrmValid is reached only when a DRM row exists.
		return getDrm(uuid) != null && isDrmValid(uuid);
	}
}
