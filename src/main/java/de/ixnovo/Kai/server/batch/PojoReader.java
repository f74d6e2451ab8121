/*
 * Adapts an Iterator that is built lazily into a Spring Batch reader. open calls the supplier to
 * create the iterator, and read hands out one element per call. read returns null once the
 * iterator is exhausted, which ends the step's input. close drops the iterator. Nothing is saved
 * to the ExecutionContext, so every open starts again from the first element.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Iterator;

import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemReader;
import org.springframework.util.function.ThrowingSupplier;

public class PojoReader<T> extends AbstractItemStreamItemReader<T> {

    private Iterator<T> it;

    protected final ServiceProvider serviceProvider;
    protected final User user;
    protected final Buchungskreis buckr;
    private final ThrowingSupplier<Iterator<T>> iteratorCreator;

    public PojoReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ThrowingSupplier<Iterator<T>> iteratorCreator) {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.iteratorCreator = iteratorCreator;
    }

    @Override
    public void open(ExecutionContext executionContext) {
        try {
            // The supplier runs here and not in the constructor, so data is fetched only when the
            // step opens the stream.
            it = iteratorCreator.get();
        } catch(Exception e) {
            throw new ItemStreamException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    public T read() {
        // Precondition: open has run; before open or after close the iterator is null.
        if(it.hasNext())
            return it.next();
        return null;
    }

    @Override
    public void close() {
        it = null;
    }

}
