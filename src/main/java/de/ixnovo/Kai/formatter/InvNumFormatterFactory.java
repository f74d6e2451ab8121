/*
 * Keeps an ordered registry holding one instance of each inventory-number pattern, keyed by fully
 * qualified class name and filled once when the class loads. Each thread gets its own factory,
 * which holds that thread's selected formatter. setFormatter chooses it by class name, and
 * getFormatter returns it, or null before any choice is made. Static helpers convert between class
 * names and display names. The pattern instances are shared across all threads.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.IFormatter;
import de.ixnovo.DataItems.IFormatterFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvNumFormatterFactory implements IFormatterFactory {

	/**
	 * A factory is created lazily per thread on its first getInstance call, so a formatter chosen
	 * in one thread is not seen by other threads.
	 */
	private static final ThreadLocal localInstance = new ThreadLocal();
	public static InvNumFormatterFactory getInstance() {
		if (localInstance.get() == null)
			localInstance.set(new InvNumFormatterFactory());
		return (InvNumFormatterFactory)localInstance.get();
	}

	/**
	 * Every registered display name is distinct, so the name lookup below maps each name back to
	 * exactly one class.
	 */
	private static Map formatterList = new LinkedHashMap();
	private IFormatter formatter;

	static {
		formatterList.put(StandardPattern.class.getName(), new StandardPattern());
		formatterList.put(NumericPattern06.class.getName(), new NumericPattern06());
		formatterList.put(NumericPattern07.class.getName(), new NumericPattern07());
		formatterList.put(NumericPattern08.class.getName(), new NumericPattern08());
		formatterList.put(NumericPattern09.class.getName(), new NumericPattern09());
		formatterList.put(NumericPattern10.class.getName(), new NumericPattern10());
		formatterList.put(AlphaNumericPattern08.class.getName(), new AlphaNumericPattern08());
		formatterList.put(AlphaNumericPattern09.class.getName(), new AlphaNumericPattern09());
		formatterList.put(AlphaNumericPattern10.class.getName(), new AlphaNumericPattern10());
		formatterList.put(GenericPattern10.class.getName(), new GenericPattern10());
	}
	
	private InvNumFormatterFactory() {
		
	}
	
	public IFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(String formatterClassName) {
		// The field is assigned before the check, so after an unknown name it stays null while the
		// exception propagates.
		formatter = (IFormatter)formatterList.get(formatterClassName);
		if (formatter == null)
			throw new RuntimeException("Unbekannte Formatter-Klasse: " + formatterClassName);
	}
	
	/**
	 * Ergibt den Klassennamen zum Formatiernamen
	 * @throws RuntimeException wenn der Formatiername nicht bekannt ist 
	 */
	public static String getFormatterClassName(String formatterName) {
		// Linear scan over the keys in registration order, for example turning "acht Zeichen,
		// keine Prüfziffer" into the class name of AlphaNumericPattern08. A null or unknown name
		// scans every entry and then throws.
		for (Iterator it = formatterList.keySet().iterator(); it.hasNext();) {
			String className = (String) it.next();
			if (getFormatterName(className).equals(formatterName))
				return className;
		}
		throw new RuntimeException("Unbekannter Formatierer: " + formatterName);
	}

	/**
	 * Ergibt den Namen des Formatierers zur übergebenen Klasse.
	 * @param formatterClassName
	 * @return the formatter name
	 */
	public static String getFormatterName(String formatterClassName) {
		IInvNumFormatter formatter = (IInvNumFormatter)formatterList.get(formatterClassName);
		if (formatter == null)
			throw new RuntimeException("Unbekannte Formatter-Klasse: " + formatterClassName);
		return formatter.getName();
	}

	/**
	 * Ergibt den Formatierer zum Klassennamen, oder null, wenn er nicht bekannt ist.
	 * @param formatterClassName
	 */
	public static IInvNumFormatter getFormatterByClassName(String formatterClassName) {
		// Unlike getFormatterName, an unknown class name yields null here instead of an exception.
		return (IInvNumFormatter)formatterList.get(formatterClassName);
	}
}
