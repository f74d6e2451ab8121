/*
 * Enumeration of list kinds whose toString returns a German display label instead of the constant
 * name, so UI output shows readable text.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ListArt {
	BESTAND,
	AENDERUNG,
	ZUGANG,
	ABGANG,
	ERFASST,
	LETZTEINV,
	LETZTESTAT;

	@Override
	public String toString() {
		String s;
		switch (this) {
			case BESTAND:
				s = "Bestand";
				break;
			case AENDERUNG:
				s = "Änderung";
				break;
			case ZUGANG:
				s = "Zugang";
				break;
			case ABGANG:
				s = "Abgang";
				break;
			case ERFASST:
				s = "Erfasst";
				break;
			case LETZTEINV:
				s = "Letzte Inventur";
				break;
			case LETZTESTAT:
				s = "Letzte Statusänderung";
				break;
			// Not reached by the current constants; a constant added without its own case would
			// fall back to its plain name.
			default:
				s = name();
				break;
		}
		return s;
	}
}
