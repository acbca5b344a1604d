/*
 * One comment: text, id, rank, level, ups and downs counts, a subdate, userName, userPid and
 * userPoints, the SonItem it belongs to, and the byProducer and answerAble flags. Only answerAble,
 * ups and downs have setters, so they are the only fields that can change after loading. The
 * counts are Integer rather than int, so a missing count reads back as null. It must be checked
 * before arithmetic, since unboxing null throws NullPointerException.
 */
package net.melsafen.jhub.json;

public class SonComment extends SonSuccess {

    private Boolean answerAble;
    private Boolean byProducer;
    private String comment;
    private Integer downs;
    private Long id;
    private SonItem item;
    private Integer level;
    private Integer rank;
    private Long subdate;
    private Integer ups;
    private String userName;
    private Long userPid;
    private Long userPoints;

    public Boolean getAnswerAble() {
        return answerAble;
    }

    public Boolean getByProducer() {
        return byProducer;
    }

    public String getComment() {
        return comment;
    }

    public Integer getDowns() {
        return downs;
    }

    public Long getId() {
        return id;
    }

    public SonItem getItem() {
        return item;
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getRank() {
        return rank;
    }

    public Long getSubdate() {
        return subdate;
    }

    public Integer getUps() {
        return ups;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUserPid() {
        return userPid;
    }

    public Long getUserPoints() {
        return userPoints;
    }

    public void setAnswerAble(Boolean answerAble) {
        this.answerAble = answerAble;
    }

    public void setDowns(Integer downs) {
        this.downs = downs;
    }

    public void setUps(Integer ups) {
        this.ups = ups;
    }
}
