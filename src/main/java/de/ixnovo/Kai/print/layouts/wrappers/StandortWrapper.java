/*
 * Holds one row of the Standorte print list: a buckr, three standort columns of which Standorte
 * fills only the one for the row's level, a bez, a bold flag and the row's InfoWrapper list.
 * getS1, getS2 and getS3 return those three columns.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import java.util.List;

public class StandortWrapper {
   private final String buckr;
   private final String standort1;
   private final String standort2;
   private final String standort3;
   private final String bez;
   private final Boolean isFett;
   private final List info;

   public StandortWrapper(String buckr, String st1, String st2, String st3, String bez, Boolean isFett, List info) {
      this.buckr = buckr;
      this.standort1 = st1;
      this.standort2 = st2;
      this.standort3 = st3;
      this.bez = bez;
      this.isFett = isFett;
      this.info = info;
   }

   public String getBuckr() {
      return buckr;
   }


   public String getS1() {
      return standort1;
   }

   public String getS2() {
      return standort2;
   }

   public String getS3() {
      return standort3;
   }

   public String getBez() {
      return bez;
   }

   public List getInfo() {
      return info;
   }
}
