/*
 * Declares an abstract class with no fields or methods.
 */
package de.ixnovo.Kai;

public abstract class Methods$$ExternalSyntheticBackport1 {
}
