/*
 * Empty abstract root type that every other factory class here extends.
 */
package de.ixnovo.Kai.print.factories;

public abstract class PEFactory {
}
