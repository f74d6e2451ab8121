package de.ixnovo.Kai.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Service-Methode, nach der der OldCacheEvictAspect die Caches ihres @CacheEvict
 * auch in der Anwendung hinter dem IpLen10Service leeren lässt.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OldCacheEvict {
}
