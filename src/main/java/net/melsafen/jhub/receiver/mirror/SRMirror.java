/*
 * Subclasses SRReceiver without adding or overriding anything, so it behaves exactly like it.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.broadcast.SRReceiver;

public class SRMirror extends SRReceiver {
}
