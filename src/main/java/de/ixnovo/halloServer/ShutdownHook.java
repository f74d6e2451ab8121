package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

/**
 * Protokolliert beim Beenden der JVM den übergebenen Text.
 */
public class ShutdownHook extends Thread {

	private final String text;

	public ShutdownHook(String text) {
		this.text = text;
	}

	@Override
	public void run() {
		B2Protocol.getInstance().info(text);
	}
}
