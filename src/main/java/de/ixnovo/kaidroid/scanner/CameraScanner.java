package de.ixnovo.kaidroid.scanner;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Liest Barcodes mit der Kamera über die Barcode-Scanner-App (zxing-Intent). Das Ergebnis kommt in
 * onActivityResult der gebundenen Activity an, die es mit IntentIntegrator.parseActivityResult
 * auswertet.
 */
public class CameraScanner implements Scanner {
    private Activity activity;

    @Override
    public <A extends Activity & ScannerListener> void attach(A activity) {
        this.activity = activity;
    }

    @Override
    public void release() {
        activity = null;
    }

    @Override
    public void destroy() {
        activity = null;
    }

    @Override
    public void scan() {
        if (activity != null)
            new IntentIntegrator(activity).initiateScan();
    }
}
