package de.ixnovo.kaidroid.scanner;

import android.app.Activity;

/**
 * Ein Barcode-Scanner. Er liefert seine Daten an die Activity, an die er zuletzt gebunden wurde.
 */
public interface Scanner {

    /**
     * Bindet den Scanner an die Activity; sie empfängt Daten und Statusmeldungen.
     */
    <A extends Activity & ScannerListener> void attach(A activity);

    /**
     * Löst die Bindung; bis zum nächsten attach gehen keine Daten mehr an die Activity.
     */
    void release();

    /**
     * Gibt das Gerät frei; der Scanner wird danach nicht mehr verwendet.
     */
    void destroy();

    /**
     * Startet einen Lesevorgang, wo das Gerät ihn nicht selbst auslöst.
     */
    void scan();
}
