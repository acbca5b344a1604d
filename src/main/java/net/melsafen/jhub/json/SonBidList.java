/*
 * Response wrapping a list of SonBid, returned by reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonBidList extends SonSuccess {

    private List<SonBid> bids;

    public List<SonBid> getBids() {
        return bids;
    }
}
