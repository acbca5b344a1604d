package net.melsafen.jhub;

/**
 * Settings of this build of the app.
 */
public class AppConfig {

    /** The build's variant, as Constants.apiVersion; variant 2 draws its send buttons with white text on their filled background. */
    public static Long variant = 2L;

    /** The banner quality a trailer asks for: 0 low, any other value high. */
    public static final int STREAM_VARIANT = 1;
}
