/*
 * Carries a list of sku strings, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonSkuDetails extends SonSuccess {

    private List<String> skus;

    public List<String> getSkus() {
        return skus;
    }
}
