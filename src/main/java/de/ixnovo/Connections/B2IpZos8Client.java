package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpZos8Connection.
 */
public class B2IpZos8Client extends B2IpZos8Connection implements B2ConnectionClient {
}
