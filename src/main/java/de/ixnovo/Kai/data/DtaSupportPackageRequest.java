package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel für Support-Pakete. Nachrichtenprototyp der MessageFactory; kein Aufrufer liest oder setzt Felder.
 */
public class DtaSupportPackageRequest extends B3DataGroupItem {
}
