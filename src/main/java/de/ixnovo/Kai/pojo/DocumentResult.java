package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the generated document bytes and the errors collected while producing it.
 */
public class DocumentResult implements Serializable {
	
	/**
	 * als byte[]
	 */
	private byte[] reportData;
	
	/**
	 * wenn nicht leer: hier sind Fehler aufgetreten
	 */
	private Map<Object, Throwable> errors = new LinkedHashMap<Object, Throwable>();

	/**
	 * @return das fertige Ausgabedokument
	 */
	public byte[] getDocumentData() {
		return reportData;
	}

	/**
	 * @param reportData Das fertige Ausgabedokument
	 */
	public void setDocumentData(byte[] reportData) {
		this.reportData = reportData;
	}

	/**
	 * ergänzt einen Fehler. Der erste Parameter wird, um die Anzahl
	 * der bisherigen Fehler ergänzt, als Key benutzt.
	 * @param key Schlüssel des Fehlers
	 * @param exception die zugehörige Exception
	 */
	public void putError(String key, Throwable exception) {
		// The running count keeps keys distinct. With two errors stored, putError("x", e) adds key
		// "x2".
		errors.put(key+errors.size(), exception);
	}

	/**
	 * ergänzt alle übergebenen Fehler
	 * @param errors die zu ergänzenden Fehler
	 */
	public void putAllErrors(Map<Object, Throwable> errors) {
		this.errors.putAll(errors);
	}

	/**
	 * @return wenn Fehler passiert sind, diese hier
	 */
	public Map<Object, Throwable> getErrors() {
		// Returns the live map, not a copy.
		return errors;
	}
	
}
