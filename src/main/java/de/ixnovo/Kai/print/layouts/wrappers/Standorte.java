/*
 * Builds the printable three-level list of Standort1, Standort2 and Standort3 rows in the
 * constructor. It loads the optional info map and the three sorted lists from the Standort
 * service, then nests them. Each Standort1 becomes a bold row, followed by its matching Standort2
 * rows, and each Standort2 row is followed by its matching Standort3 rows. Passing oe limits all
 * three levels to that Standort1. Labels come from buchungskreisTo, while the data comes from
 * buchungskreisFrom.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.Standort1Comparator;
import de.ixnovo.Kai.shared.comparator.Standort2Comparator;
import de.ixnovo.Kai.shared.comparator.Standort3Comparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Standorte {
   private final String titel;
   private final String s1Bez;
   private final String s2Bez;
   private final String s3Bez;
   private final List standorte;

   public Standorte(ServiceProvider serviceProvider,
                       User user,
                       Buchungskreis buchungskreisFrom,
                       Buchungskreis buchungskreisTo,
                       Map printParameters,
                       Standort1 oe) {

      if (oe == null) {
         titel = "alle "+buchungskreisTo.getBezeichnunggebaeude2()+" / "+buchungskreisTo.getBezeichnungetagen()+" / "+buchungskreisTo.getBezeichnungraeume();
      } else {
         titel = "ein "+buchungskreisTo.getBezeichnunggebaeude();
      }
      s1Bez = buchungskreisTo.getBezeichnunggebaeude();
      s2Bez = buchungskreisTo.getBezeichnungetage();
      s3Bez = buchungskreisTo.getBezeichnungraum();
      standorte = new ArrayList();

      // Only Boolean TRUE counts for "EXTENDED" and "MITINFO"; a missing entry means false.
      boolean inclH0 = Boolean.TRUE.equals(printParameters.get("EXTENDED"));
      // Stays null without MITINFO, which makes every createInfoList call return an empty list.
      TreeMap standortinfos = null;
      if (Boolean.TRUE.equals(printParameters.get("MITINFO"))) {
         // Dropping null Daten also keeps nulls out of toMap, which rejects null values.
         standortinfos = serviceProvider.getStandortService().getAllStandortInfos(user, buchungskreisFrom, true).stream()
               // kein leeres Feld drucken
               .filter(myinfo -> !Optional.ofNullable(myinfo.getDaten()).orElse("").isEmpty())
               .collect(Collectors.toMap(
                     // key = geb@infoname  oder  geb|eta@infoname  oder  geb|eta|raum@infoname
                     myinfo -> {
                        // Any key1 other than "GEB" or "ETA" is treated as the third level and
                        // uses key2 through key5. Example: "ETA" with key2 "G1", key3 "E2" and
                        // key4 "Farbe" gives "G1|E2@Farbe".
                        if (myinfo.getKey1().equals("GEB")) {
                           return myinfo.getKey2() + "@" + myinfo.getKey3();
                        } else {
                           if (myinfo.getKey1().equals("ETA")) {
                              return myinfo.getKey2() + "|" + myinfo.getKey3() + "@" + myinfo.getKey4();
                           } else {
                              return myinfo.getKey2() + "|" + myinfo.getKey3() + "|" + myinfo.getKey4() + "@" + myinfo.getKey5();
                           }
                        }
                     }
                     ,
                     // value = inhalt
                     Tabelle::getDaten,
                     // bei einem Duplikat den neuen Wert nehmen
                     (first,second) -> second,
                     // Default Implementierung einer TreeMap
                     TreeMap::new
               ));
      }

      // Liste der Gebäude zu drucken
      List<Standort1> mys1 = serviceProvider.getStandortService()
            .getAllStandorte1(user, buchungskreisFrom, inclH0).stream()
            .filter(f -> oe == null || f.equals(oe))
            .sorted(Standort1Comparator.getInstance())
            .toList();

      // Liste der Etagen zu drucken
      List<Standort2> mys2 = serviceProvider.getStandortService()
            .getAllStandorte2(user, buchungskreisFrom, inclH0).stream()
            .filter(b -> oe == null || b.getStandort1().equals(oe.getStandort1()))
            .sorted(Standort2Comparator.getInstance())
            .toList();

      // Liste der Räume zu drucken
      List<Standort3> mys3 = serviceProvider.getStandortService()
            .getAllStandorte3(user, buchungskreisFrom, inclH0).stream()
            .filter(b -> oe == null || b.getStandort1().equals(oe.getStandort1()))
            .sorted(Standort3Comparator.getInstance())
            .toList();

      // Liste zum Druck zusammenstellen
      for (Standort1 myoe : mys1) {
         // Rows from buchungskreisFrom leave the buckr column empty, so only other buckr values
         // print. Each of the three standort columns holds a value only at the row's own level.
         standorte.add(new StandortWrapper(myoe.getBuckr().equals(buchungskreisFrom.getBuckr())?"":myoe.getBuckr()
               , myoe.getStandort1(), "", "", myoe.getBezeichnung(), Boolean.TRUE
               , InfoWrapper.createInfoList(myoe.getBuckr(), myoe.getStandort1(), standortinfos)));

         for (Standort2 mys2e : mys2) {
            // A Standort1 whose buckr is "0000" takes matching Standort2 rows of every buckr; any
            // other Standort1 takes only those with its own buckr.
            if ( myoe.getStandort1().equals(mys2e.getStandort1()) &&
                  ( myoe.getBuckr().equals("0000") || myoe.getBuckr().equals(mys2e.getBuckr()))) {
               standorte.add(new StandortWrapper(mys2e.getBuckr().equals(buchungskreisFrom.getBuckr())?"":mys2e.getBuckr()
                     , "", mys2e.getStandort2(), "", mys2e.getBezeichnung(), Boolean.FALSE
                     , InfoWrapper.createInfoList(mys2e.getBuckr(), mys2e.getStandort1()+"|"+mys2e.getStandort2(), standortinfos) ));

               // The full Standort3 list is scanned again for every matching Standort2, so the
               // work grows with the product of the list sizes.
               for (Standort3 mys3e : mys3) {
                  // A Standort3 needs both parent codes to match, and the "0000" rule here checks
                  // the Standort2's buckr, not the Standort1's.
                  if ( mys2e.getStandort1().equals(mys3e.getStandort1()) &&
                        mys2e.getStandort2().equals(mys3e.getStandort2()) &&
                       ( mys2e.getBuckr().equals("0000") || mys2e.getBuckr().equals(mys3e.getBuckr()))) {
                     // The info key joins the three codes with "|" to match the third key form,
                     // for example the prefix "G1|E2|R3@".
                     standorte.add(new StandortWrapper(mys3e.getBuckr().equals(buchungskreisFrom.getBuckr())?"":mys3e.getBuckr()
                           , "", "", mys3e.getStandort3(), mys3e.getBezeichnung(), Boolean.FALSE
                           , InfoWrapper.createInfoList(mys3e.getBuckr(), mys3e.getStandort1()+"|"+mys3e.getStandort2()+"|"+mys3e.getStandort3(), standortinfos) ));
                  }
               }
            }
         }
      }
   }

   public String getS1bez() {
      return s1Bez;
   }

   public String getS2bez() {
      return s2Bez;
   }

   public String getS3bez() {
      return s3Bez;
   }

   /**
    * Rows in print order: each Standort1, then its Standort2 rows, each directly followed by its
    * Standort3 rows.
    */
   public List getStandorte() {
      return standorte;
   }

}
