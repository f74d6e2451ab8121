// Stand-in for the logi.crypto library (served by no registry): only what B2Utils.oldDecrypt calls, on the JDK's crypto.
package org.logi.crypto;

import java.security.SecureRandom;

/**
 * Shared random source of the key classes.
 */
public class Crypto {

	protected static SecureRandom random = new SecureRandom();

	public static void initRandom() {
		random = new SecureRandom();
	}
}
