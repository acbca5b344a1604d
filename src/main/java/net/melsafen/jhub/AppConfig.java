package net.melsafen.jhub;

/**
 * Settings of this build of the app.
 */
public class AppConfig {

    /** The build's variant; variant 2 draws its send buttons with white text. */
    public static Long variant = 1L;

    /** The banner quality a trailer asks for: 0 low, any other value high. */
    public static final int STREAM_VARIANT = 1;
}
