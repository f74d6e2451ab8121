/*
 * Holds one row of the Typen print list: a buckr, either ht or ut, a bez, a bold flag, the
 * InfoWrapper list and the FreifeldDef list. From the FreifeldDef list it derives the list of
 * positive suchfeldnr values.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import de.ixnovo.Kai.pojo.FreifeldDef;

import java.util.List;

public class TypWrapper {
   private final String buckr;
   private final String ht;
   private final String ut;
   private final String bez;
   private final Boolean isFett;
   private final List info;
   private final List freifeldDefList;
   private final List suchfeldNrList;

   public TypWrapper(String buckr, String ht, String ut, String bez, Boolean isFett, List info, List freifeldDefs) {
      this.buckr = buckr;
      this.ht = ht;
      this.ut = ut;
      this.bez = bez;
      this.isFett = isFett;
      this.info = info;
      this.freifeldDefList = freifeldDefs;
      // freifeldDefs must not be null, and each element is cast to FreifeldDef. A null or
      // non-positive suchfeldnr is skipped, while order and duplicates are kept. Example: 3, null,
      // 0, 1 gives [3, 1].
      this.suchfeldNrList = freifeldDefs.stream()
            .filter(f -> ((FreifeldDef) f).getSuchfeldnr() != null && ((FreifeldDef) f).getSuchfeldnr() > 0)
            .map(f -> ((FreifeldDef) f).getSuchfeldnr())
            .toList();
   }

   public String getBuckr() {
      return buckr;
   }


   public String getHt() {
      return ht;
   }

   public String getUt() {
      return ut;
   }

   public String getBez() {
      return bez;
   }

   public List getInfo() {
      return info;
   }

   public List getSuchfeldnrlist() { return suchfeldNrList; }

   public List getFreifelddeflist() { return freifeldDefList; }

}
