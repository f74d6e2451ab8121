/*
 * Empty abstract subtype of PEFactory; InventarNrGesamt extends it in turn.
 */
package de.ixnovo.Kai.print.factories;

public abstract class InventarNrAllg extends PEFactory {
}
