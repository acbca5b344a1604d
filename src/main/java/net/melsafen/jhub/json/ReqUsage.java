/*
 * Usage report request holding a duration, a session id and a uuid on top of ReqGeneric's
 * defaults. duration is an Integer while the two ids are Long; none of them has a default.
 */
package net.melsafen.jhub.json;

public class ReqUsage extends ReqGeneric {

    private Integer duration;
    private Long sessionId;
    private Long uuid;

    public Integer getDuration() {
        return duration;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }
}
