/*
 * Around advice that times each advised call with B2Protocol's timer and tags it with the thread
 * name, the per-thread nesting depth and class.method. The depth lives in a ThreadLocal, which is
 * raised on entry and lowered in finally, so nested advised calls on one thread show depths 1, 2
 * and 3.
 */
package de.ixnovo.spring.aspects;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.annotations.Profiling;

import java.util.logging.Level;

import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;

public abstract class ProfilingAspect {
	private ThreadLocal<Integer> timerCount = new ThreadLocal<>();
	
	@SneakyThrows
	public Object doProfiling(ProceedingJoinPoint pjp) {
		Integer count = timerCount.get();
		if(count == null) {
			count = 1;
		} else {
			count = count + 1;
		}
		timerCount.set(count);
		Profiling profiling = AnnotationHelper.getAnnotation(pjp, Profiling.class);
		Level level;
		if(profiling == null) {
			// Without @Profiling the timer logs at SEVERE; otherwise the annotation's level name,
			// such as "FINE", is parsed.
			level = Level.SEVERE;
		} else {
			level = Level.parse(profiling.logLevel());
		}
		String threadName = Thread.currentThread().getName();
		String className = pjp.getSignature().getDeclaringTypeName();
		String methodName = pjp.getSignature().getName();
		// Tabulator, threadName, Aufruftiefe, classname.method
		String m = "\t" + "[" + threadName + "] " + "[" + count + "]" + ": " + className + "." + methodName;
		B2Protocol.getInstance().startTimer(level, m);
		try {
			return pjp.proceed();
		} finally {
			// stopTimer receives the same level and message that startTimer got.
			B2Protocol.getInstance().stopTimer(level, m);
			// Restores the depth from before this call even when proceed throws; for example, an
			// inner depth of 2 drops back to 1.
			count--;
			timerCount.set(count);
		}
	}
}
