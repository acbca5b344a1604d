/*
 * Pairs a list of SonContent records with a totalNumber count, extending SonSuccess; the two are
 * set independently, so totalNumber need not equal contents.size(), and either may be null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonContentList extends SonSuccess {

    private List<SonContent> contents;
    private Integer totalNumber;

    public List<SonContent> getContents() {
        return contents;
    }

    public Integer getTotalNumber() {
        return totalNumber;
    }

    public void setContents(List<SonContent> contents) {
        this.contents = contents;
    }

    public void setTotalNumber(Integer totalNumber) {
        this.totalNumber = totalNumber;
    }

}
