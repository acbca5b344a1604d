/*
 * Subclasses DownloadManager without adding or overriding anything, so it behaves exactly like it.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.jstore.service.DownloadManager;

public class DLMMirror extends DownloadManager {
}
