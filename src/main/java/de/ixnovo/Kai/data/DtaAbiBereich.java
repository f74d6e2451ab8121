/*
 * Record made of a key part (pKey) and a data part. It exposes itself to caches through
 * CacheableData by forwarding every key, mandant and BucKr accessor to pKey, and its string form
 * is the bernummer key field.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAbiBereich extends B3DataGroupItem implements CacheableData {

   public DtaAbiBereichPKey pKey = new DtaAbiBereichPKey();
   public DtaAbiBereichData data = new DtaAbiBereichData();
   
   /**
    * registerItems runs in the constructor body after the pKey and data field initializers, so
    * both parts already exist when it is called.
    */
   public DtaAbiBereich() {
      registerItems();
   }
   
   public String toString() {
      return pKey.bernummer.toString();
   }

   @Override
   public String getBucKr() {
      return pKey.getBucKr();
   }

   @Override
   public String getMandant() {
      return pKey.getMandant();
   }

   @Override
   public String[] getKey() {
      return pKey.getKey();
   }

   @Override
   public void setBucKr(String haushalt) {
      pKey.setBucKr(haushalt);
   }

   @Override
   public void setKey(String... key) {
      pKey.setKey(key);
   }

   @Override
   public void setMandant(String mandant) {
      pKey.setMandant(mandant);
   }

}
