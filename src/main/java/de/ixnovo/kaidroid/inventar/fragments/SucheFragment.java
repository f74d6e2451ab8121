package de.ixnovo.kaidroid.inventar.fragments;

public interface SucheFragment {

	/**
	 * Static interface methods are not inherited. Each fragment declares its own isEmpty, which is
	 * called by class name.
	 */
	static boolean isEmpty() {
		return true;
	}
	
	/**
	 * Daten aus den Eingabefeldern abholen und in die DatenItems ablegen
	 */
	void getSelectDaten();
	
	/**
	 * Enable/Disable setzen und Datenfelder prüfen, ob Wert gesetzt
	 */
	void initDialog(boolean disableAll);
	
	public void refreshViews();
}
