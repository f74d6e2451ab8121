/*
 * Applies the inherited transaction advice to Kai service methods annotated with Transactional.
 * Only doTransactionalService declares a pointcut here, while doService is overridden purely as a
 * pass-through to the base class.
 */
package de.ixnovo.Kai.server.aspects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Diese AOP-Klasse muss das für de.ixnovo.Kai.server.services wiederholen
 */
@Aspect
@Configuration
@Order(0)
public class TransactionAspect extends de.ixnovo.spring.aspects.TransactionAspect {

    @Override
    public Object doService(ProceedingJoinPoint joinPoint)  {
        return super.doService(joinPoint);
    }

    @Override
    @Around("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.Annotations.Transactional)")
    public Object doTransactionalService(ProceedingJoinPoint joinPoint) {
        return super.doTransactionalService(joinPoint);
    }
}
