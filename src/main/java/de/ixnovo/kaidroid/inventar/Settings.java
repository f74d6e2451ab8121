package de.ixnovo.kaidroid.inventar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.kaidroid.KaiDroidGlobals;
import de.ixnovo.kaidroid.KaiDroidMethods;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Die Einstellungen des mobilen Clients: die Verbindung aus den SharedPreferences
 * "KaiDroidMobilerClient" (geschrieben von SettingsActivity), dazu die Angaben, die der Server bei
 * der Anmeldung liefert. Die Voreinstellungen sind die der SettingsActivity.
 */
public class Settings implements de.ixnovo.kaidroid.Settings {
    public static final String PREFS = "KaiDroidMobilerClient";

    private static Settings instance;
    private static final SSLSocketFactory standardSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private boolean fotosEnabled;
    private long fotosMaxSize;
    private String serverCharsetName;

    /**
     * Beim ersten Aufruf wird auch der gespeicherte Truststore geladen.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.initTrustStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return KaiDroidGlobals.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Konfiguriert ist der Client, sobald eine Serveradresse eingetragen ist.
     */
    @Override
    public boolean isConfigured() {
        return !prefs().getString("server.address", "").trim().isEmpty();
    }

    /**
     * Verbindung "http"/"https" mit server.address und ohne ServletUrl: B2Connection baut daraus
     * einen RmiDispatcher, dem KaiDroidApplication den IpLen10Service des Servers gibt. Die
     * Proxy-Adresse steht nur bei eingeschaltetem Proxy darin.
     */
    public Properties getRemoteConnectionProperties() {
        SharedPreferences sp = prefs();
        boolean ssl = sp.getBoolean("client.ssl.enabled", true);
        boolean proxy = sp.getBoolean("proxy.enabled", false);
        Properties props = new Properties();
        props.setProperty("Connection", ssl ? "https" : "http");
        props.setProperty("server.address", sp.getString("server.address", "").trim());
        props.setProperty("server.port", "" + sp.getInt("server.port", ssl ? 8443 : 8080));
        props.setProperty("server.servlet.contextPath", sp.getString("server.servlet.contextPath", "").trim());
        props.setProperty("client.ssl.enabled", Boolean.toString(ssl));
        props.setProperty("proxy.enabled", Boolean.toString(proxy));
        props.setProperty("proxy.address", proxy ? sp.getString("proxy.address", "") : "");
        props.setProperty("proxy.port", proxy ? "" + sp.getInt("proxy.port", 0) : "");
        return props;
    }

    /**
     * Bei SSL mit gewähltem Truststore vertrauen die HTTPS-Verbindungen (auch die Hessian-Aufrufe)
     * den Zertifikaten daraus: PKCS12 mit Kennwort, sonst X.509-Zertifikate (DER oder PEM). Ohne
     * Truststore gilt wieder der des Systems. false: der Truststore ließ sich nicht laden.
     */
    public boolean initTrustStore() {
        SharedPreferences sp = prefs();
        String uri = sp.getString("client.ssl.trust-store", "");
        if (!sp.getBoolean("client.ssl.enabled", true) || uri.isEmpty()) {
            HttpsURLConnection.setDefaultSSLSocketFactory(standardSocketFactory);
            return true;
        }
        try {
            ByteArrayOutputStream daten = new ByteArrayOutputStream();
            try (InputStream in = KaiDroidGlobals.context.getContentResolver().openInputStream(Uri.parse(uri))) {
                byte[] puffer = new byte[8192];
                for (int n; (n = in.read(puffer)) > 0; )
                    daten.write(puffer, 0, n);
            }
            char[] pwd = sp.getString("client.ssl.trust-store-password", "").toCharArray();
            KeyStore ks;
            if (pwd.length > 0) {
                ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(daten.toByteArray()), pwd);
            } else {
                ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                int i = 0;
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(daten.toByteArray())))
                    ks.setCertificateEntry("kai" + i++, cert);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            return true;
        } catch (Exception e) {
            String msg = B2Protocol.getInstance().error(e).getMessage();
            if (Looper.myLooper() == Looper.getMainLooper())
                Toast.makeText(KaiDroidGlobals.context, "Truststore: " + msg, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public String getAndroidid() {
        return KaiDroidMethods.getAndroidId();
    }

    public boolean isFotosEnabled() {
        return fotosEnabled;
    }

    public void setFotosEnabled(boolean fotosEnabled) {
        this.fotosEnabled = fotosEnabled;
    }

    /**
     * In KiB, wie der Server sie meldet.
     */
    public long getFotosMaxSize() {
        return fotosMaxSize;
    }

    public void setFotosMaxSize(long fotosMaxSize) {
        this.fotosMaxSize = fotosMaxSize;
    }

    public String getServerCharsetName() {
        return serverCharsetName;
    }

    public void setServerCharsetName(String serverCharsetName) {
        this.serverCharsetName = serverCharsetName;
    }

    /**
     * Mandant und Benutzer der letzten Anmeldung, für die Anmeldemaske.
     */
    public String getMandant() {
        return prefs().getString("login.mandant", "");
    }

    public void setMandant(String mandant) {
        prefs().edit().putString("login.mandant", mandant).apply();
    }

    public String getUser() {
        return prefs().getString("login.user", "");
    }

    public void setUser(String user) {
        prefs().edit().putString("login.user", user).apply();
    }
}
