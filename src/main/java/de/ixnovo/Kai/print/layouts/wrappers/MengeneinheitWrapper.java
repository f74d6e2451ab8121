/*
 * Holds one row of the Mengeneinheiten print list as immutable buckr, me and bez strings plus a
 * bold flag, all set at construction.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

public class MengeneinheitWrapper {
   private final String buckr;
   private final String me;
   private final String bez;
   private final Boolean isFett;

   public MengeneinheitWrapper(String buckr, String me, String bez, Boolean isFett) {
      this.buckr = buckr;
      this.me = me;
      this.bez = bez;
      this.isFett = isFett;
   }

   /**
    * Empty when the row belongs to the buckr being printed from.
    */
   public String getBuckr() {
      return buckr;
   }


   public String getMe() {
      return me;
   }

   public String getBez() {
      return bez;
   }
}
