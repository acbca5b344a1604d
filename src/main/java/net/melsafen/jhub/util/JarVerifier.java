/*
 * Checks that a jar is fully signed by a certificate held in a key store loaded from an app asset.
 * It first reads every entry to the end so JarFile checks the digests, then examines each ordinary
 * entry, requiring code signers, a manifest section and a signer certificate found in the key
 * store. Any failure or exception ends in a SecurityException, so returning normally means the jar
 * passed.
 */
package net.melsafen.jhub.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarVerifier {

	/**
	 * Holds the accepted certificates; a signer matches when getCertificateAlias finds an alias
	 * for one of its certificates.
	 */
	private KeyStore keyStore;

	public JarVerifier(AssetManager assetManager, String certificationName) {
		keyStore = KeyDeriver.loadKeyStore(assetManager, certificationName);
	}
	
	private static boolean isSignatureFile(String name) {
		return name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA");
	}

	/**
	 * Marks metadata that is not itself signed: the manifest, the META-INF/ directory, SIG- files
	 * and .SF, .DSA or .RSA files that sit directly in META-INF. For example "META-INF/CERT.RSA"
	 * matches but "META-INF/sub/CERT.RSA" does not, because it has a second slash.
	 */
	private static boolean isSignatureEntry(String name) {
		// Does the name match the signature naming conventions?
		name = name.toUpperCase();
		if (name.equals(JarFile.MANIFEST_NAME) || name.equals("META-INF/")
				|| (name.startsWith("META-INF/SIG-")
						&& (name.indexOf("/") == name.lastIndexOf("/")))) {
			return true;
		} else if (name.startsWith("META-INF/") && isSignatureFile(name)) {
			return name.indexOf("/") == name.lastIndexOf("/") ? true : false;
		}
		return false;
	}

	public void verifyJarSignature(File targetFile) {
		boolean verified = false;
		boolean allFilesJarSigned = false;
		try {
			// Passing true turns on signature verification for the entries read below.
			JarFile jar = new JarFile(targetFile, true);
			Vector<JarEntry> entries = new Vector<JarEntry>();

			byte[] ibuf = new byte[8192];
			Enumeration<JarEntry> jarEntries = jar.entries();
			while (jarEntries.hasMoreElements()) {
				JarEntry je = (JarEntry) jarEntries.nextElement();
				entries.addElement(je);
				
				InputStream is = jar.getInputStream(je);
				// Code signers are only available after an entry has been read completely, so this
				// loop must finish before getCodeSigners is used.
				while (is.read(ibuf, 0, ibuf.length) != -1) {
					// we just read. this will throw a SecurityException
					// if a signature/digest check fails.
				}
				is.close();
			}
			Manifest man = jar.getManifest();
			jar.close();

			// Without a manifest both flags stay false and the check at the end throws.
			if (man != null) {
				verified = true;
				allFilesJarSigned = true;

				for (int i = 0; i < entries.size(); i++) {

					JarEntry entry = entries.elementAt(i);

					String name = entry.getName();
					CodeSigner[] codeSigners = entry.getCodeSigners();
					
					boolean codeSigner = ((codeSigners != null) ? true : false);
					
					if (!entry.isDirectory() && !isSignatureEntry(name)) {

						if (codeSigner) {
							
							// The manifest section name may be written plain or with a "./" or "/"
							// prefix, so all three forms are tried.
							boolean isJarSigned = man.getAttributes(name) != null
									|| man.getAttributes("./" + name) != null || man.getAttributes("/" + name) != null
											? true : false;

							boolean signedAndListed = (codeSigner && isJarSigned) ? true : false;
							verified &= signedAndListed;

							// At this point, we know the jar is signed and it passed integrity checks, but not whether this app was the signer!
							boolean validCert = false;

							if (codeSigner) {
								for (CodeSigner signer : codeSigners) {
									List<? extends Certificate> certs = signer.getSignerCertPath().getCertificates();
									for (int j = 0; j < certs.size(); j++) {
										Certificate cert = certs.get(j);
										// A match on any certificate in any signer's chain is
										// enough to accept the entry.
										if (keyStore.getCertificateAlias(cert) != null) {
											validCert = true;
										}
									}
								}
							}

							allFilesJarSigned &= (validCert && signedAndListed) ? true : false;

						} else {

							// Unsigned entry: the jar cannot be fully verified
							System.out.println(name);
							allFilesJarSigned = false;
							verified = false;

						}
					}

				}

			}

		} catch (Exception e) {
			throw new SecurityException("Unable to verify jar signature", e);
		}

		// A jar whose only entries are directories or signature files passes once it has a
		// manifest.
		if (!verified || !allFilesJarSigned) {
			throw new SecurityException("jar signature is not valid or complete");
		}

	}
}
