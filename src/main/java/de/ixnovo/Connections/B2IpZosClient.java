package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpZosConnection.
 */
public class B2IpZosClient extends B2IpZosConnection implements B2ConnectionClient {
}
