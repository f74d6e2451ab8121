/*
 * Writes one imported Tabelle per call, following the ImportMode. INSERT saves the item directly.
 * The other modes first look up a stored table matching the item and copy its id, or null, onto
 * the item. The save then updates an existing row or creates a new one. UPDATE requires a match,
 * and DELETE removes a match if there is one. Any exception, including the checked
 * ServiceException, is rethrown as the same object.
 */
package de.ixnovo.Kai.server.batch.tabellen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Optional;

/**
 * mode, serviceProvider and user are inherited from PojoWriter and set by the super constructor.
 */
public class TabelleWriter extends PojoWriter<Tabelle> {

    public TabelleWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buchungskreis, ImportMode mode) {
        super(name, serviceProvider, user, buchungskreis, mode);
    }

    @Override
    public void writeItem(Tabelle tabelle) {

        try {

            // INSERT does no lookup, so the item is saved with whatever id it already carries.
            if(mode== ImportMode.INSERT) {
                serviceProvider.getTabellenService().saveTabelle(user, tabelle);
                return;
            }

            Tabelle entity = serviceProvider.getTabellenService().getTabelle(user, tabelle);
            // In every non-INSERT mode the item's id is overwritten, and set to null when no match
            // exists, so an id read from the file never survives.
            tabelle.setId(entity != null ? entity.getId() : null);

            if(mode==ImportMode.INSUPD) {
                // auf jeden Fall anlegen bzw. aktualisieren
                serviceProvider.getTabellenService().saveTabelle(user, tabelle);
                return;
            }

            if(mode==ImportMode.UPDATE) {
                // nur wenn die Tabelle existiert
                if (tabelle.getId() == null) {
                    // A null id after the lookup means no stored table matches, for example
                    // "Tabelle A/B nicht vorhanden.".
                    throw new ServiceException("Tabelle " + getTabelleKey(tabelle) + " nicht vorhanden.");
                }
                serviceProvider.getTabellenService().saveTabelle(user, tabelle);
                return;
            }

            if(mode==ImportMode.DELETE) {
                // nur wenn die Tabelle existiert
                if (tabelle.getId() == null && (tabelle.getKey2()==null || tabelle.getKey2().isBlank())) {
                    throw new ServiceException("Tabelle " + getTabelleKey(tabelle) + " nicht vorhanden.");
                }
                // löschen
                if(tabelle.getId()!=null) {
                    serviceProvider.getTabellenService().deleteTabelle(user, tabelle, true);
                }
            }

        } catch(Throwable e) {
            // Errors and runtime exceptions pass through unchanged as well. The "throw" form tells
            // the compiler the method ends here, although rethrow never returns normally.
            throw rethrow(e);
        }
    }

    /**
     * Builds a slash-separated key path that stops at the first null key, so later keys are
     * dropped. For example, keys A, B, null, D give "A/B". An empty string is not null, so "A/" is
     * possible. Optional.ofNullable(x).isPresent() is the same as x != null.
     */
    private String getTabelleKey(Tabelle tabelle) {
        StringBuilder sb = new StringBuilder();
        sb.append(tabelle.getKey1());
        if(Optional.ofNullable(tabelle.getKey2()).isPresent()) {
            sb.append("/").append(tabelle.getKey2());
            if(Optional.ofNullable(tabelle.getKey3()).isPresent()) {
                sb.append("/").append(tabelle.getKey3());
                if(Optional.ofNullable(tabelle.getKey4()).isPresent()) {
                    sb.append("/").append(tabelle.getKey4());
                    if(Optional.ofNullable(tabelle.getKey5()).isPresent()) {
                        sb.append("/").append(tabelle.getKey5());
                        if(Optional.ofNullable(tabelle.getKey6()).isPresent()) {
                            sb.append("/").append(tabelle.getKey6());
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * The writeItem method does not declare the ServiceException that is
     * thrown here, so the "Sneaky Throw" technique is used to bypass
     * Java's checked exception checking.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // no ClassCastException occurs and t is thrown with its real type.
        throw (T)t;
    }

}
