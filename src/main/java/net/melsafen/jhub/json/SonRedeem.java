/*
 * Describes one redemption: articleId, assetId, cost and title, plus a SonWallet; every value is
 * read through a getter and may be null.
 */
package net.melsafen.jhub.json;

public class SonRedeem extends SonSuccess {

    private Long articleId;
    private Long assetId;
    private Long cost;
    private String title;
    private SonWallet wallet;

    public Long getArticleId() {
        return articleId;
    }

    public Long getAssetId() {
        return assetId;
    }

    public Long getCost() {
        return cost;
    }

    public String getTitle() {
        return title;
    }

    public SonWallet getWallet() {
        return wallet;
    }
}
