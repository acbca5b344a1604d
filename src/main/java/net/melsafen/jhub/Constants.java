package net.melsafen.jhub;

public final class Constants {

    /**
     * Boxed 2, the bit-1 value in the DeviceCapabilities maps.
     */
    public static final Long TWO = 0x02L;

    /** This app's own content id in the store: its versions are checked, and its page opened, before a purchase. */
    public static final Long PACKAGE_APP = 1L;
    /** The version of the server protocol the app speaks (1 the first, 2 the current one). */
    public static final long apiVersion = 2;
}
