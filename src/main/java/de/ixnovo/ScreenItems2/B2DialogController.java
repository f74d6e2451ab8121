/*
 * Keeps one dialog controller per process and offers yes/no questions and message boxes through
 * JOptionPane; subclasses can override them.
 */
package de.ixnovo.ScreenItems2;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Rückfragen und Meldungen des Desktop-Clients; je Anwendung eine Instanz der angegebenen Klasse.
 */
public abstract class B2DialogController {

	private static B2DialogController instance;

	/**
	 * A new instance is made when the stored one is null or not of the requested class; an
	 * instance of a subclass is kept. The class needs a no-argument constructor, or an
	 * IllegalStateException wraps the reflection error.
	 */
	public static synchronized B2DialogController getInstance(Class<? extends B2DialogController> controllerClass) {
		if (!controllerClass.isInstance(instance)) {
			try {
				instance = controllerClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Dialog-Controller " + controllerClass.getName() + " nicht erzeugbar", e);
			}
		}
		return instance;
	}

	public int askYesNo(Component parent, String message, String title) {
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
	}

	public void showConfirmMessage(String message) {
		JOptionPane.showMessageDialog(null, message);
	}

	/**
	 * True only for Yes; No or closing the dialog gives false.
	 */
	public boolean showYesNoWarning(String title, String message) {
		return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}
}
