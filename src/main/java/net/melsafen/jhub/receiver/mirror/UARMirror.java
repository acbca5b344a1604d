/*
 * Subclasses UARReceiver without adding or overriding anything, so it behaves exactly like it.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.broadcast.UARReceiver;

public class UARMirror extends UARReceiver {
}
