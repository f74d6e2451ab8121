/*
 * Shows the hit list held in the session's KaiDroidInv, and lets the user load further hits or
 * open one of them. A tap on a row or the "more" button starts the shared InventargutTask
 * singleton with this activity's callback. The callback is attached in onResume and detached in
 * onPause. While it is attached the screen is modal: row taps are ignored and the button is
 * disabled until onPostExecute resets it. A single-item result opens InventargutActivity with
 * request code 2, and that screen's message comes back through onActivityResult.
 */
package de.ixnovo.kaidroid.inventar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.adapters.AuswahlAdapter;
import de.ixnovo.kaidroid.inventar.fragments.InfoFragment;
import de.ixnovo.kaidroid.inventar.tasks.InventargutTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

/**
 * Die Trefferliste der Suche (KaiDroidSessionData.getKaiInv().getInvList()). "Weitere laden" liest
 * die nächsten Treffer, ein Tippen öffnet das Inventargut.
 */
public class AuswahlActivity extends AppCompatActivity {
    private KaiDroidApplication kaiApp;
    private KaiDroidInv kaiInv;
    private ListView lvList;
    private Button btnMehr;
    /**
     * True between the callback's onAttach and the end of onPostExecute; it blocks row taps and
     * disables the "more" button.
     */
    private boolean modal;
    /**
     * The same callback object goes to startAndAttach and attachIfRunning, so a re-attached task
     * reports into this instance's fields.
     */
    private final InventargutTaskCallback inventargutTaskCallback = new InventargutTaskCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auswahl);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        kaiApp = (KaiDroidApplication) getApplication();
        kaiInv = KaiDroidSessionData.getInstance().getKaiInv();

        btnMehr = findViewById(R.id.btnMehr);
        lvList = findViewById(R.id.lvList);
        // The adapter gets the session's hit list and the header layout; onPostExecute redraws it
        // with notifyDataSetChanged instead of creating a new adapter.
        lvList.setAdapter(new AuswahlAdapter(this, R.layout.auswahl_zeile, kaiInv.getInvList(), (ViewGroup) findViewById(R.id.llAuswahlHeader)));
        lvList.setOnItemClickListener((parent, view, position, id) -> {
            // Skipped while modal, so a second tap cannot start another task while one is
            // attached.
            if (!modal)
                InventargutTask.getInstance().startAndAttach(inventargutTaskCallback, kaiApp, InventargutTask.MODE_ONE, (DtaInv) parent.getItemAtPosition(position));
        });
        // Sets the first button state. For example, 20 hits read of 35 shows the button, and 35 of
        // 35 hides it.
        initDialog(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects the callback to a task that is still running from before a pause or
        // recreation.
        InventargutTask.getInstance().attachIfRunning(inventargutTaskCallback);
    }

    @Override
    protected void onPause() {
        // Detached before super.onPause, so the callback is not attached while the activity is
        // paused.
        InventargutTask.getInstance().detach();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_auswahl, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info) {
            InfoFragment fsiInfo = new InfoFragment();
            fsiInfo.setCancelable(true);
            fsiInfo.setShow(InfoFragment.SHOW_SELECTS);
            fsiInfo.show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void onClickBtnMehr(View v) {
        // MODE_NEXT takes no item and reads the next batch of hits for the current search.
        InventargutTask.getInstance().startAndAttach(inventargutTaskCallback, kaiApp, InventargutTask.MODE_NEXT);
    }

    /**
     * Zurück vom Inventargut: dessen Meldung anzeigen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 2 matches the startActivityForResult call in the callback. InventargutActivity
        // returns no Intent when its message is empty, so intent is then null and no message is
        // shown.
        if (requestCode == 2 && intent != null)
            KaiDroidMethods.showMessage(this, "", intent.getStringExtra(InventargutActivity.IRESULT), true, Toast.LENGTH_SHORT);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * "Weitere laden" nur, solange nicht alle Treffer gelesen sind.
     */
    private void initDialog(boolean modal) {
        this.modal = modal;
        // Visible only while fewer hits are loaded than the search reported in total.
        btnMehr.setVisibility(kaiInv.getInvList().size() < kaiInv.getTotalRecordCount() ? View.VISIBLE : View.GONE);
        // Hidden or not, the button is disabled while a task is attached.
        btnMehr.setEnabled(!modal);
    }

    private class InventargutTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Object[]>> {
        @Override
        public void onAttach(Bundle taskData) {
            // Runs on startAndAttach and on a successful attachIfRunning, and makes the screen
            // modal.
            initDialog(true);
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<Object[]> result) {
            try {
                Object[] objects = result.getResult();
                // The first element picks the outcome. RESULT_SHOW_LIST means more hits were read,
                // so the list is redrawn; any other value means one item was loaded into the
                // session and is opened.
                if (InventargutTask.RESULT_SHOW_LIST.equals(objects[0])) {
                    ((AuswahlAdapter) lvList.getAdapter()).notifyDataSetChanged();
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), InventargutActivity.class), 2);
                }
            } catch (Throwable t) {
                // getResult throws the task's error, and that error is shown as a message.
                KaiDroidMethods.showMessage(AuswahlActivity.this, t);
            } finally {
                // Runs on success and on failure, so the modal state always ends here and the
                // button is re-evaluated against the new list size.
                initDialog(false);
            }
        }
    }
}
