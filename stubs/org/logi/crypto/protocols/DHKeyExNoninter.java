// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto.protocols;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.logi.crypto.keys.CipherKey;
import org.logi.crypto.keys.DHKey;

/**
 * Non-interactive Diffie-Hellman exchange: own private key and the other side's public key give a
 * session key of the requested type (hash of the shared secret).
 */
public class DHKeyExNoninter {

	private final DHKey mine;
	private final DHKey theirs;
	private final String keyType;

	public DHKeyExNoninter(DHKey mine, DHKey theirs, String keyType) {
		this.mine = mine;
		this.theirs = theirs;
		this.keyType = keyType;
	}

	public CipherKey sessionKey() {
		try {
			byte[] secret = mine.agree(theirs).toByteArray();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] first = md.digest(secret);
			md.update(first);
			byte[] second = md.digest(secret);
			byte[] material = new byte[first.length + second.length];
			System.arraycopy(first, 0, material, 0, first.length);
			System.arraycopy(second, 0, material, first.length, second.length);
			return new CipherKey(keyType, material);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
