/*
 * Builds the printable list of HauptTyp and UnterTyp rows in the constructor. It loads the
 * optional info map and both sorted type lists from the Typ service. It then adds each HauptTyp as
 * a bold row, followed by its matching UnterTyp rows. Every row also carries its info entries and
 * the FreifeldDef list fetched for that type. Passing oe limits the output to that HauptTyp and
 * its UnterTypen.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.HauptTypComparator;
import de.ixnovo.Kai.shared.comparator.UnterTypComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Typen {
   private final String titel;
   private final String htBez;
   private final String utBez;
   private final List typen;

   public Typen(ServiceProvider serviceProvider,
                       User user,
                       Buchungskreis buchungskreisFrom,
                       Buchungskreis buchungskreisTo,
                       Map printParameters,
                       HauptTyp oe) {

      if (oe == null) {
         titel = "alle Typen / U-Typen";
      } else {
         titel = "alle U-Typen vom Typ "+oe.getHaupttyp();
      }
      htBez = "Typ";
      utBez = "U-Typ";
      typen = new ArrayList();

      // Only Boolean TRUE counts for "EXTENDED" and "MITINFO"; a missing entry means false.
      boolean inclH0 = Boolean.TRUE.equals(printParameters.get("EXTENDED"));
      // Stays null without MITINFO, and createInfoList then returns empty lists.
      TreeMap typeninfos = null;
      if (Boolean.TRUE.equals(printParameters.get("MITINFO"))) {
         // Dropping null Daten also keeps nulls out of toMap, which rejects null values. Example:
         // "TYP" with key2 "T1" and key3 "Farbe" gives "T1@Farbe"; otherwise key2 "T1", key3 "U1"
         // and key4 "Farbe" give "T1|U1@Farbe".
         typeninfos = serviceProvider.getTypService().getAllTypInfos(user, buchungskreisFrom, true).stream()
               // kein leeres Feld drucken
               .filter(myinfo -> !Optional.ofNullable(myinfo.getDaten()).orElse("").isEmpty())
               .collect(Collectors.toMap(
                     // key = typ@infoname  oder  typ|utyp@infoname
                     myinfo -> myinfo.getKey1().equals("TYP")?
                           myinfo.getKey2()+"@"+myinfo.getKey3() :
                           myinfo.getKey2()+"|"+myinfo.getKey3()+"@"+myinfo.getKey4()
                     ,
                     // value = inhalt
                     Tabelle::getDaten,
                     // bei einem Duplikat den neuen Wert nehmen
                     (first,second) -> second,
                     // Default Implementierung einer TreeMap
                     TreeMap::new
               ));
      }

      List<HauptTyp> mytypen = serviceProvider.getTypService()
            .getAllHaupttypen(user, buchungskreisFrom, inclH0).stream()
            .filter(f -> oe == null || f.equals(oe))
            .sorted(HauptTypComparator.getInstance())
            .toList();

      // The filter compares only the haupttyp code, so it keeps every UnterTyp of oe whatever its
      // buckr; the buckr check comes later in the loop.
      List<UnterTyp> myutypen = serviceProvider.getTypService()
            .getAllUntertypen(user, buchungskreisFrom, inclH0).stream()
            .filter(f -> oe == null || f.getHaupttyp().equals(oe.getHaupttyp()))
            .sorted(UnterTypComparator.getInstance())
            .toList();

      // Liste zum Druck zusammenstellen
      for (HauptTyp mytyp : mytypen) {
         // Rows from buchungskreisFrom leave the buckr column empty. Each row fetches its
         // FreifeldDef list with its own service call.
         typen.add(new TypWrapper(mytyp.getBuckr().equals(buchungskreisFrom.getBuckr())?"":mytyp.getBuckr()
               , mytyp.getHaupttyp(), "", mytyp.getBezeichnung(), Boolean.TRUE
               , InfoWrapper.createInfoList(mytyp.getBuckr(), mytyp.getHaupttyp(), typeninfos)
               , serviceProvider.getTypService().getFreifeldDefsOfHaupttyp(user, mytyp)));

         // A HauptTyp whose buckr is "0000" takes the matching UnterTypen of every buckr; any
         // other HauptTyp takes only those of its own buckr. The UnterTyp list is filtered again
         // for each HauptTyp and keeps UnterTypComparator order.
         for (UnterTyp myutyp : myutypen.stream().filter(myf ->
               mytyp.getHaupttyp().equals(myf.getHaupttyp()) &&
                     (mytyp.getBuckr().equals("0000") || mytyp.getBuckr().equals(myf.getBuckr()))).toList()) {
            typen.add(new TypWrapper(myutyp.getBuckr().equals(buchungskreisFrom.getBuckr())?"":myutyp.getBuckr()
                  , "", myutyp.getUntertyp(), myutyp.getBezeichnung(), Boolean.FALSE
                  , InfoWrapper.createInfoList(myutyp.getBuckr(), myutyp.getHaupttyp() + "|" + myutyp.getUntertyp(), typeninfos)
                  , serviceProvider.getTypService().getFreifeldDefsOfUntertyp(user, myutyp)));
            }
      }
   }

   /**
    * The title is chosen in the constructor according to whether oe was given.
    */
   public String getTitel() {
      return titel;
   }

   public List getTypen() {
      return typen;
   }
}
