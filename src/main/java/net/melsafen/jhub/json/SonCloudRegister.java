/*
 * Response carrying one regId string.
 */
package net.melsafen.jhub.json;

public class SonCloudRegister extends SonSuccess {

    private String regId;

    public String getRegId() {
        return regId;
    }
}
