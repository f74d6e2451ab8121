/*
 * Key made of the mandant/haushalt key manHH plus abinummer. Mandant and BucKr are both read and
 * written through manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAbiStammPKey extends B3DataGroupItem implements CacheableData {

   public DtaMandantPKey manHH = new DtaMandantPKey();
   public B2DataElementKeyItem abinummer = new B2DataElementKeyItem(10);
   
   public DtaAbiStammPKey() {
      registerItems(true);
   }

   public String getBucKr() {
      return manHH.getBucKr();
   }

   /**
    * One-element natural key. setKey reads only key[0], and this same value is the first element
    * of DtaAbiBereichPKey's key.
    */
   public String[] getKey() {
      return new String[] {abinummer.toInternalString()};
   }

   public String getMandant() {
      return manHH.getMandant();
   }

   public void setBucKr(String haushalt) {
      manHH.setBucKr(haushalt);
   }

   public void setKey(String... key) {
      abinummer.fromInternalString(key[0]);
   }

   public void setMandant(String mandant) {
      manHH.setMandant(mandant);
   }

}
