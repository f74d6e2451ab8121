/*
 * Runs after a service method annotated with OldCacheEvict has finished, and asks the server info
 * service to clear the named caches for the calling user and mandant. Cache names come from the
 * method's CacheEvict annotation, falling back to the class's CacheConfig. A missing annotation or
 * an empty name list is only written as a severe protocol entry. The method's result is returned
 * in every case.
 */
package de.ixnovo.Kai.server.aspects;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Diese AOP-Klasse wird für alle "execution(* de.ixnovo.Kai.server.services..*(..))" aufgerufen auf Action Methoden, denen wir
 * das Entleeren eines Caches zuordnen.
 * 
 * Wird vom Springframework benutzt.
 *
 * User und Mandant müssen nach wie vor übergeben werden.
 */
@Aspect
@Configuration
public class OldCacheEvictAspect {

    @Autowired
    private ServiceProvider serviceProvider;

    @SneakyThrows
    @Around("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.Kai.server.annotations.OldCacheEvict)")
    public Object doJournal(ProceedingJoinPoint joinPoint) {

        // The target runs first, so an exception from it skips all eviction and propagates
        // unchanged; caches are cleared only after a successful call.
        Object o = joinPoint.proceed();

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // findMergedAnnotation also finds CacheEvict when it is used as a meta-annotation on a
        // composed annotation.
        CacheEvict annotation = AnnotatedElementUtils.findMergedAnnotation(signature.getMethod(), CacheEvict.class);
        if(annotation != null) {
            String[] cacheNames = annotation.cacheNames();
            // An empty cacheNames array leaves the names to the class level, so the declaring
            // type's CacheConfig is consulted.
            if(cacheNames.length == 0) {
                // Fallback auf die CacheConfig
                CacheConfig cacheConfig = (CacheConfig)signature.getDeclaringType().getAnnotation(CacheConfig.class);
                if(cacheConfig != null) {
                    cacheNames = cacheConfig.cacheNames();
                }
            }
            // Still empty after the fallback: there is nothing to evict, so only a severe entry is
            // logged.
            if(cacheNames.length == 0) {
                String methodName = joinPoint.getSignature().getName();
                String className = joinPoint.getTarget().getClass().getSimpleName();
                B2Protocol.getInstance().severe(">>>>> @OldCacheEvict ohne CacheNames: " + className + "." + methodName);
            } else {
                // Auswerten der Daten
                List parameterList = Arrays.asList(joinPoint.getArgs());
                // Eviction needs a User as the first argument and a MaBu as the second; any other
                // layout, for example (MaBu, User) or a single User, skips clearing without any
                // log entry.
                if (parameterList.size() >= 2 &&
                        parameterList.get(0) instanceof User &&
                        parameterList.get(1) instanceof MaBu) {
                    User user = (User) parameterList.get(0);
                    MaBu maBu = (MaBu) parameterList.get(1);
                    serviceProvider.getServerInfoService().clearOldCache(user.getUserid(), maBu.getMandant(), cacheNames);
                }
            }
        } else {
            // Without CacheEvict no cache names can be determined, so this is only logged.
            String methodName = joinPoint.getSignature().getName();
            String className = joinPoint.getTarget().getClass().getSimpleName();
            B2Protocol.getInstance().severe(">>>>> @OldCacheEvict ohne @CacheEvict: " + className + "." + methodName);
        }
        // The target's result is passed back unchanged, even when nothing was evicted.
        return o;
    }
}
