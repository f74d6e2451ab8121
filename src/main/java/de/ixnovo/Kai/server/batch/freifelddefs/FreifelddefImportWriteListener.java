/*
 * After each chunk is written in the import step, builds copies of the items completed with the
 * job's mandant and Buchungskreis and hands the whole list to the FreifeldDef service with the
 * import mode. It runs inside the chunk's write phase.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.PojoHelper;

import java.util.List;

import org.springframework.batch.core.annotation.AfterWrite;
import org.springframework.batch.item.Chunk;

public class FreifelddefImportWriteListener {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final ImportMode mode;

    public FreifelddefImportWriteListener(ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mode = mode;
    }

    @AfterWrite
    public void afterWrite(Chunk<FreifeldDef> items) {
        // The values are set on the objects returned by PojoHelper.createPojoClone, not on the
        // chunk items directly. The target mandant and Buchungskreis always come from the job, not
        // from the file.
        List<FreifeldDef> list = items.getItems().stream().map(def -> {
            FreifeldDef clone = PojoHelper.createPojoClone(def);
            clone.setMandant(buckr.getMandant());
            clone.setBuckr(buckr.getBuckr());
            // A missing Haupttyp or Untertyp is saved as an empty string. For example, null
            // becomes "", while a value such as "A" is kept as "A".
            clone.setHaupttyp(clone.getHaupttyp() == null ? "" : clone.getHaupttyp());
            clone.setUntertyp(clone.getUntertyp() == null ? "" : clone.getUntertyp());
            return clone;
        }).toList();
        serviceProvider.getFreifeldDefService().saveFreifeldDefList(user, buckr, mode, list);
    }
}
