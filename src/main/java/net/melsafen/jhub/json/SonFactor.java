/*
 * Carries one factor id as a nullable Long, with no setter.
 */
package net.melsafen.jhub.json;

public class SonFactor extends SonSuccess {

    private Long factorId;

    public Long getFactorId() {
        return factorId;
    }
}
