/*
 * Response carrying only a message id.
 */
package net.melsafen.jhub.json;

public class SonCloudMessage extends SonSuccess {

    private Long id;

    public Long getId() {
        return id;
    }
}
