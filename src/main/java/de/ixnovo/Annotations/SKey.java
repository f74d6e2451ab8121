package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Feld(er), welche als zusammengesetzter Schlüssel verwendet / hinzugezählt 
 * werden sollen. 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SKey {
	/**
	 * Name(n) des/der Schlüssel(s), zu dem/denen dieses Feld gehört
	 * @return die Namen der Schlüssel
	 */
	String[] namen();
	/**
	 * Liefert die Position, an der das Feld im Schlüssel
	 * vorkommen soll
	 * @return die Position im Schlüssel
	 */
	int keyPos() default 1;
}
