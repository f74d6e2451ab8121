// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto.modes;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.logi.crypto.keys.CipherKey;

/**
 * CBC decryption with a session key; the first block of the cipher text is the IV.
 */
public class DecryptCBC {

	private final CipherKey key;

	public DecryptCBC(CipherKey key) {
		this.key = key;
	}

	public byte[] decrypt(byte[] source, int offset, int length) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key.getSecretKey(), new IvParameterSpec(source, offset, 8));
			return cipher.doFinal(source, offset + 8, length - 8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Entschlüsselung fehlgeschlagen", e);
		}
	}
}
