package de.ixnovo.Kai.cache;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hält Instanzen der Cacheable Klassen und verteilt Caches
 */
public class CacheManager implements ICacheUpdateListener {
	/**
	 * One cache instance per Class for this manager, keyed by the Class object.
	 */
	private Map cacheInstances;
	private B2Connection connection;
	private String mandant;
	/**
	 * MusterCache version seen last. refresh compares against it to decide when to clear the
	 * shared MusterCache map at index 0.
	 */
	private int oldMusterCache = 0;
	/**
	 * Static and keyed by class name, so all CacheManagers in the JVM share these maps. Access
	 * locks this map first, then the single list.
	 */
	private static Map<String, List<Map<String, Map<String, ? extends B2DataItem>>>> cacheList = new HashMap<>();

	public CacheManager(B2Connection connection, String mandant) {
		this.cacheInstances = new HashMap<>();
		this.connection = connection;
		this.mandant = mandant;
		// Makes a server call, so the constructor throws MandantenSperreException on error 95 and
		// RuntimeException on other errors.
		this.oldMusterCache = getCacheVersion(MusterCache.class.getSimpleName());
	}

	/**
	 * Holt das Objekt der cachable Klasse aus dem Cache. Gibt es dieses nicht, wird
	 * sie instanziiert.
	 * 
	 * @param forClass
	 * @return cacheInstance
	 */
	@SuppressWarnings("unchecked")
	public <T extends Cacheable> T get(Class<T> forClass) {
		Cacheable o = (Cacheable) cacheInstances.get(forClass);
		if (o == null) {
			// Ressource liegt nicht im Cache
			try {
				// Read before the instance is built, so a new cache starts with the server's
				// current version, or 0 if none is reported.
				int cacheVersion = getCacheVersion(forClass.getSimpleName());
				o = forClass.getConstructor(B2Connection.class).newInstance(connection);
				cacheInstances.put(forClass, o);
				o.setCacheVersion(cacheVersion);
				o.registerCacheUpdateListener(this);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return (T) o;
	}

	public B2Connection getConnection() {
		return connection;
	}

	/**
	 * Liefert die Version des Caches cacheName, 0 wenn der Server keine meldet.
	 * 
	 * @param cacheName
	 * @return int
	 */
	private int getCacheVersion(String cacheName) {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		((DtaMandantPKey) req.pKey).setMandant(mandant);
		int error = getConnection().anfragen3("CACHE", "GET", req, resp);
		if (error == 0) {
			String[] fields = resp.data.fieldNames().toArray(new String[0]);
			for (String itemName : fields) {
				// The match is on the exact simple class name, e.g. field "BereichCache" for
				// BereichCache.
				if (cacheName.equals(itemName))
					return ((B2DataElementIntegerItem) resp.data.getItemByFieldName(cacheName)).getContent();
			}
		} else {
			if (error == 95) {
				throw new MandantenSperreException(getConnection().getMessage());
			} else {
				throw new RuntimeException("getCacheVersion.init(): " + getConnection().getMessage());
			}
		}
		return 0;
	}

	@Override
	public void refresh(String mandant) {
		B2Protocol.getInstance().info("Cache Refresh für Mandant: " + mandant);
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		((DtaMandantPKey) req.pKey).setMandant(mandant);
		int error = getConnection().anfragen3("CACHE", "GET", req, resp);
		if (error == 0) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			String[] fields = resp.data.fieldNames().toArray(new String[0]);
			for (String itemName : fields) {
				map.put(itemName, ((B2DataElementIntegerItem) resp.data.getItemByFieldName(itemName)).getContent());
			}

			for (Iterator i = cacheInstances.keySet().iterator(); i.hasNext();) {
				Class forClass = (Class) i.next();
				Integer cachedVersion = map.get(forClass.getSimpleName());
				if (null == cachedVersion)
					continue;
				Cacheable o = (Cacheable) cacheInstances.get(forClass);
				if (!cachedVersion.equals(o.getCacheVersion())) {
					o.refresh();
					// Set after refresh, so if refresh throws, the old version stays and the next
					// call tries again.
					o.setCacheVersion(cachedVersion);
				}
			}
			Integer muster = map.get(MusterCache.class.getSimpleName());
			if (null != muster && !muster.equals(oldMusterCache)) {
				oldMusterCache = muster;
				// Clears the MusterCache map shared by all managers, not only this one.
				getCache(MusterCache.class, 0).clear();
			}
		} else if (error != 95) {
			throw new RuntimeException("CacheManager.refresh(): " + getConnection().getMessage());
		}
	}

	/**
	 * Clear all cachedInstances
	 */
	public void clear() {
		// Only drops the instances. The next get builds a new one and fetches its version again.
		cacheInstances.clear();
	}

	public static List<Map<String, Map<String, ? extends B2DataItem>>> getCaches(Class<?> aClass) {
		List<Map<String, Map<String, ? extends B2DataItem>>> list;
		synchronized (cacheList) {
			list = cacheList.get(aClass.getName());
			if (null == list) {
				list = new ArrayList<>();
				cacheList.put(aClass.getName(), list);
			}
		}
		return list;
	}

	/**
	 * Liefert aus der Liste der Caches für aClass den Cache anIdx zurück. Die Liste
	 * der Caches für aClass wird angelegt, wenn es noch keine gibt. Fehlende Caches
	 * bis einschließlich anIdx werden erzeugt.
	 * 
	 * @return der Cache
	 * @param aClass
	 * @param anIdx
	 */
	public static Map<String, Map<String, ? extends B2DataItem>> getCache(Class<?> aClass, int anIdx) {
		List<Map<String, Map<String, ? extends B2DataItem>>> list = getCaches(aClass);
		synchronized (list) {
			// Pads with empty TreeMaps, e.g. anIdx 2 on an empty list adds maps at 0, 1 and 2.
			while (list.size() <= anIdx)
				list.add(new TreeMap<>());
			return list.get(anIdx);
		}
	}

	public static void resetCaches() {
		// Empties the map under its lock. Lists handed out earlier stay with their holders, but
		// later getCaches calls create new empty ones.
		synchronized (cacheList) {
			cacheList.clear();
		}
		System.gc();
	}
}
