package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Support-Paket. Nachrichtenprototyp der MessageFactory; kein Aufrufer liest oder setzt Felder.
 */
public class DtaSupportPackage extends B3DataGroupItem {
}
