/*
 * Runtime-visible annotation setting the exclusive upper bound, in milliseconds, of DelayAspect's
 * random sleep.
 */
package de.ixnovo.spring.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Delay {
	int maxValue() default 10000;
}
