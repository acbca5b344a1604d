package net.melsafen.jhub;

public final class Constants {

    /**
     * Boxed 2, the bit-1 value in the DeviceCapabilities maps.
     */
    public static final Long TWO = 0x02L;
}
