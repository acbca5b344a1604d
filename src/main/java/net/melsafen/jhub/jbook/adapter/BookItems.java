/*
 * Wraps one Content for a selectable list, pairing it with a selected flag that starts false and a
 * cover image decoded on demand from the icon bytes MediaService finds for that content. The
 * bitmap is cached in coverBitmap after the first successful decode.
 */
package net.melsafen.jhub.jbook.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.db.entity.Entity;

import java.io.ByteArrayInputStream;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.service.MediaService;

public class BookItems implements Entity {
	public Content content;
	public boolean selected;
	private Bitmap coverBitmap;

	public BookItems(Content downloadedItem) {
		super();
		this.content = downloadedItem;
		this.selected = false;
	}

	public Content getContent() {
		return content;
	}

	/**
	 * The lookup runs again whenever the cache is still null, so a missing cover, missing icon
	 * data or a failed decode is retried on every call rather than remembered.
	 */
	public Bitmap getCoverBitmap() {
		if (coverBitmap == null) {
			Cover cover = MediaService.getInstance().findCover(content);

			if (cover != null) {
				byte[] data = cover.getIconData();
				if (data != null) {
					try {
						coverBitmap = BitmapFactory
								.decodeStream(new ByteArrayInputStream(data));
					} catch (Throwable ignored) {
						ignored.printStackTrace();
					}
				}
			}

		}
		return coverBitmap;
	}

	@Override
	public Long getId() {
		return null;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setId(Long id) {
	}

}
