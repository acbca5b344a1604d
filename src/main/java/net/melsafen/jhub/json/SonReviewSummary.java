/*
 * Holds six Double marks, a rateCount and a SonReviewTemplate; unlike SonReview's Integer marks
 * these are Doubles, so they can carry fractions. Every field is read-only here.
 */
package net.melsafen.jhub.json;

public class SonReviewSummary extends SonSuccess {

    private Double mark1;
    private Double mark2;
    private Double mark3;
    private Double mark4;
    private Double mark5;
    private Double mark6;
    /**
     * A nullable Integer; check it for null before unboxing.
     */
    private Integer rateCount;
    private SonReviewTemplate template;

    public Double getMark1() {
        return mark1;
    }

    public Double getMark2() {
        return mark2;
    }

    public Double getMark3() {
        return mark3;
    }

    public Double getMark4() {
        return mark4;
    }

    public Double getMark5() {
        return mark5;
    }

    public Double getMark6() {
        return mark6;
    }

    public Integer getRateCount() {
        return rateCount;
    }

    public SonReviewTemplate getTemplate() {
        return template;
    }
}
