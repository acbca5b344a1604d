/*
 * Wraps a JCA Signature used only for checking signatures: call engineInitVerify with the public
 * key, feed the signed bytes through update, then engineVerify with the signature bytes. Sha256
 * fixes the algorithm as SHA256withRSA.
 */
package app.download.crypto.provider.asymmetric.rsa.sign;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/** An RSA signature over a digest of the data (PKCS#1 v1.5), for checking the server's answers. */
public class DigestSignature {

    private final Signature signature;

    protected DigestSignature(String algorithm) throws GeneralSecurityException {
        // getInstance throws NoSuchAlgorithmException, a GeneralSecurityException, when no
        // installed provider offers the algorithm.
        signature = Signature.getInstance(algorithm);
    }

    public void engineInitVerify(PublicKey key) throws GeneralSecurityException {
        signature.initVerify(key);
    }

    public void update(byte[] data) throws GeneralSecurityException {
        signature.update(data);
    }

    public boolean engineVerify(byte[] sig) throws GeneralSecurityException {
        // verify resets the Signature to its state after initVerify, so a further check needs
        // fresh update calls.
        return signature.verify(sig);
    }

    public static class Sha256 extends DigestSignature {
        public Sha256() throws GeneralSecurityException {
            super("SHA256withRSA");
        }
    }
}
