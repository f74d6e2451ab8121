/*
 * Empty abstract subtype of PEFactory that declares no members of its own.
 */
package de.ixnovo.Kai.print.factories;

public abstract class UnterTyp extends PEFactory {
}
