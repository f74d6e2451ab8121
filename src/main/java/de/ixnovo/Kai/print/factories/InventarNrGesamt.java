/*
 * Empty abstract subtype of InventarNrAllg, and through it of PEFactory.
 */
package de.ixnovo.Kai.print.factories;

public abstract class InventarNrGesamt extends InventarNrAllg {
}
