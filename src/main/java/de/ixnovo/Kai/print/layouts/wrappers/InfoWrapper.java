/*
 * Collects the info entries that belong to one print row as name/value pairs. createInfoList reads
 * the entries whose key starts with the row key plus "@" from the sorted map and returns them in
 * key order. A null map gives an empty list.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InfoWrapper {

   public static List createInfoList(String buckrFrom, String key2, TreeMap infomap) {
      List list = new ArrayList();
      if (infomap != null) {

         /*
         Diese Operation ähnelt einem finden einer startsWith. Hat aber den Vorteil, besser zu performen.
          */
         String startsWith = key2 + "@" ;
         // Keys that share the prefix sort together, so the scan can stop at the first key without
         // it. Example: the prefix "10@" takes "10@Farbe" and "10@Raum", then breaks at "10|20@X"
         // because '|' sorts after '@'.
         for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) infomap.tailMap(startsWith).entrySet()) {
            if (!entry.getKey().startsWith(startsWith)) {
               break;
            } else {
               // The text after the first "@" becomes the field name, so "10@Farbe" yields
               // "Farbe".
               String[] split = entry.getKey().split("@", -1);
               list.add(new InfoWrapper(split[1], entry.getValue()));
            }
         }
      }
      return list;
   }

   private final String feldname;
   private final String wert;

   public InfoWrapper(String name, String value) {
      feldname = name;
      wert = value;
   }

   public String getFeldname() {
      return feldname;
   }

   public String getWert() {
      return wert;
   }
}
