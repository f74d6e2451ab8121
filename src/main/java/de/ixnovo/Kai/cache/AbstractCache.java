package de.ixnovo.Kai.cache;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.halloServer.B2Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Holds records C grouped by parent key P. Each parent is loaded from the server on first access.
 * Filtered views are kept per filter key, and every insert, update or delete drops all views and
 * increments cacheVersion.
 */
public abstract class AbstractCache<C extends CacheableData, P extends CacheableData, K extends CacheableData>
        implements Cacheable<C, P, K> {
    private Map<String, Map<String, C>> filterCache;
    private Map<String, C> cache;
    private Map<String, P> loadSet;
    private Map<String, C> oldCache;
    private Map<String, P> oldLoadSet;
    private ArrayList<ICacheUpdateListener> cacheUpdateListeners;
    private B2Connection connection;
    private ThreadLocal<String> lastMessage;
    /** versionieren des Cache */
    private int cacheVersion;

    /**
     * Konstruktor
     *
     * @param conn
     */
    public AbstractCache(B2Connection conn) {
        this.filterCache = new Hashtable<>();
        this.cache = new Hashtable<>();
        this.loadSet = new Hashtable<>();
        this.oldCache = new Hashtable<>();
        this.oldLoadSet = new Hashtable<>();
        this.cacheUpdateListeners = new ArrayList<>();
        this.lastMessage = new ThreadLocal<>();
        this.connection = conn;
    }

    /**
     * Erzeugt einen eindeutigen (?) Schlüssel für den übergebenen Parameter
     *
     * @param parentKey
     * @param bucKr
     * @param modes
     * @return
     */
    protected String getFilterKey(P parentKey, String bucKr,
                                  List<CacheFilterModes> modes) {
        StringBuffer key = new StringBuffer();
        key.append(CacheFilterModes.asString(modes));
        // Cloned so setBucKr leaves the caller's parent key unchanged.
        P cloneParentKey = (P) parentKey.clone();
        cloneParentKey.setBucKr(bucKr);
        key.append(keyToString(cloneParentKey));
        return key.toString();
    }

    /**
     * The parent is recorded in loadSet before loading, so later calls for it skip loadCacheData.
     */
    protected void initCache(P parentKey) {
        String key = keyToString(parentKey);
        if (!this.loadSet.containsKey(key)) {
            this.loadSet.put(key, parentKey);
            loadCacheData(parentKey);
        }
        // After refresh, once every previously loaded parent has been reloaded, old entries not
        // reused by loadIntoCache are discarded.
        if (this.oldLoadSet.containsKey(key)) {
            this.oldLoadSet.remove(key);
            if (this.oldLoadSet.size() == 0) {
                this.oldCache.clear();
            }
        }
    }

    @Override
    public Map<String, C> getAll(P parentKey, CacheFilterModes... modes) {
        return getAll(parentKey, Arrays.asList(modes));
    }

    @Override
    public Map<String, C> getAll(P parentKey, String bucKr,
                                 CacheFilterModes... modes) {
        return getAll(parentKey, bucKr, Arrays.asList(modes));
    }

    @Override
    public Map<String, C> getAll(P parentKey, List<CacheFilterModes> modes) {
        return getAll(parentKey, parentKey.getBucKr(), modes);
    }

    @Override
    public Map<String, C> getAll(P parentKey, String bucKr,
                                 List<CacheFilterModes> modes) {
        initCache(parentKey);
        // A bucKr that sorts below the parent's (string comparison) is raised to the parent's.
        if (bucKr.compareTo(parentKey.getBucKr()) < 0) {
            bucKr = parentKey.getBucKr();
        }
        String filterKey = getFilterKey(parentKey, bucKr, modes);
        Map<String, C> filteredCache = this.filterCache.get(filterKey);
        if (filteredCache == null) {
            CacheFilter<C> cacheFilter = getFilter(parentKey, bucKr, modes);
            filteredCache = cacheFilter.filter(this.cache);
            this.filterCache.put(filterKey, filteredCache);
        }
        // The same map instance is returned on every call until the next write or refresh clears
        // the views.
        return filteredCache;
    }

    /**
     * Implementierungen können das für die Situation passende Filterverhalten
     * definieren
     *
     * @param parentKey
     * @param bucKr
     * @param modes
     * @return
     */
    protected CacheFilter<C> getFilter(P parentKey, String bucKr,
                                       List<CacheFilterModes> modes) {
        return CacheFilterFactory.getFilter(parentKey, bucKr, modes);
    }

    @Override
    public int size(P parentKey, List<CacheFilterModes> modes) {
        return getAll(parentKey, modes).size();
    }

    @Override
    public int size(P parentKey, CacheFilterModes... modes) {
        return getAll(parentKey, modes).size();
    }

    @Override
    public int size(P parentKey, String bucKr, List<CacheFilterModes> modes) {
        return getAll(parentKey, bucKr, modes).size();
    }

    @Override
    public int size(P parentKey, String bucKr, CacheFilterModes... modes) {
        return getAll(parentKey, bucKr, modes).size();
    }

    @Override
    public C get(K key) {
        String[] sKey = key.getKey();
        P parentKey = getParentKeyFromKey(key);
        StringBuffer sKeyBuf = new StringBuffer();
        // Drops the parent's leading key parts. With 2 parent parts and key parts
        // ["M","H","X","1"], the FLAT view is searched for "X1".
        for (int i = parentKey.getKey().length; i < (sKey.length); i++) {
            sKeyBuf.append(sKey[i]);
        }
        Map<String, C> all = getAll(parentKey, CacheFilterModes.FLAT);
        C data = all.get(sKeyBuf.toString());
        return data;
    }

    @Override
    public C insert(C data) {
        // Each thread keeps the connection message from its own last write; getLastMessage gives
        // "" before any.
        lastMessage.set(getConnection().getMessage());
        // versionieren
        cacheVersion++;

        this.filterCache.clear();
        String key = keyToString(data);
        this.cache.put(key, data);

        // evtl. registrierte Listeners über Update informieren
        invokeCacheUpdateListeners(data.getMandant());

        return data;
    }

    @Override
    public C update(C data) {
        lastMessage.set(getConnection().getMessage());
        // versionieren
        cacheVersion++;

        this.filterCache.clear();
        // If the record is not cached, the argument itself is inserted. Otherwise it is copied
        // onto the cached instance, which is returned and may differ from the argument.
        C cacheData = this.cache.get(keyToString(data));
        if (cacheData == null) {
            loadIntoCache(data);
            cacheData = this.cache.get(keyToString(data));
            if (cacheData == null) {
                throw new RuntimeException("Cache Update nicht möglich.");
            }
        }
        B3DataGroupItem item = (B3DataGroupItem) cacheData;
        item.copyFrom((B2DataItem) data);

        // evtl. registrierte Listeners über Update informieren
        invokeCacheUpdateListeners(data.getMandant());

        return cacheData;
    }

    @Override
    public C delete(K key) {
        lastMessage.set(getConnection().getMessage());
        // versionieren
        cacheVersion++;

        this.filterCache.clear();

        C removed = this.cache.remove(keyToString(key));

        // evtl. registrierte Listeners über Update informieren
        invokeCacheUpdateListeners(key.getMandant());

        return removed;
    }

    /**
     * Liefert das Elememt nach dem übergebenen Element in natürlicher
     * Sortierreihenfolge.
     *
     * @param element
     * @param modes
     * @return Der Nachfolger oder <code>null</code>, falls <code>element</code>
     * nicht enthalten oder das letzte in der Sortierreihenfolge ist.
     */
    public C getNext(C element, List<CacheFilterModes> modes) {
        return getNext(element, modes, null);
    }

    /**
     * Liefert das Elememt nach dem übergebenen Element in, entsprechend
     * <code>comparator</code>, aktueller Sortierreihenfolge.
     *
     * @param element
     * @param modes
     * @return Der Nachfolger oder <code>null</code>, falls <code>element</code>
     * nicht enthalten oder das letzte in der Sortierreihenfolge ist.
     */
    public C getNext(C element, List<CacheFilterModes> modes,
                     Comparator<C> comparator) {
        // Entries are matched by identity (==), so the element is first resolved to its cached
        // instance.
        C target = cache.get(keyToString(element));
        if (target == null) {
            return null;
        }

        P parentKey = getParentKey(target);
        Map<String, C> ssEntriesMap = getAll(parentKey, modes);

        Collection<C> ssEntries = null;
        if (null == comparator) {
            ssEntries = ssEntriesMap.values();
        } else {
            // A TreeSet keeps only one of the entries the comparator ranks as equal.
            ssEntries = new TreeSet<>(comparator);
            ssEntries.addAll(ssEntriesMap.values());
        }

        boolean found = false;
        for (C c : ssEntries) {
            if (found)
                return c;
            if (c == target) {
                found = true;
            }
        }

        return null;
    }

    /**
     * Liefert das Element <em>vor</em> <code>element</code> in natürlicher
     * Sortierreihenfolge.
     *
     * @param element
     * @param modes
     * @return Der Vorgänger oder <code>null</code>, falls <code>element</code>
     * nicht enthalten oder das erste in der Sortierreihenfolge ist.
     */
    public C getPrev(C element, List<CacheFilterModes> modes) {
        return getPrev(element, modes, null);
    }

    /**
     * Liefert das Element <em>vor</em> <code>element</code> in, entsprechend
     * <code>comparator</code>, aktueller Sortierreihenfolge.
     *
     * @param element
     * @param modes
     * @return Der Vorgänger oder <code>null</code>, falls <code>element</code>
     * nicht enthalten oder das erste in der Sortierreihenfolge ist.
     */
    public C getPrev(C element, List<CacheFilterModes> modes,
                     Comparator<C> comparator) {
        C target = cache.get(keyToString(element));
        if (target == null) {
            return null;
        }
        P parentKey = getParentKey(target);
        Map<String, C> ssEntriesMap = getAll(parentKey, modes);

        Collection<C> SsEntries = null;
        if (null == comparator) {
            SsEntries = ssEntriesMap.values();
        } else {
            SsEntries = new TreeSet<>(comparator);
            SsEntries.addAll(ssEntriesMap.values());
        }

        C prev = null;
        for (C c : SsEntries) {
            if (c == target) {
                return prev;
            }
            prev = c;
        }

        return null;
    }

    /**
     * Cache keys join mandant, bucKr and all key parts with no separator. For example, "01",
     * "2020", ["A","7"] gives "012020A7".
     */
    protected String keyToString(CacheableData data) {
        StringBuffer key = new StringBuffer();
        key.append(data.getMandant());
        key.append(data.getBucKr());
        String[] keyArr = data.getKey();
        for (String part : keyArr) {
            key.append(part);
        }
        return key.toString();
    }

    protected B2Connection getConnection() {
        return connection;
    }

    public String getLastMessage() {
        String out = lastMessage.get();
        if (out == null)
            return "";
        return out;
    }

    /**
     * Muss alles an Daten gelesen werden, was durch den übergebenen Parent-Key
     * charakterisiert wird.
     *
     * @param parentKey
     */
    protected abstract void loadCacheData(P parentKey);

    /**
     * Liefert den Schlüssel des Parent der übergebenen Daten.
     *
     * @param data
     * @return
     */
    protected abstract P getParentKey(C data);

    /**
     * Liefert den Schlüssel des Parent von key.
     *
     * @param key
     * @return
     */
    protected abstract P getParentKeyFromKey(K key);

    /**
     * Lädt beliebige Daten in den <i>Cache</i>.
     *
     * @param data
     */
    protected void loadIntoCache(C data) {
        String key = keyToString(data);
        // Reuses the instance held before refresh, so objects callers still hold are updated in
        // place rather than replaced.
        if (this.oldCache.containsKey(key)) {
            // vorhandenes Objekt aus dem alten Cache übernehmen
            C updateData = this.oldCache.get(key);
            this.cache.put(key, updateData);
            this.oldCache.remove(key);
        }
        C orgData = this.cache.get(key);
        if (orgData == null) {
            // Insert Data
            this.cache.put(key, data);
            return;
        }
        ((B2DataItem) orgData).copyFrom((B2DataItem) data);
    }

    /**
     * Dadurch wird der Cache beim nächsten Leseversuch neu aufgebaut, auf die
     * Alten Daten kann bis zu diesem Zeitpunkt aber weiterhin zugegriffen
     * werden.
     */
    @Override
    public void refresh() {
        B2Protocol.startTimer(200, "Cache Refresh:" + this.getClass().getSimpleName());
        try {
            // Old entries are kept so loadIntoCache can hand back the same instances when their
            // parent is reloaded.
            this.oldCache.putAll(this.cache);
            this.oldLoadSet.putAll(this.loadSet);
            this.filterCache.clear();
            this.cache.clear();
            this.loadSet.clear();
        } finally {
            B2Protocol.stopTimer(200, "Cache Refresh:" + this.getClass().getSimpleName());
        }
    }

    @Override
    public int getCacheVersion() {
        return cacheVersion;
    }

    @Override
    public void setCacheVersion(int cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    @Override
    public void registerCacheUpdateListener(ICacheUpdateListener listener) {
        // A listener already registered (by equals) is not added again.
        if (!cacheUpdateListeners.contains(listener)) {
            cacheUpdateListeners.add(listener);
        }
    }

    /**
     * Ruft alle Listeners auf, die sich für ein Update interessieren.
     *
     * @param mandant Mandant, für den der Cache refreshed wurde.
     */
    protected void invokeCacheUpdateListeners(String mandant) {
        // Listeners registered during a callback are not called in this round.
        int size = cacheUpdateListeners.size();
        for (int i = 0; i < size; i++) {
            ICacheUpdateListener listener = cacheUpdateListeners.get(i);
            listener.refresh(mandant);
        }
    }
}
