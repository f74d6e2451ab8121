/*
 * Record with key and data parts whose CacheableData methods all forward to pKey, so its natural
 * key is abinummer alone. toString returns the bezeichnung from the data part untrimmed.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAbiStamm extends B3DataGroupItem implements CacheableData {

   public DtaAbiStammPKey pKey = new DtaAbiStammPKey();
   public DtaAbiStammData data = new DtaAbiStammData();
   
   public DtaAbiStamm() {
      registerItems();
   }
   
   public String toString() {
      return data.bezeichnung.toString();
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
