/*
 * A coupon's caption and description with an asset id, each readable only through its getter.
 */
package net.melsafen.jhub.json;

public class SonCoupon extends SonSuccess {

    private Long assetId;
    private String caption;
    private String description;

    public Long getAssetId() {
        return assetId;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }
}
