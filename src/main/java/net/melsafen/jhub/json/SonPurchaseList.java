/*
 * Carries three separate string lists, purchases, signatures and skus; nothing here ties their
 * sizes or orders together.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPurchaseList extends SonSuccess {

    private List<String> purchases;
    private List<String> signatures;
    private List<String> skus;

    public List<String> getPurchases() {
        return purchases;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    public List<String> getSkus() {
        return skus;
    }
}
