/*
 * Builds the printable list of OrgEinheit and Bereich rows in the constructor. It loads the
 * optional info map, the sorted OrgEinheit list and the sorted Bereich list from the OrgEinheit
 * service. It then adds each OrgEinheit as a bold row, followed by its matching Bereich rows, each
 * with its info entries. Passing oe limits the output to that one OrgEinheit and its Bereiche. The
 * labels come from buchungskreisTo, while the data comes from buchungskreisFrom.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BereichComparator;
import de.ixnovo.Kai.shared.comparator.OrgEinheitComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class OrgEinheiten {
   private final String titel;
   private final String oeBez;
   private final String beBez;
   private final List orgeinheiten;

   public OrgEinheiten(ServiceProvider serviceProvider,
                       User user,
                       Buchungskreis buchungskreisFrom,
                       Buchungskreis buchungskreisTo,
                       Map printParameters,
                       OrgEinheit oe) {

      if (oe == null) {
         titel = "alle "+buchungskreisTo.getBezeichnungorgeinheiten()+" / "+buchungskreisTo.getBezeichnungbereiche();
      } else {
         titel = "eine "+buchungskreisTo.getBezeichnungorgeinheit();
      }
      oeBez = buchungskreisTo.getBezeichnungorgeinheit();
      beBez = buchungskreisTo.getBezeichnungbereich();
      orgeinheiten = new ArrayList();

      // Only Boolean TRUE counts for "EXTENDED" and "MITINFO"; a missing entry means false.
      boolean inclH0 = Boolean.TRUE.equals(printParameters.get("EXTENDED"));
      // Stays null unless MITINFO is set, and createInfoList then returns an empty info list for
      // every row.
      TreeMap orgeinheiteninfos = null;
      if (Boolean.TRUE.equals(printParameters.get("MITINFO"))) {
         // Dropping null Daten also keeps nulls out of toMap, which rejects null values. Example:
         // key1 "ORGEINH", key2 "OE1", key3 "Farbe" gives "OE1@Farbe". Any other key1 with key2
         // "OE1", key3 "B1", key4 "Farbe" gives "OE1|B1@Farbe", which createInfoList finds under
         // the prefix "OE1|B1@".
         orgeinheiteninfos = serviceProvider.getOrgEinheitService().getAllOrgeinheitInfos(user, buchungskreisFrom, true).stream()
               // kein leeres Feld drucken
               .filter(myinfo -> !Optional.ofNullable(myinfo.getDaten()).orElse("").isEmpty())
               .collect(Collectors.toMap(
                     // key = oe@infoname  oder  oe|be@infoname
                     myinfo -> myinfo.getKey1().equals("ORGEINH")?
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

      // Liste der Org-Einheiten zu drucken
      List<OrgEinheit> myoes = serviceProvider.getOrgEinheitService()
            .getAllOrgeinheiten(user, buchungskreisFrom, inclH0).stream()
            .filter(f -> oe == null || f.equals(oe))
            .sorted(OrgEinheitComparator.getInstance())
            .toList();

      // Liste der Bereiche zu drucken
      List<Bereich> mybes = serviceProvider.getOrgEinheitService()
            .getAllBereiche(user, buchungskreisFrom, inclH0).stream()
            .filter(b -> oe == null || b.getOrgeinheit().equals(oe.getOrgeinheit()))
            .sorted(BereichComparator.getInstance())
            .toList();

      // Liste zum Druck zusammenstellen
      for (OrgEinheit myoe : myoes) {
         // Rows from buchungskreisFrom get an empty buckr column, so only entries of another buckr
         // show their code.
         orgeinheiten.add(new OrgEinheitWrapper(myoe.getBuckr().equals(buchungskreisFrom.getBuckr())?"":myoe.getBuckr()
               , myoe.getOrgeinheit(), "", myoe.getBezeichnung(), Boolean.TRUE
               , InfoWrapper.createInfoList(myoe.getBuckr(), myoe.getOrgeinheit(), orgeinheiteninfos)));

         for (Bereich mybe : mybes) {
            // An OrgEinheit whose buckr is "0000" collects the matching Bereiche of every buckr;
            // any other OrgEinheit collects only those of its own buckr. The full Bereich list is
            // scanned for each OrgEinheit, so the order within a group follows BereichComparator.
            if ( (myoe.getOrgeinheit().equals(mybe.getOrgeinheit()) &&
                  ( myoe.getBuckr().equals("0000") || myoe.getBuckr().equals(mybe.getBuckr()))) ) {
               // The info key joins orgeinheit and bereich with "|" to match the second key form
               // built above.
               orgeinheiten.add(new OrgEinheitWrapper(mybe.getBuckr().equals(buchungskreisFrom.getBuckr())?"":mybe.getBuckr()
                     , "", mybe.getBereich(), mybe.getBezeichnung(), Boolean.FALSE
                     , InfoWrapper.createInfoList(mybe.getBuckr(), mybe.getOrgeinheit()+"|"+mybe.getBereich(), orgeinheiteninfos) ));
            }
         }
      }
   }

   public String getOebez() {
      return oeBez;
   }

   public String getBebez() {
      return beBez;
   }

   public List getOrgeinheiten() {
      return orgeinheiten;
   }

}
