/*
 * Always throws an IllegalArgumentException without message; the argument is not used.
 */
package de.ixnovo.Office.word;

public abstract class IllegalArgumentThrower {
    public static void throwIllegalArgument(Object value) {
        throw new IllegalArgumentException();
    }
}
