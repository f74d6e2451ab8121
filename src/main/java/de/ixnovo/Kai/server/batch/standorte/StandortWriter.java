/*
 * Applies one imported Standort3 row to the database, choosing the Standort level from which key
 * fields are filled. writeItem turns a row without a level-2 key into a Standort1 and a row
 * without a level-3 key into a Standort2. It then hands the object to the import method for that
 * level. Each import method uses the mode, user, buckr and serviceProvider inherited from
 * PojoWriter. INSERT saves at once, while every other mode first looks up the existing record to
 * take over its id. Failures leave as ServiceException and propagate to the calling step.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

public class StandortWriter extends PojoWriter<Standort3> {

    public StandortWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    /**
     * Copies mandant, buckr, the level-1 key and the Bezeichnung only. The id is left unset, so
     * impStandort1 decides it.
     */
    private Standort1 createStandort1(final Standort3 standort3) {
        Standort1 importedStandort1 = new Standort1();
        importedStandort1.setMandant(standort3.getMandant());
        importedStandort1.setBuckr(standort3.getBuckr());
        importedStandort1.setStandort1(standort3.getStandort1());
        importedStandort1.setBezeichnung(standort3.getBezeichnung());
        return importedStandort1;
    }

    /**
     * Same as createStandort1, plus the level-2 key.
     */
    private Standort2 createStandort2(final Standort3 standort3) {
        Standort2 importedStandort2 = new Standort2();
        importedStandort2.setMandant(standort3.getMandant());
        importedStandort2.setBuckr(standort3.getBuckr());
        importedStandort2.setStandort1(standort3.getStandort1());
        importedStandort2.setStandort2(standort3.getStandort2());
        importedStandort2.setBezeichnung(standort3.getBezeichnung());
        return importedStandort2;
    }

    @SneakyThrows
    private void impStandort1(Standort1 standort1) {
        // INSERT saves without a lookup, so the result for a key that already exists is whatever
        // the service does with it.
        if (mode == ImportMode.INSERT) {
            serviceProvider.getStandortService().saveStandort1(user, standort1);
        } else {
            Standort1 result = serviceProvider.getStandortService().getStandort1(user, buckr, standort1.getStandort1());
            // The looked-up id replaces any id on the object; null means the key does not exist in
            // this Buchungskreis.
            standort1.setId((result != null) ? result.getId() : null);
            // INSUPD saves in both cases: with the found id when the key exists, and with a null
            // id when it does not.
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getStandortService().saveStandort1(user, standort1);
            } else {
                // UPDATE and DELETE need an existing record. The message uses the Buchungskreis
                // label for this level; for example, key A1 gives "<label> A1 nicht vorhanden.".
                // Any other mode that finds the record leaves it unchanged.
                if (standort1.getId() == null) {
                    throw new ServiceException(buckr.getBezeichnunggebaeude() + " " + standort1.getStandort1() + " nicht vorhanden.");
                } else if (mode == ImportMode.UPDATE) {
                    serviceProvider.getStandortService().saveStandort1(user, standort1);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getStandortService().deleteStandort1(user, standort1, true);
                }
            }
        }
    }

    @SneakyThrows
    private void impStandort2(Standort2 standort2) {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getStandortService().saveStandort2(user, standort2);
        } else {
            // A level-2 record is found by its level-1 key together with its own key, so both must
            // match.
            Standort2 result = serviceProvider.getStandortService().getStandort2(user, buckr, standort2.getStandort1(), standort2.getStandort2());
            standort2.setId((result != null) ? result.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getStandortService().saveStandort2(user, standort2);
            } else {
                if (standort2.getId() == null) {
                    throw new ServiceException(buckr.getBezeichnungetage() + " "
                            + standort2.getStandort1() + "/" + standort2.getStandort2() + " nicht vorhanden.");
                } else if (mode == ImportMode.UPDATE) {
                    serviceProvider.getStandortService().saveStandort2(user, standort2);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getStandortService().deleteStandort2(user, standort2, true);
                }
            }
        }
    }

    @SneakyThrows
    private void impStandort3(Standort3 standort3) {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getStandortService().saveStandort3(user, standort3);
        } else {
            // Level 3 follows the same steps but works on the incoming row itself, so setId
            // changes the item passed to writeItem.
            Standort3 result = serviceProvider.getStandortService().getStandort3(user, buckr, standort3.getStandort1(), standort3.getStandort2(), standort3.getStandort3());
            standort3.setId((result != null) ? result.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getStandortService().saveStandort3(user, standort3);
            } else {
                if (standort3.getId() == null) {
                    throw new ServiceException(buckr.getBezeichnungraum() + " "
                            + standort3.getStandort1() + "/" + standort3.getStandort2() + "/" + standort3.getStandort3() + " nicht vorhanden.");
                } else if (mode == ImportMode.UPDATE) {
                    serviceProvider.getStandortService().saveStandort3(user, standort3);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getStandortService().deleteStandort3(user, standort3);
                }
            }
        }
    }

    @Override
    public void writeItem(Standort3 item) {
        // A null or blank standort2 makes the row a level-1 Standort even when standort3 is
        // filled; for example, "A"/""/"x" is imported as Standort1 "A". A blank standort3 likewise
        // makes the row level 2.
        if (item.getStandort2() == null || item.getStandort2().isBlank()) {
            Standort1 standort1 = createStandort1(item);
            impStandort1(standort1);
        } else if (item.getStandort3() == null || item.getStandort3().isBlank()) {
            Standort2 standort2 = createStandort2(item);
            impStandort2(standort2);
        } else {
            impStandort3(item);
        }
    }
}
