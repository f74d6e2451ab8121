package de.ixnovo.Kai.shared.enumeration;

/**
 * Wofür ein Pojo geprüft wird.
 */
public enum ValidateMode {
	INSERT,
	UPDATE,
	SAVE,
	DELETE
}
