/*
 * Process-wide key/value settings held in a lazily created singleton. Its map is filled from
 * streams passed through B2Utils.decryptStream and parsed as properties. Keys missing from the map
 * fall back to Java system properties.
 */
package de.ixnovo.Basics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

public class B2Parameter {

	private static B2Parameter instance = null;

	private HashMap properties = null;

	private B2Parameter() {
		properties = new HashMap();
	}
	/**
	 * @return the instance of B2Parameter
	 */
	public static synchronized B2Parameter getInstance() {
		if (instance == null)
			instance = new B2Parameter();
		return instance;
	}

	/**
	 * SneakyThrows lets the IOException from opening or reading the file escape unchecked.
	 */
	@SneakyThrows
	public void load(String fileName) {
		try(FileInputStream fis = new FileInputStream(fileName)) {
			load(fis);
		}
	}

	public void load(InputStream is) throws IOException {
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			B2Utils.decryptStream(is, baos);
			
			Properties props = new Properties();
			props.load(new ByteArrayInputStream(baos.toByteArray(),0,baos.size()));
			// Merges into the existing entries, so a later load overwrites the keys of an earlier
			// one.
			properties.putAll(props);
		}
	}

	public void setProperty(String key, Object value) {
		this.properties.put(key, value);
	}

	public String get(String key) {
		// A key held with a null value returns null without consulting the system properties.
		if (this.properties.containsKey(key))
			return java.util.Objects.toString(this.properties.get(key), null);
		String p = null;
		try {
			p = System.getProperty(key);
		} catch (SecurityException e) {
			B2Protocol.getInstance().error(e);
			// Caches null for the key, so later lookups return null without asking the system
			// properties again.
			properties.put(key, null);
			return null;
		}
		return p;
	}
	public String get(String key, String defaultValue) {
        String p=get(key);
        return((p==null)?defaultValue:p);
	}
	public void remove(String key) {
		this.properties.remove(key);
	}

	public Properties getProperties() {
		Properties p = new Properties();
		try {
			p.putAll(System.getProperties());
		} catch (SecurityException e) {
			B2Protocol.getInstance().error(e);
		}
		// Non-null own entries are applied after the system properties and override them on equal
		// keys.
		for (Map.Entry<Object,Object> entry : ((Map<Object,Object>)this.properties).entrySet()) {
			if (entry.getValue() != null) {
				p.put(entry.getKey().toString(), entry.getValue());
			}
		}

		return p;
	}
}
