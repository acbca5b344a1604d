/*
 * Holds a review: a comment, lists of pros and cons, six separate integer marks, a templateId and
 * a uuid. The marks are six named fields rather than a list, so each has its own setter and any
 * mark not set stays null. The pros and cons lists are kept by reference, not copied.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqReview extends ReqGeneric {

    private String comment;
    private List<String> cons;
    private Integer mark1;
    private Integer mark2;
    private Integer mark3;
    private Integer mark4;
    private Integer mark5;
    private Integer mark6;
    private List<String> pros;
    private Long templateId;
    private Long uuid;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCons(List<String> cons) {
        this.cons = cons;
    }

    public void setMark1(Integer mark1) {
        this.mark1 = mark1;
    }

    public void setMark2(Integer mark2) {
        this.mark2 = mark2;
    }

    public void setMark3(Integer mark3) {
        this.mark3 = mark3;
    }

    public void setMark4(Integer mark4) {
        this.mark4 = mark4;
    }

    public void setMark5(Integer mark5) {
        this.mark5 = mark5;
    }

    public void setMark6(Integer mark6) {
        this.mark6 = mark6;
    }

    public void setPros(List<String> pros) {
        this.pros = pros;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }
}
