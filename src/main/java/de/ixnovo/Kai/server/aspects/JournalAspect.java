package de.ixnovo.Kai.server.aspects;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.annotations.Journal;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * Diese AOP-Klasse wird für alle "execution(* de.ixnovo.Kai.server.services..*(..))" aufgerufen, die
 * mit der Annotation "@Journal" gekennzeichnet sind. Durch sie wird die Journal-Eintragung zentral
 * gesteuert.
 * 
 * Wird vom Springframework benutzt.
 */
@Aspect
@Configuration
@Order(1)
public class JournalAspect {

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Per-thread nesting depth of journaled calls. Null means no journaled call is active on this
     * thread, so only the outermost call writes an entry.
     */
    private ThreadLocal<Integer> journalCount = new ThreadLocal();

    /**
     * Diese Methode wird für alle "execution(* de.ixnovo.Kai.server.services..*(..))" aufgerufen, die mit der Annotation "@Journal" gekennzeichnet sind.
     * @param joinPoint
     * @return vom Aufgerufenen retournierter Wert
     * @throws Throwable
     */
    @SneakyThrows
    @Around("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.Kai.server.annotations.Journal)")
    public Object doJournal(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = null;
        Journal annotation = null;
        try {
            // Outermost journaled call on this thread.
            if(journalCount.get() == null) {
                // erster Durchgang
                journalCount.set(1);
                // Vorbereitung des Aufrufs
                signature = (MethodSignature) joinPoint.getSignature();
                annotation = signature.getMethod().getAnnotation(Journal.class);

                // Ermittle die beteiligten Klassentypen
                List<Class<?>> datatypesList = new ArrayList<>();
                Class<?>[] parameterTypes = signature.getParameterTypes();

                for (int i = 0, len =  parameterTypes.length; i < len; i++) {
                    datatypesList.add(parameterTypes[i]);
                }
                Class<?> returnType = signature.getReturnType();
                if(returnType != null && returnType != Void.class) {
                    datatypesList.add(returnType);
                }

                // alle Aufruf-Parameter
                datatypesList.add(String.class);
                // Copied into an ArrayList because Arrays.asList has a fixed size, and the result
                // and message are appended below.
                List<Object> actualDatatypes = new ArrayList(Arrays.asList(joinPoint.getArgs()));

                Object result = null;
                boolean proceeded = false;
                try {
                    // hier ist der eigentliche Aufruf, exception wird hochgereicht
                    result = joinPoint.proceed();
                    proceeded = true;
                    // falls keine Exception aufgetreten ist - arbeite Erfolg ab

                    MaBu mabu = null;
                    // An evalidx of -1 means no MaBu is used. Otherwise it is an argument index,
                    // but a MaBu result takes precedence over that argument.
                    if(annotation.evalidx() != -1) {
                        if(result instanceof MaBu)
                            // Sonderregel: falls das Ergebnis eine MaBu-Instanz ist, dann verwende das Ergebnis
                            mabu = (MaBu)result;
                        else
                            mabu = (MaBu)actualDatatypes.get(annotation.evalidx());
                    }

                    // The result goes after the arguments. defaultLog keeps the first Mandant and
                    // Buchungskreis it finds, so argument values win over the result.
                    if(returnType != null && returnType != Void.class) {
                        actualDatatypes.add(result);
                    }

                    String message = "";
                    // The message is evaluated as SpEL against the MaBu, with read-only data
                    // binding. Without a MaBu, msg is used literally. An empty msg gives an empty
                    // message.
                    if(!annotation.msg().isEmpty()) {
                        if(mabu != null) {
                            ExpressionParser parser = new SpelExpressionParser();
                            SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
                            message = String.valueOf(parser.parseExpression(annotation.msg()).getValue(context, mabu));
                        } else
                            message = annotation.msg();
                    }

                    actualDatatypes.add(message);

                    // Code 0 marks success. The failure path logs code 99 instead, with no MaBu
                    // and without the result or message in the list.
                    defaultLog(actualDatatypes, annotation.tac(), annotation.opc(), mabu, 0, message);
                    return result;

                } catch(Throwable t) {
                    // the call itself succeeded, only journaling failed: keep the result
                    if(proceeded)
                        return result;
                    // Fehler
                    Throwable origin = B2Utils.getCause(t);
                    // Eintrag in das Journal
                    defaultLog(actualDatatypes, annotation.tac(), annotation.opc(), null, 99, origin.getMessage());
                    // Rethrown so the caller still sees the original exception after journaling.
                    throw t;
                } // try
            } else {
                // rekursiver Aufruf
                journalCount.set(journalCount.get() + 1);
                // Nested journaled calls only raise the depth and write no entry of their own.
                return joinPoint.proceed();
            }
        } finally {
            // Runs on success, failure and nested paths. Removing the value at zero keeps a reused
            // thread from treating its next call as nested.
            journalCount.set(journalCount.get() - 1);
            if(journalCount.get().intValue() == 0)
                // entferne das Threadlocal
                journalCount.remove();
        }
    }

    /**
     * Protokollieren
     * @param actualDatatypes Objekte, die nach Mandant, Buchungskreis und User durchsucht werden
     */
    private void defaultLog(List<Object> actualDatatypes, String tac, String opc, MaBu mabu, int kaiCode, String message) {
        // A null message, e.g. a cause without a message, is stored as "NULL".
        if(message == null) message = "NULL";
        String mandt = null;
        String buckr = null;
        User user = null;
        // Mandant and Buchungskreis come from the first MaBu that has them. The user is the last
        // User seen before all three are set.
        for(Object o : actualDatatypes) {
            if (o instanceof MaBu) {
                MaBu tempMaBu = (MaBu) o;
                if(mandt == null)
                    mandt = tempMaBu.getMandant();
                if(buckr == null)
                    buckr = tempMaBu.getBuckr();
            } else if (o instanceof User) {
                user = (User) o;
            }

            if(mandt != null && buckr != null && user != null)
                break;
        }
        serviceProvider.getJournalService().log(tac, opc, mandt, buckr, user, null, mabu, kaiCode, message);
    }
}
