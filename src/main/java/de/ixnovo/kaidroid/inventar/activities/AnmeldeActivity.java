/*
 * Login screen for the mobile client. On first creation it fills tenant and user from Settings,
 * then either opens SettingsActivity (no server address yet) or asks the server for instance
 * information. The three background tasks are singletons that outlive the activity: the fixed
 * callback objects are attached in onResume and detached in onPause. A successful login starts
 * SucheTask in reset mode, and its result (the selection lists) is stored in KaiDroidSessionData
 * before SucheActivity opens. While login or search runs, both buttons stay disabled.
 */
package de.ixnovo.kaidroid.inventar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventar.Settings;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;
import de.ixnovo.kaidroid.inventar.tasks.RemoteLoginTask;
import de.ixnovo.kaidroid.inventar.tasks.SucheTask;
import de.ixnovo.kaidroid.tasks.GetMetadatenTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

/**
 * Start des Clients: ohne Serveradresse zuerst die Einstellungen, dann Anmeldung mit Mandant,
 * Benutzer und Kennwort. Nach der Anmeldung werden die Suchdaten aufgebaut, danach öffnet die
 * Suche.
 */
public class AnmeldeActivity extends AppCompatActivity {
    private KaiDroidApplication kaiApp;
    private TextView tvInfo;
    private EditText edtMandant;
    private EditText edtUser;
    private EditText edtPasswort;
    private Button btnAnmelden;
    private Button btnAbmelden;

