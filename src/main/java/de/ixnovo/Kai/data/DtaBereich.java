/*
 * Record with key and data parts whose CacheableData methods all forward to pKey. toString returns
 * the trimmed bezeichnung from the data part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaBereich extends B3DataGroupItem implements CacheableData {

   public DtaBereichPKey pKey = new DtaBereichPKey();
   public DtaBereichData data = new DtaBereichData();
   
   public DtaBereich() {
      registerItems();
   }
   
   public String toString() {
      return data.bezeichnung.toString().trim();
   }

   public String getBucKr() {
      return pKey.getBucKr();
   }

   public String[] getKey() {
      return pKey.getKey();
   }

   public String getMandant() {
      return pKey.getMandant();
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
