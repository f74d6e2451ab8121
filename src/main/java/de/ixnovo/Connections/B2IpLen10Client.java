package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpLen10Connection.
 */
public class B2IpLen10Client extends B2IpLen10Connection implements B2ConnectionClient {
}
