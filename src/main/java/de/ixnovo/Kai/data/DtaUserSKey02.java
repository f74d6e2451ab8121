/*
 * Search-key group holding a three-character mandant and a fifty-character user id as key items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anmeldung: Benutzer eines Mandanten
 */
public class DtaUserSKey02 extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;
	public B2DataElementKeyItem userid;

	public DtaUserSKey02() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		userid = new B2DataElementKeyItem(50);
		// Runs last, so both fields already exist when they are registered.
		registerItems(true);
	}
}
