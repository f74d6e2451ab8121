package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Sammelerfassung: die Nummern (mit Fremdschlüsseln) und ob fortlaufend vergeben wird
 */
public class DtaInvSammelPKey extends B3DataGroupItem {
	public DtaMandantPKey manHH;
	public DtaInventarNummernListe nummern;
	public B2DataElementBooleanItem fortlaufend;

	public DtaInvSammelPKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		nummern = new DtaInventarNummernListe();
		fortlaufend = new B2DataElementBooleanItem();
		registerItems(true);
	}
}
