/*
 * Wraps a list of SonRedeem entries, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonRedeemList extends SonSuccess {

    private List<SonRedeem> sonRedeems;

    public List<SonRedeem> getSonRedeems() {
        return sonRedeems;
    }
}
