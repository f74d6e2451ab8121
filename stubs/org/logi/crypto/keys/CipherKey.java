// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto.keys;

import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric session key ("TriDESKey": 24 bytes for DESede).
 */
public class CipherKey {

	private final SecretKeySpec key;

	public CipherKey(String type, byte[] material) {
		if (!"TriDESKey".equals(type))
			throw new IllegalArgumentException("Unbekannter Schlüsseltyp " + type);
		this.key = new SecretKeySpec(material, 0, 24, "DESede");
	}

	public SecretKeySpec getSecretKey() {
		return key;
	}
}
