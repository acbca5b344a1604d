/*
 * Adds no fields or methods to SonSuccess, so it has only what SonSuccess provides.
 */
package net.melsafen.jhub.json;

public class SonCloudMessageList extends SonSuccess {
}
