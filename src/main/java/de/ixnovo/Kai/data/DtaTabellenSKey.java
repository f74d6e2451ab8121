/*
 * Search key with the same layout and key logic as DtaTabellenPKey: a DtaMandantPKey, six key
 * items of width 50 and the keys array over them. It adds an int filtermodus with two named
 * values, 1 and 2; the methods shown here only carry it and never read it. getKey trims the key to
 * the highest non-empty item, and setKey writes from the front.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaTabellenSKey extends B3DataGroupItem implements CacheableData {
	public static final int FILTER_MODUS_NORMAL = 1;
	/**
	 * Defined as one more than FILTER_MODUS_NORMAL, so its value is 2.
	 */
	public static final int FILTER_MODUS_MIT_LEEREN_DEFAULT_WERTEN = FILTER_MODUS_NORMAL + 1;
	
	/**
	 * A plain int rather than an item object; it starts at 0, which matches neither constant until
	 * it is assigned.
	 */
	public int filtermodus;
	
	public DtaMandantPKey manHH;

	public B2DataElementKeyItem key1;
	public B2DataElementKeyItem key2;
	public B2DataElementKeyItem key3;
	public B2DataElementKeyItem key4;
	public B2DataElementKeyItem key5;
	public B2DataElementKeyItem key6;
	
	public B2DataElementKeyItem[] keys;
	
	public DtaTabellenSKey() {
		super();
		manHH = new DtaMandantPKey();
		
		key1=new B2DataElementKeyItem(50);
		key2=new B2DataElementKeyItem(50);
		key3=new B2DataElementKeyItem(50);
		key4=new B2DataElementKeyItem(50);
		key5=new B2DataElementKeyItem(50);
		key6=new B2DataElementKeyItem(50);
		// Same objects as key1 to key6, in order, for index-based access.
		keys=new B2DataElementKeyItem[] {
				key1, key2, key3, key4, key5, key6
		};
		
		registerItems(true);
	}
	
	@Override
	public String getBucKr() {
		return manHH.getBucKr();
	}

	@Override
	public String[] getKey() {
		
		// The first non-empty item found from key6 downward sets the array length, and lower items
		// are included even when empty; for example, only key2 set gives two elements, key1 then
		// key2.
		if(!key6.isContentEmpty()) {
			return new String[] {
					key1.toInternalString(),
					key2.toInternalString(),
					key3.toInternalString(),
					key4.toInternalString(),
					key5.toInternalString(),
					key6.toInternalString()
			};
		}
		if(!key5.isContentEmpty()) {
			return new String[] {
					key1.toInternalString(),
					key2.toInternalString(),
					key3.toInternalString(),
					key4.toInternalString(),
					key5.toInternalString(),
			};
		}
		if(!key4.isContentEmpty()) {
			return new String[] {
					key1.toInternalString(),
					key2.toInternalString(),
					key3.toInternalString(),
					key4.toInternalString()
			};
		}
		if(!key3.isContentEmpty()) {
			return new String[] {
					key1.toInternalString(),
					key2.toInternalString(),
					key3.toInternalString()
			};
		}
		
		if(!key2.isContentEmpty()) {
			return new String[] {
					key1.toInternalString(),
					key2.toInternalString()
			};
		}
		
		if(!key1.isContentEmpty()) {
			return new String[] {
					key1.toInternalString()
			};
		}
		
		// No key item set yields a zero-length array rather than null.
		return new String[0];
	}

	@Override
	public String getMandant() {
		return manHH.getMandant();
	}

	@Override
	public void setBucKr(String bucKr) {
		manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// The checks are independent, so with two values only key1 and key2 are written and the
		// other items keep their old content; more than six values leave key6 unwritten.
		if(key.length==6) {
			key6.fromInternalString(key[5]);
		}
		if(key.length>=5) {
			key5.fromInternalString(key[4]);
		}
		if(key.length>=4) {
			key4.fromInternalString(key[3]);
		}
		if(key.length>=3) {
			key3.fromInternalString(key[2]);
		}
		if(key.length>=2) {
			key2.fromInternalString(key[1]);
		}
		if(key.length>=1) {
			key1.fromInternalString(key[0]);
		}
		
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);		
	}
}
