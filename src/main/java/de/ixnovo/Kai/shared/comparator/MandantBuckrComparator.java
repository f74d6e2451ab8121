/*
 * Places Mandant and Buchungskreis objects in one order by building a string signature for each
 * and comparing those strings. The mandant fills the first three characters and the buckr the next
 * four. A Mandant gets four spaces in the buckr slot, so it compares like a Buchungskreis of the
 * same mandant whose buckr is blank.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Vergleicht Mandanten und Buchungskreise anhand mandant und buckr
 */
public class MandantBuckrComparator implements Comparator {
	private static MandantBuckrComparator instance = null;

	private MandantBuckrComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Serializable)o1, (Serializable)o2);
	}
	
	/**
	 * Objects of any other type get an empty signature, which sorts before every non-empty one.
	 */
	private String createSignature(Object object) {
		StringBuilder sb = new StringBuilder(7);
		
		if (object instanceof Mandant) {
			Mandant mandant = (Mandant)object;
			sb.append(Methods.padRight(mandant.getMandant(), 3))
				.append("    ");
			
		} else if (object instanceof Buchungskreis) {
			Buchungskreis buchungskreis = (Buchungskreis)object;
			sb.append(Methods.padRight(buchungskreis.getMandant(), 3))
				.append(Methods.padRight(buchungskreis.getBuckr(), 4));
		}
		
		return sb.toString();
	}
	
	public int compare(Serializable o1, Serializable o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		String sig1 = createSignature(o1);
		String sig2 = createSignature(o2);
		return sig1.compareTo(sig2);
	}

	public static synchronized MandantBuckrComparator getInstance() {  
	    if (instance == null) {  
	      instance = new MandantBuckrComparator();  
	    }  
	    return instance;  
	}  
	
}
