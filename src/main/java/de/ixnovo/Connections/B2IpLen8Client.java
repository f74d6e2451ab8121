package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpLen8Connection.
 */
public class B2IpLen8Client extends B2IpLen8Connection implements B2ConnectionClient {
}
