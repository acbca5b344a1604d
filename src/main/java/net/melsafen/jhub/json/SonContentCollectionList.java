/*
 * Wraps a list of SonContentCollection entries, which callers can read or replace as a whole
 * through its getter and setter.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonContentCollectionList extends SonSuccess {

    private List<SonContentCollection> collections;

    public List<SonContentCollection> getCollections() {
        return collections;
    }

    public void setCollections(List<SonContentCollection> collections) {
        this.collections = collections;
    }
}
