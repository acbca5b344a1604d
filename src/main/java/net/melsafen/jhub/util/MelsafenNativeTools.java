package net.melsafen.jhub.util;

import javax.crypto.Cipher;

/**
 * The tools of the native library jhub (loaded in JHubApp.onCreate): it is readied with the app's
 * installed package, and builds the cipher of a DRM book from the book's access key.
 */
public class MelsafenNativeTools {

    public static native void prepareAndroid(String sourceDir);

    public static native Cipher prepareCipher(byte[] key, String sourceDir);
}
