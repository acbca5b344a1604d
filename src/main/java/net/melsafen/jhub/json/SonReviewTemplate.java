/*
 * Holds an id and six question strings, question1 through question6; SonReview and
 * SonReviewSummary each carry one beside their six marks. All fields are read-only and any
 * question may be null.
 */
package net.melsafen.jhub.json;

public class SonReviewTemplate extends SonSuccess {

    private Long id;
    private String question1;
    private String question2;
    private String question3;
    private String question4;
    private String question5;
    private String question6;

    public Long getId() {
        return id;
    }

    public String getQuestion1() {
        return question1;
    }

    public String getQuestion2() {
        return question2;
    }

    public String getQuestion3() {
        return question3;
    }

    public String getQuestion4() {
        return question4;
    }

    public String getQuestion5() {
        return question5;
    }

    public String getQuestion6() {
        return question6;
    }
}
