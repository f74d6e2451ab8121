// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto.sign;

/**
 * Result of a hash.
 */
public class Fingerprint {

	private final byte[] bytes;

	Fingerprint(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
