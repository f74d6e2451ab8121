package de.ixnovo.halloServer;

import java.util.Properties;

/**
 * Verbindung "local": die Nachricht geht an eine Anwendung im selben Prozess, die der Aufrufer mit
 * setService übergibt.
 */
public class LocalDispatcher extends RmiDispatcher {

	public LocalDispatcher(Properties connectionProps) {
		super(connectionProps);
	}
}
