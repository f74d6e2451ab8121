/*
 * Record with key and data parts whose CacheableData methods all forward to pKey. toString returns
 * the bezeichnung from the data part with surrounding whitespace trimmed.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAnlTab extends B3DataGroupItem implements CacheableData {

   public DtaAnlTabPKey pKey = new DtaAnlTabPKey();
   public DtaAnlTabData data = new DtaAnlTabData();
   
   public DtaAnlTab() {
      registerItems();
   }
   
   public String toString() {
      return data.bezeichnung.toString().trim();
   }

   public String getBucKr() {
      return pKey.getBucKr();
   }

   public String getMandant() {
      return pKey.getMandant();
   }

   public String[] getKey() {
      return pKey.getKey();
   }

   public void setBucKr(String haushalt) {
      pKey.setBucKr(haushalt);
   }

   public void setKey(String... key) {
      pKey.setKey(key);
   }

   public void setMandant(String mandant) {
      pKey.setMandant(mandant);
   }

}
