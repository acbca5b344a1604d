/*
 * Message text plus the playback second at which updateProgress shows it.
 */
package net.melsafen.jhub.jmedia.wavebar;

public class WaveMessage {
    int time;
    String text;

    public WaveMessage(int time, int id, String text) {
        this.time = time;
        this.text = text;
    }
}
