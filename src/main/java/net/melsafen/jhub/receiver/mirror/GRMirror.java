/*
 * Subclasses GRReceiver without adding or overriding anything, so it behaves exactly like it.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.broadcast.GRReceiver;

public class GRMirror extends GRReceiver {
}
