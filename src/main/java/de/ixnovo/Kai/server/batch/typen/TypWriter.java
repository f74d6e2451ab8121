/*
 * Applies imported UnterTyp rows to the type service according to the import mode. A row with a
 * non-blank untertyp is handled as a subtype; any other row is turned into a HauptTyp. Outside
 * INSERT, the existing record is looked up by its business key and its id is copied onto the
 * incoming object, so a save updates that record instead of adding one. UPDATE and DELETE throw a
 * ServiceException when no record matches; @SneakyThrows lets it leave writeItem without a throws
 * clause.
 */
package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

public class TypWriter extends PojoWriter<UnterTyp> {

  public TypWriter(String taskName, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
    super(taskName, serviceProvider, user, buckr, mode);
  }

  /**
   * Only mandant, buckr, haupttyp and bezeichnung carry over; the row's id plays no part in the
   * later lookup.
   */
  private HauptTyp createHauptTyp(UnterTyp unterTyp) {
    HauptTyp hauptTyp = new HauptTyp();
    hauptTyp.setMandant(unterTyp.getMandant());
    hauptTyp.setBuckr(unterTyp.getBuckr());
    hauptTyp.setHaupttyp(unterTyp.getHaupttyp());
    hauptTyp.setBezeichnung(unterTyp.getBezeichnung());
    return hauptTyp;
  }

  @SneakyThrows
  private void impHauptTyp(HauptTyp hauptTyp) {
    // INSERT saves without any lookup, so the object keeps whatever id the reader gave it.
    if (mode == ImportMode.INSERT) {
      serviceProvider.getTypService().saveHaupttyp(user, hauptTyp);
      return;
    }
    // The lookup uses the writer's own buckr rather than the row's. A miss sets the id to null, so
    // INSUPD then inserts a new record.
    HauptTyp db = serviceProvider.getTypService().getHaupttyp(user, buckr, hauptTyp.getHaupttyp());
    // key auf bekannte id setzen
    hauptTyp.setId(db != null ? db.getId() : null);
    if (mode == ImportMode.INSUPD) {
      serviceProvider.getTypService().saveHaupttyp(user, hauptTyp);
      return;
    }
    // Only UPDATE and DELETE get past this point, and both need an existing record; any other mode
    // writes nothing.
    if (hauptTyp.getId() == null) {
      throw new ServiceException("Haupttyp " + hauptTyp.getHaupttyp() + " nicht vorhanden.");
    }
    if (mode == ImportMode.UPDATE) {
      serviceProvider.getTypService().saveHaupttyp(user, hauptTyp);
    } else if (mode == ImportMode.DELETE) {
      serviceProvider.getTypService().deleteHaupttyp(user, hauptTyp, true);
    }
  }

  @SneakyThrows
  private void impUnterTyp(UnterTyp unterTyp) {
    if (mode == ImportMode.INSERT) {
      serviceProvider.getTypService().saveUntertyp(user, unterTyp);
      return;
    }
    // Subtypes are matched on the pair haupttyp/untertyp, for example "A"/"1", within the writer's
    // buckr.
    UnterTyp db = serviceProvider.getTypService().getUntertyp(user, buckr,
        unterTyp.getHaupttyp(), unterTyp.getUntertyp());
    // key auf bekannte id setzen
    unterTyp.setId(db != null ? db.getId() : null);
    if (mode == ImportMode.INSUPD) {
      serviceProvider.getTypService().saveUntertyp(user, unterTyp);
      return;
    }
    if (unterTyp.getId() == null) {
      throw new ServiceException("Untertyp " + unterTyp.getHaupttyp() + "/" + unterTyp.getUntertyp() + " nicht vorhanden.");
    }
    if (mode == ImportMode.UPDATE) {
      serviceProvider.getTypService().saveUntertyp(user, unterTyp);
    } else if (mode == ImportMode.DELETE) {
      serviceProvider.getTypService().deleteUntertyp(user, unterTyp, true);
    }
  }

  /**
   * A blank untertyp such as "  " counts as empty, so the row becomes a main type.
   */
  @Override
  public void writeItem(final UnterTyp unterTyp) {
    // wenn untertyp gefüllt ist, wird es ein untertyp
    if (unterTyp.getUntertyp() != null && !unterTyp.getUntertyp().isBlank()) {
      impUnterTyp(unterTyp);
    } else {
      // sonst wird daraus ein Haupttyp erzeugt
      impHauptTyp(createHauptTyp(unterTyp));
    }
  }

}
