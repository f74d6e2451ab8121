package de.ixnovo.Kai.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Provides static access to the ApplicationContext.
 */
@Configuration("KaiAppCtx")
public class KaiAppCtx {

    /**
     * The single instance, set on construction.
     */
    private static KaiAppCtx instance = null;

    /**
     * Gets the ApplicationContext
     */
    @Autowired
    private ApplicationContext appCtx;

    /**
     * The most recently constructed instance wins. The field is set before autowiring, so appCtx
     * may still be null.
     */
    public KaiAppCtx() {
        instance = this;
    }

    /**
     * Gets the application context or null
     * @return the application context
     */
    public static ApplicationContext get() {
        // Returns null until the context has been injected into an instance.
        if(instance != null)
            return instance.appCtx;
        return null;
    }

    /**
     * Nicer method to avoid null-tests all outside
     * @param type the bean type
     * @param <T>
     * @return the bean or null
     */
    public static <T> T getBean(Class<T> type) {
        // Returns null before startup. Once the context exists, Spring's getBean throws if no
        // unique bean of the type is found.
        if(instance != null) {
            if (instance.appCtx != null) {
                return instance.appCtx.getBean(type);
            }
        }
        return null;
    }

}
