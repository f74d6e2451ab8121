/*
 * Wraps a single element in an unmodifiable list through ListBackportHelper.
 */
package de.ixnovo.Kai.print.layouts;

import java.util.List;

public abstract class ListBackport {
    public static List of(Object e) {
        return ListBackportHelper.of(e);
    }
}
