/*
 * Enumeration of seven import modes, INSERT through REORGWITHDEL, chosen by callers.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ImportMode {
	INSERT,
	UPDATE,
	INSUPD,
	DELETE,
	EXCHANGE,
	REORG,
	REORGWITHDEL
}
