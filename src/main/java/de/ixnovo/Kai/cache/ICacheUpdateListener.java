package de.ixnovo.Kai.cache;

/**
 * Wird von einem Cache aufgerufen, nachdem er für einen Mandanten aufgefrischt wurde.
 */
public interface ICacheUpdateListener {
	void refresh(String mandant);
}
