/*
 * Ordered collection of AnlChangeItem objects for one Anlage, iterated in insertion order. It also
 * carries the Anlage key and label, plus an error flag and a message.
 */
package de.ixnovo.Kai.client.anl;

import java.util.LinkedHashSet;

/**
 * @see LinkedHashSet
 */
public class AnlChangeSet extends LinkedHashSet<AnlChangeItem> {

	private String anlbez;
	private String anlkey;
	private boolean isErrorOccured;
	private String message;

	/**
	 * Setting any message, even null, also marks an error.
	 */
	public void setMessage(String message) {
		isErrorOccured = true;
		this.message = message;
	}
	
	public String getMessage() {
		return this.message;
	}

	public String getAnlkey() {
		return anlkey;
	}

	public void setAnlkey(String anlkey) {
		this.anlkey = anlkey;
	}

	public String getAnlbez() {
		return anlbez;
	}

	public void setAnlbez(String anlbez) {
		this.anlbez = anlbez;
	}

	/**
	 * Can clear the flag again, but it does not touch the stored message.
	 */
	public void setErrorOccured(boolean isErrorOccured) {
		this.isErrorOccured = isErrorOccured;
	}

}
