/*
 * Around advices that wrap service calls in a transaction taken from the target's SQLBean,
 * committing after a normal return and rolling back on an exception. A SQLRuntimeException is
 * rethrown wrapped in a DatabaseException with class.method prepended, and other exceptions pass
 * through unchanged. Calls that don't qualify are logged and run without a transaction.
 */
package de.ixnovo.spring.aspects;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.AbstractService;

import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;

public abstract class TransactionAspect {
	@SneakyThrows
	public Object doService(ProceedingJoinPoint pjp) {
		String methodName = pjp.getSignature().getName();
		String className = pjp.getTarget().getClass().getSimpleName();
		AbstractSql sql = null;
		if(pjp.getTarget() instanceof AbstractService) {
			if(methodName.startsWith("insert") ||
               methodName.startsWith("update") ||
               methodName.startsWith("delete")) {
				// fehlende @Transactional anzeigen
				B2Protocol.getInstance().severe(">>>>> @Transactional fehlt: " + className + "." + methodName);
				// Transaktion trotzdem beginnen
	            sql = ((AbstractService)pjp.getTarget()).getSqlBean().get();
	            sql.beginTransaction();
			} else {
					B2Protocol.getInstance().severe(">>>>> doService falsch: " + className + "." + methodName);
			}
		}
		try {
			// sql stays null when no transaction began, so both commit and rollback are skipped.
			Object o = pjp.proceed();
			if(sql != null)
                sql.commit();
			return o;
		} catch (Exception e) {
			if(sql != null)
                sql.rollback();
			if(e instanceof SQLRuntimeException)
                throw new DatabaseException(className + "." + methodName + ": " + e.getMessage(), e);
			else
				throw e;
		}
	}

	@SneakyThrows
	public Object doTransactionalService(ProceedingJoinPoint pjp) {
		String methodName = pjp.getSignature().getName();
		String className = pjp.getTarget().getClass().getSimpleName();
		AbstractSql sql = null;
		if(pjp.getTarget() instanceof AbstractService) {
			Transactional transactional = AnnotationHelper.getAnnotation(pjp, Transactional.class);
			if(transactional != null) {
				B2Protocol.getInstance().info(">>>>> @Transactional OK: " + className + "." + methodName);
	            sql = ((AbstractService)pjp.getTarget()).getSqlBean().get();
	            int got = sql.beginTransaction(transactional.isolationLevel());
	            if(transactional.isolationLevel() != got)
	                B2Protocol.getInstance().info("Transaction Isolation Level NICHT von " + got + " auf " + transactional.isolationLevel() + " geändert: " + className + "." + methodName);
			} else {
                    B2Protocol.getInstance().severe(">>>>> doTransactionalService falsch: " + className + "." + methodName);
			}
		} else {
			B2Protocol.getInstance().severe(">>>>> @Transactional falsch: " + className + "." + methodName);
		}
		try {
			Object o = pjp.proceed();
			if(sql != null)
                sql.commit();
			return o;
		} catch (Exception e) {
			if(sql != null)
                sql.rollback();
			if(e instanceof SQLRuntimeException)
                throw new DatabaseException(className + "." + methodName + ": " + e.getMessage(), e);
			else
				throw e;
		}
	}
}
