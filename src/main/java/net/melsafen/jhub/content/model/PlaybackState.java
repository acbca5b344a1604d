/*
 * Serializable snapshot of player status: state and mode strings with defaults, url, timing,
 * repeat, progress and track text. Several accessors alias other fields. The id reads startTime,
 * uuid and content id read position, and type and content type read artist. Writing one of a pair
 * therefore changes what the other returns.
 */
package net.melsafen.jhub.content.model;

import java.io.Serializable;

public class PlaybackState implements Serializable {

    /**
     * State and mode start as STATE_STOP and NORMAL. The other reference fields start null, so
     * getters such as getDuration may return null.
     */
    private String state = "STATE_STOP";
    private String mode = "NORMAL";
    private String url;
    private Long position;
    private Long duration;
    private boolean repeat;
    private Integer progress;
    private String title;
    private String artist;
    private Long startTime;

    public String getTitle() {
        return title;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public Long getPosition() {
        return position;
    }

    /**
     * This is also the value getId returns, so storing an actual start time here changes the id.
     */
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public Long getDuration() {
        return duration;
    }

    public boolean isRepeat() {
        return repeat;
    }

    // The slots PlayList fills: startTime is the item id, position the content uuid, artist the type.
    public Long getId() {
        return startTime;
    }

    public Long getUuid() {
        return position;
    }

    /**
     * Writes the same field as setPosition. A later setPosition call therefore replaces the uuid
     * and content id, and the reverse also holds.
     */
    public void setUuid(Long uuid) {
        this.position = uuid;
    }

    public String getType() {
        return artist;
    }

    public Long getContentId() {
        return position;
    }

    public String getContentType() {
        return artist;
    }

}
