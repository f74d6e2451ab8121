/*
 * Stream contract for writers that receive an item together with its failure.
 */
package de.ixnovo.Kai.server.batch;

import org.springframework.batch.item.ItemStream;

public interface ErrorWriter<T> extends ItemStream {
    void write(T item, Throwable exception);
}
