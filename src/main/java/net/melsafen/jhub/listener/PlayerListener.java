package net.melsafen.jhub.listener;

/**
 * Marks a screen that plays a video itself (the movie and the preview players).
 */
public interface PlayerListener {
}
