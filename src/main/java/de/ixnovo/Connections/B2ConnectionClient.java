package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * B2ConnectionClient
 * Schnittstelle fuer Client-Connections.
 */
public interface B2ConnectionClient
	{
	/*
	 * Schnittstelle fuer alle konkreten Connection-Objekte
	 */ 

	/**
	 * Nachrichtenaustausch
	 * 1. korrekten Connection-Aufbau durchfuehren
	 * 2. Nachricht senden
	 * 3. Antwort entgegennehmen
	 * 4. Connection-Abbau vornehmen (je nach Verbindungsart)
	 * 5. Antwort als Puffer zurueckgeben
	 */
	public abstract B2ByteBuffer converse(B2ByteBuffer sendBuf)
			throws
					Exception;
	
	
	/**
	 * Verbindungsaufbau vorbereiten
	 * Connection-Parameter uebernehmen
	 * - Timeout
	 * alle Parameter sind Strings -> muessen ggf. umgewandelt/uebersetzt werden
	 */
	public abstract void setConnectionParms(String[] connectionParms)
			throws
					B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;

	/**
	 * Liefert die groesstmoegliche Nachrichtenlaenge 
	 * fuer die von der Connection-Klasse bedienten Transportangebote.
	 * (z.B. bei Segmentierung einzuhalten)
	 */
	public abstract int getConMaxBufLen();

	
	/*
	 * Gibt Ressourcen frei, die im Rahmen einer Connection-basierten Kommunikation genutzt wurden.
	 */
	public abstract void close()
			throws
					IOException;

	}
