package de.ixnovo.Exceptions;

import java.io.Serializable;
import java.util.Map;

/**
 * Spezieller Wrapper für ServiceException, um Exception je Zeile mitzuliefern.
 */
public class ErrorRowException extends ServiceException implements Serializable {

	private Map<Object, Throwable> errorRows;
	
	/**
	 * Wrappt die ServiceException und transportiert die Exceptions je Zeile in der
	 * Liste (Key = Zeile, Value = Exception)
	 * 
	 * @param message
	 * @param rows
	 */
	public ErrorRowException(String message, Map<Object, Throwable> rows) {
		// No message params are recorded here.
		super(message);
		// The caller's map is kept by reference, so later changes to it show in getErrorRows.
		this.errorRows = rows;
	}
	
	public Map<Object, Throwable> getErrorRows() {
		return errorRows;
	}

}
