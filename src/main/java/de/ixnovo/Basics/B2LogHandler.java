package de.ixnovo.Basics;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Keeps its own stream reference so System.out can be recognized. That stream is never closed and
 * is flushed after every record.
 */
class B2LogHandler extends StreamHandler {

	protected OutputStream os;

    private boolean flushImmediatly;

    private boolean logSingleLevel;

    public B2LogHandler(OutputStream os, Formatter formatter, boolean flushImmediatly) {
		super(shield(os), formatter);
		this.os = os;
		this.flushImmediatly = flushImmediatly;
	}

	protected synchronized void setOutputStream(OutputStream os) {
		// The parent closes the old stream; System.out is only ever handed over wrapped, so it stays
		// open.
		super.setOutputStream(shield(os));
		this.os = os;
	}

	private static OutputStream shield(OutputStream os) {
		if (os != System.out)
			return os;
		return new FilterOutputStream(os) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				flush();
			}
		};
	}

	public boolean isFlushImmediatly() {
		return flushImmediatly;
	}

	public void setFlushImmediatly(boolean flushImmediatly) {
		this.flushImmediatly = flushImmediatly;
	}

	public void setLogSingleLevel(boolean logSingleLevel) {
        this.logSingleLevel = logSingleLevel;
    }


    public OutputStream getOutputStream() {
		return os;
	}

	/**
	 * Gibt den Record aus, wenn kein Einzel-Level gesetzt ist oder der Level
	 * genau passt. Bei flushImmediatly oder Ausgabe auf System.out wird
	 * sofort geflusht.
	 * @param record
	 */
	public void publish(LogRecord record) {

	    // With logSingleLevel, only records exactly at the handler level are written, not higher
	    // ones.
	    if (!logSingleLevel || record.getLevel().equals(this.getLevel())) {
            super.publish(record);
            if (flushImmediatly || os == System.out) {
                flush();
            }
        }
	}

	/**
	 * System.out wird nicht geschlossen.
	 */
	public void close() {
		if (os != System.out)
			super.close();
	}
}
