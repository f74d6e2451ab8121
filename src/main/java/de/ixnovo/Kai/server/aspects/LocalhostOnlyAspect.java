package de.ixnovo.Kai.server.aspects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Diese AOP-Klasse wird für alle "execution(* de.ixnovo.Kai.server.services..*(..))" aufgerufen, die
 * mit der Annotation "@LocalhostOnly" gekennzeichnet sind.
 *
 * Wird vom Springframework benutzt.
 */
@Aspect
@Configuration
@Order(0)
public class LocalhostOnlyAspect {

    /**
     * Diese Methode wird für alle "execution(* de.ixnovo.Kai.server.services..*(..))" aufgerufen, die
     * mit der Annotation "@LocalhostOnly" gekennzeichnet sind.
     * @param joinPoint
     * @throws SecurityException wenn Zugriff von nicht-localhost
     */
    @Before("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.Kai.server.annotations.LocalhostOnly)")
    public void doCheckLocalhostOnly(JoinPoint joinPoint) {
        // Hole Request über RequestContextHolder
        ServletRequestAttributes attributes =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        // Without a request context, as in calls from outside a web request, access is always
        // denied.
        if (attributes != null) {
            String remoteAddr = attributes.getRequest().getRemoteAddr();

            // This is an exact string match against three literal forms, so any other address text
            // is denied.
            if (!isLocalhost(remoteAddr)) {
                // The exception is thrown before the service method runs, because this is @Before
                // advice.
                throw new SecurityException("Access denied from IP: " + remoteAddr);
            }
        } else {
            throw new SecurityException("Request context not available");
        }
    }

    private boolean isLocalhost(String ip) {
        return ip.equals("127.0.0.1") ||
                ip.equals("::1") ||
                ip.equals("0:0:0:0:0:0:0:1");
    }
}
