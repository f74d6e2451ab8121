/*
 * Runs once when the class loads: it logs the client version, registers a shutdown hook and copies
 * settings from B2Parameter into a system property and Methods.useXMLDialog; getInstance returns
 * the shared instance cast to this class.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.halloServer.ShutdownHook;

public abstract class DialogController extends B2DialogController {

	static {
		B2Protocol.getInstance().setLogThreadName(true);

		String s = "Kai Client (Version 03.00" + Methods.getImplVersion() + ")";
		B2Protocol.getInstance().severe(s);

		try {
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(s));
			// When the parameter is absent, defaultFactor falls back to "0.9". A SecurityException
			// is only logged, so if it comes from the hook registration, both settings are
			// skipped.
			System.setProperty("defaultFactor", B2Parameter.getInstance().get("defaultFactor", "0.9"));
			// jetzt wird das dialogflag ermittelt
			Methods.useXMLDialog = B2Parameter.getInstance().get("useXMLDialog", Methods.useXMLDialog ? "true" : "false").equals("true");
		} catch (SecurityException e) {
			B2Protocol.getInstance().printError(e);
		}
	}

	public static DialogController getInstance() {
		return (DialogController) B2DialogController.getInstance(DialogController.class);
	}

}
