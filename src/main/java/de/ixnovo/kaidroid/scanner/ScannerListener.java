package de.ixnovo.kaidroid.scanner;

/**
 * Empfänger der Daten und Statusmeldungen eines Scanners.
 */
public interface ScannerListener {

    /**
     * Ein gelesener Barcode.
     */
    void onData(String data);

    /**
     * Statusänderung des Scanners; isResponseMessage: die Meldung ist für den Benutzer bestimmt.
     */
    void onStateChanged(String msg, boolean isResponseMessage);
}
