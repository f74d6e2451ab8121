/*
 * Sorts Ergebnisliste entries by Mandant, Abinummer, Gangnr, Nummer, Buckr and Id, looking at each
 * key only when all earlier ones are equal. The untyped compare casts and forwards to the typed
 * overload. getInstance hands out the one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Ergebnisliste;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der Ergebnislisten.
 */
public class ErgebnislisteComparator implements Comparator {

	private static ErgebnislisteComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((Ergebnisliste)o1, (Ergebnisliste)o2);
	}

	private ErgebnislisteComparator() {
		
	}
	
	public int compare(Ergebnisliste ergebnisliste1, Ergebnisliste ergebnisliste2) {
		// A null first argument gives -1 and a null second gives 1. The keys are read without null
		// checks.
		if (ergebnisliste1==null)
			return -1;
		if (ergebnisliste2==null)
			return 1;

		int result = ergebnisliste1.getMandant().compareTo(ergebnisliste2.getMandant());

		if (result == 0) {
			result = ergebnisliste1.getAbinummer().compareTo(ergebnisliste2.getAbinummer());

			if (result == 0) {
				result = ergebnisliste1.getGangnr().compareTo(ergebnisliste2.getGangnr());

				if (result == 0) {
					// Nummer ranks above Buckr. Lists with the same Nummer but different Buckr
					// therefore end up next to each other, ordered by Buckr.
					result = ergebnisliste1.getNummer().compareTo(ergebnisliste2.getNummer());

					if (result == 0) {
						result = ergebnisliste1.getBuckr().compareTo(ergebnisliste2.getBuckr());

						if (result == 0) {
							result = ergebnisliste1.getId().compareTo(ergebnisliste2.getId());
						}
					}
				}
			}
		}

		return result;
	}

	public static synchronized ErgebnislisteComparator getInstance() {
		if (instance == null) {
			instance = new ErgebnislisteComparator();
		}
		return instance;
	}
}