    /**
     * Kept as final fields so the same callback instances can be detached in onPause and attached
     * again in onResume.
     */
    private final MetadatenCallback metadatenCallback = new MetadatenCallback();
    private final AnmeldeCallback anmeldeCallback = new AnmeldeCallback();
    private final SucheTaskCallback sucheTaskCallback = new SucheTaskCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anmelde);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        kaiApp = (KaiDroidApplication) getApplication();
        tvInfo = findViewById(R.id.tvInfo);
        edtMandant = findViewById(R.id.edtMandant);
        edtUser = findViewById(R.id.edtUser);
        edtPasswort = findViewById(R.id.edtPasswort);
        btnAnmelden = findViewById(R.id.btnAnmelden);
        btnAbmelden = findViewById(R.id.btnAbmelden);

        // Only on a fresh start; after recreation the running tasks are reattached in onResume
        // instead of being started twice.
        if (savedInstanceState == null) {
            edtMandant.setText(Settings.getInstance().getMandant());
            edtUser.setText(Settings.getInstance().getUser());
            if (!Settings.getInstance().isConfigured())
                startActivityForResult(new Intent(this, SettingsActivity.class), SettingsActivity.SETTINGS_ACTIVITY);
            else
                GetMetadatenTask.getInstance().start(metadatenCallback, RemoteServiceProvider.getInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with detach in onPause, so a task never holds a callback into a paused activity.
        GetMetadatenTask.getInstance().attachIfRunning(metadatenCallback);
        RemoteLoginTask.getInstance().attachIfRunning(anmeldeCallback);
        SucheTask.getInstance().attachIfRunning(sucheTaskCallback);
        // The metadata fetch does not lock the dialog; only a running login or search does.
        initDialog(RemoteLoginTask.getInstance().isRunning() || SucheTask.getInstance().isRunning());
    }

    @Override
    protected void onPause() {
        GetMetadatenTask.getInstance().detach();
        RemoteLoginTask.getInstance().detach();
        SucheTask.getInstance().detach();
        super.onPause();
    }

    /**
     * Geänderte Einstellungen: die Verbindung und die Dienste werden neu aufgebaut.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only SETTINGS_CHANGED rebuilds anything. The connection and the service provider are
        // reset first, so the new metadata request uses a provider built from the new settings.
        if (requestCode == SettingsActivity.SETTINGS_ACTIVITY && resultCode == SettingsActivity.SETTINGS_CHANGED) {
            kaiApp.resetRemoteCon();
            RemoteServiceProvider.reset();
            GetMetadatenTask.getInstance().start(metadatenCallback, RemoteServiceProvider.getInstance());
        }
    }

    /**
     * UserService.login erwartet das Passwort mit B2Utils.encryptAES verschlüsselt.
     */
    public void onClickBtnAnmelden(View v) {
        // Tenant and user are trimmed, the password is not, so leading or trailing spaces in it
        // are kept.
        RemoteLoginTask.getInstance().startAndAttach(anmeldeCallback, kaiApp, edtMandant.getText().toString().trim(),
                edtUser.getText().toString().trim(), B2Utils.encryptAES(edtPasswort.getText().toString()));
    }

    public void onClickBtnAbmelden(View v) {
        // Logout is local: session data, caches and the user are cleared, and initDialog(false)
        // then disables Abmelden because no session is left.
        KaiDroidSessionData.reset();
        CacheManager.resetCaches();
        kaiApp.setUser(null);
        initDialog(false);
    }

    public void onClickBtnEinstellungen(View v) {
        startActivityForResult(new Intent(this, SettingsActivity.class), SettingsActivity.SETTINGS_ACTIVITY);
    }

    private void initDialog(boolean modal) {
        // Example: configured, not logged in, nothing running gives Anmelden enabled and Abmelden
        // disabled; any running login or search disables both.
        btnAnmelden.setEnabled(!modal && Settings.getInstance().isConfigured());
        btnAbmelden.setEnabled(!modal && kaiApp.getUserSession() != null);
    }

    private class MetadatenCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<InstanceInfo>> {
        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<InstanceInfo> result) {
            try {
                // Any Throwable from reading the result is logged through B2Protocol and its
                // message is shown in place of version and revision.
                InstanceInfo info = result.getResult();
                tvInfo.setText(info == null ? "" : info.getVersion() + " " + info.getRevision());
            } catch (Throwable t) {
                tvInfo.setText(B2Protocol.getInstance().error(t).getMessage());
            }
        }
    }

    /**
     * Angemeldet: die Suchdaten werden neu aufgebaut.
     */
    private class AnmeldeCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<User>> {
        @Override
        public void onAttach(Bundle taskData) {
            // Also runs when the callback is reattached after recreation, so the dialog stays
            // locked while the task is still running.
            initDialog(true);
            tvInfo.setText(R.string.msg_Anmelden_Waiting);
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<User> result) {
            try {
                User user = result.getResult();
                // The password is cleared only on success; after a failure it stays in the field
                // for another attempt.
                edtPasswort.setText("");
                tvInfo.setText(user.getUserid());
                // The buttons stay disabled, because SucheTaskCallback.onAttach locks the dialog
                // again for the search.
                SucheTask.getInstance().startAndAttach(sucheTaskCallback, kaiApp, SucheTask.MODE_RESET);
            } catch (Throwable t) {
                // A failed login, or a missing user, ends up here: the dialog is unlocked and the
                // error is shown.
                tvInfo.setText("");
                initDialog(false);
                KaiDroidMethods.showMessage(AnmeldeActivity.this, t);
            }
        }
    }

    /**
     * Die Suche braucht die Auswahllisten, bevor sie öffnet.
     */
    private class SucheTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Selects>> {
        @Override
        public void onAttach(Bundle taskData) {
            initDialog(true);
            tvInfo.setText(R.string.msg_SucheTask_Waiting);
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<Selects> result) {
            try {
                // The selection lists must be in the session before SucheActivity starts; the
                // finally block unlocks the dialog whether or not it opened.
                KaiDroidSessionData.getInstance().setSelects(result.getResult());
                startActivity(new Intent(AnmeldeActivity.this, SucheActivity.class));
            } catch (Throwable t) {
                KaiDroidMethods.showMessage(AnmeldeActivity.this, t);
            } finally {
                tvInfo.setText("");
                initDialog(false);
            }
        }
    }
}
