/*
 * Contract pairing one supported class with a function producing its string key.
 */
package de.ixnovo.Kai.shared.stringConverter;

public interface IStringConverter {
	Class getClassFor();
	String getKey(Object object);
}
