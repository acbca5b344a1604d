/*
 * Receives an auth token, or null when fetching it failed.
 */
package net.melsafen.jhub.p.common;

public interface AuthTokenCallback {

    void onTokenReceived(String token);

}
