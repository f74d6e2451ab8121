// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto.sign;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Running hash over the bytes given to update; calculate gives the fingerprint.
 */
public class HashState {

	private final MessageDigest digest;

	private HashState(MessageDigest digest) {
		this.digest = digest;
	}

	public static HashState create(String algorithm) {
		try {
			return new HashState(MessageDigest.getInstance(algorithm.equals("SHA1") ? "SHA-1" : algorithm));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void reset() {
		digest.reset();
	}

	public void update(byte[] buf, int offset, int length) {
		digest.update(buf, offset, length);
	}

	public Fingerprint calculate() {
		return new Fingerprint(digest.digest());
	}
}
