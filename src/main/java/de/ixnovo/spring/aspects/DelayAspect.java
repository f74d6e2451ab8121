/*
 * Around advice that sleeps a random time below the method's @Delay bound before proceeding, but
 * only when the withDelay parameter is on.
 */
package de.ixnovo.spring.aspects;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.annotations.Delay;

import java.util.Random;

import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;

public abstract class DelayAspect {
	@SneakyThrows
	public Object doDelay(ProceedingJoinPoint pjp) {
		// The parameter defaults to "false", and any casing of "true" enables the delay.
		if(B2Parameter.getInstance().get("withDelay", "false").equalsIgnoreCase("true")) {
			try {
				Delay delay = AnnotationHelper.getAnnotation(pjp, Delay.class);
				Thread.sleep(new Random().nextInt(delay.maxValue()));
			} catch (InterruptedException e) {
				// Restores the interrupt flag before rethrowing, so callers further up still see
				// the interruption.
				Thread.currentThread().interrupt();
				throw e;
			}
		}
		return pjp.proceed();
	}
}
