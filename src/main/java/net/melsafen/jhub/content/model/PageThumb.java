/*
 * Holds one thumbnail's state in memory for a page grid; nothing here is mapped to the database.
 * Callers set the page's position, its loaded icon and its download progress, then read them back
 * through the getters.
 */
package net.melsafen.jhub.content.model;

import android.graphics.Bitmap;

/**
 * One page of a paper's thumbnail grid, kept in memory only: its chapter index and path, the
 * page title shown as its number, the loaded icon and its download state.
 */
public class PageThumb {

    private Long uuid;
    private int index;
    private String path;
    private String pageNumber;
    /**
     * Null until a bitmap is set, and then holds whatever bitmap was set last.
     */
    private Bitmap icon;
    /**
     * Kept as a short; this class gives its values no meaning.
     */
    private short downloadState;
    private int downloadPercent;
    /**
     * A plain flag set and read by callers; no other field changes with it.
     */
    private boolean selected;

    public int getDownloadPercent() {
        return downloadPercent;
    }

    public short getDownloadState() {
        return downloadState;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getIndex() {
        return index;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDownloadPercent(int downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    /**
     * Sets downloadState, which getDownloadState reads back.
     */
    public void setDownloadStete(short downloadState) {
        this.downloadState = downloadState;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public Long getUuid() {
        return uuid;
    }
}
