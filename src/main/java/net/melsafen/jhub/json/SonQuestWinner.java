/*
 * Records one quest win: the questWinnerId, the questId, and the gift's title and asset id, all
 * read-only and possibly null.
 */
package net.melsafen.jhub.json;

public class SonQuestWinner extends SonSuccess {

    private Long giftAssetId;
    private String giftTitle;
    private Long questId;
    private Long questWinnerId;

    public Long getGiftAssetId() {
        return giftAssetId;
    }

    public String getGiftTitle() {
        return giftTitle;
    }

    public Long getQuestId() {
        return questId;
    }

    public Long getQuestWinnerId() {
        return questWinnerId;
    }
}
