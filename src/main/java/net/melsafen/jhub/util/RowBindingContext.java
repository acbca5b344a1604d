package net.melsafen.jhub.util;

import android.view.LayoutInflater;

import java.util.List;

import net.melsafen.jhub.json.SonFollow;

/**
 * What a list hands RowFactory.createViewHolder beside the row: the inflater of review rows, the
 * comment sort order, the shared list of follows in flight and the account rows' flag.
 */
public class RowBindingContext<T> {

    private LayoutInflater inflater;
    private String sortOrder;
    private Object host;
    private List<SonFollow> followsInProgress;
    private Boolean value;

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setHost(Object host) {
        this.host = host;
    }

    public void setFollowsInProgress(List<SonFollow> followsInProgress) {
        this.followsInProgress = followsInProgress;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    public LayoutInflater getReviewContext() {
        return inflater;
    }

    public String getOrderContext() {
        return sortOrder;
    }

    public List<SonFollow> getFollowContext() {
        return followsInProgress;
    }

    public Boolean getAccountContext() {
        return value;
    }
}
