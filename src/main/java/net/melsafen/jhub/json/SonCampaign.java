/*
 * Campaign data with an id, name, message, assetId, btnName and btnIntent. Every field is
 * read-only through its getter.
 */
package net.melsafen.jhub.json;

public class SonCampaign extends SonSuccess {

    private Long assetId;
    private String btnIntent;
    private String btnName;
    private Long id;
    private String message;
    private String name;

    public Long getAssetId() {
        return assetId;
    }

    public String getBtnIntent() {
        return btnIntent;
    }

    public String getBtnName() {
        return btnName;
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }
}
