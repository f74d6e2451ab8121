/*
 * Adapts PojoWriter to FreifeldDef items with an empty writeItem. In the import job, the records
 * are saved by FreifelddefImportWriteListener after each chunk is written.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

public class FreifelddefWriter extends PojoWriter<FreifeldDef> {

    public FreifelddefWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(FreifeldDef item) {
    }

}
