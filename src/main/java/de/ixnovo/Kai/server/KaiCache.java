/*
 * Sets up Spring caching on a JCache provider, which is cast to Ehcache, and registers one fixed
 * list of named caches. The constructor builds a configuration for each name. cacheManager() turns
 * these into caches and attaches the injected publisher as an entry listener to every cache, so it
 * hears about changes in all of them. Cached methods get their keys from the KaiCacheKeyGenerator
 * bean.
 */
package de.ixnovo.Kai.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.configuration.FactoryBuilder;
import javax.cache.configuration.MutableCacheEntryListenerConfiguration;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.core.config.DefaultConfiguration;
import org.ehcache.jsr107.EhcacheCachingProvider;
import org.ehcache.spi.service.ServiceCreationConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configure Caches, especially with listeners
 */
@EnableCaching
@Configuration("KaiCache")
public class KaiCache implements CachingConfigurer {

    /**
     * Unlike the names below, this one gets no entry in cacheConfig, so the constructor configures
     * no cache under it.
     */
    public static final String NOCACHE = "NOCACHE";

    /**
     * Each name is used both as the map key in cacheConfig and as the cache name the JCache
     * manager creates. Adding a constant without a put in the constructor creates no cache.
     */
    public static final String ABISTAMM = "ABISTAMM";
    public static final String BENUTZER = "BENUTZER";
    public static final String BERECHTIGUNGEN = "BERECHTIGUNGEN";
    public static final String MANDANTEN = "MANDANTEN";
    public static final String ABIBEREICH = "ABIBEREICH";
    public static final String ANLAGENTABLEAU = "ANLAGENTABLEAU";
    public static final String CONNECTION = "CONNECTION";
    public static final String DOCUMENTTEMPLATES = "DOCUMENTTEMPLATES";
    public static final String ETIKETTEN = "ETIKETTEN";
    public static final String FREIFELDDEF = "FREIFELDDEF";
    public static final String GANGLISTE = "GANGLISTE";
    public static final String INVENTAR = "INVENTAR";
    public static final String LIZENZ = "LIZENZ";
    public static final String MENGENEINHEITEN = "MENGENEINHEITEN";
    public static final String MUSTER = "MUSTER";
    public static final String ORGEINHEITEN = "ORGEINHEITEN";
    public static final String RAUMLISTE = "RAUMLISTE";
    public static final String RUBRIKEN = "RUBRIKEN";
    public static final String STANDORTE = "STANDORTE";
    public static final String SUCHKRITERIEN = "SUCHKRITERIEN";
    public static final String STAPEL = "STAPEL";
    public static final String TABELLEN  = "TABELLEN";
    public static final String TYPEN = "TYPEN";
    public static final String WARTUNGSPAKETE = "WARTUNGSPAKETE";
    public static final String ZAEHLLISTE = "ZAEHLLISTE";

    /**
     * Wrapped by FactoryBuilder.factoryOf in cacheManager() and registered on every configured
     * cache. Field injection must have happened before that bean method runs.
     */
    @Autowired
    private KaiSSEPublisher kaiSSECachePublisher;

    /**
     * Maps each cache name to its Ehcache configuration. It is filled once in the constructor and
     * read only when cacheManager() builds the DefaultConfiguration.
     */
    private Map<String, CacheConfiguration<?,?>> cacheConfig;

    public KaiCache() {
        // Shared builder for every cache: Serializable keys and values, at most 100_000 entries on
        // heap. The serializing copiers store and return serialized copies, so a caller changing
        // an object after put or get does not change the cached entry.
        var cp = CacheConfigurationBuilder
            .newCacheConfigurationBuilder(
                Serializable.class,
                Serializable.class,
                ResourcePoolsBuilder.heap(100_000))
                .withKeySerializingCopier()
                .withValueSerializingCopier()
                ;
        // Each cp.build() call yields a separate configuration object, so every cache gets its own
        // instance with identical settings.
        cacheConfig = new HashMap<>();
        cacheConfig.put(ABIBEREICH, cp.build());
        cacheConfig.put(ABISTAMM, cp.build());
        cacheConfig.put(ANLAGENTABLEAU, cp.build());
        cacheConfig.put(BENUTZER, cp.build());
        cacheConfig.put(BERECHTIGUNGEN, cp.build());
        cacheConfig.put(CONNECTION, cp.build());
        cacheConfig.put(DOCUMENTTEMPLATES, cp.build());
        cacheConfig.put(ETIKETTEN, cp.build());
        cacheConfig.put(FREIFELDDEF, cp.build());
        cacheConfig.put(GANGLISTE, cp.build());
        cacheConfig.put(INVENTAR, cp.build());
        cacheConfig.put(LIZENZ, cp.build());
        cacheConfig.put(MANDANTEN, cp.build());
        cacheConfig.put(MENGENEINHEITEN, cp.build());
        cacheConfig.put(MUSTER, cp.build());
        cacheConfig.put(ORGEINHEITEN, cp.build());
        cacheConfig.put(RAUMLISTE, cp.build());
        cacheConfig.put(RUBRIKEN, cp.build());
        cacheConfig.put(STANDORTE, cp.build());
        cacheConfig.put(SUCHKRITERIEN, cp.build());
        cacheConfig.put(STAPEL, cp.build());
        cacheConfig.put(TABELLEN, cp.build());
        cacheConfig.put(TYPEN, cp.build());
        cacheConfig.put(WARTUNGSPAKETE, cp.build());
        cacheConfig.put(ZAEHLLISTE, cp.build());
    }

    /**
     * Used by Spring's cache interceptor to build the key for each cached method call.
     */
    @Bean
    public KeyGenerator keyGenerator() { return new KaiCacheKeyGenerator(); }

    @Bean
    public CacheManager cacheManager() {

        // The cast requires the default JCache provider on the classpath to be Ehcache's. Any
        // other provider makes this throw ClassCastException at startup.
        EhcacheCachingProvider ehcacheProvider = (EhcacheCachingProvider)Caching.getCachingProvider();
        // Passes the whole name-to-configuration map, so the manager starts with exactly the
        // caches listed in the constructor. No extra service configurations are given.
        DefaultConfiguration configuration = new DefaultConfiguration(
            cacheConfig, ehcacheProvider.getDefaultClassLoader(), new ServiceCreationConfiguration[0]);

        // Obtains the native manager for the provider's default URI with the configuration above
        // and wraps it for Spring.
        JCacheCacheManager cacheManager = new JCacheCacheManager(ehcacheProvider.getCacheManager(ehcacheProvider.getDefaultURI(), configuration));
        // register cache change listener
        CacheEntryListenerConfiguration cacheListenerConfiguration =
            new MutableCacheEntryListenerConfiguration(
                FactoryBuilder.factoryOf(kaiSSECachePublisher),
            null, false, false);
        // Registers on every cache the native manager knows. With no filter factory and both flags
        // false, the listener gets no old values and is not called synchronously.
        javax.cache.CacheManager cm = cacheManager.getCacheManager();
        cm.getCacheNames().forEach(s -> {
            // Raw type because the caches hold different key and value types. The listener
            // configuration is added to each cache one by one.
            Cache c = cm.getCache(s);
            c.registerCacheEntryListener(cacheListenerConfiguration);
        });

        return cacheManager;
    }

}
