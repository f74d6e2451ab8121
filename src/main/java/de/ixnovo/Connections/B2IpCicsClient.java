package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpCicsConnection.
 */
public class B2IpCicsClient extends B2IpCicsConnection implements B2ConnectionClient {
}
