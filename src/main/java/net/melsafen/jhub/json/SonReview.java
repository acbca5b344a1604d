/*
 * Extends SonComment with six separate Integer marks, lists of pros and cons strings, and the
 * SonReviewTemplate they go with; everything is read-only here.
 */
package net.melsafen.jhub.json;

import java.util.List;

/**
 * A review is a comment with marks for the template's questions, pros and cons.
 */
public class SonReview extends SonComment {

    private List<String> cons;
    /**
     * Each mark is a nullable Integer, so unboxing a missing mark throws a NullPointerException
     * instead of giving zero.
     */
    private Integer mark1;
    private Integer mark2;
    private Integer mark3;
    private Integer mark4;
    private Integer mark5;
    private Integer mark6;
    private List<String> pros;
    private SonReviewTemplate template;

    public List<String> getCons() {
        return cons;
    }

    public Integer getMark1() {
        return mark1;
    }

    public Integer getMark2() {
        return mark2;
    }

    public Integer getMark3() {
        return mark3;
    }

    public Integer getMark4() {
        return mark4;
    }

    public Integer getMark5() {
        return mark5;
    }

    public Integer getMark6() {
        return mark6;
    }

    public List<String> getPros() {
        return pros;
    }

    public SonReviewTemplate getTemplate() {
        return template;
    }
}
