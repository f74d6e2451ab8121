package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.KaiSSE;

import java.io.Serializable;
import java.util.concurrent.DelayQueue;

import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;
import javax.cache.event.CacheEntryUpdatedListener;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Verteilt Ereignisse (Fortschritt von Batch-Jobs, Sperren, Abmelden, geänderte Caches) an die
 * Clients, die serverinfo/sse abonniert haben. Ein Ereignis wird erst nach SSE_Delay zugestellt
 * (KaiSSE ist Delayed). Ereignisse mit guid gehen nur an diesen Client, die übrigen an alle.
 * Der Cache-Manager bekommt eine serialisierte Kopie als Listener, daher liegen Warteschlange und
 * Abonnenten statisch.
 */
@Component
public class KaiSSEPublisher implements Serializable, CacheEntryUpdatedListener<Object, Object>, CacheEntryRemovedListener<Object, Object> {

    private static final DelayQueue<KaiSSE> queue = new DelayQueue<>();
    private static final Sinks.Many<KaiSSE> sink = Sinks.many().multicast().directBestEffort();

    static {
        Thread dispatcher = new Thread(() -> {
            for (;;) {
                try {
                    sink.tryEmitNext(queue.take());
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    B2Protocol.getInstance().error(e);
                }
            }
        }, "KaiSSEPublisher");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /**
     * Ein Wert wird unverändert übergeben, mehrere als Array.
     */
    public void publishEvent(String guid, Long uid, String mandant, String type, String name, Object... values) {
        Object value = values != null && values.length == 1 ? values[0] : values;
        queue.put(new KaiSSE(guid, uid, mandant, type, name, value));
    }

    /**
     * Ereignisstrom des Clients id: seine eigenen Ereignisse und die an alle, diese mit seiner id.
     */
    public Flux<ServerSentEvent<KaiSSE>> generate(String id) {
        return sink.asFlux()
                .filter(e -> e.getGuid() == null || e.getGuid().equals(id))
                .map(e -> e.getGuid() == null ? new KaiSSE(id, e) : e)
                .map(e -> ServerSentEvent.builder(e).event(e.getType()).build());
    }

    @Override
    public void onUpdated(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        publishCacheEvents(events);
    }

    @Override
    public void onRemoved(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        publishCacheEvents(events);
    }

    private void publishCacheEvents(Iterable<CacheEntryEvent<?, ?>> events) {
        for (CacheEntryEvent<?, ?> event : events) {
            publishEvent(null, null, null, "CACHE", event.getEventType().name(), event.getSource().getName());
        }
    }
}
