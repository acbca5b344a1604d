/*
 * Carries a single keyBase64 string, readable through its getter only.
 */
package net.melsafen.jhub.json;

public class SonKey extends SonSuccess {

    private String keyBase64;

    public String getKeyBase64() {
        return keyBase64;
    }
}
