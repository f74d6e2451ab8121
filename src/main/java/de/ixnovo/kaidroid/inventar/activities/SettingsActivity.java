/*
 * Android settings screen that loads server, TLS trust store, proxy and barcode scanner choices,
 * lets the user edit them, and writes them back to the private "KaiDroidMobilerClient"
 * preferences. On first start, onCreate fills the widgets from those preferences; after recreation
 * it fills them from the bundle that onSaveInstanceState wrote under the same keys. The trust
 * store is held as a URI field rather than a widget, and it is set by a document chooser whose
 * result arrives in onActivityResult. hasChanges compares the widgets with the stored values.
 * saveSettings checks that the passwords match, commits the values, stores the scanner type and
 * reinitialises the trust store only when TLS-related values changed. initDialog works out which
 * inputs are enabled and is called again after every toggle that affects them.
 */
package de.ixnovo.kaidroid.inventar.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.Settings;
import de.ixnovo.kaidroid.scanner.BluetoothScanner;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.scanner.ScannerType;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    private EditText edtServerAddress;
    private EditText edtServerPort;
    private EditText edtContextPath;
    private CheckBox chkSSLEnabled;
    private TextView lblTrustStore;
    private ImageButton btnCertChooser;
    private EditText edtTrustStorePwd;
    private EditText edtTrustStorePwd2;
    private CheckBox chkProxyEnabled;
    private EditText edtProxyAddress;
    private EditText edtProxyPort;
    private TextView tvDeviceId;
    private TextView tvRevision;
    private RadioGroup rdgScanner;
    private RadioButton rdbNone;
    private RadioButton rdbInternal;
    private RadioButton rdbBluetooth;
    private RadioButton rdbCamera;

    /**
     * Chosen trust store document, or null for none. This field, not the label, is what gets saved
     * and compared, always through getTrustStoreUriAsString.
     */
    private Uri trustStoreUri;

    /**
     * Maps radio button view ids to scanner types. If no button is checked,
     * getCheckedRadioButtonId returns -1 and lookups yield null.
     */
    private Map<Integer, ScannerType> scannerTypesMap;

    /**
     * Result code handed to setResult by saveSettings.
     */
    public static final int SETTINGS_CHANGED = 1;
    public static final int SETTINGS_ACTIVITY = 1;
    /**
     * Request code of the certificate chooser, matched in onActivityResult.
     */
    private static final int REQUEST_CERTIFICATE = 2;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. The callback receives a permission-to-granted map; any denial
     * only shows a toast.
     */
    private final ActivityResultLauncher<String[]> requestMultiplePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Handle Permission granted/rejected
                if (result.containsValue(false)) {
                    Toast.makeText(this, "Bluetooth-Berechtigung erforderlich.", Toast.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvRevision = (TextView) findViewById(R.id.tvRevision);
        tvDeviceId = (TextView) findViewById(R.id.tvDeviceId);
        edtServerAddress = (EditText) findViewById(R.id.edtServerAddress);
        edtServerPort = (EditText) findViewById(R.id.edtServerPort);
        edtContextPath = (EditText) findViewById(R.id.edtContextPath);
        chkSSLEnabled = (CheckBox) findViewById(R.id.chkSSLEnabled);
        lblTrustStore = (TextView) findViewById(R.id.lblTrustStore);
        btnCertChooser = (ImageButton) findViewById(R.id.btnCertChooser);
        edtTrustStorePwd = (EditText) findViewById(R.id.edtTrustStorePwd);
        edtTrustStorePwd2 = (EditText) findViewById(R.id.edtTrustStorePwd2);
        chkProxyEnabled = (CheckBox) findViewById(R.id.chkProxyEnabled);
        edtProxyAddress = (EditText) findViewById(R.id.edtProxyAddress);
        edtProxyPort = (EditText) findViewById(R.id.edtProxyPort);

        rdgScanner = (RadioGroup) findViewById(R.id.rgScanner);
        rdbNone = (RadioButton) findViewById(R.id.rdbNone);
        rdbInternal = (RadioButton) findViewById(R.id.rdbInternal);
        rdbBluetooth = (RadioButton) findViewById(R.id.rdbBluetooth);
        rdbCamera = (RadioButton) findViewById(R.id.rdbCamera);

        tvRevision.setText(KaiDroidMethods.getVersion());

        // Eingabefelder aus den gespeicherten Settings initialisieren
        if(savedInstanceState == null) {
            // First start: with nothing stored, SSL defaults to on and the port to 8443.
            SharedPreferences sp = getSharedPreferences("KaiDroidMobilerClient", MODE_PRIVATE);
            chkSSLEnabled.setChecked(sp.getBoolean("client.ssl.enabled", true));
            edtServerAddress.setText(sp.getString("server.address", ""));
            // The SSL checkbox must be set before this line because the port default depends on
            // it: checked gives 8443, unchecked gives 8080.
            edtServerPort.setText("" + sp.getInt("server.port", chkSSLEnabled.isChecked() ? 8443 : 8080));
            edtContextPath.setText(sp.getString("server.servlet.contextPath", ""));
            // An empty string means no trust store; a parse failure shows a toast and clears the
            // selection.
            String u = sp.getString("client.ssl.trust-store", "");
            if(!u.isEmpty()) {
                try {
                    trustStoreUri = Uri.parse(u);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "Ungültiger Pfad", Toast.LENGTH_LONG).show();
                    trustStoreUri = null;
                }
            }
            else {
                trustStoreUri = null;
            }
            lblTrustStore.setText(getTrustStoreUriAsLabel());
            edtTrustStorePwd.setText(sp.getString("client.ssl.trust-store-password", ""));
            // The confirmation field copies the loaded password so untouched values pass the match
            // check in saveSettings.
            edtTrustStorePwd2.setText(edtTrustStorePwd.getText());
            chkProxyEnabled.setChecked(sp.getBoolean("proxy.enabled", false));
            edtProxyAddress.setText(sp.getString("proxy.address", ""));
            edtProxyPort.setText("" + sp.getInt("proxy.port", 0));
        }
        else {
            // Recreation path that reads the keys written by onSaveInstanceState. Ports that were
            // unparseable there come back as "0".
            edtServerAddress.setText(savedInstanceState.getString("server.address"));
            edtServerPort.setText("" + savedInstanceState.getInt("server.port"));
            edtContextPath.setText(savedInstanceState.getString("server.servlet.contextPath"));
            chkSSLEnabled.setChecked(savedInstanceState.getBoolean("client.ssl.enabled"));
            String u = savedInstanceState.getString("client.ssl.trust-store");
            if(u != null && !u.isEmpty()) {
                try {
                    trustStoreUri = Uri.parse(u);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "Ungültiger Pfad", Toast.LENGTH_LONG).show();
                    trustStoreUri = null;
                }
            }
            else {
                trustStoreUri = null;
            }
            lblTrustStore.setText(getTrustStoreUriAsLabel());
            edtTrustStorePwd.setText(savedInstanceState.getString("client.ssl.trust-store-password"));
            // The confirmation password is kept separately so a half-typed mismatch survives
            // recreation.
            edtTrustStorePwd2.setText(savedInstanceState.getString("client.ssl.trust-store-password2"));
            chkProxyEnabled.setChecked(savedInstanceState.getBoolean("proxy.enabled"));
            edtProxyAddress.setText(savedInstanceState.getString("proxy.address"));
            edtProxyPort.setText("" + savedInstanceState.getInt("proxy.port"));
        }
        // The device id is only displayed; it is never saved by this screen.
        tvDeviceId.setText(Settings.getInstance().getAndroidid());

        // Buttons for unsupported scanner types are disabled but stay in the map; the None button
        // is never disabled here.
        rdbInternal.setEnabled(ScannerFactory.isSupported(this, ScannerType.INTERNAL));
        rdbBluetooth.setEnabled(ScannerFactory.isSupported(this, ScannerType.BLUETOOTH));
        rdbCamera.setEnabled(ScannerFactory.isSupported(this, ScannerType.CAMERA));
        scannerTypesMap = new HashMap<Integer, ScannerType>();
        scannerTypesMap.put(rdbNone.getId(), ScannerType.NONE);
        scannerTypesMap.put(rdbInternal.getId(), ScannerType.INTERNAL);
        scannerTypesMap.put(rdbBluetooth.getId(), ScannerType.BLUETOOTH);
        scannerTypesMap.put(rdbCamera.getId(), ScannerType.CAMERA);
        // Checks the button whose type equals the configured one; if none matches, the group stays
        // unchecked.
        ScannerType scannerType = ScannerFactory.getConfiguredScannerType(this);
        for(Map.Entry<Integer, ScannerType> e : scannerTypesMap.entrySet()) {
            if(e.getValue().equals(scannerType)) {
                rdgScanner.check(e.getKey());
                break;
            }
        }

        // Runs last because it reads the checkbox states and the trust store label set above.
        initDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("server.address", edtServerAddress.getText().toString());
        try {
            // Blank, non-numeric or too-large text ("", "80a", "99999999999") throws
            // NumberFormatException and is stored as 0.
            savedInstanceState.putInt("server.port", Integer.valueOf("" + edtServerPort.getText().toString()));
        } catch (NumberFormatException e) {
            savedInstanceState.putInt("server.port", 0);
        }
        savedInstanceState.putString("server.servlet.contextPath", edtContextPath.getText().toString());
        savedInstanceState.putBoolean("client.ssl.enabled", chkSSLEnabled.isChecked());
        savedInstanceState.putString("client.ssl.trust-store", getTrustStoreUriAsString());
        savedInstanceState.putString("client.ssl.trust-store-password", edtTrustStorePwd.getText().toString());
        savedInstanceState.putString("client.ssl.trust-store-password2", edtTrustStorePwd2.getText().toString());
        savedInstanceState.putBoolean("proxy.enabled", chkProxyEnabled.isChecked());
        savedInstanceState.putString("proxy.address", edtProxyAddress.getText().toString());
        try {
            savedInstanceState.putInt("proxy.port", Integer.valueOf("" + edtProxyPort.getText().toString()));
        } catch (NumberFormatException e) {
            savedInstanceState.putInt("proxy.port", 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the certificate chooser is handled; cancelling or receiving no data leaves the
        // current trust store unchanged.
        if(requestCode == REQUEST_CERTIFICATE) {
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    try {
                        trustStoreUri = data.getData();
                        // The persistable read grant keeps the URI readable after a restart; any
                        // failure here clears the selection.
                        getContentResolver().takePersistableUriPermission(trustStoreUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    catch(Exception e) {
                        Toast.makeText(this, e.getMessage() == null ? "Ungültiger Pfad" : e.getMessage(), Toast.LENGTH_LONG).show();
                        trustStoreUri = null;
                    }
                    // The label is updated before initDialog because the password fields are
                    // enabled only when the label is non-empty.
                    lblTrustStore.setText(getTrustStoreUriAsLabel());
                    initDialog();
                }
            }
        }
    }

    /**
     * The default port is swapped only while the field still holds the other mode's default, so
     * 8080 becomes 8443 on checking and back on unchecking, while a custom port such as 9000 is
     * left alone. Unchecking also clears the trust store and both passwords.
     */
    public void onClickChkSSLEnabled(View view) {
        if(chkSSLEnabled.isChecked() && edtServerPort.getText().toString().equals("8080")) {
            edtServerPort.setText("8443");
        }
        else {
            if(!chkSSLEnabled.isChecked() && edtServerPort.getText().toString().equals("8443")) {
                edtServerPort.setText("8080");
            }
        }
        if(!chkSSLEnabled.isChecked()) {
            trustStoreUri = null;
            lblTrustStore.setText(null);
            edtTrustStorePwd.setText(null);
            edtTrustStorePwd2.setText(null);
        }
        initDialog();
    }

    /**
     * Opens a document picker with a wildcard type, narrowed by EXTRA_MIME_TYPES to certificate
     * and key store types; the pick returns under REQUEST_CERTIFICATE.
     */
    public void onClickBtnCertChooser(View view) {
        Intent intent = new Intent();
        intent.setType("*/*");
        final String[] mimetypes = { "application/x-pkcs12", "application/x-x509-ca-cert", "application/x-x509-user-cert", "application/pkix-cert", "application/x-pem-file" };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(Intent.createChooser(intent, "Zertifikat auswählen"), REQUEST_CERTIFICATE);
    }

    public void onClickChkProxyEnabled(View view) {
        initDialog();
    }

    /**
     * Saves only if something differs; a failed save (password mismatch or trust store init
     * failure) keeps the screen open.
     */
    public void onClickBtnSave(View view) {
        if(hasChanges()) {
            if(!saveSettings()) {
                return;
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // "Yes" leaves only if saving succeeds, otherwise the dialog closes and the user stays;
        // "No" leaves without saving.
        if(hasChanges()) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(getResources().getString(R.string.msg_settings_save));
            alert.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                if(!saveSettings()) {
                    return;
                }
                SettingsActivity.super.onBackPressed();
            });
            alert.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> {
                SettingsActivity.super.onBackPressed();
            });
            alert.show();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Once a difference is found, the remaining comparisons short-circuit. Text fields are trimmed
     * before comparing, except the proxy port, and the confirmation password is not compared. The
     * stored-port default uses the current checkbox state: with nothing stored, SSL unchecked and
     * port 8080, that field counts as unchanged.
     */
    private boolean hasChanges() {
        boolean changed = false;

        SharedPreferences sp = this.getSharedPreferences("KaiDroidMobilerClient", MODE_PRIVATE);
        changed = changed || ! edtServerAddress.getText().toString().trim().equals(sp.getString("server.address", ""));
        changed = changed || ! edtServerPort.getText().toString().trim().equals("" + sp.getInt("server.port", chkSSLEnabled.isChecked() ? 8443 : 8080));
        changed = changed || ! edtContextPath.getText().toString().trim().equals(sp.getString("server.servlet.contextPath", ""));
        changed = changed || chkSSLEnabled.isChecked() != sp.getBoolean("client.ssl.enabled", true);
        changed = changed || ! getTrustStoreUriAsString().equals(sp.getString("client.ssl.trust-store", ""));
        changed = changed || ! edtTrustStorePwd.getText().toString().trim().equals(sp.getString("client.ssl.trust-store-password", ""));
        changed = changed || chkProxyEnabled.isChecked() != sp.getBoolean("proxy.enabled", false);
        changed = changed || ! edtProxyAddress.getText().toString().trim().equals(sp.getString("proxy.address", ""));
        // Compared untrimmed, so " 0" differs from a stored 0.
        changed = changed || ! edtProxyPort.getText().toString().equals("" + sp.getInt("proxy.port", 0));
        // Enum identity compare; a null lookup (nothing checked) counts as a change unless the
        // configured type is also null.
        changed = changed || ScannerFactory.getConfiguredScannerType(this) != scannerTypesMap.get(rdgScanner.getCheckedRadioButtonId());

        return changed;
    }

    private boolean saveSettings() {
        // The match check applies only with SSL on and compares the untrimmed texts, while the
        // value saved below is trimmed.
        if(chkSSLEnabled.isChecked() && !edtTrustStorePwd.getText().toString().equals(edtTrustStorePwd2.getText().toString())) {
            Toast.makeText(this, R.string.msg_TrustStorePwds_Different, Toast.LENGTH_SHORT).show();
            return false;
        }

        // An empty password becomes null, and putString with null removes the key, so later reads
        // return the "" default.
        String tsPwd = edtTrustStorePwd.getText().toString().trim();
        if(tsPwd.isEmpty()) {
            tsPwd = null;
        }

        SharedPreferences sp = getSharedPreferences("KaiDroidMobilerClient", MODE_PRIVATE);
        // Computed before the editor writes, so it compares against the old values, using the same
        // trimming as the saved password.
        boolean tsChanged = sp.getBoolean("client.ssl.enabled", true) != chkSSLEnabled.isChecked()
                || !sp.getString("client.ssl.trust-store", "").equals(getTrustStoreUriAsString())
                || !sp.getString("client.ssl.trust-store-password", "").equals(edtTrustStorePwd.getText().toString().trim());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("server.address", edtServerAddress.getText().toString().trim());
        try {
            editor.putInt("server.port", Integer.valueOf("" + edtServerPort.getText().toString()));
        } catch (NumberFormatException e) {
            editor.putInt("server.port", 0);
        }
        editor.putString("server.servlet.contextPath", edtContextPath.getText().toString().trim());
        editor.putBoolean("client.ssl.enabled", chkSSLEnabled.isChecked());
        editor.putString("client.ssl.trust-store", getTrustStoreUriAsString());
        editor.putString("client.ssl.trust-store-password", tsPwd);
        editor.putBoolean("proxy.enabled", chkProxyEnabled.isChecked());
        editor.putString("proxy.address", edtProxyAddress.getText().toString().trim());
        try {
            editor.putInt("proxy.port", Integer.valueOf("" + edtProxyPort.getText().toString()));
        } catch (NumberFormatException e) {
            editor.putInt("proxy.port", 0);
        }
        // commit writes synchronously, so the values are stored before the scanner and trust store
        // steps below run.
        editor.commit();

        // The type may be null if no radio button is checked; it is passed on as is.
        ScannerType st = scannerTypesMap.get(rdgScanner.getCheckedRadioButtonId());
        if(st == ScannerType.BLUETOOTH) {
            // The permission request is asynchronous: the save continues without waiting, and a
            // denial only produces the toast from the launcher callback.
            requestMultiplePermissionLauncher.launch(BluetoothScanner.PERMISSIONS);
        }
        ScannerFactory.setConfiguredScannerType(this, st);
        // The result is set even if initTrustStore then returns false and the screen stays open.
        setResult(SETTINGS_CHANGED);
        // The trust store is reinitialised only when the SSL flag, URI or password changed; its
        // outcome becomes the save result.
        return tsChanged ? Settings.getInstance().initTrustStore() : true;
    }

    private String getTrustStoreUriAsString() {
        // Maps null to "" so the value can be compared with preference strings and stored.
        return trustStoreUri == null ? "" : trustStoreUri.toString();
    }

    private String getTrustStoreUriAsLabel() {
        // Empty when no trust store is set; initDialog treats a non-empty label as the trust store
        // being present.
        return trustStoreUri == null ? "" : KaiDroidMethods.getFileName(trustStoreUri);
    }

    /**
     * Call after any change to either checkbox or to the trust store label. The password fields
     * require both SSL on and a trust store.
     */
    private void initDialog() {
        btnCertChooser.setEnabled(chkSSLEnabled.isChecked());
        edtTrustStorePwd.setEnabled(chkSSLEnabled.isChecked() && lblTrustStore.getText().length() > 0);
        edtTrustStorePwd2.setEnabled(chkSSLEnabled.isChecked() && lblTrustStore.getText().length() > 0);
        edtProxyAddress.setEnabled(chkProxyEnabled.isChecked());
        edtProxyPort.setEnabled(chkProxyEnabled.isChecked());
    }
}
