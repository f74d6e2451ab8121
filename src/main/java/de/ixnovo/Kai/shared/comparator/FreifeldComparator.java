/*
 * Orders Freifeld entries by Rubrikpos, then Pos, then Name. A missing or zero position is
 * replaced by Integer.MAX_VALUE, so those entries fall behind every numbered one. No Mandant or
 * Buckr key is involved.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Freifeld;

import java.util.Comparator;

public class FreifeldComparator implements Comparator {

	private static FreifeldComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((Freifeld)o1, (Freifeld)o2);
	}

	private FreifeldComparator() {
		
	}
	
	public int compare(Freifeld freifeld1, Freifeld freifeld2) {
		// The same reference, including two nulls, counts as equal. After that a null first
		// argument gives -1 and a null second gives 1.
		if (freifeld1 == freifeld2) {
			return 0;
		}
		
		if (freifeld1 == null) {
			return -1;
		}
		
		if (freifeld2 == null)
			return 1;

		int myrubrikpos;
		int otherrubrikpos;
		int mypos;
		int otherpos;
		
		// fehlende oder 0-Positionen werden ans Ende sortiert
		if (freifeld1.getRubrikpos()==null || freifeld1.getRubrikpos()==0)
			myrubrikpos = Integer.MAX_VALUE;
		else
			myrubrikpos = freifeld1.getRubrikpos();
		if (freifeld2.getRubrikpos()==null || freifeld2.getRubrikpos()==0)
			otherrubrikpos = Integer.MAX_VALUE;
		else
			otherrubrikpos = freifeld2.getRubrikpos();

		// compareTo on the boxed values avoids overflow that subtraction would hit with MAX_VALUE.
		// Example: Rubrikpos 3 against null becomes 3 vs MAX_VALUE and gives -1, so the numbered
		// entry comes first.
		int result = ((Integer)myrubrikpos).compareTo(otherrubrikpos);

		if (result == 0) {
			if (freifeld1.getPos()==null || freifeld1.getPos()==0)
				mypos = Integer.MAX_VALUE;
			else
				mypos = freifeld1.getPos();
			if (freifeld2.getPos()==null || freifeld2.getPos()==0)
				otherpos = Integer.MAX_VALUE;
			else
				otherpos = freifeld2.getPos();

			result = ((Integer)mypos).compareTo(otherpos);

			// Two entries that both lack positions meet as MAX_VALUE at both levels, so Name alone
			// orders them.
			if (result == 0) {
				result = freifeld1.getName().compareTo(freifeld2.getName());
			}
		}

		return result;
	}

	public static synchronized FreifeldComparator getInstance() {
		if (instance == null) {
			instance = new FreifeldComparator();
		}
		return instance;
	}
}
