package net.melsafen.jhub.jmedia.wavebar.exception;

/**
 * This exception is thrown if no sample data is set on the
 * {@link net.melsafen.jhub.jmedia.wavebar.soundParser.WaveformSeekBar} view.
 */
public final class MissingSampleException extends Exception {
    public MissingSampleException() {
        // The message is fixed; no constructor takes custom text or a cause. Being a checked
        // exception, callers must catch or declare it.
        super("Set the sample data by using WaveformSeekBar.setSample method.");
    }
}
