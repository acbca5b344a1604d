/*
 * Rating summary with a Float frate, a rateCount and a groups list of integers, all read through
 * getters.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCommentSummary extends SonSuccess {

    private Float frate;
    private List<Integer> groups;
    private Integer rateCount;

    public Float getFrate() {
        return frate;
    }

    public List<Integer> getGroups() {
        return groups;
    }

    public Integer getRateCount() {
        return rateCount;
    }
}
