package net.melsafen.jhub.components.download;

import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.loader.status.DownloadStatus;
import net.melsafen.jhub.loader.status.DownloadStatusListener;

/**
 * One picture to fetch from the resource host. The type picks the path: 3 an account's avatar,
 * 4 an asset, 6 the key itself (a URL or a path under the resource host), 8 a category, else
 * the icon of item id under name with the version.
 */
public class PictureRequest {

    final String url;
    final DownloadStatusListener listener;
    final DownloadStatus status = new DownloadStatus();
    boolean running;

    public PictureRequest(Long id, String name, Long version, int type, DownloadStatusListener listener) {
        this(type == 3 ? ServerUrls.avatarUrl(id) : type == 4 ? ServerUrls.assetUrl(id)
                : type == 8 ? ServerUrls.categoryUrl(id) : ServerUrls.iconUrl(name, id, version), 6, listener);
    }

    public PictureRequest(String key, int type, DownloadStatusListener listener) {
        this.url = key.startsWith("http") ? key : ServerUrls.getResourceHost() + key;
        this.listener = listener;
    }
}
