/*
 * Orders FreifeldDef entries for export by Haupttyp, Untertyp, Name and Buckr. A null Haupttyp or
 * Untertyp sorts before a set one, and Buckr "0000" comes ahead of other Buckr values. Unlike the
 * plain FreifeldDef ordering, Pos plays no part.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.FreifeldDef;

import java.util.Comparator;

public class FreifeldDefExportComparator implements Comparator {

	private static FreifeldDefExportComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((FreifeldDef)o1, (FreifeldDef)o2);
	}

	private FreifeldDefExportComparator() {
		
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

		// When exactly one Haupttyp is null, the method returns at once. When both are null, the
		// expression below gives 0 and comparison moves on to Untertyp.
		if (freifelddef1.getHaupttyp()==null && freifelddef2.getHaupttyp()!=null)
			return -1;
		if (freifelddef1.getHaupttyp()!=null && freifelddef2.getHaupttyp()==null)
			return 1;
		
		// When the first Haupttyp is set, the checks above guarantee the second is set too, so
		// compareTo gets no null.
		int result = freifelddef1.getHaupttyp()==null ? 0 : freifelddef1.getHaupttyp().compareTo(freifelddef2.getHaupttyp());
		if (result == 0) {
			// Same null-first rule as for Haupttyp, applied to Untertyp.
			if (freifelddef1.getUntertyp()==null && freifelddef2.getUntertyp()!=null)
				return -1;
			if (freifelddef1.getUntertyp()!=null && freifelddef2.getUntertyp()==null)
				return 1;
			
			result = freifelddef1.getUntertyp()==null ? 0 : freifelddef1.getUntertyp().compareTo(freifelddef2.getUntertyp());
			if (result == 0) {
				result = freifelddef1.getName().compareTo(freifelddef2.getName());
				if (result == 0) {
					result = freifelddef1.getBuckr().compareTo(freifelddef2.getBuckr());
					// Buchungskreis "0000" kommt zuerst
					if (result != 0) {
						// Only pairs with different Buckr get here. If either side is "0000", that
						// side is forced first.
						if (freifelddef1.getBuckr().equals("0000"))
							result = -1;
						else if (freifelddef2.getBuckr().equals("0000"))
							result = 1;
					}
				}
			}
		}

		return result;
	}

	public static synchronized FreifeldDefExportComparator getInstance() {
		if (instance == null) {
			instance = new FreifeldDefExportComparator();
		}
		return instance;
	}
}
