/*
 * Robolectric tests for the client's start screen, its settings screen, and a login attempt when
 * no server is reachable. Before each test a fixed ANDROID_ID is stored, the settings
 * SharedPreferences are fetched, and the RemoteServiceProvider and KaiDroidSessionData singletons
 * are reset, so no connection or session carries over from one test to the next. Each test either
 * starts with empty preferences or writes them directly. It then builds activities, drives their
 * views, and checks started intents, result codes, dialogs and the application's session.
 */
package de.ixnovo.kaidroid.inventar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import de.ixnovo.kaidroid.AlertDialogFragment;
import de.ixnovo.kaidroid.inventar.activities.AnmeldeActivity;
import de.ixnovo.kaidroid.inventar.activities.SettingsActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start, Einstellungen und Anmeldung des Clients (Launcher AnmeldeActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AnmeldungTest {

    /**
     * The same preferences file that Settings uses; tests write server values here before an
     * activity is built.
     */
    private SharedPreferences prefs;

    @Before
    public void neueSitzung() {
        Context app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f");
        prefs = app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE);
        RemoteServiceProvider.reset();
        KaiDroidSessionData.reset();
    }

    @Test
    public void ohneEinstellungenOeffnetDerStartDieEinstellungen() {
        AnmeldeActivity start = Robolectric.buildActivity(AnmeldeActivity.class).setup().get();

        // With no server address configured, the start screen immediately requests the settings
        // screen for a result, and login stays disabled.
        assertEquals(SettingsActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(start.findViewById(R.id.btnAnmelden).isEnabled());
    }

    @Test
    public void einstellungenWerdenGespeichertUndGelesen() {
        SettingsActivity einstellungen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) einstellungen.findViewById(R.id.edtServerAddress)).setText("kai.example");
        // SSL aus: der Standardport wechselt von 8443 auf 8080
        einstellungen.findViewById(R.id.chkSSLEnabled).performClick();
        ((EditText) einstellungen.findViewById(R.id.edtContextPath)).setText("/kai");
        einstellungen.onClickBtnSave(null);

        assertTrue(einstellungen.isFinishing());
        // http follows from the cleared SSL checkbox. The port was never typed in, so 8080 is the
        // default that goes with it.
        assertEquals(SettingsActivity.SETTINGS_CHANGED, shadowOf(einstellungen).getResultCode());
        assertTrue(Settings.getInstance().isConfigured());
        Properties props = Settings.getInstance().getRemoteConnectionProperties();
        assertEquals("http", props.getProperty("Connection"));
        assertEquals("kai.example", props.getProperty("server.address"));
        assertEquals("8080", props.getProperty("server.port"));
        assertEquals("/kai", props.getProperty("server.servlet.contextPath"));
    }

    /**
     * Unveränderte Voreinstellungen: Zurück schließt ohne Rückfrage.
     */
    @Test
    public void unveraenderteEinstellungenFragenNichtNachDemSpeichern() {
        SettingsActivity einstellungen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Nothing was edited, so back must finish the screen without showing a save question.
        einstellungen.onBackPressed();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(einstellungen.isFinishing());
    }

    /**
     * Ohne Server: die Anmeldung endet mit der Meldung der Verbindung, ohne Sitzung und Suche.
     */
    @Test
    public void anmeldungOhneServerScheitertMitMeldung() throws Exception {
        int port;
        // Binding to port 0 on loopback makes the OS choose a free port. Closing the socket at
        // once leaves nothing listening there, so connecting gets refused rather than timing out.
        try (ServerSocket frei = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = frei.getLocalPort();
        }
        // commit writes synchronously, so the activity built next already reads this address, port
        // and SSL setting.
        prefs.edit().putString("server.address", "127.0.0.1").putInt("server.port", port)
                .putBoolean("client.ssl.enabled", false).commit();

        AnmeldeActivity start = Robolectric.buildActivity(AnmeldeActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.edtMandant)).setText("01");
        ((EditText) start.findViewById(R.id.edtUser)).setText("kai");
        ((EditText) start.findViewById(R.id.edtPasswort)).setText("geheim");
        start.findViewById(R.id.btnAnmelden).performClick();

        AlertDialogFragment meldung = null;
        // Polls up to 200 times at 50 ms, about 10 seconds. Each pass idles the main looper so
        // that callbacks posted by the background login can add the dialog fragment.
        for (int i = 0; i < 200 && meldung == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            meldung = (AlertDialogFragment) start.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        }
        assertNotNull(meldung);
        // The message text is also the assertion message, so if a different error appears, the
        // failure shows it.
        assertTrue(meldung.getArguments().getString(AlertDialogFragment.ARG_MESSAGE), meldung.getArguments().getString(AlertDialogFragment.ARG_MESSAGE).contains("Connection refused"));
        assertNull(((KaiDroidApplication) start.getApplication()).getUserSession());
        assertNull(shadowOf(start).getNextStartedActivity());
        // After the failure the button is enabled again for another attempt.
        assertTrue(start.findViewById(R.id.btnAnmelden).isEnabled());
    }
}
