package de.ixnovo.Connections;

public interface ISCMEventListener
{
	/**
	 *	Liefert, ob der Startup abgeschlossen ist
	 */
	default boolean isStartupFinished()
	{
		// Listeners that do not override this count as started.
		return true;
	}
}
