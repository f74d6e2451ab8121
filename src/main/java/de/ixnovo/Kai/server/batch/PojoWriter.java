/*
 * Base writer for MaBu items. write walks each chunk in order, stamps every item with the Mandant
 * and Buchungskreis of the writer's buckr, and then passes it to the subclass's writeItem. The
 * constructor only stores the context that subclasses use.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

public abstract class PojoWriter<T extends MaBu> extends AbstractItemStreamItemWriter<T> {

    protected final ServiceProvider serviceProvider;
    protected final User user;
    protected final Buchungskreis buckr;
    protected final ImportMode mode;

    public PojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mode = mode;
    }

    protected void setMaBu(MaBu maBu) {
        maBu.setMandant(buckr.getMandant());
        maBu.setBuckr(buckr.getBuckr());
    }

    @Override
    public void write(Chunk<? extends T> chunk) {
        for(var maBu : chunk.getItems()) {
            // Stamping comes before writeItem, so the subclass already sees the Mandant and
            // Buchungskreis values.
            setMaBu(maBu);
            writeItem(maBu);
        }
    }

    protected abstract void writeItem(T item);

}
