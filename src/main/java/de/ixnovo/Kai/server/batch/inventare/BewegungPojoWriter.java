/*
 * Validates and stores the movement values of a chunk, where each item is one sheet row given as a
 * list of BewColValue. For each item it formats the inventory numbers with the Buchungskreis
 * formatter, adjusts or checks lfdnr according to the import mode, and groups the values by
 * rubric. Only after every item has passed are the groups saved, with one saveBewegungen call per
 * rubric.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * ItemWriter, der Bewegungen speichert.
 */
public class BewegungPojoWriter extends AbstractItemStreamItemWriter<List<BewColValue>> {

  protected final ServiceProvider serviceProvider;
  protected final User user;
  protected final Buchungskreis buckr;
  /**
   * Decides how lfdnr is treated; INSERT, INSUPD and UPDATE each have a branch, and other modes
   * leave lfdnr as read.
   */
  protected final ImportMode mode;

  public BewegungPojoWriter(String jobName, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
    setName(jobName);
    this.serviceProvider = serviceProvider;
    this.user = user;
    this.buckr = buckr;
    this.mode = mode;
  }

  @Override
  @SneakyThrows
  public void write(Chunk<? extends List<BewColValue>> chunk) {
    // bei Bewegungen sind mehrere Rubriken im Chunk möglich, daher nach Rubrik sammeln
    Map<String, List<BewColValue>> rubrikMap = new TreeMap<>();

    for (List<BewColValue> changes : chunk) {
      // The first value stands for the whole item, because all its values share mandant, buckr,
      // nummer, lfdnr and rubric. Every item must be non-empty, since getFirst throws on an empty
      // list.
      BewColValue firstLine = changes.getFirst();
      // Captured before the INSERT branch removes or overwrites values, so the later checks use
      // the row's original lfdnr.
      Long lfdnr = firstLine.getLfdnr();
      try {
        // Formatter des Buchungskreises für die Inventarnummer
        IInvNumFormatter invNumFormatter = InvNumFormatterFactory.getFormatterByClassName(
          serviceProvider.getMandantenService().getBuchungskreis(user, firstLine.getMandant(), firstLine.getBuckr()).getInvnumformatclass());

        // Numbers are formatted before any lookup, so getBewegung below searches with the
        // formatted number.
        changes.forEach(c -> c.setNummer(invNumFormatter.formatOutput(c.getNummer())));

        if (mode == ImportMode.INSERT) {
          // Zeilen mit LfdNr ungleich 0 unterhalb von Const.BASE_TEMPID entfernen
          changes.removeIf(c -> c.getLfdnr() != null && c.getLfdnr() != 0 && c.getLfdnr() < Const.BASE_TEMPID);
          // ohne gültige LfdNr wird Const.BASE_TEMPID gesetzt
          if (lfdnr == null || lfdnr == 0 || lfdnr >= Const.BASE_TEMPID) {
            changes.forEach(c -> c.setLfdnr(Const.BASE_TEMPID));
          }
        } else if (mode == ImportMode.INSUPD) {
          // mit LfdNr muss die Bewegung existieren, sonst wird sie neu angelegt
          if (lfdnr != null && lfdnr != 0) {
            var beleg = serviceProvider.getInventarService().getBewegung(
              user,firstLine.getMandant(),firstLine.getBuckr(),
              firstLine.getRubrik(),firstLine.getNummer(),firstLine.getLfdnr());
            if (beleg == null) {
              throw new ExcelImportException(firstLine.getRubrik(),changes,
                new ServiceException("Bewegung "+firstLine.getNummer()+"-"+firstLine.getRubrik()+"-"+firstLine.getLfdnr()+" nicht vorhanden."));
            }
          } else {
            changes.forEach(c -> c.setLfdnr(Const.BASE_TEMPID));
          }
        } else if (mode == ImportMode.UPDATE) {
          // UPDATE requires the lfdnr of an existing movement and leaves lfdnr as read.
          if (lfdnr == null || lfdnr == 0) {
            throw new ExcelImportException(firstLine.getRubrik(),changes,
              new ServiceException("Laufende Nummer (LfdNr) erforderlich."));
          }
          // prüfen, ob es dazu einen Beleg gibt.
          var beleg = serviceProvider.getInventarService().getBewegung(user, firstLine.getMandant(), firstLine.getBuckr(), firstLine.getRubrik(), firstLine.getNummer(), firstLine.getLfdnr());
          if (beleg == null) {
            throw new ExcelImportException(firstLine.getRubrik(),changes,
              new ServiceException("Bewegung "+firstLine.getNummer()+"-"+firstLine.getRubrik()+"-"+firstLine.getLfdnr()+" nicht vorhanden."));
          }
        }

      } catch (ExcelImportException e) {
        // Import errors pass through; other failures are wrapped with the rubric and the row's
        // values.
        throw e;
      } catch (Exception e) {
        throw new ExcelImportException(firstLine.getRubrik(),changes,e);
      }

      // geprüfte Zeilen nach Rubrik sammeln
      List<BewColValue> toInsert = rubrikMap.get(firstLine.getRubrik());
      if (toInsert == null) {
        toInsert = new ArrayList<>();
        rubrikMap.put(firstLine.getRubrik(), toInsert);
      }
      toInsert.addAll(changes);
    }

    // jetzt können alle Rubriken gespeichert werden...
    for (List<BewColValue> insert : rubrikMap.values()) {
      // Empty groups, such as those from INSERT rows that lost all their values, are skipped.
      if (!insert.isEmpty()) {
        try {
          serviceProvider.getInventarService().saveBewegungen(user, insert);
        } catch (Exception e) {
          // A save failure names the rubric and the group's first value.
          throw new ExcelImportException(insert.getFirst().getRubrik(), insert.getFirst(), e);
        }
      }
    }
  }

}
