/*
 * Builds an unmodifiable list from varargs, copying the elements in order and throwing
 * NullPointerException on any null element.
 */
package de.ixnovo.Kai.print.layouts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListBackportHelper {
    public static List of(Object... o) {
        ArrayList arrayList=new ArrayList(o.length);
        for(Object oo:o) {
            Objects.requireNonNull(oo);
            arrayList.add(oo);
        }
        return Collections.unmodifiableList(arrayList);
    }
}
