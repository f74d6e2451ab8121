/*
 * Sends a request to a host program and reads back its reply, over one of several transports
 * picked from connection properties. init reads the "Connection" property (with an optional key
 * prefix), creates the matching B2ConnectionClient and passes it a positional parameter array,
 * then stores the technical user ID and profile. anfragen3 builds the outgoing buffer in a fixed
 * order (application ID block, message prefix, input data group) and hands it to sendenEmpfangen.
 * sendenEmpfangen applies transport-specific compression, size checks or EBCDIC conversion around
 * client.converse. anfragen3 then parses the reply back into the prefix and the output group and
 * keeps the return code, message text and status in instance fields, so init (run by every
 * constructor) must come first.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Dump;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Connections.B2FileClient;
import de.ixnovo.Connections.B2HostnameVerifierException;
import de.ixnovo.Connections.B2HttpClient;
import de.ixnovo.Connections.B2IpCicsClient;
import de.ixnovo.Connections.B2IpImsOtmaClient;
import de.ixnovo.Connections.B2IpLen10Client;
import de.ixnovo.Connections.B2IpLen5Client;
import de.ixnovo.Connections.B2IpLen8Client;
import de.ixnovo.Connections.B2IpZos8Client;
import de.ixnovo.Connections.B2IpZosClient;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.logging.Level;

import lombok.SneakyThrows;

/**
 * Client side part of connection APIs.
 * Steuert den eigentlichen Ablauf der Kommunikation mit dem Host
 * braucht für seine Aufgaben aber den dazu passenden zweiten
 * Teil der Verbindungssteuerung (je nach verwendetem Verbindungstyp),
 * hier als B2ConnectionClient bezeichnet,
 * der die interne Kommunikationsweise regelt
 */
public class B2Connection {
	
	/**
	 * Return-Code
	 */
	private int retcode = 0;
	
	/**
	 * Komprimierung der Byte-Puffer
	 */
	private boolean compressByteBuffer = false;
	
	/**
	 * applid
	 */
	private String applID;

	/**
	 * Versionsnummer
	 */
	private String applVersion;

	/**
	 * applRevision
	 */
	private String applRevision;
	
	/*
	 * Das B2ConnectionClient, d.h. der Teil der Verbindungsbibliothek, der die Verbindung
	 * eigentlich herstellt (es kann auch nur eine Schnittstelle ohne zweiten Programmteil sein, siehe LocalDispatcher).
	 * Wird in init() gesetzt, in sendenEmpfangen wird "client.converse" ausgeführt.
	 */
	private B2ConnectionClient client;
	
	/*
	 * Für die Fehlermeldungen (als Klartext), wird in anfragen3 gesetzt
	 */
	private String message;

	/*
	 * Userdaten für die Anfragen, wird initialisiert über init() bzw. setUser()
	 */
	private String userID;
	private String userProfile;
	
	/*
	 * wird in anfragen3 jedes mal aus dem Unterfeld versionNumber gesetzt
	 */
	private char[] status = new char[2];
	
	private ThreadLocal lastMessagePrefixThreadLocal = new ThreadLocal();
	
	/***********************
	 * Konstruktoren
	 ***********************/
	
	/**
	 * Konstruktor, der eine Rmi-Verbindung zum übergebenen Service herstellt
	 * @param dispatcher
	 * @param userID
	 * @param applID
	 * @param applVersion
	 */
	public B2Connection(IpLen10Service dispatcher, String userID, String applID, String applVersion) {
		
		// Builds a minimal property set so the shared init path can be reused: "rmi" matches the
		// case-insensitive "Rmi" branch, so client becomes a RmiDispatcher and the cast below
		// holds.
		Properties connectionProps = new Properties();
		
		connectionProps.put("Connection", "rmi");
		connectionProps.put("userID", userID);
		
		try {
			// The empty prefix means the keys are read exactly as "Connection" and "userID".
			// applRevision stays unset on this path.
			init(connectionProps, applID, applVersion, "");
		} catch (Throwable t) {
			// Every failure, checked or not, is logged through B2Protocol and rethrown as an
			// unchecked RuntimeException carrying the logged message, so this constructor declares
			// no exceptions.
			String msg = B2Protocol.getInstance().error(t).getMessage();
			throw new RuntimeException(msg);
		}
		RmiDispatcher o = (RmiDispatcher) client;
		// The service can only be attached after init has created the dispatcher, so this must
		// follow init.
		o.setService(dispatcher);
	}

