/*
 * Holds one row of the OrgEinheiten print list: a buckr, oe for an OrgEinheit row or be for a
 * Bereich row (the other one left empty), a bez, a bold flag and the row's InfoWrapper list.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import java.util.List;

public class OrgEinheitWrapper {
   private final String buckr;
   private final String oe;
   private final String be;
   private final String bez;
   private final Boolean isFett;
   private final List info;

   public OrgEinheitWrapper(String buckr, String oeinheit, String bereich, String bez, Boolean isFett, List info) {
      this.buckr = buckr;
      this.oe = oeinheit;
      this.be = bereich;
      this.bez = bez;
      this.isFett = isFett;
      this.info = info;
   }

   public String getBuckr() {
      return buckr;
   }


   public String getOe() {
      return oe;
   }

   public String getBe() {
      return be;
   }

   public String getBez() {
      return bez;
   }

   public List getInfo() {
      return info;
   }

}
