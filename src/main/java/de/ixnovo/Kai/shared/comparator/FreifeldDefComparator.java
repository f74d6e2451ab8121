/*
 * Orders FreifeldDef entries by Pos, then Name, then Buckr. A missing or zero Pos becomes
 * Integer.MAX_VALUE and sorts last. A Buckr of "0000" is placed ahead of any other Buckr.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.FreifeldDef;

import java.util.Comparator;

public class FreifeldDefComparator implements Comparator {

	private static FreifeldDefComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((FreifeldDef)o1, (FreifeldDef)o2);
	}

	private FreifeldDefComparator() {
		
	}
	
	public int compare(FreifeldDef freifelddef1, FreifeldDef freifelddef2) {
		// The same reference, including two nulls, counts as equal. Then a null first argument
		// gives -1 and a null second gives 1.
		if (freifelddef1 == freifelddef2) {
			return 0;
		}
		
		if (freifelddef1 == null) {
			return -1;
		}
		
		if (freifelddef2 == null)
			return 1;

		int mypos;
		int otherpos;
		
		// fehlende oder 0-Positionen werden ans Ende sortiert
		if (freifelddef1.getPos()==null || freifelddef1.getPos()==0)
			mypos = Integer.MAX_VALUE;
		else
			mypos = freifelddef1.getPos();
		if (freifelddef2.getPos()==null || freifelddef2.getPos()==0)
			otherpos = Integer.MAX_VALUE;
		else
			otherpos = freifelddef2.getPos();

		// Example: Pos 0 and Pos 4 become MAX_VALUE and 4, so the entry with Pos 4 sorts first.
		int result = ((Integer)mypos).compareTo(otherpos);

		if (result == 0) {
			result = freifelddef1.getName().compareTo(freifelddef2.getName());
			if (result == 0) {
				result = freifelddef1.getBuckr().compareTo(freifelddef2.getBuckr());
				// Buchungskreis "0000" kommt zuerst
				if (result != 0) {
					// Applies only when the Buckr values differ. A pair where one side is exactly
					// "0000" is forced to -1 or 1; every other pair keeps its compareTo result.
					if (freifelddef1.getBuckr().equals("0000"))
						result = -1;
					else if (freifelddef2.getBuckr().equals("0000"))
						result = 1;
				}
			}
		}

		return result;
	}

	public static synchronized FreifeldDefComparator getInstance() {
		if (instance == null) {
			instance = new FreifeldDefComparator();
		}
		return instance;
	}
}
