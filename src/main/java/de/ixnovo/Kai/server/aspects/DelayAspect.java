/*
 * Re-declares the inherited delay advice with a pointcut limited to methods under the Kai services
 * package that carry the Delay annotation, then hands each intercepted call unchanged to the base
 * implementation.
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
public class DelayAspect extends de.ixnovo.spring.aspects.DelayAspect{

    @Override
    @Around("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.spring.annotations.Delay)")
    public Object doDelay(ProceedingJoinPoint joinPoint) {
        return super.doDelay(joinPoint);
    }
}
