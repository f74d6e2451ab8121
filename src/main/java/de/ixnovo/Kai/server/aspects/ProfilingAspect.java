/*
 * Binds the inherited profiling advice to methods in the Kai services package that carry the
 * Profiling annotation, and passes each intercepted call unchanged to the base class's
 * doProfiling, which produces the returned result.
 */
package de.ixnovo.Kai.server.aspects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Aspect
@Configuration
@Order(0)
public class ProfilingAspect extends de.ixnovo.spring.aspects.ProfilingAspect {

    /**
     * Delegiert Service Profiling an die Generische Version.
     */
    @Override
    @Around("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.spring.annotations.Profiling)")
    public Object doProfiling(ProceedingJoinPoint joinPoint) {
        return super.doProfiling(joinPoint);
    }
}
