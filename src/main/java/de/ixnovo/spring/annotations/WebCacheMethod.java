/*
 * Runtime-visible annotation listing cache event types; if none are given, it holds only REMOVED.
 */
package de.ixnovo.spring.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.cache.event.EventType;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebCacheMethod {
	EventType[] eventype() default { EventType.REMOVED };
}