	/**
	 * Konstruktor, der die Verbindung vorbereitet und die Initierungs-Meethode init() aufruft
	 * @param connectionProps
	 * @param applID
	 * @param applVersion
	 * @param applRevision
	 * @param PropertyPrefix
	 * @throws B2ConnectionParmsException
	 * @throws IOException 
	 * @throws KeyManagementException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws UnrecoverableKeyException 
	 * @throws CertificateException 
	 */
	public B2Connection(Properties connectionProps, String applID, String applVersion, String applRevision, String PropertyPrefix) 
		throws B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException, 
		NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		
		super();
		// applRevision is stored here but not passed into init, and the other constructors reach
		// it only with an empty string.
		this.applRevision = applRevision;
		init(connectionProps, applID, applVersion, PropertyPrefix);
	}
	public B2Connection(Properties connectionProps, String applID, String applVersion) 
		throws B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException, 
		NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Delegates with an empty property prefix, so keys are read without any prefix.
		this(connectionProps, applID, applVersion, "");
	}
	public B2Connection(Properties connectionProps, String applID, String applVersion, String PropertyPrefix) 
		throws B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException, 
		NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Delegates with an empty applRevision while keeping the given prefix.
		this(connectionProps, applID, applVersion, "", PropertyPrefix);
	}


	/**
	 * Initialisierungsmethode
	 * 
	 * @param connectionProps
	 * @param applID
	 * @param applVersion
	 * @param PropertyPrefix
	 * 
	 * @throws B2ConnectionParmsException
	 * @throws IOException 
	 * @throws KeyManagementException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws UnrecoverableKeyException 
	 * @throws CertificateException 
	 */
	public void init(Properties connectionProps, String applID, String applVersion, String PropertyPrefix) 
		throws B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException, 
		NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		
		String[] B2ConParms;
		String pp;
		// These two values are read by every later anfragen3 call to fill the application ID block
		// and the prefix's version field.
		this.applID = applID;
		this.applVersion = applVersion;
		String sConType;
		
		// Compression is on unless the property is set to something other than "true",
		// case-insensitive after trimming. For example, "False " turns it off and a missing key
		// leaves it on. sendenEmpfangen uses the flag for both directions, so the host side must
		// agree with it.
		compressByteBuffer = connectionProps.getProperty(PropertyPrefix + "Compress", "true").trim().equalsIgnoreCase("true");
		
		// A missing key gives an empty string, which matches no branch and ends in the
		// RuntimeException at the bottom.
		sConType = connectionProps.getProperty(PropertyPrefix + "Connection", "").trim();
		
		B2Protocol.protocol(100, "Establish Connection to  : " + applID);
		B2Protocol.protocol(100, "Connection               : " + sConType);
		if (sConType.equalsIgnoreCase("File")) {
			client = new B2FileClient();
			B2ConParms = new String[4];
			B2ConParms[0] = "File"; // Verbindungsart
			// Slots 0 to 2 have the same meaning in every branch: type name, timeout in
			// milliseconds (default 30000) and a protocol flag that is "v" only when the log level
			// is 800 or higher.
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			// No default here, so the directory is null when the key is absent.
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "ConnDir");// Verbindungsverzeichnis
			B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
			B2Protocol.protocol(100, "ConnDir                  : " + B2ConParms[3]);
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("IpLen5")) {
			client = new B2IpLen5Client();
			B2ConParms = new String[8];
			B2ConParms[0] = "IpLen5"; // Verbindungsart
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse", "").trim();// Serveradresse
			B2ConParms[4] = connectionProps.getProperty(PropertyPrefix + "CodePage", "").trim();// Codepage
			B2ConParms[5] = "";
			B2ConParms[6] = "";
			// Slots 5 and 6 stay empty strings. Slot 7 is the maximum buffer length, 98304 by
			// default for this type, which the client later reports through getConMaxBufLen for
			// buffer sizing and checkBuffer.
			B2ConParms[7] = connectionProps.getProperty(PropertyPrefix + "ConMaxBufLen", "98304").trim(); // maximale Bufferlaenge fuer Server-Sendepuffer
			B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse               : " + B2ConParms[3]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("IpLen8")) {
			client = new B2IpLen8Client();
			B2ConParms = new String[8];
			B2ConParms[0] = "IpLen8"; // Verbindungsart
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse", "").trim();// Serveradresse
			B2ConParms[4] = connectionProps.getProperty(PropertyPrefix + "CodePage", "").trim();// Codepage
			B2ConParms[5] = "";
			B2ConParms[6] = "";
			// Same layout as IpLen5, but with a default maximum buffer length of 262400.
			B2ConParms[7] = connectionProps.getProperty(PropertyPrefix + "ConMaxBufLen", "262400").trim(); // maximale Bufferlaenge fuer Server-Sendepuffer
			B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse               : " + B2ConParms[3]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("IpLen10")) {
			client = new B2IpLen10Client();
			B2ConParms = new String[8];
			B2ConParms[0] = "IpLen10"; // Verbindungsart
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse", "").trim();// Serveradresse
			B2ConParms[4] = connectionProps.getProperty(PropertyPrefix + "CodePage", "").trim();// Codepage
			B2ConParms[5] = "";
			B2ConParms[6] = "";
			// Same layout and 262400 default as IpLen8. Only the client class and the type name in
			// slot 0 differ.
			B2ConParms[7] = connectionProps.getProperty(PropertyPrefix + "ConMaxBufLen", "262400").trim(); // maximale Bufferlaenge fuer Server-Sendepuffer
			B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse               : " + B2ConParms[3]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("otma")) {
			client = new B2IpImsOtmaClient();
			B2ConParms = new String[11];
			B2ConParms[0] = "IpImsOtma"; // Verbindungsart
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			// These four keys have no default and are trimmed directly, so they must be present in
			// the properties.
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse").trim();// Server-ADresse
			B2ConParms[4] = connectionProps.getProperty(PropertyPrefix + "Transaktion").trim();// Transaktion
			B2ConParms[5] = connectionProps.getProperty(PropertyPrefix + "IMS-Id").trim();// IMS-Id
			B2ConParms[6] = connectionProps.getProperty(PropertyPrefix + "Lterm").trim();// LTerm
			B2ConParms[7] = connectionProps.getProperty(PropertyPrefix + "Otma_UserID", "").trim();// User-Id
			// Slot 8 is fixed to a single blank, between the user ID in slot 7 and the password in
			// slot 9.
			B2ConParms[8] = " ";
			B2ConParms[9] = connectionProps.getProperty(PropertyPrefix + "Otma_Passwd", "").trim();// Password
			// The "encrypted" flag is read without the prefix. When it is "true", the user ID and
			// password are expected as Base64 and are decoded into strings before being passed on.
			if (connectionProps.getProperty("encrypted", "false").equalsIgnoreCase("TRUE")) {
				B2ConParms[7] = new String(B2Base64.base64ToByteArray(B2ConParms[7]));
				B2ConParms[9] = new String(B2Base64.base64ToByteArray(B2ConParms[9]));
			}
			// For OTMA the buffer length sits in slot 10, and the default is 64000.
			// sendenEmpfangen also pads the reply to this length.
			B2ConParms[10] = connectionProps.getProperty(PropertyPrefix + "ConMaxBufLen", "64000").trim(); // maximale Bufferlaenge fuer Server-Sendepuffer
			B2Protocol.protocol(100, "Timeout                    : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse                 : " + B2ConParms[3]);					
			B2Protocol.protocol(100, "Transaktion                : " + B2ConParms[4]);					
			B2Protocol.protocol(100, "IMS-Id                     : " + B2ConParms[5]);					
			B2Protocol.protocol(100, "Lterm                      : " + B2ConParms[6]);
			// The user ID is written only at log level 999, and the password line shows asterisks
			// instead of its value.
			B2Protocol.protocol(999, "Otma_UserID                : " + B2ConParms[7]);
			// Passwort nicht im Klartext protokollieren
			B2Protocol.protocol(999, "Otma_Passwd                : " + (B2ConParms[9].isEmpty() ? "" : "********"));
			B2Protocol.protocol(100, "Größe Sende/Empfangspuffer : " + B2ConParms[10]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("cics")) {
			client = new B2IpCicsClient();
			B2ConParms = new String[6];
			B2ConParms[0] = "IpCics"; // Verbindungsart
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			// The address and transaction are taken without trimming or default, unlike the OTMA
			// branch.
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse");// Server-ADresse
			B2ConParms[4] = connectionProps.getProperty(PropertyPrefix + "Transaktion");// Transaktion
			// The default of 64000 is also the length the CICS reply is padded to in
			// sendenEmpfangen.
			B2ConParms[5] = connectionProps.getProperty(PropertyPrefix + "ConMaxBufLen", "64000").trim(); // maximale Bufferlaenge fuer Server-Sendepuffer
			B2Protocol.protocol(100, "Timeout                    : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse                 : " + B2ConParms[3]);					
			B2Protocol.protocol(100, "Transaktion                : " + B2ConParms[4]);					
			B2Protocol.protocol(100, "Größe Sende/Empfangspuffer : " + B2ConParms[5]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("zos")) {
			client = new B2IpZosClient();
			// The array has 10 slots, but only slots 0 to 3 are filled, and no maximum buffer
			// length is supplied here.
			B2ConParms = new String[10];
			B2ConParms[0] = "IpZos";
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			// No default, and trim is applied directly, so the address key must be set.
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse").trim();// Server-ADresse
			B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse               : " + B2ConParms[3]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("zos8")) {
			client = new B2IpZos8Client();
			// Same parameter layout as the zos branch. Only the client class and the type name
			// differ.
			B2ConParms = new String[10];
			B2ConParms[0] = "IpZos8";
			B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
			if (B2Protocol.getLogLevel() >= 800) {
				B2ConParms[2] = "v";
			} else {
				B2ConParms[2] = ""; // Protocollflag
			}
			B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "Ip-Adresse").trim();// Server-ADresse
			B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
			B2Protocol.protocol(100, "Ip-Adresse               : " + B2ConParms[3]);					
			client.setConnectionParms(B2ConParms);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("http") || sConType.equalsIgnoreCase("https")) {
			
			// Chooses the servlet client when a ServletUrl is given or no server.address exists.
			// For example, properties with only server.address go to the RMI dispatcher, and
			// properties with neither key use the HTTP client with a null URL.
			if (connectionProps.getProperty(PropertyPrefix + "ServletUrl") != null ||
					connectionProps.getProperty(PropertyPrefix + "server.address") == null) {
				
				client = new B2HttpClient();
				B2ConParms = new String[9];
				B2ConParms[0] = "http"; // Verbindungsart
				B2ConParms[1] = connectionProps.getProperty(PropertyPrefix + "Timeout", "30000").trim(); // Timeout
				if (B2Protocol.getLogLevel() >= 800) {
					B2ConParms[2] = "v";
				} else {
					B2ConParms[2] = ""; // Protocollflag
				}
				B2ConParms[3] = connectionProps.getProperty(PropertyPrefix + "ServletUrl");// Servlet-URL
				B2Protocol.protocol(100, "Timeout                  : " + B2ConParms[1]);
				B2Protocol.protocol(100, "ServletUrl               : " + B2ConParms[3]);
				if (sConType.equalsIgnoreCase("https")) {
					// Slots 4 to 7 carry the certificate files and passphrases only for https. For
					// plain http they stay null. The passphrases are never logged.
					B2ConParms[4] = connectionProps.getProperty(PropertyPrefix + "ServerCertificate");// Zertifikate fuer SSL
					B2ConParms[5] = connectionProps.getProperty(PropertyPrefix + "ServerCertificatePassPhrase");// Passwort
					B2ConParms[6] = connectionProps.getProperty(PropertyPrefix + "ClientCertificate");// Zertifikate fuer SSL
					B2ConParms[7] = connectionProps.getProperty(PropertyPrefix + "ClientCertificatePassPhrase");// Passwort							
					B2Protocol.protocol(100, "ServerCertificate        : " + B2ConParms[4]);
					B2Protocol.protocol(100, "ClientCertificate        : " + B2ConParms[6]);						
				}
				// The buffer length goes into the last slot, 8, with a default of 262400, in both
				// http and https.
				B2ConParms[8] = connectionProps.getProperty(PropertyPrefix + "ConMaxBufLen", "262400").trim(); // maximale Bufferlaenge fuer Server-Sendepuffer
				client.setConnectionParms(B2ConParms);
				pp = PropertyPrefix;
			} else {
				// Connect über Rmi
				client = new RmiDispatcher(connectionProps);
				// The dispatcher takes the whole property set, so no parameter array is built.
				pp = PropertyPrefix;
			}
		} else if (sConType.equalsIgnoreCase("local")) {
			// The local dispatcher also gets the full properties. In sendenEmpfangen it goes
			// through compression but skips the traffic dumps.
			client = new LocalDispatcher(connectionProps);
			pp = PropertyPrefix;
		} else if (sConType.equalsIgnoreCase("Rmi")) {
			client = new RmiDispatcher(connectionProps);
			pp = PropertyPrefix;
		} else {
			// Unknown or empty types stop initialisation here, before any user data is read.
			throw new RuntimeException("Unbekannter Verbindungstyp: " + sConType);
		}
		// Technische User-Id/User-Profil
		userID = connectionProps.getProperty(pp + "userID", "");
		// pp equals PropertyPrefix in every branch. Both user values default to an empty string
		// and can later be replaced through setUser.
		userProfile = connectionProps.getProperty(pp + "userProfile", ""); // Default: leer
		return;
	}	
	
	/**
	 * Die Anfragen-Methode
	 * @param tranCode Programm/Transaktion
	 * @param ope Operation
	 * @param inputGroup Eingabe
	 * @param outputGroup Ausgabe
	 * @return
	 */
	public int anfragen3(String tranCode, String ope, B2DataGroupItem inputGroup, B2DataGroupItem outputGroup) {
		// Shortcut without a test-run marker: a null returnCode leaves the prefix's return-code
		// field untouched.
		return anfragen3(tranCode, ope, inputGroup, outputGroup, null);
	}
	/**
	 * Synchronized because retcode, message and status are shared per instance and are reset,
	 * filled and read within a single call.
	 */
	public synchronized int anfragen3(String tranCode, String ope, B2DataGroupItem inputGroup, B2DataGroupItem outputGroup, String returnCode) {
		// The timer started here is always stopped in the finally block, even when
		// B2HostnameVerifierException propagates.
		B2Protocol.startTimer(110, "Anfragen3: " + tranCode + "/" + ope);
		B2ByteBuffer buffer;
		try {
			this.retcode = 0;
			this.message = "";
			buffer = new B2ByteBuffer();
			// Execute
			DtaApplID dtaApplID = new DtaApplID();
			MsgPrefix3 msgPrefix3 = new MsgPrefix3();
			B2ByteBuffer outputBufferTemp;
			// Only values beginning with T or t count as a test-run marker and are sent
			// upper-cased. For example, "t1" becomes "T1", while "X" is ignored.
			if (returnCode != null && returnCode.toUpperCase().startsWith("T")) {
				// Testlauf-Kennzeichen an den Host übergeben
				msgPrefix3.returnCode.setContent(returnCode.toUpperCase());
			}
			try {
				// ApplID im Input-Buffer zufügen
				dtaApplID.applID.fromExternalString(applID);
				// The buffer order (application ID block, then message prefix, then input data) is
				// the layout the host reads. Reordering these writes would shift every field.
				dtaApplID.schreibDich(buffer);
				// Message-Prefix 3 in Input-Buffer schreiben
				msgPrefix3.userID.fromExternalString(userID);
				msgPrefix3.userProfilX.fromExternalString(userProfile);
				msgPrefix3.versionNumber.fromExternalString(applVersion);
				msgPrefix3.tranZustand.fromExternalString(tranCode);
				msgPrefix3.opeCode.fromExternalString(ope);
				// The same prefix object is reused to parse the reply, so fields the host does not
				// overwrite keep the values written here.
				msgPrefix3.schreibDich(buffer);
				// Daten-Block in Input-Buffer schreiben
				inputGroup.schreibDich(buffer);
				// Senden / empfangen
				outputBufferTemp = sendenEmpfangen(buffer);
				// Message-Prefix 3 aus Output-Buffer lesen
				msgPrefix3.liesDich(outputBufferTemp);
				// Return-Code ist in MsgPrefx3
				try {
					// The return code is the trimmed text of the reply's returnCode field. For
					// example, "  4" gives 4, while blank or non-numeric text falls back to 99.
					this.retcode = Integer.parseInt(msgPrefix3.returnCode.getContent().trim());
				} catch (Exception ex) {
					// Dummy Return-Code
					this.retcode = 99;
				}
				// Meldungstext ist in msgPrefix3
				this.message = msgPrefix3.fehlermeldung.toExternalString();
				// Status ist in msgPrefix3
				this.status[0] = msgPrefix3.versionNumber.toString().charAt(6); 
				// The status is the two characters at positions 6 and 7 of the reply's
				// versionNumber field, so that field must be at least 8 characters long in the
				// reply.
				this.status[1] = msgPrefix3.versionNumber.toString().charAt(7); 
				// Daten-Block in Output-Gruppe lesen, falls noch Daten im Output-Buffer sind
				if (outputGroup != null && outputBufferTemp.position < outputBufferTemp.len) {
					// The output group is read only when bytes remain after the prefix. A reply
					// made up of just the prefix leaves outputGroup unchanged.
					outputGroup.liesDich(outputBufferTemp);
				}
			} catch (B2IllegalUserException ex) {
				// A rejected user gets a fixed message and code 99 instead of the exception text.
				this.message = "UserId oder Passwort falsch";
				this.retcode = 99;
			} catch (B2HostnameVerifierException ex) {
				// Hostname verification failures are the only exceptions passed on to the caller.
				// Every other exception is turned into code 99.
				throw ex;
			} catch (Exception ex) {
				// Any other failure, including a failed conversion or an oversized buffer from
				// checkBuffer, keeps its exception text as the message, is logged and gives code
				// 99.
				this.message =ex.getMessage();
				B2Protocol.getInstance().error(ex);
				this.retcode = 99;
			}
			return retcode;			
		} finally {
			B2Protocol.stopTimer(110, "Anfragen3: " + tranCode + "/" + ope);
		}
	}

	/**
	 * Lets the checked exceptions from checkBuffer, the charset conversions and converse escape
	 * without being declared. anfragen3 catches them as Exception.
	 */
	@SneakyThrows
	public B2ByteBuffer sendenEmpfangen(B2ByteBuffer inputByteBuffer) {
		B2ByteBuffer outputByteBuffer;
		
		// Before init, or after close, no transport exists: the method logs at level 0 and returns
		// null instead of a buffer.
		if (client == null) {
			B2Protocol.protocol(0, "Keine Verbindung zum Host offen");
			return null;
		}
		if (!(client instanceof LocalDispatcher)) {
			// The length and a hex dump at FINER are logged for remote transports only. Local
			// calls are not dumped.
			B2Protocol.protocol(110, "Nachricht an  Host (L\u00e4nge = " + inputByteBuffer.len + ")");
			if (B2Protocol.getInstance().showLevel(Level.FINER)) {
				for(String line : B2Dump.getDump(inputByteBuffer)) {
					B2Protocol.getInstance().finer(line);
				}
			}
		}
		
		// The reply buffer is sized from the client's maximum buffer length, the ConMaxBufLen
		// value passed in init where the branch sets one.
		outputByteBuffer = new B2ByteBuffer(this.client.getConMaxBufLen());
		// Locking on the client serialises converse calls on that client object, including for
		// callers that obtained it through getConnectionClient.
		synchronized (client) {
			if (client instanceof B2FileClient) {
				// File transport sends the request unchanged, with no compression, after only the
				// length check.
				outputByteBuffer.copyFrom(client.converse(checkBuffer(inputByteBuffer)));
			} else if (client instanceof B2IpLen5Client) {
				// Compression happens before the size check, so the limit applies to the
				// compressed length. The reply is decompressed before copying only when
				// compressByteBuffer is set.
				outputByteBuffer.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(inputByteBuffer)))));
			} else if (client instanceof B2IpLen8Client) {
				outputByteBuffer.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(inputByteBuffer)))));
			} else if (client instanceof B2IpLen10Client) {
				outputByteBuffer.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(inputByteBuffer)))));
			} else if (client instanceof B2HttpClient) {
				outputByteBuffer.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(inputByteBuffer)))));
			} else if (client instanceof LocalDispatcher) {
				outputByteBuffer.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(inputByteBuffer)))));
			} else if (client instanceof RmiDispatcher) {
				outputByteBuffer.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(inputByteBuffer)))));
			} else if (client instanceof B2IpImsOtmaClient) {
				String asciiInputString;
				// Eingabe wird als Cp1252 angenommen und nach Cp273 (EBCDIC) gewandelt
				asciiInputString = new String(inputByteBuffer.buf, 0, inputByteBuffer.len, "Cp1252");
				outputByteBuffer.init();
				outputByteBuffer.add(asciiInputString.getBytes("Cp273"));
				B2ByteBuffer hostOutputBuffer = client.converse(outputByteBuffer); 
				String ebcOutputString = new String(hostOutputBuffer.buf, 0, hostOutputBuffer.len, "Cp273");
				outputByteBuffer.init();
				outputByteBuffer.init();
				// Round-tripping through Cp1252 replaces reply characters that Cp1252 cannot
				// encode.
				asciiInputString = new String(ebcOutputString.getBytes("Cp1252"), "Cp1252");
				// Antwort auf die maximale Pufferlänge auffüllen
				outputByteBuffer.add((asciiInputString.length() < client.getConMaxBufLen() ? 
						B2Convert.fill(asciiInputString, client.getConMaxBufLen()) : asciiInputString));
			} else if (client instanceof B2IpCicsClient) {
				String asciiInputString;
				// Eingabe wird als Cp1252 angenommen und nach Cp273 (EBCDIC) gewandelt
				asciiInputString = new String(inputByteBuffer.buf, 0, inputByteBuffer.len, "Cp1252");
				outputByteBuffer.init();
				outputByteBuffer.add(asciiInputString.getBytes("Cp273"));
				B2ByteBuffer hostOutputBuffer = client.converse(outputByteBuffer); 
				String ebcOutputString = new String(hostOutputBuffer.buf, 0, hostOutputBuffer.len, "Cp273");
				outputByteBuffer.init();
				// The reply is converted back the same way. Unlike OTMA, the buffer is reset only
				// once before the padded text is added.
				asciiInputString = new String(ebcOutputString.getBytes("Cp1252"), "Cp1252");
				// Antwort auf die maximale Pufferlänge auffüllen
				outputByteBuffer.add((asciiInputString.length() < client.getConMaxBufLen() ? 
						B2Convert.fill(asciiInputString, client.getConMaxBufLen()) : asciiInputString));
			} else if ((client instanceof B2IpZosClient || client instanceof B2IpZos8Client)) {
				String asciiInputString;
				// Eingabe wird als Cp1252 angenommen und nach Cp273 (EBCDIC) gewandelt
				asciiInputString = new String(inputByteBuffer.buf, 0, inputByteBuffer.len, "Cp1252");
				outputByteBuffer.init();
				outputByteBuffer.add(asciiInputString.getBytes("Cp273"));
				B2ByteBuffer hostOutputBuffer = client.converse(outputByteBuffer); 
				String ebcOutputString = new String(hostOutputBuffer.buf, 0, hostOutputBuffer.len, "Cp273");
				outputByteBuffer.init();
				// The decoded reply is stored as Cp1252 bytes directly, without the string round
				// trip used by OTMA and CICS.
				outputByteBuffer.add(ebcOutputString.getBytes("Cp1252"));
			}
			// The reply is logged and dumped under the same rules as the request, after the
			// transport step and while the lock is still held.
			if (!(client instanceof LocalDispatcher)) {
				B2Protocol.protocol(110, "Nachricht von Host (L\u00e4nge = " + outputByteBuffer.len + ")");
				if (B2Protocol.getInstance().showLevel(Level.FINER)) {
					for(String line : B2Dump.getDump(outputByteBuffer)) {
						B2Protocol.getInstance().finer(line);
					}
				}
			}
		}
		return outputByteBuffer;
	}	
	
	/**
	 * After close, client is null, so sendenEmpfangen logs and returns null, and
	 * getConnectionClient returns null.
	 */
	public void close() throws IOException {
		client.close();
		client = null;
	}
	
	/**
	 * Userdaten setzen
	 * 
	 * @param userID
	 * @param userProfile
	 */
	public void setUser(String userID, String userProfile) {
		// Overrides the values read from userID and userProfile in init. The next anfragen3 call
		// writes them into the message prefix.
		this.userID = userID;
		this.userProfile = userProfile;
	}
	
	/**
	 * @return message
	 */
	public String getMessage() {
		// Returns null only before the first anfragen3 call, because each call resets message to
		// an empty string. Otherwise trailing blanks from the fixed-width field are removed.
		return (message != null ? message.trim() : null);
	}
	
	/**
	 * A maximum of -1 turns the check off. For example, a maximum of 64000 with a length of 70000
	 * throws "Response: 64000 - 70000 = -6000". Otherwise the remaining room is logged at FINE and
	 * the same buffer is returned.
	 */
	private B2ByteBuffer checkBuffer(B2ByteBuffer buffer) throws Exception { 
		int maxLen = client.getConMaxBufLen();
	    if (maxLen > -1 && buffer.len > maxLen) {
	      throw new Exception("Datenpaket zu groß (Response: " + maxLen + " - " + buffer.len +
	                          " = " + (maxLen - buffer.len) + ")");
	    } else {
	    	if (B2Protocol.getInstance().showLevel(Level.FINE)) {
		    	B2Protocol.getInstance().fine("Buffer: " + maxLen + " - Response: " + buffer.len +
		    			" = " + (maxLen - buffer.len));
	    	}
	    }
	    return buffer;
	  }
	
	  /**
	   * When compression is on, a new buffer from B2Utils.compress replaces the argument. When it
	   * is off, the argument is returned as it is.
	   */
	  private B2ByteBuffer compressBuffer(B2ByteBuffer buffer)
	  {
	    if (compressByteBuffer) {
	      buffer = B2Utils.compress(buffer);
	    }
	    return buffer;
	  }

	  /**
	   * Mirrors compressBuffer using the same flag, so request and reply are treated symmetrically
	   * on the compressing transports.
	   */
	  private B2ByteBuffer decompressBuffer(B2ByteBuffer buffer) {
	    if (compressByteBuffer) {
	      buffer = B2Utils.decompress(buffer);
	    }
	    return buffer;
	  }
	  
	/**
	 * Exposes the live transport object, for example so callers can configure a dispatcher. It is
	 * null before init and after close.
	 */
	public B2ConnectionClient getConnectionClient() {
		return client;
	}
}
