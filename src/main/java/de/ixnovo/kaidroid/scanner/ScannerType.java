package de.ixnovo.kaidroid.scanner;

/**
 * Die Scannerarten, die in den Einstellungen gewählt werden können.
 */
public enum ScannerType {
    NONE, INTERNAL, BLUETOOTH, CAMERA
}
