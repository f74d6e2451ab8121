/*
 * Orders AbiBereich objects by a fixed chain of keys: Mandant, Abinummer, Standort1, Standort2,
 * Standort3, Orgeinheit, Bereich, Haupttyp, Untertyp, Bernummer, Buckr and finally Id. Each key is
 * looked at only when all earlier keys are equal. The untyped compare casts its arguments and
 * hands them to the typed overload. Callers share the one instance returned by getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.AbiBereich;

import java.util.Comparator;

public class AbiBereichComparator implements Comparator {

	/**
	 * Created on the first call to getInstance and reused afterwards; the synchronized getter
	 * keeps concurrent first calls from creating two instances.
	 */
	private static AbiBereichComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((AbiBereich)o1, (AbiBereich)o2);
	}

	private AbiBereichComparator() {
		
	}
	
	/**
	 * Null-tolerant comparison for the optional text keys. Two nulls are equal, and null sorts
	 * before any value, so null vs "A" gives -1.
	 */
	private int compare(String s1, String s2) {
		if (s1==null && s2==null)
			return 0;
		if (s1==null)
			return -1;
		if (s2==null)
			return 1;
		
		return s1.compareTo(s2);
	}
	
	public int compare(AbiBereich bereich1, AbiBereich bereich2) {
		// A null first argument gives -1 without the second being checked. A null second argument
		// gives 1.
		if (bereich1==null)
			return -1;
		if (bereich2==null)
			return 1;

		// Mandant, Abinummer, Bernummer, Buckr and Id are compared without a null check. Only the
		// string keys that go through the private helper accept null.
		int result = bereich1.getMandant().compareTo(bereich2.getMandant());

		if (result == 0) {
			result = bereich1.getAbinummer().compareTo(bereich2.getAbinummer());
			
			if (result == 0) {
				result = compare(bereich1.getStandort1(),bereich2.getStandort1());
				
				if (result == 0) {
					result = compare(bereich1.getStandort2(),bereich2.getStandort2());
					
					if (result == 0) {
						result = compare(bereich1.getStandort3(),bereich2.getStandort3());
						
						if (result == 0) {
							result = compare(bereich1.getOrgeinheit(),bereich2.getOrgeinheit());
							
							if (result == 0) {
								result = compare(bereich1.getBereich(),bereich2.getBereich());
								
								if (result == 0) {
									result = compare(bereich1.getHaupttyp(),bereich2.getHaupttyp());
									
									if (result == 0) {
										result = compare(bereich1.getUntertyp(),bereich2.getUntertyp());
										
										if (result == 0) {
											result = bereich1.getBernummer().compareTo(bereich2.getBernummer());
						
											if (result == 0) {
												result = bereich1.getBuckr().compareTo(bereich2.getBuckr());
							
												if (result == 0) {
													result = bereich1.getId().compareTo(bereich2.getId());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	public static synchronized AbiBereichComparator getInstance() {
		if (instance == null) {
			instance = new AbiBereichComparator();
		}
		return instance;
	}
}
