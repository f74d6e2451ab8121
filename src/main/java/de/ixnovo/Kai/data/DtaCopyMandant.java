package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Auftrag zum Kopieren eines Mandanten. Nachrichtenprototyp der MessageFactory; kein Aufrufer liest oder setzt Felder.
 */
public class DtaCopyMandant extends B3DataGroupItem {
}
