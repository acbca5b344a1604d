/*
 * Carries a list of SonReview comments with their SonReviewSummary and a commentable flag, which
 * is a nullable Boolean.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonReviewList extends SonSuccess {

    private Boolean commentable;
    private List<SonReview> comments;
    private SonReviewSummary summary;

    public Boolean getCommentable() {
        return commentable;
    }

    public List<SonReview> getComments() {
        return comments;
    }

    public SonReviewSummary getSummary() {
        return summary;
    }
}
