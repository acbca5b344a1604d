/*
 * Subclasses PCRReceiver without adding or overriding anything, so it behaves exactly like it.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.broadcast.PCRReceiver;

public class PCRMirror extends PCRReceiver {
}
