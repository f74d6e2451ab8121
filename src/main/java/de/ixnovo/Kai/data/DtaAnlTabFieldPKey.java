/*
 * Key for a field entry, made of the table key (mandant, haushalt, tabname) plus fieldName. Its
 * natural key therefore has two elements.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAnlTabFieldPKey extends B3DataGroupItem implements CacheableData {
	
	public DtaAnlTabPKey tabKey = new DtaAnlTabPKey();
	public B2DataElementKeyItem fieldName = new B2DataElementKeyItem(5);
	
	public DtaAnlTabFieldPKey() {
		registerItems(true);
		// Runs after registerItems, so the column name is set on an item that is already
		// registered.
		fieldName.setDbFieldName("fieldname");
	}
	
    /**
     * Reads the haushalt field directly, while setBucKr writes through manHH.setBucKr, so changes
     * to how manHH stores haushalt affect both paths.
     */
    public String getBucKr() {
    	return tabKey.manHH.haushalt.toInternalString();
    }

    /**
     * Order is tabname then fieldName, and setKey expects the same order in an array of at least
     * two elements.
     */
    public String[] getKey() {
    	return new String[] {
    	   tabKey.tabname.toInternalString(),
    	   fieldName.toInternalString()
    	};
    }

    public String getMandant() {
    	return tabKey.manHH.mandant.toInternalString();
    }

    public void setBucKr(String haushalt) {
    	tabKey.manHH.setBucKr(haushalt);
    }

    public void setKey(String... key) {
    	tabKey.tabname.fromInternalString(key[0]);
    	fieldName.fromInternalString(key[1]);
    }

    public void setMandant(String mandant) {
    	tabKey.manHH.setMandant(mandant);
    }

}
