/*
 * Checked exception that stores a severity, a key and a message; the two-argument form sets the
 * severity to INF.
 */
package de.ixnovo.Kai.filterCtrl;

public class ImportException extends Exception {
	private String severity=null;
	private String key=null;
	private String message=null;
	
	public ImportException(String severity, String key, String message) {
		this.severity = severity;
		this.key = key;
		this.message = message;
	}
	
	public ImportException(String key, String message) {
		this("INF", key, message);
	}
	
	/**
	 * Needed because no constructor passes the message to Exception, so the inherited getMessage
	 * would return null.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
