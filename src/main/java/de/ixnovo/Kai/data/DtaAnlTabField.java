/*
 * Record for one field entry, with key and data parts. All CacheableData methods forward to pKey,
 * and toString is not overridden.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAnlTabField extends B3DataGroupItem implements CacheableData {

   public DtaAnlTabFieldPKey pKey = new DtaAnlTabFieldPKey();
   public DtaAnlTabFieldData data = new DtaAnlTabFieldData();
   
   public DtaAnlTabField() {
      registerItems();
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
