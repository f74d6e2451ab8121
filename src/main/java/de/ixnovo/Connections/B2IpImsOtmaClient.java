package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2IpImsOtmaConnection.
 */
public class B2IpImsOtmaClient extends B2IpImsOtmaConnection implements B2ConnectionClient {
}
