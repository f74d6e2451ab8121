package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Anmeldung mit Anmeldecode. Nachrichtenprototyp der MessageFactory; kein Aufrufer liest oder setzt Felder.
 */
public class DtaLoginCodeContainer extends B3DataGroupItem {
}
