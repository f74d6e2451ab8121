package de.ixnovo.Connections;

/**
 * Konkrete Client-Connection; der Nachrichtenaustausch steht in B2FileConnection.
 */
public class B2FileClient extends B2FileConnection implements B2ConnectionClient {
}
