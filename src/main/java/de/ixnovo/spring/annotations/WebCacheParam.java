/*
 * Runtime-visible annotation without members, read only through its presence.
 */
package de.ixnovo.spring.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebCacheParam {
}
