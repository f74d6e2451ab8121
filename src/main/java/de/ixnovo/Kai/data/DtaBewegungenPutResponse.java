package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf das Speichern von Bewegungen; sie trägt keine Felder.
 */
public class DtaBewegungenPutResponse extends B3DataGroupItem {
}
