/*
 * Holds one entry of a playback list, plus a mutable state string. The entry is either a labelled
 * path with a caller-given kind, or a track with a selection mark.
 */
package net.melsafen.jhub.content.model;

public class PlaybackItem {

    private Long id;
    private int kind;
    private String label;
    private String path;
    private Track track;
    private boolean selected;
    /**
     * Starts as STATE_STOP until setState changes it; nothing here checks the value.
     */
    private String state = "STATE_STOP";

    public PlaybackItem(Long id, int typeTop, String label, String path) {
        super();
        this.id = id;
        this.kind = typeTop;
        this.label = label;
        this.path = path;
    }

    /**
     * Track entries always get kind 1 and leave label and path null, so getPath and getLabel
     * return null for them.
     */
    public PlaybackItem(Long id, Track track, boolean selected) {
        super();
        this.id = id;
        this.kind = 1;
        this.track = track;
        this.selected = selected;
    }

    public Long getId() {
        return id;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public String getState() {
        return state;
    }

    public String getLabel() {
        return label;
    }

    public Track getTrack() {
        return track;
    }

    public int getItemType() {
        return kind;
    }

    public boolean isSelected() {
        return selected;
    }
}
