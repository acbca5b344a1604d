package net.melsafen.jhub;

public final class Constants {

    /**
     * Boxed 2, the bit-1 value in the DeviceCapabilities maps.
     */
    public static final Long TWO = 0x02L;

    /** The version of the server protocol the app speaks (1 the first, 2 the current one). */
    public static final long apiVersion = 2;
}
