package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;

import java.util.Properties;

/**
 * Anwendung hinter einem IpLen10Service: sie liest nach der DtaApplID den MsgPrefix3 und die
 * Anfrage, führt die Transaktion aus und liefert [MsgPrefix3|Antwort].
 */
public abstract class AbstractApplication {

	/**
	 * Einmalig vor der ersten Nachricht, mit den Parametern der Anwendung (Kai_dbClass, ...).
	 */
	public abstract void init(Properties parameter);

	/**
	 * Eine Nachricht verarbeiten; der Puffer steht hinter der DtaApplID.
	 */
	public abstract B2ByteBuffer converse(B2ByteBuffer request);

	/**
	 * Verbindungen und Zwischenstände der Anwendung freigeben.
	 */
	public abstract void reset();
}
