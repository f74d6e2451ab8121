package de.ixnovo.kaidroid.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Erzeugt den in den Einstellungen gewählten Scanner. Die Scannerart steht in eigenen
 * SharedPreferences ("KaiDroidScanner"), nicht bei den Verbindungseinstellungen.
 */
public class ScannerFactory {
    private static final String PREFS = "KaiDroidScanner";
    private static final String KEY_TYPE = "scanner.type";

    /**
     * Eine nicht unterstützte Art ergibt einen Scanner ohne Gerät.
     */
    public static Scanner createScanner(Context context) {
        ScannerType type = getConfiguredScannerType(context);
        if (!isSupported(context, type))
            type = ScannerType.NONE;
        switch (type) {
            case BLUETOOTH:
                return new BluetoothScanner(context);
            case CAMERA:
                return new CameraScanner();
            default:
                return new KeinScanner();
        }
    }

    public static ScannerType getConfiguredScannerType(Context context) {
        String type = prefs(context).getString(KEY_TYPE, ScannerType.NONE.name());
        try {
            return ScannerType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return ScannerType.NONE;
        }
    }

    /**
     * null löscht die Einstellung; es gilt dann NONE.
     */
    public static void setConfiguredScannerType(Context context, ScannerType type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (type == null)
            editor.remove(KEY_TYPE);
        else
            editor.putString(KEY_TYPE, type.name());
        editor.commit();
    }

    /**
     * Für einen eingebauten Scanner ist hier kein Gerät bekannt (INTERNAL: nicht unterstützt).
     */
    public static boolean isSupported(Context context, ScannerType type) {
        switch (type) {
            case CAMERA:
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            case BLUETOOTH:
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            case INTERNAL:
                return false;
            default:
                return true;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stand-in für "kein Scanner" und für das nicht nachgebaute eingebaute Scannergerät: liefert
     * nichts; Nummern werden von Hand (oder als Tastatureingabe des Geräts) eingegeben.
     */
    private static class KeinScanner implements Scanner {
        @Override
        public <A extends Activity & ScannerListener> void attach(A activity) {
        }

        @Override
        public void release() {
        }

        @Override
        public void destroy() {
        }

        @Override
        public void scan() {
        }
    }
}
