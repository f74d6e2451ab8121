package de.ixnovo.spring.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is needed; logLevel must be a name Level.parse accepts.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Profiling {
	/** je nachdem, auf welchem Level das Profiling stattfindet, werden weniger oder mehr Protokollinformationen angezeigt */
	String logLevel() default "INFO"; 
}
