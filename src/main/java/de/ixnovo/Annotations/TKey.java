package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Das Feld wird als Tabellenschlüssel verwendet.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TKey {
}
