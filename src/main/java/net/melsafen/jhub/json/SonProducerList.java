/*
 * Wraps a list of SonProducer entries, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonProducerList extends SonSuccess {

    private List<SonProducer> producers;

    public List<SonProducer> getProducers() {
        return producers;
    }
}
