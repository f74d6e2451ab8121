// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto.keys;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.logi.crypto.Crypto;

/**
 * Diffie-Hellman key in a group of the given bit size (prime from a seed of that size, generator 2).
 * A private key holds x and y = 2^x mod p, its public part y only.
 */
public class DHKey extends Crypto {

	private static final BigInteger G = BigInteger.valueOf(2);

	private final int bits;
	private final BigInteger x;
	private final BigInteger y;

	private DHKey(int bits, BigInteger x, BigInteger y) {
		this.bits = bits;
		this.x = x;
		this.y = y;
	}

	private DHKey(int bits, BigInteger x) {
		this(bits, x, G.modPow(x, prime(bits)));
	}

	/** Random private key. */
	public DHKey(int bits) {
		this(bits, new BigInteger(bits - 1, random));
	}

	/** Private key derived from a name and a pass phrase with the given hash. */
	public DHKey(String name, String passPhrase, String hash, int bits) {
		this(bits, derive(name + ":" + passPhrase, hash, bits));
	}

	public DHKey getPublic() {
		return new DHKey(bits, null, y);
	}

	public boolean isPrivate() {
		return x != null;
	}

	public BigInteger agree(DHKey other) {
		if (x == null)
			throw new IllegalStateException("Kein privater Schlüssel");
		return other.y.modPow(x, prime(bits));
	}

	/** Public representation, read back by fromString. */
	@Override
	public String toString() {
		return "DHKey(" + bits + "," + y.toString(16) + ")";
	}

	public static Object fromString(String text) {
		String s = text.trim();
		if (!s.startsWith("DHKey(") || !s.endsWith(")"))
			throw new IllegalArgumentException("Kein DHKey: " + s);
		String[] parts = s.substring(6, s.length() - 1).split(",");
		return new DHKey(Integer.parseInt(parts[0].trim()), null, new BigInteger(parts[1].trim(), 16));
	}

	private static BigInteger prime(int bits) {
		return BigInteger.probablePrime(bits, new Random(bits));
	}

	private static BigInteger derive(String text, String hash, int bits) {
		try {
			MessageDigest md = MessageDigest.getInstance(hash.equals("SHA1") ? "SHA-1" : hash);
			byte[] material = new byte[(bits + 7) / 8];
			byte[] block = text.getBytes(StandardCharsets.UTF_8);
			for (int pos = 0; pos < material.length; pos += block.length) {
				block = md.digest(block);
				System.arraycopy(block, 0, material, pos, Math.min(block.length, material.length - pos));
			}
			return new BigInteger(1, material).clearBit(bits - 1);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
