/*
 * Declares no members of its own beyond what SonSuccess gives it.
 */
package net.melsafen.jhub.json;

public class SonWordPress extends SonSuccess {
}
