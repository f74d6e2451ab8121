/*
 * Formats log lines as an optional timestamp, thread id and level column, followed by the message
 * and CRLF. The three options are read from B2Parameter when the formatter is constructed.
 */
package de.ixnovo.Basics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class B2LogFormatter extends Formatter {

	/**
	 * Pads thread ids to at least three digits, so thread 7 prints as 007.
	 */
	private static final DecimalFormat df = new DecimalFormat("000");

	private boolean logThreadName;

	private boolean logShowLevel;

	private String dateFormat;
	
	private SimpleDateFormat sdf;

	public B2LogFormatter() {
		super();

		setDateFormat(B2Parameter.getInstance().get("LogDateFormat", "dd.MM.yyyy HH:mm:ss.SSS"));
		// Only the exact string true turns on an option.
		setLogThreadName(B2Parameter.getInstance().get("LogThread", "false").equals("true"));
		setLogShowLevel(B2Parameter.getInstance().get("LogShowLevel", "false").equals("true"));
	}

	public boolean isLogThreadName() {
		return logThreadName;
	}

	public void setLogThreadName(boolean logThreadName) {
		this.logThreadName = logThreadName;
	}

	public boolean isLogShowLevel() {
		return logShowLevel;
	}

	public void setLogShowLevel(boolean logShowLevel) {
		this.logShowLevel = logShowLevel;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		// A null or empty format leaves sdf null, which drops the timestamp column from every
		// line.
		this.sdf = (dateFormat == null || dateFormat.isEmpty()) ? null : new SimpleDateFormat(dateFormat);
		this.dateFormat = dateFormat;
	}

	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(1000);
		if (sdf != null) {
			sb.append(sdf.format(record.getMillis()));
			sb.append("\t");
		}
		if (logThreadName) {
			sb.append("[");
			sb.append(df.format(record.getThreadID()));
			sb.append("] ");
		}
		
		if (logShowLevel) {
			// numerische Level-Namen in BTF-Loglevel umsetzen
			String level = record.getLevel().getName();
			// Level names that start with a digit are replaced by the BTF log level computed from
			// the record's Level.
			if(Character.isDigit(level.charAt(0))) level="" + B2Protocol.convertJava2BTFLogLevel(record.getLevel());
			sb.append("[");
			// Left-aligns the level in seven characters so that the message column lines up.
			sb.append(String.format("%1$-7s", level));
			sb.append("]");
			sb.append("\t");
		}
			
		sb.append(record.getMessage());
		sb.append("\r\n");
		return sb.toString();
	}
	/**
	 * Formats a bare message with the current time and thread, using seven dashes in place of a
	 * level.
	 */
	public String format(String message) {
		StringBuilder sb = new StringBuilder(1000);
		if (sdf != null) {
			sb.append(sdf.format(System.currentTimeMillis()));
			sb.append("\t");
		}
		if (logThreadName) {
			sb.append("[");
			sb.append(df.format(Thread.currentThread().getId()));
			sb.append("] ");
		}
		if (logShowLevel) {
			sb.append("[");
			sb.append(String.format("%1$-7s", "-------"));
			sb.append("]");
			sb.append("\t");
		}
		sb.append(message);
		sb.append("\r\n");
		return sb.toString();
	}
}
