/*
 * Builds the display text of an inventory record from its bez and beschreib fields. Unlike the
 * other groups here, it implements no CacheableData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.Methods;

public class DtaInv extends B3DataGroupItem {

    public DtaInvPKey pKey = new DtaInvPKey();
    public DtaInvData data = new DtaInvData();

    {
       registerItems();
    }

    @Override
    public String toString() {
        String beschribung = data.beschreib.toString().trim();

        // An empty or whitespace-only description returns bez untrimmed, as does a number outside
        // the template range below.
        if(beschribung.isEmpty()) {
          return data.bez.toString();
        }

        // Beschreibungen eingeschränkt nutzen
        if(!Methods.isInTemplateRange(pKey.nummer.toString())) {
          return data.bez.toString();
        }


        StringBuilder sb = new StringBuilder();
        sb.append(data.bez.toString().trim());
        // Limit -1 keeps trailing empty lines. Because the description was trimmed, it is
        // non-empty here, and its first line starts with a non-whitespace character.
        String[] beschribungen = beschribung.split("\\n", -1);

        // Beschreibung anhängen ?
        if (beschribungen.length > 0) {
          // Erste Zeile max. 50 Zeichen
          if(beschribungen[0].length() > 50) {
            // Only the first line is shown, cut to 50 characters. For example, bez "Tisch" with
            // "Eiche hell\nzweite Zeile" gives "Tisch Eiche hell".
            beschribungen[0] = beschribungen[0].substring(0,  50);
          }
          sb.append(" ");
          sb.append(beschribungen[0]);
        }
        return sb.toString();
    }
}
