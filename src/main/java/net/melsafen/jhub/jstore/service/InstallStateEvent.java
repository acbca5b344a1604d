/*
 * A serializable record of one download's state change: the event kind plus optional progress
 * figures, which stay null until set because they are boxed.
 */
package net.melsafen.jhub.jstore.service;

import java.io.Serializable;

/** A download's change of state, sent with the BROADCAST_DOWNLOAD_CHANGED broadcast. */
public class InstallStateEvent implements Serializable {

    /**
     * The kinds of change a download goes through; the event field holds one of them.
     */
    public enum InstallEventType {
        STARTED, FETCHED, UPDATED, DONE, FAILED, CANCELED, RESCHEDULED, RETRYING
    }

    private InstallEventType event;
    private Integer progress;
    private Long kbps;
    private Long cur;
    private Long total;

    public InstallEventType getEvent() {
        return event;
    }

    public void setEvent(InstallEventType event) {
        this.event = event;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setKbps(Long kbps) {
        this.kbps = kbps;
    }

    public void setCur(Long cur) {
        this.cur = cur;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
