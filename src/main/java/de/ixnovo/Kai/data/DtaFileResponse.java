package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Dateianforderung. Nachrichtenprototyp der MessageFactory; kein Aufrufer liest oder setzt Felder.
 */
public class DtaFileResponse extends B3DataGroupItem {
}
