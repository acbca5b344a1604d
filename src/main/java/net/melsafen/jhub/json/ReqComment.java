/*
 * Adds comment values to the paging fields: comment text, a commentId, a flwgProfileId, an order
 * string, a rank and a uuid. Each is set on its own with no checks, so one request can carry any
 * mix of them and the rest stay null.
 */
package net.melsafen.jhub.json;

public class ReqComment extends ReqPaging {

    private String comment;
    private Long commentId;
    private Long flwgProfileId;
    private String order;
    private Integer rank;
    private Long uuid;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }
}
