/*
 * Callback through which a WaveformSeekBar reports each progress change.
 */
package net.melsafen.jhub.jmedia.wavebar.soundParser;

/**
 * Callback for WaveformSeekBar.
 */
public interface SeekProgressListener {
    public void onProgressChanged(WaveformSeekBar seekBar, int progress, boolean fromUser);

}
