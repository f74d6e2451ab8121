/*
 * Exception that carries an error number and a message as data items, so both can be read from or
 * written to a B2ByteBuffer. The no-argument constructor sets neither, which lets liesDich fill
 * them from a buffer.
 */
package de.ixnovo.Exceptions;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

public class BtfException extends RuntimeException{

	private B2DataElementIntegerItem errorNr = new B2DataElementIntegerItem(4);
	private B2DataElementStringItem message = new B2DataElementStringItem(256);
	
	public BtfException() {
	}
	
	public BtfException(int errorNr, String message) {
		this.errorNr.setContent(errorNr);
		this.message.setContent(message);
	}
	
	public BtfException(int errorNr, String message, Throwable throwable) {
		super(throwable);
		this.errorNr.setContent(errorNr);
		this.message.setContent(message);
	}
	
	public int getErrorNr() {
		return errorNr.getContent();
	}
	
	/**
	 * Liest Fehlernummer und Meldung aus dem Puffer.
	 */
	public void liesDich(B2ByteBuffer b2ByteBuffer) {
		// Fields are read in the same order schreibDich writes them, number first; otherwise the
		// values would be taken from the wrong bytes.
		errorNr.liesDich(b2ByteBuffer);
		message.liesDich(b2ByteBuffer);
	}

	/**
	 * Schreibt Fehlernummer und Meldung in den Puffer.
	 */
	public void schreibDich(B2ByteBuffer b2ByteBuffer) {
		errorNr.schreibDich(b2ByteBuffer);
		message.schreibDich(b2ByteBuffer);
	}

	@Override
	public String getMessage() {
		// Returns the stored message trimmed, not the superclass message, which none of these
		// constructors sets.
		return message.getContent().trim();
	}
}
