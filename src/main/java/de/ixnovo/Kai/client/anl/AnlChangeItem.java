/*
 * Immutable record of one computed change to an Anlage: a name, a field name, a label, an update
 * mode, and the value before and after calculation, all held as strings.
 */
package de.ixnovo.Kai.client.anl;

/**
 * Ein Änderungssatz einer Anlage
 */
public class AnlChangeItem {

	private final String name;
	private final String fieldName;
	private final String bezeichnung;
	private final String updateMode;
	private final String origValue;
	private final String calcedValue;
	
	/**
	 * Stores the arguments as given, without null checks. equals and hashCode are not overridden,
	 * so two items with equal values still count as different elements in an AnlChangeSet.
	 */
	public AnlChangeItem(
			String name, 
			String fieldName, 
			String bezeichnung, 
			String updateMode,
			String origValue,
			String calcedValue) {
		this.name = name;
		this.fieldName = fieldName;
		this.bezeichnung = bezeichnung;
		this.updateMode = updateMode;
		this.origValue = origValue;
		this.calcedValue = calcedValue;
	}

	/**
	 * Der Name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Die Bezeichnung
	 */
	public String getBezeichnung() {
		return bezeichnung;
	}

	/**
	 * Der UpdateMode
	 */
	public String getUpdateMode() {
		return updateMode;
	}

	/**
	 * Ursprungswert
	 */
	public String getOrigValue() {
		return origValue;
	}

	/**
	 * berechneter Wert
	 */
	public String getCalcedValue() {
		return calcedValue;
	}
}
