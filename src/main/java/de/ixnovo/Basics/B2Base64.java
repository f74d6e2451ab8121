/*
 * Encodes bytes as standard Base64 with no line breaks; decoding uses the MIME decoder, which
 * skips line separators.
 */
package de.ixnovo.Basics;

import java.util.Base64;

/**
 * Base64-Kodierung von Byte-Arrays.
 */
public class B2Base64 {

	public static String byteArrayToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64ToByteArray(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
