/*
 * Checked exception that keeps an ordered list of ExceptionData entries next to its own message,
 * each entry a message with an optional source object. Every constructor and addMessage store
 * entries under keys from nextKey, and the getters read them back in insertion order. Sources that
 * are not Serializable are replaced by null, with a warning.
 */
package de.ixnovo.Exceptions;

import de.ixnovo.Basics.B2Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statt Exception vom ServiceLayer nach außen zu verwenden.
 */
public class ServiceException extends Exception {

	/**
	 * LinkedHashMap keeps entries in insertion order. The key is System.nanoTime() at insertion,
	 * moved on past keys already taken (nextKey).
	 */
	private Map<Long, ExceptionData> messageMap = new LinkedHashMap<>();
	
	public ServiceException() {
	}

	public ServiceException(String message, Throwable cause, String... params) {
		super(message, cause);
		for (String param: params) {
			messageMap.put(nextKey(), new ExceptionData(param, null));
		}
	}

	/**
	 * Each map entry becomes one ExceptionData, with its key as the message and its value as the
	 * source, in the map's iteration order.
	 */
	public ServiceException(String message, Map<String, ?> params) {
		super(message);
		for (Map.Entry<String, ?> param: params.entrySet()) {
			messageMap.put(nextKey(), new ExceptionData(param.getKey(), param.getValue()));
		}
	}

	public ServiceException(String message, String... params) {
		super(message);
		for (String param: params) {
			messageMap.put(nextKey(), new ExceptionData(param, null));
		}
	}

	/**
	 * Starts at System.nanoTime() and counts up past keys already taken. If two entries are added
	 * at the same reading, say 1000, they get 1000 and 1001, so neither overwrites the other.
	 */
	private long nextKey() {
		long key = System.nanoTime();
		while (messageMap.containsKey(key)) {
			key++;
		}
		return key;
	}

	public ServiceException(Throwable cause, String... params) {
		super(cause);
		for (String param: params) {
			messageMap.put(nextKey(), new ExceptionData(param, null));
		}
	}

	public Collection<String> getErrorAttributes() {
		Collection<String> rc = new ArrayList<>();
		for (ExceptionData data: messageMap.values()) {
			rc.add(data.getMessage());
		}
		return rc;
	}

	/**
	 * Keyed by message text, so two entries with the same text collapse into one; it keeps the
	 * first position and the later source.
	 */
	public Map<String, Object> getMessages() {
		Map<String, Object> rc = new LinkedHashMap<>();
		for (ExceptionData data: messageMap.values()) {
			rc.put(data.getMessage(), data.getSource());
		}
		return rc;
	}

	public ServiceException addMessage(String message, Object param) {
		messageMap.put(nextKey(), new ExceptionData(message, param));
		return this;
	}
	
	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<ExceptionData> getExceptionData() {
		return messageMap.values();
	}
	
	public boolean isEmpty() {
		return messageMap.isEmpty();
	}
	
	public static class ExceptionData implements Serializable {
		private final String message;
		private final Object source;
		
		public ExceptionData(String message, Object source) {
			this.message = message;
			if (source instanceof Serializable) {
				this.source = source;
			}
			else {
				if (source != null) {
					B2Protocol.getInstance().warning("ExceptionData: source " + source.getClass().getName() + " ist nicht serialisierbar.");
				}
				this.source = null;
			}
		}
		
		public String getMessage() {
			return message;
		}
		
		public Object getSource() {
			return source;
		}
	}
}
