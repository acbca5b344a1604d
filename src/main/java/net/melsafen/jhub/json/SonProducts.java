/*
 * Groups a SonProducer, a list of SonContentCollection and a SonList, each read through a getter
 * and possibly null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonProducts extends SonSuccess {

    private List<SonContentCollection> contentCollections;
    private SonProducer producer;
    private SonList sonList;

    public List<SonContentCollection> getContentCollections() {
        return contentCollections;
    }

    public SonProducer getProducer() {
        return producer;
    }

    public SonList getSonList() {
        return sonList;
    }
}
