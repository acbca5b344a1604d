package net.melsafen.jhub.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.melsafen.jhub.JHubApp;

/**
 * Keys kept on the device: the trusted certificates of a signed file (an asset key store), and the
 * wrapping of DRM keys for storage with an AES key derived (PBKDF2) from a random secret kept in
 * the app's files. It only wraps keys it is given and makes none of its own.
 */
public class KeyDeriver {

    /** The asset key store of that name; an empty one (trusting no certificate) when absent. */
    public static KeyStore loadKeyStore(AssetManager assets, String name) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null;
            try {
                in = assets.open(name);
            } catch (Exception absent) {
            }
            keyStore.load(in, null);
            if (in != null)
                in.close();
            return keyStore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The key in its stored form (mode Cipher.ENCRYPT_MODE) or back (Cipher.DECRYPT_MODE). */
    public static byte[] deriveKey(byte[] key, int mode) throws Exception {
        return crypt(key, mode);
    }

    public static synchronized byte[] crypt(byte[] data, int mode) throws Exception {
        File file = new File(JHubApp.me.getFilesDir(), "keyderiver");
        byte[] secret = new byte[48];
        if (file.length() == secret.length) {
            FileInputStream in = new FileInputStream(file);
            new java.io.DataInputStream(in).readFully(secret);
            in.close();
        } else {
            new SecureRandom().nextBytes(secret);
            FileOutputStream out = new FileOutputStream(file);
            out.write(secret);
            out.close();
        }
        char[] password = new char[16];
        for (int i = 0; i < password.length; i++)
            password[i] = (char) (secret[32 + i] & 0xff);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password, Arrays.copyOf(secret, 16), 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(secret, 16, 32)));
        return cipher.doFinal(data);
    }
}
