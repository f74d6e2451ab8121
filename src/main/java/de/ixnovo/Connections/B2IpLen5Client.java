package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpLen5Connection.
 */
public class B2IpLen5Client extends B2IpLen5Connection implements B2ConnectionClient {
}
