/*
 * Declares no members of its own; everything comes from SonSuccess.
 */
package net.melsafen.jhub.json;

public class SonMembership extends SonSuccess {
}
