/*
 * An empty abstract class in this package, with no fields or methods of its own.
 */
package de.ixnovo.Basics;

public abstract class FormelFunctions$$ExternalSyntheticBackportWithForwarding0 {
}
